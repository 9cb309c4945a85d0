/*
 * Builds and submits a client-side ghost preview of a projection. Each frame,
 * onExtractLevelRenderState turns the current preview view into an immutable PreviewRenderState
 * and stores it in the level render state; onSubmitCustomGeometry reads it back and submits volume
 * frames, batched textured quads, per-cell model ghosts and a focus outline, all translated
 * relative to the camera. Small previews take a detailed path that resolves every visible cell
 * each frame. Larger or truncated ones take a lightweight path: a BatchBuildJob turns the streamed
 * base geometry into textured batches over several frames under a work and time budget, and a
 * PatchBuildJob rebuilds only the positions touched by the draft overlay. The three static fields
 * carry these jobs and the last base cache from one frame to the next, and extraction must run
 * before submission for anything to be drawn.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.client.ProjectionPreviewClientView;
import com.weldatra.engineering.client.ProjectionPreviewStreamIdentity;
import com.weldatra.engineering.projection.IncrementalPreviewPatchWork;
import com.weldatra.engineering.projection.IncrementalPreviewRenderWork;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jspecify.annotations.Nullable;

public final class ProjectionPreviewRenderer {

    /**
     * Key under which extraction stores the frame's PreviewRenderState and submission reads it
     * back; a null value under this key means submission draws nothing.
     */
    private static final ContextKey<PreviewRenderState> RENDER_STATE = new ContextKey<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_preview")
    );
    private static final BlockDisplayContext BLOCK_DISPLAY_CONTEXT = BlockDisplayContext.create();
    /**
     * Passed as the light value for every detailed model and textured batch, so the ghost does not
     * take its brightness from the world light at its position.
     */
    private static final int FULL_BRIGHT_LIGHT = 0x0f000f0;
    /**
     * Upper bound on CellRenderState entries the detailed path builds in one frame; it is counted
     * after the Y and status filters, so skipped cells do not use it up.
     */
    private static final int MAX_RENDER_CELLS = 4096;
    /**
     * Together with the next limit and a non-truncated snapshot, this picks the detailed path;
     * exceeding either one sends the preview to the lightweight path.
     */
    private static final int DETAILED_RENDER_TASK_LIMIT = 2048;
    private static final int DETAILED_RENDER_CELL_LIMIT = 1536;
    /**
     * Caps the number of frame boxes (not cells) the base job collects; the check runs before each
     * cell, so a shape made of several boxes can push the list a few entries past it.
     */
    private static final int LIGHTWEIGHT_FRAME_BOX_LIMIT = 64;
    /**
     * Base job budget in cells per frame; the loop also stops at the shared time deadline,
     * whichever comes first.
     */
    private static final int LIGHTWEIGHT_PREPARATION_WORK_PER_FRAME = 128;
    /**
     * Patch job budget in draft positions per frame, under the same time deadline as the base job.
     */
    private static final int DRAFT_PATCH_PREPARATION_WORK_PER_FRAME = 64;
    /**
     * 1.5 ms of wall time per frame for each job's preparation loop, measured with
     * System.nanoTime.
     */
    private static final long LIGHTWEIGHT_PREPARATION_NANOS_PER_FRAME = 1_500_000L;
    /**
     * Segment size handed to each per-layer IncrementalRenderSegments in the quad accumulator.
     */
    private static final int TEXTURED_QUADS_PER_SEGMENT = 512;
    private static final float READY_LINE_WIDTH = 2.0F;
    private static final float PROBLEM_LINE_WIDTH = 3.0F;
    private static final float ANCHOR_LINE_WIDTH = 4.0F;
    private static final float OMITTED_VOLUME_LINE_WIDTH = 2.5F;
    private static final float VOLUME_FRAME_LINE_WIDTH = 4.5F;
    private static final float FOCUS_LINE_WIDTH = 4.0F;
    /**
     * ARGB.colorFromFloat takes alpha first, then red, green and blue, so this outline is drawn at
     * alpha 0.32.
     */
    private static final int OMITTED_VOLUME_COLOR = ARGB.colorFromFloat(0.32F, 1.0F, 0.7F, 0.16F);
    private static final int VOLUME_FRAME_COLOR = ARGB.colorFromFloat(0.98F, 0.22F, 0.95F, 1.0F);
    private static final int FOCUS_COLOR = ARGB.colorFromFloat(0.95F, 1.0F, 0.82F, 0.18F);
    private static final int DRAFT_REMOVED_COLOR = ARGB.colorFromFloat(0.92F, 1.0F, 0.24F, 0.18F);
    private static final int SCAN_ANCHOR_COLOR = ARGB.colorFromFloat(0.95F, 0.2F, 0.95F, 1.0F);
    private static final int ANCHOR_CANDIDATE_COLOR = ARGB.colorFromFloat(0.92F, 1.0F, 0.78F, 0.2F);
    private static final int MACHINE_CANDIDATE_COLOR = ARGB.colorFromFloat(0.88F, 0.25F, 0.82F, 1.0F);
    private static final int SELECTED_ANCHOR_CANDIDATE_COLOR = ARGB.colorFromFloat(0.98F, 0.2F, 1.0F, 0.72F);

    /**
     * Last published base geometry. It outlives its build job and is reused while stream,
     * revision, level and filter still match.
     */
    @Nullable private static BatchRenderCache batchRenderCache;
    /**
     * Base build in progress; null once it has completed or when no lightweight preview is active.
     */
    @Nullable private static BatchBuildJob batchBuildJob;
    /**
     * Draft-overlay build; unlike the base job it is never dropped on completion, only replaced on
     * a mismatch or cleared with the others.
     */
    @Nullable private static PatchBuildJob patchBuildJob;

    private ProjectionPreviewRenderer() {
    }

    /**
     * Extraction entry point: decides whether and how to draw, advances the lightweight jobs by
     * one frame's budget when needed, and stores the resulting state together with the focus
     * outline.
     */
    public static void onExtractLevelRenderState(ExtractLevelRenderStateEvent event) {
        ProjectionPreviewClientView view = ProjectionPreviewClientState.currentView().orElse(null);
        ProjectionPreviewSnapshot snapshot = view == null ? null : view.summary();
        BlockPos focusPos = ProjectionPreviewClientState.selectedFocusPos().orElse(null);
        // When nothing can be drawn the render data is cleared, but the jobs and cache are only
        // discarded if there is no snapshot at all, so a dimension mismatch or an empty preview
        // keeps partly built base geometry for later.
        if (!canRender(view, event.getLevel(), focusPos)) {
            event.getRenderState().setRenderData(RENDER_STATE, null);
            if (snapshot == null) {
                batchRenderCache = null;
                batchBuildJob = null;
                patchBuildJob = null;
            }
            return;
        }

        // The decision counts view.streamedGeometryCells(), while the detailed build below walks
        // view.geometryCells().
        boolean detailed = shouldRenderDetailed(snapshot, view.streamedGeometryCells());
        // Switching to detailed mode drops all lightweight state, so returning to lightweight mode
        // starts both jobs from an empty prefix.
        if (detailed) {
            batchRenderCache = null;
            batchBuildJob = null;
            patchBuildJob = null;
        }
        PreviewRenderState renderState = detailed
                ? detailedRenderState(snapshot, view.geometryCells(), event.getLevel())
                : lightweightRenderState(snapshot, view, event.getLevel());
        // The focus shape is read from the live level every frame rather than cached.
        FocusRenderState focus = focusPos == null
                ? null
                : new FocusRenderState(
                        focusPos,
                        focusShape(event.getLevel(), focusPos)
                );
        // Both builders return a state with a null focus; withFocus copies it with the focus
        // filled in.
        event.getRenderState().setRenderData(RENDER_STATE, renderState.withFocus(focus));
    }

    /**
     * Submission entry point: reads the state stored during extraction and submits it in a fixed
     * order, with volume frame first, then base and patch batches, per-cell ghosts, the truncation
     * outline and finally the focus.
     */
    public static void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
        PreviewRenderState state = event.getLevelRenderState().getRenderData(RENDER_STATE);
        if (state == null) {
            return;
        }

        Vec3 cameraPos = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector submitNodeCollector = event.getSubmitNodeCollector();
        // && binds tighter than ||, so the frame is drawn when detailed or when there are neither
        // cells nor fill faces; lightweight states built here carry neither, so the frame is drawn
        // on both paths.
        if (state.detailed() || state.cells().isEmpty() && state.fillFaces().isEmpty()) {
            submitVolumeFrame(
                    poseStack,
                    submitNodeCollector,
                    cameraPos,
                    state.volume(),
                    VOLUME_FRAME_COLOR,
                    VOLUME_FRAME_LINE_WIDTH
            );
        }

        // Base batches are positioned relative to the volume minimum; their hidden set also
        // contains every position the patch job has prepared, so rebuilt positions are listed as
        // hidden for the base.
        submitBatchedGeometry(
                poseStack,
                submitNodeCollector,
                cameraPos,
                state.baseGeometryOrigin(),
                state.texturedBatches(),
                state.fillFaces(),
                state.surfaceLines(),
                state.frameBoxes(),
                state.hiddenCells()
        );
        // Patch batches carry no fill faces or surface lines; their hidden set is only the view's
        // hidden geometry cells.
        submitBatchedGeometry(
                poseStack,
                submitNodeCollector,
                cameraPos,
                state.patchGeometryOrigin(),
                state.patchTexturedBatches(),
                List.of(),
                List.of(),
                state.patchFrameBoxes(),
                state.patchHiddenCells()
        );

        // Only the detailed path fills cells; each one is translated to its block position minus
        // the camera and popped afterwards so the translations do not accumulate.
        for (CellRenderState cell : state.cells()) {
            poseStack.pushPose();
            poseStack.translate(
                    cell.pos().getX() - cameraPos.x(),
                    cell.pos().getY() - cameraPos.y(),
                    cell.pos().getZ() - cameraPos.z()
            );
            // Detailed cells are built with both lightweight flags false, so the detailed flag
            // alone is what draws their fill and frame.
            if (state.detailed() || cell.fillInLightweightMode()) {
                ProjectionGhostRenderer.submitShapeFill(poseStack, submitNodeCollector, cell.shape(), cell.fillColor());
            }
            ProjectionGhostRenderer.submitProjectedBlock(
                    cell.modelState(),
                    poseStack,
                    submitNodeCollector,
                    FULL_BRIGHT_LIGHT,
                    OverlayTexture.NO_OVERLAY,
                    0
            );
            if (state.detailed() || cell.frameInLightweightMode()) {
                ProjectionGhostRenderer.submitShapeFrame(
                        poseStack,
                        submitNodeCollector,
                        cell.shape(),
                        cell.frameColor(),
                        cell.lineWidth()
                );
            }
            poseStack.popPose();
        }
        // A truncated snapshot gets a second, fainter outline over the whole volume on top of
        // whatever geometry was drawn.
        if (state.truncated()) {
            submitVolumeFrame(
                    poseStack,
                    submitNodeCollector,
                    cameraPos,
                    state.volume(),
                    OMITTED_VOLUME_COLOR,
                    OMITTED_VOLUME_LINE_WIDTH
            );
        }
        if (state.focus() != null) {
            submitFocusShape(poseStack, submitNodeCollector, cameraPos, state.focus());
        }
    }

    /**
     * Requires a snapshot the client state allows to render, in the same dimension as the level,
     * and at least one of: geometry cells, a focus, truncation or a positive task count.
     */
    private static boolean canRender(@Nullable ProjectionPreviewClientView view, ClientLevel level, @Nullable BlockPos focusPos) {
        ProjectionPreviewSnapshot snapshot = view == null ? null : view.summary();
        if (snapshot == null || !ProjectionPreviewClientState.shouldRender(snapshot)) {
            return false;
        }
        // Dimensions are compared as strings, the snapshot's value against the level's dimension
        // identifier converted with toString.
        if (!snapshot.dimension().equals(level.dimension().identifier().toString())) {
            return false;
        }
        return !view.geometryCells().isEmpty()
                || focusPos != null
                || snapshot.truncated()
                || snapshot.totalTasks() > 0;
    }

    /**
     * Example: 1000 tasks and 1000 streamed cells, not truncated, go detailed; 2000 tasks with
     * 1600 cells go lightweight because 1600 exceeds 1536; any truncated snapshot goes
     * lightweight.
     */
    private static boolean shouldRenderDetailed(
            ProjectionPreviewSnapshot snapshot,
            List<ProjectionPreviewSnapshot.Cell> geometryCells
    ) {
        return !snapshot.truncated()
                && snapshot.totalTasks() <= DETAILED_RENDER_TASK_LIMIT
                && geometryCells.size() <= DETAILED_RENDER_CELL_LIMIT;
    }

    /**
     * Rebuilds every visible cell from scratch each frame: shape, model state, colours and line
     * width, with no state kept between frames.
     */
    private static PreviewRenderState detailedRenderState(
            ProjectionPreviewSnapshot snapshot,
            List<ProjectionPreviewSnapshot.Cell> geometryCells,
            ClientLevel level
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        List<CellRenderState> cells = new ArrayList<>(Math.min(geometryCells.size(), MAX_RENDER_CELLS));
        // Keyed by identity, which works because each BlockState is a single shared instance; a
        // model is resolved once per distinct state in this frame.
        Map<BlockState, BlockModelRenderState> modelStates = new IdentityHashMap<>();
        for (ProjectionPreviewSnapshot.Cell cell : geometryCells) {
            // The cap applies to cells kept, so cells skipped by the filters below do not count
            // toward it.
            if (cells.size() >= MAX_RENDER_CELLS) {
                break;
            }
            // Filtering here goes through ProjectionPreviewClientState directly, while the
            // lightweight path uses a PreviewFilter captured when its job starts.
            if (!ProjectionPreviewClientState.shouldRenderY(cell.pos().getY())
                    || !ProjectionPreviewClientState.shouldRenderStatus(cell.status())) {
                continue;
            }
            BlockState blockState = cell.state();
            VoxelShape shape = visibleShape(level, cell.pos(), blockState);
            BlockModelRenderState modelState = modelStateFor(minecraft, modelStates, blockState);
            cells.add(new CellRenderState(
                    cell.pos(),
                    modelState,
                    shape,
                    fillColorFor(cell),
                    colorFor(cell),
                    lineWidthFor(cell),
                    false,
                    false
            ));
        }
        // Both origins are the volume minimum; all batched lists are empty, so only the per-cell
        // list carries geometry on this path.
        return new PreviewRenderState(
                snapshot.volume(),
                snapshot.volume().min(),
                snapshot.volume().min(),
                snapshot.truncated(),
                true,
                List.copyOf(cells),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                Set.of(),
                List.of(),
                List.of(),
                Set.of(),
                null
        );
    }

    /**
     * Keeps the base job and cache in step with the view, advances both jobs by one frame's budget
     * and assembles the state from whatever has been prepared so far.
     */
    private static PreviewRenderState lightweightRenderState(
            ProjectionPreviewSnapshot snapshot,
            ProjectionPreviewClientView view,
            ClientLevel level
    ) {
        ProjectionPreviewStreamIdentity streamIdentity = view.streamIdentity();
        PreviewFilter filter = PreviewFilter.current();
        BatchBuildJob job = batchBuildJob;
        BatchRenderCache cache = batchRenderCache;
        // With no matching job, a cache that still matches the stream, revision, level and filter
        // is reused as is; otherwise the cache is dropped and a new job starts for the current
        // view.
        if (job == null || !job.matches(streamIdentity, level, filter)) {
            if (cache != null && cache.matches(streamIdentity, view.baseGeometryRevision(), level, filter)) {
                job = null;
            } else {
                batchRenderCache = null;
                cache = null;
                job = new BatchBuildJob(streamIdentity, snapshot, level, filter);
                batchBuildJob = job;
            }
        }
        // A running job is fed the current streamed prefix before advancing; the revision and
        // completion flag travel with it.
        if (job != null) {
            // False means the streamed list no longer extends what the job already accepted, so
            // the job is replaced and the new one must accept the same list.
            if (!job.updateGeometry(
                    view.streamedGeometryCells(),
                    view.baseGeometryRevision(),
                    view.geometryComplete()
            )) {
                batchRenderCache = null;
                job = new BatchBuildJob(streamIdentity, snapshot, level, filter);
                batchBuildJob = job;
                if (!job.updateGeometry(
                        view.streamedGeometryCells(),
                        view.baseGeometryRevision(),
                        view.geometryComplete()
                )) {
                    // A new job starts from an empty prefix, so a refusal at this point breaks the
                    // expected contract and is raised instead of retried.
                    throw new IllegalStateException("Projection preview geometry did not begin with an empty prefix");
                }
            }
            job.advanceFrame();
            cache = job.currentCache();
            // The cache is republished every frame, even while incomplete, so base geometry
            // appears progressively as the job works through the stream.
            batchRenderCache = cache;

            // Once the stream is complete and all cells are built, the job is dropped; its cache
            // stays and is matched against the view's revision on later frames.
            if (job.complete()) {
                batchBuildJob = null;
            }
        }
        if (cache == null) {
            throw new IllegalStateException("Projection preview base render cache is unavailable");
        }
        // The patch job is replaced only when stream, level or filter change; a new overlay
        // revision is handled inside updateGeometry.
        PatchBuildJob patchJob = patchBuildJob;
        if (patchJob == null || !patchJob.matches(streamIdentity, level, filter)) {
            patchJob = new PatchBuildJob(streamIdentity, snapshot, level, filter);
            patchBuildJob = patchJob;
        }
        if (!patchJob.updateGeometry(view)) {
            patchJob = new PatchBuildJob(streamIdentity, snapshot, level, filter);
            patchBuildJob = patchJob;
            if (!patchJob.updateGeometry(view)) {
                throw new IllegalStateException("Projection preview patch work exceeded its bounded queue");
            }
        }
        patchJob.advanceFrame();
        // The base hidden set is the union of the view's hidden cells and every position the patch
        // job has prepared; the patch hidden set is the view's hidden cells alone.
        return lightweightRenderState(
                snapshot,
                cache,
                patchJob.currentCache(),
                unionView(view.hiddenGeometryCells(), patchJob.preparedAffectedPositions()),
                view.hiddenGeometryCells()
        );
    }

    /**
     * Combines the base cache and patch cache into one lightweight state; detailed is false and
     * the focus is added later by the caller.
     */
    private static PreviewRenderState lightweightRenderState(
            ProjectionPreviewSnapshot snapshot,
            BatchRenderCache cache,
            PatchRenderCache patchCache,
            Set<BlockPos> baseHiddenCells,
            Set<BlockPos> patchHiddenCells
    ) {
        return new PreviewRenderState(
                snapshot.volume(),
                cache.origin(),
                patchCache.origin(),
                snapshot.truncated(),
                false,
                cache.modelCells(),
                cache.texturedBatches(),
                cache.fillFaces(),
                cache.surfaceLines(),
                cache.frameBoxes(),
                baseHiddenCells,
                patchCache.texturedBatches(),
                patchCache.frameBoxes(),
                patchHiddenCells,
                null
        );
    }

    /**
     * An empty shape is replaced by a full block, so cells with no outline still get a visible
     * frame or fill of one block.
     */
    private static VoxelShape visibleShape(ClientLevel level, BlockPos pos, BlockState state) {
        VoxelShape shape = state.getShape(level, pos);
        return shape.isEmpty() ? Shapes.block() : shape;
    }

    /**
     * Collects the faces the snapshot marks as exposed; quads on the other faces are skipped when
     * building textured geometry.
     */
    private static EnumSet<Direction> exposedDirections(ProjectionPreviewSnapshot.Cell cell) {
        EnumSet<Direction> exposed = EnumSet.noneOf(Direction.class);
        for (Direction direction : Direction.values()) {
            if (cell.faceExposed(direction)) {
                exposed.add(direction);
            }
        }
        return exposed;
    }

    /**
     * Adds the model's quads for a block to the accumulator with coordinates relative to the
     * origin, and reports whether any quad was added.
     */
    private static boolean addTexturedQuads(
            TexturedQuadAccumulator texturedQuads,
            Minecraft minecraft,
            BlockPos origin,
            BlockPos pos,
            BlockState state,
            EnumSet<Direction> exposedDirections
    ) {
        // Parts are collected into a new list for each block.
        BlockStateModel model = minecraft.getModelManager().getBlockStateModelSet().get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // Seeding from state.getSeed(pos) makes the choice among model variants repeatable for a
        // given position.
        model.collectParts(RandomSource.create(state.getSeed(pos)), parts);
        // Offsets are kept relative to the origin, so the float values stay small even far from
        // the world origin, and the batch is translated by origin minus camera at submission.
        float x = pos.getX() - origin.getX();
        float y = pos.getY() - origin.getY();
        float z = pos.getZ() - origin.getZ();
        int added = 0;
        for (BlockStateModelPart part : parts) {
            // Face-culled quads are added only for exposed directions.
            for (Direction direction : exposedDirections) {
                added += addTexturedQuads(
                        texturedQuads,
                        minecraft,
                        pos,
                        state,
                        x,
                        y,
                        z,
                        part.getQuads(direction)
                );
            }
            // Quads with no cull face, from getQuads(null), are added for every part regardless of
            // exposure.
            added += addTexturedQuads(
                    texturedQuads,
                    minecraft,
                    pos,
                    state,
                    x,
                    y,
                    z,
                    part.getQuads(null)
            );
        }
        return added > 0;
    }

    /**
     * Wraps each quad with its block position, offset and tint, files it under its material's
     * chunk layer, and returns how many were added.
     */
    private static int addTexturedQuads(
            TexturedQuadAccumulator texturedQuads,
            Minecraft minecraft,
            BlockPos pos,
            BlockState state,
            float x,
            float y,
            float z,
            List<BakedQuad> quads
    ) {
        int added = 0;
        for (BakedQuad quad : quads) {
            texturedQuads.add(
                    quad.materialInfo().layer(),
                    new ProjectionGhostRenderer.TexturedQuad(
                            pos,
                            x,
                            y,
                            z,
                            quad,
                            tintColorFor(minecraft, state, quad)
                    )
            );
            added++;
        }
        return added;
    }

    /**
     * Returns -1 both for an untinted quad (tint index -1) and when the block colours have no tint
     * source for that index; otherwise the colour comes from the tint source for this state.
     */
    private static int tintColorFor(Minecraft minecraft, BlockState state, BakedQuad quad) {
        int tintIndex = quad.materialInfo().tintIndex();
        if (tintIndex == -1) {
            return -1;
        }
        BlockTintSource tint = minecraft.getBlockColors().getTintSource(state, tintIndex);
        return tint == null ? -1 : tint.color(state);
    }

    /**
     * The switch lists every layer with no default, so a new ChunkSectionLayer constant would fail
     * to compile here until it is mapped.
     */
    private static RenderType renderTypeFor(ChunkSectionLayer layer) {
        return switch (layer) {
            case SOLID -> RenderTypes.solidMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
        };
    }

    /**
     * Adds one FrameBox per axis-aligned box of the shape, shifted by the block offset from the
     * origin; a shape made of three boxes adds three entries.
     */
    private static void addFrameBoxes(
            List<ProjectionGhostRenderer.FrameBox> boxes,
            BlockPos origin,
            BlockPos pos,
            VoxelShape shape,
            int color,
            float lineWidth
    ) {
        float x = pos.getX() - origin.getX();
        float y = pos.getY() - origin.getY();
        float z = pos.getZ() - origin.getZ();
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> boxes.add(
                new ProjectionGhostRenderer.FrameBox(
                        pos,
                        x + (float) minX,
                        y + (float) minY,
                        z + (float) minZ,
                        x + (float) maxX,
                        y + (float) maxY,
                        z + (float) maxZ,
                        color,
                        lineWidth
                )
        ));
    }


    /**
     * Air and non-model render shapes get a fresh empty BlockModelRenderState that is not cached;
     * model states are resolved once per distinct BlockState through the shared map.
     */
    private static BlockModelRenderState modelStateFor(
            Minecraft minecraft,
            Map<BlockState, BlockModelRenderState> modelStates,
            BlockState blockState
    ) {
        if (blockState.isAir() || blockState.getRenderShape() != RenderShape.MODEL) {
            return new BlockModelRenderState();
        }
        return modelStates.computeIfAbsent(blockState, state -> {
            BlockModelRenderState modelState = new BlockModelRenderState();
            minecraft.getBlockModelResolver().update(modelState, state, BLOCK_DISPLAY_CONTEXT);
            return modelState;
        });
    }

    /**
     * Falls back to a full block when the focus chunk is not loaded or the block's shape is empty,
     * so the focus outline is always drawn.
     */
    private static VoxelShape focusShape(ClientLevel level, BlockPos focusPos) {
        if (!level.isLoaded(focusPos)) {
            return Shapes.block();
        }
        VoxelShape shape = level.getBlockState(focusPos).getShape(level, focusPos);
        return shape.isEmpty() ? Shapes.block() : shape;
    }

    /**
     * Draws one box of the volume's size with its corner at the volume minimum, relative to the
     * camera.
     */
    private static void submitVolumeFrame(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            Vec3 cameraPos,
            ProjectionVolume volume,
            int color,
            float lineWidth
    ) {
        BlockPos min = volume.min();
        poseStack.pushPose();
        poseStack.translate(
                min.getX() - cameraPos.x(),
                min.getY() - cameraPos.y(),
                min.getZ() - cameraPos.z()
        );
        ProjectionGhostRenderer.submitBoxFrame(
                poseStack,
                submitNodeCollector,
                volume.xSize(),
                volume.ySize(),
                volume.zSize(),
                color,
                lineWidth
        );
        poseStack.popPose();
    }

    /**
     * Translates once to the origin and submits the four kinds of batched geometry; nothing is
     * pushed when all four lists are empty.
     */
    private static void submitBatchedGeometry(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            Vec3 cameraPos,
            BlockPos origin,
            List<ProjectionGhostRenderer.TexturedBatch> texturedBatches,
            List<ProjectionGhostRenderer.FillFace> fillFaces,
            List<ProjectionGhostRenderer.LineSegment> surfaceLines,
            List<ProjectionGhostRenderer.FrameBox> frameBoxes,
            Set<BlockPos> hiddenCells
    ) {
        if (texturedBatches.isEmpty() && fillFaces.isEmpty() && surfaceLines.isEmpty() && frameBoxes.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(
                origin.getX() - cameraPos.x(),
                origin.getY() - cameraPos.y(),
                origin.getZ() - cameraPos.z()
        );
        // Textured quads and frame boxes receive the hidden set; face fills and line segments do
        // not.
        ProjectionGhostRenderer.submitTexturedQuads(poseStack, submitNodeCollector, texturedBatches, hiddenCells);
        ProjectionGhostRenderer.submitFaceFills(poseStack, submitNodeCollector, fillFaces);
        ProjectionGhostRenderer.submitLineSegments(poseStack, submitNodeCollector, surfaceLines);
        ProjectionGhostRenderer.submitBoxFrames(poseStack, submitNodeCollector, frameBoxes, hiddenCells);
        poseStack.popPose();
    }

    /**
     * Outlines the focus block's shape in the focus colour at its position relative to the camera.
     */
    private static void submitFocusShape(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            Vec3 cameraPos,
            FocusRenderState focus
    ) {
        poseStack.pushPose();
        poseStack.translate(
                focus.pos().getX() - cameraPos.x(),
                focus.pos().getY() - cameraPos.y(),
                focus.pos().getZ() - cameraPos.z()
        );
        ProjectionGhostRenderer.submitShapeFrame(
                poseStack,
                submitNodeCollector,
                focus.shape(),
                FOCUS_COLOR,
                FOCUS_LINE_WIDTH
        );
        poseStack.popPose();
    }

    /**
     * Package-visible status colour. The switch has no default, so a new verification status must
     * be given a colour here before it compiles.
     */
    static int colorFor(ProjectionVerificationStatus status) {
        return switch (status) {
            case PENDING -> ARGB.colorFromFloat(0.58F, 0.25F, 0.78F, 1.0F);
            case READY -> ARGB.colorFromFloat(0.78F, 0.28F, 0.95F, 1.0F);
            case WAITING_SUPPORT -> ARGB.colorFromFloat(0.9F, 1.0F, 0.82F, 0.2F);
            case WOULD_REPLACE -> ARGB.colorFromFloat(0.86F, 0.32F, 0.72F, 1.0F);
            case ALREADY_SATISFIED -> ARGB.colorFromFloat(0.42F, 0.45F, 0.78F, 0.48F);
            // All blocking-style statuses share one red, high-alpha colour.
            case OCCUPIED, PROTECTED_BLOCK_ENTITY, UNSUPPORTED_BLOCK_ENTITY, BLOCKED, FORBIDDEN, INVALID_TASK ->
                    ARGB.colorFromFloat(0.92F, 1.0F, 0.2F, 0.16F);
            case OUT_OF_RANGE, OUT_OF_WORLD, UNLOADED ->
                    ARGB.colorFromFloat(0.9F, 0.55F, 0.6F, 0.88F);
        };
    }

    /**
     * Anchor and candidate origins override the status colour; every other origin falls through to
     * the status colour.
     */
    private static int colorFor(ProjectionPreviewSnapshot.Cell cell) {
        return switch (cell.origin()) {
            case SCAN_ANCHOR -> SCAN_ANCHOR_COLOR;
            case ANCHOR_CANDIDATE -> ANCHOR_CANDIDATE_COLOR;
            case MACHINE_CANDIDATE -> MACHINE_CANDIDATE_COLOR;
            case SELECTED_ANCHOR_CANDIDATE -> SELECTED_ANCHOR_CANDIDATE_COLOR;
            default -> colorFor(cell.status());
        };
    }

    /**
     * Keeps the RGB of the frame colour and swaps in a low alpha. Example: a non-anchor cell whose
     * status is blocking takes the frame colour's RGB at alpha 0.18, a non-blocking one at 0.14,
     * an anchor at 0.22.
     */
    private static int fillColorFor(ProjectionPreviewSnapshot.Cell cell) {
        int frameColor = colorFor(cell);
        float fillAlpha = switch (cell.origin()) {
            case SCAN_ANCHOR, ANCHOR_CANDIDATE, MACHINE_CANDIDATE, SELECTED_ANCHOR_CANDIDATE -> 0.22F;
            default -> cell.status().blocking() ? 0.18F : 0.14F;
        };
        return ARGB.colorFromFloat(
                fillAlpha,
                ARGB.redFloat(frameColor),
                ARGB.greenFloat(frameColor),
                ARGB.blueFloat(frameColor)
        );
    }

    /**
     * Anchors get 4.0; other cells get 2.0 when their status is queueable and 3.0 when it is not.
     */
    private static float lineWidthFor(ProjectionPreviewSnapshot.Cell cell) {
        return switch (cell.origin()) {
            case SCAN_ANCHOR, ANCHOR_CANDIDATE, MACHINE_CANDIDATE, SELECTED_ANCHOR_CANDIDATE -> ANCHOR_LINE_WIDTH;
            default -> cell.status().queueable() ? READY_LINE_WIDTH : PROBLEM_LINE_WIDTH;
        };
    }

    /**
     * Decides which cells get frame boxes in lightweight mode: anchors and candidates, blocking
     * statuses, WAITING_SUPPORT and WOULD_REPLACE. Other cells get textured quads only.
     */
    private static boolean shouldFrameInLightweightMode(ProjectionPreviewSnapshot.Cell cell) {
        return cell.origin() == ProjectionTaskOrigin.SCAN_ANCHOR
                || cell.origin() == ProjectionTaskOrigin.ANCHOR_CANDIDATE
                || cell.origin() == ProjectionTaskOrigin.MACHINE_CANDIDATE
                || cell.origin() == ProjectionTaskOrigin.SELECTED_ANCHOR_CANDIDATE
                || cell.status().blocking()
                || cell.status() == ProjectionVerificationStatus.WAITING_SUPPORT
                || cell.status() == ProjectionVerificationStatus.WOULD_REPLACE;
    }

    /**
     * Immutable per-frame result handed from extraction to submission. Base fields come from the
     * BatchRenderCache, patch fields from the PatchRenderCache, and cells is filled only on the
     * detailed path.
     */
    private record PreviewRenderState(
            ProjectionVolume volume,
            BlockPos baseGeometryOrigin,
            BlockPos patchGeometryOrigin,
            boolean truncated,
            boolean detailed,
            List<CellRenderState> cells,
            List<ProjectionGhostRenderer.TexturedBatch> texturedBatches,
            List<ProjectionGhostRenderer.FillFace> fillFaces,
            List<ProjectionGhostRenderer.LineSegment> surfaceLines,
            List<ProjectionGhostRenderer.FrameBox> frameBoxes,
            Set<BlockPos> hiddenCells,
            List<ProjectionGhostRenderer.TexturedBatch> patchTexturedBatches,
            List<ProjectionGhostRenderer.FrameBox> patchFrameBoxes,
            Set<BlockPos> patchHiddenCells,
            @Nullable FocusRenderState focus
    ) {
        /**
         * Only the origins are converted to immutable positions; the lists and sets are stored as
         * given.
         */
        private PreviewRenderState {
            baseGeometryOrigin = baseGeometryOrigin.immutable();
            patchGeometryOrigin = patchGeometryOrigin.immutable();
        }

        /**
         * Returns a copy that differs only in its focus.
         */
        private PreviewRenderState withFocus(@Nullable FocusRenderState focus) {
            return new PreviewRenderState(
                    volume,
                    baseGeometryOrigin,
                    patchGeometryOrigin,
                    truncated,
                    detailed,
                    cells,
                    texturedBatches,
                    fillFaces,
                    surfaceLines,
                    frameBoxes,
                    hiddenCells,
                    patchTexturedBatches,
                    patchFrameBoxes,
                    patchHiddenCells,
                    focus
            );
        }
    }

    /**
     * One detailed cell: the resolved model, its shape and colours, and two flags that the
     * lightweight branch of submission checks.
     */
    private record CellRenderState(
            BlockPos pos,
            BlockModelRenderState modelState,
            VoxelShape shape,
            int fillColor,
            int frameColor,
            float lineWidth,
            boolean fillInLightweightMode,
            boolean frameInLightweightMode
    ) {
        private CellRenderState {
            pos = pos.immutable();
        }
    }

    private record FocusRenderState(BlockPos pos, VoxelShape shape) {
        private FocusRenderState {
            pos = pos.immutable();
        }
    }

    /**
     * Builds the base lightweight geometry across frames. The caller feeds it the growing streamed
     * cell list, each frame processes a budgeted slice, and the result is published as a
     * BatchRenderCache.
     */
    private static final class BatchBuildJob {

        private final ProjectionPreviewStreamIdentity streamIdentity;
        private final ClientLevel level;
        private final PreviewFilter filter;
        private final Minecraft minecraft;
        /**
         * Fixed at construction from the volume minimum; every quad and box this job produces is
         * relative to it.
         */
        private final BlockPos origin;
        /**
         * Starts empty; updateGeometry supplies each longer streamed list, and the work advances
         * through it.
         */
        private final IncrementalPreviewRenderWork<ProjectionPreviewSnapshot.Cell> geometryWork =
                new IncrementalPreviewRenderWork<>(List.of());
        private final TexturedQuadAccumulator texturedQuads = new TexturedQuadAccumulator();
        private final List<ProjectionGhostRenderer.FrameBox> frameBoxes = new ArrayList<>();
        /**
         * -1 until the first updateGeometry call; copied into every cache this job publishes.
         */
        private long geometryRevision = -1L;
        /**
         * Together with finished work, this flag is what lets the caller drop the job.
         */
        private boolean geometryStreamComplete;

        private BatchBuildJob(
                ProjectionPreviewStreamIdentity streamIdentity,
                ProjectionPreviewSnapshot snapshot,
                ClientLevel level,
                PreviewFilter filter
        ) {
            this.streamIdentity = Objects.requireNonNull(streamIdentity, "streamIdentity");
            ProjectionPreviewSnapshot summary = Objects.requireNonNull(snapshot, "snapshot");
            this.level = Objects.requireNonNull(level, "level");
            this.filter = Objects.requireNonNull(filter, "filter");
            this.minecraft = Minecraft.getInstance();
            this.origin = summary.volume().min();
        }

        /**
         * Returns false instead of throwing when updateAvailablePrefix raises
         * IllegalArgumentException, which the caller answers by starting a new job. The revision
         * and flag change only after the prefix is accepted.
         */
        private boolean updateGeometry(
                List<ProjectionPreviewSnapshot.Cell> geometryCells,
                long geometryRevision,
                boolean geometryStreamComplete
        ) {
            try {
                this.geometryWork.updateAvailablePrefix(geometryCells);
            } catch (IllegalArgumentException exception) {
                return false;
            }
            this.geometryRevision = geometryRevision;
            this.geometryStreamComplete = geometryStreamComplete;
            return true;
        }

        /**
         * Processes cells in chunks of at most 16 until 128 cells are done, the 1.5 ms deadline
         * passes or the available prefix runs out. Example: with fast cells and 200 pending, eight
         * chunks of 16 run and 72 wait for the next frame.
         */
        private void advanceFrame() {
            long deadline = System.nanoTime() + LIGHTWEIGHT_PREPARATION_NANOS_PER_FRAME;
            for (
                    int remaining = LIGHTWEIGHT_PREPARATION_WORK_PER_FRAME;
                    remaining > 0 && System.nanoTime() < deadline && !geometryWork.complete();
            ) {
                int processed = geometryWork.advance(
                        Math.min(16, remaining),
                        this::buildVisibleCell
                );
                // A chunk that processes nothing ends the loop, so it cannot spin until the
                // deadline.
                if (processed <= 0) {
                    break;
                }
                remaining -= processed;
            }
            // Published after the loop so that quads still pending in partly filled segments
            // become part of this frame's batches.
            texturedQuads.publishPending();
        }

        /**
         * Skips cells the captured filter rejects, adds model quads for MODEL render shapes, and
         * adds frame boxes for framed cells while the box cap has room.
         */
        private void buildVisibleCell(ProjectionPreviewSnapshot.Cell cell) {
            if (!filter.shouldRender(cell)) {
                return;
            }
            boolean framed = shouldFrameInLightweightMode(cell);
            if (cell.state().getRenderShape() == RenderShape.MODEL) {
                addTexturedQuads(
                        texturedQuads,
                        minecraft,
                        origin,
                        cell.pos(),
                        cell.state(),
                        exposedDirections(cell)
                );
            }
            if (framed && frameBoxes.size() < LIGHTWEIGHT_FRAME_BOX_LIMIT) {
                VoxelShape shape = visibleShape(level, cell.pos(), cell.state());
                addFrameBoxes(
                        frameBoxes,
                        origin,
                        cell.pos(),
                        shape,
                        colorFor(cell),
                        lineWidthFor(cell)
                );
            }
        }

        /**
         * Requires both the end of the stream and the end of the work; a job that has built
         * everything streamed so far stays alive until the stream is marked complete.
         */
        private boolean complete() {
            return geometryStreamComplete && geometryWork.complete();
        }

        /**
         * Level is compared by instance; stream identity and filter by equals. The revision is
         * left out, since a running job takes new revisions through updateGeometry.
         */
        private boolean matches(
                ProjectionPreviewStreamIdentity streamIdentity,
                ClientLevel level,
                PreviewFilter filter
        ) {
            return this.streamIdentity.equals(streamIdentity)
                    && this.level == level
                    && this.filter.equals(filter);
        }

        /**
         * Model cells, fill faces and surface lines are always empty here; frame boxes are copied,
         * and textured batches come from the accumulator's cached list.
         */
        private BatchRenderCache currentCache() {
            return new BatchRenderCache(
                    streamIdentity,
                    geometryRevision,
                    level,
                    filter,
                    origin,
                    List.of(),
                    texturedQuads.batches(),
                    List.of(),
                    List.of(),
                    List.copyOf(frameBoxes)
            );
        }
    }

    /**
     * Builds draft-overlay geometry per position across frames. updateGeometry stages positions
     * from the view, advanceFrame feeds them through the patch work in budgeted chunks, and
     * buildPosition stores per-position batches and boxes that currentCache exposes.
     */
    private static final class PatchBuildJob {
        private final ProjectionPreviewStreamIdentity streamIdentity;
        private final ClientLevel level;
        private final PreviewFilter filter;
        private final Minecraft minecraft;
        private final BlockPos origin;
        private final IncrementalPreviewPatchWork<ProjectionPreviewSnapshot.Cell> work =
                new IncrementalPreviewPatchWork<>();
        /**
         * Per-position textured batches, replaced or removed as each draft position is rebuilt.
         */
        private final IncrementalPreviewPatchCache<BlockPos, ProjectionGhostRenderer.TexturedBatch>
                preparedBatches = new IncrementalPreviewPatchCache<>();
        /**
         * Per-position frame boxes, including the red boxes drawn for removed draft cells.
         */
        private final IncrementalPreviewPatchCache<BlockPos, ProjectionGhostRenderer.FrameBox>
                preparedFrameBoxes = new IncrementalPreviewPatchCache<>();
        /**
         * Positions that currently have prepared patch results; the caller merges this live set
         * into the base hidden set.
         */
        private Set<BlockPos> preparedAffectedPositions = new LinkedHashSet<>();
        /**
         * Positions staged by the last updateGeometry; drained a few at a time by advanceFrame.
         */
        private Iterator<BlockPos> stagedPositions = List.<BlockPos>of().iterator();
        /**
         * Resolves a staged position to its draft cell, or null when the position is outside the
         * staged affected set.
         */
        private Function<BlockPos, ProjectionPreviewSnapshot.Cell> stagedCellResolver = ignored -> null;
        private Function<BlockPos, ProjectionPreviewSnapshot.Cell> stagedRemovedCellResolver = ignored -> null;
        private Set<BlockPos> stagedAffectedPositions = Set.of();
        /**
         * -1 until the first update, so the first revision never counts as contiguous.
         */
        private long overlayRevision = -1L;

        private PatchBuildJob(
                ProjectionPreviewStreamIdentity streamIdentity,
                ProjectionPreviewSnapshot snapshot,
                ClientLevel level,
                PreviewFilter filter
        ) {
            this.streamIdentity = Objects.requireNonNull(streamIdentity, "streamIdentity");
            ProjectionPreviewSnapshot summary = Objects.requireNonNull(snapshot, "snapshot");
            this.level = Objects.requireNonNull(level, "level");
            this.filter = Objects.requireNonNull(filter, "filter");
            this.minecraft = Minecraft.getInstance();
            this.origin = summary.volume().min();
        }

        /**
         * A repeated revision is a no-op. Only the very next revision with a non-empty change set
         * is applied as a delta: the changed cells and the positions affectedPositionSet derives
         * from them are rebuilt, while earlier prepared results are kept. Any gap, first revision
         * or empty change set, or earlier staging still unbuilt, clears everything and restages all
         * affected cells.
         */
        private boolean updateGeometry(ProjectionPreviewClientView view) {
            if (view.draftOverlayRevision() == overlayRevision) {
                return true;
            }
            // A delta is allowed only right after the previous revision, with a non-empty change
            // set, and after the earlier staging has been fully enqueued and built, so partial
            // work from two revisions is never mixed.
            boolean contiguousRevision = overlayRevision >= 0L
                    && view.draftOverlayRevision() == overlayRevision + 1L
                    && !view.draftChangedCells().isEmpty()
                    && !stagedPositions.hasNext()
                    && work.complete();
            Set<BlockPos> changedPositions = contiguousRevision
                    ? view.draftChangedCells()
                    : view.draftAffectedCells();
            Set<BlockPos> positionsToPrepare = contiguousRevision
                    ? IncrementalPreviewPatchWork.affectedPositionSet(changedPositions)
                    : changedPositions;
            // Queued updates are dropped in both cases; the results already prepared survive only
            // on the delta path.
            work.clear();
            if (!contiguousRevision) {
                preparedBatches.clear();
                preparedFrameBoxes.clear();
                preparedAffectedPositions = new LinkedHashSet<>();
            }
            this.stagedPositions = positionsToPrepare.iterator();
            this.stagedAffectedPositions = view.draftAffectedCells();
            // The lambda reads the view when advanceFrame enqueues a position, not now, so cells
            // are resolved against this view in later frames.
            this.stagedCellResolver = pos -> stagedAffectedPositions.contains(pos)
                    ? view.resolveDraftCell(pos)
                    : null;
            this.stagedRemovedCellResolver = view::resolveRemovedDraftCell;
            this.overlayRevision = view.draftOverlayRevision();
            return true;
        }

        /**
         * Alternates between enqueueing up to 16 staged positions when the work is empty and
         * building up to 16 queued updates, within 64 positions per frame and the 1.5 ms deadline.
         */
        private void advanceFrame() {
            long deadline = System.nanoTime() + LIGHTWEIGHT_PREPARATION_NANOS_PER_FRAME;
            for (
                    int remaining = DRAFT_PATCH_PREPARATION_WORK_PER_FRAME;
                    remaining > 0 && System.nanoTime() < deadline;
            ) {
                if (work.complete()) {
                    work.enqueueNext(
                            stagedPositions,
                            Math.min(16, remaining),
                            stagedCellResolver::apply
                    );
                }
                // Still complete after enqueueing means the staged iterator is exhausted, so there
                // is nothing left to do this frame.
                if (work.complete()) {
                    break;
                }
                int processed = work.advance(
                        Math.min(16, remaining),
                        this::buildPosition
                );
                // A pass that builds nothing stops the loop so it does not wait out the deadline.
                if (processed <= 0) {
                    break;
                }
                remaining -= processed;
            }
        }

        /**
         * Rebuilds one position. Positions outside the staged affected set are forgotten entirely;
         * removed draft cells get red outline boxes; present cells get fresh quads and boxes.
         */
        private void buildPosition(IncrementalPreviewPatchWork.Update<ProjectionPreviewSnapshot.Cell> update) {
            // Such a position leaves preparedAffectedPositions, so it no longer appears in the
            // base hidden set.
            if (!stagedAffectedPositions.contains(update.pos())) {
                preparedAffectedPositions.remove(update.pos());
                preparedBatches.remove(update.pos());
                preparedFrameBoxes.remove(update.pos());
                return;
            }
            // Added before filtering, so an affected position the filter rejects stays in the base
            // hidden set with no patch geometry drawn for it.
            preparedAffectedPositions.add(update.pos());
            ProjectionPreviewSnapshot.Cell cell = update.value().orElse(null);
            // No draft cell: its quads are removed, and if the removed cell resolves and passes
            // the filter, its shape is outlined in the removed colour at the problem line width.
            if (cell == null) {
                preparedBatches.remove(update.pos());
                ProjectionPreviewSnapshot.Cell removedCell = stagedRemovedCellResolver.apply(update.pos());
                if (removedCell != null && filter.shouldRender(removedCell)) {
                    List<ProjectionGhostRenderer.FrameBox> tombstoneBoxes = new ArrayList<>();
                    addFrameBoxes(
                            tombstoneBoxes,
                            origin,
                            removedCell.pos(),
                            visibleShape(level, removedCell.pos(), removedCell.state()),
                            DRAFT_REMOVED_COLOR,
                            PROBLEM_LINE_WIDTH
                    );
                    preparedFrameBoxes.replace(update.pos(), tombstoneBoxes);
                    return;
                }
                preparedFrameBoxes.remove(update.pos());
                return;
            }
            if (!filter.shouldRender(cell)) {
                preparedBatches.remove(update.pos());
                preparedFrameBoxes.remove(update.pos());
                return;
            }
            // A fresh accumulator per position keeps each position's batches separate, so
            // replacing or removing one position does not touch the others.
            TexturedQuadAccumulator texturedQuads = new TexturedQuadAccumulator();
            if (cell.state().getRenderShape() == RenderShape.MODEL) {
                addTexturedQuads(
                        texturedQuads,
                        minecraft,
                        origin,
                        cell.pos(),
                        cell.state(),
                        exposedDirections(cell)
                );
            }
            // Needed before batches() is read; quads from a single block are otherwise left
            // pending in their segments.
            texturedQuads.publishPending();

            List<ProjectionGhostRenderer.FrameBox> boxes = new ArrayList<>();
            if (shouldFrameInLightweightMode(cell)) {
                addFrameBoxes(
                        boxes,
                        origin,
                        cell.pos(),
                        visibleShape(level, cell.pos(), cell.state()),
                        colorFor(cell),
                        lineWidthFor(cell)
                );
            }
            // Replacing both entries keeps the quads and boxes of a position from the same build.
            preparedBatches.replace(update.pos(), texturedQuads.batches());
            preparedFrameBoxes.replace(update.pos(), boxes);
        }

        private boolean matches(
                ProjectionPreviewStreamIdentity streamIdentity,
                ClientLevel level,
                PreviewFilter filter
        ) {
            return this.streamIdentity.equals(streamIdentity)
                    && this.level == level
                    && this.filter.equals(filter);
        }

        /**
         * Exposes views of the prepared per-position caches together with the overlay revision and
         * origin.
         */
        private PatchRenderCache currentCache() {
            return new PatchRenderCache(
                    overlayRevision,
                    origin,
                    preparedBatches.view(),
                    preparedFrameBoxes.view()
            );
        }

        /**
         * Returns the live set, not a copy, so later buildPosition calls change what callers
         * holding it see.
         */
        private Set<BlockPos> preparedAffectedPositions() {
            return preparedAffectedPositions;
        }
    }

    /**
     * Snapshot of patch geometry for one frame; the origin is made immutable and both lists must
     * be non-null.
     */
    private record PatchRenderCache(
            long overlayRevision,
            BlockPos origin,
            List<ProjectionGhostRenderer.TexturedBatch> texturedBatches,
            List<ProjectionGhostRenderer.FrameBox> frameBoxes
    ) {
        private PatchRenderCache {
            origin = origin.immutable();
            Objects.requireNonNull(texturedBatches, "texturedBatches");
            Objects.requireNonNull(frameBoxes, "frameBoxes");
        }
    }

    /**
     * Returns one input directly when the other is empty and wraps both in a UnionSet otherwise;
     * neither set is copied.
     */
    private static Set<BlockPos> unionView(Set<BlockPos> first, Set<BlockPos> second) {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        return new UnionSet(first, second);
    }

    /**
     * Read-only live union: contains checks both sets, iteration yields all of the first set and
     * then the elements of the second that the first lacks. Example: first {a, b} and second {b,
     * c} yield a, b, c with size 3.
     */
    private static final class UnionSet extends AbstractSet<BlockPos> {
        private final Set<BlockPos> first;
        private final Set<BlockPos> second;

        private UnionSet(Set<BlockPos> first, Set<BlockPos> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean contains(Object value) {
            return first.contains(value) || second.contains(value);
        }

        @Override
        public boolean isEmpty() {
            return first.isEmpty() && second.isEmpty();
        }

        @Override
        public Iterator<BlockPos> iterator() {
            Iterator<BlockPos> firstIterator = first.iterator();
            Iterator<BlockPos> secondIterator = second.iterator();
            // Looks ahead one element at a time; the prepared flag keeps repeated hasNext calls
            // from advancing past an unread element.
            return new Iterator<>() {
                private BlockPos next;
                private boolean firstComplete;
                private boolean prepared;

                @Override
                public boolean hasNext() {
                    prepareNext();
                    return next != null;
                }

                @Override
                public BlockPos next() {
                    prepareNext();
                    if (next == null) {
                        throw new NoSuchElementException();
                    }
                    BlockPos result = next;
                    next = null;
                    prepared = false;
                    return result;
                }

                // Once the first iterator is exhausted, firstComplete keeps it from being queried
                // again, and second-set elements already in the first are skipped.
                private void prepareNext() {
                    if (prepared) {
                        return;
                    }
                    prepared = true;
                    if (!firstComplete && firstIterator.hasNext()) {
                        next = firstIterator.next();
                        return;
                    }
                    firstComplete = true;
                    while (secondIterator.hasNext()) {
                        BlockPos candidate = secondIterator.next();
                        if (!first.contains(candidate)) {
                            next = candidate;
                            return;
                        }
                    }
                }
            };
        }

        /**
         * Recounted on every call by checking each element of the second set against the first.
         */
        @Override
        public int size() {
            int size = first.size();
            for (BlockPos pos : second) {
                if (!first.contains(pos)) {
                    size++;
                }
            }
            return size;
        }
    }

    /**
     * Groups textured quads by chunk layer into incremental segments and turns them into one
     * TexturedBatch per non-empty layer, caching that list until a segment publishes new quads.
     */
    private static final class TexturedQuadAccumulator {
        private final EnumMap<
                ChunkSectionLayer,
                IncrementalRenderSegments<ProjectionGhostRenderer.TexturedQuad>
        > segments = new EnumMap<>(ChunkSectionLayer.class);
        @Nullable private List<ProjectionGhostRenderer.TexturedBatch> cachedBatches;

        /**
         * add reports whether the layer's segment published; only then is the cached batch list
         * out of date.
         */
        private void add(ChunkSectionLayer layer, ProjectionGhostRenderer.TexturedQuad quad) {
            boolean published = segments.computeIfAbsent(
                            layer,
                            ignored -> new IncrementalRenderSegments<>(TEXTURED_QUADS_PER_SEGMENT)
                    )
                    .add(quad);
            if (published) {
                cachedBatches = null;
            }
        }

        /**
         * Publishes the pending quads of every layer and drops the cached batches if any layer
         * changed.
         */
        private void publishPending() {
            boolean changed = false;
            for (IncrementalRenderSegments<ProjectionGhostRenderer.TexturedQuad> layerSegments : segments.values()) {
                changed |= layerSegments.publishPending();
            }
            if (changed) {
                cachedBatches = null;
            }
        }

        /**
         * Builds batches in ChunkSectionLayer declaration order, skipping layers with no segments
         * or no published quads; every batch uses full-bright light and no overlay.
         */
        private List<ProjectionGhostRenderer.TexturedBatch> batches() {
            if (cachedBatches != null) {
                return cachedBatches;
            }
            List<ProjectionGhostRenderer.TexturedBatch> batches = new ArrayList<>();
            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                IncrementalRenderSegments<ProjectionGhostRenderer.TexturedQuad> layerSegments = segments.get(layer);
                if (layerSegments == null) {
                    continue;
                }
                List<ProjectionGhostRenderer.TexturedQuad> quads = layerSegments.view();
                if (!quads.isEmpty()) {
                    batches.add(new ProjectionGhostRenderer.TexturedBatch(
                            renderTypeFor(layer),
                            quads,
                            FULL_BRIGHT_LIGHT,
                            OverlayTexture.NO_OVERLAY
                    ));
                }
            }
            // The cached list is immutable and is returned as is until a later publish clears it.
            cachedBatches = List.copyOf(batches);
            return cachedBatches;
        }
    }

    /**
     * Published base geometry with the stream identity, revision, level and filter it was built
     * for, so the caller can tell whether it still fits the current view.
     */
    private record BatchRenderCache(
            ProjectionPreviewStreamIdentity streamIdentity,
            long geometryRevision,
            ClientLevel level,
            PreviewFilter filter,
            BlockPos origin,
            List<CellRenderState> modelCells,
            List<ProjectionGhostRenderer.TexturedBatch> texturedBatches,
            List<ProjectionGhostRenderer.FillFace> fillFaces,
            List<ProjectionGhostRenderer.LineSegment> surfaceLines,
            List<ProjectionGhostRenderer.FrameBox> frameBoxes
    ) {
        /**
         * All lists are copied so later changes to the job's working lists do not reach a
         * published cache.
         */
        private BatchRenderCache {
            origin = origin.immutable();
            modelCells = List.copyOf(modelCells);
            texturedBatches = List.copyOf(texturedBatches);
            fillFaces = List.copyOf(fillFaces);
            surfaceLines = List.copyOf(surfaceLines);
            frameBoxes = List.copyOf(frameBoxes);
        }

        /**
         * Unlike the job's match, the revision is included, since a cache without a job cannot
         * take in new geometry.
         */
        private boolean matches(
                ProjectionPreviewStreamIdentity streamIdentity,
                long geometryRevision,
                ClientLevel level,
                PreviewFilter filter
        ) {
            return this.streamIdentity.equals(streamIdentity)
                    && this.geometryRevision == geometryRevision
                    && this.level == level
                    && this.filter.equals(filter);
        }
    }

    /**
     * Captures the layer and status filters at the time a job starts; a null component means no
     * filtering on it, and record equality lets a change of either one replace the jobs.
     */
    private record PreviewFilter(@Nullable Integer layerY, @Nullable ProjectionVerificationStatus status) {
        /**
         * The layer is used only in single-layer mode; otherwise it is null even when a layer is
         * selected.
         */
        private static PreviewFilter current() {
            Integer layerY = ProjectionPreviewClientState.singleLayerMode()
                    ? ProjectionPreviewClientState.selectedLayerY().orElse(null)
                    : null;
            return new PreviewFilter(
                    layerY,
                    ProjectionPreviewClientState.selectedStatusFilter().orElse(null)
            );
        }

        /**
         * A cell passes when it is on the selected layer, if any, and has the selected status, if
         * any; the Integer is unboxed for the comparison.
         */
        private boolean shouldRender(ProjectionPreviewSnapshot.Cell cell) {
            return (layerY == null || cell.pos().getY() == layerY)
                    && (status == null || cell.status() == status);
        }

    }
}
