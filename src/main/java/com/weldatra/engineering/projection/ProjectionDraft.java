/*
 * Keeps an editable overlay of removals, replacements and additions on top of a fixed blueprint
 * and turns the combined result into build plans. Every editing call funnels through mutate. It
 * compares the cell's current edit with the desired one, enforces the edit-count and volume
 * limits, rewrites the three overlay collections through applyOverlay and appends a before/after
 * entry to the capped history. Undo and redo replay those entries through the same applyOverlay.
 * Readers such as effectiveBlocks and effectiveState layer the overlay over the base blocks, and
 * rebasedEffectiveBlueprint shifts the result to a non-negative origin before compileBlueprintPlan
 * hands it to the planner. Snapshots, forks, resets and retargets all build fresh drafts through
 * restoreBlueprint, which revalidates every edit and checks the history against the edits at its
 * cursor.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Server-side edit overlay over one immutable {@link ProjectionBlueprintData} base.
 *
 * <p>Draft coordinates are the blueprint's own local coordinates. The overlay records removals and
 * replacements of base cells and additions at cells the base does not own, with a bounded undo/redo
 * history. Additions may extend the local volume up to a separate finite limit. Removed cells are
 * filtered out of the effective work passed to the blueprint planning path.
 */
public final class ProjectionDraft {
    /**
     * Also caps the number of edits that restoreBlueprint accepts; restoreBlueprint always builds
     * with these defaults rather than a draft's own limits.
     */
    public static final int DEFAULT_MAX_EDITS = 65_536;
    public static final int DEFAULT_MAX_HISTORY_ENTRIES = 256;
    /**
     * Lower bound for the effective volume limit; the constructor raises it to the base's own
     * volume when that is larger.
     */
    public static final int DEFAULT_MAX_EFFECTIVE_VOLUME = 262_144;
    private final ProjectionBlueprintData base;
    private final BaseIdentity baseIdentity;
    private final int maxEdits;
    private final int maxHistoryEntries;
    private final long maxEffectiveVolume;
    /**
     * A local cell appears in at most one of these three collections, because applyOverlay clears
     * all three before writing. Insertion order is kept, and effectiveBlocks emits additions in
     * that order.
     */
    private final Set<BlockPos> removedLocalPositions = new LinkedHashSet<>();
    private final Map<BlockPos, BlockState> replacedLocalStates = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> addedLocalStates = new LinkedHashMap<>();
    /**
     * historyCursor counts how many entries from the front are applied, so index cursor-1 is the
     * next undo and index cursor the next redo.
     */
    private final List<HistoryEntry> history = new ArrayList<>();
    private int historyCursor;
    /**
     * Bumped by every mutate, undo and redo that changes the overlay, and left alone when a call
     * reports unchanged.
     */
    private long revision;

    private ProjectionDraft(
            ProjectionBlueprintData base,
            BaseIdentity baseIdentity,
            int maxEdits,
            int maxHistoryEntries) {
        this.base = Objects.requireNonNull(base, "base");
        this.baseIdentity = Objects.requireNonNull(baseIdentity, "baseIdentity");
        // Only BLUEPRINT identities whose fingerprint equals the checksum of this exact data are
        // accepted, so an AREA_PLAN identity or a stale fingerprint fails here.
        if (baseIdentity.type() != BaseType.BLUEPRINT
            || !baseIdentity.fingerprint().equals(ProjectionBlueprintReference.checksum(base))) {
            throw new IllegalArgumentException("Projection draft base identity does not match its resolved blueprint");
        }
        if (maxEdits <= 0) {
            throw new IllegalArgumentException("Projection draft edit limit must be positive");
        }
        if (maxHistoryEntries <= 0) {
            throw new IllegalArgumentException("Projection draft history limit must be positive");
        }
        // Counts the cells from the origin to the far corner of the base; the count feeds both the
        // hard cap below and the floor of the volume limit.
        long baseVolume = new ProjectionVolume(
            BlockPos.ZERO,
            new BlockPos(base.xSize() - 1, base.ySize() - 1, base.zSize() - 1)).blockCount();
        if (baseVolume > 16_777_216L) {
            throw new IllegalArgumentException("Projection draft base volume exceeds the hard blueprint limit");
        }
        this.maxEdits = maxEdits;
        this.maxHistoryEntries = maxHistoryEntries;
        // Example: a base counting fewer than 262,144 cells gets the default limit, while a base
        // counting 500,000 cells keeps 500,000, so the base alone never exceeds the limit before
        // any addition.
        this.maxEffectiveVolume = Math.max(DEFAULT_MAX_EFFECTIVE_VOLUME, baseVolume);
    }

    /** Construction from an embedded blueprint base identified by its own checksum. */
    public static ProjectionDraft forBlueprint(ProjectionBlueprintData base) {
        ProjectionBlueprintData resolvedBase = Objects.requireNonNull(base, "base");
        // The source id becomes "embedded:" plus the checksum and the source revision is 0; the
        // constructor then recomputes the checksum and compares it with the identity.
        String fingerprint = ProjectionBlueprintReference.checksum(resolvedBase);
        return forBlueprint(
            resolvedBase,
            BaseIdentity.blueprint("embedded:" + fingerprint, 0L, resolvedBase));
    }

