/*
 * Streams preview geometry in chunks of at most 128 cells, each tagged with a generation, an
 * owner, a sequence number and a terminal flag. Each decoded chunk is handed to
 * ProjectionPreviewClientState.acceptGeometry. The header fields are encoded by hand in a fixed
 * order, and the cells go through ProjectionPreviewGeometryCodec with the same per-chunk cap. The
 * compact constructor bounds both the cell count and the sequence number, so oversized chunks fail
 * both on construction and on decode.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.projection.ProjectionPreviewGeometryStream;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionPreviewGeometryPayload(
        ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> chunk
) implements CustomPacketPayload {
    /**
     * Shared cap: the decoder passes it to readCells, the encoder passes it to writeCells, and the
     * constructor checks it again, so a chunk of 129 cells fails wherever it is built.
     */
    public static final int MAX_CELLS_PER_CHUNK = 128;

    public static final Type<ProjectionPreviewGeometryPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath(
                    "etg_engineering",
                    "projection_preview_geometry"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionPreviewGeometryPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionPreviewGeometryPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Header order must match encode: generation as varlong, owner ordinal,
                    // sequence as varint, terminal flag, then the cells.
                    long generation = buffer.readVarLong();
                    ProjectionPreviewUpdate.Owner owner =
                            buffer.readEnum(ProjectionPreviewUpdate.Owner.class);
                    int sequence = buffer.readVarInt();
                    boolean terminal = buffer.readBoolean();
                    List<ProjectionPreviewSnapshot.Cell> cells = ProjectionPreviewGeometryCodec.readCells(
                            buffer,
                            MAX_CELLS_PER_CHUNK);
                    // The constructor rechecks the decoded chunk, so a sequence above the bound
                    // read from the wire throws here.
                    return new ProjectionPreviewGeometryPayload(
                            new ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell>(
                                    generation,
                                    owner,
                                    sequence,
                                    terminal,
                                    cells));
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buffer,
                        ProjectionPreviewGeometryPayload payload
                ) {
                    ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> chunk =
                            payload.chunk();
                    buffer.writeVarLong(chunk.generation());
                    buffer.writeEnum(chunk.owner());
                    buffer.writeVarInt(chunk.sequence());
                    buffer.writeBoolean(chunk.terminal());
                    // More than MAX_CELLS_PER_CHUNK cells would throw inside writeCells, but the
                    // constructor already refuses such a payload.
                    ProjectionPreviewGeometryCodec.writeCells(
                            buffer,
                            chunk.elements(),
                            MAX_CELLS_PER_CHUNK);
                }
            };

    public ProjectionPreviewGeometryPayload {
        chunk = Objects.requireNonNull(chunk, "chunk");
        if (chunk.elements().size() > MAX_CELLS_PER_CHUNK) {
            throw new IllegalArgumentException(
                    "Projection preview geometry chunk exceeds its cell budget");
        }
        // Only an upper bound is checked: 262144 is accepted and 262145 throws.
        if (chunk.sequence() > 262144) {
            throw new IllegalArgumentException(
                    "Projection preview geometry stream exceeds its declared budget");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ProjectionPreviewGeometryPayload payload, IPayloadContext context) {
        // Chunk acceptance is queued onto the main thread through enqueueWork.
        context.enqueueWork(() -> ProjectionPreviewClientState.acceptGeometry(payload.chunk()));
    }
}
