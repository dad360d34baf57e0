package com.pelrelor.util;

import com.pelrelor.DownloadableMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Scans installed mods for potential conflicts before installing new mods.
 * 
 * Checks for:
 * - Duplicate mod IDs
 * - Known incompatible mod combinations
 * - Similar names that may indicate duplicates
 * - Loader compatibility (Forge, Fabric, Sinytra Connector)
 */
public class ModConflictScanner {

    /**
     * Lazily created in getInstance without synchronization, so two threads calling it at once can
     * each build an instance.
     */
    private static ModConflictScanner instance;
    
    // Known incompatible mod pairs (mod1, mod2)
    private static final List<String[]> KNOWN_INCOMPATIBILITIES = Arrays.asList(
        new String[]{"optifine", "sodium"},
        new String[]{"optifine", "iris"},
        new String[]{"performant", "starlight"},
        new String[]{"rubidium", "embeddium"}
    );
    
    // Mods built for Fabric only
    private static final List<String> FABRIC_ONLY_MODS = Arrays.asList(
        "sodium", "iris", "lithium", "phosphor", "starlight",
        "cloth-config", "modmenu", "fabric-api", "fabricloader",
        "sodium-extra", "reeses-sodium-options", "indium",
        "lambdynamiclights", "entityculling"
    );
    
    // Mods built for Forge only
    private static final List<String> FORGE_ONLY_MODS = Arrays.asList(
        "optifine", "jei", "patchouli", "botania", "mekanism",
        "immersiveengineering", "thermal", "refinedstorage",
        "appliedenergistics2", "enderio", "tconstruct", "create",
        "mekanismgenerators", "mekanismtools"
    );
    
    // Mods explicitly known to work with Sinytra Connector
    private static final List<String> CONNECTOR_COMPATIBLE_MODS = Arrays.asList(
        "appleskin", "xaeros-minimap", "inventory-sorter",
        "crafttweaker", "kubejs", "architectury", "cloth-config",
        "configured", "catalogue"
    );

    private ModConflictScanner() {}

    public static ModConflictScanner getInstance() {
        if (instance == null) {
            instance = new ModConflictScanner();
        }
        return instance;
    }

    /**
     * Result of a conflict scan.
     */
    public static class ScanResult {
        private final boolean hasConflicts;
        private final List<String> warnings;
        private final List<String> errors;
        
        public ScanResult(boolean hasConflicts, List<String> warnings, List<String> errors) {
            this.hasConflicts = hasConflicts;
            this.warnings = warnings;
            this.errors = errors;
        }
        
        public boolean hasConflicts() { return hasConflicts; }
        public List<String> getWarnings() { return warnings; }
        public List<String> getErrors() { return errors; }
        public boolean canProceed() { return errors.isEmpty(); }
        
        public String getSummary() {
            if (errors.isEmpty() && warnings.isEmpty()) {
                return "No conflicts detected";
            }
            
            StringBuilder sb = new StringBuilder();
            for (String error : errors) {
                sb.append("ERROR: ").append(error).append("\n");
            }
            for (String warning : warnings) {
                sb.append("WARN: ").append(warning).append("\n");
            }
            return sb.toString().trim();
        }
    }

    /**
     * Information about an installed mod.
     */
    public static class InstalledModInfo {
        public String modId;
        public String modName;
        public String version;
        public String fileName;
        public Path path;
        
        @Override
        public String toString() {
            return modName + " (" + modId + ") v" + version;
        }
    }

