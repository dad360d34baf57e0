/*
 * Keeps the registry of mods installed into the game's mods folder, saved as pretty-printed JSON
 * in mods/downloadable/data.json. It also keeps three pieces of session state: the last installed
 * mod, a pending server address that expires after five minutes, and a running flag that shows
 * whether the previous session reached markCleanShutdown. loadInstalledMods fills memory from the
 * file. Most methods that change state then rewrite the whole file through saveInstalledMods.
 * markPending and clearPending only touch pendingInstalls, which is never saved. State lives in a
 * plain HashMap and HashSet.
 */
package com.pelrelor.util;

import com.pelrelor.DownloadableMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InstalledModsManager {
    private static InstalledModsManager instance;
    
    private final Path modsFolder;
    private final Path dataFolder;
    private final Path dataFile;
    /**
     * Keyed by project id, so there is at most one entry per project, and registering the same id
     * again replaces the old entry.
     */
    private final Map<String, InstalledMod> installedMods;
    /**
     * Project ids with an install in progress. They aren't written to data.json, so they are lost
     * on restart, and registerMod or clearPending removes them.
     */
    private final Set<String> pendingInstalls;
    private final Gson gson;
    
    private String lastInstalledModId;
    private String lastInstalledModName;
    private long lastInstalledTimestamp;
    /**
     * Holds the "running" flag as read by loadInstalledMods, not the current session's state.
     */
    private boolean wasRunning = false;
    
    private String pendingServerAddress;
    private int pendingServerPort;
    /**
     * Set by savePendingServer and checked against the current time in getPendingServerAddress.
     */
    private long pendingServerTimestamp;
    
    private InstalledModsManager() {
        // Relative to the working directory, so the registry sits at
        // <user.dir>/mods/downloadable/data.json.
        this.modsFolder = Paths.get(System.getProperty("user.dir"), "mods");
        this.dataFolder = modsFolder.resolve("downloadable");
        this.dataFile = dataFolder.resolve("data.json");
        this.installedMods = new HashMap<>();
        this.pendingInstalls = new HashSet<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        
        try {
            Files.createDirectories(dataFolder);
            DownloadableMod.LOGGER.info("Downloadable data folder ready: {}", dataFolder);
        } catch (IOException e) {
            DownloadableMod.LOGGER.error("Failed to create data folder: {}", e.getMessage());
        }
    }
    
    public static InstalledModsManager getInstance() {
        if (instance == null) {
            instance = new InstalledModsManager();
        }
        return instance;
    }
    
    public Path getModsFolder() {
        return modsFolder;
    }
    
    /**
     * Until this runs, the registry is empty and the other fields hold their defaults. It clears
     * the map first, so calling it again reloads from disk and doesn't merge. A missing file
     * leaves everything empty.
     */
    public void loadInstalledMods() {
        installedMods.clear();
        
        if (!Files.exists(dataFile)) {
            return;
        }
        
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray modsArray = root.getAsJsonArray("installed_mods");
            
            if (modsArray != null) {
                for (JsonElement element : modsArray) {
                    InstalledMod mod = gson.fromJson(element, InstalledMod.class);
                    if (mod != null && mod.getProjectId() != null) {
                        // Skip entries whose jar was removed from the mods folder
                        Path modPath = modsFolder.resolve(mod.getFileName());
                        if (Files.exists(modPath)) {
                            installedMods.put(mod.getProjectId(), mod);
                        }
                    }
                }
            }
            
            // True only when the file still holds "running": true, which every save writes and
            // only markCleanShutdown resets. A file last written by a save therefore reports an
            // unclean previous session.
            wasRunning = root.has("running") && root.get("running").getAsBoolean();
            
            if (root.has("last_install")) {
                JsonObject lastInstall = root.getAsJsonObject("last_install");
                lastInstalledModId = lastInstall.has("mod_id") ? lastInstall.get("mod_id").getAsString() : null;
                lastInstalledModName = lastInstall.has("mod_name") ? lastInstall.get("mod_name").getAsString() : null;
                // Missing keys fall back to null or 0 rather than failing the whole load.
                lastInstalledTimestamp = lastInstall.has("timestamp") ? lastInstall.get("timestamp").getAsLong() : 0;
            }
            
            if (root.has("pending_server")) {
                JsonObject pending = root.getAsJsonObject("pending_server");
                pendingServerAddress = pending.has("address") ? pending.get("address").getAsString() : null;
                // A pending server saved without a port falls back to 25565.
                pendingServerPort = pending.has("port") ? pending.get("port").getAsInt() : 25565;
                pendingServerTimestamp = pending.has("timestamp") ? pending.get("timestamp").getAsLong() : 0;
            }
            
            DownloadableMod.LOGGER.info("Loaded {} installed mods from registry", installedMods.size());
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error loading installed mods: {}", e.getMessage());
        }
    }
    
    /**
     * Builds a new JSON root from memory each time and overwrites the whole file, so sections
     * whose fields are null (last_install, pending_server) disappear from disk. Errors are only
     * logged.
     */
    public void saveInstalledMods() {
        try {
            Files.createDirectories(dataFolder);
            
            JsonObject root = new JsonObject();
            JsonArray modsArray = new JsonArray();
            
            for (InstalledMod mod : installedMods.values()) {
                modsArray.add(gson.toJsonTree(mod));
            }
            
            root.add("installed_mods", modsArray);
            root.addProperty("last_updated", System.currentTimeMillis());
            // Each save marks the session as running, so a crash after any save leaves true on
            // disk for the next wasRunning check.
            root.addProperty("running", true);
            
            if (lastInstalledModId != null) {
                JsonObject lastInstall = new JsonObject();
                lastInstall.addProperty("mod_id", lastInstalledModId);
                lastInstall.addProperty("mod_name", lastInstalledModName);
                lastInstall.addProperty("timestamp", lastInstalledTimestamp);
                root.add("last_install", lastInstall);
            }
            
            if (pendingServerAddress != null) {
                JsonObject pending = new JsonObject();
                pending.addProperty("address", pendingServerAddress);
                pending.addProperty("port", pendingServerPort);
                pending.addProperty("timestamp", pendingServerTimestamp);
                root.add("pending_server", pending);
            }
            
            try (Writer writer = Files.newBufferedWriter(dataFile)) {
                gson.toJson(root, writer);
            }
            
            DownloadableMod.LOGGER.debug("Saved {} installed mods to registry", installedMods.size());
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error saving installed mods: {}", e.getMessage());
        }
    }
    
    public boolean isInstalled(String projectId) {
        return installedMods.containsKey(projectId);
    }
    
    public boolean isPendingInstall(String projectId) {
        return pendingInstalls.contains(projectId);
    }
    
    public void markPending(String projectId) {
        pendingInstalls.add(projectId);
    }
    
    public void clearPending(String projectId) {
        pendingInstalls.remove(projectId);
    }
    
    /**
     * Replaces any earlier entry for the same project, clears its pending mark, and persists at
     * once.
     */
    public void registerMod(InstalledMod mod) {
        installedMods.put(mod.getProjectId(), mod);
        pendingInstalls.remove(mod.getProjectId());
        saveInstalledMods();
    }
    
    /**
     * Does nothing for an unknown id. Otherwise it removes the entry and deletes its jar, and it
     * saves the registry even when the deletion fails, so the entry is gone either way.
     */
    public void unregisterMod(String projectId) {
        InstalledMod mod = installedMods.remove(projectId);
        if (mod != null) {
            try {
                Path modPath = modsFolder.resolve(mod.getFileName()).normalize();
                // A file name with ".." is rejected. For example, "../x.jar" normalizes to a path
                // beside the mods folder, not inside it.
                if (!modPath.startsWith(modsFolder.normalize())) {
                    throw new IOException("Mod file is outside the mods folder: " + mod.getFileName());
                }
                Files.deleteIfExists(modPath);
                DownloadableMod.LOGGER.info("Deleted mod file: {}", mod.getFileName());
            } catch (IOException e) {
                DownloadableMod.LOGGER.error("Failed to delete mod file: {}", e.getMessage());
            }
            saveInstalledMods();
        }
    }
    
    public InstalledMod getInstalledMod(String projectId) {
        return installedMods.get(projectId);
    }
    
    public Collection<InstalledMod> getAllInstalledMods() {
        // Read-only view of the live map values, so it reflects later registrations and removals.
        return Collections.unmodifiableCollection(installedMods.values());
    }
    
    public int getInstalledCount() {
        return installedMods.size();
    }
    
    public boolean wasRunning() {
        return wasRunning;
    }
    
    /**
     * Stamps the current time and persists at once.
     */
    public void recordLastInstall(String modId, String modName) {
        this.lastInstalledModId = modId;
        this.lastInstalledModName = modName;
        this.lastInstalledTimestamp = System.currentTimeMillis();
        saveInstalledMods();
    }
    
    public String getLastInstalledModId() {
        return lastInstalledModId;
    }
    
    public String getLastInstalledModName() {
        return lastInstalledModName;
    }
    
    public void clearLastInstall() {
        this.lastInstalledModId = null;
        this.lastInstalledModName = null;
        this.lastInstalledTimestamp = 0;
        saveInstalledMods();
    }
    
    /**
     * Edits only the "running" field of the file as it is on disk and leaves the rest of the
     * content alone. Nothing is written when no file exists yet, and errors are only logged.
     */
    public void markCleanShutdown() {
        try {
            if (Files.exists(dataFile)) {
                String content = Files.readString(dataFile);
                JsonObject root = JsonParser.parseString(content).getAsJsonObject();
                root.addProperty("running", false);
                Files.writeString(dataFile, gson.toJson(root));
            }
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error marking clean shutdown: {}", e.getMessage());
        }
    }
    
    /**
     * Persists at once, so the address outlives a restart as long as the restart happens within
     * the expiry window.
     */
    public void savePendingServer(String address, int port) {
        this.pendingServerAddress = address;
        this.pendingServerPort = port;
        this.pendingServerTimestamp = System.currentTimeMillis();
        saveInstalledMods();
    }
    
    public String getPendingServerAddress() {
        // A pending server expires after five minutes
        if (pendingServerAddress != null && System.currentTimeMillis() - pendingServerTimestamp > 300000) {
            // Expiry goes through clearPendingServer, so reading the address can rewrite
            // data.json.
            clearPendingServer();
            return null;
        }
        return pendingServerAddress;
    }
    
    /**
     * Doesn't check expiry. Call getPendingServerAddress first, because after expiry or clearing
     * this returns 0.
     */
    public int getPendingServerPort() {
        return pendingServerPort;
    }
    
    /**
     * Goes through getPendingServerAddress, so it also applies the expiry and may save the cleared
     * state.
     */
    public boolean hasPendingServer() {
        return getPendingServerAddress() != null;
    }
    
    public void clearPendingServer() {
        this.pendingServerAddress = null;
        this.pendingServerPort = 0;
        this.pendingServerTimestamp = 0;
        saveInstalledMods();
    }
    
    /**
     * Gson converts each field to and from a JSON key of the same name, using the no-argument
     * constructor when loading. installedAt is set to the construction time, and on load it is
     * taken from the file.
     */
    public static class InstalledMod {
        private String projectId;
        private String versionId;
        private String title;
        private String versionNumber;
        /**
         * Resolved against the mods folder both for the existence check in loadInstalledMods and
         * for deletion in unregisterMod.
         */
        private String fileName;
        private long installedAt;
        private String iconUrl;
        
        public InstalledMod() {}
        
        public InstalledMod(String projectId, String versionId, String title, 
                          String versionNumber, String fileName, String iconUrl) {
            this.projectId = projectId;
            this.versionId = versionId;
            this.title = title;
            this.versionNumber = versionNumber;
            this.fileName = fileName;
            this.iconUrl = iconUrl;
            this.installedAt = System.currentTimeMillis();
        }
        
        public String getProjectId() { return projectId; }
        public void setProjectId(String projectId) { this.projectId = projectId; }
        
        public String getVersionId() { return versionId; }
        public void setVersionId(String versionId) { this.versionId = versionId; }
        
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        
        public String getVersionNumber() { return versionNumber; }
        public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }
        
        public String getFileName() { return fileName; }
        public void setFileName(String fileName) { this.fileName = fileName; }
        
        public long getInstalledAt() { return installedAt; }
        public void setInstalledAt(long installedAt) { this.installedAt = installedAt; }
        
        public String getIconUrl() { return iconUrl; }
        public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    }
}