    public static ProjectionDraft forBlueprint(
            ProjectionBlueprintData base,
            BaseIdentity baseIdentity) {
        return new ProjectionDraft(base, baseIdentity, DEFAULT_MAX_EDITS, DEFAULT_MAX_HISTORY_ENTRIES);
    }

    /**
     * Removing an added cell clears the addition instead of recording REMOVE, since REMOVE must
     * name a base cell. A cell owned by neither the base nor an addition is reported unchanged
     * without touching revision. On a base cell the REMOVE overwrites any REPLACE there.
     */
    public Change remove(BlockPos localPos) {
        // immutable() keeps a caller's mutable position from changing after it is used as a set or
        // map key.
        BlockPos immutablePos = Objects.requireNonNull(localPos, "localPos").immutable();
        if (addedLocalStates.containsKey(immutablePos)) {
            return mutate(immutablePos, Optional.empty());
        }
        if (!containsBaseCell(immutablePos)) {
            return Change.unchanged(revision);
        }
        return mutate(immutablePos, Optional.of(Edit.remove(immutablePos)));
    }

    /**
     * Replaces one original block's material at its original cell. Replacing with the base state
     * clears the edit.
     */
    public Change replace(BlockPos localPos, BlockState state) {
        BlockPos immutablePos = Objects.requireNonNull(localPos, "localPos").immutable();
        BlockState replacement = Objects.requireNonNull(state, "state");
        if (replacement.isAir()) {
            throw new IllegalArgumentException("Projection draft replacement state must not be air");
        }
        // A null base state means the cell is not a base cell, which includes added cells, so
        // additions cannot be replaced here. Because mutate clears whatever edit the cell held,
        // replacing a removed cell turns the removal into a replacement, and replacing it with the
        // base state clears the removal.
        BlockState baseState = baseStateAt(immutablePos);
        if (baseState == null) {
            return Change.unchanged(revision);
        }
        Optional<Edit> desired = baseState.equals(replacement)
            ? Optional.empty()
            : Optional.of(Edit.state(immutablePos, EditKind.REPLACE, replacement));
        return mutate(immutablePos, desired);
    }

    /** Adds one projectable block at an empty local cell. Air is represented by removal only. */
    public Change add(BlockPos localPos, BlockState state) {
        BlockPos immutablePos = Objects.requireNonNull(localPos, "localPos").immutable();
        BlockState addition = Objects.requireNonNull(state, "state");
        if (addition.isAir()) {
            throw new IllegalArgumentException("Projection draft addition state must not be air");
        }
        // Base cells, even removed ones, cannot take an ADD. An existing ADD at the cell is
        // overwritten with the new state, and adding the same state again reports unchanged.
        if (containsBaseCell(immutablePos)) {
            return Change.unchanged(revision);
        }
        return mutate(immutablePos, Optional.of(Edit.state(immutablePos, EditKind.ADD, addition)));
    }

    /** Clears any edit at the local cell, restoring the base intent there. */
    public Change restore(BlockPos localPos) {
        BlockPos immutablePos = Objects.requireNonNull(localPos, "localPos").immutable();
        // Works on any cell and returns unchanged when the cell holds no edit; a real clear is
        // recorded in history and can be undone.
        return mutate(immutablePos, Optional.empty());
    }

    public Change undo() {
        if (!canUndo()) {
            return Change.unchanged(revision);
        }
        // Rolls the cell back to the entry's before value; revision still increases, so undo never
        // brings back an older revision number.
        HistoryEntry entry = history.get(historyCursor - 1);
        applyOverlay(entry.localPos(), entry.before());
        historyCursor--;
        revision++;
        return Change.changed(revision, entry.localPos());
    }

    public Change redo() {
        if (!canRedo()) {
            return Change.unchanged(revision);
        }
        // Reapplies the entry's after value at the cursor, the first entry not yet applied.
        HistoryEntry entry = history.get(historyCursor);
        applyOverlay(entry.localPos(), entry.after());
        historyCursor++;
        revision++;
        return Change.changed(revision, entry.localPos());
    }

    public boolean canUndo() {
        return historyCursor > 0;
    }

    public boolean canRedo() {
        return historyCursor < history.size();
    }

    public int historySize() {
        return history.size();
    }

    public int maxHistoryEntries() {
        return maxHistoryEntries;
    }

    public int historyCursor() {
        return historyCursor;
    }

    public List<HistoryEntry> history() {
        // Returns a snapshot copy; later edits to this draft do not show in it.
        return List.copyOf(history);
    }

    public long revision() {
        return revision;
    }

    public BaseIdentity baseIdentity() {
        return baseIdentity;
    }

