/*
 * Client-side input glue for projection previews: it registers a set of key mappings, drains their
 * clicks every client tick into changes of ProjectionPreviewClientState or into payloads sent to
 * the server, and intercepts item use and Ctrl key presses to turn them into manual placement,
 * draft edit, undo and redo requests. Most paths first check that a preview snapshot exists for
 * the dimension the player is in, and several also require that the preview is owned by the area
 * projector. Each tick also compares a key built from the main-hand blueprint with the last one
 * seen, so a refresh request goes out only when that key changes. The mappings must be registered
 * through registerKeyMappings before their clicks can arrive, and logout resets every piece of
 * shared client state.
 */
package com.weldatra.engineering.client;

import com.weldatra.engineering.client.screen.ProjectionPreviewDetailsScreen;
import com.weldatra.engineering.item.BlueprintPenItem;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.network.ProjectionBlueprintLibraryRequestPayload;
import com.weldatra.engineering.network.ProjectionDraftEditPayload;
import com.weldatra.engineering.network.ProjectionManualPlacementPayload;
import com.weldatra.engineering.network.ProjectionPreviewActionPayload;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectionDraftEditTargeting;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionManualHitTest;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/**
 * Holds only static state and handlers; the private constructor keeps it from being instantiated.
 */
public final class ProjectionPreviewClientEvents {
    /**
     * Groups every mapping below under one category in the controls screen.
     */
    private static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection"));
    /**
     * The IN_GAME conflict context keeps this and the other mappings active only during gameplay,
     * not while a GUI screen has focus.
     */
    private static final KeyMapping TOGGLE_PREVIEW = new KeyMapping(
            "key.etg_engineering.projection_preview.toggle",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            CATEGORY);
    private static final KeyMapping TOGGLE_LAYER_MODE = new KeyMapping(
            "key.etg_engineering.projection_preview.layer_mode",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_L,
            CATEGORY);
    private static final KeyMapping PREVIOUS_LAYER = new KeyMapping(
            "key.etg_engineering.projection_preview.previous_layer",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_LBRACKET,
            CATEGORY);
    private static final KeyMapping NEXT_LAYER = new KeyMapping(
            "key.etg_engineering.projection_preview.next_layer",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_RBRACKET,
            CATEGORY);
    private static final KeyMapping CYCLE_STATUS_FILTER = new KeyMapping(
            "key.etg_engineering.projection_preview.status_filter",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_O,
            CATEGORY);
    private static final KeyMapping OPEN_DETAILS = new KeyMapping(
            "key.etg_engineering.projection_preview.details",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_P,
            CATEGORY);
    /**
     * Starts unbound because of InputConstants.UNKNOWN, so the library can only be opened by key
     * after the player assigns one.
     */
    private static final KeyMapping OPEN_LIBRARY = new KeyMapping(
            "key.etg_engineering.projection_blueprint.library",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            CATEGORY);
    private static final KeyMapping CLEAR_HELD_RECORDING = new KeyMapping(
            "key.etg_engineering.projection_blueprint.clear_held_recording",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_DELETE,
            CATEGORY);
    /**
     * The four arrow keys nudge horizontally, and Page Up and Page Down below nudge vertically.
     */
    private static final KeyMapping NUDGE_NORTH = new KeyMapping(
            "key.etg_engineering.projection_blueprint.nudge_north",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_UP,
            CATEGORY);
    private static final KeyMapping NUDGE_SOUTH = new KeyMapping(
            "key.etg_engineering.projection_blueprint.nudge_south",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_DOWN,
            CATEGORY);
    private static final KeyMapping NUDGE_WEST = new KeyMapping(
            "key.etg_engineering.projection_blueprint.nudge_west",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_LEFT,
            CATEGORY);
    private static final KeyMapping NUDGE_EAST = new KeyMapping(
            "key.etg_engineering.projection_blueprint.nudge_east",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_RIGHT,
            CATEGORY);
    private static final KeyMapping NUDGE_UP = new KeyMapping(
            "key.etg_engineering.projection_blueprint.nudge_up",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_PAGEUP,
            CATEGORY);
    private static final KeyMapping NUDGE_DOWN = new KeyMapping(
            "key.etg_engineering.projection_blueprint.nudge_down",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_PAGEDOWN,
            CATEGORY);
    /**
     * R and T rotate in opposite directions, and X and Z mirror along the matching axis.
     */
    private static final KeyMapping ROTATE_CLOCKWISE = new KeyMapping(
            "key.etg_engineering.projection_blueprint.rotate_clockwise",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_R,
            CATEGORY);
    private static final KeyMapping ROTATE_COUNTERCLOCKWISE = new KeyMapping(
            "key.etg_engineering.projection_blueprint.rotate_counterclockwise",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_T,
            CATEGORY);
    private static final KeyMapping MIRROR_X = new KeyMapping(
            "key.etg_engineering.projection_blueprint.mirror_x",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_X,
            CATEGORY);
    private static final KeyMapping MIRROR_Z = new KeyMapping(
            "key.etg_engineering.projection_blueprint.mirror_z",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_Z,
            CATEGORY);
    private static final KeyMapping RESET_OFFSET = new KeyMapping(
            "key.etg_engineering.projection_blueprint.reset_offset",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_HOME,
            CATEGORY);
    /**
     * Last preview key for which a refresh request was sent, where empty means nothing is tracked;
     * comparing against it keeps the request from being resent every tick.
     */
    private static String heldBlueprintPreviewKey = "";

