// Stand-in for Forge's list of loaded mods, not the loader: the client start adds the ids it loads.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList instance = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() { return instance; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public void add(String modId) { loaded.add(modId); }
}
