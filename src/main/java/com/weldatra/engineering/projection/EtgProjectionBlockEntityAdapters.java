/*
 * Lets a projection record, re-orient and restore a small string map of settings for each
 * supported block entity type. registerDefaults puts one adapter per supported block id into
 * ProjectionBlockEntityAdapterRegistry. On capture, an adapter accepts a block entity by its class
 * and turns chosen settings into a flat String-to-String map. Where an adapter overrides
 * transformSafeData, stored relative offsets are rotated or mirrored to match the projection
 * transform. After placement, applyAfterPlacement reads the map back onto the block entity now at
 * the position. Lists are stored as indexed keys plus a count key, and the shared parse helpers
 * turn malformed values into defaults instead of throwing.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CreativeDoorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageBlockEntity;
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Static holder for the adapter implementations and their shared key names and helpers; the
 * private constructor keeps it from being instantiated.
 */
public final class EtgProjectionBlockEntityAdapters {
    /**
     * Key names in the safe data map; capture, transform and apply in one adapter must all use the
     * same key for a value, or it reads back as its default.
     */
    private static final String POLICY_KEY = "policy";
    private static final String RESET_ONLY_POLICY = "reset_only";
    private static final String SELECTED_TARGET_KEY = "selected_target";
    private static final String GROWTH_MULTIPLIER_KEY = "growth_multiplier";
    private static final String AUTO_TILL_KEY = "auto_till";
    private static final String AUTO_HARVEST_KEY = "auto_harvest";
    private static final String ADJACENT_OUTPUT_COUNT_KEY = "adjacent_output_count";
    private static final String MAINTAIN_STOCK_KEY = "maintain_stock";
    private static final String BLUEPRINT_LOCKED_KEY = "blueprint_locked";
    private static final String CONTAINER_COUNT_KEY = "container_count";
    private static final String LABEL_KEY = "label";
    /**
     * Station container entries are spelled prefix + index + suffix, for example container_0_dx or
     * container_3_mode.
     */
    private static final String CONTAINER_PREFIX = "container_";
    private static final String CONTAINER_DX_SUFFIX = "_dx";
    private static final String CONTAINER_DY_SUFFIX = "_dy";
    private static final String CONTAINER_DZ_SUFFIX = "_dz";
    private static final String CONTAINER_MODE_SUFFIX = "_mode";
    /**
     * Dimension updater output entries follow the same scheme, for example
     * adjacent_output_1_enabled.
     */
    private static final String OUTPUT_PREFIX = "adjacent_output_";
    private static final String OUTPUT_DX_SUFFIX = "_dx";
    private static final String OUTPUT_DY_SUFFIX = "_dy";
    private static final String OUTPUT_DZ_SUFFIX = "_dz";
    private static final String OUTPUT_ENABLED_SUFFIX = "_enabled";
    /**
     * Set only after every registration call in registerDefaults has run, so a second call returns
     * without registering anything twice.
     */
    private static boolean registered;

    private EtgProjectionBlockEntityAdapters() {
    }

    /**
     * Registers the built-in adapters, one per block id, guarded by the registered flag.
     */
    public static void registerDefaults() {
        if (registered) {
            return;
        }

        // Collector prism and crystal core share one warning key; both are handled by the
        // reset-only adapter.
        ProjectionBlockEntityAdapterRegistry.register(resetOnly(
            "etg_engineering:collector_prism",
            CollectorPrismBlockEntity.class,
            "warning.etg_engineering.projection.block_entity.stored_etg_reset"
        ));
        ProjectionBlockEntityAdapterRegistry.register(resetOnly(
            "etg_engineering:etg_crystal_core",
            CrystalCoreBlockEntity.class,
            "warning.etg_engineering.projection.block_entity.stored_etg_reset"
        ));
        ProjectionBlockEntityAdapterRegistry.register(new ComprehensiveStationAdapter());
        ProjectionBlockEntityAdapterRegistry.register(resetOnly(
            "etg_engineering:logistics_storage_matrix",
            LogisticsStorageBlockEntity.class,
            "warning.etg_engineering.projection.logistics_storage.runtime_reset"
        ));
        ProjectionBlockEntityAdapterRegistry.register(new MatterUpdaterAdapter());
        ProjectionBlockEntityAdapterRegistry.register(new DimensionUpdaterAdapter());
        ProjectionBlockEntityAdapterRegistry.register(new LogisticsInterfaceAdapter());
        ProjectionBlockEntityAdapterRegistry.register(new ProjectionAnchorAdapter());
        ProjectionBlockEntityAdapterRegistry.register(resetOnly(
            "etg_engineering:area_projector",
            AreaProjectorBlockEntity.class,
            "warning.etg_engineering.projection.area_projector.runtime_reset"
        ));
        ProjectionBlockEntityAdapterRegistry.register(resetOnly(
            "etg_engineering:creative_door",
            CreativeDoorBlockEntity.class,
            "warning.etg_engineering.projection.creative_door.binding_reset"
        ));
        registered = true;
    }

