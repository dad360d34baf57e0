// Stand-in for Minecraft 1.21.1's class_419 (DisconnectedScreen): shows the title and the reason
// and leads back to the parent screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Esc leads back to the parent here, as the button does, unlike Minecraft, whose disconnected
 * screen does not close on Esc.
 */
public class class_419 extends class_437 {
    private final class_437 parent;
    private final class_2561 reason;

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Title Screen"), b -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 / 2 + 30, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int y = field_22790 / 2 - 50;
        context.method_25300(field_22793, field_22785.getString(), field_22789 / 2, y, 0xAAAAAA);
        for (String line : wrap(reason.getString(), field_22789 - 50)) {
            y += 12;
            context.method_25300(field_22793, line, field_22789 / 2, y, 0xFFFFFF);
        }
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && field_22793.method_1727(line + " " + word) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
