/*
 * Checks the Modrinth client's search against a local ApiServer. It covers the type filter,
 * sorting by downloads and by follows, and paging by offset. Every search goes through the helper
 * with an empty query, and the expected counts and ids are those of the served index: 59 mods and
 * four resource packs.
 */
package com.pelrelor.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.api.ModrinthAPI;
import com.pelrelor.api.ModrinthAPI.ProjectType;
import com.pelrelor.api.ModrinthAPI.SortOption;
import com.pelrelor.model.ModInfo;
import com.pelrelor.model.SearchResult;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ApiServer;

class ModrinthApiTest {

    @BeforeAll
    static void serve() throws IOException {
        // Only the Modrinth address is set here, and port 0 lets the server take any free port.
        System.setProperty("downloadable.modrinth.url", ApiServer.start(0).modrinthUrl());
    }

    /** Facets: mods are the Fabric 1.21.1 ones only, and a resource pack search gets only resource packs. */
    @Test
    void facetsKeepToTheType() {
        // A limit of 100 exceeds the 59 matches, so every hit fits on one page and the total
        // equals the list size.
        SearchResult mods = search(ProjectType.MOD, SortOption.DOWNLOADS, 0, 100);
        assertEquals(59, mods.getTotalHits());
        assertEquals(59, mods.getHits().size());
        // None of these three ids may appear among the mod hits; the ids are printed when one
        // does.
        assertTrue(ids(mods).stream().noneMatch(List.of("forge-furnaces", "legacy-caves", "neo-sails")::contains), ids(mods)::toString);

        SearchResult packs = search(ProjectType.RESOURCEPACK, SortOption.DOWNLOADS, 0, 50);
        assertEquals(Set.of("fresh-faces", "soft-light", "clean-ui", "night-mode-ui"), Set.copyOf(ids(packs)));
    }

    /** Sort: downloads and follows give different orders, each highest first. */
    @Test
    void sortFollowsTheIndex() {
        List<ModInfo> byDownloads = search(ProjectType.MOD, SortOption.DOWNLOADS, 0, 50).getHits();
        // Each neighbouring pair is compared, so ties pass but no hit may have more downloads than
        // the one before it.
        for (int i = 1; i < byDownloads.size(); i++) {
            assertTrue(byDownloads.get(i - 1).getDownloads() >= byDownloads.get(i).getDownloads(), byDownloads.get(i).getTitle());
        }
        SearchResult byFollows = search(ProjectType.MOD, SortOption.FOLLOWS, 0, 50);
        // Only the top five by follows are fixed; the full list must still differ from the order
        // by downloads.
        assertEquals(List.of("sodium", "iris", "fabric-api", "modmenu", "lithium"), ids(byFollows).subList(0, 5));
        assertNotEquals(byDownloads.stream().map(ModInfo::getProjectId).toList(), ids(byFollows));
    }

    /** Paging: offset 50 gives the remaining 9 of 59, none of them on the first page. */
    @Test
    void offsetGivesTheNextPage() {
        SearchResult first = search(ProjectType.MOD, SortOption.DOWNLOADS, 0, 50);
        SearchResult rest = search(ProjectType.MOD, SortOption.DOWNLOADS, 50, 50);
        assertEquals(50, first.getHits().size());
        // Offset 50 with limit 50 leaves 59 - 50 = 9 hits. The union of both pages reaching 59 ids
        // shows that the pages do not overlap.
        assertEquals(9, rest.getHits().size());
        Set<String> all = new HashSet<>(ids(first));
        all.addAll(ids(rest));
        assertEquals(59, all.size());
    }

    /**
     * With the query always empty, only type, sort, offset and limit shape the result.
     */
    private static SearchResult search(ProjectType type, SortOption sort, int offset, int limit) {
        return ModrinthAPI.getInstance().searchProjects("", offset, limit, type, sort).join();
    }

    private static List<String> ids(SearchResult result) {
        return result.getHits().stream().map(ModInfo::getProjectId).toList();
    }
}
