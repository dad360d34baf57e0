// Stand-in for Minecraft 1.21.1's class_1060 (TextureManager): keeps the registered textures.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    class_1060() {
    }

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }

    /** getTexture: the texture registered under the id, or null. */
    public class_1044 method_4619(class_2960 id) {
        // The game loads unknown ids from resources instead of returning null.
        return textures.get(id);
    }
}
