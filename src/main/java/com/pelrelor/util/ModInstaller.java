/*
 * Downloads content files from Modrinth and CurseForge into game folders and records the results
 * with InstalledModsManager, DownloadManager and CrashRecovery. Public install methods hand back
 * CompletableFutures, and most of them run their work on a three-thread pool owned by the single
 * shared instance. A typical install resolves a target path with resolveInFolder, streams the
 * bytes with downloadFile, checks a SHA-1 when one is supplied, and then registers the file. Mod
 * installs first install their required dependencies one after another on the same worker thread,
 * joining the provider API futures in place. Worlds fetched by URL land as a temporary zip in the
 * saves folder and are unpacked by a two-pass extraction. Most failures are caught and returned as
 * an InstallResult with success false rather than thrown.
 */
package com.pelrelor.util;

import com.pelrelor.DownloadableMod;
import com.pelrelor.api.CurseForgeAPI;
import com.pelrelor.api.ModrinthAPI;
import com.pelrelor.model.ModInfo;
import com.pelrelor.model.ModVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.class_310;

/**
 * Handles downloading and installing mods to the mods folder.
 * Supports async installation with progress tracking.
 */
public class ModInstaller {

    /**
     * Created on the first call to getInstance and shared by every caller after that.
     */
    private static ModInstaller instance;
    /**
     * The fixed pool runs installMod, uninstallMod, installFromCurseForgeFile, the resource pack,
     * shader, datapack and world installs, and downloadWorldFromUrl. Its threads stay alive until
     * shutdown() is called.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    
    /**
     * The chunk size in bytes for every streamed read here: HTTP downloads, SHA-1 hashing and zip
     * extraction.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Sent only by downloadFile. downloadFileWithStatus sets its own User-Agent header.
     */
    private static final String USER_AGENT = "Downloadable/1.0.0 (https://project.example)";

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ModInstaller() {
        // Private constructor for singleton
    }

    /**
     * Get the singleton instance.
     */
    public static ModInstaller getInstance() {
        // The first call creates the instance and every later call returns that same object.
        if (instance == null) {
            instance = new ModInstaller();
        }
        return instance;
    }

    /**
     * Download and install a mod from Modrinth.
     * Runs asynchronously and reports progress.
     * Automatically downloads and installs required dependencies.
     * 
     * @param modInfo The mod info
     * @param version The version to install
     * @param progressCallback Callback for download progress (0.0 - 1.0)
     * @return A future that completes with the installation result
     */
    public CompletableFuture<InstallResult> installMod(ModInfo modInfo, ModVersion version, 
            Consumer<Double> progressCallback) {
        // The whole install runs on the pool, in this order: duplicate check, start tracking,
        // conflict scan, mark pending, dependencies, download, hash check, registration. The
        // returned future completes with the InstallResult.
        return CompletableFuture.supplyAsync(() -> {
            String projectId = modInfo.getProjectId();
            String modName = modInfo.getTitle();
            InstalledModsManager manager = InstalledModsManager.getInstance();
            DownloadManager downloadManager = DownloadManager.getInstance();
            
            // Returns before startDownload, so an already installed mod never gets a
            // DownloadManager entry.
            if (manager.isInstalled(projectId)) {
                return new InstallResult(false, "Mod is already installed");
            }
            
            // Start download tracking
            downloadManager.startDownload(projectId, modName);
            
            // Run pre-install conflict check
            ModConflictScanner.ScanResult scanResult = ModConflictScanner.getInstance()
                .scanForConflicts(projectId, modInfo.getTitle(), manager.getModsFolder());
            // A scan that cannot proceed blocks the install, with its errors listed one per line.
            // For example, errors A and B produce "Cannot install: " followed by "\n- A\n- B".
            if (!scanResult.canProceed()) {
                StringBuilder errorMsg = new StringBuilder("Cannot install: ");
                for (String error : scanResult.getErrors()) {
                    errorMsg.append("\n- ").append(error);
                }
                // startDownload has already opened a tracking entry, so it is closed as failed
                // here. markPending has not run yet, so there is nothing to clear.
                downloadManager.completeDownload(projectId, false, "Conflict detected");
                return new InstallResult(false, errorMsg.toString());
            }
            // Conflict warnings do not block the install. They are logged here and later add a
            // suffix to the success message.
            if (scanResult.hasConflicts()) {
                DownloadableMod.LOGGER.warn("Conflict warnings for {}: {}", modInfo.getTitle(), scanResult.getSummary());
            }
            
            // Register as pending
            manager.markPending(projectId);
            
            // Everything from this point is covered by the catch below, which clears the pending
            // mark and closes tracking as failed on any exception.
            try {
                // Collects only the ids of dependencies that this call actually installed; their
                // count appears in the success message.
                List<String> installedDeps = new ArrayList<>();
                
                // Install required dependencies first
                if (version.getDependencies() != null && !version.getDependencies().isEmpty()) {
                    // Dependencies are installed one by one on this worker thread, before the main
                    // file is downloaded.
                    DownloadableMod.LOGGER.info("Installing dependencies for {}", modInfo.getTitle());
                    downloadManager.updateStatus(projectId, "Installing dependencies...");
                    
                    for (ModVersion.Dependency dep : version.getDependencies()) {
                        // Only required dependencies that carry a project id are handled. Optional
                        // ones, and those without an id, are skipped.
                        if (dep.isRequired() && dep.getProjectId() != null) {
                            // Check if already installed
                            if (manager.isInstalled(dep.getProjectId())) {
                                DownloadableMod.LOGGER.debug("Dependency {} already installed", dep.getProjectId());
                                continue;
                            }
                            
                            // Install the dependency
                            try {
                                // A failed dependency only logs a warning, and the main mod
                                // install still continues.
                                InstallResult depResult = installDependency(dep, progressCallback);
                                if (depResult.isSuccess()) {
                                    installedDeps.add(dep.getProjectId());
                                    DownloadableMod.LOGGER.info("Installed dependency: {}", dep.getProjectId());
                                } else {
                                    DownloadableMod.LOGGER.warn("Failed to install dependency {}: {}", 
                                            dep.getProjectId(), depResult.getMessage());
                                }
                            } catch (Exception e) {
                                // Any exception from one dependency is logged so the loop moves on
                                // to the next one.
                                DownloadableMod.LOGGER.warn("Error installing dependency {}: {}", 
                                        dep.getProjectId(), e.getMessage());
                            }
                        }
                    }
                }
                
                // Get the primary file from the version
                ModVersion.ModFile file = version.getPrimaryFile();
                // With no primary file there is nothing to download, so the pending mark and
                // tracking are both closed before returning.
                if (file == null) {
                    manager.clearPending(projectId);
                    downloadManager.completeDownload(projectId, false, "No file found");
                    return new InstallResult(false, "No downloadable file found");
                }
                
                // Target path for the mod file
                Path targetPath = resolveInFolder(manager.getModsFolder(), file.getFilename());
                
                // Download the file
                DownloadableMod.LOGGER.info("Downloading mod: {} -> {}", file.getFilename(), targetPath);
                
                // targetPath above comes from resolveInFolder, which throws for a file name
                // leading outside the mods folder; that exception reaches the outer catch. Each
                // progress value goes to DownloadManager and also to the caller's callback when
                // one was given.
                boolean success = downloadFile(file.getUrl(), targetPath, file.getSize(), progress -> {
                    downloadManager.updateProgress(projectId, progress);
                    if (progressCallback != null) {
                        progressCallback.accept(progress);
                    }
                });
                
                // downloadFile has already deleted any partial file when it failed through an
                // exception.
                if (!success) {
                    manager.clearPending(projectId);
                    downloadManager.completeDownload(projectId, false, "Download failed");
                    return new InstallResult(false, "Download failed");
                }
                
                // Verify SHA1 hash if available
                if (file.getHashes() != null && file.getHashes().getSha1() != null) {
                    // The status changes before hashing so the UI shows the file is being
                    // verified.
                    downloadManager.updateStatus(projectId, "Verifying...");
                    // calculateSha1 produces lowercase hex, which is why the comparison ignores
                    // case.
                    String actualHash = calculateSha1(targetPath);
                    if (!file.getHashes().getSha1().equalsIgnoreCase(actualHash)) {
                        // The mismatched file is deleted so it does not remain in the mods folder,
                        // and pending and tracking are closed.
                        Files.deleteIfExists(targetPath);
                        manager.clearPending(projectId);
                        downloadManager.completeDownload(projectId, false, "Hash mismatch");
                        return new InstallResult(false, "File verification failed - hash mismatch");
                    }
                }
                
                // Register the installed mod
                var installedMod = new InstalledModsManager.InstalledMod(
                    projectId,
                    version.getId(),
                    modInfo.getTitle(),
                    version.getVersionNumber(),
                    file.getFilename(),
                    modInfo.getIconUrl()
                );
                // Registration happens only after the download and any hash check have passed.
                manager.registerMod(installedMod);
                
                // Record this install for crash recovery tracking
                CrashRecovery.getInstance().recordInstall(projectId, modInfo.getTitle());
                
                // Crash recovery has already recorded the install at this point.
                DownloadableMod.LOGGER.info("Successfully installed mod: {}", modInfo.getTitle());
                
                // For example, two installed dependencies plus conflict warnings give "Installed!
                // (loads on next launch) (+2 deps) - See warnings in console".
                String message = "Installed! (loads on next launch)";
                if (!installedDeps.isEmpty()) {
                    message += " (+" + installedDeps.size() + " deps)";
                }
                if (scanResult.hasConflicts()) {
                    message += " - See warnings in console";
                }
                
                // Tracking is closed as successful just before the result is returned.
                downloadManager.completeDownload(projectId, true, "Installed!");
                return new InstallResult(true, message);
                
            } catch (Exception e) {
                // Reached for exceptions thrown inside the try, such as an IOException from
                // resolveInFolder or from deleting a bad file.
                manager.clearPending(projectId);
                downloadManager.completeDownload(projectId, false, "Failed");
                DownloadableMod.LOGGER.error("Error installing mod: {}", e.getMessage());
                return new InstallResult(false, "Installation failed: " + e.getMessage());
            }
        }, executor);
    }

