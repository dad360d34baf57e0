/*
 * Switches the browser to its CurseForge listing and installs one mod whose required dependency
 * comes with it. It then tries one whose file offers no direct download.
 */
package com.pelrelor.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.GameTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CurseForgeInstallTest extends GameTest {

    /** Job 10: a CurseForge mod installs with its required dependency; a file without a direct download is refused. */
    @Test
    void detailScreenInstallsChosenFile() throws Exception {
        startGame();
        openBrowser();
        Path mods = gameDir.resolve("mods");
        // This click switches source; the awaited count confirms the CurseForge list is showing.
        game.click(165, 25);
        await("9 mods from CurseForge");

        game.click(250, row(3));
        await("> Clumps 19.0.0.1");
        game.press("Install Mod");
        await("Installed! Restart to apply (+1 deps)");
        await("button [Uninstall]");
        assertTrue(Files.exists(mods.resolve("clumps-19.0.0.1.jar")));
        assertTrue(Files.exists(mods.resolve("cloth-config-15.0.140.jar")));
        // The registry keys the project with a cf- prefix before its id.
        assertTrue(Files.readString(mods.resolve("downloadable/data.json")).contains("\"cf-310005\""));
        game.press("< Back");
        await("9 mods from CurseForge");

        game.click(250, row(1));
        await("> Xaero's Minimap 24.4.0");
        game.press("Install Mod");
        await("No direct download - use Open Page");
        // The refused install must leave no jar of that mod in mods/.
        try (var files = Files.list(mods)) {
            assertFalse(files.anyMatch(f -> f.getFileName().toString().startsWith("xaeros")));
        }
    }
}
