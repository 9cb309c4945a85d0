/*
 * Filters a snapshot of stored keys and amounts by a search query, sorts the matching rows and
 * cuts out one page of at most 54 rows. build trims and lower-cases the query and cuts it to 96
 * characters. It also uses name order when the sort is null and clamps the requested page into
 * range. The canonical constructor repeats the query normalization and rejects inconsistent page
 * metadata, so pages built elsewhere meet the same bounds. Each Row keeps a one-count copy of its
 * stack, and key() is derived from that copy.
 */
package com.weldatra.engineering.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

/** One filtered and sorted page of terminal rows built from a storage snapshot. */
public record LogisticsStorageTerminalPage(
    String query, Sort sort, int page, int pageCount, int totalRows, List<Row> rows) {
  public static final int PAGE_SIZE = 54;
  public static final int MAX_QUERY_LENGTH = 96;

  public LogisticsStorageTerminalPage {
    query = normalizeQuery(query);
    Objects.requireNonNull(sort, "sort");
    // page must lie in [0, pageCount), and pageCount is at least 1 even when there are no rows.
    if (page < 0 || pageCount < 1 || page >= pageCount || totalRows < 0) {
      throw new IllegalArgumentException("Invalid warehouse terminal page metadata");
    }
    // Copies into an unmodifiable list; build passes a subList view, which this detaches from the
    // working list.
    rows = List.copyOf(rows);
    if (rows.size() > PAGE_SIZE || rows.size() > totalRows) {
      throw new IllegalArgumentException("Warehouse terminal page exceeds its bounded size");
    }
  }

  public static LogisticsStorageTerminalPage build(
      Map<StorageKey, StorageAmounts> snapshot, String query, Sort sort, int requestedPage) {
    Objects.requireNonNull(snapshot, "snapshot");
    String normalizedQuery = normalizeQuery(query);
    final Sort normalizedSort =
        java.util.Objects.requireNonNullElse(sort, Sort.NAME_ASCENDING);
    List<Row> matching = new ArrayList<>();
    snapshot.forEach(
        (key, amounts) -> {
          // Null entries and entries whose amounts are empty are skipped instead of rejected.
          if (key == null || amounts == null || amounts.isEmpty()) {
            return;
          }
          // A one-item stack supplies the registry id, display name and tags used for matching and
          // display.
          ItemStack stack = key.toStack(1);
          if (matches(stack, normalizedQuery)) {
            matching.add(new Row(stack, amounts));
          }
        });
    matching.sort(normalizedSort.comparator());

    int totalRows = matching.size();
    // Ceiling division with a floor of one page: 0 rows gives 1 page, 54 rows give 1 page and 55
    // rows give 2.
    int pageCount = Math.max(1, (totalRows + PAGE_SIZE - 1) / PAGE_SIZE);
    // Out-of-range requests are clamped; page 7 with 2 pages becomes page 1, and -3 becomes page
    // 0.
    int page = Math.clamp(requestedPage, 0, pageCount - 1);
    // With 60 rows on page 1, from is 54 and to is 60, giving 6 rows.
    int from = Math.min(totalRows, page * PAGE_SIZE);
    int to = Math.min(totalRows, from + PAGE_SIZE);
    return new LogisticsStorageTerminalPage(
        normalizedQuery,
        normalizedSort,
        page,
        pageCount,
        totalRows,
        matching.subList(from, to));
  }

  private static boolean matches(ItemStack stack, String query) {
    if (query.isBlank()) {
      return true;
    }
    Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
    String id = itemId.toString().toLowerCase(Locale.ROOT);
    String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
    // Tokens are separated by whitespace and every token must match. '@' matches a substring of
    // the id's namespace, '#' requires membership in the named item tag, and other tokens match a
    // substring of the id or the lower-cased display name.
    for (String token : query.split("\\s+")) {
      if (token.isBlank()) {
        continue;
      }
      char prefix = token.charAt(0);
      if (prefix == '@') {
        // The namespace is the part of the id before the ':'.
        if (!id.substring(0, id.indexOf(':')).contains(token.substring(1))) {
          return false;
        }
      } else if (prefix == '#') {
        // A tag id that does not parse makes the whole query fail instead of being ignored.
        Identifier tagId = Identifier.tryParse(token.substring(1));
        if (tagId == null
            || !stack.is(TagKey.create(Registries.ITEM, tagId))) {
          return false;
        }
      } else if (!id.contains(token) && !name.contains(token)) {
        return false;
      }
    }
    return true;
  }

  private static String normalizeQuery(String query) {
    String normalized =
        java.util.Objects.requireNonNullElse(query, "").strip().toLowerCase(Locale.ROOT);
    // Cut after stripping, so leading spaces do not use up the 96-character limit.
    return normalized.substring(0, Math.min(normalized.length(), MAX_QUERY_LENGTH));
  }

  public enum Sort {
    NAME_ASCENDING,
    QUANTITY_DESCENDING,
    ITEM_ID_ASCENDING;

    private Comparator<Row> comparator() {
      // Each order falls back to the key's string form, so rows with equal primary values still
      // sort in a repeatable order.
      Comparator<Row> stable = Comparator.comparing((Row row) -> row.key().toString());
      return switch (this) {
        case NAME_ASCENDING -> Comparator.comparing((Row row) -> row.stack().getHoverName().getString(),
                String.CASE_INSENSITIVE_ORDER)
            .thenComparing(stable);
        // Highest available amount first; reserved and in-transit amounts do not affect this
        // order.
        case QUANTITY_DESCENDING -> Comparator.comparingLong((Row row) -> row.amounts().available())
            .reversed()
            .thenComparing(stable);
        case ITEM_ID_ASCENDING -> Comparator.comparing(
                (Row row) -> BuiltInRegistries.ITEM.getKey(row.stack().getItem()).toString())
            .thenComparing(stable);
      };
    }

    public Sort next() {
      Sort[] values = values();
      // Cycles through the sorts in declaration order and wraps from the last back to
      // NAME_ASCENDING.
      return values[(ordinal() + 1) % values.length];
    }
  }

  public record Row(ItemStack stack, StorageAmounts amounts) {
    public Row {
      // The count is forced to 1 because the quantity lives in amounts. The empty check below
      // still rejects an empty stack.
      stack = Objects.requireNonNull(stack, "stack").copyWithCount(1);
      Objects.requireNonNull(amounts, "amounts");
      if (stack.isEmpty() || amounts.isEmpty()) {
        throw new IllegalArgumentException("Terminal rows require a non-empty key and amount");
      }
    }

    public StorageKey key() {
      return StorageKey.of(stack);
    }
  }
}
