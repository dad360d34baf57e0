/*
 * Sends HTTP GET requests to a CurseForge-style REST API and turns the JSON replies into project,
 * world and file objects. Public methods hand the work to a four-thread pool and return
 * CompletableFutures. Each task builds a path, calls get for the parsed JSON root, and maps its
 * "data" array or object through parseProject, parseWorld or parseFile. Errors are logged and
 * become an empty list or null, not a failed future. Project searches and file lists are filtered
 * by the mod's game version constant and keep files whose loader tags are empty or include Fabric;
 * worlds get no such filter.
 */
package com.pelrelor.api;

import com.pelrelor.DownloadableMod;
import com.pelrelor.model.ModInfo;
import com.pelrelor.model.ModVersion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client for the CurseForge API v1.
 * Searches projects and worlds for Minecraft and lists their files.
 */
public class CurseForgeAPI {

    /**
     * A system property can replace the base address, so requests can go to another server with
     * the same paths; each request path is appended to it as is.
     */
    private static final String BASE_URL = System.getProperty("downloadable.curseforge.url", "https://api.curseforge.com/v1");
    // The key is only sent when the setting gives one; none ships with the mod.
    private static final String API_KEY = System.getProperty("downloadable.curseforge.key");
    private static final String USER_AGENT = "Downloadable/1.0.0 (https://mod-site.example)";
    /**
     * Used for both the connect and the read timeout, in milliseconds, so each step can wait up to
     * 15 seconds.
     */
    private static final int TIMEOUT = 15000;

    private static final int GAME_ID = 432;
    private static final int WORLD_CLASS_ID = 17;
    private static final int FABRIC_LOADER_TYPE = 4;
    // The API returns at most 50 entries a page.
    private static final int MAX_PAGE_SIZE = 50;
    /**
     * Used both as the gameVersion query filter and to pick a project's own file in parseProject,
     * so both places agree on the version.
     */
    private static final String MC_VERSION = DownloadableMod.MINECRAFT_VERSION;
    /**
     * Lower-case loader names recognised among a file's tags; parseFile ignores any other tag that
     * is not a version.
     */
    private static final List<String> LOADERS = List.of("fabric", "forge", "neoforge", "quilt");

    /**
     * Created on the first getInstance call; later calls return the same object, so all callers
     * share one thread pool.
     */
    private static CurseForgeAPI instance;
    private final ExecutorService executor;

    private CurseForgeAPI() {
        // Each supplyAsync task of this client runs on these four threads, so at most four
        // requests run at once and further ones wait in the queue.
        this.executor = Executors.newFixedThreadPool(4);
    }

    public static CurseForgeAPI getInstance() {
        if (instance == null) {
            instance = new CurseForgeAPI();
        }
        return instance;
    }

    /**
     * Content classes shared with the Modrinth tabs, with their CurseForge class id.
     */
    public enum ContentType {
        MOD(6),
        RESOURCE_PACK(12),
        SHADER(6552),
        DATA_PACK(6945);

        private final int classId;

        ContentType(int classId) {
            this.classId = classId;
        }

        public int getClassId() {
            return classId;
        }

        /**
         * Unknown or missing class ids fall back to MOD, for example 0 from a listing with no
         * classId, so the type is never null.
         */
        static ContentType fromClassId(int classId) {
            for (ContentType type : values()) {
                if (type.classId == classId) {
                    return type;
                }
            }
            return MOD;
        }
    }

    /**
     * Sort fields of the search endpoint.
     */
    public enum SortOption {
        POPULARITY(2),
        LAST_UPDATED(3),
        TOTAL_DOWNLOADS(6),
        RELEASED_DATE(11),
        RATING(12);

        private final int sortField;

        SortOption(int sortField) {
            this.sortField = sortField;
        }

        public int getSortField() {
            return sortField;
        }
    }

