/*
 * Holds an ordered list of structure profiles with no nulls and answers controller and resolution
 * queries across all of them.
 */
package com.weldatra.engineering.machine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class MachineStructureProfiles {
    private final List<MachineStructureProfile> profiles;

    public MachineStructureProfiles(List<MachineStructureProfile> profiles) {
        // Each entry is checked for null before copying, so a bad list fails at construction
        // rather than during a lookup.
        List<MachineStructureProfile> normalized = new ArrayList<>();
        for (MachineStructureProfile profile : Objects.requireNonNull(profiles, "profiles")) {
            normalized.add(Objects.requireNonNull(profile, "profile"));
        }
        this.profiles = List.copyOf(normalized);
    }

    public boolean isController(BlockState state) {
        Objects.requireNonNull(state, "state");
        // True if any profile recognises the state as its controller.
        return profiles.stream().anyMatch(profile -> profile.isController(state));
    }

    public Optional<MachineStructureProfile.ResolvedStructure> resolveComplete(Level level, BlockPos selectedPos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(selectedPos, "selectedPos");
        // Profiles are tried in list order and the first non-empty result wins, so a block that
        // matches two profiles resolves through the earlier one.
        for (MachineStructureProfile profile : profiles) {
            Optional<MachineStructureProfile.ResolvedStructure> resolved = profile.resolveComplete(level, selectedPos);
            if (resolved.isPresent()) {
                return resolved;
            }
        }
        return Optional.empty();
    }
}
