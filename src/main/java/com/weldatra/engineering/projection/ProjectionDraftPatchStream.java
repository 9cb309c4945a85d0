/*
 * Keeps the client-side preview of one open draft as a sparse overlay of upserted cells, removed
 * positions and status overrides above a caller-owned base cell list. Every incoming edit is
 * checked against the bound owner, generation, draft and revision before it can touch that
 * overlay. Incremental patches of one revision are buffered by sequence until sequences zero
 * through the terminal one are all present, then staged per position and committed together.
 * Recovery chunks are collected the same way and handed to recover, which replaces the whole
 * overlay. The base is indexed by acceptBaseGeometry or merge, and effectiveView then reads base
 * and overlay together: base order with removed cells skipped and replaced cells substituted,
 * followed by cells outside the base sorted by Y, X and Z. The receiver must be bound with begin
 * before accept, acceptRecoveryChunk or recover answer anything but NOT_BOUND.
 */
package com.weldatra.engineering.projection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/**
 * Incremental, revision-ordered representation of one open draft.
 *
 * <p>Preview geometry is a deterministic fold of:
 *
 * <pre>accepted structural base overlaid with sparse draft changes</pre>
 *
 * <p>This receiver keeps that overlay independent from the base size. The base list remains
 * a read-through input and is not copied into a second authoritative collection.</p>
 */
public final class ProjectionDraftPatchStream {

    /**
     * Upper bound on rows in a single Patch or RecoveryChunk, enforced by their constructors,
     * which throw rather than return an Acceptance.
     */
    public static final int MAX_CHANGES_PER_PATCH = 256;
    /** Bounds the out-of-order patches buffered for one revision. */
    public static final int MAX_BUFFERED_SEQUENCES = 32;
    /**
     * Cap on the summed rows of all patches buffered for the one pending revision; accept
     * recomputes the sum from the buffer on each call and answers BUDGET_EXCEEDED when the
     * incoming patch would pass it.
     */
    public static final int MAX_CHANGES_PER_REVISION = 8192;
    /**
     * Shared cell budget: the most positions an incremental commit may leave in the overlay, the
     * most rows an OverlaySnapshot may hold, and the most rows pending recovery chunks may add up
     * to.
     */
    public static final int MAX_OVERLAY_CELLS = 65536;
    /** Maximum number of chunks in one recovery revision. */
    public static final int MAX_RECOVERY_SEQUENCES = 256;

    /**
     * Not instantiable; the class only groups the stream's value types, the Receiver and its
     * views.
     */
    private ProjectionDraftPatchStream() {
    }

    /**
     * How one Change modifies the overlay at its position: UPSERT places a full cell, REMOVE hides
     * whatever the base has there, STATUS overrides only the verification status of the cell
     * shown.
     */
    public enum ChangeKind {
        UPSERT,
        REMOVE,
        STATUS,
        /**
         * Clears the overlay within a revision; later changes of the same revision are applied
         * on top of the cleared overlay. A patch carrying it holds no other change.
         */
        RESET_OVERLAY
    }

    /**
     * Outcome of offering a patch, recovery chunk or snapshot. Only ACCEPTED changes the overlay;
     * BUFFERED means the input is held until its revision is complete, and the other values leave
     * the overlay untouched.
     */
    public enum Acceptance {
        ACCEPTED,
        NOT_BOUND,
        WRONG_OWNER,
        WRONG_GENERATION,
        WRONG_DRAFT,
        STALE_REVISION,
        REVISION_GAP,
        UNSUPPORTED_SEQUENCE,
        UNSUPPORTED_CHANGE,
        BUFFERED,
        DUPLICATE,
        CONFLICTING_DUPLICATE,
        BUFFER_LIMIT,
        BUDGET_EXCEEDED
    }

    /**
     * One row of a patch or recovery fragment. The compact constructor enforces the field shape of
     * each kind, so later code can rely on pos being non-null for every kind except RESET_OVERLAY
     * and on cell being present exactly for UPSERT.
     */
    public record Change(ChangeKind kind, @Nullable BlockPos pos,
                         ProjectionPreviewSnapshot.@Nullable Cell cell,
                         @Nullable ProjectionVerificationStatus status) {

        public Change {
            Objects.requireNonNull(kind, "kind");
            // immutable() turns a mutable position into a fixed one, so a caller reusing a mutable
            // BlockPos cannot alter a value that later serves as a map or set key.
            pos = pos == null ? null : pos.immutable();
            switch (kind) {
                case UPSERT -> {
                    // An UPSERT carries its status inside the cell, so a separate status is
                    // rejected; pos must equal the cell's own position, which keeps map keys and
                    // cell contents consistent.
                    if (cell == null || pos == null || !pos.equals(cell.pos()) || status != null)
                        throw new IllegalArgumentException("Projection draft UPSERT must contain one matching cell");
                }
                case REMOVE -> {
                    if (pos == null || cell != null || status != null)
                        throw new IllegalArgumentException("Projection draft REMOVE must contain only a position");
                }
                case STATUS -> {
                    // STATUS needs a position and the new status but no cell; it applies to
                    // whichever cell the overlay or base shows there.
                    if (pos == null || cell != null || status == null)
                        throw new IllegalArgumentException("Projection draft STATUS must contain a position and status");
                }
                case RESET_OVERLAY -> {
                    if (pos != null || cell != null || status != null)
                        throw new IllegalArgumentException("Projection draft RESET_OVERLAY must not contain cell data");
                }
            }
        }

        /**
         * Derives pos from the cell, so the matching-position check in the constructor always
         * passes for changes built here.
         */
        public static Change upsert(ProjectionPreviewSnapshot.Cell cell) {
            ProjectionPreviewSnapshot.Cell value = Objects.requireNonNull(cell, "cell");
            return new Change(ChangeKind.UPSERT, value.pos(), value, null);
        }

        public static Change remove(BlockPos pos) {
            return new Change(ChangeKind.REMOVE, Objects.requireNonNull(pos, "pos"), null, null);
        }

        public static Change resetOverlay() {
            return new Change(ChangeKind.RESET_OVERLAY, null, null, null);
        }
    }

    /**
     * One numbered fragment of the edit taking the draft from baseRevision to resultingRevision;
     * sequence orders fragments of that revision and terminal marks the last one.
     */
    public record Patch(ProjectionPreviewUpdate.Owner owner, long generation, UUID draftId,
                        long baseRevision, long resultingRevision, int sequence,
                        boolean terminal, List<Change> changes) {

        public Patch {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(draftId, "draftId");
            Objects.requireNonNull(changes, "changes");
            // Equal revisions mark a status refresh, which the receiver commits without advancing
            // draftRevision.
            boolean statusRefresh = resultingRevision == baseRevision;
            if (generation < 0 || baseRevision < 0 || resultingRevision < baseRevision
                    || sequence < 0
                    // A same-revision patch must carry at least one change, and only status changes.
                    || (statusRefresh && (changes.isEmpty() || changes.stream()
                    .anyMatch(change -> change.kind() != ChangeKind.STATUS))))
                throw new IllegalArgumentException("Projection draft patch identity or sequence is invalid");
            if (changes.size() > MAX_CHANGES_PER_PATCH)
                throw new IllegalArgumentException("Projection draft patch change budget exceeded");
            // List.copyOf stores an immutable list and rejects null elements, so receivers can
            // iterate it without further null checks.
            changes = List.copyOf(changes);
        }
    }

