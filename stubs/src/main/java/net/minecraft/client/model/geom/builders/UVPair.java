// Stand-in for Minecraft's UVPair (no registry serves it); written from the mod's calls.
package net.minecraft.client.model.geom.builders;

public final class UVPair {
    private UVPair() {
    }

    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
