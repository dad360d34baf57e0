/*
 * Shows one CurseForge project and lets the user install, uninstall or open its page. Init fixes
 * the layout bounds and adds the three buttons; render reads those bounds each frame to draw the
 * header, a clipped scrolling description, file details, per-type instructions and the status
 * line. Installed state is asked from InstalledModsManager on every use rather than cached, so the
 * label and badge follow changes. Install and uninstall results come back asynchronously and are
 * applied through the client's execute queue before they touch statusMessage, isInstalling or the
 * button label.
 */
package com.pelrelor.screen;

import com.pelrelor.api.CurseForgeAPI;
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
 * CurseForge version of the mod detail screen
 * Features a dark theme with gradient accents
 */
public class CurseForgeDetailScreen extends class_437 {

    /**
     * Screen put back by method_25419, which both the Back button and key 256 reach.
     */
    private final class_437 parentScreen;
    private final CurseForgeAPI.CurseForgeProject project;
    /**
     * Text of the bottom status bar; init, progress callbacks, install results and openBrowser
     * each overwrite it.
     */
    private String statusMessage = "";
    /**
     * Blocks a second handleInstall while an install or uninstall is running; it is set before the
     * call starts and cleared only inside the scheduled result task.
     */
    private boolean isInstalling = false;
    private class_4185 installButton;
    private class_4185 browserButton;

    // Description scrolling
    private double descScrollAmount = 0;
    /**
     * Bounds of the description box, set in init and shared by render's clipping and the scroll
     * hit test in method_25401.
     */
    private int descTop;
    private int descBottom;

    // File info section
    private int fileTop;
    /**
     * Tied to the screen height minus 55, so the file box grows with the window while fileTop
     * stays fixed.
     */
    private int fileBottom;

    // Colors for CurseForge theme - orange/gold accent
    private static final int COLOR_ACCENT = 0xFFF16436; // CurseForge orange
    /**
     * Same RGB as COLOR_ACCENT with alpha 0x88, used as the fill behind the CurseForge badge.
     */
    private static final int COLOR_ACCENT_DIM = 0x88F16436; // Semi-transparent
    private static final int COLOR_INSTALLED = 0xFF55FF55; // Bright green
    private static final int COLOR_BG = 0xEE111111; // Very dark
    /**
     * These text colours carry no alpha byte and are only passed to the text draw calls.
     */
    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFF;
    private static final int COLOR_TEXT_SECONDARY = 0xAAAAAA;
    private static final int COLOR_TEXT_MUTED = 0x777777;

    /**
     * Horizontal bounds shared by the description box, the file box, text wrapping and the scroll
     * hit test.
     */
    private int listLeft;
    private int listRight;

    public CurseForgeDetailScreen(class_437 parentScreen, CurseForgeAPI.CurseForgeProject project) {
        super(class_2561.method_43470(project.getTitle()));
        this.parentScreen = parentScreen;
        this.project = project;
    }

    /**
     * Layout is recomputed on every init, so a resize re-centres the boxes; width 500 gives
     * listWidth min(480, 340) = 340, listLeft 80, listRight 420, while width 300 gives listWidth
     * 280, listLeft 10, listRight 290.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = field_22789 / 2;

        // Layout - use most of the screen
        int listWidth = Math.min(field_22789 - 20, 340);
        listLeft = (field_22789 - listWidth) / 2;
        listRight = listLeft + listWidth;

        descTop = 58;
        descBottom = 118;

        fileTop = 138;
        fileBottom = field_22790 - 55;

        // Back button
        method_37063(class_4185.method_46430(
                class_2561.method_43470("< Back"),
                button -> method_25419())
                .method_46434(5, 5, 50, 20)
                .method_46431());

        // Open in browser button (for manual download if needed)
        browserButton = class_4185.method_46430(
                class_2561.method_43470("Open Page"),
                button -> openBrowser())
                .method_46434(field_22789 - 75, 5, 70, 20)
                .method_46431();
        // Kept in a field as well as added, although nothing else in this class reads it.
        method_37063(browserButton);

        // Install button
        boolean installed = InstalledModsManager.getInstance().isInstalled(project.getProjectId());
        // Label follows the installed state at init time; updateInstallButton recomputes it after
        // each result.
        String installText = getInstallButtonText(installed);

        installButton = class_4185.method_46430(
                class_2561.method_43470(installText),
                button -> handleInstall())
                .method_46434(centerX - 60, field_22790 - 28, 120, 20)
                .method_46431();
        method_37063(installButton);

        // Initial status
        if (project.hasDirectDownload()) {
            // Initial message only; handleInstall and openBrowser replace it later.
            statusMessage = "Ready to install";
        } else {
            statusMessage = "No direct download - use Open Page";
        }
    }

    /**
     * Installed is checked first, so an installed project shows "Uninstall" even without a direct
     * download; otherwise no direct download gives "Not Available", and only then does the project
     * type pick the label.
     */
    private String getInstallButtonText(boolean installed) {
        if (installed)
            return "Uninstall";
        if (!project.hasDirectDownload())
            return "Not Available";

        return switch (project.type) {
            case MOD -> "Install Mod";
            case RESOURCE_PACK -> "Install";
            case SHADER -> "Install";
            case DATA_PACK -> "Download";
            default -> "Install";
        };
    }

