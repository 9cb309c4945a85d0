/*
 * Submits preview geometry for projection blocks to a SubmitNodeCollector: shrunken block models,
 * wireframe boxes and shapes, filled boxes and faces, loose line segments and batches of baked
 * textured quads. Each submit method passes the collector a callback that writes vertices once it
 * is given a pose and buffer. Every callback writes through one of three vertex writers: line for
 * two-vertex segments, quad for four colored vertices and putProjectedBakedQuad for textured
 * vertices. Block models and textured quads are shrunk and offset identically, so both kinds of
 * preview fill the same space inside a cell. The records at the end hold geometry that callers
 * compute in advance.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class ProjectionGhostRenderer {
    /**
     * A unit cube is scaled to 0.94 and shifted by 0.03 on each axis, so it spans 0.03 to 0.97
     * (0.03 + 1 × 0.94) and sits centered in its cell with half of the leftover 0.06 on each side.
     */
    private static final float BLOCK_PREVIEW_SCALE = 0.94F;
    private static final float BLOCK_PREVIEW_OFFSET = 0.030000001F;
    /**
     * Line width used only by submitProjectionFrame; the other frame methods take the width from
     * the caller.
     */
    private static final float PROJECTION_FRAME_WIDTH = 2.0F;

    private ProjectionGhostRenderer() {
    }

    /**
     * An empty model state returns before the pose stack is touched. Otherwise the model is
     * translated and then scaled inside a push/pop pair, so the shrink does not carry over to
     * later submissions on the same stack. Translating first keeps the offset in unscaled units,
     * giving offset + 0.94 × p, the same formula putProjectedBakedQuad applies by hand.
     */
    static void submitProjectedBlock(BlockModelRenderState projectedBlock,
                                     PoseStack poseStack,
                                     SubmitNodeCollector submitNodeCollector,
                                     int lightCoords,
                                     int overlayCoords,
                                     int outlineColor) {
        if (projectedBlock.isEmpty()) {
            return;
        }

        poseStack.pushPose();
        poseStack.translate(BLOCK_PREVIEW_OFFSET, BLOCK_PREVIEW_OFFSET, BLOCK_PREVIEW_OFFSET);
        poseStack.scale(BLOCK_PREVIEW_SCALE, BLOCK_PREVIEW_SCALE, BLOCK_PREVIEW_SCALE);
        projectedBlock.submit(poseStack, submitNodeCollector, lightCoords, overlayCoords, outlineColor);
        poseStack.popPose();
    }

    /**
     * Outlines the whole unit cell, 0 to 1 on every axis, in the caller's current pose.
     */
    static void submitProjectionFrame(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int color) {
        submitBoxFrame(poseStack, submitNodeCollector, 1.0F, 1.0F, 1.0F, color, PROJECTION_FRAME_WIDTH);
    }

    /**
     * The box always starts at the pose origin, e.g. sizes 3, 2, 1 frame the box from (0,0,0) to
     * (3,2,1).
     */
    static void submitBoxFrame(PoseStack poseStack,
                               SubmitNodeCollector submitNodeCollector,
                               float xSize,
                               float ySize,
                               float zSize,
                               int color,
                               float lineWidth) {
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                ProjectionRenderTypes.projectionLines(),
                (pose, buffer) -> renderBoxFrame(pose, buffer, color, lineWidth, 0.0F, 0.0F, 0.0F, xSize, ySize, zSize));
    }

    /**
     * Each box of the shape gets its own twelve edges, so a shape made of several boxes also shows
     * the edges where those boxes touch; the double bounds are narrowed to float.
     */
    static void submitShapeFrame(PoseStack poseStack,
                                 SubmitNodeCollector submitNodeCollector,
                                 VoxelShape shape,
                                 int color,
                                 float lineWidth) {
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                ProjectionRenderTypes.projectionLines(),
                (pose, buffer) -> shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> renderBoxFrame(
                        pose,
                        buffer,
                        color,
                        lineWidth,
                        (float) minX,
                        (float) minY,
                        (float) minZ,
                        (float) maxX,
                        (float) maxY,
                        (float) maxZ)));
    }

    /**
     * Writes six faces for every box of the shape, using the fill render type instead of the line
     * type.
     */
    static void submitShapeFill(PoseStack poseStack,
                                SubmitNodeCollector submitNodeCollector,
                                VoxelShape shape,
                                int color) {
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                ProjectionRenderTypes.projectionFill(),
                (pose, buffer) -> shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> renderBoxFill(
                        pose,
                        buffer,
                        color,
                        (float) minX,
                        (float) minY,
                        (float) minZ,
                        (float) maxX,
                        (float) maxY,
                        (float) maxZ)));
    }

    /**
     * No callback is submitted for an empty list; otherwise all faces share one callback, each
     * written as four vertices in the order of its stored corners.
     */
    static void submitFaceFills(PoseStack poseStack,
                                SubmitNodeCollector submitNodeCollector,
                                List<FillFace> faces) {
        if (faces.isEmpty()) {
            return;
        }

        submitNodeCollector.submitCustomGeometry(
                poseStack,
                ProjectionRenderTypes.projectionFill(),
                (pose, buffer) -> {
                    for (FillFace face : faces) {
                        quad(pose, buffer, face.color(),
                                face.x1(), face.y1(), face.z1(),
                                face.x2(), face.y2(), face.z2(),
                                face.x3(), face.y3(), face.z3(),
                                face.x4(), face.y4(), face.z4());
                    }
                });
    }

    /**
     * One callback is submitted per batch, because each batch can have its own render type. A quad
     * whose pos is in hiddenCells is skipped, so hiding a cell removes its textured preview
     * without rebuilding the batches.
     */
    static void submitTexturedQuads(PoseStack poseStack,
                                    SubmitNodeCollector submitNodeCollector,
                                    List<TexturedBatch> batches,
                                    Set<BlockPos> hiddenCells) {
        if (batches.isEmpty()) {
            return;
        }

        for (TexturedBatch batch : batches) {
            submitNodeCollector.submitCustomGeometry(
                    poseStack,
                    batch.renderType(),
                    (pose, buffer) -> {
                        // Made inside the callback so each batch has its own light and overlay,
                        // and only the color changes from quad to quad.
                        QuadInstance instance = new QuadInstance();
                        instance.setLightCoords(batch.lightCoords());
                        instance.setOverlayCoords(batch.overlayCoords());
                        for (TexturedQuad quad : batch.quads()) {
                            if (hiddenCells.contains(quad.pos())) {
                                continue;
                            }

                            instance.setColor(quad.color());
                            putProjectedBakedQuad(pose, buffer, quad, instance);
                        }
                    });
        }
    }

    /**
     * All segments share one callback, but each keeps its own color and width.
     */
    static void submitLineSegments(PoseStack poseStack,
                                   SubmitNodeCollector submitNodeCollector,
                                   List<LineSegment> lines) {
        if (lines.isEmpty()) {
            return;
        }

        submitNodeCollector.submitCustomGeometry(
                poseStack,
                ProjectionRenderTypes.projectionLines(),
                (pose, buffer) -> {
                    for (LineSegment segment : lines) {
                        line(pose, buffer, segment.color(), segment.lineWidth(),
                                segment.x1(), segment.y1(), segment.z1(),
                                segment.x2(), segment.y2(), segment.z2());
                    }
                });
    }

    /**
     * Skips boxes whose cell is in hiddenCells, like submitTexturedQuads, so a cell hidden through
     * the same set loses both its texture and its frame.
     */
    static void submitBoxFrames(PoseStack poseStack,
                                SubmitNodeCollector submitNodeCollector,
                                List<FrameBox> boxes,
                                Set<BlockPos> hiddenCells) {
        if (boxes.isEmpty()) {
            return;
        }

        submitNodeCollector.submitCustomGeometry(
                poseStack,
                ProjectionRenderTypes.projectionLines(),
                (pose, buffer) -> {
                    for (FrameBox box : boxes) {
                        if (hiddenCells.contains(box.pos())) {
                            continue;
                        }

                        renderBoxFrame(
                                pose,
                                buffer,
                                box.color(),
                                box.lineWidth(),
                                box.minX(),
                                box.minY(),
                                box.minZ(),
                                box.maxX(),
                                box.maxY(),
                                box.maxZ());
                    }
                });
    }

    /**
     * Twelve edges: four around the bottom (minY) face, four around the top face, then four
     * verticals joining matching corners. Each edge is a separate vertex pair, so every corner is
     * written three times.
     */
    private static void renderBoxFrame(PoseStack.Pose pose,
                                       VertexConsumer buffer,
                                       int color,
                                       float lineWidth,
                                       float minX,
                                       float minY,
                                       float minZ,
                                       float maxX,
                                       float maxY,
                                       float maxZ) {
        line(pose, buffer, color, lineWidth, minX, minY, minZ, maxX, minY, minZ);
        line(pose, buffer, color, lineWidth, maxX, minY, minZ, maxX, minY, maxZ);
        line(pose, buffer, color, lineWidth, maxX, minY, maxZ, minX, minY, maxZ);
        line(pose, buffer, color, lineWidth, minX, minY, maxZ, minX, minY, minZ);
        line(pose, buffer, color, lineWidth, minX, maxY, minZ, maxX, maxY, minZ);
        line(pose, buffer, color, lineWidth, maxX, maxY, minZ, maxX, maxY, maxZ);
        line(pose, buffer, color, lineWidth, maxX, maxY, maxZ, minX, maxY, maxZ);
        line(pose, buffer, color, lineWidth, minX, maxY, maxZ, minX, maxY, minZ);
        line(pose, buffer, color, lineWidth, minX, minY, minZ, minX, maxY, minZ);
        line(pose, buffer, color, lineWidth, maxX, minY, minZ, maxX, maxY, minZ);
        line(pose, buffer, color, lineWidth, maxX, minY, maxZ, maxX, maxY, maxZ);
        line(pose, buffer, color, lineWidth, minX, minY, maxZ, minX, maxY, maxZ);
    }

    /**
     * Writes one baked quad's four vertices directly instead of through a block model. Each
     * position is scaled by 0.94, shifted by 0.03, moved to the quad's x, y and z and then
     * transformed by the pose; e.g. model x 1 on a quad at x 2 gives 2 + 0.03 + 0.94 = 2.97. Light
     * combines the instance light with the quad's emission, and all four vertices share the face
     * normal transformed by the pose.
     */
    private static void putProjectedBakedQuad(PoseStack.Pose pose,
                                              VertexConsumer buffer,
                                              TexturedQuad texturedQuad,
                                              QuadInstance instance) {
        BakedQuad quad = texturedQuad.quad();
        Vector3fc normalVec = quad.direction().getUnitVec3f();
        Vector3f normal = pose.transformNormal(normalVec, new Vector3f());
        int lightEmission = quad.materialInfo().lightEmission();

        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = quad.position(vertex);
            // The UV pair comes packed in one long and is split into U and V for addVertex.
            long packedUv = quad.packedUV(vertex);
            int color = instance.getColor(vertex);
            int light = instance.getLightCoordsWithEmission(vertex, lightEmission);

            float x = texturedQuad.x() + BLOCK_PREVIEW_OFFSET + position.x() * BLOCK_PREVIEW_SCALE;
            float y = texturedQuad.y() + BLOCK_PREVIEW_OFFSET + position.y() * BLOCK_PREVIEW_SCALE;
            float z = texturedQuad.z() + BLOCK_PREVIEW_OFFSET + position.z() * BLOCK_PREVIEW_SCALE;
            Vector3f transformed = pose.pose().transformPosition(x, y, z, new Vector3f());
            buffer.addVertex(
                    transformed.x(),
                    transformed.y(),
                    transformed.z(),
                    color,
                    UVPair.unpackU(packedUv),
                    UVPair.unpackV(packedUv),
                    instance.overlayCoords(),
                    light,
                    normal.x(),
                    normal.y(),
                    normal.z());
        }
    }

    /**
     * Both vertices store the direction from start to end as their normal, without normalizing it,
     * e.g. (0,0,0) to (2,0,0) gives (2,0,0) and a zero-length segment gives a zero vector.
     */
    private static void line(PoseStack.Pose pose,
                             VertexConsumer buffer,
                             int color,
                             float lineWidth,
                             float x1,
                             float y1,
                             float z1,
                             float x2,
                             float y2,
                             float z2) {
        float nx = x2 - x1;
        float ny = y2 - y1;
        float nz = z2 - z1;
        buffer.addVertex(pose, x1, y1, z1)
                .setColor(color)
                .setNormal(pose, nx, ny, nz)
                .setLineWidth(lineWidth);
        buffer.addVertex(pose, x2, y2, z2)
                .setColor(color)
                .setNormal(pose, nx, ny, nz)
                .setLineWidth(lineWidth);
    }

    /**
     * Faces in order minZ, maxZ, minX, maxX, maxY, minY; each is written as four corners.
     */
    private static void renderBoxFill(PoseStack.Pose pose,
                                      VertexConsumer buffer,
                                      int color,
                                      float minX,
                                      float minY,
                                      float minZ,
                                      float maxX,
                                      float maxY,
                                      float maxZ) {
        quad(pose, buffer, color, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ);
        quad(pose, buffer, color, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, minX, minY, maxZ);
        quad(pose, buffer, color, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, minX, minY, minZ);
        quad(pose, buffer, color, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ);
        quad(pose, buffer, color, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ);
        quad(pose, buffer, color, minX, minY, maxZ, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ);
    }

    /**
     * Writes only position and color for each vertex, with no UV, light or normal, as the fill
     * geometry is drawn untextured.
     */
    private static void quad(PoseStack.Pose pose,
                             VertexConsumer buffer,
                             int color,
                             float x1,
                             float y1,
                             float z1,
                             float x2,
                             float y2,
                             float z2,
                             float x3,
                             float y3,
                             float z3,
                             float x4,
                             float y4,
                             float z4) {
        buffer.addVertex(pose, x1, y1, z1).setColor(color);
        buffer.addVertex(pose, x2, y2, z2).setColor(color);
        buffer.addVertex(pose, x3, y3, z3).setColor(color);
        buffer.addVertex(pose, x4, y4, z4).setColor(color);
    }

    /**
     * Four corners in the order they are written, plus one color for the whole face.
     */
    record FillFace(float x1,
                    float y1,
                    float z1,
                    float x2,
                    float y2,
                    float z2,
                    float x3,
                    float y3,
                    float z3,
                    float x4,
                    float y4,
                    float z4,
                    int color) {
    }

    /**
     * pos is used only to test against hiddenCells, while x, y and z give the origin added to the
     * vertex positions. immutable() means a mutable position the caller changes later cannot
     * change the lookup.
     */
    record TexturedQuad(BlockPos pos, float x, float y, float z, BakedQuad quad, int color) {
        TexturedQuad {
            pos = pos.immutable();
        }
    }

    /**
     * The render type, light and overlay apply to every quad in the batch; quads must be non-null.
     */
    record TexturedBatch(RenderType renderType, List<TexturedQuad> quads, int lightCoords, int overlayCoords) {
        TexturedBatch {
            quads = Objects.requireNonNull(quads, "quads");
        }
    }

    /**
     * A segment from point 1 to point 2 with its own color and width.
     */
    record LineSegment(float x1,
                       float y1,
                       float z1,
                       float x2,
                       float y2,
                       float z2,
                       int color,
                       float lineWidth) {
    }

    /**
     * pos only decides whether the box is hidden; the min and max values are the drawn corners.
     * pos is stored immutable, as in TexturedQuad.
     */
    record FrameBox(BlockPos pos,
                    float minX,
                    float minY,
                    float minZ,
                    float maxX,
                    float maxY,
                    float maxZ,
                    int color,
                    float lineWidth) {
        FrameBox {
            pos = pos.immutable();
        }
    }
}
