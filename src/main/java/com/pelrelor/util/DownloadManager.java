package com.pelrelor.util;

import com.pelrelor.DownloadableMod;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Singleton download manager that tracks and displays download progress.
 * Shows a progress bar in the bottom-left corner of the screen.
 */
public class DownloadManager {
    private static DownloadManager instance;
    
    // Active downloads - thread-safe map by download ID
    private final Map<String, DownloadTask> activeDownloads = new ConcurrentHashMap<>();
    private final List<DownloadTask> completedDownloads = new CopyOnWriteArrayList<>();
    
    // Bar dimensions and colors
    private static final int BAR_HEIGHT = 14;
    private static final int BAR_COLOR_BG = 0xDD111111;
    private static final int BAR_COLOR_PROGRESS = 0xFF1BD96A;
    private static final int BAR_COLOR_ERROR = 0xFFFF5555;
    private static final int BAR_COLOR_COMPLETE = 0xFF55FF55;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    
    // Timing
    private static final long COMPLETE_DISPLAY_TIME = 3000; // Show completed for 3 seconds
    
    private DownloadManager() {}
    
    /**
     * Lazy singleton without locking; concurrent first calls could create two managers.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }
    
    /**
     * Starts tracking a new download.
     */
    public DownloadTask startDownload(String id, String name) {
        DownloadTask task = new DownloadTask(id, name);
        // Reusing an id replaces the earlier task, which then never shows as completed.
        activeDownloads.put(id, task);
        DownloadableMod.LOGGER.info("Download started: {}", name);
        return task;
    }
    
    /**
     * Updates download progress (0.0 to 1.0).
     */
    public void updateProgress(String id, double progress) {
        DownloadTask task = activeDownloads.get(id);
        if (task != null) {
            task.progress = progress;
            // Progress is expected in 0.0..1.0; 0.456 shows "Downloading... 45%" because the cast
            // truncates.
            task.status = "Downloading... " + (int)(progress * 100) + "%";
        }
    }
    
    /**
     * Updates status message.
     */
    public void updateStatus(String id, String status) {
        DownloadTask task = activeDownloads.get(id);
        if (task != null) {
            task.status = status;
        }
    }
    
    /**
     * Marks download as complete or failed.
     */
    public void completeDownload(String id, boolean success, String message) {
        // Removing first makes a second completion for the same id a no-op.
        DownloadTask task = activeDownloads.remove(id);
        if (task != null) {
            // Progress is forced to 1.0 so a failed download still draws as a full bar.
            task.progress = 1.0;
            task.completed = true;
            task.success = success;
            task.status = message;
            task.completedTime = System.currentTimeMillis();
            completedDownloads.add(task);
            
            DownloadableMod.LOGGER.info("Download completed: {} - {}", task.name, message);
        }
    }
    
    /**
     * Checks if any downloads are active.
     */
    public boolean hasActiveDownloads() {
        return !activeDownloads.isEmpty();
    }
    
    /**
     * Gets active download count.
     */
    public int getActiveCount() {
        return activeDownloads.size();
    }
    
    /**
     * Renders the download progress bars in the bottom-left corner.
     */
    public void renderDownloadIndicator(class_332 graphics, int screenWidth, int screenHeight) {
        long now = System.currentTimeMillis();
        
        // Clean up old completed downloads
        completedDownloads.removeIf(task -> now - task.completedTime > COMPLETE_DISPLAY_TIME);
        
        if (activeDownloads.isEmpty() && completedDownloads.isEmpty()) {
            return; // Nothing to show
        }
        
        class_327 font = class_310.method_1551().field_1772;
        // Bars stack upward from 12 px above the bottom, each taking 14 px plus a 2 px gap.
        int y = screenHeight - 12; // Start from bottom
        
        // Render completed downloads first (above active ones)
        for (DownloadTask task : completedDownloads) {
            // y is lowered before drawing, so the first bar's top is at screenHeight - 28.
            y -= BAR_HEIGHT + 2;
            renderDownloadBar(graphics, font, screenWidth, y, task, true);
        }
        
        // Render active downloads
        for (DownloadTask task : activeDownloads.values()) {
            y -= BAR_HEIGHT + 2;
            renderDownloadBar(graphics, font, screenWidth, y, task, false);
        }
    }
    
    /**
     * Renders using the window's scaled height as screen height.
     */
    public void renderDownloadIndicator(class_332 graphics, int screenWidth) {
        // Passes the window's scaled height, matching the GUI coordinates used for drawing.
        renderDownloadIndicator(graphics, screenWidth, class_310.method_1551().method_22683().method_4502());
    }
    
    private void renderDownloadBar(class_332 graphics, class_327 font, int screenWidth, int y, DownloadTask task, boolean isCompleted) {
        int barWidth = 180;
        int barX = 10;
        
        // Background
        graphics.method_25294(barX, y, barX + barWidth, y + BAR_HEIGHT, BAR_COLOR_BG);
        
        if (!isCompleted) {
            // Progress fill
            int progressWidth = (int)(barWidth * task.progress);
            graphics.method_25294(barX, y, barX + progressWidth, y + BAR_HEIGHT, BAR_COLOR_PROGRESS);
        } else {
            // Completed - full bar with color
            int color = task.success ? BAR_COLOR_COMPLETE : BAR_COLOR_ERROR;
            graphics.method_25294(barX, y, barX + barWidth, y + BAR_HEIGHT, color);
        }
        
        // Border
        graphics.method_25294(barX, y, barX + barWidth, y + 1, 0xFF333333);
        graphics.method_25294(barX, y + BAR_HEIGHT - 1, barX + barWidth, y + BAR_HEIGHT, 0xFF333333);
        
        // Icon and text
        String icon = isCompleted ? (task.success ? "✓" : "✗") : "↓";
        graphics.method_25303(font, icon, barX + 3, y + 3, TEXT_COLOR);
        
        // Name (truncate if too long)
        String name = task.name;
        // 180 / 2 - 20 gives names at most 70 px, leaving the right half for the status.
        int maxNameWidth = barWidth / 2 - 20;
        if (font.method_1727(name) > maxNameWidth) {
            // Trims one character at a time until the name plus "..." fits, keeping at least 3
            // characters.
            while (font.method_1727(name + "...") > maxNameWidth && name.length() > 3) {
                name = name.substring(0, name.length() - 1);
            }
            name = name + "...";
        }
        graphics.method_25303(font, name, barX + 14, y + 3, TEXT_COLOR);
        
        // Status or percentage (right side)
        String status = task.status;
        int statusWidth = font.method_1727(status);
        // Status text wider than 80 px is cut to 75 px and "..." is added.
        if (statusWidth > barWidth / 2 - 10) {
            status = font.method_27523(status, barWidth / 2 - 15) + "...";
            statusWidth = font.method_1727(status);
        }
        // Right-aligned with a 4 px margin; this colour has no alpha byte, unlike the other
        // constants.
        graphics.method_25303(font, status, barX + barWidth - statusWidth - 4, y + 3, 0xCCCCCC);
    }
    
    /**
     * Holds state for a single download.
     */
    public static class DownloadTask {
        public final String id;
        public final String name;
        public double progress = 0.0;
        public String status = "Starting...";
        public boolean completed = false;
        public boolean success = false;
        public long completedTime = 0;
        
        public DownloadTask(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
