// Stand-in for Minecraft's FeatureFlagSet (no registry serves it); written from the mod's calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet EMPTY = new FeatureFlagSet();

}