    /**
     * Copies the normalized edits onto a new draft at the next revision. Undo/redo history is
     * cleared.
     */
    public ProjectionDraft forkForRemainingWork() {
        // The new draft passes through restoreBlueprint, so every copied edit is revalidated.
        // Math.addExact throws ArithmeticException rather than wrapping when revision is already
        // Long.MAX_VALUE.
        return restoreBlueprint(
            base,
            baseIdentity,
            Math.addExact(revision, 1L),
            normalizedEdits(),
            List.of(),
            0);
    }

    /**
     * Returns a new draft at the next revision over the same base and identity, with no edits and
     * no history.
     */
    public ProjectionDraft resetToBaseIntent() {
        return restoreBlueprint(base, baseIdentity, Math.addExact(revision, 1L), List.of(), List.of(), 0);
    }

    /**
     * Returns a new draft at the next revision over a replaced base snapshot and identity, with no
     * edits and no history. The constructor rejects any mismatch between the data and its identity.
     */
    public ProjectionDraft retargetToSavedBlueprint(
            ProjectionBlueprintData savedBlueprint,
            BaseIdentity savedIdentity) {
        // This draft is left as it was; only the returned instance uses the new base.
        return restoreBlueprint(
            Objects.requireNonNull(savedBlueprint, "savedBlueprint"),
            Objects.requireNonNull(savedIdentity, "savedIdentity"),
            Math.addExact(revision, 1L),
            List.of(),
            List.of(),
            0);
    }

    /**
     * Package-private access to the raw base, without the overlay applied.
     */
    ProjectionBlueprintData resolvedBase() {
        return base;
    }

    /**
     * Restores a bounded codec snapshot. Each edit is validated against the base and applied; every
     * history transition must match the overlay implied by the edits at the persisted cursor, so the
     * applied prefix, the redoable suffix and the final intent are mutually consistent.
     */
    static ProjectionDraft restoreBlueprint(
            ProjectionBlueprintData base,
            BaseIdentity baseIdentity,
            long revision,
            List<Edit> edits,
            List<HistoryEntry> history,
            int historyCursor) {
        Objects.requireNonNull(edits, "edits");
        Objects.requireNonNull(history, "history");
        // Counts are checked before anything is built. A revision below the history size is
        // rejected because each recorded entry came from a mutate call that bumped revision.
        if (revision < 0L || edits.size() > DEFAULT_MAX_EDITS) {
            throw new IllegalArgumentException("Projection draft encoded revision or edit count is invalid");
        }
        if (history.size() > DEFAULT_MAX_HISTORY_ENTRIES
            || historyCursor < 0
            || historyCursor > history.size()
            || revision < history.size()) {
            throw new IllegalArgumentException("Projection draft encoded history is invalid");
        }
        // The constructor rechecks that the base matches its identity before any edit is applied.
        ProjectionDraft restored = new ProjectionDraft(
            base,
            baseIdentity,
            DEFAULT_MAX_EDITS,
            DEFAULT_MAX_HISTORY_ENTRIES);
        Set<BlockPos> seenPositions = new LinkedHashSet<>();
        for (Edit edit : edits) {
            // Duplicates are detected by position alone, so two edits of different kinds at one
            // cell are rejected too.
            if (!seenPositions.add(edit.localPos())) {
                throw new IllegalArgumentException("Projection draft contains duplicate local edits");
            }
            restored.validateNormalizedEdit(edit);
            // Edits are applied one at a time, so the volume check for each ADD measures bounds
            // that already include the earlier additions.
            restored.applyOverlay(edit.localPos(), Optional.of(edit));
        }
        for (HistoryEntry entry : history) {
            // History edits are checked against the base and the current bounds only; they may
            // name cells that the restored edits do not touch.
            entry.before().ifPresent(restored::validateNormalizedEdit);
            entry.after().ifPresent(restored::validateNormalizedEdit);
        }
        // Must run after all edits are applied, because it starts from normalizedEdits.
        restored.validateHistoryAtCursor(history, historyCursor);
        // History, cursor and revision are set directly rather than through recordHistory, so no
        // entry is trimmed and revision is not bumped.
        restored.history.addAll(history);
        restored.historyCursor = historyCursor;
        restored.revision = revision;
        return restored;
    }

    public boolean hasEdits() {
        return !removedLocalPositions.isEmpty()
            || !replacedLocalStates.isEmpty()
            || !addedLocalStates.isEmpty();
    }

    /** Canonical edit intent sorted by local position; undo history is not included. */
    public List<Edit> normalizedEdits() {
        // Builds one Edit per overlay entry. Since a cell sits in only one collection, the list
        // holds at most one edit per position.
        List<Edit> edits = new ArrayList<>(
            removedLocalPositions.size() + replacedLocalStates.size() + addedLocalStates.size());
        removedLocalPositions.forEach(pos -> edits.add(new Edit(pos, EditKind.REMOVE, Optional.empty())));
        replacedLocalStates.forEach((pos, state) -> edits.add(new Edit(pos, EditKind.REPLACE, Optional.of(state))));
        addedLocalStates.forEach((pos, state) -> edits.add(new Edit(pos, EditKind.ADD, Optional.of(state))));
        // Sorting by x, then y, then z, then kind gives an order independent of the order in which
        // the edits were made.
        edits.sort(Edit.LOCAL_ORDER);
        return List.copyOf(edits);
    }

