/*
 * Item that asks LimitedParallelSpaceService to open a portal or delete the player's space, then
 * shows the outcome as an overlay message. Clicking a block places the portal on the clicked
 * surface, while using it in the air places it three blocks ahead at the player's feet height;
 * sneaking in either case routes to delete instead. Both placement paths end in open, which turns
 * the service's result into a translation key, and only the server acts.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.world.LimitedParallelSpaceService;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Opens a portal to the player's parallel space; using it while sneaking
 * requests deletion of that space instead.
 */
public final class LimitedParallelSpaceGunItem extends Item {
	/**
	 * Horizontal distance ahead of the player for portals opened without a clicked block.
	 */
	private static final double AIR_PLACEMENT_DISTANCE = 3.0;
	/**
	 * Distance the portal is pushed out from a clicked surface along its normal.
	 */
	private static final double SURFACE_OFFSET = 0.08;

	public LimitedParallelSpaceGunItem(Properties properties) {
		// The swing animation is switched off for this item.
		super(properties
				.stacksTo(1)
				.component(
						DataComponents.SWING_ANIMATION,
						new SwingAnimation(SwingAnimationType.NONE, 6)
				));
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (context.getLevel().isClientSide()) {
			return InteractionResult.CONSUME;
		}
		if (!(context.getPlayer() instanceof ServerPlayer player)) {
			return InteractionResult.PASS;
		}
		if (player.isShiftKeyDown()) {
			return delete(player);
		}

		Direction clickedFace = context.getClickedFace();
		// Wall clicks face the portal out of the wall; floor and ceiling clicks face it back
		// toward the player.
		Direction normal = clickedFace.getAxis().isHorizontal()
				? clickedFace
				: player.getDirection().getOpposite();
		Vec3 click = context.getClickLocation();
		// On a floor or ceiling the bottom sits 0.02 above the click point; on a wall it snaps
		// down to the block row, so a click at y 64.7 gives 64.
		double bottomY = clickedFace.getAxis() == Direction.Axis.Y
				? click.y + 0.02
				: Math.floor(click.y);
		// The offset moves the portal out along the normal, so it sits in front of the wall rather
		// than inside it.
		Vec3 portalPosition = new Vec3(
				click.x + normal.getStepX() * SURFACE_OFFSET,
				bottomY,
				click.z + normal.getStepZ() * SURFACE_OFFSET
		);
		return open(player, portalPosition, normal.toYRot());
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (level.isClientSide()) {
			return InteractionResult.CONSUME;
		}
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}
		if (serverPlayer.isShiftKeyDown()) {
			return delete(serverPlayer);
		}

		Vec3 look = player.getLookAngle();
		Vec3 horizontal = new Vec3(look.x, 0, look.z);
		// Looking almost straight up or down leaves a near-zero horizontal vector, so the cardinal
		// facing is used instead of normalizing it.
		if (horizontal.lengthSqr() < 1.0E-6) {
			Direction direction = player.getDirection();
			horizontal = new Vec3(direction.getStepX(), 0, direction.getStepZ());
		} else {
			horizontal = horizontal.normalize();
		}
		Direction normal = player.getDirection().getOpposite();
		Vec3 portalPosition = player.position().add(horizontal.scale(AIR_PLACEMENT_DISTANCE));
		// Height is reset to the player's feet so looking up or down does not lift or lower the
		// portal.
		portalPosition = new Vec3(portalPosition.x, player.getY(), portalPosition.z);
		return open(serverPlayer, portalPosition, normal.toYRot());
	}

	private static InteractionResult open(ServerPlayer player, Vec3 portalPosition, float yaw) {
		LimitedParallelSpaceService.OpenAttempt attempt = LimitedParallelSpaceService
				.openPortal(player, portalPosition, yaw, player.getXRot());
		// The switch expression has no default, so a new result constant will not compile until it
		// is mapped here.
		String messageKey = switch (attempt.result()) {
			case OPENED -> "message.etg_engineering.limited_parallel_space.opened";
			case ALREADY_ACTIVE -> "message.etg_engineering.limited_parallel_space.already_active";
			case RESETTING -> "message.etg_engineering.limited_parallel_space.resetting";
			case INVALID_SOURCE_WORLD -> "message.etg_engineering.limited_parallel_space.invalid_source_world";
			case INVALID_POSITION -> "message.etg_engineering.limited_parallel_space.invalid_position";
			case MISSING_TARGET_WORLD -> "message.etg_engineering.limited_parallel_space.missing_dimension";
			case INSTANCE_LIMIT_REACHED -> "message.etg_engineering.limited_parallel_space.instance_limit";
		};
		// Only an already active space passes an argument, the days it has left.
		Component message = attempt.result() == LimitedParallelSpaceService.OpenResult.ALREADY_ACTIVE
				? Component.translatable(messageKey, remainingDays(attempt.remainingTicks()))
				: Component.translatable(messageKey);
		player.sendOverlayMessage(message);
		return InteractionResult.SUCCESS_SERVER;
	}

	private static InteractionResult delete(ServerPlayer player) {
		LimitedParallelSpaceService.DeleteAttempt attempt = LimitedParallelSpaceService.requestDelete(player);
		String messageKey = switch (attempt.result()) {
			case WARNING -> "message.etg_engineering.limited_parallel_space.delete_warning";
			case DELETED -> "message.etg_engineering.limited_parallel_space.deleted";
			case NO_ACTIVE_SESSION -> "message.etg_engineering.limited_parallel_space.no_active";
			case INSIDE_PARALLEL_SPACE -> "message.etg_engineering.limited_parallel_space.delete_inside";
			case RESETTING -> "message.etg_engineering.limited_parallel_space.resetting";
		};
		player.sendOverlayMessage(Component.translatable(messageKey));
		return InteractionResult.SUCCESS_SERVER;
	}

	private static String remainingDays(long ticks) {
		// A day is 24,000 ticks, so 36,000 ticks gives "1.50"; negative values show as "0.00", and
		// Locale.ROOT keeps the decimal point a dot.
		double days = Math.max(0L, ticks) / 24_000.0;
		return String.format(Locale.ROOT, "%.2f", days);
	}
}
