/*
 * Lists the mods named in a server's disconnect reason, searches for them through ServerModSync,
 * installs the ones found, then records the server and calls GameRestarter. method_25426 sets the
 * list bounds, builds three buttons from the current progress flags and parses the reason only
 * once. The search callback recomputes counts and enables the install button when every entry has
 * settled. The install future's completion swaps the install button for the restart button. The
 * progress flags are shared by these callbacks and method_25426, so buttons rebuilt later still
 * match the progress reached.
 */
package com.pelrelor.screen;

import com.pelrelor.util.GameRestarter;
import com.pelrelor.util.ServerModSync;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Screen for syncing mods from a server when joining fails due to missing mods.
 * Collects the missing mods and allows installing them.
 */
public class ServerSyncScreen extends class_437 {

    // Color palette
    private static final int COLOR_BG = 0xCC000000;
    private static final int COLOR_HEADER = 0xFF1BD96A;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_MUTED = 0xFFAAAAAA;
    private static final int COLOR_SUCCESS = 0xFF55FF55;
    private static final int COLOR_ERROR = 0xFFFF5555;
    private static final int COLOR_WARNING = 0xFFFFAA00;
    private static final int COLOR_ENTRY_BG = 0x40000000;
    private static final int COLOR_ENTRY_HOVER = 0x60FFFFFF;

    private final class_437 parent;
    private final String serverAddress;
    private final int serverPort;
    private final String disconnectReason;

    /**
     * Filled only by parseMissingMods; the search and install steps then update each entry's
     * found, status and installed fields, and an empty list also means the reason has not been
     * parsed yet.
     */
    private final List<ServerModSync.MissingMod> missingMods;
    /**
     * Set in method_25426 and read by row drawing, the scrollbar, getMaxScroll and the scroll hit
     * test, so all of them agree on one rectangle.
     */
    private int listTop, listBottom, listLeft, listRight;
    /**
     * Pixel offset of the first row above listTop; the scroll handler keeps it between 0 and
     * getMaxScroll().
     */
    private double scrollAmount = 0;
    /**
     * Each row takes 28 px of pitch, but only 26 are filled, leaving a 2 px gap between rows.
     */
    private static final int ENTRY_HEIGHT = 28;

    private class_4185 installButton;
    private class_4185 restartButton;
    private class_4185 cancelButton;

    private String statusMessage = "Analyzing required mods...";
    /**
     * Starts true so the install button stays disabled until the search finishes or parsing finds
     * nothing.
     */
    private boolean isSearching = true;
    private boolean isInstalling = false;
    private boolean installComplete = false;
    /**
     * Recomputed from the whole list on each search callback rather than incremented, so repeated
     * callbacks for one mod cannot overcount.
     */
    private int modsFound = 0;
    private int modsInstalled = 0;

    /**
     * Only stores the connection details; no parsing or searching starts until method_25426 runs.
     */
    public ServerSyncScreen(class_437 parent, String serverAddress, int serverPort, String disconnectReason) {
        super(class_2561.method_43470("Server Mod Sync"));
        this.parent = parent;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.disconnectReason = disconnectReason;
        this.missingMods = new ArrayList<>();
    }

