// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.entity;

public class Zombie extends Monster {
}
