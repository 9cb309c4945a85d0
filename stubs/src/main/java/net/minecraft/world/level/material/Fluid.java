// Stand-in for Minecraft's Fluid (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.material;

public class Fluid {
    public static final Fluid EMPTY = new Fluid("empty"), WATER = new Fluid("water"), LAVA = new Fluid("lava");

    private final String name;

    private Fluid(String name) { this.name = name; }

    public String name() { return name; }
    public boolean isSame(Fluid other) { return this == other; }
    @Override public String toString() { return name; }
}
