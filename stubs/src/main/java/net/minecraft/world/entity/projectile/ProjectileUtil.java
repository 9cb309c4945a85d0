// Stand-in for Minecraft's ProjectileUtil (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static @Nullable EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSq) {
        Vec3 dir = to.subtract(from);
        double len = dir.length();
        EntityHitResult best = null;
        for (Entity e : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox();
            for (int i = 0; i <= 64; i++) {
                // This stub samples 65 evenly spaced points along the segment instead of clipping
                // each box exactly as Minecraft does, so a thin box between samples can be missed.
                Vec3 p = from.add(dir.scale(i / 64.0));
                if (box.contains(p)) {
                    double d = from.distanceToSqr(p);
                    if (d < maxDistSq && len > 0) { maxDistSq = d; best = new EntityHitResult(e, p); }
                    break;
                }
            }
        }
        return best;
    }
}
