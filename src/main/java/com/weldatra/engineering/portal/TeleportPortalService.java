/*
 * Turns an entity stepping into a teleport portal into a TeleportTransition to the portal its
 * anchor has selected, or null when no valid trip exists. destination finds the source structure
 * and anchor, looks up the selected id in the saved directory, then loads and checks the target
 * anchor and frame. Along the way it clears or unpublishes entries that no longer hold. transition
 * then maps the entity's place in the source opening onto the target opening and finds a
 * collision-free spot there.
 */
package com.weldatra.engineering.portal;

import com.weldatra.engineering.block.entity.TeleportAnchorBlockEntity;
import com.weldatra.engineering.registry.ModItems;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Resolves validated portal transitions between linked teleport anchors.
 */
public final class TeleportPortalService {
	private TeleportPortalService() {
	}

	@Nullable
	public static TeleportTransition destination(
			ServerLevel sourceLevel,
			Entity entity,
			BlockPos entryPos,
			Direction.Axis sourceAxis) {
		Optional<TeleportPortalStructure> sourceResult =
				TeleportPortalStructure.resolveFromInterior(sourceLevel, entryPos, sourceAxis);
		if (sourceResult.isEmpty()) {
			return null;
		}
		TeleportPortalStructure source = sourceResult.get();
		// The anchor block entity holds the selection, so a structure without an anchor there
		// cannot send anything.
		if (!(sourceLevel.getBlockEntity(source.anchorPos()) instanceof TeleportAnchorBlockEntity sourceAnchor)) {
			return null;
		}

		Optional<UUID> selectedTarget = sourceAnchor.selectedTarget();
		if (selectedTarget.isEmpty()) {
			return null;
		}

		TeleportPortalDirectory directory = TeleportPortalDirectory.get(sourceLevel.getServer());
		Optional<TeleportPortalDirectory.PortalRecord> targetRecord = directory.get(selectedTarget.get());
		if (targetRecord.isEmpty()) {
			// A selection that points at a portal no longer in the directory is cleared on the
			// source anchor.
			sourceAnchor.selectTarget(null);
			return null;
		}
		Identifier targetDimensionId = Identifier.tryParse(targetRecord.get().dimension());
		// A dimension string that cannot be parsed can never resolve, so its record is removed.
		if (targetDimensionId == null) {
			directory.unpublish(targetRecord.get().id());
			return null;
		}

		ResourceKey<Level> targetDimension = ResourceKey.create(Registries.DIMENSION, targetDimensionId);
		ServerLevel targetLevel = sourceLevel.getServer().getLevel(targetDimension);
		// A dimension the server does not have returns null but keeps the record.
		if (targetLevel == null) {
			return null;
		}
		TeleportPortalDirectory.PortalRecord record = targetRecord.get();
		// The chunks are loaded first so the block entity and frame checks below see real blocks
		// rather than an unloaded area.
		loadPortalChunks(targetLevel, record);
		// The target is unpublished when its anchor is missing, now has a different portal id, or
		// no longer holds a teleport stone in slot 0.
		if (!(targetLevel.getBlockEntity(record.anchor()) instanceof TeleportAnchorBlockEntity targetAnchor)
				|| !targetAnchor.portalId().equals(record.id())
				|| !targetAnchor.getItem(0).is(ModItems.TELEPORT_STONE.get())) {
			directory.unpublish(record.id());
			return null;
		}
		// The target frame is rebuilt from the live world rather than from the saved geometry, so
		// a broken frame unpublishes the record.
		Optional<TeleportPortalStructure> targetResult =
				TeleportPortalStructure.resolve(targetLevel, record.anchor());
		if (targetResult.isEmpty()) {
			directory.unpublish(record.id());
			return null;
		}
		return transition(entity, source, targetLevel, targetResult.get());
	}

