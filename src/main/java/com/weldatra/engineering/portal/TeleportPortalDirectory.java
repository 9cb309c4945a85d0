/*
 * Keeps one saved, server-wide table of published portals keyed by UUID, stored in the overworld's
 * data storage so every dimension reads the same instance. Callers publish or update a portal's
 * dimension, anchor, name and frame geometry, and unpublish it when it is gone. They can read a
 * single record or a sorted list of every other portal for the picker. A change marks the data
 * dirty only when a record actually changes, and both loading and publishing limit the table to
 * MAX_PORTALS entries and names to MAX_NAME_LENGTH characters.
 */
package com.weldatra.engineering.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Overworld-owned global registry of stable portal identities.
 */
public final class TeleportPortalDirectory extends SavedData {
	/**
	 * After whitespace is stripped, longer names are cut to this many characters, both on publish
	 * and on load.
	 */
	public static final int MAX_NAME_LENGTH = 64;
	/**
	 * Cap on stored records, and the save codec's list also accepts at most this many entries.
	 */
	public static final int MAX_PORTALS = 16_384;

	/**
	 * Stores each UUID as its string form, and a malformed string becomes a DataResult error
	 * instead of a thrown exception.
	 */
	private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
			value -> {
				try {
					return DataResult.success(UUID.fromString(value));
				} catch (IllegalArgumentException exception) {
					return DataResult.error(() -> "Malformed portal UUID: " + value);
				}
			},
			UUID::toString);

	/**
	 * Only horizontal portal axes are saved, and the serialized form is the lowercase constant
	 * name, x or z.
	 */
	private enum DirectionAxis {
		X(Direction.Axis.X),
		Z(Direction.Axis.Z);

		private final Direction.Axis axis;

		DirectionAxis(Direction.Axis axis) {
			this.axis = axis;
		}

		private Direction.Axis axis() {
			return axis;
		}

		private String serializedName() {
			return name().toLowerCase(Locale.ROOT);
		}

		private static DirectionAxis of(Direction.Axis axis) {
			// Any axis other than Z, including Y, is saved as X.
			return axis == Direction.Axis.Z ? Z : X;
		}

		/**
		 * Either case is accepted, so X and x both parse, and unknown text gives an empty result.
		 */
		private static Optional<DirectionAxis> parse(String value) {
			try {
				return Optional.of(valueOf(value.toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException exception) {
				return Optional.empty();
			}
		}
	}

	/**
	 * An unrecognised axis string in the save makes decoding fail with an error naming the bad
	 * value.
	 */
	private static final Codec<DirectionAxis> AXIS_CODEC = Codec.STRING.comapFlatMap(
			value -> DirectionAxis.parse(value)
					.map(DataResult::success)
					.orElseGet(() -> DataResult.error(() -> "Unknown portal axis: " + value)),
			DirectionAxis::serializedName);

	/**
	 * Each loaded record's name goes through normalizeName, so a padded or overlong name in the
	 * save is trimmed when it is read back.
	 */
	public static final Codec<PortalRecord> RECORD_CODEC =
			RecordCodecBuilder.create(instance -> instance.group(
					UUID_CODEC.fieldOf("id").forGetter(PortalRecord::id),
					Codec.STRING.fieldOf("dimension").forGetter(PortalRecord::dimension),
					BlockPos.CODEC.fieldOf("anchor").forGetter(PortalRecord::anchor),
					Codec.STRING.fieldOf("name").forGetter(PortalRecord::name),
					AXIS_CODEC.fieldOf("axis")
							.forGetter(record -> DirectionAxis.of(record.axis())),
					BlockPos.CODEC.fieldOf("bottom_left").forGetter(PortalRecord::bottomLeft),
					Codec.INT.fieldOf("width").forGetter(PortalRecord::width),
					Codec.INT.fieldOf("height").forGetter(PortalRecord::height))
					.apply(instance, (id, dimension, anchor, name, axis,
							bottomLeft, width, height) -> new PortalRecord(
							id, dimension, anchor, normalizeName(name),
							axis.axis(), bottomLeft, width, height)));

	/**
	 * A missing portals field loads as an empty directory, and the list must hold between 0 and
	 * MAX_PORTALS entries.
	 */
	public static final Codec<TeleportPortalDirectory> CODEC =
			RecordCodecBuilder.create(instance -> instance.group(
					RECORD_CODEC.listOf(0, MAX_PORTALS)
							.optionalFieldOf("portals", List.of())
							.forGetter(TeleportPortalDirectory::recordsForSave))
					.apply(instance, TeleportPortalDirectory::new));

	public static final SavedDataType<TeleportPortalDirectory>
			TYPE = new SavedDataType<>(
					Identifier.fromNamespaceAndPath("etg_engineering", "teleport_portals"),
					TeleportPortalDirectory::new,
					CODEC);

	/**
	 * Insertion-ordered, so records save in the order they were first published, and replacing an
	 * existing key keeps its position.
	 */
	private final Map<UUID, PortalRecord> records = new LinkedHashMap<>();

	public TeleportPortalDirectory() {
	}

	private TeleportPortalDirectory(List<PortalRecord> records) {
		// On load, the first record with a given id wins and every record past MAX_PORTALS is
		// dropped.
		records.forEach(record -> {
			if (this.records.size() < MAX_PORTALS) {
				this.records.putIfAbsent(record.id(), record);
			}
		});
	}

	/**
	 * The overworld's storage creates an empty directory on first access and returns the existing
	 * instance after that.
	 */
	public static TeleportPortalDirectory get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public Optional<PortalRecord> get(UUID id) {
		return Optional.ofNullable(records.get(id));
	}

	/** Deterministic order: by name ignoring case, then by id. */
	public List<PortalRecord> destinationsExcept(UUID sourceId) {
		// The caller's own portal is left out, and a tie on name, such as Base and base, falls
		// back to comparing the UUID strings.
		return records.values().stream()
				.filter(record -> !record.id().equals(sourceId))
				.sorted(Comparator.comparing(PortalRecord::name, String.CASE_INSENSITIVE_ORDER)
						.thenComparing(record -> record.id().toString()))
				.toList();
	}

	public void publish(
			UUID id,
			String dimension,
			BlockPos anchor,
			String name,
			TeleportPortalStructure structure) {
		// A new id is ignored once the table is full, but an existing id can still be updated.
		if (!records.containsKey(id) && records.size() >= MAX_PORTALS) {
			return;
		}
		var next = new PortalRecord(
				id,
				dimension,
				anchor.immutable(),
				normalizeName(name),
				structure.axis(),
				structure.bottomLeft(),
				structure.width(),
				structure.height());
		// put returns the previous record or null, and records compare by value, so republishing
		// identical data leaves the directory clean.
		if (!next.equals(records.put(id, next))) {
			setDirty();
		}
	}

	public void unpublish(UUID id) {
		// The data is marked dirty only when something was removed, so unpublishing an unknown id
		// does nothing.
		if (records.remove(id) != null) {
			setDirty();
		}
	}

	/**
	 * Snapshot in map order for the codec.
	 */
	private List<PortalRecord> recordsForSave() {
		return new ArrayList<>(records.values());
	}

	private static String normalizeName(String name) {
		// Example: a null name becomes empty, and a name of 70 characters after stripping keeps
		// its first 64 characters.
		String normalized = name == null ? "" : name.strip();
		return normalized.length() <= MAX_NAME_LENGTH
				? normalized
				: normalized.substring(0, MAX_NAME_LENGTH);
	}

	/** Persisted identity and location of one built portal. */
	public record PortalRecord(
			UUID id,
			String dimension,
			BlockPos anchor,
			String name,
			Direction.Axis axis,
			BlockPos bottomLeft,
			int width,
			int height) {
		/**
		 * Stores immutable positions, so a mutable BlockPos passed in cannot later change the
		 * record.
		 */
		public PortalRecord {
			anchor = anchor.immutable();
			bottomLeft = bottomLeft.immutable();
		}
	}
}
