/*
 * Turns the saved network summaries into one filtered, sorted page of directory rows, and maps
 * selection tokens back to network ids. snapshot trims and caps the search text, keeps names that
 * contain it case-insensitively, orders them by name and then id, clamps the requested page, and
 * issues a token for each visible row from the shared registry. resolve passes a token, together
 * with the ids currently in the saved data, to that same registry.
 */
package com.weldatra.engineering.logistics;

import com.weldatra.engineering.logistics.LogisticsNetworkSavedData.NetworkSummary;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Builds directory pages and selection tokens from the saved logistics networks. */
public final class LogisticsNetworkDirectoryModule {
    /**
     * Shared by snapshot, which issues a token per visible row, and resolve, which is later handed
     * such a token.
     */
    private final NetworkSelectionRegistry selections = new NetworkSelectionRegistry();

    public Optional<UUID> resolve(LogisticsNetworkSavedData data, NetworkSelectionToken token) {
        List<UUID> active = data.summaries().stream().map(LogisticsNetworkSavedData.NetworkSummary::networkId).toList();
        return selections.resolve(token, active);
    }

    public LogisticsNetworkDirectoryView snapshot(
            LogisticsNetworkSavedData data,
            Optional<UUID> selectedNetworkId,
            String requestedSearch,
            int requestedPage) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(selectedNetworkId, "selectedNetworkId");
        // A null search counts as empty, and trimming happens before the length cap, so the cap
        // applies to the trimmed text.
        String search = requestedSearch == null ? "" : requestedSearch.trim();
        if (search.length() > LogisticsNetworkDirectoryView.MAX_SEARCH_LENGTH) {
            search = search.substring(0, LogisticsNetworkDirectoryView.MAX_SEARCH_LENGTH);
        }
        // Both needle and names are lowercased with Locale.ROOT, and an empty needle matches every
        // name because contains("") is true.
        String needle = search.toLowerCase(Locale.ROOT);

        // Equal names are ordered by id string, so the page contents are stable between calls.
        List<NetworkSummary> matching = data.summaries().stream()
                .filter(summary -> summary.name().toLowerCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparing(NetworkSummary::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(summary -> summary.networkId().toString()))
                .toList();
        int totalRows = matching.size();
        // Ceiling division: 17 rows give (17 + 7) / 8 = 3 pages, and 0 rows give 0, which is
        // raised to 1 so an empty result still has a page 0.
        int totalPages = Math.max(1, (totalRows + LogisticsNetworkDirectoryView.PAGE_SIZE - 1) / LogisticsNetworkDirectoryView.PAGE_SIZE);
        // A requested page of 5 with 3 pages becomes 2, and a negative page becomes 0.
        int pageIndex = Math.clamp(requestedPage, 0, totalPages - 1);
        int from = Math.min(totalRows, pageIndex * LogisticsNetworkDirectoryView.PAGE_SIZE);
        int to = Math.min(totalRows, from + LogisticsNetworkDirectoryView.PAGE_SIZE);
        List<LogisticsNetworkDirectoryView.NetworkRow> rows = matching.subList(from, to).stream()
                .map(summary -> new LogisticsNetworkDirectoryView.NetworkRow(
                        selections.issue(summary.networkId()),
                        summary.name(),
                        summary.memberCount(),
                        selectedNetworkId.filter(summary.networkId()::equals).isPresent()))
                .toList();
        return new LogisticsNetworkDirectoryView(search, pageIndex, totalPages, totalRows, rows);
    }
}
