/*
 * Holds one projection build's identity, transform, placement settings and task counters, and
 * saves them as flat keys joined to a caller-given prefix, so several sessions can share one
 * ValueOutput. The factory methods start every session as QUEUED from a build plan. load rebuilds
 * a session only when the prefixed Active flag is true, and saveEmpty writes that flag as false to
 * mark the slot unused. While a build runs, recordProcessResult adds each batch's outcomes and
 * moves the status to RUNNING or COMPLETED, and pause, resume and cancel switch between states.
 * All creation paths go through one constructor, which clamps counts to zero or above and fills
 * defaults, so loaded and new sessions keep the same invariants.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Save-backed placement progress of a projection build. */
public final class ProjectionBuildSession {
    /**
     * Each key is appended to the caller's prefix. Renaming a key makes load fall back to its
     * default for sessions saved under the old name.
     */
    private static final String TAG_ACTIVE = "Active";
    private static final String TAG_SOURCE_TYPE = "SourceType";
    private static final String TAG_ACTOR_ID = "ActorId";
    private static final String TAG_BLUEPRINT_ID = "BlueprintId";
    private static final String TAG_NAME = "Name";
    private static final String TAG_REVISION = "Revision";
    private static final String TAG_CHECKSUM = "Checksum";
    private static final String TAG_STATUS = "Status";
    private static final String TAG_ROTATION = "Rotation";
    private static final String TAG_MIRROR_X = "MirrorX";
    private static final String TAG_MIRROR_Z = "MirrorZ";
    private static final String TAG_OFFSET_X = "OffsetX";
    private static final String TAG_OFFSET_Y = "OffsetY";
    private static final String TAG_OFFSET_Z = "OffsetZ";
    private static final String TAG_PROTECT_BLOCK_ENTITIES = "ProtectBlockEntities";
    private static final String TAG_REPLACE_REPLACEABLE_BLOCKS = "ReplaceReplaceableBlocks";
    private static final String TAG_REPLACE_SOLID_BLOCKS = "ReplaceSolidBlocks";
    private static final String TAG_ALLOW_FLUIDS = "AllowFluids";
    private static final String TAG_TOTAL_TASKS = "TotalTasks";
    private static final String TAG_QUEUED_TASKS = "QueuedTasks";
    private static final String TAG_SKIPPED_TASKS = "SkippedTasks";
    private static final String TAG_PLACED_TASKS = "PlacedTasks";
    private static final String TAG_INVALID_TASKS = "InvalidTasks";
    private static final String TAG_BLOCK_ENTITY_APPLICATION_FAILURES = "BlockEntityApplicationFailures";
    private static final String TAG_BLOCKED_ATTEMPTS = "BlockedAttempts";
    private static final String TAG_WAITING_SUPPORT_ATTEMPTS = "WaitingSupportAttempts";
    private static final String TAG_MISSING_MATERIAL_ATTEMPTS = "MissingMaterialAttempts";
    private static final String TAG_RESERVED_MATERIAL_COUNT = "ReservedMaterialCount";
    private static final String TAG_DRAFT_ID = "DraftId";
    private static final String TAG_DRAFT_REVISION = "DraftRevision";

    /**
     * The factories set this to "blueprint" or "area_fill"; load can restore any non-blank saved
     * string.
     */
    private final String sourceType;
    private final @Nullable UUID actorId;
    private final String blueprintId;
    private final String name;
    private final int revision;
    private final String checksum;
    private final ProjectionTransform transform;
    private final ProjectionPlacementSettings placementSettings;
    private final int totalTasks;
    /**
     * The number of tasks queued when the session was created; recordProcessResult uses it as the
     * completion target.
     */
    private final int queuedTasks;
    private final int skippedTasks;
    private final @Nullable UUID draftId;
    /**
     * This is -1 whenever draftId is null, and zero or above otherwise.
     */
    private final long draftRevision;
    /**
     * This is the only mutable identity field; only recordProcessResult, pause, resume and cancel
     * change it.
     */
    private ProjectionBuildSessionStatus status;
    /**
     * This never exceeds totalTasks, because recordProcessResult caps it there.
     */
    private int placedTasks;
    private int invalidTasks;
    private int blockEntityApplicationFailures;
    private int blockedAttempts;
    private int waitingSupportAttempts;
    private int missingMaterialAttempts;
    /**
     * This never goes below zero; the constructor and consumeReservedMaterial both clamp it.
     */
    private long reservedMaterialCount;

