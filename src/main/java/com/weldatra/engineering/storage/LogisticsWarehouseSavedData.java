/*
 * Persists warehouse stock in the overworld's data storage. The stock is a map from warehouse UUID
 * to a record of sorted rows, each row holding the available, reserved and in-transit amounts for
 * one key. ensure creates a warehouse once from a migration snapshot. update replaces a warehouse
 * and marks the data dirty only when the normalized record changes. snapshot returns an immutable
 * copy. On save, the codec writes the schema version and the records sorted by UUID string. On
 * load, all records are discarded when the stored schema version is newer than SCHEMA_VERSION.
 */
package com.weldatra.engineering.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Overworld-owned authority for warehouse keys stored outside every ordinary inventory. The three amount planes of a
 * key are persisted together in one row.
 */
public final class LogisticsWarehouseSavedData extends SavedData {
	/**
	 * Always written as the current value on save; the getter ignores the instance.
	 */
	public static final int SCHEMA_VERSION = 1;
	/**
	 * Enforced by the codec's list bound on load and by ensure when a new warehouse is created.
	 */
	public static final int MAX_WAREHOUSES = 16384;
	/**
	 * update checks the raw snapshot size, so empty rows that are filtered out later still count.
	 * Example: 1,000,000 non-empty keys plus one empty key is rejected.
	 */
	public static final int MAX_KEYS_PER_WAREHOUSE = 1_000_000;
	/**
	 * A malformed UUID string becomes a DataResult error instead of an exception.
	 */
	private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
		try {
			return DataResult.success(UUID.fromString(value));
		} catch (final IllegalArgumentException exception) {
			return DataResult.error(() -> "Malformed warehouse UUID: " + value);
		}
	}, UUID::toString);
	/**
	 * A missing schema_version reads as the current version, and a missing warehouses field reads
	 * as an empty list. A list longer than MAX_WAREHOUSES fails to decode.
	 */
	public static final Codec<LogisticsWarehouseSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(ignored -> SCHEMA_VERSION),
		WarehouseRecord.CODEC.listOf(0, MAX_WAREHOUSES).optionalFieldOf("warehouses", List.of()).forGetter(LogisticsWarehouseSavedData::recordsForSave)
	).apply(instance, LogisticsWarehouseSavedData::decode));
	/**
	 * The data is registered under this identifier, with the no-argument constructor as the
	 * factory for a fresh empty instance and CODEC for reading and writing.
	 */
	public static final SavedDataType<LogisticsWarehouseSavedData> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath("etg_engineering", "logistics_warehouses"),
		LogisticsWarehouseSavedData::new,
		CODEC
	);

	private final Map<UUID, WarehouseRecord> warehouses = new LinkedHashMap<>();

	public LogisticsWarehouseSavedData() {}

	private LogisticsWarehouseSavedData(final List<WarehouseRecord> records) {
		// When the loaded data holds the same warehouse UUID more than once, the first record is
		// kept.
		for (final var record : records) warehouses.putIfAbsent(record.warehouseId(), record);
	}

	private static LogisticsWarehouseSavedData decode(final int schemaVersion, final List<WarehouseRecord> records) {
		// Records written by a newer schema are not loaded.
		return schemaVersion > SCHEMA_VERSION ? new LogisticsWarehouseSavedData() : new LogisticsWarehouseSavedData(records);
	}

	/**
	 * Always resolved through the overworld, so every dimension of a server shares one instance.
	 */
	public static LogisticsWarehouseSavedData get(final MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** Creates a migrated warehouse or returns its already durable snapshot, applying the migration input exactly once. */
	public Map<StorageKey, StorageAmounts> ensure(
		final UUID warehouseId,
		final Map<StorageKey, StorageAmounts> migrationSnapshot
	) {
		Objects.requireNonNull(warehouseId, "warehouseId");
		Objects.requireNonNull(migrationSnapshot, "migrationSnapshot");
		final var existing = warehouses.get(warehouseId);
		// An existing warehouse is returned unchanged and the migration snapshot is ignored, which
		// is what makes migration a one-time step.
		if (existing != null) return existing.snapshot();
		if (warehouses.size() >= MAX_WAREHOUSES) throw new IllegalStateException("Warehouse registry limit reached");
		final var created = WarehouseRecord.fromSnapshot(warehouseId, migrationSnapshot);
		warehouses.put(warehouseId, created);
		// Marking dirty makes the newly created warehouse part of the next save.
		setDirty();
		return created.snapshot();
	}

	public Optional<Map<StorageKey, StorageAmounts>> snapshot(final UUID warehouseId) {
		final var record = warehouses.get(warehouseId);
		return record == null ? Optional.empty() : Optional.of(record.snapshot());
	}

	/** Replaces one warehouse with a normalized transaction snapshot. */
	public void update(final UUID warehouseId, final Map<StorageKey, StorageAmounts> snapshot) {
		Objects.requireNonNull(warehouseId, "warehouseId");
		Objects.requireNonNull(snapshot, "snapshot");
		if (snapshot.size() > MAX_KEYS_PER_WAREHOUSE) throw new IllegalArgumentException("Warehouse key limit exceeded");
		final var replacement = WarehouseRecord.fromSnapshot(warehouseId, snapshot);
		final var previous = warehouses.put(warehouseId, replacement);
		// fromSnapshot filters and sorts the rows, so an unchanged snapshot yields an equal record
		// and the data is not marked dirty. A first insert has a null previous value and always
		// marks it dirty.
		if (!replacement.equals(previous)) setDirty();
	}

	/** Whether this world currently has stock recorded for the warehouse. */
	public boolean hasTrackedStock(final UUID warehouseId) {
		final var record = warehouses.get(warehouseId);
		// A record with no rows counts as having no stock; rows are stored only for non-empty
		// amounts.
		return record != null && !record.entries().isEmpty();
	}

	/**
	 * Sorting by UUID string gives a stable order in saved output.
	 */
	private List<WarehouseRecord> recordsForSave() {
		return warehouses.values().stream()
			.sorted(Comparator.comparing(record -> record.warehouseId().toString()))
			.toList();
	}

	private record WarehouseRecord(UUID warehouseId, List<Entry> entries) {
		private static final Codec<WarehouseRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			UUID_CODEC.fieldOf("warehouse_id").forGetter(WarehouseRecord::warehouseId),
			Entry.CODEC.listOf(0, MAX_KEYS_PER_WAREHOUSE).optionalFieldOf("entries", List.of()).forGetter(WarehouseRecord::entries)
		).apply(instance, WarehouseRecord::new));

		private WarehouseRecord {
			Objects.requireNonNull(warehouseId, "warehouseId");
			// Stores an immutable copy, so later changes to the caller's list do not affect the
			// record.
			entries = List.copyOf(entries);
		}

		private static WarehouseRecord fromSnapshot(final UUID warehouseId, final Map<StorageKey, StorageAmounts> snapshot) {
			// Empty amounts must be filtered out because Entry rejects them. Sorting keys by
			// toString gives a deterministic row order, which update's equality check relies on.
			final var entries = snapshot.entrySet().stream()
				.filter(entry -> !entry.getValue().isEmpty())
				.sorted(Map.Entry.comparingByKey(Comparator.comparing(StorageKey::toString)))
				.map(entry -> new Entry(entry.getKey(), entry.getValue()))
				.toList();
			return new WarehouseRecord(warehouseId, entries);
		}

		private Map<StorageKey, StorageAmounts> snapshot() {
			final var result = new LinkedHashMap<StorageKey, StorageAmounts>();
			// For a key that appears twice in decoded rows, the first row wins. Map.copyOf returns
			// an unmodifiable map.
			for (final var entry : entries) result.putIfAbsent(entry.key(), entry.amounts());
			return Map.copyOf(result);
		}
	}

	private record Entry(StorageKey key, StorageAmounts amounts) {
		/**
		 * Each row stores the three amount planes as separate long fields next to the key.
		 */
		private static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			StorageKey.CODEC.fieldOf("key").forGetter(Entry::key),
			Codec.LONG.fieldOf("available").forGetter(entry -> entry.amounts().available()),
			Codec.LONG.fieldOf("reserved").forGetter(entry -> entry.amounts().reserved()),
			Codec.LONG.fieldOf("in_transit").forGetter(entry -> entry.amounts().inTransit())
		).apply(instance, Entry::fromCodec));

		private Entry {
			Objects.requireNonNull(key, "key");
			Objects.requireNonNull(amounts, "amounts");
			// Rows whose amounts report isEmpty are rejected on construction, including rows being
			// decoded.
			if (amounts.isEmpty()) throw new IllegalArgumentException("Empty warehouse rows are not persisted");
		}

		private static Entry fromCodec(
			final StorageKey key,
			final long available,
			final long reserved,
			final long inTransit
		) {
			return new Entry(key, new StorageAmounts(available, reserved, inTransit));
		}
	}
}
