/*
 * Checks the plugin from the console's side: that it starts only with PacketEvents, that the
 * command opens the menu for permitted players only, that clicks on slots 15 and 11 switch the
 * setting and keep it across a quit and a server restart, and that the menu's mode follows ping
 * bounds and Bedrock status. Each test builds its own Harness in the temporary folder.
 */
package com.meltavia.fastcrystals;

import static com.meltavia.fastcrystals.Harness.has;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuAndSettingsTest {
    @TempDir
    Path folder;

    @Test
    void startsWithPacketEventsAndDisablesItselfWithout() throws Exception {
        // Separate subfolders keep the two servers' plugin data apart.
        Harness with = new Harness(folder.resolve("with"), true);
        assertTrue(with.server.plugin("FastCrystals").isEnabled());
        assertTrue(Files.exists(with.dataFile("config.yml")));
        assertTrue(has(with.run("cmd console fastcrystals stats"), "FastCrystals Statistics"));
        with.server.stop();

        Harness without = new Harness(folder.resolve("without"), false);
        // Without PacketEvents the plugin disables itself, logs the SEVERE line and must still
        // shut down without an exception.
        assertFalse(without.server.plugin("FastCrystals").isEnabled());
        assertTrue(has(without.lines, "[SEVERE] [FastCrystals] PacketEvents dependency is missing or disabled."));
        assertDoesNotThrow(without.server::stop);
    }

    @Test
    void commandOpensMenuForPlayersOnly() throws Exception {
        Harness h = new Harness(folder, true);
        h.run("join Op op", "join Guest");
        // Op joins with the extra op argument while Guest joins without it.
        assertTrue(has(h.run("cmd Op fastcrystals"), "Op menu opened: Fast Crystals"));
        String menu = h.menu("Op");
        // These are the slots the printed menu must fill; 11 and 15 are the panes GUIListener
        // routes.
        for (int slot : new int[]{4, 11, 13, 15, 22}) {
            assertTrue(menu.contains("slot " + slot + ":"), menu);
        }
        assertTrue(has(h.run("cmd console fastcrystals"), "Only players can open"));

        // Once fastcrystals.use is no longer granted to everyone, Guest is refused and no menu
        // opens.
        h.server.grantedToAll.remove("fastcrystals.use");
        List<String> denied = h.run("cmd Guest fastcrystals");
        assertTrue(has(denied, "You do not have permission"));
        assertFalse(has(denied, "menu opened"));
    }

    @Test
    void menuClicksEnableAndDisable() throws Exception {
        Harness h = new Harness(folder, true);
        h.run("join Op op", "cmd Op fastcrystals");

        // Slot 15 enables: the chat line, the sound and the saved data.yml all change at once.
        List<String> enabled = h.run("click Op 15");
        assertTrue(has(enabled, "Op chat: [FastCrystals] Fast Crystals enabled."));
        assertTrue(has(enabled, "Op sound: ENTITY_PLAYER_LEVELUP"));
        assertTrue(h.data().contains("enabled: true"));
        assertTrue(h.menu("Op").contains("Status: ON"));

        // Enabling twice is answered with its own message and sound rather than ignored.
        List<String> again = h.run("click Op 15");
        assertTrue(has(again, "already enabled"));
        assertTrue(has(again, "Op sound: ENTITY_VILLAGER_NO"));

        List<String> disabled = h.run("click Op 11");
        assertTrue(has(disabled, "Fast Crystals disabled."));
        assertTrue(has(disabled, "Op sound: BLOCK_BEACON_DEACTIVATE"));
        // Disabling removes the enabled: true entry from the saved file at once, not only on quit.
        assertFalse(h.data().contains("enabled: true"));
        assertTrue(h.menu("Op").contains("Status: OFF"));
    }

    @Test
    void settingSurvivesQuitAndRestart() throws Exception {
        Harness h = new Harness(folder, true);
        // The quit saves the setting and the rejoin loads it back, so the reopened menu must still
        // read ON.
        h.run("join Op", "cmd Op fastcrystals", "click Op 15", "quit Op", "join Op", "cmd Op fastcrystals");
        assertTrue(h.menu("Op").contains("Status: ON"));
        h.server.stop();

        // Reusing the same folder means the new server reads the data.yml the stopped one left.
        Harness restarted = new Harness(folder, true);
        restarted.run("join Op", "cmd Op fastcrystals");
        assertTrue(restarted.menu("Op").contains("Status: ON"));
    }

    @Test
    void profileFollowsConfiguredPingBoundsAndBedrock() throws Exception {
        Harness h = new Harness(folder, true);
        h.run("join P", "join Bee bedrock ping 120");
        // Pairs pin both sides of each bound: 50 is still SAFE and 51 already BALANCED, 100 stays
        // BALANCED, 350 is still MAX and 351 UNPLAYABLE, so each upper bound is inclusive.
        Map<Integer, String> expected = Map.of(50, "SAFE", 51, "BALANCED", 100, "BALANCED",
                150, "HIGH", 350, "MAX", 351, "UNPLAYABLE");
        expected.forEach((ping, profile) -> {
            // The menu is reopened after each ping change so it shows the new profile.
            h.run("set P ping " + ping, "cmd P fastcrystals");
            assertTrue(h.menu("P").contains("Mode: " + profile + " /"), ping + " ms");
        });
        h.run("cmd Bee fastcrystals");
        String bedrock = h.menu("Bee");
        // Bee's ping is 120 ms, yet the menu must show the BEDROCK profile, so Bedrock status
        // decides ahead of ping.
        assertTrue(bedrock.contains("Mode: BEDROCK /") && bedrock.contains("Bedrock / Floodgate: YES"), bedrock);
    }
}