    /** Complete authoritative overlay for one revision. */
    public record OverlaySnapshot(ProjectionPreviewUpdate.Owner owner, long generation, UUID draftId,
                                  long revision, List<Change> changes) {

        /**
         * Validates a full overlay: only UPSERT, REMOVE and STATUS rows, at most one row per
         * position. With unique positions the result of applying the rows does not depend on their
         * order, which lets recover fold them one by one.
         */
        public OverlaySnapshot {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(draftId, "draftId");
            if (generation < 0 || revision < 0)
                throw new IllegalArgumentException("Projection draft recovery identity must be non-negative");
            Objects.requireNonNull(changes, "changes");
            if (changes.size() > MAX_OVERLAY_CELLS)
                throw new IllegalArgumentException("Projection draft recovery overlay exceeds its cell budget");
            Set<BlockPos> positions = new LinkedHashSet<>();
            for (Change change : changes) {
                if (change.kind() != ChangeKind.UPSERT && change.kind() != ChangeKind.REMOVE
                        && change.kind() != ChangeKind.STATUS)
                    throw new IllegalArgumentException("Projection draft recovery contains an invalid change kind");
                // Set.add returns false for a position seen earlier, so for example an UPSERT and
                // a STATUS for the same position make the snapshot invalid even though each row
                // alone is well formed.
                if (!positions.add(Objects.requireNonNull(change.pos(), "change.pos")))
                    throw new IllegalArgumentException("Projection draft recovery contains a duplicate position");
            }
            changes = List.copyOf(changes);
        }
    }

    /** One revision-ordered recovery fragment. */
    public record RecoveryChunk(ProjectionPreviewUpdate.Owner owner, long generation, UUID draftId,
                                long revision, int sequence, boolean terminal,
                                List<Change> changes) {

        /**
         * Same row rules as OverlaySnapshot but per fragment: sequence must lie in 0 to
         * MAX_RECOVERY_SEQUENCES - 1 and rows must not repeat a position within the chunk; repeats
         * across chunks are caught by acceptRecoveryChunk.
         */
        public RecoveryChunk {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(draftId, "draftId");
            if (generation < 0 || revision < 0 || sequence < 0 || sequence >= MAX_RECOVERY_SEQUENCES)
                throw new IllegalArgumentException("Projection draft recovery chunk identity is invalid");
            Objects.requireNonNull(changes, "changes");
            if (changes.size() > MAX_CHANGES_PER_PATCH)
                throw new IllegalArgumentException("Projection draft recovery chunk exceeds its row budget");
            Set<BlockPos> positions = new LinkedHashSet<>();
            for (Change change : changes) {
                if ((change.kind() != ChangeKind.UPSERT && change.kind() != ChangeKind.REMOVE && change.kind() != ChangeKind.STATUS)
                        || !positions.add(Objects.requireNonNull(change.pos(), "change.pos")))
                    throw new IllegalArgumentException("Projection draft recovery chunk contains invalid rows");
            }
            changes = List.copyOf(changes);
        }
    }

    /**
     * Client store for validating and overlaying draft patches. The caller owns the immutable
     * base list; {@link EffectiveView} exposes it through index-on-access collections instead of
     * flattening every accepted edit into a second full geometry collection.
     */
    public static final class Receiver {

        /** Y, then X, then Z order for cells added beyond the base. */
        private static final Comparator<ProjectionPreviewSnapshot.Cell> CELL_ORDER =
                Comparator.comparingInt((ProjectionPreviewSnapshot.Cell cell) -> cell.pos().getY())
                        .thenComparingInt(cell -> cell.pos().getX())
                        .thenComparingInt(cell -> cell.pos().getZ());

        /**
         * Overlay cell per position, both replacing a base cell and adding one outside the base;
         * never shares a key with removes, since publishOverlayState and applyChange both clear
         * the other side.
         */
        private final Map<BlockPos, ProjectionPreviewSnapshot.Cell> upserts = new LinkedHashMap<>();
        /**
         * Positions whose base cell is hidden; a removal at a position the base lacks is still
         * kept and counts toward the overlay budget.
         */
        private final Set<BlockPos> removes = new LinkedHashSet<>();
        /**
         * Status replacing that of the shown cell; an UPSERT or REMOVE at the same position drops
         * it, while a later STATUS replaces it.
         */
        private final Map<BlockPos, ProjectionVerificationStatus> statusOverrides = new LinkedHashMap<>();
        /**
         * Union of the keys of upserts, removes and statusOverrides; its size is the overlay cell
         * count checked against MAX_OVERLAY_CELLS, and it is the footprint reported as changed
         * when the overlay is reset or replaced.
         */
        private final NavigableSet<BlockPos> overlayPositions = IncrementalPreviewPatchWork.newPositionSet();
        /**
         * Patches of the single pending revision, keyed by revision pair and sequence; the pending
         * revision fields are only meaningful while it is non-empty.
         */
        private final Map<ChunkSlot, Patch> buffered = new LinkedHashMap<>();
        /**
         * Committed patches kept for duplicate answers, in insertion order so rememberAccepted can
         * evict the oldest beyond 2 * MAX_BUFFERED_SEQUENCES entries.
         */
        private final Map<HistorySlot, Patch> recentAccepted = new LinkedHashMap<>();
        private final Map<RecoverySlot, RecoveryChunk> recoveryBuffered = new LinkedHashMap<>();
        /**
         * Chunks of committed recoveries, bounded to 2 * MAX_RECOVERY_SEQUENCES entries, used to
         * answer resends and to seed the buffer when a later recovery of the same revision
         * diverges.
         */
        private final Map<RecoverySlot, RecoveryChunk> recentRecoveryAccepted = new LinkedHashMap<>();
        /**
         * Every row position held by recoveryBuffered, so a position repeated in a different chunk
         * of the same recovery is refused before the chunks are concatenated.
         */
        private final Set<BlockPos> pendingRecoveryPositions = new LinkedHashSet<>();
        /**
         * Base cell by position for the generation in baseGeneration; acceptBaseGeometry keeps the
         * first cell of a repeated position, synchronizeCompleteBase the last.
         */
        private final Map<BlockPos, ProjectionPreviewSnapshot.Cell> baseIndex = new LinkedHashMap<>();

        /**
         * Generation the base index was built for, -1 for none; begin and acceptBaseGeometry drop
         * the index only when it differs.
         */
        private long baseGeneration = -1L;
        /**
         * Count of cells the effective list yields: base cells not removed plus upserted cells at
         * positions outside the base. Kept incrementally so a view learns its size without
         * scanning.
         */
        private int effectiveCellCount;
        /**
         * Accumulated through the recorder handed to every EffectiveView; counts base cells
         * scanned, upserts examined and neighbor probes.
         */
        private long overlayViewWorkUnits;
        /**
         * Counts staged positions evaluated by incremental commits, including a commit then
         * rejected for its overlay budget.
         */
        private long ordinaryMutationWorkUnits;

        /**
         * -1 together with a null owner and draftId means unbound.
         */
        private long generation = -1L;
        private ProjectionPreviewUpdate.Owner owner;
        private UUID draftId;
        /**
         * Last committed revision; incremental patches must start from it and recovery must not go
         * below it.
         */
        private long draftRevision = -1L;
        /**
         * Incremented by begin, clear and every commit, status refreshes included; it never
         * resets, so an unchanged value means no commit or rebind happened in between.
         */
        private long overlayRevision;

        /**
         * Revision pair shared by every buffered patch, fixed by the first patch buffered and
         * reset to -1 after a commit.
         */
        private long pendingBaseRevision = -1L;
        private long pendingResultingRevision = -1L;
        /**
         * Sequence of the terminal patch once it arrives; null until then, and a commit needs it.
         */
        private Integer terminalSequence;

