package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldsTest extends GameTest {

    @BeforeAll
    static void start() throws IOException {
        startGame();
    }

    /**
     * Each test starts on the first page of the Worlds tab, which lists 15.
     */
    @BeforeEach
    void worldsTab() {
        openBrowser();
        game.press("Worlds");
        await("15 worlds from CurseForge");
    }

    /** Job 6: a direct download lands in saves/ (then under a new name, and a zip without a folder whole), a row without one opens the detail, paging and search with its own pages. */
    @Test
    void worldsTab_downloadsPagesAndSearches() {
        // x 490 on a row is its direct download. Row 1 is Survival Island.
        game.click(490, row(1));
        await("Installed: Survival Island");
        // A second download of the same world gets _1 rather than overwriting the first.
        game.click(490, row(1));
        await("Installed: Survival Island_1");
        assertTrue(Files.exists(gameDir.resolve("saves/Survival Island/level.dat")));
        assertTrue(Files.exists(gameDir.resolve("saves/Survival Island_1/level.dat")));
        // The zip of row 3 has no top folder, so its files land whole under a folder named for the
        // world.
        game.click(490, row(3));
        await("Installed: Lost City");
        assertTrue(Files.exists(gameDir.resolve("saves/Lost City/region/r.0.0.mca")));
        assertTrue(Files.exists(gameDir.resolve("saves/Lost City/data/raids.dat")));

        // Row 0 has no direct download, so the same click opens its detail screen.
        game.click(490, row(0));
        await("== Skyblock Classic (WorldDetailScreen)");
        game.press("< Back");
        await("15 worlds from CurseForge");

        // Scrolling down loads the next page: 15 worlds become 18.
        game.scroll(300, 200, -30);
        await("18 worlds from CurseForge");
        game.click(280, 27);
        // The search keeps pages of its own: 9 found, and all of them shown after one scroll.
        game.type("in");
        game.key(257);
        await("Found 9 worlds");
        String screen = game.screen();
        assertTrue(screen.contains("Survival Island") && !screen.contains("Parkour Paradise"), screen);
        game.scroll(300, 200, -30);
        await("Showing all 9 worlds");
    }

    /** Job 7: the detail lists the files with the first selected, scrolls to the description's end, downloads through the download-url call, opens the page. */
    @Test
    void worldDetail() {
        game.click(250, row(0));
        await("> Skyblock Classic 1.0.0");
        // The scroll is in the description pane, to reach its last line.
        game.scroll(320, 90, -50);
        await("mind the edge.");
        game.press("Download Selected");
        await("Installed: Skyblock Classic");
        assertTrue(Files.exists(gameDir.resolve("saves/Skyblock Classic/level.dat")));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            game.press("Open Page");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8)
                .contains("Opening https://www.curseforge.com/minecraft/worlds/skyblock-classic"), printed::toString);
    }
}