    /**
     * Both the factories and load create sessions here, so these defaults and clamps apply to new
     * and restored sessions alike.
     */
    private ProjectionBuildSession(String sourceType,
                                   @Nullable UUID actorId,
                                   String blueprintId,
                                   String name,
                                   int revision,
                                   String checksum,
                                   ProjectionBuildSessionStatus status,
                                   ProjectionTransform transform,
                                   ProjectionPlacementSettings placementSettings,
                                   int totalTasks,
                                   int queuedTasks,
                                   int skippedTasks,
                                   int placedTasks,
                                   int invalidTasks,
                                   int blockEntityApplicationFailures,
                                   int blockedAttempts,
                                   int waitingSupportAttempts,
                                   int missingMaterialAttempts,
                                   long reservedMaterialCount,
                                   @Nullable UUID draftId,
                                   long draftRevision) {
        // normalize replaces both null and whitespace-only strings, whereas blueprintId and
        // checksum below replace only null with an empty string.
        this.sourceType = normalize(sourceType, "blueprint");
        this.actorId = actorId;
        this.blueprintId = blueprintId == null ? "" : blueprintId;
        this.name = normalize(name, "Projection Build");
        // A negative revision, such as a corrupted saved -4, becomes 0. Every count below is
        // clamped the same way.
        this.revision = Math.max(0, revision);
        this.checksum = checksum == null ? "" : checksum;
        this.status = status == null ? ProjectionBuildSessionStatus.QUEUED : status;
        this.transform = transform == null ? ProjectionTransform.IDENTITY : transform;
        this.placementSettings = placementSettings == null ? ProjectionPlacementSettings.EMPTY_ONLY : placementSettings;
        this.totalTasks = Math.max(0, totalTasks);
        this.queuedTasks = Math.max(0, queuedTasks);
        this.skippedTasks = Math.max(0, skippedTasks);
        // A draft link is only kept together with a non-negative revision.
        this.draftId = draftId == null || draftRevision < 0L ? null : draftId;
        // Example: a draftId with a draftRevision of -3 is dropped by the line above, which leaves
        // draftId null and draftRevision -1.
        this.draftRevision = this.draftId == null ? -1L : draftRevision;
        this.placedTasks = Math.max(0, placedTasks);
        this.invalidTasks = Math.max(0, invalidTasks);
        this.blockEntityApplicationFailures = Math.max(0, blockEntityApplicationFailures);
        this.blockedAttempts = Math.max(0, blockedAttempts);
        this.waitingSupportAttempts = Math.max(0, waitingSupportAttempts);
        this.missingMaterialAttempts = Math.max(0, missingMaterialAttempts);
        this.reservedMaterialCount = Math.max(0L, reservedMaterialCount);
    }

    /**
     * Each blueprint overload passes its missing arguments as identity transform, EMPTY_ONLY
     * settings, no actor, zero reserved material or no draft, and the calls end in the
     * eight-argument version.
     */
    public static ProjectionBuildSession blueprint(@Nullable ProjectionBlueprintReference reference,
                                                   ProjectionBuildPlan plan,
                                                   int queuedTasks) {
        // This passes a null actorId to the six-argument overload, which then adds zero reserved
        // material.
        return blueprint(reference, plan, ProjectionTransform.IDENTITY, ProjectionPlacementSettings.EMPTY_ONLY, null, queuedTasks);
    }

