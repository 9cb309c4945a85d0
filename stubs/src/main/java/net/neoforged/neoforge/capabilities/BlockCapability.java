// Stand-in for the loader's block capability: providers recorded at registration, found by lookup.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final Identifier name;
    final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new HashMap<>();
    final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new HashMap<>();

    private BlockCapability(Identifier name) { this.name = name; }

    /**
     * Takes only a name; the loader's create also takes type and context classes.
     */
    public static <T, C> BlockCapability<T, C> create(Identifier name) { return new BlockCapability<>(name); }

    public Identifier name() { return name; }

    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // Reads a null state from the level even given a block entity, whose state the loader
        // would use.
        if (state == null) {
            state = level.getBlockState(pos);
        }
        for (IBlockCapabilityProvider<T, C> provider : blockProviders.getOrDefault(state.getBlock(), List.of())) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        if (blockEntity == null) {
            blockEntity = level.getBlockEntity(pos);
        }
        if (blockEntity != null) {
            for (ICapabilityProvider<BlockEntity, C, T> provider : blockEntityProviders.getOrDefault(blockEntity.getType(), List.of())) {
                T found = provider.getCapability(blockEntity, context);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