    public List<ProjectionBlueprintData.BlockEntry> effectiveBlocks() {
        // Base entries keep their base order: removed cells are dropped, and replaced cells take
        // their new state at the same offsets.
        List<ProjectionBlueprintData.BlockEntry> effective = new ArrayList<>(base.blocks().stream()
            .filter(entry -> !removedLocalPositions.contains(localPos(entry)))
            .map(entry -> new ProjectionBlueprintData.BlockEntry(
                entry.dx(),
                entry.dy(),
                entry.dz(),
                replacedLocalStates.getOrDefault(localPos(entry), entry.state())))
            .toList());
        // Additions follow in the order they were last written; add and validateNormalizedEdit
        // both refuse base cells, so added cells are not base cells.
        addedLocalStates.forEach((pos, state) -> effective.add(new ProjectionBlueprintData.BlockEntry(
            pos.getX(), pos.getY(), pos.getZ(), state)));
        return List.copyOf(effective);
    }

    /**
     * The effective work rebased to the blueprint-format origin, with the anchor translated by the
     * same vector; empty when no effective blocks remain.
     */
    public Optional<ProjectionBlueprintData> effectiveBlueprintData() {
        // Empty when every base cell is removed and nothing is added.
        List<ProjectionBlueprintData.BlockEntry> effectiveBlocks = effectiveBlocks();
        return effectiveBlocks.isEmpty()
            ? Optional.empty()
            : Optional.of(rebasedEffectiveBlueprint(effectiveBlocks));
    }

    /** State at a local cell after edits: empty when removed or when neither base nor edit owns it. */
    public Optional<BlockState> effectiveState(BlockPos localPos) {
        BlockPos immutablePos = Objects.requireNonNull(localPos, "localPos").immutable();
        // A cell holds at most one edit, so the lookup order only affects cost; the base scan runs
        // last because it walks the whole block list.
        if (removedLocalPositions.contains(immutablePos)) {
            return Optional.empty();
        }
        BlockState replacement = replacedLocalStates.get(immutablePos);
        if (replacement != null) {
            return Optional.of(replacement);
        }
        BlockState addition = addedLocalStates.get(immutablePos);
        if (addition != null) {
            return Optional.of(addition);
        }
        return Optional.ofNullable(baseStateAt(immutablePos));
    }

    /** Effective state first, then the unchanged original base state. */
    public Optional<BlockState> placementReferenceState(BlockPos localPos) {
        BlockPos immutablePos = Objects.requireNonNull(localPos, "localPos").immutable();
        BlockState effective = effectiveState(immutablePos).orElse(null);
        // Differs from effectiveState only for removed cells, which fall back to their original
        // base state; cells owned by neither the base nor an edit still give empty.
        return effective != null ? Optional.of(effective) : Optional.ofNullable(baseStateAt(immutablePos));
    }

    public boolean hasBaseCell(BlockPos localPos) {
        return baseStateAt(Objects.requireNonNull(localPos, "localPos").immutable()) != null;
    }

    /** Converts a world position through the transform into this local draft system. */
    public BlockPos localPosition(
            BlockPos anchorWorldPos,
            BlockPos worldPos,
            ProjectionTransform transform) {
        // inverseApply yields the position relative to the anchor, and adding anchorOffset moves
        // it into local coordinates, the reverse of worldPosition. addExact throws
        // ArithmeticException on int overflow.
        BlockPos relative = Objects.requireNonNull(transform, "transform")
            .inverseApply(
                Objects.requireNonNull(anchorWorldPos, "anchorWorldPos"),
                Objects.requireNonNull(worldPos, "worldPos"));
        return new BlockPos(
            Math.addExact(relative.getX(), base.anchorOffset().getX()),
            Math.addExact(relative.getY(), base.anchorOffset().getY()),
            Math.addExact(relative.getZ(), base.anchorOffset().getZ()));
    }

    /** Converts a draft-local position back to a world position through the transform. */
    public BlockPos worldPosition(
            BlockPos anchorWorldPos,
            BlockPos localPos,
            ProjectionTransform transform) {
        BlockPos immutableLocalPos = Objects.requireNonNull(localPos, "localPos").immutable();
        // Subtracting anchorOffset makes the position relative to the anchor, which is the form
        // transform.apply takes.
        BlockPos relativeToAnchor = new BlockPos(
            Math.subtractExact(immutableLocalPos.getX(), base.anchorOffset().getX()),
            Math.subtractExact(immutableLocalPos.getY(), base.anchorOffset().getY()),
            Math.subtractExact(immutableLocalPos.getZ(), base.anchorOffset().getZ()));
        return Objects.requireNonNull(transform, "transform")
            .apply(Objects.requireNonNull(anchorWorldPos, "anchorWorldPos"), relativeToAnchor);
    }

