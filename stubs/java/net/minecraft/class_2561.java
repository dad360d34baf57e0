// Stand-in for Minecraft 1.21.1's class_2561 (Text): a piece of text, literal or translated from
// the en_us lang files on the classpath.
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_5250 method_43470(String text) {
        return new class_5250(text, false);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key, true);
    }
}
