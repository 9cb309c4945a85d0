// Stand-in for Minecraft's FeatureFlags (no registry serves it); written from the mod's calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet();

    private FeatureFlags() {}
}
