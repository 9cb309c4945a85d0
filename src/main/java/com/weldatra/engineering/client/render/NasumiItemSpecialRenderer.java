/*
 * Renders the Nasumi item as a translucent glass cube with a line frame, holding an empty core, a
 * detailed miniature, or a coarse grid of coloured cells. extractArgument reads the stack's block
 * entity data and decodes a preview, remembering the last eight decodes by data identity. submit
 * hands that preview to submitPreview, which other callers can also use directly. All geometry
 * lies in the unit cube and is built from line, quad and renderBox. Unbaked is the
 * codec-registered factory that bakes a new renderer.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.item.NasumiPreview;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class NasumiItemSpecialRenderer implements SpecialModelRenderer<NasumiPreview.Preview> {
    private static final int FRAME_COLOR = 0xD294D4B6;
    private static final int GLASS_COLOR = 0x225DAD95;
    private static final int EMPTY_CORE_COLOR = 0x3A72BAA0;
    private static final float CASE_MIN = 0.08f;
    private static final float CASE_MAX = 0.92f;
    private static final float CONTENT_MIN = 0.16f;
    private static final float CONTENT_MAX = 0.84f;
    private static final int MAX_RENDERED_CELLS = 384;
    /**
     * First-in, first-out cache of up to 8 decoded previews, matched by reference to the stack's
     * data object.
     */
    private final ArrayDeque<DecodedItem> decodedItems = new ArrayDeque<>();

    @Override
    public void submit(NasumiPreview.Preview preview, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, int overlayCoords, boolean hasFoil, int outlineColor) {
        submitPreview(poseStack, submitNodeCollector, preview, lightCoords, overlayCoords);
    }

    public static void submitPreview(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, NasumiPreview.Preview preview, int lightCoords, int overlayCoords) {
        // Glass shell and frame are queued for every preview, including null, before the contents.
        submitNodeCollector.submitCustomGeometry(poseStack, ProjectionRenderTypes.nasumiGlass(), (pose, buffer) ->
                NasumiItemSpecialRenderer.renderBox(pose, buffer, GLASS_COLOR, CASE_MIN, CASE_MIN, CASE_MIN, CASE_MAX, CASE_MAX, CASE_MAX));
        submitNodeCollector.submitCustomGeometry(poseStack, ProjectionRenderTypes.nasumiFrame(), NasumiItemSpecialRenderer::renderFrame);

        // With no preview, a fixed translucent core fills the content area.
        if (preview == null) {
            submitNodeCollector.submitCustomGeometry(poseStack, ProjectionRenderTypes.nasumiGlass(), (pose, buffer) ->
                    NasumiItemSpecialRenderer.renderBox(pose, buffer, EMPTY_CORE_COLOR, CONTENT_MIN, CONTENT_MIN, CONTENT_MIN, CONTENT_MAX, CONTENT_MAX, CONTENT_MAX));
        } else if (preview.detailed()) {
            // Detailed previews go to NasumiMiniatureRenderer instead of the coloured cell grid.
            NasumiMiniatureRenderer.submit(poseStack, submitNodeCollector, preview, lightCoords, overlayCoords);
        } else {
            submitNodeCollector.submitCustomGeometry(poseStack, ProjectionRenderTypes.nasumiGlass(), (pose, buffer) -> renderPreview(pose, buffer, preview));
        }
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        // These extents match the unit cube that the case and contents stay inside.
        output.accept(new Vector3f(0f, 0f, 0f));
        output.accept(new Vector3f(1f, 1f, 1f));
    }

    @Override
    public NasumiPreview.Preview extractArgument(ItemStack stack) {
        TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // Data for any other block entity type yields null, so the item shows the empty core.
        if (data == null || data.type() != ModBlockEntities.NA_SU_MI.get()) return null;
        // Reference comparison means that equal but separate data objects miss the cache and are
        // decoded again.
        for (DecodedItem cached : decodedItems) if (cached.data == data) return cached.preview;
        // A failed decode is cached as null like any other result.
        NasumiPreview.Preview preview = NasumiItem.preview(stack).orElse(null);
        if (decodedItems.size() == 8) decodedItems.removeFirst();
        decodedItems.addLast(new DecodedItem(data, preview));
        return preview;
    }

    private record DecodedItem(TypedEntityData<?> data, NasumiPreview.Preview preview) {}

    private static void renderFrame(PoseStack.Pose pose, VertexConsumer buffer) {
        lineBox(pose, buffer, FRAME_COLOR, 2f, CASE_MIN, CASE_MIN, CASE_MIN, CASE_MAX, CASE_MAX, CASE_MAX);
        line(pose, buffer, 0xFF8EE0C0, 3f, 0.32f, CASE_MIN, CASE_MIN, 0.68f, CASE_MIN, CASE_MIN);
    }

    private static void renderPreview(PoseStack.Pose pose, VertexConsumer buffer, NasumiPreview.Preview preview) {
        float largest = Math.max(preview.xSize(), Math.max(preview.ySize(), preview.zSize()));
        // The largest dimension fills the 0.68 content span; for a 17x5x9 preview, unit is 0.04,
        // and x runs from 0.16 to 0.84.
        float unit = (CONTENT_MAX - CONTENT_MIN) / largest;
        // Each axis is centred on 0.5, so smaller dimensions sit in the middle of the cube.
        float xOrigin = 0.5f - preview.xSize() * unit * 0.5f;
        float yOrigin = 0.5f - preview.ySize() * unit * 0.5f;
        float zOrigin = 0.5f - preview.zSize() * unit * 0.5f;
        // Stride is the number of non-air cells divided by 384 and rounded up; 1000 non-air cells
        // gives 3, so every third filled cell is drawn.
        int stride = Math.max(1, (preview.nonAirCount() + MAX_RENDERED_CELLS - 1) / MAX_RENDERED_CELLS);
        int ordinal = 0;
        for (int y = 0; y < preview.sampleY(); y++)
            for (int z = 0; z < preview.sampleZ(); z++)
                for (int x = 0; x < preview.sampleX(); x++) {
                    int color = preview.colorAt(x, y, z);
                    // Empty cells are skipped before ordinal increases, so the stride counts only
                    // filled cells, as nonAirCount does.
                    if (color == 0 || ordinal++ % stride != 0) continue;
                    // Sample cells divide each axis's drawn span evenly; with xSize 17 and sampleX
                    // 17, each cell is one unit wide.
                    float minX = xOrigin + x * preview.xSize() * unit / preview.sampleX();
                    float minY = yOrigin + y * preview.ySize() * unit / preview.sampleY();
                    float minZ = zOrigin + z * preview.zSize() * unit / preview.sampleZ();
                    float maxX = xOrigin + (x + 1) * preview.xSize() * unit / preview.sampleX();
                    float maxY = yOrigin + (y + 1) * preview.ySize() * unit / preview.sampleY();
                    float maxZ = zOrigin + (z + 1) * preview.zSize() * unit / preview.sampleZ();
                    renderBox(pose, buffer, normalizeColor(color), minX, minY, minZ, maxX, maxY, maxZ);
                }
    }

    /** Keeps the RGB and raises the alpha to at least 0xB0. */
    private static int normalizeColor(int color) {
        // For example, 0x40FF0000 becomes 0xB0FF0000, while 0xFF alpha is kept.
        return (color & 0x00FFFFFF) | (Math.max(0xb0, color >>> 24) << 24);
    }

    /**
     * Draws twelve edges: four round the bottom, four round the top, then four uprights.
     */
    private static void lineBox(PoseStack.Pose pose, VertexConsumer buffer, int color, float width,
                                float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        line(pose, buffer, color, width, minX, minY, minZ, maxX, minY, minZ);
        line(pose, buffer, color, width, maxX, minY, minZ, maxX, minY, maxZ);
        line(pose, buffer, color, width, maxX, minY, maxZ, minX, minY, maxZ);
        line(pose, buffer, color, width, minX, minY, maxZ, minX, minY, minZ);
        line(pose, buffer, color, width, minX, maxY, minZ, maxX, maxY, minZ);
        line(pose, buffer, color, width, maxX, maxY, minZ, maxX, maxY, maxZ);
        line(pose, buffer, color, width, maxX, maxY, maxZ, minX, maxY, maxZ);
        line(pose, buffer, color, width, minX, maxY, maxZ, minX, maxY, minZ);
        line(pose, buffer, color, width, minX, minY, minZ, minX, maxY, minZ);
        line(pose, buffer, color, width, maxX, minY, minZ, maxX, maxY, minZ);
        line(pose, buffer, color, width, maxX, minY, maxZ, maxX, maxY, maxZ);
        line(pose, buffer, color, width, minX, minY, maxZ, minX, maxY, maxZ);
    }

    private static void line(PoseStack.Pose pose, VertexConsumer buffer, int color, float width,
                             float x0, float y0, float z0, float x1, float y1, float z1) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length lines are dropped to avoid dividing by a zero length when building the
        // normal.
        if (length < 0.00001f) return;
        // The normal carries the segment's unit direction, written the same way on both vertices.
        buffer.addVertex(pose, x0, y0, z0).setColor(color).setNormal(pose, dx / length, dy / length, dz / length).setLineWidth(width);
        buffer.addVertex(pose, x1, y1, z1).setColor(color).setNormal(pose, dx / length, dy / length, dz / length).setLineWidth(width);
    }

    private static void renderBox(PoseStack.Pose pose, VertexConsumer buffer, int color,
                                  float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Each face is a separate four-vertex quad, so the six faces share no vertices.
        quad(pose, buffer, color, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ);
        quad(pose, buffer, color, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ);
        quad(pose, buffer, color, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ);
        quad(pose, buffer, color, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ);
        quad(pose, buffer, color, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        quad(pose, buffer, color, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, int color,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        buffer.addVertex(pose, x0, y0, z0).setColor(color);
        buffer.addVertex(pose, x1, y1, z1).setColor(color);
        buffer.addVertex(pose, x2, y2, z2).setColor(color);
        buffer.addVertex(pose, x3, y3, z3).setColor(color);
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<NasumiPreview.Preview> {
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(Unbaked::new);

        @Override
        public MapCodec<Unbaked> type() { return MAP_CODEC; }

        @Override
        public SpecialModelRenderer<NasumiPreview.Preview> bake(SpecialModelRenderer.BakingContext context) {
            // The baking context is not used; each bake returns a new renderer with an empty
            // cache.
            return new NasumiItemSpecialRenderer();
        }
    }
}
