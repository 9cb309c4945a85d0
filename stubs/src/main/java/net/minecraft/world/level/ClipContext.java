// Stand-in for Minecraft's ClipContext (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    /**
     * The game also has VISUAL and FALLDAMAGE_RESETTING block modes and SOURCE_ONLY and WATER
     * fluid modes.
     */
    public enum Block { COLLIDER, OUTLINE }
    public enum Fluid { NONE, ANY }

    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, CollisionContext.of(entity));
    }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext ctx) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = ctx;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Block block() { return block; }
    public CollisionContext collisionContext() { return collisionContext; }
}
