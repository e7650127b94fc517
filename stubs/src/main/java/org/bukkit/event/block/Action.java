// Stand-in for Bukkit's Action: how a player interacts.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK;

    public boolean isLeftClick() {
        return this == LEFT_CLICK_BLOCK;
    }

    public boolean isRightClick() {
        return this == RIGHT_CLICK_BLOCK;
    }
}
