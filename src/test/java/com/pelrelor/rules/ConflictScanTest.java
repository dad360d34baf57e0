package com.pelrelor.rules;

import static com.pelrelor.GameTest.modJar;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.util.ModConflictScanner;
import com.pelrelor.util.ModConflictScanner.ScanResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConflictScanTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void gameDir() {
        // FabricLoader's discovery reads <user.dir>/mods, so this keeps it inside the temp folder
        // instead of the working directory.
        System.setProperty("user.dir", home.toString());
    }

    /** A known incompatible mod only warns, whichever of the pair comes second (a jar with the same mod id blocks: see the Modrinth install test). */
    @Test
    void conflictScan() throws IOException {
        // A folder other than mods, handed to the scanner directly.
        Path mods = Files.createDirectories(home.resolve("scanned"));
        modJar(mods.resolve("sodium-0.5.11.jar"), "{\"id\":\"sodium\",\"name\":\"Sodium\"}");
        // Scans as if installing OptiFine while Sodium's jar is present.
        ScanResult optifine = ModConflictScanner.getInstance().scanForConflicts("optifine", "OptiFine", mods);
        assertTrue(optifine.canProceed(), optifine::getSummary);
        assertTrue(optifine.getWarnings().stream().anyMatch(w -> w.contains("installed 'Sodium' - known incompatibility")), optifine::getSummary);

        // The other way round: the second of a pair installed while the first is there
        modJar(mods.resolve("optifine.jar"), "{\"id\":\"optifine\",\"name\":\"OptiFine\"}");
        ScanResult iris = ModConflictScanner.getInstance().scanForConflicts("iris", "Iris Shaders", mods);
        assertTrue(iris.getWarnings().stream().anyMatch(w -> w.contains("installed 'OptiFine' - known incompatibility")), iris::getSummary);
    }
}
