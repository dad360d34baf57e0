/*
 * Calls ModInstaller directly against the file server of a started game. The first test installs a
 * one-file version with a given SHA-1 and file name; the second extracts a world zip into saves/.
 * Each call passes null as its third argument and is joined, so the assertions see the finished
 * result.
 */
package com.pelrelor.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.GameTest;
import com.pelrelor.model.ModInfo;
import com.pelrelor.model.ModVersion;
import com.pelrelor.util.ModInstaller;
import com.pelrelor.util.ModInstaller.InstallResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModInstallerRulesTest extends GameTest {
    private static String files;

    @BeforeAll
    static void start() throws IOException {
        startGame();
        files = game.apiServer().modrinthUrl().replace("/v2", "/files");
    }

    /** A jar whose SHA-1 does not match is deleted, and a file name leading out of mods/ is refused. */
    @Test
    void refusesUnsafeFiles() {
        // The same served jar is used for both cases, and only the file name and the expected
        // result change.
        String lithium = files + "/modrinth/lithium/0.13.0/lithium-0.13.0.jar";
        // The download completes, but its SHA-1 differs from the one the helper sets, so the jar
        // must not remain in mods/.
        InstallResult mismatch = install("lithium", lithium, "lithium-0.13.0.jar");
        assertFalse(mismatch.isSuccess());
        assertEquals("File verification failed - hash mismatch", mismatch.getMessage());
        assertFalse(Files.exists(gameDir.resolve("mods/lithium-0.13.0.jar")));

        // ../escape.jar would resolve into the game directory beside mods/, so the name is refused
        // and nothing is written there.
        InstallResult escape = install("escape", lithium, "../escape.jar");
        assertFalse(escape.isSuccess());
        assertEquals("Installation failed: Invalid file name: ../escape.jar", escape.getMessage());
        assertFalse(Files.exists(gameDir.resolve("escape.jar")));
    }

    /** A world zip is extracted into saves/<World>, and into <World>_1 when that name is taken. */
    @Test
    void worldGoesToAFreeFolder() throws IOException {
        String url = files + "/curseforge/350002/3500021/castle-ruins-1.0.0.zip";
        // The same zip is installed twice under one name. The second install finds saves/Castle
        // Ruins taken and goes to Castle Ruins_1.
        assertEquals("Installed: Castle Ruins", ModInstaller.getInstance().downloadWorldFromUrl("Castle Ruins", url, null).join().getMessage());
        assertEquals("Installed: Castle Ruins_1", ModInstaller.getInstance().downloadWorldFromUrl("Castle Ruins", url, null).join().getMessage());
        Path saves = gameDir.resolve("saves");
        assertTrue(Files.exists(saves.resolve("Castle Ruins/level.dat")));
        assertTrue(Files.exists(saves.resolve("Castle Ruins_1/level.dat")));
        // Files.list holds the directory open, hence the try-with-resources. A count of exactly
        // two shows that neither install wrote anything else into saves/.
        try (var entries = Files.list(saves)) {
            assertEquals(2, entries.count());
        }
    }

    /**
     * Builds a single primary file in version 1.0 for the given id, with the title set equal to
     * the id.
     */
    private static InstallResult install(String id, String url, String fileName) {
        ModInfo mod = new ModInfo();
        mod.setProjectId(id);
        mod.setTitle(id);
        ModVersion.Hashes hashes = new ModVersion.Hashes();
        // This is the SHA-1 the installer compares the download against; refusesUnsafeFiles
        // expects it to differ from the served jar.
        hashes.setSha1("0".repeat(40));
        ModVersion.ModFile file = new ModVersion.ModFile();
        file.setUrl(url);
        file.setFilename(fileName);
        file.setPrimary(true);
        file.setHashes(hashes);
        ModVersion version = new ModVersion();
        version.setId(id + "-1.0");
        version.setVersionNumber("1.0");
        version.setFiles(List.of(file));
        return ModInstaller.getInstance().installMod(mod, version, null).join();
    }
}
