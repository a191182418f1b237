// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.potion.PotionEffect;

public class LivingEntity extends Entity {
    public final List<PotionEffect> effects = new ArrayList<>();
    private Player killer;

    public void addPotionEffect(PotionEffect effect) {
        // Effects of one type pile up here, while Paper keeps one.
        effects.add(effect);
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public String toString() {
        return super.toString() + " effects " + effects;
    }
}
