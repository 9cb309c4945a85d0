/*
 * Encodes and decodes projection draft patches and recovery chunks on a registry-aware buffer, and
 * both formats share one change-list layout. Each read or write records the buffer index before it
 * starts. When it finishes, it checks how far the index moved against a 64 KiB budget, so an
 * oversized section throws only after its bytes have been consumed or written. The change list
 * starts with a count, capped at 256. Each entry is a kind tag followed by fields for that kind,
 * and the reader must consume them in exactly the order the writer emits them.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.projection.ProjectionDraftPatchStream;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Bounded binary codec for projection draft patches and recovery chunks. */
final class ProjectionDraftPatchCodec {
    /**
     * Upper bound on entries in one change list. On read it is checked before the list is
     * allocated, and on write before the count is emitted.
     */
    private static final int MAX_CHANGES = 256;
    /**
     * Byte budget for one encoded patch or chunk, measured from the owner tag through the last
     * change: 64 * 1024 = 65536 bytes.
     */
    private static final int MAX_PAYLOAD_BYTES = 64 * 1024;

    private ProjectionDraftPatchCodec() {}

    /**
     * Fields are read in the order writePatch writes them; swapping any two on one side misreads
     * every later field. The budget is checked only after the whole patch is consumed, so
     * oversized input is rejected by throwing, not by stopping early.
     */
    static ProjectionDraftPatchStream.Patch readPatch(RegistryFriendlyByteBuf buffer) {
        int start = buffer.readerIndex();
        var owner = buffer.readEnum(ProjectionPreviewUpdate.Owner.class);
        long generation = buffer.readVarLong();
        UUID draftId = buffer.readUUID();
        long baseRevision = buffer.readVarLong();
        long resultingRevision = buffer.readVarLong();
        int sequence = buffer.readVarInt();
        boolean terminal = buffer.readBoolean();
        var changes = readChanges(buffer);
        requireByteBudget(buffer.readerIndex() - start);
        return new ProjectionDraftPatchStream.Patch(owner, generation, draftId, baseRevision,
                resultingRevision, sequence, terminal, changes);
    }

    /**
     * Mirrors readPatch. Because the size check follows the writes, an oversized patch has already
     * advanced the writer index when the exception is thrown.
     */
    static void writePatch(RegistryFriendlyByteBuf buffer, ProjectionDraftPatchStream.Patch patch) {
        int start = buffer.writerIndex();
        buffer.writeEnum(patch.owner());
        buffer.writeVarLong(patch.generation());
        buffer.writeUUID(patch.draftId());
        buffer.writeVarLong(patch.baseRevision());
        buffer.writeVarLong(patch.resultingRevision());
        buffer.writeVarInt(patch.sequence());
        buffer.writeBoolean(patch.terminal());
        writeChanges(buffer, patch.changes());
        requireByteBudget(buffer.writerIndex() - start);
    }

    /**
     * Uses the same layout as a patch, except that a single revision replaces the base and
     * resulting revisions.
     */
    static ProjectionDraftPatchStream.RecoveryChunk readRecoveryChunk(
            RegistryFriendlyByteBuf buffer) {
        int start = buffer.readerIndex();
        var owner = buffer.readEnum(ProjectionPreviewUpdate.Owner.class);
        long generation = buffer.readVarLong();
        UUID draftId = buffer.readUUID();
        long revision = buffer.readVarLong();
        int sequence = buffer.readVarInt();
        boolean terminal = buffer.readBoolean();
        var changes = readChanges(buffer);
        requireByteBudget(buffer.readerIndex() - start);
        return new ProjectionDraftPatchStream.RecoveryChunk(owner, generation, draftId, revision,
                sequence, terminal, changes);
    }

    static void writeRecoveryChunk(RegistryFriendlyByteBuf buffer,
            ProjectionDraftPatchStream.RecoveryChunk chunk) {
        int start = buffer.writerIndex();
        buffer.writeEnum(chunk.owner());
        buffer.writeVarLong(chunk.generation());
        buffer.writeUUID(chunk.draftId());
        buffer.writeVarLong(chunk.revision());
        buffer.writeVarInt(chunk.sequence());
        buffer.writeBoolean(chunk.terminal());
        writeChanges(buffer, chunk.changes());
        requireByteBudget(buffer.writerIndex() - start);
    }

    private static List<ProjectionDraftPatchStream.Change> readChanges(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // A negative count can come from a malformed VarInt. Rejecting it, and any count above
        // 256, before sizing the ArrayList keeps a bad length prefix from driving a large
        // allocation.
        if (size < 0 || size > MAX_CHANGES) {
            throw new IllegalArgumentException("Projection draft payload row count is out of bounds");
        }
        var changes = new ArrayList<ProjectionDraftPatchStream.Change>(size);
        for (int index = 0; index < size; index++) {
            var kind = buffer.readEnum(ProjectionDraftPatchStream.ChangeKind.class);
            // Each branch consumes exactly the fields writeChanges emits for that kind. For STATUS
            // the position is read before the status, matching the write order, and the cell slot
            // is left null.
            changes.add(switch (kind) {
                case UPSERT -> ProjectionDraftPatchStream.Change.upsert(
                        ProjectionPreviewGeometryCodec.readCell(buffer));
                case REMOVE -> ProjectionDraftPatchStream.Change.remove(buffer.readBlockPos());
                case STATUS -> new ProjectionDraftPatchStream.Change(kind, buffer.readBlockPos(), null,
                        buffer.readEnum(ProjectionVerificationStatus.class));
                // RESET_OVERLAY reads nothing past its kind tag.
                case RESET_OVERLAY -> ProjectionDraftPatchStream.Change.resetOverlay();
            });
        }
        // Returns an unmodifiable copy of the decoded entries.
        return List.copyOf(changes);
    }

    private static void writeChanges(RegistryFriendlyByteBuf buffer,
            List<ProjectionDraftPatchStream.Change> changes) {
        // Only the upper bound is checked here, because a list size is never negative.
        if (changes.size() > MAX_CHANGES) {
            throw new IllegalArgumentException("Projection draft payload row count is out of bounds");
        }
        buffer.writeVarInt(changes.size());
        for (var change : changes) {
            buffer.writeEnum(change.kind());
            // Each kind's required field is null-checked with its name. The kind tag is already
            // written at that point, so a failing entry leaves the buffer partly written.
            switch (change.kind()) {
                case UPSERT -> ProjectionPreviewGeometryCodec.writeCell(buffer, Objects
                        .requireNonNull(change.cell(), "change.cell"));
                case REMOVE -> buffer.writeBlockPos(Objects.requireNonNull(change.pos(), "change.pos"));
                case STATUS -> {
                    buffer.writeBlockPos(Objects.requireNonNull(change.pos(), "change.pos"));
                    buffer.writeEnum(Objects.requireNonNull(change.status(), "change.status"));
                }
                case RESET_OVERLAY -> {
                    // The kind alone carries the reset; no further data follows.
                }
            }
        }
    }

    /** Rejects any encoded section whose size falls outside the byte budget. */
    private static void requireByteBudget(int bytes) {
        // Example: a section spanning 65537 bytes throws, while one spanning exactly 65536 passes.
        if (bytes < 0 || bytes > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Projection draft payload byte budget exceeded");
        }
    }
}
