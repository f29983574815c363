/*
 * Exercises crystal prediction through the console: an attack hides a tracked crystal with a
 * DESTROY_ENTITIES packet and re-shows it after the profile's delay if the server still has it,
 * players who could not break a crystal count as normal interactions, a repeat hit inside the
 * cooldown is dropped, and the stats command is admin-only and resets after the configured
 * interval. Entity ids follow join and spawn order, which each test's ids rely on.
 */
package com.meltavia.fastcrystals;

import static com.meltavia.fastcrystals.Harness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PredictionAndStatsTest {
    @TempDir
    Path folder;

    /**
     * Opens the menu and clicks the ENABLE pane, the two steps a player needs before prediction
     * applies to them.
     */
    private static String[] enable(String player) {
        return new String[]{"cmd " + player + " fastcrystals", "click " + player + " 15"};
    }

    @Test
    void attackHidesCrystalAndReshowsItOnlyWhileTheServerKeepsIt() throws Exception {
        Harness h = new Harness(folder, true);
        h.run("join Op");
        h.run(enable("Op"));
        // Op is entity 1, the crystals 2 and 3.
        h.run("crystal 0 63 2", "crystal 5 63 5", "tick");

        // Only Op sees the destroy packet; the crystal itself stays on the server.
        assertEquals(List.of("Op packet: DESTROY_ENTITIES [2]"), h.run("attack Op 2"));
        // SAFE re-shows after 2 ticks.
        assertFalse(has(h.run("tick"), "SPAWN_ENTITY"));
        // The second tick re-shows entity 2 with a single SPAWN_ENTITY packet.
        assertEquals(List.of("Op packet: SPAWN_ENTITY 2"), h.run("tick"));

        assertTrue(has(h.run("attack Op 3"), "DESTROY_ENTITIES [3]"));
        // Once the server removes crystal 3, no SPAWN_ENTITY follows even after 5 ticks, well past
        // SAFE's 2-tick delay.
        h.run("remove 3");
        assertFalse(has(h.run("tick 5"), "SPAWN_ENTITY"));
    }

    @Test
    void playersWhoCannotBreakAreCountedNormalAndStatsShowIt() throws Exception {
        Harness h = new Harness(folder, true);
        // Off never enables, so it takes the plain path; the other three enable and are then
        // hampered one way each.
        h.run("join Off", "join Spec", "join Weak", "join Sword");
        for (String player : List.of("Spec", "Weak", "Sword")) {
            h.run(enable(player));
        }
        h.run("set Spec gamemode spectator", "set Weak weakness true", "set Sword weakness true",
                "set Sword hand diamond_sword", "crystal 0 63 2", "tick");

        // The players are entities 1 to 4, the crystal 5.
        List<String> hits = h.run("attack Off 5", "attack Spec 5", "attack Weak 5", "attack Sword 5");
        // Spectator mode and weakness with an empty hand stop the hide; weakness with a diamond
        // sword does not, so only Sword gets a packet.
        assertEquals(List.of("Sword packet: DESTROY_ENTITIES [5]"), hits);

        List<String> stats = h.run("cmd console fastcrystals stats");
        // All four attacks count; 1 optimized out of 4 gives 1 / 4 = 25.00%.
        assertTrue(has(stats, "Total interactions: 4"), stats.toString());
        assertTrue(has(stats, "Optimized: 1"));
        assertTrue(has(stats, "Normal: 3"));
        assertTrue(has(stats, "Optimization rate: 25.00%"));
    }

    @Test
    void repeatHitInsideCooldownIsDroppedUncounted() throws Exception {
        Harness h = new Harness(folder, true);
        h.run("join Bee bedrock ping 120");
        h.run(enable("Bee"));
        h.run("crystal 0 63 2", "tick");

        // BEDROCK's cooldown is 110 ms; the second hit follows at once.
        assertEquals(List.of("Bee packet: DESTROY_ENTITIES [2]"), h.run("attack Bee 2", "attack Bee 2"));
        // The dropped hit is not counted at all, so the total stays 1 rather than 2.
        assertTrue(has(h.run("cmd console fastcrystals stats"), "Total interactions: 1"));
    }

    @Test
    void statsAreForAdminsAndResetAfterTheConfiguredInterval() throws Exception {
        Path config = folder.resolve("plugins/FastCrystals/config.yml");
        Files.createDirectories(config.getParent());
        // The bundled config is copied with a 2-minute interval before the server starts, so the
        // plugin reads it instead of writing its default.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("reset-interval-minutes: 60", "reset-interval-minutes: 2"));
        }
        Harness h = new Harness(folder, true);
        h.run("join Op op", "join Guest");
        h.run(enable("Op"));
        // Op is entity 1, Guest 2 and the crystal 3; this tick also counts toward the interval.
        h.run("crystal 0 63 2", "tick", "attack Op 3");

        assertTrue(has(h.run("cmd Guest fastcrystals stats"), "You do not have permission"));
        // Tab completion offers stats to Op and nothing to Guest.
        assertTrue(has(h.run("tab Op fastcrystals "), "Op tab: [stats]"));
        assertTrue(has(h.run("tab Guest fastcrystals "), "Guest tab: []"));

        // 2 minutes are 2400 ticks; one has passed.
        h.run("tick 2398");
        // 1 + 2398 = 2399 ticks, one short of 2400, so the interaction is still counted.
        assertTrue(has(h.run("cmd Op fastcrystals stats"), "Total interactions: 1"));
        h.run("tick");
        // The 2400th tick reaches the interval and the counters are back to zero.
        assertTrue(has(h.run("cmd Op fastcrystals stats"), "Total interactions: 0"));
    }
}
