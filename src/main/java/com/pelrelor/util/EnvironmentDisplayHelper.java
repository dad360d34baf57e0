package com.pelrelor.util;

/**
 * Utility helper to display environment information in various contexts.
 */
public class EnvironmentDisplayHelper {
    
    /**
     * Gets a formatted environment status string for UI display.
     */
    public static String getEnvironmentStatus() {
        EnvironmentDetector detector = EnvironmentDetector.getInstance();
        StringBuilder sb = new StringBuilder();
        
        sb.append("Environment: ").append(detector.getEnvironmentType().getDisplayName());
        
        if (detector.isConnectorDetected()) {
            sb.append(" [Connector]");
        }
        
        // Each call copies the whole mod list just to count it.
        sb.append(" | Mods: ").append(detector.getDetectedMods().size());
        
        return sb.toString();
    }
    
    /**
     * Gets a detailed environment information string.
     */
    public static String getDetailedEnvironmentInfo() {
        EnvironmentDetector detector = EnvironmentDetector.getInstance();
        // Same text the detector builds, including the mod count line.
        return detector.getEnvironmentDescription();
    }
    
    /**
     * Returns true if running on Fabric with Sinytra Connector.
     */
    public static boolean isFabricWithConnector() {
        return EnvironmentDetector.getInstance().isFabricWithConnector();
    }
    
    /**
     * Returns true if running on pure Forge.
     */
    public static boolean isPureForge() {
        // Always false, since the detector never reports Forge.
        return EnvironmentDetector.getInstance().isPureForge();
    }
    
    /**
     * Forces environment detection refresh.
     */
    public static void refreshEnvironmentDetection() {
        // Reruns detection on the shared instance, so every caller sees the new values.
        EnvironmentDetector.getInstance().refreshDetection();
    }
}
