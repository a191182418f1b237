// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.inventory;

import org.bukkit.Material;

public record ItemStack(Material type, int amount) {
    public ItemStack(Material type) {
        this(type, 1);
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
