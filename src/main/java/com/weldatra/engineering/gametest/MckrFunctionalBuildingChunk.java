/*
 * Loading runs in a fixed order: the caller's counts are range-checked, the file is read under a
 * size cap, its SHA-256 is compared with the expected id, and only then are the bytes parsed.
 * Parsing walks one Reader cursor through a big-endian layout of magic, version, a UTF-8 palette
 * whose entry 0 is air, a bit-packed block image and a Machine Data count, and fails if any byte
 * is left over. The palette, block encoding, payload length and padding must each equal the single
 * canonical form the code recomputes. The result is a list of non-air Block records with absolute
 * coordinates, in increasing local index order. Format errors are reported as
 * IllegalArgumentException.
 */
package com.weldatra.engineering.gametest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strict read-only decoder for a single MCKC v1 Functional Building chunk object. It verifies the content digest,
 * rejects objects above 16 MiB, requires a canonical block image, translates local coordinates into absolute block
 * positions, and rejects chunks that carry Machine Data.
 */
final class MckrFunctionalBuildingChunk {
    /**
     * Header bytes compared first by decode.
     */
    private static final byte[] MAGIC = { 'M', 'C', 'K', 'C' };
    private static final int VERSION = 1;
    /**
     * A chunk is a 16 by 16 by 16 cube, 4096 cells, each holding one palette id.
     */
    private static final int CELL_COUNT = 16 * 16 * 16;
    /**
     * Checked against Files.size before any bytes are read.
     */
    private static final long MAX_LOGICAL_BYTES = 16L * 1024L * 1024L;
    /**
     * Content ids are the literal prefix sha256: followed by exactly 64 lower-case hex digits;
     * upper-case hex fails this match.
     */
    private static final Pattern DIGEST_PATTERN = Pattern.compile("sha256:[0-9a-f]{64}");
    /**
     * Group 1 is a block id with an optional namespace and group 2 the raw text between square
     * brackets; matching ignores case, so a mixed-case id parses and is then lower-cased.
     */
    private static final Pattern STATE_PATTERN = Pattern.compile("^([a-z0-9_.-]+(?::[a-z0-9_./-]+)?)(?:\\[(.*)])?$", Pattern.CASE_INSENSITIVE);
    /**
     * None of these may appear after palette index 0, so air is id 0 and only id 0.
     */
    private static final Set<String> AIR_STATES = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    /**
     * Held as the unmodifiable copy made in the constructor, so blocks() returns it directly.
     */
    private final List<Block> blocks;

    private MckrFunctionalBuildingChunk(List<Block> blocks) {
        this.blocks = List.copyOf(blocks);
    }

    /**
     * The represented count must be 1 to 4096, since an all-air chunk is rejected and a chunk has
     * 4096 cells, and the Machine Data count must not be negative. The digest is checked on the
     * raw bytes before decode, so the parser only sees bytes that match the content id.
     */
    static MckrFunctionalBuildingChunk load(
            Path path,
            String expectedContentId,
            int chunkX,
            int chunkY,
            int chunkZ,
            int expectedRepresentedBlockCount,
            int expectedMachineDataCount
    ) {
        if (expectedRepresentedBlockCount < 1 || expectedRepresentedBlockCount > CELL_COUNT) {
            throw new IllegalArgumentException("represented block count is out of range");
        }
        if (expectedMachineDataCount < 0) {
            throw new IllegalArgumentException("Machine Data count is out of range");
        }
        byte[] bytes = readBounded(path);
        verifyDigest(bytes, expectedContentId);
        return decode(bytes, chunkX, chunkY, chunkZ, expectedRepresentedBlockCount, expectedMachineDataCount);
    }

    List<Block> blocks() {
        return blocks;
    }

