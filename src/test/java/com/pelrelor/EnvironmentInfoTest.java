/*
 * Checks that the environment summary reflects a game started with one Fabric mod jar in mods/
 * whose id is connectormod. It reads the two formatted strings from EnvironmentDisplayHelper, then
 * runs ConnectorDetectionDemo with System.out redirected and searches what it printed. The game
 * directory must be created and the jar written before startGame, since detection happens as the
 * game starts.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.util.ConnectorDetectionDemo;
import com.pelrelor.util.EnvironmentDisplayHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class EnvironmentInfoTest extends GameTest {

    /** Job 19: type, Connector flag and mod count come from the loader, with a Connector jar in mods/. */
    @Test
    void environmentInfo() throws IOException {
        Path mods = Files.createDirectories(newGameDir().resolve("mods"));
        modJar(mods.resolve("connector-1.0.0.jar"), "{\"schemaVersion\":1,\"id\":\"connectormod\",\"version\":\"1.0.0\"}");
        startGame();

        assertEquals("Environment: Fabric (Sinytra Connector) [Connector] | Mods: 2",
                EnvironmentDisplayHelper.getEnvironmentStatus());
        assertEquals("Environment: Fabric (Sinytra Connector) (with Connector)\nLoaded Mods: 2",
                EnvironmentDisplayHelper.getDetailedEnvironmentInfo());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush with UTF-8 makes every println land in the buffer at once. The finally
        // restores the real stream even when a demo method throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            ConnectorDetectionDemo.demonstrateConnectorDetection();
            ConnectorDetectionDemo.showDetectedMods();
        } finally {
            System.setOut(out);
        }
        String log = printed.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Type: Fabric (Sinytra Connector)") && log.contains("Connector Detected: true")
                && log.contains("- connectormod") && log.contains("Total mods detected: 2"), log);
    }
}
