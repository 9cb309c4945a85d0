/*
 * Holds a short client-side list of Kala visual cues from the network, ages them by client tick
 * and draws the live ones as glowing geometry. receive stores each cue and, for an impact, moves
 * the end of the release cue sharing its shot id. onTick advances the shared clock, expires cues,
 * clears all of them on a dimension change and chimes when a Kala draw first reaches 20 ticks.
 * onExtract copies live cues into the render state as frames with fractional ages, and onSubmit
 * reads them back and draws release or impact geometry with the shared light render type.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.network.KalaVisualPayload;
import com.weldatra.engineering.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Quaternionf;

/** Resolves Kala's visual cues into the extracted render state. */
public final class KalaVisualEffects {
	private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(
			Identifier.fromNamespaceAndPath("etg_engineering", "kala_celestial_cues"));
	private static final List<Cue> CUES = new ArrayList<>();
	/**
	 * Shared tick counter; a cue's age is clock minus its started value.
	 */
	private static int clock;
	private static String dimension = "";
	private static boolean wasFullyDrawn;

	private KalaVisualEffects() {
	}

	public static void receive(KalaVisualPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null
				|| !payload.dimension().equals(minecraft.level.dimension().identifier().toString())) {
			return;
		}
		Vec3 end = payload.position();
		if (payload.kind() == KalaVisualPayload.Kind.RELEASE) {
			// Ray-casts up to 64 blocks against block collision shapes, ignoring fluids; a miss
			// yields the far point.
			Vec3 desired = payload.position().add(payload.direction().normalize().scale(64.0));
			end = minecraft.level.clip(new ClipContext(payload.position(), desired,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player)).getLocation();
		} else {
			// An impact cue pulls the matching release beam's end to the hit position.
			for (int i = 0; i < CUES.size(); i++) {
				Cue previous = CUES.get(i);
				if (previous.payload().kind() == KalaVisualPayload.Kind.RELEASE
						&& previous.payload().shotId() == payload.shotId()) {
					// The end moves toward the hit but stays within 64 blocks: a hit 100 blocks
					// away leaves it 64 blocks along that line.
					Vec3 displacement = payload.position().subtract(previous.payload().position());
					double length = Math.min(64.0, displacement.length());
					CUES.set(i, new Cue(previous.payload(), previous.started(),
							previous.payload().position().add(displacement.normalize().scale(length))));
				}
			}
		}
		// Cap the number of live cues, dropping the oldest.
		if (CUES.size() >= 32) {
			// Removing before adding holds the list at 32 cues.
			CUES.removeFirst();
		}
		CUES.add(new Cue(payload, clock, end));
	}

	public static void onTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		String current = minecraft.level == null ? "" : minecraft.level.dimension().identifier().toString();
		// A dimension change or an unloaded level resets the clock and cues, so no cue carries
		// into another world.
		if (!current.equals(dimension) || minecraft.level == null) {
			CUES.clear();
			clock = 0;
			wasFullyDrawn = false;
			dimension = current;
		}
		// Pausing freezes the clock, so cues neither age nor expire.
		if (minecraft.level == null || minecraft.isPaused()) {
			return;
		}
		clock++;
		CUES.removeIf(cue -> clock - cue.started() >= lifetime(cue.payload().kind()));
		boolean full = minecraft.player != null && minecraft.player.isUsingItem()
				&& minecraft.player.getUseItem().is(ModItems.KALA.get())
				&& minecraft.player.getTicksUsingItem() >= 20;
		// wasFullyDrawn makes the chime play only on the tick the draw crosses 20 ticks, not on
		// every tick it stays held.
		if (full && !wasFullyDrawn) {
			minecraft.getSoundManager().play(
					SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.55f));
		}
		wasFullyDrawn = full;
	}

	public static void onExtract(ExtractLevelRenderStateEvent event) {
		float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<Frame> frames = new ArrayList<>();
		String current = event.getLevel().dimension().identifier().toString();
		for (Cue cue : CUES) {
			// The partial tick smooths age between ticks: clock 10, started 4 and partial 0.5 give
			// an age of 6.5.
			float age = clock - cue.started() + partial;
			if (cue.payload().dimension().equals(current) && age < lifetime(cue.payload().kind())) {
				frames.add(new Frame(cue.payload(), cue.end(), age));
			}
		}
		event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
	}

	public static void onSubmit(SubmitCustomGeometryEvent event) {
		List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
		if (frames == null || frames.isEmpty()) {
			return;
		}
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
		for (Frame frame : frames) {
			// Cues more than 128 blocks from the camera are skipped, compared by squared distance.
			if (camera.distanceToSqr(frame.payload().position()) > 128.0 * 128.0) {
				continue;
			}
			PoseStack poses = event.getPoseStack();
			poses.pushPose();
			Vec3 position = frame.payload().position();
			// Geometry is built around the cue origin, so the pose moves there relative to the
			// camera.
			poses.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
			event.getSubmitNodeCollector().submitCustomGeometry(poses, KalaRenderTypes.light(),
					(pose, out) -> {
						if (frame.payload().kind() == KalaVisualPayload.Kind.RELEASE) {
							release(pose, out, frame);
						} else {
							impact(pose, out, frame);
						}
					});
			poses.popPose();
		}
	}

	private static void release(PoseStack.Pose pose, VertexConsumer out, Frame frame) {
		float fade = KalaVisualTiming.releaseFade(frame.age());
		float power = Math.clamp(frame.payload().power(), 0f, 1f);
		Vec3 end = frame.end().subtract(frame.payload().position());
		// The muzzle sits 0.85 along the direction, or half the beam length if that is shorter: a
		// 1-block beam starts at 0.5.
		Vec3 muzzle = frame.payload().direction().normalize().scale(Math.min(0.85, end.length() * 0.5));
		if (end.subtract(muzzle).lengthSqr() > 0.01) {
			KalaRuneGeometry.beam(pose, out, muzzle, end, 0.025f + power * 0.025f,
					KalaRuneGeometry.WHITE, fade * 0.85f);
		}
		// A fresh stack seeded with the submitted pose gives a frame whose +Z follows the shot,
		// for the seals and strands.
		PoseStack beamPoses = new PoseStack();
		beamPoses.last().set(pose);
		beamPoses.translate(muzzle.x, muzzle.y, muzzle.z);
		beamPoses.mulPose(rotation(frame.payload().direction()));
		for (int ring = 0; ring < 2; ring++) {
			beamPoses.pushPose();
			beamPoses.translate(0.0, 0.0, 0.35 + ring * 0.55);
			// Ring 0 starts at radius 0.4 and ring 1 at 0.62, both growing 4.5% per tick of age
			// and spinning opposite ways.
			float radius = (0.4f + ring * 0.22f) * (1f + frame.age() * 0.045f);
			KalaRuneGeometry.seal(beamPoses.last(), out, radius, frame.age() * (ring == 0 ? 0.08f : -0.06f),
					fade * 0.85f, true);
			beamPoses.popPose();
		}
		// Three strands 120 degrees apart wind over at most 18 blocks in 28 steps; their radius
		// swells from 0.10 at the ends to 0.28 midway.
		double length = Math.min(end.subtract(muzzle).length(), 18.0);
		for (int strand = 0; strand < 3; strand++) {
			for (int step = 0; step < 28; step++) {
				double z0 = length * step / 28.0;
				double z1 = length * (step + 1) / 28.0;
				double a0 = z0 * 1.4 + strand * Math.PI * 2.0 / 3.0 - frame.age() * 0.13;
				double a1 = z1 * 1.4 + strand * Math.PI * 2.0 / 3.0 - frame.age() * 0.13;
				double r = 0.10 + Math.sin(step * Math.PI / 28.0) * 0.18;
				KalaRuneGeometry.beam(beamPoses.last(), out, new Vec3(Math.cos(a0) * r, Math.sin(a0) * r, z0),
						new Vec3(Math.cos(a1) * r, Math.sin(a1) * r, z1), 0.010f,
						strand == 1 ? KalaRuneGeometry.GOLD : KalaRuneGeometry.VIOLET, fade * 0.35f);
			}
		}
	}

	private static void impact(PoseStack.Pose pose, VertexConsumer out, Frame frame) {
		float fade = KalaVisualTiming.impactFade(frame.age());
		PoseStack rings = new PoseStack();
		rings.last().set(pose);
		rings.mulPose(rotation(frame.payload().direction()));
		rings.translate(0.0, 0.0, -0.04);
		for (int layer = 0; layer < 3; layer++) {
			// Each layer's growth input starts 2 ticks after the one before and spans 16 ticks; a
			// non-positive growth skips the layer, and layer 1 drops the elaborate detail.
			float growth = KalaVisualTiming.smooth((frame.age() - layer * 2f) / 16f);
			if (growth <= 0f) {
				continue;
			}
			rings.pushPose();
			rings.translate(0.0, 0.0, -layer * 0.18);
			float radius = (2.6f + layer * 1.35f) * growth;
			KalaRuneGeometry.seal(rings.last(), out, radius, frame.age() * (layer % 2 == 0 ? 0.045f : -0.038f),
					fade * (0.9f - layer * 0.14f), layer != 1);
			rings.popPose();
		}
		PoseStack ground = new PoseStack();
		ground.last().set(pose);
		ground.translate(0.0, 0.04, 0.0);
		// Rotating 90 degrees about X lays the XY rings flat, 0.04 above the impact point.
		ground.mulPose(Axis.XP.rotationDegrees(90f));
		float expansion = KalaVisualTiming.smooth(frame.age() / 22f);
		KalaRuneGeometry.ring(ground.last(), out, 5.5f * expansion, frame.age() * 0.03f, fade * 0.65f,
				KalaRuneGeometry.GOLD, false);
		KalaRuneGeometry.ring(ground.last(), out, 4.7f * expansion, -frame.age() * 0.02f, fade * 0.35f,
				KalaRuneGeometry.VIOLET, true);
		float opening = Math.min(1f, frame.age() / 5f);
		for (int i = 0; i < 36; i++) {
			// y steps from about 0.972 to -0.972 and the horizontal radius is sqrt(1 - y*y), so
			// each of the 36 ray directions has unit length.
			double y = 1.0 - (i + 0.5) / 18.0;
			double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
			double angle = i * 2.399963;
			Vec3 direction = new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
			// Lengths cycle from 1.8 to 3.4 by index mod 5 and reach full size after 5 ticks; each
			// ray starts at 42% of its length.
			float length = (1.8f + (i % 5) * 0.4f) * opening;
			KalaRuneGeometry.beam(pose, out, direction.scale(length * 0.42), direction.scale(length), 0.035f,
					i % 3 == 0 ? KalaRuneGeometry.GOLD : KalaRuneGeometry.WHITE, fade * 0.7f);
			if (i % 2 == 0) {
				// Every second ray sheds a jewel that drifts outward and falls with the square of
				// age.
				Vec3 point = direction.scale(length + frame.age() * 0.035)
						.add(0.0, -frame.age() * frame.age() * 0.0009, 0.0);
				KalaRuneGeometry.jewel(pose, out, point, 0.038f, fade * 0.65f);
			}
		}
		// The central jewel shrinks from 0.165 toward 0.015 as expansion rises from 0 to 1.
		KalaRuneGeometry.jewel(pose, out, Vec3.ZERO, 0.15f * (1f - expansion) + 0.015f, fade);
	}

	/**
	 * A near-zero direction falls back to the identity rotation.
	 */
	private static Quaternionf rotation(Vec3 direction) {
		// The rune geometry lies in local XY; this turns local +Z onto the given direction.
		return direction.lengthSqr() < 0.00000001 ? new Quaternionf()
				: new Quaternionf().rotationTo(0f, 0f, 1f, (float) direction.x, (float) direction.y, (float) direction.z);
	}

	private static int lifetime(KalaVisualPayload.Kind kind) {
		// Release cues live 18 ticks, impacts 32.
		return kind == KalaVisualPayload.Kind.RELEASE ? 18 : 32;
	}

	/**
	 * end is where drawing stops: the clipped or impact-adjusted point for a release, and the
	 * payload position otherwise.
	 */
	private record Cue(KalaVisualPayload payload, int started, Vec3 end) {
	}

	private record Frame(KalaVisualPayload payload, Vec3 end, float age) {
	}
}
