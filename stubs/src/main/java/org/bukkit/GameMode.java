// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