    /**
     * Install a dependency mod.
     */
    private InstallResult installDependency(ModVersion.Dependency dep, Consumer<Double> progressCallback) {
        // Picks a version for the dependency: the exact versionId when one is given and found,
        // otherwise the first entry from getVersions. The API futures are joined, which blocks the
        // calling worker thread.
        try {
            var api = ModrinthAPI.getInstance();
            
            // Get version info for dependency
            if (dep.getVersionId() != null) {
                // A failure inside join surfaces as an exception and lands in the catch below.
                var dependencyVersion = api.getVersion(dep.getVersionId()).join();
                if (dependencyVersion != null) {
                    return installDependencyVersion(dep.getProjectId(), dependencyVersion, progressCallback);
                }
            }
            
            // Otherwise use the first listed version
            if (dep.getProjectId() != null) {
                var versions = api.getVersions(dep.getProjectId()).join();
                if (versions != null && !versions.isEmpty()) {
                    // Index 0 is taken as the latest version, so the choice depends on the order
                    // the API returns.
                    var latestVersion = versions.get(0);
                    return installDependencyVersion(dep.getProjectId(), latestVersion, progressCallback);
                }
            }
            
            // Reached when neither lookup produced a version.
            return new InstallResult(false, "Could not find dependency version");
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error installing dependency: {}", e.getMessage());
            return new InstallResult(false, "Dependency installation failed: " + e.getMessage());
        }
    }
    
    /**
     * Install a specific version of a dependency.
     */
    private InstallResult installDependencyVersion(String projectId, ModVersion version, Consumer<Double> progressCallback) {
        // Downloads, verifies and registers one dependency version, without any DownloadManager
        // tracking.
        var manager = InstalledModsManager.getInstance();
        
        // Skip if already installed
        if (manager.isInstalled(projectId)) {
            // Counted as success, so the caller treats the dependency as satisfied.
            return new InstallResult(true, "Already installed");
        }
        
        try {
            ModVersion.ModFile file = version.getPrimaryFile();
            if (file == null) {
                return new InstallResult(false, "No downloadable file");
            }
            
            Path targetPath = resolveInFolder(manager.getModsFolder(), file.getFilename());
            
            DownloadableMod.LOGGER.info("Downloading dependency: {}", file.getFilename());
            
            // The lambda is not null, so downloadFile calls it, but every value it receives is
            // dropped.
            boolean success = downloadFile(file.getUrl(), targetPath, file.getSize(), progress -> {
                // Don't report progress for dependencies to avoid confusing user
            });
            
            if (!success) {
                return new InstallResult(false, "Download failed");
            }
            
            // Verify hash if available
            if (file.getHashes() != null && file.getHashes().getSha1() != null) {
                // The same check as installMod: a hash mismatch deletes the file and reports a
                // failure.
                String actualHash = calculateSha1(targetPath);
                if (!file.getHashes().getSha1().equalsIgnoreCase(actualHash)) {
                    Files.deleteIfExists(targetPath);
                    return new InstallResult(false, "Hash mismatch");
                }
            }
            
            // Get mod title from API if possible, falling back to the project id
            String title = projectId;
            // If the title lookup fails or returns null, the project id stays as the title.
            try {
                var apiProject = ModrinthAPI.getInstance().getProject(projectId).join();
                if (apiProject != null) {
                    title = apiProject.getTitle();
                }
            } catch (Exception ignored) {}
            
            // Register the dependency mod
            var installedMod = new InstalledModsManager.InstalledMod(
                projectId,
                version.getId(),
                title,
                version.getVersionNumber(),
                file.getFilename(),
                null
            );
            // Dependencies are registered with a null icon URL.
            manager.registerMod(installedMod);
            
            return new InstallResult(true, "Dependency installed");
        } catch (Exception e) {
            // The message is whatever the exception carried, and it may be null.
            return new InstallResult(false, e.getMessage());
        }
    }