    public static ProjectionBuildSession blueprint(@Nullable ProjectionBlueprintReference reference,
                                                   ProjectionBuildPlan plan,
                                                   ProjectionTransform transform,
                                                   ProjectionPlacementSettings placementSettings,
                                                   int queuedTasks) {
        return blueprint(reference, plan, transform, placementSettings, null, queuedTasks, 0L);
    }

    public static ProjectionBuildSession blueprint(@Nullable ProjectionBlueprintReference reference,
                                                   ProjectionBuildPlan plan,
                                                   ProjectionTransform transform,
                                                   ProjectionPlacementSettings placementSettings,
                                                   @Nullable UUID actorId,
                                                   int queuedTasks) {
        return blueprint(reference, plan, transform, placementSettings, actorId, queuedTasks, 0L);
    }

    public static ProjectionBuildSession blueprint(@Nullable ProjectionBlueprintReference reference,
                                                   ProjectionBuildPlan plan,
                                                   ProjectionTransform transform,
                                                   ProjectionPlacementSettings placementSettings,
                                                   int queuedTasks,
                                                   long reservedMaterialCount) {
        return blueprint(reference, plan, transform, placementSettings, null, queuedTasks, reservedMaterialCount);
    }

    public static ProjectionBuildSession blueprint(@Nullable ProjectionBlueprintReference reference,
                                                   ProjectionBuildPlan plan,
                                                   ProjectionTransform transform,
                                                   ProjectionPlacementSettings placementSettings,
                                                   @Nullable UUID actorId,
                                                   int queuedTasks,
                                                   long reservedMaterialCount) {
        return blueprint(reference, plan, transform, placementSettings, actorId, queuedTasks, reservedMaterialCount, null);
    }

    public static ProjectionBuildSession blueprint(@Nullable ProjectionBlueprintReference reference,
                                                   ProjectionBuildPlan plan,
                                                   ProjectionTransform transform,
                                                   ProjectionPlacementSettings placementSettings,
                                                   @Nullable UUID actorId,
                                                   int queuedTasks,
                                                   long reservedMaterialCount,
                                                   @Nullable ProjectionDraftReviewIdentity draftIdentity) {
        // The transform and settings must not be null here, even though the constructor would
        // replace null with defaults.
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(placementSettings, "placementSettings");
        // With a null reference the session is named "Recorded Projection" and has an empty id, an
        // empty checksum and revision 0. The plan's skippedCount is cast to int before the
        // constructor clamps it.
        return new ProjectionBuildSession(
                "blueprint",
                actorId,
                reference == null ? "" : reference.id(),
                reference == null ? "Recorded Projection" : reference.name(),
                reference == null ? 0 : reference.revision(),
                reference == null ? "" : reference.checksum(),
                ProjectionBuildSessionStatus.QUEUED,
                transform,
                placementSettings,
                plan.totalResults(),
                queuedTasks,
                (int) plan.skippedCount(),
                0,
                0,
                0,
                0,
                0,
                0,
                reservedMaterialCount,
                draftIdentity == null ? null : draftIdentity.draftId(),
                draftIdentity == null ? -1L : draftIdentity.draftRevision()
        );
    }

    /**
     * Area-fill sessions have a fixed source type and name, no blueprint identity, the identity
     * transform and no draft link. The overloads add EMPTY_ONLY settings, no actor and zero
     * reserved material as needed.
     */
    public static ProjectionBuildSession areaFill(ProjectionBuildPlan plan, int queuedTasks) {
        return areaFill(plan, queuedTasks, 0L);
    }

    public static ProjectionBuildSession areaFill(ProjectionBuildPlan plan, int queuedTasks, long reservedMaterialCount) {
        return areaFill(plan, ProjectionPlacementSettings.EMPTY_ONLY, null, queuedTasks, reservedMaterialCount);
    }

