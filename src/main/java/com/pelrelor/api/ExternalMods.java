/*
 * Supplies a fixed catalogue of two externally hosted mods and opens a mod's download page by
 * handing its URI to class_156.method_668().method_673. It also guesses whether a mod is installed
 * by scanning file names in the mods folder under the working directory. ExternalMods is a lazily
 * created singleton that keeps no state of its own. ExternalMod is an immutable holder of the
 * seven catalogue fields.
 */
package com.pelrelor.api;

import com.pelrelor.DownloadableMod;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_156;

public class ExternalMods {
    private static ExternalMods instance;
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ExternalMods getInstance() {
        if (instance == null) instance = new ExternalMods();
        return instance;
    }
    
    /**
     * Builds a fresh list on each call, so callers may change it without affecting later calls.
     * Both entries have an empty description and type "mod", so isWorld is false for each of them.
     */
    public List<ExternalMod> getExternalMods() {
        List<ExternalMod> mods = new ArrayList<>();
        
        mods.add(new ExternalMod("optifine", "OptiFine", "", "modauthor42",
            "https://optifine.net/downloads", "optifine.net", "mod"));
            
        mods.add(new ExternalMod("essential", "Essential", "", "Essential",
            "https://essential.gg/", "essential.gg", "mod"));
            
        return mods;
    }
    
    public void openDownloadPage(ExternalMod mod) {
        try {
            // new URI throws on a malformed URL string. That exception, and any failure of the
            // open call, lands in the catch, which only logs the message.
            class_156.method_668().method_673(new URI(mod.getDownloadUrl()));
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Failed to open download page: {}", e.getMessage());
        }
    }
    
    public boolean isInstalled(ExternalMod mod) {
        try {
            // The mods folder is resolved against the JVM working directory. If the folder is
            // missing, the mod counts as not installed.
            Path modsFolder = Paths.get(System.getProperty("user.dir")).resolve("mods");
            if (!Files.exists(modsFolder)) return false;
            
            // Both the id and the file names are lowercased, so matching ignores case. For
            // example, id "optifine" matches a file named "OptiFine_HD.jar".
            String searchId = mod.getId().toLowerCase();
            // try-with-resources closes the directory stream that Files.list opens, including when
            // the lambda returns early.
            try (Stream<Path> files = Files.list(modsFolder)) {
                // Stops at the first file that matches. Because the test is a substring match, any
                // file whose name contains the id counts as installed.
                return files.anyMatch(p -> {
                    String fileName = p.getFileName().toString().toLowerCase();
                    if (fileName.contains(searchId)) return true;
                    if (searchId.equals("optifine") && fileName.startsWith("optifine")) return true;
                    if (searchId.equals("essential") && fileName.startsWith("essential")) return true;
                    return false;
                });
            }
        } catch (Exception ex) {
            // Any I/O or permission failure during the scan is reported as not installed rather
            // than thrown.
            return false;
        }
    }
    
    public static class ExternalMod {
        private final String id;
        private final String title;
        private final String description;
        private final String author;
        private final String downloadUrl;
        private final String source;
        private final String type;
        
        public ExternalMod(String id, String title, String description,
                          String author, String downloadUrl, String source, String type) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.author = author;
            this.downloadUrl = downloadUrl;
            this.source = source;
            this.type = type;
        }
        
        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getDescription() { return description; }
        public String getAuthor() { return author; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getSource() { return source; }
        public String getType() { return type; }
        /**
         * Only an exact, case-sensitive "world" counts. Calling equals on the literal means a null
         * type returns false instead of throwing.
         */
        public boolean isWorld() { return "world".equals(type); }
    }
}