    /** The base's local bounds widened to include every added cell. */
    public ProjectionVolume effectiveLocalBounds() {
        // Starts from the base box at the origin, so removals never shrink the bounds; only
        // additions outside the box widen them. Example: a 4×3×5 base with an addition at (-2, 1,
        // 6) gives min (-2, 0, 0) and max (3, 2, 6).
        BlockPos min = BlockPos.ZERO;
        BlockPos max = new BlockPos(base.xSize() - 1, base.ySize() - 1, base.zSize() - 1);
        for (BlockPos addedPos : addedLocalStates.keySet()) {
            min = new BlockPos(
                Math.min(min.getX(), addedPos.getX()),
                Math.min(min.getY(), addedPos.getY()),
                Math.min(min.getZ(), addedPos.getZ()));
            max = new BlockPos(
                Math.max(max.getX(), addedPos.getX()),
                Math.max(max.getY(), addedPos.getY()),
                Math.max(max.getZ(), addedPos.getZ()));
        }
        return new ProjectionVolume(min, max);
    }

    public ProjectionBuildPlan compileBlueprintPlan(ServerLevel level, BlockPos anchorWorldPos) {
        return compileBlueprintPlan(level, anchorWorldPos, ProjectionTransform.IDENTITY);
    }

    public ProjectionBuildPlan compileBlueprintPlan(
            ServerLevel level,
            BlockPos anchorWorldPos,
            ProjectionTransform transform) {
        // Defaults to EMPTY_ONLY placement settings, no actor, no projector position and a reach
        // test that accepts every position.
        return compileBlueprintPlan(
            level,
            anchorWorldPos,
            transform,
            ProjectionPlacementSettings.EMPTY_ONLY,
            null,
            null,
            ignored -> true);
    }

    public ProjectionBuildPlan compileBlueprintPlan(
            ServerLevel level,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionPlacementSettings settings,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            Predicate<BlockPos> canReach) {
        ServerLevel serverLevel = Objects.requireNonNull(level, "level");
        List<ProjectionBlueprintData.BlockEntry> effectiveBlocks = effectiveBlocks();
        // With nothing left to build, a task plan over an empty list is returned, because no
        // rebased blueprint can be formed from zero blocks.
        if (effectiveBlocks.isEmpty()) {
            return ProjectionBuildPlan.forTasks(
                serverLevel,
                List.of(),
                Objects.requireNonNull(settings, "settings"),
                actorId,
                projectorPos,
                Objects.requireNonNull(canReach, "canReach"));
        }
        // The rebased blueprint's blocks and anchor offset are shifted by the same vector, so each
        // block's position relative to the anchor matches its local position.
        ProjectionBlueprintData effectiveBlueprint = rebasedEffectiveBlueprint(effectiveBlocks);
        return ProjectionBuildPlan.forBlueprint(
            serverLevel,
            effectiveBlueprint,
            Objects.requireNonNull(anchorWorldPos, "anchorWorldPos"),
            Objects.requireNonNull(transform, "transform"),
            Objects.requireNonNull(settings, "settings"),
            actorId,
            projectorPos,
            Objects.requireNonNull(canReach, "canReach"));
    }

    private ProjectionBlueprintData rebasedEffectiveBlueprint(
        List<ProjectionBlueprintData.BlockEntry> effectiveBlocks) {
        // Subtracting the bounds' minimum leaves no negative coordinate. Continuing the example
        // with min (-2, 0, 0), a base block at (0, 0, 0) becomes (2, 0, 0), the addition at (-2,
        // 1, 6) becomes (0, 1, 6), and an anchor offset of (1, 0, 1) becomes (3, 0, 1).
        ProjectionVolume bounds = effectiveLocalBounds();
        BlockPos min = bounds.min();
        List<ProjectionBlueprintData.BlockEntry> rebasedBlocks = effectiveBlocks.stream()
            .map(entry -> new ProjectionBlueprintData.BlockEntry(
                Math.subtractExact(entry.dx(), min.getX()),
                Math.subtractExact(entry.dy(), min.getY()),
                Math.subtractExact(entry.dz(), min.getZ()),
                entry.state()))
            .toList();
        List<ProjectionBlockEntityData> rebasedBlockEntities = base.blockEntities().stream()
            // Block entities of removed or replaced base cells are dropped.
            .filter(data -> !removedLocalPositions.contains(data.offset()))
            .filter(data -> !replacedLocalStates.containsKey(data.offset()))
            .map(data -> new ProjectionBlockEntityData(
                Math.subtractExact(data.dx(), min.getX()),
                Math.subtractExact(data.dy(), min.getY()),
                Math.subtractExact(data.dz(), min.getZ()),
                data.adapterId(),
                data.safeData()))
            .toList();
        // Sizes come from the widened bounds, so the result can be larger than the base; the
        // placement anchor mode is copied unchanged.
        return new ProjectionBlueprintData(
            bounds.xSize(),
            bounds.ySize(),
            bounds.zSize(),
            new BlockPos(
                Math.subtractExact(base.anchorOffset().getX(), min.getX()),
                Math.subtractExact(base.anchorOffset().getY(), min.getY()),
                Math.subtractExact(base.anchorOffset().getZ(), min.getZ())),
            rebasedBlocks,
            rebasedBlockEntities,
            base.placementAnchorMode());
    }

