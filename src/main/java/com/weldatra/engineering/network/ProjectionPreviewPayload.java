/*
 * Turns a projection preview update into bytes and back, and hands each decoded update to the
 * client preview state. The codec writes a header of generation, owner and operation. Only when a
 * snapshot is present does it add a body, and decoding reads that body only for SHOW. The body is
 * a fixed run of fields that writeSnapshot writes and readSnapshot reads back in the same order,
 * with a matched read/write pair of helpers for each nested list, map or nullable value. The
 * constructor swaps any snapshot for its geometry-stripped copy, and each list or reason map read
 * by these helpers is size-checked before anything is allocated.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPreviewLayer;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionPreviewWarning;
import com.weldatra.engineering.projection.ProjectionReviewFingerprint;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionPreviewPayload(ProjectionPreviewUpdate update) implements CustomPacketPayload {
    /**
     * Limit on the dimension string's length. Both writeUtf and readUtf use it, so a name that the
     * sender accepts is also accepted by the receiver. Unlike the other limits it has package
     * access rather than private.
     */
    static final int MAX_DIMENSION_LENGTH = 256;
    /**
     * Warning messages longer than this are refused by writeUtf on send and by readUtf on receive.
     */
    private static final int MAX_WARNING_LENGTH = 512;
    /**
     * Shared limit for the four anchor candidate strings. It is also used for the item id strings
     * in review focus rows and material target rows.
     */
    private static final int MAX_ANCHOR_FIELD_LENGTH = 256;
    /**
     * Limit on each protection reason id, which is the key of the reason-count map.
     */
    private static final int MAX_PROTECTION_REASON_LENGTH = 128;
    /**
     * Cap that boundedSize applies to each list length and reason-map size read from the buffer,
     * so a bad count fails before any ArrayList capacity is reserved. For example, a count of
     * 10000 throws before a single element is read.
     */
    private static final int MAX_COLLECTION_SIZE = 8192;

    /**
     * Channel id for this payload; the sending and receiving sides must register the same id for
     * the bytes to reach this codec.
     */
    public static final CustomPacketPayload.Type<ProjectionPreviewPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("etg_engineering", "projection_preview"));

    /**
     * Written out by hand because whether a body follows depends on the operation value decoded
     * just before it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionPreviewPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionPreviewPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The header order is generation, owner, then operation, mirroring encode.
                    // Enums travel as ordinals, so reordering constants in Owner or Operation
                    // changes what existing bytes decode to.
                    long generation = buffer.readVarLong();
                    ProjectionPreviewUpdate.Owner owner = buffer.readEnum(ProjectionPreviewUpdate.Owner.class);
                    ProjectionPreviewUpdate.Operation operation = buffer.readEnum(ProjectionPreviewUpdate.Operation.class);
                    // Only SHOW reads a snapshot body; the other three operations end the payload
                    // right after the header.
                    ProjectionPreviewUpdate update = switch (operation) {
                        case SHOW -> ProjectionPreviewUpdate.show(generation, owner, readSnapshot(buffer));
                        case HIDE -> ProjectionPreviewUpdate.hide(generation, owner);
                        case RESUME -> ProjectionPreviewUpdate.resume(generation, owner);
                        case CLEAR -> ProjectionPreviewUpdate.clear(generation, owner);
                    };
                    // Going through of and the constructor means a decoded SHOW passes the same
                    // snapshot-stripping step as one built locally.
                    return ProjectionPreviewPayload.of(update);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionPreviewPayload payload) {
                    ProjectionPreviewUpdate update = payload.update();
                    // The VarLong encoding keeps small generations such as 0 down to a single
                    // byte.
                    buffer.writeVarLong(update.generation());
                    buffer.writeEnum(update.owner());
                    buffer.writeEnum(update.operation());
                    // No presence flag is written for the snapshot. The decoder decides whether
                    // body bytes follow from the operation alone, so a snapshot must be present
                    // exactly when the operation is SHOW.
                    update.snapshot().ifPresent(snapshot -> writeSnapshot(buffer, snapshot));
                }
            };

    /**
     * Rejects a null update. When a snapshot is present, the constructor rebuilds the update as a
     * show with the same generation and owner, but carrying the snapshot's withoutGeometryCells
     * copy. Every factory and the decoder construct through here.
     */
    public ProjectionPreviewPayload {
        update = Objects.requireNonNull(update, "update");
        if (update.snapshot().isPresent()) {
            // Geometry cells are not sent; only the snapshot metadata travels in the payload.
            ProjectionPreviewSnapshot metadata = update.snapshot().orElseThrow().withoutGeometryCells();
            update = ProjectionPreviewUpdate.show(update.generation(), update.owner(), metadata);
        }
    }

    /**
     * Builds a one-off SHOW with generation fixed at 0 and the INTERACTION_SESSION owner.
     */
    public static ProjectionPreviewPayload of(ProjectionPreviewSnapshot snapshot) {
        return of(ProjectionPreviewUpdate.show(
                0L, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, snapshot));
    }

    public static ProjectionPreviewPayload of(ProjectionPreviewUpdate update) {
        return new ProjectionPreviewPayload(update);
    }

    /**
     * Clear counterpart of of(snapshot), with the same fixed generation 0 and INTERACTION_SESSION
     * owner.
     */
    public static ProjectionPreviewPayload clear() {
        return of(ProjectionPreviewUpdate.clear(
                0L, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION));
    }

    /**
     * Returns the stored update's snapshot, which after construction is the copy made by
     * withoutGeometryCells.
     */
    public Optional<ProjectionPreviewSnapshot> snapshot() {
        return update.snapshot();
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork moves the state change off the network thread that decoded the payload and onto
     * the game's main thread before ProjectionPreviewClientState.accept runs.
     */
    public static void handle(ProjectionPreviewPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ProjectionPreviewClientState.accept(payload.update()));
    }

    /**
     * Reads the body field by field in exactly the order writeSnapshot writes it. There are no
     * field tags or per-field lengths, so adding, removing or reordering a field on one side alone
     * shifts every later read.
     */
    private static ProjectionPreviewSnapshot readSnapshot(RegistryFriendlyByteBuf buffer) {
        ProjectionPreviewSnapshot.Source source =
                buffer.readEnum(ProjectionPreviewSnapshot.Source.class);
        // Placement mode and area pattern are ordinals too, so their constant order is part of the
        // wire layout.
        ProjectionPlacementMode placementMode = buffer.readEnum(ProjectionPlacementMode.class);
        ProjectionAreaPattern areaPattern = buffer.readEnum(ProjectionAreaPattern.class);
        // readUtf with a limit rejects an over-long string rather than decoding it.
        String dimension = buffer.readUtf(MAX_DIMENSION_LENGTH);
        // Rebuilds the volume from the two corners writeSnapshot sends, min first and then max.
        ProjectionVolume volume = ProjectionVolume.between(buffer.readBlockPos(), buffer.readBlockPos());
        int totalTasks = buffer.readVarInt();
        int queueableTasks = buffer.readVarInt();
        List<ProjectionMaterialBill.Entry> materials = readMaterials(buffer);
        List<ProjectionMaterialReport.Entry> materialReport = readMaterialReport(buffer);
        // Status counts form a fixed-width block with one value per status constant and no count
        // prefix.
        Map<ProjectionVerificationStatus, Long> statusCounts = readStatusCounts(buffer);
        // The four first-problem and first-blocking values each carry their own presence flag and
        // may be null.
        BlockPos firstProblemPos = readNullableBlockPos(buffer);
        ProjectionVerificationStatus firstProblemStatus = readNullableStatus(buffer);
        BlockPos firstBlockingPos = readNullableBlockPos(buffer);
        ProjectionVerificationStatus firstBlockingStatus = readNullableStatus(buffer);
        List<ProjectionPreviewLayer> layers = readLayers(buffer);
        List<ProjectionPreviewWarning> warnings = readWarnings(buffer);
        List<ProjectionPreviewSnapshot.AnchorCandidate> anchorCandidates = readAnchorCandidates(buffer);
        int omittedCells = buffer.readVarInt();
        // This is the same fixed-width block format as the earlier status counts, read a second
        // time for the omitted cells.
        Map<ProjectionVerificationStatus, Long> omittedStatusCounts = readStatusCounts(buffer);
        Map<ProjectionVerificationStatus, List<BlockPos>> omittedStatusPositions = readStatusPositions(buffer);
        Map<String, Long> protectionReasonCounts = readProtectionReasonCounts(buffer);
        List<ProjectionPreviewSnapshot.PlacementModePreview> placementModePreviews =
                readPlacementModePreviews(buffer);
        // Fingerprint, status rows and draft identity come from ProjectionPreviewReviewCodec,
        // interleaved with this class's helpers. Their place in the sequence must match
        // writeSnapshot.
        ProjectionReviewFingerprint reviewStatusFingerprint =
                ProjectionPreviewReviewCodec.readFingerprint(buffer);
        List<ProjectionPreviewReview.StatusRow> reviewStatusRows =
                ProjectionPreviewReviewCodec.readStatusRows(buffer);
        List<ProjectionPreviewSnapshot.ReviewFocusRow> reviewFocusRows =
                readReviewFocusRows(buffer);
        List<ProjectionPreviewSnapshot.MaterialTargetRow> materialTargetRows =
                readMaterialTargetRows(buffer);
        List<ProjectionPreviewSnapshot.MaterialPullPreview> materialPullPreviews =
                readMaterialPullPreviews(buffer);
        // Capabilities come last before the draft identity, so an error in any earlier field
        // surfaces here as a bad capability count.
        Set<ProjectionPreviewSnapshot.Capability> capabilities = readCapabilities(buffer);
        Optional<ProjectionDraftReviewIdentity> draftReviewIdentity =
                ProjectionPreviewReviewCodec.readDraftIdentity(buffer);
        // No bytes are sent for the argument that follows warnings, so it is filled with an empty
        // list. Every other argument comes from the reads above, in order.
        return new ProjectionPreviewSnapshot(source, placementMode, areaPattern, dimension, volume,
                totalTasks, queueableTasks, materials, materialReport, statusCounts, firstProblemPos,
                firstProblemStatus, firstBlockingPos, firstBlockingStatus, layers, warnings, List.of(),
                anchorCandidates, omittedCells, omittedStatusCounts, omittedStatusPositions,
                protectionReasonCounts, placementModePreviews, reviewStatusFingerprint,
                reviewStatusRows, reviewFocusRows, materialTargetRows, materialPullPreviews,
                capabilities, draftReviewIdentity);
    }

    /**
     * Mirror of readSnapshot: any field added, removed or moved here needs the same change there.
     */
    private static void writeSnapshot(RegistryFriendlyByteBuf buffer, ProjectionPreviewSnapshot snapshot) {
        buffer.writeEnum(snapshot.source());
        buffer.writeEnum(snapshot.placementMode());
        buffer.writeEnum(snapshot.areaPattern());
        buffer.writeUtf(snapshot.dimension(), MAX_DIMENSION_LENGTH);
        // Corners go out as min then max; readSnapshot passes them to ProjectionVolume.between in
        // that order.
        buffer.writeBlockPos(snapshot.volume().min());
        buffer.writeBlockPos(snapshot.volume().max());
        buffer.writeVarInt(snapshot.totalTasks());
        buffer.writeVarInt(snapshot.queueableTasks());
        writeMaterials(buffer, snapshot.materials());
        writeMaterialReport(buffer, snapshot.materialReport());
        writeStatusCounts(buffer, snapshot.statusCounts());
        writeNullableBlockPos(buffer, snapshot.firstProblemPos());
        writeNullableStatus(buffer, snapshot.firstProblemStatus());
        writeNullableBlockPos(buffer, snapshot.firstBlockingPos());
        writeNullableStatus(buffer, snapshot.firstBlockingStatus());
        writeLayers(buffer, snapshot.layers());
        writeWarnings(buffer, snapshot.warnings());
        writeAnchorCandidates(buffer, snapshot.anchorCandidates());
        // Omitted cells is a plain VarInt followed by two status-keyed blocks describing those
        // cells.
        buffer.writeVarInt(snapshot.omittedCells());
        writeStatusCounts(buffer, snapshot.omittedStatusCounts());
        writeStatusPositions(buffer, snapshot.omittedStatusPositions());
        writeProtectionReasonCounts(buffer, snapshot.protectionReasonCounts());
        writePlacementModePreviews(buffer, snapshot.placementModePreviews());
        ProjectionPreviewReviewCodec.writeFingerprint(buffer, snapshot.reviewStatusFingerprint());
        ProjectionPreviewReviewCodec.writeStatusRows(buffer, snapshot.reviewStatusRows());
        writeReviewFocusRows(buffer, snapshot.reviewFocusRows());
        writeMaterialTargetRows(buffer, snapshot.materialTargetRows());
        writeMaterialPullPreviews(buffer, snapshot.materialPullPreviews());
        // The draft identity is delegated to the review codec and closes the body.
        writeCapabilities(buffer, snapshot.capabilities());
        ProjectionPreviewReviewCodec.writeDraftIdentity(buffer, snapshot.draftReviewIdentity());
    }

    /**
     * Capabilities are a count followed by that many enum ordinals. The count may not exceed the
     * number of constants, and a repeated constant throws, so each capability appears at most
     * once. For example, with four constants a count of five is rejected immediately.
     */
    private static Set<ProjectionPreviewSnapshot.Capability> readCapabilities(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > ProjectionPreviewSnapshot.Capability.values().length) {
            throw new IllegalArgumentException("Projection preview capability count is out of bounds");
        }
        EnumSet<ProjectionPreviewSnapshot.Capability> capabilities =
                EnumSet.noneOf(ProjectionPreviewSnapshot.Capability.class);
        for (int index = 0; index < size; index++) {
            ProjectionPreviewSnapshot.Capability capability =
                    buffer.readEnum(ProjectionPreviewSnapshot.Capability.class);
            if (!capabilities.add(capability)) {
                throw new IllegalArgumentException("Projection preview capability is duplicated");
            }
        }
        // The returned set is unmodifiable, and its iteration order is not defined by Set.copyOf.
        return Set.copyOf(capabilities);
    }

    /**
     * Walks the enum constants rather than the set, so output is in declaration order whatever the
     * set's own order, and equal sets always produce the same bytes.
     */
    private static void writeCapabilities(
            RegistryFriendlyByteBuf buffer, Set<ProjectionPreviewSnapshot.Capability> capabilities) {
        // The set holds only Capability values, and each contained constant is written once by the
        // loop, so the number of ordinals written equals this size.
        buffer.writeVarInt(capabilities.size());
        for (ProjectionPreviewSnapshot.Capability capability :
                ProjectionPreviewSnapshot.Capability.values()) {
            if (capabilities.contains(capability)) {
                buffer.writeEnum(capability);
            }
        }
    }

    /**
     * Each entry is an item stack followed by a VarLong count. The optional stack codec also
     * accepts empty stacks.
     */
    private static List<ProjectionMaterialBill.Entry> readMaterials(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionMaterialBill.Entry> materials = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            long count = buffer.readVarLong();
            materials.add(new ProjectionMaterialBill.Entry(stack, count));
        }
        // The result is unmodifiable, as with the other list readers in this class.
        return List.copyOf(materials);
    }

    private static void writeMaterials(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionMaterialBill.Entry> materials) {
        buffer.writeVarInt(materials.size());
        for (ProjectionMaterialBill.Entry material : materials) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, material.stack());
            buffer.writeVarLong(material.count());
        }
    }

    /**
     * Entry layout: the stack, then seven VarLongs (required, available, reserved,
     * alreadySatisfied, missing, projectorStored, adjacentContainers), then a nested source list.
     * This order differs from the placement-mode material layout.
     */
    private static List<ProjectionMaterialReport.Entry> readMaterialReport(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionMaterialReport.Entry> report = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            long required = buffer.readVarLong();
            long available = buffer.readVarLong();
            long reserved = buffer.readVarLong();
            long alreadySatisfied = buffer.readVarLong();
            long missing = buffer.readVarLong();
            long projectorStored = buffer.readVarLong();
            long adjacentContainers = buffer.readVarLong();
            // The nested source list is bounded on its own, so a report of n entries can carry up
            // to n times 8192 sources in total.
            List<ProjectionMaterialReport.Source> sources = readMaterialSources(buffer);
            report.add(new ProjectionMaterialReport.Entry(
                    stack, required, available, reserved, alreadySatisfied, missing,
                    projectorStored, adjacentContainers, sources));
        }
        return List.copyOf(report);
    }

    private static void writeMaterialReport(
            RegistryFriendlyByteBuf buffer, List<ProjectionMaterialReport.Entry> report) {
        // Writes the same seven counts in the same order that readMaterialReport expects.
        buffer.writeVarInt(report.size());
        for (ProjectionMaterialReport.Entry entry : report) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, entry.stack());
            buffer.writeVarLong(entry.required());
            buffer.writeVarLong(entry.available());
            buffer.writeVarLong(entry.reserved());
            buffer.writeVarLong(entry.alreadySatisfied());
            buffer.writeVarLong(entry.missing());
            buffer.writeVarLong(entry.projectorStored());
            buffer.writeVarLong(entry.adjacentContainers());
            writeMaterialSources(buffer, entry.sources());
        }
    }

    /**
     * Each source is a stack, a kind ordinal, an optional position behind a presence flag, and a
     * count.
     */
    private static List<ProjectionMaterialReport.Source> readMaterialSources(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionMaterialReport.Source> sources = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            ProjectionMaterialReport.SourceKind kind =
                    buffer.readEnum(ProjectionMaterialReport.SourceKind.class);
            BlockPos pos = readNullableBlockPos(buffer);
            long count = buffer.readVarLong();
            sources.add(new ProjectionMaterialReport.Source(stack, kind, pos, count));
        }
        return List.copyOf(sources);
    }

    private static void writeMaterialSources(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionMaterialReport.Source> sources) {
        buffer.writeVarInt(sources.size());
        for (ProjectionMaterialReport.Source source : sources) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, source.stack());
            buffer.writeEnum(source.kind());
            writeNullableBlockPos(buffer, source.pos());
            buffer.writeVarLong(source.count());
        }
    }

    /**
     * Reads exactly one VarLong per status, in enum declaration order. Only positive counts are
     * stored, so a status sent as zero is simply absent. For example, with statuses A, B, C and
     * values 5, 0, 0, the result is {A=5}.
     */
    private static Map<ProjectionVerificationStatus, Long> readStatusCounts(RegistryFriendlyByteBuf buffer) {
        EnumMap<ProjectionVerificationStatus, Long> counts = new EnumMap<>(ProjectionVerificationStatus.class);
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            long count = buffer.readVarLong();
            if (count > 0L) {
                counts.put(status, count);
            }
        }
        return counts;
    }

    /**
     * Absent statuses are sent as 0, so the block's width depends only on the number of status
     * constants. Adding or reordering a constant changes the layout for both sides.
     */
    private static void writeStatusCounts(
            RegistryFriendlyByteBuf buffer,
            Map<ProjectionVerificationStatus, Long> counts) {
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            buffer.writeVarLong(counts.getOrDefault(status, 0L));
        }
    }

    /**
     * For each status in declaration order, reads a count and then that many positions;
     * boundedSize checks each count separately.
     */
    private static Map<ProjectionVerificationStatus, List<BlockPos>> readStatusPositions(RegistryFriendlyByteBuf buffer) {
        EnumMap<ProjectionVerificationStatus, List<BlockPos>> positions = new EnumMap<>(ProjectionVerificationStatus.class);
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            int size = boundedSize(buffer.readVarInt());
            List<BlockPos> statusPositions = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                statusPositions.add(buffer.readBlockPos());
            }
            // Empty lists are left out, so a status with no positions is missing from the map
            // rather than mapped to an empty list.
            if (!statusPositions.isEmpty()) {
                positions.put(status, List.copyOf(statusPositions));
            }
        }
        // The copy is unmodifiable.
        return Map.copyOf(positions);
    }

    /**
     * A status with no entry is written as an empty list, so every status still contributes a
     * count.
     */
    private static void writeStatusPositions(
            RegistryFriendlyByteBuf buffer,
            Map<ProjectionVerificationStatus, List<BlockPos>> positions) {
        for (ProjectionVerificationStatus status : ProjectionVerificationStatus.values()) {
            List<BlockPos> statusPositions = positions.getOrDefault(status, List.of());
            buffer.writeVarInt(statusPositions.size());
            for (BlockPos pos : statusPositions) {
                buffer.writeBlockPos(pos);
            }
        }
    }

    /**
     * The size prefix is bounded, and each reason id is limited to 128 characters. A non-positive
     * count is still read from the buffer but not stored. If an id repeats, the later count wins
     * because put replaces the earlier one.
     */
    private static Map<String, Long> readProtectionReasonCounts(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        Map<String, Long> counts = new LinkedHashMap<>();
        for (int index = 0; index < size; index++) {
            String reasonId = buffer.readUtf(MAX_PROTECTION_REASON_LENGTH);
            long count = buffer.readVarLong();
            if (count > 0L) {
                counts.put(reasonId, count);
            }
        }
        // The copy is unmodifiable and does not keep the LinkedHashMap's insertion order.
        return Map.copyOf(counts);
    }

    private static void writeProtectionReasonCounts(
            RegistryFriendlyByteBuf buffer,
            Map<String, Long> counts) {
        // Writes every entry, including non-positive counts that the reader then drops.
        buffer.writeVarInt(counts.size());
        for (Map.Entry<String, Long> entry : counts.entrySet()) {
            buffer.writeUtf(entry.getKey(), MAX_PROTECTION_REASON_LENGTH);
            buffer.writeVarLong(entry.getValue());
        }
    }

    /**
     * Each preview holds a mode, two task counts, two material totals, a fixed-width status-count
     * block and a nested material list.
     */
    private static List<ProjectionPreviewSnapshot.PlacementModePreview> readPlacementModePreviews(
            RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionPreviewSnapshot.PlacementModePreview> previews = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ProjectionPlacementMode mode = buffer.readEnum(ProjectionPlacementMode.class);
            int totalTasks = buffer.readVarInt();
            int queueableTasks = buffer.readVarInt();
            long materialRequiredCount = buffer.readVarLong();
            long materialMissingCount = buffer.readVarLong();
            Map<ProjectionVerificationStatus, Long> statusCounts = readStatusCounts(buffer);
            List<ProjectionPreviewSnapshot.PlacementModeMaterialPreview> materials =
                    readPlacementModeMaterials(buffer);
            previews.add(new ProjectionPreviewSnapshot.PlacementModePreview(
                    mode, totalTasks, queueableTasks, materialRequiredCount, materialMissingCount,
                    statusCounts, materials));
        }
        return List.copyOf(previews);
    }

    private static void writePlacementModePreviews(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewSnapshot.PlacementModePreview> previews) {
        // The field order mirrors readPlacementModePreviews, and the status block reuses the same
        // fixed-width format.
        buffer.writeVarInt(previews.size());
        for (ProjectionPreviewSnapshot.PlacementModePreview preview : previews) {
            buffer.writeEnum(preview.mode());
            buffer.writeVarInt(preview.totalTasks());
            buffer.writeVarInt(preview.queueableTasks());
            buffer.writeVarLong(preview.materialRequiredCount());
            buffer.writeVarLong(preview.materialMissingCount());
            writeStatusCounts(buffer, preview.statusCounts());
            writePlacementModeMaterials(buffer, preview.materials());
        }
    }

    /**
     * Field order here is required, projectorStored, adjacentContainers, reserved,
     * alreadySatisfied, missing. This differs from the material report entry, and
     * writePlacementModeMaterials must keep it.
     */
    private static List<ProjectionPreviewSnapshot.PlacementModeMaterialPreview> readPlacementModeMaterials(
            RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionPreviewSnapshot.PlacementModeMaterialPreview> materials = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            long required = buffer.readVarLong();
            long projectorStored = buffer.readVarLong();
            long adjacentContainers = buffer.readVarLong();
            long reserved = buffer.readVarLong();
            long alreadySatisfied = buffer.readVarLong();
            long missing = buffer.readVarLong();
            materials.add(new ProjectionPreviewSnapshot.PlacementModeMaterialPreview(
                    stack, required, projectorStored, adjacentContainers, reserved, alreadySatisfied,
                    missing));
        }
        return List.copyOf(materials);
    }

    private static void writePlacementModeMaterials(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewSnapshot.PlacementModeMaterialPreview> materials) {
        buffer.writeVarInt(materials.size());
        for (ProjectionPreviewSnapshot.PlacementModeMaterialPreview material : materials) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, material.stack());
            buffer.writeVarLong(material.required());
            buffer.writeVarLong(material.projectorStored());
            buffer.writeVarLong(material.adjacentContainers());
            buffer.writeVarLong(material.reserved());
            buffer.writeVarLong(material.alreadySatisfied());
            buffer.writeVarLong(material.missing());
        }
    }

    /**
     * Row layout: kind, an item id of up to 256 characters, a nullable source kind, a nullable
     * position, two nullable statuses, then the expected and current counts. An absent nullable
     * value costs one boolean byte.
     */
    private static List<ProjectionPreviewSnapshot.ReviewFocusRow> readReviewFocusRows(
            RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionPreviewSnapshot.ReviewFocusRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ProjectionPreviewSnapshot.ReviewFocusKind kind =
                    buffer.readEnum(ProjectionPreviewSnapshot.ReviewFocusKind.class);
            String itemId = buffer.readUtf(MAX_ANCHOR_FIELD_LENGTH);
            ProjectionMaterialReport.SourceKind materialSourceKind = readNullableSourceKind(buffer);
            BlockPos pos = readNullableBlockPos(buffer);
            ProjectionVerificationStatus expectedStatus = readNullableStatus(buffer);
            ProjectionVerificationStatus currentStatus = readNullableStatus(buffer);
            long expectedCount = buffer.readVarLong();
            long currentCount = buffer.readVarLong();
            rows.add(new ProjectionPreviewSnapshot.ReviewFocusRow(
                    kind, itemId, materialSourceKind, pos, expectedStatus, currentStatus,
                    expectedCount, currentCount));
        }
        return List.copyOf(rows);
    }

    private static void writeReviewFocusRows(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewSnapshot.ReviewFocusRow> rows) {
        buffer.writeVarInt(rows.size());
        for (ProjectionPreviewSnapshot.ReviewFocusRow row : rows) {
            buffer.writeEnum(row.kind());
            // Nullable fields go through the same presence-flag helpers that the reader uses.
            buffer.writeUtf(row.itemId(), MAX_ANCHOR_FIELD_LENGTH);
            writeNullableSourceKind(buffer, row.materialSourceKind());
            writeNullableBlockPos(buffer, row.pos());
            writeNullableStatus(buffer, row.expectedStatus());
            writeNullableStatus(buffer, row.currentStatus());
            buffer.writeVarLong(row.expectedCount());
            buffer.writeVarLong(row.currentCount());
        }
    }

    /**
     * Unlike review focus rows, the target position and status here have no presence flag, so
     * every row carries both.
     */
    private static List<ProjectionPreviewSnapshot.MaterialTargetRow> readMaterialTargetRows(
            RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionPreviewSnapshot.MaterialTargetRow> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            String itemId = buffer.readUtf(MAX_ANCHOR_FIELD_LENGTH);
            BlockPos targetPos = buffer.readBlockPos();
            ProjectionTaskOrigin origin = buffer.readEnum(ProjectionTaskOrigin.class);
            ProjectionVerificationStatus status = buffer.readEnum(ProjectionVerificationStatus.class);
            long count = buffer.readVarLong();
            long reservedCount = buffer.readVarLong();
            rows.add(new ProjectionPreviewSnapshot.MaterialTargetRow(
                    itemId, targetPos, origin, status, count, reservedCount));
        }
        return List.copyOf(rows);
    }

    private static void writeMaterialTargetRows(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewSnapshot.MaterialTargetRow> rows) {
        buffer.writeVarInt(rows.size());
        for (ProjectionPreviewSnapshot.MaterialTargetRow row : rows) {
            buffer.writeUtf(row.itemId(), MAX_ANCHOR_FIELD_LENGTH);
            buffer.writeBlockPos(row.targetPos());
            buffer.writeEnum(row.origin());
            buffer.writeEnum(row.status());
            buffer.writeVarLong(row.count());
            buffer.writeVarLong(row.reservedCount());
        }
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads happen in the order stack,
     * missing, playerInventory, projectorInputCapacity, pullable, matching
     * writeMaterialPullPreviews.
     */
    private static List<ProjectionPreviewSnapshot.MaterialPullPreview> readMaterialPullPreviews(
            RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionPreviewSnapshot.MaterialPullPreview> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            rows.add(new ProjectionPreviewSnapshot.MaterialPullPreview(
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                    buffer.readVarLong(),
                    buffer.readVarLong(),
                    buffer.readVarLong(),
                    buffer.readVarLong()));
        }
        return List.copyOf(rows);
    }

    private static void writeMaterialPullPreviews(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewSnapshot.MaterialPullPreview> rows) {
        buffer.writeVarInt(rows.size());
        for (ProjectionPreviewSnapshot.MaterialPullPreview row : rows) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, row.stack());
            buffer.writeVarLong(row.missing());
            buffer.writeVarLong(row.playerInventory());
            buffer.writeVarLong(row.projectorInputCapacity());
            buffer.writeVarLong(row.pullable());
        }
    }

    /**
     * Left-to-right argument evaluation gives the read order y, totalTasks, queueableTasks,
     * blockingProblems, alreadySatisfiedTasks, then the optional first-problem position and
     * status, matching writeLayers.
     */
    private static List<ProjectionPreviewLayer> readLayers(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionPreviewLayer> layers = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            layers.add(new ProjectionPreviewLayer(
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    readNullableBlockPos(buffer),
                    readNullableStatus(buffer)));
        }
        return List.copyOf(layers);
    }

    private static void writeLayers(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewLayer> layers) {
        buffer.writeVarInt(layers.size());
        for (ProjectionPreviewLayer layer : layers) {
            buffer.writeVarInt(layer.y());
            buffer.writeVarInt(layer.totalTasks());
            buffer.writeVarInt(layer.queueableTasks());
            buffer.writeVarInt(layer.blockingProblems());
            buffer.writeVarInt(layer.alreadySatisfiedTasks());
            writeNullableBlockPos(buffer, layer.firstProblemPos());
            writeNullableStatus(buffer, layer.firstProblemStatus());
        }
    }

    /**
     * The position comes before the message, as in writeWarnings, and a warning may have no
     * position.
     */
    private static List<ProjectionPreviewWarning> readWarnings(RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionPreviewWarning> warnings = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            warnings.add(new ProjectionPreviewWarning(
                    readNullableBlockPos(buffer),
                    buffer.readUtf(MAX_WARNING_LENGTH)));
        }
        return List.copyOf(warnings);
    }

    private static void writeWarnings(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewWarning> warnings) {
        buffer.writeVarInt(warnings.size());
        for (ProjectionPreviewWarning warning : warnings) {
            writeNullableBlockPos(buffer, warning.pos());
            buffer.writeUtf(warning.message(), MAX_WARNING_LENGTH);
        }
    }

    /**
     * Reads the position, then kindId, label, detailId and detailName (each up to 256 characters),
     * then priority. Left-to-right argument evaluation makes this match writeAnchorCandidates.
     */
    private static List<ProjectionPreviewSnapshot.AnchorCandidate> readAnchorCandidates(
            RegistryFriendlyByteBuf buffer) {
        int size = boundedSize(buffer.readVarInt());
        List<ProjectionPreviewSnapshot.AnchorCandidate> candidates = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            candidates.add(new ProjectionPreviewSnapshot.AnchorCandidate(
                    buffer.readBlockPos(),
                    buffer.readUtf(MAX_ANCHOR_FIELD_LENGTH),
                    buffer.readUtf(MAX_ANCHOR_FIELD_LENGTH),
                    buffer.readUtf(MAX_ANCHOR_FIELD_LENGTH),
                    buffer.readUtf(MAX_ANCHOR_FIELD_LENGTH),
                    buffer.readVarInt()));
        }
        return List.copyOf(candidates);
    }

    private static void writeAnchorCandidates(
            RegistryFriendlyByteBuf buffer,
            List<ProjectionPreviewSnapshot.AnchorCandidate> candidates) {
        buffer.writeVarInt(candidates.size());
        for (ProjectionPreviewSnapshot.AnchorCandidate candidate : candidates) {
            buffer.writeBlockPos(candidate.pos());
            buffer.writeUtf(candidate.kindId(), MAX_ANCHOR_FIELD_LENGTH);
            buffer.writeUtf(candidate.label(), MAX_ANCHOR_FIELD_LENGTH);
            buffer.writeUtf(candidate.detailId(), MAX_ANCHOR_FIELD_LENGTH);
            buffer.writeUtf(candidate.detailName(), MAX_ANCHOR_FIELD_LENGTH);
            buffer.writeVarInt(candidate.priority());
        }
    }

    /**
     * Nullable values are a boolean presence flag, followed by the value only when it is present.
     * The status and source-kind pairs below use the same shape.
     */
    private static BlockPos readNullableBlockPos(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.readBlockPos() : null;
    }

    /**
     * The flag and the conditional write must stay together, because readNullableBlockPos reads a
     * position only after a true flag.
     */
    private static void writeNullableBlockPos(RegistryFriendlyByteBuf buffer, BlockPos pos) {
        buffer.writeBoolean(pos != null);
        if (pos != null) {
            buffer.writeBlockPos(pos);
        }
    }

    private static ProjectionVerificationStatus readNullableStatus(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.readEnum(ProjectionVerificationStatus.class) : null;
    }

    private static void writeNullableStatus(
            RegistryFriendlyByteBuf buffer,
            ProjectionVerificationStatus status) {
        buffer.writeBoolean(status != null);
        if (status != null) {
            buffer.writeEnum(status);
        }
    }

    /**
     * Used only by review focus rows, where a row may have no material source kind.
     */
    private static ProjectionMaterialReport.SourceKind readNullableSourceKind(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean()
                ? buffer.readEnum(ProjectionMaterialReport.SourceKind.class)
                : null;
    }

    private static void writeNullableSourceKind(
            RegistryFriendlyByteBuf buffer, ProjectionMaterialReport.SourceKind kind) {
        buffer.writeBoolean(kind != null);
        if (kind != null) {
            buffer.writeEnum(kind);
        }
    }

    /**
     * Rejects negative counts as well as those above MAX_COLLECTION_SIZE; a VarInt can decode to a
     * negative int. For example, 8192 passes and 8193 throws.
     */
    private static int boundedSize(int size) {
        if (size < 0 || size > MAX_COLLECTION_SIZE) {
            throw new IllegalArgumentException("Projection preview payload collection size is out of bounds");
        }
        return size;
    }
}
