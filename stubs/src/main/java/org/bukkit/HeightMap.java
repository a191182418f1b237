// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

public enum HeightMap { MOTION_BLOCKING_NO_LEAVES }
