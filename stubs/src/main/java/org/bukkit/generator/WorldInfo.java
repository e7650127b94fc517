// Stand-in for Bukkit's WorldInfo: what a world is called.
package org.bukkit.generator;

public interface WorldInfo {

    String getName();
}
