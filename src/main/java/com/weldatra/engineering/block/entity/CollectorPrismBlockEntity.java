/*
 * Runs a server-side ETG generator with a 2000-unit buffer that fills by one unit per 20 ticks
 * while below capacity, and sets the block's ACTIVE property while it is filling. Each tick first
 * revalidates its link to a bound Crystal Core if due, then pushes stored ETG into that core, then
 * generates. The bound position and link flag are changed only through `bindCore`,
 * `clearBoundCore` and `setLinkOperational`, and every real change is saved and synced to clients.
 * Buffer, generation counter, id, bound core and link flag persist through
 * `saveAdditional`/`loadAdditional`, which also feed the client update tag.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.block.CollectorPrismBlock;
import com.weldatra.engineering.etg.CollectorCoreLinkRules;
import com.weldatra.engineering.etg.EtgBlockEntity;
import com.weldatra.engineering.etg.EtgStorage;
import com.weldatra.engineering.etg.EtgTransfer;
import com.weldatra.engineering.registry.ModBlockEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Block entity for the Collector Prism.
 *
 * <p>The Collector Prism generates ETG over time (1 ETG every 20 ticks) up to its
 * capacity, and pushes stored ETG into a bound Crystal Core while the link is operational.
 */
public class CollectorPrismBlockEntity extends BlockEntity implements EtgBlockEntity {

    /**
     * The bound core is stored as three coordinates plus a presence flag, because `BlockPos` has
     * no direct entry here.
     */
    private static final String TAG_ETG = "Etg";
    private static final String TAG_GENERATION_TICKS = "GenerationTicks";
    private static final String TAG_COLLECTOR_ID = "CollectorId";
    private static final String TAG_BOUND_CORE_X = "BoundCoreX";
    private static final String TAG_BOUND_CORE_Y = "BoundCoreY";
    private static final String TAG_BOUND_CORE_Z = "BoundCoreZ";
    private static final String TAG_HAS_BOUND_CORE = "HasBoundCore";
    private static final String TAG_LINK_OPERATIONAL = "LinkOperational";

    /**
     * Link checks on the tick path run only every 20 ticks. Binding checks at once through
     * `refreshLinkImmediately`.
     */
    private static final int LINK_VALIDATION_INTERVAL_TICKS = 20;

    private final EtgStorage etg = new EtgStorage(2000);
    /**
     * New prisms get a random id, and `loadAdditional` replaces it with the saved one.
     */
    private UUID collectorId = UUID.randomUUID();
    private int generationTicks;
    /**
     * Neither counter is saved, so after a load the next link check happens up to 20 ticks later.
     */
    private int linkValidationTicks;
    private @Nullable BlockPos boundCorePos;
    private boolean linkOperational;

