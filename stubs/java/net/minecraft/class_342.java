// Stand-in for Minecraft 1.21.1's class_342 (TextFieldWidget): a one-line text box that takes
// typed characters and backspace while focused.
package net.minecraft;

/**
 * Characters are only appended and backspace only drops the last one; Minecraft's cursor,
 * selection, paste and other editing keys are absent.
 */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
    }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    public class_2561 getPlaceholder() { return placeholder; }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    public String method_1882() { return text; }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || !field_22764 || chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        if (text.length() < maxLength) text += chr;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || !field_22764) return false;
        if (keyCode == 259) { // backspace
            if (!text.isEmpty()) {
                int cut = Character.isLowSurrogate(text.charAt(text.length() - 1)) && text.length() > 1 ? 2 : 1;
                text = text.substring(0, text.length() - cut);
            }
            return true;
        }
        return false;
    }
}
