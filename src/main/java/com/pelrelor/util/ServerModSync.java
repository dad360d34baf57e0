/*
 * Turns a server's disconnect text into a list of mod IDs, looks each one up on Modrinth and then
 * CurseForge, and installs the matches. isMissingModsError is a quick keyword test,
 * parseMissingMods builds MissingMod records, searchForMods fills in their source project, found
 * flag and status, and installMods reads those fields to pick a download. The MissingMod objects
 * are the shared state: they are changed inside background tasks and passed back to callers
 * through callbacks. Searching must finish before installing, because installMods skips any mod
 * whose found flag is still false. Pending-server storage is handed off to InstalledModsManager.
 */
package com.pelrelor.util;

import com.pelrelor.DownloadableMod;
import com.pelrelor.api.CurseForgeAPI;
import com.pelrelor.api.ModrinthAPI;
import com.pelrelor.model.ModInfo;
import com.pelrelor.model.ModVersion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * Handles server mod synchronization - auto-installing missing mods
 * when connecting to a server that requires mods the user doesn't have.
 */
public class ServerModSync {
    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ServerModSync instance;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    
    // Patterns to parse "Missing mods" error messages from various loaders
    // Order matters - more specific patterns first
    // These patterns extract potential mod names from the error text
    private static final Pattern[] MISSING_MOD_PATTERNS = {
        // "Missing mods: ..." or "Missing required mods: ..."
        Pattern.compile("(?i)missing\\s+(?:required\\s+)?mods?:?\\s*(.+)", Pattern.DOTALL),
        // Registry mismatch/difference followed by a list of missing entries
        Pattern.compile("(?i)registry\\s+(?:mismatch|difference).*?missing.*?:\\s*(.+)", Pattern.DOTALL),
        // "Requires the following mods: ..."
        Pattern.compile("(?i)requires?\\s+(?:the\\s+following\\s+)?mods?:?\\s*(.+)", Pattern.DOTALL),
        // FML messages mentioning missing mods
        Pattern.compile("(?i)fml.*?missing.*?mods?:?\\s*(.+)", Pattern.DOTALL),
        // Channel list messages
        Pattern.compile("(?i)channel.*?list.*?:\\s*(.+)", Pattern.DOTALL),
        // "Mod rejection ...: ..."
        Pattern.compile("(?i)mod\\s+rejection.*?:\\s*(.+)", Pattern.DOTALL),
        // Generic: look for "missing" followed by colon and mod-like names
        Pattern.compile("(?i)(?:missing|required|need).*?:\\s*([a-z][a-z0-9_,\\s@-]+)", Pattern.DOTALL),
        // Extract modid patterns like "modid1@1.0, modid2@2.0"
        Pattern.compile("(?i)modid[s]?\\s*[=:]?\\s*\\[?([a-z][a-z0-9_,\\s]+)\\]?", Pattern.DOTALL)
    };
    
    // Pattern for parsing individual mod entries - more lenient
    // Matches: modid@version, modid:version, just modid
    private static final Pattern MOD_ENTRY_PATTERN = Pattern.compile(
            "([a-z][a-z0-9_-]{1,63})(?:[@:\\s]+([\\d.]+(?:-[a-zA-Z0-9.]+)?))?"
    );
    
    /**
     * The constructor is private, so getInstance is the only way to get an object.
     */
    private ServerModSync() {}
    
    public static ServerModSync getInstance() {
        if (instance == null) {
            instance = new ServerModSync();
        }
        return instance;
    }
    
    /**
     * Pending server info for auto-reconnect after install
     */
    public static class PendingServer {
        /**
         * Host part of the server; the port is stored separately in serverPort.
         */
        public String serverAddress;
        public int serverPort;
        /**
         * The two-argument constructor sets this to the time the object is created; the
         * no-argument constructor leaves it at 0.
         */
        public long timestamp;
        /**
         * Both constructors start this as an empty list, and loadPendingServer does not fill it.
         */
        public List<String> installedMods;
        
        public PendingServer() {
            this.installedMods = new ArrayList<>();
        }
        
