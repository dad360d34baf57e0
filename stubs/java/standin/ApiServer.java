// Stand-in for the Modrinth v2 and CurseForge v1 web APIs: a small HTTP server on 127.0.0.1 that
// answers the calls the mod makes, computed from the catalogue in standin/catalogue.json, and serves
// the files and icons that the answers link to.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.Catalogue.Project;
import standin.Catalogue.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves only GET and only a few of the Modrinth and CurseForge routes, other requests getting a
 * JSON error; no request header is read, so no CurseForge API key is asked for, though the real
 * CurseForge API rejects requests without one.
 */
public final class ApiServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int CF_GAME_ID = 432;
    /** CurseForge mod loader types; Fabric is 4. */
    private static final Map<String, Integer> CF_LOADERS = Map.of("forge", 1, "fabric", 4, "quilt", 5, "neoforge", 6);
    private static final Map<String, String> CF_PAGES = Map.of("mod", "mc-mods", "resourcepack", "texture-packs",
            "shader", "shaders", "datapack", "data-packs", "world", "worlds");
    /** "Popularity" is downloads per day between creation and this day. */
    private static final LocalDate POPULARITY_DAY = LocalDate.of(2025, 1, 1);

    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalogue catalogue = Catalogue.get();
    private final String base;

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on 127.0.0.1 at the given port, or at a free one for 0. */
    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer(port);
        api.server.start();
        return api;
    }

    public String modrinthUrl() {
        return base + "/v2";
    }

    public String curseForgeUrl() {
        return base + "/v1";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- routing ----

    /** An answer with an HTTP status other than 200. */
    private static final class Status extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            try {
                if (!ex.getRequestMethod().equals("GET")) throw new Status(405, "only GET is served");
                String path = ex.getRequestURI().getPath();
                List<String> seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                byte[] file = catalogue.files.get(path);
                if (file != null) {
                    String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jar") ? "application/java-archive" : "application/zip";
                    send(ex, 200, type, file);
                } else if (!seg.isEmpty() && seg.get(0).equals("v2")) {
                    json(ex, modrinth(seg.subList(1, seg.size()), q));
                } else if (!seg.isEmpty() && seg.get(0).equals("v1")) {
                    json(ex, curseForge(seg.subList(1, seg.size()), q));
                } else {
                    throw new Status(404, "no such path");
                }
            } catch (Status s) {
                send(ex, s.code, "application/json", GSON.toJson(map("error", s.code, "description", s.getMessage()))
                        .getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(ex, 500, "application/json", GSON.toJson(map("error", 500, "description", String.valueOf(e)))
                        .getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- Modrinth v2 ----

    private Object modrinth(List<String> seg, Map<String, String> q) {
        String route = seg.isEmpty() ? "" : seg.get(0);
        if (seg.equals(List.of("search"))) return modrinthSearch(q);
        if (seg.equals(List.of("tag", "game_version"))) return gameVersionTags();
        if (route.equals("project") && seg.size() == 2) return modrinthProject(modrinthProject(seg.get(1)));
        // Modrinth's featured parameter is ignored here; only loaders and game_versions narrow the
        // list, and a version is kept when it matches at least one listed value of each.
        if (route.equals("project") && seg.size() == 3 && seg.get(2).equals("version")) {
            Project p = modrinthProject(seg.get(1));
            List<String> loaders = jsonList(q.get("loaders"));
            List<String> games = jsonList(q.get("game_versions"));
            List<Object> out = new ArrayList<>();
            for (Version v : p.versions) {
                if ((loaders == null || v.loaders.stream().anyMatch(loaders::contains))
                        && (games == null || v.game.stream().anyMatch(games::contains))) {
                    out.add(modrinthVersion(v));
                }
            }
            return out;
        }
        if (route.equals("version") && seg.size() == 2) {
            Version v = catalogue.modrinthVersions.get(seg.get(1));
            if (v == null) throw new Status(404, "no version " + seg.get(1));
            return modrinthVersion(v);
        }
        throw new Status(404, "no such Modrinth route");
    }

    /**
     * Projects are found by slug only, and each project's id is that same slug, where Modrinth
     * gives projects separate short ids and accepts either form.
     */
    private Project modrinthProject(String idOrSlug) {
        Project p = catalogue.modrinthBySlug.get(idOrSlug);
        if (p == null) throw new Status(404, "no project " + idOrSlug);
        return p;
    }

    private Object modrinthSearch(Map<String, String> q) {
        String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        int offset = Math.max(0, intParam(q, "offset", 0));
        int limit = Math.max(0, Math.min(100, intParam(q, "limit", 10)));
        String index = q.getOrDefault("index", "relevance");
        List<List<String>> facets = new ArrayList<>();
        if (q.containsKey("facets")) {
            try {
                for (JsonElement group : JsonParser.parseString(q.get("facets")).getAsJsonArray()) {
                    List<String> terms = new ArrayList<>();
                    for (JsonElement term : group.getAsJsonArray()) terms.add(term.getAsString());
                    facets.add(terms);
                }
            } catch (RuntimeException e) {
                throw new Status(400, "facets must be a JSON array of arrays of strings");
            }
        }
        ToDoubleFunction<Project> key = switch (index) {
            // Relevance is this server's own word scoring, not Modrinth's search ranking;
            // multiplying it by 1e12 leaves downloads only to break ties, and with no query the
            // order falls back to downloads alone.
            case "relevance" -> query.isEmpty() ? p -> p.downloads : p -> relevance(p, query) * 1e12 + p.downloads;
            case "downloads" -> p -> p.downloads;
            case "follows" -> p -> p.follows;
            case "newest" -> p -> LocalDate.parse(p.created).toEpochDay();
            case "updated" -> p -> LocalDate.parse(p.updated).toEpochDay();
            default -> throw new Status(400, "unknown index " + index);
        };
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Project p : sorted(catalogue.modrinth, p -> matches(query, p.title, p.slug, p.desc, p.author), key, true)) {
            Map<String, Object> hit = modrinthHit(p);
            if (facets.stream().allMatch(group -> group.stream().anyMatch(term -> facetMatches(hit, term)))) hits.add(hit);
        }
        return map("hits", hits.subList(Math.min(offset, hits.size()), Math.min(hits.size(), offset + limit)),
                "offset", offset, "limit", limit, "total_hits", hits.size());
    }

    /** How well the query fits: whole-name matches count most, then title, slug, description, author. */
    private static double relevance(Project p, String query) {
        String title = p.title.toLowerCase(Locale.ROOT);
        double score = query.equals(p.slug) || query.equals(title) ? 100 : title.startsWith(query) ? 40 : 0;
        for (String word : query.split("\\s+")) {
            score += (title.contains(word) ? 10 : 0) + (p.slug.contains(word) ? 8 : 0)
                    + (p.desc.toLowerCase(Locale.ROOT).contains(word) ? 3 : 0)
                    + (p.author.toLowerCase(Locale.ROOT).contains(word) ? 2 : 0);
        }
        return score;
    }

    /** A facet term "key:value" holds when the hit's field equals the value or, for a list, contains it. */
    private static boolean facetMatches(Map<String, Object> hit, String term) {
        int colon = term.indexOf(':');
        if (colon < 0) throw new Status(400, "bad facet " + term);
        Object field = hit.get(term.substring(0, colon));
        String value = term.substring(colon + 1);
        return field instanceof List<?> list ? list.contains(value) : field != null && field.toString().equals(value);
    }

    private Map<String, Object> modrinthHit(Project p) {
        List<String> categories = new ArrayList<>(p.categories);
        if (p.kind.equals("mod")) loaders(p).stream().filter(l -> !categories.contains(l)).forEach(categories::add);
        return map("project_id", p.slug, "project_type", p.kind, "slug", p.slug, "author", p.author,
                "title", p.title, "description", p.desc, "categories", categories, "display_categories", p.categories,
                "versions", gameVersions(p), "downloads", p.downloads, "follows", p.follows,
                "icon_url", iconUrl(p), "date_created", time(p.created), "date_modified", time(p.updated),
                "latest_version", p.versions.get(0).id, "license", "MIT", "client_side", p.client,
                "server_side", p.server, "gallery", List.of());
    }

    private Map<String, Object> modrinthProject(Project p) {
        return map("id", p.slug, "slug", p.slug, "project_type", p.kind, "team", p.author, "title", p.title,
                "description", p.desc, "body", "# " + p.title + "\n\n" + p.desc, "categories", p.categories,
                "client_side", p.client, "server_side", p.server, "downloads", p.downloads, "followers", p.follows,
                "icon_url", iconUrl(p), "published", time(p.created), "updated", time(p.updated),
                "game_versions", gameVersions(p), "loaders", loaders(p), "status", "approved",
                "license", map("id", "MIT", "name", "MIT License", "url", null),
                "versions", p.versions.stream().map(v -> v.id).collect(Collectors.toList()), "gallery", List.of());
    }

    private Map<String, Object> modrinthVersion(Version v) {
        List<Object> deps = new ArrayList<>();
        for (String d : v.deps) deps.add(modrinthDependency(d, "required"));
        for (String d : v.optional) deps.add(modrinthDependency(d, "optional"));
        // The newest version has half the project's downloads, each older one half the one before.
        int age = v.project.versions.indexOf(v);
        // Per-version counts are made up from the project total rather than real counts: 1000
        // downloads over four versions gives the newest 1000 >> 1 = 500, then 250 and 125, and the
        // oldest also 125, because the shift is capped at the version count minus one; a single
        // version keeps all 1000.
        long downloads = v.project.downloads >> Math.min(age + 1, v.project.versions.size() - 1);
        return map("id", v.id, "project_id", v.project.slug, "author_id", v.project.author,
                "name", v.project.title + " " + v.number, "version_number", v.number,
                "changelog", "Changes in " + v.project.title + " " + v.number + ".", "date_published", time(v.date),
                "downloads", downloads, "version_type", v.type, "status", "listed", "featured", false,
                "game_versions", v.game, "loaders", v.loaders,
                "files", List.of(map("url", base + v.path, "filename", v.fileName, "primary", true,
                        "size", v.bytes.length, "file_type", null, "hashes", map("sha1", v.sha1, "sha512", v.sha512))),
                "dependencies", deps);
    }

    /** A dependency written "slug" or "slug@version" in the catalogue. */
    private static Map<String, Object> modrinthDependency(String d, String type) {
        int at = d.indexOf('@');
        String project = at < 0 ? d : d.substring(0, at);
        return map("version_id", at < 0 ? null : project + "-" + d.substring(at + 1), "project_id", project,
                "file_name", null, "dependency_type", type);
    }

    /** Every game version in the catalogue, newest first. */
    private List<Object> gameVersionTags() {
        // Lists only the game versions found in the catalogue, each typed release and without the
        // date and major fields Modrinth returns, whereas Modrinth lists every Minecraft version,
        // snapshots included.
        return Stream.concat(catalogue.modrinth.stream(), catalogue.curseForge.stream())
                .flatMap(p -> p.versions.stream()).flatMap(v -> v.game.stream()).distinct()
                .sorted((a, b) -> compareGameVersions(b, a))
                .map(g -> map("version", g, "version_type", "release")).collect(Collectors.toList());
    }

    private static int compareGameVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    // ---- CurseForge v1 ----

    private Object curseForge(List<String> seg, Map<String, String> q) {
        // Only mod lookup, mod search, the file list and download-url exist here; other CurseForge
        // routes, such as categories or mod descriptions, give 404.
        if (seg.size() < 2 || !seg.get(0).equals("mods")) throw new Status(404, "no such CurseForge route");
        if (seg.size() == 2 && seg.get(1).equals("search")) return curseForgeSearch(q);
        Project p = catalogue.curseForgeById.get(parseInt(seg.get(1)));
        if (p == null) throw new Status(404, "no mod " + seg.get(1));
        if (seg.size() == 2) return map("data", curseForgeMod(p));
        if (!seg.get(2).equals("files")) throw new Status(404, "no such CurseForge route");
        if (seg.size() == 3) {
            Integer loader = q.containsKey("modLoaderType") ? intParam(q, "modLoaderType", 0) : null;
            List<Object> files = p.versions.stream().filter(fileFilter(p, q.get("gameVersion"), loader))
                    .map(this::curseForgeFile).collect(Collectors.toList());
            return page(files, Math.max(0, intParam(q, "index", 0)), Math.max(0, Math.min(50, intParam(q, "pageSize", 50))));
        }
        int fileId = parseInt(seg.get(3));
        Version v = p.versions.stream().filter(f -> f.fileId == fileId).findFirst()
                .orElseThrow(() -> new Status(404, "no file " + fileId));
        if (seg.size() == 5 && seg.get(4).equals("download-url")) {
            if (!p.distributable) throw new Status(403, "the author does not allow downloads outside CurseForge");
            return map("data", base + v.path);
        }
        throw new Status(404, "no such CurseForge route");
    }

    private Object curseForgeSearch(Map<String, String> q) {
        int gameId = intParam(q, "gameId", CF_GAME_ID);
        Integer classId = q.containsKey("classId") ? intParam(q, "classId", 0) : null;
        Integer loader = q.containsKey("modLoaderType") ? intParam(q, "modLoaderType", 0) : null;
        String gameVersion = q.get("gameVersion");
        String filter = q.getOrDefault("searchFilter", "").trim().toLowerCase(Locale.ROOT);
        int sortField = intParam(q, "sortField", 2);
        boolean descending = !"asc".equalsIgnoreCase(q.get("sortOrder"));
        int index = Math.max(0, intParam(q, "index", 0));
        int pageSize = Math.max(0, Math.min(50, intParam(q, "pageSize", 50)));
        // A gameId other than 432 leaves every project out, since the catalogue is treated as
        // Minecraft only.
        Predicate<Project> wanted = p -> gameId == CF_GAME_ID && (classId == null || p.classId == classId)
                && matches(filter, p.title, p.slug, p.desc)
                && p.versions.stream().anyMatch(fileFilter(p, gameVersion, loader));
        // Only sortField 2 (popularity: downloads per day from creation to a fixed day, so 500
        // downloads over 10 days ranks as 50), 3 (last updated), 6 (total downloads), 11 (release
        // date, taken from creation) and 12 (rating, taken from follows) are known here;
        // CurseForge's other fields, such as 1 (featured) or 4 (name), give a 400 here.
        Comparator<Project> order = switch (sortField) {
            case 2 -> Comparator.comparingDouble(p -> p.downloads
                    / (double) Math.max(1, ChronoUnit.DAYS.between(LocalDate.parse(p.created), POPULARITY_DAY)));
            case 3 -> Comparator.comparing(p -> p.updated);
            case 6 -> Comparator.comparingLong(p -> p.downloads);
            case 11 -> Comparator.comparing(p -> p.created);
            case 12 -> Comparator.comparingInt(p -> p.follows);
            default -> throw new Status(400, "unknown sortField " + sortField);
        };
        List<Object> mods = catalogue.curseForge.stream().filter(wanted)
                .sorted((descending ? order.reversed() : order).thenComparingInt(p -> p.cfId))
                .map(this::curseForgeMod).collect(Collectors.toList());
        return page(mods, index, pageSize);
    }

    /** Files for a game version and a loader type; the loader only narrows mods, which alone have loaders. */
    private static Predicate<Version> fileFilter(Project p, String gameVersion, Integer loader) {
        return v -> (gameVersion == null || gameVersion.isEmpty() || v.game.contains(gameVersion))
                && (loader == null || loader == 0 || !p.kind.equals("mod")
                || v.loaders.stream().anyMatch(l -> loader.equals(CF_LOADERS.get(l))));
    }

    private static Map<String, Object> page(List<Object> all, int index, int pageSize) {
        List<Object> data = all.subList(Math.min(index, all.size()), Math.min(all.size(), index + pageSize));
        return map("data", data, "pagination", map("index", index, "pageSize", pageSize,
                "resultCount", data.size(), "totalCount", all.size()));
    }

    private Map<String, Object> curseForgeMod(Project p) {
        List<Object> indexes = new ArrayList<>();
        for (Version v : p.versions) {
            for (String g : v.game) {
                Map<String, Object> entry = map("gameVersion", g, "fileId", v.fileId, "filename", v.fileName,
                        "releaseType", releaseType(v));
                if (!v.loaders.isEmpty()) entry.put("modLoader", CF_LOADERS.get(v.loaders.get(0)));
                indexes.add(entry);
            }
        }
        return map("id", p.cfId, "gameId", CF_GAME_ID, "name", p.title, "slug", p.slug,
                "links", map("websiteUrl", "https://www.curseforge.com/minecraft/" + CF_PAGES.get(p.kind) + "/" + p.slug),
                "summary", p.desc, "status", 4, "downloadCount", p.downloads, "isFeatured", false,
                "classId", p.classId, "authors", List.of(map("name", p.author)),
                "logo", map("thumbnailUrl", iconUrl(p), "url", iconUrl(p)), "thumbsUpCount", p.follows,
                "latestFiles", p.versions.stream().map(this::curseForgeFile).collect(Collectors.toList()),
                "latestFilesIndexes", indexes, "dateCreated", time(p.created), "dateModified", time(p.updated),
                "dateReleased", time(p.versions.get(0).date), "allowModDistribution", p.distributable,
                "isAvailable", true);
    }

    private Map<String, Object> curseForgeFile(Version v) {
        Project p = v.project;
        List<String> gameVersions = new ArrayList<>(v.game);
        v.loaders.forEach(l -> gameVersions.add(curseForgeLoaderName(l)));
        if (p.kind.equals("mod")) gameVersions.add("Client");
        List<Object> deps = new ArrayList<>();
        for (String d : v.deps) deps.add(map("modId", parseInt(d), "relationType", 3));
        for (String d : v.optional) deps.add(map("modId", parseInt(d), "relationType", 2));
        // Each file's download count is the project total split evenly over its files, so 1000
        // downloads over 3 files gives 333 each by integer division.
        return map("id", v.fileId, "gameId", CF_GAME_ID, "modId", p.cfId, "isAvailable", true,
                "displayName", p.title + " " + v.number, "fileName", v.fileName, "releaseType", releaseType(v),
                "fileStatus", 4, "hashes", List.of(map("value", v.sha1, "algo", 1)), "fileDate", time(v.date),
                "fileLength", v.bytes.length, "downloadCount", p.downloads / p.versions.size(),
                "downloadUrl", p.distributable && !v.hidden ? base + v.path : null,
                "gameVersions", gameVersions, "dependencies", deps);
    }

    private static String curseForgeLoaderName(String loader) {
        return switch (loader) {
            case "neoforge" -> "NeoForge";
            default -> Character.toUpperCase(loader.charAt(0)) + loader.substring(1);
        };
    }

    private static int releaseType(Version v) {
        return switch (v.type) {
            case "beta" -> 2;
            case "alpha" -> 3;
            default -> 1;
        };
    }

    // ---- shared helpers ----

    /** Every word of the query appears in one of the fields (an empty query matches all). */
    private static boolean matches(String query, String... fields) {
        String text = String.join("\n", fields).toLowerCase(Locale.ROOT);
        return Arrays.stream(query.split("\\s+")).allMatch(text::contains);
    }

    /** The projects the filter keeps, highest key first when descending. */
    private static List<Project> sorted(List<Project> projects, Predicate<Project> filter,
                                        ToDoubleFunction<Project> key, boolean descending) {
        Comparator<Project> order = Comparator.comparingDouble(key);
        return projects.stream().filter(filter)
                .sorted((descending ? order.reversed() : order).thenComparing(p -> p.slug))
                .collect(Collectors.toList());
    }

    private static List<String> loaders(Project p) {
        return p.versions.stream().flatMap(v -> v.loaders.stream()).distinct().collect(Collectors.toList());
    }

    private static List<String> gameVersions(Project p) {
        return p.versions.stream().flatMap(v -> v.game.stream()).distinct()
                .sorted(ApiServer::compareGameVersions).collect(Collectors.toList());
    }

    private String iconUrl(Project p) {
        return base + "/icons/" + p.slug + ".png";
    }

    private static String time(String date) {
        return date + "T12:00:00Z";
    }

    private static List<String> jsonList(String json) {
        if (json == null) return null;
        try {
            List<String> out = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) out.add(e.getAsString());
            return out;
        } catch (RuntimeException e) {
            throw new Status(400, "expected a JSON array of strings: " + json);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        String value = q.get(key);
        return value == null || value.isEmpty() ? fallback : parseInt(value);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Status(400, "not a number: " + s);
        }
    }

    /** An ordered map from alternating keys and values, kept with its nulls. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