    /**
     * Builds a reset-only adapter that keeps no settings and reports a single fixed warning key.
     */
    private static ProjectionBlockEntityAdapter resetOnly(
        String id,
        Class<? extends BlockEntity> blockEntityType,
        String warning
    ) {
        return new ResetOnlyAdapter(id, blockEntityType, warning);
    }

    /**
     * The id record component's generated accessor doubles as the adapter's id() method.
     */
    private record ResetOnlyAdapter(
        String id,
        Class<? extends BlockEntity> blockEntityType,
        String warning
    ) implements ProjectionBlockEntityAdapter {
        /**
         * Null checks run in the compact constructor, so a bad argument fails during
         * registerDefaults rather than at capture time.
         */
        private ResetOnlyAdapter {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(blockEntityType, "blockEntityType");
            Objects.requireNonNull(warning, "warning");
        }

        @Override
        public boolean canCapture(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            // Class.isInstance returns false for null, so a position without a block entity is
            // never captured.
            return blockEntityType.isInstance(blockEntity);
        }

        @Override
        public Map<String, String> captureSafeData(
            @Nullable ServerLevel level,
            ProjectionVolume volume,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            // Stores only the policy marker, whatever the block entity holds, so the placed copy
            // starts from its fresh state.
            return Map.of(POLICY_KEY, RESET_ONLY_POLICY);
        }

        @Override
        public boolean applyAfterPlacement(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            ProjectionBlockEntityData data
        ) {
            // Succeeds only when a level exists, the data carries the reset_only marker, and the
            // placed block entity has the expected class; the entity itself is not changed here.
            return level != null
                && RESET_ONLY_POLICY.equals(data.safeData().get(POLICY_KEY))
                && blockEntityType.isInstance(level.getBlockEntity(pos));
        }

        @Override
        public List<String> warnings(ProjectionBlockEntityData data) {
            // Returns the same warning whatever the data contains.
            return List.of(warning);
        }
    }

    /**
     * Carries the station's maintain-stock and blueprint-locked flags plus up to 12 container
     * positions with their modes, stored relative to the station.
     */
    private static final class ComprehensiveStationAdapter implements ProjectionBlockEntityAdapter {
        private static final String ID = "etg_engineering:comprehensive_station";
        private static final String WARNING = "warning.etg_engineering.projection.comprehensive_station.runtime_reset";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean canCapture(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            return blockEntity instanceof ComprehensiveStationBlockEntity;
        }