    /**
     * Scans the mods folder for conflicts with a new mod.
     * 
     * @param newModId The ID of the mod to be installed
     * @param newModName The name of the mod to be installed
     * @param modsFolder Path to the mods folder
     * @return ScanResult with any detected conflicts
     */
    public ScanResult scanForConflicts(String newModId, String newModName, Path modsFolder) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        
        try {
            // Get all installed mods
            List<InstalledModInfo> installedMods = scanModsFolder(modsFolder);
            
            DownloadableMod.LOGGER.info("Scanning {} installed mods for conflicts with {}", 
                installedMods.size(), newModName);
            
            // Check for duplicate mod ID
            for (InstalledModInfo installed : installedMods) {
                // A null newModId never matches here because equalsIgnoreCase(null) returns false;
                // the later checks fall back to empty strings instead.
                if (installed.modId != null && installed.modId.equalsIgnoreCase(newModId)) {
                    errors.add("Mod '" + newModName + "' conflicts with installed '" + 
                        installed.modName + "' - same mod ID: " + installed.modId);
                }
            }
            
            // Check known incompatibilities
            String newModIdLower = newModId != null ? newModId.toLowerCase() : "";
            String newModNameLower = newModName != null ? newModName.toLowerCase() : "";
            
            // Each pair is checked both ways round, so installing "sodium" with "optifine" already
            // present warns just as installing "optifine" with "sodium" present does.
            for (String[] knownPair : KNOWN_INCOMPATIBILITIES) {
                for (String[] pair : List.of(knownPair, new String[]{knownPair[1], knownPair[0]})) {
                    // Substring matching, so any ID or name containing "iris" or "thermal" counts,
                    // not just an exact ID.
                    boolean newModMatches = newModIdLower.contains(pair[0]) || newModNameLower.contains(pair[0]);
                    
                    if (newModMatches) {
                        for (InstalledModInfo installed : installedMods) {
                            String installedIdLower = installed.modId != null ? installed.modId.toLowerCase() : "";
                            String installedNameLower = installed.modName != null ? installed.modName.toLowerCase() : "";
                            
                            boolean installedMatches = installedIdLower.contains(pair[1]) || 
                                installedNameLower.contains(pair[1]);
                            
                            if (installedMatches) {
                                warnings.add("'" + newModName + "' may conflict with installed '" + 
                                    installed.modName + "' - known incompatibility");
                            }
                        }
                    }
                }
            }
            
            // Check for similar mods that might be duplicates
            for (InstalledModInfo installed : installedMods) {
                if (isSimilarName(newModName, installed.modName)) {
                    warnings.add("'" + newModName + "' has similar name to installed '" + 
                        installed.modName + "' - possible duplicate?");
                }
            }

            // Sinytra Connector compatibility checking
            EnvironmentDetector envDetector = EnvironmentDetector.getInstance();
            
            // Exactly one branch adds environment warnings; any environment that is neither
            // Fabric-with-Connector nor pure Forge always gets the "unknown environment" warning,
            // so hasConflicts is true there even with no real conflict.
            if (envDetector.isFabricWithConnector()) {
                // Forge mods running on Fabric via Connector - check for potential issues
                boolean isConnectorCompatible = CONNECTOR_COMPATIBLE_MODS.stream()
                    .anyMatch(mod -> newModIdLower.contains(mod) || newModNameLower.contains(mod));
                
                // A mod on the Connector list skips the Forge-only check entirely; that it is known
                // to work is only logged, not added as a warning.
                if (!isConnectorCompatible) {
                    // Check if this is a Forge-only mod that might have Connector issues
                    for (String forgeOnly : FORGE_ONLY_MODS) {
                        if (newModIdLower.contains(forgeOnly) || newModNameLower.contains(forgeOnly)) {
                            warnings.add("'" + newModName + 
                                "' is a Forge-only mod and may not work properly on Fabric");
                            break;
                        }
                    }
                } else {
                    DownloadableMod.LOGGER.info("'{}' is explicitly compatible with Sinytra Connector"
                        + " - should work normally on Fabric", newModName);
                }
                
                // Check for Fabric-only mods on hybrid system
                for (String fabricOnly : FABRIC_ONLY_MODS) {
                    if (newModIdLower.contains(fabricOnly) || newModNameLower.contains(fabricOnly)) {
                        warnings.add("'" + newModName + 
                            "' is designed for Fabric and may have compatibility issues with Connector");
                        break;
                    }
                }
                
                // Additional Connector-specific checks
                checkConnectorSpecificCompatibility(newModId, newModName, warnings);
                
            } else if (envDetector.isPureForge()) {
                // Pure Forge - check for Fabric-only mods
                for (String fabricOnly : FABRIC_ONLY_MODS) {
                    if (newModIdLower.contains(fabricOnly) || newModNameLower.contains(fabricOnly)) {
                        warnings.add("'" + newModName + 
                            "' is a Fabric-only mod and will not work on pure Forge");
                        break;
                    }
                }
            } else {
                warnings.add("Unknown environment detected - compatibility cannot be determined");
            }
            
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error scanning for conflicts: {}", e.getMessage());
            warnings.add("Could not complete conflict scan: " + e.getMessage());
        }
        
