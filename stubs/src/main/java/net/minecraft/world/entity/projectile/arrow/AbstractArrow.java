// Stand-in for Minecraft's AbstractArrow (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class AbstractArrow extends Entity {
    public enum Pickup { DISALLOWED }

    public Pickup pickup = Pickup.DISALLOWED;
    private @Nullable Entity owner;
    private ItemStack pickupItem = ItemStack.EMPTY;
    private boolean crit, inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, level);
        this.owner = owner;
        this.pickupItem = pickupItem.copy();
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    protected abstract ItemStack getDefaultPickupItem();
    protected void onHit(HitResult hit) {}
    protected double getDefaultGravity() { return 0.05; }

    public void setCritArrow(boolean crit) { this.crit = crit; }
    public boolean isInGround() { return inGround; }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float speed, float inaccuracy) {
        double p = Math.toRadians(xRot), y = Math.toRadians(yRot);
        // inaccuracy is ignored in this stub, whereas Minecraft adds random spread scaled by it.
        Vec3 dir = new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(Math.toRadians(xRot + roll)), Math.cos(y) * Math.cos(p));
        setDeltaMovement(dir.normalize().scale(speed).add(shooter.getDeltaMovement().x, shooter.onGround() ? 0 : shooter.getDeltaMovement().y, shooter.getDeltaMovement().z));
    }

    @Override public void tick() {
        super.tick();
        if (inGround) return;
        // Only blocks are checked, whereas Minecraft's arrow also hits entities along its path and
        // slows by air drag each tick.
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) { inGround = true; onHit(hit); return; }
        setPos(to);
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -getDefaultGravity(), 0));
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(ValueInput input) { crit = input.getBooleanOr("crit", false); }
    @Override protected void addAdditionalSaveData(ValueOutput output) { output.putBoolean("crit", crit); }
}
