/*
 * Installs two mods from browser rows and watches the progress bar text at the bottom left,
 * checking the success mark, how long it stays, and the failure mark.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DownloadProgressTest extends GameTest {

    /** An install shows its bar at the bottom left, ✓ when done and gone 3 s later; a failed one shows ✗. */
    @Test
    void showsABarForEachInstall() throws Exception {
        startGame();
        openBrowser();
        game.click(495, row(0));
        await("(13,335) \u2713");
        long done = System.currentTimeMillis();
        String bar = game.screen();
        assertTrue(bar.contains("(24,335) Fabric API") && bar.contains("(126,335) Installed!"), bar);
        // Polls every 100 ms; the finished bar must vanish within 6 s, and the check after the
        // loop requires that it lasted more than 1.5 s.
        while (game.screen().contains("\u2713")) {
            assertTrue(System.currentTimeMillis() - done < 6000, "the finished bar stays");
            game.waitMs(100);
        }
        assertTrue(System.currentTimeMillis() - done > 1500, "the finished bar went at once");

        // A file that is not a jar is put under the older Lithium name before the second install,
        // which must then end with ✗ and leave no 0.13.0 jar.
        Files.writeString(gameDir.resolve("mods/lithium-0.12.0.jar"), "not a jar");
        game.click(495, row(4));
        await("(13,335) \u2717");
        assertTrue(game.screen().contains("(24,335) Lithium"), game::screen);
        assertFalse(Files.exists(gameDir.resolve("mods/lithium-0.13.0.jar")));
    }
}