        @Override
        public Map<String, String> captureSafeData(
            @Nullable ServerLevel level,
            ProjectionVolume volume,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            // A block entity of another type yields an empty map, not an error.
            if (!(blockEntity instanceof ComprehensiveStationBlockEntity station)) {
                return Map.of();
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put(MAINTAIN_STOCK_KEY, Boolean.toString(station.maintainStock()));
            data.put(BLUEPRINT_LOCKED_KEY, Boolean.toString(station.blueprintLocked()));
            // Counts written entries only, so stored indices stay dense even when configured
            // containers are skipped.
            int containerIndex = 0;
            for (ComprehensiveStationBlockEntity.ContainerModeConfig mode : station.configuredContainerModesForProjection()) {
                // An entry is skipped once 12 have been written, when its position lies outside
                // the captured volume, or when no container is found there. Example: if the first
                // configured container is outside the volume, the second one is stored as
                // container_0.
                if (containerIndex >= 12
                    || !volume.contains(mode.pos())
                    || !isSourceContainer(level, mode.pos())) {
                    continue;
                }

                // Offsets are relative to the station, so they survive placement elsewhere.
                // Example: station at (10, 64, 10) and container at (11, 63, 10) store dx=1,
                // dy=-1, dz=0.
                BlockPos relativeContainer = mode.pos().subtract(pos);
                data.put(containerKey(containerIndex, CONTAINER_DX_SUFFIX), Integer.toString(relativeContainer.getX()));
                data.put(containerKey(containerIndex, CONTAINER_DY_SUFFIX), Integer.toString(relativeContainer.getY()));
                data.put(containerKey(containerIndex, CONTAINER_DZ_SUFFIX), Integer.toString(relativeContainer.getZ()));
                data.put(containerKey(containerIndex, CONTAINER_MODE_SUFFIX), Integer.toString(mode.mode()));
                containerIndex++;
            }
            // The count is written after the loop and equals the number of entries that were
            // actually kept.
            data.put(CONTAINER_COUNT_KEY, Integer.toString(containerIndex));
            return data;
        }

        @Override
        public ProjectionBlockEntityData transformSafeData(
            ProjectionBlockEntityData data,
            ProjectionTransform transform
        ) {
            // The map is rebuilt from scratch, so only the known keys survive, and booleans come
            // out as the plain strings true or false.
            Map<String, String> transformed = new LinkedHashMap<>();
            transformed.put(MAINTAIN_STOCK_KEY, Boolean.toString(parseBoolean(data.safeValue(MAINTAIN_STOCK_KEY))));
            transformed.put(BLUEPRINT_LOCKED_KEY, Boolean.toString(parseBoolean(data.safeValue(BLUEPRINT_LOCKED_KEY))));
            int written = 0;
            // A missing or non-numeric count becomes 0, and larger counts are clamped to 12.
            int count = Math.min(parseInt(data.safeValue(CONTAINER_COUNT_KEY), 0), 12);
            for (int index = 0; index < count; index++) {
                // Incomplete entries are dropped, and written renumbers the rest so the output
                // stays dense.
                if (!hasRelativeContainer(data, index)) {
                    continue;
                }

                // Only the relative offset goes through the transform; a missing coordinate part
                // reads as 0.
                BlockPos transformedContainer = transformRelative(new BlockPos(
                    parseInt(data.safeValue(containerKey(index, CONTAINER_DX_SUFFIX)), 0),
                    parseInt(data.safeValue(containerKey(index, CONTAINER_DY_SUFFIX)), 0),
                    parseInt(data.safeValue(containerKey(index, CONTAINER_DZ_SUFFIX)), 0)
                ), transform);
                transformed.put(containerKey(written, CONTAINER_DX_SUFFIX), Integer.toString(transformedContainer.getX()));
                transformed.put(containerKey(written, CONTAINER_DY_SUFFIX), Integer.toString(transformedContainer.getY()));
                transformed.put(containerKey(written, CONTAINER_DZ_SUFFIX), Integer.toString(transformedContainer.getZ()));
                // The mode defaults to 3 when missing or unparsable, and normalizeContainerMode
                // forces it into 0..3.
                transformed.put(containerKey(written, CONTAINER_MODE_SUFFIX), Integer.toString(
                    normalizeContainerMode(parseInt(data.safeValue(containerKey(index, CONTAINER_MODE_SUFFIX)), 3)))
                );
                written++;
            }
            transformed.put(CONTAINER_COUNT_KEY, Integer.toString(written));
            // The record's dx, dy, dz and adapter id are copied unchanged; only the safe map is
            // replaced.
            return new ProjectionBlockEntityData(data.dx(), data.dy(), data.dz(), data.adapterId(), transformed);
        }

        @Override
        public boolean applyAfterPlacement(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            ProjectionBlockEntityData data
        ) {
            // Returns false when there is no level or the placed block is not a station, so
            // nothing is written.
            if (level == null || !(level.getBlockEntity(pos) instanceof ComprehensiveStationBlockEntity station)) {
                return false;
            }

            List<ComprehensiveStationBlockEntity.ContainerModeConfig> containerModes = new ArrayList<>();
            // The count is clamped again here because data may reach apply without passing through
            // transformSafeData.
            int count = Math.min(parseInt(data.safeValue(CONTAINER_COUNT_KEY), 0), 12);
            for (int index = 0; index < count; index++) {
                if (hasRelativeContainer(data, index)) {
                    // The absolute container position is the placed station position plus the
                    // stored offset; entries without all four keys are ignored.
                    containerModes.add(new ComprehensiveStationBlockEntity.ContainerModeConfig(
                        pos.offset(
                            parseInt(data.safeValue(containerKey(index, CONTAINER_DX_SUFFIX)), 0),
                            parseInt(data.safeValue(containerKey(index, CONTAINER_DY_SUFFIX)), 0),
                            parseInt(data.safeValue(containerKey(index, CONTAINER_DZ_SUFFIX)), 0)
                        ),
                        normalizeContainerMode(parseInt(data.safeValue(containerKey(index, CONTAINER_MODE_SUFFIX)), 3))
                    ));
                }
            }
            // The flags and the possibly empty container list are handed over in one call.
            station.applyProjectionPublicConfiguration(
                parseBoolean(data.safeValue(MAINTAIN_STOCK_KEY)),
                parseBoolean(data.safeValue(BLUEPRINT_LOCKED_KEY)),
                containerModes
            );
            return true;
        }

        @Override
        public List<String> warnings(ProjectionBlockEntityData data) {
            return List.of(WARNING);
        }

        /**
         * An entry counts as present only when all four of its keys hold non-blank text.
         */
        private static boolean hasRelativeContainer(ProjectionBlockEntityData data, int index) {
            return !data.safeValue(containerKey(index, CONTAINER_DX_SUFFIX)).isBlank()
                && !data.safeValue(containerKey(index, CONTAINER_DY_SUFFIX)).isBlank()
                && !data.safeValue(containerKey(index, CONTAINER_DZ_SUFFIX)).isBlank()
                && !data.safeValue(containerKey(index, CONTAINER_MODE_SUFFIX)).isBlank();
        }
    }

