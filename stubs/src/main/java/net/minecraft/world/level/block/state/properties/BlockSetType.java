// Stand-in for Minecraft's BlockSetType (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType WARPED = new BlockSetType("warped", true);
}
