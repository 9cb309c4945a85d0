/*
 * Parses a Precision request JSON file into an immutable object in which every part has been
 * checked. load reads the file with a 256 KiB cap, checks the key sets of the root and of each
 * nested object, the format string, a version from 1 to 3 and the self-digest, then decodes each
 * section into small records. Any failed check throws before the constructor runs, so an instance
 * exists only after every section has passed. Other steps use the accessors:
 * MckrPrecisionManifestBinding compares file hashes with the target, verifier and driver digests,
 * and the timed plan loader matches its plan binding and its assertions against them.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Precision target request, loaded and checked against a fixed format. Version 1 is the access
 * scenario, version 2 the timed scenario and version 3 the item-routing scenario. Any deviation
 * throws, so a loaded instance is fully validated.
 */
final class MckrPrecisionTargetRequest {
    /**
     * Byte cap that readObject applies to the request file.
     */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Rotation order that fixes the run matrix: decodeRuns uses index / 2 as the position in this
     * list to pick each run's rotation.
     */
    private static final List<String> ROTATIONS = List.of(
            "none", "clockwise-90", "half-turn", "counterclockwise-90");

    private final int version;
    private final String testId;
    private final String requestId;
    private final String requestDigest;
    private final PlanBinding plan;
    private final FixtureBinding fixture;
    private final Target target;
    private final Implementation verifier;
    private final Implementation driver;
    private final List<Run> runs;
    private final List<String> assertionIds;

    private MckrPrecisionTargetRequest(int version, String testId, String requestId, String requestDigest,
            PlanBinding plan, FixtureBinding fixture, Target target, Implementation verifier,
            Implementation driver, List<Run> runs, List<String> assertionIds) {
        this.version = version;
        this.testId = testId;
        this.requestId = requestId;
        this.requestDigest = requestDigest;
        this.plan = plan;
        this.fixture = fixture;
        this.target = target;
        this.verifier = verifier;
        this.driver = driver;
        // Both lists are stored as unmodifiable copies, so callers of runs() and assertionIds()
        // cannot change the request.
        this.runs = List.copyOf(runs);
        this.assertionIds = List.copyOf(assertionIds);
    }

    static MckrPrecisionTargetRequest load(Path file) {
        JsonObject object = MckrFunctionalBuildingJson.readObject(file, MAX_BYTES, "Precision request");
        // The root keys are checked by exact against this list. The nested plan, fixture and
        // target objects get their own exact checks further down.
        MckrFunctionalBuildingJson.exact(object, "Precision request", "format", "version", "testId",
                "requestId", "requestDigest", "plan", "fixture", "target", "verifier", "driver", "runs",
                "assertionIds");
        if (!"mckr.precision-target-request".equals(
                MckrFunctionalBuildingJson.text(object, "format", "Precision request format"))) {
            throw MckrFunctionalBuildingJson.invalid("Precision request format is unsupported");
        }
        // Values outside 1..3 are rejected through the range arguments.
        int version = MckrFunctionalBuildingJson.integer(object, "version", 1, 3, "Precision request version");
        String testId = MckrFunctionalBuildingJson.token(object, "testId", "Precision test id");
        String digest = MckrFunctionalBuildingJson.digest(object, "requestDigest", "Precision request digest");
        // The stored requestDigest must equal what digestWithout returns for the root with that
        // key left out; otherwise loading stops here.
        if (!MckrFunctionalBuildingJson.digestWithout(object, "requestDigest").equals(digest)) {
            throw MckrFunctionalBuildingJson.invalid("Precision request self-digest mismatch");
        }
        JsonObject plan = MckrFunctionalBuildingJson.object(object, "plan", "Precision request plan");
        MckrFunctionalBuildingJson.exact(plan, "Precision request plan", "planId", "planDigest");
        JsonObject fixture = MckrFunctionalBuildingJson.object(object, "fixture", "Precision request fixture");
        MckrFunctionalBuildingJson.exact(fixture, "Precision request fixture", "fixtureId", "revision",
                "fixtureDigest", "structureDigest");
        JsonObject target = MckrFunctionalBuildingJson.object(object, "target", "Precision request target");
        MckrFunctionalBuildingJson.exact(target, "Precision request target", "targetDigest");
        // Java evaluates arguments from left to right, so requestId, plan, fixture, target,
        // verifier, driver, runs and assertion ids are read and checked in that order, and the
        // first bad one throws.
        return new MckrPrecisionTargetRequest(
                version,
                testId,
                MckrFunctionalBuildingJson.token(object, "requestId", "Precision request id"),
                digest,
                new PlanBinding(
                        MckrFunctionalBuildingJson.token(plan, "planId", "Precision plan id"),
                        MckrFunctionalBuildingJson.digest(plan, "planDigest", "Precision plan digest")),
                new FixtureBinding(
                        MckrFunctionalBuildingJson.token(fixture, "fixtureId", "Precision fixture id"),
                        MckrFunctionalBuildingJson.token(fixture, "revision", "Precision fixture revision"),
                        MckrFunctionalBuildingJson.digest(fixture, "fixtureDigest", "Precision fixture digest"),
                        MckrFunctionalBuildingJson.digest(fixture, "structureDigest",
                                "Precision structure digest")),
                new Target(MckrFunctionalBuildingJson.digest(target, "targetDigest", "Precision target digest")),
                implementation(MckrFunctionalBuildingJson.object(object, "verifier", "Precision verifier"),
                        "Precision verifier"),
                implementation(MckrFunctionalBuildingJson.object(object, "driver", "Precision driver"),
                        "Precision driver"),
                decodeRuns(MckrFunctionalBuildingJson.array(object, "runs", "Precision runs")),
                decodeAssertionIds(MckrFunctionalBuildingJson.array(object, "assertionIds",
                        "Precision assertion ids")));
    }