        // Warnings alone set hasConflicts, so hasConflicts() can be true while canProceed() is
        // also true.
        boolean hasConflicts = !errors.isEmpty() || !warnings.isEmpty();
        return new ScanResult(hasConflicts, warnings, errors);
    }

    /**
     * Scans the mods folder and returns information about all installed mods.
     */
    public List<InstalledModInfo> scanModsFolder(Path modsFolder) {
        List<InstalledModInfo> mods = new ArrayList<>();
        
        if (!Files.exists(modsFolder)) {
            return mods;
        }
        
        try {
            // A single bad entry stops the rest of the listing; mods gathered up to that point are
            // still returned.
            try (var files = Files.list(modsFolder)) {
                files.filter(p -> p.toString().toLowerCase().endsWith(".jar"))
                    .forEach(jarPath -> {
                        InstalledModInfo info = extractModInfo(jarPath);
                        // extractModInfo never returns null, so every jar is added, at worst
                        // with a filename-derived ID.
                        if (info != null) {
                            mods.add(info);
                        }
                    });
            }
        } catch (Exception e) {
            DownloadableMod.LOGGER.error("Error scanning mods folder: {}", e.getMessage());
        }
        
        return mods;
    }

    /**
     * Extracts mod information from a JAR file.
     */
    private InstalledModInfo extractModInfo(Path jarPath) {
        InstalledModInfo info = new InstalledModInfo();
        info.path = jarPath;
        info.fileName = jarPath.getFileName().toString();
        
        // Metadata sources are tried in a fixed order: mods.toml, then mcmod.info, then
        // fabric.mod.json. A source only wins if it yields a modId; otherwise any name or version
        // it set stays and the next source may overwrite it.
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            // Try Forge mods.toml first
            JarEntry modsToml = jar.getJarEntry("META-INF/mods.toml");
            if (modsToml != null) {
                try (InputStream is = jar.getInputStream(modsToml)) {
                    parseModsToml(is, info);
                    if (info.modId != null) {
                        return info;
                    }
                }
            }
            
            // Try old mcmod.info
            JarEntry mcmodInfo = jar.getJarEntry("mcmod.info");
            if (mcmodInfo != null) {
                try (InputStream is = jar.getInputStream(mcmodInfo)) {
                    parseMcmodInfo(is, info);
                    if (info.modId != null) {
                        return info;
                    }
                }
            }
            
            // Try fabric.mod.json
            JarEntry fabricJson = jar.getJarEntry("fabric.mod.json");
            if (fabricJson != null) {
                try (InputStream is = jar.getInputStream(fabricJson)) {
                    parseFabricModJson(is, info);
                    if (info.modId != null) {
                        return info;
                    }
                }
            }
            
            // Fall back to filename-based detection
            info.modId = extractModIdFromFilename(info.fileName);
            info.modName = info.modId;
            
        } catch (Exception e) {
            // If we can't read the JAR, use filename
            info.modId = extractModIdFromFilename(info.fileName);
            info.modName = info.modId;
        }
        
        return info;
    }

    /**
     * Parses Forge's mods.toml file.
     */
    private void parseModsToml(InputStream is, InstalledModInfo info) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        boolean inModsSection = false;
        
        // Only the first [[mods]] table is read; a later "modId" in another [[mods]] block
        // overwrites the earlier one because the loop continues.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            
            if (line.equals("[[mods]]")) {
                inModsSection = true;
                continue;
            }
            
            if (inModsSection) {
                // Prefix match, so a key such as "versionRange" also matches "version" and
                // replaces the earlier value.
                if (line.startsWith("modId") && line.contains("=")) {
                    info.modId = extractTomlValue(line);
                } else if (line.startsWith("displayName") && line.contains("=")) {
                    info.modName = extractTomlValue(line);
                } else if (line.startsWith("version") && line.contains("=")) {
                    info.version = extractTomlValue(line);
                }
                
                // Stop at the next non-mods section
                if (line.startsWith("[") && !line.startsWith("[[mods]]")) {
                    break;
                }
            }
        }
    }

    private String extractTomlValue(String line) {
        int eqIndex = line.indexOf('=');
        // Index 0 is rejected so a line that starts with "=" gives null rather than an empty key's
        // value.
        if (eqIndex > 0) {
            String value = line.substring(eqIndex + 1).trim();
            // Remove quotes
            if (value.startsWith("\"") && value.endsWith("\"")) {
                return value.substring(1, value.length() - 1);
            }
            return value;
        }
        return null;
    }

    /**
     * Parses old-style mcmod.info file.
     */
    private void parseMcmodInfo(InputStream is, InstalledModInfo info) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder content = new StringBuilder();
        String line;
        // Lines are joined without separators, which is fine for the regex below because it
        // ignores whitespace between tokens.
        while ((line = reader.readLine()) != null) {
            content.append(line);
        }
        
        String json = content.toString();
        info.modId = extractJsonValue(json, "modid");
        info.modName = extractJsonValue(json, "name");
        info.version = extractJsonValue(json, "version");
    }

    /**
     * Parses Fabric's fabric.mod.json file.
     */
    private void parseFabricModJson(InputStream is, InstalledModInfo info) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            content.append(line);
        }
        
        String json = content.toString();
        info.modId = extractJsonValue(json, "id");
        info.modName = extractJsonValue(json, "name");
        info.version = extractJsonValue(json, "version");
    }

    private String extractJsonValue(String json, String key) {
        // The first match anywhere in the text wins, including nested objects; empty string values
        // and escaped quotes do not match. The key is inserted unescaped, so it must contain no
        // regex metacharacters.
        Pattern pattern = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(json);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Extracts a probable mod ID from a filename.
     */
    private String extractModIdFromFilename(String filename) {
        // Remove .jar extension
        String name = filename.replace(".jar", "");
        
        // Remove version numbers at the end
        name = name.replaceAll("[-_][0-9]+\\.[0-9]+.*", "");
        // Strips a trailing numeric or v-numbered suffix, e.g. "mymod_v3" gives "mymod".
        name = name.replaceAll("[-_]v?[0-9]+$", "");
        
        // Lowercase
        return name.toLowerCase();
    }

    /**
     * Checks if two names are similar enough to be potential duplicates.
     */
    private boolean isSimilarName(String name1, String name2) {
        if (name1 == null || name2 == null) return false;
        
        // Normalization drops every non-alphanumeric character after lowercasing, so accented or
        // non-Latin names can shrink to empty strings.
        String n1 = name1.toLowerCase().replaceAll("[^a-z0-9]", "");
        String n2 = name2.toLowerCase().replaceAll("[^a-z0-9]", "");
        
        // Exact match after normalization
        if (n1.equals(n2)) return true;
        
        // One contains the other (with minimum length)
        if (n1.length() >= 6 && n2.contains(n1)) return true;
        if (n2.length() >= 6 && n1.contains(n2)) return true;
        
        return false;
    }
    
    /**
     * Checks for Connector-specific compatibility issues that might not be caught
     * by general Fabric/Forge only mod lists.
     */
    private void checkConnectorSpecificCompatibility(String modId, String modName, List<String> warnings) {
        String modIdLower = modId != null ? modId.toLowerCase() : "";
        String modNameLower = modName != null ? modName.toLowerCase() : "";
        
        // Mods that might have issues due to rendering systems
        List<String> connectorProblematic = Arrays.asList(
            "optifine", "optifabric", "canvas", "continuity"
        );
        
        for (String problematic : connectorProblematic) {
            if (modIdLower.contains(problematic) || modNameLower.contains(problematic)) {
                warnings.add("'" + modName + "' is a performance mod - ensure you're not mixing conflicting renderers");
                break;
            }
        }
    }

    /**
     * Gets a set of all installed mod IDs (lowercase).
     */
    public Set<String> getInstalledModIds(Path modsFolder) {
        // IDs are lowercased again because mods.toml and JSON values keep their original case;
        // duplicates collapse in the set.
        return scanModsFolder(modsFolder).stream()
            .filter(m -> m.modId != null)
            .map(m -> m.modId.toLowerCase())
            .collect(Collectors.toSet());
    }
}
