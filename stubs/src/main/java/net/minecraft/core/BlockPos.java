// Stand-in for Minecraft's BlockPos (no registry serves it); written from the mod's calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? DataResult.success(new BlockPos(l.get(0), l.get(1), l.get(2)))
                    : DataResult.error(() -> "Block position needs 3 ints, got " + l.size()),
            p -> List.of(p.getX(), p.getY(), p.getZ()));
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
        @Override public BlockPos decode(ByteBuf buf) { return of(buf.readLong()); }
        @Override public void encode(ByteBuf buf, BlockPos pos) { buf.writeLong(pos.asLong()); }
    };

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }
    public static BlockPos of(long v) {
        return new BlockPos((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38));
    }

    /**
     * Builds the whole list up front with a new position per cell; Minecraft iterates lazily,
     * reusing one mutable position that callers must copy with immutable().
     */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        List<BlockPos> out = new ArrayList<>();
        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
        return out;
    }

    @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    @Override public BlockPos offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
    @Override public BlockPos subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
    @Override public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return offset(0, 0, -1); }
    public BlockPos north(int n) { return offset(0, 0, -n); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos south(int n) { return offset(0, 0, n); }
    public BlockPos west() { return offset(-1, 0, 0); }
    public BlockPos east() { return offset(1, 0, 0); }
    public BlockPos east(int n) { return offset(n, 0, 0); }
    public BlockPos atY(int ny) { return new BlockPos(x, ny, z); }
    public BlockPos immutable() { return this; }


    public Vec3 getCenter() { return new Vec3(x + 0.5, y + 0.5, z + 0.5); }
    public Vec3 getBottomCenter() { return new Vec3(x + 0.5, y, z + 0.5); }
}
