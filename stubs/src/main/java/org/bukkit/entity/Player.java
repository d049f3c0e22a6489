// Stand-in for the Bukkit API and the Minecraft server (none is served here): a player, whose screen the host prints.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class Player implements CommandSender, InventoryHolder {
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private Location location;
    /**
     * The inventory has 36 slots, unlike Bukkit's player inventory, which also counts armour and
     * off-hand slots.
     */
    private final Inventory inventory = new Inventory(this, 36, "Inventory");
    private InventoryView openInventory;

    public Player(String name, UUID uniqueId, boolean op, Location location) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.op = op;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOp() {
        return op;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    public Location getLocation() {
        return location.clone();
    }

    /** The host's move: walks there, no teleport */
    public void walkTo(double x, double y, double z) {
        // Unlike real movement, this fires no PlayerMoveEvent.
        location = new Location(location.getWorld(), x, y, z, location.getYaw(), location.getPitch());
    }

    public void teleport(Location destination) {
        // Fires no PlayerTeleportEvent and returns nothing, unlike Bukkit's teleport, which
        // returns whether it worked.
        location = destination.clone();
        show("teleported to " + location);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        show("hears " + sound + " at " + at);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The menu the player has open, or null */
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void openInventory(Inventory menu) {
        // No InventoryOpenEvent is fired and nothing is returned, unlike Bukkit, which returns the
        // view. closeInventory likewise fires no InventoryCloseEvent.
        openInventory = new InventoryView(menu);
        show("opens menu '" + menu.getTitle() + "' (" + menu.getSize() + " slots)");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            if (menu.getItem(slot) != null) show("  " + slot + ": " + menu.getItem(slot));
        }
    }

    public void closeInventory() {
        if (openInventory != null) show("closes the menu");
        openInventory = null;
    }

    public void openBook(ItemStack book) {
        BookMeta meta = (BookMeta) book.getItemMeta();
        show("opens book '" + meta.getTitle() + "' by " + meta.getAuthor());
        for (int page = 0; page < meta.getPages().size(); page++) {
            show("  page " + (page + 1) + ": " + meta.getPages().get(page).replace("\n", " / "));
        }
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(BaseComponent component) {
            show(render(component).strip());
        }
    }

    /** Plain text of a chat component, each clickable part followed by its command */
    private static String render(BaseComponent component) {
        String text = component instanceof TextComponent textComponent ? textComponent.getText() : "";
        if (component.getClickEvent() != null) text = text.strip() + " <" + component.getClickEvent().getValue() + "> ";
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) text += render(extra);
        }
        return text;
    }

    private void show(String line) {
        Bukkit.getServer().print("[" + name + "] " + line);
    }
}
