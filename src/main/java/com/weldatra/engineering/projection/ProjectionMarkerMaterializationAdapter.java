/*
 * Places Projection Markers in the world for the cells of a draft that have an effective state
 * inside a local-space selection. Two limits are checked before anything is placed: first the
 * selection block count, then the number of effective cells. Either failure returns a rejected
 * Result with all outcome counts at zero. Each selected cell is transformed to world space and
 * checked for bounds, loading, free space, a resolvable material, a buildable structure and
 * permission before a marker is placed. Every cell ends in exactly one outcome counter, and the
 * Result constructor checks that these counters add up to the selected total.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Places Projection Markers for the effective Draft cells in a selection. */
public final class ProjectionMarkerMaterializationAdapter {
  private ProjectionMarkerMaterializationAdapter() {}

  public static Result materializeSelection(
      ServerLevel level,
      ProjectionDraft draft,
      BlockPos anchorWorldPos,
      ProjectionTransform transform,
      ProjectionVolume localSelection,
      Settings settings) {
    Objects.requireNonNull(level, "level");
    Objects.requireNonNull(draft, "draft");
    Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
    Objects.requireNonNull(transform, "transform");
    Objects.requireNonNull(localSelection, "localSelection");
    Objects.requireNonNull(settings, "settings");
    long selectionBlocks = localSelection.blockCount();
    if (selectionBlocks > settings.selectionBlockLimit()) {
      return Result.rejected(RejectionReason.SELECTION_TOO_LARGE, 0, selectionBlocks, settings);
    }

    // Collecting cells first lets the marker limit be checked before any placement; 50 effective
    // cells against a limit of 40 rejects the request with selectedEffectiveCells 50.
    List<EffectiveCell> selectedCells = selectedEffectiveCells(draft, localSelection);
    if (selectedCells.size() > settings.markerLimit()) {
      return Result.rejected(
          RejectionReason.MARKER_LIMIT_EXCEEDED,
          selectedCells.size(),
          selectionBlocks,
          settings);
    }

    int materialized = 0;
    int occupied = 0;
    int protectedPositions = 0;
    int unloaded = 0;
    int invalid = 0;
    for (EffectiveCell cell : selectedCells) {
      final BlockPos worldPos;
      final BlockState worldState;
      // A transform that overflows or rejects the state counts the cell as invalid.
      try {
        worldPos = draft.worldPosition(anchorWorldPos, cell.localPos(), transform);
        worldState = transform.applyState(cell.state());
      } catch (ArithmeticException | IllegalArgumentException exception) {
        invalid++;
        continue;
      }
      // Positions outside build height or the world border count as invalid, not as unloaded.
      if (!level.isInWorldBounds(worldPos)
          || !level.getWorldBorder().isWithinBounds(worldPos)) {
        invalid++;
        continue;
      }
      if (!level.isLoaded(worldPos)) {
        unloaded++;
        continue;
      }
      // Any non-air block, or any block entity, marks the position as occupied, so existing blocks
      // are never overwritten.
      if (!level.getBlockState(worldPos).isAir() || level.getBlockEntity(worldPos) != null) {
        occupied++;
        continue;
      }
      ProjectionMaterialAdapter.Resolution material =
          ProjectionMaterialAdapter.resolve(worldState).orElse(null);
      if (material == null) {
        invalid++;
        continue;
      }
      ItemStack projectedStack = material.requiredStack();
      // The marker stores the state adjusted for its world position, and the task below is built
      // from that same state.
      BlockState supportedState =
          ProjectionMarkerPlacement.resolveSupportedState(
              level, worldPos, projectedStack, worldState.getBlock(), worldState);
      ProjectionTask markerTask =
          ProjectionTask.marker(worldPos, projectedStack, supportedState);
      if (!markerTask.hasExecutableStructure()) {
        invalid++;
        continue;
      }
      // Permission is checked with the fully built marker task and this actor, with no further
      // context argument.
      if (!ProjectionProtection.modifyResult(level, worldPos, markerTask, settings.actorId(), null)
          .allowed()) {
        protectedPositions++;
        continue;
      }
      var projection =
          new ProjectionMarkerPlacement.ProjectionData(projectedStack, supportedState);
      // A placement that reports failure is counted as invalid, which keeps the per-cell totals
      // complete.
      if (ProjectionMarkerPlacement.placeMarker(level, worldPos, projection, null)) {
        materialized++;
      } else {
        invalid++;
      }
    }
    return Result.accepted(
        selectedCells.size(),
        materialized,
        occupied,
        protectedPositions,
        unloaded,
        invalid,
        selectionBlocks,
        settings);
  }

