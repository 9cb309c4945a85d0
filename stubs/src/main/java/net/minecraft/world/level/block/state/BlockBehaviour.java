// Stand-in for Minecraft's BlockBehaviour (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }
    protected abstract MapCodec<? extends Block> codec();

    /**
     * Encodes nothing and decodes to a block built from fresh default Properties, whereas
     * Minecraft's simpleCodec reads the block properties through its record codec.
     */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) { return MapCodec.unit(() -> factory.apply(Properties.of())); }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return properties.isAir ? Shapes.empty() : Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.hasCollision ? state.getShape(level, pos, ctx) : Shapes.empty();
    }
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }
    protected boolean isRandomlyTicking(BlockState state) { return properties.randomTicks; }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier, boolean isPrecise) {}
    /**
     * Drops the block's own item unless noLootTable is set or the item is empty, where Minecraft
     * instead rolls the block's loot table.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ItemStack self = new ItemStack(state.getBlock());
        return properties.noLootTable || self.isEmpty() ? List.of() : List.of(self);
    }

    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public float destroyTime, explosionResistance;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public boolean hasCollision = true, canOcclude = true, replaceable, noLootTable, isAir, requiresCorrectToolForDrops, randomTicks;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public ResourceKey<Block> id;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties randomTicks() { randomTicks = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
    }
}