    /**
     * Uninstall or install is chosen by the installed state at click time, not by the label
     * currently shown.
     */
    private void handleInstall() {
        if (isInstalling)
            return;

        boolean installed = InstalledModsManager.getInstance().isInstalled(project.getProjectId());

        if (installed) {
            isInstalling = true;
            statusMessage = "Uninstalling...";

            ModInstaller.getInstance().uninstallMod(project.getProjectId())
                    .thenAccept(result -> {
                        // The future may complete off the client thread, so field and button
                        // updates are queued through execute.
                        class_310.method_1551().execute(() -> {
                            isInstalling = false;
                            statusMessage = result.getMessage();
                            updateInstallButton();
                            if (result.isSuccess()) {
                                // Called after a successful uninstall as well as after an install,
                                // so ModBrowserScreen is told about both kinds of change.
                                ModBrowserScreen.markModInstalled();
                            }
                        });
                    });
        } else {
            // Can't install without direct download
            if (!project.hasDirectDownload()) {
                // Returns before isInstalling is set, so nothing stays locked and the button can
                // be pressed again.
                statusMessage = "No direct download - use Open Page button";
                return;
            }

            isInstalling = true;
            statusMessage = "Installing...";

            ModInstaller.getInstance().installFromCurseForge(project, progress -> {
                class_310.method_1551().execute(() -> {
                    // Progress is scaled to a percentage and truncated, so 0.456 shows "45%".
                    int pct = (int) (progress * 100);
                    statusMessage = "Downloading... " + pct + "%";
                });
            })
                    .thenAccept(result -> {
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
     * Re-queries the manager rather than flipping the label, so the text matches the actual result
     * even after a failed operation.
     */
    private void updateInstallButton() {
        boolean installed = InstalledModsManager.getInstance().isInstalled(project.getProjectId());
        installButton.method_25355(class_2561.method_43470(getInstallButtonText(installed)));
    }

    /**
     * A malformed URL or a failure to open both end in the same "Failed to open browser" message.
     */
    private void openBrowser() {
        try {
            class_156.method_668().method_673(new URI(project.getUrl()));
            statusMessage = "Opening CurseForge in browser...";
        } catch (Exception e) {
            statusMessage = "Failed to open browser";
        }
    }

    /**
     * Drawing runs top to bottom using the fields set in init; statusMessage is drawn last, along
     * the bottom edge.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        int centerX = field_22789 / 2;

        // === HEADER SECTION ===
        // Title with background highlight
        String titleText = project.getTitle();

        // Truncate if too long
        int maxTitleWidth = field_22789 - 180;
        // Characters are dropped one at a time until the title plus "..." fits or five characters
        // remain; at width 400 the limit is 220 px, and a very narrow screen can still overflow.
        if (field_22793.method_1727(titleText) > maxTitleWidth) {
            while (field_22793.method_1727(titleText + "...") > maxTitleWidth && titleText.length() > 5) {
                titleText = titleText.substring(0, titleText.length() - 1);
            }
            titleText = titleText + "...";
        }

        int titleWidth = field_22793.method_1727(titleText);
        int titleX = centerX - titleWidth / 2;

        // The bar is clamped between x 60 and width minus 80, clear of the Back button (x 5 to 55)
        // and Open Page (from width minus 75); it is skipped when the clamps leave no width.
        int titleBarLeft = Math.max(60, titleX - 10);
        int titleBarRight = Math.min(field_22789 - 80, titleX + titleWidth + 10);
        if (titleBarRight > titleBarLeft) {
            // Title background bar
            graphics.method_25294(titleBarLeft, 6, titleBarRight, 22, 0x99000000);

            // Accent edges beside title
            graphics.method_25294(titleBarLeft, 6, titleBarLeft + 3, 22, COLOR_ACCENT);
            graphics.method_25294(titleBarRight - 3, 6, titleBarRight, 22, COLOR_ACCENT);
        }

        // The dark copy one pixel right and down is drawn first so the white title sits on top as
        // a shadow.
        graphics.method_25303(field_22793, titleText, titleX + 1, 10, 0x333333); // Shadow
        graphics.method_25303(field_22793, titleText, titleX, 9, COLOR_TEXT_PRIMARY);

        // Author and downloads
        String info = project.getAuthor() + " | " + project.getFormattedDownloads() + " downloads";
        graphics.method_25300(field_22793, info, centerX, 26, COLOR_TEXT_SECONDARY);

        // Source badge - CurseForge branded
        String badge = "CurseForge";
        int badgeWidth = field_22793.method_1727(badge);
        graphics.method_25294(centerX - badgeWidth / 2 - 4, 38, centerX + badgeWidth / 2 + 4, 50, COLOR_ACCENT_DIM);
        graphics.method_25300(field_22793, badge, centerX, 40, COLOR_ACCENT);

        // Installed badge
        if (InstalledModsManager.getInstance().isInstalled(project.getProjectId())) {
            String installedBadge = "INSTALLED";
            int installedWidth = field_22793.method_1727(installedBadge);
            int badgeX = field_22789 - installedWidth - 10;
            graphics.method_25294(badgeX - 6, 28, field_22789 - 4, 42, 0x66009900);
            graphics.method_25294(badgeX - 6, 28, badgeX - 3, 42, COLOR_INSTALLED);
            graphics.method_25303(field_22793, installedBadge, badgeX, 32, COLOR_INSTALLED);
        }

        // === DESCRIPTION SECTION ===
        graphics.method_25303(field_22793, "Description:", listLeft, descTop - 10, COLOR_TEXT_SECONDARY);

        // Description box with border
        graphics.method_25294(listLeft - 1, descTop - 1, listRight + 1, descBottom + 1, 0xFF333333);
        graphics.method_25294(listLeft, descTop, listRight, descBottom, 0x66000000);

        // Clipping is set to the inset box so scrolled lines are cut at its edges; it must stay
        // paired with the disable call below, or later drawing stays clipped.
        graphics.method_44379(listLeft + 4, descTop + 2, listRight - 4, descBottom - 2);

        String desc = project.getDescription();
        if (desc != null && !desc.isEmpty()) {
            List<String> lines = wrapText(desc, listRight - listLeft - 16);
            // Lines start 6 px into the box, shifted up by the scroll amount; the 11 px line step
            // must match contentHeight in method_25401.
            int y = descTop + 6 - (int) descScrollAmount;
            for (String line : lines) {
                if (y >= descTop - 10 && y <= descBottom + 10) {
                    graphics.method_25303(field_22793, line, listLeft + 8, y, 0xDDDDDD);
                }
                y += 11;
            }
        } else {
            graphics.method_25303(field_22793, "No description available", listLeft + 8, descTop + 6, COLOR_TEXT_MUTED);
        }

        graphics.method_44380();

        // === FILE INFO SECTION ===
        graphics.method_25303(field_22793, "File Info:", listLeft, fileTop - 10, COLOR_TEXT_SECONDARY);

        // File info box with border
        graphics.method_25294(listLeft - 2, fileTop - 2, listRight + 2, fileBottom + 2, 0xFF333333);
        graphics.method_25294(listLeft - 1, fileTop - 1, listRight + 1, fileBottom + 1, 0xFF222222);

        // Box background and header gradient
        graphics.method_25294(listLeft, fileTop, listRight, fileBottom, COLOR_BG);
        // Six one-pixel rows fade the accent downward: alpha (6 - i) * 10 runs 60, 50 … 10 and is
        // shifted into the top byte over the accent RGB.
        for (int i = 0; i < 6; i++) {
            int alpha = (6 - i) * 10;
            graphics.method_25294(listLeft, fileTop + i, listRight, fileTop + i + 1, (alpha << 24) | 0x00F16436);
        }

        // File details
        int infoY = fileTop + 15;

        String typeLabel = "Type:";
        String typeValue = getTypeName();
        graphics.method_25303(field_22793, typeLabel, listLeft + 10, infoY, COLOR_TEXT_SECONDARY);
        graphics.method_25303(field_22793, typeValue, listLeft + 60, infoY, COLOR_TEXT_PRIMARY);
        infoY += 20;

        // Filename
        if (project.fileName != null && !project.fileName.isEmpty()) {
            String fileLabel = "File:";
            String fileValue = project.fileName;
            // Names wider than the box minus 70 px are cut to the box minus 80 px, leaving room
            // for the appended "...".
            if (field_22793.method_1727(fileValue) > (listRight - listLeft - 70)) {
                fileValue = field_22793.method_27523(fileValue, listRight - listLeft - 80) + "...";
            }
            graphics.method_25303(field_22793, fileLabel, listLeft + 10, infoY, COLOR_TEXT_SECONDARY);
            graphics.method_25303(field_22793, fileValue, listLeft + 60, infoY, COLOR_TEXT_PRIMARY);
            infoY += 20;
        }

        // Download status
        String statusLabel = "Status:";
        String statusValue = project.hasDirectDownload() ? "Direct download available" : "Browser download only";
        int statusColor = project.hasDirectDownload() ? 0x55FF55 : 0xFFAA00;
        graphics.method_25303(field_22793, statusLabel, listLeft + 10, infoY, COLOR_TEXT_SECONDARY);
        graphics.method_25303(field_22793, statusValue, listLeft + 60, infoY, statusColor);
        // The larger 30 px step separates the instructions from the detail rows above.
        infoY += 30;

        // Installation instructions
        graphics.method_25303(field_22793, "Instructions:", listLeft + 10, infoY, COLOR_TEXT_SECONDARY);
        infoY += 15;

        String instruction1;
        String instruction2;

        // MOD has no case here, so it falls to default with the restart instruction.
        switch (project.type) {
            case RESOURCE_PACK -> {
                instruction1 = "1. Click Install to download";
                instruction2 = "2. Enable in Options > Resource Packs";
            }
            case SHADER -> {
                instruction1 = "1. Click Install to download";
                instruction2 = "2. Enable in shader settings (requires Iris/Optifine)";
            }
            case DATA_PACK -> {
                instruction1 = "1. Click Download to save file";
                instruction2 = "2. Copy to world/datapacks folder";
            }
            default -> {
                instruction1 = "1. Click Install to download";
                instruction2 = "2. Restart the game to apply";
            }
        }

        graphics.method_25303(field_22793, instruction1, listLeft + 15, infoY, COLOR_TEXT_MUTED);
        infoY += 12;
        graphics.method_25303(field_22793, instruction2, listLeft + 15, infoY, COLOR_TEXT_MUTED);

        // === STATUS MESSAGE at bottom ===
        int statusWidth = Math.max(180, field_22793.method_1727(statusMessage) + 30);
        graphics.method_25294(centerX - statusWidth / 2, field_22790 - 46,
                centerX + statusWidth / 2, field_22790 - 32, 0x88000000);
        graphics.method_25300(field_22793, statusMessage, centerX, field_22790 - 42, COLOR_TEXT_SECONDARY);
    }

    private String getTypeName() {
        return switch (project.type) {
            case MOD -> "Mod";
            case RESOURCE_PACK -> "Resource Pack";
            case SHADER -> "Shader";
            case DATA_PACK -> "Data Pack";
            default -> "Content";
        };
    }

    /**
     * Greedy word wrap on single spaces: a word joins the current line while the combined width
     * fits, and a single word wider than maxWidth stays whole on its own line. Empty text gives an
     * empty list, because the lone empty word never makes the line non-empty.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            if (currentLine.length() == 0) {
                currentLine.append(word);
            } else if (field_22793.method_1727(currentLine + " " + word) <= maxWidth) {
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
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparencyAwareBackground(graphics);
    }

    /**
     * Over a loaded world the background is a translucent gradient so the world shows through;
     * otherwise it is opaque.
     */
    private void renderTransparencyAwareBackground(class_332 graphics) {
        if (field_22787 != null && field_22787.field_1687 != null) {
            // Gradient background when a world is loaded
            graphics.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
        } else {
            graphics.method_25294(0, 0, field_22789, field_22790, 0xFF101010);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The hit area reaches 10 px past listRight. For 12 wrapped lines, contentHeight is 132
        // and viewHeight is 118 - 58 - 8 = 52, so the scroll is clamped to 0..80, moving 10 px per
        // wheel unit, with positive amounts scrolling up.
        if (mouseX >= listLeft && mouseX < listRight + 10) {
            if (mouseY >= descTop && mouseY < descBottom) {
                String desc = project.getDescription();
                if (desc != null) {
                    List<String> lines = wrapText(desc, listRight - listLeft - 16);
                    int contentHeight = lines.size() * 11;
                    int viewHeight = descBottom - descTop - 8;
                    int maxScroll = Math.max(0, contentHeight - viewHeight);
                    descScrollAmount = class_3532.method_15350(
                            descScrollAmount - verticalAmount * 10, 0, maxScroll);
                }
                // The event is consumed inside the box even when there is no description, so it
                // never reaches the parent handler.
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Closing always returns to the saved parent screen instead of the default close behaviour.
     */
    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parentScreen);
    }
}
