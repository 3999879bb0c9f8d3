// Stand-in for the Paper API: 36 slots, one item stack each (no merging of stacks).
package org.bukkit.inventory;

import java.util.HashMap;

public final class PlayerInventory {
    /**
     * Bukkit's has 41 slots, armour and off hand included; here 36.
     */
    private final ItemStack[] slots = new ItemStack[36];

    /** Puts each item into the first free slot; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        next:
        for (int i = 0; i < items.length; i++) {
            for (int s = 0; s < slots.length; s++) {
                if (slots[s] == null) {
                    slots[s] = items[i];
                    continue next;
                }
            }
            leftover.put(i, items[i]);
        }
        return leftover;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }
}
