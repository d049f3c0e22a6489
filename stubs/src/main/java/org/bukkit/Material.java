// Stand-in for the Bukkit API (none is served here): the item types Navigator uses.
package org.bukkit;

public enum Material {
    NETHER_STAR, WRITTEN_BOOK, CHEST, ENDER_CHEST, COMPARATOR, LIME_DYE, LIME_CONCRETE, REDSTONE, REDSTONE_BLOCK, ARROW, BARRIER;

    /** The type of that exact name, or null where there is none */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) return material;
        }
        return null;
    }
}
