/*
 * Sets up a previous run that was left running, with one recorded Lithium install and its jar on
 * disk. It then checks that the recovery reports the mod's name and that uninstalling deletes both
 * the jar and the jar's entry in the data file.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.pelrelor.util.CrashRecovery;

class CrashRecoveryTest extends GameTest {

    /** After a run that never shut down cleanly the next start names the last installed mod and can remove it. */
    @Test
    void removesTheModInstalledBeforeACrash() throws Exception {
        // getParent turns mods/downloadable into mods, where the jar is written.
        Path mods = Files.createDirectories(newGameDir().resolve("mods/downloadable")).getParent();
        // The content is not a real jar; only the file's presence is checked.
        Files.writeString(mods.resolve("lithium-0.13.0.jar"), "jar");
        // The installed entry's fileName names the jar written above, and last_install points at
        // the same mod id.
        Files.writeString(mods.resolve("downloadable/data.json"), """
                {"installed_mods": [{"projectId": "lithium", "versionId": "lithium-0.13.0", "title": "Lithium",
                  "versionNumber": "0.13.0", "fileName": "lithium-0.13.0.jar"}],
                 "running": true, "last_install": {"mod_id": "lithium", "mod_name": "Lithium", "timestamp": 1}}""");
        startGame();
        CrashRecovery recovery = CrashRecovery.getInstance();

        assertTrue(recovery.hadCrashOnLastRun());
        assertEquals("Lithium", recovery.getLastInstalledModName());
        assertTrue(recovery.uninstallLastMod());
        assertFalse(Files.exists(mods.resolve("lithium-0.13.0.jar")));
        assertFalse(Files.readString(mods.resolve("downloadable/data.json")).contains("lithium-0.13.0.jar"));
    }
}
