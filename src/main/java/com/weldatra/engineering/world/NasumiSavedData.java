/*
 * Keeps captured block regions in the overworld's saved data, keyed by random snapshot id, each
 * snapshot holding every cell's block state and optional block entity tag. Codecs turn it to and
 * from NBT, and both loading and storing pass through isStructurallyValid. So only grids whose
 * cell count equals their volume and whose cells lie inside the bounds are kept. Each change calls
 * setDirty so the storage writes it out.
 */
package com.weldatra.engineering.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class NasumiSavedData extends SavedData {
	/**
	 * Upper bound on a snapshot's volume and on the length of its decoded cell list.
	 */
	public static final int MAX_CELLS = 262144;
	private static final int MAX_SNAPSHOTS = 4096;

	/**
	 * A string that is not a UUID makes decoding fail with an error result instead of throwing.
	 */
	private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
		value -> {
			try {
				return DataResult.success(UUID.fromString(value));
			} catch (IllegalArgumentException exception) {
				return DataResult.error(() -> "Malformed Na Sumeru snapshot UUID: " + value);
			}
		},
		UUID::toString
	);

	private static final Codec<Cell> CELL_CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.INT.fieldOf("x").forGetter(Cell::x),
		Codec.INT.fieldOf("y").forGetter(Cell::y),
		Codec.INT.fieldOf("z").forGetter(Cell::z),
		BlockState.CODEC.fieldOf("state").forGetter(Cell::state),
		CompoundTag.CODEC.optionalFieldOf("block_entity").forGetter(Cell::blockEntityData)
	).apply(instance, Cell::new));

	private static final Codec<Snapshot> SNAPSHOT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
		UUID_CODEC.fieldOf("id").forGetter(Snapshot::id),
		Codec.INT.fieldOf("x_size").forGetter(Snapshot::xSize),
		Codec.INT.fieldOf("y_size").forGetter(Snapshot::ySize),
		Codec.INT.fieldOf("z_size").forGetter(Snapshot::zSize),
		CELL_CODEC.listOf(0, MAX_CELLS).fieldOf("cells").forGetter(Snapshot::cells)
	).apply(instance, Snapshot::new));

	/**
	 * A missing snapshots field decodes as an empty list; more than MAX_SNAPSHOTS entries fail
	 * decoding.
	 */
	public static final Codec<NasumiSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		SNAPSHOT_CODEC.listOf(0, MAX_SNAPSHOTS)
			.optionalFieldOf("snapshots", List.of())
			.forGetter(NasumiSavedData::snapshotsForSave)
	).apply(instance, NasumiSavedData::new));

	public static final SavedDataType<NasumiSavedData> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath("etg_engineering", "na_su_mi_snapshots"),
		NasumiSavedData::new,
		CODEC
	);

	private final Map<UUID, Snapshot> snapshots = new LinkedHashMap<>();

	public NasumiSavedData() {
	}

	/**
	 * Invalid snapshots are dropped on load, and for a repeated id only the first is kept.
	 */
	private NasumiSavedData(List<Snapshot> restored) {
		for (Snapshot snapshot : restored) {
			if (snapshot.isStructurallyValid()) {
				this.snapshots.putIfAbsent(snapshot.id(), snapshot);
			}
		}
	}

	public static NasumiSavedData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public boolean store(Snapshot snapshot) {
		// Refuses invalid snapshots, a full store and an id already present, so an existing
		// snapshot is never replaced.
		if (!snapshot.isStructurallyValid() || this.snapshots.size() >= MAX_SNAPSHOTS || this.snapshots.containsKey(snapshot.id())) {
			return false;
		}

		this.snapshots.put(snapshot.id(), snapshot);
		this.setDirty();
		return true;
	}

	public Optional<Snapshot> snapshot(UUID id) {
		return Optional.ofNullable(this.snapshots.get(id));
	}

	public void remove(UUID id) {
		if (this.snapshots.remove(id) != null) {
			this.setDirty();
		}
	}

	private List<Snapshot> snapshotsForSave() {
		// Sorting by id string gives the same saved order whatever order the snapshots were
		// inserted in.
		return this.snapshots.values().stream()
			.sorted(Comparator.comparing(snapshot -> snapshot.id().toString()))
			.toList();
	}

	public record Snapshot(UUID id, int xSize, int ySize, int zSize, List<Cell> cells) {
		public Snapshot {
			cells = List.copyOf(cells);
		}

		public long volume() {
			return (long) this.xSize * this.ySize * this.zSize;
		}

		public boolean isStructurallyValid() {
			// volume() multiplies in long, so 2000 by 2000 by 2000 gives 8,000,000,000 and fails
			// against MAX_CELLS instead of wrapping to a small int.
			if (this.xSize < 1 || this.ySize < 1 || this.zSize < 1 || this.volume() > MAX_CELLS || this.cells.size() != this.volume()) {
				return false;
			}

			return this.cells.stream().allMatch(cell ->
				cell.x() >= 0 && cell.x() < this.xSize
					&& cell.y() >= 0 && cell.y() < this.ySize
					&& cell.z() >= 0 && cell.z() < this.zSize
			);
		}
	}

	public record Cell(int x, int y, int z, BlockState state, Optional<CompoundTag> blockEntityData) {
		public Cell {
			// The tag is copied so later changes to the caller's tag do not reach the stored cell.
			blockEntityData = blockEntityData.map(CompoundTag::copy);
		}
	}
}
