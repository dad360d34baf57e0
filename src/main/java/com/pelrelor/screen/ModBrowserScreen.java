/*
 * Runs an in-game browser that lists Modrinth or CurseForge content across six tabs, with search,
 * sort, paged scrolling, and install, remove or open actions on each row. method_25426 lays out
 * the search row, source badge, tabs and bottom buttons, then starts a first-page load.
 * loadFeatured, performSearch and loadMoreContent fill one of four lists (Modrinth hits,
 * CurseForge projects, CurseForge worlds, external entries), and the current tab plus source
 * decide which list is drawn, scrolled and hit-tested. Every network callback makes its changes
 * inside a runnable passed to class_310.method_1551().execute and first compares its captured
 * request number with loadRequest, so results for an abandoned tab, source or sort are dropped.
 * Successful installs and removals set a static session flag that turns closing into a restart
 * prompt until the screen is left through method_25419.
 */
package com.pelrelor.screen;

import com.pelrelor.DownloadableMod;
import com.pelrelor.api.CurseForgeAPI;
import com.pelrelor.api.ExternalMods;
import com.pelrelor.api.ModrinthAPI;
import com.pelrelor.model.ModInfo;
import com.pelrelor.model.SearchResult;
import com.pelrelor.util.GameRestarter;
import com.pelrelor.util.InstalledModsManager;
import com.pelrelor.util.ModInstaller;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Mod browser screen with Modrinth/CurseForge toggle.
 */
public class ModBrowserScreen extends class_437 {
    
    /**
     * Page size for the featured lists from both services, for CurseForge keyword searches and for
     * each further Modrinth page; with 1234 total hits, a 50-entry first page is followed by a
     * request starting at offset 50.
     */
    private static final int MODS_PER_PAGE = 50;
    /**
     * Result count asked for by the first Modrinth keyword search and by a world keyword search,
     * so those first pages can be twice the size of the featured ones.
     */
    private static final int SEARCH_LIMIT = 100;
    /**
     * Vertical pitch of one row in every list: 40 pixels of entry plus a 4-pixel gap. Row i starts
     * at listTop - scrollAmount + i * 44, and getMaxScroll, the scrollbar and every row click
     * handler rely on this same figure.
     */
    private static final int ENTRY_HEIGHT = 44;
    
    // Color palette
    private static final int COLOR_TITLE = 0xFFFFFF;
    private static final int COLOR_TITLE_SHADOW = 0x1BD96A;  // Vibrant green
    private static final int COLOR_ACCENT_MODRINTH = 0xFF1BD96A; // Modrinth green
    private static final int COLOR_ACCENT_CURSEFORGE = 0xFFF16436; // Vibrant CurseForge orange
    private static final int COLOR_ACCENT_OTHER = 0xFFFFAA00; // Golden yellow for external mods
    private static final int COLOR_TAB_ACTIVE = 0xFF1BD96A; // Modrinth themed active tab
    private static final int COLOR_TAB_INACTIVE = 0xFF666666;
    /**
     * Colours written with eight hex digits carry alpha in the top byte, so 0x40 here gives a
     * mostly transparent black; the six-digit text colours have no alpha byte.
     */
    private static final int COLOR_ENTRY_BG = 0x40000000;
    private static final int COLOR_ENTRY_HOVER = 0x66FFFFFF;
    private static final int COLOR_ENTRY_INSTALLED = 0x4055FF55;
    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFF;
    private static final int COLOR_TEXT_SECONDARY = 0xAAAAAA;
    private static final int COLOR_TEXT_MUTED = 0x777777;
    private static final int COLOR_LIST_BG = 0xEE111111;
    private static final int COLOR_LIST_BORDER = 0xFF333333;
    
    /**
     * Screen restored by method_25419 when this one closes, whether through Done, Escape or the
     * Later button on the restart prompt.
     */
    private final class_437 parentScreen;
    /**
     * Assigned only in the non-prompt branch of method_25426; performSearch reads its text and the
     * key handler checks it for null first, since it is unset before the first full init.
     */
    private class_342 searchBox;
    
    // Modrinth mod list
    private List<ModInfo> currentMods = new ArrayList<>();
    
    // CurseForge separate list (when source is CurseForge)
    private List<CurseForgeAPI.CurseForgeProject> curseForgeProjects = new ArrayList<>();
    
    // External mods list (for OptiFine, etc.)
    private List<ExternalMods.ExternalMod> externalMods = new ArrayList<>();
    
    // CurseForge worlds (maps) - separate from Modrinth modpacks
    private List<CurseForgeAPI.CurseForgeWorld> curseForgeWorlds = new ArrayList<>();
    
    private int currentOffset = 0;
    /**
     * Total match count from the last Modrinth result; loadMoreContent stops paging once
     * currentMods reaches it, and the status line shows it, as in '50 / 1234 mods'.
     */
    private int totalHits = 0;
    /**
     * Query the paging methods repeat: a keyword search stores it and a featured or worlds reload
     * empties it, so further pages continue whichever listing was shown last.
     */
    private String currentQuery = "";
    /**
     * True while a first page is in flight. loadFeatured and performSearch return at once while it
     * is set, render shows the spinner overlay, and loadMoreContent waits; a callback carrying the
     * current request number, or refresh, clears it.
     */
    private boolean isLoading = false;
    /**
     * Set while a further page is requested, so repeated scroll events near the bottom do not
     * start a second overlapping page; it also switches the status icon to the down arrow.
     */
    private boolean isLoadingMore = false;
    /**
     * Whether another page may exist: set true for each new listing, recomputed from the hit count
     * for Modrinth, and cleared when a page comes back empty.
     */
    private boolean hasMoreContent = true;
    // Raised when the tab, source or sort changes mid-load; a callback from a request made before
    // that drops its result instead of showing it under the new view.
    private int loadRequest = 0;
    /**
     * Bottom status bar text; loads, searches, installs and row clicks all write it, and whichever
     * callback runs last decides what is shown.
     */
    private String statusMessage = "";
    private boolean showInstalled = false;
    
    // Category mode
    private ModrinthAPI.ProjectType currentCategory = ModrinthAPI.ProjectType.MOD;
    /**
     * Indexed in the same order as the types and labels arrays in updateTabStyles; that index is
     * the only link from a button to its ProjectType, so reordering one needs the other reordered
     * too.
     */
    private class_4185[] tabButtons = new class_4185[6]; // Mods, Textures, Data, Shaders, Worlds, Other
    
    // Sort option
    private ModrinthAPI.SortOption currentSort = ModrinthAPI.SortOption.DOWNLOADS;
    /**
     * Kept so cycleSort can relabel the button with the new sort's display name without rebuilding
     * the screen.
     */
    private class_4185 sortButton;
    
    // Source filter (click-to-toggle)
    public enum SourceFilter { MODRINTH, CURSEFORGE }
    /**
     * Service the four standard tabs read from; the Worlds tab forces CURSEFORGE, and
     * getMaxScroll, render and click dispatch all check the tab before consulting this.
     */
    private SourceFilter currentSource = SourceFilter.MODRINTH;
    /**
     * Badge position, fixed in method_25426. sourceBadgeWidth is measured on 'CurseForge' and used
     * only to place the badge, while drawing and hit-testing measure the label actually shown, so
     * the left edge stays put as the label changes.
     */
    private int sourceBadgeX, sourceBadgeY, sourceBadgeWidth;
    
    // Scrolling
    private double scrollAmount = 0;
    /**
     * Set by method_25426: listTop 68, listBottom the height minus 52, and a centred width of
     * min(width - 20, 380); an 854-wide screen gives listLeft 237 and listRight 617.
     */
    private int listTop, listBottom, listLeft, listRight;
    /**
     * When the thumb is pressed, the mouse Y and scroll offset at that moment are kept here, and
     * method_25403 applies later movement relative to them rather than to the previous event.
     */
    private boolean isDraggingScrollbar = false;
    private double dragStartY = 0;
    private double dragStartScroll = 0;
    
    // Notification for mods installed this session
    private static boolean modsInstalledThisSession = false;
    /**
     * When true, method_25426 builds only the Restart Now and Later buttons, render draws only the
     * prompt text, scrolling is refused and Escape is the only key handled.
     */
    private boolean showRestartPrompt = false;
    
    // Modrinth status
    private ModrinthAPI.ServiceStatus modrinthStatus = null;
    /**
     * Time of the last status result, success or failure, in milliseconds; method_25426 compares
     * it with STATUS_UPDATE_INTERVAL, and the starting 0 makes the first comparison pass.
     */
    private long lastStatusUpdate = 0;
    private static final long STATUS_UPDATE_INTERVAL = 30000; // 30 seconds
    
    /**
     * Sets the static flag, which every instance of this screen shares, so tryClose shows the
     * restart prompt instead of leaving. Successful installs and removals both call it, so a
     * removal also asks for a restart.
     */
    public static void markModInstalled() {
        modsInstalledThisSession = true;
    }
    
    /**
     * Called by method_25419 and before Restart Now restarts, so a browser opened later starts
     * without a pending prompt.
     */
    public static void clearInstallFlag() {
        modsInstalledThisSession = false;
    }
    
    /**
     * Requests service status and stores the outcome in modrinthStatus inside the runnable handed
     * to class_310.method_1551().execute, not directly in the future's callback. A failed check
     * stores a non-operational status carrying the error text and a 0 ms response time, so the
     * indicator shows OFFLINE with no timing suffix.
     */
    private void checkModrinthStatus() {
        ModrinthAPI.getInstance().checkServiceStatus()
            .thenAccept(status -> {
                class_310.method_1551().execute(() -> {
                    modrinthStatus = status;
                    lastStatusUpdate = System.currentTimeMillis();
                    DownloadableMod.LOGGER.info("Modrinth status updated: {} - {}", 
                        status.isOperational ? "UP" : "DOWN", status.message);
                });
            })
            .exceptionally(e -> {
                class_310.method_1551().execute(() -> {
                    DownloadableMod.LOGGER.warn("Failed to check Modrinth status: {}", e.getMessage());
                    modrinthStatus = new ModrinthAPI.ServiceStatus(false, "Status check failed: " + e.getMessage(), System.currentTimeMillis(), 0);
                    lastStatusUpdate = System.currentTimeMillis();
                });
                return null;
            });
    }
    
