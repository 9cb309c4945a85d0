/*
 * Holds one immutable page of the network directory, in the form in which it is written to and
 * read from a network buffer. The compact constructors trim text, copy the rows and reject
 * out-of-range fields, so views built by the directory module and views decoded from a buffer pass
 * the same checks. The codec writes the search, page index, total pages, total rows and row count,
 * then each row, and decode must read them back in exactly that order.
 */
package com.weldatra.engineering.logistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** One bounded page of the logistics network directory. */
public record LogisticsNetworkDirectoryView(String search, int pageIndex, int totalPages, int totalRows, List<NetworkRow> rows) {
    /**
     * Used by the directory module to slice pages, and by the codec and the constructor to cap how
     * many rows a view holds.
     */
    public static final int PAGE_SIZE = 8;
    /**
     * Also caps row display names, both in NetworkRow's constructor and as the string limit in the
     * row codec.
     */
    public static final int MAX_SEARCH_LENGTH = 64;

    public static final StreamCodec<RegistryFriendlyByteBuf, LogisticsNetworkDirectoryView> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public LogisticsNetworkDirectoryView decode(RegistryFriendlyByteBuf buffer) {
                    // readUtf rejects strings longer than the given limit, so an oversized search
                    // fails here before a view is built.
                    String search = buffer.readUtf(MAX_SEARCH_LENGTH);
                    int pageIndex = buffer.readVarInt();
                    int totalPages = buffer.readVarInt();
                    int totalRows = buffer.readVarInt();
                    int size = buffer.readVarInt();
                    // The count is checked before it sizes the ArrayList, so a negative or
                    // oversized count is rejected without allocating.
                    if (size < 0 || size > PAGE_SIZE) {
                        throw new IllegalArgumentException("Invalid network directory page size");
                    }
                    ArrayList<NetworkRow> rows = new ArrayList<>(size);
                    for (int index = 0; index < size; index++) {
                        rows.add(NetworkRow.STREAM_CODEC.decode(buffer));
                    }
                    // The constructor checks the decoded page fields again, so a page index
                    // outside the total pages still fails.
                    return new LogisticsNetworkDirectoryView(search, pageIndex, totalPages, totalRows, rows);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, LogisticsNetworkDirectoryView view) {
                    // The constructor already keeps the search within this limit, so writeUtf does
                    // not reject it here.
                    buffer.writeUtf(view.search(), MAX_SEARCH_LENGTH);
                    buffer.writeVarInt(view.pageIndex());
                    buffer.writeVarInt(view.totalPages());
                    buffer.writeVarInt(view.totalRows());
                    buffer.writeVarInt(view.rows().size());
                    view.rows().forEach(row -> NetworkRow.STREAM_CODEC.encode(buffer, row));
                }
            };
    /**
     * Page 0 of 1 with no rows, the smallest view the constructor accepts.
     */
    public static final LogisticsNetworkDirectoryView EMPTY =
            new LogisticsNetworkDirectoryView("", 0, 1, 0, List.of());

    public LogisticsNetworkDirectoryView {
        search = Objects.requireNonNull(search, "search").trim();
        // List.copyOf makes the row list unmodifiable and throws on null elements.
        rows = List.copyOf(rows);
        // pageIndex must lie in the range from 0 to totalPages - 1; totalRows is checked only for
        // sign, not against the row count or page count.
        if (search.length() > MAX_SEARCH_LENGTH
                || pageIndex < 0
                || totalPages < 1
                || pageIndex >= totalPages
                || totalRows < 0
                || rows.size() > PAGE_SIZE) {
            throw new IllegalArgumentException("Malformed network directory view");
        }
    }

    /**
     * One directory entry, which carries a selection token rather than the network id itself.
     */
    public record NetworkRow(NetworkSelectionToken token, String displayName, int memberCount, boolean selected) {
        /**
         * Private, so rows are written and read only through the view codec.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, NetworkRow> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public NetworkRow decode(RegistryFriendlyByteBuf buffer) {
                        // Java evaluates the arguments left to right, so the reads follow the same
                        // order as encode.
                        return new NetworkRow(
                                NetworkSelectionToken.STREAM_CODEC.decode(buffer),
                                buffer.readUtf(MAX_SEARCH_LENGTH),
                                buffer.readVarInt(),
                                buffer.readBoolean());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, NetworkRow row) {
                        NetworkSelectionToken.STREAM_CODEC.encode(buffer, row.token());
                        buffer.writeUtf(row.displayName(), MAX_SEARCH_LENGTH);
                        buffer.writeVarInt(row.memberCount());
                        buffer.writeBoolean(row.selected());
                    }
                };

        /**
         * Display names are trimmed, must be non-empty and at most MAX_SEARCH_LENGTH long, and
         * member counts must not be negative.
         */
        public NetworkRow {
            Objects.requireNonNull(token, "token");
            displayName = Objects.requireNonNull(displayName, "displayName").trim();
            if (displayName.isEmpty()
                    || displayName.length() > MAX_SEARCH_LENGTH
                    || memberCount < 0) {
                throw new IllegalArgumentException("Malformed network directory row");
            }
        }
    }
}
