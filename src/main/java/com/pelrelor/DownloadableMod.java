/*
 * Runs the mod's startup sequence: it loads installed-mod state, runs crash recovery and
 * restart-marker checks, creates the environment detector, and registers a JVM shutdown hook that
 * passes control back to crash recovery. Client setup is a separate static entry point that only
 * logs and then calls ClientSetup.init.
 */
package com.pelrelor;

import com.pelrelor.client.ClientSetup;
import com.pelrelor.util.CrashRecovery;
import com.pelrelor.util.EnvironmentDetector;
import com.pelrelor.util.GameRestarter;
import com.pelrelor.util.InstalledModsManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadableMod implements ModInitializer {
    public static final String MODID = "downloadable";
    public static final String VERSION = "1.2.0";
    public static final Logger LOGGER = LoggerFactory.getLogger("Downloadable");
    
    // Minecraft version for this port
    public static final String MINECRAFT_VERSION = "1.21.1";
    
    // Last server info
    public static String lastServerAddress = null;
    /**
     * Starts at 25565 while lastServerAddress starts null; both are public mutable statics, so any
     * code may overwrite them.
     */
    public static int lastServerPort = 25565;
    
    @Override
    public void onInitialize() {
        LOGGER.info("Downloadable v{} initializing for Fabric 1.21.11", VERSION);
        
        // Load state
        InstalledModsManager.getInstance().loadInstalledMods();
        // These checks run only after loadInstalledMods has run, and the restart-marker check
        // comes last.
        CrashRecovery.getInstance().onStartup();
        GameRestarter.getInstance().checkStartupMarker();
        
        // Detect environment
        EnvironmentDetector.getInstance();
        
        // Register shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Shutdown hooks run on normal JVM exit but not on a forced kill, so onShutdown is
            // skipped when the process is terminated abruptly.
            CrashRecovery.getInstance().onShutdown();
        }));
        
        // Server lifecycle events (no-op handlers)
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
        });
        
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
        });
        
        LOGGER.info("Downloadable v{} initialized successfully", VERSION);
    }
    
    /**
     * This is not part of ModInitializer, so onInitialize does not run it.
     */
    public static void onClientInitialize() {
        LOGGER.info("Downloadable client initializing");
        ClientSetup.init();
    }
}
