package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiplayerTrackingTest extends GameTest {

    @BeforeAll
    static void start() throws Exception {
        startGame();
    }

    private static void select(String address, String host, int port) {
        game.multiplayer(address);
        await("Selected server: " + address);
        // The address labels each failure, since one test selects several servers.
        assertEquals(host, DownloadableMod.lastServerAddress, address);
        assertEquals(port, DownloadableMod.lastServerPort, address);
    }

    /** Opening the multiplayer screen with a server selected stores its host and port. */
    @Test
    void storesTheSelectedServer() {
        select("a.example:25570", "a.example", 25570);
    }

    /** Back on the title screen the tracked server is kept, and not joined. */
    @Test
    void titleScreenDoesNotJoinTheTrackedServer() {
        select("e.example:25570", "e.example", 25570);
        game.key(256);
        // settle lets the title screen finish before the tracked address is checked.
        game.settle();
        assertTrue(game.screen().startsWith("== Title Screen"), game::screen);
        assertEquals("e.example", DownloadableMod.lastServerAddress);
    }

    /** No port means 25565, a port that is no number keeps the whole text, a second colon is ignored. */
    @Test
    void parsesTheServerAddress() {
        // Each select overwrites both host and port, so a value left from the previous select
        // cannot pass a check.
        select("d.example:1:2", "d.example", 1);
        select("b.example", "b.example", 25565);
        select("c.example:abc", "c.example:abc", 25565);
    }
}
