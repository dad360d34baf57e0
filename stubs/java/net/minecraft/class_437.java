// Stand-in for Minecraft 1.21.1's class_437 (Screen) with the parts of AbstractParentElement it
// inherits: children, drawables, click routing, focus, Esc closing. Fabric's screen hooks
// (AFTER_INIT, the per-screen afterRender event, the live button list) are wired in here too.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Focus moves only by clicking a child here, and a rebuild leaves nothing focused; Minecraft's Tab
 * and arrow-key focus navigation and its initial focus are absent.
 */
public abstract class class_437 implements class_364, class_4068 {
    public int field_22789; // width
    public int field_22790; // height
    protected class_327 field_22793; // textRenderer
    protected class_310 field_22787; // client
    protected final class_2561 field_22785; // title

    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private final List<class_339> buttons = new ArrayList<>();
    private final List<class_339> buttonView = new ButtonList();
    private class_364 focused;
    private boolean dragging;
    private Event<ScreenEvents.AfterRender> afterRender = newAfterRenderEvent();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** init(client, width, height): called by the client when the screen is shown. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        rebuild();
    }

    /** resize: the window changed size, so the screen is laid out again. */
    public void method_25410(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_41843() {
        rebuild();
    }

    private void rebuild() {
        children.clear();
        drawables.clear();
        buttons.clear();
        focused = null;
        afterRender = newAfterRenderEvent();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(field_22787, this, field_22789, field_22790);
    }

    protected void method_25426() {
    }

    /** children */
    public List<? extends class_364> method_25396() {
        return children;
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        if (widget instanceof class_339 clickable) buttons.add(clickable);
        return widget;
    }

    protected <T extends class_364 & class_6379> T method_25429(T widget) {
        children.add(widget);
        return widget;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : new ArrayList<>(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        method_57735(context);
    }

    protected void method_57735(class_332 context) {
        context.method_25294(0, 0, field_22789, field_22790, 0x80000000);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    private void focus(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                focus(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) dragging = false;
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25406(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(mouseX, mouseY)
                    && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Esc always closes the screen here, whereas Minecraft first asks shouldCloseOnEsc, so
        // screens that refuse Esc, such as the disconnected screen, still close in this code.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** Fabric's per-screen afterRender event; replaced on every (re-)init. */
    public Event<ScreenEvents.AfterRender> fabric_getAfterRenderEvent() {
        return afterRender;
    }

    /** Fabric's live button list: adding puts the widget among the children and drawables. */
    public List<class_339> fabric_getButtons() {
        return buttonView;
    }

    private static Event<ScreenEvents.AfterRender> newAfterRenderEvent() {
        return EventFactory.createArrayBacked(ScreenEvents.AfterRender.class, listeners -> (screen, context, x, y, delta) -> {
            for (ScreenEvents.AfterRender listener : listeners) listener.afterRender(screen, context, x, y, delta);
        });
    }

    /**
     * The view supports only get, size and add, so remove or set throw
     * UnsupportedOperationException, while Fabric's live button list also supports removing and
     * replacing widgets.
     */
    private final class ButtonList extends AbstractList<class_339> {
        @Override
        public class_339 get(int index) {
            return buttons.get(index);
        }

        @Override
        public int size() {
            return buttons.size();
        }

        @Override
        public void add(int index, class_339 widget) {
            buttons.add(index, widget);
            drawables.add(widget);
            children.add(widget);
        }
    }
}
