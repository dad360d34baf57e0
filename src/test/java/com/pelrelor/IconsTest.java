/*
 * Fetches one icon through IconCache, and the same URL through ImageLoader, from the test API
 * server. Each time it ticks the game until the call yields an id that textures.method_4619
 * resolves, and it also checks the cache's 64x64 PNG on disk.
 */
package com.pelrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrelor.util.IconCache;
import com.pelrelor.util.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class IconsTest extends GameTest {

    /** Job 20: an icon is fetched, cached as a 64x64 PNG and registered as a texture; an image by URL likewise. */
    @Test
    void iconsAndImages() throws IOException {
        startGame();
        // The icon path sits beside the API root, so the "/v2" segment is dropped: a base ending
        // in /v2 becomes the server root plus /icons/sodium.png.
        String url = game.apiServer().modrinthUrl().replace("/v2", "") + "/icons/sodium.png";
        class_1060 textures = class_310.method_1551().method_1531();

        // The first request yields no id yet; the loop below repeats the same call until an id
        // comes back and is registered.
        assertNull(IconCache.getInstance().getIcon("sodium", url));
        class_2960 icon = tickUntil(() -> {
            class_2960 id = IconCache.getInstance().getIcon("sodium", url);
            return id != null && textures.method_4619(id) != null ? id : null;
        });
        BufferedImage cached = ImageIO.read(gameDir.resolve("downloadable_cache/icons/sodium.png").toFile());
        assertEquals(64, cached.getWidth());
        assertEquals(64, cached.getHeight());

        CompletableFuture<class_2960> image = ImageLoader.getInstance().loadImage(url);
        class_2960 loaded = tickUntil(() -> image.isDone() ? image.join() : null);
        assertNotNull(textures.method_4619(loaded));
        // Distinct ids show the loader registers its own texture rather than reusing the icon's.
        assertNotEquals(icon, loaded);
    }

    /** Keeps the game ticking until the value is there, for at most 15 seconds. */
    private static <T> T tickUntil(Supplier<T> value) {
        long end = System.currentTimeMillis() + 15000;
        T result;
        while ((result = value.get()) == null) {
            assertTrue(System.currentTimeMillis() < end, "never completed");
            game.waitMs(50);
        }
        return result;
    }
}