    public static ProjectionBuildSession areaFill(ProjectionBuildPlan plan,
                                                  ProjectionPlacementSettings placementSettings,
                                                  int queuedTasks) {
        return areaFill(plan, placementSettings, null, queuedTasks, 0L);
    }

    public static ProjectionBuildSession areaFill(ProjectionBuildPlan plan,
                                                  ProjectionPlacementSettings placementSettings,
                                                  @Nullable UUID actorId,
                                                  int queuedTasks) {
        return areaFill(plan, placementSettings, actorId, queuedTasks, 0L);
    }

    public static ProjectionBuildSession areaFill(ProjectionBuildPlan plan,
                                                  ProjectionPlacementSettings placementSettings,
                                                  int queuedTasks,
                                                  long reservedMaterialCount) {
        return areaFill(plan, placementSettings, null, queuedTasks, reservedMaterialCount);
    }

    public static ProjectionBuildSession areaFill(ProjectionBuildPlan plan,
                                                  ProjectionPlacementSettings placementSettings,
                                                  @Nullable UUID actorId,
                                                  int queuedTasks,
                                                  long reservedMaterialCount) {
        // No transform argument exists here, because an area fill always uses
        // ProjectionTransform.IDENTITY.
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(placementSettings, "placementSettings");
        return new ProjectionBuildSession(
                "area_fill",
                actorId,
                "",
                "Area Fill",
                0,
                "",
                ProjectionBuildSessionStatus.QUEUED,
                ProjectionTransform.IDENTITY,
                placementSettings,
                plan.totalResults(),
                queuedTasks,
                (int) plan.skippedCount(),
                0,
                0,
                0,
                0,
                0,
                0,
                reservedMaterialCount,
                null,
                -1L
        );
    }

