// Stand-in for Minecraft's ChunkPos (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos); }
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static ChunkPos unpack(long packed) { return new ChunkPos((int) packed, (int) (packed >>> 32)); }

    public long pack() { return pack(x, z); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
