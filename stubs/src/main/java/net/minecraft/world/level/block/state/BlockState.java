// Stand-in for Minecraft's BlockState (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private record Raw(Identifier name, Map<String, String> properties) {}
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.<Raw>create(i -> i.group(
            Identifier.CODEC.fieldOf("Name").forGetter(Raw::name),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Raw::properties)
    ).apply(i, Raw::new)).comapFlatMap(BlockState::parse, BlockState::raw);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
        Block.BLOCK_STATE_REGISTRY.add(this);
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return TagLoader.contains(tag, BuiltInRegistries.BLOCK.getKey(owner)); }
    public boolean isAir() { return owner.properties().isAir; }
    public Collection<Property<?>> getProperties() { return owner.getStateDefinition().getProperties(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> p) { return hasProperty(p) ? java.util.Optional.of(getValue(p)) : java.util.Optional.empty(); }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(p, value);
        return owner.getStateDefinition().state(next);
    }


    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }
    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public boolean canBeReplaced() { return owner.properties().replaceable || isAir(); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    /**
     * Always true here, where Minecraft asks the block's canSurvive.
     */
    public boolean canSurvive(LevelReader level, BlockPos pos) { return true; }
    public boolean liquid() { return owner instanceof net.minecraft.world.level.block.LiquidBlock; }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }
    public void randomTick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) { owner.randomTick(this, level, pos, random); }
    /**
     * Multiplies the packed position by a fixed constant instead of Minecraft's Mth.getSeed, so
     * seeds differ from the game's.
     */
    public long getSeed(BlockPos pos) { return pos.asLong() * 0x9E3779B97F4A7C15L; }
    /**
     * Always false here, where Minecraft asks the block's skipRendering.
     */
    public boolean skipRendering(BlockState neighbor, net.minecraft.core.Direction direction) { return false; }
    public boolean isSolidRender() { return owner.properties().canOcclude && isFaceFull(getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO), null); }
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) { return isFaceFull(getCollisionShape(level, pos), face); }

    /**
     * Tests each box alone, so a face covered only by several boxes together counts as not full,
     * whereas Minecraft tests the combined shape.
     */
    private static boolean isFaceFull(VoxelShape shape, net.minecraft.core.Direction face) {
        for (var b : shape.toAabbs()) {
            boolean full = b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
            if (full) return true;
            if (face == null) continue;
            double lo = face.getAxis().choose(b.minX, b.minY, b.minZ), hi = face.getAxis().choose(b.maxX, b.maxY, b.maxZ);
            boolean touches = face.getStepX() + face.getStepY() + face.getStepZ() > 0 ? hi >= 1 : lo <= 0;
            boolean covers = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            };
            if (touches && covers) return true;
        }
        return false;
    }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(this, level, pos, ctx); }
    /**
     * The fall back to useWithoutItem for the main hand is done here, whereas Minecraft's
     * BlockState only calls the block, and the game mode code makes that second call.
     */
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult r = owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
        return r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND ? useWithoutItem(level, player, hit) : r;
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }
    public void affectNeighborsAfterRemoval(net.minecraft.server.level.ServerLevel level, BlockPos pos, boolean moved) { owner.affectNeighborsAfterRemoval(this, level, pos, moved); }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }

    private static DataResult<BlockState> parse(Raw raw) {
        Block block = BuiltInRegistries.BLOCK.getValue(raw.name());
        if (block == null) return DataResult.error(() -> "Unknown block: " + raw.name());
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> e : raw.properties().entrySet()) state = with(state, block.getStateDefinition().getProperty(e.getKey()), e.getValue());
        return DataResult.success(state);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Raw raw(BlockState state) {
        Map<String, String> props = new java.util.LinkedHashMap<>();
        for (Property<?> p : state.getProperties()) props.put(p.getName(), ((Property) p).getName((Comparable) state.values.get(p)));
        return new Raw(BuiltInRegistries.BLOCK.getKey(state.owner), props);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        return p == null ? state : p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
        if (values.isEmpty()) return id;
        return id + getProperties().stream().map(p -> p.getName() + "=" + ((Property) p).getName((Comparable) values.get(p)))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