    int version() {
        return version;
    }

    String testId() {
        return testId;
    }

    String requestId() {
        return requestId;
    }

    String requestDigest() {
        return requestDigest;
    }

    PlanBinding plan() {
        return plan;
    }

    FixtureBinding fixture() {
        return fixture;
    }

    Target target() {
        return target;
    }

    Implementation verifier() {
        return verifier;
    }

    Implementation driver() {
        return driver;
    }

    List<Run> runs() {
        return runs;
    }

    /** Assertion ids in the order their results are recorded. */
    List<String> assertionIds() {
        return assertionIds;
    }

    /**
     * Verifier and driver share this shape: an object that holds only implementationDigest.
     * MckrPrecisionManifestBinding later compares that value with the hash of the verifier
     * manifest or the driver source.
     */
    private static Implementation implementation(JsonObject object, String label) {
        MckrFunctionalBuildingJson.exact(object, label, "implementationDigest");
        return new Implementation(MckrFunctionalBuildingJson.digest(object, "implementationDigest",
                label + " implementation digest"));
    }

    /**
     * Exactly eight runs, rotation-major with two repetitions each: "none:1", "none:2",
     * "clockwise-90:1", up to "counterclockwise-90:2". The array order is part of the contract.
     */
    private static List<Run> decodeRuns(JsonArray array) {
        // ROTATIONS.size() * 2 is 4 * 2 = 8, and an array of any other length fails before any
        // entry is read.
        if (array.size() != ROTATIONS.size() * 2) {
            throw MckrFunctionalBuildingJson.invalid("Precision run matrix must contain eight runs");
        }
        List<Run> result = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject object = MckrFunctionalBuildingJson.object(array.get(index), "Precision run");
            MckrFunctionalBuildingJson.exact(object, "Precision run", "runId", "rotation", "repetition");
            // The expected values come from the index, not from the file. For example, index 5
            // gives ROTATIONS.get(2) = half-turn and repetition 5 % 2 + 1 = 2, so runId is
            // half-turn:2.
            String rotation = ROTATIONS.get(index / 2);
            int repetition = index % 2 + 1;
            String runId = rotation + ":" + repetition;
            // Each stored field must equal its derived value. Passing repetition as both bounds
            // limits the integer to that single value.
            if (!runId.equals(MckrFunctionalBuildingJson.text(object, "runId", "Precision run id"))
                    || !rotation.equals(MckrFunctionalBuildingJson.text(object, "rotation", "Precision run rotation"))
                    || MckrFunctionalBuildingJson.integer(object, "repetition", repetition, repetition,
                    "Precision run repetition") != repetition) {
                throw MckrFunctionalBuildingJson.invalid("Precision run matrix order is invalid");
            }
            result.add(new Run(runId, rotation, repetition));
        }
        return result;
    }

    /** 1..2048 unique token ids; their order is kept as given. */
    private static List<String> decodeAssertionIds(JsonArray array) {
        // An empty array fails here instead of producing a request with no assertions to record.
        if (array.isEmpty() || array.size() > 2048) {
            throw MckrFunctionalBuildingJson.invalid("Precision assertion id count is invalid");
        }
        Set<String> seen = new HashSet<>();
        List<String> result = new ArrayList<>();
        for (JsonElement element : array) {
            // An element fails if it is not a JSON string, does not match the TOKEN pattern, or
            // was seen before. seen.add returns false for a repeat, so the second copy of an id
            // throws.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
                    || !MckrFunctionalBuildingJson.TOKEN.matcher(element.getAsString()).matches()
                    || !seen.add(element.getAsString())) {
                throw MckrFunctionalBuildingJson.invalid("Precision assertion ids are not unique tokens");
            }
            result.add(element.getAsString());
        }
        return result;
    }

    /**
     * Plan id and digest that the timed plan loader requires its plan file to repeat.
     */
    record PlanBinding(String planId, String planDigest) {
    }

    record FixtureBinding(String fixtureId, String revision, String fixtureDigest, String structureDigest) {
    }

    /**
     * targetDigest is the value that the SHA-256 of the target manifest must match in
     * MckrPrecisionManifestBinding.
     */
    record Target(String targetDigest) {
    }

    record Implementation(String implementationDigest) {
    }

    /**
     * One cell of the run matrix; decodeRuns builds runId as rotation:repetition.
     */
    record Run(String runId, String rotation, int repetition) {
    }
}
