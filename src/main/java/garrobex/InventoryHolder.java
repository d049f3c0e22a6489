/*
 * Declares a one-method contract for any object that can hand out a Bukkit Inventory.
 */
package garrobex;

import org.bukkit.inventory.Inventory;

public interface InventoryHolder
{
    public abstract Inventory getInventory();
}
