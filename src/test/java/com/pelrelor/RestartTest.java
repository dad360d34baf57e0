/*
 * Runs the game as a child java process driven by text commands on its standard input, reading
 * screen dumps back from its output. A restart can then really end the process, and the relaunched
 * run is observed through relaunch.log in the temp game directory. stop kills both runs by
 * matching that directory in their command lines.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The game in a process of its own, since a restart ends it and relaunches it through wscript. */
class RestartTest {
    /**
     * Resolved once when the class loads; stubs/bin under it is put first on the child's PATH.
     */
    private static final Path PROJECT = Path.of(System.getProperty("user.dir"));
    /**
     * A StringBuffer, because the reader thread appends while the test thread reads lengths and
     * substrings of it.
     */
    private final StringBuffer out = new StringBuffer();
    private Path dir;
    private Process game;
    private Writer in;

    private void start() throws IOException {
        dir = Files.createTempDirectory("downloadable-game");
        // The game dir as argument marks this game and its relaunch among the running processes; a
        // VM argument holding a path with a space has to reach the relaunch whole.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + dir.resolve("My Games/natives"),
                "-cp", System.getProperty("java.class.path"), "standin.GameHost", dir.toString())
                .directory(dir.toFile()).redirectErrorStream(true);
        // Prepending stubs/bin makes any command the game runs by name resolve there before the
        // system's own.
        builder.environment().put("PATH", PROJECT.resolve("stubs/bin") + File.pathSeparator + System.getenv("PATH"));
        game = builder.start();
        in = new OutputStreamWriter(game.getOutputStream(), StandardCharsets.UTF_8);
        // Drains the child's merged output line by line, so the child never blocks on a full pipe.
        // It is a daemon thread, so a child that never closes its output cannot keep the test JVM
        // alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(game.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().forEach(line -> out.append(line).append('\n'));
            } catch (IOException | RuntimeException e) {
                out.append(e).append('\n');
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private void send(String... commands) throws IOException {
        in.write(String.join("\n", commands) + "\n");
        // Without the flush the commands could sit in the writer's buffer and the child would
        // never see them.
        in.flush();
    }

    /** Asks for the screen until it shows the text; returns that screen dump. */
    private String await(String text) throws Exception {
        // Only output produced after this call is searched, so an earlier dump containing the text
        // cannot satisfy it.
        int from = out.length();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            send("wait 200", "screen");
            Thread.sleep(250);
            String seen = out.substring(from);
            int at = seen.indexOf(text);
            // A match counts only once the "\n> " prompt after it has arrived, so the dump is
            // complete. The returned slice runs from that dump's "== " header up to, but not
            // including, the prompt.
            int next = at < 0 ? -1 : seen.indexOf("\n> ", at);
            if (next >= 0) return seen.substring(seen.lastIndexOf("\n== ", at) + 1, next);
        }
        return fail("never showed \"" + text + "\":\n" + out);
    }

    private static void eventually(String what, BooleanSupplier check) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("never " + what);
            Thread.sleep(200);
        }
    }

    /** The relaunched game's output once it has stopped. */
    private String relaunch() throws Exception {
        // Restart ends the child itself; this wait checks that and makes relaunch.log be read only
        // after the first process is gone.
        assertTrue(game.waitFor(20, TimeUnit.SECONDS), () -> "the game did not close:\n" + out);
        Path log = dir.resolve("relaunch.log");
        // The log may be absent or half written; read gives "" then, and polling continues until
        // the relaunched run logs Stopping.
        eventually("relaunched", () -> read(log).contains("Stopping"));
        return read(log);
    }

    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            return "";
        }
    }

    @AfterEach
    void stop() {
        if (game != null) game.destroyForcibly();
        if (dir == null) return;
        // The relaunched game is not a child of this JVM, so it is found by the temp directory in
        // its command line; this JVM's own pid is skipped.
        ProcessHandle.allProcesses()
                .filter(p -> p.pid() != ProcessHandle.current().pid())
                .filter(p -> p.info().commandLine().orElse("").contains(dir.toString()))
                .forEach(ProcessHandle::destroyForcibly);
    }

    /** Later closes the browser; Restart Now closes the game and the relaunched one opens the browser. */
    @Test
    void restartNowRelaunchesIntoTheBrowser() throws Exception {
        start();
        send("press \u2b07");
        await("/ 59 mods");
        send("click 495 88");
        await("Installed! (loads");
        send("press Done");
        await("Restart Required");
        send("press Later");
        assertTrue(await("== Title Screen").contains("button [\u2b07]"));

        send("press \u2b07");
        await("/ 59 mods");
        send("click 495 88");
        await("Removed! (applies");
        send("press Done");
        await("Restart Required");
        send("press Restart Now");

        String log = relaunch();
        assertTrue(log.contains("(ModBrowserScreen)") && log.contains("/ 59 mods"), log);
        Path data = dir.resolve("mods/downloadable/data.json");
        // After the relaunch no downloadable_ file may be left in the game directory, and the
        // registry must record the game as not running.
        eventually("cleaned up", () -> {
            try (Stream<Path> files = Files.list(dir)) {
                return files.noneMatch(f -> f.getFileName().toString().startsWith("downloadable_"))
                        && read(data).contains("\"running\": false");
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Missing mods are found and installed, a resize keeps the list and the buttons, and Restart & Join starts the next game on that server. */
    @Test
    void restartAndJoinConnectsToTheServer() throws Exception {
        start();
        send("multiplayer play.example.org:25570", "disconnect Missing mods: sodium@0.5.11, lithium");
        await("button [Download Missing Mods]");
        send("press Download Missing Mods");
        await("mods ready to install");
        send("resize 800 450");
        String sync = await("(225,75) Sodium");
        assertTrue(sync.contains("Sodium") && sync.contains("Lithium") && sync.contains("Found"), sync);
        // Counts occurrences by splitting: "a Sodium b" splits into two parts, giving 1, so the
        // resize must not have duplicated the row.
        assertEquals(1, sync.split("Sodium").length - 1, sync);
        send("press Install All");
        await("Restart required.");
        send("resize 640 360");
        // The trailing newline pins the whole button line, so its position and size after
        // shrinking back are checked exactly.
        await("button [Restart & Join] at 270,315 size 100x20\n");
        assertTrue(Files.exists(dir.resolve("mods/lithium-0.13.0.jar")));
        try (Stream<Path> mods = Files.list(dir.resolve("mods"))) {
            assertTrue(mods.anyMatch(f -> f.getFileName().toString().startsWith("sodium-")));
        }
        send("press Restart & Join");

        assertTrue(game.waitFor(20, TimeUnit.SECONDS), () -> "the game did not close:\n" + out);
        // pending_server in the registry must hold the host and port split from the address given
        // to the multiplayer command.
        JsonObject pending = JsonParser.parseString(read(dir.resolve("mods/downloadable/data.json")))
                .getAsJsonObject().getAsJsonObject("pending_server");
        assertEquals("play.example.org", pending.get("address").getAsString());
        assertEquals(25570, pending.get("port").getAsInt());
        String log = relaunch();
        assertTrue(log.contains("Connecting to play.example.org:25570"), log);
    }
}
