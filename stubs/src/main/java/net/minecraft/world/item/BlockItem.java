// Stand-in for Minecraft's BlockItem (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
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

    public static boolean setBlockEntityData(@Nullable BlockEntity be, Level level, @Nullable Player player, ItemStack stack) { return false; }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        block.setPlacedBy(level, pos, state, context.getPlayer(), context.getItemInHand());
        if (context.getPlayer() == null || !context.getPlayer().isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
