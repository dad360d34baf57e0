/*
 * Shows one CurseForge world: a header with title, author and download count, a wrapped and
 * scrollable description, and a selectable, scrollable list of its files. method_25426 sets the
 * panel bounds and buttons and then starts loadFiles, whose result is applied through
 * class_310.method_1551().execute and preselects the first file. downloadSelected uses the file's
 * own URL or asks getDownloadUrl for one, then performDownload hands it to ModInstaller; with no
 * URL at all it falls back to openBrowser. Drawing, clicking and scrolling each recompute row
 * positions from fileTop, fileScrollAmount and FILE_HEIGHT, so they must stay in step, and
 * statusMessage is written by every stage.
 */
package com.pelrelor.screen;

import com.pelrelor.api.CurseForgeAPI;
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
 * Detail screen for a Minecraft world from CurseForge.
 * Shows the description and the downloadable files of the world.
 */
public class WorldDetailScreen extends class_437 {

    // Color palette
    private static final int COLOR_ACCENT = 0xFFF16436;
    /**
     * Same RGB as COLOR_ACCENT with alpha 0x88, used behind the platform badge.
     */
    private static final int COLOR_ACCENT_DIM = 0x88F16436;
    private static final int COLOR_BG = 0xEE111111;
    private static final int COLOR_ENTRY_BG = 0x40000000;
    private static final int COLOR_ENTRY_HOVER = 0x66FFFFFF;
    private static final int COLOR_ENTRY_SELECTED = 0x55F16436;
    /**
     * Text colours are given without an alpha byte, unlike the fill colours above.
     */
    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFF;
    private static final int COLOR_TEXT_SECONDARY = 0xAAAAAA;
    private static final int COLOR_TEXT_MUTED = 0x777777;

    private final class_437 parentScreen;
    /**
     * The source of the title, author, download count, description, page URL and id used across
     * the screen.
     */
    private final CurseForgeAPI.CurseForgeWorld world;

    /**
     * Cleared and refilled in place by loadFiles; list order is display order, and index 0 becomes
     * the default selection.
     */
    private List<CurseForgeAPI.CurseForgeFile> files = new ArrayList<>();
    /**
     * Stays null until files arrive, and also when the list is empty; downloadSelected does
     * nothing while it is null.
     */
    private CurseForgeAPI.CurseForgeFile selectedFile = null;

    /**
     * Starts true so the list shows the loading text until the first loadFiles result is applied.
     */
    private boolean isLoading = true;
    private String statusMessage = "Loading files...";
    /**
     * Blocks a second download until performDownload's completion or the no-URL fallback resets
     * it.
     */
    private boolean isDownloading = false;

    // Description scroll
    private double descScrollAmount = 0;
    /**
     * A fixed 50 px description box from y 66 to 116.
     */
    private int descTop, descBottom;

    // File list scroll
    private double fileScrollAmount = 0;
    /**
     * The file list starts at y 136, below the "Available Files:" label at 124, and ends 60 px
     * above field_22790.
     */
    private int fileTop, fileBottom;
    /**
     * Each file row has 34 px of pitch, of which 32 are filled.
     */
    private static final int FILE_HEIGHT = 34;

    // Horizontal bounds shared by the description and file panels
    private int listLeft, listRight;

