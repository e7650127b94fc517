// Stand-in for Bukkit's API: ConfigurationSerialization, the registry of aliases for "==" maps.
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new ConcurrentHashMap<>();

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        aliases.put(alias, clazz);
    }

    /**
     * Registered aliases win here, whereas Bukkit's getAlias reads only the class's annotations
     * and then falls back to the class name.
     */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : aliases.entrySet()) {
            if (entry.getValue() == clazz) {
                return entry.getKey();
            }
        }
        SerializableAs serializableAs = clazz.getAnnotation(SerializableAs.class);
        return serializableAs != null ? serializableAs.value() : clazz.getName();
    }

    /**
     * Builds the class registered under the map's "==" alias through its static deserialize(Map) or
     * valueOf(Map) method, or else its Map constructor.
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        Class<? extends ConfigurationSerializable> clazz = aliases.get(String.valueOf(alias));
        if (clazz == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        }
        try {
            for (String name : new String[]{"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers()) && clazz.isAssignableFrom(method.getReturnType())) {
                        method.setAccessible(true);
                        return (ConfigurationSerializable) method.invoke(null, args);
                    }
                } catch (NoSuchMethodException ignored) {
                    // try the next way of building it
                }
            }
            return clazz.getConstructor(Map.class).newInstance(args);
        } catch (InvocationTargetException e) {
            // When deserialization fails, Bukkit logs the error and returns null, but this stub
            // throws IllegalArgumentException instead.
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e);
        }
    }
}
