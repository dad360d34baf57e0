package com.pelrelor.util;

import com.pelrelor.DownloadableMod;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Detects and manages information about the current mod environment.
 * This class identifies whether the game is running on Fabric with/without Sinytra Connector.
 */
public class EnvironmentDetector {
    private static EnvironmentDetector instance;
    
    private EnvironmentType detectedEnvironment;
    private boolean connectorDetected;
    private List<String> detectedMods;
    
    public enum EnvironmentType {
        FORGE("Forge"),
        FABRIC("Fabric"),
        FABRIC_WITH_CONNECTOR("Fabric (Sinytra Connector)"),
        UNKNOWN("Unknown");
        
        private final String displayName;
        
        EnvironmentType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Detection runs once in the constructor; later changes need refreshDetection.
     */
    private EnvironmentDetector() {
        detectEnvironment();
    }
    
    public static EnvironmentDetector getInstance() {
        if (instance == null) {
            instance = new EnvironmentDetector();
        }
        return instance;
    }
    
    /**
     * Resets all fields, so a refresh replaces earlier results instead of adding to them.
     */
    private void detectEnvironment() {
        detectedMods = new ArrayList<>();
        connectorDetected = false;
        
        try {
            // Detect environment based on Fabric Loader
            detectedEnvironment = EnvironmentType.FABRIC;
            
            // Collect the IDs of all loaded mods
            FabricLoader.getInstance().getAllMods().forEach(mod -> {
                // Mod IDs from every loaded mod, in the order Fabric Loader returns them.
                detectedMods.add(mod.getMetadata().getId());
            });
            
            // Check for Sinytra Connector
            if (FabricLoader.getInstance().isModLoaded("connectormod") || 
                FabricLoader.getInstance().isModLoaded("sinytra_connector")) {
                connectorDetected = true;
                detectedEnvironment = EnvironmentType.FABRIC_WITH_CONNECTOR;
                DownloadableMod.LOGGER.info("Detected Sinytra Connector");
            }
            
            DownloadableMod.LOGGER.info("Detected environment: {}", detectedEnvironment.getDisplayName());
            
        } catch (Exception e) {
            // The mod list may be partly filled when the catch is reached.
            DownloadableMod.LOGGER.error("Error detecting environment: {}", e.getMessage());
            detectedEnvironment = EnvironmentType.UNKNOWN;
        }
    }
    
    /**
     * Gets the detected environment type.
     */
    public EnvironmentType getEnvironmentType() {
        return detectedEnvironment;
    }
    
    /**
     * Returns true if Sinytra Connector is detected.
     */
    public boolean isConnectorDetected() {
        return connectorDetected;
    }
    
    /**
     * Always false, as this detector only runs on Fabric.
     */
    public boolean isPureForge() {
        // Always false; Forge is never detected here.
        return false;
    }
    
    /**
     * Returns true if running on Fabric with Connector.
     */
    public boolean isFabricWithConnector() {
        return detectedEnvironment == EnvironmentType.FABRIC_WITH_CONNECTOR;
    }
    
    /**
     * Gets a list of all detected mod IDs.
     */
    public List<String> getDetectedMods() {
        // Returns a copy so callers cannot change the detector's list.
        return new ArrayList<>(detectedMods);
    }
    
    /**
     * Refreshes environment detection.
     */
    public void refreshDetection() {
        // Not synchronized with readers; another thread may see a half-filled list.
        detectEnvironment();
    }
    
    /**
     * Gets environment description for UI display.
     */
    public String getEnvironmentDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("Environment: ").append(detectedEnvironment.getDisplayName());
        
        if (connectorDetected) {
            sb.append(" (with Connector)");
        }
        
        // The mod count line is left out when no mods were found.
        if (!detectedMods.isEmpty()) {
            sb.append("\nLoaded Mods: ").append(detectedMods.size());
        }
        
        return sb.toString();
    }
    
    /**
     * Logs detailed environment information for debugging.
     */
    public void logEnvironmentInfo() {
        DownloadableMod.LOGGER.info("=== Environment Detection ===");
        DownloadableMod.LOGGER.info("Type: {}", detectedEnvironment.getDisplayName());
        DownloadableMod.LOGGER.info("Connector Detected: {}", connectorDetected);
        DownloadableMod.LOGGER.info("Total Mods Loaded: {}", detectedMods.size());
        
        // Up to 20 mods are logged in full; beyond that only the first 20 are.
        if (!detectedMods.isEmpty() && detectedMods.size() <= 20) {
            DownloadableMod.LOGGER.info("Mods: {}", String.join(", ", detectedMods));
        } else if (!detectedMods.isEmpty()) {
            DownloadableMod.LOGGER.info("First 20 mods: {}", String.join(", ", 
                detectedMods.subList(0, Math.min(20, detectedMods.size()))));
        }
        
        DownloadableMod.LOGGER.info("=============================");
    }
}
