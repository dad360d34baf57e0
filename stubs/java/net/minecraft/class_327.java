// Stand-in for Minecraft 1.21.1's class_327 (TextRenderer): every character is 6 pixels wide.
package net.minecraft;

public class class_327 {
    private static final int CHAR_WIDTH = 6;

    class_327() {
    }

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public String method_27523(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= fit) return text;
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }
}
