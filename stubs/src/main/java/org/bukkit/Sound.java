// Stand-in for the Bukkit API (none is served here): the sound Navigator uses.
package org.bukkit;

public enum Sound {
    ENTITY_ENDERMAN_TELEPORT
}