	private static void loadPortalChunks(
			ServerLevel targetLevel,
			TeleportPortalDirectory.PortalRecord record) {
		// The span runs along the bottom row from the column just before bottomLeft to the column
		// width steps past it, covering both side frame blocks.
		Direction right = TeleportPortalStructure.right(record.axis());
		BlockPos firstFrame = record.bottomLeft().relative(right.getOpposite());
		BlockPos lastFrame = record.bottomLeft().relative(right, record.width());
		int minimumX = Math.min(firstFrame.getX(), lastFrame.getX());
		int maximumX = Math.max(firstFrame.getX(), lastFrame.getX());
		int minimumZ = Math.min(firstFrame.getZ(), lastFrame.getZ());
		int maximumZ = Math.max(firstFrame.getZ(), lastFrame.getZ());
		// Example: if those columns sit at x 14 and 17, floorDiv by 16 gives chunk columns 0 and
		// 1, and both are loaded.
		for (int chunkX = Math.floorDiv(minimumX, 16); chunkX <= Math.floorDiv(maximumX, 16); chunkX++) {
			for (int chunkZ = Math.floorDiv(minimumZ, 16); chunkZ <= Math.floorDiv(maximumZ, 16); chunkZ++) {
				targetLevel.getChunk(chunkX, chunkZ);
			}
		}
	}

	private static TeleportTransition transition(
			Entity entity,
			TeleportPortalStructure source,
			ServerLevel targetLevel,
			TeleportPortalStructure target) {
		EntityDimensions dimensions = entity.getDimensions(entity.getPose());
		BlockUtil.FoundRectangle sourceRectangle = new BlockUtil.FoundRectangle(
				source.bottomLeft(),
				source.width(),
				source.height());
		// Reuse vanilla's clamped local-coordinate preservation to find the same relative
		// opening in the target frame.
		Vec3 relative = PortalShape.getRelativePosition(
				sourceRectangle,
				source.axis(),
				entity.position(),
				dimensions);
		double usableWidth = target.width();
		double usableHeight = target.height();
		// A 90 degree yaw turn is applied when the two portals lie on different axes.
		int rotation = source.axis() == target.axis() ? 0 : 90;
		// Example: an entity width of 0.6, a target width of 2 and a relative x of 0.5 give 0.3 +
		// 1.4 × 0.5 = 1.0 block from the left edge.
		double offsetRight = dimensions.width() / 2.0
				+ Math.max(0.0, usableWidth - dimensions.width()) * relative.x();
		// Example: a height of 1.8, a target height of 3 and a relative y of 0.5 give 0.6 block
		// above the bottom.
		double offsetUp = Math.max(0.0, usableHeight - dimensions.height()) * relative.y();
		// Half a block centres the entity in the portal's depth, shifted by its forward offset
		// from the source.
		double offsetForward = 0.5 + relative.z();
		// On an X-axis portal the width runs along x and the depth along z, and on a Z-axis portal
		// the two swap.
		boolean xAligned = target.axis() == Direction.Axis.X;
		BlockPos targetBottomLeft = target.bottomLeft();
		Vec3 desired = new Vec3(
				targetBottomLeft.getX() + (xAligned ? offsetRight : offsetForward),
				targetBottomLeft.getY() + offsetUp,
				targetBottomLeft.getZ() + (xAligned ? offsetForward : offsetRight));
		Vec3 collisionFree = PortalShape.findCollisionFreePosition(desired, targetLevel, entity, dimensions);
		// On arrival, plays the portal sound, starts the portal cooldown so the entity is not sent
		// straight back, and places a portal ticket at the landing block.
		TeleportTransition.PostTeleportTransition post = TeleportTransition.PLAY_PORTAL_SOUND
				.then(actor -> actor.setPortalCooldown())
				.then(actor -> actor.placePortalTicket(BlockPos.containing(actor.position())));
		// Velocity and rotation are relative, so the zero delta keeps the entity's current motion
		// and the yaw value is added to its facing.
		return new TeleportTransition(
				targetLevel,
				collisionFree,
				Vec3.ZERO,
				rotation,
				0.0F,
				Relative.union(Relative.DELTA, Relative.ROTATION),
				post);
	}
}
