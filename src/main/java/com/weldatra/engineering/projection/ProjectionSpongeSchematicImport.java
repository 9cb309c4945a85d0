/*
 * Turns a Sponge schematic NBT tag, version 2 or 3, into blueprint data plus counts of the
 * problems found. The steps run in order, and any failure returns empty: unwrap the root, check
 * the version and dimensions, settle the anchor, find the palette and the block bytes, decode the
 * palette, decode the varint indices, then place the blocks. A mutable Counters object is shared
 * by readPalette, readPaletteIndices and readBlocks, and each of them adds to it as it skips
 * input. Block entities and entities are only counted; their data is not copied into the
 * blueprint.
 */
package com.weldatra.engineering.projection;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ProjectionSpongeSchematicImport {
    private static final String TAG_SCHEMATIC = "Schematic";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_WIDTH = "Width";
    private static final String TAG_HEIGHT = "Height";
    private static final String TAG_LENGTH = "Length";
    private static final String TAG_OFFSET = "Offset";
    private static final String TAG_PALETTE = "Palette";
    private static final String TAG_BLOCK_DATA_V2 = "BlockData";
    private static final String TAG_BLOCKS = "Blocks";
    private static final String TAG_BLOCK_DATA_V3 = "Data";
    private static final String TAG_BLOCK_ENTITIES = "BlockEntities";
    private static final String TAG_ENTITIES = "Entities";

    private static final int SPONGE_V2 = 2;
    private static final int SPONGE_V3 = 3;

    private ProjectionSpongeSchematicImport() {
    }

    /**
     * The same as the full overload, with the anchor taken from the schematic's own Offset.
     */
    public static Optional<Result> read(CompoundTag schematicTag, HolderLookup<Block> blockLookup) {
        return read(schematicTag, blockLookup, null);
    }

    public static Optional<Result> read(CompoundTag schematicTag, HolderLookup<Block> blockLookup, BlockPos anchorOffset) {
        if (schematicTag == null || blockLookup == null) {
            return Optional.empty();
        }

        // Version 3 files nest their data under a "Schematic" compound, while version 2 files keep
        // it at the top level, so the root must be found before any other key is read.
        CompoundTag root = unwrapRoot(schematicTag);
        // A missing Version gives -1, which fails the check that follows.
        int version = root.getIntOr(TAG_VERSION, -1);
        if (version != SPONGE_V2 && version != SPONGE_V3) {
            return Optional.empty();
        }

        // NBT stores the dimensions as signed shorts, so they are read as unsigned: a stored -1
        // becomes 65535 instead of a negative size.
        int xSize = unsignedShort(root, TAG_WIDTH);
        int ySize = unsignedShort(root, TAG_HEIGHT);
        int zSize = unsignedShort(root, TAG_LENGTH);
        // A missing dimension reads as 0 and is rejected here. The capacity check also limits the
        // total volume, which keeps the later xSize*ySize*zSize product and the list allocation
        // bounded.
        if (xSize <= 0 || ySize <= 0 || zSize <= 0 || volumeTooLarge(xSize, ySize, zSize)) {
            return Optional.empty();
        }

        // An anchor supplied by the caller replaces the file's Offset, but it still has to pass
        // the same bounds check, or the import returns empty.
        BlockPos resolvedAnchor = anchorOffset == null ? defaultAnchor(root, xSize, ySize, zSize) : anchorOffset;
        if (!ProjectionBlueprintData.offsetInBounds(
                resolvedAnchor.getX(),
                resolvedAnchor.getY(),
                resolvedAnchor.getZ(),
                xSize,
                ySize,
                zSize
        )) {
            return Optional.empty();
        }

        // Version 3 keeps the palette and data inside a "Blocks" compound, while version 2 keeps
        // them on the root. The byte array is named "Data" in version 3 and "BlockData" in version
        // 2.
        CompoundTag blockContainer = blockContainer(root, version).orElse(null);
        if (blockContainer == null) {
            return Optional.empty();
        }

        CompoundTag paletteTag = blockContainer.getCompound(TAG_PALETTE).orElse(null);
        byte[] blockData = blockContainer.getByteArray(blockDataTag(version)).orElse(null);
        if (paletteTag == null || paletteTag.keySet().isEmpty() || blockData == null || blockData.length == 0) {
            return Optional.empty();
        }

        // The counts of block entities and entities are fixed at this point, before any decoding,
        // so they are reported even when many blocks are later skipped.
        Counters counters = new Counters(version, blockEntityCount(root, blockContainer), root.getListOrEmpty(TAG_ENTITIES).size());
        // The palette can come out empty even when paletteTag has keys, because every entry may
        // fail, so the emptiness is checked again.
        Map<Integer, BlockState> palette = readPalette(paletteTag, blockLookup, counters);
        if (palette.isEmpty()) {
            return Optional.empty();
        }

        int volume = xSize * ySize * zSize;
        List<Integer> paletteIndices = readPaletteIndices(blockData, volume, counters);
        List<ProjectionBlueprintData.BlockEntry> blocks = readBlocks(paletteIndices, palette, xSize, ySize, zSize, counters);
        if (blocks.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new Result(
                new ProjectionBlueprintData(xSize, ySize, zSize, resolvedAnchor, blocks),
                counters.version,
                counters.paletteErrors,
                counters.malformedBlocks,
                counters.airBlocks,
                counters.unsupportedBlocks,
                counters.blockEntities,
                counters.entities
        ));
    }

    /**
     * A tag with no "Schematic" compound is returned unchanged, and it then fails the version
     * check in read.
     */
    private static CompoundTag unwrapRoot(CompoundTag tag) {
        if (tag.contains(TAG_VERSION)) {
            return tag;
        }

        return tag.getCompound(TAG_SCHEMATIC).orElse(tag);
    }

    private static Optional<CompoundTag> blockContainer(CompoundTag root, int version) {
        if (version == SPONGE_V3) {
            return root.getCompound(TAG_BLOCKS);
        }

        return Optional.of(root);
    }

    private static String blockDataTag(int version) {
        return version == SPONGE_V3 ? TAG_BLOCK_DATA_V3 : TAG_BLOCK_DATA_V2;
    }

    /**
     * Each palette key is block-state text and its value is the index used in the block data.
     * Negative or unreadable indices and text that does not parse each add one palette error. If
     * two keys give the same index, the one iterated later replaces the earlier one, and which one
     * that is depends on HashMap order.
     */
    private static Map<Integer, BlockState> readPalette(CompoundTag paletteTag, HolderLookup<Block> blockLookup, Counters counters) {
        Map<Integer, BlockState> palette = new HashMap<>();

        for (String blockStateText : paletteTag.keySet()) {
            int paletteId = paletteTag.getIntOr(blockStateText, -1);
            if (paletteId < 0) {
                counters.paletteErrors++;
                continue;
            }

            try {
                // The false argument means block-entity NBT is not allowed in the state text, so
                // only the block and its properties are parsed.
                palette.put(paletteId, BlockStateParser.parseForBlock(blockLookup, blockStateText, false).blockState());
            } catch (CommandSyntaxException exception) {
                counters.paletteErrors++;
            }
        }

        // The palette that is returned cannot be modified.
        return Map.copyOf(palette);
    }

    // Decodes the varint-encoded palette indices of the block data.
    private static List<Integer> readPaletteIndices(byte[] blockData, int volume, Counters counters) {
        List<Integer> indices = new ArrayList<>(volume);
        int cursor = 0;

        while (cursor < blockData.length && indices.size() < volume) {
            int value = 0;
            int shift = 0;
            boolean complete = false;

            while (cursor < blockData.length) {
                int current = blockData[cursor++] & 0xFF;
                value |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0) {
                    complete = true;
                    break;
                }

                shift += 7;
                // After five bytes that all have the high bit set, the value is given up on,
                // because it would no longer fit in an int.
                if (shift >= 35) {
                    break;
                }
            }

            // A truncated or overlong value ends all decoding, since later bytes can no longer be
            // aligned to indices. It counts as one malformed block.
            if (!complete) {
                counters.malformedBlocks++;
                break;
            }

            indices.add(value);
        }

        // Each cell that did not get an index is counted as malformed. For example, with volume 8,
        // if three values decode and then a bad one breaks the loop, the total is 1 + 5 = 6.
        // readBlocks stops at the end of the list, so these cells are not counted twice.
        if (indices.size() < volume) {
            counters.malformedBlocks += volume - indices.size();
        }

        return indices;
    }

    /**
     * Indices are laid out with x changing fastest, then z, then y, so index = (y*zSize + z)*xSize
     * + x. For example, with xSize 2 and zSize 3, the cell (1,1,2) is index 11. Each cell is
     * counted in exactly one way: an index with no palette entry is malformed, air is counted as
     * air, a state that has no material is unsupported, and anything else becomes a block entry.
     */
    private static List<ProjectionBlueprintData.BlockEntry> readBlocks(
            List<Integer> paletteIndices,
            Map<Integer, BlockState> palette,
            int xSize,
            int ySize,
            int zSize,
            Counters counters
    ) {
        List<ProjectionBlueprintData.BlockEntry> blocks = new ArrayList<>();
        int index = 0;

        for (int y = 0; y < ySize; y++) {
            for (int z = 0; z < zSize; z++) {
                for (int x = 0; x < xSize; x++) {
                    if (index >= paletteIndices.size()) {
                        return List.copyOf(blocks);
                    }

                    BlockState state = palette.get(paletteIndices.get(index++));
                    if (state == null) {
                        counters.malformedBlocks++;
                    } else if (state.isAir()) {
                        counters.airBlocks++;
                    } else if (ProjectionMaterialAdapter.resolve(state).isEmpty()) {
                        counters.unsupportedBlocks++;
                    } else {
                        blocks.add(new ProjectionBlueprintData.BlockEntry(x, y, z, state));
                    }
                }
            }
        }

        return List.copyOf(blocks);
    }

    private static int unsignedShort(CompoundTag tag, String key) {
        return tag.getShortOr(key, (short) 0) & 0xFFFF;
    }

    /**
     * Offset is negated to get the anchor, so an Offset of [-2,0,-3] gives an anchor of (2,0,3).
     * If the array is missing or short, or the result is out of bounds, the anchor falls back to
     * the origin.
     */
    private static BlockPos defaultAnchor(CompoundTag root, int xSize, int ySize, int zSize) {
        int[] offset = root.getIntArray(TAG_OFFSET).orElse(null);
        if (offset != null && offset.length >= 3) {
            BlockPos candidate = new BlockPos(-offset[0], -offset[1], -offset[2]);
            if (ProjectionBlueprintData.offsetInBounds(candidate.getX(), candidate.getY(), candidate.getZ(), xSize, ySize, zSize)) {
                return candidate;
            }
        }

        return BlockPos.ZERO;
    }

    /**
     * The list inside the block container is preferred when it exists, as in version 3. Otherwise
     * the list on the root is used. For version 2 the container is the root, so both branches read
     * the same list.
     */
    private static int blockEntityCount(CompoundTag root, CompoundTag blockContainer) {
        if (blockContainer.contains(TAG_BLOCK_ENTITIES)) {
            return blockContainer.getListOrEmpty(TAG_BLOCK_ENTITIES).size();
        }

        return root.getListOrEmpty(TAG_BLOCK_ENTITIES).size();
    }

    private static boolean volumeTooLarge(int xSize, int ySize, int zSize) {
        return !ProjectionCapacity.acceptsDimensions(xSize, ySize, zSize);
    }

    /**
     * The version and the two entity counts are fixed when the object is built. The other fields
     * start at zero and are increased while decoding.
     */
    private static final class Counters {
        private final int version;
        private final int blockEntities;
        private final int entities;
        private int paletteErrors;
        private int malformedBlocks;
        private int airBlocks;
        private int unsupportedBlocks;

        private Counters(int version, int blockEntities, int entities) {
            this.version = version;
            this.blockEntities = blockEntities;
            this.entities = entities;
        }
    }

    /**
     * The import result holds the blueprint together with the diagnostic counts gathered while
     * decoding, so a caller can report what was skipped.
     */
    public record Result(
            ProjectionBlueprintData blueprint,
            int version,
            int paletteErrors,
            int malformedBlocks,
            int airBlocks,
            int unsupportedBlocks,
            int blockEntities,
            int entities
    ) {
    }
}
