// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.block.sign;

public enum Side { FRONT }
