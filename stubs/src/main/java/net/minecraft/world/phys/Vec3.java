// Stand-in for Minecraft's Vec3 (no registry serves it); written from the mod's calls.
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    /**
     * Throws on a list under three doubles and ignores extras; Minecraft's codec returns an error
     * unless there are exactly three.
     */
    public static final Codec<Vec3> CODEC = Codec.DOUBLE.listOf().xmap(l -> new Vec3(l.get(0), l.get(1), l.get(2)), v -> java.util.List.of(v.x, v.y, v.z));
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 subtract(Vec3 o) { return add(-o.x, -o.y, -o.z); }
    public Vec3 scale(double s) { return new Vec3(x * s, y * s, z * s); }
    public Vec3 reverse() { return scale(-1); }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSqr()); }
    public Vec3 normalize() { double l = length(); return l < 1.0E-5 ? ZERO : new Vec3(x / l, y / l, z / l); }
    public double distanceToSqr(double a, double b, double c) { double dx = a - x, dy = b - y, dz = c - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public Vec3 lerp(Vec3 o, double t) { return new Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t); }

    /**
     * Uses ==, not Minecraft's Double.compare, so 0.0 equals -0.0 and NaN never equals itself.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
