// Stand-in for Minecraft 1.21.1's class_1041 (Window): its scaled size, which the host can change.
package net.minecraft;

public class class_1041 {
    private int scaledWidth;
    private int scaledHeight;

    class_1041(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /** Sets the scaled size, as a resize of the window does. */
    public void resize(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public int method_4486() { // getScaledWidth
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }
}