    public CollectorPrismBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.COLLECTOR_PRISM.get(), worldPosition, blockState);
    }

    @Override
    public EtgStorage etg() {
        return this.etg;
    }

    public UUID collectorId() {
        return this.collectorId;
    }

    public Optional<BlockPos> boundCorePos() {
        return Optional.ofNullable(this.boundCorePos);
    }

    /**
     * Returns false when nothing is bound, because `equals(null)` is false. The argument itself
     * must not be null.
     */
    public boolean isBoundTo(BlockPos corePos) {
        return corePos.equals(this.boundCorePos);
    }

    public boolean isLinkOperational() {
        return this.linkOperational;
    }

    /**
     * Binding the same position again only revalidates, keeping the check counter and syncing only
     * if the link flag flips. A new position resets the counter, revalidates, then saves and
     * syncs.
     */
    public void bindCore(BlockPos corePos) {
        BlockPos immutableCorePos = corePos.immutable();
        if (immutableCorePos.equals(this.boundCorePos)) {
            refreshLinkImmediately();
            return;
        }
        this.boundCorePos = immutableCorePos;
        this.linkValidationTicks = 0;
        refreshLinkImmediately();
        setChangedAndSync();
    }

    public void clearBoundCore() {
        // Skips the save and sync when there is nothing to clear.
        if (this.boundCorePos == null && !this.linkOperational) {
            return;
        }
        this.boundCorePos = null;
        this.linkOperational = false;
        this.linkValidationTicks = 0;
        setChangedAndSync();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CollectorPrismBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }

        // The link check runs first so the transfer sees a current flag. The transfer runs before
        // generation, so a full buffer that drains this tick can resume collecting on the same
        // tick.
        blockEntity.refreshLinkIfDue(level, pos);
        blockEntity.transferToBoundCore(level);
        blockEntity.generateEtg(level, pos, state);
    }

    private void generateEtg(Level level, BlockPos pos, BlockState state) {
        boolean collecting = this.etg.stored() < this.etg.capacity();
        updateActiveState(level, pos, state, collecting);

        if (!collecting) {
            // Resetting while full means generation restarts a full 20 ticks after space frees up.
            this.generationTicks = 0;
            return;
        }

        this.generationTicks++;
        // The counter counts 1 to 19 without effect. On the 20th tick it resets and one unit is
        // received.
        if (this.generationTicks < 20) {
            return;
        }

        this.generationTicks = 0;
        // Marks the entity dirty only if the storage actually accepted something.
        if (this.etg.receive(1, false) > 0) {
            setChanged();
        }
    }

    private void transferToBoundCore(Level level) {
            // While the core's chunk is unloaded the transfer is skipped, but the link flag is
            // left as it is.
            if (!this.linkOperational || this.boundCorePos == null || this.etg.stored() <= 0
                    || !level.isLoaded(this.boundCorePos)) {
            return;
        }

        // A missing or replaced core drops the link at once instead of waiting for the next timed
        // check.
        if (!(level.getBlockEntity(this.boundCorePos) instanceof CrystalCoreBlockEntity core)) {
            setLinkOperational(false);
            return;
        }

        // 8 is passed as the per-tick limit, and both sides are marked dirty only when something
        // moved.
        var transfer = EtgTransfer.transfer(this.etg, core.etg(), 8);
        if (transfer.received() > 0) {
            core.setChanged();
            setChanged();
        }

    }

    private void refreshLinkIfDue(Level level, BlockPos pos) {
        // Called every tick when unbound; `setLinkOperational` does nothing once the flag is
        // already false.
        if (this.boundCorePos == null) {
            setLinkOperational(false);
            return;
        }

        this.linkValidationTicks++;
        if (this.linkValidationTicks < LINK_VALIDATION_INTERVAL_TICKS) {
            return;
        }

        this.linkValidationTicks = 0;
        // Unlike the transfer path, an unloaded core counts as non-operational here. `canLink`
        // applies the placement rules between the prism and the core.
        boolean operational = level.isLoaded(this.boundCorePos)
                && level.getBlockEntity(this.boundCorePos) instanceof CrystalCoreBlockEntity
                && CollectorCoreLinkRules.canLink(level, pos, this.boundCorePos);
        setLinkOperational(operational);
    }

    private void refreshLinkImmediately() {
        // Does nothing before the entity has a level, or on the client. The timed check covers
        // those cases later.
        if (this.level == null || this.boundCorePos == null || this.level.isClientSide()) {
            return;
        }

        boolean operational = this.level.isLoaded(this.boundCorePos)
                && this.level.getBlockEntity(this.boundCorePos) instanceof CrystalCoreBlockEntity
                && CollectorCoreLinkRules.canLink(this.level, this.worldPosition, this.boundCorePos);
        setLinkOperational(operational);
    }

    private void setLinkOperational(boolean operational) {
        // Only a real change saves and syncs, so the per-tick calls cost nothing when the state is
        // steady.
        if (this.linkOperational == operational) {
            return;
        }
        this.linkOperational = operational;
        setChangedAndSync();
    }

    private static void updateActiveState(Level level, BlockPos pos, BlockState state, boolean active) {
        // Writes the block only when the property exists and differs, so a steady state causes no
        // block update each tick.
        if (state.hasProperty(CollectorPrismBlock.ACTIVE)
                && state.getValue(CollectorPrismBlock.ACTIVE) != active) {
            level.setBlock(pos, state.setValue(CollectorPrismBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    private void setChangedAndSync() {
        setChanged();
        if (this.level != null) {
            BlockState state = getBlockState();
            // Passing the same old and new state just asks clients to fetch the data packet from
            // `getUpdatePacket`.
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same custom fields that are saved, including the link flag and bound
        // position.
        return saveCustomOnly(registries);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        // Empties the storage first, so the saved amount replaces what this instance held instead
        // of adding to it.
        this.etg.extract(this.etg.capacity(), false);
        this.etg.receive(input.getIntOr(TAG_ETG, 0), false);
        // Keeps the counter in 0..19: a saved 45 becomes 5, and -3 becomes 17.
        this.generationTicks = Math.floorMod(input.getIntOr(TAG_GENERATION_TICKS, 0), 20);
        // A missing or malformed id is replaced with a fresh random one.
        this.collectorId = parseUuid(input.getStringOr(TAG_COLLECTOR_ID, ""))
                .orElseGet(UUID::randomUUID);

        if (input.getBooleanOr(TAG_HAS_BOUND_CORE, false)) {
            this.boundCorePos = new BlockPos(
                    input.getIntOr(TAG_BOUND_CORE_X, 0),
                    input.getIntOr(TAG_BOUND_CORE_Y, 0),
                    input.getIntOr(TAG_BOUND_CORE_Z, 0));
        } else {
            this.boundCorePos = null;
        }

        // The saved flag is trusted until the next timed check rechecks it.
        this.linkOperational = input.getBooleanOr(TAG_LINK_OPERATIONAL, false);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        output.putInt(TAG_ETG, this.etg.stored());
        output.putInt(TAG_GENERATION_TICKS, this.generationTicks);
        output.putString(TAG_COLLECTOR_ID, this.collectorId.toString());
        // The presence flag is written only when bound, so an unbound save reads back as null
        // through the `false` default.
        if (this.boundCorePos != null) {
            output.putBoolean(TAG_HAS_BOUND_CORE, true);
            output.putInt(TAG_BOUND_CORE_X, this.boundCorePos.getX());
            output.putInt(TAG_BOUND_CORE_Y, this.boundCorePos.getY());
            output.putInt(TAG_BOUND_CORE_Z, this.boundCorePos.getZ());
        }
        output.putBoolean(TAG_LINK_OPERATIONAL, this.linkOperational);
    }

    private static Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

}
