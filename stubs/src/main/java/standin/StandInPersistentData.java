// Stand-in for Paper's implementation of PersistentDataContainer: values kept in a map by key.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInPersistentData implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is stored as given; Bukkit converts it with the type's toPrimitive, so a
        // custom type's conversion never runs here.
        values.put(key, type.getComplexType().cast(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A stored value of another type gives null here, where Bukkit throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    public StandInPersistentData copy() {
        StandInPersistentData copy = new StandInPersistentData();
        copy.values.putAll(values);
        return copy;
    }

    /**
     * Every value is a string, the only type PersistentDataType offers here.
     */
    JsonObject toJson() {
        JsonObject json = new JsonObject();
        values.forEach((key, value) -> json.add(key.toString(), new JsonPrimitive((String) value)));
        return json;
    }

    static StandInPersistentData fromJson(JsonObject json) {
        StandInPersistentData data = new StandInPersistentData();
        json.entrySet().forEach(entry -> data.values.put(NamespacedKey.fromString(entry.getKey()), entry.getValue().getAsString()));
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPersistentData other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
