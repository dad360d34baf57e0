/*
 * Downloads images by URL on a four-thread pool and turns each into a registered texture on the
 * client thread, caching the resulting class_2960 by URL. loadImage hands back a future, and
 * concurrent callers for the same URL get the same future through pendingLoads. getCached and
 * isCached only read textureCache and never start work. clearCache passes each cached class_2960
 * to method_4615 and then empties the cache.
 */
package com.pelrelor.util;

import com.pelrelor.DownloadableMod;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class ImageLoader {
    private static ImageLoader instance;
    
    private final ExecutorService executor;
    private final Map<String, class_2960> textureCache = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<class_2960>> pendingLoads = new ConcurrentHashMap<>();
    
    /**
     * Only the second stage of loadImage touches this, and that stage runs on the class_310
     * executor, so the increments happen on that one thread.
     */
    private int textureIdCounter = 0;
    
    private ImageLoader() {
        this.executor = Executors.newFixedThreadPool(4);
    }
    
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }
    
    /**
     * Completes with null for a null or empty URL or any failure. It completes at once with the
     * cached class_2960 if this URL was registered before, returns the in-flight future if one
     * exists, and otherwise starts a two-stage load.
     */
    public CompletableFuture<class_2960> loadImage(String url) {
        if (url == null || url.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        
        class_2960 cached = textureCache.get(url);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        
        CompletableFuture<class_2960> pending = pendingLoads.get(url);
        if (pending != null) {
            return pending;
        }
        
        // Download off-thread, then register the texture on the client thread
        CompletableFuture<class_2960> future = CompletableFuture.supplyAsync(() -> {
            try {
                return downloadImage(url);
            } catch (Exception e) {
                DownloadableMod.LOGGER.warn("Failed to load image from {}: {}", url, e.getMessage());
                return null;
            }
        }, executor).thenApplyAsync(image -> {
            if (image == null) return null;
            
            try {
                class_1043 texture = new class_1043(image);
                class_2960 location = class_2960.method_60655("downloadable", 
                        "dynamic/image_" + (textureIdCounter++));
                class_310.method_1551().method_1531().method_4616(location, texture);
                textureCache.put(url, location);
                return location;
            } catch (Exception e) {
                DownloadableMod.LOGGER.warn("Failed to register texture: {}", e.getMessage());
                return null;
            }
        }, class_310.method_1551());
        
        // The put comes before thenRun is attached so that a future that has already finished
        // still has its entry removed afterwards, not left behind.
        pendingLoads.put(url, future);
        // Both stages catch their exceptions and yield null, so the entry is also removed after a
        // failed load, and the next loadImage call for that URL tries again.
        future.thenRun(() -> pendingLoads.remove(url));
        
        return future;
    }
    
    public class_2960 getCached(String url) {
        return textureCache.get(url);
    }
    
    public boolean isCached(String url) {
        return textureCache.containsKey(url);
    }
    
    /**
     * Reads the response body straight into a class_1011 with method_4309. An HTTP error status
     * makes getInputStream throw, which loadImage logs and turns into null.
     */
    private class_1011 downloadImage(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("User-Agent", "ModMarketplace/1.0.0");
        
        try (InputStream is = conn.getInputStream()) {
            return class_1011.method_4309(is);
        } finally {
            conn.disconnect();
        }
    }
    
    /**
     * Runs method_4615 on the calling thread. Loads still in flight aren't cancelled and may add
     * new cache entries afterwards.
     */
    public void clearCache() {
        for (class_2960 location : textureCache.values()) {
            class_310.method_1551().method_1531().method_4615(location);
        }
        textureCache.clear();
    }
    
    /**
     * Stops the pool taking new downloads first, then releases every cached texture through
     * clearCache.
     */
    public void shutdown() {
        executor.shutdown();
        clearCache();
    }
}