    private Change mutate(BlockPos localPos, Optional<Edit> desired) {
        // before is the cell's current edit rebuilt from the overlay. When it equals desired, the
        // call returns unchanged with no history entry and no revision change.
        Optional<Edit> before = editAt(localPos);
        if (before.equals(desired)) {
            return Change.unchanged(revision);
        }
        // Only a cell going from no edit to an edit raises the count; switching kinds or clearing
        // an edit never hits this limit.
        if (before.isEmpty()
                && desired.isPresent()
                && editCount() >= maxEdits) {
            throw new LimitExceededException(Limit.EDIT_COUNT);
        }
        // Only additions can widen the bounds, so only ADD is measured, using the bounds with this
        // cell included before anything is written.
        if (desired.isPresent()
                && desired.orElseThrow().kind() == EditKind.ADD
                && effectiveLocalBoundsIncluding(localPos).blockCount() > maxEffectiveVolume) {
            throw new LimitExceededException(Limit.EFFECTIVE_VOLUME);
        }
        // Overlay first, then history, then revision; an exception from the checks above leaves
        // all three untouched.
        applyOverlay(localPos, desired);
        recordHistory(new HistoryEntry(localPos, before, desired));
        revision++;
        return Change.changed(revision, localPos);
    }

    private int editCount() {
        return removedLocalPositions.size()
            + replacedLocalStates.size()
            + addedLocalStates.size();
    }

    private ProjectionVolume effectiveLocalBoundsIncluding(BlockPos localPos) {
        // Example: with current bounds (0, 0, 0) to (3, 2, 4), a candidate at (5, 1, -1) gives (0,
        // 0, -1) to (5, 2, 4).
        ProjectionVolume current = effectiveLocalBounds();
        return ProjectionVolume.between(
            new BlockPos(
                Math.min(current.min().getX(), localPos.getX()),
                Math.min(current.min().getY(), localPos.getY()),
                Math.min(current.min().getZ(), localPos.getZ())),
            new BlockPos(
                Math.max(current.max().getX(), localPos.getX()),
                Math.max(current.max().getY(), localPos.getY()),
                Math.max(current.max().getZ(), localPos.getZ())));
    }

    private Optional<Edit> editAt(BlockPos localPos) {
        // Rebuilds the Edit from whichever collection holds the cell, so it compares equal to the
        // Edit that the public methods construct for the same intent.
        if (removedLocalPositions.contains(localPos)) {
            return Optional.of(Edit.remove(localPos));
        }
        BlockState replacement = replacedLocalStates.get(localPos);
        if (replacement != null) {
            return Optional.of(Edit.state(localPos, EditKind.REPLACE, replacement));
        }
        BlockState addition = addedLocalStates.get(localPos);
        if (addition != null) {
            return Optional.of(Edit.state(localPos, EditKind.ADD, addition));
        }
        return Optional.empty();
    }

    private void applyOverlay(BlockPos localPos, Optional<Edit> edit) {
        // Clearing all three collections first keeps one edit per cell whatever kind the new edit
        // has; an empty edit leaves the cell at its base intent.
        removedLocalPositions.remove(localPos);
        replacedLocalStates.remove(localPos);
        addedLocalStates.remove(localPos);
        if (edit.isEmpty()) {
            return;
        }
        Edit value = edit.orElseThrow();
        switch (value.kind()) {
            case REMOVE -> removedLocalPositions.add(localPos);
            case REPLACE -> replacedLocalStates.put(localPos, value.state().orElseThrow());
            case ADD -> addedLocalStates.put(localPos, value.state().orElseThrow());
        }
    }

    private void validateNormalizedEdit(Edit edit) {
        // Accepts only edits that mutate could have produced: REMOVE and REPLACE only on base
        // cells, REPLACE never equal to the base state, and ADD only away from base cells and
        // within the volume limit.
        BlockState baseState = baseStateAt(edit.localPos());
        switch (edit.kind()) {
            case REMOVE -> {
                if (baseState == null) {
                    throw new IllegalArgumentException("Projection draft REMOVE does not name a base cell");
                }
            }
            case REPLACE -> {
                BlockState state = edit.state().orElseThrow();
                if (baseState == null || baseState.equals(state)) {
                    throw new IllegalArgumentException("Projection draft REPLACE is not normalized against its base");
                }
            }
            case ADD -> {
                if (baseState != null) {
                    throw new IllegalArgumentException("Projection draft ADD overlaps a base cell");
                }
                if (effectiveLocalBoundsIncluding(edit.localPos()).blockCount() > maxEffectiveVolume) {
                    throw new LimitExceededException(Limit.EFFECTIVE_VOLUME);
                }
            }
        }
    }

