/*
 * Keeps a server-wide, persisted library of captured projection blueprints, stored with the
 * overworld's saved data, where each live entry holds an ordered list of content revisions and a
 * capped audit history. New content gets a fresh "local_N" id, edits append revisions, and removal
 * moves an entry's metadata and history into a separate deleted list that is pruned oldest-first.
 * Three retention limits (revisions, history events, deleted entries) are applied whenever an
 * entry is stored or changed, and can be changed or previewed as a whole. Callers ask for content
 * through references that name an id, a revision and a checksum. Lookup and export check those
 * references against the stored revisions, and export also asks the access rules before building a
 * package. Every method that changes state calls setDirty so the data is saved.
 */
package com.weldatra.engineering.projection;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-side saved shape library for blueprint capture and import. */
public final class ProjectionBlueprintLibrary extends SavedData {
    /**
     * Upper bounds of the retention limits, and also the fallback used when a given limit is out
     * of range. Entry and DeletedEntry constructors apply these caps on every construction, before
     * any tighter library limit.
     */
    static final int MAX_RETAINED_REVISIONS = 16;
    static final int MAX_RETAINED_HISTORY_EVENTS = 64;
    static final int MAX_RETAINED_DELETED_ENTRIES = 128;

    /**
     * Lower bounds of the valid ranges. Revisions and history need at least one item kept, while
     * deleted entries may be pruned to zero.
     */
    static final int MIN_RETAINED_REVISIONS = 1;
    static final int MIN_RETAINED_HISTORY_EVENTS = 1;
    static final int MIN_RETAINED_DELETED_ENTRIES = 0;

