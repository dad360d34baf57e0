// Stand-in for Minecraft 1.21.1's class_442 (TitleScreen): a plain main menu with no buttons of
// its own; mods add theirs when it opens.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, "Minecraft 1.21.1 (stand-in)", field_22789 / 2, 30, 0xFFFFFF);
    }
}
