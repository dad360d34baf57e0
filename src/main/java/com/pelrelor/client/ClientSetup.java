package com.pelrelor.client;

import com.pelrelor.DownloadableMod;
import com.pelrelor.screen.ModBrowserScreen;
import com.pelrelor.screen.ServerSyncScreen;
import com.pelrelor.util.DownloadManager;
import com.pelrelor.util.GameRestarter;
import com.pelrelor.util.ServerModSync;

import java.lang.reflect.Field;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_419;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_7919;

/**
 * Client setup that hooks into screens.
 * 
 * This handles:
 * 1. Title screen browser button, pending browser opening and auto-connect
 * 2. Mod-related disconnects and missing mods detection
 * 3. Tracking the selected multiplayer server
 */
public class ClientSetup implements ClientModInitializer {

    // Set only for a server restored from "Restart & Join"; an address the multiplayer screen
    // tracked is not joined on its own.
    private static boolean autoConnectPending = false;

    @Override
    public void onInitializeClient() {
        init();
    }

    /**
     * Shared entry point called by the Fabric client initializer; screen hooks are registered
     * before tick hooks, and both registrations add listeners, so calling this twice would attach
     * every handler twice.
     */
    public static void init() {
        DownloadableMod.LOGGER.info("Initializing Downloadable client components");

        restorePendingServer();
        registerScreenHandlers();
        registerTickHandlers();

        DownloadableMod.LOGGER.info("Downloadable client initialized");
    }

    /**
     * A server saved by "Restart & Join" before the restart becomes the address the title screen
     * auto-connects to; it is cleared so only this launch joins it.
     */
    private static void restorePendingServer() {
        ServerModSync.PendingServer pending = ServerModSync.getInstance().loadPendingServer();
        if (pending != null) {
            DownloadableMod.lastServerAddress = pending.serverAddress;
            DownloadableMod.lastServerPort = pending.serverPort;
            autoConnectPending = true;
            ServerModSync.getInstance().clearPendingServer();
        }
    }

