// Stand-in for Minecraft's ModelManager (no registry serves it); written from the mod's calls.
package net.minecraft.client.resources.model;

public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();
    private final FluidStateModelSet fluidStateModelSet = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidStateModelSet;
    }
}
