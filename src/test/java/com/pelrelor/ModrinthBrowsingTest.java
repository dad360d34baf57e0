package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModrinthBrowsingTest extends GameTest {

    /**
     * One game serves the whole class, and each test reopens the browser from wherever the last
     * test left it.
     */
    @BeforeAll
    static void start() throws IOException {
        startGame();
    }

    @BeforeEach
    void freshBrowser() {
        openBrowser();
    }

    /** Job 3: each tab lists its project type, the sort cycles and orders the list, scrolling loads the next page. */
    @Test
    void tabsSortAndPaging() {
        // A tab pressed while the one before still loads: its own list comes, not the other's.
        game.press("Shaders");
        // Data is pressed before the Shaders list arrives, so a late Shaders result must not
        // replace the Data list.
        game.press("Data");
        await("3 / 3 datapacks");
        game.press("Textures");
        await("4 / 4 resource packs");
        assertTrue(game.screen().contains("Fresh Faces 16x"), game::screen);
        game.press("Shaders");
        await("3 / 3 shaders");
        game.press("Mods");
        await("(142,74) Fabric API");

        // Each press moves the sort one step, and the top row must change to that order's first
        // mod. After Updated the button reads Relevance again.
        String[][] cycle = {{"Downloads", "Sodium"}, {"Follows", "More Dyes"}, {"Newest", "Sodium"}, {"Updated", "Fabric API"}};
        for (String[] step : cycle) {
            assertTrue(game.press(step[0]), game::screen);
            await("(142,74) " + step[1]);
        }
        assertTrue(game.screen().contains("button [Relevance]"), game::screen);

        // Scrolling past the 50 listed loads the remaining 9.
        game.scroll(300, 200, -100);
        await("59 / 59 mods");
    }

    /** Job 4: a search lists the matches, an empty query brings back the featured list, no match shows the empty state. */
    @Test
    void search() {
        search("sodium");
        await("3 / 3 mods");
        String screen = game.screen();
        assertTrue(screen.contains("(142,74) Sodium") && screen.contains("Sodium Extras") && screen.contains("Iris Shaders"), screen);

        // One key press per letter typed, so the count must match the text typed above for the
        // query to end empty.
        for (int i = 0; i < "sodium".length(); i++) game.key(259);
        game.key(257);
        await("50 / 59 mods");

        search("clumps");
        await("No content found");
    }

    private static void search(String text) {
        game.click(280, 27);
        game.type(text);
        game.key(257);
    }
}
