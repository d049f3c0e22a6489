// Stand-in for the Bukkit API (none is served here): an item with its meta.
package org.bukkit.inventory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.WRITTEN_BOOK ? new BookMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        // Hands back the held meta itself, so edits apply without setItemMeta, unlike Bukkit,
        // which returns a copy.
        return meta;
    }

    public void setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta;
    }

    @Override
    public String toString() {
        String name = meta.hasDisplayName() ? " '" + meta.getDisplayName() + "'" : "";
        String lore = meta.getLore() == null ? "" : " (" + String.join(" | ", meta.getLore()) + ")";
        return ChatColor.stripColor(type + name + lore);
    }
}