    private static MckrFunctionalBuildingChunk decode(
            byte[] bytes,
            int chunkX,
            int chunkY,
            int chunkZ,
            int expectedRepresentedBlockCount,
            int expectedMachineDataCount
    ) {
        Reader reader = new Reader(bytes);
        if (!Arrays.equals(reader.bytes(MAGIC.length), MAGIC)) {
            throw new IllegalArgumentException("invalid MCKC magic");
        }
        if (reader.u8() != VERSION) {
            throw new IllegalArgumentException("unsupported MCKC version");
        }
        int paletteCount = reader.u16();
        // At least 2 entries, air plus one state; at most 4097, because every non-air entry must
        // be used by at least one of the 4096 cells.
        if (paletteCount < 2 || paletteCount > CELL_COUNT + 1) {
            throw new IllegalArgumentException("invalid MCKC palette count");
        }
        List<String> palette = new ArrayList<>(paletteCount);
        for (int index = 0; index < paletteCount; index++) {
            palette.add(reader.utf8U16());
        }
        validatePalette(palette);
        int encoding = reader.u8();
        // u32 returns a long, so values up to 4294967295 arrive unsigned; anything above
        // Integer.MAX_VALUE is refused before the int cast, and smaller oversized lengths fail in
        // reader.bytes as truncated.
        long payloadLength = reader.u32();
        if (payloadLength > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("MCKC block payload is too large");
        }
        // The payload is decoded first and the canonical check then runs on the decoded ids, so it
        // judges the actual cell contents.
        int[] paletteIds = decodeBlocks(encoding, reader.bytes((int) payloadLength), paletteCount);
        validateCanonicalBlockImage(encoding, paletteIds, paletteCount, (int) payloadLength);
        // Compared with the caller's expectation first, so a disagreement is reported as a
        // mismatch before the zero rule applies.
        long machineDataCount = reader.u32();
        if (machineDataCount != expectedMachineDataCount) {
            throw new IllegalArgumentException("MCKC Machine Data count mismatch");
        }
        // Functional Building chunks must not carry any Machine Data.
        if (machineDataCount != 0L) {
            throw new IllegalArgumentException("Functional Building chunks must not contain Machine Data");
        }
        // No bytes may follow the Machine Data count.
        reader.requireEnd();

        List<Block> blocks = new ArrayList<>(expectedRepresentedBlockCount);
        for (int localIndex = 0; localIndex < CELL_COUNT; localIndex++) {
            int paletteId = paletteIds[localIndex];
            if (paletteId == 0) {
                continue;
            }
            // Local index packs x in bits 0 to 3, y in bits 4 to 7 and z in bits 8 to 11; 291
            // (0x123) gives x 3, y 2, z 1. Absolute coordinates are chunk times 16 plus local, so
            // chunkX -1 with local x 3 gives -13, and the exact math throws ArithmeticException on
            // int overflow.
            int localX = localIndex & 15;
            int localY = (localIndex >>> 4) & 15;
            int localZ = (localIndex >>> 8) & 15;
            blocks.add(new Block(
                    Math.addExact(Math.multiplyExact(chunkX, 16), localX),
                    Math.addExact(Math.multiplyExact(chunkY, 16), localY),
                    Math.addExact(Math.multiplyExact(chunkZ, 16), localZ),
                    palette.get(paletteId)
            ));
        }
        // Air cells were skipped, so this compares the caller's count with the number of non-air
        // cells.
        if (blocks.size() != expectedRepresentedBlockCount) {
            throw new IllegalArgumentException("MCKC represented block count mismatch");
        }
        return new MckrFunctionalBuildingChunk(blocks);
    }

    /**
     * Encoding 0 stores one id for all 4096 cells; encoding 1 stores a u16 count, that many u16
     * cell indices and then their packed ids; encoding 2 stores 4096 packed ids. All three use the
     * width from bitWidthFor.
     */
    private static int[] decodeBlocks(int encoding, byte[] payload, int paletteCount) {
        int bitWidth = bitWidthFor(paletteCount);
        if (encoding == 0) {
            int[] uniform = unpackPaletteIds(payload, 1, bitWidth, paletteCount);
            if (uniform[0] == 0) {
                throw new IllegalArgumentException("uniform MCKC encoding must be non-air");
            }
            int[] result = new int[CELL_COUNT];
            Arrays.fill(result, uniform[0]);
            return result;
        }
        if (encoding == 1) {
            Reader reader = new Reader(payload);
            int count = reader.u16();
            if (count < 1 || count > CELL_COUNT) {
                throw new IllegalArgumentException("invalid sparse MCKC block count");
            }
            int[] localIndices = new int[count];
            for (int ordinal = 0; ordinal < count; ordinal++) {
                int localIndex = reader.u16();
                // Indices must be below 4096 and strictly ascending, which also rules out repeats,
                // so each cell is listed at most once and in one order.
                if (localIndex >= CELL_COUNT || (ordinal > 0 && localIndex <= localIndices[ordinal - 1])) {
                    throw new IllegalArgumentException("sparse MCKC indices are not canonical");
                }
                localIndices[ordinal] = localIndex;
            }
            // Everything after the index list is the packed id block, and unpackPaletteIds
            // requires it to be exactly the length for count ids.
            int[] ids = unpackPaletteIds(reader.remainingBytes(), count, bitWidth, paletteCount);
            int[] result = new int[CELL_COUNT];
            for (int ordinal = 0; ordinal < count; ordinal++) {
                if (ids[ordinal] == 0) {
                    throw new IllegalArgumentException("sparse MCKC entries must be non-air");
                }
                result[localIndices[ordinal]] = ids[ordinal];
            }
            return result;
        }
        if (encoding == 2) {
            // The dense form may contain air; an all-air result is caught by
            // validateCanonicalBlockImage.
            return unpackPaletteIds(payload, CELL_COUNT, bitWidth, paletteCount);
        }
        throw new IllegalArgumentException("unsupported MCKC block encoding");
    }