        public PendingServer(String address, int port) {
            this.serverAddress = address;
            this.serverPort = port;
            this.timestamp = System.currentTimeMillis();
            this.installedMods = new ArrayList<>();
        }
    }
    
    /**
     * Missing mod info extracted from error message
     */
    public static class MissingMod {
        public String modId;
        /**
         * Null when the matched entry had no version after the ID.
         */
        public String requiredVersion;
        public String displayName;
        /**
         * The search sets at most one of modrinthMod and curseForgeProject, because CurseForge is
         * only queried when Modrinth found nothing.
         */
        public ModInfo modrinthMod;
        public CurseForgeAPI.CurseForgeProject curseForgeProject;
        /**
         * Set by the search and checked by installMods, which skips any mod where it is false.
         */
        public boolean found = false;
        public boolean installed = false;
        /**
         * Text for display; the search and the install each overwrite it as they move through
         * their steps.
         */
        public String status = "Searching...";
        
        /**
         * displayName starts as the raw ID and is replaced with the project title when a search
         * finds a match.
         */
        public MissingMod(String modId, String version) {
            this.modId = modId;
            this.requiredVersion = version;
            this.displayName = modId;
        }
    }
    
    /**
     * Parse a disconnect reason to find missing mods
     */
    public List<MissingMod> parseMissingMods(String disconnectReason) {
        // Stays empty, and is returned that way, when the input is empty or no pattern finds
        // anything.
        List<MissingMod> missingMods = new ArrayList<>();
        // Removes duplicates across the whole message, so a mod listed twice yields one entry,
        // whatever version the second listing gives.
        Set<String> seenModIds = new HashSet<>();
        
        if (disconnectReason == null || disconnectReason.isEmpty()) {
            return missingMods;
        }
        
        // Clean up the error message - remove color codes and excess whitespace
        String cleanReason = disconnectReason
                .replaceAll("§[0-9a-fk-or]", "")
                .replaceAll("\\s+", " ")
                .trim();
        
        DownloadableMod.LOGGER.info("Parsing disconnect reason: {}", cleanReason);
        
        // Try each pattern to find the mod list
        for (Pattern pattern : MISSING_MOD_PATTERNS) {
            // Patterns are tried in array order, and the first one that finds anything decides the
            // list. If every entry it yields is a common word, the result is empty and the later
            // patterns are not tried.
            Matcher matcher = pattern.matcher(cleanReason);
            if (matcher.find()) {
                // The list ends where a sentence does, so explanatory text after it is not read
                // as mod IDs; the dots inside a version such as 0.5.11 are kept.
                String modList = matcher.group(1).split("\\.(\\s|$)")[0];
                DownloadableMod.LOGGER.info("Found mod list: {}", modList);
                
                // Parse entries from the mod list
                Matcher modMatcher = MOD_ENTRY_PATTERN.matcher(modList.toLowerCase());
                // find() skips commas and other separators. A word followed by a space and then a
                // non-digit matches as a bare ID, so "sodium and lithium" gives sodium and
                // lithium, and "and" is dropped as a common word.
                while (modMatcher.find()) {
                    // The ID is always at least two characters long, so single letters never
                    // become entries.
                    String modId = modMatcher.group(1);
                    String version = modMatcher.group(2);
                    
                    // Skip common words that aren't mod IDs
                    if (isCommonWord(modId)) continue;
                    
                    // Avoid duplicates
                    if (seenModIds.contains(modId)) continue;
                    // The ID is recorded here, after the common-word check, so a skipped word can
                    // never block a real ID.
                    seenModIds.add(modId);
                    
                    missingMods.add(new MissingMod(modId, version));
                    DownloadableMod.LOGGER.info("Found missing mod: {} @ {}", modId, version);
                }
                
                // Only the first matching pattern is used
                break;
            }
        }
        
        return missingMods;
    }
    
