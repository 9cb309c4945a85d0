// Stand-in for Minecraft's Vec3i (no registry serves it); written from the mod's calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }
    /**
     * Always builds a new Vec3i, even for a zero offset, where Minecraft's Vec3i returns itself.
     */
    public Vec3i offset(int dx, int dy, int dz) { return new Vec3i(x + dx, y + dy, z + dz); }
    public Vec3i offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
    public Vec3i subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
    public Vec3i relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }

    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ();
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(Vec3i o) {
        return y != o.getY() ? Integer.compare(y, o.getY()) : z != o.getZ() ? Integer.compare(z, o.getZ()) : Integer.compare(x, o.getX());
    }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
