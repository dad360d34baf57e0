/*
 * Wraps HTTP GET calls to Modrinth's v2 REST service for project search, project details, version
 * lists, single versions and a reachability probe, returning CompletableFutures that run on a
 * private four-thread pool. Each public lookup first checks one of four expiring ConcurrentHashMap
 * caches keyed by its arguments and returns an already-completed future on a fresh hit. On a miss
 * it builds the URL, fetches the body through makeRequest, hand-parses the JSON with JsonParser
 * into model objects and caches the result. Exceptions are caught, logged and turned into empty or
 * null results, so the futures complete normally. Two volatile fields, isModrinthDown and
 * lastStatusCheck, are written by makeRequest as a side effect of every request and are read or
 * reset by the status methods. Callers get the object through getInstance and call shutdown to
 * stop the pool.
 */
package com.pelrelor.api;

import com.pelrelor.DownloadableMod;
import com.pelrelor.model.ModInfo;
import com.pelrelor.model.ModVersion;
import com.pelrelor.model.SearchResult;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Client for the Modrinth API v2.
 * Provides methods to search and get details of projects and versions.
 */
public class ModrinthAPI {
    
    /**
     * Read once when the class is initialised, so changing the system property afterwards has no
     * effect. Endpoint paths such as /search are appended directly, so an override should have no
     * trailing slash.
     */
    private static final String BASE_URL = System.getProperty("downloadable.modrinth.url", "https://api.modrinth.com/v2");
    /**
     * Sent as the User-Agent header on every data request and every status probe.
     */
    private static final String USER_AGENT = "Downloadable/1.0.0 (https://mod-site.example)";
    /**
     * Milliseconds, applied separately to connecting and to each read. A stalled data request can
     * therefore take about 30 seconds before it fails.
     */
    private static final int TIMEOUT = 15000;
    
    // Status-check timeout and cache interval
    private static final int STATUS_TIMEOUT = 5000;
    /**
     * Written by makeRequest and checkServiceStatus on pool threads and read by callers on other
     * threads. It is volatile so each side sees the latest value.
     */
    private volatile boolean isModrinthDown = false;
    /**
     * Epoch milliseconds of the last recorded health observation. Zero means nothing has been
     * recorded yet, which makes the first checkServiceStatus call probe.
     */
    private volatile long lastStatusCheck = 0;
    /**
     * Example: if a check is recorded at t=1000, a call at t=20000 reuses the recorded state,
     * while a call at t=31001 sends a new probe.
     */
    private static final long STATUS_CHECK_INTERVAL = 30000; // Check status every 30 seconds
    
    /**
     * Service status information
     */
    public static class ServiceStatus {
        public final boolean isOperational;
        public final String message;
        /**
         * Epoch milliseconds copied from lastStatusCheck, so it is 0 if nothing has been recorded.
         */
        public final long lastChecked;
        /**
         * Set to 0 when the status is built from the shared fields and no probe was sent.
         */
        public final int responseTimeMs;
        
        public ServiceStatus(boolean isOperational, String message, long lastChecked, int responseTimeMs) {
            this.isOperational = isOperational;
            this.message = message;
            this.lastChecked = lastChecked;
            this.responseTimeMs = responseTimeMs;
        }
    }
    
    // TTL for cached items (5 minutes)
    private static final long CACHE_EXPIRY_MS = 300000;
    
    /**
     * Created lazily by getInstance, with no locking.
     */
    private static ModrinthAPI instance;
    /**
     * Fixed pool of four threads, shared by every async lookup and status probe. The threads stay
     * alive until shutdown is called.
     */
    private final ExecutorService executor;
    private final Gson gson;
    
    // Cache for API responses with expiry
    private final Map<String, CacheEntry<SearchResult>> searchCache = new ConcurrentHashMap<>();
    private final Map<String, CacheEntry<ModInfo>> projectCache = new ConcurrentHashMap<>();
    private final Map<String, CacheEntry<List<ModVersion>>> versionsCache = new ConcurrentHashMap<>();
    private final Map<String, CacheEntry<ModVersion>> versionCache = new ConcurrentHashMap<>();
    
    /**
     * Cache entry with timestamp for expiration
     */
    private static class CacheEntry<T> {
        final T data;
        final long timestamp;
        
