// Stand-in for the Bukkit API (none is served here): items by slot.
package org.bukkit.inventory;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Puts the item into the first empty slot */
    public void addItem(ItemStack item) {
        // Unlike Bukkit, never stacks; a full inventory drops the item unreported.
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) {
                items[slot] = item;
                if (holder instanceof Player player) Bukkit.getServer().print("[" + player.getName() + "] gets " + item + " in slot " + slot);
                return;
            }
        }
    }
}