    /**
     * Draws nothing until the first status result arrives. The box is 100 by 18 pixels, 110 in
     * from the right edge and 5 from the top, and its label is centred by halving the spare width:
     * a 36-pixel label gives textX = indicatorX + 32.
     */
    private void renderModrinthStatusIndicator(class_332 context, int mouseX, int mouseY) {
        if (modrinthStatus == null) return;
        
        // Position in top-right corner
        int indicatorX = this.field_22789 - 110;
        int indicatorY = 5;
        int indicatorWidth = 100;
        int indicatorHeight = 18;
        
        // Status color and icon
        int statusColor = modrinthStatus.isOperational ? 0xFF55FF55 : 0xFFFF5555;
        int bgColor = modrinthStatus.isOperational ? 0x88003300 : 0x88330000;
        
        // Background
        context.method_25294(indicatorX, indicatorY, indicatorX + indicatorWidth, indicatorY + indicatorHeight, bgColor);
        
        // Status bar
        context.method_25294(indicatorX, indicatorY, indicatorX + 2, indicatorY + indicatorHeight, statusColor);
        
        // Status text
        String statusText = modrinthStatus.isOperational ? "ONLINE" : "OFFLINE";
        int textWidth = this.field_22793.method_1727(statusText);
        int textX = indicatorX + (indicatorWidth - textWidth) / 2;
        context.method_25303(this.field_22793, statusText, textX, indicatorY + 5, statusColor);
        
        // Check if mouse is hovering over indicator
        boolean hovered = mouseX >= indicatorX && mouseX <= indicatorX + indicatorWidth &&
                          mouseY >= indicatorY && mouseY <= indicatorY + indicatorHeight;
        
        // The tooltip sits 12 pixels right of and above the cursor inside two frames 2 and 1
        // pixels larger than the text; responseTimeMs is appended only when positive, so a 120 ms
        // check adds ' (120ms)' after the message.
        if (hovered) {
            // Show tooltip with details
            int tooltipX = mouseX + 12;
            int tooltipY = mouseY - 12;
            String tooltip = modrinthStatus.message + (modrinthStatus.responseTimeMs > 0 ? 
                " (" + modrinthStatus.responseTimeMs + "ms)" : "");
            int tooltipWidth = this.field_22793.method_1727(tooltip) + 6;
            
            context.method_25294(tooltipX - 2, tooltipY - 2, tooltipX + tooltipWidth + 2, tooltipY + 10, 0xFF111111);
            context.method_25294(tooltipX - 1, tooltipY - 1, tooltipX + tooltipWidth + 1, tooltipY + 9, 0xFF333333);
            context.method_25303(this.field_22793, tooltip, tooltipX, tooltipY, COLOR_TEXT_PRIMARY);
        }
    }
    
