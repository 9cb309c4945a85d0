/*
 * Marks one end of a limited-parallel-space session; the session id and whether this is the target
 * end are synced to clients and saved. Each server tick it discards itself unless
 * LimitedParallelSpaceService still treats it as the current portal. It pushes the remaining time
 * every 20 ticks and passes players inside its elliptical opening to traverse. Clients count down
 * from the last synced value. configure must run before use, because it sets the session,
 * position, yaw and bounding box together.
 */
package com.weldatra.engineering.entity;

import com.weldatra.engineering.world.LimitedParallelSpaceService;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class LimitedParallelPortalEntity extends Entity {
    public static final float PORTAL_WIDTH = 2.6F;
    public static final float PORTAL_HEIGHT = 3.6F;
    private static final double PORTAL_DEPTH = 0.24D;
    /**
     * Much deeper than the visible half-depth of 0.12, so a player up to 0.62 in front of or
     * behind the plane still triggers.
     */
    private static final double TRIGGER_DEPTH = 0.62D;

    private static final String TAG_SESSION_ID = "SessionId";
    private static final String TAG_TARGET_PORTAL = "TargetPortal";

    private static final EntityDataAccessor<Long> DATA_SESSION_ID = SynchedEntityData.defineId(
            LimitedParallelPortalEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> DATA_TARGET_PORTAL = SynchedEntityData.defineId(
            LimitedParallelPortalEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced countdown, clamped to 0..72000 and starting at 72000.
     */
    private static final EntityDataAccessor<Integer> DATA_REMAINING_TICKS = SynchedEntityData.defineId(
            LimitedParallelPortalEntity.class, EntityDataSerializers.INT);
    /**
     * The entity's tickCount when DATA_REMAINING_TICKS last changed; the client subtracts the
     * ticks since then.
     */
    private int remainingSyncTick;

    public LimitedParallelPortalEntity(EntityType<? extends LimitedParallelPortalEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * snapTo must come before setBoundingBox, because makeBoundingBox reads the yaw to pick the
     * thin axis.
     */
    public void configure(long sessionId, boolean targetPortal, Vec3 position, float yaw) {
        entityData.set(DATA_SESSION_ID, sessionId);
        entityData.set(DATA_TARGET_PORTAL, targetPortal);
        snapTo(position, yaw, 0.0F);
        setBoundingBox(makeBoundingBox(position));
    }

    public long sessionId() {
        return entityData.get(DATA_SESSION_ID);
    }

    public boolean isTargetPortal() {
        return entityData.get(DATA_TARGET_PORTAL);
    }

    public void setVisualRemainingTicks(long remaining) {
        // The clamp keeps the long within 0..72000 before it is narrowed to int.
        entityData.set(DATA_REMAINING_TICKS, (int) Math.clamp(remaining, 0L, 72000L));
    }

    public float visualRemainingTicks(float partialTick) {
        // Example: synced 400, 5 ticks later with partialTick 0.5 gives 394.5; the result never
        // goes below 0.
        return Math.max(0.0F, entityData.get(DATA_REMAINING_TICKS) - (tickCount - remainingSyncTick + partialTick));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_REMAINING_TICKS.equals(accessor)) {
            remainingSyncTick = tickCount;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (!LimitedParallelSpaceService.isCurrentPortal(this)) {
            discard();
            return;
        }
        // Syncing once a second is enough because clients extrapolate between updates.
        if (tickCount % 20 == 0) {
            setVisualRemainingTicks(LimitedParallelSpaceService.remainingTicks(this));
        }

        // The inflated box only widens the search; contains makes the real test. Players on portal
        // cooldown are skipped.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(0.35D),
                candidate -> !candidate.isOnPortalCooldown() && contains(candidate))) {
            LimitedParallelSpaceService.traverse(this, player);
        }
    }

    /**
     * Projects the offset from the opening's centre, half the height above the feet, onto the
     * opening's width, the normal (depth) and the vertical. Example: a player 1.3 to the side at
     * centre height and depth 0 gives ellipse 1.0, which is just inside.
     */
    private boolean contains(ServerPlayer player) {
        Vec3 playerCenter = player.getBoundingBox().getCenter();
        Vec3 portalCenter = position().add(0.0D, PORTAL_HEIGHT / 2.0D, 0.0D);
        Vec3 delta = playerCenter.subtract(portalCenter);
        Direction normalDirection = Direction.fromYRot(getYRot());
        double normalX = normalDirection.getStepX();
        double normalZ = normalDirection.getStepZ();
        double rightX = -normalZ;
        double rightZ = normalX;
        double horizontal = delta.x * rightX + delta.z * rightZ;
        double depth = delta.x * normalX + delta.z * normalZ;
        double vertical = delta.y;
        // Elliptical opening: semi-axes are half the portal width and half the portal height
        double ellipse = horizontal * horizontal / ((PORTAL_WIDTH / 2.0F) * (PORTAL_WIDTH / 2.0F))
                + vertical * vertical / ((PORTAL_HEIGHT / 2.0F) * (PORTAL_HEIGHT / 2.0F));
        // Both tests must pass: close enough to the plane and within the ellipse.
        return Math.abs(depth) <= TRIGGER_DEPTH && ellipse <= 1.0D;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        // -1 marks a portal that hasn't been configured; saved data missing the tag falls back to
        // the same value.
        entityData.define(DATA_SESSION_ID, -1L);
        entityData.define(DATA_TARGET_PORTAL, false);
        entityData.define(DATA_REMAINING_TICKS, 72000);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        entityData.set(DATA_SESSION_ID, input.getLongOr(TAG_SESSION_ID, -1L));
        entityData.set(DATA_TARGET_PORTAL, input.getBooleanOr(TAG_TARGET_PORTAL, false));
        // The box depends on yaw, so it is rebuilt from the loaded position and rotation.
        setBoundingBox(makeBoundingBox(position()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The countdown isn't saved; after loading, tick restores it from the service at the next
        // multiple of 20.
        output.putLong(TAG_SESSION_ID, sessionId());
        output.putBoolean(TAG_TARGET_PORTAL, isTargetPortal());
    }

    @Override
    protected AABB makeBoundingBox(Vec3 position) {
        Direction normal = Direction.fromYRot(getYRot());
        double halfWidth = PORTAL_WIDTH / 2.0D;
        double halfDepth = PORTAL_DEPTH / 2.0D;
        // The axis of the normal gets the thin half-depth. For example, a Z-facing portal spans
        // 1.3 on X and 0.12 on Z.
        double xRadius = normal.getAxis() == Direction.Axis.X ? halfDepth : halfWidth;
        double zRadius = normal.getAxis() == Direction.Axis.Z ? halfDepth : halfWidth;
        return new AABB(position.x - xRadius, position.y, position.z - zRadius,
                position.x + xRadius, position.y + PORTAL_HEIGHT, position.z + zRadius);
    }

    /**
     * Together these overrides stop projectiles, picking, collision, damage, kills and pistons
     * from affecting the portal, and keep it from triggering blocks.
     */
    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * Intentionally empty, so only discard, for example from tick, removes the portal.
     */
    @Override
    public void kill(ServerLevel level) {
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }
}
