// Stand-in for Bukkit's API: YamlConfiguration, a configuration read from and written to YAML via SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends MemorySection {

    /**
     * A file that cannot be read or parsed is logged on the server's logger and gives an empty
     * configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        // A null file is logged and gives an empty result here, because the NullPointerException
        // is caught; Bukkit rejects null with IllegalArgumentException.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return load(reader);
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            return load(reader);
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
            return new YamlConfiguration();
        }
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Object tree = toYaml(this);
        return ((Map<?, ?>) tree).isEmpty() ? "" : new Yaml(options).dump(tree);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static YamlConfiguration load(Reader reader) {
        // Comments in the YAML are dropped and not written back by save; Bukkit's
        // YamlConfiguration keeps them by default.
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        YamlConfiguration config = new YamlConfiguration();
        if (root == null) {
            return config;
        }
        if (!(root instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
        fill(config, map);
        return config;
    }

    /**
     * Plain mappings become sections; a mapping with "==" becomes the object registered under that
     * alias.
     */
    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                MemorySection childSection = new MemorySection();
                section.set(key, childSection);
                fill(childSection, child);
            } else {
                section.set(key, fromYaml(entry.getValue()));
            }
        }
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> converted = new LinkedHashMap<>();
            map.forEach((key, child) -> converted.put(key, fromYaml(child)));
            if (converted.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                Map<String, Object> typed = new LinkedHashMap<>();
                converted.forEach((key, child) -> typed.put(String.valueOf(key), child));
                return ConfigurationSerialization.deserializeObject(typed);
            }
            return converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(child -> converted.add(fromYaml(child)));
            return converted;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> map.put(key, toYaml(section.get(key))));
            return map;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(serializable.getClass()));
            serializable.serialize().forEach((key, child) -> map.put(key, toYaml(child)));
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> converted = new LinkedHashMap<>();
            map.forEach((key, child) -> converted.put(key, toYaml(child)));
            return converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(child -> converted.add(toYaml(child)));
            return converted;
        }
        return value;
    }
}
