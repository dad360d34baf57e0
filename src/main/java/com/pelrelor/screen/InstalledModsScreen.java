/*
 * Shows a scrollable list of the mods that InstalledModsManager reports and lets the player remove
 * each one. Each entry has its own remove button. method_25426 lays out the list area and the Back
 * button and loads the list. The render path and the click path each compute entry and button
 * positions from listTop, scrollAmount and ENTRY_HEIGHT on their own, so the two must stay in
 * step. A removal runs asynchronously through ModInstaller; its result is applied back on the
 * client's executor, where it updates statusMessage and reloads the list. Leaving the screen
 * restores parentScreen.
 */
package com.pelrelor.screen;

import com.pelrelor.util.InstalledModsManager;
import com.pelrelor.util.ModInstaller;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * A screen to manage installed mods.
 */
public class InstalledModsScreen extends class_437 {
    
    /**
     * Screen shown again by method_25419 when this one is closed, either through the Back button
     * or otherwise.
     */
    private final class_437 parentScreen;
    /**
     * Snapshot copied from the manager on each load, so the render and click code read a stable
     * list between reloads.
     */
    private List<InstalledModsManager.InstalledMod> installedMods = new ArrayList<>();
    private String statusMessage = "";
    
    // Layout
    private int listLeft, listRight, listTop, listBottom;
    /**
     * Pixels scrolled down from the top of the list; it is kept across re-layouts and re-clamped
     * whenever the list reloads.
     */
    private double scrollAmount = 0;
    /**
     * Each entry takes 40 pixels, but only 36 of them are painted, which leaves a 4 pixel gap
     * between entries.
     */
    private static final int ENTRY_HEIGHT = 40;
    
    // Colors
    private static final int COLOR_ACCENT = 0xFF55FF55;
    private static final int COLOR_BG = 0xDD111111;
    private static final int COLOR_ENTRY_BG = 0x40000000;
    private static final int COLOR_ENTRY_HOVER = 0x66FFFFFF;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TEXT_SECONDARY = 0xAAAAAA;
    
    public InstalledModsScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Installed Mods"));
        this.parentScreen = parentScreen;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        
        // List area
        int listWidth = Math.min(this.field_22789 - 40, 360);
        // Centres a list at most 360 pixels wide; with field_22789 at 300, listWidth is min(260,
        // 360) = 260 and listLeft is 20.
        this.listLeft = (this.field_22789 - listWidth) / 2;
        this.listRight = this.listLeft + listWidth;
        this.listTop = 40;
        // Leaves 45 pixels at the bottom for the status bar and for the Back button, which is
        // placed 30 pixels above the bottom edge.
        this.listBottom = this.field_22790 - 45;
        
