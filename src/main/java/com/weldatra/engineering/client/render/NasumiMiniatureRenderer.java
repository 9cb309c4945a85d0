/*
 * Builds and draws a scaled-down miniature of a block preview. `submit` gets a `Mesh` from
 * `meshFor`. `meshFor` returns a cached bake, matched by preview identity, and drops every cached
 * mesh when the model manager hands out a different block-state model set object. `bake` visits
 * every sample cell and keeps only faces not hidden by neighbours. It sorts the result into
 * per-layer model quads, synthesized fluid faces and cells drawn through their own model render
 * state. `submit` then fits the largest preview side into 0.68 of a block, centred in the unit
 * cube, and emits one custom-geometry submission per layer.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.item.NasumiPreview;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Renders a scaled-down miniature of a preview, caching the baked mesh of recent previews. */
final class NasumiMiniatureRenderer {
    /**
     * Cache capacity; eviction is first-in first-out, since a cache hit does not move an entry.
     */
    private static final int MAX_CACHED_PREVIEWS = 8;
    /**
     * Packed light coordinates with block and sky light both at 15, so lava faces are lit fully
     * whatever light is passed in.
     */
    private static final int FULL_BRIGHT_LIGHT = 15 << 20 | 15 << 4;
    /**
     * Oldest entry first; only touched inside the synchronized `meshFor`.
     */
    private static final ArrayDeque<Cached> CACHE = new ArrayDeque<>();
    private static final BlockDisplayContext DISPLAY_CONTEXT = BlockDisplayContext.create();
    /**
     * Model set object seen at the last lookup; a different object means cached quads come from
     * stale models.
     */
    private static Object modelGeneration;

    private NasumiMiniatureRenderer() {
    }