    /**
     * Ids are packed least-significant bit first across byte boundaries: bit b of id n is overall
     * bit n*bitWidth+b, read as bit (offset & 7) of byte offset >>> 3. With width 3, ids 5 then 2
     * fill one byte as 0b00010101 (21), and its top two bits are padding. The payload must be
     * exactly ceil(count*bitWidth/8) bytes.
     */
    private static int[] unpackPaletteIds(byte[] payload, int count, int bitWidth, int paletteCount) {
        long bitLength = (long) count * bitWidth;
        int expectedLength = Math.toIntExact((bitLength + 7L) / 8L);
        if (payload.length != expectedLength) {
            throw new IllegalArgumentException("invalid MCKC bit-packed payload length");
        }
        int[] result = new int[count];
        int bitOffset = 0;
        for (int ordinal = 0; ordinal < count; ordinal++) {
            int paletteId = 0;
            for (int bit = 0; bit < bitWidth; bit++, bitOffset++) {
                int source = Byte.toUnsignedInt(payload[bitOffset >>> 3]);
                paletteId |= ((source >>> (bitOffset & 7)) & 1) << bit;
            }
            // A width can hold more values than the palette has; with 5 entries the width is 3, so
            // 5, 6 and 7 are rejected.
            if (paletteId >= paletteCount) {
                throw new IllegalArgumentException("MCKC palette id is out of range");
            }
            result[ordinal] = paletteId;
        }
        // bitOffset & 7 is how many bits of the last byte were used; shifting them out must leave
        // zero.
        int usedBits = bitOffset & 7;
        if (usedBits != 0 && (Byte.toUnsignedInt(payload[payload.length - 1]) >>> usedBits) != 0) {
            throw new IllegalArgumentException("MCKC bit-packed padding is non-zero");
        }
        return result;
    }

    /**
     * Recomputes the single accepted encoding and length from the decoded ids and requires the
     * file to match. All 4096 cells equal and non-air means encoding 0 with ceil(width/8) bytes.
     * Otherwise sparse costs 2 + 2n + ceil(n*width/8) bytes for n non-air cells, dense costs
     * 512*width, and the smaller wins, ties going to sparse. With width 1, dense is 512; n = 240
     * gives 2 + 480 + 30 = 512, so sparse, while n = 241 gives 515, so dense.
     */
    private static void validateCanonicalBlockImage(int encoding, int[] paletteIds, int paletteCount, int payloadLength) {
        boolean[] usedPaletteIds = new boolean[paletteCount];
        int nonAirCount = 0;
        int first = paletteIds[0];
        // uniform starts false when cell 0 is air, so a chunk with any air cell is never uniform.
        boolean uniform = first != 0;
        for (int paletteId : paletteIds) {
            usedPaletteIds[paletteId] = true;
            if (paletteId != 0) {
                nonAirCount++;
            }
            uniform &= paletteId == first;
        }
        if (nonAirCount == 0) {
            // An all-air chunk is never a recorded object.
            throw new IllegalArgumentException("all-air MCKC chunks are not canonical objects");
        }
        // Index 0 is exempt: air need not appear, but every other entry must be referenced by some
        // cell.
        for (int paletteId = 1; paletteId < paletteCount; paletteId++) {
            if (!usedPaletteIds[paletteId]) {
                throw new IllegalArgumentException("MCKC palette contains an unused state");
            }
        }
        int bitWidth = bitWidthFor(paletteCount);
        int canonicalEncoding;
        int canonicalLength;
        if (uniform) {
            canonicalEncoding = 0;
            canonicalLength = (bitWidth + 7) / 8;
        } else {
            int sparseLength = Math.addExact(
                    Math.addExact(2, Math.multiplyExact(nonAirCount, 2)),
                    Math.toIntExact(((long) nonAirCount * bitWidth + 7L) / 8L)
            );
            int denseLength = Math.toIntExact((((long) CELL_COUNT * bitWidth) + 7L) / 8L);
            canonicalEncoding = sparseLength <= denseLength ? 1 : 2;
            canonicalLength = Math.min(sparseLength, denseLength);
        }
        if (encoding != canonicalEncoding || payloadLength != canonicalLength) {
            throw new IllegalArgumentException("MCKC block representation is not canonical");
        }
    }

