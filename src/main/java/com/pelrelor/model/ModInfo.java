/*
 * Holds one Modrinth project for display, with plain getters and setters and a shared formatter
 * for download counts. Several fields, such as body, follows, the dates and the side settings,
 * only have setters, so they are stored but never read back through this class. The static
 * formatDownloads is also used by the CurseForge project listing, so both sources print counts the
 * same way.
 */
package com.pelrelor.model;

import java.util.List;

/**
 * A Modrinth project, filled by ModrinthAPI from a search hit or the project endpoint.
 */
public class ModInfo {
    private String projectId;
    private String slug;
    private String title;
    private String description;
    private String body;
    private String author;
    private String iconUrl;
    /**
     * Stored as an int, so counts are limited to the int range; formatDownloads takes a long and
     * widens the value.
     */
    private int downloads;
    private int follows;
    private String dateCreated;
    private String dateModified;
    private String latestVersion;
    private String clientSide;
    private String serverSide;
    private String projectType;
    private List<String> categories;
    private List<String> gameVersions;
    private List<GalleryImage> gallery;

    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }

    public String getSlug() { return slug; }
    public void setSlug(String slug) { this.slug = slug; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public void setBody(String body) { this.body = body; }

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }

    public int getDownloads() { return downloads; }
    public void setDownloads(int downloads) { this.downloads = downloads; }

    /**
     * Same form as the browser's own counter: "1.2M", "45.3K", or the plain number under 1000.
     */
    public String getFormattedDownloads() {
        return formatDownloads(downloads);
    }

    public void setFollows(int follows) { this.follows = follows; }
    public void setDateCreated(String dateCreated) { this.dateCreated = dateCreated; }
    public void setDateModified(String dateModified) { this.dateModified = dateModified; }
    public void setLatestVersion(String latestVersion) { this.latestVersion = latestVersion; }
    public void setClientSide(String clientSide) { this.clientSide = clientSide; }
    public void setServerSide(String serverSide) { this.serverSide = serverSide; }
    public void setProjectType(String projectType) { this.projectType = projectType; }
    public void setCategories(List<String> categories) { this.categories = categories; }
    public void setGameVersions(List<String> gameVersions) { this.gameVersions = gameVersions; }
    public void setGallery(List<GalleryImage> gallery) { this.gallery = gallery; }

    /**
     * Keeps one decimal with the M or K suffix; values under 1000 are shown as they are.
     */
    public static String formatDownloads(long count) {
        // Thresholds are checked from the largest down: 2,560,000 gives "2.6M", 1,000 gives "1.0K"
        // and 0 gives "0". String.format uses the default locale, so the decimal mark may be a
        // comma.
        if (count >= 1_000_000) {
            return String.format("%.1fM", count / 1_000_000.0);
        } else if (count >= 1_000) {
            return String.format("%.1fK", count / 1_000.0);
        }
        return String.valueOf(count);
    }

    /**
     * One gallery entry; only the url can be read back, and the other fields are stored through
     * setters alone.
     */
    public static class GalleryImage {
        private String url;
        private String title;
        private String description;
        private boolean featured;

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public void setTitle(String title) { this.title = title; }
        public void setDescription(String description) { this.description = description; }
        public void setFeatured(boolean featured) { this.featured = featured; }
    }
}
