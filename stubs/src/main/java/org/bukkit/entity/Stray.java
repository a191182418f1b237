// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.entity;

public class Stray extends Skeleton {
}
