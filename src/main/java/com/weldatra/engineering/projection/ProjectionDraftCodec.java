/*
 * Converts projection drafts to and from NBT compound tags, and checks saved tags without
 * rebuilding a draft. encode writes a format version, the base identity, the revision, the
 * normalized edits, the undo/redo history and its cursor. decode reverses this: it asks the
 * supplied BlueprintResolver for the base blueprint and hands everything to
 * ProjectionDraft.restoreBlueprint. Malformed input yields an empty Optional, because the private
 * helpers return empty on the first bad row. structurallyValid repeats the parsing and also
 * replays the history against the edits to confirm that they agree.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

public final class ProjectionDraftCodec {
    /**
     * Written by encode and compared exactly by decode and structurallyValid, so a tag with any
     * other value, or with no version at all (read as 0), is refused.
     */
    private static final int FORMAT_VERSION = 1;
    private static final String TAG_FORMAT_VERSION = "format_version";
    private static final String TAG_BASE = "base";
    private static final String TAG_BASE_TYPE = "type";
    private static final String TAG_SOURCE_ID = "source_id";
    private static final String TAG_SOURCE_REVISION = "source_revision";
    private static final String TAG_FINGERPRINT = "fingerprint";
    private static final String TAG_REVISION = "revision";
    private static final String TAG_EDITS = "edits";
    private static final String TAG_HISTORY = "history";
    private static final String TAG_HISTORY_CURSOR = "history_cursor";
    private static final String TAG_X = "x";
    private static final String TAG_Y = "y";
    private static final String TAG_Z = "z";
    private static final String TAG_KIND = "kind";
    private static final String TAG_STATE = "state";
    private static final String TAG_BEFORE = "before";
    private static final String TAG_AFTER = "after";

    private ProjectionDraftCodec() {}

    /**
     * Requires a non-null draft. Each history entry stores its position plus optional before and
     * after edits, and an absent side leaves its key out, which decodeOptionalEdit reads back as
     * an empty side.
     */
    public static CompoundTag encode(ProjectionDraft draft) {
        ProjectionDraft value = Objects.requireNonNull(draft, "draft");
        CompoundTag root = new CompoundTag();
        root.putInt(TAG_FORMAT_VERSION, FORMAT_VERSION);
        root.put(TAG_BASE, encodeBaseIdentity(value.baseIdentity()));
        root.putLong(TAG_REVISION, value.revision());
        ListTag edits = new ListTag();
        for (ProjectionDraft.Edit edit : value.normalizedEdits()) {
            edits.add(encodeEdit(edit));
        }
        root.put(TAG_EDITS, edits);
        ListTag history = new ListTag();
        for (ProjectionDraft.HistoryEntry entry : value.history()) {
            CompoundTag encodedEntry = new CompoundTag();
            encodedEntry.putInt(TAG_X, entry.localPos().getX());
            encodedEntry.putInt(TAG_Y, entry.localPos().getY());
            encodedEntry.putInt(TAG_Z, entry.localPos().getZ());
            entry.before().ifPresent(edit -> encodedEntry.put(TAG_BEFORE, encodeEdit(edit)));
            entry.after().ifPresent(edit -> encodedEntry.put(TAG_AFTER, encodeEdit(edit)));
            history.add(encodedEntry);
        }
        root.put(TAG_HISTORY, history);
        root.putInt(TAG_HISTORY_CURSOR, value.historyCursor());
        return root;
    }

    /**
     * Returns empty for a wrong version, a missing or non-blueprint identity, a base the resolver
     * cannot find, a missing or negative revision (the default is -1), or any bad edit or history
     * row. The cursor defaults to -1 and is passed on unchecked here, and exceptions from decoding
     * or restoreBlueprint also become empty.
     */
    public static Optional<ProjectionDraft> decode(CompoundTag root, BlueprintResolver resolver) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(resolver, "resolver");
        if (root.getIntOr(TAG_FORMAT_VERSION, 0) != FORMAT_VERSION) {
            return Optional.empty();
        }
        try {
            ProjectionDraft.BaseIdentity identity = readBaseIdentity(root).orElse(null);
            if (identity == null || identity.type() != ProjectionDraft.BaseType.BLUEPRINT) {
                return Optional.empty();
            }
            ProjectionBlueprintData base = resolver.resolve(identity).orElse(null);
            if (base == null) {
                return Optional.empty();
            }
            long revision = root.getLongOr(TAG_REVISION, -1L);
            List<ProjectionDraft.Edit> edits = decodeEdits(root.getListOrEmpty(TAG_EDITS)).orElse(null);
            List<ProjectionDraft.HistoryEntry> history = decodeHistory(root.getListOrEmpty(TAG_HISTORY)).orElse(null);
            if (revision < 0L || edits == null || history == null) {
                return Optional.empty();
            }
            return Optional.of(ProjectionDraft.restoreBlueprint(
                base,
                identity,
                revision,
                edits,
                history,
                root.getIntOr(TAG_HISTORY_CURSOR, -1)
            ));
        } catch (IllegalArgumentException | ProjectionDraft.LimitExceededException exception) {
            return Optional.empty();
        }
    }

    /**
     * Needs no resolver, so the base blueprint is never looked up. Beyond decode's checks, it
     * requires history.size() <= revision and 0 <= cursor <= history.size(); for example, revision
     * 3 with 4 history entries fails.
     */
    public static boolean structurallyValid(CompoundTag root) {
        Objects.requireNonNull(root, "root");
        if (root.getIntOr(TAG_FORMAT_VERSION, 0) != FORMAT_VERSION) {
            return false;
        }
        try {
            ProjectionDraft.BaseIdentity identity = readBaseIdentity(root).orElse(null);
            long revision = root.getLongOr(TAG_REVISION, -1L);
            List<ProjectionDraft.Edit> edits = decodeEdits(root.getListOrEmpty(TAG_EDITS)).orElse(null);
            List<ProjectionDraft.HistoryEntry> history =
                decodeHistory(root.getListOrEmpty(TAG_HISTORY)).orElse(null);
            int cursor = root.getIntOr(TAG_HISTORY_CURSOR, -1);
            if (identity == null || identity.type() != ProjectionDraft.BaseType.BLUEPRINT
                || revision < 0L || edits == null || history == null || history.size() > revision
                || cursor < 0 || cursor > history.size()) {
                return false;
            }
            // Duplicate edit positions are refused, because the replay maps below are keyed by
            // position and would keep only the last edit.
            Set<BlockPos> editPositions = new HashSet<>();
            for (ProjectionDraft.Edit edit : edits) {
                if (!editPositions.add(edit.localPos())) {
                    return false;
                }
            }
            // Undoable entries must replay backwards from the current edits.
            Map<BlockPos, Optional<ProjectionDraft.Edit>> applied = new LinkedHashMap<>();
            for (ProjectionDraft.Edit edit : edits) {
                applied.put(edit.localPos(), Optional.of(edit));
            }
            // Walking back from cursor-1 to 0, each entry's after must equal the current value at
            // its position (empty when there is no edit), and its before then becomes the current
            // value. For example, if the edits hold a SET at p and entry 0 is (empty, that SET),
            // the entry matches and p reverts to empty.
            for (int index = cursor - 1; index >= 0; index--) {
                ProjectionDraft.HistoryEntry entry = history.get(index);
                if (!applied.getOrDefault(entry.localPos(), Optional.empty()).equals(entry.after())) {
                    return false;
                }
                applied.put(entry.localPos(), entry.before());
            }
            // Redoable entries must replay forwards from the current edits.
            Map<BlockPos, Optional<ProjectionDraft.Edit>> redo = new LinkedHashMap<>();
            for (ProjectionDraft.Edit edit : edits) {
                redo.put(edit.localPos(), Optional.of(edit));
            }
            for (int index = cursor; index < history.size(); index++) {
                ProjectionDraft.HistoryEntry entry = history.get(index);
                if (!redo.getOrDefault(entry.localPos(), Optional.empty()).equals(entry.before())) {
                    return false;
                }
                redo.put(entry.localPos(), entry.after());
            }
            return true;
        } catch (IllegalArgumentException | ProjectionDraft.LimitExceededException exception) {
            return false;
        }
    }

    private static CompoundTag encodeBaseIdentity(ProjectionDraft.BaseIdentity identity) {
        CompoundTag encoded = new CompoundTag();
        encoded.putString(TAG_BASE_TYPE, identity.type().serializedName());
        encoded.putString(TAG_SOURCE_ID, identity.sourceId());
        encoded.putLong(TAG_SOURCE_REVISION, identity.sourceRevision());
        encoded.putString(TAG_FINGERPRINT, identity.fingerprint());
        return encoded;
    }

    /**
     * Empty when the base compound is absent or its type name is unknown. A missing source id or
     * fingerprint defaults to "", and a missing source revision defaults to -1. Any exception from
     * the BaseIdentity constructor reaches the caller.
     */
    public static Optional<ProjectionDraft.BaseIdentity> readBaseIdentity(CompoundTag root) {
        CompoundTag encoded = root.getCompound(TAG_BASE).orElse(null);
        if (encoded == null) {
            return Optional.empty();
        }
        ProjectionDraft.BaseType type = ProjectionDraft.BaseType.bySerializedName(
            encoded.getStringOr(TAG_BASE_TYPE, "")
        ).orElse(null);
        if (type == null) {
            return Optional.empty();
        }
        return Optional.of(new ProjectionDraft.BaseIdentity(
            type,
            encoded.getStringOr(TAG_SOURCE_ID, ""),
            encoded.getLongOr(TAG_SOURCE_REVISION, -1L),
            encoded.getStringOr(TAG_FINGERPRINT, "")
        ));
    }

    private static Optional<List<ProjectionDraft.Edit>> decodeEdits(ListTag encoded) {
        // A list with more than 65536 entries is refused before any row is read.
        if (encoded.size() > 65536) {
            return Optional.empty();
        }
        // compoundStream keeps only compound elements, so a size mismatch means the list held
        // another tag type, and the whole list is refused.
        List<CompoundTag> rows = encoded.compoundStream().toList();
        if (rows.size() != encoded.size()) {
            return Optional.empty();
        }
        List<ProjectionDraft.Edit> edits = new ArrayList<>(rows.size());
        for (CompoundTag row : rows) {
            ProjectionDraft.Edit edit = decodeEdit(row).orElse(null);
            if (edit == null) {
                return Optional.empty();
            }
            edits.add(edit);
        }
        return Optional.of(List.copyOf(edits));
    }

    /**
     * At most 256 entries are allowed. A row fails only if a side that is present is malformed.
     * The entry's position is not compared with the positions inside its edits.
     */
    private static Optional<List<ProjectionDraft.HistoryEntry>> decodeHistory(ListTag encoded) {
        if (encoded.size() > 256) {
            return Optional.empty();
        }
        List<CompoundTag> rows = encoded.compoundStream().toList();
        if (rows.size() != encoded.size()) {
            return Optional.empty();
        }
        List<ProjectionDraft.HistoryEntry> history = new ArrayList<>(rows.size());
        for (CompoundTag row : rows) {
            BlockPos localPos = decodePosition(row);
            Optional<Optional<ProjectionDraft.Edit>> before = decodeOptionalEdit(row, TAG_BEFORE);
            Optional<Optional<ProjectionDraft.Edit>> after = decodeOptionalEdit(row, TAG_AFTER);
            if (before.isEmpty() || after.isEmpty()) {
                return Optional.empty();
            }
            history.add(new ProjectionDraft.HistoryEntry(localPos, before.orElseThrow(), after.orElseThrow()));
        }
        return Optional.of(List.copyOf(history));
    }

    /**
     * The nested Optional separates three cases. An absent key gives Optional.of(empty), meaning a
     * missing side. A key that is not a compound, or does not decode, gives empty, meaning
     * failure. Otherwise the decoded edit is wrapped once more.
     */
    private static Optional<Optional<ProjectionDraft.Edit>> decodeOptionalEdit(CompoundTag row, String key) {
        if (!row.contains(key)) {
            return Optional.of(Optional.empty());
        }
        CompoundTag encoded = row.getCompound(key).orElse(null);
        if (encoded == null) {
            return Optional.empty();
        }
        Optional<ProjectionDraft.Edit> decoded = decodeEdit(encoded);
        if (decoded.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(decoded);
    }

    /**
     * The kind is stored as its lowercase enum name, and the state is written through
     * BlockState.CODEC only when present, so a REMOVE edit has no state key.
     */
    private static CompoundTag encodeEdit(ProjectionDraft.Edit edit) {
        CompoundTag encoded = new CompoundTag();
        encoded.putInt(TAG_X, edit.localPos().getX());
        encoded.putInt(TAG_Y, edit.localPos().getY());
        encoded.putInt(TAG_Z, edit.localPos().getZ());
        encoded.putString(TAG_KIND, edit.kind().name().toLowerCase(Locale.ROOT));
        edit.state().ifPresent(state -> encoded.store(TAG_STATE, BlockState.CODEC, state));
        return encoded;
    }

    /**
     * The kind is uppercased with Locale.ROOT to match encodeEdit, and an unknown or missing kind
     * makes valueOf throw, which gives empty. A REMOVE must carry no state key, and every other
     * kind needs a state that decodes and is not air.
     */
    private static Optional<ProjectionDraft.Edit> decodeEdit(CompoundTag encoded) {
        ProjectionDraft.EditKind kind;
        try {
            kind = ProjectionDraft.EditKind.valueOf(
                encoded.getStringOr(TAG_KIND, "").toUpperCase(Locale.ROOT)
            );
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
        BlockPos localPos = decodePosition(encoded);
        if (kind == ProjectionDraft.EditKind.REMOVE) {
            if (encoded.contains(TAG_STATE)) {
                return Optional.empty();
            }
            return Optional.of(new ProjectionDraft.Edit(localPos, kind, Optional.empty()));
        }
        BlockState state = encoded.read(TAG_STATE, BlockState.CODEC).orElse(null);
        if (state == null || state.isAir()) {
            return Optional.empty();
        }
        return Optional.of(new ProjectionDraft.Edit(localPos, kind, Optional.of(state)));
    }

    /**
     * Missing coordinates default to 0 instead of failing, so a row without x, y and z decodes at
     * the origin.
     */
    private static BlockPos decodePosition(CompoundTag encoded) {
        return new BlockPos(
            encoded.getIntOr(TAG_X, 0),
            encoded.getIntOr(TAG_Y, 0),
            encoded.getIntOr(TAG_Z, 0)
        );
    }

    /**
     * Passed to decode to map a stored identity to its blueprint data; an empty result makes
     * decode return empty.
     */
    @FunctionalInterface
    public interface BlueprintResolver {
        Optional<ProjectionBlueprintData> resolve(ProjectionDraft.BaseIdentity identity);
    }
}
