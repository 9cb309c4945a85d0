/*
 * Turns a volume and pattern into area-fill tasks. positions walks the volume bottom-up and keeps
 * what the pattern includes, and fillTasks wraps each kept position in ProjectionTask.areaFill
 * with the same stack and state. The overloads without a pattern go through the same path with
 * SOLID.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 将投影体积按形状模式展开为区域填充任务。
 */
public final class ProjectionAreaPlanner {
    private ProjectionAreaPlanner() {
    }

    public static List<ProjectionTask> fillTasks(
            ProjectionVolume volume,
            ItemStack requiredStack,
            BlockState placementState,
            int maxTasks
    ) {
        return fillTasks(volume, ProjectionAreaPattern.SOLID, requiredStack, placementState, maxTasks);
    }

    public static List<ProjectionTask> fillTasks(
            ProjectionVolume volume,
            ProjectionAreaPattern pattern,
            ItemStack requiredStack,
            BlockState placementState,
            int maxTasks
    ) {
        Objects.requireNonNull(volume, "volume");
        Objects.requireNonNull(pattern, "pattern");
        Objects.requireNonNull(requiredStack, "requiredStack");
        Objects.requireNonNull(placementState, "placementState");

        // An empty stack or an air state returns no tasks before the size limit is checked, so an
        // oversized volume does not throw in that case.
        if (requiredStack.isEmpty() || placementState.isAir()) {
            return List.of();
        }

        List<BlockPos> positions = positions(volume, pattern, maxTasks);
        List<ProjectionTask> tasks = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            tasks.add(ProjectionTask.areaFill(pos, requiredStack, placementState));
        }
        return List.copyOf(tasks);
    }

    static List<BlockPos> fillPositions(ProjectionVolume volume, int maxTasks) {
        return positions(volume, ProjectionAreaPattern.SOLID, maxTasks);
    }

    static List<BlockPos> positions(ProjectionVolume volume, ProjectionAreaPattern pattern, int maxTasks) {
        Objects.requireNonNull(volume, "volume");
        Objects.requireNonNull(pattern, "pattern");

        // The limit applies to the whole volume, not to the positions the pattern keeps: a
        // 10x10x10 HOLLOW area has 488 shell blocks, yet it is rejected with maxTasks 500 because
        // it holds 1000 blocks. A maxTasks of zero or below rejects any volume that has blocks.
        long blockCount = volume.blockCount();
        if (blockCount > maxTasks) {
            throw new IllegalArgumentException(
                    "Projection area contains " + blockCount + " blocks, limit is " + maxTasks
            );
        }

        // The check above caps blockCount at maxTasks, which is an int, so toIntExact cannot
        // overflow; for patterns that skip positions, this capacity is only an upper bound.
        List<BlockPos> positions = new ArrayList<>(Math.toIntExact(blockCount));
        volume.forEachBottomUp(pos -> {
            if (pattern.includes(volume, pos)) {
                positions.add(pos);
            }
        });
        return List.copyOf(positions);
    }
}
