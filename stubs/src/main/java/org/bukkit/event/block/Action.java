// Stand-in for the Bukkit API (none is served here): how a player interacts.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
