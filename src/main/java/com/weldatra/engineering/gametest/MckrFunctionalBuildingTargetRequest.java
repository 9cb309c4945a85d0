/*
 * Reads a target-request JSON file for one functional-building GameTest and rejects anything
 * outside a single fixed shape, throwing the error built by MckrFunctionalBuildingJson.invalid on
 * the first mismatch. load reads the file under a byte cap and checks format, version and evidence
 * protocol. It then compares the stored self-digest with one computed over the object minus that
 * field, and decodes each section through its own helper. Admission and execution are checked but
 * not kept. The other sections become immutable records held by the instance and exposed through
 * plain accessors.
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

final class MckrFunctionalBuildingTargetRequest {
    /**
     * Byte cap passed to readObject: 256 × 1024 = 262144 bytes.
     */
    static final int MAX_BYTES = 256 * 1024;
    /**
     * load compares this against the request's evidenceProtocol field.
     */
    static final String EVIDENCE_PROTOCOL = "mckr.functional-building-gametest-evidence-v1";
    /**
     * The only driver test id decodeDriver accepts, so testId() always returns this value.
     */
    static final String TEST_ID = "mckr_functional_building:access-routing-hall-v1";

    /**
     * Order matters here. decodeExecution requires the rotations array to equal this list element
     * by element, and decodeRuns indexes it with index / 2 to derive the expected run ids.
     * Reordering it changes which run matrices are accepted.
     */
    private static final List<String> ROTATIONS = List.of(
            "none", "clockwise-90", "half-turn", "counterclockwise-90");

    private final String requestId;
    private final String requestDigest;
    private final Source source;
    private final Target target;
    private final Verifier verifier;
    private final Driver driver;
    private final List<Run> runs;
    private final List<AssertionContract> assertions;

    private MckrFunctionalBuildingTargetRequest(
            String requestId,
            String requestDigest,
            Source source,
            Target target,
            Verifier verifier,
            Driver driver,
            List<Run> runs,
            List<AssertionContract> assertions
    ) {
        this.requestId = requestId;
        this.requestDigest = requestDigest;
        this.source = source;
        this.target = target;
        this.verifier = verifier;
        this.driver = driver;
        // List.copyOf yields unmodifiable lists, so the accessors can hand these out directly
        // without callers being able to change them.
        this.runs = List.copyOf(runs);
        this.assertions = List.copyOf(assertions);
    }

    /**
     * The format, version and protocol checks run before the digest comparison, and the digest
     * comparison runs before any section is decoded. An unsupported or tampered request therefore
     * fails before its contents are interpreted.
     */
    static MckrFunctionalBuildingTargetRequest load(Path file) {
        JsonObject object = MckrFunctionalBuildingJson.readObject(file, MAX_BYTES, "target request");
        MckrFunctionalBuildingJson.exact(object, "target request", "format", "version", "requestId",
                "requestDigest", "admission", "evidenceProtocol", "source", "target", "verifier", "driver",
                "execution", "runs", "assertionMatrix");
        // integer is given a range of 1 to 1, so any version other than 1 is rejected along with a
        // wrong format or protocol string.
        if (!"mckr.functional-building-target-request".equals(
                MckrFunctionalBuildingJson.text(object, "format", "request format"))
                || MckrFunctionalBuildingJson.integer(object, "version", 1, 1, "request version") != 1
                || !EVIDENCE_PROTOCOL.equals(MckrFunctionalBuildingJson.text(
                object, "evidenceProtocol", "evidence protocol"))) {
            throw MckrFunctionalBuildingJson.invalid("target request format, version, or protocol is unsupported");
        }
        // The digest field is read and format-checked first, then compared with a digest computed
        // over the same object with requestDigest left out. Any edit to another field without
        // recomputing the digest makes them differ.
        String digest = MckrFunctionalBuildingJson.digest(object, "requestDigest", "request digest");
        if (!MckrFunctionalBuildingJson.digestWithout(object, "requestDigest").equals(digest)) {
            throw MckrFunctionalBuildingJson.invalid("target request self-digest mismatch");
        }
        // The admission section is only validated; nothing from it is kept on the instance.
        decodeAdmission(MckrFunctionalBuildingJson.object(object, "admission", "request admission"));
        Source source = decodeSource(MckrFunctionalBuildingJson.object(object, "source", "request source"));
        Target target = decodeTarget(MckrFunctionalBuildingJson.object(object, "target", "request target"));
        Verifier verifier = decodeVerifier(MckrFunctionalBuildingJson.object(object, "verifier", "request verifier"));
        Driver driver = decodeDriver(MckrFunctionalBuildingJson.object(object, "driver", "request driver"));
        // Execution is validated for its fixed profile and matrix, but no value from it is stored.
        decodeExecution(MckrFunctionalBuildingJson.object(object, "execution", "request execution"));
        List<Run> runs = decodeRuns(MckrFunctionalBuildingJson.array(object, "runs", "request runs"));
        List<AssertionContract> assertions = decodeAssertions(MckrFunctionalBuildingJson.array(
                object, "assertionMatrix", "request assertion matrix"));
        // requestId is read last, so a request with a bad id has already passed every other
        // section check before failing here.
        return new MckrFunctionalBuildingTargetRequest(
                MckrFunctionalBuildingJson.token(object, "requestId", "request id"), digest,
                source, target, verifier, driver, runs, assertions);
    }

    String requestId() {
        return requestId;
    }

    String requestDigest() {
        return requestDigest;
    }

    Source source() {
        return source;
    }

    Target target() {
        return target;
    }

    Verifier verifier() {
        return verifier;
    }

    Driver driver() {
        return driver;
    }

    List<Run> runs() {
        return runs;
    }

    List<AssertionContract> assertions() {
        return assertions;
    }

    /**
     * Delegates to the driver, whose test id decodeDriver has already required to equal TEST_ID.
     */
    String testId() {
        return driver.testId();
    }

    /**
     * Accepts only kind "target-ready", targetExecution "admitted" and a blocker count of exactly
     * 0 (range 0 to 0). The capability snapshot digest is checked for format through digest but
     * not returned.
     */
    private static void decodeAdmission(JsonObject object) {
        MckrFunctionalBuildingJson.exact(object, "request admission", "kind", "targetExecution",
                "targetBlockerCount", "capabilitySnapshotDigest");
        if (!"target-ready".equals(MckrFunctionalBuildingJson.text(object, "kind", "admission kind"))
                || !"admitted".equals(MckrFunctionalBuildingJson.text(object, "targetExecution", "target execution"))
                || MckrFunctionalBuildingJson.integer(object, "targetBlockerCount", 0, 0, "target blocker count") != 0) {
            throw MckrFunctionalBuildingJson.invalid("only a blocker-free target-ready request may execute");
        }
        MckrFunctionalBuildingJson.digest(object, "capabilitySnapshotDigest", "capability snapshot digest");
    }

    /**
     * Splits the source into its sub-objects and passes each to exact with its expected key names
     * before reading any values. Only ids and digests from design, projection, fixture, plan and
     * publication reach the Source record. Members are validated but not stored.
     */
    private static Source decodeSource(JsonObject object) {
        MckrFunctionalBuildingJson.exact(object, "request source", "design", "projection", "fixture",
                "plan", "published", "members");
        JsonObject design = MckrFunctionalBuildingJson.object(object, "design", "source design");
        MckrFunctionalBuildingJson.exact(design, "source design", "designId", "designDigest");
        JsonObject projection = MckrFunctionalBuildingJson.object(object, "projection", "source projection");
        MckrFunctionalBuildingJson.exact(projection, "source projection", "projectionId", "projectionDigest");
        JsonObject fixture = MckrFunctionalBuildingJson.object(object, "fixture", "source fixture");
        MckrFunctionalBuildingJson.exact(fixture, "source fixture", "fixtureId", "fixtureDigest", "structureDigest");
        JsonObject plan = MckrFunctionalBuildingJson.object(object, "plan", "source plan");
        MckrFunctionalBuildingJson.exact(plan, "source plan", "planId", "planDigest");
        JsonObject published = MckrFunctionalBuildingJson.object(object, "published", "source publication");
        MckrFunctionalBuildingJson.exact(published, "source publication", "worldId", "worldVersion",
                "jobId", "outputDigest");
        JsonArray members = MckrFunctionalBuildingJson.array(object, "members", "source members");
        // Exactly two members are required; one or three both fail.
        if (members.size() != 2) {
            throw MckrFunctionalBuildingJson.invalid("Functional Building request requires two member Promotions");
        }
        // Member ids must be strictly ascending by String.compareTo. For example, "a" then "b"
        // passes, while "b" then "a", or "a" then "a", throws. This also rules out duplicates.
        String previous = null;
        for (JsonElement element : members) {
            JsonObject member = MckrFunctionalBuildingJson.object(element, "source member");
            MckrFunctionalBuildingJson.exact(member, "source member", "memberId", "promotionId", "promotionDigest");
            String memberId = MckrFunctionalBuildingJson.token(member, "memberId", "member id");
            if (previous != null && previous.compareTo(memberId) >= 0) {
                throw MckrFunctionalBuildingJson.invalid("source members are not canonical");
            }
            previous = memberId;
            // The Promotion id and digest are read only for their format checks; their values are
            // discarded.
            MckrFunctionalBuildingJson.token(member, "promotionId", "member Promotion id");
            MckrFunctionalBuildingJson.digest(member, "promotionDigest", "member Promotion digest");
        }
        return new Source(
                MckrFunctionalBuildingJson.token(design, "designId", "source design id"),
                MckrFunctionalBuildingJson.digest(design, "designDigest", "source design digest"),
                MckrFunctionalBuildingJson.token(projection, "projectionId", "source projection id"),
                MckrFunctionalBuildingJson.digest(projection, "projectionDigest", "source projection digest"),
                new FixtureBinding(
                        MckrFunctionalBuildingJson.token(fixture, "fixtureId", "source fixture id"),
                        MckrFunctionalBuildingJson.digest(fixture, "fixtureDigest", "source fixture digest"),
                        MckrFunctionalBuildingJson.digest(fixture, "structureDigest", "source structure digest")),
                new PlanBinding(
                        MckrFunctionalBuildingJson.token(plan, "planId", "source plan id"),
                        MckrFunctionalBuildingJson.digest(plan, "planDigest", "source plan digest")),
                new Publication(
                        MckrFunctionalBuildingJson.token(published, "worldId", "source world id"),
                        decodeWorldVersion(MckrFunctionalBuildingJson.object(published, "worldVersion",
                                "source world version")),
                        MckrFunctionalBuildingJson.token(published, "jobId", "source job id"),
                        MckrFunctionalBuildingJson.digest(published, "outputDigest", "source output digest")));
    }

    private static Target decodeTarget(JsonObject object) {
        MckrFunctionalBuildingJson.exact(object, "request target", "edition", "minecraftVersion",
                "loader", "loaderVersion", "targetDigest");
        // Only the "java" edition passes, which is why the record below is built with that literal
        // rather than the read value.
        if (!"java".equals(MckrFunctionalBuildingJson.text(object, "edition", "target edition"))) {
            throw MckrFunctionalBuildingJson.invalid("target edition is unsupported");
        }
        return new Target(
                "java",
                MckrFunctionalBuildingJson.token(object, "minecraftVersion", "Minecraft version"),
                MckrFunctionalBuildingJson.token(object, "loader", "target loader"),
                MckrFunctionalBuildingJson.token(object, "loaderVersion", "target loader version"),
                MckrFunctionalBuildingJson.digest(object, "targetDigest", "target digest"));
    }

    private static WorldVersion decodeWorldVersion(JsonObject object) {
        MckrFunctionalBuildingJson.exact(object, "source world version", "sequence", "commitDigest");
        String sequence = MckrFunctionalBuildingJson.text(object, "sequence", "world version sequence");
        // Accepts an unsigned decimal with no leading zeros: "0" and "42" pass, while "007", "-1",
        // "+3" and "" fail. The sequence stays a String, so a very long number cannot overflow.
        if (!sequence.matches("^(?:0|[1-9][0-9]*)$")) {
            throw MckrFunctionalBuildingJson.invalid("world version sequence is invalid");
        }
        return new WorldVersion(sequence,
                MckrFunctionalBuildingJson.digest(object, "commitDigest", "world version commit digest"));
    }

    /**
     * No fixed values are imposed here; each field only has to pass the token or digest format
     * check.
     */
    private static Verifier decodeVerifier(JsonObject object) {
        MckrFunctionalBuildingJson.exact(object, "request verifier", "verifierId", "version",
                "implementationDigest");
        return new Verifier(
                MckrFunctionalBuildingJson.token(object, "verifierId", "verifier id"),
                MckrFunctionalBuildingJson.token(object, "version", "verifier version"),
                MckrFunctionalBuildingJson.digest(object, "implementationDigest", "verifier implementation digest"));
    }

    private static Driver decodeDriver(JsonObject object) {
        MckrFunctionalBuildingJson.exact(object, "request driver", "kind", "componentId",
                "componentDigest", "testId");
        // The driver kind must be "minecraft-gametest", and below, the test id must equal TEST_ID.
        if (!"minecraft-gametest".equals(MckrFunctionalBuildingJson.text(object, "kind", "driver kind"))) {
            throw MckrFunctionalBuildingJson.invalid("request driver kind is unsupported");
        }
        String testId = MckrFunctionalBuildingJson.token(object, "testId", "driver test id");
        if (!TEST_ID.equals(testId)) {
            throw MckrFunctionalBuildingJson.invalid("request test id is unsupported");
        }
        return new Driver(
                MckrFunctionalBuildingJson.token(object, "componentId", "driver component id"),
                MckrFunctionalBuildingJson.digest(object, "componentDigest", "driver component digest"),
                testId);
    }

    private static void decodeExecution(JsonObject object) {
        MckrFunctionalBuildingJson.exact(object, "request execution", "executorProfile", "repetitions",
                "rotations", "reloadCheckpoint");
        // The profile string is fixed, repetitions must be exactly 2, and the rotations array must
        // equal ROTATIONS in the same order. A permuted array such as one starting with
        // "half-turn" fails.
        if (!"minecraft-gametest:functional-building-v1".equals(
                MckrFunctionalBuildingJson.text(object, "executorProfile", "executor profile"))
                || MckrFunctionalBuildingJson.integer(object, "repetitions", 2, 2, "repetitions") != 2
                || !strings(MckrFunctionalBuildingJson.array(object, "rotations", "rotations")).equals(ROTATIONS)) {
            throw MckrFunctionalBuildingJson.invalid("request execution matrix is unsupported");
        }
        // The reload checkpoint is pinned to a chunk reload of the "building-reload-continuity"
        // scenario after the "exercise" phase; any other value is rejected.
        JsonObject reload = MckrFunctionalBuildingJson.object(object, "reloadCheckpoint", "reload checkpoint");
        MckrFunctionalBuildingJson.exact(reload, "reload checkpoint", "kind", "scenarioId", "afterPhase");
        if (!"chunk-reload".equals(MckrFunctionalBuildingJson.text(reload, "kind", "reload kind"))
                || !"building-reload-continuity".equals(MckrFunctionalBuildingJson.text(
                reload, "scenarioId", "reload scenario"))
                || !"exercise".equals(MckrFunctionalBuildingJson.text(reload, "afterPhase", "reload phase"))) {
            throw MckrFunctionalBuildingJson.invalid("request reload checkpoint is unsupported");
        }
    }

    /**
     * Requires the eight runs (four rotations × two repetitions) in one canonical order. Each
     * entry's values are derived from its position and compared with what the file says.
     */
    private static List<Run> decodeRuns(JsonArray array) {
        if (array.size() != 8) {
            throw MckrFunctionalBuildingJson.invalid("request run matrix must contain eight runs");
        }
        List<Run> result = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject object = MckrFunctionalBuildingJson.object(array.get(index), "request run");
            MckrFunctionalBuildingJson.exact(object, "request run", "runId", "rotation", "repetition");
            // Position maps to rotation and repetition. For example, index 5 gives
            // ROTATIONS.get(2) = "half-turn", repetition 5 % 2 + 1 = 2, and run id "half-turn:2".
            // Index 0 gives "none:1".
            String rotation = ROTATIONS.get(index / 2);
            int repetition = index % 2 + 1;
            String runId = rotation + ":" + repetition;
            // All three fields must match the derived values, so a correct set of runs in a
            // different order still fails.
            if (!runId.equals(MckrFunctionalBuildingJson.text(object, "runId", "run id"))
                    || !rotation.equals(MckrFunctionalBuildingJson.text(object, "rotation", "run rotation"))
                    || MckrFunctionalBuildingJson.integer(object, "repetition", repetition, repetition,
                    "run repetition") != repetition) {
                throw MckrFunctionalBuildingJson.invalid("request run matrix order is invalid");
            }
            // Built from the derived values, which at this point equal the ones in the file.
            result.add(new Run(runId, rotation, repetition));
        }
        return List.copyOf(result);
    }

    /**
     * Allows 1 to 2048 assertions; an empty matrix or one with 2049 entries throws.
     */
    private static List<AssertionContract> decodeAssertions(JsonArray array) {
        if (array.isEmpty() || array.size() > 2048) {
            throw MckrFunctionalBuildingJson.invalid("request assertion matrix size is invalid");
        }
        Set<String> allowedKinds = Set.of("structure-digest", "traversal-passable",
                "clearance-unobstructed", "block-state-property", "member-state-digest");
        // Phases and kinds must come from these fixed sets, so an unknown kind fails the whole
        // request rather than being skipped.
        Set<String> allowedPhases = Set.of("precondition", "exercise", "reset", "post-reload");
        Set<String> ids = new HashSet<>();
        String previous = null;
        List<AssertionContract> result = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject object = MckrFunctionalBuildingJson.object(element, "request assertion");
            MckrFunctionalBuildingJson.exact(object, "request assertion", "scenarioId", "phase",
                    "assertionId", "kind");
            String assertionId = MckrFunctionalBuildingJson.token(object, "assertionId", "assertion id");
            String phase = MckrFunctionalBuildingJson.text(object, "phase", "assertion phase");
            String kind = MckrFunctionalBuildingJson.text(object, "kind", "assertion kind");
            // Assertion ids must be unique and strictly ascending by String.compareTo. For
            // example, "a1" then "a2" passes, while "a2" then "a1" throws as not canonical.
            if (!allowedPhases.contains(phase) || !allowedKinds.contains(kind)
                    || !ids.add(assertionId) || (previous != null && previous.compareTo(assertionId) >= 0)) {
                throw MckrFunctionalBuildingJson.invalid("request assertion matrix is not canonical");
            }
            previous = assertionId;
            // scenarioId only has to pass the token check; it is not matched against any list of
            // scenarios.
            result.add(new AssertionContract(
                    MckrFunctionalBuildingJson.token(object, "scenarioId", "assertion scenario id"),
                    phase, assertionId, kind));
        }
        return List.copyOf(result);
    }

    /**
     * Converts a JSON array into an unmodifiable list of its strings in array order. Any number,
     * boolean, null, object or nested array throws. Keeping the order is what makes the equality
     * test in decodeExecution order-sensitive.
     */
    private static List<String> strings(JsonArray array) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw MckrFunctionalBuildingJson.invalid("string array contains a non-string");
            }
            result.add(element.getAsString());
        }
        return List.copyOf(result);
    }

    /**
     * Holds only the source fields load keeps; member Promotions are checked in decodeSource but
     * have no field here.
     */
    record Source(String designId, String designDigest, String projectionId,
            String projectionDigest, FixtureBinding fixture, PlanBinding plan, Publication published) {
    }

    record FixtureBinding(String fixtureId, String fixtureDigest, String structureDigest) {
    }

    record PlanBinding(String planId, String planDigest) {
    }

    record Publication(String worldId, WorldVersion worldVersion, String jobId, String outputDigest) {
    }

    /**
     * sequence is the validated decimal text, not a parsed number.
     */
    record WorldVersion(String sequence, String commitDigest) {
    }

    /**
     * edition is always "java", because decodeTarget rejects every other value.
     */
    record Target(String edition, String minecraftVersion, String loader, String loaderVersion, String targetDigest) {
    }

    record Verifier(String verifierId, String version, String implementationDigest) {
    }

    record Driver(String componentId, String componentDigest, String testId) {
    }

    /**
     * runId is always rotation + ":" + repetition, with repetition either 1 or 2.
     */
    record Run(String runId, String rotation, int repetition) {
    }

    /**
     * Entries appear in strictly ascending assertionId order, as enforced by decodeAssertions.
     */
    record AssertionContract(String scenarioId, String phase, String assertionId, String kind) {
    }
}