    /**
     * Keeps the matter updater's selected target index; with no transform override, the map passes
     * through unchanged.
     */
    private static final class MatterUpdaterAdapter implements ProjectionBlockEntityAdapter {
        private static final String ID = "etg_engineering:matter_updater";
        private static final String WARNING = "warning.etg_engineering.projection.matter_updater.runtime_reset";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean canCapture(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            return blockEntity instanceof MatterUpdaterBlockEntity;
        }

        @Override
        public Map<String, String> captureSafeData(
            @Nullable ServerLevel level,
            ProjectionVolume volume,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            if (!(blockEntity instanceof MatterUpdaterBlockEntity matterUpdater)) {
                return Map.of();
            }
            return Map.of(SELECTED_TARGET_KEY, Integer.toString(matterUpdater.selectedTargetIndex()));
        }

        @Override
        public boolean applyAfterPlacement(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            ProjectionBlockEntityData data
        ) {
            if (level == null || !(level.getBlockEntity(pos) instanceof MatterUpdaterBlockEntity matterUpdater)) {
                return false;
            }
            // A missing or unparsable index becomes 0 before it is passed to setSelectedTarget.
            matterUpdater.setSelectedTarget(parseInt(data.safeValue(SELECTED_TARGET_KEY), 0));
            return true;
        }

        @Override
        public List<String> warnings(ProjectionBlockEntityData data) {
            return List.of(WARNING);
        }
    }

    /**
     * Keeps growth multiplier, auto-till and auto-harvest, plus the enabled flag of each adjacent
     * container found, stored as offsets from the updater.
     */
    private static final class DimensionUpdaterAdapter implements ProjectionBlockEntityAdapter {
        private static final String ID = "etg_engineering:dimension_updater";
        private static final String WARNING = "warning.etg_engineering.projection.dimension_updater.runtime_reset";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean canCapture(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            return blockEntity instanceof DimensionUpdaterBlockEntity;
        }

