// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.potion;

public enum PotionEffectType { DARKNESS, SPEED, STRENGTH }
