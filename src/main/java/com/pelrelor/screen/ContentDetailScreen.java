/*
 * Shows one Modrinth or CurseForge project with a header, a scrollable description, a scrollable
 * list of versions fetched asynchronously, and an install or uninstall button. The Source chosen
 * by the constructor decides which set of paired fields (the modrinth ones or the curseForge ones)
 * is filled; the other set stays null or empty, and every accessor, renderer and handler branches
 * on source to pick the filled one. method_25426 computes the panel bounds, adds the buttons and
 * starts loadVersions, whose callbacks fill the version list, preselect its first entry and set
 * statusMessage. Rendering, click hit testing and wheel scrolling all read the same
 * listTop/listBottom and scroll fields. Install and uninstall go through ModInstaller, guarded by
 * isInstalling, and their callbacks refresh the button label from InstalledModsManager.
 */
package com.pelrelor.screen;

import com.pelrelor.api.CurseForgeAPI;
import com.pelrelor.api.ModrinthAPI;
import com.pelrelor.model.ModInfo;
import com.pelrelor.model.ModVersion;
import com.pelrelor.util.InstalledModsManager;
import com.pelrelor.util.ModInstaller;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Unified detail screen for viewing and installing mods from Modrinth or CurseForge.
 */
public class ContentDetailScreen extends class_437 {

    /**
     * Row pitch in pixels of the version list; painting, click hit testing and getListMaxScroll
     * all use it, so the three stay in step. Each row fills 30 px and leaves a 2 px gap below it.
     */
    private static final int VERSION_HEIGHT = 32;

    /**
     * These share their RGB with the selected-row colors below, which use alpha 0x55 instead of
     * 0xFF.
     */
    private static final int COLOR_ACCENT_MODRINTH = 0xFF1BD96A;
    private static final int COLOR_ACCENT_CURSEFORGE = 0xFFF16436;
    private static final int COLOR_INSTALLED = 0xFF55FF55;
    private static final int COLOR_BG = 0xEE111111;
    private static final int COLOR_ENTRY_BG = 0x40000000;
    private static final int COLOR_ENTRY_HOVER = 0x66FFFFFF;
    private static final int COLOR_ENTRY_SELECTED_MODRINTH = 0x551BD96A;
    private static final int COLOR_ENTRY_SELECTED_CURSEFORGE = 0x55F16436;
    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFF;
    private static final int COLOR_TEXT_SECONDARY = 0xAAAAAA;
    private static final int COLOR_TEXT_MUTED = 0x777777;

    /**
     * Handed back by method_25419 when this screen closes.
     */
    private final class_437 parentScreen;
    /**
     * Fixed per instance; it is the only thing deciding which of the paired fields below are
     * non-null.
     */
    private final Source source;
    /**
     * Set only under MODRINTH and null under CURSEFORGE, so every read must sit behind a source
     * check.
     */
    private final ModInfo modrinthMod;
    private final ModrinthAPI.ProjectType modrinthType;
    /**
     * Replaced wholesale by the load callback; it starts empty, so getVersionCount is 0 until
     * versions arrive.
     */
    private List<ModVersion> modrinthVersions = new ArrayList<>();
    /**
     * Set to the first loaded version or by a click; while null, installModrinth refuses to start.
     */
    private ModVersion selectedModrinthVersion = null;
    /**
     * Null under MODRINTH; only the CurseForge branches read it.
     */
    private final CurseForgeAPI.CurseForgeProject curseForgeProject;
    private List<CurseForgeAPI.CurseForgeFile> curseForgeFiles = new ArrayList<>();
    private CurseForgeAPI.CurseForgeFile selectedCurseForgeFile = null;
    public enum Source { MODRINTH, CURSEFORGE }

    /**
     * True from loadVersions until its callback runs; while set, the list shows a loading text and
     * paints no rows.
     */
    private boolean isLoading = false;
    /**
     * One message shared by the status bar and the empty-list placeholder, so load errors,
     * selection and install progress overwrite each other.
     */
    private String statusMessage = "";
    /**
     * Set when an install or uninstall starts and cleared in its result callback; while set,
     * handleInstall ignores further clicks.
     */
    private boolean isInstalling = false;
    private class_4185 installButton;
    private class_4185 browserButton;
    /**
     * Pixel offset of the description text, kept between 0 and the maximum computed in
     * method_25401.
     */
    private double descScrollAmount = 0;
    private int descTop, descBottom;
    /**
     * Pixel offset of the version rows, kept between 0 and getListMaxScroll.
     */
    private double listScrollAmount = 0;
    /**
     * The description box uses the same listLeft and listRight, so both panels share one column.
     */
    private int listTop, listBottom, listLeft, listRight;

