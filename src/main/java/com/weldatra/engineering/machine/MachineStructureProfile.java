/*
 * Defines the contract for turning a clicked block into a controller plus structure positions,
 * along with a record that normalises that result.
 */
package com.weldatra.engineering.machine;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Resolves a player-selected machine block into a complete structure. */
public interface MachineStructureProfile {
    boolean isController(BlockState state);

    Optional<ResolvedStructure> resolveComplete(Level level, BlockPos selectedPos);

    record ResolvedStructure(BlockPos controllerPos, List<BlockPos> positions) {
        /**
         * Stores immutable positions and removes duplicates while keeping first-seen order. A null
         * argument or element throws NullPointerException, and a list without the controller
         * throws IllegalArgumentException.
         */
        public ResolvedStructure {
            controllerPos = Objects.requireNonNull(controllerPos, "controllerPos").immutable();
            LinkedHashSet<BlockPos> uniquePositions = new LinkedHashSet<>();
            for (BlockPos structurePos : Objects.requireNonNull(positions, "positions")) {
                uniquePositions.add(Objects.requireNonNull(structurePos, "structurePos").immutable());
            }
            if (!uniquePositions.contains(controllerPos)) {
                throw new IllegalArgumentException("Resolved machine structure must contain its controller");
            }
            positions = List.copyOf(uniquePositions);
        }
    }
}
