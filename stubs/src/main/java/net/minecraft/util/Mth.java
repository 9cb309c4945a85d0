// Stand-in for Minecraft's Mth (no registry serves it); written from the mod's calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /**
     * Exact, unlike Minecraft's table lookup.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
}