        /**
         * The timestamp is taken when the entry is built, after the response has arrived, so an
         * entry's age counts from storage time.
         */
        CacheEntry(T data) {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * The comparison is strict. An entry stored at t=0 is still valid at t=300000 and expired
         * at t=300001. Expired entries are not removed here; they stay in the map until a later
         * successful fetch overwrites them or clearCache runs.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > CACHE_EXPIRY_MS;
        }
    }
    
    private ModrinthAPI() {
        this.executor = Executors.newFixedThreadPool(4);
        this.gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }
    
    /**
     * The first caller creates the instance, and every later call returns that same object.
     */
    public static ModrinthAPI getInstance() {
        if (instance == null) {
            instance = new ModrinthAPI();
        }
        return instance;
    }
    
    /**
     * Project types in Modrinth
     */
    public enum ProjectType {
        /**
         * MOD is the only constant with a loader. searchProjects and getVersions compare against
         * MOD and write "fabric" directly instead of reading getLoader.
         */
        MOD("mod", "fabric"),
        RESOURCEPACK("resourcepack", null),
        DATAPACK("datapack", null),
        SHADER("shader", null),
        MODPACK("modpack", null),
        EXTERNAL("external", null);
        
        private final String type;
        private final String loader; // Required loader for mods
        
        ProjectType(String type, String loader) {
            this.type = type;
            this.loader = loader;
        }
        
        /**
         * Supplies the project_type facet value for non-MOD searches.
         */
        public String getType() {
            return type;
        }
        
        public String getLoader() {
            return loader;
        }
    }
    
    /**
     * Sort options for search results.
     * These map directly to Modrinth API 'index' parameter values.
     */
    public enum SortOption {
        RELEVANCE("relevance", "Relevance"),
        DOWNLOADS("downloads", "Downloads"),
        FOLLOWS("follows", "Follows"),
        NEWEST("newest", "Newest"),
        UPDATED("updated", "Updated");
        
        /**
         * Sent unchanged as the search index query parameter.
         */
        private final String apiValue;
        private final String displayName;
        
        SortOption(String apiValue, String displayName) {
            this.apiValue = apiValue;
            this.displayName = displayName;
        }
        
        public String getApiValue() {
            return apiValue;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        /**
         * Steps through the constants in declaration order and wraps around at the end. For
         * UPDATED, ordinal 4 gives (4 + 1) % 5 = 0, which is RELEVANCE.
         */
        public SortOption next() {
            SortOption[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }
    
    /**
     * Search for mods on Modrinth (default: mods for MC 1.21.1 with Fabric)
     */
    public CompletableFuture<SearchResult> searchMods(String query, int offset, int limit) {
        // Delegates with ProjectType.MOD, and the next overload then adds the DOWNLOADS sort.
        return searchProjects(query, offset, limit, ProjectType.MOD);
    }
    
    /**
     * Search for projects on Modrinth with specific type and default sort
     */
    public CompletableFuture<SearchResult> searchProjects(String query, int offset, int limit, ProjectType projectType) {
        // DOWNLOADS is the sort used whenever the caller does not choose one.
        return searchProjects(query, offset, limit, projectType, SortOption.DOWNLOADS);
    }
    
    /**
     * Search for projects on Modrinth with specific type and sort option
     */
    public CompletableFuture<SearchResult> searchProjects(String query, int offset, int limit, ProjectType projectType, SortOption sortOption) {
        // Check cache (include sort option in cache key)
        String cacheKey = query + "|" + offset + "|" + limit + "|" + projectType + "|" + sortOption;
        // The key joins the query, offset, limit, type and sort with pipes, for example
        // "sodium|0|20|MOD|DOWNLOADS". Any change to an argument is therefore a separate entry.
        CacheEntry<SearchResult> cached = searchCache.get(cacheKey);
        // A hit never touches the executor. Stages the caller chains onto the completed future run
        // on the caller's own thread.
        if (cached != null && !cached.isExpired()) {
            DownloadableMod.LOGGER.debug("Modrinth cache hit for search: {}", cacheKey);
            return CompletableFuture.completedFuture(cached.data);
        }
        
        // Runs on this class's pool rather than the common fork-join pool.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Build facets based on project type
                String facets;
                // For mods, three single-condition facet groups require the configured Minecraft
                // version, the fabric category and the mod project type together. Other types are
                // filtered only by their project_type value.
                if (projectType == ProjectType.MOD) {
                    // For mods, require the specific MC version and Fabric loader
                    facets = "[[\"versions:" + DownloadableMod.MINECRAFT_VERSION + "\"],[\"categories:fabric\"],[\"project_type:mod\"]]";
                } else {
                    // For other types, just filter by type
                    facets = "[[\"project_type:" + projectType.getType() + "\"]]";
                }
                
                StringBuilder urlBuilder = new StringBuilder(BASE_URL + "/search?");
                // The query is URL-encoded, so spaces and symbols in user input cannot break the
                // query string.
                urlBuilder.append("query=").append(URLEncoder.encode(query, StandardCharsets.UTF_8));
                urlBuilder.append("&offset=").append(offset);
                urlBuilder.append("&limit=").append(limit);
                // Use the selected sort index
                urlBuilder.append("&index=").append(sortOption.getApiValue());
                // The facets JSON is URL-encoded as one parameter so its brackets, quotes and
                // colons reach the server intact.
                urlBuilder.append("&facets=").append(URLEncoder.encode(facets, StandardCharsets.UTF_8));
                
                DownloadableMod.LOGGER.info("Modrinth API request: type={}, facets={}", projectType, facets);
                
                // Throws IOException for any status other than 200; the catch below handles it.
                String response = makeRequest(urlBuilder.toString());
                // parseSearchResult catches its own parse errors and returns whatever it managed
                // to fill in. It does not throw here.
                SearchResult result = parseSearchResult(response);
                
                // getHits can be null when parsing stopped before the hit list was set, so the
                // count falls back to 0.
                DownloadableMod.LOGGER.info("Modrinth API result: {} hits, total={}", 
                    result.getHits() != null ? result.getHits().size() : 0,
                    result.getTotalHits());
                
                // Cache result
                searchCache.put(cacheKey, new CacheEntry<>(result));
                
                return result;
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error searching mods: {}", e.getMessage());
                return new SearchResult();
            }
        }, executor);
    }
    
