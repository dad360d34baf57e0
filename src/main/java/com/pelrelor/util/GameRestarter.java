package com.pelrelor.util;

import com.pelrelor.DownloadableMod;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/**
 * Handles full application restart when mods require a new game launch.
 */
public class GameRestarter {
    private static GameRestarter instance;
    private final Path restartMarkerFile;
    private final Path openBrowserMarkerFile;
    private boolean shouldOpenBrowser = false;
    
    // Cached restart command components (captured once per process)
    private static String cachedJavaHome;
    private static String cachedClasspath;
    private static String cachedSunCommand;
    private static List<String> cachedVmArgs;
    private static boolean commandCached = false;
    
    private GameRestarter() {
        // Marker and script files live in the working directory, taken to be the game directory.
        Path gameDir = Paths.get(System.getProperty("user.dir"));
        this.restartMarkerFile = gameDir.resolve("downloadable_restart.marker");
        this.openBrowserMarkerFile = gameDir.resolve("downloadable_openbrowser.marker");
        
        // Cache restart command info immediately on construction
        cacheRestartCommand();
    }
    
    /**
     * Caches all the command components needed to restart the game.
     * This is called in the constructor so the data is available later.
     */
    private void cacheRestartCommand() {
        // Stays false if capture failed, so buildRestartCommand then reads live values.
        if (commandCached) {
            return; // Already cached
        }
        
        try {
            cachedJavaHome = System.getProperty("java.home");
            cachedClasspath = System.getProperty("java.class.path");
            cachedSunCommand = System.getProperty("sun.java.command");
            cachedVmArgs = new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
            commandCached = true;
            
            DownloadableMod.LOGGER.debug("Cached restart command - java.home: {}", cachedJavaHome);
            DownloadableMod.LOGGER.debug("Cached restart command - sun.java.command: {}", cachedSunCommand);
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Failed to cache restart command: {}", e.getMessage());
        }
    }
    
    public static GameRestarter getInstance() {
        if (instance == null) {
            instance = new GameRestarter();
        }
        return instance;
    }
    
    /**
     * Checks for the open-browser startup marker and consumes it.
     */
    public void checkStartupMarker() {
        // Check if we should open the browser on startup
        if (Files.exists(openBrowserMarkerFile)) {
            // The marker is deleted once read so the browser opens on only one launch.
            shouldOpenBrowser = true;
            try {
                Files.deleteIfExists(openBrowserMarkerFile);
            } catch (IOException e) {
                DownloadableMod.LOGGER.error("Failed to delete browser marker: {}", e.getMessage());
            }
        }
    }
    
    /**
     * Returns true if the browser should be opened on startup.
     */
    public boolean shouldOpenBrowserOnStartup() {
        return shouldOpenBrowser;
    }
    
    /**
     * Clears the browser opening flag after it's been used.
     */
    public void clearBrowserFlag() {
        shouldOpenBrowser = false;
    }
    
    /**
     * Fully restarts the application and opens the mods browser.
     * This launches a new process and closes the current one.
     */
    public void restartAndOpenBrowser() {
        try {
            // First, create the open-browser marker
            Files.writeString(openBrowserMarkerFile, "open");
            
            // Mark clean shutdown for crash recovery
            CrashRecovery.getInstance().onShutdown();
            
            // Build the restart command
            String restartCommand = buildRestartCommand();
            
            if (restartCommand != null) {
                DownloadableMod.LOGGER.info("Restarting Minecraft...");
                
                // Create a script/batch file that will start the game after we close
                Path scriptPath = createRestartScript(restartCommand);
                
                // If the scripts cannot be written nothing happens here, and the game keeps
                // running.
                if (scriptPath != null) {
                    // Launch the script
                    ProcessBuilder pb = new ProcessBuilder();
                    // The VBS wrapper runs the batch file with no window; this relies on Windows.
                    pb.command("wscript", scriptPath.toString());
                    pb.directory(new File(System.getProperty("user.dir")));
                    pb.start();
                    
                    // Give the script time to start
                    Thread.sleep(500);
                    
                    // Now close Minecraft properly
                    class_310.method_1551().method_1592();
                }
            } else {
                DownloadableMod.LOGGER.warn("Could not determine restart command - just closing");
                class_310.method_1551().method_1592();
            }
            
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Failed to restart: {}", e.getMessage());
            // At least close the game
            class_310.method_1551().method_1592();
        }
    }
    
