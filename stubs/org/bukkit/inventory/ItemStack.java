// Stand-in for the Paper API: an item with its meta (map meta for filled maps).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack {
    private ItemMeta meta;

    public ItemStack(Material type) {
        // Every type gets meta here; in Bukkit, air has none.
        this.meta = type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    /** A copy: changes count only after setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta.clone();
        return true;
    }
}
