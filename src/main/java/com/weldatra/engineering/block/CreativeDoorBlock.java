/*
 * Makes a two-block door that acts as a portal into a generated room, with an oversized outline
 * and collision box. Only the lower half gets a CreativeDoorBlockEntity; doorAt and
 * doorFromLootParams step from the upper half down to reach it. When the door is open, a server
 * player standing in it is handed with that entity to CreativeDoorService.activateDoor, flagged by
 * isExitDoor. While open, non-exit doors show portal particles picked by the room feature. A bound
 * door drops an item that carries the entity's saved data.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.CreativeDoorBlockEntity;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModParticleTypes;
import com.weldatra.engineering.world.CreativeDoorService;
import com.weldatra.engineering.world.CreativeRoomFeature;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class CreativeDoorBlock extends DoorBlock implements EntityBlock {
	/**
	 * simpleCodec only supplies properties, so decoding uses the one-argument constructor:
	 * interior size 16 and feature NONE.
	 */
	public static final MapCodec<CreativeDoorBlock> CODEC = simpleCodec(CreativeDoorBlock::new);
	private static final double LUXURY_MIN_DEPTH = 5.2;
	private static final double LUXURY_MAX_DEPTH = 10.9;
	private static final double LUXURY_OPEN_MAX_DEPTH = 13.6;
	private static final double LUXURY_OPEN_MIN_DEPTH = 2.4000000000000004;
	private static final double LUXURY_MIN_WIDTH = -3.0;
	private static final double LUXURY_MAX_WIDTH = 19.0;
	private static final double LUXURY_HEIGHT = 32.0;
	/**
	 * Block.box takes pixel units (16 per block), so these boxes reach 3 pixels past each side of
	 * the block and 32 pixels up, covering both door halves from the lower block.
	 */
	private static final VoxelShape CLOSED_EAST_WEST_LOWER = Block.box(LUXURY_MIN_DEPTH, 0.0, LUXURY_MIN_WIDTH, LUXURY_MAX_DEPTH, LUXURY_HEIGHT, LUXURY_MAX_WIDTH);
	/**
	 * The upper-half boxes run from -16 to 16, which is the same two-block volume seen from the
	 * block above.
	 */
	private static final VoxelShape CLOSED_EAST_WEST_UPPER = Block.box(LUXURY_MIN_DEPTH, -16.0, LUXURY_MIN_WIDTH, LUXURY_MAX_DEPTH, 16.0, LUXURY_MAX_WIDTH);
	private static final VoxelShape CLOSED_NORTH_SOUTH_LOWER = Block.box(LUXURY_MIN_WIDTH, 0.0, LUXURY_MIN_DEPTH, LUXURY_MAX_WIDTH, LUXURY_HEIGHT, LUXURY_MAX_DEPTH);
	private static final VoxelShape CLOSED_NORTH_SOUTH_UPPER = Block.box(LUXURY_MIN_WIDTH, -16.0, LUXURY_MIN_DEPTH, LUXURY_MAX_WIDTH, 16.0, LUXURY_MAX_DEPTH);
	/**
	 * Open boxes keep the closed width and height but reach deeper on one side only. For EAST the
	 * far depth grows from 10.9 to 13.6, and WEST lowers the near depth instead.
	 */
	private static final VoxelShape OPEN_EAST_LOWER = Block.box(LUXURY_MIN_DEPTH, 0.0, LUXURY_MIN_WIDTH, LUXURY_OPEN_MAX_DEPTH, LUXURY_HEIGHT, LUXURY_MAX_WIDTH);
	private static final VoxelShape OPEN_EAST_UPPER = Block.box(LUXURY_MIN_DEPTH, -16.0, LUXURY_MIN_WIDTH, LUXURY_OPEN_MAX_DEPTH, 16.0, LUXURY_MAX_WIDTH);
	private static final VoxelShape OPEN_WEST_LOWER = Block.box(LUXURY_OPEN_MIN_DEPTH, 0.0, LUXURY_MIN_WIDTH, LUXURY_MAX_DEPTH, LUXURY_HEIGHT, LUXURY_MAX_WIDTH);
	private static final VoxelShape OPEN_WEST_UPPER = Block.box(LUXURY_OPEN_MIN_DEPTH, -16.0, LUXURY_MIN_WIDTH, LUXURY_MAX_DEPTH, 16.0, LUXURY_MAX_WIDTH);
	private static final VoxelShape OPEN_SOUTH_LOWER = Block.box(LUXURY_MIN_WIDTH, 0.0, LUXURY_MIN_DEPTH, LUXURY_MAX_WIDTH, LUXURY_HEIGHT, LUXURY_OPEN_MAX_DEPTH);
	private static final VoxelShape OPEN_SOUTH_UPPER = Block.box(LUXURY_MIN_WIDTH, -16.0, LUXURY_MIN_DEPTH, LUXURY_MAX_WIDTH, 16.0, LUXURY_OPEN_MAX_DEPTH);
	private static final VoxelShape OPEN_NORTH_LOWER = Block.box(LUXURY_MIN_WIDTH, 0.0, LUXURY_OPEN_MIN_DEPTH, LUXURY_MAX_WIDTH, LUXURY_HEIGHT, LUXURY_MAX_DEPTH);
	private static final VoxelShape OPEN_NORTH_UPPER = Block.box(LUXURY_MIN_WIDTH, -16.0, LUXURY_OPEN_MIN_DEPTH, LUXURY_MAX_WIDTH, 16.0, LUXURY_MAX_DEPTH);
	private final int interiorSize;
	private final CreativeRoomFeature feature;

	public CreativeDoorBlock(BlockBehaviour.Properties properties) {
		this(properties, 16, CreativeRoomFeature.NONE);
	}

	public CreativeDoorBlock(BlockBehaviour.Properties properties, int interiorSize) {
		this(properties, interiorSize, CreativeRoomFeature.NONE);
	}

	public CreativeDoorBlock(BlockBehaviour.Properties properties, int interiorSize, CreativeRoomFeature feature) {
		super(BlockSetType.WARPED, properties);
		// Sizes below 1 are clamped, so 0 or -5 become 1.
		this.interiorSize = Math.max(1, interiorSize);
		// A null feature is stored as NONE, so portalParticle and feature() never see null.
		this.feature = feature == null ? CreativeRoomFeature.NONE : feature;
	}

	@Override
	public MapCodec<? extends DoorBlock> codec() {
		return CODEC;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
		// Only the lower half owns the block entity, so upper-half lookups step down one block.
		if (blockState.getValue(HALF) == DoubleBlockHalf.UPPER) {
			return null;
		}
		return new CreativeDoorBlockEntity(worldPosition, blockState);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		return super.useWithoutItem(state, level, pos, player, hitResult);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		if (!usesLuxuryModel()) {
			return super.getShape(state, level, pos, context);
		}
		return luxuryShape(state);
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		if (!usesLuxuryModel()) {
			return super.getCollisionShape(state, level, pos, context);
		}
		// An open door has no collision, so entities can move into its space and reach
		// entityInside. The outline from getShape keeps the full luxury box.
		return state.getValue(OPEN) ? Shapes.empty() : luxuryShape(state);
	}

	@Override
	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean isPrecise) {
		// The vanilla effects run first. After that, only open doors on the server act, and only
		// for entities not on portal cooldown.
		super.entityInside(state, level, pos, entity, effectApplier, isPrecise);
		if (!state.getValue(OPEN) || level.isClientSide() || entity.isOnPortalCooldown()) {
			return;
		}
		if (entity instanceof ServerPlayer player && entity.canUsePortal(false)) {
			CreativeDoorBlockEntity door = doorAt(level, state, pos);
			if (door != null) {
				// The exit flag from isExitDoor tells the service which way this door leads.
				CreativeDoorService.activateDoor(player, door, isExitDoor());
			}
		}
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		super.animateTick(state, level, pos, random);
		if (!shouldEmitCreativePortalParticles(state)) {
			return;
		}

		Direction facing = state.getValue(FACING);
		Direction.Axis axis = facing.getAxis();
		// Each call spawns four particles, but shouldEmitCreativePortalParticles must pass first:
		// open, lower half, not an exit door.
		for (int i = 0; i < 4; i++) {
			// This spreads particles ±0.34 across the door plane. For example, nextDouble 0.5
			// gives 0, the door's center line.
			double alongDoor = (random.nextDouble() - 0.5) * 0.68;
			double x = pos.getX() + 0.5;
			// Particle heights run from 0.2 to 1.8 above the lower block, so they span both
			// halves.
			double y = pos.getY() + 0.20 + random.nextDouble() * 1.60;
			double z = pos.getZ() + 0.5;

			// For facing on the X axis the door plane runs along Z, so the spread goes on z and
			// the 0.08 push on x. For Z-axis facings the two swap.
			if (axis == Direction.Axis.X) {
				x += facing.getStepX() * 0.08;
				z += alongDoor;
			} else {
				x += alongDoor;
				z += facing.getStepZ() * 0.08;
			}

			// Drift is 0.07–0.14 against the facing, plus ±0.01 sideways jitter. For EAST with
			// nextDouble 0.5, xSpeed is -0.105 before jitter.
			double drift = 0.07 + random.nextDouble() * 0.07;
			double xSpeed = -facing.getStepX() * drift + (random.nextDouble() - 0.5) * 0.02;
			double ySpeed = (random.nextDouble() - 0.5) * 0.03;
			double zSpeed = -facing.getStepZ() * drift + (random.nextDouble() - 0.5) * 0.02;
			level.addParticle(portalParticle(), x, y, z, xSpeed, ySpeed, zSpeed);
		}
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		// The upper half drops nothing, so a broken door yields one item, taken from the lower
		// half.
		if (asItem() == Items.AIR || state.getValue(HALF) == DoubleBlockHalf.UPPER) {
			return Collections.emptyList();
		}
		CreativeDoorBlockEntity door = doorFromLootParams(state, params);
		// An unbound door, or one whose entity can't be found, drops a plain item.
		if (door == null || !door.isBound()) {
			return List.of(new ItemStack(this));
		}

		ItemStack stack = new ItemStack(this);
		TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, params.getLevel().registryAccess());
		// Only the entity's custom data is written, and it goes into the stack's block entity
		// component for CREATIVE_DOOR, so placing the item restores the binding.
		door.saveCustomOnly(output);
		BlockItem.setBlockEntityData(stack, ModBlockEntities.CREATIVE_DOOR.get(), output);
		return List.of(stack);
	}

	protected boolean isExitDoor() {
		return false;
	}

	public int interiorSize() {
		return interiorSize;
	}

	public CreativeRoomFeature feature() {
		return feature;
	}

	private boolean usesLuxuryModel() {
		return true;
	}

	/**
	 * Closed shapes depend only on the facing axis, since the slab sits on the same plane either
	 * way. Open shapes depend on the exact facing.
	 */
	private static VoxelShape luxuryShape(BlockState state) {
		boolean upper = state.getValue(HALF) == DoubleBlockHalf.UPPER;
		if (!state.getValue(OPEN)) {
			return state.getValue(FACING).getAxis() == Direction.Axis.X
				? (upper ? CLOSED_EAST_WEST_UPPER : CLOSED_EAST_WEST_LOWER)
				: (upper ? CLOSED_NORTH_SOUTH_UPPER : CLOSED_NORTH_SOUTH_LOWER);
		}
		return switch (state.getValue(FACING)) {
			case EAST -> upper ? OPEN_EAST_UPPER : OPEN_EAST_LOWER;
			case WEST -> upper ? OPEN_WEST_UPPER : OPEN_WEST_LOWER;
			case SOUTH -> upper ? OPEN_SOUTH_UPPER : OPEN_SOUTH_LOWER;
			// The default branch covers NORTH; UP and DOWN are not valid door facings.
			default -> upper ? OPEN_NORTH_UPPER : OPEN_NORTH_LOWER;
		};
	}

	private boolean shouldEmitCreativePortalParticles(BlockState state) {
		return state.getValue(OPEN) && state.getValue(HALF) == DoubleBlockHalf.LOWER && !isExitDoor();
	}

	private SimpleParticleType portalParticle() {
		// NONE and any feature not listed fall back to the plain CREATIVE_PORTAL particle.
		return switch (feature) {
			case GROWTH -> ModParticleTypes.CREATIVE_PORTAL_GROWTH.get();
			case CREATURES -> ModParticleTypes.CREATIVE_PORTAL_CREATURES.get();
			case MONSTERS -> ModParticleTypes.CREATIVE_PORTAL_MONSTERS.get();
			case NATURAL -> ModParticleTypes.CREATIVE_PORTAL_NATURAL.get();
			default -> ModParticleTypes.CREATIVE_PORTAL.get();
		};
	}

	private static CreativeDoorBlockEntity doorFromLootParams(BlockState state, LootParams.Builder params) {
		// The loot context's block entity is tried first. If it is missing, the block position is
		// rebuilt from ORIGIN.
		BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
		if (blockEntity instanceof CreativeDoorBlockEntity door) {
			return door;
		}

		Vec3 origin = params.getOptionalParameter(LootContextParams.ORIGIN);
		if (origin == null) {
			return null;
		}

		BlockPos pos = BlockPos.containing(origin);
		// For an upper half, the position moves down to the lower half, which holds the entity.
		if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
			pos = pos.below();
		}

		BlockEntity lowerBlockEntity = params.getLevel().getBlockEntity(pos);
		return lowerBlockEntity instanceof CreativeDoorBlockEntity door ? door : null;
	}

	private static CreativeDoorBlockEntity doorAt(BlockGetter level, BlockState state, BlockPos pos) {
		BlockPos lowerPos = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
		BlockEntity blockEntity = level.getBlockEntity(lowerPos);
		return blockEntity instanceof CreativeDoorBlockEntity door ? door : null;
	}
}
