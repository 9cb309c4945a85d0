// Stand-in for the loader's environment (physical side); written from the mod's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}

    public static Dist getDist() { return dist; }

    public static void setDist(Dist side) { dist = side; }
}
