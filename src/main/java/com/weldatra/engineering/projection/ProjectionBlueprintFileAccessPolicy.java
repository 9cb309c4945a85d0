/*
 * Holds the server-wide settings for blueprint file operations: an access mode plus limits on
 * compressed bytes, decompressed bytes and blueprint cells. One instance is kept as saved data in
 * the overworld's storage, looked up through `get` and persisted with `CODEC`, where missing
 * fields take their defaults. Every constructor and setter passes values through the normalizers,
 * which replace any out-of-range value with the default rather than clamping it to a bound. The
 * setters mark the data dirty only when a value actually changes. `permitsBlueprint` measures a
 * blueprint against the cell limit, and `AccessMode.permits` decides which users may run each file
 * operation.
 */
package com.weldatra.engineering.projection;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ProjectionBlueprintFileAccessPolicy extends SavedData {
    public static final AccessMode DEFAULT_MODE = AccessMode.OPERATORS_ONLY;
    public static final long DEFAULT_MAX_COMPRESSED_BYTES = 8388608L;
    public static final long DEFAULT_MAX_DECOMPRESSED_BYTES = 33554432L;
    /**
     * The MIN_ and MAX_ pairs are inclusive ranges checked by the isValid methods; a value outside
     * its range is replaced by the matching DEFAULT_, not by the nearest bound.
     */
    public static final long MIN_MAX_COMPRESSED_BYTES = 65536L;
    public static final long MAX_MAX_COMPRESSED_BYTES = 67108864L;
    public static final long MIN_MAX_DECOMPRESSED_BYTES = 262144L;
    public static final long MAX_MAX_DECOMPRESSED_BYTES = 268435456L;
    public static final int DEFAULT_MAX_BLUEPRINT_CELLS = 262144;
    public static final int MIN_MAX_BLUEPRINT_CELLS = 1;
    public static final int MAX_MAX_BLUEPRINT_CELLS = 16777216;

    /**
     * Every field is optional and decoding runs through the four-argument constructor, so a stored
     * out-of-range value loads as the default. For example, max_compressed_bytes of 1000 loads as
     * 8388608.
     */
    public static final Codec<ProjectionBlueprintFileAccessPolicy> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    AccessMode.CODEC.optionalFieldOf("mode", DEFAULT_MODE).forGetter(ProjectionBlueprintFileAccessPolicy::mode),
                    Codec.LONG.optionalFieldOf("max_compressed_bytes", DEFAULT_MAX_COMPRESSED_BYTES).forGetter(ProjectionBlueprintFileAccessPolicy::maxCompressedBytes),
                    Codec.LONG.optionalFieldOf("max_decompressed_bytes", DEFAULT_MAX_DECOMPRESSED_BYTES).forGetter(ProjectionBlueprintFileAccessPolicy::maxDecompressedBytes),
                    Codec.INT.optionalFieldOf("max_blueprint_cells", DEFAULT_MAX_BLUEPRINT_CELLS).forGetter(ProjectionBlueprintFileAccessPolicy::maxBlueprintCells))
                    .apply(instance, (mode, compressedLimit, decompressedLimit, blueprintCellLimit) ->
                            new ProjectionBlueprintFileAccessPolicy(
                                    mode,
                                    compressedLimit,
                                    decompressedLimit,
                                    blueprintCellLimit)));
    /**
     * Ties the storage key to the no-argument constructor, used when nothing is stored yet, and to
     * `CODEC` for loading and saving.
     */
    public static final SavedDataType<ProjectionBlueprintFileAccessPolicy> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_blueprint_file_policy"),
            ProjectionBlueprintFileAccessPolicy::new,
            CODEC);

    /**
     * Mutable so that one shared instance can be changed in place; changes go through the setters
     * so that `setDirty` schedules a save.
     */
    private AccessMode mode;
    private long maxCompressedBytes;
    private long maxDecompressedBytes;
    private int maxBlueprintCells;

    public ProjectionBlueprintFileAccessPolicy() {
        this(DEFAULT_MODE, DEFAULT_MAX_COMPRESSED_BYTES, DEFAULT_MAX_DECOMPRESSED_BYTES,
                DEFAULT_MAX_BLUEPRINT_CELLS);
    }

    ProjectionBlueprintFileAccessPolicy(AccessMode mode) {
        this(mode, DEFAULT_MAX_COMPRESSED_BYTES, DEFAULT_MAX_DECOMPRESSED_BYTES,
                DEFAULT_MAX_BLUEPRINT_CELLS);
    }

    ProjectionBlueprintFileAccessPolicy(AccessMode mode, long maxCompressedBytes, long maxDecompressedBytes) {
        this(mode, maxCompressedBytes, maxDecompressedBytes, DEFAULT_MAX_BLUEPRINT_CELLS);
    }

    ProjectionBlueprintFileAccessPolicy(AccessMode mode, long maxCompressedBytes, long maxDecompressedBytes,
            int maxBlueprintCells) {
        // A null mode falls back to DEFAULT_MODE, and the limits go through the same normalizers
        // that the setters use.
        this.mode = mode == null ? DEFAULT_MODE : mode;
        this.maxCompressedBytes = normalizedMaxCompressedBytes(maxCompressedBytes);
        this.maxDecompressedBytes = normalizedMaxDecompressedBytes(maxDecompressedBytes);
        this.maxBlueprintCells = normalizedMaxBlueprintCells(maxBlueprintCells);
    }

    /**
     * Always reads the overworld's storage, so every dimension shares one policy; the first call
     * creates a default instance.
     */
    public static ProjectionBlueprintFileAccessPolicy get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public AccessMode mode() {
        return mode;
    }

    public long maxCompressedBytes() {
        return maxCompressedBytes;
    }

    public long maxDecompressedBytes() {
        return maxDecompressedBytes;
    }

    public int maxBlueprintCells() {
        return maxBlueprintCells;
    }

    /**
     * A null mode resets to DEFAULT_MODE. When nothing changes, the data is not marked dirty.
     */
    public void setMode(AccessMode mode) {
        AccessMode normalizedMode = mode == null ? DEFAULT_MODE : mode;
        if (this.mode == normalizedMode) {
            return;
        }
        this.mode = normalizedMode;
        setDirty();
    }

    /**
     * Each limit is normalized on its own, so an invalid argument resets only that limit to its
     * default. For example, setLimits(10, 1048576) stores 8388608 and 1048576.
     */
    public void setLimits(long maxCompressedBytes, long maxDecompressedBytes) {
        long normalizedCompressed = normalizedMaxCompressedBytes(maxCompressedBytes);
        long normalizedDecompressed = normalizedMaxDecompressedBytes(maxDecompressedBytes);
        if (this.maxCompressedBytes == normalizedCompressed
                && this.maxDecompressedBytes == normalizedDecompressed) {
            return;
        }
        this.maxCompressedBytes = normalizedCompressed;
        this.maxDecompressedBytes = normalizedDecompressed;
        setDirty();
    }

    /**
     * An out-of-range value such as 0 stores DEFAULT_MAX_BLUEPRINT_CELLS (262144), not the current
     * value.
     */
    public void setMaxBlueprintCells(int maxBlueprintCells) {
        int normalizedBlueprintCells = normalizedMaxBlueprintCells(maxBlueprintCells);
        if (this.maxBlueprintCells == normalizedBlueprintCells) {
            return;
        }
        this.maxBlueprintCells = normalizedBlueprintCells;
        setDirty();
    }

    public static boolean isValidMaxCompressedBytes(long value) {
        return value >= MIN_MAX_COMPRESSED_BYTES
                && value <= MAX_MAX_COMPRESSED_BYTES;
    }

    public static boolean isValidMaxDecompressedBytes(long value) {
        return value >= MIN_MAX_DECOMPRESSED_BYTES
                && value <= MAX_MAX_DECOMPRESSED_BYTES;
    }

    public static boolean isValidMaxBlueprintCells(int value) {
        return value >= MIN_MAX_BLUEPRINT_CELLS
                && value <= MAX_MAX_BLUEPRINT_CELLS;
    }

    /**
     * Checks against this instance's stored cell limit.
     */
    public boolean permitsBlueprint(ProjectionBlueprintData data) {
        return isWithinBlueprintCellLimit(data, maxBlueprintCells);
    }

    public static boolean isWithinBlueprintCellLimit(ProjectionBlueprintData data, int maxBlueprintCells) {
        data = Objects.requireNonNull(data, "data");
        return isWithinBlueprintCellLimit(data.xSize(), data.ySize(), data.zSize(), data.blockCount(),
                maxBlueprintCells);
    }

    /**
     * Fails outright when the limit itself is out of range. Otherwise both the block count (0 up
     * to the limit) and the bounding-box volume must fit. At the default 262144, a 64×64×64 box
     * passes and a 65×64×64 box (266240) fails.
     */
    static boolean isWithinBlueprintCellLimit(int xSize, int ySize, int zSize,
            int blockCount, int maxBlueprintCells) {
        if (!isValidMaxBlueprintCells(maxBlueprintCells)) {
            return false;
        }
        return blockCount >= 0
                && blockCount <= maxBlueprintCells
                && blueprintCellVolume(xSize, ySize, zSize) <= maxBlueprintCells;
    }

    public static long blueprintCellVolume(ProjectionBlueprintData data) {
        data = Objects.requireNonNull(data, "data");
        return blueprintCellVolume(data.xSize(), data.ySize(), data.zSize());
    }

    private static long blueprintCellVolume(int xSize, int ySize, int zSize) {
        // The cast to long happens before multiplying so that large boxes do not wrap:
        // 2048×2048×2048 is 8589934592, which overflows int arithmetic.
        return (long) xSize * ySize * zSize;
    }

    private static long normalizedMaxCompressedBytes(long value) {
        return isValidMaxCompressedBytes(value) ? value : DEFAULT_MAX_COMPRESSED_BYTES;
    }

    private static long normalizedMaxDecompressedBytes(long value) {
        return isValidMaxDecompressedBytes(value) ? value : DEFAULT_MAX_DECOMPRESSED_BYTES;
    }

    private static int normalizedMaxBlueprintCells(int value) {
        return isValidMaxBlueprintCells(value) ? value : DEFAULT_MAX_BLUEPRINT_CELLS;
    }

    /**
     * Operations checked by `AccessMode.permits`. Each id also forms the end of a translation key,
     * for example "...file_access.export".
     */
    public enum FileOperation {
        EXPORT("export"),
        IMPORT("import"),
        LIST("list"),
        INSPECT("inspect");

        private final String id;

        FileOperation(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public String translationKey() {
            return "command.etg_engineering.projection_blueprint.file_access." + id;
        }
    }

    public enum AccessMode {
        DISABLED("disabled"),
        OPERATORS_ONLY("operators_only"),
        EXPORTERS_CAN_WRITE("exporters_can_write"),
        IMPORT_EXPORT("import_export");

        /**
         * Decoding an unknown or misspelled id yields DEFAULT_MODE instead of a decode error, and
         * encoding writes the id string.
         */
        public static final Codec<AccessMode> CODEC = Codec.STRING.xmap(
                AccessMode::byIdOrDefault,
                AccessMode::id);

        private final String id;

        AccessMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * A null operation is refused in every mode, and DISABLED refuses everyone, operators
         * included. The other modes always admit operators. EXPORTERS_CAN_WRITE also lets
         * non-operators export when exportAllowed is set, and IMPORT_EXPORT adds unrestricted
         * import. LIST and INSPECT need an operator in every mode.
         */
        public boolean permits(FileOperation operation, boolean operator, boolean exportAllowed) {
            if (operation == null) {
                return false;
            }
            return switch (this) {
                case DISABLED -> false;
                case OPERATORS_ONLY -> operator;
                case EXPORTERS_CAN_WRITE -> operator
                        || (operation == FileOperation.EXPORT && exportAllowed);
                case IMPORT_EXPORT -> operator
                        || operation == FileOperation.IMPORT
                        || (operation == FileOperation.EXPORT && exportAllowed);
            };
        }

        /**
         * Matches ids exactly and case-sensitively; null or an unknown id gives empty.
         */
        public static Optional<AccessMode> byId(String id) {
            if (id == null) {
                return Optional.empty();
            }
            for (AccessMode mode : values()) {
                if (mode.id.equals(id)) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }

        /**
         * Returns the ids in declaration order, from "disabled" through "import_export".
         */
        public static List<String> ids() {
            return java.util.Arrays.stream(values()).map(AccessMode::id).toList();
        }

        private static AccessMode byIdOrDefault(String id) {
            return byId(id).orElse(DEFAULT_MODE);
        }
    }
}
