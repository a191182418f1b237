// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
    @Override
    public String toString() {
        return type + " " + duration + " " + amplifier;
    }
}
