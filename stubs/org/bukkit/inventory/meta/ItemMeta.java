// Stand-in for the Paper API: an item's name and data.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

/**
 * Holds only a display name, unlike Paper's ItemMeta.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
