// Stand-in for Minecraft's VoxelShape (no registry serves it); written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }
    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
    public boolean isEmpty() { return boxes.isEmpty(); }
    /**
     * Returns this unchanged; Minecraft's optimize builds a new shape with its boxes merged.
     */
    public VoxelShape optimize() { return this; }
    public double max(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ).max().orElse(Double.NEGATIVE_INFINITY);
    }
    public AABB bounds() {
        return boxes.stream().reduce(AABB::minmax).orElseThrow(() -> new UnsupportedOperationException("No bounds for empty shape."));
    }
}
