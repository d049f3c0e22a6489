// Stand-in for the Bukkit API (none is served here): a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
