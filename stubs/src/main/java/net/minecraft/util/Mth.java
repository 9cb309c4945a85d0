// Stand-in for Minecraft's Mth (no registry serves it); written from the mod's calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
}