    /**
     * Builds the command to restart the Minecraft instance.
     * Uses the cached values when available, otherwise live values.
     */
    private String buildRestartCommand() {
        try {
            // Use cached values if available, otherwise fall back to live values
            String javaHome = commandCached ? cachedJavaHome : System.getProperty("java.home");
            String classpath = commandCached ? cachedClasspath : System.getProperty("java.class.path");
            String sunCommand = commandCached ? cachedSunCommand : System.getProperty("sun.java.command");
            List<String> vmArgs = commandCached ? cachedVmArgs : 
                ManagementFactory.getRuntimeMXBean().getInputArguments();
            
            // Get the java executable from java.home
            String javaBin = javaHome + File.separator + "bin" + File.separator + "javaw";
            // Uses javaw when javaw.exe or javaw exists, otherwise java.
            if (!new File(javaBin + ".exe").exists() && !new File(javaBin).exists()) {
                // Fall back to java
                javaBin = javaHome + File.separator + "bin" + File.separator + "java";
            }
            
            // Without sun.java.command the main class and its arguments are unknown, so no restart
            // is tried.
            if (sunCommand == null || sunCommand.isEmpty()) {
                DownloadableMod.LOGGER.warn("sun.java.command is null, cannot restart");
                return null;
            }
            
            DownloadableMod.LOGGER.info("Building restart command with cached={}", commandCached);
            DownloadableMod.LOGGER.info("  java.home: {}", javaHome);
            DownloadableMod.LOGGER.info("  sun.java.command: {}", sunCommand);
            
            StringBuilder cmd = new StringBuilder();
            cmd.append("\"").append(javaBin).append("\"");
            
            // Add VM arguments, quoting any with a space so the batch line keeps each one whole
            for (String arg : vmArgs) {
                // Skip debugger arguments
                if (!arg.startsWith("-agentlib") && !arg.startsWith("-Xrunjdwp")) {
                    cmd.append(" ").append(arg.contains(" ") ? "\"" + arg + "\"" : arg);
                }
            }
            
            // Add classpath
            cmd.append(" -cp \"").append(classpath).append("\"");
            
            // Add main class and args from sun.java.command
            cmd.append(" ").append(sunCommand);
            
            return cmd.toString();
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error building restart command: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Creates a temporary batch file + VBS wrapper to restart the game.
     * The VBS runs completely hidden, the batch waits then starts the game.
     */
    private Path createRestartScript(String command) {
        try {
            Path gameDir = Paths.get(System.getProperty("user.dir"));
            // The timestamp keeps the script names unique within the directory.
            long timestamp = System.currentTimeMillis();
            
            // Create the batch file with the actual restart command
            Path batPath = gameDir.resolve("downloadable_restart_" + timestamp + ".bat");
            // Create VBS wrapper that runs batch completely hidden
            Path vbsPath = gameDir.resolve("downloadable_restart_" + timestamp + ".vbs");
            
            // Clean up old scripts first (from previous sessions)
            cleanupOldScripts(gameDir);
            
            // Batch file - runs actual restart command
            String batch = "@echo off\n" +
                "timeout /t 2 /nobreak > nul\n" +
                "cd /d \"" + gameDir.toString() + "\"\n" +
                command + "\n" +
                "timeout /t 1 /nobreak > nul\n" +
                "del \"" + vbsPath.toString() + "\" 2>nul\n" +
                "del \"%~f0\"\n";  // Delete batch after starting game
            
            Files.writeString(batPath, batch);
            
            // VBS wrapper - runs batch completely hidden
            // WshShell.Run with style=0 and bWaitOnReturn=False
            String vbs = "Set WshShell = CreateObject(\"WScript.Shell\")\n" +
                "WshShell.Run \"\"\"" + batPath.toString() + "\"\"\", 0, False\n";
            
            Files.writeString(vbsPath, vbs);
            
            DownloadableMod.LOGGER.info("Created restart scripts: {} and {}", batPath, vbsPath);
            return vbsPath;
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error creating restart script: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Cleans up old script files from previous sessions.
     */
    private void cleanupOldScripts(Path gameDir) {
        // Failures are ignored; any leftover scripts are tried again on the next restart.
        try (var files = Files.list(gameDir)) {
            files.filter(p -> p.getFileName().toString().startsWith("downloadable_restart_"))
                .filter(p -> p.getFileName().toString().endsWith(".bat") || p.getFileName().toString().endsWith(".vbs"))
                .forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {}
                });
        } catch (Exception ignored) {}
    }
    
    /**
     * Restarts without opening the browser.
     */
    public void restart() {
        try {
            // Mark clean shutdown for crash recovery
            CrashRecovery.getInstance().onShutdown();
            
            String restartCommand = buildRestartCommand();
            if (restartCommand != null) {
                Path scriptPath = createRestartScript(restartCommand);
                if (scriptPath != null) {
                    ProcessBuilder pb = new ProcessBuilder();
                    pb.command("wscript", scriptPath.toString());
                    pb.directory(new File(System.getProperty("user.dir")));
                    pb.start();
                    Thread.sleep(500);
                }
            }
            // Unlike restartAndOpenBrowser, the game closes even when no restart could be started.
            class_310.method_1551().method_1592();
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Failed to restart: {}", e.getMessage());
            class_310.method_1551().method_1592();
        }
    }
}
