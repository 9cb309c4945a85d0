/*
 * Persists, in the overworld's saved data, which warehouse each wireless terminal id is bound to
 * and for which owner, with one grant per terminal id. bind creates or updates a grant and marks
 * the data dirty, while grant and resolve return it only to the matching owner. Saving writes the
 * current schema version and the grants sorted by terminal id; loading keeps the first grant for
 * each id and drops all of them when the stored schema version is newer than this code's.
 */
package com.weldatra.engineering.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WirelessTerminalBindings extends SavedData {

    public static final int SCHEMA_VERSION = 1;
    /**
     * Caps both the number of distinct terminals that bind accepts and the length of the bindings
     * list the codec will decode.
     */
    public static final int MAX_BINDINGS = 65_536;

    /**
     * Stores UUIDs in string form; a malformed string becomes a DataResult error rather than a
     * thrown exception.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
        try {
            return DataResult.success(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(() -> "Malformed wireless terminal UUID: " + value);
        }
    }, UUID::toString);

    /**
     * schema_version always saves as the current version and defaults to it when absent, so older
     * data without the field loads as version 1.
     */
    public static final Codec<WirelessTerminalBindings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION)
                    .forGetter(ignored -> SCHEMA_VERSION),
            Grant.CODEC.listOf(0, MAX_BINDINGS).optionalFieldOf("bindings", List.of())
                    .forGetter(WirelessTerminalBindings::grantsForSave)
    ).apply(instance, WirelessTerminalBindings::decode));
    public static final SavedDataType<WirelessTerminalBindings> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("etg_engineering", "wireless_storage_terminals"),
                    WirelessTerminalBindings::new, CODEC);

    /**
     * Keyed by terminal id, so each terminal holds at most one grant; save order comes from
     * grantsForSave, not from this map.
     */
    private final Map<UUID, Grant> grants = new LinkedHashMap<>();

    public WirelessTerminalBindings() {
    }

    /**
     * With duplicate terminal ids in stored data, the first grant in the list wins.
     */
    private WirelessTerminalBindings(List<Grant> restored) {
        for (Grant grant : restored) {
            grants.putIfAbsent(grant.terminalId(), grant);
        }
    }

    /**
     * Always read from the overworld's storage, so every dimension shares one instance.
     */
    public static WirelessTerminalBindings get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Binds a terminal to a warehouse for its owner. A terminal already bound to another owner is
     * rejected, as is a new terminal once the binding limit is reached; every accepted bind bumps
     * the grant revision, wrapping back to 1 after {@link Long#MAX_VALUE}.
     */
    public boolean bind(UUID terminalId, UUID ownerId, UUID warehouseId) {
        // Worked revisions: first bind gives 1, a rebind by the same owner gives 2; wrapping
        // instead of overflowing keeps the positive revision the Grant constructor requires.
        if (terminalId == null || ownerId == null || warehouseId == null) {
            return false;
        }
        Grant previous = grants.get(terminalId);
        if (previous != null && !previous.ownerId().equals(ownerId)) {
            return false;
        }
        // The cap only blocks new terminal ids; an existing terminal can still be rebound when the
        // map is full.
        if (previous == null && grants.size() >= MAX_BINDINGS) {
            return false;
        }
        long revision = previous == null ? 1L
                : previous.revision() == Long.MAX_VALUE ? 1L : previous.revision() + 1L;
        Grant replacement = new Grant(terminalId, warehouseId, ownerId, revision);
        grants.put(terminalId, replacement);
        setDirty();
        return true;
    }

    /**
     * Empty when the terminal is unbound or bound to a different owner.
     */
    public Optional<UUID> resolve(UUID terminalId, UUID ownerId) {
        return grant(terminalId, ownerId).map(Grant::warehouseId);
    }

    public Optional<Grant> grant(UUID terminalId, UUID ownerId) {
        return Optional.ofNullable(grants.get(terminalId))
                .filter(grant -> grant.ownerId().equals(ownerId));
    }

    /**
     * Sorting by the string form of the terminal id gives a stable save order.
     */
    private List<Grant> grantsForSave() {
        return grants.values().stream()
                .sorted(Comparator.comparing(grant -> grant.terminalId().toString()))
                .toList();
    }

    /**
     * Data from a newer schema is discarded entirely, leaving no bindings; equal or older versions
     * restore the grants.
     */
    private static WirelessTerminalBindings decode(int schemaVersion, List<Grant> grants) {
        return schemaVersion > SCHEMA_VERSION
                ? new WirelessTerminalBindings()
                : new WirelessTerminalBindings(grants);
    }

    public record Grant(UUID terminalId, UUID warehouseId, UUID ownerId, long revision) {

        private static final Codec<Grant> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                WirelessTerminalBindings.UUID_CODEC.fieldOf("terminal_id").forGetter(Grant::terminalId),
                WirelessTerminalBindings.UUID_CODEC.fieldOf("warehouse_id").forGetter(Grant::warehouseId),
                WirelessTerminalBindings.UUID_CODEC.fieldOf("owner_id").forGetter(Grant::ownerId),
                Codec.LONG.fieldOf("revision").forGetter(Grant::revision)
        ).apply(instance, Grant::new));

        /**
         * Rejects null ids and non-positive revisions, so every stored grant has a revision of at
         * least 1.
         */
        public Grant {
            if (terminalId == null || warehouseId == null || ownerId == null || revision <= 0L) {
                throw new IllegalArgumentException("Wireless terminal grant is malformed");
            }
        }
    }
}
