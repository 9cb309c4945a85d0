// Stand-in for Minecraft's ARGB (no registry serves it): packed colour maths.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int color(int a, int r, int g, int b) { return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255; }
    /**
     * Each channel is rounded here, where Minecraft floors it: 0.5 gives 128 here but 127 there.
     */
    public static int colorFromFloat(float a, float r, float g, float b) { return color(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)); }
    public static float redFloat(int c) { return (c >> 16 & 255) / 255.0F; }
    public static float greenFloat(int c) { return (c >> 8 & 255) / 255.0F; }
    public static float blueFloat(int c) { return (c & 255) / 255.0F; }
}
