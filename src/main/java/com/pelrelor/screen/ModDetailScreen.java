/*
 * Shows one Modrinth project: title, author and download count, a scrollable description, and a
 * scrollable list of versions fetched in the background, with buttons to go back, open the project
 * page, and install or uninstall. method_25426 computes the layout bounds, builds the buttons and
 * starts loadVersions. Drawing, click handling and wheel handling all read those same bounds and
 * the VERSION_HEIGHT row arithmetic, so they must change together. Results from the background
 * futures are applied through class_310.method_1551().execute before they touch the shared fields.
 * Closing switches back to parentScreen.
 */
package com.pelrelor.screen;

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
 * Ekran szczegółów moda - pokazuje info i pozwala wybrać wersję do instalacji
 * Wspiera wszystkie typy projektów z Modrinth (mody, paczki zasobów, shadery, itp.)
 */
public class ModDetailScreen extends class_437 {
    
    /**
     * Height of one version row in pixels. Rows are drawn 30 px tall (entryBottom = entryTop +
     * 30), leaving a 2 px gap. The click test, the max-scroll math and the scrollbar all use this
     * value, so changing it moves all of them together.
     */
    private static final int VERSION_HEIGHT = 32;
    
    // Color palette - dark theme with green accent
    private static final int COLOR_ACCENT = 0xFF1BD96A;        // Vibrant green
    /**
     * Same green as COLOR_ACCENT with a lower top byte. It fills the area behind the badge so the
     * fill is fainter than the badge text.
     */
    private static final int COLOR_ACCENT_DIM = 0x881BD96A;    // Translucent accent
    private static final int COLOR_INSTALLED = 0xFF55FF55;     // Light green
    private static final int COLOR_BG = 0xEE111111;            // Dark background
    private static final int COLOR_ENTRY_BG = 0x40000000;
    private static final int COLOR_ENTRY_HOVER = 0x66FFFFFF;
    private static final int COLOR_ENTRY_SELECTED = 0x551BD96A; // Accent tinted
    /**
     * The three text colors have no top byte, unlike the fill colors above, and they are only ever
     * passed as text colors.
     */
    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFF;
    private static final int COLOR_TEXT_SECONDARY = 0xAAAAAA;
    private static final int COLOR_TEXT_MUTED = 0x777777;
    
    private final class_437 parentScreen;
    private final ModInfo mod;
    private final ModrinthAPI.ProjectType projectType;
    
    /**
     * Starts as an empty list, not null, so drawing and scrolling can call size() and isEmpty()
     * before loadVersions finishes. A successful fetch replaces the whole list.
     */
    private List<ModVersion> versions = new ArrayList<>();
    /**
     * Stays null until a non-empty version list arrives. handleInstall refuses to install while it
     * is null, and a click on a row replaces it.
     */
    private ModVersion selectedVersion = null;
    private boolean isLoading = true;
    private String statusMessage = "Loading...";
    /**
     * Set while an install or uninstall future is pending and cleared when it completes.
     * handleInstall returns early while it is true, so repeated clicks don't start a second job.
     */
    private boolean isInstalling = false;
    
    private class_4185 installButton;
    private class_4185 browserButton;
    
    /**
     * Pixel offsets of the two scrolling areas. Only method_25401 changes them, and they are
     * subtracted from the starting y when drawing and hit-testing.
     */
    private double descScrollAmount = 0;
    /**
     * Layout bounds filled in by method_25426 and read by the drawing, click and scroll code. They
     * stay zero until method_25426 has run.
     */
    private int descTop;
    private int descBottom;
    
    private double versionScrollAmount = 0;
    private int versionTop;
    private int versionBottom;
    private int listLeft;
    private int listRight;
    
    /**
     * Uses MOD as the project type, which decides the button label, the browser URL segment and
     * the empty-list message.
     */
    public ModDetailScreen(class_437 parentScreen, ModInfo mod) {
        this(parentScreen, mod, ModrinthAPI.ProjectType.MOD);
    }
    
