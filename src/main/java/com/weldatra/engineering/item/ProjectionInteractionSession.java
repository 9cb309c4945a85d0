/*
 * Keeps a projection tool's in-progress interaction on the item stack, as flat keys in the stack's
 * custom data component. Each transient group has its own boolean flag key: the area anchor, the
 * capture anchor, the pending anchor choice, the pending blueprint placement, the pending area
 * fill and the rerecord target. The transform, placement mode and area pattern are lasting
 * settings. Most writers run inside CustomData.update and also clear the groups that depend on
 * what they changed, so an old pending preview is not kept. Readers work on a copy of the tag and
 * return null or empty when a flag is unset or the stored fields fail to parse or check.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCapacity;
import com.weldatra.engineering.projection.ProjectionMarkerPlacement;
import com.weldatra.engineering.projection.ProjectionPlacementConfirmation;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Static-only holder. Every method takes the stack or tag to act on, so this class keeps no state
 * of its own.
 */
final class ProjectionInteractionSession {
    /**
     * Area anchor group. The SET flag decides whether the other four keys are read at all.
     */
    private static final String TAG_AREA_ANCHOR_SET = "ProjectionAreaAnchorSet";
    private static final String TAG_AREA_ANCHOR_X = "ProjectionAreaAnchorX";
    private static final String TAG_AREA_ANCHOR_Y = "ProjectionAreaAnchorY";
    private static final String TAG_AREA_ANCHOR_Z = "ProjectionAreaAnchorZ";
    private static final String TAG_AREA_ANCHOR_DIMENSION = "ProjectionAreaAnchorDimension";
    /**
     * Capture anchor group. Clearing it also clears the pending anchor choice (see
     * clearCaptureAnchorTags).
     */
    private static final String TAG_CAPTURE_ANCHOR_SET = "ProjectionCaptureAnchorSet";
    private static final String TAG_CAPTURE_ANCHOR_X = "ProjectionCaptureAnchorX";
    private static final String TAG_CAPTURE_ANCHOR_Y = "ProjectionCaptureAnchorY";
    private static final String TAG_CAPTURE_ANCHOR_Z = "ProjectionCaptureAnchorZ";
    private static final String TAG_CAPTURE_ANCHOR_DIMENSION = "ProjectionCaptureAnchorDimension";
    /**
     * Lasting transform. It is written by writeStoredTransform and removed only by clearAllTags.
     */
    private static final String TAG_TRANSFORM_ROTATION = "ProjectionTransformRotation";
    private static final String TAG_TRANSFORM_MIRROR_X = "ProjectionTransformMirrorX";
    private static final String TAG_TRANSFORM_MIRROR_Z = "ProjectionTransformMirrorZ";
    private static final String TAG_TRANSFORM_OFFSET_X = "ProjectionTransformOffsetX";
    private static final String TAG_TRANSFORM_OFFSET_Y = "ProjectionTransformOffsetY";
    private static final String TAG_TRANSFORM_OFFSET_Z = "ProjectionTransformOffsetZ";
    /**
     * Placement mode and area pattern keys. They are removed when set to their defaults, so a
     * missing key reads back as EMPTY_ONLY or SOLID.
     */
    private static final String TAG_PLACEMENT_MODE = "ProjectionPlacementMode";
    private static final String TAG_AREA_PATTERN = "ProjectionAreaPattern";
    /**
     * Pending blueprint placement. It keeps its own copy of the transform, separate from the
     * lasting transform keys above.
     */
    private static final String TAG_PENDING_CONFIRM_SET = "ProjectionPendingConfirmSet";
    private static final String TAG_PENDING_CONFIRM_X = "ProjectionPendingConfirmX";
    private static final String TAG_PENDING_CONFIRM_Y = "ProjectionPendingConfirmY";
    private static final String TAG_PENDING_CONFIRM_Z = "ProjectionPendingConfirmZ";
    private static final String TAG_PENDING_CONFIRM_DIMENSION = "ProjectionPendingConfirmDimension";
    private static final String TAG_PENDING_CONFIRM_ROTATION = "ProjectionPendingConfirmRotation";
    private static final String TAG_PENDING_CONFIRM_MIRROR_X = "ProjectionPendingConfirmMirrorX";
    private static final String TAG_PENDING_CONFIRM_MIRROR_Z = "ProjectionPendingConfirmMirrorZ";
    private static final String TAG_PENDING_CONFIRM_OFFSET_X = "ProjectionPendingConfirmOffsetX";
    private static final String TAG_PENDING_CONFIRM_OFFSET_Y = "ProjectionPendingConfirmOffsetY";
    private static final String TAG_PENDING_CONFIRM_OFFSET_Z = "ProjectionPendingConfirmOffsetZ";
    private static final String TAG_PENDING_CONFIRM_BLUEPRINT_ID = "ProjectionPendingConfirmBlueprintId";
    private static final String TAG_PENDING_CONFIRM_REVISION = "ProjectionPendingConfirmRevision";
    private static final String TAG_PENDING_CONFIRM_CHECKSUM = "ProjectionPendingConfirmChecksum";
    /**
     * Pending area fill. clearPendingPreviewTags removes this group together with the pending
     * blueprint group, so storing either pending kind drops the other.
     */
    private static final String TAG_PENDING_AREA_FILL_SET = "ProjectionPendingAreaFillSet";
    private static final String TAG_PENDING_AREA_FILL_MIN_X = "ProjectionPendingAreaFillMinX";
    private static final String TAG_PENDING_AREA_FILL_MIN_Y = "ProjectionPendingAreaFillMinY";
    private static final String TAG_PENDING_AREA_FILL_MIN_Z = "ProjectionPendingAreaFillMinZ";
    private static final String TAG_PENDING_AREA_FILL_MAX_X = "ProjectionPendingAreaFillMaxX";
    private static final String TAG_PENDING_AREA_FILL_MAX_Y = "ProjectionPendingAreaFillMaxY";
    private static final String TAG_PENDING_AREA_FILL_MAX_Z = "ProjectionPendingAreaFillMaxZ";
    private static final String TAG_PENDING_AREA_FILL_DIMENSION = "ProjectionPendingAreaFillDimension";
    private static final String TAG_PENDING_AREA_FILL_ITEM = "ProjectionPendingAreaFillItem";
    private static final String TAG_PENDING_AREA_FILL_STATE = "ProjectionPendingAreaFillState";
    private static final String TAG_PENDING_AREA_FILL_PLACEMENT_MODE = "ProjectionPendingAreaFillPlacementMode";
    private static final String TAG_PENDING_AREA_FILL_PATTERN = "ProjectionPendingAreaFillPattern";
    /**
     * Pending anchor choice. It is a bounded volume plus a dimension, and it is read back through
     * readBoundedVolume.
     */
    private static final String TAG_PENDING_ANCHOR_CHOICE_SET = "ProjectionPendingAnchorChoiceSet";
    private static final String TAG_PENDING_ANCHOR_CHOICE_MIN_X = "ProjectionPendingAnchorChoiceMinX";
    private static final String TAG_PENDING_ANCHOR_CHOICE_MIN_Y = "ProjectionPendingAnchorChoiceMinY";
    private static final String TAG_PENDING_ANCHOR_CHOICE_MIN_Z = "ProjectionPendingAnchorChoiceMinZ";
    private static final String TAG_PENDING_ANCHOR_CHOICE_MAX_X = "ProjectionPendingAnchorChoiceMaxX";
    private static final String TAG_PENDING_ANCHOR_CHOICE_MAX_Y = "ProjectionPendingAnchorChoiceMaxY";
    private static final String TAG_PENDING_ANCHOR_CHOICE_MAX_Z = "ProjectionPendingAnchorChoiceMaxZ";
    private static final String TAG_PENDING_ANCHOR_CHOICE_DIMENSION = "ProjectionPendingAnchorChoiceDimension";
    /**
     * Rerecord target. This is the only transient group that clearSelectionAndPreviewTags leaves
     * alone.
     */
    private static final String TAG_RERECORD_TARGET_SET = "ProjectionRerecordTargetSet";
    private static final String TAG_RERECORD_TARGET_ID = "ProjectionRerecordTargetId";
    private static final String TAG_RERECORD_TARGET_NAME = "ProjectionRerecordTargetName";
    private static final String TAG_RERECORD_TARGET_REVISION = "ProjectionRerecordTargetRevision";
    private static final String TAG_RERECORD_TARGET_CHECKSUM = "ProjectionRerecordTargetChecksum";