    /** Constructor for Modrinth mods */
    public ContentDetailScreen(class_437 parent, ModInfo mod) {
        // Defaults to MOD, which gives the "Install Mod" label and the MC-specific empty message.
        this(parent, mod, ModrinthAPI.ProjectType.MOD);
    }

    /** Constructor for Modrinth with project type */
    public ContentDetailScreen(class_437 parent, ModInfo mod, ModrinthAPI.ProjectType projectType) {
        // The title comes from mod.getTitle(), so mod must be non-null here.
        super(class_2561.method_43470(mod.getTitle()));
        this.parentScreen = parent;
        this.source = Source.MODRINTH;
        this.modrinthMod = mod;
        this.modrinthType = projectType;
        this.curseForgeProject = null;
    }

    /** Constructor for CurseForge mods */
    public ContentDetailScreen(class_437 parent, CurseForgeAPI.CurseForgeProject project) {
        super(class_2561.method_43470(project.getTitle()));
        this.parentScreen = parent;
        this.source = Source.CURSEFORGE;
        this.curseForgeProject = project;
        this.modrinthMod = null;
        this.modrinthType = null;
    }

    /**
     * Each of these accessors returns the value from whichever side source selects, relying on
     * that side's field being non-null.
     */
    private String getContentTitle() {
        return source == Source.MODRINTH ? modrinthMod.getTitle() : curseForgeProject.getTitle();
    }

    private String getAuthor() {
        return source == Source.MODRINTH ? modrinthMod.getAuthor() : curseForgeProject.getAuthor();
    }

    private String getFormattedDownloads() {
        return source == Source.MODRINTH ? modrinthMod.getFormattedDownloads() : curseForgeProject.getFormattedDownloads();
    }

    private String getDescription() {
        return source == Source.MODRINTH ? modrinthMod.getDescription() : curseForgeProject.getDescription();
    }

    private String getProjectId() {
        return source == Source.MODRINTH ? modrinthMod.getProjectId() : curseForgeProject.getProjectId();
    }

    private int getAccentColor() {
        return source == Source.MODRINTH ? COLOR_ACCENT_MODRINTH : COLOR_ACCENT_CURSEFORGE;
    }

    /**
     * Same RGB as the accent with alpha 0x88, used behind the source badge.
     */
    private int getAccentColorDim() {
        return source == Source.MODRINTH ? 0x881BD96A : 0x88F16436;
    }

    private int getSelectedColor() {
        return source == Source.MODRINTH ? COLOR_ENTRY_SELECTED_MODRINTH : COLOR_ENTRY_SELECTED_CURSEFORGE;
    }

