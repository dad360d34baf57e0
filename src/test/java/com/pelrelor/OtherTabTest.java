/*
 * Starts the game with an empty jar in mods/ named after the first listed external mod, then opens
 * the Other tab. It checks that ExternalMods marks that entry installed and the second one not,
 * then clicks its row with System.out captured to see the download page being opened.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.api.ExternalMods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class OtherTabTest extends GameTest {

    /** Job 8: OptiFine and Essential listed, OptiFine installed by its jar, a click hands the page to the OS. */
    @Test
    void otherTab() throws IOException {
        Files.createDirectories(newGameDir().resolve("mods"));
        // The file is empty, so being counted installed rests on its name alone.
        Files.createFile(gameDir.resolve("mods/OptiFine_HD_U_J1.jar"));
        startGame();
        openBrowser();
        game.press("Other");
        await("2 mods (click to open download page)");
        String screen = game.screen();
        assertTrue(screen.contains("(142,74) OptiFine") && screen.contains("(142,118) Essential"), screen);
        List<ExternalMods.ExternalMod> listed = ExternalMods.getInstance().getExternalMods();
        assertTrue(ExternalMods.getInstance().isInstalled(listed.get(0)));
        assertFalse(ExternalMods.getInstance().isInstalled(listed.get(1)));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // row(0) gives y 88, the middle of the first list row.
            game.click(250, row(0));
        } finally {
            System.setOut(out);
        }
        // Both the printed URL and the on-screen notice are checked.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Opening https://optifine.net/downloads"), printed::toString);
        await("Opening optifine.net in browser...");
    }
}
