/*
 * Packages one blueprint revision's plan data with its source metadata and trimmed history so it
 * can be written to an NBT tag and rebuilt from one. The canonical constructor is the single gate:
 * it normalizes defaults, recomputes the checksum from the data and rejects a mismatching one.
 * `create` feeds it from a library entry and revision, and `write` emits a tag carrying a format
 * marker and version. `read` checks that marker, version and plan, then passes the remaining
 * values through the same constructor and turns any rejection into an empty result.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public record ProjectionBlueprintExportPackage(
        int formatVersion,
        String sourceId,
        String name,
        String author,
        int sourceRevision,
        String sourceChecksum,
        String exportedBy,
        ProjectionBlueprintLibrary.ExportPolicy exportPolicy,
        ProjectionBlueprintData data,
        List<ProjectionBlueprintLibrary.HistoryEvent> history) {
    /**
     * Written by `write` and required exactly by both the constructor and `read`, so a tag
     * carrying any other number cannot be loaded.
     */
    public static final int FORMAT_VERSION = 1;
    public static final String FILE_EXTENSION = ".etgblueprint";
    /**
     * Stored under "Format"; `read` returns empty for any tag whose marker differs or is missing,
     * before looking at anything else.
     */
    private static final String FORMAT_ID = "etg_projection_blueprint";
    private static final String TAG_FORMAT = "Format";
    private static final String TAG_FORMAT_VERSION = "FormatVersion";
    private static final String TAG_SOURCE_ID = "SourceId";
    private static final String TAG_NAME = "Name";
    private static final String TAG_AUTHOR = "Author";
    private static final String TAG_SOURCE_REVISION = "SourceRevision";
    private static final String TAG_SOURCE_CHECKSUM = "SourceChecksum";
    private static final String TAG_EXPORTED_BY = "ExportedBy";
    private static final String TAG_EXPORT_POLICY = "ExportPolicy";
    private static final String TAG_PLAN = "Plan";
    private static final String TAG_HISTORY = "History";
    private static final String TAG_REVISION = "Revision";
    private static final String TAG_ACTION = "Action";
    private static final String TAG_ACTOR = "Actor";
    private static final String TAG_DETAIL = "Detail";

    /**
     * Every field is validated or defaulted before assignment, so each instance holds a non-blank
     * source id, a revision of at least 1, a checksum matching its data and a non-null policy and
     * history.
     */
    public ProjectionBlueprintExportPackage(
            int formatVersion,
            String sourceId,
            String name,
            String author,
            int sourceRevision,
            String sourceChecksum,
            String exportedBy,
            ProjectionBlueprintLibrary.ExportPolicy exportPolicy,
            ProjectionBlueprintData data,
            List<ProjectionBlueprintLibrary.HistoryEvent> history) {
        if (formatVersion != FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported Projection Blueprint export format");
        }
        if (sourceId == null || sourceId.isBlank()) {
            throw new IllegalArgumentException("Exported Projection Blueprint source id must not be blank");
        }
        name = name == null || name.isBlank() ? "Captured Projection" : name;
        author = author == null ? "" : author;
        // Non-positive revisions are raised to 1, for example 0 or -3 both become 1.
        sourceRevision = Math.max(1, sourceRevision);
        data = Objects.requireNonNull(data, "data");
        sourceChecksum = sourceChecksum == null ? "" : sourceChecksum;
        // The checksum is recomputed from the data. A blank supplied checksum is accepted and
        // replaced, while a non-blank one must equal the computed value or construction fails.
        String actualChecksum = ProjectionBlueprintReference.checksum(data);
        if (!sourceChecksum.isBlank() && !sourceChecksum.equals(actualChecksum)) {
            throw new IllegalArgumentException("Exported Projection Blueprint checksum does not match its data");
        }
        sourceChecksum = actualChecksum;
        exportedBy = exportedBy == null ? "" : exportedBy;
        exportPolicy = exportPolicy == null ? ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY : exportPolicy;
        // A null list becomes empty and null events are dropped before the list is handed to
        // `keepLast` with a limit of 64.
        history = history == null ? List.of() : history.stream().filter(Objects::nonNull).toList();
        history = ProjectionBlueprintLibrary.keepLast(history, 64);

        this.formatVersion = formatVersion;
        this.sourceId = sourceId;
        this.name = name;
        this.author = author;
        this.sourceRevision = sourceRevision;
        this.sourceChecksum = sourceChecksum;
        this.exportedBy = exportedBy;
        this.exportPolicy = exportPolicy;
        this.data = data;
        this.history = history;
    }

    /**
     * The id, name, author, policy and history come from the entry; the revision number, checksum
     * and data come from the revision. Unlike `read`, a checksum mismatch here throws instead of
     * yielding empty.
     */
    public static ProjectionBlueprintExportPackage create(
            ProjectionBlueprintLibrary.Entry entry,
            ProjectionBlueprintLibrary.Revision revision,
            String exportedBy) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(revision, "revision");
        return new ProjectionBlueprintExportPackage(FORMAT_VERSION, entry.id(), entry.name(), entry.author(),
                revision.revision(), revision.checksum(), exportedBy, entry.exportPolicy(), revision.data(),
                entry.history());
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_FORMAT, FORMAT_ID);
        tag.putInt(TAG_FORMAT_VERSION, formatVersion);
        tag.putString(TAG_SOURCE_ID, sourceId);
        tag.putString(TAG_NAME, name);
        tag.putString(TAG_AUTHOR, author);
        tag.putInt(TAG_SOURCE_REVISION, sourceRevision);
        tag.putString(TAG_SOURCE_CHECKSUM, sourceChecksum);
        tag.putString(TAG_EXPORTED_BY, exportedBy);
        // The policy is stored by its id string; on reading, an unrecognized id falls back to
        // OWNER_ONLY.
        tag.putString(TAG_EXPORT_POLICY, exportPolicy.id());
        tag.put(TAG_PLAN, ProjectionBlueprintCodec.writePlan(data));
        // The History tag is omitted when the list is empty, and `readHistory` treats a missing
        // tag as an empty list, so both forms load the same.
        if (!history.isEmpty()) {
            tag.put(TAG_HISTORY, writeHistory(history));
        }
        return tag;
    }

    /**
     * Checks run in order: format marker, version, then plan decoding. Each failure returns empty
     * instead of throwing.
     */
    public static Optional<ProjectionBlueprintExportPackage> read(CompoundTag tag) {
        Objects.requireNonNull(tag, "tag");
        if (!FORMAT_ID.equals(tag.getStringOr(TAG_FORMAT, ""))) {
            return Optional.empty();
        }
        if (tag.getIntOr(TAG_FORMAT_VERSION, 0) != FORMAT_VERSION) {
            return Optional.empty();
        }
        // A missing Plan compound and a plan that `readPlan` cannot decode both end the read here.
        Optional<ProjectionBlueprintData> data = tag.getCompound(TAG_PLAN).flatMap(ProjectionBlueprintCodec::readPlan);
        if (data.isEmpty()) {
            return Optional.empty();
        }
        // Constructor rejections become empty. A missing SourceId, for example, reads as "" and is
        // refused as blank.
        try {
            return Optional.of(new ProjectionBlueprintExportPackage(
                    tag.getIntOr(TAG_FORMAT_VERSION, 0),
                    tag.getStringOr(TAG_SOURCE_ID, ""),
                    tag.getStringOr(TAG_NAME, ""),
                    tag.getStringOr(TAG_AUTHOR, ""),
                    tag.getIntOr(TAG_SOURCE_REVISION, 1),
                    tag.getStringOr(TAG_SOURCE_CHECKSUM, ""),
                    tag.getStringOr(TAG_EXPORTED_BY, ""),
                    ProjectionBlueprintLibrary.ExportPolicy.byId(tag.getStringOr(TAG_EXPORT_POLICY, ""))
                            .orElse(ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY),
                    data.get(),
                    readHistory(tag)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Writes one compound per event, in list order, with revision, action, actor and detail.
     */
    private static ListTag writeHistory(List<ProjectionBlueprintLibrary.HistoryEvent> history) {
        ListTag tags = new ListTag();
        for (ProjectionBlueprintLibrary.HistoryEvent event : history) {
            CompoundTag eventTag = new CompoundTag();
            eventTag.putInt(TAG_REVISION, event.revision());
            eventTag.putString(TAG_ACTION, event.action());
            eventTag.putString(TAG_ACTOR, event.actor());
            eventTag.putString(TAG_DETAIL, event.detail());
            tags.add(eventTag);
        }
        return tags;
    }

    /**
     * Events with a blank or missing action are skipped, and a missing revision defaults to 1. The
     * result is an unmodifiable copy.
     */
    private static List<ProjectionBlueprintLibrary.HistoryEvent> readHistory(CompoundTag tag) {
        List<ProjectionBlueprintLibrary.HistoryEvent> history = new ArrayList<>();
        for (CompoundTag eventTag : tag.getListOrEmpty(TAG_HISTORY).compoundStream().toList()) {
            String action = eventTag.getStringOr(TAG_ACTION, "");
            if (action.isBlank()) {
                continue;
            }
            history.add(new ProjectionBlueprintLibrary.HistoryEvent(
                    eventTag.getIntOr(TAG_REVISION, 1),
                    action,
                    eventTag.getStringOr(TAG_ACTOR, ""),
                    eventTag.getStringOr(TAG_DETAIL, "")));
        }
        return List.copyOf(history);
    }
}