    private void validateHistoryAtCursor(List<HistoryEntry> encodedHistory, int cursor) {
        // Starts from the restored overlay, which is the state at the persisted cursor, and tracks
        // only cells that edits or history touch.
        Map<BlockPos, Optional<Edit>> cursorState = new LinkedHashMap<>();
        for (Edit edit : normalizedEdits()) {
            cursorState.put(edit.localPos(), Optional.of(edit));
        }
        // Walks the applied prefix backwards: each entry's after must equal what the cell holds,
        // and then the cell is rolled back to before. Example: edits {REMOVE at p} with history
        // [(p, empty → REMOVE)] passes at cursor 1.
        for (int index = cursor - 1; index >= 0; index--) {
            HistoryEntry entry = encodedHistory.get(index);
            Optional<Edit> current = cursorState.getOrDefault(entry.localPos(), Optional.empty());
            if (!current.equals(entry.after())) {
                throw new IllegalArgumentException("Projection draft applied history does not match its cursor state");
            }
            cursorState.put(entry.localPos(), entry.before());
        }
        Map<BlockPos, Optional<Edit>> redoState = new LinkedHashMap<>();
        // A fresh copy of the cursor state is needed because the backward walk changed the first
        // map.
        for (Edit edit : normalizedEdits()) {
            redoState.put(edit.localPos(), Optional.of(edit));
        }
        // Walks the redo suffix forwards: each entry's before must match the cell, and then the
        // cell moves to after. The same example at cursor 0 fails, because the entry expects an
        // empty cell but p already holds REMOVE.
        for (int index = cursor; index < encodedHistory.size(); index++) {
            HistoryEntry entry = encodedHistory.get(index);
            Optional<Edit> current = redoState.getOrDefault(entry.localPos(), Optional.empty());
            if (!current.equals(entry.before())) {
                throw new IllegalArgumentException("Projection draft redo history does not match its cursor state");
            }
            redoState.put(entry.localPos(), entry.after());
        }
    }

    private void recordHistory(HistoryEntry entry) {
        // A new edit after undos discards the redo branch. Example: cursor 3 of 5 entries drops
        // entries 3 and 4, appends the new entry and leaves the cursor at 4.
        if (historyCursor < history.size()) {
            history.subList(historyCursor, history.size()).clear();
        }
        history.add(entry);
        historyCursor = history.size();
        // Over the cap, the oldest entry is dropped and the cursor shifts down with it. With a cap
        // of 256, the 257th entry leaves 256 entries and cursor 256, and the dropped change can no
        // longer be undone.
        if (history.size() > maxHistoryEntries) {
            history.removeFirst();
            historyCursor--;
        }
    }

    private boolean containsBaseCell(BlockPos localPos) {
        return baseStateAt(localPos) != null;
    }

    private BlockState baseStateAt(BlockPos localPos) {
        // Streams the whole base block list on each call and returns the first entry at the cell,
        // or null; removals are not consulted, so this reports the original state.
        return base.blocks().stream()
            .filter(entry -> localPos(entry).equals(localPos))
            .map(ProjectionBlueprintData.BlockEntry::state)
            .findFirst()
            .orElse(null);
    }

    private static BlockPos localPos(ProjectionBlueprintData.BlockEntry entry) {
        return new BlockPos(entry.dx(), entry.dy(), entry.dz());
    }

    public enum BaseType {
        BLUEPRINT("blueprint"),
        AREA_PLAN("area_plan");

        private final String serializedName;

        BaseType(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Linear search over the constants; an unknown name, or null, gives empty.
         */
        public static Optional<BaseType> bySerializedName(String serializedName) {
            for (BaseType value : values()) {
                if (value.serializedName.equals(serializedName)) {
                    return Optional.of(value);
                }
            }
            return Optional.empty();
        }
    }

    public record BaseIdentity(
        BaseType type,
        String sourceId,
        long sourceRevision,
        String fingerprint) {
        public static final int MAX_SOURCE_ID_LENGTH = 256;
        public static final int MAX_FINGERPRINT_LENGTH = 128;

        public BaseIdentity {
            type = Objects.requireNonNull(type, "type");
            sourceId = Objects.requireNonNull(sourceId, "sourceId");
            fingerprint = Objects.requireNonNull(fingerprint, "fingerprint");
            // Blank or over-length ids and fingerprints and negative revisions are rejected when
            // the identity is built.
            if (sourceId.isBlank() || sourceId.length() > MAX_SOURCE_ID_LENGTH) {
                throw new IllegalArgumentException("Projection draft base source id is invalid");
            }
            if (sourceRevision < 0L) {
                throw new IllegalArgumentException("Projection draft base revision must not be negative");
            }
            if (fingerprint.isBlank() || fingerprint.length() > MAX_FINGERPRINT_LENGTH) {
                throw new IllegalArgumentException("Projection draft base fingerprint is invalid");
            }
        }

        public static BaseIdentity blueprint(
            String sourceId,
            long sourceRevision,
            ProjectionBlueprintData blueprint) {
            // The fingerprint is always the checksum of the given data, which is what the draft
            // constructor requires.
            return new BaseIdentity(
                BaseType.BLUEPRINT,
                sourceId,
                sourceRevision,
                ProjectionBlueprintReference.checksum(Objects.requireNonNull(blueprint, "blueprint")));
        }
    }

