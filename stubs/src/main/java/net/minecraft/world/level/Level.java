// Stand-in for Minecraft's Level (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final RandomSource random = RandomSource.create();
    private final Holder<DimensionType> dimensionType = Holder.direct(new DimensionType(-64, 384));
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }
    protected Level() { this(OVERWORLD, true); }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    public @Nullable MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return getServer() == null ? RegistryAccess.EMPTY : getServer().registryAccess(); }
    public RecipeManager recipeAccess() { return getServer() == null ? RecipeManager.EMPTY : getServer().getRecipeManager(); }
    public @Nullable ChunkSource getChunkSource() { return null; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public GameRules getGameRules() { return gameRules; }
    public RandomSource getRandom() { return random; }
    public FeatureFlagSet enabledFeatures() { return FeatureFlags.VANILLA_SET; }
    @Override public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        return server == null ? gameTime : server.clockManager().getTotalTicks(server.registryAccess().getOrThrow(net.minecraft.world.clock.WorldClocks.OVERWORLD));
    }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
    public LevelChunk getChunkAt(BlockPos pos) { return new LevelChunk(this, new ChunkPos(pos)); }
    public boolean areEntitiesLoaded(long chunk) { return true; }
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }
    public DamageSources damageSources() { return new DamageSources(); }
    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }

    /**
     * Out-of-height positions read as air here, not void air as in the game.
     */
    @Override public synchronized BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    @Override public synchronized @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    /**
     * Flags and recursionLeft are ignored, so no client update, neighbour notice or shape update
     * runs, and onPlace runs on the client too; the game gates these on flags and calls onPlace
     * server-side only.
     */
    public synchronized boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            be.preRemoveSideEffects(pos, old);
            removeBlockEntity(pos);
            be = null;
        }
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity created = eb.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        if (old.getBlock() != state.getBlock() && this instanceof ServerLevel server) old.affectNeighborsAfterRemoval(server, pos, false);
        state.onPlace(this, pos, old, false);
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    /**
     * A liquid state is kept and all else turns to air; the game places the fluid's legacy block,
     * so a waterlogged block leaves water.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, getBlockState(pos).liquid() ? getBlockState(pos) : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }
    /**
     * No break effect or game event here, and the block becomes air rather than the fluid it held.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState old = getBlockState(pos);
        if (old.isAir()) return false;
        if (drop && this instanceof ServerLevel server) for (var stack : Block.getDrops(old, server, pos, getBlockEntity(pos))) Block.popResource(this, pos, stack);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
    public synchronized void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }
    public synchronized void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }
    public synchronized List<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }
    /**
     * These do nothing, so signals read 0 and no client sync, neighbour update or capability
     * invalidation happens as in the game.
     */
    public void blockEntityChanged(BlockPos pos) {}
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void updateNeighborsAt(BlockPos pos, Block block) {}
    public int getBestNeighborSignal(BlockPos pos) { return 0; }
    public void invalidateCapabilities(BlockPos pos) {}
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        var shape = state.getCollisionShape(this, pos, ctx);
        if (shape.isEmpty()) return true;
        AABB box = shape.bounds().move(pos.getX(), pos.getY(), pos.getZ());
        return getEntitiesOfClass(Entity.class, box, e -> e.isAlive() && e.canBeCollidedWith(null)).isEmpty();
    }
    /**
     * Samples eight points per block of ray length (a 2-block ray tests 17), so thin shapes can be
     * skipped, the hit location is the sample point rather than the surface, the face is the axis
     * nearest the reverse of travel and the fluid mode is ignored; the game walks voxels and clips
     * shapes exactly.
     */
    public BlockHitResult clip(net.minecraft.world.level.ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 step = to.subtract(from);
        int n = (int) Math.ceil(step.length() * 8);
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.add(step.scale(n == 0 ? 0 : (double) i / n));
            BlockPos bp = BlockPos.containing(p);
            BlockState s = getBlockState(bp);
            var shape = ctx.block() == net.minecraft.world.level.ClipContext.Block.COLLIDER ? s.getCollisionShape(this, bp, ctx.collisionContext()) : s.getShape(this, bp, ctx.collisionContext());
            for (AABB b : shape.toAabbs()) if (b.move(bp.getX(), bp.getY(), bp.getZ()).inflate(1.0E-7).contains(p)) return new BlockHitResult(p, nearest(step.reverse()), bp, false);
        }
        return BlockHitResult.miss(to, nearest(step), BlockPos.containing(to));
    }

    private static net.minecraft.core.Direction nearest(Vec3 v) {
        net.minecraft.core.Direction best = net.minecraft.core.Direction.NORTH;
        double most = Double.NEGATIVE_INFINITY;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            double dot = v.x * d.getStepX() + v.y * d.getStepY() + v.z * d.getStepZ();
            if (dot > most) { most = dot; best = d; }
        }
        return best;
    }

    public synchronized boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        if (!isClientSide && NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        return entities.add(entity);
    }
    public synchronized void removeEntity(Entity entity) { entities.remove(entity); }
    public synchronized List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }
    public @Nullable Entity getEntity(int id) { return getAllEntities().stream().filter(e -> e.getId() == id).findFirst().orElse(null); }
    public @Nullable Entity getEntity(UUID id) { return getAllEntities().stream().filter(e -> e.getUUID().equals(id)).findFirst().orElse(null); }
    public List<? extends Player> players() { return getAllEntities().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList(); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    /**
     * Beyond what the game's method does, this also advances game time and ticks every non-player
     * entity, and asks for each ticker anew on every call.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        gameTime++;
        for (BlockEntity be : blockEntities()) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, be.getBlockState(), be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
        for (Entity e : getAllEntities()) if (!(e instanceof Player)) e.tick();
    }

    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
