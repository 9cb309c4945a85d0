/*
 * Turns a schematic stored as an NBT compound with named regions into a ProjectionBlueprintData,
 * along with counts of what was read and what was skipped. readRegionShapes first checks each
 * region's position and signed size. Bounds then merges the accepted regions into one inclusive
 * box, and the anchor is checked against it. readRegionBlocks then decodes each region's palette
 * and bit-packed state array into entries keyed by their offset from the box minimum. One Counters
 * instance is shared by both passes and copied into Result, so shapes must be read before bounds,
 * and bounds before blocks.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

public final class ProjectionLitematicImport {
    private static final String TAG_VERSION = "Version";
    private static final String TAG_SUB_VERSION = "SubVersion";
    private static final String TAG_MINECRAFT_DATA_VERSION = "MinecraftDataVersion";
    private static final String TAG_REGIONS = "Regions";
    private static final String TAG_POSITION = "Position";
    private static final String TAG_SIZE = "Size";
    private static final String TAG_X = "x";
    private static final String TAG_Y = "y";
    private static final String TAG_Z = "z";
    private static final String TAG_BLOCK_STATE_PALETTE = "BlockStatePalette";
    private static final String TAG_BLOCK_STATES = "BlockStates";
    private static final String TAG_TILE_ENTITIES = "TileEntities";
    private static final String TAG_BLOCK_ENTITIES = "BlockEntities";
    private static final String TAG_ENTITIES = "Entities";
    private static final String TAG_PENDING_BLOCK_TICKS = "PendingBlockTicks";
    private static final String TAG_PENDING_FLUID_TICKS = "PendingFluidTicks";
    /**
     * Temporary key under which readPalette nests each palette entry so that CompoundTag.read can
     * apply BlockState.CODEC to it.
     */
    private static final String WRAPPED_STATE = "State";

    private ProjectionLitematicImport() {}

    /**
     * Passes a null anchor, so the anchor comes from defaultAnchor.
     */
    public static Optional<Result> read(CompoundTag litematicTag) {
        return read(litematicTag, null);
    }

    /**
     * Returns empty when the tag is null, Version is missing or below 1, there are no regions or
     * none are valid, the merged box fails the capacity check, the anchor lies outside the box, or
     * no supported non-air block remains; malformed content short of that is only counted.
     */
    public static Optional<Result> read(CompoundTag litematicTag, BlockPos anchorOffset) {
        if (litematicTag == null) {
            return Optional.empty();
        }
        // A missing Version reads as -1 and is rejected by the check below.
        int version = litematicTag.getIntOr(TAG_VERSION, -1);
        if (version < 1) {
            return Optional.empty();
        }
        CompoundTag regionsTag = litematicTag.getCompound(TAG_REGIONS).orElse(null);
        if (regionsTag == null || regionsTag.keySet().isEmpty()) {
            return Optional.empty();
        }
        Counters counters = new Counters(
                version,
                litematicTag.getIntOr(TAG_SUB_VERSION, 0),
                litematicTag.getIntOr(TAG_MINECRAFT_DATA_VERSION, 0)
        );
        List<RegionShape> regions = readRegionShapes(regionsTag, counters);
        if (regions.isEmpty()) {
            return Optional.empty();
        }
        Bounds bounds = Bounds.fromRegions(regions).orElse(null);
        // The merged box is checked again because regions that each pass alone can, when spread
        // apart, span a box beyond capacity.
        if (bounds == null || volumeTooLarge(bounds.xSize(), bounds.ySize(), bounds.zSize())) {
            return Optional.empty();
        }
        BlockPos resolvedAnchor = anchorOffset == null ? defaultAnchor(bounds) : anchorOffset;
        if (!ProjectionBlueprintData.offsetInBounds(
                resolvedAnchor.getX(),
                resolvedAnchor.getY(),
                resolvedAnchor.getZ(),
                bounds.xSize(),
                bounds.ySize(),
                bounds.zSize()
        )) {
            return Optional.empty();
        }

        // Keyed by offset so a later region replaces an earlier block at the same cell;
        // LinkedHashMap keeps the cell's first insertion position when its value is replaced.
        Map<BlockPos, ProjectionBlueprintData.BlockEntry> flattenedBlocks = new LinkedHashMap<>();
        for (RegionShape region : regions) {
            readRegionBlocks(region, bounds, flattenedBlocks, counters);
        }
        if (flattenedBlocks.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Result(
                new ProjectionBlueprintData(bounds.xSize(), bounds.ySize(), bounds.zSize(), resolvedAnchor, List.copyOf(flattenedBlocks.values())),
                counters.version,
                counters.subVersion,
                counters.minecraftDataVersion,
                counters.regions,
                counters.malformedRegions,
                counters.paletteErrors,
                counters.malformedBlocks,
                counters.airBlocks,
                counters.unsupportedBlocks,
                counters.overlappingBlocks,
                counters.blockEntities,
                counters.entities,
                counters.pendingBlockTicks,
                counters.pendingFluidTicks
        ));
    }

    /**
     * Skips and counts a region that is not a compound, lacks Position or Size, has any zero size,
     * or exceeds capacity. Sizes may be negative, meaning the region extends toward lower
     * coordinates from its position. Entity and tick tallies are only added for accepted regions.
     */
    private static List<RegionShape> readRegionShapes(CompoundTag regionsTag, Counters counters) {
        List<RegionShape> regions = new ArrayList<>();
        for (String name : regionsTag.keySet()) {
            CompoundTag regionTag = regionsTag.getCompound(name).orElse(null);
            if (regionTag == null) {
                counters.malformedRegions++;
                continue;
            }
            CompoundTag position = regionTag.getCompound(TAG_POSITION).orElse(null);
            CompoundTag size = regionTag.getCompound(TAG_SIZE).orElse(null);
            if (position == null || size == null) {
                counters.malformedRegions++;
                continue;
            }
            int xSize = size.getIntOr(TAG_X, 0);
            int ySize = size.getIntOr(TAG_Y, 0);
            int zSize = size.getIntOr(TAG_Z, 0);
            if (xSize == 0 || ySize == 0 || zSize == 0 || volumeTooLarge(Math.abs(xSize), Math.abs(ySize), Math.abs(zSize))) {
                counters.malformedRegions++;
                continue;
            }
            counters.regions++;
            counters.blockEntities += blockEntityCount(regionTag);
            counters.entities += regionTag.getListOrEmpty(TAG_ENTITIES).size();
            counters.pendingBlockTicks += regionTag.getListOrEmpty(TAG_PENDING_BLOCK_TICKS).size();
            counters.pendingFluidTicks += regionTag.getListOrEmpty(TAG_PENDING_FLUID_TICKS).size();
            regions.add(new RegionShape(
                    regionTag,
                    position.getIntOr(TAG_X, 0),
                    position.getIntOr(TAG_Y, 0),
                    position.getIntOr(TAG_Z, 0),
                    xSize,
                    ySize,
                    zSize
            ));
        }
        return List.copyOf(regions);
    }

    private static void readRegionBlocks(
            RegionShape region,
            Bounds bounds,
            Map<BlockPos, ProjectionBlueprintData.BlockEntry> flattenedBlocks,
            Counters counters
    ) {
        // Null palette entries are kept, so the palette is empty only when the list has no
        // compound entries.
        List<BlockState> palette = readPalette(region.tag().getListOrEmpty(TAG_BLOCK_STATE_PALETTE), counters);
        if (palette.isEmpty()) {
            counters.malformedRegions++;
            return;
        }
        int volume = region.volume();
        long[] blockStates = region.tag().getLongArray(TAG_BLOCK_STATES).orElse(null);
        int bits = bitsPerEntry(palette.size());
        int expectedLongs = expectedLongs(volume, bits).orElse(-1);
        // The packed array must have exactly the length the palette width implies; otherwise every
        // cell of the region is counted malformed and none are read.
        if (blockStates == null || expectedLongs < 0 || blockStates.length != expectedLongs) {
            counters.malformedBlocks += volume;
            return;
        }

        int index = 0;
        int xAbs = Math.abs(region.xSize());
        int yAbs = Math.abs(region.ySize());
        int zAbs = Math.abs(region.zSize());
        // Loop order y, z, x gives index = (y * zAbs + z) * xAbs + x, which is the order the
        // packed array is read in.
        for (int y = 0; y < yAbs; y++) {
            for (int z = 0; z < zAbs; z++) {
                for (int x = 0; x < xAbs; x++) {
                    int paletteIndex = paletteIndex(blockStates, index++, bits);
                    // The index can exceed the palette because the width rounds up; a 3-entry
                    // palette uses 2 bits, so a stored 3 has no entry.
                    if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                        counters.malformedBlocks++;
                        continue;
                    }
                    BlockState state = palette.get(paletteIndex);
                    // Null here comes from a palette entry the codec could not decode.
                    if (state == null) {
                        counters.malformedBlocks++;
                        continue;
                    }
                    if (state.isAir()) {
                        counters.airBlocks++;
                        continue;
                    }
                    if (ProjectionMaterialAdapter.resolve(state).isEmpty()) {
                        counters.unsupportedBlocks++;
                        continue;
                    }
                    // Loop coordinates run from zero upward; regionCoordinate shifts them for
                    // negative sizes so cells land on the region's real span.
                    int schematicX = region.x() + regionCoordinate(x, region.xSize());
                    int schematicY = region.y() + regionCoordinate(y, region.ySize());
                    int schematicZ = region.z() + regionCoordinate(z, region.zSize());
                    int dx = schematicX - bounds.minX();
                    int dy = schematicY - bounds.minY();
                    int dz = schematicZ - bounds.minZ();
                    if (!ProjectionBlueprintData.offsetInBounds(dx, dy, dz, bounds.xSize(), bounds.ySize(), bounds.zSize())) {
                        counters.malformedBlocks++;
                        continue;
                    }
                    BlockPos offset = new BlockPos(dx, dy, dz);
                    // Counts each cell that a later region overwrites; the put below still
                    // replaces the earlier entry.
                    if (flattenedBlocks.containsKey(offset)) {
                        counters.overlappingBlocks++;
                    }
                    flattenedBlocks.put(offset, new ProjectionBlueprintData.BlockEntry(dx, dy, dz, state));
                    // Stops once more than 262144 distinct cells are stored. index already points
                    // past the current cell, so with volume 100 and index 10 the remaining 90
                    // cells are counted malformed.
                    if (flattenedBlocks.size() > 262144) {
                        counters.malformedBlocks += volume - index;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Decodes each compound entry in list order. A failed decode adds null rather than dropping
     * the entry, so packed indices still line up with palette positions.
     */
    private static List<BlockState> readPalette(ListTag paletteTag, Counters counters) {
        List<BlockState> palette = new ArrayList<>();
        for (CompoundTag paletteEntry : paletteTag.compoundStream().toList()) {
            CompoundTag wrapper = new CompoundTag();
            wrapper.put(WRAPPED_STATE, paletteEntry);
            BlockState state = wrapper.read(WRAPPED_STATE, BlockState.CODEC).orElse(null);
            if (state == null) {
                counters.paletteErrors++;
            }
            palette.add(state);
        }
        return List.copyOf(palette);
    }

    /**
     * With a negative size the stored coordinate is shifted down by |size| - 1; for size -4,
     * stored 0 maps to -3 and stored 3 maps to 0, which matches RegionShape.minX/maxX.
     */
    private static int regionCoordinate(int storedCoordinate, int signedSize) {
        if (signedSize < 0) {
            return storedCoordinate + signedSize + 1;
        }
        return storedCoordinate;
    }

    /**
     * Bits needed to hold indices up to paletteSize - 1, never fewer than 2: sizes 1 and 4 give 2,
     * size 5 gives 3 (4 needs 3 bits), size 17 gives 5.
     */
    private static int bitsPerEntry(int paletteSize) {
        return Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
    }

    private static Optional<Integer> expectedLongs(int volume, int bits) {
        // Ceiling of volume * bits / 64, computed in long to avoid overflow; volume 100 at 3 bits
        // gives (300 + 63) / 64 = 5.
        long expected = ((long) volume * bits + 63L) / 64L;
        if (expected > Integer.MAX_VALUE) {
            return Optional.empty();
        }
        return Optional.of((int) expected);
    }

    /**
     * Entries are packed from the low bits of each long upward with no padding. For bits 3 and
     * index 21, the entry starts at bit 63 of long 0 and ends in long 1. Whenever the two longs
     * differ, startBit is above zero, so the shift below stays within 1 to 63.
     */
    private static int paletteIndex(long[] packed, int index, int bits) {
        long mask = (1L << bits) - 1L;
        long startOffset = (long) index * bits;
        int startLong = (int) (startOffset >> 6);
        int endLong = (int) ((((long) (index + 1) * bits) - 1L) >> 6);
        int startBit = (int) (startOffset & 63L);
        long value = packed[startLong] >>> startBit;
        // An entry may span two adjacent longs; take its high bits from the next one.
        if (startLong != endLong) {
            value |= packed[endLong] << (64 - startBit);
        }
        return (int) (value & mask);
    }

    private static BlockPos defaultAnchor(Bounds bounds) {
        // Offset of schematic coordinate (0, 0, 0) from the box minimum; with minX -3 the anchor x
        // is 3.
        BlockPos candidate = new BlockPos(-bounds.minX(), -bounds.minY(), -bounds.minZ());
        if (ProjectionBlueprintData.offsetInBounds(
                candidate.getX(),
                candidate.getY(),
                candidate.getZ(),
                bounds.xSize(),
                bounds.ySize(),
                bounds.zSize()
        )) {
            return candidate;
        }
        // Used when the schematic origin lies outside the box, for example when every region sits
        // at positive coordinates.
        return BlockPos.ZERO;
    }

    private static int blockEntityCount(CompoundTag regionTag) {
        // Both list names are counted, and a region carrying both adds the two sizes.
        return regionTag.getListOrEmpty(TAG_TILE_ENTITIES).size() + regionTag.getListOrEmpty(TAG_BLOCK_ENTITIES).size();
    }

    private static boolean volumeTooLarge(int xSize, int ySize, int zSize) {
        return !ProjectionCapacity.acceptsDimensions(xSize, ySize, zSize);
    }

    /**
     * Position is one corner and the sign of each size gives the direction of the extent; the min
     * and max accessors are inclusive, so x 10 with xSize 4 spans 10..13 and with xSize -4 spans
     * 7..10.
     */
    private record RegionShape(CompoundTag tag, int x, int y, int z, int xSize, int ySize, int zSize) {
        private int volume() {
            return Math.abs(this.xSize) * Math.abs(this.ySize) * Math.abs(this.zSize);
        }

        private int minX() {
            return this.x + Math.min(0, this.xSize + 1);
        }

        private int maxX() {
            return this.x + Math.max(0, this.xSize - 1);
        }

        private int minY() {
            return this.y + Math.min(0, this.ySize + 1);
        }

        private int maxY() {
            return this.y + Math.max(0, this.ySize - 1);
        }

        private int minZ() {
            return this.z + Math.min(0, this.zSize + 1);
        }

        private int maxZ() {
            return this.z + Math.max(0, this.zSize - 1);
        }
    }

    /**
     * Inclusive corners of the union of all region extents, so each size adds one to max minus
     * min.
     */
    private record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        private static Optional<Bounds> fromRegions(List<RegionShape> regions) {
            if (regions.isEmpty()) {
                return Optional.empty();
            }
            RegionShape first = regions.getFirst();
            int minX = first.minX();
            int minY = first.minY();
            int minZ = first.minZ();
            int maxX = first.maxX();
            int maxY = first.maxY();
            int maxZ = first.maxZ();
            // The first region seeds the extremes, so only the rest are folded in.
            for (RegionShape region : regions.subList(1, regions.size())) {
                minX = Math.min(minX, region.minX());
                minY = Math.min(minY, region.minY());
                minZ = Math.min(minZ, region.minZ());
                maxX = Math.max(maxX, region.maxX());
                maxY = Math.max(maxY, region.maxY());
                maxZ = Math.max(maxZ, region.maxZ());
            }
            return Optional.of(new Bounds(minX, minY, minZ, maxX, maxY, maxZ));
        }

        private int xSize() {
            return this.maxX - this.minX + 1;
        }

        private int ySize() {
            return this.maxY - this.minY + 1;
        }

        private int zSize() {
            return this.maxZ - this.minZ + 1;
        }
    }

    /**
     * Mutable tallies written by readRegionShapes, readRegionBlocks and readPalette during one
     * read call, then copied field by field into Result.
     */
    private static final class Counters {
        private final int version;
        private final int subVersion;
        private final int minecraftDataVersion;
        private int regions;
        private int malformedRegions;
        private int paletteErrors;
        private int malformedBlocks;
        private int airBlocks;
        private int unsupportedBlocks;
        private int overlappingBlocks;
        private int blockEntities;
        private int entities;
        private int pendingBlockTicks;
        private int pendingFluidTicks;

        private Counters(int version, int subVersion, int minecraftDataVersion) {
            this.version = version;
            this.subVersion = subVersion;
            this.minecraftDataVersion = minecraftDataVersion;
        }
    }

    /**
     * The blueprint plus the format versions and the tallies; the tallies describe what was read
     * or skipped and do not change the blueprint.
     */
    public record Result(
            ProjectionBlueprintData blueprint,
            int version,
            int subVersion,
            int minecraftDataVersion,
            int regions,
            int malformedRegions,
            int paletteErrors,
            int malformedBlocks,
            int airBlocks,
            int unsupportedBlocks,
            int overlappingBlocks,
            int blockEntities,
            int entities,
            int pendingBlockTicks,
            int pendingFluidTicks
    ) {
    }
}
