/*
 * Renders an item as a special model: two textured faces plus glowing ornaments, all placed in the
 * item's unit-square coordinates. `extractArgument` samples the game tick, the partial tick and a
 * charge value into a `Frame`. `submit` passes that frame to two geometry callbacks: the surface
 * in order 1 and the ornaments in order 2. `drawTicks` comes from the `draw_ticks` field through
 * `Unbaked`. It picks the texture stage, and whether it is non-negative decides if the drawing
 * effects appear at all.
 */
package com.weldatra.engineering.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class KalaCelestialRenderer implements SpecialModelRenderer<KalaCelestialRenderer.Frame> {
    /**
     * `CENTER` anchors the arrow, rings and feathers. `FORWARD` points along the up-left diagonal
     * of the XY plane, and `SIDE` along the perpendicular up-right diagonal.
     */
    private static final Vec3 CENTER = new Vec3(0.43, 0.57, 0.56);
    private static final Vec3 GRIP_JEWEL = new Vec3(0.34375, 0.625, 0.56);
    private static final Vec3 FORWARD = new Vec3(-1.0, 1.0, 0.0).normalize();
    private static final Vec3 SIDE = new Vec3(1.0, 1.0, 0.0).normalize();
    /**
     * Rotates local +Z onto `FORWARD`, so each seal's local frame faces along the arrow diagonal.
     */
    private static final Quaternionf RING_ROTATION = new Quaternionf()
            .rotationTo(0.0F, 0.0F, 1.0F, (float) FORWARD.x, (float) FORWARD.y, 0.0F);
    /**
     * Ranges from -1 to 20; -1 means the item is not being drawn.
     */
    private final int drawTicks;

    public KalaCelestialRenderer(int drawTicks) {
        this.drawTicks = drawTicks;
    }

    @Override
    public void submit(
            @Nullable Frame frame,
            PoseStack poses,
            SubmitNodeCollector collector,
            int lightCoords,
            int overlayCoords,
            boolean hasFoil,
            int outlineColor) {
        // A null frame draws nothing.
        if (frame == null) {
            return;
        }

        // `0xff00ffff` fixes alpha, green and blue at 255, and red comes from charge. For example,
        // charge 0.5 gives 128, so the colour is `0xff80ffff`.
        int color = 0xff00ffff | Math.round(frame.charge() * 255.0F) << 16;
        int stage = KalaVisualTiming.textureStage(drawTicks);
        // Two faces at z 0.533 and 0.467 make a thin slab around z = 0.5.
        collector.order(1).submitCustomGeometry(poses, KalaRenderTypes.surface(stage), (pose, out) -> {
            face(pose, out, 0.533F, color);
            face(pose, out, 0.467F, color);
        });
        collector.order(2).submitCustomGeometry(poses, KalaRenderTypes.light(),
                (pose, out) -> ornaments(pose, out, frame, stage));
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        // The idle box hugs the slab. While drawing, it grows by 0.3 on X and Y and spans z 0.1 to
        // 1.0 to hold the feathers, motes and sparks.
        float extra = drawTicks < 0 ? 0.02F : 0.3F;
        output.accept(new Vector3f(-extra, -extra, drawTicks < 0 ? 0.42F : 0.1F));
        output.accept(new Vector3f(1.0F + extra, 1.0F + extra, drawTicks < 0 ? 0.6F : 1.0F));
    }

    @Override
    public Frame extractArgument(ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded the tick is 0, so the animation sits at its start.
        long tick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return new Frame(
                tick,
                partial,
                KalaVisualTiming.charge(drawTicks, partial),
                drawTicks >= 0);
    }

    private static void ornaments(PoseStack.Pose pose, VertexConsumer out, Frame frame, int stage) {
        // Converts to seconds at 20 ticks each, wrapping every 24000 ticks (1200 s), which keeps
        // the float small.
        float time = (frame.tick() % 24_000L + frame.partial()) / 20.0F;
        float charge = KalaVisualTiming.smooth(frame.charge());
        KalaRuneGeometry.jewel(pose, out, GRIP_JEWEL, 0.012F + charge * 0.039F, 0.45F + charge * 0.55F);

        // Limb-end anchors shift with the texture stage.
        Vec3 bottom = new Vec3((stage == 3 ? 7.0 : 5.0) / 32.0, 0.09375, 0.56);
        // At stage 3 the top anchor drops from y 27/32 = 0.84375 to 25/32 = 0.78125.
        Vec3 top = new Vec3(0.90625, (stage == 3 ? 25.0 : 27.0) / 32.0, 0.56);
        KalaRuneGeometry.star(pose, out, bottom, 0.010F + charge * 0.018F, 0.3F + charge * 0.25F);
        KalaRuneGeometry.star(pose, out, top, 0.010F + charge * 0.018F, 0.3F + charge * 0.25F);

        // Everything below appears only while the item is being drawn.
        if (!frame.drawing()) {
            return;
        }
        // Ten motes travel from the limb ends to the grip jewel, evenly spaced by a phase offset
        // of 0.1. Even indices start at the top and odd ones at the bottom. Each bulges out in z
        // by up to 0.1 and is brightest halfway along.
        for (int i = 0; i < 10; i++) {
            double phase = (time * 0.32 + i * 0.1) % 1.0;
            Vec3 start = i % 2 == 0 ? top : bottom;
            Vec3 point = start.lerp(GRIP_JEWEL, phase)
                    .add(0.0, 0.0, Math.sin(phase * Math.PI) * 0.1);
            KalaRuneGeometry.star(
                    pose,
                    out,
                    point,
                    0.006F + charge * 0.008F,
                    (float) Math.sin(phase * Math.PI) * (0.2F + charge * 0.6F));
        }

        // Charge is scaled by 1.25, so the argument to `smooth` reaches 1 at charge 0.8.
        float deploy = KalaVisualTiming.smooth(frame.charge() * 1.25F);
        PoseStack ringPoses = new PoseStack();
        for (int layer = 0; layer < 3; layer++) {
            // The argument turns positive once charge passes 0, 0.16 and 0.32 for layers 0, 1 and
            // 2. Layers whose smoothed growth is not positive are skipped.
            float growth = KalaVisualTiming.smooth((frame.charge() - layer * 0.16F) / 0.65F);
            if (growth <= 0.0F) {
                continue;
            }
            Vec3 center = CENTER.add(FORWARD.scale(0.08 + layer * 0.2));
            // The incoming pose is reloaded for each layer, so one layer's translation and
            // rotation don't build on the previous one.
            ringPoses.last().set(pose);
            ringPoses.translate(center.x, center.y, center.z);
            ringPoses.mulPose(RING_ROTATION);
            // Layer 1 at full growth has radius 0.255; at zero growth it would be 30% of that.
            float radius = (0.19F + layer * 0.065F) * (0.3F + growth * 0.7F);
            // Even layers spin one way and odd layers the other, each with its own phase offset.
            float spin = time * (layer % 2 == 0 ? 0.32F : -0.25F) + layer * 0.6F;
            KalaRuneGeometry.seal(ringPoses.last(), out, radius, spin, growth * (0.4F + charge * 0.4F), layer != 1);
        }

        // The arrow stroke runs from 0.17 behind `CENTER` to a tip 0.57 ahead along `FORWARD`.
        Vec3 arrowTip = CENTER.add(FORWARD.scale(0.57));
        KalaRuneGeometry.stroke(pose, out, CENTER.subtract(FORWARD.scale(0.17)), arrowTip,
                0.006F + charge * 0.005F, 0xF4EEFF, 0.3F + charge * 0.7F);
        KalaRuneGeometry.jewel(pose, out, arrowTip, 0.018F + charge * 0.025F, 0.25F + charge * 0.75F);

        // Two mirrored fans of eight feathers. Roots sit near the centre, and tips reach out by
        // `deploy`. Feather 0's tip is 0.34 sideways and 0.32 forward; feather 7's is 0.655
        // sideways and 0.198 back (all scaled by `deploy`).
        for (int side : new int[] {-1, 1}) {
            for (int feather = 0; feather < 8; feather++) {
                Vec3 root = CENTER.add(SIDE.scale(side * 0.07))
                        .subtract(FORWARD.scale(0.08 + feather * 0.023));
                Vec3 tip = CENTER.add(SIDE.scale(side * (0.34 + feather * 0.045) * deploy))
                        .add(FORWARD.scale((0.32 - feather * 0.074) * deploy))
                        .add(0.0, 0.0, 0.02);
                KalaRuneGeometry.feather(pose, out, root, tip, 0.035F * deploy, charge * 0.75F);
            }
        }

        // Above charge 0.94, a pulsing star marks the arrow tip. Sixteen sparks circle an ellipse
        // with half-axes 0.48 along `SIDE` and 0.35 along `FORWARD`, and every fourth spark is
        // drawn larger.
        if (frame.charge() > 0.94F) {
            float pulse = 0.7F + 0.3F * (float) Math.sin(time * Math.PI);
            KalaRuneGeometry.star(pose, out, arrowTip, 0.075F, pulse);
            for (int i = 0; i < 16; i++) {
                double angle = time * 0.7 + i * Math.TAU / 16.0;
                Vec3 spark = CENTER.add(SIDE.scale(Math.cos(angle) * 0.48))
                        .add(FORWARD.scale(Math.sin(angle) * 0.35))
                        .add(0.0, 0.0, 0.1);
                KalaRuneGeometry.star(pose, out, spark, i % 4 == 0 ? 0.018F : 0.009F, 0.3F * pulse);
            }
        }
    }

    /**
     * A unit-square quad with V flipped, so the texture's top row maps to y = 1.
     */
    private static void face(PoseStack.Pose pose, VertexConsumer out, float z, int color) {
        out.addVertex(pose, 0.0F, 0.0F, z).setUv(0.0F, 1.0F).setColor(color);
        out.addVertex(pose, 1.0F, 0.0F, z).setUv(1.0F, 1.0F).setColor(color);
        out.addVertex(pose, 1.0F, 1.0F, z).setUv(1.0F, 0.0F).setColor(color);
        out.addVertex(pose, 0.0F, 1.0F, z).setUv(0.0F, 0.0F).setColor(color);
    }

    /**
     * A per-frame snapshot: `charge` drives sizes and brightness, and `drawing` gates the
     * drawing-only ornaments.
     */
    public record Frame(long tick, float partial, float charge, boolean drawing) {
    }

    public record Unbaked(int drawTicks) implements SpecialModelRenderer.Unbaked<Frame> {
        /**
         * `draw_ticks` is optional and defaults to -1; the codec rejects values outside -1 to 20.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.intRange(-1, 20).optionalFieldOf("draw_ticks", -1).forGetter(Unbaked::drawTicks)
        ).apply(instance, Unbaked::new));

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public SpecialModelRenderer<Frame> bake(SpecialModelRenderer.BakingContext context) {
            return new KalaCelestialRenderer(drawTicks);
        }
    }
}
