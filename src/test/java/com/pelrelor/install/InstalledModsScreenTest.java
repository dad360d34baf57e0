/*
 * Drives the running game through the mod browser and the Installed screen. A click on the row(2)
 * button installs a mod together with one dependency. The remove button next to Mod Menu on the
 * Installed list is then clicked. The checks afterwards read mods/ and downloadable/data.json
 * directly, so both the jar and its registry entry must be gone while the dependency stays.
 */
package com.pelrelor.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.GameTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class InstalledModsScreenTest extends GameTest {

    /** Job 12: the Installed screen lists what the mod installed and its ✖ removes one from disk and registry. */
    @Test
    void removesAnInstalledMod() throws Exception {
        startGame();
        openBrowser();
        Path mods = gameDir.resolve("mods");
        game.click(490, row(2));
        await("(+1 deps)");

        game.press("Installed");
        await("2 mods installed");
        assertTrue(game.screen().contains(") v0.105.0"), game::screen);
        // The screen dump gives each text with its position, so this captures the y of the Mod
        // Menu title in order to aim the click.
        Pattern listed = Pattern.compile("\\(164,(\\d+)\\) Mod Menu\\n");
        Matcher title = listed.matcher(game.screen());
        assertTrue(title.find(), game::screen);
        // The remove button sits at x 481, 12 below the title's y. For example, a title at
        // (164,60) gives a click at (481,72).
        game.click(481, Integer.parseInt(title.group(1)) + 12);
        await("1 mod installed");

        assertFalse(listed.matcher(game.screen()).find(), game::screen);
        assertFalse(Files.exists(mods.resolve("modmenu-11.0.2.jar")));
        assertTrue(Files.exists(mods.resolve("fabric-api-0.105.0.jar")));
        String registry = Files.readString(mods.resolve("downloadable/data.json"));
        assertFalse(registry.contains("\"projectId\": \"modmenu\""), registry);
        assertTrue(registry.contains("\"projectId\": \"fabric-api\""), registry);
    }
}
