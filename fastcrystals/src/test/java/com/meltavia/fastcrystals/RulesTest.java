/*
 * ConfigManager and PerformanceTracker are built directly, without a server, while the two
 * prediction tests start a Harness and compare printed packets and stats. The last test adds its
 * own PacketEvents send listener after setup, so only packets sent from then on are affected.
 */
package com.meltavia.fastcrystals;

import static com.meltavia.fastcrystals.Harness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.meltavia.fastcrystals.infrastructure.config.ConfigManager;
import com.meltavia.fastcrystals.infrastructure.metrics.PerformanceTracker;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules under the features: message templates and colours, the statistics' arithmetic, and the
 * attacks that prediction leaves alone.
 */
class RulesTest {
    @TempDir
    Path folder;

    @Test
    void messagesAreColouredFilledAndNeverMissing() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("messages.prefix", "<gold>FC</gold> ");
        config.set("messages.rate", "<gray>Rate: &a<value> <value>");
        // The config holds only these two keys, so any other lookup takes the missing-message
        // path.
        ConfigManager messages = new ConfigManager(config);

        // A missing key yields a red Missing message line after the gold prefix, not null; in
        // Minecraft's codes §6 is gold and §c red.
        assertEquals("\u00A76FC \u00A7cMissing message: nope", messages.getMessage("nope"));
        // The raw form has no prefix, turns both the tag and the & code into § codes, and fills
        // every <value>, not just the first.
        assertEquals("\u00A77Rate: \u00A7a5% 5%", messages.getRawMessage("rate", "value", "5%"));
        // Closing tags produce nothing, and an & not followed by a code, as in "& more", is left
        // as it is.
        assertEquals("\u00A7lBold\u00A7r & more", ConfigManager.colorize("<bold>Bold</bold><reset> & more"));
        // Null colours to the empty string rather than failing.
        assertEquals("", ConfigManager.colorize(null));
    }

    @Test
    void trackerAveragesAndRatesAndDropsNegativeDurations() {
        PerformanceTracker tracker = new PerformanceTracker();
        for (int i = 0; i < 30; i++) {
            tracker.addOptimizedInteraction();
        }
        for (int i = 0; i < 10; i++) {
            tracker.addNormalInteraction();
        }
        // Durations are in nanoseconds: 2 ms and 4 ms average to 3.0 ms.
        tracker.recordProcessingTime(2_000_000L);
        tracker.recordProcessingTime(4_000_000L);
        // A negative duration is dropped; counting it would pull the average below 3.0.
        tracker.recordProcessingTime(-1L);

        // 30 optimized of 40 interactions gives 30 / 40 = 75.0%.
        assertEquals(75.0, tracker.getOptimizationRate());
        assertEquals(3.0, tracker.getAverageProcessingTimeMs());
        tracker.reset();
        // With nothing recorded after reset, both values come out 0.0 instead of dividing by zero.
        assertEquals(0.0, tracker.getOptimizationRate());
        assertEquals(0.0, tracker.getAverageProcessingTimeMs());
    }

    @Test
    void predictionLeavesUnplayableDeadAndUntrackedAttacksAlone() throws Exception {
        Harness h = new Harness(folder, true);
        // Far's 351 ms ping is the UNPLAYABLE profile and Dead is dead; both have enabled the
        // feature.
        h.run("join Far ping 351", "join Dead", "cmd Far fastcrystals", "click Far 15", "cmd Dead fastcrystals",
                "click Dead 15", "set Dead dead true", "crystal 0 63 2", "tick");

        // Far and Dead are entities 1 and 2, the crystal 3.
        assertEquals(List.of(), h.run("attack Far 3", "attack Dead 3", "attack Far 2"));
        List<String> stats = h.run("cmd console fastcrystals stats");
        assertTrue(has(stats, "Total interactions: 2"), stats.toString());
        assertTrue(has(stats, "Normal: 2"));
    }

    @Test
    void cancelledSpawnIsNotTracked() throws Exception {
        Harness h = new Harness(folder, true);
        h.run("join Op", "cmd Op fastcrystals", "click Op 15", "tick");
        // Registered only after setup, this listener cancels every packet sent from now on.
        PacketEvents.getAPI().getEventManager().registerListener(new PacketListenerAbstract(PacketListenerPriority.NORMAL) {
            @Override
            public void onPacketSend(PacketSendEvent event) {
                event.setCancelled(true);
            }
        });

        assertFalse(has(h.run("crystal 0 63 2"), "Op packet"));
        // The crystal's spawn never reached Op, so it is not tracked: the attack is ignored and
        // the totals stay at 0.
        assertEquals(List.of(), h.run("attack Op 2"));
        assertTrue(has(h.run("cmd console fastcrystals stats"), "Total interactions: 0"));
    }
}
