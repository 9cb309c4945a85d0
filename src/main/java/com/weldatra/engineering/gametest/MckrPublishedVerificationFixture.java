/*
 * Reads a published fixture JSON file, ties it to the fixture named by a Precision target request,
 * and keeps its inclusive bounds and block list. load is the only way to build an instance: it
 * checks format and version, then identity and digests, then the bounds, then each block in file
 * order, and throws at the first failure. Coordinates come through point, which reads each axis
 * with the bounds -4096 and 4096, and the accepted blocks keep the file's order, which the checks
 * force to be ascending by y, then x, then z.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The published Precision fixture: its blocks and inclusive bounds, checked against the request's
 * fixture binding. load throws on any mismatch, so an instance exists only once every check passed.
 */
final class MckrPublishedVerificationFixture {
    /**
     * 256 * 1024 = 262,144 bytes, handed to readObject as the limit for the fixture file.
     */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * y decides first, so (5,0,0) sorts before (0,1,0) even though its x is larger; equal points
     * compare as 0.
     */
    private static final Comparator<Point> CANONICAL = Comparator.comparingInt(Point::y)
            .thenComparingInt(Point::x)
            .thenComparingInt(Point::z);

    private final Bounds bounds;
    private final List<Block> blocks;

    private MckrPublishedVerificationFixture(Bounds bounds, List<Block> blocks) {
        this.bounds = bounds;
        // List.copyOf gives an unmodifiable list, so blocks() can return the field directly.
        this.blocks = List.copyOf(blocks);
    }

    static MckrPublishedVerificationFixture load(Path fixturePath, MckrPrecisionTargetRequest request) {
        JsonObject root = MckrFunctionalBuildingJson.readObject(fixturePath, MAX_BYTES, "Precision Fixture");
        MckrFunctionalBuildingJson.exact(root, "Precision Fixture", "format", "version", "fixtureId",
                "revision", "fixtureDigest", "structureDigest", "bounds", "blocks");
        if (!"mckr.published-verification-fixture".equals(
                MckrFunctionalBuildingJson.text(root, "format", "Fixture format"))
                || MckrFunctionalBuildingJson.integer(root, "version", 1, 1, "Fixture version") != 1) {
            throw MckrFunctionalBuildingJson.invalid("Precision Fixture format or version is unsupported");
        }
        String fixtureDigest = MckrFunctionalBuildingJson.digest(root, "fixtureDigest", "Fixture digest");
        String structureDigest = MckrFunctionalBuildingJson.digest(root, "structureDigest",
                "Fixture structure digest");
        JsonArray blockValues = MckrFunctionalBuildingJson.array(root, "blocks", "Fixture blocks");
        var expected = request.fixture();
        // The fixture is bound by id, revision and both digests; the fixture digest is also its own
        // self-digest, and the structure digest is the digest of the block list.
        if (!MckrFunctionalBuildingJson.token(root, "fixtureId", "Fixture id").equals(expected.fixtureId())
                || !MckrFunctionalBuildingJson.token(root, "revision", "Fixture revision").equals(expected.revision())
                || !fixtureDigest.equals(expected.fixtureDigest())
                || !structureDigest.equals(expected.structureDigest())
                || !MckrFunctionalBuildingJson.digestWithout(root, "fixtureDigest").equals(fixtureDigest)
                || !MckrFunctionalBuildingJson.sha256(blockValues).equals(structureDigest)) {
            throw MckrFunctionalBuildingJson.invalid("Precision Fixture is detached from Request");
        }
        JsonObject boundsValue = MckrFunctionalBuildingJson.object(root, "bounds", "Fixture bounds");
        MckrFunctionalBuildingJson.exact(boundsValue, "Fixture bounds", "min", "max");
        Point min = point(MckrFunctionalBuildingJson.object(boundsValue, "min", "Fixture minimum"), "Fixture minimum");
        Point max = point(MckrFunctionalBuildingJson.object(boundsValue, "max", "Fixture maximum"), "Fixture maximum");
        // Each axis is checked on its own, and min equal to max is allowed, so a one-block-thick
        // box passes.
        if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
            throw MckrFunctionalBuildingJson.invalid("Fixture bounds are inverted");
        }
        Bounds bounds = new Bounds(min, max);
        // Between 1 and 4096 blocks; this count check runs only after the bounds have been read.
        if (blockValues.isEmpty() || blockValues.size() > 4096) {
            throw MckrFunctionalBuildingJson.invalid("Fixture block count is invalid");
        }
        List<Block> blocks = new ArrayList<>();
        // Null for the first block, so the ordering test only starts from the second.
        Point previous = null;
        for (JsonElement element : blockValues) {
            JsonObject value = MckrFunctionalBuildingJson.object(element, "Fixture block");
            MckrFunctionalBuildingJson.exact(value, "Fixture block", "at", "state");
            Point at = point(MckrFunctionalBuildingJson.object(value, "at", "Fixture block position"),
                    "Fixture block position");
            // Blocks are strictly ascending by y, then x, then z, which also rules out a position
            // listed twice.
            if (at.x() < min.x() || at.x() > max.x() || at.y() < min.y() || at.y() > max.y()
                    || at.z() < min.z() || at.z() > max.z()
                    || previous != null && CANONICAL.compare(previous, at) >= 0) {
                throw MckrFunctionalBuildingJson.invalid("Fixture block coverage is invalid");
            }
            previous = at;
            String state = MckrFunctionalBuildingJson.text(value, "state", "Fixture BlockState");
            // The state text must be 1 to 1024 characters; it is kept as text and not parsed here.
            if (state.isEmpty() || state.length() > 1024) {
                throw MckrFunctionalBuildingJson.invalid("Fixture BlockState is invalid");
            }
            blocks.add(new Block(at, state));
        }
        return new MckrPublishedVerificationFixture(bounds, blocks);
    }

    List<Block> blocks() {
        return blocks;
    }

    Bounds bounds() {
        return bounds;
    }

    /**
     * Each of x, y and z must be present, and the label is extended per axis for error messages,
     * for example "Fixture minimum x".
     */
    private static Point point(JsonObject value, String label) {
        MckrFunctionalBuildingJson.exact(value, label, "x", "y", "z");
        return new Point(
                MckrFunctionalBuildingJson.integer(value, "x", -4096, 4096, label + " x"),
                MckrFunctionalBuildingJson.integer(value, "y", -4096, 4096, label + " y"),
                MckrFunctionalBuildingJson.integer(value, "z", -4096, 4096, label + " z"));
    }

    record Point(int x, int y, int z) {
    }

    record Bounds(Point min, Point max) {
    }

    record Block(Point at, String state) {
    }
}