  // Collects the draft's effective cells inside the selection in block iteration order.
  private static List<EffectiveCell> selectedEffectiveCells(
      ProjectionDraft draft, ProjectionVolume localSelection) {
    List<EffectiveCell> cells = new ArrayList<>();
    for (BlockPos candidate : BlockPos.betweenClosed(localSelection.min(), localSelection.max())) {
      BlockPos localPos = candidate.immutable();
      // Positions with no effective state add nothing; the copy returned is unmodifiable.
      draft.effectiveState(localPos)
          .ifPresent(state -> cells.add(new EffectiveCell(localPos, state)));
    }
    return List.copyOf(cells);
  }

  /**
   * NONE is the reason used only by accepted results.
   */
  public enum RejectionReason {
    NONE,
    SELECTION_TOO_LARGE,
    MARKER_LIMIT_EXCEEDED
  }

  public record Settings(
      int selectionBlockLimit, int markerLimit, @Nullable UUID actorId) {
    public Settings {
      if (selectionBlockLimit <= 0 || markerLimit <= 0) {
        throw new IllegalArgumentException(
            "Projection Marker materialization limits must be positive");
      }
    }
  }

  public record Result(
      boolean accepted,
      RejectionReason rejectionReason,
      int selectedEffectiveCells,
      int materializedMarkers,
      int occupiedPositions,
      int protectedPositions,
      int unloadedPositions,
      int invalidCells,
      long selectionBlocks,
      int selectionBlockLimit,
      int markerLimit) {
    public Result {
      Objects.requireNonNull(rejectionReason, "rejectionReason");
      // The sum is taken as a long so that five large int counters cannot overflow before the
      // comparison.
      long classifiedCells =
          (long) materializedMarkers
              + occupiedPositions
              + protectedPositions
              + unloadedPositions
              + invalidCells;
      // An accepted result must account for every selected cell; a rejected one must have
      // classified none, because nothing was attempted.
      if (accepted == (rejectionReason != RejectionReason.NONE)
          || selectedEffectiveCells < 0
          || materializedMarkers < 0
          || occupiedPositions < 0
          || protectedPositions < 0
          || unloadedPositions < 0
          || invalidCells < 0
          || selectionBlocks < 0L
          || selectionBlockLimit <= 0
          || markerLimit <= 0
          || (accepted && classifiedCells != selectedEffectiveCells)
          || (!accepted && classifiedCells != 0L)) {
        throw new IllegalArgumentException("Projection Marker materialization result is invalid");
      }
    }

    private static Result accepted(
        int selectedEffectiveCells,
        int materializedMarkers,
        int occupiedPositions,
        int protectedPositions,
        int unloadedPositions,
        int invalidCells,
        long selectionBlocks,
        Settings settings) {
      return new Result(
          true,
          RejectionReason.NONE,
          selectedEffectiveCells,
          materializedMarkers,
          occupiedPositions,
          protectedPositions,
          unloadedPositions,
          invalidCells,
          selectionBlocks,
          settings.selectionBlockLimit(),
          settings.markerLimit());
    }

    /**
     * selectedEffectiveCells is 0 for a size rejection and the real cell count for a marker-limit
     * rejection; all outcome counters are zero.
     */
    private static Result rejected(
        RejectionReason rejectionReason,
        int selectedEffectiveCells,
        long selectionBlocks,
        Settings settings) {
      return new Result(
          false,
          rejectionReason,
          selectedEffectiveCells,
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

  /**
   * Holds one draft cell with a fixed copy of its position, so the later world conversion never
   * sees a reused cursor.
   */
  private record EffectiveCell(BlockPos localPos, BlockState state) {
    private EffectiveCell {
      localPos = Objects.requireNonNull(localPos, "localPos").immutable();
      Objects.requireNonNull(state, "state");
    }
  }
}
