// Stand-in for Minecraft's ServerChunkCache (no registry serves it): a level's chunk source. Tickets are
// kept by chunk; nothing is generated.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final Map<ChunkPos, TicketType> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    public ChunkGenerator getGenerator() { return generator; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) { tickets.put(pos, type); }
    public void addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) { tickets.put(pos, type); }
    public boolean hasTicket(ChunkPos pos) { return tickets.containsKey(pos); }
}