        /**
         * Revision of the recovery chunks in recoveryBuffered, -1 when none are pending.
         */
        private long pendingRecoveryRevision = -1L;
        private Integer recoveryTerminalSequence;
        /**
         * Rows held across buffered recovery chunks, checked against MAX_OVERLAY_CELLS before each
         * chunk is added.
         */
        private int pendingRecoveryRows;
        private long recoveryValidationWorkUnits;

        /**
         * Positions touched by the last commit, always an immutable set; begin and clear reset it
         * to empty.
         */
        private Set<BlockPos> lastChangedPositions = Set.of();
        /**
         * Recomputed from overlayPositions after each commit through IncrementalPreviewPatchWork
         * and returned as is by allAffectedPositions.
         */
        private Set<BlockPos> publishedAffectedPositions = Set.of();

        /**
         * Binds to a draft and empties the overlay, buffers and histories, keeping the base index
         * when the generation is unchanged. Returns whether the previous overlay was non-empty, so
         * that geometry shown before may now differ; an overlay holding a single REMOVE already
         * makes it return true.
         */
        public boolean begin(long generation, ProjectionPreviewUpdate.Owner owner,
                             UUID draftId, long draftRevision) {
            if (generation < 0 || draftRevision < 0)
                throw new IllegalArgumentException("Projection draft patch binding must be non-negative");
            // Read before the collections are cleared; afterwards the answer would always be
            // false.
            boolean effectiveGeometryChanged = !upserts.isEmpty()
                    || !removes.isEmpty() || !statusOverrides.isEmpty();
            this.generation = generation;
            this.owner = Objects.requireNonNull(owner, "owner");
            this.draftId = Objects.requireNonNull(draftId, "draftId");
            this.draftRevision = draftRevision;
            // A new draft of the same generation reuses the indexed base, so its cells need not be
            // delivered again.
            if (baseGeneration != generation) {
                baseIndex.clear();
                baseGeneration = generation;
            }
            upserts.clear();
            removes.clear();
            statusOverrides.clear();
            overlayPositions.clear();
            buffered.clear();
            recentAccepted.clear();
            recoveryBuffered.clear();
            recentRecoveryAccepted.clear();
            pendingRecoveryPositions.clear();
            pendingBaseRevision = -1L;
            pendingResultingRevision = -1L;
            terminalSequence = null;
            pendingRecoveryRevision = -1L;
            recoveryTerminalSequence = null;
            pendingRecoveryRows = 0;
            recoveryValidationWorkUnits = 0L;
            overlayViewWorkUnits = 0L;
            ordinaryMutationWorkUnits = 0L;
            // With the overlay empty, every indexed base cell is shown.
            effectiveCellCount = baseIndex.size();
            lastChangedPositions = Set.of();
            publishedAffectedPositions = Set.of();
            overlayRevision++;
            return effectiveGeometryChanged;
        }

        /**
         * Owner is compared by identity, as in accept and recover, and draftId by equals; an
         * unbound receiver answers false because its owner is null while the argument must not be.
         */
        public boolean boundTo(long generation, ProjectionPreviewUpdate.Owner owner, UUID draftId) {
            return this.generation == generation
                    && this.owner == Objects.requireNonNull(owner, "owner")
                    && Objects.equals(this.draftId, Objects.requireNonNull(draftId, "draftId"));
        }

        /**
         * Indexes the newest complete structural base without copying it into an overlay. The
         * first indexed cell wins if a malformed snapshot contains a duplicate position.
         */
        public void acceptBaseGeometry(long generation, List<ProjectionPreviewSnapshot.Cell> cells) {
            if (generation < 0)
                throw new IllegalArgumentException("Projection base geometry generation must be non-negative");
            Objects.requireNonNull(cells, "cells");
            // A new generation discards the old index; cells of the same generation accumulate
            // across calls, so a base can arrive in several parts.
            if (baseGeneration != generation) {
                baseIndex.clear();
                baseGeneration = generation;
                effectiveCellCount = 0;
            }
            for (ProjectionPreviewSnapshot.Cell cell : cells) {
                ProjectionPreviewSnapshot.Cell value = Objects.requireNonNull(cell, "cell");
                // putIfAbsent returns the existing cell for a position already indexed, in this
                // call or an earlier one, so a redelivered cell is neither replaced nor counted
                // twice. Example: index {A}, call with [A, B] where B is in removes: A is skipped,
                // B is indexed but not counted.
                if (baseIndex.putIfAbsent(value.pos(), value) != null) continue;
                // A newly accepted base may complete an edit which arrived before its first
                // geometry. Replacements and removals do not change the effective cardinality.
                if (!upserts.containsKey(value.pos()) && !removes.contains(value.pos()))
                    effectiveCellCount++;
            }
        }

