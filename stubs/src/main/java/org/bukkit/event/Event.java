// Stand-in for Bukkit's Event: something that happened, handed to every matching @EventHandler.
package org.bukkit.event;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
