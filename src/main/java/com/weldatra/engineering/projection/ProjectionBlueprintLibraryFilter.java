/*
 * Turns raw library-search input into one normalized, immutable filter. The compact constructor
 * trims and lowercases the text, keeps only export-policy ids that resolve to a known policy,
 * turns negative numbers into the ANY_INT sentinel, and swaps a reversed block range. Because
 * every with-method rebuilds through that constructor, the rules hold on each copy.
 * activeEntryQuery turns the set fields into builder calls for active entries. matchesDeletedEntry
 * checks the same fields directly against deleted-entry metadata and skips the block range.
 */
package com.weldatra.engineering.projection;

import java.util.Locale;
import java.util.Objects;

/**
 * Filtering for the projection blueprint library.
 *
 * <p>The filter turns text fields, export policy, and block-volume thresholds into the
 * {@link ProjectionBlueprintQuery} used for active entries, and can also be applied directly to
 * deleted-entry metadata.
 *
 * @param text text-search needle, empty when no text filter is active
 * @param textField text-search field scope
 * @param exportPolicy export-policy identifier, empty when source policy is unrestricted
 * @param minBlocks minimum block volume or {@code -1} when unrestricted
 * @param maxBlocks maximum block volume or {@code -1} when unrestricted
 * @param revision catalog revision or {@code -1} when any revision is acceptable
 */
