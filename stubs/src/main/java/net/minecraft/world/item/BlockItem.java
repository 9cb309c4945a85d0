// Stand-in for Minecraft's BlockItem (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }
    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) { blockToItemMap.put(block, item); }

    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, TagValueOutput output) {
        if (output.isEmpty()) stack.remove(DataComponents.BLOCK_ENTITY_DATA);
        else stack.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(type, output.buildResult()));
    }

    public @Nullable BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }
    public @Nullable BlockState getPlacementState(BlockPlaceContext context) { return block.getStateForPlacement(context); }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /**
     * Unlike Minecraft's BlockItem, this never calls updatePlacementContext, does not check the
     * state for collisions or survival, and plays no place sound.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Uses Block.UPDATE_ALL; Minecraft's BlockItem sets the block with the immediate variant
        // of this flag set.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        TypedEntityData<BlockEntityType<?>> data = context.getItemInHand().get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null && !level.isClientSide() && level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BlockEntity be && be.getType() == data.type())
            be.loadCustomOnly(data.copyTagWithoutId(), level.registryAccess());
        block.setPlacedBy(level, pos, state, context.getPlayer(), context.getItemInHand());
        if (context.getPlayer() == null || !context.getPlayer().isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
