// Stand-in for Fabric Loader's FabricLoader: the mods found at the first call, that is every
// fabric.mod.json on the classpath and every jar in <game dir>/mods holding one.
package net.fabricmc.loader.api;

import java.util.Collection;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.instance();
    }

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);
}
