// Stand-in for Fabric Loader's mod discovery: reads the "id" and "name" of every fabric.mod.json
// on the classpath and in the jars in <user.dir>/mods; the first mod with an id wins.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import net.fabricmc.loader.api.metadata.ModMetadata;

final class FabricLoaderImpl implements FabricLoader {
    private static FabricLoaderImpl instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    static synchronized FabricLoaderImpl instance() {
        if (instance == null) instance = new FabricLoaderImpl();
        return instance;
    }

    private FabricLoaderImpl() {
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    add(in);
                }
            }
        } catch (Exception e) {
            System.err.println("Could not read fabric.mod.json from the classpath: " + e);
        }
        File[] jars = new File(System.getProperty("user.dir"), "mods").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        java.util.Arrays.sort(jars);
        for (File file : jars) {
            try (JarFile jar = new JarFile(file)) {
                ZipEntry entry = jar.getEntry("fabric.mod.json");
                if (entry != null) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        add(in);
                    }
                }
            } catch (Exception e) {
                System.err.println("Skipping mod file " + file.getName() + ": " + e);
            }
        }
    }

    private void add(InputStream in) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        // Metadata without an id is skipped silently here, while Fabric Loader rejects it as
        // invalid.
        if (!json.has("id")) return;
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        ModMetadata metadata = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
        // Keeps the first mod with a given id and silently drops later ones, whereas Fabric Loader
        // stops the launch on duplicate mod ids.
        mods.putIfAbsent(id, () -> metadata);
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }
}
