/*
 * Carries one preview command from a fixed set of actions, plus an optional placement mode and an
 * optional area pattern, and turns it into one call for the player named by the payload context.
 * The stream codec writes the action first. It then writes each optional as a presence flag
 * followed by its value, and decode reads them back in that order. The compact constructor allows
 * a pattern only when a mode is also present, and handle relies on that rule when it picks which
 * overload of the refresh and pull methods to call.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.event.ProjectionPreviewServerEvents;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionPlacementMode;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionPreviewActionPayload(
        Action action,
        Optional<ProjectionPlacementMode> expectedPlacementMode,
        Optional<ProjectionAreaPattern> expectedAreaPattern
) implements CustomPacketPayload {
    public static final Type<ProjectionPreviewActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_preview_action")
    );

    /**
     * Wire layout is the action's ordinal, then a boolean flag for the placement mode followed by
     * its ordinal if true, then the same flag-and-ordinal pair for the area pattern. For example,
     * REFRESH_MATERIALS with a mode and no pattern writes the action, true, the mode, then false,
     * and decode rebuilds the same record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionPreviewActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionPreviewActionPayload decode(RegistryFriendlyByteBuf buffer) {
                    Action action = buffer.readEnum(Action.class);
                    Optional<ProjectionPlacementMode> placementMode = buffer.readBoolean()
                            ? Optional.of(buffer.readEnum(ProjectionPlacementMode.class))
                            : Optional.empty();
                    Optional<ProjectionAreaPattern> areaPattern = buffer.readBoolean()
                            ? Optional.of(buffer.readEnum(ProjectionAreaPattern.class))
                            : Optional.empty();
                    // Decoding goes through the canonical constructor, so a packet whose pattern
                    // flag is true while its mode flag is false throws IllegalArgumentException
                    // here and never reaches handle.
                    return new ProjectionPreviewActionPayload(action, placementMode, areaPattern);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionPreviewActionPayload payload) {
                    buffer.writeEnum(payload.action());
                    buffer.writeBoolean(payload.expectedPlacementMode().isPresent());
                    payload.expectedPlacementMode().ifPresent(buffer::writeEnum);
                    buffer.writeBoolean(payload.expectedAreaPattern().isPresent());
                    payload.expectedAreaPattern().ifPresent(buffer::writeEnum);
                }
            };

    /**
     * Action-only form: both optionals start empty, so refresh and pull fall through to their
     * player-only overloads.
     */
    public ProjectionPreviewActionPayload(Action action) {
        this(action, Optional.empty(), Optional.empty());
    }

    /**
     * Optional.of throws NullPointerException on a null mode; the Optional-taking constructor
     * below is the one to use when the mode may be absent.
     */
    public ProjectionPreviewActionPayload(Action action, ProjectionPlacementMode expectedPlacementMode) {
        this(action, Optional.of(expectedPlacementMode), Optional.empty());
    }

    public ProjectionPreviewActionPayload(
            Action action,
            ProjectionPlacementMode expectedPlacementMode,
            ProjectionAreaPattern expectedAreaPattern
    ) {
        this(action, Optional.of(expectedPlacementMode), Optional.of(expectedAreaPattern));
    }

    /**
     * Null optionals are turned into empty ones before the check, so callers may pass null for
     * either; a null action is rejected with NullPointerException.
     */
    public ProjectionPreviewActionPayload {
        action = Objects.requireNonNull(action, "action");
        expectedPlacementMode = expectedPlacementMode == null ? Optional.empty() : expectedPlacementMode;
        expectedAreaPattern = expectedAreaPattern == null ? Optional.empty() : expectedAreaPattern;
        // A pattern without a mode is refused, which leaves handle only three combinations: both,
        // mode alone, or neither.
        if (expectedAreaPattern.isPresent() && expectedPlacementMode.isEmpty()) {
            throw new IllegalArgumentException(
                    "Projection preview action cannot validate an area pattern without a placement mode");
        }
    }

    public ProjectionPreviewActionPayload(Action action, Optional<ProjectionPlacementMode> expectedPlacementMode) {
        this(action, expectedPlacementMode, Optional.empty());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Dispatch runs through enqueueWork, so it happens on the main thread rather than the network
     * thread, and each action maps to exactly one call with the context's player.
     */
    public static void handle(ProjectionPreviewActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // This arrow-form switch statement has no default, so an Action constant with no case
            // here would do nothing.
            switch (payload.action()) {
                case CANCEL -> ProjectionBlueprintItem.cancelPreview(context.player());
                case REFRESH_MATERIALS -> {
                    // The most specific overload wins: mode and pattern, then mode alone,
                    // otherwise neither. The constructor rule rules out a lone pattern, so the
                    // last branch only sees both empty.
                    if (payload.expectedPlacementMode().isPresent() && payload.expectedAreaPattern().isPresent()) {
                        ProjectionBlueprintItem.refreshPreview(
                                context.player(),
                                payload.expectedPlacementMode().orElseThrow(),
                                payload.expectedAreaPattern().orElseThrow());
                    } else if (payload.expectedPlacementMode().isPresent()) {
                        ProjectionBlueprintItem.refreshPreview(
                                context.player(),
                                payload.expectedPlacementMode().orElseThrow());
                    } else {
                        ProjectionBlueprintItem.refreshPreview(context.player());
                    }
                }
                case PULL_MATERIALS -> {
                    // Same three-way overload selection as REFRESH_MATERIALS.
                    if (payload.expectedPlacementMode().isPresent() && payload.expectedAreaPattern().isPresent()) {
                        ProjectionBlueprintItem.pullPreviewMaterials(
                                context.player(),
                                payload.expectedPlacementMode().orElseThrow(),
                                payload.expectedAreaPattern().orElseThrow());
                    } else if (payload.expectedPlacementMode().isPresent()) {
                        ProjectionBlueprintItem.pullPreviewMaterials(
                                context.player(),
                                payload.expectedPlacementMode().orElseThrow());
                    } else {
                        ProjectionBlueprintItem.pullPreviewMaterials(context.player());
                    }
                }
                case REFRESH_HELD_BLUEPRINT_PREVIEW ->
                        ProjectionPreviewServerEvents.requestHeldBlueprintPreview(context.player());
                case CLEAR_HELD_RECORDING ->
                        ProjectionBlueprintItem.clearHeldRecordingFromKey(context.player());
                // Nudges pass (x, y, z) deltas of 1 along a single axis, following the game's
                // world axes: north is -z, south +z, west -x, east +x, up +y, down -y.
                case NUDGE_NORTH ->
                        ProjectionBlueprintItem.nudgeHeldProjection(context.player(), 0, 0, -1);
                case NUDGE_SOUTH ->
                        ProjectionBlueprintItem.nudgeHeldProjection(context.player(), 0, 0, 1);
                case NUDGE_WEST ->
                        ProjectionBlueprintItem.nudgeHeldProjection(context.player(), -1, 0, 0);
                case NUDGE_EAST ->
                        ProjectionBlueprintItem.nudgeHeldProjection(context.player(), 1, 0, 0);
                case NUDGE_UP ->
                        ProjectionBlueprintItem.nudgeHeldProjection(context.player(), 0, 1, 0);
                case NUDGE_DOWN ->
                        ProjectionBlueprintItem.nudgeHeldProjection(context.player(), 0, -1, 0);
                // The boolean argument is true for counterclockwise and false for clockwise.
                case ROTATE_CLOCKWISE ->
                        ProjectionBlueprintItem.rotateHeldProjection(context.player(), false);
                case ROTATE_COUNTERCLOCKWISE ->
                        ProjectionBlueprintItem.rotateHeldProjection(context.player(), true);
                case MIRROR_X ->
                        ProjectionBlueprintItem.mirrorHeldProjection(context.player(), Direction.Axis.X);
                case MIRROR_Z ->
                        ProjectionBlueprintItem.mirrorHeldProjection(context.player(), Direction.Axis.Z);
                case RESET_OFFSET ->
                        ProjectionBlueprintItem.resetHeldProjectionOffset(context.player());
            }
        });
    }

    /**
     * Actions travel as their ordinal, so the position of each constant is part of the wire
     * format; inserting, reordering or removing constants changes what encoded values mean.
     */
    public enum Action {
        CANCEL,
        REFRESH_MATERIALS,
        PULL_MATERIALS,
        REFRESH_HELD_BLUEPRINT_PREVIEW,
        CLEAR_HELD_RECORDING,
        NUDGE_NORTH,
        NUDGE_SOUTH,
        NUDGE_WEST,
        NUDGE_EAST,
        NUDGE_UP,
        NUDGE_DOWN,
        ROTATE_CLOCKWISE,
        ROTATE_COUNTERCLOCKWISE,
        MIRROR_X,
        MIRROR_Z,
        RESET_OFFSET
    }
}
