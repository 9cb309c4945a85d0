/*
 * Translates a horizontal facing into a clockwise angle and into the projection transform used
 * when a captured grid is placed back facing that way. North is the untouched orientation, and up
 * or down makes both methods throw IllegalArgumentException.
 */
package com.weldatra.engineering.world;

import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class NasumiOrientation {
	private NasumiOrientation() {
	}

	public static int clockwiseDegrees(Direction facing) {
		return switch (facing) {
			case NORTH -> 0;
			case EAST -> 90;
			case SOUTH -> 180;
			case WEST -> 270;
			default -> throw new IllegalArgumentException("Na Sumeru requires a horizontal facing");
		};
	}

	public static ProjectionTransform transform(Direction facing, int xSize, int zSize) {
		return switch (facing) {
			case NORTH -> ProjectionTransform.IDENTITY;
			// A quarter turn lays the grid's z extent along x, so the shift uses zSize; a grid 3
			// deep in z shifts by 2 on x.
			case EAST -> new ProjectionTransform(ProjectionRotation.CLOCKWISE_90, false, false, new BlockPos(zSize - 1, 0, 0));
			case SOUTH -> new ProjectionTransform(ProjectionRotation.CLOCKWISE_180, false, false, new BlockPos(xSize - 1, 0, zSize - 1));
			case WEST -> new ProjectionTransform(ProjectionRotation.COUNTERCLOCKWISE_90, false, false, new BlockPos(0, 0, xSize - 1));
			default -> throw new IllegalArgumentException("Na Sumeru requires a horizontal facing");
		};
	}
}
