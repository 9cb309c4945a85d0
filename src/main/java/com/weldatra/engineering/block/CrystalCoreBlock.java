/*
 * Makes a crystal block with a block entity that can face any of six directions. It shows its
 * stored and maximum amount when used with an empty hand, and keeps that data when broken. FACING
 * stores the attachment side chosen by CrystalCoreOrientation, while the shape points the opposite
 * way. All six shapes are built once at class load by rotating a stack of upward-pointing boxes,
 * and getShape picks one by FACING ordinal.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.PointerItem;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class CrystalCoreBlock extends BaseEntityBlock {
	public static final MapCodec<CrystalCoreBlock> CODEC = simpleCodec(CrystalCoreBlock::new);
	/**
	 * FACING is the side the crystal is attached to, opposite the direction it points. The default
	 * DOWN means it sits on a floor and points up.
	 */
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
	/**
	 * The boxes are for an upward crystal in unit block coordinates: a wide base at y 0–0.125
	 * narrowing to a spike ending at 0.875.
	 */
	private static final List<AABB> UP_PARTS = List.of(
		new AABB(0.125, 0.0, 0.125, 0.875, 0.125, 0.875),
		new AABB(0.1875, 0.125, 0.1875, 0.8125, 0.3125, 0.8125),
		new AABB(0.3125, 0.3125, 0.3125, 0.6875, 0.5, 0.6875),
		new AABB(0.3125, 0.5, 0.3125, 0.6875, 0.875, 0.6875)
	);
	/**
	 * SHAPES is built during static initialization after UP_PARTS, which createShapes reads, and
	 * is indexed by Direction.ordinal.
	 */
	private static final VoxelShape[] SHAPES = createShapes();

	public CrystalCoreBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
	}

	@Override
	public MapCodec<CrystalCoreBlock> codec() {
		return CODEC;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
		return new CrystalCoreBlockEntity(worldPosition, blockState);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		// Clicking the north face of a block gives attachment SOUTH, toward the supporting block,
		// so the crystal points NORTH, away from it.
		return defaultBlockState().setValue(FACING, CrystalCoreOrientation.attachmentDirectionForPlacement(context.getClickedFace()));
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is done as the rotation the mirror maps the current facing to, so it reuses
		// rotate.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPES[state.getValue(FACING).ordinal()];
	}

	@Override
	protected InteractionResult useItemOn(ItemStack itemStack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
		// PointerItem returns PASS so that item's own use handles the click. Any other item
		// returns TRY_WITH_EMPTY_HAND, which falls through to useWithoutItem.
		return itemStack.getItem() instanceof PointerItem
			? InteractionResult.PASS
			: InteractionResult.TRY_WITH_EMPTY_HAND;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		if (level.isClientSide()) {
			// The client returns CONSUME with no message; only the server reads the block entity
			// and sends the status.
			return InteractionResult.CONSUME;
		}
		if (level.getBlockEntity(pos) instanceof CrystalCoreBlockEntity core) {
			player.sendOverlayMessage(Component.translatable(
				"message.etg_engineering.etg_storage.status",
				Component.translatable("block.etg_engineering.etg_crystal_core"),
				core.etg().stored(),
				core.etg().capacity()
			));
			return InteractionResult.SUCCESS_SERVER;
		}
		return InteractionResult.PASS;
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		ItemStack stack = new ItemStack(this);
		BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
		// The data is attached only when the loot context supplies the block entity. Without it,
		// the drop is a plain item with no saved data.
		if (blockEntity instanceof CrystalCoreBlockEntity core) {
			TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, params.getLevel().registryAccess());
			core.saveCustomOnly(output);
			BlockItem.setBlockEntityData(stack, ModBlockEntities.ETG_CRYSTAL_CORE.get(), output);
		}
		return List.of(stack);
	}

	/**
	 * Each direction's shape is the union of every base box turned to point along crystalDirection
	 * of that facing, then optimized into a simpler shape.
	 */
	private static VoxelShape[] createShapes() {
		VoxelShape[] shapes = new VoxelShape[Direction.values().length];
		for (Direction direction : Direction.values()) {
			VoxelShape shape = Shapes.empty();
			for (AABB part : UP_PARTS) {
				shape = Shapes.or(shape, Shapes.create(rotateFromUp(part, CrystalCoreOrientation.crystalDirection(direction))));
			}
			shapes[direction.ordinal()] = shape.optimize();
		}
		return shapes;
	}

	private static AABB rotateFromUp(AABB box, Direction direction) {
		// The mins start at 1 and the maxes at 0, which works because every rotated corner lies in
		// the unit cube. Taking min and max over all eight corners gives the rotated box.
		double minX = 1.0, minY = 1.0, minZ = 1.0;
		double maxX = 0.0, maxY = 0.0, maxZ = 0.0;
		for (double x : new double[]{box.minX, box.maxX}) {
			for (double y : new double[]{box.minY, box.maxY}) {
				for (double z : new double[]{box.minZ, box.maxZ}) {
					double[] rotated = rotatePointFromUp(x, y, z, direction);
					minX = Math.min(minX, rotated[0]);
					minY = Math.min(minY, rotated[1]);
					minZ = Math.min(minZ, rotated[2]);
					maxX = Math.max(maxX, rotated[0]);
					maxY = Math.max(maxY, rotated[1]);
					maxZ = Math.max(maxZ, rotated[2]);
				}
			}
		}
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}

	private static double[] rotatePointFromUp(double x, double y, double z, Direction direction) {
		return switch (direction) {
			case UP -> new double[]{x, y, z};
			case DOWN -> new double[]{x, 1.0 - y, z};
			// NORTH maps y to 1-z, so the base at y 0–0.125 lands at z 0.875–1 on the south face
			// and the spike reaches toward north.
			case NORTH -> new double[]{x, z, 1.0 - y};
			case SOUTH -> new double[]{x, z, y};
			case WEST -> new double[]{1.0 - y, z, x};
			// EAST maps the base to x 0–0.125, on the west face, so the spike points east. WEST
			// does the mirror of this with 1-y.
			case EAST -> new double[]{y, z, 1.0 - x};
		};
	}
}
