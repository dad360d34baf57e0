package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.GameHost;

/**
 * Starts the game as a player would, in a game directory of the test class's own, with the mod
 * joined in by its entrypoints and the stand-in APIs serving the catalogue. Every test class runs in
 * a JVM of its own, so the mod's singletons start fresh.
 */
public abstract class GameTest {
    /**
     * Set by newGameDir and read by startGame. A class that calls newGameDir first keeps that
     * directory; one that does not gets a directory made on start.
     */
    protected static Path gameDir;
    protected static GameHost game;

    /** Makes a fresh game directory; the mod reads it from user.dir when it first starts. */
    protected static Path newGameDir() throws IOException {
        gameDir = Files.createTempDirectory("downloadable-game");
        System.setProperty("user.dir", gameDir.toString());
        return gameDir;
    }

    protected static GameHost startGame() throws IOException {
        if (gameDir == null) {
            newGameDir();
        }
        game = GameHost.start();
        return game;
    }

    /** Lets the game run until the screen shows the text, and fails with the screen if it never does. */
    protected static void await(String text) {
        // The wait is 15000 ms for each text, so a test with several awaits can take several times
        // that.
        assertTrue(game.waitFor(text, 15000), () -> "never showed \"" + text + "\":\n" + game.screen());
    }

    /** Back to the title screen if need be, its ⬇ button, then the first page of mods. */
    protected static void openBrowser() {
        // At most three tries, with key 256 sent between them. If the button is still not found,
        // the awaits below fail with the screen.
        for (int i = 0; i < 3 && !game.press("\u2b07"); i++) {
            game.key(256);
        }
        await("ONLINE");
        // 59 is the catalogue size the tests count on. The first page lists 50 of them.
        await("/ 59 mods");
    }

    /** The y of the middle of row i of the browser list. */
    protected static int row(int i) {
        // Rows start at y 68 and are 44 apart, and +20 is the middle: row(0) = 88, row(1) = 132,
        // row(3) = 220.
        return 68 + 44 * i + 20;
    }

    /** Writes a mod jar holding this fabric.mod.json. */
    public static void modJar(Path path, String fabricModJson) throws IOException {
        // The zip stream closes before the file stream, so its end records are written and the jar
        // can be read.
        try (OutputStream out = Files.newOutputStream(path); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(fabricModJson.getBytes(StandardCharsets.UTF_8));
        }
    }
}
