// Stand-in for Bukkit's API: ConfigurationSerializable, an object a configuration stores as a map.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
