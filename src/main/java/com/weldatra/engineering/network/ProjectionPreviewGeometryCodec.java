/*
 * Package-private helpers that read and write lists of preview cells on a registry-aware buffer. A
 * list goes out as a varint count followed by each cell. A cell is written as its block position,
 * its block state as a numeric state id, its verification status and task origin as enum ordinals,
 * a protection reason string of at most 128 characters and a one-byte face mask. The count is
 * checked against a maximum supplied by the caller on both sides, and readCell must mirror
 * writeCell field for field.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class ProjectionPreviewGeometryCodec {
    private ProjectionPreviewGeometryCodec() {
    }

    static List<ProjectionPreviewSnapshot.Cell> readCells(
            RegistryFriendlyByteBuf buffer,
            int maxCells
    ) {
        // The count is checked before the list is sized, so a negative or oversized count throws
        // IllegalArgumentException instead of allocating or reading further.
        int size = boundedSize(buffer.readVarInt(), maxCells);
        List<ProjectionPreviewSnapshot.Cell> cells = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            cells.add(readCell(buffer));
        }
        return List.copyOf(cells);
    }

    static void writeCells(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewSnapshot.Cell> cells,
            int maxCells
    ) {
        Objects.requireNonNull(buffer, "buffer");
        // Copying first fixes the list, so the size written and the cells iterated agree;
        // List.copyOf also throws on a null element.
        cells = List.copyOf(Objects.requireNonNull(cells, "cells"));
        // Called only for its check: a list larger than maxCells throws before any bytes are
        // written.
        boundedSize(cells.size(), maxCells);
        buffer.writeVarInt(cells.size());
        for (ProjectionPreviewSnapshot.Cell cell : cells) {
            writeCell(buffer, cell);
        }
    }

    /**
     * Constructor arguments are evaluated left to right, which fixes the read order to match
     * writeCell.
     */
    static ProjectionPreviewSnapshot.Cell readCell(RegistryFriendlyByteBuf buffer) {
        return new ProjectionPreviewSnapshot.Cell(
                buffer.readBlockPos(),
                readBlockState(buffer),
                buffer.readEnum(ProjectionVerificationStatus.class),
                buffer.readEnum(ProjectionTaskOrigin.class),
                buffer.readUtf(128),
                buffer.readUnsignedByte());
    }

    static void writeCell(
            RegistryFriendlyByteBuf buffer,
            ProjectionPreviewSnapshot.Cell cell
    ) {
        Objects.requireNonNull(buffer, "buffer");
        Objects.requireNonNull(cell, "cell");
        buffer.writeBlockPos(cell.pos());
        writeBlockState(buffer, cell.state());
        buffer.writeEnum(cell.status());
        buffer.writeEnum(cell.origin());
        // writeUtf with a limit throws if the string is longer than 128 characters, matching the
        // readUtf(128) limit on decode.
        buffer.writeUtf(cell.protectionReasonId(), 128);
        // Only the low 8 bits are written, and readUnsignedByte reads them back as 0 to 255.
        buffer.writeByte(cell.exposedFaceMask());
    }

    private static BlockState readBlockState(RegistryFriendlyByteBuf buffer) {
        // An id with no matching state decodes as air, so a mismatched id never yields a cell with
        // a null state.
        BlockState state = Block.stateById(buffer.readVarInt());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    private static void writeBlockState(RegistryFriendlyByteBuf buffer, BlockState state) {
        buffer.writeVarInt(Block.getId(state));
    }

    /**
     * Accepts 0 through maxCells inclusive; with maxCells 128, a count of 128 passes and 129
     * throws.
     */
    private static int boundedSize(int size, int maxCells) {
        if (size < 0 || size > maxCells) {
            throw new IllegalArgumentException("Projection preview geometry cell count is out of bounds");
        }
        return size;
    }
}