    private ProjectionInteractionSession() {
    }

    /**
     * The capture anchor is kept only when it is already set in the same dimension string. For
     * example, with capture at "minecraft:overworld", a new area anchor in "minecraft:the_nether"
     * clears it, while one in the overworld keeps it.
     */
    static void storeAreaAnchor(ItemStack stack, BlockPos pos, String dimension) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(TAG_AREA_ANCHOR_SET, true);
            tag.putInt(TAG_AREA_ANCHOR_X, pos.getX());
            tag.putInt(TAG_AREA_ANCHOR_Y, pos.getY());
            tag.putInt(TAG_AREA_ANCHOR_Z, pos.getZ());
            tag.putString(TAG_AREA_ANCHOR_DIMENSION, dimension);
            // The string compare is exact and uses the raw stored dimension. A capture dimension
            // stored in a different but equivalent spelling still counts as different.
            if (!tag.getBooleanOr(TAG_CAPTURE_ANCHOR_SET, false)
                || !dimension.equals(tag.getStringOr(TAG_CAPTURE_ANCHOR_DIMENSION, ""))) {
                clearCaptureAnchorTags(tag);
            }
            // A new area anchor changes the selection, so the pending anchor choice and any
            // pending preview are dropped.
            clearPendingAnchorChoiceTags(tag);
            clearPendingPreviewTags(tag);
        });
    }

    /**
     * Cancels the whole selection: both anchors, the pending choice and any pending preview. The
     * lasting transform, mode, pattern and rerecord target stay.
     */
    static void clearAreaAnchor(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            clearAreaAnchorTags(tag);
            clearCaptureAnchorTags(tag);
            clearPendingAnchorChoiceTags(tag);
            clearPendingPreviewTags(tag);
        });
    }

    /**
     * Returns null when the flag is unset or the stored dimension does not parse as an Identifier.
     * On success the dimension comes back in its normalized toString form.
     */
    static @Nullable StoredAreaAnchor storedAreaAnchor(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        if (!tag.getBooleanOr(TAG_AREA_ANCHOR_SET, false)) {
            return null;
        }
        String dimension = normalizedDimension(tag.getStringOr(TAG_AREA_ANCHOR_DIMENSION, ""));
        if (dimension == null) {
            return null;
        }
        // Coordinates missing under a set flag read as 0. Only the flag and the dimension are
        // checked here, not that all three ints exist.
        return new StoredAreaAnchor(new BlockPos(
            tag.getIntOr(TAG_AREA_ANCHOR_X, 0),
            tag.getIntOr(TAG_AREA_ANCHOR_Y, 0),
            tag.getIntOr(TAG_AREA_ANCHOR_Z, 0)
        ).immutable(), dimension);
    }

    /**
     * Sets or replaces the capture anchor without touching the area anchor. It drops the pending
     * choice and the preview that were based on the old capture point.
     */
    static void storeCaptureAnchor(ItemStack stack, BlockPos pos, String dimension) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(TAG_CAPTURE_ANCHOR_SET, true);
            tag.putInt(TAG_CAPTURE_ANCHOR_X, pos.getX());
            tag.putInt(TAG_CAPTURE_ANCHOR_Y, pos.getY());
            tag.putInt(TAG_CAPTURE_ANCHOR_Z, pos.getZ());
            tag.putString(TAG_CAPTURE_ANCHOR_DIMENSION, dimension);
            clearPendingAnchorChoiceTags(tag);
            clearPendingPreviewTags(tag);
        });
    }

    /**
     * Clears the capture anchor and, through clearCaptureAnchorTags, the pending anchor choice. A
     * pending preview is left in place.
     */
    static void clearCaptureAnchor(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, ProjectionInteractionSession::clearCaptureAnchorTags);
    }

    /**
     * Same rules as storedAreaAnchor, applied to the capture keys. Null means the flag is unset or
     * the dimension does not parse.
     */
    static @Nullable StoredCaptureAnchor storedCaptureAnchor(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        if (!tag.getBooleanOr(TAG_CAPTURE_ANCHOR_SET, false)) {
            return null;
        }
        String dimension = normalizedDimension(tag.getStringOr(TAG_CAPTURE_ANCHOR_DIMENSION, ""));
        if (dimension == null) {
            return null;
        }
        return new StoredCaptureAnchor(new BlockPos(
            tag.getIntOr(TAG_CAPTURE_ANCHOR_X, 0),
            tag.getIntOr(TAG_CAPTURE_ANCHOR_Y, 0),
            tag.getIntOr(TAG_CAPTURE_ANCHOR_Z, 0)
        ).immutable(), dimension);
    }

    /**
     * Never returns null. Missing keys give rotation NONE, no mirroring and a zero offset, so a
     * stack that never stored a transform reads as the identity transform.
     */
    static ProjectionTransform storedTransform(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        return new ProjectionTransform(
            ProjectionRotation.byId(tag.getStringOr(TAG_TRANSFORM_ROTATION, ProjectionRotation.NONE.id())),
            tag.getBooleanOr(TAG_TRANSFORM_MIRROR_X, false),
            tag.getBooleanOr(TAG_TRANSFORM_MIRROR_Z, false),
            new BlockPos(
                tag.getIntOr(TAG_TRANSFORM_OFFSET_X, 0),
                tag.getIntOr(TAG_TRANSFORM_OFFSET_Y, 0),
                tag.getIntOr(TAG_TRANSFORM_OFFSET_Z, 0)
            )
        );
    }

    /**
     * Stores the transform and discards any pending preview, because the preview was built under
     * the old transform.
     */
    static void storeTransform(ItemStack stack, ProjectionTransform transform) {
        storeTransform(stack, transform, true);
    }

    /**
     * Stores the transform and, if a blueprint placement is pending, rewrites its transform copy
     * in place so the pending confirmation follows the change. A pending area fill is left
     * untouched.
     */
    static void storeTransformPreservingPending(ItemStack stack, ProjectionTransform transform) {
        storeTransform(stack, transform, false);
    }

    /**
     * Both paths write the lasting transform first. The flag only decides whether the pending
     * preview is dropped or kept in step.
     */
    private static void storeTransform(
        ItemStack stack,
        ProjectionTransform transform,
        boolean discardPendingPreview
    ) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            writeStoredTransform(tag, transform);
            if (discardPendingPreview) {
                clearPendingPreviewTags(tag);
            } else {
                // This is a no-op when no blueprint placement is pending, so it never creates a
                // half-filled pending group.
                updatePendingPlacementTransform(tag, transform);
            }
        });
    }

    /**
     * A missing key defaults to EMPTY_ONLY. How an unknown stored id maps to a mode is left to
     * byIdOrDefault.
     */
    static ProjectionPlacementMode storedPlacementMode(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        return ProjectionPlacementMode.byIdOrDefault(tag.getStringOr(
            TAG_PLACEMENT_MODE,
            ProjectionPlacementMode.EMPTY_ONLY.id()
        ));
    }

    /**
     * Changing the mode drops any pending preview, since a pending area fill records the mode id
     * it was built with.
     */
    static void storePlacementMode(ItemStack stack, ProjectionPlacementMode mode) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // The default mode is stored as an absent key rather than its id, which keeps the
            // custom data smaller and matches the default used by storedPlacementMode.
            if (mode == ProjectionPlacementMode.EMPTY_ONLY) {
                tag.remove(TAG_PLACEMENT_MODE);
            } else {
                tag.putString(TAG_PLACEMENT_MODE, mode.id());
            }
            clearPendingPreviewTags(tag);
        });
    }

    /**
     * A missing key defaults to SOLID, and the final choice is made by
     * ProjectionAreaPattern.byIdOrDefault.
     */
    static ProjectionAreaPattern storedAreaPattern(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        return ProjectionAreaPattern.byIdOrDefault(tag.getStringOr(
            TAG_AREA_PATTERN,
            ProjectionAreaPattern.SOLID.id()
        ));
    }

    /**
     * Mirrors storePlacementMode: SOLID is stored as an absent key, and any change drops the
     * pending preview.
     */
    static void storeAreaPattern(ItemStack stack, ProjectionAreaPattern pattern) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (pattern == ProjectionAreaPattern.SOLID) {
                tag.remove(TAG_AREA_PATTERN);
            } else {
                tag.putString(TAG_AREA_PATTERN, pattern.id());
            }
            clearPendingPreviewTags(tag);
        });
    }

    /**
     * Arms rerecording of an existing blueprint. It clears every selection and preview group, so
     * the next capture starts fresh against this target.
     */
    static void armRerecord(ItemStack stack, ProjectionBlueprintReference reference) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(TAG_RERECORD_TARGET_SET, true);
            tag.putString(TAG_RERECORD_TARGET_ID, reference.id());
            tag.putString(TAG_RERECORD_TARGET_NAME, reference.name());
            tag.putInt(TAG_RERECORD_TARGET_REVISION, reference.revision());
            // A null checksum is stored as an empty string. rerecordTarget then reads it back as
            // "" as well.
            tag.putString(
                TAG_RERECORD_TARGET_CHECKSUM,
                reference.checksum() == null ? "" : reference.checksum()
            );
            clearSelectionAndPreviewTags(tag);
        });
    }

    /**
     * Returns whether there was a rerecord target to clear. When the flag is unset, it returns
     * false without writing the stack at all.
     */
    static boolean clearRerecord(ItemStack stack) {
        if (!hasRawRerecordState(stack)) {
            return false;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, ProjectionInteractionSession::clearRerecordTags);
        return true;
    }

    /**
     * The target counts only if the flag is set and the id is not blank. A missing name falls back
     * to the id, and a missing revision reads as 0.
     */
    static Optional<RerecordTargetState> rerecordTarget(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        if (!tag.getBooleanOr(TAG_RERECORD_TARGET_SET, false)) {
            return Optional.empty();
        }
        String id = tag.getStringOr(TAG_RERECORD_TARGET_ID, "");
        if (id.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new RerecordTargetState(
            id,
            tag.getStringOr(TAG_RERECORD_TARGET_NAME, id),
            tag.getIntOr(TAG_RERECORD_TARGET_REVISION, 0),
            tag.getStringOr(TAG_RERECORD_TARGET_CHECKSUM, "")
        ));
    }

    /**
     * Overwrites the pending anchor choice. Unlike the other writers, it leaves the anchors and
     * any pending preview alone.
     */
    static void storePendingAnchorChoice(ItemStack stack, ProjectionVolume volume, String dimension) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(TAG_PENDING_ANCHOR_CHOICE_SET, true);
            tag.putString(TAG_PENDING_ANCHOR_CHOICE_DIMENSION, dimension);
            tag.putInt(TAG_PENDING_ANCHOR_CHOICE_MIN_X, volume.min().getX());
            tag.putInt(TAG_PENDING_ANCHOR_CHOICE_MIN_Y, volume.min().getY());
            tag.putInt(TAG_PENDING_ANCHOR_CHOICE_MIN_Z, volume.min().getZ());
            tag.putInt(TAG_PENDING_ANCHOR_CHOICE_MAX_X, volume.max().getX());
            tag.putInt(TAG_PENDING_ANCHOR_CHOICE_MAX_Y, volume.max().getY());
            tag.putInt(TAG_PENDING_ANCHOR_CHOICE_MAX_Z, volume.max().getZ());
        });
    }

    /**
     * Clears only the pending anchor choice group.
     */
    static void clearPendingAnchorChoice(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, ProjectionInteractionSession::clearPendingAnchorChoiceTags);
    }

    /**
     * Returns empty if the flag is unset, the dimension does not parse, any of the six corner ints
     * is missing, or ProjectionCapacity rejects the volume.
     */
    static Optional<PendingAnchorChoice> pendingAnchorChoice(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        if (!tag.getBooleanOr(TAG_PENDING_ANCHOR_CHOICE_SET, false)) {
            return Optional.empty();
        }
        String dimension = normalizedDimension(tag.getStringOr(TAG_PENDING_ANCHOR_CHOICE_DIMENSION, ""));
        if (dimension == null) {
            return Optional.empty();
        }
        Optional<ProjectionVolume> volume = readBoundedVolume(
            tag,
            TAG_PENDING_ANCHOR_CHOICE_MIN_X,
            TAG_PENDING_ANCHOR_CHOICE_MIN_Y,
            TAG_PENDING_ANCHOR_CHOICE_MIN_Z,
            TAG_PENDING_ANCHOR_CHOICE_MAX_X,
            TAG_PENDING_ANCHOR_CHOICE_MAX_Y,
            TAG_PENDING_ANCHOR_CHOICE_MAX_Z
        );
        return volume.map(value -> new PendingAnchorChoice(dimension, value));
    }

    /**
     * Clears both pending kinds before writing, so a pending blueprint placement always replaces a
     * pending area fill. The two flags are never both set by this class's own writers.
     */
    static void storePendingPlacement(ItemStack stack, ProjectionPlacementConfirmation confirmation) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            clearPendingPreviewTags(tag);
            tag.putBoolean(TAG_PENDING_CONFIRM_SET, true);
            tag.putString(TAG_PENDING_CONFIRM_DIMENSION, confirmation.dimension());
            tag.putInt(TAG_PENDING_CONFIRM_X, confirmation.anchorWorldPos().getX());
            tag.putInt(TAG_PENDING_CONFIRM_Y, confirmation.anchorWorldPos().getY());
            tag.putInt(TAG_PENDING_CONFIRM_Z, confirmation.anchorWorldPos().getZ());
            // The transform goes into the pending keys, not the lasting ones, so later
            // storeTransform calls can either drop it or rewrite it.
            writePendingTransform(tag, confirmation.transform());
            tag.putString(TAG_PENDING_CONFIRM_BLUEPRINT_ID, confirmation.blueprintId());
            tag.putInt(TAG_PENDING_CONFIRM_REVISION, confirmation.revision());
            tag.putString(TAG_PENDING_CONFIRM_CHECKSUM, confirmation.checksum());
        });
    }

    /**
     * Decodes the pending blueprint placement, or returns empty when it is unusable.
     */
    static Optional<ProjectionPlacementConfirmation> pendingPlacement(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        if (!tag.getBooleanOr(TAG_PENDING_CONFIRM_SET, false)) {
            return Optional.empty();
        }
        String dimension = normalizedDimension(tag.getStringOr(TAG_PENDING_CONFIRM_DIMENSION, ""));
        if (dimension == null) {
            return Optional.empty();
        }
        // Position and offset must be present as ints. Rotation and mirror flags may be missing
        // and then default to NONE and false.
        if (!hasIntValues(
            tag,
            TAG_PENDING_CONFIRM_X,
            TAG_PENDING_CONFIRM_Y,
            TAG_PENDING_CONFIRM_Z,
            TAG_PENDING_CONFIRM_OFFSET_X,
            TAG_PENDING_CONFIRM_OFFSET_Y,
            TAG_PENDING_CONFIRM_OFFSET_Z
        )) {
            return Optional.empty();
        }
        // Blueprint id, revision and checksum are not checked here. Missing values come through as
        // "", 0 and "".
        ProjectionTransform transform = new ProjectionTransform(
            ProjectionRotation.byId(tag.getStringOr(
                TAG_PENDING_CONFIRM_ROTATION,
                ProjectionRotation.NONE.id()
            )),
            tag.getBooleanOr(TAG_PENDING_CONFIRM_MIRROR_X, false),
            tag.getBooleanOr(TAG_PENDING_CONFIRM_MIRROR_Z, false),
            new BlockPos(
                tag.getIntOr(TAG_PENDING_CONFIRM_OFFSET_X, 0),
                tag.getIntOr(TAG_PENDING_CONFIRM_OFFSET_Y, 0),
                tag.getIntOr(TAG_PENDING_CONFIRM_OFFSET_Z, 0)
            )
        );
        return Optional.of(new ProjectionPlacementConfirmation(
            dimension,
            new BlockPos(
                tag.getIntOr(TAG_PENDING_CONFIRM_X, 0),
                tag.getIntOr(TAG_PENDING_CONFIRM_Y, 0),
                tag.getIntOr(TAG_PENDING_CONFIRM_Z, 0)
            ),
            transform,
            tag.getStringOr(TAG_PENDING_CONFIRM_BLUEPRINT_ID, ""),
            tag.getIntOr(TAG_PENDING_CONFIRM_REVISION, 0),
            tag.getStringOr(TAG_PENDING_CONFIRM_CHECKSUM, "")
        ));
    }

    /**
     * Like storePendingPlacement, this first drops both pending kinds, so an area fill replaces
     * any pending blueprint placement.
     */
    static void storePendingAreaFill(ItemStack stack, AreaFillConfirmation confirmation) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            clearPendingPreviewTags(tag);
            tag.putBoolean(TAG_PENDING_AREA_FILL_SET, true);
            tag.putString(TAG_PENDING_AREA_FILL_DIMENSION, confirmation.dimension());
            tag.putInt(TAG_PENDING_AREA_FILL_MIN_X, confirmation.volume().min().getX());
            tag.putInt(TAG_PENDING_AREA_FILL_MIN_Y, confirmation.volume().min().getY());
            tag.putInt(TAG_PENDING_AREA_FILL_MIN_Z, confirmation.volume().min().getZ());
            tag.putInt(TAG_PENDING_AREA_FILL_MAX_X, confirmation.volume().max().getX());
            tag.putInt(TAG_PENDING_AREA_FILL_MAX_Y, confirmation.volume().max().getY());
            tag.putInt(TAG_PENDING_AREA_FILL_MAX_Z, confirmation.volume().max().getZ());
            tag.putString(TAG_PENDING_AREA_FILL_ITEM, confirmation.itemId());
            // The block state is stored in encoded form through BlockState.CODEC. pendingAreaFill
            // decodes it with the same codec.
            tag.store(TAG_PENDING_AREA_FILL_STATE, BlockState.CODEC, confirmation.state());
            tag.putString(TAG_PENDING_AREA_FILL_PLACEMENT_MODE, confirmation.placementModeId());
            tag.putString(TAG_PENDING_AREA_FILL_PATTERN, confirmation.patternId());
        });
    }

    /**
     * Rebuilds the pending area fill and checks it against the item registry and the block state.
     * Any check that fails gives empty.
     */
    static Optional<AreaFillConfirmation> pendingAreaFill(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        if (!tag.getBooleanOr(TAG_PENDING_AREA_FILL_SET, false)) {
            return Optional.empty();
        }
        String dimension = normalizedDimension(tag.getStringOr(TAG_PENDING_AREA_FILL_DIMENSION, ""));
        if (dimension == null) {
            return Optional.empty();
        }
        String itemId = tag.getStringOr(TAG_PENDING_AREA_FILL_ITEM, "");
        // An item id that cannot be parsed ends the read early, before any registry lookup.
        Identifier parsedItemId = Identifier.tryParse(itemId);
        if (parsedItemId == null) {
            return Optional.empty();
        }
        // An id that parses but is not registered becomes ItemStack.EMPTY, which is then caught by
        // the checks below.
        ItemStack projectionStack = BuiltInRegistries.ITEM.getOptional(parsedItemId)
            .map(item -> new ItemStack(item, 1))
            .orElse(ItemStack.EMPTY);
        BlockState state = tag.read(TAG_PENDING_AREA_FILL_STATE, BlockState.CODEC).orElse(null);
        // The state must decode, the item must be projectable, the state must not be air, and the
        // state's block item must be the stored item. For example, item "minecraft:stone" with an
        // oak log state fails the last check.
        if (state == null
            || !ProjectionPlan.isProjectableStack(projectionStack)
            || state.isAir()
            || state.getBlock().asItem() != projectionStack.getItem()) {
            return Optional.empty();
        }
        Optional<ProjectionVolume> volume = readBoundedVolume(
            tag,
            TAG_PENDING_AREA_FILL_MIN_X,
            TAG_PENDING_AREA_FILL_MIN_Y,
            TAG_PENDING_AREA_FILL_MIN_Z,
            TAG_PENDING_AREA_FILL_MAX_X,
            TAG_PENDING_AREA_FILL_MAX_Y,
            TAG_PENDING_AREA_FILL_MAX_Z
        );
        if (volume.isEmpty()) {
            return Optional.empty();
        }
        // A missing pattern reads as SOLID. A stored pattern id that byId does not know makes the
        // whole fill empty instead of falling back.
        String patternId = tag.getStringOr(
            TAG_PENDING_AREA_FILL_PATTERN,
            ProjectionAreaPattern.SOLID.id()
        );
        if (ProjectionAreaPattern.byId(patternId).isEmpty()) {
            return Optional.empty();
        }
        // The placement mode id is passed through without a check. If it is blank or missing, it
        // becomes EMPTY_ONLY (missing here, blank in the record constructor).
        return Optional.of(new AreaFillConfirmation(
            dimension,
            volume.orElseThrow(),
            itemId,
            state,
            tag.getStringOr(
                TAG_PENDING_AREA_FILL_PLACEMENT_MODE,
                ProjectionPlacementMode.EMPTY_ONLY.id()
            ),
            patternId
        ));
    }

    /**
     * Drops both pending kinds and keeps the anchors and the pending anchor choice.
     */
    static void clearPendingPreview(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, ProjectionInteractionSession::clearPendingPreviewTags);
    }

    /**
     * The flags are read from a copy taken before any write, so the result reports what was
     * pending when the call began.
     */
    static CancelledPreview cancelPreview(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        boolean hadAreaFill = tag.getBooleanOr(TAG_PENDING_AREA_FILL_SET, false);
        boolean hadBlueprint = tag.getBooleanOr(TAG_PENDING_CONFIRM_SET, false);
        if (!hadAreaFill && !hadBlueprint) {
            return CancelledPreview.NONE;
        }
        // An area fill takes precedence when both flags are set. Cancelling it clears the whole
        // selection through clearAreaAnchor, which also removes any pending blueprint placement.
        if (hadAreaFill) {
            clearAreaAnchor(stack);
            return CancelledPreview.AREA_FILL;
        }
        clearPendingPreview(stack);
        return CancelledPreview.BLUEPRINT;
    }

    /**
     * Returns true and clears state only when a pending preview is present but unusable. A
     * well-formed preview, or none at all, returns false and leaves the stack unchanged.
     */
    static boolean clearMalformedPendingPreview(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        boolean rawAreaFill = tag.getBooleanOr(TAG_PENDING_AREA_FILL_SET, false);
        boolean rawBlueprint = tag.getBooleanOr(TAG_PENDING_CONFIRM_SET, false);
        // With && binding tighter than ||, a flag counts as malformed when its decoder returns
        // empty. Both flags set is malformed even when each decodes on its own.
        boolean malformed = rawAreaFill && pendingAreaFill(stack).isEmpty()
            || rawBlueprint && pendingPlacement(stack).isEmpty()
            || (rawAreaFill && rawBlueprint);
        if (!malformed) {
            return false;
        }
        // A bad area fill clears the whole selection, matching what cancelPreview does for area
        // fills. Otherwise only the pending preview keys go.
        if (rawAreaFill) {
            clearAreaAnchor(stack);
        } else {
            clearPendingPreview(stack);
        }
        return true;
    }

    /**
     * Checks only the six group flags. Lasting settings (transform, mode, pattern) do not count as
     * session state, and a set flag counts even if its data would fail to decode.
     */
    static boolean hasRawSessionState(ItemStack stack) {
        CompoundTag tag = interactionTag(stack);
        return tag.getBooleanOr(TAG_AREA_ANCHOR_SET, false)
            || tag.getBooleanOr(TAG_CAPTURE_ANCHOR_SET, false)
            || tag.getBooleanOr(TAG_PENDING_ANCHOR_CHOICE_SET, false)
            || tag.getBooleanOr(TAG_PENDING_CONFIRM_SET, false)
            || tag.getBooleanOr(TAG_PENDING_AREA_FILL_SET, false)
            || tag.getBooleanOr(TAG_RERECORD_TARGET_SET, false);
    }

    /**
     * Works on a tag that is already open, so callers can use it inside their own
     * CustomData.update. It writes nothing unless a blueprint placement is pending.
     */
    static void updatePendingPlacementTransform(CompoundTag tag, ProjectionTransform transform) {
        if (tag.getBooleanOr(TAG_PENDING_CONFIRM_SET, false)) {
            writePendingTransform(tag, transform);
        }
    }

    /**
     * Removes every key this class writes, including the lasting settings and the rerecord target.
     */
    static void clearAllTags(CompoundTag tag) {
        clearSelectionAndPreviewTags(tag);
        clearTransformTags(tag);
        tag.remove(TAG_PLACEMENT_MODE);
        tag.remove(TAG_AREA_PATTERN);
        clearRerecordTags(tag);
    }

    /**
     * Clears both anchors, the pending choice and both pending preview kinds. The transform, mode,
     * pattern and rerecord target are kept.
     */
    static void clearSelectionAndPreviewTags(CompoundTag tag) {
        clearAreaAnchorTags(tag);
        clearCaptureAnchorTags(tag);
        clearPendingAnchorChoiceTags(tag);
        clearPendingPreviewTags(tag);
    }

    /**
     * Removes the pending blueprint group and the pending area fill group together, so callers
     * cannot clear one kind and leave the other.
     */
    static void clearPendingPreviewTags(CompoundTag tag) {
        tag.remove(TAG_PENDING_CONFIRM_SET);
        tag.remove(TAG_PENDING_CONFIRM_X);
        tag.remove(TAG_PENDING_CONFIRM_Y);
        tag.remove(TAG_PENDING_CONFIRM_Z);
        tag.remove(TAG_PENDING_CONFIRM_DIMENSION);
        tag.remove(TAG_PENDING_CONFIRM_ROTATION);
        tag.remove(TAG_PENDING_CONFIRM_MIRROR_X);
        tag.remove(TAG_PENDING_CONFIRM_MIRROR_Z);
        tag.remove(TAG_PENDING_CONFIRM_OFFSET_X);
        tag.remove(TAG_PENDING_CONFIRM_OFFSET_Y);
        tag.remove(TAG_PENDING_CONFIRM_OFFSET_Z);
        tag.remove(TAG_PENDING_CONFIRM_BLUEPRINT_ID);
        tag.remove(TAG_PENDING_CONFIRM_REVISION);
        tag.remove(TAG_PENDING_CONFIRM_CHECKSUM);
        tag.remove(TAG_PENDING_AREA_FILL_SET);
        tag.remove(TAG_PENDING_AREA_FILL_MIN_X);
        tag.remove(TAG_PENDING_AREA_FILL_MIN_Y);
        tag.remove(TAG_PENDING_AREA_FILL_MIN_Z);
        tag.remove(TAG_PENDING_AREA_FILL_MAX_X);
        tag.remove(TAG_PENDING_AREA_FILL_MAX_Y);
        tag.remove(TAG_PENDING_AREA_FILL_MAX_Z);
        tag.remove(TAG_PENDING_AREA_FILL_DIMENSION);
        tag.remove(TAG_PENDING_AREA_FILL_ITEM);
        tag.remove(TAG_PENDING_AREA_FILL_STATE);
        tag.remove(TAG_PENDING_AREA_FILL_PLACEMENT_MODE);
        tag.remove(TAG_PENDING_AREA_FILL_PATTERN);
    }

    /**
     * Returns a copy of the stack's custom data, or of an empty tag. Edits to it are never saved
     * back, so writers must go through CustomData.update.
     */
    private static CompoundTag interactionTag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Returns null when the string does not parse as an Identifier. Otherwise it returns the
     * parsed id's toString, so stored values compare in one form.
     */
    private static @Nullable String normalizedDimension(String dimension) {
        Identifier id = Identifier.tryParse(dimension);
        return id == null ? null : id.toString();
    }

    /**
     * Needs all six corner ints to be present. The volume is then built with
     * ProjectionVolume.between and kept only if ProjectionCapacity accepts it.
     */
    private static Optional<ProjectionVolume> readBoundedVolume(
        CompoundTag tag,
        String minXKey,
        String minYKey,
        String minZKey,
        String maxXKey,
        String maxYKey,
        String maxZKey
    ) {
        if (!hasIntValues(tag, minXKey, minYKey, minZKey, maxXKey, maxYKey, maxZKey)) {
            return Optional.empty();
        }
        ProjectionVolume volume = ProjectionVolume.between(
            new BlockPos(
                tag.getIntOr(minXKey, 0),
                tag.getIntOr(minYKey, 0),
                tag.getIntOr(minZKey, 0)
            ),
            new BlockPos(
                tag.getIntOr(maxXKey, 0),
                tag.getIntOr(maxYKey, 0),
                tag.getIntOr(maxZKey, 0)
            )
        );
        // A volume over capacity is treated like missing data, so a stored selection that is too
        // large reads back as empty.
        return ProjectionCapacity.accepts(volume) ? Optional.of(volume) : Optional.empty();
    }

    /**
     * Stops at the first key that holds no int value. With no keys at all it returns true.
     */
    private static boolean hasIntValues(CompoundTag tag, String... keys) {
        for (String key : keys) {
            if (tag.getInt(key).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the same six fields as writeStoredTransform, but under the pending confirmation keys.
     */
    private static void writePendingTransform(CompoundTag tag, ProjectionTransform transform) {
        tag.putString(TAG_PENDING_CONFIRM_ROTATION, transform.rotation().id());
        tag.putBoolean(TAG_PENDING_CONFIRM_MIRROR_X, transform.mirrorX());
        tag.putBoolean(TAG_PENDING_CONFIRM_MIRROR_Z, transform.mirrorZ());
        tag.putInt(TAG_PENDING_CONFIRM_OFFSET_X, transform.offset().getX());
        tag.putInt(TAG_PENDING_CONFIRM_OFFSET_Y, transform.offset().getY());
        tag.putInt(TAG_PENDING_CONFIRM_OFFSET_Z, transform.offset().getZ());
    }

    /**
     * Writes under the lasting transform keys that storedTransform reads.
     */
    private static void writeStoredTransform(CompoundTag tag, ProjectionTransform transform) {
        tag.putString(TAG_TRANSFORM_ROTATION, transform.rotation().id());
        tag.putBoolean(TAG_TRANSFORM_MIRROR_X, transform.mirrorX());
        tag.putBoolean(TAG_TRANSFORM_MIRROR_Z, transform.mirrorZ());
        tag.putInt(TAG_TRANSFORM_OFFSET_X, transform.offset().getX());
        tag.putInt(TAG_TRANSFORM_OFFSET_Y, transform.offset().getY());
        tag.putInt(TAG_TRANSFORM_OFFSET_Z, transform.offset().getZ());
    }

    private static void clearTransformTags(CompoundTag tag) {
        tag.remove(TAG_TRANSFORM_ROTATION);
        tag.remove(TAG_TRANSFORM_MIRROR_X);
        tag.remove(TAG_TRANSFORM_MIRROR_Z);
        tag.remove(TAG_TRANSFORM_OFFSET_X);
        tag.remove(TAG_TRANSFORM_OFFSET_Y);
        tag.remove(TAG_TRANSFORM_OFFSET_Z);
    }

    private static void clearAreaAnchorTags(CompoundTag tag) {
        tag.remove(TAG_AREA_ANCHOR_SET);
        tag.remove(TAG_AREA_ANCHOR_X);
        tag.remove(TAG_AREA_ANCHOR_Y);
        tag.remove(TAG_AREA_ANCHOR_Z);
        tag.remove(TAG_AREA_ANCHOR_DIMENSION);
    }

    /**
     * Also clears the pending anchor choice, so any path that drops the capture anchor drops the
     * choice with it.
     */
    private static void clearCaptureAnchorTags(CompoundTag tag) {
        tag.remove(TAG_CAPTURE_ANCHOR_SET);
        tag.remove(TAG_CAPTURE_ANCHOR_X);
        tag.remove(TAG_CAPTURE_ANCHOR_Y);
        tag.remove(TAG_CAPTURE_ANCHOR_Z);
        tag.remove(TAG_CAPTURE_ANCHOR_DIMENSION);
        clearPendingAnchorChoiceTags(tag);
    }

    private static void clearPendingAnchorChoiceTags(CompoundTag tag) {
        tag.remove(TAG_PENDING_ANCHOR_CHOICE_SET);
        tag.remove(TAG_PENDING_ANCHOR_CHOICE_MIN_X);
        tag.remove(TAG_PENDING_ANCHOR_CHOICE_MIN_Y);
        tag.remove(TAG_PENDING_ANCHOR_CHOICE_MIN_Z);
        tag.remove(TAG_PENDING_ANCHOR_CHOICE_MAX_X);
        tag.remove(TAG_PENDING_ANCHOR_CHOICE_MAX_Y);
        tag.remove(TAG_PENDING_ANCHOR_CHOICE_MAX_Z);
        tag.remove(TAG_PENDING_ANCHOR_CHOICE_DIMENSION);
    }

    /**
     * Checks only the flag, unlike rerecordTarget, so clearRerecord still clears a target whose id
     * is blank.
     */
    private static boolean hasRawRerecordState(ItemStack stack) {
        return interactionTag(stack).getBooleanOr(TAG_RERECORD_TARGET_SET, false);
    }

    private static void clearRerecordTags(CompoundTag tag) {
        tag.remove(TAG_RERECORD_TARGET_SET);
        tag.remove(TAG_RERECORD_TARGET_ID);
        tag.remove(TAG_RERECORD_TARGET_NAME);
        tag.remove(TAG_RERECORD_TARGET_REVISION);
        tag.remove(TAG_RERECORD_TARGET_CHECKSUM);
    }

    /**
     * Result of cancelPreview: nothing was pending, an area fill was cancelled along with its
     * selection, or only a blueprint placement was cleared.
     */
    enum CancelledPreview {
        NONE,
        AREA_FILL,
        BLUEPRINT
    }

    /**
     * Decoded area anchor, with a normalized dimension and an immutable position.
     */
    record StoredAreaAnchor(BlockPos pos, String dimension) {
    }

    record StoredCaptureAnchor(BlockPos pos, String dimension) {
    }

    /**
     * Pending area fill. It is compared as a whole value against a freshly built one through
     * matches.
     */
    record AreaFillConfirmation(
        String dimension,
        ProjectionVolume volume,
        String itemId,
        BlockState state,
        String placementModeId,
        String patternId
    ) {
        /**
         * Null components are replaced with defaults: empty strings, a zero-size volume at the
         * origin, an air state, and EMPTY_ONLY and SOLID ids for blank mode and pattern.
         */
        AreaFillConfirmation {
            dimension = dimension == null ? "" : dimension;
            volume = volume == null ? ProjectionVolume.between(BlockPos.ZERO, BlockPos.ZERO) : volume;
            itemId = itemId == null ? "" : itemId;
            state = state == null ? Blocks.AIR.defaultBlockState() : state;
            placementModeId = placementModeId == null || placementModeId.isBlank()
                ? ProjectionPlacementMode.EMPTY_ONLY.id()
                : placementModeId;
            patternId = patternId == null || patternId.isBlank()
                ? ProjectionAreaPattern.SOLID.id()
                : patternId;
        }

        /**
         * Builds the item id from the registry key of the projection stack's item. A decoded fill
         * (whose item id is checked against the registry) can then be compared with a newly built
         * one.
         */
        static AreaFillConfirmation of(
            String dimension,
            ProjectionVolume volume,
            ProjectionMarkerPlacement.ProjectionData projection,
            ProjectionPlacementMode placementMode,
            ProjectionAreaPattern pattern
        ) {
            return new AreaFillConfirmation(
                dimension,
                volume,
                BuiltInRegistries.ITEM.getKey(projection.stack().getItem()).toString(),
                projection.state(),
                placementMode.id(),
                pattern.id()
            );
        }

        /**
         * Uses the record's equals, so all six components must match, including the block state,
         * the volume, and the normalized mode and pattern ids.
         */
        boolean matches(AreaFillConfirmation other) {
            return equals(other);
        }
    }

    /**
     * Null components default to an empty dimension and a zero-size volume at the origin.
     */
    record PendingAnchorChoice(String dimension, ProjectionVolume volume) {
        PendingAnchorChoice {
            dimension = dimension == null ? "" : dimension;
            volume = volume == null ? ProjectionVolume.between(BlockPos.ZERO, BlockPos.ZERO) : volume;
        }
    }

    /**
     * Null id and checksum become empty strings.
     */
    record RerecordTargetState(String id, String name, int revision, String checksum) {
        RerecordTargetState {
            id = id == null ? "" : id;
            // Runs after id is normalized, so a blank or null name falls back to the id, or to ""
            // when the id was null.
            name = name == null || name.isBlank() ? id : name;
            checksum = checksum == null ? "" : checksum;
        }
    }
}