    public enum Limit {
        EDIT_COUNT,
        EFFECTIVE_VOLUME,
        STORED_DRAFTS,
        STORE_DISABLED
    }

    /**
     * Subclasses IllegalStateException, so callers catching that type also catch these; limit()
     * tells which bound was hit.
     */
    public static final class LimitExceededException extends IllegalStateException {
        private final Limit limit;

        public LimitExceededException(Limit limit) {
            super("Projection draft limit exceeded: " + Objects.requireNonNull(limit, "limit"));
            this.limit = limit;
        }

        public Limit limit() {
            return limit;
        }
    }

    public enum EditKind {
        REMOVE,
        REPLACE,
        ADD
    }

    public record Edit(
        BlockPos localPos,
        EditKind kind,
        Optional<BlockState> state) {
        /**
         * Ties on position break by kind in declaration order: REMOVE, REPLACE, ADD.
         */
        private static final Comparator<Edit> LOCAL_ORDER = Comparator
            .comparingInt((Edit edit) -> edit.localPos().getX())
            .thenComparingInt(edit -> edit.localPos().getY())
            .thenComparingInt(edit -> edit.localPos().getZ())
            .thenComparing(Edit::kind);

        public Edit {
            localPos = Objects.requireNonNull(localPos, "localPos").immutable();
            kind = Objects.requireNonNull(kind, "kind");
            state = Objects.requireNonNull(state, "state");
            // REMOVE must carry no state and the other kinds must carry one; comparing the two
            // booleans rejects both mismatches.
            if ((kind == EditKind.REMOVE) == state.isPresent()) {
                throw new IllegalArgumentException("Only REMOVE projection draft edits omit BlockState");
            }
            if (state.isPresent() && state.orElseThrow().isAir()) {
                throw new IllegalArgumentException("Projection draft edit state must not be air");
            }
            // Only states for which ProjectionMaterialAdapter.resolve returns a value are allowed.
            if (state.isPresent()
                && ProjectionMaterialAdapter.resolve(state.orElseThrow()).isEmpty()) {
                throw new IllegalArgumentException("Projection draft edit state must be projectable");
            }
        }

        private static Edit remove(BlockPos localPos) {
            return new Edit(localPos, EditKind.REMOVE, Optional.empty());
        }

        private static Edit state(BlockPos localPos, EditKind kind, BlockState state) {
            return new Edit(localPos, kind, Optional.of(state));
        }
    }

    /** Focused before/after command for one desired local intent. */
    public record HistoryEntry(
        BlockPos localPos,
        Optional<Edit> before,
        Optional<Edit> after) {
        /**
         * One entry per changing mutate call: the cell plus its edit before and after, where empty
         * means no edit.
         */
        public HistoryEntry {
            localPos = Objects.requireNonNull(localPos, "localPos").immutable();
            before = Objects.requireNonNull(before, "before");
            after = Objects.requireNonNull(after, "after");
            // A no-op entry is refused; mutate never builds one because it returns early on
            // equality.
            if (before.equals(after)) {
                throw new IllegalArgumentException("Projection draft history transition must change intent");
            }
            if (before.isPresent() && !before.orElseThrow().localPos().equals(localPos)) {
                throw new IllegalArgumentException("Projection draft history before-state uses another local cell");
            }
            if (after.isPresent() && !after.orElseThrow().localPos().equals(localPos)) {
                throw new IllegalArgumentException("Projection draft history after-state uses another local cell");
            }
        }
    }

    public record Change(
        boolean changed,
        long revision,
        List<BlockPos> changedLocalPositions) {
        /**
         * changed must be true exactly when the position list is non-empty, and the list is copied
         * into an unmodifiable list.
         */
        public Change {
            if (revision < 0L) {
                throw new IllegalArgumentException("Projection draft revision must be non-negative");
            }
            changedLocalPositions = List.copyOf(Objects.requireNonNull(
                changedLocalPositions,
                "changedLocalPositions"));
            if (changed == changedLocalPositions.isEmpty()) {
                throw new IllegalArgumentException("Projection draft change must name every changed local cell");
            }
        }

        private static Change unchanged(long revision) {
            return new Change(false, revision, List.of());
        }

        /**
         * Names one cell, the only cell that a single mutate, undo or redo touches.
         */
        private static Change changed(long revision, BlockPos localPos) {
            return new Change(true, revision, List.of(localPos.immutable()));
        }
    }
}
