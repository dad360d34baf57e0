/*
 * Checks that a crash record naming a mod missing from the installed list is still reported,
 * cannot be undone by uninstalling, and stays until cleared. The data file is written before the
 * game starts, and the checks then go through the CrashRecovery singleton.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.pelrelor.util.CrashRecovery;

class CrashRecordTest extends GameTest {

    /** A mod no longer registered is not removed and its record stays; without a recorded install no crash is reported. */
    @Test
    void keepsTheRecordOfAModNoLongerRegistered() throws Exception {
        Path data = Files.createDirectories(newGameDir().resolve("mods/downloadable")).resolve("data.json");
        // The record marks the last run as still running and names "ghost", while installed_mods
        // is empty.
        Files.writeString(data, """
                {"installed_mods": [], "running": true,
                 "last_install": {"mod_id": "ghost", "mod_name": "Ghost", "timestamp": 1}}""");
        startGame();
        CrashRecovery recovery = CrashRecovery.getInstance();

        assertTrue(recovery.hadCrashOnLastRun());
        // There is nothing to remove, so the call returns false, yet the id and the file's entry
        // must remain.
        assertFalse(recovery.uninstallLastMod());
        assertEquals("ghost", recovery.getLastInstalledModId());
        assertTrue(Files.readString(data).contains("\"ghost\""));

        // Clearing the record is what turns hadCrashOnLastRun false.
        recovery.clearRecord();
        assertFalse(recovery.hadCrashOnLastRun());
    }
}
