// Stand-in for the Bukkit API (none is served here): a key for persistent data.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
}