    /**
     * Get project details by ID or slug
     */
    public CompletableFuture<ModInfo> getProject(String projectId) {
        // Check cache
        CacheEntry<ModInfo> cached = projectCache.get(projectId);
        // Keyed by the raw string passed in, so looking up the same project by ID and by slug
        // creates two separate entries.
        if (cached != null && !cached.isExpired()) {
            DownloadableMod.LOGGER.debug("Modrinth cache hit for project: {}", projectId);
            return CompletableFuture.completedFuture(cached.data);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The ID or slug is appended without URL encoding.
                String url = BASE_URL + "/project/" + projectId;
                String response = makeRequest(url);
                ModInfo result = parseModInfo(response);
                // A null parse result is not cached, so a later call fetches again.
                if (result != null) {
                    projectCache.put(projectId, new CacheEntry<>(result));
                }
                return result;
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error getting project {}: {}", projectId, e.getMessage());
                // Callers receive null on any failure and must check for it.
                return null;
            }
        }, executor);
    }
    
    /**
     * Get versions for a project (releases appropriate for the project type)
     * @param projectId The project ID
     * @return List of versions
     */
    public CompletableFuture<List<ModVersion>> getVersions(String projectId) {
        // Applies the mod filtering: the configured Minecraft version and the fabric loader.
        return getVersions(projectId, ProjectType.MOD);
    }
    
    /**
     * Get versions for a project with specific type handling
     * @param projectId The project ID
     * @param projectType The type of project (affects filtering)
     * @return List of versions
     */
    public CompletableFuture<List<ModVersion>> getVersions(String projectId, ProjectType projectType) {
        // Cache key includes project type for different filtering
        String cacheKey = projectId + "|" + projectType;
        
        // Check cache
        CacheEntry<List<ModVersion>> cached = versionsCache.get(cacheKey);
        // The key is the project ID plus the type name, for example "abc|MOD", because the MOD and
        // non-MOD requests return differently filtered lists.
        if (cached != null && !cached.isExpired()) {
            DownloadableMod.LOGGER.debug("Modrinth cache hit for versions: {}", cacheKey);
            return CompletableFuture.completedFuture(cached.data);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url;
                
                // The server filters mods: the loaders and game_versions parameters are JSON
                // arrays, URL-encoded as query values.
                if (projectType == ProjectType.MOD) {
                    // For mods, filter by current MC version and Fabric loader
                    String loaders = URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
                    String gameVersions = URLEncoder.encode("[\"" + DownloadableMod.MINECRAFT_VERSION + "\"]", StandardCharsets.UTF_8);
                    url = BASE_URL + "/project/" + projectId + "/version?loaders=" + loaders + "&game_versions=" + gameVersions;
                } else {
                    // For other types (modpacks, resourcepacks, etc.), get all versions
                    url = BASE_URL + "/project/" + projectId + "/version";
                }
                
                DownloadableMod.LOGGER.debug("Fetching versions from: {}", url);
                
                String response = makeRequest(url);
                // parseVersions does not throw on a bad body. It returns the versions it managed
                // to parse, possibly none, and that list is cached below.
                List<ModVersion> versions = parseVersions(response);
                
                DownloadableMod.LOGGER.debug("Found {} versions for {}", versions.size(), projectId);
                
                // Cache result
                versionsCache.put(cacheKey, new CacheEntry<>(versions));
                
                return versions;
            } catch (Exception e) {
                // Any failure of the filtered request, including an HTTP error status, falls
                // through to one unfiltered retry.
                DownloadableMod.LOGGER.error("Error getting versions for {}: {}", projectId, e.getMessage());
                
                // Try without filters as fallback
                try {
                    // The unfiltered endpoint lists every version of the project.
                    String url = BASE_URL + "/project/" + projectId + "/version";
                    String response = makeRequest(url);
                    List<ModVersion> allVersions = parseVersions(response);
                    
                    // For mods, still filter by MC version
                    if (projectType == ProjectType.MOD) {
                        // For mods, the client applies the same criteria the server filter would.
                        // A version needs non-null game-version and loader lists that contain the
                        // configured Minecraft version and "fabric". For example, a version whose
                        // loaders list is ["quilt"] is dropped.
                        return allVersions.stream()
                            .filter(v -> v.getGameVersions() != null && v.getGameVersions().contains(DownloadableMod.MINECRAFT_VERSION))
                            .filter(v -> v.getLoaders() != null && v.getLoaders().contains("fabric"))
                            .collect(Collectors.toList());
                    }
                    // Fallback results are never cached, so the next call tries the filtered
                    // request again.
                    return allVersions;
                } catch (Exception e2) {
                    DownloadableMod.LOGGER.error("Fallback also failed: {}", e2.getMessage());
                    // Returns an empty list, not null, when both attempts fail.
                    return new ArrayList<>();
                }
            }
        }, executor);
    }
    
    /**
     * Get a specific version by ID
     */
    public CompletableFuture<ModVersion> getVersion(String versionId) {
        // Check cache
        CacheEntry<ModVersion> cached = versionCache.get(versionId);
        // Keyed by the exact version ID string.
        if (cached != null && !cached.isExpired()) {
            DownloadableMod.LOGGER.debug("Modrinth cache hit for version: {}", versionId);
            return CompletableFuture.completedFuture(cached.data);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The version ID is appended without URL encoding.
                String url = BASE_URL + "/version/" + versionId;
                String response = makeRequest(url);
                ModVersion result = parseVersion(response);
                // Only non-null results are cached, so a failed lookup is retried on the next
                // call.
                if (result != null) {
                    versionCache.put(versionId, new CacheEntry<>(result));
                }
                return result;
            } catch (Exception e) {
                DownloadableMod.LOGGER.error("Error getting version {}: {}", versionId, e.getMessage());
                // Callers receive null on any failure.
                return null;
            }
        }, executor);
    }
    
    /**
     * Get featured/popular mods
     */
    public CompletableFuture<SearchResult> getFeaturedMods(int offset, int limit) {
        // Search with empty query to get popular mods
        return searchMods("", offset, limit);
    }
    
    /**
     * Check if Modrinth API is operational.
     * This method performs an actual HTTP request to verify connectivity.
     * Results are cached for STATUS_CHECK_INTERVAL to avoid excessive requests.
     */
    public CompletableFuture<ServiceStatus> checkServiceStatus() {
        // Read once and compared against lastStatusCheck, which makeRequest also refreshes on 2xx
        // and 5xx responses.
        long now = System.currentTimeMillis();
        
        // Return cached status if recent enough
        if (now - lastStatusCheck < STATUS_CHECK_INTERVAL) {
            // Inside the window, the status is rebuilt from the shared fields without any network
            // traffic. A data request that succeeded 10 seconds earlier therefore counts as a
            // fresh check and yields "operational" with a response time of 0.
            ServiceStatus cachedStatus = new ServiceStatus(
                !isModrinthDown,
                isModrinthDown ? "Service appears to be down" : "Service is operational",
                lastStatusCheck,
                0
            );
            return CompletableFuture.completedFuture(cachedStatus);
        }
        
        // lastStatusCheck is only updated when a probe finishes. Callers that arrive outside the
        // window before then each start their own probe.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            boolean operational = false;
            String message = "Unknown status";
            int responseTime = 0;
            
            try {
                // Lightweight endpoint used to check connectivity
                String statusUrl = BASE_URL + "/tag/game_version";
                
                URL url = new URL(statusUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                
                try {
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    connection.setRequestProperty("Accept", "application/json");
                    // Five-second limits, shorter than data requests, so a probe fails fast when
                    // the host is unreachable.
                    connection.setConnectTimeout(STATUS_TIMEOUT);
                    connection.setReadTimeout(STATUS_TIMEOUT);
                    
                    // getResponseCode sends the request and waits for the status line. The
                    // response body is never read.
                    int responseCode = connection.getResponseCode();
                    // Measured from before the connection was opened, so it includes connection
                    // setup as well as the server's reply.
                    responseTime = (int)(System.currentTimeMillis() - startTime);
                    
                    // Any 2xx counts as up here, and any other code, 4xx included, marks the
                    // service down. makeRequest only marks it down on 5xx.
                    if (responseCode >= 200 && responseCode < 300) {
                        operational = true;
                        message = "Service is operational (response: " + responseCode + ", " + responseTime + "ms)";
                        isModrinthDown = false;
                    } else {
                        operational = false;
                        message = "Service returned error: " + responseCode;
                        isModrinthDown = true;
                    }
                } finally {
                    // Disconnects on both the success path and the error path.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Connection refusals, unknown hosts and timeouts land here. The message records
                // the exception's simple class name as well as its text.
                responseTime = (int)(System.currentTimeMillis() - startTime);
                operational = false;
                message = "Connection failed: " + e.getClass().getSimpleName() + " - " + e.getMessage();
                isModrinthDown = true;
                
                DownloadableMod.LOGGER.warn("Modrinth status check failed: {}", e.getMessage());
            }
            
            // Set after every probe, whether it succeeded or failed, which starts a new 30-second
            // window for checkServiceStatus.
            lastStatusCheck = System.currentTimeMillis();
            
            ServiceStatus status = new ServiceStatus(operational, message, lastStatusCheck, responseTime);
            DownloadableMod.LOGGER.info("Modrinth status check: {} - {}", 
                operational ? "OPERATIONAL" : "DOWN", message);
            
            return status;
        }, executor);
    }
    
    /**
     * Get the current cached service status (non-blocking)
     */
    public ServiceStatus getCurrentStatus() {
        // Reads only the shared fields, ignoring the check interval and making no request. When
        // the last observation was healthy, the message still reports the status as unknown.
        return new ServiceStatus(
            !isModrinthDown,
            isModrinthDown ? "Service may be down (last check indicated issues)" : "Service status unknown - perform check",
            lastStatusCheck,
            0
        );
    }
    
    /**
     * Force a service status check (bypasses cache)
     */
    public CompletableFuture<ServiceStatus> forceStatusCheck() {
        // With the timestamp at 0, the interval test in checkServiceStatus passes and a probe is
        // sent. A data request finishing in between can set the timestamp again and return the
        // recorded state instead.
        lastStatusCheck = 0; // Reset to force check
        return checkServiceStatus();
    }
    
    /**
     * Check if Modrinth is known to be down (cached result)
     */
    public boolean isServiceDown() {
        // Returns the last recorded flag, which is false before anything has been observed.
        return isModrinthDown;
    }
    
    /**
     * Clear all caches
     */
    public void clearCache() {
        // Empties only the four data caches. The status fields are left unchanged.
        searchCache.clear();
        projectCache.clear();
        versionsCache.clear();
        versionCache.clear();
        DownloadableMod.LOGGER.info("Modrinth API cache cleared");
    }
    
    /**
     * Make an HTTP GET request
     */
    private String makeRequest(String urlString) throws IOException {
        // Shared by every data lookup; the headers and timeouts below apply only to this
        // connection.
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            
            // Sends the request and blocks until the status line arrives or a timeout fires.
            int responseCode = connection.getResponseCode();
            
            // Track success for status checking (any 2xx is success)
            if (responseCode >= 200 && responseCode < 300) {
                // Any 2xx response records the service as up and counts as a status check, which
                // postpones the next probe.
                isModrinthDown = false;
                lastStatusCheck = System.currentTimeMillis();
            } else if (responseCode >= 500) {
                // Server errors indicate service problems
                isModrinthDown = true;
                // A 5xx response records the service as down. 3xx and 4xx responses, such as a 404
                // for an unknown project, leave both status fields unchanged.
                lastStatusCheck = System.currentTimeMillis();
                DownloadableMod.LOGGER.warn("Modrinth returned server error {}: {}", responseCode, urlString);
            }
            
            // Only exactly 200 returns a body. Another 2xx such as 204 marks the service up above
            // but still throws here.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }
            
            // The body is decoded as UTF-8. readLine drops line breaks, which is harmless because
            // JSON does not allow raw line breaks inside strings.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        } finally {
            // Releases the connection on both the return path and the exception path.
            connection.disconnect();
        }
    }
    
    /**
     * Parse search result JSON
     */
    private SearchResult parseSearchResult(String json) {
        // Created before the try block, so fields filled before an error are still returned.
        SearchResult result = new SearchResult();
        
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            
            // The offset, limit and total_hits fields are required. If one is missing, get returns
            // null and the call fails, so the result ends up without hits.
            result.setOffset(root.get("offset").getAsInt());
            result.setLimit(root.get("limit").getAsInt());
            result.setTotalHits(root.get("total_hits").getAsInt());
            
            List<ModInfo> hits = new ArrayList<>();
            // getAsJsonArray returns null when "hits" is absent, which makes size() throw into the
            // catch below.
            JsonArray hitsArray = root.getAsJsonArray("hits");
            
            DownloadableMod.LOGGER.info("Parsing {} hits from API response", hitsArray.size());
            
            int successCount = 0;
            int failCount = 0;
            
            // Each hit is parsed on its own. A hit that fails is counted and skipped, and the rest
            // of the page is kept.
            for (JsonElement element : hitsArray) {
                ModInfo mod = parseModInfoFromSearch(element.getAsJsonObject());
                if (mod != null) {
                    hits.add(mod);
                    successCount++;
                } else {
                    failCount++;
                }
            }
            
            DownloadableMod.LOGGER.info("Parsed mods: {} success, {} failed", successCount, failCount);
            
            // Set only after the loop finishes, so an earlier failure leaves the hit list unset.
            result.setHits(hits);
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error parsing search result: {}", e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Parse mod info from search result object
     */
    private ModInfo parseModInfoFromSearch(JsonObject obj) {
        // Any bad field, such as a non-numeric downloads value, drops the whole hit; the method
        // then returns null.
        try {
            ModInfo mod = new ModInfo();
            
            mod.setSlug(getStringOrNull(obj, "slug"));
            mod.setTitle(getStringOrNull(obj, "title"));
            mod.setDescription(getStringOrNull(obj, "description"));
            mod.setBody(getStringOrNull(obj, "body"));
            // Search result uses "project_id" field, not "id"!
            mod.setProjectId(getStringOrNull(obj, "project_id"));
            // Search hits carry "project_id" and project detail responses carry "id", so reading
            // both lets one parser handle both shapes.
            if (mod.getProjectId() == null) {
                // Fallback to "id" for project detail endpoint
                mod.setProjectId(getStringOrNull(obj, "id"));
            }
            mod.setAuthor(getStringOrNull(obj, "author"));
            mod.setIconUrl(getStringOrNull(obj, "icon_url"));
            // A missing count becomes 0. A JSON null makes getAsInt throw, which drops the hit.
            mod.setDownloads(obj.has("downloads") ? obj.get("downloads").getAsInt() : 0);
            mod.setFollows(obj.has("follows") ? obj.get("follows").getAsInt() : 0);
            mod.setDateCreated(getStringOrNull(obj, "date_created"));
            mod.setDateModified(getStringOrNull(obj, "date_modified"));
            mod.setLatestVersion(getStringOrNull(obj, "latest_version"));
            mod.setClientSide(getStringOrNull(obj, "client_side"));
            mod.setServerSide(getStringOrNull(obj, "server_side"));
            mod.setProjectType(getStringOrNull(obj, "project_type"));
            
            // Parse categories
            if (obj.has("categories")) {
                // Unlike gallery, this block does not check for JSON null first.
                List<String> categories = new ArrayList<>();
                for (JsonElement cat : obj.getAsJsonArray("categories")) {
                    categories.add(cat.getAsString());
                }
                mod.setCategories(categories);
            }
            
            // Parse game versions
            if (obj.has("versions")) {
                // In a search hit, "versions" lists game-version strings. For detail JSON,
                // parseModInfo replaces this list afterwards.
                List<String> versions = new ArrayList<>();
                for (JsonElement ver : obj.getAsJsonArray("versions")) {
                    versions.add(ver.getAsString());
                }
                mod.setGameVersions(versions);
            }
            
            // Parse gallery (can be array of URLs or array of objects with "url" field)
            if (obj.has("gallery") && !obj.get("gallery").isJsonNull()) {
                // Both object entries and plain URL strings are handled, and they can be mixed in
                // one array.
                List<ModInfo.GalleryImage> gallery = new ArrayList<>();
                for (JsonElement imgElement : obj.getAsJsonArray("gallery")) {
                    ModInfo.GalleryImage img = new ModInfo.GalleryImage();
                    
                    if (imgElement.isJsonObject()) {
                        JsonObject imgObj = imgElement.getAsJsonObject();
                        img.setUrl(getStringOrNull(imgObj, "url"));
                        img.setTitle(getStringOrNull(imgObj, "title"));
                        img.setDescription(getStringOrNull(imgObj, "description"));
                        // featured is false when the key is absent.
                        img.setFeatured(imgObj.has("featured") && imgObj.get("featured").getAsBoolean());
                    } else if (imgElement.isJsonPrimitive()) {
                        // gallery can be an array of URL strings
                        img.setUrl(imgElement.getAsString());
                    }
                    
                    // Entries that end up without a URL are dropped. That covers objects with no
                    // url field and elements that are neither objects nor primitives.
                    if (img.getUrl() != null) {
                        gallery.add(img);
                    }
                }
                // Set only when the key is present and not JSON null; otherwise the ModInfo
                // default is kept.
                mod.setGallery(gallery);
            }
            
            return mod;
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error parsing mod info: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse mod info from project detail object
     */
    private ModInfo parseModInfo(String json) {
        try {
            // Throws if the body is not a JSON object; the catch below then returns null.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // The project detail JSON is read with the same field mapping as a search hit; the
            // "id" fallback in that parser covers the detail response. The fields the detail
            // names differently are read here: its "versions" holds version IDs, not game versions.
            ModInfo mod = parseModInfoFromSearch(obj);
            // mod is null when the shared parser failed, and in that case it is returned as null
            // unchanged.
            if (mod != null) {
                // Always replaces the game-version list, leaving it empty when the detail has no
                // game_versions array.
                List<String> gameVersions = new ArrayList<>();
                if (obj.has("game_versions")) {
                    for (JsonElement ver : obj.getAsJsonArray("game_versions")) {
                        gameVersions.add(ver.getAsString());
                    }
                }
                mod.setGameVersions(gameVersions);
                // Overrides the value the shared parser set from "follows", and becomes 0 when
                // "followers" is absent.
                mod.setFollows(obj.has("followers") ? obj.get("followers").getAsInt() : 0);
                // Overwrites the dates with published and updated, which become null when those
                // fields are absent.
                mod.setDateCreated(getStringOrNull(obj, "published"));
                mod.setDateModified(getStringOrNull(obj, "updated"));
            }
            return mod;
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error parsing mod info: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse versions JSON array
     */
    private List<ModVersion> parseVersions(String json) {
        // Created before the try block, so versions parsed before a failure are still returned.
        List<ModVersion> versions = new ArrayList<>();
        
        try {
            // The body must be a top-level JSON array. Any other shape throws and yields an empty
            // list.
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement element : array) {
                // parseVersionObject returns null instead of throwing, so a bad version is
                // skipped. A non-object array element throws here, which ends the loop and keeps
                // only the earlier versions.
                ModVersion version = parseVersionObject(element.getAsJsonObject());
                if (version != null) {
                    versions.add(version);
                }
            }
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error parsing versions: {}", e.getMessage());
        }
        
        return versions;
    }
    
    /**
     * Parse single version JSON
     */
    private ModVersion parseVersion(String json) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // Returns null when the object cannot be parsed, matching the failure result of
            // getVersion.
            return parseVersionObject(obj);
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error parsing version: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse version object
     */
    private ModVersion parseVersionObject(JsonObject obj) {
        // Any bad field discards the whole version, and the caller sees null.
        try {
            ModVersion version = new ModVersion();
            
            version.setId(getStringOrNull(obj, "id"));
            version.setProjectId(getStringOrNull(obj, "project_id"));
            version.setName(getStringOrNull(obj, "name"));
            version.setVersionNumber(getStringOrNull(obj, "version_number"));
            version.setChangelog(getStringOrNull(obj, "changelog"));
            version.setDatePublished(getStringOrNull(obj, "date_published"));
            // A missing download count becomes 0.
            version.setDownloads(obj.has("downloads") ? obj.get("downloads").getAsInt() : 0);
            version.setVersionType(getStringOrNull(obj, "version_type"));
            
            // Game versions
            if (obj.has("game_versions")) {
                List<String> gameVersions = new ArrayList<>();
                for (JsonElement ver : obj.getAsJsonArray("game_versions")) {
                    gameVersions.add(ver.getAsString());
                }
                version.setGameVersions(gameVersions);
            }
            
            // Loaders
            if (obj.has("loaders")) {
                List<String> loaders = new ArrayList<>();
                for (JsonElement loader : obj.getAsJsonArray("loaders")) {
                    loaders.add(loader.getAsString());
                }
                version.setLoaders(loaders);
            }
            
            // Files
            if (obj.has("files")) {
                List<ModVersion.ModFile> files = new ArrayList<>();
                for (JsonElement fileElement : obj.getAsJsonArray("files")) {
                    JsonObject fileObj = fileElement.getAsJsonObject();
                    ModVersion.ModFile file = new ModVersion.ModFile();
                    
                    file.setUrl(getStringOrNull(fileObj, "url"));
                    file.setFilename(getStringOrNull(fileObj, "filename"));
                    // primary is false when absent, and size is read as a long and becomes 0 when
                    // absent.
                    file.setPrimary(fileObj.has("primary") && fileObj.get("primary").getAsBoolean());
                    file.setSize(fileObj.has("size") ? fileObj.get("size").getAsLong() : 0);
                    
                    // Only the sha512 and sha1 hashes are read; any other hash keys are ignored.
                    if (fileObj.has("hashes")) {
                        JsonObject hashObj = fileObj.getAsJsonObject("hashes");
                        ModVersion.Hashes hashes = new ModVersion.Hashes();
                        hashes.setSha512(getStringOrNull(hashObj, "sha512"));
                        hashes.setSha1(getStringOrNull(hashObj, "sha1"));
                        file.setHashes(hashes);
                    }
                    
                    // Files are kept even when url or filename is null, unlike gallery images
                    // without a URL.
                    files.add(file);
                }
                version.setFiles(files);
            }
            
            // Dependencies
            if (obj.has("dependencies")) {
                List<ModVersion.Dependency> dependencies = new ArrayList<>();
                for (JsonElement depElement : obj.getAsJsonArray("dependencies")) {
                    JsonObject depObj = depElement.getAsJsonObject();
                    ModVersion.Dependency dep = new ModVersion.Dependency();
                    
                    // Each dependency field is null when absent or JSON null, so a dependency may
                    // name only a project, only a version or only a file.
                    dep.setVersionId(getStringOrNull(depObj, "version_id"));
                    dep.setProjectId(getStringOrNull(depObj, "project_id"));
                    dep.setFileName(getStringOrNull(depObj, "file_name"));
                    dep.setDependencyType(getStringOrNull(depObj, "dependency_type"));
                    
                    dependencies.add(dep);
                }
                version.setDependencies(dependencies);
            }
            
            return version;
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error parsing version object: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Returns null for a missing key or a JSON null. Numbers and booleans come back as their text.
     * An object value makes getAsString throw, and the callers' try blocks turn that into a
     * dropped record.
     */
    private String getStringOrNull(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return null;
    }
    
    /**
     * Shutdown the executor
     */
    public void shutdown() {
        // Lets queued tasks finish and refuses new ones. After this, any cache miss makes
        // supplyAsync throw RejectedExecutionException at the call site, while fresh cache hits
        // still return completed futures.
        executor.shutdown();
    }
}
