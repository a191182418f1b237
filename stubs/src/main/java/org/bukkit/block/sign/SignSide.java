// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.block.sign;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;

/**
 * Holds a side's four lines and glow flag; copy is not part of Paper's SignSide.
 */
public class SignSide {
    private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
    private boolean glowing;

    public void line(int index, Component line) {
        lines[index] = line;
    }

    public void setGlowingText(boolean glowing) {
        this.glowing = glowing;
    }

    public SignSide copy() {
        SignSide copy = new SignSide();
        System.arraycopy(lines, 0, copy.lines, 0, 4);
        copy.glowing = glowing;
        return copy;
    }

    @Override
    public String toString() {
        return Arrays.stream(lines).map(Server::text).collect(Collectors.joining(" | ")) + (glowing ? " (glowing)" : "");
    }
}
