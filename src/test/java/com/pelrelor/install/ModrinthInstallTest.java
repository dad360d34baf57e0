/*
 * Walks the Modrinth detail screen end to end. It views the version list for row(1), installs
 * row(2) with one dependency and then uninstalls it, and finally tries row(4), whose install is
 * refused because a jar already in mods/ declares the same mod id. Every step waits for on-screen
 * text before it checks the files in mods/.
 */
package com.pelrelor.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.GameTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ModrinthInstallTest extends GameTest {

    /** Job 9: a Modrinth mod's versions, install with its dependency, uninstall, and the duplicate-id block. */
    @Test
    void detailScreenInstallsAndUninstalls() throws Exception {
        startGame();
        openBrowser();
        Path mods = gameDir.resolve("mods");

        game.click(250, row(1));
        await("> 0.6.0-beta.2");
        assertTrue(game.screen().contains("2 versions - Click to select"), game::screen);
        assertFalse(game.screen().contains("0.5.8"), game::screen);
        // Picks the other of the two listed versions, so the selection marker moves from
        // 0.6.0-beta.2 to 0.5.11.
        game.click(320, 185);
        await("Selected: 0.5.11");
        await("> 0.5.11");
        back();

        game.click(250, row(2));
        await("> 11.0.2");
        game.press("Install Mod");
        await("Installed! (loads on next launch) (+1 deps)");
        await("button [Uninstall]");
        assertTrue(Files.exists(mods.resolve("modmenu-11.0.2.jar")));
        assertTrue(Files.exists(mods.resolve("fabric-api-0.105.0.jar")));
        game.press("Uninstall");
        await("Removed! (applies on next launch)");
        await("button [Install Mod]");
        assertFalse(Files.exists(mods.resolve("modmenu-11.0.2.jar")));
        back();

        // The jar's name differs from lithium-0.13.0.jar, so only the mod id inside it can cause
        // the block.
        modJar(mods.resolve("my-lithium.jar"), "{\"id\":\"lithium\",\"name\":\"My Lithium\"}");
        game.click(250, row(4));
        await("> 0.13.0");
        game.press("Install Mod");
        await("Cannot install");
        assertTrue(game.screen().contains("same mod ID: lithium"), game::screen);
        assertFalse(Files.exists(mods.resolve("lithium-0.13.0.jar")));
    }

    /**
     * Returns to the browser and waits for its count line, so that the next row click lands on the
     * list and not on the detail screen.
     */
    private static void back() {
        game.press("< Back");
        await("50 / 59 mods");
    }
}
