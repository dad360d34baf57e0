// Stand-in for the Modrinth and CurseForge web APIs: the catalogue they serve, read from
// standin/catalogue.json, with every downloadable file built here as deterministic bytes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the whole catalogue once, on the first get() call, from the bundled JSON and fills any
 * absent field with a fixed default. It then builds each version's file as a small zip and hashes
 * it. Unlike the live Modrinth and CurseForge services, every download holds only placeholder
 * contents: a bare fabric.mod.json, a pack.mcmeta with an icon, an empty shader, or a minimal
 * world. Because the zip times are fixed, nothing changes between runs.
 */
final class Catalogue {

    /** A project on either site. Kinds: mod, resourcepack, shader, datapack, world. */
    static final class Project {
        String site, kind, slug, title, author, desc, created, updated, client, server;
        int cfId, classId, follows;
        long downloads;
        boolean distributable = true;
        boolean flat;
        List<String> categories;
        final List<Version> versions = new ArrayList<>();
    }

    /** A Modrinth version or a CurseForge file, with the one file it holds. */
    static final class Version {
        Project project;
        String id, number, type, date, fileName, path, sha1, sha512;
        int fileId;
        boolean hidden;
        List<String> game, loaders, deps, optional;
        byte[] bytes;
    }

    static final Map<String, Integer> CLASS_IDS = Map.of(
            "mod", 6, "resourcepack", 12, "shader", 6552, "datapack", 6945, "world", 17);
    private static final Map<String, String> DEFAULT_LOADER = Map.of(
            "mod", "fabric", "resourcepack", "minecraft", "shader", "iris", "datapack", "datapack");
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2024, 1, 1, 0, 0);

    private static Catalogue loaded;

    final List<Project> modrinth = new ArrayList<>();
    final List<Project> curseForge = new ArrayList<>();
    final Map<String, Project> modrinthBySlug = new HashMap<>();
    final Map<Integer, Project> curseForgeById = new HashMap<>();
    final Map<String, Version> modrinthVersions = new HashMap<>();
    /**
     * Served files by path below the server root, e.g. "/files/modrinth/sodium/0.5.11/sodium-0.5.11.jar",
     * and the icons, "/icons/sodium.png".
     */
    final Map<String, byte[]> files = new HashMap<>();

    static synchronized Catalogue get() {
        if (loaded == null) {
            try (InputStream in = Catalogue.class.getResourceAsStream("/standin/catalogue.json")) {
                if (in == null) throw new IOException("standin/catalogue.json is not on the classpath");
                loaded = new Catalogue(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return loaded;
    }

    private Catalogue(JsonObject root) throws IOException {
        for (String site : List.of("modrinth", "curseforge")) {
            JsonObject groups = root.getAsJsonObject(site);
            for (String kind : groups.keySet()) {
                for (JsonElement e : groups.getAsJsonArray(kind)) {
                    Project p = project(site, kind, e.getAsJsonObject());
                    (site.equals("modrinth") ? modrinth : curseForge).add(p);
                }
            }
        }
    }

    private Project project(String site, String kind, JsonObject o) throws IOException {
        Project p = new Project();
        p.site = site;
        p.kind = kind;
        p.classId = CLASS_IDS.get(kind);
        p.cfId = o.has("id") ? o.get("id").getAsInt() : 0;
        p.slug = str(o, "slug", null);
        p.title = str(o, "title", p.slug);
        p.author = str(o, "author", "Unknown");
        p.desc = str(o, "desc", "");
        p.created = str(o, "created", "2024-01-01");
        p.updated = str(o, "updated", p.created);
        p.downloads = o.has("downloads") ? o.get("downloads").getAsLong() : 1000;
        p.follows = o.has("follows") ? o.get("follows").getAsInt() : 10;
        p.distributable = !o.has("dist") || o.get("dist").getAsBoolean();
        p.flat = o.has("flat") && o.get("flat").getAsBoolean();
        p.categories = list(o, "cat", List.of(kind.equals("mod") ? "utility" : "decoration"));
        p.client = str(o, "client", kind.equals("datapack") ? "optional" : "required");
        p.server = str(o, "server", kind.equals("mod") || kind.equals("datapack") ? "optional" : "unsupported");
        if (site.equals("modrinth")) modrinthBySlug.put(p.slug, p);
        else curseForgeById.put(p.cfId, p);
        files.computeIfAbsent("/icons/" + p.slug + ".png", path -> png(p.slug, 32, 32));

        JsonArray versions = o.has("versions") ? o.getAsJsonArray("versions") : new JsonArray();
        if (versions.isEmpty()) versions.add(new JsonObject());
        for (int i = 0; i < versions.size(); i++) {
            JsonObject vo = versions.get(i).getAsJsonObject();
            Version v = new Version();
            v.project = p;
            v.number = str(vo, "v", str(o, "v", "1.0.0"));
            v.type = str(vo, "type", "release");
            v.date = str(vo, "date", p.updated);
            v.hidden = Boolean.parseBoolean(str(vo, "hidden", str(o, "hidden", "false")));
            String loader = site.equals("curseforge") && !kind.equals("mod") ? null : DEFAULT_LOADER.get(kind);
            v.game = list(vo, "game", list(o, "game", List.of("1.21.1")));
            v.loaders = list(vo, "loaders", list(o, "loaders", loader == null ? List.of() : List.of(loader)));
            v.deps = list(vo, "deps", list(o, "deps", List.of()));
            v.optional = list(vo, "opt", list(o, "opt", List.of()));
            String ext = kind.equals("mod") ? ".jar" : ".zip";
            v.fileName = p.slug + "-" + v.number + ext;
            if (site.equals("modrinth")) {
                // Modrinth version ids here are the slug and version number joined by a hyphen,
                // for example "sodium-0.5.11". Modrinth itself gives each version a random
                // eight-character base62 id that cannot be derived from the project.
                v.id = p.slug + "-" + v.number;
                v.path = "/files/modrinth/" + p.slug + "/" + v.number + "/" + v.fileName;
                modrinthVersions.put(v.id, v);
            } else {
                // CurseForge file ids here come from the project id, so the second file of project
                // 42 gets 42 * 10 + 1 + 1 = 422. On CurseForge, file ids are numbers assigned by
                // the site that do not follow from the project id.
                v.fileId = p.cfId * 10 + i + 1;
                v.path = "/files/curseforge/" + p.cfId + "/" + v.fileId + "/" + v.fileName;
            }
            v.bytes = build(p, v);
            v.sha1 = hex("SHA-1", v.bytes);
            v.sha512 = hex("SHA-512", v.bytes);
            if (p.distributable) files.put(v.path, v.bytes);
            p.versions.add(v);
        }
        // Newest first, as both sites list them.
        p.versions.sort((a, b) -> b.date.compareTo(a.date));
        return p;
    }

    /** The bytes of one file: a mod jar, a pack, a shader pack or a world, as a zip. */
    private static byte[] build(Project p, Version v) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        switch (p.kind) {
            case "mod" -> entries.put("fabric.mod.json", utf8("{\"schemaVersion\":1,\"id\":\"" + p.slug
                    + "\",\"version\":\"" + v.number + "\",\"name\":\"" + p.title.replace("\"", "'")
                    + "\",\"environment\":\"*\"}"));
            case "resourcepack", "datapack" -> {
                entries.put("pack.mcmeta", utf8("{\"pack\":{\"pack_format\":" + (p.kind.equals("datapack") ? 48 : 34)
                        + ",\"description\":\"" + p.title.replace("\"", "'") + "\"}}"));
                entries.put("pack.png", png(p.slug, 32, 32));
                if (p.kind.equals("datapack")) {
                    entries.put("data/" + p.slug.replace('-', '_') + "/function/load.mcfunction",
                            utf8("say " + p.title + " " + v.number + " loaded\n"));
                }
            }
            case "shader" -> {
                entries.put("shaders/shaders.properties", utf8("# " + p.title + " " + v.number + "\n"));
                entries.put("shaders/final.fsh", utf8("#version 150\nvoid main() {}\n"));
            }
            case "world" -> {
                String folder = p.flat ? "" : p.title + "/";
                entries.put(folder + "level.dat", levelDat(p.title));
                entries.put(folder + "region/r.0.0.mca", new byte[8192]);
                entries.put(folder + "data/raids.dat", new byte[64]);
                entries.put(folder + "icon.png", png(p.slug, 64, 64));
            }
            default -> throw new IllegalArgumentException("unknown kind " + p.kind);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTimeLocal(ZIP_TIME); // fixed time, so the bytes and hashes never change
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A gzipped NBT compound {Data:{LevelName:name}}. */
    private static byte[] levelDat(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream nbt = new DataOutputStream(new GZIPOutputStream(out))) {
            nbt.writeByte(10);
            nbt.writeUTF("");
            nbt.writeByte(10);
            nbt.writeUTF("Data");
            nbt.writeByte(8);
            nbt.writeUTF("LevelName");
            nbt.writeUTF(name);
            nbt.writeByte(0);
            nbt.writeByte(0);
        }
        return out.toByteArray();
    }

    /** A PNG of the given size in a colour taken from the name, with a darker frame. */
    static byte[] png(String name, int width, int height) {
        Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour.darker());
        g.fillRect(0, 0, width, height);
        g.setColor(colour);
        g.fillRect(2, 2, width - 4, height - 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    private static List<String> list(JsonObject o, String key, List<String> fallback) {
        if (!o.has(key)) return fallback;
        List<String> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }
}