    /**
     * Only stores the parent; widgets, the status check and the first load all happen in
     * method_25426.
     */
    public ModBrowserScreen(class_437 parentScreen) {
        super(class_2561.method_43471("downloadable.screen.browser.title"));
        this.parentScreen = parentScreen;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        
        // If restart prompt is showing, add restart button
        if (showRestartPrompt) {
            // Restart Now (160 wide) is centred 20 above mid-height and Later (80 wide) 26 below
            // it; render puts its two text lines at 50 and 36 above mid-height, clear of both.
            // Returning early skips the search row, tabs, list bounds and the load.
            int restartBtnY = this.field_22790 / 2 - 20;
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Restart Now"),
                btn -> {
                    // Clearing first keeps the static flag from carrying a pending prompt into any
                    // browser opened later.
                    clearInstallFlag();
                    restartGame();
                }
            ).method_46434(centerX - 80, restartBtnY, 160, 20).method_46431());
            
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Later"),
                btn -> {
                    // Later leaves through method_25419, which also clears the install flag, so
                    // the next close of a new browser doesn't prompt again.
                    showRestartPrompt = false;
                    method_25419();
                }
            ).method_46434(centerX - 40, restartBtnY + 26, 80, 20).method_46431());
            return;
        }
        
        // List bounds
        this.listTop = 68;
        // With height 480 the list spans y 68 to 428, a 360-pixel view; the status bar starts at
        // the same y as listBottom and the bottom buttons sit at height - 28.
        this.listBottom = this.field_22790 - 52;
        int listWidth = Math.min(this.field_22789 - 20, 380);
        this.listLeft = (this.field_22789 - listWidth) / 2;
        this.listRight = this.listLeft + listWidth;
        
        // Row 1: Search box with source badge and sort button
        int searchWidth = 120;
        // Shifted 35 pixels left of centre so the box, the 20-wide arrow button and the 60-wide
        // sort button fit together; at centerX 427 the box starts at 332, the arrow at 454 and the
        // sort button at 476.
        int searchBoxX = centerX - searchWidth / 2 - 35; // Leave room for button on right
        
        // Check Modrinth status periodically
        long currentTime = System.currentTimeMillis();
        // lastStatusUpdate starts at 0, so the first init always passes this test.
        if (currentTime - lastStatusUpdate > STATUS_UPDATE_INTERVAL) {
            checkModrinthStatus();
        }
        
        // Search box
        this.searchBox = new class_342(this.field_22793, searchBoxX, 18, searchWidth, 18, class_2561.method_43470(""));
        this.searchBox.method_47404(class_2561.method_43470("Search..."));
        this.searchBox.method_1880(100);
        this.method_25429(this.searchBox);
        
        // Search button (next to search box)
        int searchBtnX = searchBoxX + searchWidth + 2;
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("\u2192"),
            btn -> performSearch()
        ).method_46434(searchBtnX, 18, 20, 18).method_46431());
        
        // Sort button (next to search button)
        int sortBtnX = searchBtnX + 22;
        // Labelled from currentSort so a rebuild keeps showing the sort still in effect.
        this.sortButton = this.method_37063(class_4185.method_46430(
            class_2561.method_43470(currentSort.getDisplayName()),
            btn -> cycleSort()
        ).method_46434(sortBtnX, 18, 60, 18)
         .method_46436(class_7919.method_47407(class_2561.method_43470("Sort by...")))
         .method_46431());
        
        // Source badge sits to the left of the search box
        this.sourceBadgeY = 18;
        this.sourceBadgeWidth = this.field_22793.method_1727("CurseForge") + 10;
        // With searchBoxX 332 and a 'CurseForge' label measuring 60, the badge is 70 wide and
        // starts at 332 - 70 - 4 = 258.
        this.sourceBadgeX = searchBoxX - this.sourceBadgeWidth - 4;
        
        checkModrinthStatus();
        
        // Row 2: Category tabs
        int tabY = 42;
        int tabW = 52;
        int tabH = 22;
        int tabGap = 4;
        // Six 52-wide tabs with five 4-pixel gaps span 332 pixels, so the row starts 166 left of
        // centre and tab i sits at tabStartX + 56 * i.
        int tabStartX = centerX - (tabW * 6 + tabGap * 5) / 2;
        
        // Mods
        tabButtons[0] = this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Mods"),
            btn -> switchCategory(ModrinthAPI.ProjectType.MOD)
        ).method_46434(tabStartX, tabY, tabW, tabH).method_46431());
        
        // Textures (Resource Packs)
        tabButtons[1] = this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Textures"),
            btn -> switchCategory(ModrinthAPI.ProjectType.RESOURCEPACK)
        ).method_46434(tabStartX + tabW + tabGap, tabY, tabW, tabH)
         .method_46436(class_7919.method_47407(class_2561.method_43470("Resource Packs")))
         .method_46431());
        
        // Data (Datapacks)
        tabButtons[2] = this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Data"),
            btn -> switchCategory(ModrinthAPI.ProjectType.DATAPACK)
        ).method_46434(tabStartX + (tabW + tabGap) * 2, tabY, tabW, tabH).method_46431());
        
        // Shaders
        tabButtons[3] = this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Shaders"),
            btn -> switchCategory(ModrinthAPI.ProjectType.SHADER)
        ).method_46434(tabStartX + (tabW + tabGap) * 3, tabY, tabW, tabH).method_46431());
        
        // Worlds (CurseForge maps)
        tabButtons[4] = this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Worlds"),
            btn -> switchCategory(ModrinthAPI.ProjectType.MODPACK)
        ).method_46434(tabStartX + (tabW + tabGap) * 4, tabY, tabW, tabH)
         .method_46436(class_7919.method_47407(class_2561.method_43470("Maps from CurseForge")))
         .method_46431());
        
        // Other (External mods - OptiFine, etc.)
        tabButtons[5] = this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Other"),
            btn -> switchCategory(ModrinthAPI.ProjectType.EXTERNAL)
        ).method_46434(tabStartX + (tabW + tabGap) * 5, tabY, tabW, tabH)
         .method_46436(class_7919.method_47407(class_2561.method_43470("OptiFine, etc. (opens browser)")))
         .method_46431());
        
        // Marks the tab matching currentCategory; because the category is a field, a rebuild keeps
        // the same tab marked.
        updateTabStyles();
        
        // Bottom buttons - 3 buttons: Installed, Restart, Done
        int btnY = this.field_22790 - 28;
        int btnW = 70;
        int gap = 8;
        int totalW = btnW * 3 + gap * 2;
        // Three 70-wide buttons with two 8-pixel gaps take 226 pixels, so they start 113 left of
        // centre.
        int startX = centerX - totalW / 2;
        
        // Installed button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Installed"),
            btn -> openInstalledScreen()
        ).method_46434(startX, btnY, btnW, 20).method_46431());
        
        // Restart button with tooltip
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Restart"),
            btn -> restartGame()
        ).method_46434(startX + btnW + gap, btnY, btnW, 20)
         .method_46436(class_7919.method_47407(class_2561.method_43470("Restart game to apply mods")))
         .method_46431());
        
        // Done button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Done"),
            btn -> tryClose()
        ).method_46434(startX + (btnW + gap) * 2, btnY, btnW, 20).method_46431());
        
        // Each full init starts a load; if one is still running, loadFeatured's guard drops this
        // call and the running load fills the list.
        loadFeaturedMods();
    }
    
    /**
     * Changes tab, resets scroll and reloads through refresh. Worlds forces CurseForge; leaving
     * Worlds or Other for a standard tab returns to Modrinth; moving between standard tabs, or
     * into Other, keeps the source. So CurseForge on Mods, then Other, then Shaders ends on
     * Modrinth.
     */
    private void switchCategory(ModrinthAPI.ProjectType category) {
        ModrinthAPI.ProjectType previousCategory = this.currentCategory;
        this.currentCategory = category;
        this.showInstalled = false;
        this.scrollAmount = 0;
        
        // Handle source locking based on category
        if (category == ModrinthAPI.ProjectType.MODPACK) {
            // Worlds tab locks to CurseForge
            this.currentSource = SourceFilter.CURSEFORGE;
        } else if ((previousCategory == ModrinthAPI.ProjectType.MODPACK || 
                    previousCategory == ModrinthAPI.ProjectType.EXTERNAL) && 
                   category != ModrinthAPI.ProjectType.EXTERNAL && 
                   category != ModrinthAPI.ProjectType.MODPACK) {
            // Switching from locked categories back to Modrinth (default source)
            this.currentSource = SourceFilter.MODRINTH;
        }
        
        updateTabStyles();
        refresh();
    }
    
    /**
     * The types and labels arrays follow the tabButtons indexes assigned in method_25426; slots
     * still null are skipped, and the active one gets a '> ' prefix.
     */
    private void updateTabStyles() {
        ModrinthAPI.ProjectType[] types = {
            ModrinthAPI.ProjectType.MOD,
            ModrinthAPI.ProjectType.RESOURCEPACK,
            ModrinthAPI.ProjectType.DATAPACK,
            ModrinthAPI.ProjectType.SHADER,
            ModrinthAPI.ProjectType.MODPACK,
            ModrinthAPI.ProjectType.EXTERNAL
        };
        String[] labels = {"Mods", "Textures", "Data", "Shaders", "Worlds", "Other"};
        
        for (int i = 0; i < tabButtons.length; i++) {
            if (tabButtons[i] != null) {
                boolean active = types[i] == this.currentCategory;
                String prefix = active ? "> " : "";
                tabButtons[i].method_25355(class_2561.method_43470(prefix + labels[i]));
            }
        }
    }
    
    
    /**
     * Opens the installed list with this screen as its parent.
     */
    private void openInstalledScreen() {
        class_310.method_1551().method_1507(new InstalledModsScreen(this));
    }
    
    /**
     * Reloads for a new tab, source or sort: the load in flight is dropped, as its callbacks see
     * a raised request counter.
     */
    private void refresh() {
        // Bumping the counter first makes every pending callback's captured number stale; clearing
        // both flags then lets loadFeatured past its guard although the old request may still be
        // running.
        this.loadRequest++;
        this.isLoading = this.isLoadingMore = false;
        loadFeaturedMods();
    }
    
    private void loadFeaturedMods() {
        loadFeatured();
    }
    
    /**
     * Shows the first page for the current tab: Other and Worlds branch to their own loaders,
     * while the four standard tabs empty every list and ask the chosen service for MODS_PER_PAGE
     * entries in currentSort order.
     */
    private void loadFeatured() {
        // This guard drops requests while a load is running; a tab, source or sort change clears
        // the flag first, so it always reloads.
        if (this.isLoading) return;
        
        // External mods tab doesn't need loading
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
            loadExternalMods();
            return;
        }
        
        // Modpacks tab is always CurseForge Worlds
        if (this.currentCategory == ModrinthAPI.ProjectType.MODPACK) {
            loadCurseForgeWorlds();
            return;
        }
        
        this.isLoading = true;
        // Captured before the asynchronous call; each callback compares it with loadRequest and
        // returns without touching any field if a refresh happened in between.
        int request = this.loadRequest;
        String categoryName = getCategoryName();
        String sourceName = this.currentSource == SourceFilter.MODRINTH ? "Modrinth" : "CurseForge";
        this.statusMessage = "Loading " + categoryName + " from " + sourceName + "...";
        this.showInstalled = false;
        this.scrollAmount = 0;
        this.currentQuery = "";
        this.hasMoreContent = true;
        // All four lists are emptied so that, until the reply arrives, render and the click
        // handlers see no rows instead of rows from the previous tab or source.
        this.externalMods.clear();
        this.curseForgeWorlds.clear();
        this.currentMods.clear();
        this.curseForgeProjects.clear();
        
        if (this.currentSource == SourceFilter.MODRINTH) {
            // Load from Modrinth
            ModrinthAPI.getInstance()
                .searchProjects("", 0, MODS_PER_PAGE, this.currentCategory, this.currentSort)
                .thenAccept(result -> handleSearchResult(result, request))
                .exceptionally(e -> { handleError(e, request); return null; });
        } else {
            // Load from CurseForge - use actual popular projects
            CurseForgeAPI.ContentType cfType = getCurseForgeType();
            if (cfType != null) {
                // The Modrinth sort choice is mapped to CurseForge's own sort option, so one sort
                // button serves both services.
                CurseForgeAPI.SortOption cfSort = CurseForgeAPI.fromModrinthSort(this.currentSort);
                CurseForgeAPI.getInstance()
                    .getPopularProjects(MODS_PER_PAGE, cfType, cfSort)
                    .thenAccept(projects -> class_310.method_1551().execute(() -> {
                        // A stale reply returns here before touching isLoading, which the refresh
                        // that made it stale has already cleared.
                        if (request != this.loadRequest) return;
                        this.isLoading = false;
                        // The reply list is stored as given, whereas the Modrinth path copies its
                        // hits into a new ArrayList.
                        this.curseForgeProjects = projects;
                        this.statusMessage = projects.size() + " " + categoryName + " from CurseForge";
                        DownloadableMod.LOGGER.info("Loaded {} CurseForge projects", projects.size());
                    }))
                    .exceptionally(e -> { handleError(e, request); return null; });
            } else {
                this.isLoading = false;
                this.statusMessage = "CurseForge not available for this category";
            }
        }
    }
    
    /**
     * Maps the four standard tabs to CurseForge content types; Worlds and Other give null, and
     * callers treat null as unavailable and make no request.
     */
    private CurseForgeAPI.ContentType getCurseForgeType() {
        return switch (this.currentCategory) {
            case MOD -> CurseForgeAPI.ContentType.MOD;
            case RESOURCEPACK -> CurseForgeAPI.ContentType.RESOURCE_PACK;
            case DATAPACK -> CurseForgeAPI.ContentType.DATA_PACK;
            case SHADER -> CurseForgeAPI.ContentType.SHADER;
            default -> null; // Worlds/External tab uses different loading
        };
    }
    
    /**
     * Steps to the next sort, relabels the button and reloads the first page; on the Other tab the
     * label changes but the list is left as it is.
     */
    private void cycleSort() {
        this.currentSort = this.currentSort.next();
        if (this.sortButton != null) {
            this.sortButton.method_25355(class_2561.method_43470(this.currentSort.getDisplayName()));
        }
        // Refresh with new sort
        if (!showInstalled && this.currentCategory != ModrinthAPI.ProjectType.EXTERNAL) {
            refresh();
        }
    }
    
    /**
     * Flips between the two services. Worlds returns at once, and the click handler never calls
     * this on Other because isSourceLocked covers that tab too.
     */
    private void cycleSource() {
        // MODPACK always locked to CurseForge, EXTERNAL locks to its own list
        if (this.currentCategory == ModrinthAPI.ProjectType.MODPACK) return;
        
        this.currentSource = (this.currentSource == SourceFilter.MODRINTH) 
            ? SourceFilter.CURSEFORGE : SourceFilter.MODRINTH;
        
        // Refresh content if not showing installed and not on external tab
        if (!showInstalled && this.currentCategory != ModrinthAPI.ProjectType.EXTERNAL) {
            refresh();
        }
    }
    
    /**
     * Opaque accent used for frames, the spinner and the status icon: gold on Other, otherwise
     * green or orange by source; Worlds has its source forced to CurseForge, so it gets orange.
     */
    private int getAccentColor() {
        // EXTERNAL tab has its own golden color
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
            return COLOR_ACCENT_OTHER;
        }
        return this.currentSource == SourceFilter.MODRINTH ? COLOR_ACCENT_MODRINTH : COLOR_ACCENT_CURSEFORGE;
    }
    
    /**
     * Same choice as getAccentColor without the alpha byte, so callers can OR in their own alpha,
     * as in (0x50 << 24) | 0x1BD96A for the first row of the list's top gradient.
     */
    private int getAccentColorRaw() {
        // For alpha blending
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
            return 0xFFAA00;
        }
        return this.currentSource == SourceFilter.MODRINTH ? 0x1BD96A : 0xF16436;
    }
    
    /**
     * Check if source badge is locked (worlds/external tabs).
     */
    private boolean isSourceLocked() {
        return this.currentCategory == ModrinthAPI.ProjectType.MODPACK || 
               this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL;
    }
    
    /**
     * Load external mods list (OptiFine, etc.)
     */
    private void loadExternalMods() {
        this.isLoading = false;
        this.showInstalled = false;
        this.scrollAmount = 0;
        this.currentMods.clear();
        this.curseForgeProjects.clear();
        this.curseForgeWorlds.clear();
        
        this.externalMods = ExternalMods.getInstance().getExternalMods();
        this.statusMessage = this.externalMods.size() + " mods (click to open download page)";
    }
    
    /**
     * Load worlds from CurseForge for the Worlds tab.
     */
    private void loadCurseForgeWorlds() {
        // Sets isLoading itself but has no guard of its own; loadFeatured and performSearch check
        // the flag before calling it.
        this.isLoading = true;
        int request = this.loadRequest;
        this.showInstalled = false;
        this.scrollAmount = 0;
        this.currentQuery = "";
        this.hasMoreContent = true;
        this.currentMods.clear();
        this.curseForgeProjects.clear();
        this.externalMods.clear();
        this.curseForgeWorlds.clear();
        this.statusMessage = "Loading worlds from CurseForge...";
        
        // The first page holds 15 worlds, the same count loadMoreCurseForgeWorlds asks for each
        // time, so later offsets stay aligned to whole pages.
        CurseForgeAPI.getInstance()
            .getPopularWorlds(15)
            .thenAccept(worlds -> class_310.method_1551().execute(() -> {
                if (request != this.loadRequest) return;
                this.isLoading = false;
                this.curseForgeWorlds = worlds;
                this.statusMessage = worlds.size() + " worlds from CurseForge";
            }))
            .exceptionally(e -> {
                // A failure clears isLoading and reports in the status line, leaving the list
                // empty since it was cleared above.
                class_310.method_1551().execute(() -> {
                    if (request != this.loadRequest) return;
                    this.isLoading = false;
                    this.statusMessage = "Failed to load worlds";
                    DownloadableMod.LOGGER.error("CurseForge error: {}", e.getMessage());
                });
                return null;
            });
    }
    
    /**
     * Plural noun used in status text, as in '50 / 1234 shaders'; the switch covers all six tabs.
     */
    private String getCategoryName() {
        return switch (this.currentCategory) {
            case MOD -> "mods";
            case RESOURCEPACK -> "resource packs";
            case DATAPACK -> "datapacks";
            case SHADER -> "shaders";
            case MODPACK -> "worlds";
            case EXTERNAL -> "external mods";
        };
    }
    
    /**
     * Runs the search typed in the box for the current tab. An empty box falls back to the
     * first-page loaders, so pressing the arrow with no text reloads the featured or popular list.
     * The Other tab cannot be searched, Worlds always searches CurseForge, and the standard tabs
     * use the chosen service.
     */
    private void performSearch() {
        // A search started while any first page is in flight is ignored, not queued.
        if (this.isLoading) return;
        
        DownloadableMod.LOGGER.info("performSearch called, category={}, source={}", this.currentCategory, this.currentSource);
        
        // External mods tab - no search
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
            this.statusMessage = "Search not available - browse list below";
            return;
        }
        
        // Modpacks/Worlds tab is always CurseForge
        if (this.currentCategory == ModrinthAPI.ProjectType.MODPACK) {
            // Trimmed, so a query of only spaces counts as empty.
            String query = this.searchBox.method_1882().trim();
            if (query.isEmpty()) {
                loadCurseForgeWorlds();
            } else {
                // Search CurseForge worlds
                this.isLoading = true;
                int request = this.loadRequest;
                this.statusMessage = "Searching worlds...";
                this.scrollAmount = 0;
                // Kept for paging, so further pages come from the same search
                this.currentQuery = query;
                this.hasMoreContent = true;
                CurseForgeAPI.getInstance()
                    .searchWorlds(query, 0, SEARCH_LIMIT)
                    .thenAccept(worlds -> class_310.method_1551().execute(() -> {
                        if (request != this.loadRequest) return;
                        this.isLoading = false;
                        this.curseForgeWorlds = worlds;
                        this.statusMessage = "Found " + worlds.size() + " worlds";
                    }))
                    .exceptionally(e -> { handleError(e, request); return null; });
            }
            return;
        }
        
        String query = this.searchBox.method_1882().trim();
        
        if (query.isEmpty()) {
            loadFeaturedMods();
            return;
        }
        
        // Both result lists are emptied before the request, and currentQuery is stored so
        // loadMoreContent pages through the same query.
        this.isLoading = true;
        int request = this.loadRequest;
        String sourceName = this.currentSource == SourceFilter.MODRINTH ? "Modrinth" : "CurseForge";
        this.statusMessage = "Searching on " + sourceName + "...";
        this.currentQuery = query;
        this.showInstalled = false;
        this.scrollAmount = 0;
        this.currentMods.clear();
        this.curseForgeProjects.clear();
        
        if (this.currentSource == SourceFilter.MODRINTH) {
            DownloadableMod.LOGGER.info("Searching Modrinth for: '{}'", query);
            // The first Modrinth page uses relevance order and SEARCH_LIMIT (100) results, while
            // later pages in loadMoreContent use currentSort and MODS_PER_PAGE from offset
            // currentMods.size().
            ModrinthAPI.getInstance()
                .searchProjects(query, 0, SEARCH_LIMIT, this.currentCategory, ModrinthAPI.SortOption.RELEVANCE)
                .thenAccept(result -> handleSearchResult(result, request))
                .exceptionally(e -> { 
                    DownloadableMod.LOGGER.error("Search error: {}", e.getMessage(), e);
                    handleError(e, request); 
                    return null; 
                });
        } else {
            // Search CurseForge
            CurseForgeAPI.ContentType cfType = getCurseForgeType();
            if (cfType != null) {
                // CurseForge searches use the mapped sort and MODS_PER_PAGE, and loadMoreContent
                // never pages them, so one page of results is all that is shown.
                CurseForgeAPI.SortOption cfSort = CurseForgeAPI.fromModrinthSort(this.currentSort);
                CurseForgeAPI.getInstance()
                    .searchProjects(query, 0, MODS_PER_PAGE, cfType, cfSort)
                    .thenAccept(projects -> class_310.method_1551().execute(() -> {
                        if (request != this.loadRequest) return;
                        this.isLoading = false;
                        this.curseForgeProjects = projects;
                        this.statusMessage = "Found " + projects.size() + " on CurseForge";
                    }))
                    .exceptionally(e -> { handleError(e, request); return null; });
            } else {
                this.isLoading = false;
                this.statusMessage = "CurseForge not available for this category";
            }
        }
    }
    
    /**
     * Logs where it is called, then applies the result inside the runnable given to execute. A
     * present hit list replaces currentMods with a copy and sets hasMoreContent from the total, so
     * 50 hits of 1234 gives true; a null result or hit list empties the list, zeroes totalHits and
     * stops paging.
     */
    private void handleSearchResult(SearchResult result, int request) {
        DownloadableMod.LOGGER.info("handleSearchResult called, result={}", result != null ? "not null" : "null");
        class_310.method_1551().execute(() -> {
            if (request != this.loadRequest) return;
            this.isLoading = false;
            this.hasMoreContent = true;
            if (result != null && result.getHits() != null) {
                this.currentMods = new ArrayList<>(result.getHits());
                this.totalHits = result.getTotalHits();
                this.hasMoreContent = this.currentMods.size() < this.totalHits;
                this.statusMessage = this.currentMods.size() + " / " + this.totalHits + " " + getCategoryName();
                DownloadableMod.LOGGER.info("Search result: {} mods found", this.currentMods.size());
            } else {
                this.currentMods = new ArrayList<>();
                this.totalHits = 0;
                this.hasMoreContent = false;
                this.statusMessage = "No " + getCategoryName() + " found";
                DownloadableMod.LOGGER.info("Search result: no mods found");
            }
        });
    }
    
    /**
     * Shared failure path for first-page loads: stale failures are dropped by request number,
     * isLoading is cleared so a new load can start, and the lists and isLoadingMore are left
     * untouched.
     */
    private void handleError(Throwable e, int request) {
        class_310.method_1551().execute(() -> {
            if (request != this.loadRequest) return;
            this.isLoading = false;
            this.statusMessage = "Error loading mods";
            DownloadableMod.LOGGER.error("Error: {}", e.getMessage());
        });
    }
    
    /**
     * The bottom Restart button calls this without clearing the install flag, unlike Restart Now
     * on the prompt.
     */
    private void restartGame() {
        GameRestarter.getInstance().restartAndOpenBrowser();
    }
    
    /**
     * The detail screen gets the tab's type directly, so the same project can be opened as a
     * different kind depending on the tab it was listed under.
     */
    private void openModDetail(ModInfo mod) {
        // Use the category directly from the UI tab selection
        class_310.method_1551().method_1507(new ContentDetailScreen(this, mod, this.currentCategory));
    }
    
    /**
     * The row button toggles: an installed project id is removed, otherwise the latest version is
     * installed with a progress callback that does nothing. Neither reply checks loadRequest, so
     * its message appears even after the tab or source changes, and success either way sets the
     * restart flag.
     */
    private void installOrRemove(ModInfo mod) {
        if (InstalledModsManager.getInstance().isInstalled(mod.getProjectId())) {
            this.statusMessage = "Removing...";
            ModInstaller.getInstance()
                .uninstallMod(mod.getProjectId())
                .thenAccept(result -> class_310.method_1551().execute(() -> {
                    this.statusMessage = result.getMessage();
                    if (result.isSuccess()) {
                        markModInstalled();
                    }
                }));
        } else {
            this.statusMessage = "Installing...";
            ModInstaller.getInstance()
                .installLatestVersion(mod, progress -> {})
                .thenAccept(result -> class_310.method_1551().execute(() -> {
                    this.statusMessage = result.getMessage();
                    if (result.isSuccess()) {
                        markModInstalled();
                    }
                }));
        }
    }
    
    /**
     * Get the maximum scroll value.
     */
    private int getMaxScroll() {
        int itemCount = 0;
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
            itemCount = this.externalMods.size();
        } else if (this.currentCategory == ModrinthAPI.ProjectType.MODPACK) {
            itemCount = this.curseForgeWorlds.size();
        } else if (this.currentSource == SourceFilter.MODRINTH) {
            itemCount = this.currentMods.size();
        } else {
            itemCount = this.curseForgeProjects.size();
        }
        int contentHeight = itemCount * ENTRY_HEIGHT;
        int viewHeight = this.listBottom - this.listTop;
        return Math.max(0, contentHeight - viewHeight);
    }
    
    /**
     * Get total item count for current source.
     */
    private int getTotalItemCount() {
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
            return this.externalMods.size();
        }
        // Modpacks/Worlds tab uses CurseForge worlds
        if (this.currentCategory == ModrinthAPI.ProjectType.MODPACK) {
            return this.curseForgeWorlds.size();
        }
        if (this.currentSource == SourceFilter.MODRINTH) {
            return this.currentMods.size();
        }
        return this.curseForgeProjects.size();
    }
    
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Dark overlay to dim the world
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            // Used when field_22787 and its field_1687 are both set; the colour pair goes from
            // 0xC0 alpha at the top to 0xD0 at the bottom over the whole screen.
            context.method_25296(0, 0, this.field_22789, this.field_22790, 0xC0101010, 0xD0101010);
        } else {
            method_57735(context);
        }
    }
    
    /**
     * Advanced only in render's loading branch, once per call; the spinner frame and the hover
     * pulse in the row renderers both derive from it.
     */
    private long animationTick = 0;
    private int hoveredEntryIndex = -1;
    private float hoverProgress = 0;
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // After the superclass call, this draws in layers: title, search box, source badge and
        // status light, then the list frame, loading overlay, clipped rows, scrollbar, empty state
        // and status bar, with later draws covering earlier ones where they overlap. The prompt
        // branch below returns before any of it.
        super.method_25394(context, mouseX, mouseY, delta);
        
        int centerX = this.field_22789 / 2;
        
        // If showing restart prompt, render that instead
        if (showRestartPrompt) {
            context.method_25300(this.field_22793, 
                "Restart Required", centerX, this.field_22790 / 2 - 50, COLOR_TITLE);
            
            context.method_25300(this.field_22793, 
                "Mods need restart to apply", centerX, this.field_22790 / 2 - 36, COLOR_TEXT_SECONDARY);
            return;
        }
        
        // Title with glow effect
        String titleText = this.field_22785.getString();
        // The title is centred by halving its measured width, framed 8 pixels out with 2-pixel
        // accent bars at both sides, and drawn twice one pixel apart to give a shadow.
        int titleWidth = this.field_22793.method_1727(titleText);
        int titleX = centerX - titleWidth / 2;
        
        // Title background glow
        context.method_25294(titleX - 8, 2, titleX + titleWidth + 8, 18, 0x99000000);
        context.method_25294(titleX - 8, 2, titleX - 6, 18, getAccentColor());
        context.method_25294(titleX + titleWidth + 6, 2, titleX + titleWidth + 8, 18, getAccentColor());
        
        // Title shadow
        context.method_25303(this.field_22793, titleText, titleX + 1, 6, 0x333333);
        context.method_25303(this.field_22793, titleText, titleX, 5, COLOR_TITLE);
        
        // Search box (always shown)
        if (this.searchBox != null) {
            this.searchBox.method_25394(context, mouseX, mouseY, delta);
        }
        
        // Source badge (position: left of search box)
        boolean sourceLocked = isSourceLocked();
        String badgeText;
        int badgeColor;
        int bgColor;
        
        // On Other the badge reads 'Other' in gold; elsewhere it names the source. Locked tabs
        // skip the hover test, so the badge never lights up where a click would do nothing.
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
            badgeText = "Other";
            badgeColor = COLOR_ACCENT_OTHER;
            bgColor = 0x88FFAA00;
        } else {
            badgeText = this.currentSource == SourceFilter.MODRINTH ? "Modrinth" : "CurseForge";
            badgeColor = this.currentSource == SourceFilter.MODRINTH ? COLOR_ACCENT_MODRINTH : COLOR_ACCENT_CURSEFORGE;
            bgColor = this.currentSource == SourceFilter.MODRINTH ? 0x881BD96A : 0x88F16436;
        }
        
        int actualWidth = this.field_22793.method_1727(badgeText) + 10;
        // The hit area is the drawn label's width plus 10, the same box drawn below; the click
        // handler measures the same way.
        boolean badgeHovered = !sourceLocked && mouseX >= sourceBadgeX && mouseX <= sourceBadgeX + actualWidth 
            && mouseY >= sourceBadgeY && mouseY <= sourceBadgeY + 18;
        
        // On hover the background keeps the accent's RGB and replaces its alpha with 0xAA, so
        // 0xFF1BD96A becomes 0xAA1BD96A.
        int finalBg = badgeHovered ? (badgeColor & 0x00FFFFFF) | 0xAA000000 : bgColor;
        context.method_25294(sourceBadgeX, sourceBadgeY, sourceBadgeX + actualWidth, sourceBadgeY + 18, finalBg);
        context.method_25294(sourceBadgeX, sourceBadgeY, sourceBadgeX + 2, sourceBadgeY + 18, badgeColor);
        
        int textX = sourceBadgeX + 6;
        int textY = sourceBadgeY + 5;
        int textColor = badgeHovered ? COLOR_TEXT_PRIMARY : badgeColor;
        context.method_25303(this.field_22793, badgeText, textX, textY, textColor);
        
        // Render Modrinth status indicator
        renderModrinthStatusIndicator(context, mouseX, mouseY);
        
        // === LIST AREA ===
        // Outer border
        context.method_25294(listLeft - 2, listTop - 2, listRight + 2, listBottom + 2, COLOR_LIST_BORDER);
        context.method_25294(listLeft - 1, listTop - 1, listRight + 1, listBottom + 1, 0xFF222222);
        
        // Main list background
        context.method_25294(listLeft, listTop, listRight, listBottom, COLOR_LIST_BG);
        
        // Top accent bar
        int gradientColor = getAccentColorRaw();
        // Eight one-pixel rows of fading accent under the list top: alpha (8 - i) * 0x0A runs from
        // 80 on the first row down to 10 on the eighth.
        for (int i = 0; i < 8; i++) {
            int alpha = (8 - i) * 0x0A;
            context.method_25294(listLeft, listTop + i, listRight, listTop + i + 1, (alpha << 24) | gradientColor);
        }
        
        // Loading overlay with animated effect
        if (this.isLoading) {
            // The spinner moves one of eight frames every three renders: tick 24 gives frame (24 /
            // 3) % 8 = 0. The glow alpha 180 + 40 * sin(tick * 0.15) swings between 140 and 220.
            animationTick++;
            
            // Animated spinner effect
            int spinnerPhase = (int)((animationTick / 3) % 8);
            String[] spinnerFrames = {"◐", "◓", "◑", "◒", "◐", "◓", "◑", "◒"};
            String spinner = spinnerFrames[spinnerPhase];
            
            // Center loading badge with animated glow
            String loadingText = "Loading...";
            int loadingWidth = this.field_22793.method_1727(loadingText) + 40;
            
            // Pulsing background
            int glowAlpha = (int)(180 + 40 * Math.sin(animationTick * 0.15));
            int glowColor = (glowAlpha << 24) | getAccentColorRaw();
            
            // Draw background centered
            int boxLeft = centerX - loadingWidth / 2;
            // The loading box lies 35 to 55 pixels below listTop, with a 2-pixel glow border
            // around it and a 3-pixel accent bar on its left.
            context.method_25294(boxLeft - 2, listTop + 33, centerX + loadingWidth / 2 + 2, listTop + 57, glowColor);
            context.method_25294(boxLeft, listTop + 35, centerX + loadingWidth / 2, listTop + 55, COLOR_LIST_BG);
            context.method_25294(boxLeft, listTop + 35, boxLeft + 3, listTop + 55, getAccentColor());
            
            // Spinner and text
            context.method_25303(this.field_22793, spinner, boxLeft + 8, listTop + 40, getAccentColor());
            context.method_25300(this.field_22793, loadingText, centerX + 5, listTop + 40, COLOR_TEXT_PRIMARY);
        }
        
        // Enable scissor to clip list content (prevents drawing over tabs/search)
        context.method_44379(listLeft, listTop, listRight, listBottom);
        
        // Render based on current source
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
            renderExternalMods(context, mouseX, mouseY);
        } else if (this.currentCategory == ModrinthAPI.ProjectType.MODPACK) {
            renderCurseForgeWorlds(context, mouseX, mouseY);
        } else if (this.currentSource == SourceFilter.MODRINTH) {
            renderModrinthMods(context, mouseX, mouseY);
        } else {
            renderCurseForgeProjects(context, mouseX, mouseY);
        }
        
        // Disable scissor after rendering list content
        context.method_44380();
        
        // Scrollbar
        int maxScroll = getMaxScroll();
        int itemCount = getTotalItemCount();
        if (maxScroll > 0 && itemCount > 0) {
            int scrollbarHeight = this.listBottom - this.listTop;
            // Thumb height is the view's share of the content times the track, at least 30: a
            // 360-pixel view of 2200 pixels gives 360 / 2200 * 360 = 58. Its top then moves over
            // the remaining 302 pixels in proportion to scrollAmount / maxScroll.
            int thumbHeight = Math.max(30, (int)((float)(this.listBottom - this.listTop) / (itemCount * ENTRY_HEIGHT) * scrollbarHeight));
            int thumbTop = this.listTop + (int)(this.scrollAmount / maxScroll * (scrollbarHeight - thumbHeight));
            
            // Check if hovering over scrollbar
            boolean isHovering = mouseX >= this.listRight + 4 && mouseX <= this.listRight + 12 
                && mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight;
            
            int scrollbarColor;
            int scrollbarHighlight;
            // Colours follow the tab's accent, one shade lighter while hovered or dragged; Worlds
            // reaches the last branch because its source is forced to CurseForge.
            if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
                scrollbarColor = isDraggingScrollbar || isHovering ? 0xFFFFCC44 : 0xFFFFAA00;
                scrollbarHighlight = 0xDDFFDD88;
            } else if (this.currentSource == SourceFilter.MODRINTH) {
                scrollbarColor = isDraggingScrollbar || isHovering ? 0xFF2EE87A : 0xFF1BD96A;
                scrollbarHighlight = 0xDD55FF88;
            } else {
                scrollbarColor = isDraggingScrollbar || isHovering ? 0xFFFF7A50 : 0xFFF16436;
                scrollbarHighlight = 0xDDFFAA88;
            }
            
            // Scrollbar track
            context.method_25294(this.listRight + 4, this.listTop + 2, this.listRight + 12, this.listBottom - 2, 0x44000000);
            context.method_25294(this.listRight + 5, this.listTop + 3, this.listRight + 11, this.listBottom - 3, 0x55333333);
            
            // Scrollbar thumb
            context.method_25294(this.listRight + 4, thumbTop, this.listRight + 12, thumbTop + thumbHeight, scrollbarColor);
            context.method_25294(this.listRight + 5, thumbTop + 1, this.listRight + 11, thumbTop + thumbHeight - 1, scrollbarHighlight);
            
            // Grip lines when hovering
            if (isHovering || isDraggingScrollbar) {
                // Three 2-pixel grip marks, 4 pixels apart, centred on the thumb.
                int gripY = thumbTop + thumbHeight / 2;
                context.method_25294(this.listRight + 6, gripY - 4, this.listRight + 10, gripY - 2, 0x88000000);
                context.method_25294(this.listRight + 6, gripY, this.listRight + 10, gripY + 2, 0x88000000);
                context.method_25294(this.listRight + 6, gripY + 4, this.listRight + 10, gripY + 6, 0x88000000);
            }
        }
        
        // Empty state
        if (!this.isLoading && itemCount == 0) {
            // The empty panel appears whenever nothing is loading and the current list has no
            // rows, which includes a failed load and the CurseForge-unavailable case.
            int emptyY = this.listTop + 50;
            context.method_25294(centerX - 100, emptyY - 15, centerX + 100, emptyY + 45, 0x88000000);
            context.method_25294(centerX - 100, emptyY - 15, centerX - 97, emptyY + 45, getAccentColor());
            
            context.method_25300(this.field_22793, "⊘", centerX, emptyY - 5, 0x666666);
            context.method_25300(this.field_22793, "No content found", centerX, emptyY + 10, 0xFFAA00);
            context.method_25300(this.field_22793, "Try a different search or source", centerX, emptyY + 25, COLOR_TEXT_MUTED);
        }
        
        // Status bar with icon
        int statusWidth = Math.max(220, this.field_22793.method_1727(statusMessage) + 60);
        // The bar is at least 220 wide and grows with the message plus 60 pixels; its top is at
        // height - 52, the same y as listBottom.
        int statusY = this.field_22790 - 52;
        
        // Status bar background, darkest in the middle
        for (int i = 0; i < 14; i++) {
            // Alpha rises by 8 per row from 102 to 158 at row 7, then falls back to 110 at row 13;
            // the RGB part is 0, so every row is a black band.
            int alpha = 102 + (i < 7 ? i * 8 : (14 - i) * 8);
            context.method_25294(centerX - statusWidth / 2, statusY + i, centerX + statusWidth / 2, statusY + i + 1, (alpha << 24));
        }
        
        // Status icon based on state
        String statusIcon;
        int iconColor;
        
        // isLoading takes precedence over isLoadingMore when choosing the icon.
        if (this.isLoading) {
            statusIcon = "⟳";
            iconColor = 0xFFFFAA;
        } else if (this.isLoadingMore) {
            statusIcon = "↓";
            iconColor = getAccentColor();
        } else {
            statusIcon = "●";
            iconColor = COLOR_TEXT_MUTED;
        }
        
        context.method_25303(this.field_22793, statusIcon, centerX - statusWidth / 2 + 8, statusY + 3, iconColor);
        context.method_25300(this.field_22793, this.statusMessage, centerX + 5, statusY + 3, COLOR_TEXT_SECONDARY);
    }
    
    /**
     * Draws each Modrinth hit as a 40-pixel row at listTop - scrollAmount + i * 44, skipping rows
     * wholly outside the list; rows partly outside are drawn and clipped by the region set in
     * render. The hover test clamps the row to the list bounds, so a half-visible row reacts only
     * over its visible part.
     */
    private void renderModrinthMods(class_332 context, int mouseX, int mouseY) {
        int y = this.listTop - (int)this.scrollAmount;
        
        
        for (int i = 0; i < this.currentMods.size(); i++) {
            ModInfo mod = this.currentMods.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            if (entryBottom < this.listTop || entryTop > this.listBottom) continue;
            
            // Installed state is looked up for each row on every render, so an install finishing
            // elsewhere updates the tick and button without reloading the list.
            boolean installed = InstalledModsManager.getInstance().isInstalled(mod.getProjectId());
            boolean hovered = mouseX >= this.listLeft && mouseX < this.listRight && 
                             mouseY >= Math.max(entryTop, this.listTop) && mouseY < Math.min(entryBottom, this.listBottom);
            
            if (hovered) {
                // Pulse alpha 20 + 10 * sin(tick * 0.2) varies between 10 and 30 as the counter
                // moves.
                int pulse = (int)(20 + 10 * Math.sin(animationTick * 0.2));
                int hoverGlow = (pulse << 24) | getAccentColorRaw();
                context.method_25294(this.listLeft + 1, entryTop - 1, this.listRight - 1, entryBottom + 1, hoverGlow);
            }
            
            int bgColor = installed ? COLOR_ENTRY_INSTALLED : (hovered ? 0x77FFFFFF : 0x40000000);
            context.method_25294(this.listLeft + 2, entryTop, this.listRight - 2, entryBottom, bgColor);
            
            int accentColor = installed ? 0xFF55FF55 : (hovered ? COLOR_ACCENT_MODRINTH : 0x881BD96A);
            context.method_25294(this.listLeft + 2, entryTop, this.listLeft + 5, entryBottom, accentColor);
            
            if (hovered && !installed) {
                context.method_25294(this.listLeft + 5, entryTop, this.listLeft + 8, entryBottom, (0x44 << 24) | 0x1BD96A);
            }
            
            if (installed) {
                context.method_25303(this.field_22793, "✔", this.listLeft + 10, entryTop + 4, 0x55FF55);
            }
            
            // Installed rows shift their text 10 pixels right to make room for the tick. Text
            // wider than the row less 90 pixels is cut to that width less 10 and given '...'; with
            // listRight 617 and titleX 249 the limit is 278 and the cut 268.
            int titleX = installed ? this.listLeft + 22 : this.listLeft + 12;
            String title = mod.getTitle();
            int maxTitleWidth = this.listRight - titleX - 90;
            if (this.field_22793.method_1727(title) > maxTitleWidth) {
                title = this.field_22793.method_27523(title, maxTitleWidth - 10) + "...";
            }
            int titleColor = installed ? 0x55FF55 : (hovered ? COLOR_TEXT_PRIMARY : 0xEEEEEE);
            context.method_25303(this.field_22793, title, titleX, entryTop + 6, titleColor);
            
            // Show author and downloads (hide downloads if negative)
            String author = mod.getAuthor() != null ? mod.getAuthor() : "Unknown";
            String info;
            if (mod.getDownloads() < 0) {
                info = "• " + author;
            } else {
                info = "• " + author + "  ⬇ " + mod.getFormattedDownloads();
            }
            if (this.field_22793.method_1727(info) > maxTitleWidth) {
                info = this.field_22793.method_27523(info, maxTitleWidth - 10) + "...";
            }
            context.method_25303(this.field_22793, info, titleX, entryTop + 20, hovered ? 0xCCCCCC : COLOR_TEXT_SECONDARY);
            
            String badge = "Modrinth";
            int badgeWidth = this.field_22793.method_1727(badge);
            // The service label ends 45 pixels in from the right edge, left of the action button.
            int badgeX = this.listRight - badgeWidth - 45;
            int badgeY = entryTop + 20 - 6;
            
            context.method_25294(badgeX - 5, badgeY - 1, badgeX + badgeWidth + 5, badgeY + 13, 0x33FFFFFF);
            context.method_25294(badgeX - 4, badgeY, badgeX + badgeWidth + 4, badgeY + 12, 0x881BD96A);
            context.method_25303(this.field_22793, badge, badgeX, badgeY + 2, hovered ? COLOR_TEXT_PRIMARY : COLOR_ACCENT_MODRINTH);
            
            int btnSize = 24;
            // btnX = listRight - 29 and btnY = entryTop + 8 centre the 24-pixel button on the
            // second text line; the click handler treats everything from listRight - 32 rightward
            // as this button, a slightly wider strip than drawn.
            int btnX = this.listRight - btnSize - 5;
            int btnY = entryTop + 20 - btnSize / 2;
            boolean btnHovered = hovered && mouseX >= btnX && mouseX <= btnX + btnSize;
            
            String action = installed ? "✖" : "✚";
            int actionBg = installed ? 0xAAFF4444 : 0xAA44FF44;
            int actionBorder = installed ? 0xFFFF6666 : 0xFF66FF66;
            int actionGlow = installed ? 0x44FF0000 : 0x4400FF00;
            
            if (btnHovered) {
                context.method_25294(btnX - 3, btnY - 3, btnX + btnSize + 3, btnY + btnSize + 3, actionGlow);
            }
            
            context.method_25294(btnX - 1, btnY - 1, btnX + btnSize + 1, btnY + btnSize + 1, btnHovered ? actionBorder : 0x88FFFFFF);
            context.method_25294(btnX, btnY, btnX + btnSize, btnY + btnSize, btnHovered ? actionBg : 0x66333333);
            
            // Centred horizontally by measured width and vertically as if glyphs were 8 pixels
            // tall: (24 - 8) / 2 = 8.
            int iconX = btnX + (btnSize - this.field_22793.method_1727(action)) / 2;
            int iconY = btnY + (btnSize - 8) / 2;
            context.method_25303(this.field_22793, action, iconX, iconY, 0xFFFFFF);
        }
    }
    
    /**
     * Same row geometry as the Modrinth list, with a gold accent and a 22-pixel link button at
     * listRight - 28. Only the description is shortened, at the row width less 60; titles are
     * drawn in full, and installed state comes from ExternalMods for each row.
     */
    private void renderExternalMods(class_332 context, int mouseX, int mouseY) {
        int y = this.listTop - (int)this.scrollAmount;
        
        for (int i = 0; i < this.externalMods.size(); i++) {
            ExternalMods.ExternalMod mod = this.externalMods.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            if (entryBottom < this.listTop || entryTop > this.listBottom) continue;
            
            boolean installed = ExternalMods.getInstance().isInstalled(mod);
            boolean hovered = mouseX >= this.listLeft && mouseX < this.listRight && 
                             mouseY >= Math.max(entryTop, this.listTop) && mouseY < Math.min(entryBottom, this.listBottom);
            
            int bgColor = installed ? COLOR_ENTRY_INSTALLED : (hovered ? 0x66FFFFFF : 0x40000000);
            context.method_25294(this.listLeft + 2, entryTop, this.listRight - 2, entryBottom, bgColor);
            
            // Golden accent for external mods
            int accentColor = installed ? 0xFF55FF55 : (hovered ? COLOR_ACCENT_OTHER : 0x88FFAA00);
            context.method_25294(this.listLeft + 2, entryTop, this.listLeft + 6, entryBottom, accentColor);
            
            int titleX = this.listLeft + 12;
            String title = mod.getTitle();
            int titleColor = installed ? 0x55FF55 : (hovered ? COLOR_TEXT_PRIMARY : 0xEEEEEE);
            context.method_25303(this.field_22793, title, titleX, entryTop + 6, titleColor);
            
            String desc = mod.getDescription();
            int maxDescWidth = this.listRight - titleX - 60;
            if (this.field_22793.method_1727(desc) > maxDescWidth) {
                desc = this.field_22793.method_27523(desc, maxDescWidth - 10) + "...";
            }
            context.method_25303(this.field_22793, desc, titleX, entryTop + 20, COLOR_TEXT_SECONDARY);
            
            // Download/external link button
            int btnSize = 22;
            int btnX = this.listRight - btnSize - 6;
            int btnY = entryTop + 20 - btnSize / 2;
            
            context.method_25294(btnX - 1, btnY - 1, btnX + btnSize + 1, btnY + btnSize + 1, hovered ? COLOR_ACCENT_OTHER : 0x66FFFFFF);
            context.method_25294(btnX, btnY, btnX + btnSize, btnY + btnSize, hovered ? 0xAA885500 : 0x55333333);
            context.method_25303(this.field_22793, "↗", btnX + 7, btnY + 7, hovered ? 0xFFFFFF : 0xAAAAAA);
        }
    }
    
    /**
     * Like the Modrinth rows in orange, but the button depends on two facts: installed gives the
     * remove icon, otherwise a direct download gives the add icon and anything else an outward
     * arrow, which the click handler turns into the detail screen.
     */
    private void renderCurseForgeProjects(class_332 context, int mouseX, int mouseY) {
        int y = this.listTop - (int)this.scrollAmount;
        
        for (int i = 0; i < this.curseForgeProjects.size(); i++) {
            CurseForgeAPI.CurseForgeProject project = this.curseForgeProjects.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            if (entryBottom < this.listTop || entryTop > this.listBottom) continue;
            
            boolean installed = InstalledModsManager.getInstance().isInstalled(project.getProjectId());
            boolean hovered = mouseX >= this.listLeft && mouseX < this.listRight && 
                             mouseY >= Math.max(entryTop, this.listTop) && mouseY < Math.min(entryBottom, this.listBottom);
            
            boolean hasDirectDownload = project.hasDirectDownload();
            
            if (hovered) {
                int pulse = (int)(20 + 10 * Math.sin(animationTick * 0.2));
                int hoverGlow = (pulse << 24) | 0xF16436; // CurseForge themed glow
                context.method_25294(this.listLeft + 1, entryTop - 1, this.listRight - 1, entryBottom + 1, hoverGlow);
            }
            
            int bgColor = installed ? COLOR_ENTRY_INSTALLED : (hovered ? 0x77FFFFFF : 0x40000000);
            context.method_25294(this.listLeft + 2, entryTop, this.listRight - 2, entryBottom, bgColor);
            
            int accentColor = installed ? 0xFF55FF55 : (hovered ? COLOR_ACCENT_CURSEFORGE : 0x88F16436);
            context.method_25294(this.listLeft + 2, entryTop, this.listLeft + 5, entryBottom, accentColor);
            
            if (hovered && !installed) {
                context.method_25294(this.listLeft + 5, entryTop, this.listLeft + 8, entryBottom, (0x44 << 24) | 0xF16436);
            }
            
            if (installed) {
                context.method_25303(this.field_22793, "✔", this.listLeft + 10, entryTop + 4, 0x55FF55);
            }
            
            int titleX = installed ? this.listLeft + 22 : this.listLeft + 12;
            String title = project.getTitle();
            int maxTitleWidth = this.listRight - titleX - 90;
            if (this.field_22793.method_1727(title) > maxTitleWidth) {
                title = this.field_22793.method_27523(title, maxTitleWidth - 10) + "...";
            }
            int titleColor = installed ? 0x55FF55 : (hovered ? COLOR_TEXT_PRIMARY : 0xEEEEEE);
            context.method_25303(this.field_22793, title, titleX, entryTop + 6, titleColor);
            
            String info = "• " + project.getAuthor() + "  ⬇ " + project.getFormattedDownloads();
            if (this.field_22793.method_1727(info) > maxTitleWidth) {
                info = this.field_22793.method_27523(info, maxTitleWidth - 10) + "...";
            }
            context.method_25303(this.field_22793, info, titleX, entryTop + 20, hovered ? 0xCCCCCC : COLOR_TEXT_SECONDARY);
            
            String badge = "CurseForge";
            int badgeWidth = this.field_22793.method_1727(badge);
            int badgeX = this.listRight - badgeWidth - 45;
            int badgeY = entryTop + 20 - 6;
            
            context.method_25294(badgeX - 5, badgeY - 1, badgeX + badgeWidth + 5, badgeY + 13, 0x33FFFFFF);
            context.method_25294(badgeX - 4, badgeY, badgeX + badgeWidth + 4, badgeY + 12, 0x88F16436);
            context.method_25303(this.field_22793, badge, badgeX, badgeY + 2, hovered ? COLOR_TEXT_PRIMARY : COLOR_ACCENT_CURSEFORGE);
            
            int btnSize = 24;
            int btnX = this.listRight - btnSize - 5;
            int btnY = entryTop + 20 - btnSize / 2;
            boolean btnHovered = hovered && mouseX >= btnX && mouseX <= btnX + btnSize;
            
            String action = installed ? "✖" : (hasDirectDownload ? "✚" : "↗");
            int actionBg = installed ? 0xAAFF4444 : (hasDirectDownload ? 0xAA44FF44 : 0xAA4488FF);
            int actionBorder = installed ? 0xFFFF6666 : (hasDirectDownload ? 0xFF66FF66 : 0xFF6699FF);
            int actionGlow = installed ? 0x44FF0000 : (hasDirectDownload ? 0x4400FF00 : 0x440066FF);
            
            if (btnHovered) {
                context.method_25294(btnX - 3, btnY - 3, btnX + btnSize + 3, btnY + btnSize + 3, actionGlow);
            }
            
            context.method_25294(btnX - 1, btnY - 1, btnX + btnSize + 1, btnY + btnSize + 1, btnHovered ? actionBorder : 0x88FFFFFF);
            context.method_25294(btnX, btnY, btnX + btnSize, btnY + btnSize, btnHovered ? actionBg : 0x66333333);
            
            int iconX = btnX + (btnSize - this.field_22793.method_1727(action)) / 2;
            int iconY = btnY + (btnSize - 8) / 2;
            context.method_25303(this.field_22793, action, iconX, iconY, 0xFFFFFF);
        }
    }
    
    /**
     * Render CurseForge worlds (maps) - uses CurseForgeWorld model.
     */
    private void renderCurseForgeWorlds(class_332 context, int mouseX, int mouseY) {
        int y = this.listTop - (int)this.scrollAmount;
        
        for (int i = 0; i < this.curseForgeWorlds.size(); i++) {
            CurseForgeAPI.CurseForgeWorld world = this.curseForgeWorlds.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            if (entryBottom < this.listTop || entryTop > this.listBottom) continue;
            
            boolean hovered = mouseX >= this.listLeft && mouseX < this.listRight && 
                             mouseY >= Math.max(entryTop, this.listTop) && mouseY < Math.min(entryBottom, this.listBottom);
            
            boolean hasDirectDownload = world.hasDirectDownload();
            
            if (hovered) {
                int pulse = (int)(20 + 10 * Math.sin(animationTick * 0.2));
                int hoverGlow = (pulse << 24) | 0xF16436;
                context.method_25294(this.listLeft + 1, entryTop - 1, this.listRight - 1, entryBottom + 1, hoverGlow);
            }
            
            int bgColor = hovered ? 0x77FFFFFF : 0x40000000;
            context.method_25294(this.listLeft + 2, entryTop, this.listRight - 2, entryBottom, bgColor);
            
            int accentColor = hovered ? COLOR_ACCENT_CURSEFORGE : 0x88F16436;
            context.method_25294(this.listLeft + 2, entryTop, this.listLeft + 5, entryBottom, accentColor);
            
            if (hovered) {
                context.method_25294(this.listLeft + 5, entryTop, this.listLeft + 8, entryBottom, (0x44 << 24) | 0xF16436);
            }
            
            int titleX = this.listLeft + 12;
            String title = world.getTitle();
            int maxTitleWidth = this.listRight - titleX - 90;
            if (this.field_22793.method_1727(title) > maxTitleWidth) {
                title = this.field_22793.method_27523(title, maxTitleWidth - 10) + "...";
            }
            int titleColor = hovered ? COLOR_TEXT_PRIMARY : 0xEEEEEE;
            context.method_25303(this.field_22793, title, titleX, entryTop + 6, titleColor);
            
            String info = "• " + world.getAuthor() + "  ⬇ " + formatDownloads(world.getDownloads());
            if (this.field_22793.method_1727(info) > maxTitleWidth) {
                info = this.field_22793.method_27523(info, maxTitleWidth - 10) + "...";
            }
            context.method_25303(this.field_22793, info, titleX, entryTop + 20, hovered ? 0xCCCCCC : COLOR_TEXT_SECONDARY);
            
            // Badge
            String badge = "CurseForge";
            int badgeWidth = this.field_22793.method_1727(badge);
            int badgeX = this.listRight - badgeWidth - 35;
            int badgeY = entryTop + 3;
            context.method_25294(badgeX - 5, badgeY - 1, badgeX + badgeWidth + 5, badgeY + 13, 0x33FFFFFF);
            context.method_25294(badgeX - 4, badgeY, badgeX + badgeWidth + 4, badgeY + 12, 0x88F16436);
            context.method_25303(this.field_22793, badge, badgeX, badgeY + 2, hovered ? COLOR_TEXT_PRIMARY : COLOR_ACCENT_CURSEFORGE);
            
            // Download/browser button
            int btnSize = 24;
            int btnX = this.listRight - btnSize - 5;
            int btnY = entryTop + 20 - btnSize / 2;
            boolean btnHovered = hovered && mouseX >= btnX && mouseX <= btnX + btnSize;
            
            String action = hasDirectDownload ? "✚" : "↗";
            int actionBg = hasDirectDownload ? 0xAA44FF44 : 0xAA4488FF;
            int actionBorder = hasDirectDownload ? 0xFF66FF66 : 0xFF6699FF;
            int actionGlow = hasDirectDownload ? 0x4400FF00 : 0x440066FF;
            
            if (btnHovered) {
                context.method_25294(btnX - 3, btnY - 3, btnX + btnSize + 3, btnY + btnSize + 3, actionGlow);
            }
            
            context.method_25294(btnX - 1, btnY - 1, btnX + btnSize + 1, btnY + btnSize + 1, btnHovered ? actionBorder : 0x88FFFFFF);
            context.method_25294(btnX, btnY, btnX + btnSize, btnY + btnSize, btnHovered ? actionBg : 0x66333333);
            
            int iconX = btnX + (btnSize - this.field_22793.method_1727(action)) / 2;
            int iconY = btnY + (btnSize - 8) / 2;
            context.method_25303(this.field_22793, action, iconX, iconY, 0xFFFFFF);
        }
    }
    
    /**
     * Format download count in a human-readable way.
     */
    private String formatDownloads(int downloads) {
        if (downloads >= 1_000_000) {
            return String.format("%.1fM", downloads / 1_000_000.0);
        } else if (downloads >= 1_000) {
            return String.format("%.1fK", downloads / 1_000.0);
        }
        return String.valueOf(downloads);
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Click order matters here: the prompt sends clicks straight to the superclass; otherwise
        // the source badge is tested first, then the scrollbar strip, then list rows, and only
        // then the superclass.
        if (showRestartPrompt) {
            return super.method_25402(mouseX, mouseY, button);
        }
        
        // Click on source badge to toggle (only if not locked)
        if (!isSourceLocked()) {
            // Measured on the source name, since the badge is clickable only on the four standard
            // tabs where it always shows one.
            String badgeText = this.currentSource == SourceFilter.MODRINTH ? "Modrinth" : "CurseForge";
            int actualWidth = this.field_22793.method_1727(badgeText) + 10;
            if (mouseX >= sourceBadgeX && mouseX <= sourceBadgeX + actualWidth 
                && mouseY >= sourceBadgeY && mouseY <= sourceBadgeY + 18) {
                cycleSource();
                return true;
            }
        }
        
        int maxScroll = getMaxScroll();
        
        // Scrollbar click
        if (maxScroll > 0 && mouseX >= this.listRight + 4 && mouseX <= this.listRight + 12 
            && mouseY >= this.listTop && mouseY < this.listBottom) {
            
            // Thumb geometry is recomputed exactly as in render so the press lands on the same
            // thumb that was drawn.
            int itemCount = getTotalItemCount();
            int scrollbarHeight = this.listBottom - this.listTop;
            int thumbHeight = Math.max(30, (int)((float)(this.listBottom - this.listTop) / (itemCount * ENTRY_HEIGHT) * scrollbarHeight));
            int thumbTop = this.listTop + (int)(this.scrollAmount / maxScroll * (scrollbarHeight - thumbHeight));
            
            if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
                // Pressing the thumb starts a drag; method_25403 then moves the scroll relative to
                // this start point.
                this.isDraggingScrollbar = true;
                this.dragStartY = mouseY;
                this.dragStartScroll = this.scrollAmount;
                return true;
            }
            
            // A press on the track jumps so the thumb centres on the cursor: with listTop 68, a
            // 58-pixel thumb and 302 pixels of travel, a press at y 290 gives (290 - 68 - 29) /
            // 302 ≈ 0.64, about 1176 of 1840. The clamp keeps presses near either end within 0 to
            // maxScroll.
            double clickRatio = (mouseY - this.listTop - thumbHeight / 2.0) / (scrollbarHeight - thumbHeight);
            this.scrollAmount = class_3532.method_15350(clickRatio * maxScroll, 0, maxScroll);
            return true;
        }
        
        // A click inside the list rectangle goes to the row handler for the current tab and
        // source, which returns false when no row lies under the cursor, such as below the last
        // row or in a gap.
        if (mouseX >= this.listLeft && mouseX < this.listRight && mouseY >= this.listTop && mouseY < this.listBottom) {
            // Handle external mods click
            if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) {
                return handleExternalModClick(mouseX, mouseY);
            }
            
            // Handle CurseForge worlds click (Worlds tab)
            if (this.currentCategory == ModrinthAPI.ProjectType.MODPACK) {
                return handleCurseForgeWorldClick(mouseX, mouseY);
            }
            
            // Handle Modrinth mods
            if (this.currentSource == SourceFilter.MODRINTH) {
                return handleModrinthModClick(mouseX, mouseY);
            } else {
                // Handle CurseForge projects
                return handleCurseForgeProjectClick(mouseX, mouseY);
            }
        }
        
        return super.method_25402(mouseX, mouseY, button);
    }
    
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag movement maps by the same travel ratio: moving 151 pixels on 302 pixels of travel
        // adds half of maxScroll, so 0 becomes 920 with a maximum of 1840. Ending up within 50
        // pixels of the bottom requests the next page.
        if (this.isDraggingScrollbar) {
            int maxScroll = getMaxScroll();
            if (maxScroll > 0) {
                int itemCount = getTotalItemCount();
                int scrollbarHeight = this.listBottom - this.listTop;
                int thumbHeight = Math.max(30, (int)((float)(this.listBottom - this.listTop) / (itemCount * ENTRY_HEIGHT) * scrollbarHeight));
                
                double dragDistance = mouseY - this.dragStartY;
                double scrollRatio = dragDistance / (scrollbarHeight - thumbHeight);
                this.scrollAmount = class_3532.method_15350(this.dragStartScroll + scrollRatio * maxScroll, 0, maxScroll);
                
                // Load more content when scrolling near bottom
                if (this.scrollAmount >= maxScroll - 50) {
                    loadMoreContent();
                }
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing ends a drag and consumes the event only when a drag was active.
        if (this.isDraggingScrollbar) {
            this.isDraggingScrollbar = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }
    
    /**
     * Finds the row under the cursor with the renderer's 44-pixel pitch, ignoring rows wholly
     * outside the list; the 4-pixel gap between rows belongs to no row. The rightmost 32 pixels
     * toggle install or removal; the rest opens the detail screen.
     */
    private boolean handleModrinthModClick(double mouseX, double mouseY) {
        int y = this.listTop - (int)this.scrollAmount;
        for (int i = 0; i < this.currentMods.size(); i++) {
            ModInfo mod = this.currentMods.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            if (mouseY >= entryTop && mouseY < entryBottom && entryTop < this.listBottom && entryBottom > this.listTop) {
                if (mouseX >= this.listRight - 32) {
                    installOrRemove(mod);
                } else {
                    openModDetail(mod);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Any part of an Other row opens that entry's download page through ExternalMods, and the
     * status line names its source.
     */
    private boolean handleExternalModClick(double mouseX, double mouseY) {
        int y = this.listTop - (int)this.scrollAmount;
        for (int i = 0; i < this.externalMods.size(); i++) {
            ExternalMods.ExternalMod mod = this.externalMods.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            if (mouseY >= entryTop && mouseY < entryBottom && entryTop < this.listBottom && entryBottom > this.listTop) {
                // Open download page in browser
                ExternalMods.getInstance().openDownloadPage(mod);
                this.statusMessage = "Opening " + mod.getSource() + " in browser...";
                return true;
            }
        }
        return false;
    }
    
    /**
     * Handle click on CurseForge world entry - downloads directly or opens the detail screen.
     */
    private boolean handleCurseForgeWorldClick(double mouseX, double mouseY) {
        int y = this.listTop - (int)this.scrollAmount;
        for (int i = 0; i < this.curseForgeWorlds.size(); i++) {
            CurseForgeAPI.CurseForgeWorld world = this.curseForgeWorlds.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            if (mouseY >= entryTop && mouseY < entryBottom && entryTop < this.listBottom && entryBottom > this.listTop) {
                // Check if clicking on download button (right side)
                if (mouseX >= this.listRight - 32) {
                    // With a direct URL the button downloads the world through ModInstaller,
                    // passing each progress text to the status line; without one, and anywhere
                    // else on the row, the world detail screen opens. A finished world download
                    // does not set the install flag, so it never causes the restart prompt.
                    if (world.hasDirectDownload()) {
                        // Try to download directly
                        this.statusMessage = "Downloading world...";
                        ModInstaller.getInstance()
                            .downloadWorldFromUrl(world.getTitle(), world.getDirectDownloadUrl(), 
                                status -> class_310.method_1551().execute(() -> this.statusMessage = status))
                            .thenAccept(result -> class_310.method_1551().execute(() -> {
                                this.statusMessage = result.getMessage();
                            }));
                    } else {
                        // Open briefing screen with download options
                        class_310.method_1551().method_1507(new WorldDetailScreen(this, world));
                    }
                } else {
                    // Open briefing screen
                    class_310.method_1551().method_1507(new WorldDetailScreen(this, world));
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * In the button strip, installed projects are removed (setting the restart flag on success),
     * projects with a direct download install in place, and the rest open the detail screen, as
     * the remainder of the row always does.
     */
    private boolean handleCurseForgeProjectClick(double mouseX, double mouseY) {
        int y = this.listTop - (int)this.scrollAmount;
        for (int i = 0; i < this.curseForgeProjects.size(); i++) {
            CurseForgeAPI.CurseForgeProject project = this.curseForgeProjects.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            if (mouseY >= entryTop && mouseY < entryBottom && entryTop < this.listBottom && entryBottom > this.listTop) {
                // Check if clicking on action button
                if (mouseX >= this.listRight - 32) {
                    if (InstalledModsManager.getInstance().isInstalled(project.getProjectId())) {
                        this.statusMessage = "Removing...";
                        ModInstaller.getInstance()
                            .uninstallMod(project.getProjectId())
                            .thenAccept(result -> class_310.method_1551().execute(() -> {
                                this.statusMessage = result.getMessage();
                                if (result.isSuccess()) {
                                    markModInstalled();
                                }
                            }));
                    } else if (project.hasDirectDownload()) {
                        // Try to download directly
                        installCurseForgeProject(project);
                    } else {
                        // Open detail screen with download options
                        class_310.method_1551().method_1507(new ContentDetailScreen(this, project));
                    }
                } else {
                    // Open detail screen
                    class_310.method_1551().method_1507(new ContentDetailScreen(this, project));
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Progress arrives as a fraction and is shown as a whole percentage truncated by the int cast,
     * so 0.475 shows 'Downloading... 47%'. Each report is applied through execute like the final
     * result, and neither checks loadRequest.
     */
    private void installCurseForgeProject(CurseForgeAPI.CurseForgeProject project) {
        this.statusMessage = "Installing " + project.getTitle() + "...";
        ModInstaller.getInstance()
            .installFromCurseForge(project, progress -> {
                class_310.method_1551().execute(() -> {
                    int pct = (int)(progress * 100);
                    this.statusMessage = "Downloading... " + pct + "%";
                });
            })
            .thenAccept(result -> class_310.method_1551().execute(() -> {
                this.statusMessage = result.getMessage();
                if (result.isSuccess()) {
                    markModInstalled();
                }
            }));
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // On the restart prompt, scroll events are refused outright.
        if (showRestartPrompt) {
            return false;
        }
        
        // The area reaches 10 pixels past listRight so the wheel also works over most of the
        // scrollbar, drawn from +4 to +12. Each wheel unit moves 20 pixels: a verticalAmount of 1
        // takes 240 to 220, clamped to 0 through maxScroll.
        if (mouseX >= this.listLeft && mouseX < this.listRight + 10 && mouseY >= this.listTop && mouseY < this.listBottom) {
            this.scrollAmount = class_3532.method_15350(
                this.scrollAmount - verticalAmount * 20, 
                0, 
                getMaxScroll()
            );
            
            // Load more content when scrolling near bottom
            int maxScroll = getMaxScroll();
            // Within 50 pixels of the end the next page is requested; loadMoreContent's own guards
            // turn repeated calls while one is pending into no-ops.
            if (maxScroll > 0 && this.scrollAmount >= maxScroll - 50) {
                loadMoreContent();
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    /**
     * Load more content for infinite scroll.
     */
    private void loadMoreContent() {
        // Paging needs an idle screen and hasMoreContent; without these checks every scroll step
        // near the bottom would start another request.
        if (this.isLoading || this.isLoadingMore || !this.hasMoreContent || this.showInstalled) return;
        
        // External mods don't support pagination
        if (this.currentCategory == ModrinthAPI.ProjectType.EXTERNAL) return;
        
        // Modpacks/Worlds tab - load more CurseForge worlds
        if (this.currentCategory == ModrinthAPI.ProjectType.MODPACK) {
            loadMoreCurseForgeWorlds();
            return;
        }
        
        // For Modrinth
        if (this.currentSource == SourceFilter.MODRINTH) {
            // Once currentMods holds totalHits entries nothing is left to fetch: 1234 of 1234
            // stops here without a request.
            if (this.currentMods.size() >= this.totalHits) {
                this.hasMoreContent = false;
                return;
            }
            
            this.isLoadingMore = true;
            int request = this.loadRequest;
            // The next offset is the number already held, so after a 100-entry search page and one
            // 50-entry page the third request starts at 150.
            int newOffset = this.currentMods.size();
            this.statusMessage = "Loading more...";
            
            ModrinthAPI.getInstance()
                .searchProjects(this.currentQuery, newOffset, MODS_PER_PAGE, this.currentCategory, this.currentSort)
                .thenAccept(result -> class_310.method_1551().execute(() -> {
                    if (request != this.loadRequest) return;
                    this.isLoadingMore = false;
                    // A missing or empty page ends paging; a non-empty one is appended, and
                    // totalHits keeps the value from the first page.
                    if (result != null && result.getHits() != null && !result.getHits().isEmpty()) {
                        this.currentMods.addAll(result.getHits());
                        this.statusMessage = this.currentMods.size() + " / " + this.totalHits + " " + getCategoryName();
                    } else {
                        // No more results
                        this.hasMoreContent = false;
                        this.statusMessage = "Showing all " + this.currentMods.size() + " " + getCategoryName();
                    }
                }))
                .exceptionally(e -> {
                    class_310.method_1551().execute(() -> {
                        if (request != this.loadRequest) return;
                        this.isLoadingMore = false;
                        this.statusMessage = "Error loading more";
                    });
                    return null;
                });
        }
        // CurseForge project results are not paginated
    }
    
    /**
     * Load more CurseForge worlds for infinite scroll.
     */
    private void loadMoreCurseForgeWorlds() {
        // Repeats loadMoreContent's isLoadingMore check, so this method is guarded even when
        // called on its own.
        if (this.isLoadingMore) return;
        
        this.isLoadingMore = true;
        int request = this.loadRequest;
        // World pages also chain on the current list size, fetching 15 at a time to match the
        // first load; after a search they are further pages of that search.
        int offset = this.curseForgeWorlds.size();
        this.statusMessage = "Loading more worlds...";
        
        CurseForgeAPI.getInstance()
            .searchWorlds(this.currentQuery, offset, 15)
            .thenAccept(worlds -> class_310.method_1551().execute(() -> {
                if (request != this.loadRequest) return;
                this.isLoadingMore = false;
                // Paging ends only on an empty page; a short page is appended, and one more
                // request is made the next time scrolling reaches the bottom.
                if (worlds != null && !worlds.isEmpty()) {
                    this.curseForgeWorlds.addAll(worlds);
                    this.statusMessage = this.curseForgeWorlds.size() + " worlds from CurseForge";
                } else {
                    this.hasMoreContent = false;
                    this.statusMessage = "Showing all " + this.curseForgeWorlds.size() + " worlds";
                }
            }))
            .exceptionally(e -> {
                // A failed page clears isLoadingMore, so the next scroll near the bottom retries
                // the same offset.
                class_310.method_1551().execute(() -> {
                    if (request != this.loadRequest) return;
                    this.isLoadingMore = false;
                });
                return null;
            });
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // On the prompt only Escape is handled: it hides the prompt and calls method_41843 while
        // leaving the install flag set, so the next close asks again; other keys return false.
        if (showRestartPrompt) {
            if (keyCode == 256) { // ESC
                this.showRestartPrompt = false;
                method_41843();
                return true;
            }
            return false;
        }
        
        // Two key codes start a search only while searchBox.method_25370() is true; otherwise they
        // fall through to the Escape check and the superclass.
        if (this.searchBox != null && this.searchBox.method_25370()) {
            if (keyCode == 257 || keyCode == 335) {
                performSearch();
                return true;
            }
        }
        
        // Escape goes through tryClose, so it raises the restart prompt exactly as the Done button
        // does.
        if (keyCode == 256) {
            tryClose();
            return true;
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    /**
     * Leaves directly unless the static flag is set, in which case the screen switches to prompt
     * mode and rebuilds in place.
     */
    private void tryClose() {
        if (modsInstalledThisSession) {
            // Rebuild the screen as the restart prompt
            this.showRestartPrompt = true;
            method_41843();
        } else {
            this.method_25419();
        }
    }
    
    @Override
    public void method_25419() {
        // Clearing here means a browser opened later starts without a pending prompt, whether Done
        // or Later led to this exit.
        clearInstallFlag();
        class_310.method_1551().method_1507(this.parentScreen);
    }
}