    /**
     * Check if a word is a common English word or error phrase
     */
    private boolean isCommonWord(String word) {
        // The set holds only lowercase entries and is built again on each call.
        Set<String> commonWords = Set.of(
                "the", "and", "for", "are", "was", "not", "you", "all", "can", "had",
                "her", "one", "our", "out", "mod", "mods", "version",
                "missing", "required", "requires", "server", "client", "forge",
                "minecraft", "fml", "registry", "mismatch", "difference",
                "following", "installed", "have"
        );
        // The input is lowercased so the check does not depend on case.
        return commonWords.contains(word.toLowerCase());
    }
    
    /**
     * Check if the disconnect reason contains missing mod information
     */
    public boolean isMissingModsError(String disconnectReason) {
        // A null reason counts as not a mod error, while parseMissingMods returns an empty list
        // for null.
        if (disconnectReason == null) return false;
        
        String lower = disconnectReason.toLowerCase();
        // This test is looser than the parse patterns. A true result, for example from a message
        // that just contains "modid", does not mean parseMissingMods will return any entries.
        return (lower.contains("missing") && (lower.contains("mod") || lower.contains("registry"))) ||
               (lower.contains("requires") && lower.contains("mod")) ||
               (lower.contains("fml") && lower.contains("missing")) ||
               lower.contains("mod rejection") ||
               lower.contains("incompatible mod") ||
               (lower.contains("channel") && lower.contains("missing")) ||
               lower.contains("mismatched mod channel") ||
               lower.contains("registry mismatch") ||
               lower.contains("modid");
    }
    
