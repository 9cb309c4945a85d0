/*
 * Serializes a projection preview review to and from a registry-aware network buffer, with read
 * and write as mirror images: header enums and dimension, task and material totals, the volume
 * corners, one count per verification status, two fingerprints, three bounded row lists and an
 * optional draft identity. Every field must be read in exactly the order it was written, so any
 * change to one method needs the same change to its partner. Row lists are capped on both the
 * writing and reading side. The draft-identity, status-row and fingerprint helpers are
 * package-visible, while the other helpers are private.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionReviewFingerprint;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

final class ProjectionPreviewReviewCodec {
    /**
     * These caps apply to list lengths both written and accepted, so a peer that sends a larger
     * count is rejected before any list is allocated.
     */
    private static final int MAX_MATERIAL_ROWS = 16;
    private static final int MAX_MATERIAL_SOURCE_ROWS = 16;
    private static final int MAX_STATUS_ROWS = 32;

    private ProjectionPreviewReviewCodec() {
    }

    /**
     * Rebuilds a review by consuming exactly the sequence that write produces; an out-of-range row
     * count or an over-long string throws and leaves the buffer partly consumed.
     */
    static ProjectionPreviewReview read(RegistryFriendlyByteBuf buffer) {
        ProjectionPreviewSnapshot.Source source = buffer.readEnum(ProjectionPreviewSnapshot.Source.class);
        ProjectionPlacementMode placementMode = buffer.readEnum(ProjectionPlacementMode.class);
        ProjectionAreaPattern areaPattern = buffer.readEnum(ProjectionAreaPattern.class);
        String dimension = buffer.readUtf(256);
        int totalTasks = buffer.readVarInt();
        int queueableTasks = buffer.readVarInt();
        long materialRequiredCount = buffer.readVarLong();
        long materialMissingCount = buffer.readVarLong();
        // The volume travels as its min and max corners, read in that order and passed to
        // ProjectionVolume.between.
        ProjectionVolume volume = ProjectionVolume.between(buffer.readBlockPos(), buffer.readBlockPos());
        EnumMap<ProjectionVerificationStatus, Long> statusCounts = new EnumMap<>(ProjectionVerificationStatus.class);
        // There is one var-long per status in enum declaration order, so both sides need the same
        // constant list. Only positive counts are stored, so a status sent as 0 (or a negative
        // value) is simply absent from the map.
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            long count = buffer.readVarLong();
            if (count > 0) {
                statusCounts.put(status, count);
            }
        }
        ProjectionReviewFingerprint materialFingerprint = readFingerprint(buffer);
        ProjectionReviewFingerprint statusFingerprint = readFingerprint(buffer);
        List<ProjectionPreviewReview.MaterialRow> materialRows = readMaterialRows(buffer);
        List<ProjectionPreviewReview.MaterialSourceRow> materialSourceRows = readMaterialSourceRows(buffer);
        List<ProjectionPreviewReview.StatusRow> statusRows = readStatusRows(buffer);
        Optional<ProjectionDraftReviewIdentity> draftIdentity = readDraftIdentity(buffer);
        return new ProjectionPreviewReview(source, placementMode, areaPattern, dimension, volume, totalTasks,
                queueableTasks, materialRequiredCount, materialMissingCount, statusCounts,
                materialFingerprint, statusFingerprint, materialRows, materialSourceRows, statusRows, draftIdentity);
    }

    /**
     * Header enums go out as ordinals, followed by the totals, corners, per-status counts,
     * fingerprints, rows and draft identity. A row list over its cap throws after the earlier
     * fields are already in the buffer.
     */
    static void write(RegistryFriendlyByteBuf buffer, ProjectionPreviewReview review) {
        buffer.writeEnum(review.source());
        buffer.writeEnum(review.placementMode());
        buffer.writeEnum(review.areaPattern());
        buffer.writeUtf(review.dimension(), 256);
        buffer.writeVarInt(review.totalTasks());
        buffer.writeVarInt(review.queueableTasks());
        buffer.writeVarLong(review.materialRequiredCount());
        buffer.writeVarLong(review.materialMissingCount());
        buffer.writeBlockPos(review.volume().min());
        buffer.writeBlockPos(review.volume().max());
        // Every status is written, including zeros, so the reader knows how many counts follow
        // without a length prefix.
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            buffer.writeVarLong(review.count(status));
        }
        writeFingerprint(buffer, review.materialFingerprint());
        writeFingerprint(buffer, review.statusFingerprint());
        writeMaterialRows(buffer, review.materialRows());
        writeMaterialSourceRows(buffer, review.materialSourceRows());
        writeStatusRows(buffer, review.statusRows());
        writeDraftIdentity(buffer, review.draftIdentity());
    }

    /**
     * The presence flag comes first. Java evaluates constructor arguments left to right, which
     * keeps the reads in the order writeDraftIdentity wrote them: owner kind, generation, id,
     * revision, base fingerprint string and the three fingerprints.
     */
    static Optional<ProjectionDraftReviewIdentity> readDraftIdentity(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return Optional.empty();
        }
        return Optional.of(new ProjectionDraftReviewIdentity(buffer.readEnum(ProjectionDraftStore.OwnerKind.class),
                buffer.readVarLong(), buffer.readUUID(), buffer.readVarLong(), buffer.readUtf(128),
                readFingerprint(buffer), readFingerprint(buffer), readFingerprint(buffer)));
    }

    /**
     * An empty identity costs a single false byte; otherwise the fields follow in the order the
     * constructor call in readDraftIdentity consumes them.
     */
    static void writeDraftIdentity(RegistryFriendlyByteBuf buffer, Optional<ProjectionDraftReviewIdentity> identity) {
        buffer.writeBoolean(identity.isPresent());
        if (identity.isEmpty()) {
            return;
        }
        ProjectionDraftReviewIdentity value = identity.orElseThrow();
        buffer.writeEnum(value.ownerKind());
        buffer.writeVarLong(value.previewGeneration());
        buffer.writeUUID(value.draftId());
        buffer.writeVarLong(value.draftRevision());
        // The base fingerprint is a string capped at 128 characters, unlike the fixed 32-byte
        // fingerprints that follow; both sides must use the same limit.
        buffer.writeUtf(value.baseFingerprint(), 128);
        writeFingerprint(buffer, value.placementTransformFingerprint());
        writeFingerprint(buffer, value.effectivePlanFingerprint());
        writeFingerprint(buffer, value.summaryFingerprint());
    }

    static List<ProjectionPreviewReview.StatusRow> readStatusRows(RegistryFriendlyByteBuf buffer) {
        // The count is validated before the list is sized, so a count of 33 throws instead of
        // allocating or reading any rows.
        int size = boundedStatusSize(buffer.readVarInt());
        List<ProjectionPreviewReview.StatusRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            rows.add(new ProjectionPreviewReview.StatusRow(buffer.readBlockPos(),
                    buffer.readEnum(ProjectionVerificationStatus.class)));
        }
        // List.copyOf hands back an unmodifiable list.
        return List.copyOf(rows);
    }

    static void writeStatusRows(RegistryFriendlyByteBuf buffer, List<ProjectionPreviewReview.StatusRow> rows) {
        // Checking before the count is written means an oversized list throws without emitting
        // this section's prefix.
        buffer.writeVarInt(boundedStatusSize(rows.size()));
        for (ProjectionPreviewReview.StatusRow row : rows) {
            buffer.writeBlockPos(row.pos());
            buffer.writeEnum(row.status());
        }
    }

    /**
     * A fingerprint is four fixed-width longs, always 32 bytes, read first to fourth.
     */
    static ProjectionReviewFingerprint readFingerprint(RegistryFriendlyByteBuf buffer) {
        return new ProjectionReviewFingerprint(buffer.readLong(), buffer.readLong(), buffer.readLong(),
                buffer.readLong());
    }

    static void writeFingerprint(RegistryFriendlyByteBuf buffer, ProjectionReviewFingerprint fingerprint) {
        buffer.writeLong(fingerprint.first());
        buffer.writeLong(fingerprint.second());
        buffer.writeLong(fingerprint.third());
        buffer.writeLong(fingerprint.fourth());
    }

    private static List<ProjectionPreviewReview.MaterialRow> readMaterialRows(RegistryFriendlyByteBuf buffer) {
        // Accepts up to 16 rows of item id, required count and missing count; a count of 17
        // throws.
        int size = boundedMaterialSize(buffer.readVarInt());
        List<ProjectionPreviewReview.MaterialRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            rows.add(new ProjectionPreviewReview.MaterialRow(buffer.readUtf(256),
                    buffer.readVarLong(), buffer.readVarLong()));
        }
        return List.copyOf(rows);
    }

    private static void writeMaterialRows(RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewReview.MaterialRow> rows) {
        buffer.writeVarInt(boundedMaterialSize(rows.size()));
        for (ProjectionPreviewReview.MaterialRow row : rows) {
            buffer.writeUtf(row.itemId(), 256);
            buffer.writeVarLong(row.required());
            buffer.writeVarLong(row.missing());
        }
    }

    private static List<ProjectionPreviewReview.MaterialSourceRow> readMaterialSourceRows(
            RegistryFriendlyByteBuf buffer) {
        int size = boundedMaterialSourceSize(buffer.readVarInt());
        List<ProjectionPreviewReview.MaterialSourceRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // Each row reads item id, source kind, an optional position and a count, in that
            // order.
            rows.add(new ProjectionPreviewReview.MaterialSourceRow(buffer.readUtf(256),
                    buffer.readEnum(ProjectionMaterialReport.SourceKind.class), readNullableBlockPos(buffer),
                    buffer.readVarLong()));
        }
        return List.copyOf(rows);
    }

    private static void writeMaterialSourceRows(RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewReview.MaterialSourceRow> rows) {
        buffer.writeVarInt(boundedMaterialSourceSize(rows.size()));
        for (ProjectionPreviewReview.MaterialSourceRow row : rows) {
            buffer.writeUtf(row.itemId(), 256);
            buffer.writeEnum(row.kind());
            writeNullableBlockPos(buffer, row.pos());
            buffer.writeVarLong(row.count());
        }
    }

    /**
     * Read and write share this check, so both enforce the same bound; a negative count from a
     * malformed var-int is rejected as well.
     */
    private static int boundedMaterialSize(int size) {
        if (size < 0 || size > MAX_MATERIAL_ROWS) {
            throw new IllegalArgumentException("Projection preview review material row count is out of bounds");
        }
        return size;
    }

    private static int boundedMaterialSourceSize(int size) {
        if (size < 0 || size > MAX_MATERIAL_SOURCE_ROWS) {
            throw new IllegalArgumentException("Projection preview review material source row count is out of bounds");
        }
        return size;
    }

    private static int boundedStatusSize(int size) {
        if (size < 0 || size > MAX_STATUS_ROWS) {
            throw new IllegalArgumentException("Projection preview review status row count is out of bounds");
        }
        return size;
    }

    /**
     * When the flag is false this returns null and reads nothing further for that position.
     */
    private static BlockPos readNullableBlockPos(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.readBlockPos() : null;
    }

    /**
     * A null position costs one byte; a present one adds the packed block position after a true
     * flag.
     */
    private static void writeNullableBlockPos(RegistryFriendlyByteBuf buffer, BlockPos pos) {
        buffer.writeBoolean(pos != null);
        if (pos != null) {
            buffer.writeBlockPos(pos);
        }
    }
}