    static void submit(
            PoseStack pose,
            SubmitNodeCollector collector,
            NasumiPreview.Preview preview,
            int light,
            int overlay
    ) {
        Mesh mesh = meshFor(preview);
        // Largest side spans 0.68 units, e.g. sizes 10, 4, 6 give a scale of 0.068.
        float unitScale = 0.68F
                / Math.max(preview.xSize(), Math.max(preview.ySize(), preview.zSize()));
        pose.pushPose();
        // Centres the scaled box on (0.5, 0.5, 0.5), e.g. x size 10 at 0.068 shifts by 0.5 - 0.34
        // = 0.16.
        pose.translate(0.5F - preview.xSize() * unitScale / 2F,
                0.5F - preview.ySize() * unitScale / 2F,
                0.5F - preview.zSize() * unitScale / 2F);
        pose.scale(unitScale, unitScale, unitScale);
        for (Map.Entry<ChunkSectionLayer, List<ModelQuad>> layer : mesh.quads.entrySet()) {
            // One submission per chunk layer so each layer gets its own render type; the lambda
            // runs later and captures `light` and `overlay`.
            collector.submitCustomGeometry(pose, renderType(layer.getKey()), (entry, vertices) -> {
                QuadInstance instance = new QuadInstance();
                instance.setLightCoords(light);
                instance.setOverlayCoords(overlay);
                Vector3f position = new Vector3f();
                Vector3f normal = new Vector3f();
                for (ModelQuad entryQuad : layer.getValue()) {
                    // Tint colour is -1 (white) for untinted quads, then darkened per face
                    // direction.
                    instance.setColor(shade(entryQuad.color, entryQuad.quad.direction()));
                    entry.transformNormal(entryQuad.quad.direction().getUnitVec3f(), normal);
                    for (int vertex = 0; vertex < 4; vertex++) {
                        Vector3fc source = entryQuad.quad.position(vertex);
                        // Quad corners are in block space; scaling by the cell size and offsetting
                        // by the cell origin stretches one block model over one sample cell.
                        entry.pose().transformPosition(
                                entryQuad.x + source.x() * mesh.cellX,
                                entryQuad.y + source.y() * mesh.cellY,
                                entryQuad.z + source.z() * mesh.cellZ,
                                position);
                        long uv = entryQuad.quad.packedUV(vertex);
                        vertices.addVertex(
                                position.x, position.y, position.z,
                                instance.getColor(vertex),
                                UVPair.unpackU(uv), UVPair.unpackV(uv),
                                overlay,
                                instance.getLightCoordsWithEmission(
                                        vertex,
                                        entryQuad.quad.materialInfo().lightEmission()),
                                normal.x, normal.y, normal.z);
                    }
                }
            });
        }
        for (Map.Entry<ChunkSectionLayer, List<FluidFace>> layer : mesh.fluids.entrySet()) {
            collector.submitCustomGeometry(pose, renderType(layer.getKey()), (entry, vertices) -> {
                Vector3f position = new Vector3f();
                Vector3f normal = new Vector3f();
                for (FluidFace entryFace : layer.getValue()) {
                    entry.transformNormal(entryFace.direction.getUnitVec3f(), normal);
                    for (int vertex = 0; vertex < 4; vertex++) {
                        entry.pose().transformPosition(
                                entryFace.vertices[vertex * 3],
                                entryFace.vertices[vertex * 3 + 1],
                                entryFace.vertices[vertex * 3 + 2],
                                position);
                        // Vertices 0 and 3 take U0 and vertices 0 and 1 take V1, so one whole
                        // sprite covers each face in the corner order built by `fluidVertices`.
                        float u = vertex == 0 || vertex == 3
                                ? entryFace.sprite.getU0()
                                : entryFace.sprite.getU1();
                        float v = vertex < 2
                                ? entryFace.sprite.getV1()
                                : entryFace.sprite.getV0();
                        vertices.addVertex(
                                position.x, position.y, position.z,
                                shade(entryFace.color, entryFace.direction),
                                u, v, overlay,
                                entryFace.lava ? FULL_BRIGHT_LIGHT : light,
                                normal.x, normal.y, normal.z);
                    }
                }
            });
        }
        // Non-mesh cells are drawn through their own model, moved to the cell origin and scaled to
        // one cell.
        for (SpecialCell cell : mesh.special) {
            pose.pushPose();
            pose.translate(cell.x, cell.y, cell.z);
            pose.scale(mesh.cellX, mesh.cellY, mesh.cellZ);
            cell.model.submitMultiLayer(pose, collector, light, overlay, 0);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Synchronized because `CACHE` and `modelGeneration` are shared static state. The match uses
     * `==`, so an equal but distinct preview object is baked again.
     */
    private static synchronized Mesh meshFor(NasumiPreview.Preview preview) {
        Minecraft minecraft = Minecraft.getInstance();
        Object generation = minecraft.getModelManager().getBlockStateModelSet();
        if (generation != modelGeneration) {
            CACHE.clear();
            modelGeneration = generation;
        }
        for (Cached cached : CACHE) {
            if (cached.preview == preview) {
                return cached.mesh;
            }
        }
        Mesh mesh = bake(minecraft, preview);
        // A hit never refreshes its entry, so the entry inserted first is evicted even if it was
        // just used.
        if (CACHE.size() == MAX_CACHED_PREVIEWS) {
            CACHE.removeFirst();
        }
        CACHE.addLast(new Cached(preview, mesh));
        return mesh;
    }

    private static Mesh bake(Minecraft minecraft, NasumiPreview.Preview preview) {
        // Cell size is preview units per sample, e.g. xSize 16 over sampleX 4 gives 4 units per
        // cell.
        Mesh mesh = new Mesh(
                preview.xSize() / (float) preview.sampleX(),
                preview.ySize() / (float) preview.sampleY(),
                preview.zSize() / (float) preview.sampleZ());
        // Resolved once per distinct state object within this bake and shared by all cells with
        // that state.
        Map<BlockState, BlockModelRenderState> specialModels = new IdentityHashMap<>();
        List<BlockStateModelPart> parts = new ArrayList<>();
        for (int y = 0; y < preview.sampleY(); y++) {
            for (int z = 0; z < preview.sampleZ(); z++) {
                for (int x = 0; x < preview.sampleX(); x++) {
                    BlockState state = preview.stateAt(x, y, z);
                    if (state.isAir()) {
                        continue;
                    }
                    int exposedFaces = 0;
                    // Face bit is set when the neighbour is not solid-render and the state does
                    // not skip rendering against it. The bit is `1 << ordinal`, e.g. UP (ordinal
                    // 1) sets bit 2.
                    for (Direction direction : Direction.values()) {
                        BlockState neighbor = preview.stateAt(
                                x + direction.getStepX(),
                                y + direction.getStepY(),
                                z + direction.getStepZ());
                        if (!neighbor.isSolidRender()
                                && !state.skipRendering(neighbor, direction)) {
                            exposedFaces |= 1 << direction.ordinal();
                        }
                    }
                    // Fully enclosed cells add nothing, not even special models.
                    if (exposedFaces == 0) {
                        continue;
                    }
                    if (state.getBlock() instanceof LiquidBlock) {
                        addFluid(minecraft, mesh, preview, state, x, y, z, exposedFaces);
                    } else if (state.getRenderShape() == RenderShape.MODEL) {
                        // The list is reused for every cell, so it is cleared before each
                        // collection.
                        parts.clear();
                        BlockPos position = new BlockPos(x, y, z);
                        minecraft.getModelManager().getBlockStateModelSet().get(state)
                                .collectParts(RandomSource.create(state.getSeed(position)), parts);
                        for (BlockStateModelPart part : parts) {
                            for (Direction direction : Direction.values()) {
                                // Direction-culled quads are added only on exposed sides; unculled
                                // quads (null direction) are always added.
                                if ((exposedFaces & 1 << direction.ordinal()) != 0) {
                                    addQuads(minecraft, mesh, state, x, y, z, part.getQuads(direction));
                                }
                            }
                            addQuads(minecraft, mesh, state, x, y, z, part.getQuads(null));
                        }
                    } else {
                        BlockModelRenderState model = specialModels.computeIfAbsent(state, key -> {
                            BlockModelRenderState render = new BlockModelRenderState();
                            minecraft.getBlockModelResolver().update(render, key, DISPLAY_CONTEXT);
                            return render;
                        });
                        // Empty render states are dropped so `submit` does not push a pose for
                        // nothing.
                        if (!model.isEmpty()) {
                            mesh.special.add(new SpecialCell(
                                    x * mesh.cellX, y * mesh.cellY, z * mesh.cellZ, model));
                        }
                    }
                }
            }
        }
        return mesh;
    }

    private static void addQuads(
            Minecraft minecraft, Mesh mesh, BlockState state,
            int x, int y, int z, List<BakedQuad> quads
    ) {
        for (BakedQuad quad : quads) {
            // A negative tint index means untinted and gives -1. Otherwise the tint source colours
            // from the state alone, since no level position is supplied.
            int tintIndex = quad.materialInfo().tintIndex();
            BlockTintSource tint = tintIndex < 0
                    ? null
                    : minecraft.getBlockColors().getTintSource(state, tintIndex);
            int color = tint == null ? -1 : tint.color(state);
            mesh.quads.computeIfAbsent(quad.materialInfo().layer(), key -> new ArrayList<>())
                    .add(new ModelQuad(
                            x * mesh.cellX, y * mesh.cellY, z * mesh.cellZ,
                            quad, color));
        }
    }

    private static void addFluid(
            Minecraft minecraft, Mesh mesh, NasumiPreview.Preview preview,
            BlockState state, int x, int y, int z, int exposedFaces
    ) {
        FluidState fluid = state.getFluidState();
        FluidModel model = minecraft.getModelManager().getFluidStateModelSet().get(fluid);
        // With the same fluid above, the cell fills to full height so stacked fluid forms a
        // continuous column; otherwise it uses the fluid's own height.
        boolean connectedUp = preview.stateAt(x, y + 1, z).getFluidState().getType().isSame(fluid.getType());
        float fill = connectedUp ? 1F : fluid.getOwnHeight();
        int color = model.tintSource() == null ? -1 : model.tintSource().color(state);
        for (Direction direction : Direction.values()) {
            if ((exposedFaces & 1 << direction.ordinal()) == 0) {
                continue;
            }
            FluidState neighbor = preview.stateAt(
                    x + direction.getStepX(),
                    y + direction.getStepY(),
                    z + direction.getStepZ()).getFluidState();
            // Faces against the same fluid type are skipped on top of the exposure mask, so
            // neighbouring fluid cells merge into one body.
            if (neighbor.getType().isSame(fluid.getType())) {
                continue;
            }
            // Top and bottom faces use the still texture; side faces use the flowing texture.
            TextureAtlasSprite sprite = (direction.getAxis() == Direction.Axis.Y
                    ? model.stillMaterial()
                    : model.flowingMaterial()).sprite();
            // Box from the cell origin to (x+1, y+fill, z+1) in preview units, e.g. fill 0.5 with
            // cellY 2 puts the top 1 unit above the cell base.
            float[] vertices = fluidVertices(
                    direction,
                    x * mesh.cellX,
                    y * mesh.cellY,
                    z * mesh.cellZ,
                    (x + 1) * mesh.cellX,
                    (y + fill) * mesh.cellY,
                    (z + 1) * mesh.cellZ);
            mesh.fluids.computeIfAbsent(model.layer(), key -> new ArrayList<>())
                    .add(new FluidFace(
                            vertices, sprite, direction, color, fluid.is(FluidTags.LAVA)));
        }
    }

    private static float[] fluidVertices(
            Direction direction,
            float x0, float y0, float z0,
            float x1, float y1, float z1
    ) {
        // Four corners as xyz triples in the order `submit` reads them; on side faces vertices 0
        // and 1 lie on the lower edge, matching the V1 assignment there.
        return switch (direction) {
            case DOWN -> new float[] {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1};
            case UP -> new float[] {x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0};
            case NORTH -> new float[] {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0};
            case SOUTH -> new float[] {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1};
            case WEST -> new float[] {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0};
            case EAST -> new float[] {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1};
        };
    }

    private static RenderType renderType(ChunkSectionLayer layer) {
        return switch (layer) {
            case SOLID -> RenderTypes.solidMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
        };
    }

    /**
     * Scales each RGB channel by a fixed per-face brightness and keeps alpha, e.g. white (-1) on
     * NORTH becomes 255 × 0.8 = 204 per channel, 0xffcccccc.
     */
    private static int shade(int color, Direction direction) {
        float brightness = switch (direction) {
            case DOWN -> 0.60F;
            case UP -> 1.00F;
            case NORTH, SOUTH -> 0.80F;
            case WEST, EAST -> 0.70F;
        };
        return color & 0xff000000
                | ((int) (((color >>> 16) & 0xff) * brightness)) << 16
                | ((int) (((color >>> 8) & 0xff) * brightness)) << 8
                | (int) ((color & 0xff) * brightness);
    }

    /**
     * Pairs a preview object with its baked mesh for the identity lookup in `meshFor`.
     */
    private record Cached(NasumiPreview.Preview preview, Mesh mesh) {
    }

    /**
     * Cell origin in preview units plus the source quad and its unshaded tint colour.
     */
    private record ModelQuad(float x, float y, float z, BakedQuad quad, int color) {
    }

    private record SpecialCell(
            float x, float y, float z,
            BlockModelRenderState model
    ) {
    }

    /**
     * Twelve vertex floats already in preview units; `lava` selects full-bright light.
     */
    private record FluidFace(
            float[] vertices,
            TextureAtlasSprite sprite,
            Direction direction,
            int color,
            boolean lava
    ) {
    }

    /** Baked geometry of one preview, in preview-local units. */
    private static final class Mesh {
        /**
         * Preview units per sample cell along each axis; every stored coordinate is a cell index
         * times these.
         */
        final float cellX;
        final float cellY;
        final float cellZ;
        final Map<ChunkSectionLayer, List<ModelQuad>> quads =
                new EnumMap<>(ChunkSectionLayer.class);
        final Map<ChunkSectionLayer, List<FluidFace>> fluids =
                new EnumMap<>(ChunkSectionLayer.class);
        final List<SpecialCell> special = new ArrayList<>();

        Mesh(float cellX, float cellY, float cellZ) {
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellZ = cellZ;
        }
    }
}
