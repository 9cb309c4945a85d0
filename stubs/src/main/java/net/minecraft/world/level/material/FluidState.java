// Stand-in for Minecraft's FluidState (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY, 0);

    private final Fluid type;
    private final int level;

    public FluidState(Fluid type, int level) { this.type = type; this.level = level; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluid.EMPTY; }
    public int getAmount() { return isEmpty() ? 0 : level == 0 || level >= 8 ? 8 : 8 - level; }
    public float getOwnHeight() { return getAmount() / 9.0F; }
    public float getHeight(BlockGetter world, BlockPos pos) { return type.isSame(world.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight(); }
    /**
     * Matches when the tag's path equals the fluid's name. Minecraft instead checks whether the
     * fluid is a member of the tag.
     */
    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && tag.location().getPath().equals(type.name()); }
}
