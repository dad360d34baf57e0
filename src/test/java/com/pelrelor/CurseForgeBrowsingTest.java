/*
 * Drives the running game with clicks, typed text and a key press to switch the browser to
 * CurseForge, run a search, and change to resource packs, waiting each time for the status text.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CurseForgeBrowsingTest extends GameTest {

    /** Job 5: the source badge switches to CurseForge, whose lists and searches say so. */
    @Test
    void curseForgeSource() throws IOException {
        startGame();
        openBrowser();
        game.click(165, 25);
        await("9 mods from CurseForge");

        game.click(280, 27);
        game.type("clumps");
        game.key(257);
        await("Found 1 on CurseForge");
        // The search hit must be drawn at this screen position.
        assertTrue(game.screen().contains("(142,74) Clumps"), game::screen);

        game.press("Textures");
        await("3 resource packs from CurseForge");
    }
}
