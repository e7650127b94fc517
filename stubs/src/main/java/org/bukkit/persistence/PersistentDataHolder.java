// Stand-in for Bukkit's API: PersistentDataHolder, something that carries a PersistentDataContainer.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