public record ProjectionBlueprintLibraryFilter(
    String text,
    TextField textField,
    String exportPolicy,
    int minBlocks,
    int maxBlocks,
    int revision) {
  /**
   * Sentinel for "no restriction"; normalization maps every negative input to it, so no other
   * negative value is ever stored.
   */
  public static final int ANY_INT = -1;
  public static final int MAX_TEXT_LENGTH = 128;
  public static final int MAX_POLICY_LENGTH = 32;
  /**
   * isBlank() returns true for this instance.
   */
  public static final ProjectionBlueprintLibraryFilter EMPTY =
      new ProjectionBlueprintLibraryFilter("", TextField.ANY, "", ANY_INT, ANY_INT, ANY_INT);

  public ProjectionBlueprintLibraryFilter(
      String text,
      String exportPolicy,
      int minBlocks,
      int maxBlocks,
      int revision) {
    // Delegates to the canonical constructor, so this form gets the same normalization with
    // TextField.ANY.
    this(text, TextField.ANY, exportPolicy, minBlocks, maxBlocks, revision);
  }

  public ProjectionBlueprintLibraryFilter {
    text = normalizeText(text, MAX_TEXT_LENGTH);
    textField = textField == null ? TextField.ANY : textField;
    exportPolicy = normalizeExportPolicy(exportPolicy);
    minBlocks = normalizeOptionalInt(minBlocks);
    maxBlocks = normalizeOptionalInt(maxBlocks);
    // Reversed bounds are swapped rather than rejected: min 500 and max 100 become the range
    // 100..500.
    if (minBlocks != ANY_INT && maxBlocks != ANY_INT && minBlocks > maxBlocks) {
      int swap = minBlocks;
      minBlocks = maxBlocks;
      maxBlocks = swap;
    }
    // Revisions start at 1, so 0 or any negative value means any revision.
    revision = revision < 1 ? ANY_INT : revision;
  }

  public static ProjectionBlueprintLibraryFilter text(String text) {
    return new ProjectionBlueprintLibraryFilter(text, TextField.ANY, "", ANY_INT, ANY_INT, ANY_INT);
  }

  public ProjectionBlueprintLibraryFilter withText(String text) {
    return new ProjectionBlueprintLibraryFilter(text, textField, exportPolicy, minBlocks, maxBlocks, revision);
  }

  public ProjectionBlueprintLibraryFilter withTextField(TextField textField) {
    return new ProjectionBlueprintLibraryFilter(text, textField, exportPolicy, minBlocks, maxBlocks, revision);
  }

  /**
   * Keeps only the text needle and resets the field scope to ANY; policy, block range and revision
   * are all cleared.
   */
  public ProjectionBlueprintLibraryFilter withoutEntryOnlyFilters() {
    return new ProjectionBlueprintLibraryFilter(text, TextField.ANY, "", ANY_INT, ANY_INT, ANY_INT);
  }

  public ProjectionBlueprintLibraryFilter withoutBlockRange() {
    // Skips building a new instance when there is no range to clear.
    if (minBlocks == ANY_INT && maxBlocks == ANY_INT) {
      return this;
    }
    return new ProjectionBlueprintLibraryFilter(text, textField, exportPolicy, ANY_INT, ANY_INT, revision);
  }

  public ProjectionBlueprintQuery activeEntryQuery() {
    // Only fields that are set reach the builder, so unrestricted fields add no constraint to the
    // query.
    ProjectionBlueprintQuery.Builder builder = ProjectionBlueprintQuery.builder();
    applyTextFilter(builder);
    if (!exportPolicy.isBlank()) {
      builder.exportPolicy(exportPolicy);
    }
    if (minBlocks != ANY_INT) {
      builder.minBlocks(minBlocks);
    }
    if (maxBlocks != ANY_INT) {
      builder.maxBlocks(maxBlocks);
    }
    if (revision != ANY_INT) {
      builder.revision(revision);
    }
    return builder.build();
  }

  /**
   * Applies the filter to deleted-entry metadata.
   *
   * <p>Text is matched against the selected metadata field; export policy and revision are
   * checked against the entry's metadata, while the block range is ignored.
   */
  public boolean matchesDeletedEntry(ProjectionBlueprintLibrary.DeletedEntry entry) {
    Objects.requireNonNull(entry, "entry");
    return matchesText(entry)
        && contains(entry.exportPolicy().id(), exportPolicy)
        && (revision == ANY_INT || entry.revision() == revision);
  }

  public boolean isBlank() {
    return text.isBlank()
        && textField == TextField.ANY
        && exportPolicy.isBlank()
        && minBlocks == ANY_INT
        && maxBlocks == ANY_INT
        && revision == ANY_INT;
  }

  private void applyTextFilter(ProjectionBlueprintQuery.Builder builder) {
    switch (textField) {
      // ANY passes the text even when it is blank; only the REVISION scope checks for blank text
      // first.
      case ANY -> builder.text(text);
      case ID -> builder.id(text);
      case NAME -> builder.name(text);
      case OWNER -> builder.owner(text);
      case CHECKSUM -> builder.checksum(text);
      case REVISION -> {
        if (!text.isBlank()) {
          // Text that is not a positive integer becomes Integer.MAX_VALUE, for example "abc" or
          // "0".
          builder.revision(parseRevisionText(text));
        }
      }
    }
  }

  private boolean matchesText(ProjectionBlueprintLibrary.DeletedEntry entry) {
    // Blank text matches every deleted entry, whatever the field scope.
    if (text.isBlank()) {
      return true;
    }
    return switch (textField) {
      case ANY -> contains(entry.id(), text)
          || contains(entry.name(), text)
          || contains(entry.author(), text)
          || contains(entry.checksum(), text)
          || contains(entry.exportPolicy().id(), text)
          || Integer.toString(entry.revision()).equals(text);
      case ID -> contains(entry.id(), text);
      case NAME -> contains(entry.name(), text);
      case OWNER -> contains(entry.author(), text);
      case CHECKSUM -> contains(entry.checksum(), text);
      case REVISION -> revisionTextMatches(entry.revision(), text);
    };
  }

  /**
   * The query is already lowercased by normalizeText, so only the value needs lowercasing. A blank
   * query matches even a null value, which is how an empty export policy passes every entry.
   */
  private static boolean contains(String value, String query) {
    return query.isBlank() || value != null && value.toLowerCase(Locale.ROOT).contains(query);
  }

  private static int normalizeOptionalInt(int value) {
    return value < 0 ? ANY_INT : value;
  }

  private static String normalizeExportPolicy(String value) {
    String normalized = normalizeText(value, MAX_POLICY_LENGTH);
    // A blank or unknown policy id becomes "", which activeEntryQuery and matchesDeletedEntry both
    // treat as unrestricted.
    if (normalized.isBlank()) {
      return "";
    }
    return ProjectionBlueprintLibrary.ExportPolicy.byId(normalized)
        .map(ProjectionBlueprintLibrary.ExportPolicy::id)
        .orElse("");
  }

  private static String normalizeText(String value, int maxLength) {
    String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    // Input over the limit is cut after trimming, so 200 characters of text keep only the first
    // 128.
    return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
  }

  private static int parseRevisionText(String value) {
    try {
      int parsed = Integer.parseInt(value);
      return parsed < 1 ? Integer.MAX_VALUE : parsed;
    } catch (NumberFormatException exception) {
      return Integer.MAX_VALUE;
    }
  }

  private static boolean revisionTextMatches(int revision, String value) {
    try {
      // Text that is not a number never matches, so "v2" rejects every entry.
      return revision == Integer.parseInt(value);
    } catch (NumberFormatException exception) {
      return false;
    }
  }

  /**
   * Metadata field selected by the text filter.
   */
  public enum TextField {
    /**
     * ANY searches id, name, author, checksum and policy id by substring, and matches the revision
     * only exactly.
     */
    ANY,
    ID,
    NAME,
    OWNER,
    CHECKSUM,
    REVISION
  }
}
