// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

public record Color(int rgb) {
    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red << 16 | green << 8 | blue);
    }
}
