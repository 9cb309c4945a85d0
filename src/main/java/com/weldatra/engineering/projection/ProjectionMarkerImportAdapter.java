/*
 * Copies live Projection Markers found in a world selection into a draft, rejecting the whole
 * request up front when the selection holds more blocks than allowed. Every position in the
 * selection is scanned in the world. The marker index is consulted only to count positions it
 * still lists where no marker block stands. Each marker found ends in exactly one outcome counter:
 * invalid, protected, cap omission, duplicate, conflict or imported. Settings carries the conflict
 * policy, both limits and the acting player id, and the counters are returned in a Result.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Imports live Projection Markers in a selection into a Projector Draft. */
public final class ProjectionMarkerImportAdapter {
  private ProjectionMarkerImportAdapter() {}

  /**
   * Convenience overload that uses candidateLimit as both the selection block limit and the marker
   * limit, with no actor id. The Settings constructor throws if candidateLimit is zero or
   * negative.
   */
  public static Result importSelection(
      ServerLevel level,
      ProjectionDraft draft,
      BlockPos anchorWorldPos,
      ProjectionTransform transform,
      ProjectionVolume selection,
      ConflictPolicy conflictPolicy,
      int candidateLimit) {
    return importSelection(
        level,
        draft,
        anchorWorldPos,
        transform,
        selection,
        new Settings(conflictPolicy, candidateLimit, candidateLimit, null));
  }

  public static Result importSelection(
      ServerLevel level,
      ProjectionDraft draft,
      BlockPos anchorWorldPos,
      ProjectionTransform transform,
      ProjectionVolume selection,
      Settings settings) {
    Objects.requireNonNull(level, "level");
    Objects.requireNonNull(draft, "draft");
    Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
    Objects.requireNonNull(transform, "transform");
    Objects.requireNonNull(selection, "selection");
    Objects.requireNonNull(settings, "settings");
    // The rejection happens before any scanning, so all counters stay zero; for example, a
    // 10x10x10 selection of 1000 blocks against a limit of 512 is rejected.
    if (selection.blockCount() > settings.selectionBlockLimit()) {
      return Result.selectionTooLarge(selection.blockCount(), settings);
    }

    // The index result is kept only for fast lookups when counting stale entries; import decisions
    // are based on the live block state.
    Set<BlockPos> indexedCandidates =
        new LinkedHashSet<>(ProjectionMarkerIndex.markersInSelection(level, selection));
    int markers = 0;
    int imported = 0;
    int duplicates = 0;
    int conflicts = 0;
    int invalid = 0;
    int unloaded = 0;
    int protectedMarkers = 0;
    int staleIndex = 0;
    int capOmissions = 0;
    int eligibleMarkers = 0;
    for (BlockPos candidate : BlockPos.betweenClosed(selection.min(), selection.max())) {
      // betweenClosed reuses one mutable cursor, so a fixed copy is taken before the position is
      // used in set lookups or passed to the draft.
      BlockPos worldPos = candidate.immutable();
      // Unloaded positions are counted per position, not per marker, so an unloaded chunk adds one
      // for each of its positions inside the selection.
      if (!level.isLoaded(worldPos)) {
        unloaded++;
        continue;
      }
      if (!level.getBlockState(worldPos).is(ModBlocks.PROJECTION_MARKER.get())) {
        if (indexedCandidates.contains(worldPos)) staleIndex++;
        continue;
      }
      markers++;
      // A marker block without a matching block entity yields null projection data and is counted
      // invalid.
      ProjectionMarkerBlockEntity marker =
          level.getBlockEntity(worldPos) instanceof ProjectionMarkerBlockEntity value
              ? value
              : null;
      ProjectionMarkerPlacement.ProjectionData projection =
          marker == null ? null : ProjectionMarkerPlacement.fromMarker(marker);
      if (projection == null
          || !ProjectionTask.marker(worldPos, projection.stack(), projection.state())
              .hasExecutableStructure()) {
        invalid++;
        continue;
      }
      // Protection is checked before the cap, so markers the actor may not capture never use up a
      // marker-limit slot.
      if (!ProjectionProtection.captureResult(level, worldPos, settings.actorId()).allowed()) {
        protectedMarkers++;
        continue;
      }
      // With a marker limit of 2 and three valid, permitted markers, the first two are processed
      // and the third adds one cap omission. The slot is taken before the transform, so a marker
      // that later fails the transform still uses one.
      if (eligibleMarkers >= settings.markerLimit()) {
        capOmissions++;
        continue;
      }
      eligibleMarkers++;
      BlockPos localPos;
      BlockState localState;
      // Overflow or a rejected state in the local-space conversion counts the marker as invalid
      // rather than aborting the import.
      try {
        localPos = draft.localPosition(anchorWorldPos, worldPos, transform);
        localState = transform.inverseState(projection.state());
      } catch (ArithmeticException | IllegalArgumentException exception) {
        invalid++;
        continue;
      }
      BlockState current = draft.effectiveState(localPos).orElse(null);
      // A draft cell that already holds the same state counts as a duplicate; an empty cell gives
      // null, which never equals the marker state.
      if (localState.equals(current)) {
        duplicates++;
        continue;
      }
      // Under SKIP, a different existing state is kept; under REPLACE, control falls through and
      // overwrites it.
      if (current != null && settings.conflictPolicy() == ConflictPolicy.SKIP) {
        conflicts++;
        continue;
      }
      // Cells in the draft's base use replace, other cells use add; a change that reports no
      // effect is counted as a duplicate.
      ProjectionDraft.Change change =
          draft.hasBaseCell(localPos)
              ? draft.replace(localPos, localState)
              : draft.add(localPos, localState);
      if (change.changed()) {
        imported++;
      } else {
        duplicates++;
      }
    }
    return Result.accepted(
        markers,
        imported,
        duplicates,
        conflicts,
        invalid,
        unloaded,
        protectedMarkers,
        staleIndex,
        capOmissions,
        selection.blockCount(),
        settings);
  }

