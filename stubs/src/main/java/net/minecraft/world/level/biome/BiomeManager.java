// Stand-in for Minecraft's BiomeManager (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.biome;

public final class BiomeManager {
    private BiomeManager() {}

    /**
     * A multiply-and-shift mix in this stub; Minecraft hashes the seed with SHA-256.
     */
    public static long obfuscateSeed(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= h >>> 31;
        return h;
    }
}