        /**
         * Validates one incremental patch and, when it completes its revision, commits the whole
         * revision. Checks run in a fixed order: binding identity, duplicate lookup, revision
         * order, shape and buffer limits, then mutation, so a duplicate of a committed patch is
         * answered before STALE_REVISION could apply.
         */
        public Acceptance accept(Patch patch) {
            Objects.requireNonNull(patch, "patch");
            if (owner == null || draftId == null) return Acceptance.NOT_BOUND;
            if (patch.owner() != owner) return Acceptance.WRONG_OWNER;
            if (patch.generation() != generation) return Acceptance.WRONG_GENERATION;
            if (!patch.draftId().equals(draftId)) return Acceptance.WRONG_DRAFT;
            ChunkSlot slot = new ChunkSlot(patch.baseRevision(), patch.resultingRevision(), patch.sequence());
            // A patch already buffered in the same slot is answered before any revision check; an
            // equal one is DUPLICATE, a different one CONFLICTING_DUPLICATE, and neither changes
            // the buffer.
            Patch known = buffered.get(slot);
            if (known != null)
                return known.equals(patch) ? Acceptance.DUPLICATE : Acceptance.CONFLICTING_DUPLICATE;
            /*
             * Exact redelivery of an already committed patch must be idempotent. A small fixed
             * history of accepted patches answers such duplicates without keeping an unbounded
             * journal.
             */
            known = recentAccepted.get(new HistorySlot(patch.baseRevision(), patch.resultingRevision(), patch.sequence()));
            if (known != null)
                return known.equals(patch) ? Acceptance.DUPLICATE : Acceptance.CONFLICTING_DUPLICATE;
            // Example with draftRevision 5: a patch from base 4 is STALE_REVISION unless the
            // history answered it first.
            if (patch.baseRevision() < draftRevision) return Acceptance.STALE_REVISION;

            // A same-revision patch only refreshes execution status; any other patch must
            // advance the revision by exactly one.
            boolean statusRefresh = patch.resultingRevision() == patch.baseRevision();
            // Example with draftRevision 5: 5 to 6 and 5 to 5 pass, while 5 to 7 and 6 to 7 are
            // REVISION_GAP.
            if (patch.baseRevision() > draftRevision
                    || (!statusRefresh && patch.resultingRevision() - patch.baseRevision() != 1))
                return Acceptance.REVISION_GAP;
            if (statusRefresh && patch.changes().stream().anyMatch(change -> change.kind() != ChangeKind.STATUS))
                return Acceptance.UNSUPPORTED_CHANGE;
            // Sequences at or above MAX_BUFFERED_SEQUENCES could never be held in the buffer, so
            // they are refused at once.
            if (patch.sequence() >= MAX_BUFFERED_SEQUENCES) return Acceptance.BUFFER_LIMIT;
            // A RESET_OVERLAY row must be alone in its patch; an empty change list passes, since
            // allMatch holds on an empty stream.
            if (!hasSupportedChangeSet(patch.changes())) return Acceptance.UNSUPPORTED_CHANGE;
            // Only one revision is buffered at a time; a patch for another revision pair is
            // refused while one is pending.
            if (!buffered.isEmpty() && (patch.baseRevision() != pendingBaseRevision
                    || patch.resultingRevision() != pendingResultingRevision))
                return Acceptance.REVISION_GAP;
            // The terminal patch carries the last sequence; anything beyond it is a malformed stream.
            if (terminalSequence != null && patch.sequence() > terminalSequence)
                return Acceptance.REVISION_GAP;

            // The fixed sequence and change limits, plus removal of complete revisions, bound
            // this map. Binding a new generation clears it, so revisions never alias across drafts.
            if (buffered.size() >= MAX_BUFFERED_SEQUENCES) return Acceptance.BUFFER_LIMIT;
            // Summed over the buffer on each call; the buffer never holds more than
            // MAX_BUFFERED_SEQUENCES patches, so the scan stays short.
            int pendingChanges = buffered.values().stream().mapToInt(value -> value.changes().size()).sum();
            if (pendingChanges + patch.changes().size() > MAX_CHANGES_PER_REVISION)
                return Acceptance.BUDGET_EXCEEDED;
            // A terminal patch cannot precede an already buffered later sequence.
            if (patch.terminal() && buffered.keySet().stream()
                    .anyMatch(value -> value.sequence() > patch.sequence()))
                return Acceptance.REVISION_GAP;

            // The first buffered patch fixes the revision pair every later patch of this revision
            // must share.
            if (buffered.isEmpty()) {
                pendingBaseRevision = patch.baseRevision();
                pendingResultingRevision = patch.resultingRevision();
            }
            buffered.put(slot, patch);
            // Recorded only after every check passed; from now on any higher sequence is
            // REVISION_GAP.
            if (patch.terminal()) terminalSequence = patch.sequence();

            // Counts the contiguous run of sequences from zero. Example: terminal 2 with 0 and 2
            // buffered gives 1, so the answer is BUFFERED; when 1 arrives the run reaches 3 and
            // the revision commits. Since higher sequences were refused, the buffer then holds
            // exactly 0 to terminal.
            int nextSequence = 0;
            while (buffered.containsKey(new ChunkSlot(pendingBaseRevision, pendingResultingRevision, nextSequence)))
                nextSequence++;
            if (terminalSequence == null || nextSequence <= terminalSequence) return Acceptance.BUFFERED;

            // Stage cell replacement inside the revision. The same position may be touched
            // several times; only the final sequential result becomes visible.
            Map<BlockPos, OverlayCellState> stagedStates = new LinkedHashMap<>();
            Set<BlockPos> changedPositions = new LinkedHashSet<>();
            boolean resetOverlay = false;
            // Applies every row in sequence order, so a later row for a position sees the state
            // left by an earlier one rather than the live overlay.
            for (int sequence = 0; sequence <= terminalSequence; sequence++) {
                Patch contiguous = buffered.get(new ChunkSlot(pendingBaseRevision, pendingResultingRevision, sequence));
                for (Change change : contiguous.changes()) {
                    // hasSupportedChangeSet makes a reset the only row of its patch, so clearing
                    // the staged map drops everything staged by earlier sequences while
                    // changedPositions keeps their positions.
                    if (change.kind() == ChangeKind.RESET_OVERLAY) {
                        resetOverlay = true;
                        // Later rows describe exact differences on top of the cleared overlay.
                        stagedStates.clear();
                        continue;
                    }
                    BlockPos changedPos = Objects.requireNonNull(change.pos(), "change.pos");
                    changedPositions.add(changedPos);
                    // A position's first staged state comes from the live overlay, or EMPTY once
                    // this revision has reset. Example: a live upsert at P followed by a STATUS
                    // row keeps the upserted cell and sets the new status.
                    OverlayCellState currentState = stagedStates.get(changedPos);
                    if (currentState == null) {
                        currentState = resetOverlay
                                ? OverlayCellState.EMPTY
                                : overlayState(changedPos);
                    }
                    stagedStates.put(changedPos, currentState.apply(change));
                }
            }

            // Validate the result before any live collection is mutated. RESET_OVERLAY makes
            // both the overlay and effective-cell totals relative to the base alone, while all
            // other changes patch the previous totals.
            int nextOverlayCellCount = resetOverlay ? 0 : overlayPositions.size();
            int nextEffectiveCellCount = resetOverlay ? baseIndex.size() : effectiveCellCount;
            // Compares each staged position's before and after state to adjust both totals.
            // Example: a base position with no overlay staged as REMOVE adds one overlay cell and
            // subtracts one effective cell.
            for (Map.Entry<BlockPos, OverlayCellState> entry : stagedStates.entrySet()) {
                ordinaryMutationWorkUnits++;
                // After a reset, positions cleared but not restaged are absent from this loop;
                // their effect is already in the starting totals taken from the base alone.
                OverlayCellState previousState = resetOverlay ? OverlayCellState.EMPTY : overlayState(entry.getKey());
                OverlayCellState nextState = entry.getValue();
                if (previousState.hasOverlay() != nextState.hasOverlay())
                    nextOverlayCellCount += nextState.hasOverlay() ? 1 : -1;
                boolean previouslyPresent = previousState.hasEffectiveCell(entry.getKey(), baseIndex);
                boolean nextPresent = nextState.hasEffectiveCell(entry.getKey(), baseIndex);
                if (previouslyPresent != nextPresent) nextEffectiveCellCount += nextPresent ? 1 : -1;
            }
            // Rejects before any live collection changes; the revision's patches and terminal
            // sequence stay in the buffer.
            if (nextOverlayCellCount > MAX_OVERLAY_CELLS) return Acceptance.BUDGET_EXCEEDED;
            // Cleared positions are reported as changed even when no later row touched them.
            if (resetOverlay) {
                changedPositions.addAll(overlayPositions);
                upserts.clear();
                removes.clear();
                statusOverrides.clear();
                overlayPositions.clear();
            }
            // publishOverlayState keeps overlayPositions aligned with the three overlay
            // collections; the totals were computed from the same staged states, so they agree
            // with what is published.
            for (Map.Entry<BlockPos, OverlayCellState> entry : stagedStates.entrySet())
                publishOverlayState(entry.getKey(), entry.getValue());
            effectiveCellCount = nextEffectiveCellCount;

            // For a status refresh this is the same revision, so only overlayRevision moves.
            draftRevision = patch.resultingRevision();
            overlayRevision++;
            // After a reset the changed positions also cover the footprint of the cleared overlay.
            lastChangedPositions = Set.copyOf(changedPositions);
            publishedAffectedPositions = IncrementalPreviewPatchWork.affectedPositionSet(overlayPositions);
            // Only fully committed revisions enter the duplicate history, so a redelivered patch
            // of a buffered but incomplete revision is answered from the buffer instead. A status
            // refresh stays out of it, since a later refresh of the same revision reuses its slots.
            if (!statusRefresh) for (Patch acceptedPatch : buffered.values()) rememberAccepted(acceptedPatch);
            buffered.clear();
            pendingBaseRevision = -1L;
            pendingResultingRevision = -1L;
            terminalSequence = null;
            // Any partly collected recovery is dropped as well.
            clearRecoveryBuffer();
            return Acceptance.ACCEPTED;
        }