    /**
     * CurseForge has no relevance sort, so relevance is served by popularity.
     */
    public static SortOption fromModrinthSort(ModrinthAPI.SortOption sort) {
        // The switch covers each Modrinth option, so the result is never null.
        return switch (sort) {
            case RELEVANCE -> SortOption.POPULARITY;
            case DOWNLOADS -> SortOption.TOTAL_DOWNLOADS;
            case FOLLOWS -> SortOption.RATING;
            case NEWEST -> SortOption.RELEASED_DATE;
            case UPDATED -> SortOption.LAST_UPDATED;
        };
    }

    public CompletableFuture<List<CurseForgeProject>> getPopularProjects(int limit, ContentType type, SortOption sort) {
        // An empty query sends an empty searchFilter, so only class, version filter and sort shape
        // the page, which starts at index 0.
        return searchProjects("", 0, limit, type, sort);
    }

    public CompletableFuture<List<CurseForgeProject>> searchProjects(String query, int offset, int limit, ContentType type) {
        return searchProjects(query, offset, limit, type, SortOption.POPULARITY);
    }

    /**
     * Mods are limited to Fabric files for MC 1.21.1; other types only to the game version.
     * Failures resolve to an empty list, like the Modrinth client.
     */
    public CompletableFuture<List<CurseForgeProject>> searchProjects(String query, int offset, int limit,
            ContentType type, SortOption sort) {
        return CompletableFuture.supplyAsync(() -> {
            List<CurseForgeProject> projects = new ArrayList<>();
            try {
                // A MOD search adds "&gameVersion=" plus MC_VERSION and "&modLoaderType=4"; every
                // other type adds only the gameVersion part.
                String filter = "&gameVersion=" + MC_VERSION
                        + (type == ContentType.MOD ? "&modLoaderType=" + FABRIC_LOADER_TYPE : "");
                // One malformed entry throws out of the loop; projects parsed before it are still
                // returned and the rest of the page is lost.
                for (JsonElement element : search(query, type.getClassId(), filter, sort, offset, limit)) {
                    projects.add(parseProject(element.getAsJsonObject()));
                }
            } catch (Exception e) {
                // Only the message is logged, and the future still completes normally with
                // whatever was collected.
                DownloadableMod.LOGGER.error("Error searching CurseForge: {}", e.getMessage());
            }
            return projects;
        }, executor);
    }

    public CompletableFuture<List<CurseForgeWorld>> getPopularWorlds(int limit) {
        return getPopularWorldsWithOffset(0, limit);
    }

    public CompletableFuture<List<CurseForgeWorld>> getPopularWorldsWithOffset(int offset, int limit) {
        return searchWorlds("", offset, limit);
    }

