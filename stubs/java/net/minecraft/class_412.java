// Stand-in for Minecraft 1.21.1's class_412 (ConnectScreen): there is no server to join here, so
// connecting only shows "Connecting to <host>:<port>". Esc goes back.
package net.minecraft;

public class class_412 extends class_437 {
    private final class_437 parent;
    private final class_639 address;

    private class_412(class_437 parent, class_639 address) {
        super(class_2561.method_43470("Connecting to the server..."));
        this.parent = parent;
        this.address = address;
    }

    /**
     * Opens no connection; the server info, quickPlay and cookie storage are ignored.
     */
    public static void method_36877(class_437 screen, class_310 client, class_639 address, class_642 info,
            boolean quickPlay, class_9112 cookieStorage) {
        client.method_1507(new class_412(screen, address));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, "Connecting to " + address, field_22789 / 2, field_22790 / 2 - 20, 0xFFFFFF);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
