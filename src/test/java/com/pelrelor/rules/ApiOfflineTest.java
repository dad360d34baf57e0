/*
 * Points both API clients at a local port where nothing listens. Each call must then complete with
 * an empty or null result rather than fail when joined.
 */
package com.pelrelor.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.api.CurseForgeAPI;
import com.pelrelor.api.ModrinthAPI;
import com.pelrelor.model.SearchResult;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ApiOfflineTest {

    /** Both clients answer a server that cannot be reached with empty results or null, never a failed future. */
    @Test
    void unreachableServerGivesEmptyResults() throws IOException {
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // no server on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("downloadable.modrinth.url", "http://127.0.0.1:" + port + "/v2");
        System.setProperty("downloadable.curseforge.url", "http://127.0.0.1:" + port + "/v1");

        // join() throws if a future completed exceptionally, so reaching each assertion already
        // shows that the connection errors were absorbed.
        ModrinthAPI modrinth = ModrinthAPI.getInstance();
        SearchResult search = modrinth.searchProjects("", 0, 50, ModrinthAPI.ProjectType.MOD).join();
        assertNull(search.getHits());
        assertEquals(0, search.getTotalHits());
        assertTrue(modrinth.getVersions("sodium").join().isEmpty());
        assertNull(modrinth.getProject("sodium").join());

        CurseForgeAPI curseForge = CurseForgeAPI.getInstance();
        assertTrue(curseForge.searchProjects("", 0, 50, CurseForgeAPI.ContentType.MOD).join().isEmpty());
        assertTrue(curseForge.getProjectFiles(310006).join().isEmpty());
        assertNull(curseForge.getProject(310006).join());
        assertNull(curseForge.getDownloadUrl(350001, 3500011).join());
    }
}
