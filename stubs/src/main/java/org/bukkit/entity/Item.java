// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item stack. */
public class Item extends Entity {
    private ItemStack stack;

    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    public String toString() {
        return super.toString() + " item " + stack;
    }
}
