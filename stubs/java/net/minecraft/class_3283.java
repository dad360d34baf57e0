// Stand-in for Minecraft 1.21.1's class_3283 (ResourcePackManager): rescanning does nothing here.
package net.minecraft;

public class class_3283 {
    class_3283() {
    }

    public void method_14445() {
    }
}
