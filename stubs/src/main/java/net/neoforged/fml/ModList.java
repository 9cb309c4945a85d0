// Stand-in for the loader's list of loaded mods; written from the mod's calls.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() { return INSTANCE; }

    public void add(String modId) { loaded.add(modId); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
