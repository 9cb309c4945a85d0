// Stand-in for Minecraft's ServerLevel (no registry serves it): saved data under the world folder, forced chunks, its players and their ticks.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final LongSet forcedChunks = new LongOpenHashSet();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder(server, dimension).resolve("data"), server.registryAccess());
        this.chunkSource = new ServerChunkCache(this, null);
    }

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage, ServerLevelData levelData,
                       ResourceKey<Level> dimension, LevelStem stem, boolean isDebug, long biomeZoomSeed, List<CustomSpawner> spawners, boolean tickTime) {
        // Only the server and dimension are used; every other argument, the level stem included,
        // is dropped.
        this(server, dimension);
    }

    private static Path folder(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        if (dimension.equals(Level.OVERWORLD)) return root;
        return root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }

    /** The level's tick, then its players', as the host's player connections tick them after the level. */
    @Override public void tickBlockEntities() {
        super.tickBlockEntities();
        for (ServerPlayer player : players()) player.doTick();
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        long pos = new ChunkPos(x, z).pack();
        return forced ? forcedChunks.add(pos) : forcedChunks.remove(pos);
    }
    public LongSet getForceLoadedChunks() { return forcedChunks; }
    /**
     * The seed is always 0 here and getDragonFight always null, whereas Minecraft gives the world
     * seed and, in the End, its dragon fight.
     */
    public long getSeed() { return 0L; }
    public EndDragonFight getDragonFight() { return null; }

    public void waitForEntities(ChunkPos pos, int radius) {}

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    /**
     * Saves even when skipSave is true, which in Minecraft skips the save.
     */
    public void save(Object progress, boolean flush, boolean skipSave) { dataStorage.saveAndJoin(); }
    public void close() {}
}
