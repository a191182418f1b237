// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

public enum Particle {
    LARGE_SMOKE, DUST, BLOCK, SOUL, SCULK_SOUL;

    public record DustOptions(Color color, float size) {
    }
}
