/*
 * Carries an administration snapshot of one logistics network and encodes it for sending over a
 * connection. The constructor trims the name and rejects a negative revision or member count, a
 * name over 64 characters and more than 256 groups. The codec writes the revision, name, member
 * count and group count, then each group row, and decoding reads them back in the same order.
 */
package com.weldatra.engineering.logistics;

import com.weldatra.engineering.storage.StorageNetworkConfigurationPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Snapshot of a logistics network's revision, name, member count and groups for administration. */
public record LogisticsNetworkAdminView(long revision, String networkName, int memberCount,
        List<GroupRow> groups) {
    public LogisticsNetworkAdminView {
        // Trimming comes before the length check, so "  abc  " is stored as "abc".
        networkName = Objects.requireNonNull(networkName, "networkName").trim();
        groups = List.copyOf(groups);
        if (revision < 0 || memberCount < 0 || networkName.length() > 64
                || groups.size() > 256) {
            throw new IllegalArgumentException("Malformed logistics network administration view");
        }
    }

    public record GroupRow(String name, int memberCount, int priority) {
        public GroupRow {
            // The name and priority go through the storage configuration policy, so decoded rows
            // are normalized the same way as rows built locally.
            name = StorageNetworkConfigurationPolicy.normalizeGroup(name);
            priority = StorageNetworkConfigurationPolicy.normalizePriority(priority);
            if (memberCount < 0) throw new IllegalArgumentException("Group member count cannot be negative");
        }

        private static final StreamCodec<RegistryFriendlyByteBuf, GroupRow> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public GroupRow decode(RegistryFriendlyByteBuf buffer) {
                // readUtf(64) bounds the name to the same 64-character limit that encode passes to
                // writeUtf.
                return new GroupRow(buffer.readUtf(64),
                        buffer.readVarInt(), buffer.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, GroupRow row) {
                buffer.writeUtf(row.name(), 64);
                buffer.writeVarInt(row.memberCount());
                buffer.writeVarInt(row.priority());
            }
        };
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, LogisticsNetworkAdminView> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public LogisticsNetworkAdminView decode(RegistryFriendlyByteBuf buffer) {
            // The read order must match the write order in encode below, or every later field is
            // misread.
            long revision = buffer.readVarLong();
            String name = buffer.readUtf(64);
            int members = buffer.readVarInt();
            int size = buffer.readVarInt();
            // The count is checked before the list is allocated, so a negative or oversized value
            // from the buffer cannot size the ArrayList.
            if (size < 0 || size > 256) {
                throw new IllegalArgumentException("Invalid logistics group count");
            }
            List<GroupRow> rows = new ArrayList<>(size);
            for (int i = 0; i < size; i++) rows.add(GroupRow.STREAM_CODEC.decode(buffer));
            return new LogisticsNetworkAdminView(revision, name, members, rows);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, LogisticsNetworkAdminView view) {
            buffer.writeVarLong(view.revision());
            buffer.writeUtf(view.networkName(), 64);
            buffer.writeVarInt(view.memberCount());
            buffer.writeVarInt(view.groups().size());
            view.groups().forEach(row -> GroupRow.STREAM_CODEC.encode(buffer, row));
        }
    };

    /**
     * An empty name and zero counts pass every constructor check.
     */
    public static final LogisticsNetworkAdminView EMPTY = new LogisticsNetworkAdminView(0, "", 0, List.of());
}
