/*
 * Builds two seeded stitch segments from a UUID and tests whether a swept line crosses one within
 * a radius. segments derives every random value from one seed, so the same UUID and sizes always
 * give the same geometry. intersects finds the closest pair of points between the sweep and a
 * seam, then checks that the seam point falls inside the sweep's span and that the gap is within
 * the radius.
 */
package com.weldatra.engineering.event;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Deterministic stitch geometry for Wuhou. */
public final class WuhouSeams {
    private WuhouSeams() {}

    /**
     * The left segment runs from -outer to -inner on x and the right one from inner to outer,
     * leaving a gap around x = 0; for width 1 and length 2, outer = max(0.7, 1.1) = 1.1 and inner
     * = min(0.12, 0.242) = 0.12.
     */
    public static List<Segment> segments(UUID uuid, float width, float height, float length) {
        long seed = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        // floorMod keeps the remainder in 0..28 even for a negative long, so the centre sits
        // between 36% and 64% of the height; a remainder of 10 with height 2 gives 2 * 0.46 =
        // 0.92.
        float center = height * (0.36F + Math.floorMod(uuid.getLeastSignificantBits(), 29L) / 100F);
        // Places the stitches just past the -z face of a box that is width deep, with later noise
        // of up to 8% of width in either direction.
        float z = -width * 0.5F - 0.025F;
        float outer = Math.max(width * 0.7F, length * 0.55F);
        float inner = Math.min(width * 0.12F, outer * 0.22F);
        // Each top end is offset from its own bottom end rather than from the centre, and every
        // height is clamped again so that the offsets cannot leave the 12%..88% band.
        float leftBottom = bounded(center + signedNoise(seed, 1) * height * 0.24F, height);
        float leftTop = bounded(leftBottom + signedNoise(seed, 2) * height * 0.46F, height);
        float rightBottom = bounded(center + signedNoise(seed, 3) * height * 0.24F, height);
        float rightTop = bounded(rightBottom + signedNoise(seed, 4) * height * 0.46F, height);
        return List.of(
                new Segment(
                        new Vec3(-outer, leftBottom, z + signedNoise(seed, 5) * width * 0.08F),
                        new Vec3(-inner, leftTop, z + signedNoise(seed, 6) * width * 0.08F)),
                new Segment(
                        new Vec3(inner, rightBottom, z + signedNoise(seed, 7) * width * 0.08F),
                        new Vec3(outer, rightTop, z + signedNoise(seed, 8) * width * 0.08F)));
    }

    /**
     * A negative radius always returns false. travel is the seam point projected onto the sweep
     * direction, scaled by the sweep length; it must lie between 0 and the squared length, with a
     * small tolerance, so a seam level with a point before from or past to does not count.
     */
    public static boolean intersects(Vec3 from, Vec3 to, Segment seam, double radius) {
        ClosestPoints closest = closestPoints(from, to, seam.start(), seam.end());
        Vec3 ray = to.subtract(from);
        double travel = closest.stroke().subtract(from).dot(ray);
        return radius >= 0.0
                && travel >= -1.0E-9
                && travel <= ray.lengthSqr() + 1.0E-9
                && closest.ray().distanceToSqr(closest.stroke()) <= radius * radius;
    }

    /** Closest points between the segments p1-q1 and p2-q2. */
    private static ClosestPoints closestPoints(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        // s is the parameter along p1-q1 and t the parameter along p2-q2, both kept in 0..1 so the
        // points stay on the segments.
        Vec3 d1 = q1.subtract(p1);
        Vec3 d2 = q2.subtract(p2);
        Vec3 r = p1.subtract(p2);
        double a = d1.lengthSqr();
        double e = d2.lengthSqr();
        double f = d2.dot(r);
        double s;
        double t;

        // Segments shorter than about 1e-6 are treated as points, which avoids dividing by a
        // near-zero squared length below.
        if (a <= 1.0E-12 && e <= 1.0E-12) {
            return new ClosestPoints(p1, p2);
        }
        if (a <= 1.0E-12) {
            s = 0.0;
            t = Math.clamp(f / e, 0.0, 1.0);
        } else {
            double c = d1.dot(r);
            if (e <= 1.0E-12) {
                t = 0.0;
                s = Math.clamp(-c / a, 0.0, 1.0);
            } else {
                double b = d1.dot(d2);
                double denom = a * e - b * b;
                // When the segments are almost parallel the denominator is near zero, so s starts
                // at 0 and t is derived from it.
                s = denom > 1.0E-12 ? Math.clamp((b * f - c * e) / denom, 0.0, 1.0) : 0.0;
                t = (b * s + f) / e;
                // If t falls outside 0..1, it is clamped to the nearer end and s is recomputed as
                // the closest point on the first segment to that end.
                if (t < 0.0) {
                    t = 0.0;
                    s = Math.clamp(-c / a, 0.0, 1.0);
                } else if (t > 1.0) {
                    t = 1.0;
                    s = Math.clamp((b - c) / a, 0.0, 1.0);
                }
            }
        }
        return new ClosestPoints(p1.add(d1.scale(s)), p2.add(d2.scale(t)));
    }

    private static float bounded(float value, float height) {
        // Keeps a height between 12% and 88% of the body height; with height 2 that is 0.24..1.76.
        return Math.clamp(value, height * 0.12F, height * 0.88F);
    }

    /** SplitMix64-style mixing of the seed, mapped to [-1, 1]. */
    private static float signedNoise(long seed, int offset) {
        long value = seed + 0x9E3779B97F4A7C15L * (offset + 1L);
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        // The top 24 bits give 0..16777215; dividing by half of that maximum gives 0..2, and
        // subtracting 1 gives -1..1.
        return ((value >>> 40) & 0xFFFFFFL) / 8_388_607.5F - 1.0F;
    }

    private record ClosestPoints(Vec3 ray, Vec3 stroke) {}

    public record Segment(Vec3 start, Vec3 end) {
        public Segment translated(Vec3 delta) {
            return new Segment(start.add(delta), end.add(delta));
        }
    }
}
