// Stand-in for Minecraft's Entity (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import org.jspecify.annotations.Nullable;

/**
 * Holds an entity's position, rotation, bounding box, fire and portal timers; unlike Minecraft it
 * never collides or interpolates, and many hooks return fixed values or do nothing.
 */
public abstract class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private Level level;
    private final int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot, xRot;
    private boolean removed, noGravity, shiftKeyDown;
    private int portalCooldown, remainingFireTicks;
    private @Nullable Component customName;
    public boolean noPhysics;
    public int tickCount;
    public int invulnerableTime;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.bb = makeBoundingBox(position);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(ValueInput input);
    protected abstract void addAdditionalSaveData(ValueOutput output);

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    /**
     * Ticking only advances tickCount and the portal cooldown; Minecraft's tick also runs fire,
     * fluid and portal handling.
     */
    public void tick() { tickCount++; if (portalCooldown > 0) portalCooldown--; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public void kill(ServerLevel level) { discard(); }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return false; }
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) { return false; }
    /**
     * A new DamageSources per call, where Minecraft hands out the level's shared one.
     */
    public DamageSources damageSources() { return new DamageSources(); }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }
    public void setPos(Vec3 pos) { position = pos; bb = makeBoundingBox(pos); }
    public void snapTo(Vec3 pos, float yRot, float xRot) { setYRot(yRot); setXRot(xRot); setPos(pos); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { snapTo(new Vec3(x, y, z), yRot, xRot); }
    public void snapTo(Vec3 pos) { setPos(pos); }
    public void snapTo(double x, double y, double z) { setPos(x, y, z); }
    /**
     * Moves by the full delta with no block collision; the mover type is ignored.
     */
    public void move(MoverType type, Vec3 delta) { setPos(position.add(delta)); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public float getYRot() { return yRot; }
    public float getYRot(float partialTick) { return yRot; }
    /**
     * Returns the current position for any partial tick, with no interpolation between ticks as
     * Minecraft does.
     */
    public Vec3 getPosition(float partialTick) { return position; }
    public void setYRot(float r) { yRot = r; }
    public float getXRot() { return xRot; }
    public void setXRot(float r) { xRot = r; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    /**
     * Always false here; Minecraft tracks ground contact as the entity moves.
     */
    public boolean onGround() { return false; }
    public float maxUpStep() { return 0.6F; }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox(Vec3 pos) { return getDimensions(getPose()).makeBoundingBox(pos); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public Pose getPose() { return Pose.STANDING; }
    public float getBbWidth() { return getDimensions(getPose()).width(); }
    public float getBbHeight() { return getDimensions(getPose()).height(); }
    public float getEyeHeight() { return getDimensions(getPose()).eyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public Vec3 getViewVector(float partialTick) {
        double p = Math.toRadians(xRot), y = Math.toRadians(-yRot);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        return level.clip(new ClipContext(from, from.add(getViewVector(partialTick).scale(range)), ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isSecondaryUseActive() { return shiftKeyDown; }
    public boolean isSpectator() { return false; }
    public boolean isPassenger() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void clearFire() { remainingFireTicks = 0; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void lavaHurt() {}
    public boolean canBeHitByProjectile() { return isPickable(); }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith(@Nullable Entity other) { return false; }
    public boolean isAttackable() { return true; }
    public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }
    public boolean isIgnoringBlockTriggers() { return false; }

    public @Nullable Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public String getScoreboardName() { return getStringUUID(); }
    public void sendSystemMessage(Component message) {}
    public CommandSourceStack createCommandSourceStackForNameResolution(ServerLevel level) {
        return level.getServer().createCommandSourceStack();
    }

    public void setPortalCooldown() { setPortalCooldown(300); }
    public void setPortalCooldown(int ticks) { portalCooldown = ticks; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }
    public boolean canUsePortal(boolean allowPassengers) { return isAlive(); }
    /**
     * Both portal hooks are empty here, so standing in a portal starts no transition.
     */
    public void setAsInsidePortal(Portal portal, BlockPos pos) {}
    public void placePortalTicket(BlockPos pos) {}
    /**
     * Relative flags are ignored, and a dimension change moves this same object, whereas Minecraft
     * copies non-player entities into a new one.
     */
    public @Nullable Entity teleport(TeleportTransition t) {
        if (t.newLevel() != level) {
            if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, t.newLevel().dimension())).isCanceled()) return null;
            level.removeEntity(this);
            level = t.newLevel();
            level.addFreshEntity(this);
        }
        snapTo(t.position(), t.yRot(), t.xRot());
        setDeltaMovement(t.deltaMovement());
        t.postTeleportTransition().onTransition(this);
        return this;
    }
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        return teleport(new TeleportTransition(target, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, relatives, TeleportTransition.DO_NOTHING)) != null;
    }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * Only Pos is read and written by the base class here; Minecraft also saves motion, rotation,
     * UUID, name and fire.
     */
    public void load(ValueInput input) {
        input.read("Pos", Vec3.CODEC).ifPresent(this::setPos);
        readAdditionalSaveData(input);
    }
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position);
        addAdditionalSaveData(output);
    }
}