    private static void registerScreenHandlers() {
        // Runs after every screen's init, including re-inits on resize, so each handler below can
        // run many times for the same screen instance.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Download progress bars are drawn over every screen
            ScreenEvents.afterRender(screen).register((drawnScreen, context, mouseX, mouseY, tickDelta) ->
                    DownloadManager.getInstance().renderDownloadIndicator(context, drawnScreen.field_22789));

            // Handle main menu
            if (screen instanceof class_442 titleScreen) {
                handleTitleScreen(titleScreen);
            }

            // Handle disconnect/error screens - this catches missing mods
            if (screen instanceof class_419 disconnectedScreen) {
                handleDisconnectScreen(disconnectedScreen);
            }

            // Handle multiplay screen to track server connections
            if (screen instanceof class_500) {
                handleMultiplayerScreen();
            }
        });
    }

    /**
     * A later title screen init does not repeat the browser opening or the auto-connect, because
     * the browser flag and the pending auto-connect are cleared before scheduling.
     */
    private static void handleTitleScreen(class_442 screen) {
        // Auto-open browser if requested on startup
        if (GameRestarter.getInstance().shouldOpenBrowserOnStartup()) {
            // Cleared before scheduling so a re-init of the title screen, such as a resize, does
            // not open the browser a second time.
            GameRestarter.getInstance().clearBrowserFlag();

            // Open browser as a scheduled client task
            class_310.method_1551().execute(() -> {
                // Deferred with execute so the screen switch happens after AFTER_INIT returns
                // instead of replacing the title screen while it is still initializing.
                class_310.method_1551().method_1507(new ModBrowserScreen(screen));
            });
        }

        // Auto-connect to server if a server address is pending
        if (autoConnectPending && DownloadableMod.lastServerAddress != null) {
            // Copied into finals because the scheduled task runs later and must still see the
            // values.
            final String address = DownloadableMod.lastServerAddress;
            final int port = DownloadableMod.lastServerPort;

            // Clear the auto-connect info
            autoConnectPending = false;

            DownloadableMod.LOGGER.info("Auto-connecting to server: {}:{}", address, port);

            // Connect as a scheduled client task
            class_310.method_1551().execute(() -> {
                try {
                    // Create server data and connect
                    class_642 serverData = new class_642(
                            "Auto-Join",
                            address + (port != 25565 ? ":" + port : ""),
                            class_642.class_8678.field_45611);

                    // Port 25565 is the default and is left off the address string; any other port
                    // is appended, so "example.org" with port 25570 becomes "example.org:25570".
                    class_412.method_36877(
                            screen,
                            class_310.method_1551(),
                            class_639.method_2950(serverData.field_3761),
                            serverData,
                            false,
                            null);
                } catch (Exception e) {
                    // Failures are only logged; the pending auto-connect was already cleared, so a
                    // failed auto-connect is not retried on the next title screen.
                    DownloadableMod.LOGGER.error("Failed to auto-connect: {}", e.getMessage());
                }
            });
        }

        // Add mod browser button to title screen
        int buttonWidth = 20;
        int buttonHeight = 20;

        // Position to the left of the title menu buttons
        int x = screen.field_22789 / 2 - 124;
        // Height / 4 + 96 sits the square button two 48-pixel steps below the quarter line, and
        // -124 from the centre puts its left edge 124 pixels left of the middle.
        int y = screen.field_22790 / 4 + 48 + 48;

        class_4185 browserButton = class_4185.method_46430(
                class_2561.method_43470("\u2b07"), // Download icon
                button -> {
                    class_310.method_1551().method_1507(new ModBrowserScreen(screen));
                })
                .method_46434(x, y, buttonWidth, buttonHeight)
                .method_46436(class_7919.method_47407(
                        class_2561.method_43471("downloadable.tooltip.browser")))
                .method_46431();

        // Added through the Fabric Screens helper, so on every re-init the button list is rebuilt
        // and the button is added once more.
        Screens.getButtons(screen).add(browserButton);
    }

    /**
     * Handle disconnect screens - detect missing mods and show sync option
     */
    private static void handleDisconnectScreen(class_419 screen) {
        try {
            // Get all text from the disconnect screen
            String allText = getAllScreenText(screen);
            DownloadableMod.LOGGER.info("Disconnect screen text: {}", allText);

            // Check if this is a mod mismatch error
            boolean isMissingMods = ServerModSync.getInstance().isMissingModsError(allText);
            // A plain substring test on the lower-cased text; any message containing "fml",
            // "forge" or "channel" counts, even if it is not about mods.
            boolean isForgeError = allText.toLowerCase().contains("fml") ||
                    allText.toLowerCase().contains("forge") ||
                    allText.toLowerCase().contains("channel");

            if (isMissingMods || isForgeError) {
                DownloadableMod.LOGGER.info("Detected mod-related disconnect, offering sync option");

                // Add a button to open the sync screen
                int centerX = screen.field_22789 / 2;
                // 60 pixels below the vertical centre; the button is 200 wide and centred by
                // subtracting 100 from centreX.
                int y = screen.field_22790 / 2 + 60;

                class_4185 syncButton = class_4185.method_46430(
                        class_2561.method_43470("Download Missing Mods"),
                        button -> {
                            // Read at click time, not at screen init, so it reflects whatever
                            // address was tracked last, falling back to "unknown" when none was.
                            String address = DownloadableMod.lastServerAddress != null
                                    ? DownloadableMod.lastServerAddress
                                    : "unknown";
                            int port = DownloadableMod.lastServerPort;
                            class_310.method_1551().method_1507(
                                    new ServerSyncScreen(screen, address, port, allText));
                        })
                        .method_46434(centerX - 100, y, 200, 20)
                        .method_46431();

                Screens.getButtons(screen).add(syncButton);
            }
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error handling disconnect screen: {}", e.getMessage(), e);
        }
    }

    /**
     * Handle multiplayer screen - track the selected server
     */
    private static void handleMultiplayerScreen() {
        try {
            // Any exception is swallowed so a failure here never breaks opening the multiplayer
            // screen.
            class_642 selected = class_310.method_1551().method_1558();
            if (selected != null) {
                parseAndStoreServerAddress(selected.field_3761);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    private static void parseAndStoreServerAddress(String address) {
        if (address == null || address.isEmpty())
            return;
        try {
            if (address.contains(":")) {
                // Only the first two pieces are used, so an address with more than one colon keeps
                // only the text before the first one as host.
                String[] parts = address.split(":");
                DownloadableMod.lastServerAddress = parts[0];
                DownloadableMod.lastServerPort = Integer.parseInt(parts[1]);
            } else {
                DownloadableMod.lastServerAddress = address;
                DownloadableMod.lastServerPort = 25565;
            }
            DownloadableMod.LOGGER.info("Tracked server connection: {}:{}",
                    DownloadableMod.lastServerAddress, DownloadableMod.lastServerPort);
        } catch (Exception e) {
            // A non-numeric port such as "host:abc" lands here, storing the whole raw string as
            // the address with the default port.
            DownloadableMod.lastServerAddress = address;
            DownloadableMod.lastServerPort = 25565;
        }
    }

    private static String getAllScreenText(class_419 screen) {
        StringBuilder sb = new StringBuilder();

        try {
            // Try to get text from all Text fields in the screen
            for (Field field : class_419.class.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(screen);

                if (value instanceof class_2561 textComp) {
                    String text = textComp.getString();
                    if (text != null && !text.isEmpty()) {
                        sb.append(text).append(" ");
                    }
                }
            }

            // Also try getting the main text
            class_2561 title = screen.method_25440();
            if (title != null) {
                sb.append(title.getString()).append(" ");
            }
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error extracting screen text: {}", e.getMessage());
        }

        // Every appended piece ends in a space, so trim removes the final one; an empty string is
        // returned when nothing was found.
        return sb.toString().trim();
    }

    private static void registerTickHandlers() {
        // This listener currently does no work: title screen auto-connect is done in
        // handleTitleScreen on screen init.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Check if we should auto-connect
            if (DownloadableMod.lastServerAddress != null &&
                    client.field_1755 instanceof class_442) {
                // We're on the title screen and have a server to connect to
                // Do nothing - let handleTitleScreen handle it
            }
        });
    }
}
