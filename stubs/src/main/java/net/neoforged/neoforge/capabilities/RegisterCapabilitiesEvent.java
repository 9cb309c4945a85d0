// Stand-in for the loader's capability registration event; records providers on their capability.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    private final List<String> registered = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
                                                                  ICapabilityProvider<? super BE, C, T> provider) {
        capability.blockEntityProviders.computeIfAbsent(type, key -> new ArrayList<>())
                .add((ICapabilityProvider<BlockEntity, C, T>) provider);
        // The loader's event keeps no such text log; here each block entity type or block
        // registration appends one entry, duplicates included.
        registered.add(capability.name() + " on " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type));
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block block : blocks) {
            capability.blockProviders.computeIfAbsent(block, key -> new ArrayList<>()).add(provider);
            registered.add(capability.name() + " on " + BuiltInRegistries.BLOCK.getKey(block));
        }
    }

    public List<String> registered() { return registered; }
}
