// Stand-in for Minecraft's ServerChunkCache (no registry serves it): chunks are always there, so tickets ask for nothing.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    public ChunkGenerator getGenerator() { return generator; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
    /**
     * The returned future is already done with a null value, whereas in Minecraft it finishes only
     * once the chunks around the position are loaded.
     */
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) { return CompletableFuture.completedFuture(null); }
}