        /**
         * Collects fragments of one recovery revision and, once sequences zero through the
         * terminal one are all present, concatenates them and passes the result to recover, whose
         * outcome it returns. Rows of different chunks must not share a position.
         */
        public Acceptance acceptRecoveryChunk(RecoveryChunk chunk) {
            Objects.requireNonNull(chunk, "chunk");
            if (owner == null || draftId == null) return Acceptance.NOT_BOUND;
            if (chunk.owner() != owner) return Acceptance.WRONG_OWNER;
            if (chunk.generation() != generation) return Acceptance.WRONG_GENERATION;
            if (!chunk.draftId().equals(draftId)) return Acceptance.WRONG_DRAFT;
            RecoverySlot slot = new RecoverySlot(chunk.revision(), chunk.sequence());
            RecoveryChunk known = recoveryBuffered.get(slot);
            // Checks both the pending buffer and the history so a resend after commit is still
            // idempotent. Another recovery of the same revision may follow with other rows; once
            // one of its chunks differs from the history, its chunks are buffered.
            RecoveryChunk committed = chunk.revision() == pendingRecoveryRevision ? null : recentRecoveryAccepted.get(slot);
            // Example: revision 9 committed as chunks 0, 1 and 2; a resend of an equal chunk 0
            // finds it in the history and is DUPLICATE, while a different chunk 1 falls through
            // and starts a new buffer.
            if (known == null && chunk.equals(committed)) known = chunk;
            if (known != null) return known.equals(chunk) ? Acceptance.DUPLICATE : Acceptance.CONFLICTING_DUPLICATE;
            // A recovery may carry the committed revision itself, replacing the overlay at the
            // same revision; only lower revisions are stale.
            if (chunk.revision() < draftRevision) return Acceptance.STALE_REVISION;
            // All fragments of one pending recovery must share a single revision.
            if (!recoveryBuffered.isEmpty() && chunk.revision() != pendingRecoveryRevision)
                return Acceptance.REVISION_GAP;
            if (recoveryTerminalSequence != null && chunk.sequence() > recoveryTerminalSequence)
                return Acceptance.REVISION_GAP;
            // The equal chunks before the first differing one were answered as duplicates, so
            // they are taken from the history.
            if (committed != null && recoveryBuffered.isEmpty())
                for (int sequence = 0; sequence < chunk.sequence(); sequence++) {
                    RecoveryChunk earlier = recentRecoveryAccepted.get(new RecoverySlot(chunk.revision(), sequence));
                    // Sequences missing from the history are skipped here and must still arrive as
                    // chunks before the recovery can complete.
                    if (earlier == null) continue;
                    pendingRecoveryRevision = chunk.revision();
                    recoveryBuffered.put(new RecoverySlot(chunk.revision(), sequence), earlier);
                    pendingRecoveryRows += earlier.changes().size();
                    for (Change change : earlier.changes()) pendingRecoveryPositions.add(change.pos());
                }
            // Checked after seeding, so seeded chunks count toward the limit.
            if (recoveryBuffered.size() >= MAX_RECOVERY_SEQUENCES) return Acceptance.BUFFER_LIMIT;
            // Example: 65,400 pending rows plus a 256-row chunk make 65,656, above 65,536, so the
            // chunk is BUDGET_EXCEEDED.
            if (pendingRecoveryRows + chunk.changes().size() > MAX_OVERLAY_CELLS)
                return Acceptance.BUDGET_EXCEEDED;
            // A repeated position, within the chunk or against an earlier pending chunk, rejects
            // the whole chunk before anything of it is stored.
            Set<BlockPos> newPositions = new LinkedHashSet<>();
            for (Change change : chunk.changes()) {
                // Counted per row examined, including rows of a chunk that is then rejected.
                recoveryValidationWorkUnits++;
                BlockPos pos = Objects.requireNonNull(change.pos(), "change.pos");
                if (pendingRecoveryPositions.contains(pos) || !newPositions.add(pos))
                    return Acceptance.CONFLICTING_DUPLICATE;
            }
            // As in accept, a terminal chunk cannot come before an already buffered higher
            // sequence.
            if (chunk.terminal() && recoveryBuffered.keySet().stream()
                    .anyMatch(value -> value.sequence() > chunk.sequence())) return Acceptance.REVISION_GAP;
            if (recoveryBuffered.isEmpty()) pendingRecoveryRevision = chunk.revision();
            recoveryBuffered.put(slot, chunk);
            pendingRecoveryRows += chunk.changes().size();
            pendingRecoveryPositions.addAll(newPositions);
            if (chunk.terminal()) recoveryTerminalSequence = chunk.sequence();
            // Same contiguous-run test as in accept: the recovery completes only when sequences
            // zero to the terminal one are all buffered.
            int nextSequence = 0;
            while (recoveryBuffered.containsKey(new RecoverySlot(pendingRecoveryRevision, nextSequence))) nextSequence++;
            if (recoveryTerminalSequence == null || nextSequence <= recoveryTerminalSequence) return Acceptance.BUFFERED;

            // Accepted chunks are contiguous and disjoint, so their ordered concatenation is the
            // complete replacement overlay for its one revision.
            List<Change> rows = new ArrayList<>();
            List<RecoveryChunk> acceptedChunks = new ArrayList<>();
            for (int sequence = 0; sequence <= recoveryTerminalSequence; sequence++) {
                RecoveryChunk contiguous = recoveryBuffered.get(new RecoverySlot(pendingRecoveryRevision, sequence));
                acceptedChunks.add(contiguous);
                rows.addAll(contiguous.changes());
            }
            // When it accepts, recover clears the recovery buffer and both histories.
            Acceptance acceptance = recover(new OverlaySnapshot(owner, generation, draftId, pendingRecoveryRevision, rows));
            // Recorded after recover cleared the history, so the history then holds only this
            // recovery's chunks.
            if (acceptance == Acceptance.ACCEPTED)
                for (RecoveryChunk acceptedChunk : acceptedChunks) rememberRecoveryAccepted(acceptedChunk);
            return acceptance;
        }