        @Override
        public Map<String, String> captureSafeData(
            @Nullable ServerLevel level,
            ProjectionVolume volume,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            if (!(blockEntity instanceof DimensionUpdaterBlockEntity dimensionUpdater)) {
                return Map.of();
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put(GROWTH_MULTIPLIER_KEY, Integer.toString(dimensionUpdater.growthMultiplier()));
            data.put(AUTO_TILL_KEY, Boolean.toString(dimensionUpdater.autoTill()));
            data.put(AUTO_HARVEST_KEY, Boolean.toString(dimensionUpdater.autoHarvest()));
            int outputIndex = 0;
            // Walks indices 0 through 25 and asks the block entity for each index's offset,
            // keeping only positions that are inside the volume and hold a container.
            for (int adjacentIndex = 0; adjacentIndex < 26; adjacentIndex++) {
                BlockPos containerPos = pos.offset(
                    DimensionUpdaterBlockEntity.adjacentContainerDx(adjacentIndex),
                    DimensionUpdaterBlockEntity.adjacentContainerDy(adjacentIndex),
                    DimensionUpdaterBlockEntity.adjacentContainerDz(adjacentIndex)
                );
                if (!volume.contains(containerPos) || !isSourceContainer(level, containerPos)) {
                    continue;
                }

                // Offsets are recomputed as a difference from pos, and outputIndex keeps the
                // stored entries dense.
                data.put(outputKey(outputIndex, OUTPUT_DX_SUFFIX), Integer.toString(containerPos.getX() - pos.getX()));
                data.put(outputKey(outputIndex, OUTPUT_DY_SUFFIX), Integer.toString(containerPos.getY() - pos.getY()));
                data.put(outputKey(outputIndex, OUTPUT_DZ_SUFFIX), Integer.toString(containerPos.getZ() - pos.getZ()));
                // The enabled flag is read by the block entity's own adjacent index, not by the
                // dense output index.
                data.put(outputKey(outputIndex, OUTPUT_ENABLED_SUFFIX), Boolean.toString(dimensionUpdater.adjacentContainerOutputEnabled(adjacentIndex)));
                outputIndex++;
            }
            data.put(ADJACENT_OUTPUT_COUNT_KEY, Integer.toString(outputIndex));
            return data;
        }

        @Override
        public ProjectionBlockEntityData transformSafeData(
            ProjectionBlockEntityData data,
            ProjectionTransform transform
        ) {
            Map<String, String> transformed = new LinkedHashMap<>();
            // A missing or unparsable growth multiplier becomes 1, while missing booleans become
            // false.
            transformed.put(GROWTH_MULTIPLIER_KEY, Integer.toString(parseInt(data.safeValue(GROWTH_MULTIPLIER_KEY), 1)));
            transformed.put(AUTO_TILL_KEY, Boolean.toString(parseBoolean(data.safeValue(AUTO_TILL_KEY))));
            transformed.put(AUTO_HARVEST_KEY, Boolean.toString(parseBoolean(data.safeValue(AUTO_HARVEST_KEY))));

            int written = 0;
            // Clamped to at most 26 entries, matching the capture loop's range.
            int count = Math.min(parseInt(data.safeValue(ADJACENT_OUTPUT_COUNT_KEY), 0), 26);
            for (int index = 0; index < count; index++) {
                // Entries missing any of their four keys are dropped, and written renumbers the
                // survivors.
                if (!hasAdjacentOutput(data, index)) {
                    continue;
                }

                BlockPos transformedOutput = transformRelative(new BlockPos(
                    parseInt(data.safeValue(outputKey(index, OUTPUT_DX_SUFFIX)), 0),
                    parseInt(data.safeValue(outputKey(index, OUTPUT_DY_SUFFIX)), 0),
                    parseInt(data.safeValue(outputKey(index, OUTPUT_DZ_SUFFIX)), 0)
                ), transform);
                transformed.put(outputKey(written, OUTPUT_DX_SUFFIX), Integer.toString(transformedOutput.getX()));
                transformed.put(outputKey(written, OUTPUT_DY_SUFFIX), Integer.toString(transformedOutput.getY()));
                transformed.put(outputKey(written, OUTPUT_DZ_SUFFIX), Integer.toString(transformedOutput.getZ()));
                // The enabled flag is read from the old index and written under the new dense
                // index.
                transformed.put(outputKey(written, OUTPUT_ENABLED_SUFFIX), Boolean.toString(parseBoolean(data.safeValue(outputKey(index, OUTPUT_ENABLED_SUFFIX)))));
                written++;
            }
            transformed.put(ADJACENT_OUTPUT_COUNT_KEY, Integer.toString(written));
            return new ProjectionBlockEntityData(data.dx(), data.dy(), data.dz(), data.adapterId(), transformed);
        }

        @Override
        public boolean applyAfterPlacement(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            ProjectionBlockEntityData data
        ) {
            // Returns false when there is no level or no dimension updater at pos.
            if (level == null || !(level.getBlockEntity(pos) instanceof DimensionUpdaterBlockEntity dimensionUpdater)) {
                return false;
            }

            // The growth multiplier defaults to 1 when the stored value cannot be parsed.
            dimensionUpdater.setGrowthMultiplier(parseInt(data.safeValue(GROWTH_MULTIPLIER_KEY), 1));
            // Only toggles are called here, so the current value is compared first and the toggle
            // runs only on a mismatch, which leaves the setting equal to the stored value whatever
            // it was before.
            if (parseBoolean(data.safeValue(AUTO_TILL_KEY)) != dimensionUpdater.autoTill()) {
                dimensionUpdater.toggleAutoTill();
            }
            if (parseBoolean(data.safeValue(AUTO_HARVEST_KEY)) != dimensionUpdater.autoHarvest()) {
                dimensionUpdater.toggleAutoHarvest();
            }
            // Unlike the station, outputs are passed on as relative offsets, not as absolute
            // positions.
            dimensionUpdater.applyProjectionOutputConfiguration(adjacentOutputConfigs(data));
            return true;
        }

        @Override
        public List<String> warnings(ProjectionBlockEntityData data) {
            return List.of(WARNING);
        }

        /**
         * Builds output configs from the dense entries, clamping the count to 26 and skipping
         * incomplete entries.
         */
        private static List<DimensionUpdaterBlockEntity.AdjacentContainerOutputConfig> adjacentOutputConfigs(ProjectionBlockEntityData data) {
            List<DimensionUpdaterBlockEntity.AdjacentContainerOutputConfig> configs = new ArrayList<>();
            int count = Math.min(parseInt(data.safeValue(ADJACENT_OUTPUT_COUNT_KEY), 0), 26);
            for (int index = 0; index < count; index++) {
                if (hasAdjacentOutput(data, index)) {
                    configs.add(new DimensionUpdaterBlockEntity.AdjacentContainerOutputConfig(
                        parseInt(data.safeValue(outputKey(index, OUTPUT_DX_SUFFIX)), 0),
                        parseInt(data.safeValue(outputKey(index, OUTPUT_DY_SUFFIX)), 0),
                        parseInt(data.safeValue(outputKey(index, OUTPUT_DZ_SUFFIX)), 0),
                        parseBoolean(data.safeValue(outputKey(index, OUTPUT_ENABLED_SUFFIX)))
                    ));
                }
            }
            return configs;
        }

        /**
         * All four of an output's keys must be non-blank for it to be used.
         */
        private static boolean hasAdjacentOutput(ProjectionBlockEntityData data, int index) {
            return !data.safeValue(outputKey(index, OUTPUT_DX_SUFFIX)).isBlank()
                && !data.safeValue(outputKey(index, OUTPUT_DY_SUFFIX)).isBlank()
                && !data.safeValue(outputKey(index, OUTPUT_DZ_SUFFIX)).isBlank()
                && !data.safeValue(outputKey(index, OUTPUT_ENABLED_SUFFIX)).isBlank();
        }
    }