    /**
     * Each absent key takes a default that matches the constructor's fallback, and the constructor
     * then normalizes and clamps the values read.
     */
    public static Optional<ProjectionBuildSession> load(ValueInput input, String prefix) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(prefix, "prefix");
        // A slot written by saveEmpty, or never written, has no true Active flag, so it reads as
        // no session and no other key is looked at.
        if (!input.getBooleanOr(prefix + TAG_ACTIVE, false)) {
            return Optional.empty();
        }
        // A malformed actor or draft UUID string becomes null. A missing DraftRevision reads as
        // -1, which makes the constructor drop any draft id.
        return Optional.of(new ProjectionBuildSession(
                input.getStringOr(prefix + TAG_SOURCE_TYPE, "blueprint"),
                parseUuid(input.getStringOr(prefix + TAG_ACTOR_ID, "")),
                input.getStringOr(prefix + TAG_BLUEPRINT_ID, ""),
                input.getStringOr(prefix + TAG_NAME, "Projection Build"),
                input.getIntOr(prefix + TAG_REVISION, 0),
                input.getStringOr(prefix + TAG_CHECKSUM, ""),
                ProjectionBuildSessionStatus.byId(input.getStringOr(prefix + TAG_STATUS, ProjectionBuildSessionStatus.QUEUED.id())),
                loadTransform(input, prefix),
                loadPlacementSettings(input, prefix),
                input.getIntOr(prefix + TAG_TOTAL_TASKS, 0),
                input.getIntOr(prefix + TAG_QUEUED_TASKS, 0),
                input.getIntOr(prefix + TAG_SKIPPED_TASKS, 0),
                input.getIntOr(prefix + TAG_PLACED_TASKS, 0),
                input.getIntOr(prefix + TAG_INVALID_TASKS, 0),
                input.getIntOr(prefix + TAG_BLOCK_ENTITY_APPLICATION_FAILURES, 0),
                input.getIntOr(prefix + TAG_BLOCKED_ATTEMPTS, 0),
                input.getIntOr(prefix + TAG_WAITING_SUPPORT_ATTEMPTS, 0),
                input.getIntOr(prefix + TAG_MISSING_MATERIAL_ATTEMPTS, 0),
                input.getLongOr(prefix + TAG_RESERVED_MATERIAL_COUNT, 0L),
                parseUuid(input.getStringOr(prefix + TAG_DRAFT_ID, "")),
                input.getLongOr(prefix + TAG_DRAFT_REVISION, -1L)
        ));
    }

    /**
     * Writes Active as true and then every field under the same prefix. load reads the same keys
     * back.
     */
    public void save(ValueOutput output, String prefix) {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(prefix, "prefix");
        output.putBoolean(prefix + TAG_ACTIVE, true);
        output.putString(prefix + TAG_SOURCE_TYPE, sourceType);
        // A null actor writes no key, and load reads the missing key as an empty string, which
        // parseUuid turns back into null.
        if (actorId != null) {
            output.putString(prefix + TAG_ACTOR_ID, actorId.toString());
        }
        output.putString(prefix + TAG_BLUEPRINT_ID, blueprintId);
        output.putString(prefix + TAG_NAME, name);
        output.putInt(prefix + TAG_REVISION, revision);
        output.putString(prefix + TAG_CHECKSUM, checksum);
        output.putString(prefix + TAG_STATUS, status.id());
        // Transform and placement settings use their own flat keys under the same prefix, not a
        // nested structure.
        saveTransform(output, prefix);
        savePlacementSettings(output, prefix);
        output.putInt(prefix + TAG_TOTAL_TASKS, totalTasks);
        output.putInt(prefix + TAG_QUEUED_TASKS, queuedTasks);
        output.putInt(prefix + TAG_SKIPPED_TASKS, skippedTasks);
        output.putInt(prefix + TAG_PLACED_TASKS, placedTasks);
        output.putInt(prefix + TAG_INVALID_TASKS, invalidTasks);
        output.putInt(prefix + TAG_BLOCK_ENTITY_APPLICATION_FAILURES, blockEntityApplicationFailures);
        output.putInt(prefix + TAG_BLOCKED_ATTEMPTS, blockedAttempts);
        output.putInt(prefix + TAG_WAITING_SUPPORT_ATTEMPTS, waitingSupportAttempts);
        output.putInt(prefix + TAG_MISSING_MATERIAL_ATTEMPTS, missingMaterialAttempts);
        output.putLong(prefix + TAG_RESERVED_MATERIAL_COUNT, reservedMaterialCount);
        // DraftRevision is written only together with DraftId, and the constructor has already
        // made sure it is zero or above here.
        if (draftId != null) {
            output.putString(prefix + TAG_DRAFT_ID, draftId.toString());
            output.putLong(prefix + TAG_DRAFT_REVISION, draftRevision);
        }
    }

    /**
     * Only the Active flag is written. Any older session keys under the prefix are ignored because
     * load checks Active first.
     */
    public static void saveEmpty(ValueOutput output, String prefix) {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(prefix, "prefix");
        output.putBoolean(prefix + TAG_ACTIVE, false);
    }

    /**
     * The six-argument form records no block-entity application failures.
     */
    public void recordProcessResult(int placed,
                                    int invalid,
                                    int blocked,
                                    int waitingSupport,
                                    int missingMaterial,
                                    int remainingQueuedTasks) {
        recordProcessResult(placed, invalid, 0, blocked, waitingSupport, missingMaterial, remainingQueuedTasks);
    }

    /**
     * Adds one processing batch's outcomes to the counters, and treats negative arguments as zero.
     * Example: with queuedTasks 10 and 7 placed so far, a call with placed 2, invalid 1 and
     * remainingQueuedTasks 0 gives 9 + 1 = 10, which reaches 10, so the status becomes COMPLETED.
     */
    public void recordProcessResult(int placed,
                                    int invalid,
                                    int blockEntityApplicationFailures,
                                    int blocked,
                                    int waitingSupport,
                                    int missingMaterial,
                                    int remainingQueuedTasks) {
        // A paused, canceled or completed session ignores results completely, so its counters and
        // status stay frozen.
        if (!status.active() || status == ProjectionBuildSessionStatus.PAUSED) {
            return;
        }
        // Any positive outcome, including blocked or waiting attempts, turns a QUEUED session into
        // RUNNING.
        if (placed > 0 || invalid > 0 || blockEntityApplicationFailures > 0 || blocked > 0 || waitingSupport > 0 || missingMaterial > 0) {
            status = ProjectionBuildSessionStatus.RUNNING;
        }
        // Placed is capped at totalTasks. For example, a total of 5 with 4 already placed plus 3
        // more gives 5. The other counters have no cap.
        placedTasks = Math.min(totalTasks, placedTasks + Math.max(0, placed));
        invalidTasks += Math.max(0, invalid);
        this.blockEntityApplicationFailures += Math.max(0, blockEntityApplicationFailures);
        blockedAttempts += Math.max(0, blocked);
        waitingSupportAttempts += Math.max(0, waitingSupport);
        missingMaterialAttempts += Math.max(0, missingMaterial);
        // Only placed and invalid tasks count toward completion; blocked, waiting and
        // missing-material attempts do not. This check runs after the RUNNING assignment, so a
        // batch that empties the queue ends as COMPLETED. A batch with no outcomes can also
        // complete the session if the totals were already reached.
        if (remainingQueuedTasks <= 0 && placedTasks + invalidTasks >= queuedTasks) {
            status = ProjectionBuildSessionStatus.COMPLETED;
        }
    }

    /**
     * PAUSED and the two terminal states are left unchanged.
     */
    public void pause() {
        if (status == ProjectionBuildSessionStatus.QUEUED || status == ProjectionBuildSessionStatus.RUNNING) {
            status = ProjectionBuildSessionStatus.PAUSED;
        }
    }

    /**
     * Resuming always gives RUNNING, even when the session was still QUEUED before it was paused.
     */
    public void resume() {
        if (status == ProjectionBuildSessionStatus.PAUSED) {
            status = ProjectionBuildSessionStatus.RUNNING;
        }
    }

    /**
     * Paused sessions can also be canceled, because PAUSED counts as active. A completed session
     * stays completed.
     */
    public void cancel() {
        if (status.active()) {
            status = ProjectionBuildSessionStatus.CANCELED;
        }
    }

    /**
     * A negative count is ignored, and the result never goes below zero. For example, 5 reserved
     * minus 8 consumed gives 0.
     */
    public void consumeReservedMaterial(long count) {
        reservedMaterialCount = Math.max(0L, reservedMaterialCount - Math.max(0L, count));
    }

    /**
     * A negative count is ignored, and no upper bound is applied.
     */
    public void restoreReservedMaterial(long count) {
        reservedMaterialCount += Math.max(0L, count);
    }

    /**
     * This sets the reservation to zero whatever the current status is.
     */
    public void clearReservedMaterials() {
        reservedMaterialCount = 0L;
    }

    public String sourceType() {
        return sourceType;
    }

    public @Nullable UUID actorId() {
        return actorId;
    }

    public String blueprintId() {
        return blueprintId;
    }

    public String name() {
        return name;
    }

    public int revision() {
        return revision;
    }

    public String checksum() {
        return checksum;
    }

    public ProjectionBuildSessionStatus status() {
        return status;
    }

    public ProjectionTransform transform() {
        return transform;
    }

    public ProjectionPlacementSettings placementSettings() {
        return placementSettings;
    }

    public int totalTasks() {
        return totalTasks;
    }

    public int queuedTasks() {
        return queuedTasks;
    }

    public int skippedTasks() {
        return skippedTasks;
    }

    public int placedTasks() {
        return placedTasks;
    }

    public int invalidTasks() {
        return invalidTasks;
    }

    public int blockEntityApplicationFailures() {
        return blockEntityApplicationFailures;
    }

    public int blockedAttempts() {
        return blockedAttempts;
    }

    public int waitingSupportAttempts() {
        return waitingSupportAttempts;
    }

    public int missingMaterialAttempts() {
        return missingMaterialAttempts;
    }

    public long reservedMaterialCount() {
        return reservedMaterialCount;
    }

    public @Nullable UUID draftId() {
        return draftId;
    }

    /**
     * Returns -1 when the session has no draft link.
     */
    public long draftRevision() {
        return draftRevision;
    }

    /**
     * Adds placed, skipped and invalid tasks and caps the sum at totalTasks. For example, with a
     * total of 10, 6 placed, 3 skipped and 2 invalid, the sum is 11, so the result is 10.
     */
    public int completedWork() {
        return Math.min(totalTasks, placedTasks + skippedTasks + invalidTasks);
    }

    /**
     * Both null and whitespace-only input give the fallback.
     */
    private static String normalize(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Blank or malformed text gives null instead of an exception, so a damaged key only drops the
     * link and the rest of the load continues.
     */
    private static @Nullable UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Rotation is read from its saved enum constant name, which defaults to NONE. Missing offset
     * keys read as 0, so the offset falls back to the origin.
     */
    private static ProjectionTransform loadTransform(ValueInput input, String prefix) {
        return new ProjectionTransform(
                ProjectionRotation.byId(input.getStringOr(prefix + TAG_ROTATION, ProjectionRotation.NONE.name())),
                input.getBooleanOr(prefix + TAG_MIRROR_X, false),
                input.getBooleanOr(prefix + TAG_MIRROR_Z, false),
                new BlockPos(
                        input.getIntOr(prefix + TAG_OFFSET_X, 0),
                        input.getIntOr(prefix + TAG_OFFSET_Y, 0),
                        input.getIntOr(prefix + TAG_OFFSET_Z, 0)
                )
        );
    }

    /**
     * These key names and value formats must stay in step with loadTransform.
     */
    private void saveTransform(ValueOutput output, String prefix) {
        output.putString(prefix + TAG_ROTATION, transform.rotation().name());
        output.putBoolean(prefix + TAG_MIRROR_X, transform.mirrorX());
        output.putBoolean(prefix + TAG_MIRROR_Z, transform.mirrorZ());
        output.putInt(prefix + TAG_OFFSET_X, transform.offset().getX());
        output.putInt(prefix + TAG_OFFSET_Y, transform.offset().getY());
        output.putInt(prefix + TAG_OFFSET_Z, transform.offset().getZ());
    }

    /**
     * When keys are missing, block-entity protection is on and replacing replaceable blocks,
     * replacing solid blocks and allowing fluids are off.
     */
    private static ProjectionPlacementSettings loadPlacementSettings(ValueInput input, String prefix) {
        return new ProjectionPlacementSettings(
                input.getBooleanOr(prefix + TAG_PROTECT_BLOCK_ENTITIES, true),
                input.getBooleanOr(prefix + TAG_REPLACE_REPLACEABLE_BLOCKS, false),
                input.getBooleanOr(prefix + TAG_REPLACE_SOLID_BLOCKS, false),
                input.getBooleanOr(prefix + TAG_ALLOW_FLUIDS, false)
        );
    }

    /**
     * These keys must match loadPlacementSettings, or saved settings come back as the defaults.
     */
    private void savePlacementSettings(ValueOutput output, String prefix) {
        output.putBoolean(prefix + TAG_PROTECT_BLOCK_ENTITIES, placementSettings.protectBlockEntities());
        output.putBoolean(prefix + TAG_REPLACE_REPLACEABLE_BLOCKS, placementSettings.replaceReplaceableBlocks());
        output.putBoolean(prefix + TAG_REPLACE_SOLID_BLOCKS, placementSettings.replaceSolidBlocks());
        output.putBoolean(prefix + TAG_ALLOW_FLUIDS, placementSettings.allowFluids());
    }
}