    /**
     * Entry 0 must be exactly minecraft:air. Each later entry must already equal its own canonical
     * form, must not be an air state, and must be strictly greater than the previous entry
     * compared as unsigned UTF-8 bytes, which matches code point order.
     */
    private static void validatePalette(List<String> palette) {
        if (!palette.getFirst().equals("minecraft:air")) {
            throw new IllegalArgumentException("MCKC palette must begin with minecraft:air");
        }
        Set<String> states = new HashSet<>();
        states.add("minecraft:air");
        byte[] previous = null;
        for (int index = 1; index < palette.size(); index++) {
            String state = palette.get(index);
            if (!canonicalBlockState(state).equals(state) || AIR_STATES.contains(state)) {
                throw new IllegalArgumentException("MCKC palette contains a non-canonical state");
            }
            byte[] encoded = state.getBytes(StandardCharsets.UTF_8);
            if (previous != null && compareUnsigned(previous, encoded) >= 0) {
                throw new IllegalArgumentException("MCKC palette is not in canonical UTF-8 order");
            }
            if (!states.add(state)) {
                throw new IllegalArgumentException("MCKC palette contains a duplicate state");
            }
            previous = encoded;
        }
    }

    /**
     * Normalises a BlockState string: the block id is lower-cased and given the minecraft namespace when it has none,
     * and properties are trimmed and written back sorted by key.
     */
    private static String canonicalBlockState(String input) {
        // Stone becomes minecraft:stone, and oak_slab[waterlogged=true, type=bottom] becomes
        // minecraft:oak_slab[type=bottom,waterlogged=true]; validatePalette rejects both inputs
        // because the output differs. Property values keep their case.
        String trimmed = input.trim();
        Matcher matcher = STATE_PATTERN.matcher(trimmed);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("invalid canonical BlockState");
        }
        String id = matcher.group(1).trim().toLowerCase(Locale.ROOT);
        if (!id.contains(":")) {
            id = "minecraft:" + id;
        }
        String rawProperties = matcher.group(2);
        // Empty or blank brackets, as in stone[], give the bare id.
        if (rawProperties == null || rawProperties.trim().isEmpty()) {
            return id;
        }
        Map<String, String> properties = new HashMap<>();
        // The -1 limit keeps empty pieces, so a trailing or doubled comma yields an empty entry
        // that fails the separator check.
        for (String entry : rawProperties.trim().split(",", -1)) {
            int separator = entry.indexOf('=');
            // A separator at position 0 means no key and one at the end means no value; keys or
            // values made only of spaces fail after trimming.
            if (separator <= 0 || separator == entry.length() - 1) {
                throw new IllegalArgumentException("invalid canonical BlockState property");
            }
            String key = entry.substring(0, separator).trim();
            String value = entry.substring(separator + 1).trim();
            if (key.isEmpty() || value.isEmpty()) {
                throw new IllegalArgumentException("invalid canonical BlockState property");
            }
            // A repeated key keeps its last value.
            properties.put(key, value);
        }