    private ProjectionPreviewClientEvents() {
    }

    /**
     * A mapping left out of this list is never bound by the game, so its consumeClick loop in
     * onClientTick would never fire.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(TOGGLE_PREVIEW);
        event.register(TOGGLE_LAYER_MODE);
        event.register(PREVIOUS_LAYER);
        event.register(NEXT_LAYER);
        event.register(CYCLE_STATUS_FILTER);
        event.register(OPEN_DETAILS);
        event.register(OPEN_LIBRARY);
        event.register(CLEAR_HELD_RECORDING);
        event.register(NUDGE_NORTH);
        event.register(NUDGE_SOUTH);
        event.register(NUDGE_WEST);
        event.register(NUDGE_EAST);
        event.register(NUDGE_UP);
        event.register(NUDGE_DOWN);
        event.register(ROTATE_CLOCKWISE);
        event.register(ROTATE_COUNTERCLOCKWISE);
        event.register(MIRROR_X);
        event.register(MIRROR_Z);
        event.register(RESET_OFFSET);
    }

    /**
     * Each while loop drains every click queued since the last tick, so three quick presses of [
     * step back three layers; the mappings are handled in this fixed order within one tick.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        while (TOGGLE_PREVIEW.consumeClick()) {
            ProjectionPreviewClientState.toggleVisible();
        }
        while (TOGGLE_LAYER_MODE.consumeClick()) {
            ProjectionPreviewClientState.toggleSingleLayerMode();
        }
        while (PREVIOUS_LAYER.consumeClick()) {
            ProjectionPreviewClientState.previousLayer();
        }
        while (NEXT_LAYER.consumeClick()) {
            ProjectionPreviewClientState.nextLayer();
        }
        while (CYCLE_STATUS_FILTER.consumeClick()) {
            ProjectionPreviewClientState.cycleStatusFilter();
        }
        while (OPEN_DETAILS.consumeClick()) {
            openDetailsScreen();
        }
        while (OPEN_LIBRARY.consumeClick()) {
            openLibraryScreen();
        }
        // Unlike the transform keys, this is sent without checking what the player is holding.
        while (CLEAR_HELD_RECORDING.consumeClick()) {
            ClientPacketDistributor.sendToServer(new ProjectionPreviewActionPayload(
                    ProjectionPreviewActionPayload.Action.CLEAR_HELD_RECORDING));
        }
        while (NUDGE_NORTH.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.NUDGE_NORTH);
        }
        while (NUDGE_SOUTH.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.NUDGE_SOUTH);
        }
        while (NUDGE_WEST.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.NUDGE_WEST);
        }
        while (NUDGE_EAST.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.NUDGE_EAST);
        }
        while (NUDGE_UP.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.NUDGE_UP);
        }
        while (NUDGE_DOWN.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.NUDGE_DOWN);
        }
        while (ROTATE_CLOCKWISE.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.ROTATE_CLOCKWISE);
        }
        while (ROTATE_COUNTERCLOCKWISE.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.ROTATE_COUNTERCLOCKWISE);
        }
        while (MIRROR_X.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.MIRROR_X);
        }
        while (MIRROR_Z.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.MIRROR_Z);
        }
        while (RESET_OFFSET.consumeClick()) {
            sendTransformAction(ProjectionPreviewActionPayload.Action.RESET_OFFSET);
        }
        // Runs every tick, pressed keys or not, so that switching hotbar slots or changing the
        // held stack is noticed.
        syncHeldMainHandBlueprintPreview();
    }

    /**
     * Clearing the tracker makes the next world send a fresh refresh request even if the same
     * blueprint is still held.
     */
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ProjectionPreviewClientState.clear();
        ProjectionBlueprintLibraryClientState.clear();
        clearHeldBlueprintPreviewTracker();
    }

    /**
     * Acts only on the use action, with no screen open, a player and level present, and the
     * preview owned by the area projector; anything else falls through to normal item use.
     */
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!event.isUseItem() || minecraft.screen != null
                || minecraft.player == null
                || minecraft.level == null
                || ProjectionPreviewClientState.currentOwner().orElse(null) != ProjectionPreviewUpdate.Owner.AREA_PROJECTOR) {
            return;
        }
        // A snapshot recorded for another dimension counts as no preview.
        ProjectionPreviewSnapshot snapshot = previewInCurrentDimension();
        if (snapshot == null) {
            return;
        }
        // The ray runs from the eyes along the view direction for the player's block interaction
        // range.
        Vec3 rayStart = minecraft.player.getEyePosition();
        Vec3 rayEnd = rayStart.add(minecraft.player.getViewVector(1.0F)
                .scale(minecraft.player.blockInteractionRange()));
        // Draft editing takes priority, and its handler decides on its own whether to cancel, so
        // manual placement is never tried for a draft-editable preview.
        if (snapshot.supports(ProjectionPreviewSnapshot.Capability.DRAFT_EDIT)) {
            handleDraftEditUse(event, minecraft, snapshot, rayStart, rayEnd);
            return;
        }
        // When the player targets a real block, the segment is cut at the hit point on that block.
        if (minecraft.hitResult instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK) {
            rayEnd = blockHit.getLocation();
        }
        // Off-hand use counts only when the main hand holds no projectable stack, so with
        // projectable stacks in both hands only the main-hand use can place.
        if (snapshot.supports(ProjectionPreviewSnapshot.Capability.MANUAL_PLACE)
                && ProjectionPlan.isProjectableStack(minecraft.player.getItemInHand(event.getHand()))
                && (event.getHand() != InteractionHand.OFF_HAND
                        || !ProjectionPlan.isProjectableStack(minecraft.player.getMainHandItem()))) {
            // If no queueable cell lies along the segment, the event is left untouched and vanilla
            // use proceeds.
            ProjectionManualHitTest.closestQueueableCell(
                            ProjectionPreviewClientState.geometryCells(),
                            rayStart,
                            rayEnd)
                    .ifPresent(pos -> {
                        ClientPacketDistributor.sendToServer(new ProjectionManualPlacementPayload(
                                ProjectionPreviewClientState.currentGeneration(),
                                pos,
                                event.getHand()));
                        // Suppressing the swing and cancelling keep the click from also acting as
                        // a normal item use once a placement was requested.
                        event.setSwingHand(false);
                        event.setCanceled(true);
                    });
        }
    }

    /**
     * Only the initial press counts, not repeats or releases, and only while Ctrl is held.
     */
    public static void onKeyInput(InputEvent.Key event) {
        if (event.getAction() != InputConstants.PRESS || (event.getModifiers() & GLFW.GLFW_MOD_CONTROL) == 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With a blueprint pen in the main hand, Ctrl+Z and Ctrl+Y are not turned into draft
        // history edits here.
        if (minecraft.player != null && minecraft.player.getMainHandItem().getItem() instanceof BlueprintPenItem) {
            return;
        }
        // Z maps to undo and Y to redo; any other key gives null and nothing is sent.
        ProjectionDraftEditService.Operation operation = switch (event.getKey()) {
            case InputConstants.KEY_Z -> ProjectionDraftEditService.Operation.UNDO;
            case InputConstants.KEY_Y -> ProjectionDraftEditService.Operation.REDO;
            default -> null;
        };
        if (operation != null) {
            sendHistoryEdit(operation);
        }
    }

    /**
     * Chooses the edit from the main-hand item and sneaking state: projectable and sneaking is
     * ADD, projectable alone is REPLACE, empty hand and sneaking is REMOVE, and empty hand alone
     * is RESTORE.
     */
    private static void handleDraftEditUse(
            InputEvent.InteractionKeyMappingTriggered event,
            Minecraft minecraft,
            ProjectionPreviewSnapshot snapshot,
            Vec3 rayStart,
            Vec3 rayEnd
    ) {
        // Off-hand use returns without cancelling, so it keeps its normal effect.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        ItemStack held = minecraft.player.getMainHandItem();
        boolean projectable = ProjectionPlan.isProjectableStack(held);
        // Any item that is neither empty nor projectable leaves the event alone.
        if (!projectable && !held.isEmpty()) {
            return;
        }
        // Without a draft identifier there is nothing to address an edit to.
        ProjectionDraftReviewIdentity identity = snapshot.draftReviewIdentity().orElse(null);
        if (identity == null || identity.draftId() == null) {
            return;
        }
        ProjectionDraftEditService.Operation operation;
        if (projectable) {
            operation = minecraft.player.isSecondaryUseActive()
                    ? ProjectionDraftEditService.Operation.ADD
                    : ProjectionDraftEditService.Operation.REPLACE;
        } else {
            operation = minecraft.player.isSecondaryUseActive()
                    ? ProjectionDraftEditService.Operation.REMOVE
                    : ProjectionDraftEditService.Operation.RESTORE;
        }
        ProjectionPreviewClientView view = ProjectionPreviewClientState.currentView().orElse(null);
        if (view == null) {
            return;
        }
        // Suppliers are passed because a Java stream can be consumed only once; each call yields a
        // new stream over the view's geometry positions or removed cells.
        Optional<ProjectionDraftEditTargeting.Target> target = ProjectionDraftEditTargeting.select(
                operation,
                () -> view.geometryCells().stream().map(ProjectionPreviewSnapshot.Cell::pos),
                view.draftRemovedCells()::stream,
                rayStart,
                rayEnd);
        // Cancelling happens even when no target was found, so for example an empty main hand
        // aimed at empty air still never reaches vanilla use in draft edit mode.
        event.setSwingHand(false);
        event.setCanceled(true);
        // The payload pairs the target's position and face with the preview generation, the draft
        // id and the draft revision the client last knew.
        target.ifPresent(selected -> ClientPacketDistributor.sendToServer(new ProjectionDraftEditPayload(
                ProjectionPreviewClientState.currentGeneration(),
                identity.draftId(),
                ProjectionPreviewClientState.draftRevision(),
                selected.operation(),
                selected.hit().pos(),
                selected.hit().face(),
                event.getHand())));
    }

    /**
     * Applies the same gates as draft editing by use, namely no screen, a player, a draft-editable
     * snapshot in this dimension and area projector ownership, before sending.
     */
    private static void sendHistoryEdit(ProjectionDraftEditService.Operation operation) {
        Minecraft minecraft = Minecraft.getInstance();
        ProjectionPreviewSnapshot snapshot = previewInCurrentDimension();
        if (minecraft.screen != null || minecraft.player == null
                || snapshot == null
                || !snapshot.supports(ProjectionPreviewSnapshot.Capability.DRAFT_EDIT)
                || ProjectionPreviewClientState.currentOwner().orElse(null) != ProjectionPreviewUpdate.Owner.AREA_PROJECTOR) {
            return;
        }
        // Sent with BlockPos.ZERO, Direction.UP and the main hand as fixed values alongside the
        // history operation.
        snapshot.draftReviewIdentity().ifPresent(identity -> ClientPacketDistributor.sendToServer(new ProjectionDraftEditPayload(
                ProjectionPreviewClientState.currentGeneration(),
                identity.draftId(),
                ProjectionPreviewClientState.draftRevision(),
                operation,
                BlockPos.ZERO,
                Direction.UP,
                InteractionHand.MAIN_HAND)));
    }

    private static void openDetailsScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // The details screen opens only when no other screen is showing and a preview exists for
        // the current dimension.
        if (minecraft.screen != null || previewInCurrentDimension() == null) {
            return;
        }
        minecraft.setScreen(new ProjectionPreviewDetailsScreen());
    }

    private static void openLibraryScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null || minecraft.player == null) {
            return;
        }
        // The cached library state is cleared before page 1 of the ACTIVE view is requested with
        // both text fields empty; no screen is opened here, only the request is sent.
        ProjectionBlueprintLibraryClientState.clear();
        ClientPacketDistributor.sendToServer(new ProjectionBlueprintLibraryRequestPayload(
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                "",
                1,
                ""));
    }

    private static void sendTransformAction(ProjectionPreviewActionPayload.Action action) {
        // Transform keys do nothing unless a projection blueprint is in either hand.
        if (!holdingProjectionBlueprint()) {
            return;
        }
        ClientPacketDistributor.sendToServer(new ProjectionPreviewActionPayload(action));
    }

    /**
     * With no positioned main-hand blueprint, the selection is reconciled as unpositioned or not
     * selected and the tracker is reset. Otherwise it is reconciled as positioned, and a refresh
     * is sent only when the key differs. Example: picking up a positioned blueprint changes the
     * key from empty to its dimension and data, so one request goes out; the next tick matches and
     * sends nothing; a change to the stack's custom data sends again.
     */
    private static void syncHeldMainHandBlueprintPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        String key = heldMainHandBlueprintPreviewKey(minecraft);
        if (key.isBlank()) {
            ProjectionPreviewClientState.reconcileHeldBlueprintSelection(heldMainHandBlueprintSelection(minecraft));
            clearHeldBlueprintPreviewTracker();
            return;
        }
        ProjectionPreviewClientState.reconcileHeldBlueprintSelection(
                ProjectionPreviewClientState.HeldBlueprintSelection.POSITIONED);
        if (!key.equals(heldBlueprintPreviewKey)) {
            heldBlueprintPreviewKey = key;
            ClientPacketDistributor.sendToServer(new ProjectionPreviewActionPayload(
                    ProjectionPreviewActionPayload.Action.REFRESH_HELD_BLUEPRINT_PREVIEW));
        }
    }

    /**
     * Only consulted when the preview key is blank, so a main-hand blueprint reaching this point
     * has no pending placement.
     */
    private static ProjectionPreviewClientState.HeldBlueprintSelection heldMainHandBlueprintSelection(Minecraft minecraft) {
        if (minecraft.player != null
                && minecraft.player.getMainHandItem().getItem() instanceof ProjectionBlueprintItem) {
            return ProjectionPreviewClientState.HeldBlueprintSelection.UNPOSITIONED;
        }
        return ProjectionPreviewClientState.HeldBlueprintSelection.NOT_SELECTED;
    }

    /**
     * Empty when there is no player or level, or when the main hand is not a blueprint with a
     * pending placement. Otherwise it joins the dimension identifier and the custom data tag text
     * with a bar, so a change to either produces a new key.
     */
    private static String heldMainHandBlueprintPreviewKey(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            return "";
        }
        ItemStack stack = minecraft.player.getMainHandItem();
        if (!(stack.getItem() instanceof ProjectionBlueprintItem) || !ProjectionBlueprintItem.hasPendingPlacement(stack)) {
            return "";
        }
        String dimension = minecraft.level.dimension().identifier().toString();
        String data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().toString();
        return dimension + "|" + data;
    }

    private static void clearHeldBlueprintPreviewTracker() {
        heldBlueprintPreviewKey = "";
    }

    private static boolean holdingProjectionBlueprint() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return false;
        }
        return minecraft.player.getMainHandItem().getItem() instanceof ProjectionBlueprintItem
                || minecraft.player.getOffhandItem().getItem() instanceof ProjectionBlueprintItem;
    }

    private static ProjectionPreviewSnapshot previewInCurrentDimension() {
        ProjectionPreviewSnapshot snapshot = ProjectionPreviewClientState.current().orElse(null);
        ClientLevel level = Minecraft.getInstance().level;
        // The snapshot's dimension is compared as a string against the current level's dimension
        // identifier, and a mismatch returns null just like a missing snapshot.
        if (snapshot == null || level == null || !snapshot.dimension().equals(level.dimension().identifier().toString())) {
            return null;
        }
        return snapshot;
    }
}
