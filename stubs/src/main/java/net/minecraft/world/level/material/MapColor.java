// Stand-in for Minecraft's MapColor (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor ICE = new MapColor(5, 0xA0A0FF);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(17, 0x6699D8);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(19, 0x7FCC19);
    public static final MapColor COLOR_CYAN = new MapColor(23, 0x4C7F99);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor COLOR_GREEN = new MapColor(27, 0x667F33);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor DIAMOND = new MapColor(31, 0x5CDBD5);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(48, 0x4C3223);
    public static final MapColor TERRACOTTA_GRAY = new MapColor(45, 0x392923);

    public final int id, col;

    /**
     * Only keeps the two values; Minecraft's constructor also stores each color in a lookup table
     * by id.
     */
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