    /**
     * Captures nothing; after placement the interface is removed from its storage network and its
     * link is cleared.
     */
    private static final class LogisticsInterfaceAdapter implements ProjectionBlockEntityAdapter {
        private static final String ID = "etg_engineering:logistics_interface";
        private static final String NETWORK_RESET_WARNING =
            "warning.etg_engineering.projection.logistics_interface.network_membership_reset";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean canCapture(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            return blockEntity instanceof LogisticsInterfaceBlockEntity;
        }

        @Override
        public Map<String, String> captureSafeData(
            @Nullable ServerLevel level,
            ProjectionVolume volume,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            // The returned map is empty, so the placed interface gets none of the source's network
            // or link state.
            return Map.of();
        }

        @Override
        public boolean applyAfterPlacement(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            ProjectionBlockEntityData data
        ) {
            // Returns false when there is no level or no logistics interface at pos.
            if (level == null
                || !(level.getBlockEntity(pos) instanceof LogisticsInterfaceBlockEntity logistics)) {
                return false;
            }

            // Both resets run, in this order, on every successful apply.
            logistics.leaveStorageNetwork();
            logistics.clearLink();
            return true;
        }

        @Override
        public List<String> warnings(ProjectionBlockEntityData data) {
            return List.of(NETWORK_RESET_WARNING);
        }
    }

