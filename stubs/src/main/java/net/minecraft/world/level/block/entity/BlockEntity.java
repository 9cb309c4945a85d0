// Stand-in for Minecraft's BlockEntity (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected @Nullable Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public @Nullable Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }
    public void onLoad() {}
    /**
     * Only reports the change to the level, while Minecraft's setChanged also updates neighbouring
     * comparator output.
     */
    public void setChanged() { if (level != null) level.blockEntityChanged(worldPosition); }
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {}

    protected void loadAdditional(ValueInput input) {}
    protected void saveAdditional(ValueOutput output) {}

    /**
     * Reads only the custom data, while Minecraft's version also applies data components.
     */
    public final void loadWithComponents(ValueInput input) { loadAdditional(input); }
    public final void loadCustomOnly(ValueInput input) { loadAdditional(input); }
    public final void saveCustomOnly(ValueOutput output) { saveAdditional(output); }
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        return output.buildResult();
    }
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) { return saveCustomOnly(registries); }
    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag)); }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
}