    public WorldDetailScreen(class_437 parentScreen, CurseForgeAPI.CurseForgeWorld world) {
        // The world title also becomes the screen title passed to the superclass.
        super(class_2561.method_43470(world.getTitle()));
        this.parentScreen = parentScreen;
        this.world = world;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = this.field_22789 / 2;

        // Panel dimensions
        int panelWidth = Math.min(this.field_22789 - 20, 340);
        // The panel is at most 340 px wide with at least 10 px each side: field_22789 300 gives x
        // 10–290, and 800 gives x 230–570.
        this.listLeft = (this.field_22789 - panelWidth) / 2;
        this.listRight = this.listLeft + panelWidth;
        this.descTop = 66;
        this.descBottom = 116;

        // method_25426 ends by calling loadFiles, so each re-init fetches again and resets the
        // selection to the first file, while both scroll offsets keep their values.
        this.fileTop = 136;
        this.fileBottom = this.field_22790 - 60;

        // Back button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("< Back"),
                btn -> method_25419()
        ).method_46434(5, 5, 50, 20).method_46431());

        // Open in browser
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Open Page"),
                btn -> openBrowser()
        ).method_46434(this.field_22789 - 75, 5, 70, 20).method_46431());

        // Download button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Download Selected"),
                btn -> downloadSelected()
        ).method_46434(centerX - 70, this.field_22790 - 28, 140, 20).method_46431());

        // Load files
        loadFiles();
    }

    private void loadFiles() {
        isLoading = true;
        statusMessage = "Loading available files...";

        // The list is cleared before being refilled, so repeated loads replace the entries rather
        // than appending to them.
        CurseForgeAPI.getInstance().getWorldFiles(world.id).thenAccept(result -> {
            class_310.method_1551().execute(() -> {
                files.clear();
                files.addAll(result);
                isLoading = false;

                if (files.isEmpty()) {
                    statusMessage = "No files available";
                } else {
                    // The first file is preselected, so Download Selected works without a click.
                    selectedFile = files.get(0);
                    statusMessage = "Select a file to download";
                }
            });
        });
    }

    private void downloadSelected() {
        // The guard makes repeat presses, and presses before any file is selected, no-ops.
        if (isDownloading || selectedFile == null) return;

        isDownloading = true;
        statusMessage = "Downloading...";

        String downloadUrl = selectedFile.downloadUrl;
        // Both a null and an empty downloadUrl count as missing and trigger a separate
        // getDownloadUrl lookup.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            CurseForgeAPI.getInstance().getDownloadUrl(world.id, selectedFile.id).thenAccept(url -> {
                if (url != null) {
                    performDownload(url, selectedFile.fileName);
                } else {
                    // With no URL from the lookup, the busy flag is cleared and the world's page
                    // opens instead.
                    class_310.method_1551().execute(() -> {
                        isDownloading = false;
                        statusMessage = "Download not available - opening browser";
                        openBrowser();
                    });
                }
            });
        } else {
            performDownload(downloadUrl, selectedFile.fileName);
        }
    }

    private void performDownload(String url, String fileName) {
        // The file is downloaded under the world title; progress messages and the final result
        // both go through class_310.method_1551().execute, and only the final result clears
        // isDownloading.
        ModInstaller.getInstance().downloadWorldFromUrl(world.getTitle(), url, status -> {
            class_310.method_1551().execute(() -> {
                statusMessage = status;
            });
        }).thenAccept(result -> {
            class_310.method_1551().execute(() -> {
                isDownloading = false;
                statusMessage = result.getMessage();
            });
        });
    }

    private void openBrowser() {
        try {
            // Any exception, whether from parsing the URL string into a URI or from the open call,
            // is reported only through the status line.
            class_156.method_668().method_673(new URI(world.getUrl()));
        } catch (Exception e) {
            statusMessage = "Failed to open browser";
        }
    }

    private int getFileMaxScroll() {
        // Example: with field_22790 400 the view is 136–340 (204 px), so 10 files (340 px) allow
        // 136 px of scroll.
        int contentHeight = files.size() * FILE_HEIGHT;
        int viewHeight = fileBottom - fileTop;
        return Math.max(0, contentHeight - viewHeight);
    }

    // Dark background with gradient
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // A non-null field_22787.field_1687 selects the translucent gradient; otherwise
        // method_57735 draws the background.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            // Gradient overlay for depth
            context.method_25296(0, 0, this.field_22789, this.field_22790, 0xC0101010, 0xD0101010);
        } else {
            this.method_57735(context);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;

        // Title with background
        String title = world.getTitle();
        int maxTitleWidth = this.field_22789 - 180;
        // Characters are removed one at a time until the title plus "..." fits or only 5
        // characters remain, so a very narrow screen can still overflow; with field_22789 400 the
        // limit is 220 px.
        if (this.field_22793.method_1727(title) > maxTitleWidth) {
            while (this.field_22793.method_1727(title + "...") > maxTitleWidth && title.length() > 5) {
                title = title.substring(0, title.length() - 1);
            }
            title = title + "...";
        }

        // Title background bar
        int titleWidth = this.field_22793.method_1727(title);
        int titleX = centerX - titleWidth / 2;
        // The bar is clamped between x 60 and field_22789 − 80, clear of the Back button (x 5–55)
        // and Open Page (from field_22789 − 75), and is skipped if clamping leaves it no width.
        int titleBarLeft = Math.max(60, titleX - 10);
        int titleBarRight = Math.min(this.field_22789 - 80, titleX + titleWidth + 10);
        if (titleBarRight > titleBarLeft) {
            context.method_25294(titleBarLeft, 6, titleBarRight, 22, 0x99000000);
            context.method_25294(titleBarLeft, 6, titleBarLeft + 3, 22, COLOR_ACCENT);
            context.method_25294(titleBarRight - 3, 6, titleBarRight, 22, COLOR_ACCENT);
        }

        // A dark copy offset by 1 px is drawn first and acts as a shadow under the title.
        context.method_51433(this.field_22793, title, titleX + 1, 10, 0x333333, false);
        context.method_51433(this.field_22793, title, titleX, 9, COLOR_TEXT_PRIMARY, false);

        // Author and downloads
        String info = world.getAuthor() + " | " + formatDownloads(world.getDownloads()) + " downloads";
        context.method_25300(this.field_22793, info, centerX, 26, COLOR_TEXT_SECONDARY);

        // Platform badge
        String badge = "CurseForge";
        // The badge box adds 4 px of padding on each side of the text width.
        int badgeWidth = this.field_22793.method_1727(badge);
        context.method_25294(centerX - badgeWidth / 2 - 4, 38, centerX + badgeWidth / 2 + 4, 50, COLOR_ACCENT_DIM);
        context.method_25300(this.field_22793, badge, centerX, 40, COLOR_ACCENT);

        // Description section
        context.method_25303(this.field_22793, "Description:", listLeft, 54, COLOR_TEXT_SECONDARY);

        // A 1 px grey frame is drawn first, then the translucent fill inside it.
        context.method_25294(listLeft - 1, descTop - 1, listRight + 1, descBottom + 1, 0xFF333333);
        context.method_25294(listLeft, descTop, listRight, descBottom, 0x66000000);

        // The region set by method_44379 is inset 4 px sideways and 2 px vertically, and it must
        // stay paired with method_44380 after the description text.
        context.method_44379(listLeft + 4, descTop + 2, listRight - 4, descBottom - 2);

        String desc = world.getDescription();
        if (desc != null && !desc.isEmpty()) {
            // The text is re-wrapped every frame to the panel width minus 16, leaving 8 px
            // margins.
            List<String> lines = wrapText(desc, listRight - listLeft - 16);
            // Lines are 11 px apart, start 6 px below descTop and move up with the scroll; lines
            // outside descTop − 10 to descBottom are skipped.
            int y = descTop + 6 - (int) descScrollAmount;

            for (String line : lines) {
                if (y >= descTop - 10 && y <= descBottom) {
                    context.method_25303(this.field_22793, line, listLeft + 8, y, 0xDDDDDD);
                }
                y += 11;
            }
        } else {
            context.method_25303(this.field_22793, "No description available", listLeft + 8, descTop + 6, COLOR_TEXT_MUTED);
        }

        context.method_44380();

        // Files section
        context.method_25303(this.field_22793, "Available Files:", listLeft, 124, COLOR_TEXT_SECONDARY);

        // Bordered list with header gradient
        context.method_25294(listLeft - 2, fileTop - 2, listRight + 2, fileBottom + 2, 0xFF333333);
        context.method_25294(listLeft - 1, fileTop - 1, listRight + 1, fileBottom + 1, 0xFF222222);
        context.method_25294(listLeft, fileTop, listRight, fileBottom, COLOR_BG);

        // Header gradient
        for (int i = 0; i < 6; i++) {
            // The accent RGB is drawn over six 1 px rows with alpha falling from 60 (i = 0) to 10
            // (i = 5).
            int alpha = (6 - i) * 10;
            context.method_25294(listLeft, fileTop + i, listRight, fileTop + i + 1,
                (alpha << 24) | (COLOR_ACCENT & 0x00FFFFFF));
        }

        if (isLoading) {
            // The dot count cycles from 0 to 3, advancing every 500 ms.
            long time = System.currentTimeMillis() / 500;
            String dots = ".".repeat((int) (time % 4));
            context.method_25294(centerX - 60, fileTop + 15, centerX + 60, fileTop + 35, 0xAA000000);
            context.method_25300(this.field_22793, "Loading" + dots, centerX, fileTop + 20, 0xFFFFAA);
        } else if (files.isEmpty()) {
            context.method_25294(centerX - 70, fileTop + 15, centerX + 70, fileTop + 35, 0xAA000000);
            context.method_25300(this.field_22793, "No files found", centerX, fileTop + 20, 0xFFAA00);
        } else {
            // Rows are drawn inside a region bounded by the list, closed by the method_44380 after
            // the loop.
            context.method_44379(listLeft, fileTop, listRight, fileBottom);

            int y = fileTop - (int) fileScrollAmount;
            for (int i = 0; i < files.size(); i++) {
                CurseForgeAPI.CurseForgeFile file = files.get(i);
                int entryTop = y + i * FILE_HEIGHT;
                int entryBottom = entryTop + FILE_HEIGHT - 2;

                // Rows wholly outside the list are skipped, and partly visible ones are still
                // drawn.
                if (entryBottom < fileTop || entryTop > fileBottom) continue;

                boolean isSelected = file.equals(selectedFile);
                // The hover band is cut to the visible list, so the pointer over a partly scrolled
                // row outside the panel highlights nothing.
                boolean hovered = mouseX >= listLeft && mouseX < listRight &&
                    mouseY >= Math.max(entryTop, fileTop) && mouseY < Math.min(entryBottom, fileBottom);

                // Entry background
                int bgColor = isSelected ? COLOR_ENTRY_SELECTED : (hovered ? COLOR_ENTRY_HOVER : COLOR_ENTRY_BG);
                // Selection outranks hover when picking the row colour.
                context.method_25294(listLeft + 2, entryTop, listRight - 2, entryBottom, bgColor);

                // Selected indicator
                if (isSelected) {
                    context.method_25294(listLeft + 2, entryTop, listLeft + 6, entryBottom, COLOR_ACCENT);
                }

                // File name
                String fileName = (isSelected ? "> " : "") + (file.displayName != null ? file.displayName : file.fileName);
                // The "> " prefix counts toward the width; names wider than the panel minus 90 are
                // cut to the panel minus 100 and given "...".
                if (this.field_22793.method_1727(fileName) > listRight - listLeft - 90) {
                    fileName = this.field_22793.method_27523(fileName, listRight - listLeft - 100) + "...";
                }
                context.method_25303(this.field_22793, fileName, listLeft + 10, entryTop + 5,
                    isSelected ? COLOR_ACCENT : 0xFFFFFF);

                // Game version and size
                String gameVer = file.gameVersion != null ? "MC " + file.gameVersion : "";
                String size = file.getFormattedSize();
                // When gameVersion is null, only the size is shown, with no separator.
                String meta = gameVer + (gameVer.isEmpty() ? "" : " | ") + size;
                context.method_25303(this.field_22793, meta, listLeft + 10, entryTop + 18, COLOR_TEXT_SECONDARY);

                // Download/external indicator
                int btnX = listRight - 24;
                // The badge sits 6 px below the row top, so its 16 px box with a 2 px frame ends
                // at entryTop + 24, inside the 32 px row.
                int btnY = entryTop + 16 - 10;
                // A non-null downloadUrl draws the check badge and a null one the arrow badge,
                // each brighter while the row is hovered.
                if (file.downloadUrl != null) {
                    context.method_25294(btnX - 2, btnY - 2, btnX + 18, btnY + 18, hovered ? 0xFF55FF55 : 0x8855FF55);
                    context.method_25294(btnX, btnY, btnX + 16, btnY + 16, hovered ? 0xAA339933 : 0x66333333);
                    context.method_25303(this.field_22793, "\u2713", btnX + 4, btnY + 4, 0x55FF55);
                } else {
                    context.method_25294(btnX - 2, btnY - 2, btnX + 18, btnY + 18, hovered ? 0xFF6699FF : 0x886699FF);
                    context.method_25294(btnX, btnY, btnX + 16, btnY + 16, hovered ? 0xAA334499 : 0x66333333);
                    context.method_25303(this.field_22793, "\u2197", btnX + 4, btnY + 4, 0x6699FF);
                }
            }

            context.method_44380();

            // Scrollbar
            int maxScroll = getFileMaxScroll();
            if (maxScroll > 0) {
                int scrollbarHeight = fileBottom - fileTop;
                // Example: a 204 px view with 10 files (340 px) gives a thumb of 204/340*204 ≈ 122
                // px, and no thumb is smaller than 20 px.
                int thumbHeight = Math.max(20, (int) ((float) (fileBottom - fileTop) / (files.size() * FILE_HEIGHT) * scrollbarHeight));
                int thumbTop = fileTop + (int) (fileScrollAmount / maxScroll * (scrollbarHeight - thumbHeight));

                // A 6 px track sits 4 px right of the list; the wheel hit area reaches 10 px past
                // listRight to cover it.
                context.method_25294(listRight + 4, fileTop + 2, listRight + 10, fileBottom - 2, 0x44000000);
                context.method_25294(listRight + 5, fileTop + 3, listRight + 9, fileBottom - 3, 0x55333333);

                context.method_25294(listRight + 4, thumbTop, listRight + 10, thumbTop + thumbHeight, COLOR_ACCENT);
                context.method_25294(listRight + 5, thumbTop + 1, listRight + 9, thumbTop + thumbHeight - 1, 0xDDFF8866);
            }
        }

        // Status bar
        int statusWidth = Math.max(180, this.field_22793.method_1727(statusMessage) + 30);
        // The status box is at least 180 px wide, otherwise the text width plus 30.
        context.method_25294(centerX - statusWidth / 2, this.field_22790 - 50, centerX + statusWidth / 2, this.field_22790 - 36, 0x88000000);
        context.method_25300(this.field_22793, statusMessage, centerX, this.field_22790 - 46, COLOR_TEXT_SECONDARY);
    }

    /**
     * Greedy wrap on single spaces: each word joins the current line if the line still fits
     * maxWidth, else it starts a new one, so a word wider than maxWidth sits alone unbroken.
     * Example: with maxWidth 50 and "aa bb cc", where "aa bb" measures 40 and "aa bb cc" 60, the
     * result is "aa bb" and "cc".
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // The first word of each line is always accepted, whatever its width.
            if (currentLine.length() == 0) {
                currentLine.append(word);
            } else if (this.field_22793.method_1727(currentLine + " " + word) <= maxWidth) {
                currentLine.append(" ").append(word);
            } else {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            }
        }

        // The last line is flushed here; empty input yields no lines because the only word is
        // empty.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    private String formatDownloads(int downloads) {
        // Example: 1_234_567 gives "1.2M", 15_300 gives "15.3K" and 999 gives "999"; String.format
        // uses the default locale for the decimal mark.
        if (downloads >= 1_000_000) {
            return String.format("%.1fM", downloads / 1_000_000.0);
        } else if (downloads >= 1_000) {
            return String.format("%.1fK", downloads / 1_000.0);
        }
        return String.valueOf(downloads);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Clicks are hit-tested with the same row geometry as drawing, and only inside the list
        // rectangle.
        if (mouseX >= listLeft && mouseX < listRight && mouseY >= fileTop && mouseY < fileBottom) {
            int y = fileTop - (int) fileScrollAmount;
            for (int i = 0; i < files.size(); i++) {
                int entryTop = y + i * FILE_HEIGHT;
                int entryBottom = entryTop + FILE_HEIGHT - 2;

                // A row counts only when the pointer is in its filled band and the row overlaps
                // the visible list.
                if (mouseY >= entryTop && mouseY < entryBottom && entryTop < fileBottom && entryBottom > fileTop) {
                    selectedFile = files.get(i);
                    statusMessage = "Selected: " + (selectedFile.displayName != null ? selectedFile.displayName : selectedFile.fileName);
                    return true;
                }
            }
        }

        // Clicks that match no row, such as on buttons, go to the superclass.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX >= listLeft && mouseX < listRight && mouseY >= descTop && mouseY < descBottom) {
            String desc = world.getDescription();
            if (desc != null) {
                List<String> lines = wrapText(desc, listRight - listLeft - 16);
                // The scroll limit is the wrapped height minus the 46 px box interior; 8 lines (88
                // px) allow 42 px. The event is consumed even when the description is null.
                int maxScroll = Math.max(0, lines.size() * 11 - (descBottom - descTop - 4));
                descScrollAmount = class_3532.method_15350(descScrollAmount - verticalAmount * 10, 0, maxScroll);
            }
            return true;
        }

        if (mouseX >= listLeft && mouseX < listRight + 10 && mouseY >= fileTop && mouseY < fileBottom) {
            // The file list moves 15 px per wheel unit, against 10 px for the description.
            fileScrollAmount = class_3532.method_15350(fileScrollAmount - verticalAmount * 15, 0, getFileMaxScroll());
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // keyCode 256 closes through method_25419 and consumes the key; all other keys go to the
        // superclass.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Both the Back button and key 256 end here, which gives parentScreen to
        // class_310.method_1551().method_1507.
        class_310.method_1551().method_1507(parentScreen);
    }
}