    /**
     * Persisted form of the library. Every field is optional, so an empty or partial tag loads
     * with counter 0 and the default limits. Stored limits pass through the normalizing
     * constructor, so an invalid saved limit comes back as the maximum rather than failing the
     * load.
     */
    public static final Codec<ProjectionBlueprintLibrary> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("next_blueprint", 0).forGetter(ProjectionBlueprintLibrary::nextBlueprint),
            Codec.INT.optionalFieldOf("max_retained_revisions", MAX_RETAINED_REVISIONS)
                    .forGetter(ProjectionBlueprintLibrary::maxRetainedRevisions),
            Codec.INT.optionalFieldOf("max_retained_history_events", MAX_RETAINED_HISTORY_EVENTS)
                    .forGetter(ProjectionBlueprintLibrary::maxRetainedHistoryEvents),
            Codec.INT.optionalFieldOf("max_retained_deleted_entries", MAX_RETAINED_DELETED_ENTRIES)
                    .forGetter(ProjectionBlueprintLibrary::maxRetainedDeletedEntries),
            Entry.CODEC.listOf().optionalFieldOf("blueprints", List.of()).forGetter(ProjectionBlueprintLibrary::entries),
            DeletedEntry.CODEC.listOf().optionalFieldOf("deleted_blueprints", List.of())
                    .forGetter(ProjectionBlueprintLibrary::deletedEntries)
    ).apply(instance, (nextBlueprint, maxRetainedRevisions, maxRetainedHistoryEvents, maxRetainedDeletedEntries, entries, deletedEntries) -> new ProjectionBlueprintLibrary(
            nextBlueprint,
            maxRetainedRevisions,
            maxRetainedHistoryEvents,
            maxRetainedDeletedEntries,
            entries,
            deletedEntries
    )));
    /**
     * Saved-data registration under the "etg_engineering:projection_blueprints" identifier. The
     * no-arg constructor supplies a fresh, empty library when no saved file exists.
     */
    public static final SavedDataType<ProjectionBlueprintLibrary> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_blueprints"),
            ProjectionBlueprintLibrary::new,
            CODEC
    );
    /**
     * Name used for any null or blank name on entries, deleted entries and codec defaults.
     */
    private static final String DEFAULT_NAME = "Captured Projection";

    /**
     * Insertion-ordered map of live entries by id. The order sets the order of entries(), and
     * re-putting an existing id keeps its original position.
     */
    private final Map<String, Entry> entriesById = new LinkedHashMap<>();
    /**
     * Deleted entries by id, oldest insertion first. pruneDeletedEntries removes from the front,
     * so the first key is the first to go. Re-putting an id that is already present keeps its
     * older position.
     */
    private final Map<String, DeletedEntry> deletedEntriesById = new LinkedHashMap<>();
    /**
     * Index used for the next "local_N" id. It only grows: loading moves it past every loaded
     * "local_" id, and store/import skip any id already taken.
     */
    private int nextBlueprint;
    private int maxRetainedRevisions;
    private int maxRetainedHistoryEvents;
    private int maxRetainedDeletedEntries;

    public ProjectionBlueprintLibrary() {
        this(0, List.of(), List.of());
    }

    /**
     * Builds a library with default limits from the given counter and lists, for the no-arg
     * constructor and other package code.
     */
    ProjectionBlueprintLibrary(int nextBlueprint, List<Entry> entries, List<DeletedEntry> deletedEntries) {
        this(
                nextBlueprint,
                MAX_RETAINED_REVISIONS,
                MAX_RETAINED_HISTORY_EVENTS,
                MAX_RETAINED_DELETED_ENTRIES,
                entries,
                deletedEntries
        );
    }

    ProjectionBlueprintLibrary(
            int nextBlueprint,
            int maxRetainedRevisions,
            int maxRetainedHistoryEvents,
            int maxRetainedDeletedEntries,
            List<Entry> entries,
            List<DeletedEntry> deletedEntries
    ) {
        // A negative counter is raised to 0. Each limit that falls outside its valid range is
        // replaced by that range's maximum, not clamped to the nearest bound.
        this.nextBlueprint = Math.max(0, nextBlueprint);
        this.maxRetainedRevisions = normalizedMaxRetainedRevisions(maxRetainedRevisions);
        this.maxRetainedHistoryEvents = normalizedMaxRetainedHistoryEvents(maxRetainedHistoryEvents);
        this.maxRetainedDeletedEntries = normalizedMaxRetainedDeletedEntries(maxRetainedDeletedEntries);
        // Entries are loaded before deleted entries, and each one is trimmed to the limits set
        // above. Null or duplicate ids are skipped, so only the first occurrence of an id
        // survives.
        for (Entry entry : entries) {
            addLoadedEntry(entry);
        }
        for (DeletedEntry deletedEntry : deletedEntries) {
            addLoadedDeletedEntry(deletedEntry);
        }
    }

    /**
     * Goes through the overworld's data storage, so every dimension shares one library. Calling
     * this on a server creates and registers an empty library if none exists.
     */
    public static ProjectionBlueprintLibrary get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Adds a new live entry at revision 1 with OWNER_ONLY export and a "created" history event.
     * Example: with the counter at 3 and "local_3" already present, the loop uses local_3, then
     * local_4, and leaves the counter at 5. The returned reference describes the stored current
     * revision.
     */
    public ProjectionBlueprintReference store(ProjectionBlueprintData blueprint, String name, String author) {
        Objects.requireNonNull(blueprint, "blueprint");
        String id;
        // The counter moves forward even for ids that are taken, so a freed id is never handed out
        // again by this path.
        do {
            id = idFor(nextBlueprint++);
        } while (entriesById.containsKey(id));
        Entry entry = retainEntry(Entry.create(id, name, author, blueprint));
        entriesById.put(id, entry);
        setDirty();
        return entry.reference();
    }

    /**
     * Replaces an existing saved blueprint body in-place while keeping its name and id. Empty means no blueprint
     * had the requested id.
     */
    public Optional<ProjectionBlueprintReference> replace(String id, ProjectionBlueprintData blueprint, String author) {
        // Uses an empty detail for the "revised" history event.
        return replace(id, blueprint, author, "");
    }

    /** Replaces an existing saved blueprint body and records a revision timeline event. */
    public Optional<ProjectionBlueprintReference> replace(String id, ProjectionBlueprintData blueprint, String author, String detail) {
        // Appends a new revision numbered one above the current one. The entry's original author
        // is kept, and the new revision and history event record the given author. After that the
        // library limits are applied, so with 16 revisions already kept the oldest is dropped. A
        // blank or null id gives empty through find.
        Objects.requireNonNull(blueprint, "blueprint");
        Entry entry = find(id).orElse(null);
        if (entry == null) {
            return Optional.empty();
        }

        Entry updated = retainEntry(entry.withData(blueprint, author, detail));
        entriesById.put(updated.id(), updated);
        setDirty();
        return Optional.of(updated.reference());
    }

    /**
     * Null or blank ids return empty without touching the map, so callers can pass raw input
     * straight in.
     */
    public Optional<Entry> find(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(entriesById.get(id));
    }

    /**
     * Removes a live entry only if it is still at its first revision and matches the given reference exactly.
     * Revised or renamed entries are left untouched.
     */
    boolean discardCreatedReference(ProjectionBlueprintReference reference) {
        // The whole reference has to match the current one, so its name, sizes, counts and
        // checksum must all agree. The entry is dropped outright and no deleted record or history
        // event is kept.
        Objects.requireNonNull(reference, "reference");
        Entry entry = entriesById.get(reference.id());
        if (entry == null || entry.revision() != 1 || !entry.reference().equals(reference)) {
            return false;
        }
        entriesById.remove(reference.id());
        setDirty();
        return true;
    }


    /** Puts a live entry back exactly as given. */
    void restoreEntry(Entry entry) {
        // Overwrites any live entry with the same id. Library retention limits are not applied
        // here, only the caps in Entry's own constructor. The deleted list is left unchanged.
        Entry restored = Objects.requireNonNull(entry, "entry");
        entriesById.put(restored.id(), restored);
        setDirty();
    }

    public Optional<DeletedEntry> findDeleted(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(deletedEntriesById.get(id));
    }

    /**
     * A missing id gives MISSING with no entry. A positive revision that is not among the kept
     * revisions gives REVISION_MISMATCH with the entry but no revision. A revision of 0 or less
     * selects the current revision. The found revision always has the requested number, so only
     * the checksum check in lookupStatus can still change the result.
     */
    public LookupResult resolve(ProjectionBlueprintReference reference) {
        Objects.requireNonNull(reference, "reference");
        Entry entry = entriesById.get(reference.id());
        if (entry == null) {
            return new LookupResult(LookupStatus.MISSING, Optional.empty(), Optional.empty());
        }
        Optional<Revision> revision = entry.revision(reference.revision());
        if (revision.isEmpty()) {
            return new LookupResult(LookupStatus.REVISION_MISMATCH, Optional.of(entry), Optional.empty());
        }
        LookupStatus status = lookupStatus(
                revision.get().checksum(),
                revision.get().revision(),
                reference.checksum(),
                reference.revision()
        );
        return new LookupResult(status, Optional.of(entry), revision);
    }

    /**
     * Returns a new list in insertion order, so callers can change it without affecting the
     * library.
     */
    public List<Entry> entries() {
        return new ArrayList<>(entriesById.values());
    }

    public List<DeletedEntry> deletedEntries() {
        return new ArrayList<>(deletedEntriesById.values());
    }

    /** Renames with a blank actor. */
    public boolean rename(String id, String name) {
        return rename(id, name, "");
    }

    /**
     * A name equal to the current one (after blank names become the default) leaves the entry
     * unchanged, yet the call still returns true and marks the data dirty. A real rename appends a
     * "renamed" event at the current revision.
     */
    public boolean rename(String id, String name, String actor) {
        Entry entry = find(id).orElse(null);
        if (entry == null) {
            return false;
        }
        entriesById.put(entry.id(), retainEntry(entry.withName(name, actor)));
        setDirty();
        return true;
    }

    /** Removes with a blank actor. */
    public boolean remove(String id) {
        return remove(id, "");
    }

    /**
     * Moves the entry into the deleted list with a final "deleted" history event, then prunes that
     * list. If the deleted-entry limit is 0, the record is dropped at once, so nothing of the
     * entry remains.
     */
    public boolean remove(String id, String actor) {
        if (id == null) {
            return false;
        }
        Entry entry = entriesById.remove(id);
        if (entry == null) {
            return false;
        }
        deletedEntriesById.put(entry.id(), retainDeletedEntry(DeletedEntry.create(entry, actor)));
        pruneDeletedEntries();
        setDirty();
        return true;
    }

    /**
     * A null policy counts as OWNER_ONLY. Setting the policy it already has adds no history event
     * but still returns true.
     */
    public boolean setExportPolicy(String id, ExportPolicy exportPolicy, String actor) {
        Entry entry = find(id).orElse(null);
        if (entry == null) {
            return false;
        }
        entriesById.put(entry.id(), retainEntry(entry.withExportPolicy(exportPolicy, actor)));
        setDirty();
        return true;
    }

    public ExportResult exportReference(ProjectionBlueprintReference reference, String actor, boolean operator) {
        return exportReference(reference, null, actor, operator);
    }

    /**
     * The lookup statuses are checked in turn and map to the matching export status. Only a FOUND
     * reference reaches the permission check. FORBIDDEN still returns the entry so callers can
     * report on it. The package uses the revision the reference named, or the current one for a
     * revision of 0 or less.
     */
    public ExportResult exportReference(ProjectionBlueprintReference reference,
            ServerPlayer actorPlayer,
            String actor,
            boolean operator) {
        Objects.requireNonNull(reference, "reference");
        LookupResult lookup = resolve(reference);
        if (lookup.status() == LookupStatus.MISSING) {
            return new ExportResult(ExportStatus.MISSING, Optional.empty(), Optional.empty());
        }
        if (lookup.status() == LookupStatus.REVISION_MISMATCH) {
            return new ExportResult(ExportStatus.REVISION_MISMATCH, lookup.entry(), Optional.empty());
        }
        if (lookup.status() == LookupStatus.CHECKSUM_MISMATCH) {
            return new ExportResult(ExportStatus.CHECKSUM_MISMATCH, lookup.entry(), Optional.empty());
        }

        // The lookup statuses not handled above are FOUND, and LookupResult requires an entry for
        // it, so orElseThrow cannot fail here.
        Entry entry = lookup.entry().orElseThrow();
        if (!canExportEntry(actorPlayer, actor, operator, entry)) {
            return new ExportResult(ExportStatus.FORBIDDEN, Optional.of(entry), Optional.empty());
        }

        ProjectionBlueprintExportPackage exportPackage = ProjectionBlueprintExportPackage.create(
                entry,
                lookup.revision().orElse(entry.currentRevision()),
                actor
        );
        return new ExportResult(ExportStatus.EXPORTED, Optional.of(entry), Optional.of(exportPackage));
    }

    /** Imports a transport package as a new local blueprint. */
    public ProjectionBlueprintReference importPackage(ProjectionBlueprintExportPackage exportPackage, String author) {
        // Keeps the name carried in the package.
        return importPackage(exportPackage, exportPackage.name(), author);
    }

    /** Imports a transport package as a new local blueprint with an explicit local name. */
    public ProjectionBlueprintReference importPackage(ProjectionBlueprintExportPackage exportPackage, String name, String author) {
        Objects.requireNonNull(exportPackage, "exportPackage");
        // Records where the data came from in the history detail as "from <id> rev <n> checksum
        // <checksum>", using the package's source fields.
        String detail = "from " + exportPackage.sourceId()
                + " rev " + exportPackage.sourceRevision()
                + " checksum " + exportPackage.sourceChecksum();
        return importExternalData(exportPackage.data(), name, author, "imported", detail);
    }

    /** Imports raw external blueprint data as a new local entry. */
    public ProjectionBlueprintReference importExternalData(ProjectionBlueprintData blueprint, String name, String author, String action, String detail) {
        Objects.requireNonNull(blueprint, "blueprint");
        String id;
        do {
            id = idFor(nextBlueprint++);
        } while (entriesById.containsKey(id));
        Entry entry = retainEntry(Entry.importedData(id, name, author, blueprint, action, detail));
        entriesById.put(id, entry);
        setDirty();
        return entry.reference();
    }

    public static boolean canMutateEntry(String actor, boolean operator, Entry entry) {
        return canMutateEntry(null, actor, operator, entry);
    }

    /**
     * Both permission checks hand their decision to ProjectionBlueprintAccess. The overloads
     * without a player pass null for it.
     */
    public static boolean canMutateEntry(ServerPlayer actorPlayer, String actor, boolean operator, Entry entry) {
        Objects.requireNonNull(entry, "entry");
        return ProjectionBlueprintAccess.mutationResult(actorPlayer, actor, operator, entry).allowed();
    }

    public static boolean canExportEntry(String actor, boolean operator, Entry entry) {
        return canExportEntry(null, actor, operator, entry);
    }

    public static boolean canExportEntry(ServerPlayer actorPlayer, String actor, boolean operator, Entry entry) {
        Objects.requireNonNull(entry, "entry");
        return ProjectionBlueprintAccess.exportResult(actorPlayer, actor, operator, entry).allowed();
    }

    int nextBlueprint() {
        return nextBlueprint;
    }

    public int maxRetainedRevisions() {
        return maxRetainedRevisions;
    }

    public int maxRetainedHistoryEvents() {
        return maxRetainedHistoryEvents;
    }

    public int maxRetainedDeletedEntries() {
        return maxRetainedDeletedEntries;
    }

    /**
     * Returns an empty report without marking dirty when the normalized limits already match.
     * Otherwise it records counts before and after applying the new limits, and the report holds
     * the differences. Example: lowering revisions from 16 to 4 on one entry with 10 revisions
     * reports 6 pruned revisions. Raising limits cannot bring back items already pruned.
     */
    public RetentionPruneReport setRetentionLimits(
            int maxRetainedRevisions,
            int maxRetainedHistoryEvents,
            int maxRetainedDeletedEntries
    ) {
        int normalizedRevisions = normalizedMaxRetainedRevisions(maxRetainedRevisions);
        int normalizedHistoryEvents = normalizedMaxRetainedHistoryEvents(maxRetainedHistoryEvents);
        int normalizedDeletedEntries = normalizedMaxRetainedDeletedEntries(maxRetainedDeletedEntries);
        if (this.maxRetainedRevisions == normalizedRevisions
                && this.maxRetainedHistoryEvents == normalizedHistoryEvents
                && this.maxRetainedDeletedEntries == normalizedDeletedEntries) {
            return RetentionPruneReport.none();
        }

        RetentionStats before = retentionStats();
        this.maxRetainedRevisions = normalizedRevisions;
        this.maxRetainedHistoryEvents = normalizedHistoryEvents;
        this.maxRetainedDeletedEntries = normalizedDeletedEntries;
        applyRetentionLimits();
        RetentionStats after = retentionStats();
        setDirty();
        return RetentionPruneReport.between(before, after);
    }

    /**
     * Works out the same report as setRetentionLimits with the same normalization, but only counts
     * what would be kept and changes nothing.
     */
    public RetentionPruneReport previewRetentionPrune(
            int maxRetainedRevisions,
            int maxRetainedHistoryEvents,
            int maxRetainedDeletedEntries
    ) {
        int normalizedRevisions = normalizedMaxRetainedRevisions(maxRetainedRevisions);
        int normalizedHistoryEvents = normalizedMaxRetainedHistoryEvents(maxRetainedHistoryEvents);
        int normalizedDeletedEntries = normalizedMaxRetainedDeletedEntries(maxRetainedDeletedEntries);
        return RetentionPruneReport.between(
                retentionStats(),
                retentionStatsAfter(normalizedRevisions, normalizedHistoryEvents, normalizedDeletedEntries)
        );
    }

    /**
     * Negative indexes become 0, so idFor(-5) gives "local_0".
     */
    static String idFor(int index) {
        return "local_" + Math.max(0, index);
    }

    /**
     * Checks only the checksum, because passing 0 for both revisions skips the revision check.
     */
    static LookupStatus lookupStatus(String storedChecksum, String referenceChecksum) {
        return lookupStatus(storedChecksum, 0, referenceChecksum, 0);
    }

    static LookupStatus lookupStatus(
            String storedChecksum,
            int storedRevision,
            String referenceChecksum,
            int referenceRevision
    ) {
        // A null stored checksum means nothing is stored. A revision of 0 or less on either side
        // means "any revision". A null or blank reference checksum matches any stored checksum.
        // Example: stored rev 2 with reference rev 3 gives REVISION_MISMATCH, while reference rev
        // 0 with a differing non-blank checksum gives CHECKSUM_MISMATCH.
        if (storedChecksum == null) {
            return LookupStatus.MISSING;
        }
        if (referenceRevision > 0 && storedRevision > 0 && referenceRevision != storedRevision) {
            return LookupStatus.REVISION_MISMATCH;
        }
        referenceChecksum = referenceChecksum == null ? "" : referenceChecksum;
        if (!referenceChecksum.isBlank() && !referenceChecksum.equals(storedChecksum)) {
            return LookupStatus.CHECKSUM_MISMATCH;
        }
        return LookupStatus.FOUND;
    }

    /**
     * The three range checks below use the inclusive MIN/MAX constants and also drive the
     * normalization.
     */
    public static boolean isValidMaxRetainedRevisions(int value) {
        return value >= MIN_RETAINED_REVISIONS && value <= MAX_RETAINED_REVISIONS;
    }

    public static boolean isValidMaxRetainedHistoryEvents(int value) {
        return value >= MIN_RETAINED_HISTORY_EVENTS && value <= MAX_RETAINED_HISTORY_EVENTS;
    }

    public static boolean isValidMaxRetainedDeletedEntries(int value) {
        return value >= MIN_RETAINED_DELETED_ENTRIES && value <= MAX_RETAINED_DELETED_ENTRIES;
    }

    /**
     * Used only while loading. A later entry with an id already present is ignored. Example:
     * loading "local_7" raises the counter to at least 8, while ids without the "local_" prefix
     * leave it unchanged.
     */
    private void addLoadedEntry(Entry entry) {
        if (entry == null || entriesById.containsKey(entry.id())) {
            return;
        }
        entriesById.put(entry.id(), retainEntry(entry));
        nextBlueprint = Math.max(nextBlueprint, nextIndexAfter(entry.id()));
    }

    /**
     * Pruning after each insert keeps only the last entries loaded, up to the limit. Deleted ids
     * also raise the counter, so a new entry cannot reuse the id of a deleted one.
     */
    private void addLoadedDeletedEntry(DeletedEntry deletedEntry) {
        if (deletedEntry == null || deletedEntriesById.containsKey(deletedEntry.id())) {
            return;
        }
        deletedEntriesById.put(deletedEntry.id(), retainDeletedEntry(deletedEntry));
        pruneDeletedEntries();
        nextBlueprint = Math.max(nextBlueprint, nextIndexAfter(deletedEntry.id()));
    }

    /**
     * Rebuilds both maps in their existing order, so insertion order and therefore pruning order
     * are kept. Each item's lists are trimmed first, and then whole deleted entries are pruned.
     */
    private void applyRetentionLimits() {
        List<Entry> retainedEntries = entriesById.values().stream()
                .map(this::retainEntry)
                .toList();
        entriesById.clear();
        for (Entry entry : retainedEntries) {
            entriesById.put(entry.id(), entry);
        }

        List<DeletedEntry> retainedDeletedEntries = deletedEntriesById.values().stream()
                .map(this::retainDeletedEntry)
                .toList();
        deletedEntriesById.clear();
        for (DeletedEntry deletedEntry : retainedDeletedEntries) {
            deletedEntriesById.put(deletedEntry.id(), deletedEntry);
        }
        pruneDeletedEntries();
    }

    /**
     * Counts kept revisions over live entries only, history events over both live and deleted
     * entries, and the number of deleted entries.
     */
    private RetentionStats retentionStats() {
        int revisions = entriesById.values().stream()
                .mapToInt(entry -> entry.revisions().size())
                .sum();
        int historyEvents = entriesById.values().stream()
                .mapToInt(entry -> entry.history().size())
                .sum();
        historyEvents += deletedEntriesById.values().stream()
                .mapToInt(deletedEntry -> deletedEntry.history().size())
                .sum();
        return new RetentionStats(revisions, historyEvents, deletedEntriesById.size());
    }

    /**
     * Mirrors applyRetentionLimits without building new entries. History of deleted entries is
     * only counted for those that would survive pruning, matching the order used there.
     */
    private RetentionStats retentionStatsAfter(
            int maxRetainedRevisions,
            int maxRetainedHistoryEvents,
            int maxRetainedDeletedEntries
    ) {
        int revisions = entriesById.values().stream()
                .mapToInt(entry -> Math.min(entry.revisions().size(), maxRetainedRevisions))
                .sum();
        int historyEvents = entriesById.values().stream()
                .mapToInt(entry -> Math.min(entry.history().size(), maxRetainedHistoryEvents))
                .sum();
        List<DeletedEntry> retainedDeletedEntries = keepLast(
                new ArrayList<>(deletedEntriesById.values()),
                maxRetainedDeletedEntries
        );
        historyEvents += retainedDeletedEntries.stream()
                .mapToInt(deletedEntry -> Math.min(deletedEntry.history().size(), maxRetainedHistoryEvents))
                .sum();
        return new RetentionStats(revisions, historyEvents, retainedDeletedEntries.size());
    }

    /**
     * Applies the library's current limits. This can only shorten the lists further, since the
     * Entry constructor already caps them at the maximums.
     */
    private Entry retainEntry(Entry entry) {
        return entry.withRetentionLimits(maxRetainedRevisions, maxRetainedHistoryEvents);
    }

    private DeletedEntry retainDeletedEntry(DeletedEntry deletedEntry) {
        return deletedEntry.withRetentionLimit(maxRetainedHistoryEvents);
    }

    /**
     * Removes the first key in insertion order each time until the size fits the limit, so the
     * longest-held records go first.
     */
    private void pruneDeletedEntries() {
        while (deletedEntriesById.size() > maxRetainedDeletedEntries) {
            String oldestId = deletedEntriesById.keySet().iterator().next();
            deletedEntriesById.remove(oldestId);
        }
    }

    /**
     * An out-of-range value becomes the maximum, not the nearest bound. Example: 0 revisions gives
     * 16, while 0 deleted entries is valid and stays 0.
     */
    private static int normalizedMaxRetainedRevisions(int value) {
        return isValidMaxRetainedRevisions(value) ? value : MAX_RETAINED_REVISIONS;
    }

    private static int normalizedMaxRetainedHistoryEvents(int value) {
        return isValidMaxRetainedHistoryEvents(value) ? value : MAX_RETAINED_HISTORY_EVENTS;
    }

    private static int normalizedMaxRetainedDeletedEntries(int value) {
        return isValidMaxRetainedDeletedEntries(value) ? value : MAX_RETAINED_DELETED_ENTRIES;
    }

    /**
     * Parses the number after "local_" and adds one. Example: "local_12" gives 13, while "local_x"
     * or a number too large for an int gives 0, which never lowers the counter.
     */
    private static int nextIndexAfter(String id) {
        if (!id.startsWith("local_")) {
            return 0;
        }
        try {
            return Integer.parseInt(id.substring("local_".length())) + 1;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Returns an unmodifiable copy of the last limit elements, in their original order. Example:
     * five values with limit 3 keep the items at positions 2, 3 and 4, and a limit of 0 or less
     * returns an empty list.
     */
    static <T> List<T> keepLast(List<T> values, int limit) {
        Objects.requireNonNull(values, "values");
        if (limit <= 0) {
            return List.of();
        }
        if (values.size() <= limit) {
            return List.copyOf(values);
        }
        return List.copyOf(values.subList(values.size() - limit, values.size()));
    }

    /**
     * Result of matching a reference against stored revisions, as produced by lookupStatus and
     * resolve.
     */
    public enum LookupStatus {
        FOUND,
        MISSING,
        REVISION_MISMATCH,
        CHECKSUM_MISMATCH
    }

    /**
     * Same cases as LookupStatus plus FORBIDDEN for a refused permission check, with EXPORTED for
     * success.
     */
    public enum ExportStatus {
        EXPORTED,
        MISSING,
        REVISION_MISMATCH,
        CHECKSUM_MISMATCH,
        FORBIDDEN
    }

    public enum ExportPolicy {
        OWNER_ONLY("owner_only"),
        PUBLIC("public"),
        LOCKED("locked");

        /**
         * Stored by its lowercase id. An unknown or unreadable id decodes as OWNER_ONLY rather
         * than failing the load.
         */
        public static final Codec<ExportPolicy> CODEC = Codec.STRING.xmap(
                ExportPolicy::byIdOrDefault,
                ExportPolicy::id
        );

        private final String id;

        ExportPolicy(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Operators may always export. Otherwise OWNER_ONLY allows the owner, or anyone when no
         * owner is recorded, with null names treated as blank. PUBLIC always allows and LOCKED
         * always refuses.
         */
        public boolean canExport(String actor, boolean operator, String owner) {
            if (operator) {
                return true;
            }
            actor = actor == null ? "" : actor;
            owner = owner == null ? "" : owner;
            return switch (this) {
                case OWNER_ONLY -> owner.isBlank() || owner.equals(actor);
                case PUBLIC -> true;
                case LOCKED -> false;
            };
        }

        /**
         * Matches the exact, case-sensitive id, and returns empty for null or unknown ids.
         */
        public static Optional<ExportPolicy> byId(String id) {
            if (id == null) {
                return Optional.empty();
            }
            for (ExportPolicy policy : values()) {
                if (policy.id.equals(id)) {
                    return Optional.of(policy);
                }
            }
            return Optional.empty();
        }

        public static List<String> ids() {
            return List.of(values()).stream().map(ExportPolicy::id).toList();
        }

        private static ExportPolicy byIdOrDefault(String id) {
            return byId(id).orElse(OWNER_ONLY);
        }
    }

    /**
     * The constructor enforces the shape callers rely on: null optionals become empty, every
     * status except MISSING carries an entry, and FOUND and CHECKSUM_MISMATCH also carry the
     * revision.
     */
    public record LookupResult(LookupStatus status, Optional<Entry> entry, Optional<Revision> revision) {
        public LookupResult {
            Objects.requireNonNull(status, "status");
            entry = entry == null ? Optional.empty() : entry;
            revision = revision == null ? Optional.empty() : revision;
            if (status != LookupStatus.MISSING && entry.isEmpty()) {
                throw new IllegalArgumentException("Blueprint lookup requires an entry for status " + status);
            }
            if ((status == LookupStatus.FOUND || status == LookupStatus.CHECKSUM_MISMATCH)
                    && revision.isEmpty()) {
                throw new IllegalArgumentException("Blueprint lookup requires revision data for status " + status);
            }
        }
    }

    /**
     * Only EXPORTED requires a package. Other statuses may carry an entry or not.
     */
    public record ExportResult(
            ExportStatus status,
            Optional<Entry> entry,
            Optional<ProjectionBlueprintExportPackage> exportPackage
    ) {
        public ExportResult {
            Objects.requireNonNull(status, "status");
            entry = entry == null ? Optional.empty() : entry;
            exportPackage = exportPackage == null ? Optional.empty() : exportPackage;
            if (status == ExportStatus.EXPORTED && exportPackage.isEmpty()) {
                throw new IllegalArgumentException("Successful blueprint export requires a package");
            }
        }
    }

    /**
     * Negative differences are raised to zero, so a report never shows growth.
     */
    public record RetentionPruneReport(int prunedRevisions, int prunedHistoryEvents, int prunedDeletedEntries) {
        public RetentionPruneReport {
            prunedRevisions = Math.max(0, prunedRevisions);
            prunedHistoryEvents = Math.max(0, prunedHistoryEvents);
            prunedDeletedEntries = Math.max(0, prunedDeletedEntries);
        }

        static RetentionPruneReport none() {
            return new RetentionPruneReport(0, 0, 0);
        }

        static RetentionPruneReport between(RetentionStats before, RetentionStats after) {
            return new RetentionPruneReport(
                    before.revisions() - after.revisions(),
                    before.historyEvents() - after.historyEvents(),
                    before.deletedEntries() - after.deletedEntries()
            );
        }
    }

    /**
     * Snapshot of totals used to compute a prune report.
     */
    private record RetentionStats(int revisions, int historyEvents, int deletedEntries) {
    }

    /**
     * A live blueprint. The last element of revisions is the current one, and the revision,
     * checksum and data accessors all read it.
     */
    public record Entry(String id, String name, String author, ExportPolicy exportPolicy, List<Revision> revisions, List<HistoryEvent> history) {
        /**
         * Writes the current revision and checksum at the top level as well. A legacy "data" field
         * is read when present but never written back; fromCodec uses it only when the revisions
         * list is missing or empty.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Entry::id),
                Codec.STRING.optionalFieldOf("name", DEFAULT_NAME).forGetter(Entry::name),
                Codec.STRING.optionalFieldOf("author", "").forGetter(Entry::author),
                ExportPolicy.CODEC.optionalFieldOf("export_policy", ExportPolicy.OWNER_ONLY).forGetter(Entry::exportPolicy),
                Codec.INT.optionalFieldOf("revision", 1).forGetter(Entry::revision),
                Codec.STRING.optionalFieldOf("checksum", "").forGetter(Entry::checksum),
                ProjectionBlueprintData.CODEC.optionalFieldOf("data").forGetter(entry -> Optional.empty()),
                Revision.CODEC.listOf().optionalFieldOf("revisions", List.of()).forGetter(Entry::revisions),
                HistoryEvent.CODEC.listOf().optionalFieldOf("history", List.of()).forGetter(Entry::history)
        ).apply(instance, Entry::fromCodec));

        /**
         * The record must hold at least one non-null revision. Revisions are sorted by number and
         * cut to the last 16, and history drops nulls and keeps the last 64. If history ends up
         * empty, a "created" event at the current revision is added with the entry's author and
         * name. Nulls for name, author and policy get defaults.
         */
        public Entry {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Blueprint entry id must not be blank");
            }
            name = normalizeName(name);
            author = author == null ? "" : author;
            exportPolicy = exportPolicy == null ? ExportPolicy.OWNER_ONLY : exportPolicy;
            Objects.requireNonNull(revisions, "revisions");
            // Checked both before and after dropping nulls, so a list of only nulls fails as well.
            if (revisions.isEmpty()) {
                throw new IllegalArgumentException("Blueprint entry must contain at least one revision");
            }
            revisions = revisions.stream()
                    .filter(Objects::nonNull)
                    .sorted((first, second) -> Integer.compare(first.revision(), second.revision()))
                    .toList();
            if (revisions.isEmpty()) {
                throw new IllegalArgumentException("Blueprint entry must contain at least one revision");
            }
            revisions = keepLast(revisions, MAX_RETAINED_REVISIONS);
            history = history == null ? List.of() : history.stream().filter(Objects::nonNull).toList();
            history = keepLast(history, MAX_RETAINED_HISTORY_EVENTS);
            if (history.isEmpty()) {
                history = List.of(HistoryEvent.create(revisions.get(revisions.size() - 1).revision(), "created", author, name));
            }
        }

        /**
         * Revision 1 with a checksum computed from the data. The history detail is the normalized
         * name, matching the constructor's fallback event.
         */
        static Entry create(String id, String name, String author, ProjectionBlueprintData data) {
            return new Entry(
                    id,
                    name,
                    author,
                    ExportPolicy.OWNER_ONLY,
                    List.of(Revision.create(1, author, data)),
                    List.of(HistoryEvent.create(1, "created", author, normalizeName(name)))
            );
        }

        /**
         * Builds the same source detail as importPackage and uses the "imported" action.
         */
        static Entry imported(String id, String name, String author, ProjectionBlueprintExportPackage exportPackage) {
            Objects.requireNonNull(exportPackage, "exportPackage");
            String detail = "from " + exportPackage.sourceId()
                    + " rev " + exportPackage.sourceRevision()
                    + " checksum " + exportPackage.sourceChecksum();
            return importedData(id, name, author, exportPackage.data(), "imported", detail);
        }

        static Entry importedData(String id, String name, String author, ProjectionBlueprintData data, String action, String detail) {
            Objects.requireNonNull(data, "data");
            action = action == null || action.isBlank() ? "imported" : action;
            return new Entry(
                    id,
                    name,
                    author,
                    ExportPolicy.OWNER_ONLY,
                    List.of(Revision.create(1, author, data)),
                    List.of(HistoryEvent.create(1, action, author, detail))
            );
        }

        Entry withName(String name) {
            return withName(name, "");
        }

        /**
         * Returns this unchanged when the normalized name is the same, so no event is recorded.
         * Otherwise it adds a "renamed" event at the current revision, with the new name as the
         * detail.
         */
        Entry withName(String name, String actor) {
            String normalizedName = normalizeName(name);
            if (normalizedName.equals(this.name)) {
                return this;
            }
            List<HistoryEvent> updatedHistory = new ArrayList<>(history);
            updatedHistory.add(HistoryEvent.create(revision(), "renamed", actor, normalizedName));
            return new Entry(id, normalizedName, author, exportPolicy, revisions, updatedHistory);
        }

        Entry withData(ProjectionBlueprintData data, String author) {
            return withData(data, author, "");
        }

        /**
         * Does not check whether the new data differs from the current data. Every call adds a
         * revision and a "revised" event. Example: current revision 3 becomes 4.
         */
        Entry withData(ProjectionBlueprintData data, String author, String detail) {
            List<Revision> updatedRevisions = new ArrayList<>(revisions);
            int nextRevision = revision() + 1;
            updatedRevisions.add(Revision.create(nextRevision, author, data));
            List<HistoryEvent> updatedHistory = new ArrayList<>(history);
            updatedHistory.add(HistoryEvent.create(nextRevision, "revised", author, detail));
            return new Entry(id, name, this.author, exportPolicy, updatedRevisions, updatedHistory);
        }

        /**
         * A null policy becomes OWNER_ONLY before the comparison, so setting null on an OWNER_ONLY
         * entry changes nothing.
         */
        Entry withExportPolicy(ExportPolicy exportPolicy, String actor) {
            exportPolicy = exportPolicy == null ? ExportPolicy.OWNER_ONLY : exportPolicy;
            if (exportPolicy == this.exportPolicy) {
                return this;
            }
            List<HistoryEvent> updatedHistory = new ArrayList<>(history);
            updatedHistory.add(HistoryEvent.create(revision(), "export_policy", actor, exportPolicy.id()));
            return new Entry(id, name, author, exportPolicy, revisions, updatedHistory);
        }

        /**
         * Trims the revision list and the history list to the given limits, keeping the newest
         * items. A revision limit below 1 would empty the list and the constructor would throw,
         * which the library's minimum of 1 prevents.
         */
        Entry withRetentionLimits(int maxRevisions, int maxHistoryEvents) {
            return new Entry(
                    id,
                    name,
                    author,
                    exportPolicy,
                    keepLast(revisions, maxRevisions),
                    keepLast(history, maxHistoryEvents)
            );
        }

        public int revision() {
            return currentRevision().revision();
        }

        public String checksum() {
            return currentRevision().checksum();
        }

        public ProjectionBlueprintData data() {
            return currentRevision().data();
        }

        public Revision currentRevision() {
            return revisions.get(revisions.size() - 1);
        }

        /**
         * Zero or negative selects the current revision. Otherwise an exact match is searched
         * among the kept revisions, so a pruned revision number gives empty.
         */
        public Optional<Revision> revision(int revision) {
            if (revision <= 0) {
                return Optional.of(currentRevision());
            }
            return revisions.stream()
                    .filter(candidate -> candidate.revision() == revision)
                    .findFirst();
        }

        ProjectionBlueprintReference reference() {
            return reference(currentRevision());
        }

        /**
         * Sizes, block count and anchor come from the revision's data, and item totals come from
         * its material bill. The name is always the entry's current name, even for an older
         * revision.
         */
        ProjectionBlueprintReference reference(Revision revision) {
            Objects.requireNonNull(revision, "revision");
            ProjectionBlueprintData data = revision.data();
            ProjectionMaterialBill materialBill = ProjectionMaterialBill.fromBlueprint(data);
            return new ProjectionBlueprintReference(
                    id,
                    name,
                    revision.revision(),
                    data.xSize(),
                    data.ySize(),
                    data.zSize(),
                    data.blockCount(),
                    materialBill.totalItemCount(),
                    materialBill.distinctMaterialCount(),
                    data.anchorOffset(),
                    revision.checksum()
            );
        }

        /**
         * Prefers the stored revisions list. Otherwise it builds one revision from the top-level
         * revision number, checksum and legacy data, and fails decoding if that data is absent.
         */
        private static Entry fromCodec(
                String id,
                String name,
                String author,
                ExportPolicy exportPolicy,
                int revision,
                String checksum,
                Optional<ProjectionBlueprintData> legacyData,
                List<Revision> revisions,
                List<HistoryEvent> history
        ) {
            if (!revisions.isEmpty()) {
                return new Entry(id, name, author, exportPolicy, revisions, history);
            }
            ProjectionBlueprintData data = legacyData.orElseThrow(() ->
                    new IllegalArgumentException("Blueprint entry is missing revision data"));
            return new Entry(
                    id,
                    name,
                    author,
                    exportPolicy,
                    List.of(new Revision(revision, author, checksum, data)),
                    history
            );
        }

        private static String normalizeName(String name) {
            if (name == null || name.isBlank()) {
                return DEFAULT_NAME;
            }
            return name;
        }
    }

    /**
     * A single stored version of a blueprint's content.
     */
    public record Revision(int revision, String author, String checksum, ProjectionBlueprintData data) {
        public static final Codec<Revision> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("revision").forGetter(Revision::revision),
                Codec.STRING.optionalFieldOf("author", "").forGetter(Revision::author),
                Codec.STRING.optionalFieldOf("checksum", "").forGetter(Revision::checksum),
                ProjectionBlueprintData.CODEC.fieldOf("data").forGetter(Revision::data)
        ).apply(instance, Revision::new));

        /**
         * Revision numbers below 1 become 1. A null or blank checksum is recomputed from the data,
         * so loaded revisions always carry a checksum.
         */
        public Revision {
            revision = Math.max(1, revision);
            author = author == null ? "" : author;
            Objects.requireNonNull(data, "data");
            checksum = checksum == null || checksum.isBlank()
                    ? ProjectionBlueprintReference.checksum(data)
                    : checksum;
        }

        static Revision create(int revision, String author, ProjectionBlueprintData data) {
            return new Revision(revision, author, ProjectionBlueprintReference.checksum(data), data);
        }
    }

    /**
     * What is kept of a removed entry: its metadata, last revision number, checksum and history,
     * but not its content or revision list, so it cannot be resolved or exported.
     */
    public record DeletedEntry(
            String id,
            String name,
            String author,
            int revision,
            String checksum,
            ExportPolicy exportPolicy,
            List<HistoryEvent> history
    ) {
        public static final Codec<DeletedEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(DeletedEntry::id),
                Codec.STRING.optionalFieldOf("name", DEFAULT_NAME).forGetter(DeletedEntry::name),
                Codec.STRING.optionalFieldOf("author", "").forGetter(DeletedEntry::author),
                Codec.INT.optionalFieldOf("revision", 1).forGetter(DeletedEntry::revision),
                Codec.STRING.optionalFieldOf("checksum", "").forGetter(DeletedEntry::checksum),
                ExportPolicy.CODEC.optionalFieldOf("export_policy", ExportPolicy.OWNER_ONLY).forGetter(DeletedEntry::exportPolicy),
                HistoryEvent.CODEC.listOf().optionalFieldOf("history", List.of()).forGetter(DeletedEntry::history)
        ).apply(instance, DeletedEntry::new));

        /**
         * Same defaults as Entry, except that a null checksum becomes empty rather than being
         * recomputed, because there is no data to compute it from. History is capped at 64 with
         * nulls removed.
         */
        public DeletedEntry {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Deleted blueprint entry id must not be blank");
            }
            name = Entry.normalizeName(name);
            author = author == null ? "" : author;
            revision = Math.max(1, revision);
            checksum = checksum == null ? "" : checksum;
            exportPolicy = exportPolicy == null ? ExportPolicy.OWNER_ONLY : exportPolicy;
            history = history == null ? List.of() : history.stream().filter(Objects::nonNull).toList();
            history = keepLast(history, MAX_RETAINED_HISTORY_EVENTS);
        }

        /**
         * Copies the entry's current revision metadata and adds a "deleted" event with an empty
         * detail. The event can push the oldest history event out of the 64 cap.
         */
        static DeletedEntry create(Entry entry, String actor) {
            Objects.requireNonNull(entry, "entry");
            List<HistoryEvent> updatedHistory = new ArrayList<>(entry.history());
            updatedHistory.add(HistoryEvent.create(entry.revision(), "deleted", actor, ""));
            return new DeletedEntry(
                    entry.id(),
                    entry.name(),
                    entry.author(),
                    entry.revision(),
                    entry.checksum(),
                    entry.exportPolicy(),
                    updatedHistory
            );
        }

        /**
         * Keeps only the newest history events up to the given limit. All other fields are copied
         * as they are.
         */
        DeletedEntry withRetentionLimit(int maxHistoryEvents) {
            return new DeletedEntry(
                    id,
                    name,
                    author,
                    revision,
                    checksum,
                    exportPolicy,
                    keepLast(history, maxHistoryEvents)
            );
        }
    }

    /**
     * One audit record tied to the revision that was current when the action happened.
     */
    public record HistoryEvent(int revision, String action, String actor, String detail) {
        public static final Codec<HistoryEvent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("revision").forGetter(HistoryEvent::revision),
                Codec.STRING.fieldOf("action").forGetter(HistoryEvent::action),
                Codec.STRING.optionalFieldOf("actor", "").forGetter(HistoryEvent::actor),
                Codec.STRING.optionalFieldOf("detail", "").forGetter(HistoryEvent::detail)
        ).apply(instance, HistoryEvent::new));

        /**
         * Revision numbers below 1 become 1, a null or blank action becomes "updated", and null
         * actor and detail become empty strings.
         */
        public HistoryEvent {
            revision = Math.max(1, revision);
            action = action == null || action.isBlank() ? "updated" : action;
            actor = actor == null ? "" : actor;
            detail = detail == null ? "" : detail;
        }

        static HistoryEvent create(int revision, String action, String actor, String detail) {
            return new HistoryEvent(revision, action, actor, detail);
        }
    }
}
