package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class BrowserTest extends GameTest {

    /** Jobs 2 and 17: the title screen's button opens the browser on Modrinth mods, with the API online. */
    @Test
    void downloadButtonOpensTheBrowserOnModrinthMods() throws IOException {
        startGame();
        // The screen dump is the failure message, so a missing button shows what was on screen.
        assertTrue(game.press("\u2b07"), game::screen);
        await("50 / 59 mods");
        await("ONLINE");
        String screen = game.screen();
        assertTrue(screen.contains("== Mod Browser (ModBrowserScreen) =="), screen);
        assertTrue(screen.contains("button [> Mods]"), screen);
        // The trailing newline makes each title match a whole entry, not a longer title that
        // starts with it.
        assertTrue(screen.contains(") Modrinth\n") && screen.contains(") Fabric API\n"), screen);
    }
}
