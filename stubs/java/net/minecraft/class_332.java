// Stand-in for Minecraft 1.21.1's class_332 (DrawContext): text is recorded with its position so
// the screen can be printed. Text outside the active scissor band or entirely off screen is
// dropped, as it would not be seen, and so is text that a fill of half opacity or more paints over.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class class_332 {
    public record DrawnText(String text, int x, int y) {
    }

    private final int width;
    private final int height;
    private final List<DrawnText> texts = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public class_332(class_310 client) {
        this.width = client.method_22683().method_4486();
        this.height = client.method_22683().method_4502();
    }

    /** The text drawn so far, in drawing order. */
    public List<DrawnText> getDrawnTexts() {
        return texts;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if (color >>> 24 < 0x80) return;
        int[] scissor = scissors.peek();
        texts.removeIf(t -> t.x() >= x1 && t.x() < x2 && t.y() >= y1 && t.y() < y2
                && (scissor == null || t.y() >= scissor[1] && t.y() < scissor[3]));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        method_25294(x1, y1, x2, y2, Math.min(colorStart >>> 24, colorEnd >>> 24) << 24);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return record(textRenderer, text, x, y);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        record(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y);
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return record(textRenderer, text, x, y);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        // The rectangle is pushed as given; Minecraft intersects a nested scissor with the one
        // below it.
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void method_44380() {
        // An empty stack is ignored here; Minecraft throws on a scissor stack underflow.
        scissors.poll();
    }

    private int record(class_327 textRenderer, String text, int x, int y) {
        if (text == null) return x;
        int textWidth = textRenderer.method_1727(text);
        int[] scissor = scissors.peek();
        boolean clipped = scissor != null && (y < scissor[1] || y >= scissor[3]);
        boolean offScreen = x >= width || y >= height || x + textWidth <= 0 || y + 9 <= 0;
        if (!clipped && !offScreen && !text.isEmpty()) texts.add(new DrawnText(text, x, y));
        return x + textWidth;
    }
}
