/*
 * Keeps pending projection drafts for the server in world saved data, keyed by random UUIDs. Each
 * row holds the encoded draft, its owner, a last-touched tick and an admitted revision. Callers
 * hold a DraftHandle (id, revision, base identity). Most changes succeed only when the owner
 * matches and the handle's identity and revision match the stored payload, so an outdated handle
 * cannot overwrite newer state. Loading goes from decodeRoot through CURRENT_SCHEMA_CODEC and
 * fromRawCodec into the private constructor. Each stage drops bad or duplicate rows and records
 * their ids as invalidated for callers to consume. A root with an unknown schema is kept verbatim
 * and mutation is disabled.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.EtgEngineering;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Item-neutral server-side owner of pending Blueprint Projection drafts.
 *
 * <p>The map is durable through SavedData. Owners hold only a handle to a
 * stored draft.</p>
 */
public final class ProjectionDraftStore extends SavedData {
    /** Current SavedData schema version. */
    public static final int SCHEMA_VERSION = 1;
    /** Hard pending-draft retention bound. */
    public static final int MAX_DRAFTS = 4_096;
    /** Hard owner-context identifier limit. */
    public static final int MAX_CONTEXT_ID_LENGTH = 256;

    /**
     * Turns a parse failure into a DataResult error instead of an exception, so a bad id fails
     * only the row that contains it.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
            value -> {
                try {
                    return DataResult.success(UUID.fromString(value));
                } catch (IllegalArgumentException exception) {
                    return DataResult.error(() -> "Invalid projection draft UUID: " + value);
                }
            },
            UUID::toString);

    /**
     * Matches the stored string against each kind's serialized name, so a renamed or unknown kind
     * fails the row's owner field.
     */
    private static final Codec<OwnerKind> OWNER_KIND_CODEC = Codec.STRING.comapFlatMap(
            value -> OwnerKind.bySerializedName(value)
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() ->
                            "Unknown projection draft owner kind: " + value)),
            OwnerKind::serializedName);

    /**
     * The context_id length bound matches the MAX_CONTEXT_ID_LENGTH check in the OwnerDescriptor
     * constructor.
     */
    private static final Codec<OwnerDescriptor> OWNER_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            OWNER_KIND_CODEC.fieldOf("kind").forGetter(OwnerDescriptor::kind),
            UUID_CODEC.fieldOf("owner_id").forGetter(OwnerDescriptor::ownerId),
            Codec.sizeLimitedString(MAX_CONTEXT_ID_LENGTH).fieldOf("context_id")
                    .forGetter(OwnerDescriptor::contextId)).apply(instance, OwnerDescriptor::new));

    /**
     * The draft payload stays an untyped Dynamic here and is checked for structure later in the
     * constructor. A row without last_touched loads as tick 0, and one without admitted_revision
     * loads as -1, meaning not admitted.
     */
    private static final Codec<PersistedDraft> PERSISTED_DRAFT_CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    UUID_CODEC.fieldOf("draft_id").forGetter(PersistedDraft::draftId),
                    OWNER_CODEC.fieldOf("owner").forGetter(PersistedDraft::owner),
                    Codec.PASSTHROUGH.fieldOf("draft").forGetter(PersistedDraft::draft),
                    Codec.LONG.optionalFieldOf("last_touched", 0L)
                            .forGetter(PersistedDraft::lastTouched),
                    Codec.LONG.optionalFieldOf("admitted_revision", -1L)
                            .forGetter(PersistedDraft::admittedRevision)).apply(
                    instance, PersistedDraft::new));

    /**
     * Rows are read as raw Dynamics so one malformed row cannot fail the whole list; fromRawCodec
     * parses them one by one. Both lists are bounded to MAX_DRAFTS entries. Invalidated ids are
     * sorted on encode so repeated saves of the same state write the same output.
     */
    private static final Codec<ProjectionDraftStore> CURRENT_SCHEMA_CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION)
                            .forGetter(ignored -> SCHEMA_VERSION),
                    Codec.list(Codec.PASSTHROUGH, 0, MAX_DRAFTS).optionalFieldOf("drafts", List.of())
                            .forGetter(ProjectionDraftStore::persistedDynamics),
                    Codec.list(UUID_CODEC, 0, MAX_DRAFTS).optionalFieldOf("invalidated_draft_ids", List.of())
                            .forGetter(store -> store.invalidatedDraftIds.stream().sorted().toList())).apply(
                    instance, (version, rows, invalidatedIds) -> fromRawCodec(version, rows, invalidatedIds)));

    /** Root codec. Unknown-schema roots are retained unchanged and mutations are disabled. */
    public static final Codec<ProjectionDraftStore> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            ProjectionDraftStore::decodeRoot, ProjectionDraftStore::encodeRoot);

    /** SavedData type. */
    public static final SavedDataType<ProjectionDraftStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_drafts"),
            ProjectionDraftStore::new,
            CODEC);

    /**
     * Insertion order is the scan cursor for pruning, which moves scanned survivors to the end.
     */
    private final Map<UUID, StoredDraft> draftsById = new LinkedHashMap<>();
    /**
     * In-memory only: the codec never writes this set, so after a load it is empty until owners
     * call retainHandle again.
     */
    private final HashSet<UUID> activeDraftIds = new HashSet<>();
    /**
     * Persisted; every add site checks that the size is below MAX_DRAFTS first.
     */
    private final LinkedHashSet<UUID> invalidatedDraftIds = new LinkedHashSet<>();
    /**
     * The version read from disk; only SCHEMA_VERSION roots are interpreted.
     */
    private final int schemaVersion;
    /**
     * False only for a store loaded from an unknown schema; createDraft then throws, and
     * encodeRoot writes passthroughRoot back.
     */
    private final boolean mutationEnabled;
    /**
     * Raw root of an unsupported schema, kept so that saving does not lose data this code cannot
     * read.
     */
    private final @Nullable CompoundTag passthroughRoot;

    /**
     * Empty, writable store; TYPE uses it when no saved data exists yet.
     */
    public ProjectionDraftStore() {
        this.schemaVersion = SCHEMA_VERSION;
        this.mutationEnabled = true;
        this.passthroughRoot = null;
    }

    /**
     * Builds the store from decoded rows. Rows already dropped by fromRawCodec never reach here;
     * this pass also rejects payloads that are not compounds or fail the structural check.
     */
    private ProjectionDraftStore(
            int schemaVersion,
            List<PersistedDraft> records,
            Set<UUID> invalidatedDraftIds,
            boolean mutationEnabled,
            @Nullable CompoundTag passthroughRoot) {
        this.schemaVersion = schemaVersion;
        this.mutationEnabled = mutationEnabled;
        // Copied so later changes to the caller's tag cannot alter what encodeRoot writes back.
        this.passthroughRoot = passthroughRoot == null ? null : passthroughRoot.copy();
        this.invalidatedDraftIds.addAll(invalidatedDraftIds);
        int malformedPayloads = 0;
        for (PersistedDraft record : records) {
            // Skips rows past the cap, repeated ids, and ids already recorded as invalidated, so
            // an invalidated id can never come back as a live draft.
            if (draftsById.size() >= MAX_DRAFTS
                    || draftsById.containsKey(record.draftId())
                    || this.invalidatedDraftIds.contains(record.draftId())) {
                continue;
            }
            CompoundTag payload = compoundPayload(record.draft());
            // A failing payload is not kept; its id goes into the invalidated set, space
            // permitting, so the owner can learn that the draft is gone.
            if (payload == null || !ProjectionDraftCodec.structurallyValid(payload)) {
                if (this.invalidatedDraftIds.size() < MAX_DRAFTS) {
                    this.invalidatedDraftIds.add(record.draftId());
                }
                malformedPayloads++;
                continue;
            }
            draftsById.put(record.draftId(), new StoredDraft(record.owner(), payload,
                    record.lastTouched(), record.admittedRevision()));
        }
        if (malformedPayloads > 0) {
            EtgEngineering.LOGGER.warn("Discarded {} structurally malformed Projection Draft payload(s); "
                    + "affected ids were invalidated", malformedPayloads);
        }
    }

    /** Returns the server's Projection Draft store, kept in the overworld's data storage. */
    public static ProjectionDraftStore get(MinecraftServer server) {
        // The store sits on the overworld, so every dimension shares one draft map.
        return Objects.requireNonNull(server, "server").overworld()
                .getDataStorage().computeIfAbsent(TYPE);
    }

    /** Stores a pending draft and returns its handle. */
    public DraftHandle createDraft(OwnerDescriptor owner, ProjectionDraft draft) {
        // Uses tick 0 as last-touched, which counts as old for any currentTick of at least maxAge.
        return createDraft(owner, draft, 0L);
    }

    /**
     * Rejects a negative tick, a disabled store and a full map before generating an id. Nothing is
     * written on rejection.
     */
    public DraftHandle createDraft(
            OwnerDescriptor owner, ProjectionDraft draft, long currentTick) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(draft, "draft");
        if (currentTick < 0) {
            throw new IllegalArgumentException("Projection draft store tick must not be negative");
        }
        if (!mutationEnabled) {
            throw new ProjectionDraft.LimitExceededException(
                    ProjectionDraft.Limit.STORE_DISABLED);
        }
        if (draftsById.size() >= MAX_DRAFTS) {
            throw new ProjectionDraft.LimitExceededException(
                    ProjectionDraft.Limit.STORED_DRAFTS);
        }
        UUID draftId;
        // Draws again on the unlikely chance that the random id already names a stored draft.
        do {
            draftId = UUID.randomUUID();
        } while (draftsById.containsKey(draftId));
        // A new draft starts unadmitted (-1) and is stored in encoded form, not as the live
        // object.
        draftsById.put(draftId, new StoredDraft(
                owner, ProjectionDraftCodec.encode(draft), currentTick, -1L));
        setDirty();
        // The returned handle carries the draft's own revision and base identity, which later
        // calls compare against the stored payload.
        return new DraftHandle(draftId, draft.revision(), draft.baseIdentity());
    }

    /** Returns the persisted owner for a draft id. */
    public Optional<OwnerDescriptor> ownerOf(UUID draftId) {
        // Looks up by id alone, with no owner or revision check.
        StoredDraft stored = draftsById.get(Objects.requireNonNull(draftId, "draftId"));
        return stored == null ? Optional.empty() : Optional.of(stored.owner());
    }

    /**
     * Marks a stored draft as in use so pruning skips it. Repeated calls are harmless because this
     * is a set. It does not mark data dirty because the set is not saved.
     */
    public boolean retainHandle(DraftHandle handle) {
        Objects.requireNonNull(handle, "handle");
        if (!draftsById.containsKey(handle.draftId())) {
            return false;
        }
        activeDraftIds.add(handle.draftId());
        return true;
    }

    /**
     * Returns whether the id was marked active. It works even if the draft no longer exists.
     */
    public boolean releaseHandle(DraftHandle handle) {
        Objects.requireNonNull(handle, "handle");
        return activeDraftIds.remove(handle.draftId());
    }

    /**
     * Checks only that the id exists, not the owner or revision. The tick never moves backwards:
     * with lastTouched 120, touch at 100 returns true and changes nothing, while touch at 150
     * stores 150 and marks dirty.
     */
    public boolean touch(DraftHandle handle, long currentTick) {
        Objects.requireNonNull(handle, "handle");
        if (currentTick < 0) {
            throw new IllegalArgumentException("Projection draft store tick must not be negative");
        }
        StoredDraft stored = draftsById.get(handle.draftId());
        if (stored == null) {
            return false;
        }
        if (currentTick <= stored.lastTouched()) {
            return true;
        }
        draftsById.put(handle.draftId(), stored.withLastTouched(currentTick));
        setDirty();
        return true;
    }

    /**
     * Same scan with no time budget, returning only the pruned count.
     */
    public int pruneExpired(long currentTick, long maxAge, int scanBudget) {
        return pruneExpiredWithReport(currentTick, maxAge, scanBudget).pruned();
    }

    /** Result of a bounded prune scan. */
    public record PruneReport(int scanned, int pruned, int activeProtected) {
        /**
         * Every pruned or protected row was scanned, so their sum cannot exceed scanned.
         */
        public PruneReport {
            if (scanned < 0 || pruned < 0 || activeProtected < 0 || pruned + activeProtected > scanned) {
                throw new IllegalArgumentException("Projection Draft prune report is invalid");
            }
        }
    }

    /**
     * Long.MAX_VALUE as the time budget also skips clock reads inside the loop.
     */
    public synchronized PruneReport pruneExpiredWithReport(long currentTick, long maxAge, int scanBudget) {
        return pruneExpiredWithReport(currentTick, maxAge, scanBudget, Long.MAX_VALUE);
    }

    /**
     * Walks at most scanBudget rows from the front of the map. Each scanned row is either removed
     * as expired, or removed and later re-added at the end, so repeated bounded calls cycle
     * through every row.
     */
    public synchronized PruneReport pruneExpiredWithReport(
            long currentTick, long maxAge, int scanBudget, long timeBudgetNanos) {
        if (currentTick < 0 || maxAge < 0 || scanBudget < 0 || timeBudgetNanos < 0) {
            throw new IllegalArgumentException("Projection draft prune parameters are invalid");
        }
        // A zero budget returns an empty report without touching the map.
        if (scanBudget == 0 || timeBudgetNanos == 0) {
            return new PruneReport(0, 0, 0);
        }
        long startedAt = System.nanoTime();
        int scanned = 0;
        int pruned = 0;
        int activeProtected = 0;
        List<Map.Entry<UUID, StoredDraft>> survivors = new ArrayList<>();
        Iterator<Map.Entry<UUID, StoredDraft>> iterator = draftsById.entrySet().iterator();
        // The scanned <= 0 clause guarantees at least one row per call even if the time budget
        // elapses first. The nanoTime check is skipped when the budget is unlimited.
        while (iterator.hasNext() && scanned < scanBudget
                && (scanned <= 0 || timeBudgetNanos == Long.MAX_VALUE
                || System.nanoTime() - startedAt < timeBudgetNanos)) {
            Map.Entry<UUID, StoredDraft> entry = iterator.next();
            scanned++;
            // Drafts retained by a live owner or frozen at some revision are never pruned, however
            // old.
            if (activeDraftIds.contains(entry.getKey()) || entry.getValue().admittedRevision() >= 0) {
                activeProtected++;
                survivors.add(Map.entry(entry.getKey(), entry.getValue()));
                iterator.remove();
                continue;
            }
            long lastTouched = entry.getValue().lastTouched();
            // Expired when at least maxAge ticks have passed: with lastTouched 100 and maxAge 50,
            // tick 150 prunes and tick 149 keeps. A tick earlier than lastTouched always keeps the
            // row.
            if (currentTick >= lastTouched && currentTick - lastTouched >= maxAge) {
                iterator.remove();
                pruned++;
            } else {
                survivors.add(Map.entry(entry.getKey(), entry.getValue()));
                iterator.remove();
            }
        }
        // Scanned survivors move to the end so the next budgeted scan starts with unscanned rows.
        for (Map.Entry<UUID, StoredDraft> survivor : survivors) {
            draftsById.put(survivor.getKey(), survivor.getValue());
        }
        // Only pruning is persisted. The reordering needs no save because rows are written sorted
        // by id.
        if (pruned > 0) {
            setDirty();
            EtgEngineering.LOGGER.info("Projection Draft pruning scanned {} row(s), pruned {}, "
                            + "and protected {} active/admitted row(s)",
                    scanned, pruned, activeProtected);
        }
        return new PruneReport(scanned, pruned, activeProtected);
    }

    /** Resolves a draft against currently loaded base Blueprint data. */
    public Optional<ProjectionDraft> resolveDraft(
            DraftHandle handle,
            OwnerDescriptor owner,
            ProjectionDraftCodec.BlueprintResolver resolver) {
        // Drops the status, so callers cannot tell a stale handle from a missing base or an
        // invalidated draft.
        return resolveDraftResult(handle, owner, resolver).draft();
    }

    /** Outcome of resolving a draft handle. */
    public enum ResolveStatus {
        /**
         * The draft decoded against its base data.
         */
        RESOLVED,
        /**
         * No draft with this id, or a different owner; the two cases are reported alike.
         */
        UNAVAILABLE,
        /**
         * The handle's base identity or revision differs from the stored payload; the draft is
         * kept.
         */
        STALE_HANDLE,
        /**
         * The resolver had no base data for the stored identity; the draft is kept for a later
         * attempt.
         */
        BASE_UNAVAILABLE,
        /**
         * The stored payload could not be read, so the draft was removed and its id recorded.
         */
        INVALIDATED
    }

    public record ResolveResult(ResolveStatus status, Optional<ProjectionDraft> draft) {
        /**
         * Only RESOLVED may carry a draft, and it must carry one.
         */
        public ResolveResult {
            status = Objects.requireNonNull(status, "status");
            draft = Objects.requireNonNull(draft, "draft");
            if ((status == ResolveStatus.RESOLVED) != draft.isPresent()) {
                throw new IllegalArgumentException("Projection Draft resolve status and value disagree");
            }
        }

        private static ResolveResult resolved(ProjectionDraft draft) {
            return new ResolveResult(ResolveStatus.RESOLVED, Optional.of(draft));
        }

        private static ResolveResult rejected(ResolveStatus status) {
            return new ResolveResult(status, Optional.empty());
        }
    }

    /** Resolves a draft and exposes corruption/unavailable recovery status. */
    public synchronized ResolveResult resolveDraftResult(
            DraftHandle handle,
            OwnerDescriptor owner,
            ProjectionDraftCodec.BlueprintResolver resolver) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(resolver, "resolver");
        // Checks run in order: ownership, then a readable identity, then handle freshness, then
        // base availability, then a full decode. Only the two readability failures destroy the
        // draft.
        StoredDraft stored = draftsById.get(handle.draftId());
        if (stored == null || !stored.owner().equals(owner)) {
            return ResolveResult.rejected(ResolveStatus.UNAVAILABLE);
        }
        Optional<ProjectionDraft.BaseIdentity> identity =
                ProjectionDraftCodec.readBaseIdentity(stored.payload());
        if (identity.isEmpty()) {
            invalidateStoredDraft(handle.draftId());
            return ResolveResult.rejected(ResolveStatus.INVALIDATED);
        }
        if (!identity.orElseThrow().equals(handle.baseIdentity())
                || stored.payload().getLongOr("revision", -1L) != handle.revision()) {
            return ResolveResult.rejected(ResolveStatus.STALE_HANDLE);
        }
        Optional<ProjectionBlueprintData> base = resolver.resolve(identity.orElseThrow());
        if (base.isEmpty()) {
            return ResolveResult.rejected(ResolveStatus.BASE_UNAVAILABLE);
        }
        Optional<ProjectionDraft> resolved = ProjectionDraftCodec.decode(stored.payload(),
                candidate -> candidate.equals(identity.orElseThrow()) ? base : Optional.empty());
        if (resolved.isEmpty()) {
            invalidateStoredDraft(handle.draftId());
            return ResolveResult.rejected(ResolveStatus.INVALIDATED);
        }
        return ResolveResult.resolved(resolved.orElseThrow());
    }

    /**
     * Removes the draft and its active mark. Its id is recorded as invalidated only while fewer
     * than MAX_DRAFTS ids are recorded; beyond that the removal is silent.
     */
    private void invalidateStoredDraft(UUID draftId) {
        draftsById.remove(draftId);
        activeDraftIds.remove(draftId);
        if (invalidatedDraftIds.size() < MAX_DRAFTS) {
            invalidatedDraftIds.add(draftId);
        }
        setDirty();
    }

    /** Replaces one draft under the expected handle and owner. */
    public Optional<DraftHandle> saveDraft(
            DraftHandle expected, OwnerDescriptor owner, ProjectionDraft draft) {
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(draft, "draft");
        StoredDraft stored = draftsById.get(expected.draftId());
        if (stored == null || !stored.owner().equals(owner) || stored.admittedRevision() >= 0) {
            return Optional.empty();
        }
        Optional<ProjectionDraft.BaseIdentity> storedIdentity =
                ProjectionDraftCodec.readBaseIdentity(stored.payload());
        if (storedIdentity.isEmpty()
                || !storedIdentity.orElseThrow().equals(expected.baseIdentity())
                || stored.payload().getLongOr("revision", -1L) != expected.revision()
                || !draft.baseIdentity().equals(expected.baseIdentity())) {
            return Optional.empty();
        }
        draftsById.put(expected.draftId(), new StoredDraft(
                owner, ProjectionDraftCodec.encode(draft), stored.lastTouched(), -1L));
        setDirty();
        return Optional.of(new DraftHandle(
                expected.draftId(), draft.revision(), draft.baseIdentity()));
    }

    /** Atomically replaces the stored owner only for the exact current owner and handle. */
    public synchronized boolean transferOwner(
            DraftHandle expected, OwnerDescriptor currentOwner, OwnerDescriptor newOwner) {
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(currentOwner, "currentOwner");
        Objects.requireNonNull(newOwner, "newOwner");
        StoredDraft stored = draftsById.get(expected.draftId());
        if (!matchesHandle(stored, expected, currentOwner) || stored.admittedRevision() >= 0) {
            return false;
        }
        // Transferring to the same owner succeeds without writing or marking dirty.
        if (currentOwner.equals(newOwner)) {
            return true;
        }
        draftsById.put(expected.draftId(), new StoredDraft(
                newOwner, stored.payload(), stored.lastTouched(), stored.admittedRevision()));
        setDirty();
        return true;
    }

    /** Replaces a draft with its next revision under the same draft id; the base identity may differ. */
    public synchronized Optional<DraftHandle> retargetDraft(
            DraftHandle expected, OwnerDescriptor owner, ProjectionDraft draft) {
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(draft, "draft");
        StoredDraft stored = draftsById.get(expected.draftId());
        if (!matchesHandle(stored, expected, owner) || stored.admittedRevision() >= 0
                || draft.revision() != expected.revision() + 1L) {
            return Optional.empty();
        }
        draftsById.put(expected.draftId(), new StoredDraft(
                owner, ProjectionDraftCodec.encode(draft), stored.lastTouched(), -1L));
        setDirty();
        return Optional.of(new DraftHandle(
                expected.draftId(), draft.revision(), draft.baseIdentity()));
    }

    /** Current number of durable draft records. */
    public int size() {
        return draftsById.size();
    }

    /** Whether this store may mutate or persist new draft records. */
    public boolean mutationEnabled() {
        return mutationEnabled;
    }

    /**
     * Returns an immutable snapshot, so later invalidations do not show up in it.
     */
    public Set<UUID> invalidatedDraftIds() {
        return Set.copyOf(invalidatedDraftIds);
    }

    /** Clears a recorded invalidation for the draft id. */
    public synchronized boolean consumeInvalidation(UUID draftId) {
        if (!invalidatedDraftIds.remove(Objects.requireNonNull(draftId, "draftId"))) {
            return false;
        }
        setDirty();
        return true;
    }

    /**
     * Outcome of freeze: newly frozen, already frozen at this revision, or the handle or owner did
     * not match.
     */
    public enum FreezeResult {
        FROZEN,
        ALREADY_FROZEN,
        UNAVAILABLE
    }

    /** Marks the handle's revision as admitted, blocking saves, owner transfers, and pruning. */
    public synchronized FreezeResult freeze(DraftHandle handle, OwnerDescriptor owner) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(owner, "owner");
        StoredDraft stored = draftsById.get(handle.draftId());
        if (!matchesHandle(stored, handle, owner)) {
            return FreezeResult.UNAVAILABLE;
        }
        if (stored.admittedRevision() == handle.revision()) {
            return FreezeResult.ALREADY_FROZEN;
        }
        draftsById.put(handle.draftId(), stored.withAdmittedRevision(handle.revision()));
        setDirty();
        return FreezeResult.FROZEN;
    }

    /** Clears the admitted mark when it matches the handle's revision. */
    public synchronized boolean unfreeze(DraftHandle handle, OwnerDescriptor owner) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(owner, "owner");
        StoredDraft stored = draftsById.get(handle.draftId());
        if (!matchesHandle(stored, handle, owner) || stored.admittedRevision() != handle.revision()) {
            return false;
        }
        draftsById.put(handle.draftId(), stored.withAdmittedRevision(-1L));
        setDirty();
        return true;
    }

    /**
     * True only for a matching owner and handle whose revision is the admitted one.
     */
    public synchronized boolean isFrozen(DraftHandle handle, OwnerDescriptor owner) {
        StoredDraft stored = draftsById.get(Objects.requireNonNull(handle, "handle").draftId());
        return matchesHandle(stored, handle, Objects.requireNonNull(owner, "owner"))
                && stored.admittedRevision() == handle.revision();
    }

    /**
     * Unlike the save and transfer paths, a frozen draft can still be deleted. The id is not
     * recorded as invalidated.
     */
    public synchronized boolean deleteDraft(DraftHandle handle, OwnerDescriptor owner) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(owner, "owner");
        StoredDraft stored = draftsById.get(handle.draftId());
        if (!matchesHandle(stored, handle, owner)) {
            return false;
        }
        draftsById.remove(handle.draftId());
        activeDraftIds.remove(handle.draftId());
        setDirty();
        return true;
    }

    /**
     * Shared check for owner equality plus agreement of the handle's base identity and revision
     * with the stored payload. An unreadable identity never matches.
     */
    private static boolean matchesHandle(
            @Nullable StoredDraft stored, DraftHandle handle, OwnerDescriptor owner) {
        if (stored == null || !stored.owner().equals(owner)) {
            return false;
        }
        Optional<ProjectionDraft.BaseIdentity> identity =
                ProjectionDraftCodec.readBaseIdentity(stored.payload());
        return identity.isPresent()
                && identity.orElseThrow().equals(handle.baseIdentity())
                && stored.payload().getLongOr("revision", -1L) == handle.revision();
    }

    /**
     * Sorted by UUID so the saved row order does not depend on insertion or prune order.
     */
    private List<PersistedDraft> persistedRecords() {
        return draftsById.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new PersistedDraft(entry.getKey(), entry.getValue().owner(),
                        new Dynamic<Tag>(NbtOps.INSTANCE, entry.getValue().payload()),
                        entry.getValue().lastTouched(), entry.getValue().admittedRevision()))
                .toList();
    }

    /**
     * Encodes each row to a tag up front; a row that cannot be encoded stops the whole save with
     * an exception instead of being dropped.
     */
    private List<Dynamic<?>> persistedDynamics() {
        return persistedRecords().stream()
                .<Dynamic<?>>map(record -> PERSISTED_DRAFT_CODEC.encodeStart(NbtOps.INSTANCE, record)
                        .result()
                        .map(tag -> new Dynamic<Tag>(NbtOps.INSTANCE, tag))
                        .orElseThrow(() -> new IllegalStateException(
                                "Projection Draft Store row did not encode")))
                .toList();
    }

    /**
     * Parses each raw row on its own, then removes every copy of any id that appears more than
     * once, so no copy is chosen over another.
     */
    private static ProjectionDraftStore fromRawCodec(
            int schemaVersion, List<Dynamic<?>> rows, List<UUID> persistedInvalidatedIds) {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "Current Projection Draft codec received another schema");
        }
        Map<UUID, PersistedDraft> uniqueRecords = new LinkedHashMap<>();
        Set<UUID> conflictingIds = new HashSet<>();
        LinkedHashSet<UUID> invalidated = new LinkedHashSet<>(persistedInvalidatedIds);
        int malformedRows = 0;
        int duplicateRows = 0;
        for (Dynamic<?> row : rows) {
            Optional<PersistedDraft> decoded = PERSISTED_DRAFT_CODEC.parse(row).result();
            if (decoded.isEmpty()) {
                malformedRows++;
                // A row that fails to parse is still searched for a readable draft_id so its owner
                // can learn of the loss; a missing or unparsable id is only counted.
                CompoundTag payload = compoundPayload(row);
                if (payload != null) {
                    try {
                        if (invalidated.size() < MAX_DRAFTS) {
                            invalidated.add(UUID.fromString(payload.getStringOr("draft_id", "")));
                        }
                    } catch (IllegalArgumentException ignored) {
                        // Incomplete identity is counted but cannot be surfaced by id.
                    }
                }
                continue;
            }
            PersistedDraft record = decoded.orElseThrow();
            UUID draftId = record.draftId();
            // A row whose id is already invalidated or already in conflict is dropped.
            if (invalidated.contains(draftId) || conflictingIds.contains(draftId)) {
                duplicateRows++;
            } else if (uniqueRecords.putIfAbsent(draftId, record) != null) {
                uniqueRecords.remove(draftId);
                conflictingIds.add(draftId);
                if (invalidated.size() < MAX_DRAFTS) {
                    invalidated.add(draftId);
                }
                duplicateRows += 2;
            }
        }
        if (malformedRows > 0) {
            // The logged count covers every invalidated id, including ones carried over from disk.
            EtgEngineering.LOGGER.warn("Discarded {} malformed Projection Draft Store row(s); "
                    + "{} draft id(s) were invalidated", malformedRows, invalidated.size());
        }
        if (duplicateRows > 0) {
            EtgEngineering.LOGGER.warn("Discarded {} Projection Draft Store row(s) with duplicate "
                    + "ids; {} draft id(s) are invalidated", duplicateRows, conflictingIds.size());
        }
        // Loaded current-schema data is writable and keeps no raw root.
        return new ProjectionDraftStore(schemaVersion, List.copyOf(uniqueRecords.values()),
                invalidated, true, null);
    }

    /**
     * Reads only schema_version before choosing a path. A missing version counts as 1, so a root
     * written without it is parsed as the current schema.
     */
    private static DataResult<? extends ProjectionDraftStore> decodeRoot(Dynamic<?> dynamic) {
        CompoundTag root = compoundPayload(dynamic);
        if (root == null) {
            return DataResult.error(() -> "Projection Draft Store root is not a compound");
        }
        int schemaVersion = root.getIntOr("schema_version", 1);
        if (schemaVersion != SCHEMA_VERSION) {
            EtgEngineering.LOGGER.warn("Projection Draft Store schema {} is unsupported; "
                    + "mutation is disabled without interpreting its data", schemaVersion);
            // The unknown root is kept whole with no drafts loaded, and encodeRoot writes it back
            // unchanged.
            return DataResult.success(new ProjectionDraftStore(
                    schemaVersion, List.of(), Set.of(), false, root));
        }
        return CURRENT_SCHEMA_CODEC.parse(dynamic);
    }

    private static Dynamic<?> encodeRoot(ProjectionDraftStore store) {
        // Writes the kept root back untouched for an unsupported schema; a copy is encoded so the
        // stored tag is never handed out.
        if (!store.mutationEnabled && store.passthroughRoot != null) {
            return new Dynamic<>(NbtOps.INSTANCE, store.passthroughRoot.copy());
        }
        Tag encoded = CURRENT_SCHEMA_CODEC.encodeStart(NbtOps.INSTANCE, store).result()
                .orElseThrow(() -> new IllegalStateException("Projection Draft Store did not encode"));
        return new Dynamic<>(NbtOps.INSTANCE, encoded);
    }

    /**
     * Converts any Dynamic to NBT. It returns a copy of a compound, or null for any other tag
     * type.
     */
    private static @Nullable CompoundTag compoundPayload(Dynamic<?> dynamic) {
        Dynamic<Tag> converted = dynamic.convert(NbtOps.INSTANCE);
        Tag value = converted.getValue();
        return value instanceof CompoundTag compound ? compound.copy() : null;
    }

    /**
     * Owner checks use record equality, so kind, owner id and context id must all match.
     */
    public record OwnerDescriptor(
            OwnerKind kind, UUID ownerId, String contextId) {
        public OwnerDescriptor {
            kind = Objects.requireNonNull(kind, "kind");
            ownerId = Objects.requireNonNull(ownerId, "ownerId");
            contextId = Objects.requireNonNull(contextId, "contextId");
            // Rejects blank or overlong context ids, the same length bound the codec enforces on
            // load.
            if (contextId.isBlank() || contextId.length() > MAX_CONTEXT_ID_LENGTH) {
                throw new IllegalArgumentException("Projection draft owner context is invalid");
            }
        }
    }

    /**
     * The serialized names are what is saved; changing one makes stored owners of that kind fail
     * to parse and their rows get dropped on load.
     */
    public enum OwnerKind {
        HANDHELD("handheld"),
        AREA_PROJECTOR("area_projector"),
        LINKED_PRIMARY("linked_primary");

        private final String serializedName;

        OwnerKind(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        private static Optional<OwnerKind> bySerializedName(String value) {
            for (OwnerKind kind : values()) {
                if (kind.serializedName.equals(value)) {
                    return Optional.of(kind);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Revision is never negative, which is what lets a missing revision (-1) in a payload never
     * match a handle.
     */
    public record DraftHandle(
            UUID draftId, long revision, ProjectionDraft.BaseIdentity baseIdentity) {
        public DraftHandle {
            Objects.requireNonNull(draftId, "draftId");
            if (revision < 0) {
                throw new IllegalArgumentException("Projection draft handle revision must not be negative");
            }
            Objects.requireNonNull(baseIdentity, "baseIdentity");
        }
    }

    /**
     * In-memory row. The payload is copied on construction, so later changes to the caller's tag
     * cannot reach the store.
     */
    private record StoredDraft(
            OwnerDescriptor owner, CompoundTag payload, long lastTouched, long admittedRevision) {
        private StoredDraft {
            owner = Objects.requireNonNull(owner, "owner");
            payload = Objects.requireNonNull(payload, "payload").copy();
            if (lastTouched < 0) {
                throw new IllegalArgumentException("Projection draft last-touched tick must not be negative");
            }
            // -1 means not admitted; any value of zero or above is the frozen revision.
            if (admittedRevision < -1) {
                throw new IllegalArgumentException("Projection draft admitted revision is invalid");
            }
        }

        private StoredDraft withLastTouched(long currentTick) {
            return new StoredDraft(owner, payload, currentTick, admittedRevision);
        }

        private StoredDraft withAdmittedRevision(long revision) {
            return new StoredDraft(owner, payload, lastTouched, revision);
        }
    }

    /**
     * Saved form of a row, with the draft still an untyped Dynamic until the constructor checks
     * its structure.
     */
    private record PersistedDraft(
            UUID draftId,
            OwnerDescriptor owner,
            Dynamic<?> draft,
            long lastTouched,
            long admittedRevision) {
        private PersistedDraft {
            Objects.requireNonNull(draftId, "draftId");
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(draft, "draft");
            if (lastTouched < 0) {
                throw new IllegalArgumentException("Projection draft last-touched tick must not be negative");
            }
            if (admittedRevision < -1) {
                throw new IllegalArgumentException("Projection draft admitted revision is invalid");
            }
        }
    }
}
