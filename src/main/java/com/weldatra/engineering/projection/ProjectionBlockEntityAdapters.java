/*
 * Keeps adapters in a map keyed by id that preserves registration order. Capture asks the adapters
 * in that order, uses the first one that accepts the block, and stores that adapter's id in the
 * data. Apply, transform, cost and warnings each look the adapter up again by that stored id. Data
 * whose id is not registered here is therefore never applied, passes through transforms unchanged,
 * costs nothing and reports no warnings.
 */
package com.weldatra.engineering.projection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * 按注册顺序匹配的方块实体适配器集合，适配器 id 唯一。
 */
public final class ProjectionBlockEntityAdapters {
    public static final ProjectionBlockEntityAdapters EMPTY = new ProjectionBlockEntityAdapters(List.of());

    private final Map<String, ProjectionBlockEntityAdapter> adaptersById = new LinkedHashMap<>();

    /**
     * The constructor runs the same checks as register, so a duplicate id in the list makes
     * construction fail.
     */
    public ProjectionBlockEntityAdapters(List<ProjectionBlockEntityAdapter> adapters) {
        Objects.requireNonNull(adapters, "adapters");
        for (ProjectionBlockEntityAdapter adapter : adapters) {
            register(adapter);
        }
    }

    public void register(ProjectionBlockEntityAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        String id = adapter.id();
        // The id must parse as an identifier and must not already be used; either failure throws
        // before the map is changed.
        if (Identifier.tryParse(id == null ? "" : id) == null) {
            throw new IllegalArgumentException("Block entity adapter id must be a valid identifier");
        }
        if (adaptersById.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate block entity adapter id: " + id);
        }
        adaptersById.put(id, adapter);
    }

    public Optional<ProjectionBlockEntityData> captureSafeData(@Nullable ServerLevel level, ProjectionVolume volume, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity) {
        Objects.requireNonNull(volume, "volume");
        Objects.requireNonNull(pos, "pos");
        // Only the first adapter that accepts captures the data; adapters registered after it are
        // not asked.
        for (ProjectionBlockEntityAdapter adapter : adaptersById.values()) {
            if (adapter.canCapture(level, pos, state, blockEntity)) {
                // Stores the position as an offset from the volume's min corner: (12, 70, 5) in a
                // volume starting at (10, 64, 0) becomes (2, 6, 5), so the data no longer depends
                // on the world position.
                return Optional.of(new ProjectionBlockEntityData(
                        pos.getX() - volume.min().getX(),
                        pos.getY() - volume.min().getY(),
                        pos.getZ() - volume.min().getZ(),
                        adapter.id(),
                        adapter.captureSafeData(level, volume, pos, state, blockEntity)
                ));
            }
        }
        return Optional.empty();
    }

    public boolean applyAfterPlacement(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            ProjectionBlockEntityData data
    ) {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(data, "data");
        ProjectionBlockEntityAdapter adapter = adaptersById.get(data.adapterId());
        // Returns false both when the stored adapter id is unknown and when the adapter reports
        // failure.
        return adapter != null && adapter.applyAfterPlacement(level, pos, state, data);
    }

    public ProjectionBlockEntityData transformSafeData(ProjectionBlockEntityData data, ProjectionTransform transform) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(transform, "transform");
        ProjectionBlockEntityAdapter adapter = adaptersById.get(data.adapterId());
        return adapter == null ? data : adapter.transformSafeData(data, transform);
    }

    public ProjectionMaterialBill materialCost(ProjectionBlockEntityData data) {
        Objects.requireNonNull(data, "data");
        ProjectionBlockEntityAdapter adapter = adaptersById.get(data.adapterId());
        return adapter == null ? ProjectionMaterialBill.empty() : adapter.materialCost(data);
    }

    public List<String> warnings(ProjectionBlockEntityData data) {
        Objects.requireNonNull(data, "data");
        ProjectionBlockEntityAdapter adapter = adaptersById.get(data.adapterId());
        return adapter == null ? List.of() : adapter.warnings(data);
    }

    public int size() {
        return adaptersById.size();
    }
}
