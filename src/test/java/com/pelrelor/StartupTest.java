/*
 * Prepares a game directory before startGame, then checks what startup did to each item. It holds
 * a kept jar, a connector mod jar, a registry naming one present and one absent file with running
 * true, and the open-browser marker.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.util.CrashRecovery;
import com.pelrelor.util.EnvironmentDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartupTest extends GameTest {

    /** Job 1: the loader's entrypoints load the registry, note the crash, consume the marker and detect Connector. */
    @Test
    void startUpLoadsStateAndOpensTheBrowserAfterARestart() throws IOException {
        Path mods = Files.createDirectories(newGameDir().resolve("mods"));
        Files.writeString(mods.resolve("kept-1.0.jar"), "jar");
        modJar(mods.resolve("connector-1.0.jar"), "{\"schemaVersion\":1,\"id\":\"connectormod\",\"version\":\"1.0\"}");
        Path data = Files.createDirectories(mods.resolve("downloadable")).resolve("data.json");
        // gone-1.0.jar is never created, so startup must drop that entry while keeping kept.
        Files.writeString(data, "{\"installed_mods\":["
                + "{\"projectId\":\"kept\",\"title\":\"Kept\",\"fileName\":\"kept-1.0.jar\"},"
                + "{\"projectId\":\"gone\",\"title\":\"Gone\",\"fileName\":\"gone-1.0.jar\"}],"
                + "\"running\":true,\"last_install\":{\"mod_id\":\"kept\",\"mod_name\":\"Kept\",\"timestamp\":1}}");
        Path marker = gameDir.resolve("downloadable_openbrowser.marker");
        Files.writeString(marker, "open");

        startGame();

        String registry = Files.readString(data);
        assertTrue(registry.contains("\"kept\"") && !registry.contains("\"gone\""), registry);
        // The rewritten registry marks the new run as running; the space after the colon matches
        // its pretty-printed form.
        assertTrue(registry.contains("\"running\": true"), registry);
        // The registry said running before startup, and this is reported as a crash on the last
        // run.
        assertTrue(CrashRecovery.getInstance().hadCrashOnLastRun());
        assertFalse(Files.exists(marker));
        // The first browser page appearing shows the marker was acted on as well as deleted.
        await("50 / 59 mods");
        assertEquals("Fabric (Sinytra Connector)", EnvironmentDetector.getInstance().getEnvironmentType().getDisplayName());
    }

}
