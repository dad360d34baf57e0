// Stand-in for Minecraft 1.21.1's class_1011 (NativeImage): an image decoded with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not a readable image");
        return new class_1011(image);
    }

    /**
     * Does nothing here, while Minecraft's NativeImage frees its native memory.
     */
    @Override
    public void close() {
    }
}