        /**
         * Replaces the whole overlay with the snapshot's rows, at the committed revision or a
         * later one, and drops all buffered patches and chunks and both duplicate histories.
         */
        public Acceptance recover(OverlaySnapshot snapshot) {
            Objects.requireNonNull(snapshot, "snapshot");
            if (owner == null || draftId == null) return Acceptance.NOT_BOUND;
            if (snapshot.owner() != owner) return Acceptance.WRONG_OWNER;
            if (snapshot.generation() != generation) return Acceptance.WRONG_GENERATION;
            if (!snapshot.draftId().equals(draftId)) return Acceptance.WRONG_DRAFT;
            if (snapshot.revision() < draftRevision) return Acceptance.STALE_REVISION;

            // Build the complete replacement before touching the live overlay, so a rejected
            // row leaves the previous state intact.
            Set<BlockPos> changedPositions = new LinkedHashSet<>(overlayPositions);
            Map<BlockPos, ProjectionPreviewSnapshot.Cell> nextUpserts = new LinkedHashMap<>();
            Set<BlockPos> nextRemoves = new LinkedHashSet<>();
            Map<BlockPos, ProjectionVerificationStatus> nextStatuses = new LinkedHashMap<>();
            // Example: base {A, B} with rows UPSERT C, REMOVE A and STATUS B gives 2 + 1 - 1 = 2
            // effective cells; unique positions let each row adjust the count once.
            int nextEffectiveCellCount = baseIndex.size();
            for (Change change : snapshot.changes()) {
                applyChange(nextUpserts, nextRemoves, nextStatuses, change);
                BlockPos changedPos = Objects.requireNonNull(change.pos(), "change.pos");
                changedPositions.add(changedPos);
                if (change.kind() == ChangeKind.UPSERT && !baseIndex.containsKey(changedPos))
                    nextEffectiveCellCount++;
                else if (change.kind() == ChangeKind.REMOVE && baseIndex.containsKey(changedPos))
                    nextEffectiveCellCount--;
            }

            // Only after every row is folded are the live collections replaced, and
            // overlayPositions is rebuilt from the three new collections.
            upserts.clear();
            upserts.putAll(nextUpserts);
            removes.clear();
            removes.addAll(nextRemoves);
            statusOverrides.clear();
            statusOverrides.putAll(nextStatuses);
            overlayPositions.clear();
            overlayPositions.addAll(nextUpserts.keySet());
            overlayPositions.addAll(nextRemoves);
            overlayPositions.addAll(nextStatuses.keySet());
            effectiveCellCount = nextEffectiveCellCount;
            // A complete authoritative overlay obsoletes every staged incremental prefix.
            buffered.clear();
            // With both histories gone, a resend of a patch or chunk committed before the recovery
            // is no longer answered as DUPLICATE and goes through the revision checks instead.
            recentAccepted.clear();
            recentRecoveryAccepted.clear();
            pendingBaseRevision = -1L;
            pendingResultingRevision = -1L;
            terminalSequence = null;
            clearRecoveryBuffer();
            draftRevision = snapshot.revision();
            overlayRevision++;
            // Changed positions cover both the previous and the replacement overlay footprint.
            lastChangedPositions = Set.copyOf(changedPositions);
            publishedAffectedPositions = IncrementalPreviewPatchWork.affectedPositionSet(overlayPositions);
            return Acceptance.ACCEPTED;
        }

        /**
         * Inserts or replaces the chunk and evicts the oldest entries beyond 2 *
         * MAX_RECOVERY_SEQUENCES; replacing an existing key keeps its original place in
         * LinkedHashMap order.
         */
        private void rememberRecoveryAccepted(RecoveryChunk chunk) {
            recentRecoveryAccepted.put(new RecoverySlot(chunk.revision(), chunk.sequence()), chunk);
            while (recentRecoveryAccepted.size() > MAX_RECOVERY_SEQUENCES * 2)
                recentRecoveryAccepted.remove(recentRecoveryAccepted.keySet().iterator().next());
        }

        /**
         * Resets only the pending recovery; the history of committed chunks and the validation
         * work counter are kept.
         */
        private void clearRecoveryBuffer() {
            recoveryBuffered.clear();
            pendingRecoveryPositions.clear();
            pendingRecoveryRevision = -1L;
            recoveryTerminalSequence = null;
            pendingRecoveryRows = 0;
        }

        /** Number of recovery rows examined since the last bind or clear. */
        long recoveryValidationWorkUnits() {
            return recoveryValidationWorkUnits;
        }

        /**
         * Example: [RESET_OVERLAY] passes, [RESET_OVERLAY, REMOVE P] fails, and [UPSERT, STATUS]
         * passes.
         */
        private static boolean hasSupportedChangeSet(List<Change> changes) {
            long resetCount = changes.stream().filter(change -> change.kind() == ChangeKind.RESET_OVERLAY).count();
            if (resetCount > 0) return resetCount == 1 && changes.size() == 1;
            return changes.stream().allMatch(change ->
                    change.kind() == ChangeKind.UPSERT || change.kind() == ChangeKind.REMOVE
                            || change.kind() == ChangeKind.STATUS);
        }

        /**
         * Folds one row into the replacement collections used by recover: an UPSERT drops any
         * removal and status at its position because the cell carries its own status, a REMOVE
         * drops the upsert and status, and a STATUS leaves them.
         */
        private static void applyChange(Map<BlockPos, ProjectionPreviewSnapshot.Cell> nextUpserts,
                                        Set<BlockPos> nextRemoves,
                                        Map<BlockPos, ProjectionVerificationStatus> nextStatuses, Change change) {
            switch (change.kind()) {
                case UPSERT -> {
                    ProjectionPreviewSnapshot.Cell cell = Objects.requireNonNull(change.cell(), "cell");
                    nextUpserts.put(cell.pos(), cell);
                    nextRemoves.remove(cell.pos());
                    nextStatuses.remove(cell.pos());
                }
                case REMOVE -> {
                    BlockPos pos = Objects.requireNonNull(change.pos(), "pos");
                    nextUpserts.remove(pos);
                    nextRemoves.add(pos);
                    nextStatuses.remove(pos);
                }
                case STATUS -> nextStatuses.put(Objects.requireNonNull(change.pos(), "pos"),
                        Objects.requireNonNull(change.status(), "status"));
                case RESET_OVERLAY -> {
                    nextUpserts.clear();
                    nextRemoves.clear();
                    nextStatuses.clear();
                }
            }
        }

        /**
         * Same bounded insertion-order eviction as rememberRecoveryAccepted, at 2 *
         * MAX_BUFFERED_SEQUENCES entries.
         */
        private void rememberAccepted(Patch patch) {
            recentAccepted.put(new HistorySlot(patch.baseRevision(), patch.resultingRevision(),
                    patch.sequence()), patch);
            while (recentAccepted.size() > MAX_BUFFERED_SEQUENCES * 2) {
                recentAccepted.remove(recentAccepted.keySet().iterator().next());
            }
        }

        /**
         * Wraps the given base list with the live overlay collections without copying them. The
         * view sees later overlay changes but keeps the cell count captured here, so its size
         * matches the overlay only until the next commit or rebind.
         */
        public EffectiveView effectiveView(List<ProjectionPreviewSnapshot.Cell> baseCells) {
            Objects.requireNonNull(baseCells, "baseCells");
            // A list holding duplicate positions indexes fewer cells than it has entries, which
            // also fails this check.
            if (baseCells.size() != baseIndex.size()) {
                // The index must match the supplied base list before it can be viewed.
                throw new IllegalStateException("Projection base geometry index is not synchronized with its prefix");
            }
            // Work done through the view is added to overlayViewWorkUnits.
            return new EffectiveView(baseCells, baseIndex, upserts, removes, statusOverrides,
                    effectiveCellCount, work -> overlayViewWorkUnits += work);
        }

        /** Reindexes the complete base and materializes the effective geometry. */
        public List<ProjectionPreviewSnapshot.Cell> merge(List<ProjectionPreviewSnapshot.Cell> baseCells,
                                                          long baseGeometryRevision) {
            // Rebuilds the index from the complete list and copies the effective cells;
            // baseGeometryRevision is only checked for being non-negative.
            Objects.requireNonNull(baseCells, "baseCells");
            if (baseGeometryRevision < 0)
                throw new IllegalArgumentException("Projection base geometry revision must be non-negative");
            synchronizeCompleteBase(baseCells);
            // List.copyOf iterates the view once, adding a work unit per base cell and per upsert,
            // and the result does not follow later overlay changes.
            return List.copyOf(effectiveView(baseCells).geometryCells());
        }