    /**
     * Stays 0 before loading finishes and when the fetch returned nothing, which makes
     * renderVersionsList show the placeholder.
     */
    private int getVersionCount() {
        return source == Source.MODRINTH ? modrinthVersions.size() : curseForgeFiles.size();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int centerX = this.field_22789 / 2;
        // The column is capped at 340 px and keeps a 10 px margin on narrow screens; e.g. width
        // 300 gives 280 wide and listLeft 10.
        int listWidth = Math.min(this.field_22789 - 20, 340);

        listLeft = (this.field_22789 - listWidth) / 2;
        listRight = listLeft + listWidth;
        // Fixed bands: description 58 to 118, versions 138 to 55 px above the bottom, which leaves
        // room for the dependency line, the status bar and the install button. With height 240 the
        // list spans 138 to 185.
        descTop = 58;
        descBottom = 118;
        listTop = 138;
        listBottom = this.field_22790 - 55;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("< Back"),
                (b) -> this.method_25419())
                .method_46434(5, 5, 50, 20).method_46431());
        browserButton = class_4185.method_46430(class_2561.method_43470("Open Page"),
                (b) -> openBrowser())
                .method_46434(this.field_22789 - 75, 5, 70, 20).method_46431();
        this.method_37063(browserButton);
        // The label is chosen once here; updateInstallButton recomputes it after each install or
        // uninstall.
        boolean installed = InstalledModsManager.getInstance().isInstalled(getProjectId());
        String installText = getInstallButtonText(installed);
        installButton = class_4185.method_46430(class_2561.method_43470(installText),
                (b) -> handleInstall())
                .method_46434(centerX - 60, this.field_22790 - 28, 120, 20).method_46431();
        this.method_37063(installButton);
        // Fetching starts after the buttons exist; until the callback runs, isLoading keeps the
        // rows hidden.
        loadVersions();
    }

    private String getInstallButtonText(boolean installed) {
        // Installed state wins over type. The Modrinth switch has no default, so as a switch
        // expression it compiles only while its six cases cover every ProjectType constant; the
        // CurseForge one falls back to "Install".
        return installed ? "Uninstall" : switch (source) {
            case MODRINTH -> switch (modrinthType) {
                case MOD -> "Install Mod";
                case RESOURCEPACK -> "Install";
                case SHADER -> "Install";
                case DATAPACK -> "Download";
                case MODPACK -> "Download World";
                case EXTERNAL -> "Open Website";
            };
            case CURSEFORGE -> switch (curseForgeProject.type) {
                case MOD -> "Install Mod";
                case RESOURCE_PACK -> "Install";
                case SHADER -> "Install";
                case DATA_PACK -> "Download";
                default -> "Install";
            };
        };
    }

    private void openBrowser() {
        try {
            String url;
            if (source == Source.MODRINTH) {
                url = "https://modrinth.com/" + getModrinthTypePath() + "/" + modrinthMod.getProjectId();
            } else {
                url = curseForgeProject.getUrl();
            }
            // Any exception, including a malformed URI from the URI constructor, lands in the
            // catch and only changes statusMessage.
            class_156.method_668().method_673(new URI(url));
            statusMessage = "Opening in browser...";
        } catch (Exception e) {
            statusMessage = "Failed to open browser";
        }
    }

    /**
     * EXTERNAL has no own path and falls through to "project".
     */
    private String getModrinthTypePath() {
        return switch (modrinthType) {
            case MOD -> "mod";
            case RESOURCEPACK -> "resourcepack";
            case SHADER -> "shader";
            case DATAPACK -> "datapack";
            case MODPACK -> "modpack";
            default -> "project";
        };
    }

    /**
     * Both branches pass their field updates to class_310.method_1551().execute, so the screen
     * fields are changed inside that executor rather than where the future completes. A null or
     * empty result leaves the lists empty and sets the message that the empty placeholder shows.
     */
    private void loadVersions() {
        isLoading = true;
        statusMessage = "Loading versions...";

        if (source == Source.MODRINTH) {
            ModrinthAPI.getInstance().getVersions(modrinthMod.getProjectId(), modrinthType)
                    .thenAccept((result) -> class_310.method_1551().execute(() -> {
                                isLoading = false;
                                if (result == null || result.isEmpty()) {
                                    statusMessage = modrinthType == ModrinthAPI.ProjectType.MOD
                                            ? "No versions for MC 1.21.1"
                                            : "No versions available";
                                } else {
                                    modrinthVersions = result;
                                    // The first result is preselected so Install works without a
                                    // click; the order returned by the API decides the default.
                                    selectedModrinthVersion = modrinthVersions.get(0);
                                    statusMessage = modrinthVersions.size() + " versions - Click to select";
                                }
                            })).exceptionally((e) -> {
                                class_310.method_1551().execute(() -> {
                                    isLoading = false;
                                    statusMessage = "Error loading versions";
                                });
                        return null;
                    });
        } else {
            // The CurseForge fetch is keyed by curseForgeProject.id, not by getProjectId.
            CurseForgeAPI.getInstance().getProjectFiles(curseForgeProject.id)
                    .thenAccept((result) -> class_310.method_1551().execute(() -> {
                                isLoading = false;
                                if (result == null || result.isEmpty()) {
                                    statusMessage = "No versions available";
                                } else {
                                    curseForgeFiles = result;
                                    selectedCurseForgeFile = curseForgeFiles.get(0);
                                    statusMessage = curseForgeFiles.size() + " versions - Click to select";
                                }
                            })).exceptionally((e) -> {
                                class_310.method_1551().execute(() -> {
                                    isLoading = false;
                                    statusMessage = "Error loading versions";
                                });
                        return null;
                    });
        }
    }

    private void handleInstall() {
        // Drops clicks while an operation is in flight, so a double click cannot start two
        // installs.
        if (isInstalling) return;

        // Read fresh on each click, so the branch follows the manager's current state rather than
        // the label.
        boolean installed = InstalledModsManager.getInstance().isInstalled(getProjectId());

        if (installed) {
            isInstalling = true;
            statusMessage = "Uninstalling...";
            ModInstaller.getInstance().uninstallMod(getProjectId())
                    .thenAccept((result) -> class_310.method_1551().execute(() -> {
                                isInstalling = false;
                                statusMessage = result.getMessage();
                                updateInstallButton();
                                // Success of an uninstall also calls markModInstalled, the same as
                                // an install.
                                if (result.isSuccess()) ModBrowserScreen.markModInstalled();
                            }));
        } else {
            if (source == Source.MODRINTH) {
                installModrinth();
            } else {
                installCurseForge();
            }
        }
    }

    private void installModrinth() {
        // A null selection means loading has not finished or returned nothing; the method returns
        // before isInstalling is set, so the button stays usable.
        if (selectedModrinthVersion == null) {
            statusMessage = "Select a version first!";
            return;
        }

        isInstalling = true;
        statusMessage = "Installing...";

        ModInstaller.getInstance().installProject(modrinthMod, selectedModrinthVersion, modrinthType,
                progress -> class_310.method_1551().execute(() -> {
                            int pct = (int)(progress * 100);
                            statusMessage = "Downloading... " + pct + "%";
                        }))
                .thenAccept((result) -> class_310.method_1551().execute(() -> {
                            isInstalling = false;
                            statusMessage = result.getMessage();
                            updateInstallButton();
                            if (result.isSuccess()) ModBrowserScreen.markModInstalled();
                        }));
    }

    private void installCurseForge() {
        if (selectedCurseForgeFile == null) {
            statusMessage = "Select a version first!";
            return;
        }
        // Files without a direct download are refused before isInstalling is set, pointing the
        // user to the Open Page button.
        if (!selectedCurseForgeFile.hasDirectDownload()) {
            statusMessage = "No direct download - use Open Page";
            return;
        }

        isInstalling = true;
        statusMessage = "Installing...";

        ModInstaller.getInstance().installFromCurseForgeFile(curseForgeProject, selectedCurseForgeFile,
                progress -> class_310.method_1551().execute(() -> {
                            int pct = (int)(progress * 100);
                            statusMessage = "Downloading... " + pct + "%";
                        }))
                .thenAccept((result) -> class_310.method_1551().execute(() -> {
                            isInstalling = false;
                            statusMessage = result.getMessage();
                            updateInstallButton();
                            if (result.isSuccess()) ModBrowserScreen.markModInstalled();
                        }));
    }

    private void updateInstallButton() {
        // Queries the manager again so the label matches the result of the operation just
        // finished.
        boolean installed = InstalledModsManager.getInstance().isInstalled(getProjectId());
        installButton.method_25355(class_2561.method_43470(getInstallButtonText(installed)));
    }

    private int getListMaxScroll() {
        // E.g. 10 versions give 320 px of content; with a 150 px view the maximum scroll is 170,
        // and a shorter list gives 0.
        int contentHeight = getVersionCount() * VERSION_HEIGHT;
        int viewHeight = listBottom - listTop;
        return Math.max(0, contentHeight - viewHeight);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The gradient is used only when field_22787 and its field_1687 are both non-null;
        // otherwise method_57735 handles the background.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            context.method_25296(0, 0, this.field_22789, this.field_22790, 0xC0101010, 0xD0101010);
        } else {
            this.method_57735(context);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The parent paints the background, then the buttons; the panels are drawn over them.
        super.method_25394(context, mouseX, mouseY, delta);
        int centerX = this.field_22789 / 2;
        int accentColor = getAccentColor();
        int accentDim = getAccentColorDim();
        String titleText = getContentTitle();
        // 180 px are reserved for the Back and Open Page buttons. The loop drops one character at
        // a time until the text plus "..." fits, but keeps at least 5 characters, so a very narrow
        // screen can still overflow.
        int maxTitleWidth = this.field_22789 - 180;
        if (this.field_22793.method_1727(titleText) > maxTitleWidth) {
            while (this.field_22793.method_1727(titleText + "...") > maxTitleWidth && titleText.length() > 5) {
                titleText = titleText.substring(0, titleText.length() - 1);
            }
            titleText = titleText + "...";
        }
        int titleWidth = this.field_22793.method_1727(titleText);
        int titleX = centerX - titleWidth / 2;
        // The bar is clamped between 60 (right of the Back button at 5 to 55) and 80 px from the
        // right (left of Open Page), and is skipped if the clamping leaves no width.
        int titleBarLeft = Math.max(60, titleX - 10);
        int titleBarRight = Math.min(this.field_22789 - 80, titleX + titleWidth + 10);
        if (titleBarRight > titleBarLeft) {
            context.method_25294(titleBarLeft, 6, titleBarRight, 22, 0x99000000);
            context.method_25294(titleBarLeft, 6, titleBarLeft + 3, 22, accentColor);
            context.method_25294(titleBarRight - 3, 6, titleBarRight, 22, accentColor);
        }
        // The text is drawn first 1 px right and down in dark grey, then in white on top, which
        // gives a shadow.
        context.method_25303(this.field_22793, titleText, titleX + 1, 10, 0x333333);
        context.method_25303(this.field_22793, titleText, titleX, 9, COLOR_TEXT_PRIMARY);
        String author = getAuthor();
        // A null author drops the author and separator, leaving only the download count.
        String info = (author != null ? author + " | " : "") + getFormattedDownloads() + " downloads";
        context.method_25300(this.field_22793, info, centerX, 26, COLOR_TEXT_SECONDARY);
        String badge = source == Source.MODRINTH ? "Modrinth" : "CurseForge";
        int badgeWidth = this.field_22793.method_1727(badge);
        // The badge background extends 4 px beyond the text on each side.
        context.method_25294(centerX - badgeWidth / 2 - 4, 38, centerX + badgeWidth / 2 + 4, 50, accentDim);
        context.method_25300(this.field_22793, badge, centerX, 40, accentColor);
        if (InstalledModsManager.getInstance().isInstalled(getProjectId())) {
            String installedBadge = "INSTALLED";
            int installedWidth = this.field_22793.method_1727(installedBadge);
            // Right-aligned 10 px from the screen edge, below the Open Page button.
            int badgeX = this.field_22789 - installedWidth - 10;
            context.method_25294(badgeX - 6, 28, this.field_22789 - 4, 42, 0x66009900);
            context.method_25294(badgeX - 6, 28, badgeX - 3, 42, COLOR_INSTALLED);
            context.method_25303(this.field_22793, installedBadge, badgeX, 32, COLOR_INSTALLED);
        }
        context.method_25303(this.field_22793, "Description:", listLeft, descTop - 10, COLOR_TEXT_SECONDARY);
        context.method_25294(listLeft - 1, descTop - 1, listRight + 1, descBottom + 1, 0xFF333333);
        context.method_25294(listLeft, descTop, listRight, descBottom, 0x66000000);
        // The rectangle passed here is paired with the method_44380 call after the text; the two
        // calls must stay paired, with nothing but description drawing between them.
        context.method_44379(listLeft + 4, descTop + 2, listRight - 4, descBottom - 2);
        String desc = getDescription();
        if (desc != null && !desc.isEmpty()) {
            // The wrap width is 16 px narrower than the box: 8 px inset on the left and a matching
            // margin on the right. method_25401 uses the same width so its scroll limit matches.
            List<String> lines = wrapText(desc, listRight - listLeft - 16);
            // Lines are 11 px apart and shifted up by the scroll; lines more than 10 px outside
            // the box are not drawn.
            int y = descTop + 6 - (int)descScrollAmount;
            for (String line : lines) {
                if (y >= descTop - 10 && y <= descBottom + 10) {
                    context.method_25303(this.field_22793, line, listLeft + 8, y, 0xDDDDDD);
                }
                y += 11;
            }
        } else {
            context.method_25303(this.field_22793, "No description available", listLeft + 8, descTop + 6, COLOR_TEXT_MUTED);
        }
        context.method_44380();
        renderVersionsList(context, mouseX, mouseY);
        // Only Modrinth versions carry dependencies here, and only those marked required are
        // counted.
        if (source == Source.MODRINTH && selectedModrinthVersion != null
                && selectedModrinthVersion.getDependencies() != null) {
            long deps = selectedModrinthVersion.getDependencies().stream()
                    .filter(ModVersion.Dependency::isRequired).count();
            if (deps > 0) {
                String depText = deps + " dependencies will be auto-installed";
                int depWidth = this.field_22793.method_1727(depText) + 20;
                context.method_25294(centerX - depWidth / 2, this.field_22790 - 60,
                        centerX + depWidth / 2, this.field_22790 - 48, 0x66FFAA00);
                context.method_25300(this.field_22793, depText, centerX, this.field_22790 - 57, 0xFFAA00);
            }
        }
        // The status bar is at least 180 px wide and grows to the text width plus 30.
        int statusWidth = Math.max(180, this.field_22793.method_1727(statusMessage) + 30);
        context.method_25294(centerX - statusWidth / 2, this.field_22790 - 46,
                centerX + statusWidth / 2, this.field_22790 - 32, 0x88000000);
        context.method_25300(this.field_22793, statusMessage, centerX, this.field_22790 - 42, 0xAAAAAA);
    }

    private void renderVersionsList(class_332 context, int mouseX, int mouseY) {
        int accentColor = getAccentColor();
        context.method_25303(this.field_22793, "Versions:", listLeft, listTop - 10, COLOR_TEXT_SECONDARY);
        context.method_25294(listLeft - 2, listTop - 2, listRight + 2, listBottom + 2, 0xFF333333);
        context.method_25294(listLeft - 1, listTop - 1, listRight + 1, listBottom + 1, 0xFF222222);
        context.method_25294(listLeft, listTop, listRight, listBottom, COLOR_BG);
        // Six 1 px lines fade the accent from the top edge: alpha 60, 50, down to 10 is put over
        // the accent RGB, e.g. the first Modrinth line is 0x3C1BD96A.
        for (int i = 0; i < 6; i++) {
            int alpha = (6 - i) * 10;
            context.method_25294(listLeft, listTop + i, listRight, listTop + i + 1, (alpha << 24) | (accentColor & 0xFFFFFF));
        }
        int centerX = this.field_22789 / 2;
        int versionCount = getVersionCount();
        if (isLoading) {
            // The dot count cycles 0 to 3, changing every 500 ms.
            long time = System.currentTimeMillis() / 500;
            String dots = ".".repeat((int)(time % 4));
            context.method_25294(centerX - 60, listTop + 15, centerX + 60, listTop + 35, 0xAA000000);
            context.method_25300(this.field_22793, "Loading" + dots, centerX, listTop + 20, 0xFFFFAA);
            return;
        }
        // With no rows, the current statusMessage is shown inside the list, e.g. the no-versions
        // or error text from loadVersions.
        if (versionCount == 0) {
            context.method_25294(centerX - 80, listTop + 15, centerX + 80, listTop + 40, 0xAA000000);
            context.method_25300(this.field_22793, statusMessage, centerX, listTop + 22, 0xFFAA00);
            return;
        }
        context.method_44379(listLeft, listTop, listRight, listBottom);
        // Rows start at listTop minus the scroll offset; only rows overlapping the view are
        // painted.
        int y = listTop - (int)listScrollAmount;
        for (int i = 0; i < versionCount; i++) {
            int entryTop = y + i * VERSION_HEIGHT;
            int entryBottom = entryTop + VERSION_HEIGHT - 2;
            if (entryBottom >= listTop && entryTop <= listBottom) {
                boolean isSelected = isVersionSelected(i);
                // Hover uses only the visible part of a row, so a partly scrolled-out row cannot
                // react above or below the list.
                boolean hovered = mouseX >= listLeft && mouseX < listRight
                        && mouseY >= Math.max(entryTop, listTop) && mouseY < Math.min(entryBottom, listBottom);
                int bgColor = isSelected ? getSelectedColor()
                        : (hovered ? COLOR_ENTRY_HOVER : COLOR_ENTRY_BG);
                context.method_25294(listLeft + 2, entryTop, listRight - 2, entryBottom, bgColor);
                if (isSelected) {
                    context.method_25294(listLeft + 2, entryTop, listLeft + 6, entryBottom, accentColor);
                }
                if (source == Source.MODRINTH) {
                    renderModrinthVersion(context, modrinthVersions.get(i), entryTop, isSelected);
                } else {
                    renderCurseForgeVersion(context, curseForgeFiles.get(i), entryTop, isSelected);
                }
            }
        }
        context.method_44380();
        int maxScroll = getListMaxScroll();
        if (maxScroll > 0) {
            int scrollbarHeight = listBottom - listTop;
            // The thumb is sized by view over content, at least 20 px; with a 150 px view and 320
            // px of content it is 70 px. At the maximum scroll of 170, thumbY is listTop plus 80,
            // so the thumb reaches the list bottom.
            int thumbHeight = Math.max(20, (int)((float)(listBottom - listTop) / (versionCount * VERSION_HEIGHT) * scrollbarHeight));
            int thumbY = listTop + (int)(listScrollAmount / maxScroll * (scrollbarHeight - thumbHeight));
            // The scrollbar sits 4 to 10 px right of the list, which is why method_25401 accepts
            // positions up to listRight + 10.
            context.method_25294(listRight + 4, listTop + 2, listRight + 10, listBottom - 2, 0x44000000);
            context.method_25294(listRight + 5, listTop + 3, listRight + 9, listBottom - 3, 0x55333333);
            context.method_25294(listRight + 4, thumbY, listRight + 10, thumbY + thumbHeight, accentColor);
            context.method_25294(listRight + 5, thumbY + 1, listRight + 9, thumbY + thumbHeight - 1, 0xDDFFFFFF);
        }
    }

    private boolean isVersionSelected(int index) {
        if (source == Source.MODRINTH) {
            // Selection is decided by equals against the stored selected entry, not by index.
            return modrinthVersions.get(index).equals(selectedModrinthVersion);
        }
        return curseForgeFiles.get(index).equals(selectedCurseForgeFile);
    }

    private void renderModrinthVersion(class_332 context, ModVersion ver, int entryTop, boolean isSelected) {
        int accentColor = getAccentColor();
        String verText = isSelected ? "> " + ver.getVersionNumber() : ver.getVersionNumber();
        context.method_25303(this.field_22793, verText, listLeft + 10, entryTop + 5,
                isSelected ? accentColor : COLOR_TEXT_PRIMARY);
        // A null type is shown as release, and unknown types take the release colors but keep
        // their own upper-cased label.
        String type = ver.getVersionType() != null ? ver.getVersionType() : "release";
        int typeColor = switch (type) {
            case "release" -> 0x55FF55;
            case "beta" -> 0xFFAA00;
            case "alpha" -> 0xFF5555;
            default -> 0x55FF55;
        };
        int typeBgColor = switch (type) {
            case "release" -> 0x4455FF55;
            case "beta" -> 0x44FFAA00;
            case "alpha" -> 0x44FF5555;
            default -> 0x4455FF55;
        };
        String typeText = "[" + type.toUpperCase() + "]";
        int typeWidth = this.field_22793.method_1727(typeText);
        context.method_25294(listRight - typeWidth - 12, entryTop + 2, listRight - 6, entryTop + 14, typeBgColor);
        context.method_25303(this.field_22793, typeText, listRight - typeWidth - 8, entryTop + 4, typeColor);
        String meta = "";
        // Meta is the file size, then the first game version; the " | " separator appears only
        // when both are present.
        if (ver.getPrimaryFile() != null) {
            meta = ver.getPrimaryFile().getFormattedSize();
        }
        if (ver.getGameVersions() != null && !ver.getGameVersions().isEmpty()) {
            meta += (meta.isEmpty() ? "" : " | ") + "MC " + ver.getGameVersions().get(0);
        }
        context.method_25303(this.field_22793, meta, listLeft + 10, entryTop + 18, COLOR_TEXT_SECONDARY);
    }

    private void renderCurseForgeVersion(class_332 context, CurseForgeAPI.CurseForgeFile file, int entryTop, boolean isSelected) {
        int accentColor = getAccentColor();
        String verText = file.getVersionNumber();
        // 100 px are reserved for the type tag; longer names are cut to 10 px less than that by
        // method_27523 before "..." is appended.
        int maxWidth = listRight - listLeft - 100;
        if (this.field_22793.method_1727(verText) > maxWidth) {
            verText = this.field_22793.method_27523(verText, maxWidth - 10) + "...";
        }
        verText = isSelected ? "> " + verText : verText;
        context.method_25303(this.field_22793, verText, listLeft + 10, entryTop + 5,
                isSelected ? accentColor : COLOR_TEXT_PRIMARY);
        String type = file.releaseType != null ? file.releaseType : "release";
        int typeColor = switch (type) {
            case "release" -> 0x55FF55;
            case "beta" -> 0xFFAA00;
            case "alpha" -> 0xFF5555;
            default -> 0x55FF55;
        };
        int typeBgColor = switch (type) {
            case "release" -> 0x4455FF55;
            case "beta" -> 0x44FFAA00;
            case "alpha" -> 0x44FF5555;
            default -> 0x4455FF55;
        };
        String typeText = "[" + type.toUpperCase() + "]";
        int typeWidth = this.field_22793.method_1727(typeText);
        context.method_25294(listRight - typeWidth - 12, entryTop + 2, listRight - 6, entryTop + 14, typeBgColor);
        context.method_25303(this.field_22793, typeText, listRight - typeWidth - 8, entryTop + 4, typeColor);
        // CurseForge meta always starts with the size, then adds the game version when present and
        // a note when there is no direct download.
        String meta = file.getFormattedSize();
        if (file.gameVersion != null) {
            meta += " | MC " + file.gameVersion;
        }
        if (!file.hasDirectDownload()) {
            meta += " | No direct DL";
        }
        context.method_25303(this.field_22793, meta, listLeft + 10, entryTop + 18, COLOR_TEXT_SECONDARY);
    }

    /**
     * Splits on single spaces and fills lines greedily by pixel width. A word wider than maxWidth
     * gets its own line without breaking, and repeated spaces give empty words that are kept as
     * extra spaces. An empty text yields no lines.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            if (currentLine.length() == 0) {
                currentLine.append(word);
            } else if (this.field_22793.method_1727(currentLine + " " + word) <= maxWidth) {
                currentLine.append(" ").append(word);
            } else {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            }
        }
        if (currentLine.length() > 0) lines.add(currentLine.toString());
        return lines;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The hit test mirrors the painting math: same start, same pitch, and the 2 px gap below
        // each row is not clickable. Clicks outside the list go to super, so the buttons still
        // work.
        if (mouseX >= listLeft && mouseX < listRight
                && mouseY >= listTop && mouseY < listBottom) {
            int versionCount = getVersionCount();
            int y = listTop - (int)listScrollAmount;
            for (int i = 0; i < versionCount; i++) {
                int entryTop = y + i * VERSION_HEIGHT;
                int entryBottom = entryTop + VERSION_HEIGHT - 2;
                if (mouseY >= entryTop && mouseY < entryBottom
                        && entryTop < listBottom && entryBottom > listTop) {
                    selectVersion(i);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void selectVersion(int index) {
        if (source == Source.MODRINTH) {
            selectedModrinthVersion = modrinthVersions.get(index);
            statusMessage = "Selected: " + selectedModrinthVersion.getVersionNumber();
        } else {
            selectedCurseForgeFile = curseForgeFiles.get(index);
            String name = selectedCurseForgeFile.displayName != null
                    ? selectedCurseForgeFile.displayName : selectedCurseForgeFile.fileName;
            // Names over 40 characters become the first 37 plus "...", exactly 40.
            if (name.length() > 40) {
                name = name.substring(0, 37) + "...";
            }
            statusMessage = "Selected: " + name;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel moves the description 10 px per unit. The limit is wrapped line count times 11
        // minus a 52 px view; e.g. 8 lines give 88 minus 52, so 36. The event is consumed even
        // when there is no description.
        if (mouseX >= listLeft && mouseX < listRight && mouseY >= descTop && mouseY < descBottom) {
            String desc = getDescription();
            if (desc != null) {
                List<String> lines = wrapText(desc, listRight - listLeft - 16);
                int contentHeight = lines.size() * 11;
                int viewHeight = descBottom - descTop - 8;
                int maxScroll = Math.max(0, contentHeight - viewHeight);
                descScrollAmount = class_3532.method_15350(descScrollAmount - verticalAmount * 10, 0, maxScroll);
            }
            return true;
        }
        // The list area includes the scrollbar strip up to listRight + 10; each wheel unit moves
        // 15 px, limited to getListMaxScroll.
        if (mouseX >= listLeft && mouseX < listRight + 10
                && mouseY >= listTop && mouseY < listBottom) {
            listScrollAmount = class_3532.method_15350(
                    listScrollAmount - verticalAmount * 15, 0, getListMaxScroll());
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape key
        if (keyCode == 256) {
            // Goes through method_25419, so Escape returns to parentScreen the same way the Back
            // button does.
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Switches to the screen given to the constructor, which may be null if the caller passed
        // null.
        class_310.method_1551().method_1507(parentScreen);
    }
}
