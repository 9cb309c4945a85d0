/*
 * Registers the three machine structure profiles in the order they are tried and adapts each
 * structure class to the shared resolve contract. Each profile accepts either its controller or a
 * block of its structure, checks that the structure is complete, and returns the controller
 * position with the positions that belong to it. Any other block gives an empty result, which lets
 * the next profile try.
 */
package com.weldatra.engineering.machine;

import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class EtgMachineStructureProfiles {
    /**
     * This order is the lookup order used by MachineStructureProfiles, which returns the first
     * profile that resolves.
     */
    public static final MachineStructureProfiles ALL = new MachineStructureProfiles(List.of(
            new MatterUpdaterProfile(),
            new DimensionUpdaterProfile(),
            new ComprehensiveStationProfile()
    ));

    private EtgMachineStructureProfiles() {
    }

    private static final class MatterUpdaterProfile implements MachineStructureProfile {
        @Override
        public boolean isController(BlockState state) {
            return state.is(ModBlocks.MATTER_UPDATER_CORE.get());
        }

        @Override
        public Optional<ResolvedStructure> resolveComplete(Level level, BlockPos selectedPos) {
            BlockState selectedState = level.getBlockState(selectedPos);
            final BlockPos controllerPos;
            // A selected core must itself form a complete structure. Any other block goes to
            // completeCoreForShellBlock, whose null result means no complete structure owns it.
            if (isController(selectedState)) {
                if (!MatterUpdaterStructure.isComplete(level, selectedPos)) {
                    return Optional.empty();
                }
                controllerPos = selectedPos;
            } else {
                controllerPos = MatterUpdaterStructure.completeCoreForShellBlock(level, selectedPos);
                if (controllerPos == null) {
                    return Optional.empty();
                }
            }
            return Optional.of(new ResolvedStructure(controllerPos, MatterUpdaterStructure.structurePositions(controllerPos)));
        }
    }

    private static final class DimensionUpdaterProfile implements MachineStructureProfile {
        @Override
        public boolean isController(BlockState state) {
            return state.is(ModBlocks.DIMENSION_UPDATER_CORE.get());
        }

        @Override
        public Optional<ResolvedStructure> resolveComplete(Level level, BlockPos selectedPos) {
            BlockState selectedState = level.getBlockState(selectedPos);
            Optional<DimensionUpdaterStructure.Result> result;
            // Cores and ring blocks use different entry points because find insists that the
            // ring's single core is the selected block, while findConnectedTo accepts whichever
            // core the ring holds.
            if (isController(selectedState)) {
                result = DimensionUpdaterStructure.find(level, selectedPos);
            } else if (DimensionUpdaterStructure.isBoundaryBlock(selectedState)) {
                result = DimensionUpdaterStructure.findConnectedTo(level, selectedPos);
            } else {
                return Optional.empty();
            }
            return result.map(DimensionUpdaterProfile::resolvedStructure);
        }

        /**
         * The core goes first so it leads the position list. The ring list already contains the
         * core, and ResolvedStructure drops that duplicate. Interior cells are not part of the
         * resolved positions.
         */
        private static ResolvedStructure resolvedStructure(DimensionUpdaterStructure.Result result) {
            List<BlockPos> positions = new ArrayList<>(result.boundary().size() + 1);
            positions.add(result.corePos());
            positions.addAll(result.boundary());
            return new ResolvedStructure(result.corePos(), positions);
        }
    }

    private static final class ComprehensiveStationProfile implements MachineStructureProfile {
        @Override
        public boolean isController(BlockState state) {
            return state.is(ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        }

        @Override
        public Optional<ResolvedStructure> resolveComplete(Level level, BlockPos selectedPos) {
            BlockState selectedState = level.getBlockState(selectedPos);
            final BlockPos controllerPos;
            // A selected core is not checked here; completeness is checked once below for both
            // paths.
            if (isController(selectedState)) {
                controllerPos = selectedPos;
            } else if (ComprehensiveStationStructure.isStationShell(selectedState)) {
                controllerPos = ComprehensiveStationStructure.completeCoreForShellBlock(level, selectedPos);
                if (controllerPos == null) {
                    return Optional.empty();
                }
            } else {
                return Optional.empty();
            }
            // find may return an incomplete result, so only results marked complete are resolved.
            return ComprehensiveStationStructure.find(level, controllerPos)
                    .filter(ComprehensiveStationStructure.Result::complete)
                    .map(result -> new ResolvedStructure(
                            result.corePos(),
                            ComprehensiveStationStructure.structurePositions(level, result)
                    ));
        }
    }
}