        // Keys are sorted as raw strings in UTF-16 code-unit order.
        StringBuilder result = new StringBuilder(id).append('[');
        boolean first = true;
        for (String key : properties.keySet().stream().sorted().toList()) {
            if (!first) {
                result.append(',');
            }
            result.append(key).append('=').append(properties.get(key));
            first = false;
        }
        return result.append(']').toString();
    }

    /**
     * Lexicographic order on bytes read as 0 to 255; when one array is a prefix of the other, the
     * shorter sorts first.
     */
    private static int compareUnsigned(byte[] left, byte[] right) {
        int length = Math.min(left.length, right.length);
        for (int index = 0; index < length; index++) {
            int comparison = Integer.compare(
                    Byte.toUnsignedInt(left[index]),
                    Byte.toUnsignedInt(right[index])
            );
            if (comparison != 0) {
                return comparison;
            }
        }
        return Integer.compare(left.length, right.length);
    }

    /**
     * Smallest width that holds ids 0 to paletteCount-1, at least 1: 2 gives 1, 3 and 4 give 2, 5
     * gives 3, and the maximum 4097 gives 13.
     */
    private static int bitWidthFor(int paletteCount) {
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(paletteCount - 1));
    }

    /**
     * An empty or oversized file is rejected from its size without loading it, and a read length
     * that differs from that size is treated as a change in between. IOException is rethrown as
     * IllegalArgumentException with the cause attached.
     */
    private static byte[] readBounded(Path path) {
        try {
            long size = Files.size(path);
            if (size < 1L || size > MAX_LOGICAL_BYTES) {
                throw new IllegalArgumentException("MCKC object size is out of range");
            }
            byte[] bytes = Files.readAllBytes(path);
            if (bytes.length != size) {
                throw new IllegalArgumentException("MCKC object changed while it was being read");
            }
            return bytes;
        } catch (IOException error) {
            throw new IllegalArgumentException("MCKC object could not be read", error);
        }
    }

    /**
     * A null or malformed id fails before hashing. The 64 hex digits after the prefix decode to
     * the expected 32-byte hash, compared with MessageDigest.isEqual against SHA-256 of the whole
     * file.
     */
    private static void verifyDigest(byte[] bytes, String expectedContentId) {
        if (expectedContentId == null || !DIGEST_PATTERN.matcher(expectedContentId).matches()) {
            throw new IllegalArgumentException("invalid expected MCKC content id");
        }
        try {
            byte[] expected = HexFormat.of().parseHex(expectedContentId.substring("sha256:".length()));
            byte[] actual = MessageDigest.getInstance("SHA-256").digest(bytes);
            if (!MessageDigest.isEqual(expected, actual)) {
                throw new IllegalArgumentException("MCKC content digest mismatch");
            }
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * One non-air cell: absolute block coordinates and the palette string for its id.
     */
    record Block(int x, int y, int z, String state) {
        Block {
            if (state == null || state.isEmpty()) {
                throw new IllegalArgumentException("MCKC block state must not be empty");
            }
        }
    }

    /**
     * Sequential cursor over the file or over a sparse payload; integers are big-endian, and every
     * read goes through bytes, which bounds-checks, copies and advances offset.
     */
    private static final class Reader {
        private final byte[] source;
        private int offset;

        private Reader(byte[] source) {
            this.source = source;
        }

        private int u8() {
            return Byte.toUnsignedInt(bytes(1)[0]);
        }

        private int u16() {
            byte[] value = bytes(2);
            // Bytes 0x01 0x02 give 258.
            return (Byte.toUnsignedInt(value[0]) << 8) | Byte.toUnsignedInt(value[1]);
        }

        private long u32() {
            byte[] value = bytes(4);
            return ((long) Byte.toUnsignedInt(value[0]) << 24)
                    | ((long) Byte.toUnsignedInt(value[1]) << 16)
                    | ((long) Byte.toUnsignedInt(value[2]) << 8)
                    | Byte.toUnsignedInt(value[3]);
        }

        private byte[] bytes(int length) {
            // Comparing against source.length - offset avoids the overflow that offset + length
            // could hit.
            if (length < 0 || length > source.length - offset) {
                throw new IllegalArgumentException("truncated MCKC logical bytes");
            }
            byte[] result = Arrays.copyOfRange(source, offset, offset + length);
            offset += length;
            return result;
        }

        /**
         * Reads a u16 byte length and then that many bytes as UTF-8; a zero length is refused, and
         * REPORT makes malformed or unmappable bytes throw instead of being replaced.
         */
        private String utf8U16() {
            int length = u16();
            if (length == 0) {
                throw new IllegalArgumentException("empty MCKC canonical string");
            }
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes(length)))
                        .toString();
            } catch (CharacterCodingException error) {
                throw new IllegalArgumentException("malformed MCKC UTF-8 string", error);
            }
        }

        /**
         * Consumes everything after the cursor, leaving it at the end.
         */
        private byte[] remainingBytes() {
            return bytes(source.length - offset);
        }

        private void requireEnd() {
            if (offset != source.length) {
                throw new IllegalArgumentException("trailing MCKC logical bytes");
            }
        }
    }
}
