// Stand-in for Minecraft's AABB (no registry serves it); written from the mod's calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public AABB(BlockPos pos) { this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1); }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB inflate(double x, double y, double z) { return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
    public AABB move(double x, double y, double z) { return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public AABB expandTowards(Vec3 v) {
        return new AABB(minX + Math.min(0, v.x), minY + Math.min(0, v.y), minZ + Math.min(0, v.z),
                maxX + Math.max(0, v.x), maxY + Math.max(0, v.y), maxZ + Math.max(0, v.z));
    }
    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }
    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    /**
     * A segment that starts inside the box returns its start point here, because tMin stays 0.
     * Minecraft's clip only reports a face the segment crosses into, so it returns empty in that
     * case.
     */
    public java.util.Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double tMin = 0, tMax = 1;
        double[] f = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (f[i] < lo[i] || f[i] > hi[i]) return java.util.Optional.empty();
                continue;
            }
            double a = (lo[i] - f[i]) / d[i], b = (hi[i] - f[i]) / d[i];
            tMin = Math.max(tMin, Math.min(a, b));
            tMax = Math.min(tMax, Math.max(a, b));
            if (tMin > tMax) return java.util.Optional.empty();
        }
        return java.util.Optional.of(from.add(new Vec3(d[0], d[1], d[2]).scale(tMin)));
    }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    @Override public boolean equals(Object o) {
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
