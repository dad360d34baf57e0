/*
 * Unit tests of ServerModSync's two disconnect-reason checks, run without starting a game.
 * parseMissingMods is rendered through parsed into one comparable string, and isMissingModsError
 * is tried on matching and non-matching reasons.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.pelrelor.util.ServerModSync;

class ServerModSyncTest {
    private final ServerModSync sync = ServerModSync.getInstance();

    /** The mods a disconnect reason names, as "id@version" ("id" when it gives none), in order. */
    private String parsed(String reason) {
        // Each entry becomes "id@version", or just the id when requiredVersion is null; an empty
        // result joins to "".
        return sync.parseMissingMods(reason).stream()
                .map(m -> m.requiredVersion == null ? m.modId : m.modId + "@" + m.requiredVersion)
                .collect(Collectors.joining(", "));
    }

    /** Every message form the patterns cover yields its mod ids and versions. */
    @Test
    void parsesTheMissingModsOfEachMessageForm() {
        assertEquals("sodium@0.5.11, lithium", parsed("Missing mods: sodium@0.5.11, lithium"));
        assertEquals("fabric-api@0.105.0, modmenu@11.0.2", parsed("Missing required mods: fabric-api@0.105.0, modmenu:11.0.2"));
        assertEquals("cloth-config@15.0.140, iris@1.8.0-beta.2",
                parsed("Requires the following mods: cloth-config 15.0.140, iris@1.8.0-beta.2"));
        assertEquals("waystones, journeymap", parsed("Registry mismatch: the client is missing entries from: waystones, journeymap"));
        assertEquals("appleskin, jade", parsed("Mod rejection from server: appleskin, jade"));
        assertEquals("journeymap, waystones", parsed("Connection refused, modids=[journeymap, waystones]"));
        // The § formatting codes around names are stripped before ids are taken.
        assertEquals("sodium, lithium", parsed("\u00a7cMissing mods: \u00a7esodium\u00a7r, \u00a7elithium"));
        // Repeats in any letter case are dropped, and the first occurrence wins, keeping its
        // version.
        assertEquals("lithium@0.13.0, sodium", parsed("Missing mods: lithium@0.13.0, lithium, sodium, LITHIUM"));
        // Ordinary words of a sentence are not taken as ids; only lithium remains.
        assertEquals("lithium", parsed("Missing mods: the server requires lithium and all mods"));
        // The sentence after the list's full stop is not read as more ids.
        assertEquals("sodium@0.5.11, lithium", parsed("Missing mods: sodium@0.5.11, lithium. Please install them to join."));
        assertEquals("", parsed(""));
        assertEquals("", parsed(null));
        assertEquals("", parsed("Timed out"));
    }

    /** A reason counts as a missing-mods error only when it speaks of mods, registries, FML or channels. */
    @Test
    void tellsMissingModsErrorsFromOtherDisconnects() {
        for (String reason : new String[] {"Missing mods: lithium", "Registry mismatch", "Missing registry entries",
                "Server requires mod lithium", "FML handshake: missing", "Mod rejection", "Incompatible mod set",
                "channel missing", "Mismatched mod channel list", "modid"}) {
            assertTrue(sync.isMissingModsError(reason), reason);
        }
        for (String reason : new String[] {"Timed out", "You are banned from this server.",
                "Connection lost: missing keepalive", "Outdated server! I'm still on 1.21", null}) {
            assertFalse(sync.isMissingModsError(reason), String.valueOf(reason));
        }
    }
}
