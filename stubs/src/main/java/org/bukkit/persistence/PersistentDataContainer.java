// Stand-in for the Bukkit API (none is served here): typed values under keys, carried by an item's meta.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    /** The value under the key, or null where there is none of that type */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object value = values.get(key);
        // A wrong type gives null; Bukkit throws.
        return type.type.isInstance(value) ? type.type.cast(value) : null;
    }
}
