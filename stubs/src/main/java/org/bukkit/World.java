// Stand-in for the Bukkit API and the Minecraft server (none is served here): a world, whose particles the host prints.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        Bukkit.getServer().print("[" + name + "] " + count + " " + particle + " particles at " + location);
    }
}