    @Override
    protected void method_25426() {
        // The list is 360 px wide and centred, from y 70 down to 60 px above field_22790.
        int centerX = this.field_22789 / 2;

        // List area
        this.listLeft = centerX - 180;
        this.listRight = centerX + 180;
        this.listTop = 70;
        this.listBottom = this.field_22790 - 60;

        // The three 100 px buttons sit 10 px apart; with centerX 200 they span x 40–140, 150–250
        // and 260–360.
        int btnY = this.field_22790 - 45;
        int btnWidth = 100;
        int gap = 10;

        // Install button
        this.installButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Install All"),
                btn -> startInstallation()
        ).method_46434(centerX - btnWidth - gap - btnWidth / 2, btnY, btnWidth, 20).method_46431());
        // Buttons are rebuilt on every init, such as a resize, so they take the state reached so far
        boolean restartReady = installComplete && modsInstalled > 0;
        // Install is enabled only after the search has ended, with no install running or finished,
        // and with at least one mod found.
        this.installButton.field_22763 = !isSearching && !isInstalling && !installComplete && modsFound > 0;
        this.installButton.field_22764 = !restartReady;

        // Restart button (hidden until installation completes)
        this.restartButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Restart & Join"),
                btn -> restartAndJoin()
        ).method_46434(centerX - btnWidth / 2, btnY, btnWidth, 20).method_46431());
        // Restart is shown only after an install that put at least one mod in place, and install
        // is hidden in exactly that case, so the two never show together.
        this.restartButton.field_22764 = restartReady;

        // Cancel button
        this.cancelButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Cancel"),
                btn -> this.method_25419()
        ).method_46434(centerX + gap + btnWidth / 2, btnY, btnWidth, 20).method_46431());

        // Parse missing mods from disconnect reason, once: a re-init keeps the list and its search
        if (missingMods.isEmpty()) {
            parseMissingMods();
        }
    }

    /**
     * When parsing yields nothing, the search state ends here with modsFound still 0, which leaves
     * install disabled.
     */
    private void parseMissingMods() {
        ServerModSync sync = ServerModSync.getInstance();
        List<ServerModSync.MissingMod> parsed = sync.parseMissingMods(disconnectReason);

        if (parsed.isEmpty()) {
            statusMessage = "Could not detect required mods";
            isSearching = false;
            return;
        }

        missingMods.addAll(parsed);
        statusMessage = "Searching for " + missingMods.size() + " mods...";

        // Start searching for the mods
        sync.searchForMods(missingMods, mod -> {
            // Example: 5 mods, 3 found, 1 with status "Not found", 1 still pending gives "Found 3
            // of 5 mods"; allSearched stays false until the last one is found, marked "Not found"
            // or given a status starting with "Error".
            modsFound = (int) missingMods.stream().filter(m -> m.found).count();
            int notFound = (int) missingMods.stream()
                    .filter(m -> !m.found && m.status.equals("Not found"))
                    .count();

            statusMessage = "Found " + modsFound + " of " + missingMods.size() + " mods";

            // Check if all searches are complete
            boolean allSearched = missingMods.stream()
                    .allMatch(m -> m.found || m.status.equals("Not found") || m.status.startsWith("Error"));

            if (allSearched) {
                isSearching = false;
                if (modsFound > 0) {
                    // The buttons were built before the search ended, so install has to be enabled
                    // directly here.
                    installButton.field_22763 = true;
                    statusMessage = modsFound + " mods ready to install" +
                            (notFound > 0 ? " (" + notFound + " not found)" : "");
                } else {
                    statusMessage = "Could not find any of the required mods";
                }
            }
        });
    }

    /**
     * The guard ignores repeat presses, and the button is disabled at once so it cannot start a
     * second install while the future runs.
     */
    private void startInstallation() {
        if (isInstalling || installComplete) return;

        isInstalling = true;
        installButton.field_22763 = false;
        statusMessage = "Installing mods...";

        // Progress text is written straight from the status callback, while the final count is
        // applied through class_310.method_1551().execute.
        ServerModSync.getInstance().installMods(missingMods, status -> {
            statusMessage = status;
        }).thenAccept(count -> {
            class_310.method_1551().execute(() -> {
                modsInstalled = count;
                isInstalling = false;
                installComplete = true;

                // With a count of 0, install stays visible but disabled because installComplete is
                // now true, and restart stays hidden.
                if (count > 0) {
                    statusMessage = "Installed " + count + " mods! Restart required.";
                    installButton.field_22764 = false;
                    restartButton.field_22764 = true;
                    restartButton.field_22763 = true;
                } else {
                    statusMessage = "No mods could be installed";
                }
            });
        });
    }

    /**
     * Only entries flagged installed are passed on, and the pending server is saved before restart
     * is called.
     */
    private void restartAndJoin() {
        // Get list of successfully installed mod IDs
        List<String> installedIds = missingMods.stream()
                .filter(m -> m.installed)
                .map(m -> m.modId)
                .collect(Collectors.toList());

        // Save the server info for auto-join
        ServerModSync.getInstance().savePendingServer(serverAddress, serverPort, installedIds);

        // Restart the game
        GameRestarter.getInstance().restart();
    }

    // Gradient overlay while in a world, default background otherwise
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // A non-null field_22787 with a non-null field_1687 selects the translucent gradient;
        // otherwise method_57735 draws the background.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            context.method_25296(0, 0, this.field_22789, this.field_22790, 0xC0101010, 0xD0101010);
        } else {
            this.method_57735(context);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The superclass pass runs first, then the title at y 20 and the status at y 45 are drawn
        // centred above the list.
        super.method_25394(context, mouseX, mouseY, delta);
        int centerX = this.field_22789 / 2;
        context.method_25300(this.field_22793, this.field_22785.getString(), centerX, 20, COLOR_HEADER);
        context.method_25300(this.field_22793, statusMessage, centerX, 45, COLOR_TEXT_MUTED);
        renderModList(context, mouseX, mouseY);
        renderScrollbar(context, mouseX, mouseY);
    }

    private void renderModList(class_332 context, int mouseX, int mouseY) {
        // Rows start at listTop minus the scroll offset; a row is skipped only when it lies wholly
        // outside the list. Example: with scroll 40, row 0 spans 30–56 and is skipped, while row 1
        // spans 58–84 and is drawn.
        int y = listTop - (int) scrollAmount;
        for (int i = 0; i < missingMods.size(); i++) {
            ServerModSync.MissingMod mod = missingMods.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 2;

            if (entryBottom < listTop || entryTop > listBottom) continue;

            // Hover uses the filled 26 px band, so the pointer over a 2 px gap highlights no row.
            boolean hovered = mouseX >= listLeft && mouseX < listRight
                    && mouseY >= entryTop && mouseY < entryBottom;

            // Entry background
            context.method_25294(listLeft, entryTop, listRight, entryBottom,
                    hovered ? COLOR_ENTRY_HOVER : COLOR_ENTRY_BG);

            // Mod name
            context.method_25303(this.field_22793, mod.displayName, listLeft + 5, entryTop + 5, COLOR_TEXT);

            // Status indicator
            int statusColor;
            String statusText;
            // Installed outranks found, so a mod whose search is still pending shows "Missing".
            if (mod.installed) {
                statusColor = COLOR_SUCCESS;
                statusText = "Installed";
            } else if (mod.found) {
                statusColor = COLOR_WARNING;
                statusText = "Found";
            } else {
                statusColor = COLOR_ERROR;
                statusText = "Missing";
            }

            context.method_25303(this.field_22793, statusText, listRight - 60, entryTop + 5, statusColor);
        }
    }

    private void renderScrollbar(class_332 context, int mouseX, int mouseY) {
        // Nothing is drawn while the content fits the view.
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) return;

        int scrollbarHeight = listBottom - listTop;
        // The thumb is sized by view over content. Example: a 300 px view and 20 rows (560 px)
        // gives 300/560*300 ≈ 160 px, with a floor of 20.
        int thumbHeight = Math.max(20, (int) ((float) (listBottom - listTop) / (missingMods.size() * ENTRY_HEIGHT) * scrollbarHeight));
        // The thumb position follows scroll / maxScroll; with scroll 130, max 260 and a 160 px
        // thumb, it sits 0.5 * 140 = 70 px below listTop.
        int thumbTop = listTop + (int) (scrollAmount / maxScroll * (scrollbarHeight - thumbHeight));

        context.method_25294(listRight + 2, listTop, listRight + 6, listBottom, 0x44000000);
        context.method_25294(listRight + 2, thumbTop, listRight + 6, thumbTop + thumbHeight, 0xFFFFFFFF);
    }

    private int getMaxScroll() {
        // Example: 20 rows make 560 px, so a 300 px view allows up to 260 px of scroll, and 10
        // rows (280 px) allow none.
        int contentHeight = missingMods.size() * ENTRY_HEIGHT;
        int viewHeight = listBottom - listTop;
        return Math.max(0, contentHeight - viewHeight);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The hit area reaches 10 px past listRight to take in the scrollbar; each wheel unit
        // moves 10 px, and the result is passed with bounds 0 and getMaxScroll() to
        // class_3532.method_15350.
        if (mouseX >= listLeft && mouseX < listRight + 10 && mouseY >= listTop && mouseY < listBottom) {
            scrollAmount = class_3532.method_15350(scrollAmount - verticalAmount * 10, 0, getMaxScroll());
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        // The Cancel button and any other close route end here, which gives parent to
        // class_310.method_1551().method_1507.
        class_310.method_1551().method_1507(parent);
    }
}
