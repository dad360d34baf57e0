// Stand-in for Minecraft 1.21.1's class_156 (Util) and its class_158 (OperatingSystem): opening
// an address prints it instead of starting a browser.
package net.minecraft;

import java.net.URI;

public class class_156 {
    public static class_158 method_668() {
        // Always Linux here; the game detects the host system.
        return class_158.LINUX;
    }

    public enum class_158 {
        LINUX;

        public void method_673(URI uri) {
            System.out.println("Opening " + uri);
        }
    }
}