    /**
     * Install the latest compatible version of a mod.
     */
    public CompletableFuture<InstallResult> installLatestVersion(ModInfo modInfo, 
            Consumer<Double> progressCallback) {
        // Fetches the project's versions, takes the first one, and delegates to installMod. An
        // empty list yields a failed result without any download.
        return ModrinthAPI.getInstance().getVersions(modInfo.getProjectId())
                .thenCompose(versions -> {
                    if (versions.isEmpty()) {
                        return CompletableFuture.completedFuture(
                            new InstallResult(false, "No compatible versions for MC 1.21.1"));
                    }
                    
                    // Get the latest version (first in the list)
                    ModVersion latestVersion = versions.get(0);
                    // thenCompose flattens installMod's future, so the caller receives the
                    // install's own result.
                    return installMod(modInfo, latestVersion, progressCallback);
                });
    }

    /**
     * Uninstall a mod.
     */
    public CompletableFuture<InstallResult> uninstallMod(String projectId) {
        // Only unregisters the id with InstalledModsManager. Whatever happens to the file on disk
        // is up to unregisterMod.
        return CompletableFuture.supplyAsync(() -> {
            var manager = InstalledModsManager.getInstance();
            
            var mod = manager.getInstalledMod(projectId);
            // An id unknown to the manager fails without calling unregisterMod.
            if (mod == null) {
                return new InstallResult(false, "Mod is not installed");
            }
            
            try {
                manager.unregisterMod(projectId);
                
                return new InstallResult(true, "Removed! (applies on next launch)");
                
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error uninstalling mod: {}", e.getMessage());
                return new InstallResult(false, "Uninstall failed: " + e.getMessage());
            }
        }, executor);
    }

    /**
     * Download a file with progress tracking.
     */
    private boolean downloadFile(String urlString, Path targetPath, long expectedSize, 
            Consumer<Double> progressCallback) {
        // Streams a URL to targetPath and reports progress fractions. Returns true on a 200
        // response that was fully copied and false otherwise. Exceptions are caught, and any
        // partial file is deleted.
        HttpURLConnection connection = null;
        
        try {
            // Ensure parent directory exists
            Files.createDirectories(targetPath.getParent());
            
            // A malformed URL throws here and is handled by the catch, which returns false.
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Waits up to 30 s to connect and up to 60 s for each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // HttpURLConnection follows redirects only within the same protocol, so a
            // cross-protocol 3xx still reaches the branch below.
            connection.setInstanceFollowRedirects(true);
            
            int responseCode = connection.getResponseCode();
            
            // Handle redirects manually if needed
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // The Location target is fetched by a recursive call with the same path, size and
                // callback. The first connection is disconnected first.
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                return downloadFile(newUrl, targetPath, expectedSize, progressCallback);
            }
            
            // Any other status, 206 included, fails before the output file is opened, so there is
            // nothing to clean up.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                DownloadableMod.LOGGER.error("HTTP error: {}", responseCode);
                return false;
            }
            
            // Get content length if not provided
            long contentLength = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the header is missing. In that case a positive
            // expectedSize is used, so 500 of 2000 bytes reports 0.25.
            if (contentLength < 0 && expectedSize > 0) {
                contentLength = expectedSize;
            }
            
            // Files.newOutputStream creates or truncates the file, so an existing file with the
            // same name is overwritten. Both streams are closed when this block ends.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(targetPath)) {
                
                byte[] buffer = new byte[BUFFER_SIZE];
                long totalRead = 0;
                int bytesRead;
                