    public CompletableFuture<List<CurseForgeWorld>> searchWorlds(String query, int offset, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<CurseForgeWorld> worlds = new ArrayList<>();
            try {
                // Worlds are always sorted by total downloads and get no version or loader filter,
                // so the query text, offset and limit are the only inputs.
                for (JsonElement element : search(query, WORLD_CLASS_ID, "", SortOption.TOTAL_DOWNLOADS, offset, limit)) {
                    worlds.add(parseWorld(element.getAsJsonObject()));
                }
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error searching CurseForge worlds: {}", e.getMessage());
            }
            return worlds;
        }, executor);
    }

    /**
     * Files for MC 1.21.1, newest first. Files made for other loaders are left out; files that name
     * no loader (packs, shaders) are kept.
     */
    public CompletableFuture<List<CurseForgeFile>> getProjectFiles(int projectId) {
        return CompletableFuture.supplyAsync(() -> {
            List<CurseForgeFile> files = new ArrayList<>();
            try {
                // Only the first page of up to MAX_PAGE_SIZE files is requested, so files beyond
                // that page never appear; the list keeps the order the server sent.
                for (CurseForgeFile file : fetchFiles(projectId, "&gameVersion=" + MC_VERSION)) {
                    if (file.isForFabricOrAnyLoader()) {
                        files.add(file);
                    }
                }
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error getting files for {}: {}", projectId, e.getMessage());
            }
            return files;
        }, executor);
    }

    public CompletableFuture<List<CurseForgeFile>> getWorldFiles(int worldId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Unlike getProjectFiles, world files get no version or loader filter.
                return fetchFiles(worldId, "");
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error getting world files for {}: {}", worldId, e.getMessage());
                return new ArrayList<>();
            }
        }, executor);
    }

    /**
     * Asks for the download address of a file listed without one; null when it is refused.
     */
    public CompletableFuture<String> getDownloadUrl(int projectId, int fileId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The address comes back under "data"; a refused request is a status other than
                // 200, which get turns into an IOException and this method into null.
                JsonObject root = get("/mods/" + projectId + "/files/" + fileId + "/download-url");
                return getStringOrNull(root, "data");
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error getting download URL for {}/{}: {}", projectId, fileId, e.getMessage());
                return null;
            }
        }, executor);
    }

    /**
     * The newest compatible file with a direct download, else the newest compatible file, else null.
     */
    public CompletableFuture<CurseForgeFile> getBestFile(int projectId) {
        return getProjectFiles(projectId).thenApply(files -> {
            // The first file in list order with a download URL wins: for [a without URL, b with
            // URL] the result is b, and for [a without URL] alone it is a.
            for (CurseForgeFile file : files) {
                if (file.hasDirectDownload()) {
                    return file;
                }
            }
            return files.isEmpty() ? null : files.get(0);
        });
    }

    public CompletableFuture<CurseForgeProject> getProject(int modId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A missing or malformed "data" object throws inside the try and also yields null.
                return parseProject(get("/mods/" + modId).getAsJsonObject("data"));
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error getting CurseForge project {}: {}", modId, e.getMessage());
                return null;
            }
        }, executor);
    }

    private JsonArray search(String query, int classId, String filter, SortOption sort, int offset, int limit) throws IOException {
        // The query is trimmed and URL-encoded, null counts as empty, and the page size is capped:
        // limit 80 sends pageSize=50, limit 20 sends 20, and " clumps " is sent as
        // searchFilter=clumps.
        String path = "/mods/search?gameId=" + GAME_ID
                + "&classId=" + classId
                + filter
                + "&searchFilter=" + URLEncoder.encode(query == null ? "" : query.trim(), StandardCharsets.UTF_8)
                + "&sortField=" + sort.getSortField()
                + "&sortOrder=desc"
                + "&index=" + offset
                + "&pageSize=" + Math.min(limit, MAX_PAGE_SIZE);
        // A reply without a "data" array returns null here, and the callers' loops then throw a
        // NullPointerException that their catch blocks log.
        return get(path).getAsJsonArray("data");
    }

    private List<CurseForgeFile> fetchFiles(int projectId, String filter) throws IOException {
        List<CurseForgeFile> files = new ArrayList<>();
        // The page size and the filter share one query string, so filter must start with "&" or be
        // empty.
        JsonArray data = get("/mods/" + projectId + "/files?pageSize=" + MAX_PAGE_SIZE + filter).getAsJsonArray("data");
        for (JsonElement element : data) {
            files.add(parseFile(element.getAsJsonObject()));
        }
        return files;
    }

    private JsonObject get(String path) throws IOException {
        // A new connection object is opened for each call, and the finally block disconnects it
        // whether the call succeeds or fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json");
            // The key header is added only for a non-empty setting, so without one the requests
            // carry no key.
            if (API_KEY != null && !API_KEY.isEmpty()) {
                connection.setRequestProperty("x-api-key", API_KEY);
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes an IOException that
            // the public methods catch and log, and the body is never read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read into memory as UTF-8; a body that is not a JSON object
                // throws here as well.
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } finally {
            connection.disconnect();
        }
    }

    private CurseForgeProject parseProject(JsonObject obj) {
        CurseForgeProject project = new CurseForgeProject();
        project.id = obj.get("id").getAsInt();
        project.type = ContentType.fromClassId(obj.has("classId") ? obj.get("classId").getAsInt() : 0);
        fillCommon(obj, project);
        // A logo that is missing or not an object leaves the thumbnail null.
        project.thumbnailUrl = obj.has("logo") && obj.get("logo").isJsonObject()
                ? getStringOrNull(obj.getAsJsonObject("logo"), "thumbnailUrl") : null;

        // The project's own download is its newest latest file made for this game version and
        // loader, the same rule as getProjectFiles.
        if (obj.has("latestFiles")) {
            for (JsonElement element : obj.getAsJsonArray("latestFiles")) {
                CurseForgeFile file = parseFile(element.getAsJsonObject());
                // Files are checked in the order listed and the first match wins; if none matches,
                // fileId stays 0 and fileName and directDownloadUrl stay null, so
                // hasDirectDownload is false.
                if (file.gameVersions.contains(MC_VERSION) && file.isForFabricOrAnyLoader()) {
                    project.fileId = file.id;
                    project.fileName = file.fileName;
                    project.directDownloadUrl = file.downloadUrl;
                    break;
                }
            }
        }
        return project;
    }

    private CurseForgeWorld parseWorld(JsonObject obj) {
        CurseForgeWorld world = new CurseForgeWorld();
        world.id = obj.get("id").getAsInt();
        fillCommon(obj, world);
        if (obj.has("latestFiles") && obj.getAsJsonArray("latestFiles").size() > 0) {
            // Only the first latest file is looked at, with no version check; a missing or null
            // downloadUrl leaves the world without a direct download.
            world.directDownloadUrl = getStringOrNull(obj.getAsJsonArray("latestFiles").get(0).getAsJsonObject(), "downloadUrl");
        }
        return world;
    }

    private void fillCommon(JsonObject obj, Listing listing) {
        // A missing name becomes "Unnamed"; a missing author stays null, which getAuthor later
        // shows as "Unknown".
        listing.title = obj.has("name") ? obj.get("name").getAsString() : "Unnamed";
        listing.description = getStringOrNull(obj, "summary");
        // The count can be sent with a fraction.
        listing.downloads = obj.has("downloadCount") ? (long) obj.get("downloadCount").getAsDouble() : 0;
        if (obj.has("authors") && obj.getAsJsonArray("authors").size() > 0) {
            // Only the first author is kept.
            listing.author = getStringOrNull(obj.getAsJsonArray("authors").get(0).getAsJsonObject(), "name");
        }
        if (obj.has("links") && obj.get("links").isJsonObject()) {
            listing.url = getStringOrNull(obj.getAsJsonObject("links"), "websiteUrl");
        }
    }

    private CurseForgeFile parseFile(JsonObject obj) {
        CurseForgeFile file = new CurseForgeFile();
        file.id = obj.get("id").getAsInt();
        file.fileName = getStringOrNull(obj, "fileName");
        file.displayName = getStringOrNull(obj, "displayName");
        file.downloadUrl = getStringOrNull(obj, "downloadUrl");
        // A missing length gives 0, which getFormattedSize shows as "0 B".
        file.fileSize = obj.has("fileLength") ? obj.get("fileLength").getAsLong() : 0;
        int releaseType = obj.has("releaseType") ? obj.get("releaseType").getAsInt() : 0;
        // Any other release code, or none at all, leaves releaseType null.
        file.releaseType = switch (releaseType) {
            case 1 -> "release";
            case 2 -> "beta";
            case 3 -> "alpha";
            default -> null;
        };
        // The list mixes game versions with loader and side tags, e.g. "1.21.1", "Fabric", "Client".
        if (obj.has("gameVersions")) {
            for (JsonElement element : obj.getAsJsonArray("gameVersions")) {
                String tag = element.getAsString();
                // The pattern takes two or three dot-separated numbers: "1.21" and "1.21.1" count
                // as versions, "1.21-Snapshot" and "Fabric" do not.
                if (tag.matches("\\d+\\.\\d+(\\.\\d+)?")) {
                    file.gameVersions.add(tag);
                    // gameVersion keeps the first version tag in list order, while gameVersions
                    // collects all of them.
                    if (file.gameVersion == null) {
                        file.gameVersion = tag;
                    }
                } else if (LOADERS.contains(tag.toLowerCase())) {
                    file.loaders.add(tag.toLowerCase());
                }
            }
        }
        if (obj.has("dependencies")) {
            for (JsonElement element : obj.getAsJsonArray("dependencies")) {
                JsonObject depObj = element.getAsJsonObject();
                // Relation type 3 is a required dependency.
                if (depObj.has("relationType") && depObj.get("relationType").getAsInt() == 3) {
                    CurseForgeDependency dep = new CurseForgeDependency();
                    // Only the dependency's project id is kept; a required entry without modId
                    // throws, and the whole file parse fails with it.
                    dep.modId = depObj.get("modId").getAsInt();
                    file.requiredDependencies.add(dep);
                }
            }
        }
        return file;
    }

    private String getStringOrNull(JsonObject obj, String key) {
        // JSON null counts as missing, so both an absent key and a key set to null give null.
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return null;
    }

    /**
     * Fields shared by projects and worlds.
     */
    private static class Listing {
        String title;
        String author;
        String description;
        String url;
        long downloads;

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            // Shown when fillCommon found no author.
            return author != null ? author : "Unknown";
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class CurseForgeProject extends Listing {
        public int id;
        public ContentType type = ContentType.MOD;
        public String fileName;
        public int fileId;
        public String thumbnailUrl;
        private String directDownloadUrl;

        /**
         * Prefixed so CurseForge ids never collide with Modrinth ids in the installed registry.
         */
        public String getProjectId() {
            // For example id 42 gives "cf-42".
            return "cf-" + id;
        }

        public String getFormattedDownloads() {
            return ModInfo.formatDownloads(downloads);
        }

        public boolean hasDirectDownload() {
            return directDownloadUrl != null && !directDownloadUrl.isEmpty();
        }

        public String getDirectDownloadUrl() {
            return directDownloadUrl;
        }
    }

    public static class CurseForgeWorld extends Listing {
        public int id;
        private String directDownloadUrl;

        public int getDownloads() {
            // Counts above the int range are clamped: 3,000,000,000 is returned as 2,147,483,647.
            return (int) Math.min(downloads, Integer.MAX_VALUE);
        }

        public boolean hasDirectDownload() {
            return directDownloadUrl != null && !directDownloadUrl.isEmpty();
        }

        public String getDirectDownloadUrl() {
            return directDownloadUrl;
        }
    }

    public static class CurseForgeFile {
        public int id;
        public String fileName;
        public String displayName;
        public String downloadUrl;
        public long fileSize;
        public String releaseType;
        public String gameVersion;
        private final List<String> gameVersions = new ArrayList<>();
        private final List<String> loaders = new ArrayList<>();
        /**
         * Filled by parseFile with relation type 3 entries only; the getter returns this list
         * itself, not a copy.
         */
        private final List<CurseForgeDependency> requiredDependencies = new ArrayList<>();

        public String getVersionNumber() {
            // Falls back to the file name when the display name is missing.
            return displayName != null ? displayName : fileName;
        }

        public String getFormattedSize() {
            return ModVersion.formatSize(fileSize);
        }

        public boolean hasDirectDownload() {
            return downloadUrl != null && !downloadUrl.isEmpty();
        }

        public List<CurseForgeDependency> getRequiredDependencies() {
            return requiredDependencies;
        }

        boolean isForFabricOrAnyLoader() {
            // A file tagged only "forge" is dropped; one tagged both "forge" and "fabric", or with
            // no loader tag at all, is kept.
            return loaders.isEmpty() || loaders.contains("fabric");
        }
    }

    public static class CurseForgeDependency {
        public int modId;
    }
}
