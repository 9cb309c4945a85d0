/*
 * Keeps a static in-memory map from dimension key to the positions of registered Projection
 * Markers, filled by register and unregister and read by the selection and reachability queries.
 * Public methods take a ServerLevel and pass on its dimension key. Package-level overloads accept
 * either a ResourceKey or a String, and both are stored under plain Object keys. A String and a
 * ResourceKey are therefore separate entries even if they name the same dimension. Positions keep
 * their registration order, and dimensions whose set becomes empty are dropped from the map.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Tracks Projection Markers independently from Projector block entities. */
public final class ProjectionMarkerIndex {
  /**
   * Object keys let ResourceKey and String dimensions share one map; LinkedHashSet drops duplicate
   * registrations and keeps insertion order.
   */
  private static final Map<Object, LinkedHashSet<BlockPos>> MARKERS_BY_DIMENSION = new HashMap<>();

  private ProjectionMarkerIndex() {}

  public static void register(ServerLevel level, BlockPos markerPos) {
    register(level.dimension(), markerPos);
  }

  public static void unregister(ServerLevel level, BlockPos markerPos) {
    unregister(level.dimension(), markerPos);
  }

  public static List<BlockPos> markersFor(
      ServerLevel level, BlockPos projectorPos, int workRadius, int verticalRadius) {
    return markersFor(level.dimension(), projectorPos, workRadius, verticalRadius);
  }

  /**
   * Returns only indexed positions that the selection contains, in registration order, or an empty
   * list for a dimension with no markers. The result can include positions whose marker block is
   * already gone.
   */
  public static List<BlockPos> markersInSelection(ServerLevel level, ProjectionVolume selection) {
    LinkedHashSet<BlockPos> markers = MARKERS_BY_DIMENSION.get(level.dimension());
    if (markers == null || markers.isEmpty()) return List.of();
    return markers.stream().filter(selection::contains).toList();
  }

  static void register(ResourceKey<Level> dimension, BlockPos markerPos) {
    registerDimensionKey(dimension, markerPos);
  }

  static void register(String dimension, BlockPos markerPos) {
    registerDimensionKey(dimension, markerPos);
  }

  static void unregister(ResourceKey<Level> dimension, BlockPos markerPos) {
    unregisterDimensionKey(dimension, markerPos);
  }

  static void unregister(String dimension, BlockPos markerPos) {
    unregisterDimensionKey(dimension, markerPos);
  }

  static List<BlockPos> markersFor(
      ResourceKey<Level> dimension, BlockPos projectorPos, int workRadius, int verticalRadius) {
    return markersForDimensionKey(dimension, projectorPos, workRadius, verticalRadius);
  }

  static List<BlockPos> markersFor(
      String dimension, BlockPos projectorPos, int workRadius, int verticalRadius) {
    return markersForDimensionKey(dimension, projectorPos, workRadius, verticalRadius);
  }

  /**
   * A fixed copy is stored so that a mutable position passed in cannot change the set entry later.
   */
  private static void registerDimensionKey(Object dimension, BlockPos markerPos) {
    MARKERS_BY_DIMENSION
        .computeIfAbsent(dimension, ignored -> new LinkedHashSet<>())
        .add(markerPos.immutable());
  }

  private static void unregisterDimensionKey(Object dimension, BlockPos markerPos) {
    LinkedHashSet<BlockPos> markers = MARKERS_BY_DIMENSION.get(dimension);
    if (markers == null) return;
    markers.remove(markerPos);
    // Removing the empty set keeps lookups of that dimension on the null path.
    if (markers.isEmpty()) MARKERS_BY_DIMENSION.remove(dimension);
  }

  /**
   * Tests each indexed marker against the projector's horizontal and vertical radii, then returns
   * an unmodifiable snapshot that later registrations do not affect.
   */
  private static List<BlockPos> markersForDimensionKey(
      Object dimension, BlockPos projectorPos, int workRadius, int verticalRadius) {
    LinkedHashSet<BlockPos> markers = MARKERS_BY_DIMENSION.get(dimension);
    if (markers == null || markers.isEmpty()) return List.of();
    List<BlockPos> reachable = new ArrayList<>();
    for (BlockPos markerPos : markers) {
      if (ProjectionReachability.contains(projectorPos, markerPos, workRadius, verticalRadius)) {
        reachable.add(markerPos);
      }
    }
    return List.copyOf(reachable);
  }

  /**
   * Empties every dimension at once.
   */
  static void clearForTesting() {
    MARKERS_BY_DIMENSION.clear();
  }
}
