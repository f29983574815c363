/*
 * Tests the Ultra Sync exchange between a client mod and the plugin through console sync lines:
 * HELLO opens a session and returns a token, then heartbeats, place hints and break intents are
 * answered or silently dropped depending on sequence, token, protocol, rate and the player's
 * setting. It also checks the menu's mod status item in slot 4 against the session, and that
 * SyncProtocol encodes a packet to exactly WIRE_SIZE bytes and back.
 */
package com.meltavia.fastcrystals;

import static com.meltavia.fastcrystals.Harness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavia.fastcrystals.sync.SyncProtocol;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UltraSyncTest {
    /**
     * The base coordinates of the crystal each test spawns with "crystal 0 63 2".
     */
    private static final String ON_BASE = " x=0 y=63 z=2";

    @TempDir
    Path folder;

    /** Op, enabled, with a crystal (entity 2) on base 0 63 2. */
    private Harness enabledOpWithCrystal() throws Exception {
        Harness h = new Harness(folder, true);
        h.run("join Op", "cmd Op fastcrystals", "click Op 15", "crystal 0 63 2");
        return h;
    }

    @Test
    void helloHeartbeatAndPlaceHintsAreAnswered() throws Exception {
        Harness h = enabledOpWithCrystal();
        // The ACK must echo the client's nonce and sequence and carry a nonzero token.
        List<String> ack = h.run("sync Op HELLO nonce=77 sequence=10500");
        assertTrue(has(ack, "Op sync: ACK protocol=3 token="), ack.toString());
        assertTrue(has(ack, "nonce=77 sequence=10500 x=0 y=0 z=0 flags=7 "));
        assertFalse(has(ack, "token=0 "));

        assertTrue(has(h.run("sync Op HEARTBEAT flags=1"), "Op sync: HEARTBEAT_ACK"));
        // A hint on the base holding the crystal is answered at once with PLACE_OK.
        assertTrue(has(h.run("sync Op PLACE_HINT sequence=1" + ON_BASE), "PLACE_OK protocol=3"));
        // A second hint on the same base comes back with different flags.
        assertTrue(has(h.run("sync Op PLACE_HINT sequence=2" + ON_BASE), "flags=2 "));

        // A hint on an empty base gets no immediate answer; PLACE_FAIL follows on the next tick.
        assertEquals(List.of(), h.run("sync Op PLACE_HINT sequence=3 x=9 y=63 z=9"));
        assertTrue(has(h.run("tick"), "Op sync: PLACE_FAIL"));
    }

    @Test
    void breakIntentBreaksTheCrystalAndRefusesTheOthers() throws Exception {
        Harness h = enabledOpWithCrystal();
        // The token is kept to show later that it dies with the session.
        long token = token(h.run("sync Op HELLO sequence=10500"));

        List<String> broken = h.run("sync Op BREAK_INTENT sequence=5" + ON_BASE);
        assertTrue(has(broken, "Op packet: DESTROY_ENTITIES [2]"));
        assertTrue(has(broken, "Op sync: BREAK_OK"));

        // A fresh crystal on the same base makes sure the next refusals come from the checks, not
        // from a missing target.
        h.run("crystal 0 63 2");
        // A reused sequence, a wrong token or a wrong protocol is dropped with no reply and no
        // packet at all.
        assertEquals(List.of(), h.run("sync Op BREAK_INTENT sequence=5" + ON_BASE), "replayed sequence");
        assertEquals(List.of(), h.run("sync Op BREAK_INTENT sequence=6 token=1" + ON_BASE), "wrong token");
        assertEquals(List.of(), h.run("sync Op BREAK_INTENT sequence=7 protocol=2" + ON_BASE), "wrong protocol");

        h.run("click Op 11");
        // A player who has switched the feature off is answered with BREAK_FAIL rather than
        // ignored.
        assertTrue(has(h.run("sync Op BREAK_INTENT sequence=8" + ON_BASE), "BREAK_FAIL"), "disabled player");
        h.run("click Op 15");

        // The one break above and 24 misses use up 25 intents of this second.
        for (int sequence = 9; sequence < 33; sequence++) {
            h.run("sync Op BREAK_INTENT sequence=" + sequence + " x=9 y=63 z=9");
        }
        // Sequence 33 is the 26th intent this second, so even a valid target is refused with
        // BREAK_FAIL and no destroy packet.
        List<String> limited = h.run("sync Op BREAK_INTENT sequence=33" + ON_BASE);
        assertTrue(has(limited, "BREAK_FAIL"), limited.toString());
        assertFalse(has(limited, "DESTROY_ENTITIES"));

        h.run("quit Op", "join Op");
        // After quit and rejoin the old token is no longer valid, so a heartbeat with it gets no
        // reply.
        assertEquals(List.of(), h.run("sync Op HEARTBEAT token=" + token), "session ended by quit");
    }

    @Test
    void modStatusItemFollowsTheSession() throws Exception {
        Harness h = new Harness(folder, true);
        h.run("join Op", "cmd Op fastcrystals");
        assertTrue(h.menu("Op").contains("Installed: NOT DETECTED"));
        // Slot 4 is the mod status item.
        List<String> notDetected = h.run("click Op 4");
        // The menu is not closed during the click itself; the close arrives on the next tick.
        assertFalse(has(notDetected, "Op menu closed"), "closed inside the click event");
        assertTrue(has(h.run("tick"), "Op menu closed"));
        assertTrue(has(notDetected, "Install ExampleDev's Fast Crystals here :"));
        assertTrue(has(notDetected, "(Modrinth link not configured yet)"));

        // A HELLO with protocol 2 marks the mod as detected but incompatible with the server's
        // protocol 3.
        h.run("sync Op HELLO protocol=2 sequence=10500", "cmd Op fastcrystals");
        String detected = h.menu("Op");
        assertTrue(detected.contains("Installed: DETECTED") && detected.contains("Protocol: INCOMPATIBLE"), detected);
        List<String> detectedClick = h.run("click Op 4");
        assertTrue(has(detectedClick, "Op action bar: FastCrystals mod detected, but Ultra Sync is not connected."));
        assertTrue(has(detectedClick, "Client protocol: 2 | Server protocol: 3"));

        // A HELLO without protocol=2 brings Ultra Sync to ACTIVE, with the mod version shown.
        h.run("sync Op HELLO sequence=10500", "cmd Op fastcrystals");
        String synced = h.menu("Op");
        assertTrue(synced.contains("Ultra Sync: ACTIVE") && synced.contains("Mod version: 1.5.0"), synced);
        assertTrue(has(h.run("click Op 4"), "Op action bar: You already have this mod installed and synced!"));
    }

    @Test
    void protocolRoundTripsAndRejectsOtherLengths() {
        // Negative and large values in several fields check that signs and all bits survive the
        // round trip.
        SyncProtocol.Packet packet = new SyncProtocol.Packet(SyncProtocol.BREAK_INTENT, 3, -5L, 7L, 9, -10, 64, 3, 1, 123456789L);
        byte[] wire = SyncProtocol.encode(packet);
        assertEquals(SyncProtocol.WIRE_SIZE, wire.length);
        // Equality after decoding means every field was written and read at the same place.
        assertEquals(packet, SyncProtocol.decode(wire));
        // A buffer one byte short or long decodes to null rather than a partial packet.
        assertNull(SyncProtocol.decode(new byte[SyncProtocol.WIRE_SIZE - 1]));
        assertNull(SyncProtocol.decode(new byte[SyncProtocol.WIRE_SIZE + 1]));
    }

    private static long token(List<String> lines) {
        // The optional minus sign lets negative tokens be read too.
        Matcher matcher = Pattern.compile("token=(-?\\d+)").matcher(String.join("\n", lines));
        assertTrue(matcher.find(), lines.toString());
        return Long.parseLong(matcher.group(1));
    }
}
