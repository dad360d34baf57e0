// Stand-in for Minecraft 1.21.1's class_638 (ClientWorld): never present here.
package net.minecraft;

public class class_638 {
    private class_638() {
    }
}