        /**
         * Rebuilds the index with put, so a repeated position keeps its last cell, and tags it
         * with the bound generation; the count is then recomputed from the overlay. Example: base
         * {A, B}, removes {A, X}, upserts {B, C}: 2 - 1 for A + 1 for C = 2.
         */
        private void synchronizeCompleteBase(List<ProjectionPreviewSnapshot.Cell> baseCells) {
            baseIndex.clear();
            for (ProjectionPreviewSnapshot.Cell cell : baseCells) {
                ProjectionPreviewSnapshot.Cell value = Objects.requireNonNull(cell, "cell");
                baseIndex.put(value.pos(), value);
            }
            baseGeneration = generation;
            effectiveCellCount = baseIndex.size();
            for (BlockPos pos : removes) if (baseIndex.containsKey(pos)) effectiveCellCount--;
            for (BlockPos pos : upserts.keySet()) if (!baseIndex.containsKey(pos)) effectiveCellCount++;
        }

        public long draftRevision() {
            return draftRevision;
        }

        public long overlayRevision() {
            return overlayRevision;
        }

        public Set<BlockPos> lastChangedPositions() {
            return lastChangedPositions;
        }

        /** Immutable affected-position set derived from the committed overlay. */
        public Set<BlockPos> allAffectedPositions() {
            return publishedAffectedPositions;
        }

        /**
         * Total from every view made since the last begin or clear; views made before a rebind
         * keep adding to it.
         */
        public long overlayViewWorkUnits() {
            return overlayViewWorkUnits;
        }

        /** Staged rows evaluated by ordinary patch commits since the last bind or clear. */
        public long ordinaryMutationWorkUnits() {
            return ordinaryMutationWorkUnits;
        }

        /** Residency beyond the caller-owned immutable base prefix. */
        int overlayCellCount() {
            return overlayPositions.size();
        }

        /** Accepted-but-not-yet-contiguous patches awaiting the rest of their revision. */
        int bufferedPatchEntries() {
            return buffered.size();
        }

        /** Bounded exact-delivery history for duplicate protection; never renderable geometry. */
        int retainedPatchHistoryEntries() {
            return recentAccepted.size();
        }

        /** Unbinds the receiver and drops the base index, overlay and all buffered state. */
        public void clear() {
            generation = -1L;
            owner = null;
            draftId = null;
            draftRevision = -1L;
            upserts.clear();
            removes.clear();
            statusOverrides.clear();
            overlayPositions.clear();
            buffered.clear();
            recentAccepted.clear();
            recoveryBuffered.clear();
            recentRecoveryAccepted.clear();
            pendingRecoveryPositions.clear();
            baseIndex.clear();
            baseGeneration = -1L;
            effectiveCellCount = 0;
            pendingBaseRevision = -1L;
            pendingResultingRevision = -1L;
            terminalSequence = null;
            pendingRecoveryRevision = -1L;
            recoveryTerminalSequence = null;
            pendingRecoveryRows = 0;
            recoveryValidationWorkUnits = 0L;
            overlayViewWorkUnits = 0L;
            ordinaryMutationWorkUnits = 0L;
            lastChangedPositions = Set.of();
            publishedAffectedPositions = Set.of();
            // overlayRevision keeps counting instead of resetting, so a value seen before the
            // clear does not recur afterward.
            overlayRevision++;
        }

        /**
         * Reads the live overlay at one position into an immutable state value used for staging.
         */
        private OverlayCellState overlayState(BlockPos pos) {
            return new OverlayCellState(upserts.get(pos), removes.contains(pos), statusOverrides.get(pos));
        }

        /**
         * Clears the position from all three collections first, then writes only what the state
         * holds, so no stale entry survives a change of kind; overlayPositions follows hasOverlay.
         */
        private void publishOverlayState(BlockPos pos, OverlayCellState state) {
            upserts.remove(pos);
            removes.remove(pos);
            statusOverrides.remove(pos);
            if (state.upsert() != null) upserts.put(pos, state.upsert());
            if (state.removed()) removes.add(pos);
            if (state.status() != null) statusOverrides.put(pos, state.status());
            if (state.hasOverlay()) overlayPositions.add(pos);
            else overlayPositions.remove(pos);
        }

        /**
         * Value equality lets a key rebuilt from the revision pair and sequence find the buffered
         * patch.
         */
        private record ChunkSlot(long baseRevision, long resultingRevision, int sequence) {
        }

        private record HistorySlot(long baseRevision, long resultingRevision, int sequence) {
        }

        private record RecoverySlot(long revision, int sequence) {
        }

        /**
         * Overlay content of one position during staging; never both upserted and removed, which
         * the constructor enforces.
         */
        private record OverlayCellState(ProjectionPreviewSnapshot.@Nullable Cell upsert, boolean removed,
                                        @Nullable ProjectionVerificationStatus status) {

            /**
             * No overlay at all, so the base cell, if any, shows through.
             */
            private static final OverlayCellState EMPTY = new OverlayCellState(null, false, null);

            private OverlayCellState {
                if (upsert != null && removed) {
                    throw new IllegalArgumentException("Projection overlay cell cannot be upserted and removed");
                }
            }

            /**
             * Matches applyChange: UPSERT and REMOVE discard the status override, STATUS keeps the
             * upsert or removal. RESET_OVERLAY throws because accept handles it before
             * per-position rows.
             */
            private OverlayCellState apply(Change change) {
                return switch (change.kind()) {
                    case UPSERT -> new OverlayCellState(Objects.requireNonNull(change.cell(), "change.cell"), false, null);
                    case REMOVE -> new OverlayCellState(null, true, null);
                    case STATUS -> new OverlayCellState(upsert, removed,
                            Objects.requireNonNull(change.status(), "change.status"));
                    case RESET_OVERLAY -> throw new IllegalArgumentException(
                            "Projection overlay reset must be staged before per-cell mutation");
                };
            }

            /**
             * True for any of the three parts, including a removal at a position the base lacks.
             */
            private boolean hasOverlay() {
                return upsert != null || removed || status != null;
            }

            /**
             * A status alone at a position with neither a base nor an upserted cell shows nothing.
             */
            private boolean hasEffectiveCell(BlockPos pos, Map<BlockPos, ProjectionPreviewSnapshot.Cell> baseIndex) {
                return !removed && (upsert != null || baseIndex.containsKey(pos));
            }
        }
    }

    /** Lazy read-through view over an immutable base list plus sparse draft operations. */
    public static final class EffectiveView {

        /**
         * All collections below are the receiver's live ones, shared rather than copied.
         */
        private final List<ProjectionPreviewSnapshot.Cell> geometryCells;
        private final Map<BlockPos, ProjectionPreviewSnapshot.Cell> baseIndex;
        private final Map<BlockPos, ProjectionPreviewSnapshot.Cell> upserts;
        private final Set<BlockPos> removes;
        private final Map<BlockPos, ProjectionVerificationStatus> statusOverrides;
        private final LongConsumer workRecorder;

        private EffectiveView(List<ProjectionPreviewSnapshot.Cell> baseCells,
                              Map<BlockPos, ProjectionPreviewSnapshot.Cell> baseIndex,
                              Map<BlockPos, ProjectionPreviewSnapshot.Cell> upserts,
                              Set<BlockPos> removes,
                              Map<BlockPos, ProjectionVerificationStatus> statusOverrides,
                              int effectiveCellCount, LongConsumer workRecorder) {
            this.baseIndex = Objects.requireNonNull(baseIndex, "baseIndex");
            this.upserts = Objects.requireNonNull(upserts, "upserts");
            this.removes = Objects.requireNonNull(removes, "removes");
            this.statusOverrides = Objects.requireNonNull(statusOverrides, "statusOverrides");
            this.workRecorder = Objects.requireNonNull(workRecorder, "workRecorder");
            // The list is created once per view, so its size is fixed for that view.
            this.geometryCells = new EffectiveCellList(Objects.requireNonNull(baseCells, "baseCells"),
                    baseIndex, upserts, removes, statusOverrides, effectiveCellCount, workRecorder);
        }

