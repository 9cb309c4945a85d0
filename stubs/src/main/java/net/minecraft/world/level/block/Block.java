// Stand-in for Minecraft's Block (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jspecify.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2, UPDATE_KNOWN_SHAPE = 16, UPDATE_ALL = 3;
    public static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    @Override protected com.mojang.serialization.MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }
    public static synchronized int getId(@Nullable BlockState state) { return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.indexOf(state)); }
    public static synchronized BlockState stateById(int id) {
        return id >= 0 && id < BLOCK_STATE_REGISTRY.size() ? BLOCK_STATE_REGISTRY.get(id) : Blocks.AIR.defaultBlockState();
    }
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be) {
        return state.getDrops(new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY).withOptionalParameter(LootContextParams.BLOCK_ENTITY, be));
    }
    /**
     * Only pops the drops, unlike Minecraft's dropResources, which also calls spawnAfterBreak on
     * the state afterwards.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be) {
        if (level instanceof ServerLevel server) for (ItemStack stack : getDrops(state, server, pos, be)) popResource(level, pos, stack);
    }
    /**
     * Puts the item exactly at the block centre and checks no game rule, whereas Minecraft's
     * popResource scatters it by a small random offset and drops nothing when block drops are
     * turned off by game rule.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!level.isClientSide() && !stack.isEmpty()) level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}
    /**
     * Only drops the default loot with no tool or player in the loot parameters, unlike Minecraft,
     * which also awards the mined stat, adds food exhaustion and passes the player's tool.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity be, ItemStack tool) { dropResources(state, level, pos, be); }
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) { return new ItemStack(this); }

    @Override public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }
    public String getDescriptionId() { return "block." + String.valueOf(BuiltInRegistries.BLOCK.getKey(this)).replace(':', '.'); }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
