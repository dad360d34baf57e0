// Stand-in for Minecraft 1.21.1's class_500 (MultiplayerScreen): shows the selected server.
package net.minecraft;

/**
 * Draws only the title and one line, with none of Minecraft's server list or buttons.
 */
public class class_500 extends class_437 {
    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43470("Play Multiplayer"));
        this.parent = parent;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        class_642 selected = field_22787.method_1558();
        String line = selected == null ? "No server selected" : "Selected server: " + selected.field_3761;
        context.method_25300(field_22793, field_22785.getString(), field_22789 / 2, 20, 0xFFFFFF);
        context.method_25300(field_22793, line, field_22789 / 2, 60, 0xFFFFFF);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