    /**
     * Search for all missing mods on Modrinth and CurseForge
     */
    public CompletableFuture<Void> searchForMods(List<MissingMod> missingMods, Consumer<MissingMod> onUpdate) {
        // One future per mod. The searches run at the same time, but each one follows its own
        // sources in a fixed order.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        
        for (MissingMod mod : missingMods) {
            CompletableFuture<Void> future = searchForMod(mod)
                    .thenAccept(found -> {
                        if (onUpdate != null) {
                            // onUpdate is not run on the search thread. It is handed to
                            // class_310.method_1551().execute, so it may run after the returned
                            // future has already completed.
                            class_310.method_1551().execute(() -> onUpdate.accept(mod));
                        }
                    });
            futures.add(future);
        }
        
        // searchForMod catches its own exceptions, so a single failed lookup sets that mod's
        // status and does not make this combined future fail.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }
    
    /**
     * Search for a single mod on all sources
     */
    private CompletableFuture<Void> searchForMod(MissingMod mod) {
        // Runs in the common fork-join pool. Each API call is joined before the next step, so
        // later steps can rely on mod.found from the earlier ones.
        return CompletableFuture.runAsync(() -> {
            try {
                // Try Modrinth first - try exact slug match
                ModrinthAPI.getInstance().getProject(mod.modId)
                        .thenAccept(project -> {
                            // A null project means no exact slug match, and control falls through
                            // to the name search.
                            if (project != null) {
                                mod.modrinthMod = project;
                                mod.displayName = project.getTitle();
                                mod.found = true;
                                mod.status = "Found on Modrinth";
                                DownloadableMod.LOGGER.info("Found {} on Modrinth: {}", 
                                        mod.modId, project.getTitle());
                            }
                        }).join();
                
                // If not found, search Modrinth by name
                if (!mod.found) {
                    ModrinthAPI.getInstance()
                            .searchProjects(mod.modId, 0, 5, ModrinthAPI.ProjectType.MOD, 
                                    ModrinthAPI.SortOption.RELEVANCE)
                            .thenAccept(result -> {
                                // Null or empty results leave found false, so CurseForge is tried
                                // next.
                                if (result != null && result.getHits() != null && !result.getHits().isEmpty()) {
                                    // Find exact slug match first, then fall back to first result
                                    for (ModInfo project : result.getHits()) {
                                        // Slugs are compared without case, and an exact match is
                                        // taken before any ranking by relevance.
                                        if (project.getSlug() != null && 
                                                project.getSlug().equalsIgnoreCase(mod.modId)) {
                                            mod.modrinthMod = project;
                                            mod.displayName = project.getTitle();
                                            mod.found = true;
                                            mod.status = "Found on Modrinth";
                                            DownloadableMod.LOGGER.info("Found {} on Modrinth via search: {}", 
                                                    mod.modId, project.getTitle());
                                            // This return leaves only the lambda, which skips the
                                            // first-hit fallback below.
                                            return;
                                        }
                                    }
                                    // Use first result as fallback
                                    ModInfo first = result.getHits().get(0);
                                    mod.modrinthMod = first;
                                    mod.displayName = first.getTitle();
                                    mod.found = true;
                                    mod.status = "Found on Modrinth (possible match)";
                                }
                            }).join();
                }
                
                // If not found on Modrinth, try CurseForge
                if (!mod.found) {
                    CurseForgeAPI.getInstance()
                            .searchProjects(mod.modId, 0, 5, CurseForgeAPI.ContentType.MOD)
                            .thenAccept(projects -> {
                                if (!projects.isEmpty()) {
                                    // Find best match
                                    for (CurseForgeAPI.CurseForgeProject project : projects) {
                                        // Both sides have every non-alphanumeric character removed
                                        // before comparing. For example, "Fabric API" and
                                        // "fabric-api" both become "fabricapi" and match.
                                        String projectName = project.getTitle().toLowerCase()
                                                .replaceAll("[^a-z0-9]", "");
                                        String modIdClean = mod.modId.toLowerCase()
                                                .replaceAll("[^a-z0-9]", "");
                                        
                                        // Match if name contains modId or vice versa
                                        if (projectName.contains(modIdClean) || 
                                                modIdClean.contains(projectName)) {
                                            mod.curseForgeProject = project;
                                            mod.displayName = project.getTitle();
                                            mod.found = true;
                                            mod.status = "Found on CurseForge";
                                            DownloadableMod.LOGGER.info("Found {} on CurseForge: {}", 
                                                    mod.modId, project.getTitle());
                                            return;
                                        }
                                    }
                                    // Use first result as fallback
                                    CurseForgeAPI.CurseForgeProject first = projects.get(0);
                                    mod.curseForgeProject = first;
                                    mod.displayName = first.getTitle();
                                    mod.found = true;
                                    mod.status = "Found on CurseForge (possible match)";
                                }
                            }).join();
                }
                
                // Reached when none of the three lookups set found.
                if (!mod.found) {
                    mod.status = "Not found";
                    DownloadableMod.LOGGER.warn("Could not find mod: {}", mod.modId);
                }
                
            } catch (Exception e) {
                // The status is built from getMessage(), which gives "Error: null" when the
                // exception has no message.
                mod.status = "Error: " + e.getMessage();
                DownloadableMod.LOGGER.error("Error searching for mod {}: {}", mod.modId, e.getMessage());
            }
        });
    }
    
    /**
     * Install missing mods
     */
    public CompletableFuture<Integer> installMods(List<MissingMod> mods, Consumer<String> statusCallback) {
        // Mods are installed one at a time in list order on a single background task, and each
        // install is joined before the next one starts.
        return CompletableFuture.supplyAsync(() -> {
            int installed = 0;
            
            for (MissingMod mod : mods) {
                // Mods already installed are skipped, so running this again with the same list
                // only retries the ones that were not installed.
                if (!mod.found || mod.installed) continue;
                
                try {
                    if (statusCallback != null) {
                        // The status text is queued through the same executor that searchForMods
                        // uses.
                        class_310.method_1551().execute(() -> 
                                statusCallback.accept("Installing " + mod.displayName + "..."));
                    }
                    
                    boolean success = false;
                    
                    // Install from whichever source the mod was found on
                    if (mod.modrinthMod != null) {
                        success = installFromModrinth(mod);
                    } else if (mod.curseForgeProject != null) {
                        success = installFromCurseForge(mod);
                    }
                    
                    if (success) {
                        mod.installed = true;
                        mod.status = "Installed";
                        // The count includes only mods whose installer reported success during
                        // this call.
                        installed++;
                    } else {
                        // A false return from either install helper ends up here, so this replaces
                        // any more specific status the helper set.
                        mod.status = "Install failed";
                    }
                    
                } catch (Exception e) {
                    mod.status = "Error: " + e.getMessage();
                    DownloadableMod.LOGGER.error("Error installing {}: {}", mod.modId, e.getMessage());
                }
            }
            
            // The future always completes with this count, because exceptions for each mod are
            // caught inside the loop.
            return installed;
        });
    }
    
    /**
     * Returns false instead of throwing for every failure, which lets installMods handle all
     * failures the same way.
     */
    private boolean installFromModrinth(MissingMod mod) {
        try {
            // Get available versions
            List<ModVersion> versions = ModrinthAPI.getInstance()
                    .getVersions(mod.modrinthMod.getProjectId())
                    .join();
            
            if (versions == null || versions.isEmpty()) {
                DownloadableMod.LOGGER.warn("No compatible versions for {}", mod.displayName);
                // After the false return, installMods overwrites this status with "Install
                // failed".
                mod.status = "No compatible version";
                return false;
            }
            
            // The first entry is used as is, so which version gets installed depends on the order
            // getVersions returns.
            ModVersion version = versions.get(0);
            
            // The progress callback does nothing, so only the status text is shown for this
            // install.
            ModInstaller.InstallResult result = ModInstaller.getInstance()
                    .installMod(mod.modrinthMod, version, progress -> {})
                    .join();
            
            return result.isSuccess();
            
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error installing from Modrinth: {}", e.getMessage());
            return false;
        }
    }
    
    private boolean installFromCurseForge(MissingMod mod) {
        try {
            // Projects without a direct download go through the list of project files instead.
            if (!mod.curseForgeProject.hasDirectDownload()) {
                // Need to get files
                List<CurseForgeAPI.CurseForgeFile> files = CurseForgeAPI.getInstance()
                        .getProjectFiles(mod.curseForgeProject.id)
                        .join();
                
                if (files == null || files.isEmpty()) {
                    // Like the Modrinth helper, this status is replaced by "Install failed" once
                    // false is returned.
                    mod.status = "No download available";
                    return false;
                }
                
                // The first file in the list is installed as returned, without any further checks.
                CurseForgeAPI.CurseForgeFile file = files.get(0);
                ModInstaller.InstallResult result = ModInstaller.getInstance()
                        .installFromCurseForgeFile(mod.curseForgeProject, file, progress -> {})
                        .join();
                
                return result.isSuccess();
            }
            
            // The direct-download path lets ModInstaller pick the file from the project itself.
            ModInstaller.InstallResult result = ModInstaller.getInstance()
                    .installFromCurseForge(mod.curseForgeProject, progress -> {})
                    .join();
            
            return result.isSuccess();
            
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error installing from CurseForge: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Save pending server for auto-reconnect after restart
     */
    public void savePendingServer(String address, int port, List<String> installedModIds) {
        // Persistence is handled by InstalledModsManager
        InstalledModsManager.getInstance().savePendingServer(address, port);
        // Only the address and port are stored; installedModIds is not passed to
        // InstalledModsManager.
        DownloadableMod.LOGGER.info("Saved pending server: {}:{}", address, port);
    }
    
    /**
     * Load pending server if exists
     */
    public PendingServer loadPendingServer() {
        InstalledModsManager manager = InstalledModsManager.getInstance();
        String address = manager.getPendingServerAddress();
        // A null address means nothing is saved, so callers get null instead of an empty
        // PendingServer.
        if (address == null) return null;
        
        // The timestamp reflects when this object was loaded, not when the server was saved, and
        // installedMods is empty.
        return new PendingServer(address, manager.getPendingServerPort());
    }
    
    /**
     * Clear pending server
     */
    public void clearPendingServer() {
        // Callers should clear this after reconnecting, or loadPendingServer keeps returning the
        // same server.
        InstalledModsManager.getInstance().clearPendingServer();
    }
    
    /**
     * Check if there's a pending server waiting for reconnect
     */
    public boolean hasPendingServer() {
        // The answer comes from InstalledModsManager, not from loading a PendingServer.
        return InstalledModsManager.getInstance().hasPendingServer();
    }
}
