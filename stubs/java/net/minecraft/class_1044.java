// Stand-in for Minecraft 1.21.1's class_1044 (AbstractTexture).
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    @Override
    public void close() {
    }
}
