/*
 * Converts a vanilla structure tag into projection blueprint data. It validates the size and
 * anchor offset, decodes the palette of block states, then walks the block list and keeps only
 * in-bounds, non-air blocks that have a material. Dropped entries are tallied by reason in a
 * Counters object passed through readBlocks and returned in Result with the blueprint; entities
 * are only counted, never imported. A structure-level failure (bad size, anchor outside the
 * volume, undecodable palette, no kept blocks, too many blocks) gives an empty Optional rather
 * than an exception.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

public final class ProjectionVanillaStructureImport {
    private static final String TAG_SIZE = "size";
    private static final String TAG_PALETTE = "palette";
    private static final String TAG_BLOCKS = "blocks";
    private static final String TAG_ENTITIES = "entities";
    private static final String TAG_POS = "pos";
    private static final String TAG_STATE = "state";
    private static final String TAG_NBT = "nbt";
    private static final String WRAPPED_STATE = "State";

    private ProjectionVanillaStructureImport() {
    }

    public static Optional<Result> read(CompoundTag structureTag) {
        return read(structureTag, BlockPos.ZERO);
    }

    public static Optional<Result> read(CompoundTag structureTag, BlockPos anchorOffset) {
        if (structureTag == null || anchorOffset == null) {
            return Optional.empty();
        }
        // A missing size component reads as Integer.MIN_VALUE, which fails the positive-size check
        // below.
        int[] size = intVector(structureTag.getListOrEmpty(TAG_SIZE));
        int sizeX = size[0];
        int sizeY = size[1];
        int sizeZ = size[2];
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0 || volumeTooLarge(sizeX, sizeY, sizeZ)) {
            return Optional.empty();
        }
        // The anchor offset must name a cell inside the structure's size.
        if (!ProjectionBlueprintData.offsetInBounds(
                anchorOffset.getX(),
                anchorOffset.getY(),
                anchorOffset.getZ(),
                sizeX,
                sizeY,
                sizeZ
        )) {
            return Optional.empty();
        }

        List<BlockState> palette = readPalette(structureTag.getListOrEmpty(TAG_PALETTE));
        // Empty means either no entries or an entry that failed to decode; block indices could not
        // be mapped in either case.
        if (palette.isEmpty()) {
            return Optional.empty();
        }

        Counters counters = new Counters(structureTag.getListOrEmpty(TAG_ENTITIES).size());
        List<ProjectionBlueprintData.BlockEntry> blocks = readBlocks(
                structureTag.getListOrEmpty(TAG_BLOCKS),
                palette,
                sizeX,
                sizeY,
                sizeZ,
                counters
        );
        if (blocks.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Result(
                new ProjectionBlueprintData(sizeX, sizeY, sizeZ, anchorOffset, blocks),
                counters.malformedBlocks,
                counters.outOfBoundsBlocks,
                counters.airBlocks,
                counters.unsupportedBlocks,
                counters.blockEntityNbt,
                counters.entities
        ));
    }

    private static List<BlockState> readPalette(ListTag paletteTag) {
        List<BlockState> palette = new ArrayList<>();
        for (CompoundTag paletteEntry : paletteTag.compoundStream().toList()) {
            // Each entry is wrapped under a fixed key so the generic tag read can decode it with
            // BlockState.CODEC. A single undecodable entry discards the whole palette, because
            // indices into a partial palette would point at the wrong states.
            CompoundTag wrapper = new CompoundTag();
            wrapper.put(WRAPPED_STATE, paletteEntry);
            BlockState state = wrapper.read(WRAPPED_STATE, BlockState.CODEC).orElse(null);
            if (state == null) {
                return List.of();
            }
            palette.add(state);
        }
        return List.copyOf(palette);
    }

    private static List<ProjectionBlueprintData.BlockEntry> readBlocks(
            ListTag blockTags,
            List<BlockState> palette,
            int sizeX,
            int sizeY,
            int sizeZ,
            Counters counters
    ) {
        List<ProjectionBlueprintData.BlockEntry> blocks = new ArrayList<>();
        // Checks run in a fixed order, and a dropped entry is counted only under the first reason
        // it fails. The order is: missing pos component, state index out of range (a missing state
        // reads as -1), outside the size, air, then no material. A block with nbt is still kept
        // with its state alone; only the presence of the data is counted.
        for (CompoundTag blockTag : blockTags.compoundStream().toList()) {
            int[] pos = intVector(blockTag.getListOrEmpty(TAG_POS));
            if (!validVector(pos)) {
                counters.malformedBlocks += 1;
                continue;
            }
            int stateIndex = blockTag.getIntOr(TAG_STATE, -1);
            if (stateIndex < 0 || stateIndex >= palette.size()) {
                counters.malformedBlocks += 1;
                continue;
            }
            int dx = pos[0];
            int dy = pos[1];
            int dz = pos[2];
            if (!ProjectionBlueprintData.offsetInBounds(dx, dy, dz, sizeX, sizeY, sizeZ)) {
                counters.outOfBoundsBlocks += 1;
                continue;
            }
            BlockState state = palette.get(stateIndex);
            if (state.isAir()) {
                counters.airBlocks += 1;
                continue;
            }
            if (ProjectionMaterialAdapter.resolve(state).isEmpty()) {
                counters.unsupportedBlocks += 1;
                continue;
            }
            if (blockTag.contains(TAG_NBT)) {
                counters.blockEntityNbt += 1;
            }
            blocks.add(new ProjectionBlueprintData.BlockEntry(dx, dy, dz, state));
            // Structures with too many placeable blocks are rejected entirely
            if (blocks.size() > 262144) {
                return List.of();
            }
        }
        return List.copyOf(blocks);
    }

    /**
     * Any index the list cannot supply as an int becomes Integer.MIN_VALUE, which validVector then
     * rejects.
     */
    private static int[] intVector(ListTag listTag) {
        return new int[] {
                listTag.getIntOr(0, Integer.MIN_VALUE),
                listTag.getIntOr(1, Integer.MIN_VALUE),
                listTag.getIntOr(2, Integer.MIN_VALUE)
        };
    }

    private static boolean validVector(int[] vector) {
        return vector[0] != Integer.MIN_VALUE
                && vector[1] != Integer.MIN_VALUE
                && vector[2] != Integer.MIN_VALUE;
    }

    private static boolean volumeTooLarge(int sizeX, int sizeY, int sizeZ) {
        return !ProjectionCapacity.acceptsDimensions(sizeX, sizeY, sizeZ);
    }

    public record Result(
            ProjectionBlueprintData blueprint,
            int malformedBlocks,
            int outOfBoundsBlocks,
            int airBlocks,
            int unsupportedBlocks,
            int blockEntityNbt,
            int entities
    ) {
    }

    /**
     * Mutable tallies filled in by readBlocks; entities is fixed at construction from the length
     * of the entities list.
     */
    private static final class Counters {
        private final int entities;
        private int malformedBlocks;
        private int outOfBoundsBlocks;
        private int airBlocks;
        private int unsupportedBlocks;
        private int blockEntityNbt;

        private Counters(int entities) {
            this.entities = entities;
        }
    }
}