        public List<ProjectionPreviewSnapshot.Cell> geometryCells() {
            return geometryCells;
        }

        /** Unmodifiable view of the positions removed by the overlay. */
        public Set<BlockPos> removedPositions() {
            // Reads through to the live removal set.
            return Collections.unmodifiableSet(removes);
        }

        /** Base cell hidden by an overlay removal at the position, if any. */
        public ProjectionPreviewSnapshot.@Nullable Cell removedBaseCellAt(BlockPos pos) {
            Objects.requireNonNull(pos, "pos");
            // Null for a position not removed, and also for a removal at a position outside the
            // base.
            return removes.contains(pos) ? baseIndex.get(pos) : null;
        }

        /** Effective cell at a position, with its exposed faces recomputed against the effective geometry. */
        public ProjectionPreviewSnapshot.@Nullable Cell cellAt(BlockPos pos) {
            // Records one unit for the lookup and one per neighbor probed, seven in all for a
            // shown cell.
            Objects.requireNonNull(pos, "pos");
            workRecorder.accept(1L);
            if (removes.contains(pos)) return null;
            // An upserted cell takes precedence over the base cell; a position with neither yields
            // null.
            ProjectionPreviewSnapshot.Cell cell = upserts.getOrDefault(pos, baseIndex.get(pos));
            if (cell == null) return null;
            cell = withStatusOverride(cell, statusOverrides);
            // Sets the bit at each direction's ordinal when that neighbor is absent from the
            // effective geometry. Example: a cell whose only neighbor is above gets every bit but
            // UP's, 0b111101 = 61, with DOWN, UP, NORTH, SOUTH, WEST, EAST in ordinal order.
            int exposedFaceMask = 0;
            for (Direction direction : Direction.values()) {
                workRecorder.accept(1L);
                if (!hasEffectiveCell(pos.relative(direction))) exposedFaceMask |= 1 << direction.ordinal();
            }
            // The rebuilt cell replaces the stored exposed-face mask with the one just computed
            // while keeping the status override.
            return new ProjectionPreviewSnapshot.Cell(cell.pos(), cell.state(), cell.status(),
                    cell.origin(), cell.protectionReasonId(), exposedFaceMask);
        }

        /**
         * Same presence rule as OverlayCellState.hasEffectiveCell.
         */
        private boolean hasEffectiveCell(BlockPos pos) {
            return !removes.contains(pos)
                    && (upserts.containsKey(pos) || baseIndex.containsKey(pos));
        }
    }

    /**
     * Read-only list of effective cells; AbstractList rejects mutation, and its contains and
     * indexOf go through iterator.
     */
    private static final class EffectiveCellList extends AbstractList<ProjectionPreviewSnapshot.Cell> {

        private final List<ProjectionPreviewSnapshot.Cell> baseCells;
        private final Map<BlockPos, ProjectionPreviewSnapshot.Cell> baseIndex;
        private final Map<BlockPos, ProjectionPreviewSnapshot.Cell> upserts;
        private final Set<BlockPos> removes;
        private final Map<BlockPos, ProjectionVerificationStatus> statusOverrides;
        private final int size;
        private final LongConsumer workRecorder;

        private EffectiveCellList(List<ProjectionPreviewSnapshot.Cell> baseCells,
                                  Map<BlockPos, ProjectionPreviewSnapshot.Cell> baseIndex,
                                  Map<BlockPos, ProjectionPreviewSnapshot.Cell> upserts,
                                  Set<BlockPos> removes,
                                  Map<BlockPos, ProjectionVerificationStatus> statusOverrides,
                                  int size, LongConsumer workRecorder) {
            this.baseCells = baseCells;
            this.baseIndex = baseIndex;
            this.upserts = upserts;
            this.removes = removes;
            this.statusOverrides = statusOverrides;
            this.size = size;
            this.workRecorder = workRecorder;
            if (size < 0)
                throw new IllegalStateException("Projection effective geometry size became negative");
        }

        @Override
        public ProjectionPreviewSnapshot.Cell get(int index) {
            // Walks a fresh iterator to the index, so get(i) steps over i cells plus every removed
            // base cell before them and records work for each; looping by index over the whole
            // list therefore costs quadratic time.
            Objects.checkIndex(index, size);
            Iterator<ProjectionPreviewSnapshot.Cell> iterator = iterator();
            for (int current = 0; current < index; current++) iterator.next();
            return iterator.next();
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public Iterator<ProjectionPreviewSnapshot.Cell> iterator() {
            // Yields base cells in list order, skipping removed positions and substituting
            // upserted cells, then upserted cells outside the base in CELL_ORDER, each with its
            // status override applied.
            return new Iterator<>() {
                private final Iterator<ProjectionPreviewSnapshot.Cell> baseIterator = baseCells.iterator();
                private Iterator<ProjectionPreviewSnapshot.Cell> additionIterator;
                private ProjectionPreviewSnapshot.Cell next;
                // prepared marks that next already holds the lookahead, so repeated hasNext calls
                // do not advance the underlying iterators.
                private boolean prepared;

                @Override
                public boolean hasNext() {
                    prepareNext();
                    return next != null;
                }

                @Override
                public ProjectionPreviewSnapshot.Cell next() {
                    prepareNext();
                    if (next == null) throw new NoSuchElementException();
                    ProjectionPreviewSnapshot.Cell result = next;
                    // Clears the lookahead so the following call prepares a new element.
                    next = null;
                    prepared = false;
                    return result;
                }

                private void prepareNext() {
                    if (prepared) return;
                    prepared = true;
                    while (baseIterator.hasNext()) {
                        ProjectionPreviewSnapshot.Cell baseCell = baseIterator.next();
                        // One work unit per base cell examined, removed or not.
                        workRecorder.accept(1L);
                        if (!removes.contains(baseCell.pos())) {
                            next = withStatusOverride(upserts.getOrDefault(baseCell.pos(), baseCell),
                                    statusOverrides);
                            return;
                        }
                    }
                    // Built once the base is exhausted; sorted consumes the whole stream, so peek
                    // counts every upsert at that point, including those at base positions that
                    // the filter drops because the base pass already emitted them.
                    if (additionIterator == null) {
                        additionIterator = upserts.values().stream()
                                .peek(ignored -> workRecorder.accept(1L))
                                .filter(cell -> !baseIndex.containsKey(cell.pos()))
                                .sorted(Receiver.CELL_ORDER)
                                .map(cell -> withStatusOverride(cell, statusOverrides))
                                .iterator();
                    }
                    // When both sources are exhausted next stays null, which hasNext reports as
                    // the end.
                    if (additionIterator.hasNext()) next = additionIterator.next();
                }
            };
        }
    }

    /**
     * Returns the same instance when there is no override or it is identical to the current
     * status; otherwise rebuilds the cell with only the status changed, keeping its exposed-face
     * mask.
     */
    private static ProjectionPreviewSnapshot.Cell withStatusOverride(
            ProjectionPreviewSnapshot.Cell cell,
            Map<BlockPos, ProjectionVerificationStatus> statusOverrides) {
        ProjectionVerificationStatus status = statusOverrides.get(cell.pos());
        if (status == null || status == cell.status()) return cell;
        return new ProjectionPreviewSnapshot.Cell(cell.pos(), cell.state(), status, cell.origin(),
                cell.protectionReasonId(), cell.exposedFaceMask());
    }
}
