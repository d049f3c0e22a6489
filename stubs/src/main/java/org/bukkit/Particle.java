// Stand-in for the Bukkit API (none is served here): the particles Navigator uses.
package org.bukkit;

public enum Particle {
    PORTAL, CLOUD, END_ROD, SWEEP_ATTACK
}
