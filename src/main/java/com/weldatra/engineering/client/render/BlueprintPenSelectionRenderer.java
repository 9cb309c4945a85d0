/*
 * Each frame, the extract handler reads the selection stored on the held cuboid-selection item,
 * works out a cursor block and the selected volume, and stores them as an immutable
 * SelectionRenderState under RENDER_STATE, or stores null. The submit handler later reads that
 * entry and draws camera-relative box frames for the volume, the cursor and each placed corner.
 * The extract step must run before submit in the same frame, because submit reads only what
 * extract left there. Every early return in extract writes null, so submit draws nothing in those
 * cases.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.item.CuboidSelectionItem;
import com.weldatra.engineering.projection.BlueprintPenSelection;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jspecify.annotations.Nullable;

public final class BlueprintPenSelectionRenderer {
    /**
     * Key under which the extracted selection passes from the extract event to the submit event.
     */
    private static final ContextKey<SelectionRenderState> RENDER_STATE =
        new ContextKey<>(Identifier.fromNamespaceAndPath("etg_engineering", "blueprint_pen_selection"));
    /**
     * Frame colors for the cursor, the first corner, the second corner and the whole volume, in
     * that order.
     */
    private static final int CURSOR_COLOR = ARGB.colorFromFloat(0.95F, 0.25F, 0.95F, 1.0F);
    private static final int FIRST_COLOR = ARGB.colorFromFloat(0.98F, 0.20F, 1.0F, 0.30F);
    private static final int SECOND_COLOR = ARGB.colorFromFloat(0.98F, 1.0F, 0.35F, 0.20F);
    private static final int VOLUME_COLOR = ARGB.colorFromFloat(0.98F, 0.25F, 0.90F, 1.0F);

    private BlueprintPenSelectionRenderer() {
    }

    public static void onExtractLevelRenderState(ExtractLevelRenderStateEvent event) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            // The entry is written as null rather than left alone, so the submit handler sees no
            // state and draws nothing.
            event.getRenderState().setRenderData(RENDER_STATE, null);
            return;
        }
        ItemStack stack = client.player.getMainHandItem();
        // Only a main-hand CuboidSelectionItem with selection enabled produces state; any other
        // held item clears it.
        if (!(stack.getItem() instanceof CuboidSelectionItem penItem) || !penItem.selectionEnabled(stack)) {
            event.getRenderState().setRenderData(RENDER_STATE, null);
            return;
        }
        BlueprintPenSelection selection = penItem.readSelection(stack);
        String currentDimension = event.getLevel().dimension().identifier().toString();
        // The dimension check applies only once a first corner exists; with no corners, the bare
        // cursor is drawn in any dimension.
        if (selection.first().isPresent() && !currentDimension.equals(selection.dimension())) {
            event.getRenderState().setRenderData(RENDER_STATE, null);
            return;
        }
        BlockPos cursor = cursor(client, selection);
        BlockPos first = selection.first().orElse(null);
        BlockPos second = selection.second().orElse(null);
        // With no first corner there is no volume, even if a second corner is set. Otherwise the
        // volume runs to the second corner, or follows the cursor until one is set. For example,
        // first (0,0,0) and cursor (3,1,2) give a volume between those two blocks.
        ProjectionVolume volume = first == null ? null : ProjectionVolume.between(first, second == null ? cursor : second);
        event.getRenderState().setRenderData(
            RENDER_STATE,
            new SelectionRenderState(cursor, first, second, volume));
    }

    public static void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
        SelectionRenderState state = event.getLevelRenderState().getRenderData(RENDER_STATE);
        if (state == null) {
            return;
        }
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        // The volume frame is submitted first, then the cursor frame, then the corner frames.
        if (state.volume() != null) {
            submitVolumeFrame(poseStack, collector, camera, state.volume());
        }
        // The cursor frame is drawn only while the second corner is unset; once both corners are
        // placed, the cursor is hidden.
        if (state.second() == null) {
            submitBlockFrame(poseStack, collector, camera, state.cursor(), CURSOR_COLOR, 2.0F);
        }
        if (state.first() != null) {
            submitBlockFrame(poseStack, collector, camera, state.first(), FIRST_COLOR, 4.0F);
        }
        if (state.second() != null) {
            submitBlockFrame(poseStack, collector, camera, state.second(), SECOND_COLOR, 4.0F);
        }
    }

    private static BlockPos cursor(Minecraft client, BlueprintPenSelection selection) {
        // A real block hit wins. The copy is made immutable so the stored cursor cannot change
        // with the hit result.
        if (client.hitResult instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK) {
            return blockHit.getBlockPos().immutable();
        }
        // With no block hit, the cursor comes from the player's eye position and view vector at
        // the selection's cursor distance. client.player is non-null here because extract returns
        // early when it is null.
        return BlueprintPenSelection.airCursor(
            client.player.getEyePosition(),
            client.player.getViewVector(1.0F),
            selection.cursorDistance());
    }

    private static void submitVolumeFrame(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        Vec3 camera,
        ProjectionVolume volume
    ) {
        // The translation takes the volume's min corner into camera-relative space. Push/pop keeps
        // that translation from leaking into later frames.
        poseStack.pushPose();
        poseStack.translate(
            volume.min().getX() - camera.x(),
            volume.min().getY() - camera.y(),
            volume.min().getZ() - camera.z());
        ProjectionGhostRenderer.submitBoxFrame(
            poseStack, collector, volume.xSize(), volume.ySize(), volume.zSize(), VOLUME_COLOR, 3.0F);
        poseStack.popPose();
    }

    private static void submitBlockFrame(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        Vec3 camera,
        BlockPos pos,
        int color,
        float width
    ) {
        poseStack.pushPose();
        // Draws a 1×1×1 frame at the block's corner, relative to the camera.
        poseStack.translate(pos.getX() - camera.x(), pos.getY() - camera.y(), pos.getZ() - camera.z());
        ProjectionGhostRenderer.submitBoxFrame(poseStack, collector, 1.0F, 1.0F, 1.0F, color, width);
        poseStack.popPose();
    }

    private record SelectionRenderState(
        BlockPos cursor,
        @Nullable BlockPos first,
        @Nullable BlockPos second,
        @Nullable ProjectionVolume volume
    ) {
        /**
         * The positions are copied as immutable so later changes to a mutable position passed in
         * cannot alter the stored state. cursor must be non-null, because immutable() is called on
         * it unconditionally.
         */
        private SelectionRenderState {
            cursor = cursor.immutable();
            first = first == null ? null : first.immutable();
            second = second == null ? null : second.immutable();
        }
    }
}
