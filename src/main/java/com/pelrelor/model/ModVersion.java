/*
 * Holds one Modrinth version, with nested types for its files, their hashes and its dependencies.
 * Values arrive through setters. getPrimaryFile picks the file the version stands for, and the
 * static formatSize turns byte counts into short text that the CurseForge file listing also uses.
 * Some fields, such as changelog, datePublished and the sha512 hash, are written here but never
 * read back.
 */
package com.pelrelor.model;

import java.util.List;

/**
 * A version of a Modrinth project with its files and dependencies.
 */
public class ModVersion {
    private String id;
    private String projectId;
    private String name;
    private String versionNumber;
    private String changelog;
    private String datePublished;
    private int downloads;
    private String versionType;
    private List<String> gameVersions;
    private List<String> loaders;
    private List<ModFile> files;
    private List<Dependency> dependencies;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public void setProjectId(String projectId) { this.projectId = projectId; }
    public void setName(String name) { this.name = name; }

    public String getVersionNumber() { return versionNumber; }
    public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }

    public void setChangelog(String changelog) { this.changelog = changelog; }
    public void setDatePublished(String datePublished) { this.datePublished = datePublished; }
    public void setDownloads(int downloads) { this.downloads = downloads; }

    public String getVersionType() { return versionType; }
    public void setVersionType(String versionType) { this.versionType = versionType; }

    public List<String> getGameVersions() { return gameVersions; }
    public void setGameVersions(List<String> gameVersions) { this.gameVersions = gameVersions; }

    public List<String> getLoaders() { return loaders; }
    public void setLoaders(List<String> loaders) { this.loaders = loaders; }

    public void setFiles(List<ModFile> files) { this.files = files; }

    public List<Dependency> getDependencies() { return dependencies; }
    public void setDependencies(List<Dependency> dependencies) { this.dependencies = dependencies; }

    /**
     * The file marked primary; when none is marked the first file counts as primary, and null is
     * returned when the version has no files.
     */
    public ModFile getPrimaryFile() {
        // Both a null list and an empty list return null, so callers must check the result before
        // using it.
        if (files == null || files.isEmpty()) {
            return null;
        }
        // The scan follows list order: for files [a, b marked primary, c] the result is b, and
        // when no file is marked it is a.
        for (ModFile file : files) {
            if (file.isPrimary()) {
                return file;
            }
        }
        return files.get(0);
    }

    public static class ModFile {
        private String url;
        private String filename;
        private boolean primary;
        private long size;
        /**
         * Stays null until setHashes is called, and getHashes returns it without a check.
         */
        private Hashes hashes;

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }

        public String getFilename() { return filename; }
        public void setFilename(String filename) { this.filename = filename; }

        public boolean isPrimary() { return primary; }
        public void setPrimary(boolean primary) { this.primary = primary; }

        public long getSize() { return size; }
        public void setSize(long size) { this.size = size; }

        public Hashes getHashes() { return hashes; }
        public void setHashes(Hashes hashes) { this.hashes = hashes; }

        public String getFormattedSize() {
            return formatSize(size);
        }
    }

    /**
     * Sizes as "512 B", "34.5 KB" or "1.2 MB".
     */
    public static String formatSize(long bytes) {
        // Units are based on 1024: 1,023 gives "1023 B", 1,536 gives "1.5 KB" and 5,242,880 gives
        // "5.0 MB"; there is no larger unit, so big files stay in MB.
        if (bytes >= 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else if (bytes >= 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return bytes + " B";
    }

    public static class Hashes {
        private String sha1;
        private String sha512;

        public String getSha1() { return sha1; }
        public void setSha1(String sha1) { this.sha1 = sha1; }

        public void setSha512(String sha512) { this.sha512 = sha512; }
    }

    public static class Dependency {
        private String versionId;
        private String projectId;
        private String fileName;
        private String dependencyType;

        public String getVersionId() { return versionId; }
        public void setVersionId(String versionId) { this.versionId = versionId; }

        public String getProjectId() { return projectId; }
        public void setProjectId(String projectId) { this.projectId = projectId; }

        public void setFileName(String fileName) { this.fileName = fileName; }
        public void setDependencyType(String dependencyType) { this.dependencyType = dependencyType; }

        public boolean isRequired() {
            // The constant is compared first, so a null dependencyType gives false rather than an
            // exception; any other value, such as "optional", is not required.
            return "required".equals(dependencyType);
        }
    }
}