                // Progress is reported only when a size is known. For example, 4096 bytes read of
                // 16384 reports 0.25.
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    
                    if (contentLength > 0 && progressCallback != null) {
                        progressCallback.accept((double) totalRead / contentLength);
                    }
                }
                
                // A final 1.0 is sent even when no size was known and nothing else was reported.
                if (progressCallback != null) {
                    progressCallback.accept(1.0);
                }
                
                return true;
            }
            
        } catch (Exception e) {
            // This also catches exceptions thrown by the progress callback, and in every case it
            // removes the partial file.
            DownloadableMod.LOGGER.error("Download error: {}", e.getMessage());
            // Clean up partial file
            try {
                Files.deleteIfExists(targetPath);
            } catch (IOException ignored) {}
            return false;
            
        } finally {
            // The connection is released on every path, including the return inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Calculate SHA-1 hash of a file.
     */
    private String calculateSha1(Path file) {
        // Streams the file through a SHA-1 MessageDigest in BUFFER_SIZE chunks and then formats
        // the 20-byte digest as hex.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            
            byte[] hashBytes = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff turns the signed byte into 0 to 255. For example, -1 becomes
                // 255 and "ff", while 10 becomes "a", which is padded to "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            // The result is always 40 lowercase hex characters.
            return hexString.toString();
            
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error calculating SHA-1: {}", e.getMessage());
            // Read or digest errors are logged and end in an empty string instead of an exception.
            return "";
        }
    }

    /**
     * Resolve a file name inside the given folder, rejecting names that lead outside it.
     */
    private static Path resolveInFolder(Path folder, String fileName) throws IOException {
        // Both paths are made absolute and normalized before comparing. For example, "../x.jar"
        // under mods resolves outside it and throws, "sub/../a.jar" stays inside and passes, and
        // "." equals the folder and throws.
        Path base = folder.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // Returns the folder joined with the raw name, not the normalized path that was checked.
        return folder.resolve(fileName);
    }

    /**
     * Shutdown the executor service.
     */
    public void shutdown() {
        // Stops the pool from taking new work while queued tasks still run. After this, calls that
        // submit to the pool throw RejectedExecutionException, and the singleton is not rebuilt.
        executor.shutdown();
    }
    
    /**
     * Install a mod from CurseForge, preferring the best compatible file.
     */
    public CompletableFuture<InstallResult> installFromCurseForge(
            CurseForgeAPI.CurseForgeProject project,
            Consumer<Double> progressCallback) {
        // Runs outside the install pool: it waits on installFromCurseForgeFile, which needs a pool
        // thread, so three of these on the pool's three threads would wait forever.
        return CompletableFuture.supplyAsync(() -> {
            // Tries the best compatible file first. Otherwise it downloads the file named in the
            // project itself, with no DownloadManager tracking and no hash check on this path.
            try {
                String projectId = project.getProjectId();
                InstalledModsManager manager = InstalledModsManager.getInstance();
                
                // Check if already installed
                if (manager.isInstalled(projectId)) {
                    // This early return happens before any API call or download.
                    return new InstallResult(false, "Already installed");
                }
                
                // Try to get a compatible version first (preferred)
                var bestFile = CurseForgeAPI.getInstance()
                    .getBestFile(project.id).join();
                
                // When the best file has a direct download, the whole install is handed to
                // installFromCurseForgeFile and its result is returned as is.
                if (bestFile != null && bestFile.hasDirectDownload()) {
                    // Install the compatible version
                    return installFromCurseForgeFile(project, bestFile, progressCallback).join();
                }
                
                // Fallback to basic project info
                if (!project.hasDirectDownload()) {
                    // Neither the best file nor the project offers a direct download.
                    return new InstallResult(false, "No compatible version for MC 1.21.1");
                }
                
                // Determine download folder based on content type
                Path targetFolder;
                String successMessage;
                
                // The folder and message depend on the content type. Packs and shaders go under
                // the working directory, and MOD or any other type goes to the mods folder.
                switch (project.type) {
                    case RESOURCE_PACK -> {
                        targetFolder = Paths.get(System.getProperty("user.dir")).resolve("resourcepacks");
                        successMessage = "Installed! Enable in Resource Packs";
                    }
                    case SHADER -> {
                        targetFolder = Paths.get(System.getProperty("user.dir")).resolve("shaderpacks");
                        successMessage = "Installed! Select in shader settings";
                    }
                    case DATA_PACK -> {
                        targetFolder = Paths.get(System.getProperty("user.dir")).resolve("datapacks");
                        successMessage = "Downloaded! Copy to world/datapacks";
                    }
                    default -> {
                        targetFolder = manager.getModsFolder();
                        successMessage = "Installed! Restart to apply";
                    }
                }
                
                // Ensure folder exists
                Files.createDirectories(targetFolder);
                
                // Download the file using fileName from API
                Path targetPath = resolveInFolder(targetFolder, project.fileName);
                
                DownloadableMod.LOGGER.info("Downloading from CurseForge: {} -> {}", project.getTitle(), targetPath);
                
                // An expectedSize of 0 means progress is reported only when the server sends
                // Content-Length. The caller's callback is passed as is, and downloadFile checks
                // it for null.
                boolean success = downloadFile(project.getDirectDownloadUrl(), targetPath, 0, progressCallback);
                
                if (!success) {
                    return new InstallResult(false, "Download failed");
                }
                
                // Register the installed mod (for all content types so we can manage them)
                var installedMod = new InstalledModsManager.InstalledMod(
                    projectId,
                    String.valueOf(project.fileId),
                    project.getTitle(),
                    "CurseForge",
                    project.fileName,
                    project.thumbnailUrl
                );
                // Every content type is registered, so packs and shaders also appear as installed
                // under their project id.
                manager.registerMod(installedMod);
                
                // Record for crash recovery
                if (project.type == CurseForgeAPI.ContentType.MOD) {
                    // Only mods are recorded for crash recovery.
                    CrashRecovery.getInstance()
                        .recordInstall(projectId, project.getTitle());
                }
                
                DownloadableMod.LOGGER.info("Successfully installed from CurseForge: {}", project.getTitle());
                return new InstallResult(true, successMessage);
                
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error installing from CurseForge: {}", e.getMessage());
                return new InstallResult(false, "Installation failed: " + e.getMessage());
            }
        });
    }

    /**
     * Install a specific CurseForge file (version).
     * Uses the fileName from the given file, not from project search results.
     * Automatically downloads required dependencies.
     */
    public CompletableFuture<InstallResult> installFromCurseForgeFile(
            CurseForgeAPI.CurseForgeProject project,
            CurseForgeAPI.CurseForgeFile file,
            Consumer<Double> progressCallback) {
        // Runs on the pool. It checks the installed state and download availability, installs
        // required CurseForge dependencies, then downloads this exact file into the folder for the
        // project's type and registers it.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String projectId = project.getProjectId();
                String modName = project.getTitle();
                InstalledModsManager manager = InstalledModsManager.getInstance();
                DownloadManager downloadManager = DownloadManager.getInstance();
                
                // Check if already installed
                if (manager.isInstalled(projectId)) {
                    // Returns before startDownload, so no tracking entry is created.
                    return new InstallResult(false, "Already installed");
                }
                
                // Check if the specific file has direct download
                if (!file.hasDirectDownload()) {
                    // Checked before tracking starts, so an undownloadable file leaves no
                    // DownloadManager entry.
                    return new InstallResult(false, "No direct download available for this version");
                }
                
                // Start download tracking
                downloadManager.startDownload(projectId, modName);
                
                // Store list of installed dependencies for reporting
                List<String> installedDeps = new ArrayList<>();
                
                // Install required dependencies first
                var requiredDeps = file.getRequiredDependencies();
                // The dependencies are installed before the main file, one at a time, on this
                // worker thread.
                if (!requiredDeps.isEmpty()) {
                    DownloadableMod.LOGGER.info("Installing {} dependencies for {}", requiredDeps.size(), project.getTitle());
                    downloadManager.updateStatus(projectId, "Installing dependencies...");
                    
                    // Each dependency id gets the "cf-" prefix, the same key
                    // installCurseForgeDependency registers under, so both installed checks agree.
                    for (var dep : requiredDeps) {
                        // Use CurseForge prefix for dependency project IDs
                        String depProjectId = "cf-" + dep.modId;
                        
                        // Check if already installed
                        if (manager.isInstalled(depProjectId)) {
                            DownloadableMod.LOGGER.debug("Dependency {} already installed", dep.modId);
                            continue;
                        }
                        
                        try {
                            // A failure only logs a warning, and the main install continues.
                            InstallResult depResult = installCurseForgeDependency(dep.modId);
                            if (depResult.isSuccess()) {
                                installedDeps.add(depProjectId);
                                DownloadableMod.LOGGER.info("Installed dependency: {}", dep.modId);
                            } else {
                                DownloadableMod.LOGGER.warn("Failed to install dependency {}: {}", 
                                        dep.modId, depResult.getMessage());
                            }
                        } catch (Exception e) {
                            DownloadableMod.LOGGER.warn("Error installing dependency {}: {}", 
                                    dep.modId, e.getMessage());
                        }
                    }
                }
                
                // Determine download folder based on content type
                Path targetFolder;
                String successMessage;
                
                // The same type-to-folder mapping as installFromCurseForge.
                switch (project.type) {
                    case RESOURCE_PACK -> {
                        targetFolder = Paths.get(System.getProperty("user.dir")).resolve("resourcepacks");
                        successMessage = "Installed! Enable in Resource Packs";
                    }
                    case SHADER -> {
                        targetFolder = Paths.get(System.getProperty("user.dir")).resolve("shaderpacks");
                        successMessage = "Installed! Select in shader settings";
                    }
                    case DATA_PACK -> {
                        targetFolder = Paths.get(System.getProperty("user.dir")).resolve("datapacks");
                        successMessage = "Downloaded! Copy to world/datapacks";
                    }
                    default -> {
                        targetFolder = manager.getModsFolder();
                        successMessage = "Installed! Restart to apply";
                    }
                }
                
                // Ensure folder exists
                Files.createDirectories(targetFolder);
                
                // Download the file using the fileName from the given file
                Path targetPath = resolveInFolder(targetFolder, file.fileName);
                
                DownloadableMod.LOGGER.info("Downloading from CurseForge: {} v{} -> {}", 
                    project.getTitle(), file.displayName, targetPath);
                
                // file.fileSize serves as the fallback size when the response has no
                // Content-Length.
                boolean success = downloadFile(file.downloadUrl, targetPath, file.fileSize, progress -> {
                    downloadManager.updateProgress(projectId, progress);
                    if (progressCallback != null) {
                        progressCallback.accept(progress);
                    }
                });
                
                // Closes tracking as failed. downloadFile has already removed any partial file.
                if (!success) {
                    downloadManager.completeDownload(projectId, false, "Download failed");
                    return new InstallResult(false, "Download failed");
                }
                
                // Register the installed mod (for all content types so we can manage them)
                var installedMod = new InstalledModsManager.InstalledMod(
                    projectId,
                    String.valueOf(file.id),
                    project.getTitle(),
                    file.displayName != null ? file.displayName : "CurseForge",
                    file.fileName,
                    project.thumbnailUrl
                );
                // The version label is the file's displayName, or "CurseForge" when that is null.
                manager.registerMod(installedMod);
                
                // Record for crash recovery
                if (project.type == CurseForgeAPI.ContentType.MOD) {
                    CrashRecovery.getInstance()
                        .recordInstall(projectId, project.getTitle());
                }
                
                // Build success message with dependency info
                String message = successMessage;
                // For example, a mod with one new dependency ends with "Installed! Restart to
                // apply (+1 deps)".
                if (!installedDeps.isEmpty()) {
                    message += " (+" + installedDeps.size() + " deps)";
                }
                
                // Report completion
                downloadManager.completeDownload(projectId, true, "Installed!");
                
                DownloadableMod.LOGGER.info("Successfully installed from CurseForge: {} v{}", 
                    project.getTitle(), file.displayName);
                return new InstallResult(true, message);
                
            } catch (Exception e) {
                // Uses getInstance because the local variable is scoped to the try. This can run
                // even if startDownload was never reached.
                DownloadManager.getInstance().completeDownload(project.getProjectId(), false, "Failed");
                DownloadableMod.LOGGER.error("Error installing from CurseForge: {}", e.getMessage());
                return new InstallResult(false, "Installation failed: " + e.getMessage());
            }
        }, executor);
    }
    
    /**
     * Install a CurseForge dependency mod by its modId.
     */
    private InstallResult installCurseForgeDependency(int modId) {
        // Installs the best compatible file of one CurseForge mod under the key "cf-" plus modId,
        // joining API futures on the current thread and reporting no progress.
        try {
            var manager = InstalledModsManager.getInstance();
            String projectId = "cf-" + modId;
            
            // Check if already installed
            if (manager.isInstalled(projectId)) {
                // An already present dependency counts as success.
                return new InstallResult(true, "Already installed");
            }
            
            var api = CurseForgeAPI.getInstance();
            
            // Get project info
            var depProject = api.getProject(modId).join();
            // Without project data there is no title, so the dependency fails.
            if (depProject == null) {
                return new InstallResult(false, "Could not find dependency project");
            }
            
            // Get best file for current MC version
            var bestFile = api.getBestFile(modId).join();
            // A missing file and a file without a direct download are treated the same way.
            if (bestFile == null || !bestFile.hasDirectDownload()) {
                return new InstallResult(false, "No compatible file for dependency");
            }
            
            // Download to mods folder
            Path targetPath = resolveInFolder(manager.getModsFolder(), bestFile.fileName);
            
            DownloadableMod.LOGGER.info("Downloading CurseForge dependency: {} -> {}", 
                depProject.getTitle(), targetPath);
            
            // Dependency files always go to the mods folder, whatever their content type.
            boolean success = downloadFile(bestFile.downloadUrl, targetPath, bestFile.fileSize, progress -> {
                // Don't report progress for dependencies
            });
            
            if (!success) {
                return new InstallResult(false, "Download failed");
            }
            
            // Register the dependency
            var installedMod = new InstalledModsManager.InstalledMod(
                projectId,
                String.valueOf(bestFile.id),
                depProject.getTitle(),
                bestFile.displayName != null ? bestFile.displayName : "CurseForge",
                bestFile.fileName,
                depProject.thumbnailUrl
            );
            // Registered with the dependency's own thumbnail and file id.
            manager.registerMod(installedMod);
            
            return new InstallResult(true, "Dependency installed: " + depProject.getTitle());
            
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error installing CurseForge dependency {}: {}", 
                modId, e.getMessage());
            return new InstallResult(false, "Failed: " + e.getMessage());
        }
    }
    
    /**
     * Install a resource pack to the resourcepacks folder.
     */
    public CompletableFuture<InstallResult> installResourcePack(ModInfo modInfo, ModVersion version,
            Consumer<Double> progressCallback) {
        // Downloads the primary file into resourcepacks under the working directory with
        // DownloadManager tracking. There is no installed check, no hash check and no
        // registration.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ModVersion.ModFile file = version.getPrimaryFile();
                if (file == null) {
                    return new InstallResult(false, "No downloadable file found");
                }
                
                // Resource packs go to resourcepacks folder
                Path resourcePacksFolder = Paths.get(System.getProperty("user.dir")).resolve("resourcepacks");
                // createDirectories does nothing when the folder already exists.
                Files.createDirectories(resourcePacksFolder);
                
                Path targetPath = resolveInFolder(resourcePacksFolder, file.getFilename());
                
                DownloadableMod.LOGGER.info("Downloading resource pack: {} -> {}", file.getFilename(), targetPath);
                
                DownloadManager downloadManager = DownloadManager.getInstance();
                // Tracking starts only after the path has been validated, but the catch below
                // still closes it if resolveInFolder throws.
                downloadManager.startDownload(modInfo.getProjectId(), modInfo.getTitle());
                
                boolean success = downloadFile(file.getUrl(), targetPath, file.getSize(), progress -> {
                    downloadManager.updateProgress(modInfo.getProjectId(), progress);
                    if (progressCallback != null) {
                        progressCallback.accept(progress);
                    }
                });
                
                if (!success) {
                    downloadManager.completeDownload(modInfo.getProjectId(), false, "Download failed");
                    return new InstallResult(false, "Download failed");
                }
                
                // Tracking is closed before the rescan is queued.
                downloadManager.completeDownload(modInfo.getProjectId(), true, "Installed!");
                
                // Rescan resource packs on main thread
                class_310.method_1551().execute(() -> {
                    // The rescan is handed through execute to the object that
                    // class_310.method_1551() returns, rather than run on this pool thread.
                    class_310.method_1551().method_1520().method_14445();
                });
                
                // Returns without waiting for the queued rescan to run.
                return new InstallResult(true, "Installed! Go to Options > Resource Packs to enable");
                
            } catch (Exception e) {
                DownloadManager.getInstance().completeDownload(modInfo.getProjectId(), false, "Failed");
                DownloadableMod.LOGGER.error("Error installing resource pack: {}", e.getMessage());
                return new InstallResult(false, "Installation failed: " + e.getMessage());
            }
        }, executor);
    }
    
    /**
     * Install a shader to the shaderpacks folder.
     */
    public CompletableFuture<InstallResult> installShader(ModInfo modInfo, ModVersion version,
            Consumer<Double> progressCallback) {
        // The same flow as installResourcePack, but the target is shaderpacks and no rescan is
        // queued.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ModVersion.ModFile file = version.getPrimaryFile();
                if (file == null) {
                    return new InstallResult(false, "No downloadable file found");
                }
                
                // Shaders go to shaderpacks folder
                Path shaderPacksFolder = Paths.get(System.getProperty("user.dir")).resolve("shaderpacks");
                Files.createDirectories(shaderPacksFolder);
                
                Path targetPath = resolveInFolder(shaderPacksFolder, file.getFilename());
                
                DownloadableMod.LOGGER.info("Downloading shader: {} -> {}", file.getFilename(), targetPath);
                
                DownloadManager downloadManager = DownloadManager.getInstance();
                downloadManager.startDownload(modInfo.getProjectId(), modInfo.getTitle());
                
                boolean success = downloadFile(file.getUrl(), targetPath, file.getSize(), progress -> {
                    downloadManager.updateProgress(modInfo.getProjectId(), progress);
                    if (progressCallback != null) {
                        progressCallback.accept(progress);
                    }
                });
                
                if (!success) {
                    downloadManager.completeDownload(modInfo.getProjectId(), false, "Download failed");
                    return new InstallResult(false, "Download failed");
                }
                
                // Nothing is registered, so isInstalled stays false for this project id.
                downloadManager.completeDownload(modInfo.getProjectId(), true, "Installed!");
                return new InstallResult(true, "Installed! Select in shader settings");
                
            } catch (Exception e) {
                DownloadManager.getInstance().completeDownload(modInfo.getProjectId(), false, "Failed");
                DownloadableMod.LOGGER.error("Error installing shader: {}", e.getMessage());
                return new InstallResult(false, "Installation failed: " + e.getMessage());
            }
        }, executor);
    }
    
    /**
     * Install a datapack. Note: Datapacks need to be copied to world/datapacks folder.
     * This downloads to a datapacks staging folder in the working directory.
     */
    public CompletableFuture<InstallResult> installDatapack(ModInfo modInfo, ModVersion version,
            Consumer<Double> progressCallback) {
        // The same flow as installShader, with datapacks under the working directory as the
        // target.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ModVersion.ModFile file = version.getPrimaryFile();
                if (file == null) {
                    return new InstallResult(false, "No downloadable file found");
                }
                
                // Datapacks download to a staging folder
                Path datapacksFolder = Paths.get(System.getProperty("user.dir")).resolve("datapacks");
                Files.createDirectories(datapacksFolder);
                
                Path targetPath = resolveInFolder(datapacksFolder, file.getFilename());
                
                DownloadableMod.LOGGER.info("Downloading datapack: {} -> {}", file.getFilename(), targetPath);
                
                DownloadManager downloadManager = DownloadManager.getInstance();
                downloadManager.startDownload(modInfo.getProjectId(), modInfo.getTitle());
                
                boolean success = downloadFile(file.getUrl(), targetPath, file.getSize(), progress -> {
                    downloadManager.updateProgress(modInfo.getProjectId(), progress);
                    if (progressCallback != null) {
                        progressCallback.accept(progress);
                    }
                });
                
                if (!success) {
                    downloadManager.completeDownload(modInfo.getProjectId(), false, "Download failed");
                    return new InstallResult(false, "Download failed");
                }
                
                // The success status here is "Downloaded!" rather than "Installed!".
                downloadManager.completeDownload(modInfo.getProjectId(), true, "Downloaded!");
                return new InstallResult(true, "Downloaded! Copy to world/datapacks & use /reload");
                
            } catch (Exception e) {
                DownloadManager.getInstance().completeDownload(modInfo.getProjectId(), false, "Failed");
                DownloadableMod.LOGGER.error("Error installing datapack: {}", e.getMessage());
                return new InstallResult(false, "Installation failed: " + e.getMessage());
            }
        }, executor);
    }
    
    /**
     * Install content based on project type (mod, resource pack, shader, datapack, modpack).
     */
    public CompletableFuture<InstallResult> installProject(ModInfo modInfo, ModVersion version,
            ModrinthAPI.ProjectType projectType, Consumer<Double> progressCallback) {
        // The switch expression covers every ProjectType constant, and a null type throws
        // NullPointerException. EXTERNAL returns an already completed failure without any network
        // call.
        return switch (projectType) {
            case MOD -> installMod(modInfo, version, progressCallback);
            case RESOURCEPACK -> installResourcePack(modInfo, version, progressCallback);
            case SHADER -> installShader(modInfo, version, progressCallback);
            case DATAPACK -> installDatapack(modInfo, version, progressCallback);
            // Modpacks are routed to the world installer and end up in the saves folder.
            case MODPACK -> installWorld(modInfo, version, progressCallback);
            case EXTERNAL -> CompletableFuture.completedFuture(new InstallResult(false, 
                    "External content - opens in browser"));
        };
    }
    
    /**
     * Install a world/modpack - downloads to the saves folder.
     */
    public CompletableFuture<InstallResult> installWorld(ModInfo modInfo, ModVersion version,
            Consumer<Double> progressCallback) {
        // Downloads the primary file into the saves folder under
        // class_310.method_1551().field_1697, tracks it, and registers it. The file is not
        // extracted.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ModVersion.ModFile file = version.getPrimaryFile();
                if (file == null) {
                    return new InstallResult(false, "No file available");
                }
                
                // Get saves folder
                Path savesDir = class_310.method_1551().field_1697.toPath().resolve("saves");
                // The saves folder is created when it is missing.
                if (!Files.exists(savesDir)) {
                    Files.createDirectories(savesDir);
                }
                
                String fileName = file.getFilename();
                // A file name that leads outside saves throws and is reported through the catch.
                Path targetPath = resolveInFolder(savesDir, fileName);
                
                DownloadableMod.LOGGER.info("Downloading world: {} to {}", modInfo.getTitle(), targetPath);
                
                DownloadManager downloadManager = DownloadManager.getInstance();
                // Tracking starts after the path check passes.
                downloadManager.startDownload(modInfo.getProjectId(), modInfo.getTitle());
                
                boolean success = downloadFile(file.getUrl(), targetPath, file.getSize(), progress -> {
                    downloadManager.updateProgress(modInfo.getProjectId(), progress);
                    if (progressCallback != null) {
                        progressCallback.accept(progress);
                    }
                });
                
                if (!success) {
                    downloadManager.completeDownload(modInfo.getProjectId(), false, "Download failed");
                    return new InstallResult(false, "Download failed");
                }
                
                // Unlike the other catch blocks, this one does not close DownloadManager tracking.
                downloadManager.completeDownload(modInfo.getProjectId(), true, "Downloaded!");
                
                // Register for tracking
                var installedMod = new InstalledModsManager.InstalledMod(
                    modInfo.getProjectId(),
                    version.getId(),
                    modInfo.getTitle(),
                    version.getVersionNumber(),
                    fileName,
                    modInfo.getIconUrl()
                );
                // Registered under the project id, so a later installMod for the same id reports
                // it as already installed.
                InstalledModsManager.getInstance().registerMod(installedMod);
                
                // The check is case-sensitive. "MyWorld.zip" gets the extract hint, while
                // "MyWorld.ZIP" gets the plain message.
                String msg = fileName.endsWith(".zip") ? "Downloaded! Extract in saves folder" : "Downloaded to saves folder!";
                return new InstallResult(true, msg);
                
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error installing world: {}", e.getMessage());
                return new InstallResult(false, "Failed: " + e.getMessage());
            }
        }, executor);
    }
    
    /**
     * Download a world from a direct URL.
     * Downloads to the saves folder and extracts it.
     */
    public CompletableFuture<InstallResult> downloadWorldFromUrl(String worldName, String url, 
            Consumer<String> statusCallback) {
        // Downloads a zip from an arbitrary URL into a .tmp file in saves, extracts it into a
        // uniquely named world folder, and deletes the temp file. Status text goes to
        // statusCallback when one is given.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Get saves folder
                Path savesDir = class_310.method_1551().field_1697.toPath().resolve("saves");
                if (!Files.exists(savesDir)) {
                    Files.createDirectories(savesDir);
                }
                
                // Extract filename from URL
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                // Clean up URL encoding
                fileName = URLDecoder.decode(fileName, "UTF-8");
                // The last URL segment, URL-decoded, is kept only when it ends in ".zip". For
                // example, "…/My%20World.zip" becomes "My World.zip", while "…/get?id=5" with
                // worldName "Sky Block!" becomes "Sky_Block_.zip".
                if (!fileName.endsWith(".zip")) {
                    fileName = worldName.replaceAll("[^a-zA-Z0-9-_]", "_") + ".zip";
                }
                
                // The .tmp suffix keeps the download apart from world folders, and resolveInFolder
                // rejects names that escape saves.
                Path tempFile = resolveInFolder(savesDir, fileName + ".tmp");
                
                DownloadableMod.LOGGER.info("Downloading world from URL: {} to {}", url, tempFile);
                
                // An expectedSize of 0 means percentages appear only with Content-Length. For
                // example, 512 of 2048 bytes shows "Downloading... 25%", and the cast truncates
                // 0.999 to 99.
                boolean success = downloadFileWithStatus(url, tempFile, 0, progress -> {
                    if (statusCallback != null) {
                        int pct = (int)(progress * 100);
                        statusCallback.accept("Downloading... " + pct + "%");
                    }
                });
                
                if (!success) {
                    // This removes anything left behind if the download failed.
                    Files.deleteIfExists(tempFile);
                    return new InstallResult(false, "Download failed");
                }
                
                // Try to extract the zip
                if (statusCallback != null) {
                    statusCallback.accept("Extracting...");
                }
                // Returns the final world folder name, or null on any extraction error.
                String extractedName = extractWorldZipWithProgress(tempFile, savesDir, worldName, statusCallback);
                
                // Clean up temp file
                Files.deleteIfExists(tempFile);
                
                // The temp zip has already been deleted at this point, whatever the extraction
                // outcome.
                if (extractedName != null) {
                    return new InstallResult(true, "Installed: " + extractedName);
                } else {
                    return new InstallResult(false, "Failed to extract world");
                }
                
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error downloading world from URL: {}", e.getMessage());
                return new InstallResult(false, "Failed: " + e.getMessage());
            }
        }, executor);
    }
    
    /**
     * Download a file with status callback for UI updates.
     */
    private boolean downloadFileWithStatus(String urlString, Path targetPath, long expectedSize,
            Consumer<Double> progressCallback) {
        // Unlike downloadFile, this method has no manual redirect branch, throws on a non-200
        // status, which the catch turns into false, and uses 15 s and 30 s timeouts.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "ModMarketplace/1.0.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error: " + responseCode);
            }
            
            long contentLength = connection.getContentLengthLong();
            // Here a missing or zero length falls back to expectedSize. With expectedSize 0, no
            // fractions are sent until the final 1.0.
            if (contentLength <= 0) contentLength = expectedSize;
            
            // The parent folder is created only after a 200 response.
            Files.createDirectories(targetPath.getParent());
            
            try (var in = connection.getInputStream();
                 var out = Files.newOutputStream(targetPath)) {
                
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                long totalRead = 0;
                
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    
                    if (contentLength > 0 && progressCallback != null) {
                        progressCallback.accept((double) totalRead / contentLength);
                    }
                }
                
                if (progressCallback != null) {
                    progressCallback.accept(1.0);
                }
            }
            
            // This point is reached only after both streams have closed without error.
            return true;
            
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Download error: {}", e.getMessage());
            // A partial or truncated file is removed on any failure.
            try { Files.deleteIfExists(targetPath); } catch (IOException ignored) {}
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * Extract a world ZIP file with progress - extracts ALL files from the zip.
     */
    private String extractWorldZipWithProgress(Path zipFile, Path savesDir, String fallbackName, 
            Consumer<String> statusCallback) {
        // The first pass counts entries and picks the world folder name from the first level.dat.
        // The second pass writes every entry under a unique folder in savesDir. Returns that
        // folder name, or null on any error.
        try {
            // First pass: count entries for progress
            int totalEntries = 0;
            String worldFolderName = null;
            // A level.dat at the top of the archive means the world files are not in a folder
            boolean levelDatAtTop = false;
            
            try (var scanZip = new ZipInputStream(new FileInputStream(zipFile.toFile()))) {
                ZipEntry entry;
                while ((entry = scanZip.getNextEntry()) != null) {
                    totalEntries++;
                    String entryName = entry.getName();
                    
                    // Find world root from level.dat
                    if (entryName.endsWith("level.dat") && worldFolderName == null) {
                        // For example, "Pack/MyWorld/level.dat" gives "Pack/MyWorld" and then the
                        // top segment "Pack", and "MyWorld/level.dat" gives "MyWorld". A bare
                        // "level.dat" or "/level.dat" sets levelDatAtTop instead.
                        int slashIdx = entryName.lastIndexOf('/');
                        if (slashIdx > 0) {
                            worldFolderName = entryName.substring(0, slashIdx);
                            int firstSlash = worldFolderName.indexOf('/');
                            if (firstSlash > 0) {
                                worldFolderName = worldFolderName.substring(0, firstSlash);
                            }
                        } else {
                            levelDatAtTop = true;
                        }
                    }
                    // Entries are skipped without reading them, since only names and the count
                    // matter here.
                    scanZip.closeEntry();
                }
            }
            
            // The fallback keeps only letters, digits, '-', '_' and spaces. For example, "Sky
            // Block!" becomes "Sky Block".
            if (worldFolderName == null || worldFolderName.isEmpty()) {
                worldFolderName = fallbackName.replaceAll("[^a-zA-Z0-9-_ ]", "");
            }
            
            // Handle duplicates
            Path worldPath = savesDir.resolve(worldFolderName);
            int counter = 1;
            // Appends an increasing counter until the name is free. If "MyWorld" and "MyWorld_1"
            // exist, "MyWorld_2" is used.
            while (Files.exists(worldPath)) {
                worldPath = savesDir.resolve(worldFolderName + "_" + counter++);
            }
            // The unique name replaces the original, so the mapping and the return value both use
            // it.
            worldFolderName = worldPath.getFileName().toString();
            
            // Second pass: extract all files
            try (var extractZip = new ZipInputStream(new FileInputStream(zipFile.toFile()))) {
                ZipEntry extractEntry;
                String rootFolder = null;
                int extracted = 0;
                
                while ((extractEntry = extractZip.getNextEntry()) != null) {
                    extracted++;
                    String entryName = extractEntry.getName();
                    
                    // Report progress
                    if (statusCallback != null && totalEntries > 0) {
                        // For example, entry 3 of 12 shows "Extracting... 25% (3/12)".
                        int pct = (int)((extracted * 100.0) / totalEntries);
                        statusCallback.accept("Extracting... " + pct + "% (" + extracted + "/" + totalEntries + ")");
                    }
                    
                    // The root folder is taken from the first entry that contains a slash and
                    // never changes after that; later entries under a different top folder fall
                    // through to the last branch and are nested under the world folder with their
                    // full name. A world whose level.dat is at the top has no root folder.
                    if (rootFolder == null && !levelDatAtTop && entryName.contains("/")) {
                        rootFolder = entryName.substring(0, entryName.indexOf('/'));
                    }
                    
                    String targetName;
                    // With rootFolder "Pack" and world folder "Pack_1", "Pack/region/r.0.0.mca"
                    // maps to "Pack_1/region/r.0.0.mca", and "Pack" maps to "Pack_1". With
                    // level.dat at the top, "level.dat" maps to "Pack_1/level.dat".
                    if (rootFolder != null && entryName.startsWith(rootFolder + "/")) {
                        targetName = worldFolderName + entryName.substring(rootFolder.length());
                    } else if (rootFolder != null && entryName.equals(rootFolder)) {
                        targetName = worldFolderName;
                    } else {
                        targetName = worldFolderName + "/" + entryName;
                    }
                    
                    // Normalizing resolves ".." segments before the containment check.
                    // "Pack/../../x" normalizes to a path outside the world folder and is skipped.
                    Path targetPath = savesDir.resolve(targetName).normalize();
                    
                    // Skip entries that would escape the world folder
                    if (!targetPath.startsWith(worldPath.normalize())) {
                        extractZip.closeEntry();
                        continue;
                    }
                    
                    // Files create their parent folders too, since an archive may list a file
                    // before its directory entry or omit that entry.
                    if (extractEntry.isDirectory()) {
                        Files.createDirectories(targetPath);
                    } else {
                        Files.createDirectories(targetPath.getParent());
                        // A repeated entry name overwrites the earlier copy.
                        try (var os = Files.newOutputStream(targetPath)) {
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int len;
                            // ZipInputStream.read returns data only for the current entry and -1
                            // at its end.
                            while ((len = extractZip.read(buffer)) > 0) {
                                os.write(buffer, 0, len);
                            }
                        }
                    }
                    extractZip.closeEntry();
                }
            }
            
            DownloadableMod.LOGGER.info("Extracted world to: {}", worldPath);
            // The unique name is returned, not the one found in the archive.
            return worldFolderName;
            
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error extracting world zip: {}", e.getMessage());
            // Any I/O or zip error ends up here as null, which callers read as failure.
            return null;
        }
    }
    
    /**
     * Extract a world ZIP file - extracts ALL files from the zip.
     */
    private String extractWorldZip(Path zipFile, Path savesDir, String fallbackName) {
        // Performs the same two-pass mapping as extractWorldZipWithProgress, without counting
        // entries or reporting status. The scan stream stays open until extraction finishes.
        try {
            // First pass: find the world root folder (contains level.dat)
            try (var scanZip = new ZipInputStream(new FileInputStream(zipFile.toFile()))) {
                ZipEntry entry;
                String worldFolderName = null;
                // A level.dat at the top of the archive means the world files are not in a folder
                boolean levelDatAtTop = false;
                
                while ((entry = scanZip.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    // Find level.dat which confirms the world root
                    if (entryName.endsWith("level.dat") && worldFolderName == null) {
                        int slashIdx = entryName.lastIndexOf('/');
                        // Keeps only the top-level folder above level.dat, as the progress version
                        // does.
                        if (slashIdx > 0) {
                            worldFolderName = entryName.substring(0, slashIdx);
                            // Get just the top-level folder name
                            int firstSlash = worldFolderName.indexOf('/');
                            if (firstSlash > 0) {
                                worldFolderName = worldFolderName.substring(0, firstSlash);
                            }
                        } else {
                            levelDatAtTop = true;
                        }
                    }
                    scanZip.closeEntry();
                }
                
                // Use fallback name if no level.dat found
                if (worldFolderName == null || worldFolderName.isEmpty()) {
                    // The same character filter as the progress version.
                    worldFolderName = fallbackName.replaceAll("[^a-zA-Z0-9-_ ]", "");
                }
                
                // Handle duplicate names
                Path worldPath = savesDir.resolve(worldFolderName);
                int counter = 1;
                // Finds a free folder name by suffixing "_1", "_2" and so on.
                while (Files.exists(worldPath)) {
                    worldPath = savesDir.resolve(worldFolderName + "_" + counter++);
                }
                worldFolderName = worldPath.getFileName().toString();
                
                // Second pass: extract ALL files
                try (var extractZip = new ZipInputStream(new FileInputStream(zipFile.toFile()))) {
                    ZipEntry extractEntry;
                    String rootFolder = null;
                    
                    while ((extractEntry = extractZip.getNextEntry()) != null) {
                        String entryName = extractEntry.getName();
                        
                        // Determine the original root folder name; none when level.dat is at the top
                        if (rootFolder == null && !levelDatAtTop && entryName.contains("/")) {
                            rootFolder = entryName.substring(0, entryName.indexOf('/'));
                        }
                        
                        // Map the path - everything inside the archive root goes into our world folder
                        String targetName;
                        if (rootFolder != null && entryName.startsWith(rootFolder + "/")) {
                            // Remove the original root folder, add our new world folder
                            targetName = worldFolderName + entryName.substring(rootFolder.length());
                        } else if (rootFolder != null && entryName.equals(rootFolder)) {
                            // The root folder itself
                            targetName = worldFolderName;
                        } else {
                            // File at archive root level - put it in the world folder
                            targetName = worldFolderName + "/" + entryName;
                        }
                        
                        // The same normalized containment check skips entries that would land
                        // outside worldPath.
                        Path targetPath = savesDir.resolve(targetName).normalize();
                        
                        // Skip entries that would escape the world folder
                        if (!targetPath.startsWith(worldPath.normalize())) {
                            extractZip.closeEntry();
                            continue;
                        }
                        
                        if (extractEntry.isDirectory()) {
                            Files.createDirectories(targetPath);
                        } else {
                            Files.createDirectories(targetPath.getParent());
                            try (var os = Files.newOutputStream(targetPath)) {
                                byte[] buffer = new byte[BUFFER_SIZE];
                                int len;
                                while ((len = extractZip.read(buffer)) > 0) {
                                    os.write(buffer, 0, len);
                                }
                            }
                        }
                        extractZip.closeEntry();
                    }
                }
                
                DownloadableMod.LOGGER.info("Extracted world to: {}", worldPath);
                // The unique folder name, which may carry a counter suffix.
                return worldFolderName;
            }
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error extracting world zip: {}", e.getMessage());
            // A failure in either pass returns null.
            return null;
        }
    }

    /**
     * Result of an installation attempt.
     */
    public static class InstallResult {
        /**
         * success and message are fixed at construction. dependenciesInstalled stays 0 unless the
         * three-argument constructor is used.
         */
        private final boolean success;
        private final String message;
        private int dependenciesInstalled = 0;

        /**
         * The dependency count stays at its default of 0 with this constructor.
         */
        public InstallResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        /**
         * Stores the caller's dependency count as given, without checking it.
         */
        public InstallResult(boolean success, String message, int dependenciesInstalled) {
            this.success = success;
            this.message = message;
            this.dependenciesInstalled = dependenciesInstalled;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
        
        /**
         * Reports 0 for results built with the two-argument constructor.
         */
        public int getDependenciesInstalled() {
            return dependenciesInstalled;
        }
    }
}