        // Back button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> this.method_25419())
            .method_46434(centerX - 50, this.field_22790 - 30, 100, 20)
            .method_46431());
        
        // Load installed mods
        loadInstalledMods();
    }
    
    private void loadInstalledMods() {
        InstalledModsManager manager = InstalledModsManager.getInstance();
        // Reloading here means every re-layout, such as a resize, also picks up changes made
        // elsewhere.
        installedMods = new ArrayList<>(manager.getAllInstalledMods());
        statusMessage = installedMods.size() + " mod" + (installedMods.size() != 1 ? "s" : "") + " installed";
        // Removing mods can shrink the maximum, so scrollAmount is bounded again by 0 and the new
        // getMaxScroll() so the list does not end above its bottom edge.
        scrollAmount = class_3532.method_15350(scrollAmount, 0.0, getMaxScroll());
    }
    
    /**
     * Returns how far the content overflows the view, or 0 if it fits; 10 mods give 400 pixels,
     * and with a 155-pixel view the maximum is 245.
     */
    private int getMaxScroll() {
        int contentHeight = installedMods.size() * ENTRY_HEIGHT;
        int viewHeight = listBottom - listTop;
        return Math.max(0, contentHeight - viewHeight);
    }
    
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // When both field_22787 and its field_1687 are present, a translucent dark gradient covers
        // the whole screen; otherwise drawing falls back to method_57735.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            context.method_25296(0, 0, this.field_22789, this.field_22790, 0xC0101010, 0xD0101010);
        } else {
            this.method_57735(context);
        }
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The parent paints the background and then the widgets, including the Back button, so
        // everything after it draws on top.
        super.method_25394(context, mouseX, mouseY, delta);
        
        int centerX = this.field_22789 / 2;
        
        // Title
        String title = this.field_22785.getString();
        int titleWidth = this.field_22793.method_1727(title);
        int titleX = centerX - titleWidth / 2;
        
        // Dark plate behind the title, padded 10 pixels on each side, with a 3-pixel green bar at
        // each edge.
        context.method_25294(titleX - 10, 8, titleX + titleWidth + 10, 26, 0x99000000);
        context.method_25294(titleX - 10, 8, titleX - 7, 26, COLOR_ACCENT);
        context.method_25294(titleX + titleWidth + 7, 8, titleX + titleWidth + 10, 26, COLOR_ACCENT);
        context.method_25303(this.field_22793, title, titleX, 12, 0xFFFFFF);
        
        // Draw list container with gradient header
        context.method_25294(listLeft - 2, listTop - 2, listRight + 2, listBottom + 2, 0xFF333333);
        context.method_25294(listLeft, listTop, listRight, listBottom, COLOR_BG);
        
        // Header accent
        for (int i = 0; i < 6; i++) {
            // Alpha fades from 0x48 on the first row to 0x0C on the sixth, which gives a soft
            // green strip under the list's top border.
            int alpha = (0x0C * (6 - i));
            context.method_25294(listLeft, listTop + i, listRight, listTop + i + 1, (alpha << 24) | 0x55FF55);
        }
        
        // Render mod list
        if (installedMods.isEmpty()) {
            context.method_25300(this.field_22793, "No mods installed yet", centerX, listTop + 40, 0xFFAA00);
            context.method_25300(this.field_22793, "Browse and install mods from the browser", centerX, listTop + 55, COLOR_TEXT_SECONDARY);
        } else {
            // The entries are clipped to the list rectangle, and the clip is removed right after,
            // so partly scrolled entries don't draw over the frame or the status bar.
            context.method_44379(listLeft, listTop, listRight, listBottom);
            renderModList(context, mouseX, mouseY);
            context.method_44380();
            
            // Scrollbar
            int maxScroll = getMaxScroll();
            if (maxScroll > 0) {
                int scrollbarHeight = listBottom - listTop;
                // The thumb is sized by the visible fraction of the content, with a minimum of 30
                // pixels. With a 155-pixel view and 400 pixels of content, it is 155/400*155 ≈ 60
                // pixels tall.
                int thumbHeight = Math.max(30, (int)((float)(listBottom - listTop) / (installedMods.size() * ENTRY_HEIGHT) * scrollbarHeight));
                // Places the thumb in proportion to scrollAmount/maxScroll. At the full scroll of
                // 245, thumbTop is listTop + (155 - 60) = listTop + 95.
                int thumbTop = listTop + (int)((scrollAmount / maxScroll) * (scrollbarHeight - thumbHeight));
                
                context.method_25294(listRight + 4, listTop, listRight + 10, listBottom, 0x44000000);
                context.method_25294(listRight + 5, thumbTop, listRight + 9, thumbTop + thumbHeight, COLOR_ACCENT);
            }
        }
        
        // Status bar
        int statusWidth = this.field_22793.method_1727(statusMessage) + 20;
        context.method_25294(centerX - statusWidth / 2, listBottom + 5, centerX + statusWidth / 2, listBottom + 20, 0x88000000);
        context.method_25300(this.field_22793, statusMessage, centerX, listBottom + 8, COLOR_TEXT_SECONDARY);
    }
    
    private void renderModList(class_332 context, int mouseX, int mouseY) {
        // Every entry is shifted up by the scroll offset. Entries that lie entirely outside the
        // list are skipped, and the clip set by the caller trims the rest.
        int y = listTop - (int) scrollAmount;
        
        for (int i = 0; i < installedMods.size(); i++) {
            InstalledModsManager.InstalledMod mod = installedMods.get(i);
            int entryTop = y + i * ENTRY_HEIGHT;
            int entryBottom = entryTop + ENTRY_HEIGHT - 4;
            
            // Skip if not visible
            if (entryBottom < listTop || entryTop > listBottom) continue;
            
            // Entry background
            boolean hovered = mouseX >= listLeft && mouseX < listRight 
                && mouseY >= Math.max(entryTop, listTop) && mouseY < Math.min(entryBottom, listBottom);
            // The hover test is limited to the visible part of the entry, so a half-hidden entry
            // does not react to the pointer outside the list.
            int bgColor = hovered ? COLOR_ENTRY_HOVER : COLOR_ENTRY_BG;
            
            context.method_25294(listLeft + 2, entryTop, listRight - 2, entryBottom, bgColor);
            
            // Left accent bar
            context.method_25294(listLeft + 2, entryTop, listLeft + 5, entryBottom, COLOR_ACCENT);
            
            // Installed checkmark
            context.method_25303(this.field_22793, "✔", listLeft + 10, entryTop + 6, COLOR_ACCENT);
            
            // Mod title
            int titleX = listLeft + 24;
            String title = mod.getTitle();
            // Keeps 80 pixels on the right for the remove button. Overlong titles get 10 pixels
            // less than the limit before the dots are added.
            int maxTitleWidth = listRight - titleX - 80;
            if (this.field_22793.method_1727(title) > maxTitleWidth) {
                title = this.field_22793.method_27523(title, maxTitleWidth - 10) + "...";
            }
            context.method_25303(this.field_22793, title, titleX, entryTop + 6, 
                hovered ? COLOR_TEXT : 0xEEEEEE);
            
            // Version info
            String version = "v" + mod.getVersionNumber();
            context.method_25303(this.field_22793, version, titleX, entryTop + 20, COLOR_TEXT_SECONDARY);
            
            // Uninstall button - always render, highlight on hover
            int btnSize = 22;
            int btnX = listRight - btnSize - 8;
            // Centres the 22-pixel button on row 18 of the entry, so it spans entryTop+7 to
            // entryTop+29 inside the 36-pixel entry.
            int btnY = entryTop + 18 - btnSize / 2;
            boolean btnHovered = hovered && mouseX >= btnX && mouseX <= btnX + btnSize;
            
            // Button background with border
            if (btnHovered) {
                context.method_25294(btnX - 2, btnY - 2, btnX + btnSize + 2, btnY + btnSize + 2, 0x44FF0000);
            }
            context.method_25294(btnX - 1, btnY - 1, btnX + btnSize + 1, btnY + btnSize + 1, 
                btnHovered ? 0xFFFF6666 : 0x88FFFFFF);
            context.method_25294(btnX, btnY, btnX + btnSize, btnY + btnSize, 
                btnHovered ? 0xAAFF4444 : 0x66333333);
            
            // X icon centered
            int iconX = btnX + (btnSize - this.field_22793.method_1727("✖")) / 2;
            int iconY = btnY + (btnSize - 8) / 2;
            context.method_25303(this.field_22793, "✖", iconX, iconY, 
                0xFFFFFF);
        }
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Check uninstall button clicks
        if (mouseX >= listLeft && mouseX < listRight && mouseY >= listTop && mouseY < listBottom) {
            // Uses the same geometry as renderModList. If the entry height or the button position
            // changes in one place, it must change in the other too, or clicks will miss the drawn
            // buttons.
            int y = listTop - (int) scrollAmount;
            for (int i = 0; i < installedMods.size(); i++) {
                InstalledModsManager.InstalledMod mod = installedMods.get(i);
                int entryTop = y + i * ENTRY_HEIGHT;
                int entryBottom = entryTop + ENTRY_HEIGHT - 4;
                
                if (mouseY >= entryTop && mouseY < entryBottom && entryTop < listBottom && entryBottom > listTop) {
                    int btnSize = 22;
                    int btnX = listRight - btnSize - 8;
                    int btnY = entryTop + 18 - btnSize / 2;
                    
                    // A hit starts a removal and consumes the click. Any other click goes to the
                    // superclass, which is how the Back button gets its clicks.
                    if (mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize) {
                        uninstallMod(mod);
                        return true;
                    }
                }
            }
        }
        
        return super.method_25402(mouseX, mouseY, button);
    }
    
    private void uninstallMod(InstalledModsManager.InstalledMod mod) {
        // Shown at once, while the removal runs in the background. It is replaced by the result
        // message when the removal completes.
        statusMessage = "Removing " + mod.getTitle() + "...";
        
        ModInstaller.getInstance().uninstallMod(mod.getProjectId()).thenAccept(result -> {
            // The result is applied through the client's execute, so statusMessage and
            // installedMods change on the thread that renders them rather than on the thread that
            // completes the future.
            class_310.method_1551().execute(() -> {
                statusMessage = result.getMessage();
                // The list is reloaded only on success. A failure leaves it unchanged and shows
                // only the result message.
                if (result.isSuccess()) {
                    // Refresh the list
                    loadInstalledMods();
                    // Notify the browser screen of the change
                    ModBrowserScreen.markModInstalled();
                }
            });
        });
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The scroll region reaches 15 pixels past listRight, so wheel input over the scrollbar
        // drawn at listRight+4 to +10 also scrolls. Each wheel step moves 20 pixels, bounded by 0
        // and getMaxScroll().
        if (mouseX >= listLeft && mouseX < listRight + 15 && mouseY >= listTop && mouseY < listBottom) {
            scrollAmount = class_3532.method_15350(scrollAmount - verticalAmount * 20, 0, getMaxScroll());
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    @Override
    public void method_25419() {
        // Switching back to parentScreen is the only close behaviour.
        class_310.method_1551().method_1507(parentScreen);
    }
}
