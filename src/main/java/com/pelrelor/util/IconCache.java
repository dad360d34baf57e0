/*
 * Fetches per-project icons in the background, shrinks them to 64×64 PNG files in a disk cache,
 * and registers each with the client through method_4616, handing back a class_2960. getIcon is
 * meant to be polled. The first call for a project starts startIconDownload on a four-thread pool
 * and returns null, and later calls return null until loadedIcons holds the result. The pool task
 * reuses a cached PNG if there is one, or else fetches and resizes it with downloadIcon. It then
 * reads the file in loadIconTexture, which queues registration on the client thread. The caller,
 * the pool threads and the client thread all touch loadedIcons and pendingDownloads, so both are
 * concurrent maps.
 */
package com.pelrelor.util;

import com.pelrelor.DownloadableMod;
import com.pelrelor.model.ModInfo;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class IconCache {
    private static IconCache instance;
    
    private final Path cacheDir;
    private final Map<String, class_2960> loadedIcons = new ConcurrentHashMap<>();
    /**
     * A project id sits here from the start of its download until its completion callback runs, so
     * getIcon can tell an icon in flight from one never requested.
     */
    private final Map<String, CompletableFuture<class_2960>> pendingDownloads = new ConcurrentHashMap<>();
    private final ExecutorService executor;
    
    private static final String USER_AGENT = "ModMarketplace/1.0.0";
    private static final int ICON_SIZE = 64;
    private static final class_2960 DEFAULT_ICON = class_2960.method_60655("downloadable", "textures/gui/default_icon.png");
    
    private int textureIdCounter = 0;
    
    private IconCache() {
        // Resolves to <user.dir>/downloadable_cache/icons, where each icon is stored as
        // <projectId>.png.
        this.cacheDir = Paths.get(System.getProperty("user.dir"), "downloadable_cache", "icons");
        this.executor = Executors.newFixedThreadPool(4);
        
        // A failure here is only logged, and each later icon whose file can't be written simply
        // ends as a failed load.
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            DownloadableMod.LOGGER.error("Failed to create icon cache directory: {}", e.getMessage());
        }
    }
    
    /**
     * Created lazily on first use, which is also when the cache directory and the thread pool come
     * into being.
     */
    public static IconCache getInstance() {
        if (instance == null) {
            instance = new IconCache();
        }
        return instance;
    }
    
    /**
     * Returns null for a missing or empty URL, for an icon still loading, and for a failed load,
     * so callers must cope with null on every frame. For example, the first call for "abc" returns
     * null and starts a download, and once the callback has stored the result, later calls return
     * its class_2960.
     */
    public class_2960 getIcon(String projectId, String iconUrl) {
        if (iconUrl == null || iconUrl.isEmpty()) {
            return null;
        }
        
        if (loadedIcons.containsKey(projectId)) {
            return loadedIcons.get(projectId);
        }
        
        if (pendingDownloads.containsKey(projectId)) {
            CompletableFuture<class_2960> future = pendingDownloads.get(projectId);
            // Covers the short gap between the future finishing and the thenAccept callback
            // removing it from pendingDownloads.
            if (future.isDone()) {
                try {
                    return future.get();
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }
        
        // A failed load leaves no entry in either map once its callback has run, so the next call
        // for that project starts a fresh attempt.
        startIconDownload(projectId, iconUrl);
        return null;
    }
    
    private void startIconDownload(String projectId, String iconUrl) {
        CompletableFuture<class_2960> future = CompletableFuture.supplyAsync(() -> {
            try {
                // Normalizing both paths keeps ids with ".." from escaping the cache. For example,
                // "../x" resolves to downloadable_cache/x.png, which doesn't start with the icons
                // folder and is rejected.
                Path cachedFile = cacheDir.resolve(projectId + ".png").normalize();
                if (!cachedFile.startsWith(cacheDir.normalize())) {
                    throw new IOException("Invalid project id: " + projectId);
                }
                
                // An existing file is reused without checking the URL, so a changed icon URL takes
                // effect only after clearCache deletes the file.
                if (!Files.exists(cachedFile)) {
                    downloadIcon(iconUrl, cachedFile);
                }
                
                return loadIconTexture(projectId, cachedFile);
            } catch (Exception e) {
                DownloadableMod.LOGGER.debug("Failed to load icon for {}: {}", projectId, e.getMessage());
                return null;
            }
        }, executor);
        
        // The put must come before thenAccept is attached. If the future were already done, the
        // callback would run at once, and a later put would leave a stale entry that blocks
        // retries.
        pendingDownloads.put(projectId, future);
        
        // Runs for success and failure alike, so the pending entry is always dropped once the
        // future completes normally.
        future.thenAccept(identifier -> {
            if (identifier != null) {
                loadedIcons.put(projectId, identifier);
            }
            pendingDownloads.remove(projectId);
        });
    }
    
    /**
     * Fetches the image at urlString, scales it to ICON_SIZE square, and writes it as PNG to
     * targetPath. Any non-200 status that isn't a handled redirect throws an IOException.
     */
    private void downloadIcon(String urlString, Path targetPath) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            
            int responseCode = connection.getResponseCode();
            
            // Follow redirects manually (e.g. across protocols, which HttpURLConnection won't do)
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
                responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                // Each hop opens a new connection and writes to the same target path.
                downloadIcon(newUrl, targetPath);
                return;
            }
            
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error: " + responseCode);
            }
            
            try (InputStream in = connection.getInputStream()) {
                // ImageIO.read yields null when no reader recognizes the data. In that case
                // nothing is written, so the later file read in loadIconTexture fails and the icon
                // resolves to null.
                BufferedImage originalImage = ImageIO.read(in);
                
                if (originalImage != null) {
                    BufferedImage resized = resizeImage(originalImage, ICON_SIZE, ICON_SIZE);
                    ImageIO.write(resized, "PNG", targetPath.toFile());
                }
            }
        } finally {
            connection.disconnect();
        }
    }
    
    /**
     * Stretches to exactly width×height with bilinear filtering and doesn't keep the aspect ratio,
     * so a 128×32 image fills the whole 64×64 output.
     */
    private BufferedImage resizeImage(BufferedImage original, int width, int height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(original, 0, 0, width, height, null);
        g.dispose();
        return resized;
    }
    
    /**
     * Decodes the cached PNG with method_4309 and builds the class_2960 straight away.
     * Registration is only queued on the client thread through mc.execute, so the returned value
     * can exist before method_4616 has run. Any exception is logged and gives null.
     */
    private class_2960 loadIconTexture(String projectId, Path filePath) {
        try {
            try (InputStream is = Files.newInputStream(filePath)) {
                class_1011 image = class_1011.method_4309(is);
                
                // Every character outside ASCII letters and digits becomes an underscore, so
                // "My-Mod.2" gives "downloadable_icon_My_Mod_2".
                String textureName = "downloadable_icon_" + projectId.replaceAll("[^a-zA-Z0-9]", "_");
                class_2960 location = class_2960.method_60655("downloadable", textureName);
                
                // Texture registration must happen on the client thread
                class_310 mc = class_310.method_1551();
                mc.execute(() -> {
                    class_1043 texture = new class_1043(image);
                    mc.method_1531().method_4616(location, texture);
                    loadedIcons.put(projectId, location);
                });
                
                return location;
            }
        } catch (Exception e) {
            DownloadableMod.LOGGER.debug("Failed to load texture for {}: {}", projectId, e.getMessage());
            return null;
        }
    }
    
    public boolean isIconLoaded(String projectId) {
        return loadedIcons.containsKey(projectId);
    }
    
    /**
     * True only between the start of a download and the completion callback that removes it.
     */
    public boolean isIconLoading(String projectId) {
        return pendingDownloads.containsKey(projectId);
    }
    
    /**
     * Empties loadedIcons and deletes the cached files, so the next getIcon call for a project
     * downloads again. pendingDownloads and the textures already registered are left as they are,
     * and delete failures are ignored per file.
     */
    public void clearCache() {
        loadedIcons.clear();
        try (var paths = Files.walk(cacheDir)) {
            paths.filter(Files::isRegularFile)
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException ignored) {}
                    });
        } catch (IOException ignored) {}
    }
    
    /**
     * Starts loads for mods that have a URL and no loaded icon. Empty URLs and downloads already
     * in flight are handled inside getIcon.
     */
    public void preloadIcons(List<ModInfo> mods) {
        for (ModInfo mod : mods) {
            if (mod.getIconUrl() != null && !loadedIcons.containsKey(mod.getProjectId())) {
                getIcon(mod.getProjectId(), mod.getIconUrl());
            }
        }
    }
    
    /**
     * Stops the pool from taking new tasks, while tasks already submitted still run to completion.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
