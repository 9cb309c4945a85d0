/*
 * Extension point for carrying selected block entity data through a projection. canCapture decides
 * whether an adapter handles a block, and captureSafeData records its data as strings.
 * transformSafeData adjusts that data for a transform, and applyAfterPlacement writes it back once
 * the block exists. Level, state and block entity may be null, so implementations must cope with
 * their absence.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * 方块实体安全数据的扩展点：负责捕获、变换、放置后应用，以及可选的物料成本与警告。
 */
public interface ProjectionBlockEntityAdapter {
    String id();

    boolean canCapture(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
    );

    Map<String, String> captureSafeData(
            @Nullable ServerLevel level,
            ProjectionVolume volume,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
    );

    /**
     * By default, data is passed through unchanged, costs no materials and reports no warnings.
     */
    default ProjectionBlockEntityData transformSafeData(ProjectionBlockEntityData data, ProjectionTransform transform) {
        return data;
    }

    boolean applyAfterPlacement(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            ProjectionBlockEntityData data
    );

    default ProjectionMaterialBill materialCost(ProjectionBlockEntityData data) {
        return ProjectionMaterialBill.empty();
    }

    default List<String> warnings(ProjectionBlockEntityData data) {
        return List.of();
    }
}
