/*
 * Uses the quick button on browser rows. One Modrinth mod is installed and then removed by a
 * second click on the same button. After switching to CurseForge, three rows are clicked without
 * waiting in between, and all three must end up installed.
 */
package com.pelrelor.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.GameTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class QuickInstallTest extends GameTest {

    /** Job 11: the row button installs a Modrinth mod's latest version, removes it on the next click, and installs CurseForge mods' best files, three at once. */
    @Test
    void rowButtonInstallsAndRemoves() throws Exception {
        startGame();
        openBrowser();
        Path mods = gameDir.resolve("mods");

        game.click(490, row(4));
        await("Installed! (loads on next launch)");
        // The row's button shows ✖ once the mod is installed and ✚ after removal, and row(4)'s
        // button is listed at (490,260).
        await("(490,260) \u2716");
        assertTrue(Files.exists(mods.resolve("lithium-0.13.0.jar")));
        game.click(490, row(4));
        await("Removed! (applies on next launch)");
        await("(490,260) \u271a");
        assertFalse(Files.exists(mods.resolve("lithium-0.13.0.jar")));

        // Switches the source to CurseForge, whose list has 9 mods.
        game.click(165, 25);
        await("9 mods from CurseForge");
        game.click(490, row(0));
        game.click(490, row(2));
        game.click(490, row(4));
        await("Installed! Restart to apply");
        // Rows 0, 2 and 4 show their buttons at y 84, 172 and 260, which is 44 apart per row.
        await("(490,84) \u2716");
        await("(490,172) \u2716");
        await("(490,260) \u2716");
        assertTrue(Files.exists(mods.resolve("fabric-api-0.105.0.jar")));
    }
}
