/*
 * Checks the CurseForge client against a local ApiServer started once for the class. It covers
 * content types from a search and from a project's class, the mapping from Modrinth sorts,
 * ordering by total downloads, file release types and required dependencies, and whether a file
 * has a download address at all. The expected ids and the order are fixed by the data that server
 * holds.
 */
package com.pelrelor.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.api.CurseForgeAPI;
import com.pelrelor.api.CurseForgeAPI.ContentType;
import com.pelrelor.api.CurseForgeAPI.CurseForgeFile;
import com.pelrelor.api.CurseForgeAPI.CurseForgeProject;
import com.pelrelor.api.CurseForgeAPI.SortOption;
import com.pelrelor.api.ModrinthAPI;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ApiServer;

class CurseForgeApiTest {
    /**
     * Shared by every test in the class; it is set in serve() only after the base address
     * property.
     */
    private static CurseForgeAPI api;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 asks for any free port, so the test never clashes with a fixed one.
        System.setProperty("downloadable.curseforge.url", ApiServer.start(0).curseForgeUrl());
        api = CurseForgeAPI.getInstance();
    }

    /** Classes: a shader search gets shader projects typed SHADER, and a project's class gives its type. */
    @Test
    void classesMapToTypes() {
        // The query is empty, so only the content type narrows the result, and a limit of 50 is
        // well above the two shaders expected.
        List<CurseForgeProject> shaders = api.searchProjects("", 0, 50, ContentType.SHADER, SortOption.POPULARITY).join();
        assertEquals(Set.of(330001, 330002), shaders.stream().map(p -> p.id).collect(Collectors.toSet()));
        assertTrue(shaders.stream().allMatch(p -> p.type == ContentType.SHADER));
        // getProject takes no type argument, so 310006 being MOD and 340002 being DATA_PACK must
        // come from each project's own class.
        assertEquals(ContentType.MOD, api.getProject(310006).join().type);
        assertEquals(ContentType.DATA_PACK, api.getProject(340002).join().type);
    }

    /** Sorts: each Modrinth sort has its CurseForge field, and total downloads puts the most downloaded first. */
    @Test
    void sortsFollowTheBrowser() {
        assertEquals(SortOption.POPULARITY, CurseForgeAPI.fromModrinthSort(ModrinthAPI.SortOption.RELEVANCE));
        assertEquals(SortOption.TOTAL_DOWNLOADS, CurseForgeAPI.fromModrinthSort(ModrinthAPI.SortOption.DOWNLOADS));
        assertEquals(SortOption.RATING, CurseForgeAPI.fromModrinthSort(ModrinthAPI.SortOption.FOLLOWS));
        assertEquals(SortOption.RELEASED_DATE, CurseForgeAPI.fromModrinthSort(ModrinthAPI.SortOption.NEWEST));
        assertEquals(SortOption.LAST_UPDATED, CurseForgeAPI.fromModrinthSort(ModrinthAPI.SortOption.UPDATED));
        List<CurseForgeProject> mods = api.getPopularProjects(50, ContentType.MOD, SortOption.TOTAL_DOWNLOADS).join();
        // The nine served mods come back by download count, highest first, from 310003 down to
        // 310008.
        assertEquals(List.of(310003, 310007, 310005, 310006, 310004, 310001, 310002, 310009, 310008),
                mods.stream().map(p -> p.id).toList());
    }

    /** Files: the release type is named, and only required dependencies are listed. */
    @Test
    void filesCarryReleaseTypeAndRequiredDependencies() {
        // Takes the first file the server lists for 310006; the assertions below depend on that
        // order.
        CurseForgeFile clumps = api.getProjectFiles(310006).join().get(0);
        assertEquals(3100061, clumps.id);
        assertEquals("release", clumps.releaseType);
        assertEquals("beta", api.getProjectFiles(310001).join().get(0).releaseType);
        // getRequiredDependencies keeps only required relations, so 310006's file yields just
        // 310005 and 310009's file yields none.
        assertEquals(List.of(310005), clumps.getRequiredDependencies().stream().map(d -> d.modId).toList());
        assertTrue(api.getProjectFiles(310009).join().get(0).getRequiredDependencies().isEmpty());
    }

    /** Direct download: none for a mod whose author forbids it, not even through download-url; a merely unlisted address is given. */
    @Test
    void directDownloadOnlyWhereAllowed() {
        // For 310007, both the file and the project report no direct download, and getDownloadUrl
        // must agree with null. File 3500011 of 350001 has no listed address yet still gets one.
        CurseForgeFile minimap = api.getProjectFiles(310007).join().get(0);
        assertFalse(minimap.hasDirectDownload());
        assertFalse(api.getProject(310007).join().hasDirectDownload());
        assertNull(api.getDownloadUrl(310007, minimap.id).join());
        assertNotNull(api.getDownloadUrl(350001, 3500011).join());
    }
}
