/*
 * Draws an eye on every face of a teleport anchor as three stacked layers: socket, then iris or
 * gaze, then lid. extractRenderState reads the block's ACTIVE and HAS_STONE properties. It samples
 * a per-block TeleportAnchorEyeAnimation held in a weak map and copies the sampled stages into the
 * render state. submit then uses those stages as indexes into render type arrays built once in
 * static fields, so every stage must stay inside its array's size.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.block.TeleportAnchorBlock;
import com.weldatra.engineering.block.entity.TeleportAnchorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class TeleportAnchorEyeRenderer
        implements BlockEntityRenderer<TeleportAnchorBlockEntity, TeleportAnchorEyeRenderState> {
    /**
     * Packed light with both the block and sky parts at their maximum, so the iris layer ignores
     * the light level around the block.
     */
    private static final int FULL_BRIGHT_LIGHT = 0x00F000F0;
    /**
     * Per-layer offsets passed to TeleportAnchorEyeGeometry.faceVertices; they rise from socket to
     * iris to lid, the same sequence as the order values 0, 1 and 2 used in submit.
     */
    private static final float SOCKET_OFFSET = 0.0015F;
    private static final float IRIS_OFFSET = 0.0025F;
    private static final float LID_OFFSET = 0.0035F;
    private static final Identifier SOCKET_TEXTURE = texture("teleport_anchor_eye_socket");
    /**
     * These counts fix the valid stage ranges: iris frames 0 to 3, gaze stages 0 to 4 and lid
     * stages 0 to 5. A sampled value outside its range throws ArrayIndexOutOfBoundsException in
     * submit.
     */
    private static final Identifier[] IRIS_TEXTURES = textures("teleport_anchor_eye_iris_", 4);
    private static final Identifier[] GAZE_TEXTURES = textures("teleport_anchor_eye_gaze_", 5);
    private static final Identifier[] LID_TEXTURES = textures("teleport_anchor_eye_lid_", 6);
    private static final RenderType SOCKET_RENDER_TYPE = RenderTypes.entityCutout(SOCKET_TEXTURE, false);
    /**
     * Only the iris set uses the emissive eyes render type; gaze and lid frames use cutout, like
     * the socket.
     */
    private static final RenderType[] IRIS_RENDER_TYPES =
            renderTypes(IRIS_TEXTURES, true);
    private static final RenderType[] GAZE_RENDER_TYPES =
            renderTypes(GAZE_TEXTURES, false);
    private static final RenderType[] LID_RENDER_TYPES =
            renderTypes(LID_TEXTURES, false);
    /**
     * UV for each quad corner, in the order faceVertices returns them: corner 0 gets (0,0), 1 gets
     * (0,1), 2 gets (1,1) and 3 gets (1,0), so each face shows the whole texture.
     */
    private static final float[] FACE_U = {0.0F, 0.0F, 1.0F, 1.0F};
    private static final float[] FACE_V = {0.0F, 1.0F, 1.0F, 0.0F};
    /**
     * Holds one animation per block entity. Weak keys let an entry drop once the block entity is
     * no longer strongly reachable, and a later lookup builds a fresh one from the same position
     * seed.
     */
    private final Map<TeleportAnchorBlockEntity, TeleportAnchorEyeAnimation> animations =
            new WeakHashMap<>();

    public TeleportAnchorEyeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public TeleportAnchorEyeRenderState createRenderState() {
        return new TeleportAnchorEyeRenderState();
    }

    @Override
    public void extractRenderState(
            TeleportAnchorBlockEntity blockEntity,
            TeleportAnchorEyeRenderState state,
            float partialTicks,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(
                blockEntity, state, partialTicks, cameraPosition, breakProgress);
        BlockState blockState = blockEntity.getBlockState();
        // hasProperty guards getValue, which throws for a property the state lacks, so a block
        // state without ACTIVE counts as inactive.
        boolean active = blockState.hasProperty(TeleportAnchorBlock.ACTIVE)
                && blockState.getValue(TeleportAnchorBlock.ACTIVE);
        // Game time plus the partial tick gives a smooth time; for example, tick 1200 at partial
        // 0.25 gives 1200.25. Without a level, only the partial tick is used.
        double animationTime = blockEntity.getLevel() == null
                ? partialTicks
                : blockEntity.getLevel().getGameTime() + partialTicks;
        // The packed block position is the seed, so each anchor position keeps the same seed.
        long seed = blockEntity.getBlockPos().asLong();
        TeleportAnchorEyeAnimation animation =
                animations.computeIfAbsent(blockEntity, ignored -> new TeleportAnchorEyeAnimation(seed));
        TeleportAnchorEyeAnimation.Sample sample = animation.sample(active, animationTime);
        state.lidStage = sample.lidStage();
        state.irisFrame = sample.irisFrame();
        state.gazeStage = sample.gazeStage();
        state.irisVisible = sample.irisVisible();
        boolean hasStone = blockState.hasProperty(TeleportAnchorBlock.HAS_STONE)
                && blockState.getValue(TeleportAnchorBlock.HAS_STONE);
        // Gaze frames replace the iris only while the anchor is active and also holds a stone.
        state.trackingStone = active && hasStone;
    }

    @Override
    public void submit(
            TeleportAnchorEyeRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState camera) {
        // The socket is submitted with order 0, the iris or gaze with 1 and the lid with 2, which
        // sets the drawing sequence of the layers.
        submitLayer(submitNodeCollector.order(0), poseStack, SOCKET_RENDER_TYPE,
                SOCKET_OFFSET, state.lightCoords);
        if (state.irisVisible) {
            // The iris layer is skipped while the sample hides it; when drawn, it uses full-bright
            // light rather than the block's light.
            submitLayer(submitNodeCollector.order(1), poseStack, state.trackingStone
                            ? GAZE_RENDER_TYPES[state.gazeStage] : IRIS_RENDER_TYPES[state.irisFrame],
                    IRIS_OFFSET, FULL_BRIGHT_LIGHT);
        }
        submitLayer(submitNodeCollector.order(2), poseStack, LID_RENDER_TYPES[state.lidStage],
                LID_OFFSET, state.lightCoords);
    }

    private static void submitLayer(
            OrderedSubmitNodeCollector collector,
            PoseStack poseStack,
            RenderType renderType,
            float offset,
            int lightCoords) {
        // All six directions are emitted in one geometry callback, so each layer forms a shell of
        // six quads.
        collector.submitCustomGeometry(poseStack, renderType, (pose, buffer) -> {
            for (Direction face : Direction.values()) {
                eyeQuad(pose, buffer, face, offset, lightCoords);
            }
        });
    }

    private static void eyeQuad(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            Direction face,
            float offset,
            int lightCoords) {
        float[] vertices = TeleportAnchorEyeGeometry.faceVertices(face, offset);
        for (int vertex = 0; vertex < 4; vertex++) {
            // faceVertices packs x, y, z per corner, so corner 2 reads indices 6, 7 and 8. The
            // normal is the face's unit step, for example (0, 0, -1) for NORTH.
            int coordinate = vertex * 3;
            vertex(
                    pose,
                    buffer,
                    vertices[coordinate],
                    vertices[coordinate + 1],
                    vertices[coordinate + 2],
                    FACE_U[vertex],
                    FACE_V[vertex],
                    lightCoords,
                    face.getStepX(),
                    face.getStepY(),
                    face.getStepZ());
        }
    }

    private static void vertex(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            float x,
            float y,
            float z,
            float u,
            float v,
            int lightCoords,
            float normalX,
            float normalY,
            float normalZ) {
        // Opaque white leaves the texture colors unchanged, and NO_OVERLAY keeps the damage
        // overlay off.
        buffer.addVertex(pose, x, y, z)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(lightCoords)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath(
                "etg_engineering", "textures/block/" + name + ".png");
    }

    /**
     * Appends 0 through count minus 1 to the prefix, so a count of 4 yields the suffixes _0 to _3
     * under textures/block in the etg_engineering namespace.
     */
    private static Identifier[] textures(String prefix, int count) {
        Identifier[] textures = new Identifier[count];
        for (int index = 0; index < count; index++) {
            textures[index] = texture(prefix + index);
        }
        return textures;
    }

    private static RenderType[] renderTypes(Identifier[] textures, boolean emissive) {
        RenderType[] renderTypes = new RenderType[textures.length];
        for (int index = 0; index < textures.length; index++) {
            renderTypes[index] = emissive
                    ? RenderTypes.eyes(textures[index])
                    : RenderTypes.entityCutout(textures[index], false);
        }
        return renderTypes;
    }

    /**
     * Matches BlockEntityRenderer's view-distance method, which limits how far from the camera the
     * eye is drawn.
     */
    public int getViewDistance() {
        return 48;
    }
}
