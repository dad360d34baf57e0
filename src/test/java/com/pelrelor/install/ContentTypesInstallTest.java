/*
 * Installs one item from each of three content tabs through the install helper. It checks that
 * each file lands in resourcepacks, shaderpacks or datapacks under the game directory.
 */
package com.pelrelor.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.GameTest;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ContentTypesInstallTest extends GameTest {

    /** Job 9: a resource pack, a shader and a data pack, each opened from its tab, land in their own folders. */
    @Test
    void eachTypeLandsInItsFolder() throws Exception {
        startGame();
        openBrowser();

        install("Textures", "/ 4 resource packs", "> 3.1.0", "Install", "Installed! Go to Options > Resource Packs to enable");
        assertTrue(Files.exists(gameDir.resolve("resourcepacks/clean-ui-3.1.0.zip")));

        install("Shaders", "/ 3 shaders", "> r5.2", "Install", "Installed! Select in shader settings");
        assertTrue(Files.exists(gameDir.resolve("shaderpacks/aurora-shaders-r5.2.zip")));

        install("Data", "/ 3 datapacks", "> 1.0.0", "Download", "Downloaded! Copy to world/datapacks");
        assertTrue(Files.exists(gameDir.resolve("datapacks/one-player-sleep-1.0.0.zip")));
    }

    /**
     * Clicks the first row (y 88) to open its detail, presses the type's button and waits for its
     * message. Going back and awaiting the list again leaves the browser ready for the next tab.
     */
    private static void install(String tab, String listed, String version, String button, String done) {
        game.press(tab);
        await(listed);
        game.click(250, row(0));
        await(version);
        assertTrue(game.press(button), game::screen);
        await(done);
        game.press("< Back");
        await(listed);
    }
}
