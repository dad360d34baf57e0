// Stand-in for Minecraft 1.21.1's class_339 (ClickableWidget): a box with a label that can be
// clicked when active and visible.
package net.minecraft;

/**
 * Render draws nothing here, so the widget and its tooltip never appear, unlike Minecraft, which
 * draws both; a left click also plays no press sound.
 */
public abstract class class_339 implements class_364, class_4068, class_6379 {
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible
    private int x, y, width, height;
    private class_2561 message;
    private boolean focused;
    class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }   // getX

    public int method_46427() { return y; }   // getY

    public int method_25368() { return width; }   // getWidth

    public int method_25364() { return height; }  // getHeight

    public class_2561 method_25369() { return message; }   // getMessage

    public void method_25355(class_2561 message) { this.message = message; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && method_25405(mouseX, mouseY)) {
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** onClick: a left click inside the widget. */
    public void method_25348(double mouseX, double mouseY) {
    }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25370() { return focused; }
}
