// Stand-in for Minecraft's Direction (no registry serves it); written from the mod's calls.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public enum Direction {
    DOWN(1, -1, "down", Axis.Y, 0, -1, 0),
    UP(0, -1, "up", Axis.Y, 0, 1, 0),
    NORTH(3, 2, "north", Axis.Z, 0, 0, -1),
    SOUTH(2, 0, "south", Axis.Z, 0, 0, 1),
    WEST(5, 1, "west", Axis.X, -1, 0, 0),
    EAST(4, 3, "east", Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int opposite, data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;
    private final Vector3fc normalF;

    Direction(int opposite, int data2d, String name, Axis axis, int x, int y, int z) {
        this.opposite = opposite; this.data2d = data2d;
        this.name = name; this.axis = axis;
        this.normal = new Vec3i(x, y, z);
        this.normalF = new Vector3f(x, y, z);
    }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vector3fc getUnitVec3f() { return normalF; }
    public Direction getOpposite() { return values()[opposite]; }
    public Axis getAxis() { return axis; }
    public int get2DDataValue() { return data2d; }

    public Direction getClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(data2d + 1) & 3];
    }
    public Direction getCounterClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get CCW facing of " + this);
        return BY_2D[(data2d + 3) & 3];
    }
    public float toYRot() { return (data2d & 3) * 90; }

    /**
     * Negative values wrap with floorMod, so -1 gives EAST; Minecraft takes the absolute
     * remainder, so -1 gives WEST there.
     */
    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, 4)]; }
    public static Direction fromYRot(double rot) { return from2DDataValue((int) Math.floor(rot / 90.0 + 0.5) & 3); }

    @Override public String toString() { return name; }

    public enum Axis implements Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public String getName() { return name; }
        public boolean isHorizontal() { return this != Y; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
