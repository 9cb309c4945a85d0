/*
 * Loads a published building fixture from a JSON file and checks it against a target request and a
 * scenario plan, throwing on the first mismatch. The static load reads the root, then checks
 * format and version, identity digests, source, publication, bounds, coverage, chunk receipts and
 * budget, in that order. decodeChunks loads each referenced MCKC chunk object from the chunk
 * directory and sums its counts. load then merges every chunk's blocks into one sorted list and
 * builds an immutable instance, with a digest over the chunk coordinates and content ids.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MckrPublishedFunctionalBuildingFixture {
    /**
     * Caps both the size passed to the fixture file read and the allowed range of the budget's
     * artifactBytes, at 1,048,576 bytes.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    private final String fixtureId;
    private final String fixtureDigest;
    private final String structureDigest;
    private final MckrFunctionalBuildingScenarioPlan.Bounds bounds;
    private final Coverage coverage;
    /**
     * Chunk receipts in file order, which decodeChunks has already forced into strictly increasing
     * canonical coordinate order.
     */
    private final List<Chunk> chunks;
    /**
     * Blocks from all chunks, sorted by y, then x, then z, with no two at the same position and
     * all inside bounds.
     */
    private final List<MckrFunctionalBuildingChunk.Block> blocks;
    /**
     * Digest over each chunk's coordinate and content id only, computed once at load time.
     */
    private final String chunkSetDigest;

    private MckrPublishedFunctionalBuildingFixture(String fixtureId, String fixtureDigest,
            String structureDigest, MckrFunctionalBuildingScenarioPlan.Bounds bounds,
            Coverage coverage, List<Chunk> chunks,
            List<MckrFunctionalBuildingChunk.Block> blocks, String chunkSetDigest) {
        this.fixtureId = fixtureId;
        this.fixtureDigest = fixtureDigest;
        this.structureDigest = structureDigest;
        this.bounds = bounds;
        this.coverage = coverage;
        // List.copyOf makes both lists unmodifiable, so the getters can hand them out directly; it
        // also rejects null elements.
        this.chunks = List.copyOf(chunks);
        this.blocks = List.copyOf(blocks);
        this.chunkSetDigest = chunkSetDigest;
    }

    /**
     * The only way to build an instance. Every check throws the error returned by
     * MckrFunctionalBuildingJson.invalid, so a returned fixture has passed all of them.
     */
    static MckrPublishedFunctionalBuildingFixture load(Path fixturePath, Path chunkDirectory,
            MckrFunctionalBuildingTargetRequest request,
            MckrFunctionalBuildingScenarioPlan plan) {
        JsonObject root = MckrFunctionalBuildingJson.readObject(fixturePath, MAX_BYTES, "published Fixture");
        // Passes the complete list of top-level keys the root is expected to carry before any
        // field is read.
        MckrFunctionalBuildingJson.exact(root, "published Fixture", "format", "version", "fixtureId",
                "fixtureDigest", "source", "published", "bounds", "structureDigest", "coverage",
                "chunks", "budget");
        if (!"mckr.published-functional-building-fixture".equals(
                MckrFunctionalBuildingJson.text(root, "format", "Fixture format"))
                || MckrFunctionalBuildingJson.integer(root, "version", 1, 1, "Fixture version") != 1) {
            throw MckrFunctionalBuildingJson.invalid("published Fixture format or version is unsupported");
        }
        String fixtureId = MckrFunctionalBuildingJson.token(root, "fixtureId", "Fixture id");
        String fixtureDigest = MckrFunctionalBuildingJson.digest(root, "fixtureDigest", "Fixture digest");
        String structureDigest = MckrFunctionalBuildingJson.digest(root, "structureDigest",
                "Fixture structure digest");
        var expected = request.source().fixture();
        // The three identifiers must equal the request's fixture entry. The stored fixtureDigest
        // must also equal a digest computed over the root with that field left out, which ties the
        // digest to the file's own content.
        if (!fixtureId.equals(expected.fixtureId())
                || !fixtureDigest.equals(expected.fixtureDigest())
                || !structureDigest.equals(expected.structureDigest())
                || !MckrFunctionalBuildingJson.digestWithout(root, "fixtureDigest").equals(fixtureDigest)) {
            throw MckrFunctionalBuildingJson.invalid("published Fixture root is detached from Request");
        }
        decodeSource(MckrFunctionalBuildingJson.object(root, "source", "Fixture source"), request);
        decodePublication(MckrFunctionalBuildingJson.object(root, "published", "Fixture publication"),
                request.source().published());
        var bounds = decodeBounds(MckrFunctionalBuildingJson.object(root, "bounds", "Fixture bounds"));
        // Bounds are compared by record equality, so every min and max coordinate must equal the
        // plan's.
        if (!bounds.equals(plan.bounds())) {
            throw MckrFunctionalBuildingJson.invalid("published Fixture bounds are detached from Plan");
        }
        var coverage = decodeCoverage(MckrFunctionalBuildingJson.object(root, "coverage", "Fixture coverage"));
        // Beyond the ranges that decodeCoverage accepts, this load takes only exactly 28 chunks
        // and zero Machine Data.
        if (coverage.chunkCount() != 28 || coverage.machineDataCount() != 0) {
            throw MckrFunctionalBuildingJson.invalid("R4.3 requires exactly 28 MCKC chunks and zero Machine Data");
        }
        // Chunks are decoded only after coverage, because decodeChunks checks the array length and
        // its summed totals against coverage and needs bounds for its per-chunk block check.
        var chunks = decodeChunks(MckrFunctionalBuildingJson.array(root, "chunks", "Fixture chunks"),
                chunkDirectory, coverage, bounds);
        JsonObject budget = MckrFunctionalBuildingJson.object(root, "budget", "Fixture budget");
        MckrFunctionalBuildingJson.exact(budget, "Fixture budget",
                "requiredScratchBytes", "artifactBytes");
        // Both budget values are checked for range and then discarded; neither is stored on the
        // fixture.
        MckrFunctionalBuildingJson.integer(budget, "requiredScratchBytes", 1, Integer.MAX_VALUE,
                "Fixture scratch bytes");
        MckrFunctionalBuildingJson.integer(budget, "artifactBytes", 1, MAX_BYTES, "Fixture artifact bytes");
        // Flattening follows chunk order, and the sort then puts blocks in y, x, z order
        // regardless of which chunk they came from.
        var blocks = chunks.stream()
                .flatMap(chunk -> chunk.object().blocks().stream())
                .sorted(Comparator.comparingInt(MckrFunctionalBuildingChunk.Block::y)
                        .thenComparingInt(MckrFunctionalBuildingChunk.Block::x)
                        .thenComparingInt(MckrFunctionalBuildingChunk.Block::z))
                .toList();
        // Each chunk's block list is its own, so this catches a mismatch between the chunks'
        // actual blocks and the declared coverage total, which decodeChunks compares only against
        // the receipt counts.
        if (blocks.size() != coverage.representedBlockCount()) {
            throw MckrFunctionalBuildingJson.invalid("Fixture represented block count drifted");
        }
        // Positions are keyed as "x,y,z" strings. A repeated key means two chunks, or one chunk
        // twice, place a block at the same cell.
        Set<String> positions = new HashSet<>();
        for (var block : blocks) {
            if (!contains(bounds, block.x(), block.y(), block.z())
                    || !positions.add(block.x() + "," + block.y() + "," + block.z())) {
                throw MckrFunctionalBuildingJson.invalid("Fixture block coverage is invalid");
            }
        }
        return new MckrPublishedFunctionalBuildingFixture(fixtureId, fixtureDigest, structureDigest,
                bounds, coverage, chunks, blocks, chunkSetDigest(chunks));
    }

    String fixtureId() { return fixtureId; }
    String fixtureDigest() { return fixtureDigest; }
    String structureDigest() { return structureDigest; }
    MckrFunctionalBuildingScenarioPlan.Bounds bounds() { return bounds; }
    Coverage coverage() { return coverage; }
    List<Chunk> chunks() { return chunks; }
    List<MckrFunctionalBuildingChunk.Block> blocks() { return blocks; }
    String chunkSetDigest() { return chunkSetDigest; }

    /**
     * Chunk-grid coordinate whose canonical order compares cy first, then cx, then cz, matching
     * the y-x-z order used for blocks.
     */
    record Coordinate(int cx, int cy, int cz) {
        private static final Comparator<Coordinate> CANONICAL =
                Comparator.comparingInt(Coordinate::cy)
                        .thenComparingInt(Coordinate::cx)
                        .thenComparingInt(Coordinate::cz);
    }

    /**
     * Declared totals from the fixture; decodeCoverage checks only their ranges, and load and
     * decodeChunks check them against the actual data.
     */
    record Coverage(int chunkCount, int representedBlockCount, int machineDataCount,
            int traversalCount, int maintenanceRouteCount) { }

    /**
     * One decoded chunk receipt plus the chunk object loaded for it. The ordinal equals its index
     * in the receipt array.
     */
    record Chunk(int ordinal, Coordinate coordinate, String contentId,
            int representedBlockCount, int machineDataCount,
            MckrFunctionalBuildingChunk object) { }

    /**
     * Each of the four source fields is read as text and must equal the matching field of the
     * request's source. Any difference, or a missing key, throws.
     */
    private static void decodeSource(JsonObject value,
            MckrFunctionalBuildingTargetRequest request) {
        MckrFunctionalBuildingJson.exact(value, "Fixture source", "designId", "designDigest",
                "projectionId", "projectionDigest");
        var expected = request.source();
        if (!MckrFunctionalBuildingJson.text(value, "designId", "Fixture design id")
                .equals(expected.designId())
                || !MckrFunctionalBuildingJson.text(value, "designDigest", "Fixture design digest")
                .equals(expected.designDigest())
                || !MckrFunctionalBuildingJson.text(value, "projectionId", "Fixture projection id")
                .equals(expected.projectionId())
                || !MckrFunctionalBuildingJson.text(value, "projectionDigest", "Fixture projection digest")
                .equals(expected.projectionDigest())) {
            throw MckrFunctionalBuildingJson.invalid("published Fixture source is detached from Request");
        }
    }

    /**
     * Same pattern as decodeSource, except that the world version is a nested object compared by
     * worldVersionMatches.
     */
    private static void decodePublication(JsonObject value,
            MckrFunctionalBuildingTargetRequest.Publication expected) {
        MckrFunctionalBuildingJson.exact(value, "Fixture publication", "worldId", "worldVersion",
                "jobId", "outputDigest");
        if (!MckrFunctionalBuildingJson.text(value, "worldId", "Fixture world id")
                .equals(expected.worldId())
                || !worldVersionMatches(MckrFunctionalBuildingJson.object(value, "worldVersion",
                        "Fixture world version"), expected.worldVersion())
                || !MckrFunctionalBuildingJson.text(value, "jobId", "Fixture job id")
                .equals(expected.jobId())
                || !MckrFunctionalBuildingJson.text(value, "outputDigest", "Fixture output digest")
                .equals(expected.outputDigest())) {
            throw MckrFunctionalBuildingJson.invalid("published Fixture publication is detached from Request");
        }
    }

    /**
     * Returns false instead of throwing on a value mismatch, so the caller reports it as a
     * detached publication.
     */
    private static boolean worldVersionMatches(JsonObject value,
            MckrFunctionalBuildingTargetRequest.WorldVersion expected) {
        MckrFunctionalBuildingJson.exact(value, "Fixture world version", "sequence", "commitDigest");
        return MckrFunctionalBuildingJson.text(value, "sequence", "Fixture version sequence")
                .equals(expected.sequence())
                && MckrFunctionalBuildingJson.text(value, "commitDigest", "Fixture version commit digest")
                .equals(expected.commitDigest());
    }

    /**
     * Equal min and max on an axis is allowed, which gives bounds one cell wide on that axis. Only
     * min greater than max is rejected.
     */
    private static MckrFunctionalBuildingScenarioPlan.Bounds decodeBounds(JsonObject value) {
        MckrFunctionalBuildingJson.exact(value, "Fixture bounds", "min", "max");
        var min = coordinatePoint(MckrFunctionalBuildingJson.object(value, "min", "Fixture minimum"),
                "Fixture minimum");
        var max = coordinatePoint(MckrFunctionalBuildingJson.object(value, "max", "Fixture maximum"),
                "Fixture maximum");
        if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
            throw MckrFunctionalBuildingJson.invalid("Fixture bounds are inverted");
        }
        return new MckrFunctionalBuildingScenarioPlan.Bounds(min, max);
    }

    /**
     * Each axis accepts the full int range, so only the inverted-bounds check in decodeBounds
     * limits the values.
     */
    private static MckrFunctionalBuildingScenarioPlan.Point coordinatePoint(JsonObject value, String label) {
        MckrFunctionalBuildingJson.exact(value, label, "x", "y", "z");
        return new MckrFunctionalBuildingScenarioPlan.Point(
                MckrFunctionalBuildingJson.integer(value, "x", Integer.MIN_VALUE, Integer.MAX_VALUE, label + " x"),
                MckrFunctionalBuildingJson.integer(value, "y", Integer.MIN_VALUE, Integer.MAX_VALUE, label + " y"),
                MckrFunctionalBuildingJson.integer(value, "z", Integer.MIN_VALUE, Integer.MAX_VALUE, label + " z"));
    }

    /**
     * The ranges allow machineDataCount and maintenanceRouteCount to be zero, but the other three
     * counts must be at least 1.
     */
    private static Coverage decodeCoverage(JsonObject value) {
        MckrFunctionalBuildingJson.exact(value, "Fixture coverage", "chunkCount", "representedBlockCount",
                "machineDataCount", "traversalCount", "maintenanceRouteCount");
        return new Coverage(
                MckrFunctionalBuildingJson.integer(value, "chunkCount", 1, 4096, "Fixture Chunk count"),
                MckrFunctionalBuildingJson.integer(value, "representedBlockCount", 1, 16_777_216,
                        "Fixture block count"),
                MckrFunctionalBuildingJson.integer(value, "machineDataCount", 0, 65_536,
                        "Fixture Machine Data count"),
                MckrFunctionalBuildingJson.integer(value, "traversalCount", 1, 4096,
                        "Fixture traversal count"),
                MckrFunctionalBuildingJson.integer(value, "maintenanceRouteCount", 0, 4096,
                        "Fixture maintenance route count"));
    }

    private static List<Chunk> decodeChunks(JsonArray values, Path chunkDirectory,
            Coverage coverage, MckrFunctionalBuildingScenarioPlan.Bounds bounds) {
        // The receipt array length must equal the declared chunkCount before any receipt is read.
        if (values.size() != coverage.chunkCount()) {
            throw MckrFunctionalBuildingJson.invalid("Fixture Chunk receipts do not match coverage");
        }
        List<Chunk> result = new ArrayList<>();
        Coordinate previous = null;
        // Running totals checked against coverage after the loop. Each chunk adds at most 4096,
        // and there are at most 4096 chunks, so the total stays at or below 16,777,216, which is
        // the coverage upper limit; addExact still throws if that is exceeded.
        int represented = 0;
        int machineData = 0;
        for (int ordinal = 0; ordinal < values.size(); ordinal++) {
            JsonObject value = MckrFunctionalBuildingJson.object(values.get(ordinal), "Fixture Chunk receipt");
            MckrFunctionalBuildingJson.exact(value, "Fixture Chunk receipt", "ordinal", "coordinate",
                    "expectedContentId", "observedMaskedContentId", "representedBlockCount",
                    "machineDataCount");
            // The allowed range is pinned to the current index, so receipt i must carry ordinal i.
            // For example, a receipt at index 3 that says 4 is rejected.
            if (MckrFunctionalBuildingJson.integer(value, "ordinal", ordinal, ordinal,
                    "Fixture Chunk ordinal") != ordinal) {
                throw MckrFunctionalBuildingJson.invalid("Fixture Chunk ordinal is invalid");
            }
            JsonObject coordinateValue = MckrFunctionalBuildingJson.object(value, "coordinate",
                    "Fixture Chunk coordinate");
            MckrFunctionalBuildingJson.exact(coordinateValue, "Fixture Chunk coordinate", "cx", "cy", "cz");
            Coordinate coordinate = new Coordinate(
                    MckrFunctionalBuildingJson.integer(coordinateValue, "cx", Integer.MIN_VALUE, Integer.MAX_VALUE,
                            "Chunk x"),
                    MckrFunctionalBuildingJson.integer(coordinateValue, "cy", Integer.MIN_VALUE, Integer.MAX_VALUE,
                            "Chunk y"),
                    MckrFunctionalBuildingJson.integer(coordinateValue, "cz", Integer.MIN_VALUE, Integer.MAX_VALUE,
                            "Chunk z"));
            // Coordinates must strictly increase in canonical order. This rejects both duplicates
            // and misordering: cx=5, cy=0 followed by cx=0, cy=1 passes because cy rises, but the
            // reverse order throws.
            if (previous != null && Coordinate.CANONICAL.compare(previous, coordinate) >= 0) {
                throw MckrFunctionalBuildingJson.invalid("Fixture Chunk receipts are not canonical");
            }
            previous = coordinate;
            String expectedContentId = MckrFunctionalBuildingJson.digest(value, "expectedContentId",
                    "expected Chunk content id");
            String observedContentId = MckrFunctionalBuildingJson.digest(value, "observedMaskedContentId",
                    "observed Chunk content id");
            // The observed content id must equal the expected one; only the expected id is kept
            // and used to find the object file.
            if (!expectedContentId.equals(observedContentId)) {
                throw MckrFunctionalBuildingJson.invalid("Fixture Chunk publication receipt did not match");
            }
            int representedCount = MckrFunctionalBuildingJson.integer(value, "representedBlockCount", 1, 4096,
                    "Chunk represented block count");
            // The range 0 to 0 makes every chunk declare zero Machine Data.
            int machineDataCount = MckrFunctionalBuildingJson.integer(value, "machineDataCount", 0, 0,
                    "Chunk Machine Data count");
            // The file name is the content id with the length of "sha256:" cut from the front,
            // plus ".mckc". For example, "sha256:ab12" resolves to "ab12.mckc" in chunkDirectory.
            Path objectPath = chunkDirectory.resolve(
                    expectedContentId.substring("sha256:".length()) + ".mckc");
            // The chunk loader receives the expected id, the coordinate and both declared counts,
            // so the object is checked against this receipt.
            var object = MckrFunctionalBuildingChunk.load(objectPath, expectedContentId, coordinate.cx(),
                    coordinate.cy(), coordinate.cz(), representedCount, machineDataCount);
            // A chunk object is rejected as soon as one of its blocks lies outside the fixture
            // bounds, before its counts are added.
            if (object.blocks().stream().anyMatch(block -> !contains(bounds, block.x(), block.y(), block.z()))) {
                throw MckrFunctionalBuildingJson.invalid("MCKC object escapes published Fixture bounds");
            }
            represented = Math.addExact(represented, representedCount);
            machineData = Math.addExact(machineData, machineDataCount);
            result.add(new Chunk(ordinal, coordinate, expectedContentId, representedCount,
                    machineDataCount, object));
        }
        // The summed receipt counts must equal the coverage totals exactly. Surplus and shortfall
        // are both rejected.
        if (represented != coverage.representedBlockCount()
                || machineData != coverage.machineDataCount()) {
            throw MckrFunctionalBuildingJson.invalid("Fixture Chunk totals do not match coverage");
        }
        return List.copyOf(result);
    }

    /**
     * The digest covers only the coordinate and content id of each chunk, in list order. Ordinals
     * and counts do not change it, but reordering the list would.
     */
    private static String chunkSetDigest(List<Chunk> chunks) {
        JsonArray values = new JsonArray();
        for (Chunk chunk : chunks) {
            JsonObject value = new JsonObject();
            JsonObject coordinate = new JsonObject();
            coordinate.addProperty("cx", chunk.coordinate().cx());
            coordinate.addProperty("cy", chunk.coordinate().cy());
            coordinate.addProperty("cz", chunk.coordinate().cz());
            value.add("coordinate", coordinate);
            value.addProperty("contentId", chunk.contentId());
            values.add(value);
        }
        return MckrFunctionalBuildingJson.sha256(values);
    }

    /**
     * Bounds are inclusive at both ends. With min x 0 and max x 15, x = 15 is inside and x = 16 is
     * not.
     */
    private static boolean contains(MckrFunctionalBuildingScenarioPlan.Bounds bounds, int x, int y, int z) {
        return x >= bounds.min().x() && x <= bounds.max().x()
                && y >= bounds.min().y() && y <= bounds.max().y()
                && z >= bounds.min().z() && z <= bounds.max().z();
    }
}
