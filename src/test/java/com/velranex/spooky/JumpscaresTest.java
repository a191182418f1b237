/*
 * Checks who the random jumpscare hits by counting log lines containing BEHIND YOU. A stone roof
 * at y 70 over the spawn area gives the darkness scares need.
 */
package com.velranex.spooky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class JumpscaresTest extends ServerTest {

    static final String ROOF = "fill -5 70 -5 5 70 5 stone";

    List<String> scares() {
        return server.log.stream().filter(line -> line.contains("BEHIND YOU")).toList();
    }

    @Test
    void onlySurvivalPlayersInDarknessNotOptedOutOrCoolingDownAreScared() throws Exception {
        start("jumpscares: {chance: 1}\n");
        // Bob is in creative, Cara stands outside the roof's 11 by 11 square and Dan opted out, so
        // only Alex is expected.
        run("join Alex", "join Bob", "join Cara", "join Dan", ROOF, "gamemode Bob creative", "tp Cara 20 65 20",
                "as Dan spooky jumpscares off", "tick 400");
        assertEquals(List.of("Alex title: \u2620 / BEHIND YOU (0/900/250 ms)"), scares());
    }

    @Test
    void bloodMoonMultipliesTheChance() throws Exception {
        start("jumpscares: {chance: 0.5, blood-moon-multiplier: 2, cooldown-minutes: 0}\n");
        // Chance 0.5 doubled to 1 under the moon with no cooldown gives ten scares in 2000 ticks.
        run("join Alex", ROOF, "spooky bloodmoon", "tick 2000");
        assertEquals(10, scares().size());
    }

    @Test
    void scareStepsAreSkippedForPlayersWhoLeft() throws Exception {
        start("");
        run("join Alex", "spooky scare Alex", "quit Alex", "tick 100");
        // Alex quits right after the scare, so the later darkness and heartbeat steps must find
        // nobody and print nothing.
        assertTrue(server.log.stream().noneMatch(line -> line.contains("DARKNESS") || line.contains("heartbeat")));
    }
}