    public ModDetailScreen(class_437 parentScreen, ModInfo mod, ModrinthAPI.ProjectType projectType) {
        // The project title is passed to the superclass as literal text.
        super(class_2561.method_43470(mod.getTitle()));
        this.parentScreen = parentScreen;
        this.mod = mod;
        this.projectType = projectType;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // Example: a width of 400 gives listWidth = min(380, 340) = 340, listLeft 30 and listRight
        // 370. Narrow screens keep a 10 px margin on each side.
        int centerX = this.field_22789 / 2;
        int listWidth = Math.min(this.field_22789 - 20, 340);
        this.listLeft = (this.field_22789 - listWidth) / 2;
        this.listRight = this.listLeft + listWidth;
        
        // The description box has fixed rows 58 to 118. The version list runs from 138 to height -
        // 55, which leaves room for the dependency notice, the status bar and the install button.
        // Example: height 240 gives versionBottom 185, a 47 px view.
        this.descTop = 58;
        this.descBottom = 118;
        this.versionTop = 138;
        this.versionBottom = this.field_22790 - 55;
        
        // The Back button sits at the top left and closes through method_25419. Open Page mirrors
        // it at width - 75.
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("< Back"),
            button -> method_25419()
        ).method_46434(5, 5, 50, 20).method_46431());
        
        this.browserButton = class_4185.method_46430(
            class_2561.method_43470("Open Page"),
            button -> openBrowser()
        ).method_46434(this.field_22789 - 75, 5, 70, 20).method_46431();
        this.method_37063(this.browserButton);
        
        // The label shows the install state at build time. updateInstallButton refreshes it after
        // each job finishes.
        boolean installed = InstalledModsManager.getInstance().isInstalled(mod.getProjectId());
        String installText = getInstallButtonText(installed);
        
        // The install button is centered 28 px above the bottom edge, below the status bar drawn
        // between height - 46 and height - 32.
        this.installButton = class_4185.method_46430(
            class_2561.method_43470(installText),
            button -> handleInstall()
        ).method_46434(centerX - 60, this.field_22790 - 28, 120, 20).method_46431();
        this.method_37063(installButton);
        
        // Versions are fetched again every time this method runs.
        loadVersions();
    }
    
    /**
     * Installed state wins over project type, so an installed project always shows Uninstall.
     * Otherwise each listed type has its own label.
     */
    private String getInstallButtonText(boolean installed) {
        if (installed) return "Uninstall";
        return switch (projectType) {
            case MOD -> "Install Mod";
            case RESOURCEPACK -> "Install";
            case SHADER -> "Install";
            case DATAPACK -> "Download";
            case MODPACK -> "Download World";
            case EXTERNAL -> "Open Website";
        };
    }
    
    private void openBrowser() {
        try {
            // The URL is the site base, the segment from getProjectTypePath and the project id. An
            // EXTERNAL project falls to the default segment "project".
            String url = "https://modrinth.com/" + getProjectTypePath() + "/" + mod.getProjectId();
            class_156.method_668().method_673(new URI(url));
            this.statusMessage = "Opening Modrinth in browser...";
        } catch (Exception e) {
            this.statusMessage = "Failed to open browser";
        }
    }
    
    private String getProjectTypePath() {
        return switch (projectType) {
            case MOD -> "mod";
            case RESOURCEPACK -> "resourcepack";
            case SHADER -> "shader";
            case DATAPACK -> "datapack";
            case MODPACK -> "modpack";
            default -> "project";
        };
    }
    
    /**
     * Both the thenAccept and the exceptionally handler pass their field updates to
     * class_310.method_1551().execute. That applies them there, not directly on the thread that
     * completes the future.
     */
    private void loadVersions() {
        this.isLoading = true;
        this.statusMessage = "Loading versions...";
        
        ModrinthAPI.getInstance().getVersions(mod.getProjectId(), projectType)
            .thenAccept(result -> {
                class_310.method_1551().execute(() -> {
                    this.isLoading = false;
                    
                    // Null and empty results are handled the same way. versions keeps its
                    // previous, initially empty, value, so the empty-state box shows this
                    // statusMessage.
                    if (result == null || result.isEmpty()) {
                        this.statusMessage = projectType == ModrinthAPI.ProjectType.MOD ? 
                            "No versions for MC 1.21.1" : "No versions available";
                    } else {
                        this.versions = result;
                        // The first entry in the returned order is preselected, so Install works
                        // without a click.
                        this.selectedVersion = versions.get(0);
                        this.statusMessage = versions.size() + " versions - Click to select";
                    }
                });
            })
            .exceptionally(e -> {
                class_310.method_1551().execute(() -> {
                    this.isLoading = false;
                    this.statusMessage = "Error loading versions";
                });
                // Returning null completes the recovered future with no value. The failure shows
                // up only as the status text.
                return null;
            });
    }
    
    private void handleInstall() {
        if (isInstalling) return;
        
        // Install state is read from InstalledModsManager at click time rather than taken from the
        // button label.
        boolean installed = InstalledModsManager.getInstance().isInstalled(mod.getProjectId());
        
        if (installed) {
            isInstalling = true;
            statusMessage = "Uninstalling...";
            
            ModInstaller.getInstance().uninstallMod(mod.getProjectId())
                .thenAccept(result -> {
                    class_310.method_1551().execute(() -> {
                        isInstalling = false;
                        // The result message becomes the status line whether or not the job
                        // succeeded. Only success calls ModBrowserScreen.markModInstalled.
                        statusMessage = result.getMessage();
                        updateInstallButton();
                        if (result.isSuccess()) {
                            ModBrowserScreen.markModInstalled();
                        }
                    });
                });
        } else {
            // This happens when loading failed or returned nothing, since a successful load
            // selects the first version.
            if (selectedVersion == null) {
                statusMessage = "Select a version first!";
                return;
            }
            
            isInstalling = true;
            statusMessage = "Installing...";
            
            // Progress callbacks also go through execute. Example: progress 0.456 gives pct 45,
            // because the int cast truncates.
            ModInstaller.getInstance().installProject(mod, selectedVersion, projectType, progress -> {
                class_310.method_1551().execute(() -> {
                    int pct = (int)(progress * 100.0);
                    statusMessage = "Downloading... " + pct + "%";
                });
            }).thenAccept(result -> {
                class_310.method_1551().execute(() -> {
                    isInstalling = false;
                    statusMessage = result.getMessage();
                    updateInstallButton();
                    if (result.isSuccess()) {
                        ModBrowserScreen.markModInstalled();
                    }
                });
            });
        }
    }
    
    /**
     * Re-reads the install state instead of flipping the label, so the label matches
     * InstalledModsManager even after a failed job.
     */
    private void updateInstallButton() {
        boolean installed = InstalledModsManager.getInstance().isInstalled(mod.getProjectId());
        installButton.method_25355(class_2561.method_43470(getInstallButtonText(installed)));
    }
    
    /**
     * Example: 10 versions give 320 px of content, and with a 47 px view the result is 273. When
     * everything fits the result is 0, which also hides the scrollbar.
     */
    private int getVersionMaxScroll() {
        int contentHeight = versions.size() * VERSION_HEIGHT;
        int viewHeight = versionBottom - versionTop;
        return Math.max(0, contentHeight - viewHeight);
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        
        int centerX = this.field_22789 / 2;
        
        // ===== TITLE BAR =====
        String titleText = mod.getTitle();
        // Titles are cut to fit width - 180. Characters are removed from the end until the title
        // plus "..." fits, but at least 5 are kept, so on very narrow screens it can still
        // overflow.
        int maxTitleWidth = this.field_22789 - 180;
        if (this.field_22793.method_1727(titleText) > maxTitleWidth) {
            while (this.field_22793.method_1727(titleText + "...") > maxTitleWidth && titleText.length() > 5) {
                titleText = titleText.substring(0, titleText.length() - 1);
            }
            titleText = titleText + "...";
        }
        
        int titleWidth = this.field_22793.method_1727(titleText);
        int titleX = centerX - titleWidth / 2;
        
        // The bar wraps the title with 10 px of padding but is kept between x 60 and width - 80,
        // clear of the two top buttons. If that leaves no width, the bar is skipped.
        int titleBarLeft = Math.max(60, titleX - 10);
        int titleBarRight = Math.min(this.field_22789 - 80, titleX + titleWidth + 10);
        if (titleBarRight > titleBarLeft) {
            // Title bar background
            context.method_25294(titleBarLeft, 6, titleBarRight, 22, 0x99000000);
            // Accent bars on both sides
            context.method_25294(titleBarLeft, 6, titleBarLeft + 3, 22, COLOR_ACCENT);
            context.method_25294(titleBarRight - 3, 6, titleBarRight, 22, COLOR_ACCENT);
        }
        
        // Title text
        context.method_25303(this.field_22793, titleText, titleX + 1, 10, 0x333333);
        context.method_25303(this.field_22793, titleText, titleX, 9, COLOR_TEXT_PRIMARY);
        
        // ===== INFO ROW =====
        String info = "";
        // The author part is left out when null, leaving just the download count.
        if (mod.getAuthor() != null) info += mod.getAuthor() + " | ";
        info += mod.getFormattedDownloads() + " downloads";
        context.method_25300(this.field_22793, info, centerX, 26, COLOR_TEXT_SECONDARY);
        
        // Modrinth badge
        String badge = "Modrinth";
        int badgeWidth = this.field_22793.method_1727(badge);
        context.method_25294(centerX - badgeWidth / 2 - 4, 38, centerX + badgeWidth / 2 + 4, 50, COLOR_ACCENT_DIM);
        context.method_25300(this.field_22793, badge, centerX, 40, COLOR_ACCENT);
        
        // "INSTALLED" badge - green side bar
        if (InstalledModsManager.getInstance().isInstalled(mod.getProjectId())) {
            // Install state is checked every frame, so the badge appears or disappears as soon as
            // InstalledModsManager changes.
            String installedBadge = "INSTALLED";
            int installedWidth = this.field_22793.method_1727(installedBadge);
            int badgeX = this.field_22789 - installedWidth - 10;
            context.method_25294(badgeX - 6, 28, this.field_22789 - 4, 42, 0x66009900);
            context.method_25294(badgeX - 6, 28, badgeX - 3, 42, COLOR_INSTALLED);
            context.method_25303(this.field_22793, installedBadge, badgeX, 32, COLOR_INSTALLED);
        }
        
        // ===== DESCRIPTION BOX =====
        context.method_25303(this.field_22793, "Description:", listLeft, descTop - 10, COLOR_TEXT_SECONDARY);
        
        context.method_25294(listLeft - 1, descTop - 1, listRight + 1, descBottom + 1, 0xFF333333);
        context.method_25294(listLeft, descTop, listRight, descBottom, 0x66000000);
        
        // Description drawing is bracketed by method_44379, with the box inset 4 px sideways and 2
        // px vertically, and method_44380 afterward. Scrolling is an offset subtracted from the
        // start y.
        context.method_44379(listLeft + 4, descTop + 2, listRight - 4, descBottom - 2);
        
        String desc = mod.getDescription();
        if (desc != null && !desc.isEmpty()) {
            // Text wraps at the box width minus 16. method_25401 uses the same width to compute
            // the scroll limit, so the two must change together.
            List<String> lines = wrapText(desc, listRight - listLeft - 16);
            int y = descTop + 6 - (int)descScrollAmount;
            for (String line : lines) {
                // Lines more than 10 px outside the box are skipped. Each line advances 11 px,
                // matching the 11 used in the scroll limit.
                if (y >= descTop - 10 && y <= descBottom + 10) {
                    context.method_25303(this.field_22793, line, listLeft + 8, y, 0xDDDDDD);
                }
                y += 11;
            }
        } else {
            context.method_25303(this.field_22793, "No description available", listLeft + 8, descTop + 6, COLOR_TEXT_MUTED);
        }
        
        context.method_44380();
        
        // ===== VERSION LIST =====
        context.method_25303(this.field_22793, "Versions:", listLeft, versionTop - 10, COLOR_TEXT_SECONDARY);
        
        // Outer border
        context.method_25294(listLeft - 2, versionTop - 2, listRight + 2, versionBottom + 2, 0xFF333333);
        context.method_25294(listLeft - 1, versionTop - 1, listRight + 1, versionBottom + 1, 0xFF222222);
        context.method_25294(listLeft, versionTop, listRight, versionBottom, COLOR_BG);
        
        // Accent gradient fading down from the top edge
        for (int i = 0; i < 6; i++) {
            // Alpha falls from 60 on the top row to 10 on the sixth and is shifted into the top
            // byte over the accent's RGB.
            int alpha = (6 - i) * 10;
            context.method_25294(listLeft, versionTop + i, listRight, versionTop + i + 1, (alpha << 24) | 0x1BD96A);
        }
        
        if (isLoading) {
            // The dot count cycles 0, 1, 2, 3 and changes every 500 ms. Example: 1700 ms gives
            // time 3 and three dots.
            long time = System.currentTimeMillis() / 500;
            String dots = ".".repeat((int)(time % 4));
            context.method_25294(centerX - 60, versionTop + 15, centerX + 60, versionTop + 35, 0xAA000000);
            context.method_25300(this.field_22793, "Loading" + dots, centerX, versionTop + 20, 0xFFFFAA);
        } else if (versions.isEmpty()) {
            // An empty list after loading means the fetch failed or returned nothing, and the box
            // shows whichever message loadVersions set.
            context.method_25294(centerX - 80, versionTop + 15, centerX + 80, versionTop + 40, 0xAA000000);
            context.method_25300(this.field_22793, statusMessage, centerX, versionTop + 22, 0xFFAA00);
        } else {
            context.method_44379(listLeft, versionTop, listRight, versionBottom);
            
            // Row i starts at versionTop + i*32 - scroll. Rows fully outside the list are skipped,
            // and partly visible rows are bounded by the method_44379 call above.
            int y = versionTop - (int)versionScrollAmount;
            
            for (int i = 0; i < versions.size(); i++) {
                ModVersion ver = versions.get(i);
                int entryTop = y + i * VERSION_HEIGHT;
                int entryBottom = entryTop + VERSION_HEIGHT - 2;
                
                if (entryBottom < versionTop || entryTop > versionBottom) continue;
                
                // Selection is compared with equals, so it depends on how ModVersion defines
                // equality.
                boolean isSelected = ver.equals(selectedVersion);
                // Hover uses the row clipped to the list bounds, so a row sticking out of the list
                // can't be hovered from outside it.
                boolean hovered = mouseX >= listLeft && mouseX < listRight && 
                                 mouseY >= Math.max(entryTop, versionTop) && mouseY < Math.min(entryBottom, versionBottom);
                
                // The selected tint beats hover, and hover beats the plain background.
                int bgColor = isSelected ? COLOR_ENTRY_SELECTED : (hovered ? COLOR_ENTRY_HOVER : COLOR_ENTRY_BG);
                context.method_25294(listLeft + 2, entryTop, listRight - 2, entryBottom, bgColor);
                
                if (isSelected) {
                    // Single accent left bar
                    context.method_25294(listLeft + 2, entryTop, listLeft + 6, entryBottom, COLOR_ACCENT);
                }
                
                String verText = isSelected ? "> " + ver.getVersionNumber() : ver.getVersionNumber();
                context.method_25303(this.field_22793, verText, listLeft + 10, entryTop + 5, isSelected ? COLOR_ACCENT : 0xFFFFFF);
                
                // A missing type is shown as release. Any type other than beta or alpha gets the
                // green colors.
                String type = ver.getVersionType() != null ? ver.getVersionType() : "release";
                int typeColor = switch (type) {
                    case "beta" -> 0xFFAA00;
                    case "alpha" -> 0xFF5555;
                    default -> 0x55FF55;
                };
                int typeBgColor = switch (type) {
                    case "beta" -> 0x44FFAA00;
                    case "alpha" -> 0x44FF5555;
                    default -> 0x4455FF55;
                };
                
                // Version type badge
                String typeText = "[" + type.toUpperCase() + "]";
                int typeWidth = this.field_22793.method_1727(typeText);
                context.method_25294(listRight - typeWidth - 12, entryTop + 2, listRight - 6, entryTop + 14, typeBgColor);
                context.method_25303(this.field_22793, typeText, listRight - typeWidth - 8, entryTop + 4, typeColor);
                
                // The meta line joins the file size and the first game version with " | " and
                // drops whichever is missing. With neither, it is empty.
                String meta = "";
                if (ver.getPrimaryFile() != null) {
                    meta = ver.getPrimaryFile().getFormattedSize();
                }
                if (ver.getGameVersions() != null && !ver.getGameVersions().isEmpty()) {
                    meta += (meta.isEmpty() ? "" : " | ") + "MC " + ver.getGameVersions().get(0);
                }
                context.method_25303(this.field_22793, meta, listLeft + 10, entryTop + 18, COLOR_TEXT_SECONDARY);
            }
            
            context.method_44380();
            
            // Scrollbar
            int maxScroll = getVersionMaxScroll();
            if (maxScroll > 0) {
                int scrollbarHeight = versionBottom - versionTop;
                // Thumb length is view/content of the track, with a floor of 20 px. Example:
                // 47/320 of 47 is about 6, so 20 is used. Its top moves over the track minus the
                // thumb in proportion to scroll/maxScroll, so it touches the bottom at full
                // scroll.
                int thumbHeight = Math.max(20, (int)((float)(versionBottom - versionTop) / (versions.size() * VERSION_HEIGHT) * scrollbarHeight));
                int thumbTop = versionTop + (int)((versionScrollAmount / maxScroll) * (scrollbarHeight - thumbHeight));
                
                context.method_25294(listRight + 4, versionTop + 2, listRight + 10, versionBottom - 2, 0x44000000);
                context.method_25294(listRight + 5, versionTop + 3, listRight + 9, versionBottom - 3, 0x55333333);
                context.method_25294(listRight + 4, thumbTop, listRight + 10, thumbTop + thumbHeight, COLOR_ACCENT);
                context.method_25294(listRight + 5, thumbTop + 1, listRight + 9, thumbTop + thumbHeight - 1, 0xDD55FF88);
            }
        }
        
        // Dependencies info
        if (selectedVersion != null && selectedVersion.getDependencies() != null) {
            // Only dependencies whose isRequired() is true are counted, and the notice is hidden
            // when the count is zero.
            long deps = selectedVersion.getDependencies().stream().filter(d -> d.isRequired()).count();
            if (deps > 0) {
                String depText = deps + " dependencies will be auto-installed";
                int depWidth = this.field_22793.method_1727(depText) + 20;
                context.method_25294(centerX - depWidth / 2, this.field_22790 - 60, centerX + depWidth / 2, this.field_22790 - 48, 0x66FFAA00);
                context.method_25300(this.field_22793, depText, centerX, this.field_22790 - 57, 0xFFAA00);
            }
        }
        
        // Status bar
        int statusWidth = Math.max(180, this.field_22793.method_1727(statusMessage) + 30);
        context.method_25294(centerX - statusWidth / 2, this.field_22790 - 46, centerX + statusWidth / 2, this.field_22790 - 32, 0x88000000);
        context.method_25300(this.field_22793, statusMessage, centerX, this.field_22790 - 42, 0xAAAAAA);
    }
    
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        renderTransparencyAwareBackground(context);
    }
    
    private void renderTransparencyAwareBackground(class_332 context) {
        // Chooses the background by whether field_22787 and its field_1687 are both non-null.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            // In world - translucent gradient over the game view
            context.method_25296(0, 0, this.field_22789, this.field_22790, 0xC0101010, 0xD0101010);
        } else {
            // In menu - solid dark background
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101010);
        }
    }
    
    /**
     * Greedy word wrap on single spaces: words are added while the measured line fits maxWidth. A
     * single word wider than maxWidth stays whole on its own line, and empty input gives no lines.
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
        
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines;
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only clicks inside the list rectangle are checked here. All other clicks, and clicks
        // that hit no row, fall through to the superclass.
        if (mouseX >= listLeft && mouseX < listRight && mouseY >= versionTop && mouseY < versionBottom) {
            int y = versionTop - (int)versionScrollAmount;
            if (versions != null) {
                for (int i = 0; i < versions.size(); i++) {
                    int entryTop = y + i * VERSION_HEIGHT;
                    int entryBottom = entryTop + VERSION_HEIGHT - 2;
                    
                    // Uses the same row geometry as drawing, so the 2 px gap below each row
                    // doesn't select. A row must also overlap the visible list, so hidden rows
                    // can't be picked.
                    if (mouseY >= entryTop && mouseY < entryBottom && entryTop < versionBottom && entryBottom > versionTop) {
                        selectedVersion = versions.get(i);
                        statusMessage = "Selected: " + selectedVersion.getVersionNumber();
                        return true;
                    }
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // A wheel turn over the description is always reported as handled, even with a null
        // description, so it never reaches the version list.
        if (mouseX >= listLeft && mouseX < listRight && mouseY >= descTop && mouseY < descBottom) {
            String desc = mod.getDescription();
            if (desc != null) {
                List<String> lines = wrapText(desc, listRight - listLeft - 16);
                // Example: 8 wrapped lines give 88 px against a 52 px view (60 - 8), so scrolling
                // is bounded at 36. Each wheel unit moves 10 px, and a positive verticalAmount
                // lowers the offset. The text is re-wrapped on every event.
                int contentHeight = lines.size() * 11;
                int viewHeight = descBottom - descTop - 8;
                int maxScroll = Math.max(0, contentHeight - viewHeight);
                descScrollAmount = class_3532.method_15350(descScrollAmount - verticalAmount * 10, 0, maxScroll);
            }
            return true;
        }
        
        // This area reaches 10 px past listRight to cover the scrollbar drawn there. Each unit
        // moves 15 px, bounded by getVersionMaxScroll.
        if (mouseX >= listLeft && mouseX < listRight + 10 && mouseY >= versionTop && mouseY < versionBottom) {
            versionScrollAmount = class_3532.method_15350(versionScrollAmount - verticalAmount * 15, 0, getVersionMaxScroll());
            return true;
        }
        
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 256 closes through method_25419 and is reported as handled. Other keys fall
        // through.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void method_25419() {
        // Closing shows parentScreen again. The Back button and key 256 both end up here.
        class_310.method_1551().method_1507(parentScreen);
    }
}
