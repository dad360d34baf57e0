package com.pelrelor.util;

import com.pelrelor.DownloadableMod;

import java.util.List;

/**
 * Demo class that logs the results of the Sinytra Connector / environment detection.
 */
public class ConnectorDetectionDemo {
    
    /**
     * Demonstrates the environment detection capabilities.
     */
    public static void demonstrateConnectorDetection() {
        DownloadableMod.LOGGER.info("=== Sinytra Connector Detection Demo ===");
        
        // Get the environment detector instance
        EnvironmentDetector detector = EnvironmentDetector.getInstance();
        
        // Log detailed environment information
        detector.logEnvironmentInfo();
        
        // Display environment details
        String envDescription = detector.getEnvironmentDescription();
        DownloadableMod.LOGGER.info("Detailed Environment Info:\n{}", envDescription);
        
        // Check environment types
        DownloadableMod.LOGGER.info("Pure Forge: {}", detector.isPureForge());
        // Both flags below come from the same detection pass, so they always agree with the
        // environment type.
        DownloadableMod.LOGGER.info("Fabric with Connector: {}", detector.isFabricWithConnector());
        DownloadableMod.LOGGER.info("Connector Detected: {}", detector.isConnectorDetected());
        DownloadableMod.LOGGER.info("Environment Type: {}", detector.getEnvironmentType().getDisplayName());
        
        DownloadableMod.LOGGER.info("========================================");
    }
    
    /**
     * Logs a fixed set of mod IDs as a compatibility checking demo.
     */
    public static void testModCompatibilityChecking() {
        DownloadableMod.LOGGER.info("=== Mod Compatibility Checking Demo ===");
        
        // The returned instance is unused; the call only forces the scanner singleton to be
        // created.
        ModConflictScanner.getInstance();
        
        // Test some common mod IDs
        String[] testMods = {"sodium", "jei", "appleskin", "optifine", "iris"};
        
        // Only logs each ID; no compatibility check is made here.
        for (String modId : testMods) {
            DownloadableMod.LOGGER.info("Testing compatibility for: {}", modId);
        }
        
        DownloadableMod.LOGGER.info("=====================================");
    }
    
    /**
     * Logs the first 10 detected mods and the total count for debugging.
     */
    public static void showDetectedMods() {
        EnvironmentDetector detector = EnvironmentDetector.getInstance();
        List<String> mods = detector.getDetectedMods();
        
        DownloadableMod.LOGGER.info("=== Detected Mods (first 10) ===");
        // With fewer than 10 mods this prints them all; the list is a copy, so the stream cannot
        // disturb the detector.
        mods.stream().limit(10).forEach(modId -> DownloadableMod.LOGGER.info("- {}", modId));
        
        if (mods.size() > 10) {
            // Example: 25 mods logs the first 10 and then "... and 15 more mods".
            DownloadableMod.LOGGER.info("... and {} more mods", mods.size() - 10);
        }
        
        DownloadableMod.LOGGER.info("Total mods detected: {}", mods.size());
        DownloadableMod.LOGGER.info("==============================");
    }
}
