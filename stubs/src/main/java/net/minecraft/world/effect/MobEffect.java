// Stand-in for Minecraft's MobEffect (no registry serves it); written from the mod's calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