  public enum ConflictPolicy {
    REPLACE,
    SKIP
  }

  public enum RejectionReason {
    SELECTION_LIMIT_EXCEEDED
  }

  /**
   * Both limits must be positive; a null actorId is passed unchanged to the protection check.
   */
  public record Settings(
      ConflictPolicy conflictPolicy,
      int selectionBlockLimit,
      int markerLimit,
      @Nullable UUID actorId) {
    public Settings {
      Objects.requireNonNull(conflictPolicy, "conflictPolicy");
      if (selectionBlockLimit <= 0 || markerLimit <= 0) {
        throw new IllegalArgumentException("Projection Marker import limits must be positive");
      }
    }
  }

  /**
   * The constructor requires that accepted results have no rejection reason, that rejected ones
   * have a reason, that all counters are non-negative and that both limits are positive.
   */
  public record Result(
      boolean accepted,
      @Nullable RejectionReason rejectionReason,
      int markersFound,
      int importedEdits,
      int duplicateMarkers,
      int conflictsSkipped,
      int invalidMarkers,
      int unloadedPositions,
      int protectedMarkers,
      int staleIndexCandidates,
      int capOmissions,
      long selectionBlocks,
      int selectionBlockLimit,
      int markerLimit) {
    public Result {
      if (accepted == (rejectionReason != null)
          || markersFound < 0
          || importedEdits < 0
          || duplicateMarkers < 0
          || conflictsSkipped < 0
          || invalidMarkers < 0
          || unloadedPositions < 0
          || protectedMarkers < 0
          || staleIndexCandidates < 0
          || capOmissions < 0
          || selectionBlocks < 0L
          || selectionBlockLimit <= 0
          || markerLimit <= 0) {
        throw new IllegalArgumentException("Projection Marker import result is invalid");
      }
    }

    private static Result accepted(
        int markers,
        int imported,
        int duplicates,
        int conflicts,
        int invalid,
        int unloaded,
        int protectedMarkers,
        int staleIndex,
        int capOmissions,
        long selectionBlocks,
        Settings settings) {
      return new Result(
          true,
          null,
          markers,
          imported,
          duplicates,
          conflicts,
          invalid,
          unloaded,
          protectedMarkers,
          staleIndex,
          capOmissions,
          selectionBlocks,
          settings.selectionBlockLimit(),
          settings.markerLimit());
    }

    /**
     * Reports the selection size and limits, with every counter zero because nothing was scanned.
     */
    private static Result selectionTooLarge(long selectionBlocks, Settings settings) {
      return new Result(
          false,
          RejectionReason.SELECTION_LIMIT_EXCEEDED,
          0,
          0,
          0,
          0,
          0,
          0,
          0,
          0,
          0,
          selectionBlocks,
          settings.selectionBlockLimit(),
          settings.markerLimit());
    }
  }
}
