// Stand-in for Minecraft 1.21.1's class_9112 (CookieStorage): only passed along as null.
package net.minecraft;

public class class_9112 {
    private class_9112() {
    }
}
