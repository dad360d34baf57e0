package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ModrinthOfflineTest extends GameTest {

    /** Job 17: with the API unreachable the browser shows OFFLINE, and the reason on hover. */
    @Test
    void browserShowsOfflineWithTheReason() throws IOException {
        startGame();
        // The server stops before the browser opens, so the browser's first fetch is the one that
        // fails.
        game.apiServer().stop();
        assertTrue(game.press("\u2b07"), game::screen);
        await("OFFLINE");
        // A click on the status at the top right brings up the reason.
        game.click(580, 14);
        await("Connection failed: ConnectException");
    }
}