    /**
     * Keeps only the anchor's label; the class does not override warnings.
     */
    private static final class ProjectionAnchorAdapter implements ProjectionBlockEntityAdapter {
        private static final String ID = "etg_engineering:projection_anchor";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean canCapture(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            return blockEntity instanceof ProjectionAnchorBlockEntity;
        }

        @Override
        public Map<String, String> captureSafeData(
            @Nullable ServerLevel level,
            ProjectionVolume volume,
            BlockPos pos,
            @Nullable BlockState state,
            @Nullable BlockEntity blockEntity
        ) {
            // An anchor without a label, or a block entity of another type, yields an empty map.
            if (!(blockEntity instanceof ProjectionAnchorBlockEntity anchor) || !anchor.hasLabel()) {
                return Map.of();
            }
            return Map.of(LABEL_KEY, anchor.label());
        }

        @Override
        public boolean applyAfterPlacement(
            @Nullable ServerLevel level,
            BlockPos pos,
            @Nullable BlockState state,
            ProjectionBlockEntityData data
        ) {
            if (level == null || !(level.getBlockEntity(pos) instanceof ProjectionAnchorBlockEntity anchor)) {
                return false;
            }
            // Whatever safeValue returns for the label key is set, including when no label was
            // captured.
            anchor.setLabel(data.safeValue(LABEL_KEY));
            return true;
        }
    }

    /**
     * Builds an indexed container key; containerKey(2, "_mode") gives container_2_mode.
     */
    private static String containerKey(int index, String suffix) {
        return CONTAINER_PREFIX + index + suffix;
    }

    /**
     * Builds an indexed output key; outputKey(0, "_dx") gives adjacent_output_0_dx.
     */
    private static String outputKey(int index, String suffix) {
        return OUTPUT_PREFIX + index + suffix;
    }

    /**
     * With no level, every position is treated as a container, so entries are filtered only by the
     * volume check.
     */
    private static boolean isSourceContainer(@Nullable ServerLevel level, BlockPos pos) {
        return level == null || level.getBlockEntity(pos) instanceof Container;
    }

    /**
     * Transforms both the zero offset and the relative offset and subtracts the two, so any
     * translation in the transform cancels and only its rotation or mirroring remains. Example: if
     * the transform maps zero to (5, 0, 5) and (1, 0, 0) to (5, 0, 6), the result is (0, 0, 1).
     */
    private static BlockPos transformRelative(BlockPos relative, ProjectionTransform transform) {
        BlockPos origin = transform.apply(BlockPos.ZERO, BlockPos.ZERO);
        BlockPos target = transform.apply(BlockPos.ZERO, relative);
        return target.subtract(origin);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so all
     * three give the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; null and any other text
     * give false.
     */
    private static boolean parseBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * Keeps modes 0 through 3 and maps everything else to 3; for example 2 stays 2, while 7 and -1
     * both become 3.
     */
    private static int normalizeContainerMode(int mode) {
        return mode >= 0 && mode <= 3 ? mode : 3;
    }
}
