/*
 * Loads a JSON scenario plan for functional building game tests, checks every section against
 * fixed rules and against a target request, and keeps only the plan identity, bounds, scenarios
 * and an assertion lookup. load is the single entry point: it reads the file under a size cap,
 * then checks format, version and self-digest, and then decodes each section in a fixed order.
 * Most sections are validated and then dropped. decodeScenarios passes one action-id set and one
 * assertion map through decodeActions and decodeAssertions, so ids are unique across the whole
 * plan. bindRequestAssertions then matches that map against the request's assertion matrix. Every
 * rejection is thrown from MckrFunctionalBuildingJson.invalid.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances come only from load through the private constructor, and every field is final and set
 * once, so a loaded plan cannot change after validation; callers read scenarios in file order and
 * assertions by id.
 */
final class MckrFunctionalBuildingScenarioPlan {
  /**
   * Size cap of 262,144 bytes (256 × 1024); it is passed to readObject for the whole file and
   * reused as the upper limit of the declared artifactBytes budget.
   */
  private static final int MAX_BYTES = 256 * 1024;
  /**
   * The closed set of scenario kinds: decodeScenarios rejects any kind outside it and also
   * requires all eight to appear at least once, which is why a plan needs at least eight
   * scenarios.
   */
  private static final Set<String> SCENARIO_KINDS = Set.of(
      "projected-structure-identity", "public-circulation", "maintenance-clearance", "member-smoke",
      "member-non-interference", "member-reset-isolation", "blocked-power-loss-safe-route",
      "building-reload-continuity");
  /**
   * Phase names a scenario phase may carry; decodeScenarios checks membership only, so a scenario
   * may repeat a phase or list phases in any order.
   */
  private static final Set<String> PHASES = Set.of("precondition", "exercise", "reset", "post-reload");
  /**
   * Rotation names accepted by rotation() for member and plan placements; decodeExecution
   * separately fixes the order these four must take in the rotation matrix.
   */
  private static final Set<String> ROTATIONS = Set.of(
      "none", "clockwise-90", "half-turn", "counterclockwise-90");

  private final String planId;
  private final String planDigest;
  private final Bounds bounds;
  private final List<Scenario> scenarios;
  /**
   * Keyed by assertion id and filled across all scenarios and phases by decodeAssertions, so each
   * id maps to exactly one assertion in the plan.
   */
  private final Map<String, Assertion> assertions;

  private MckrFunctionalBuildingScenarioPlan(
      String planId, String planDigest, Bounds bounds, List<Scenario> scenarios,
      Map<String, Assertion> assertions) {
    this.planId = planId;
    this.planDigest = planDigest;
    this.bounds = bounds;
    // List.copyOf and Map.copyOf produce unmodifiable collections, so scenarios() can return the
    // list directly without callers being able to alter it.
    this.scenarios = List.copyOf(scenarios);
    this.assertions = Map.copyOf(assertions);
  }

  /**
   * The request must be the one this plan claims to describe: its source identities and assertion
   * matrix are compared below. The first failing check throws, so the error always points at the
   * earliest wrong section in this order: format, identity, compiler, source, placement, bounds,
   * execution, scenarios, budget, request assertions.
   */
  static MckrFunctionalBuildingScenarioPlan load(
      Path path, MckrFunctionalBuildingTargetRequest request) {
    JsonObject root = MckrFunctionalBuildingJson.readObject(path, MAX_BYTES, "scenario plan");
    MckrFunctionalBuildingJson.exact(root, "scenario plan", "format", "version", "planId",
        "planDigest", "compiler", "source", "placement", "bounds", "execution", "scenarios",
        "budget");
    // The version is read with both bounds set to 1, so the != 1 test only repeats that range; the
    // format string must match exactly.
    if (!MckrFunctionalBuildingJson.text(root, "format", "plan format")
        .equals("mckr.functional-building-scenario-plan")
        || MckrFunctionalBuildingJson.integer(root, "version", 1, 1, "plan version") != 1) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan format or version is unsupported");
    }
    String planId = MckrFunctionalBuildingJson.token(root, "planId", "plan id");
    String planDigest = MckrFunctionalBuildingJson.digest(root, "planDigest", "plan digest");
    // Three conditions hold the plan to its request: the plan id and digest must equal those
    // recorded in the request's source plan, and the digest recomputed over the root with
    // planDigest left out must equal the stored value, so changing any other field without
    // recomputing the digest fails here.
    if (!planId.equals(request.source().plan().planId())
        || !planDigest.equals(request.source().plan().planDigest())
        || !MckrFunctionalBuildingJson.digestWithout(root, "planDigest").equals(planDigest)) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan root or self-digest is detached from Request");
    }
    // These decoders return nothing and serve only to reject bad input; of the remaining sections
    // only bounds and the decoded scenarios are kept.
    decodeCompiler(MckrFunctionalBuildingJson.object(root, "compiler", "plan compiler"));
    decodeSource(MckrFunctionalBuildingJson.object(root, "source", "plan source"), request);
    decodePlacement(MckrFunctionalBuildingJson.object(root, "placement", "plan placement"));
    Bounds bounds = bounds(MckrFunctionalBuildingJson.object(root, "bounds", "plan bounds"),
        "plan bounds");
    decodeExecution(MckrFunctionalBuildingJson.object(root, "execution", "plan execution"));
    DecodeResult decoded = decodeScenarios(
        MckrFunctionalBuildingJson.array(root, "scenarios", "plan scenarios"));
    // artifactBytes is range-checked to 1..MAX_BYTES (at most 262,144) but its value is not
    // stored.
    JsonObject budget = MckrFunctionalBuildingJson.object(root, "budget", "plan budget");
    MckrFunctionalBuildingJson.exact(budget, "plan budget", "artifactBytes");
    MckrFunctionalBuildingJson.integer(budget, "artifactBytes", 1, MAX_BYTES, "plan artifact bytes");
    // Runs last because it needs the complete plan-wide assertion map that decodeScenarios builds.
    bindRequestAssertions(request, decoded.assertions());
    return new MckrFunctionalBuildingScenarioPlan(planId, planDigest, bounds, decoded.scenarios(),
        decoded.assertions());
  }

  String planId() {
    return planId;
  }

  String planDigest() {
    return planDigest;
  }

  Bounds bounds() {
    return bounds;
  }

  List<Scenario> scenarios() {
    return scenarios;
  }

  /**
   * Lookup for callers holding an assertion id; an unknown id throws the same invalid error used
   * during decoding instead of returning null.
   */
  Assertion assertion(String assertionId) {
    Assertion value = assertions.get(assertionId);
    if (value == null) {
      throw MckrFunctionalBuildingJson.invalid("Plan assertion is absent: " + assertionId);
    }
    return value;
  }

  /**
   * The compiler id must be the fixed string, and the version must fall within 1..2 as enforced by
   * integer(); the trailing < 1 test adds nothing beyond that range.
   */
  private static void decodeCompiler(JsonObject value) {
    MckrFunctionalBuildingJson.exact(value, "plan compiler", "compilerId", "compilerVersion");
    if (!MckrFunctionalBuildingJson.text(value, "compilerId", "compiler id")
        .equals("functional-building-contract-compiler")
        || MckrFunctionalBuildingJson.integer(
            value, "compilerVersion", 1, 2, "compiler version") < 1) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan compiler is unsupported");
    }
  }

  private static void decodeSource(
      JsonObject value, MckrFunctionalBuildingTargetRequest request) {
    // Each nested identity object has its key set checked first. All identity values are then
    // compared in one short-circuit chain, so the first mismatch stops further reads and yields a
    // single generic detached error.
    MckrFunctionalBuildingJson.exact(value, "plan source", "design", "projection", "fixture",
        "published", "navigationValidationDigest", "architecturalReview", "members", "traversals");
    JsonObject design = MckrFunctionalBuildingJson.object(value, "design", "plan source design");
    MckrFunctionalBuildingJson.exact(design, "plan source design", "designId", "designDigest");
    JsonObject projection = MckrFunctionalBuildingJson.object(
        value, "projection", "plan source projection");
    MckrFunctionalBuildingJson.exact(
        projection, "plan source projection", "projectionId", "projectionDigest");
    JsonObject fixture = MckrFunctionalBuildingJson.object(value, "fixture", "plan source fixture");
    MckrFunctionalBuildingJson.exact(fixture, "plan source fixture", "fixtureId", "fixtureDigest",
        "structureDigest");
    JsonObject published = MckrFunctionalBuildingJson.object(
        value, "published", "plan source publication");
    MckrFunctionalBuildingJson.exact(published, "plan source publication", "worldId", "worldVersion",
        "jobId", "outputDigest");
    MckrFunctionalBuildingTargetRequest.Source source = request.source();
    // The design, projection and fixture values must equal the request source field for field; the
    // fixture contributes three values (id, digest and structure digest).
    if (!MckrFunctionalBuildingJson.text(design, "designId", "plan design id")
        .equals(source.designId())
        || !MckrFunctionalBuildingJson.text(design, "designDigest", "plan design digest")
            .equals(source.designDigest())
        || !MckrFunctionalBuildingJson.text(projection, "projectionId", "plan projection id")
            .equals(source.projectionId())
        || !MckrFunctionalBuildingJson.text(projection, "projectionDigest", "plan projection digest")
            .equals(source.projectionDigest())
        || !MckrFunctionalBuildingJson.text(fixture, "fixtureId", "plan fixture id")
            .equals(source.fixture().fixtureId())
        || !MckrFunctionalBuildingJson.text(fixture, "fixtureDigest", "plan fixture digest")
            .equals(source.fixture().fixtureDigest())
        || !MckrFunctionalBuildingJson.text(fixture, "structureDigest", "plan structure digest")
            .equals(source.fixture().structureDigest())
        || !publicationMatches(published, source.published())) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan source is detached from Request");
    }
    // The navigation validation digest is only checked for form; nothing here compares it with the
    // request.
    MckrFunctionalBuildingJson.digest(value, "navigationValidationDigest", "navigation validation digest");
    JsonObject review = MckrFunctionalBuildingJson.object(
        value, "architecturalReview", "architectural review");
    MckrFunctionalBuildingJson.exact(
        review, "architectural review", "receiptId", "receiptDigest", "status");
    // Status is checked before the receipt fields are read, so an unapproved review is reported
    // even if its receipt id or digest is also malformed.
    if (!MckrFunctionalBuildingJson.text(review, "status", "review status").equals("approved")) {
      throw MckrFunctionalBuildingJson.invalid("architectural review was not approved");
    }
    MckrFunctionalBuildingJson.token(review, "receiptId", "review receipt id");
    MckrFunctionalBuildingJson.digest(review, "receiptDigest", "review receipt digest");
    // Members and traversal identities are validated here but none of their values are retained in
    // the plan.
    decodeMembers(MckrFunctionalBuildingJson.array(value, "members", "plan members"));
    decodeTraversalIdentities(MckrFunctionalBuildingJson.array(
        value, "traversals", "plan traversal identities"));
  }

  /**
   * All four publication values must match. worldVersion is a nested object handled by
   * worldVersionMatches, which runs its own key check because decodeSource only checks the
   * publication level.
   */
  private static boolean publicationMatches(
      JsonObject value, MckrFunctionalBuildingTargetRequest.Publication expected) {
    return MckrFunctionalBuildingJson.text(value, "worldId", "plan world id")
            .equals(expected.worldId())
        && worldVersionMatches(
            MckrFunctionalBuildingJson.object(value, "worldVersion", "plan world version"),
            expected.worldVersion())
        && MckrFunctionalBuildingJson.text(value, "jobId", "plan job id").equals(expected.jobId())
        && MckrFunctionalBuildingJson.text(value, "outputDigest", "plan output digest")
            .equals(expected.outputDigest());
  }

  private static boolean worldVersionMatches(
      JsonObject value, MckrFunctionalBuildingTargetRequest.WorldVersion expected) {
    MckrFunctionalBuildingJson.exact(value, "plan world version", "sequence", "commitDigest");
    // Both the sequence and the commit digest are read as text and compared with equals against
    // the request values, so the sequence is matched as a string, not as a number.
    return MckrFunctionalBuildingJson.text(value, "sequence", "plan version sequence")
            .equals(expected.sequence())
        && MckrFunctionalBuildingJson.text(value, "commitDigest", "plan version commit digest")
            .equals(expected.commitDigest());
  }

  private static void decodeMembers(JsonArray values) {
    // Exactly two members are required, no more and no fewer.
    if (values.size() != 2) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan requires two members");
    }
    String previous = null;
    for (JsonElement element : values) {
      JsonObject value = MckrFunctionalBuildingJson.object(element, "plan member");
      MckrFunctionalBuildingJson.exact(value, "plan member", "memberId", "profileId",
          "profileDigest", "promotionId", "promotionDigest", "sourcePlanId", "sourcePlanDigest",
          "mechanism", "placement", "worldBounds");
      String memberId = MckrFunctionalBuildingJson.token(value, "memberId", "member id");
      // Member ids must strictly ascend by String.compareTo: "a" then "b" passes, "b" then "a"
      // fails, and a repeated "a" also fails because compareTo returns 0, so this one check also
      // enforces uniqueness.
      if (previous != null && previous.compareTo(memberId) >= 0) {
        throw MckrFunctionalBuildingJson.invalid("scenario Plan members are not canonical");
      }
      previous = memberId;
      MckrFunctionalBuildingJson.token(value, "profileId", "member profile id");
      MckrFunctionalBuildingJson.digest(value, "profileDigest", "member profile digest");
      MckrFunctionalBuildingJson.token(value, "promotionId", "member Promotion id");
      MckrFunctionalBuildingJson.digest(value, "promotionDigest", "member Promotion digest");
      MckrFunctionalBuildingJson.token(value, "sourcePlanId", "member source Plan id");
      MckrFunctionalBuildingJson.digest(value, "sourcePlanDigest", "member source Plan digest");
      JsonObject mechanism = MckrFunctionalBuildingJson.object(value, "mechanism", "member mechanism");
      MckrFunctionalBuildingJson.exact(mechanism, "member mechanism", "topologyId",
          "topologyVersion", "contractDigest", "smokeRecipeId");
      MckrFunctionalBuildingJson.token(mechanism, "topologyId", "member topology id");
      // The topology version must lie in 1..65535; the other mechanism fields are checked only for
      // token or digest form.
      MckrFunctionalBuildingJson.integer(mechanism, "topologyVersion", 1, 65535, "member topology version");
      MckrFunctionalBuildingJson.digest(mechanism, "contractDigest", "member mechanism contract digest");
      MckrFunctionalBuildingJson.token(mechanism, "smokeRecipeId", "member smoke recipe id");
      JsonObject placement = MckrFunctionalBuildingJson.object(value, "placement", "member placement");
      MckrFunctionalBuildingJson.exact(placement, "member placement", "anchorAt", "rotation");
      // The anchor goes through point, which accepts only a three-element array, whereas
      // worldBounds below also accepts the {x, y, z} object form through coordinatePoint.
      point(placement.get("anchorAt"), "member anchor");
      rotation(MckrFunctionalBuildingJson.text(placement, "rotation", "member rotation"));
      bounds(MckrFunctionalBuildingJson.object(value, "worldBounds", "member world bounds"),
          "member world bounds");
    }
  }

  private static void decodeTraversalIdentities(JsonArray values) {
    // Between 1 and 256 identities are allowed; the ascending check below rejects duplicates in
    // the same way as decodeMembers.
    if (values.isEmpty() || values.size() > 256) {
      throw MckrFunctionalBuildingJson.invalid("Plan traversal identity count is invalid");
    }
    String previous = null;
    for (JsonElement element : values) {
      JsonObject value = MckrFunctionalBuildingJson.object(element, "traversal identity");
      MckrFunctionalBuildingJson.exact(value, "traversal identity", "traversalId", "traversalDigest");
      String id = MckrFunctionalBuildingJson.token(value, "traversalId", "traversal id");
      if (previous != null && previous.compareTo(id) >= 0) {
        throw MckrFunctionalBuildingJson.invalid("Plan traversal identities are not canonical");
      }
      previous = id;
      MckrFunctionalBuildingJson.digest(value, "traversalDigest", "traversal digest");
    }
  }

  /**
   * Both anchors must use the three-element array form, and the rotation must be one of ROTATIONS;
   * none of these values are kept.
   */
  private static void decodePlacement(JsonObject value) {
    MckrFunctionalBuildingJson.exact(
        value, "plan placement", "sourceAnchor", "anchorAt", "rotation");
    point(value.get("sourceAnchor"), "source anchor");
    point(value.get("anchorAt"), "placement anchor");
    rotation(MckrFunctionalBuildingJson.text(value, "rotation", "placement rotation"));
  }

  private static void decodeExecution(JsonObject value) {
    MckrFunctionalBuildingJson.exact(value, "plan execution", "executorProfile", "repetitions",
        "rotations", "reloadCheckpoint");
    // The executor profile must be the fixed string, and repetitions is read with both bounds set
    // to 2, so only the value 2 passes.
    if (!MckrFunctionalBuildingJson.text(value, "executorProfile", "executor profile")
            .equals("minecraft-gametest:functional-building-v1")
        || MckrFunctionalBuildingJson.integer(value, "repetitions", 2, 2, "repetitions") != 2) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan execution profile is unsupported");
    }
    JsonArray rotations = MckrFunctionalBuildingJson.array(value, "rotations", "Plan rotations");
    // The rotation matrix must list every rotation in exactly this order.
    List<String> expected = List.of(
        "none", "clockwise-90", "half-turn", "counterclockwise-90");
    // The length is checked first so that the positional loop cannot index past either list. For
    // example, a three-entry array fails here, and a four-entry array with clockwise-90 and
    // half-turn swapped fails at index 1.
    if (rotations.size() != expected.size()) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan rotation matrix is invalid");
    }
    for (int index = 0; index < expected.size(); index++) {
      if (!rotations.get(index).getAsString().equals(expected.get(index))) {
        throw MckrFunctionalBuildingJson.invalid("scenario Plan rotation matrix is invalid");
      }
    }
    JsonObject reload = MckrFunctionalBuildingJson.object(
        value, "reloadCheckpoint", "Plan reload checkpoint");
    MckrFunctionalBuildingJson.exact(
        reload, "Plan reload checkpoint", "kind", "scenarioId", "afterPhase");
    // The checkpoint is fixed: a chunk reload after the exercise phase of the scenario id
    // building-reload-continuity. Nothing here checks that a scenario with that id exists.
    if (!MckrFunctionalBuildingJson.text(reload, "kind", "reload kind").equals("chunk-reload")
        || !MckrFunctionalBuildingJson.text(reload, "scenarioId", "reload scenario")
            .equals("building-reload-continuity")
        || !MckrFunctionalBuildingJson.text(reload, "afterPhase", "reload phase")
            .equals("exercise")) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan reload checkpoint is invalid");
    }
  }

  private static DecodeResult decodeScenarios(JsonArray values) {
    // 8 to 64 scenarios are allowed; the minimum of eight matches the eight kinds, all of which
    // must appear.
    if (values.size() < 8 || values.size() > 64) {
      throw MckrFunctionalBuildingJson.invalid("scenario Plan case count is invalid");
    }
    // The action-id set and assertion map are shared by every scenario and phase, so an id
    // repeated in a different scenario is rejected just like one repeated within a phase.
    Set<String> actionIds = new HashSet<>();
    Map<String, Assertion> assertions = new HashMap<>();
    Set<String> observedKinds = new HashSet<>();
    List<Scenario> scenarios = new ArrayList<>();
    String previousScenario = null;
    for (JsonElement element : values) {
      JsonObject value = MckrFunctionalBuildingJson.object(element, "scenario");
      MckrFunctionalBuildingJson.exact(value, "scenario", "scenarioId", "kind", "memberScope", "phases");
      String scenarioId = MckrFunctionalBuildingJson.token(value, "scenarioId", "scenario id");
      String kind = MckrFunctionalBuildingJson.text(value, "kind", "scenario kind");
      // An unknown kind and a scenario id that does not sort strictly after the previous one give
      // the same error; for example, "case-b" after "case-a" passes, while a repeated "case-a"
      // fails.
      if (!SCENARIO_KINDS.contains(kind)
          || previousScenario != null && previousScenario.compareTo(scenarioId) >= 0) {
        throw MckrFunctionalBuildingJson.invalid("scenario cases are not canonical");
      }
      previousScenario = scenarioId;
      observedKinds.add(kind);
      // memberScope must be ascending tokens; it is not stored and not compared with the decoded
      // member ids.
      decodeCanonicalTokens(
          MckrFunctionalBuildingJson.array(value, "memberScope", "scenario member scope"),
          "scenario member scope");
      JsonArray phaseValues = MckrFunctionalBuildingJson.array(value, "phases", "scenario phases");
      // Each scenario needs 1 to 8 phases.
      if (phaseValues.isEmpty() || phaseValues.size() > 8) {
        throw MckrFunctionalBuildingJson.invalid("scenario phase count is invalid");
      }
      List<Phase> phases = new ArrayList<>();
      for (JsonElement phaseElement : phaseValues) {
        JsonObject phase = MckrFunctionalBuildingJson.object(phaseElement, "scenario phase");
        MckrFunctionalBuildingJson.exact(phase, "scenario phase", "phase", "maximumTicks",
            "actions", "assertions");
        String phaseName = MckrFunctionalBuildingJson.text(phase, "phase", "phase name");
        if (!PHASES.contains(phaseName)) {
          throw MckrFunctionalBuildingJson.invalid("scenario phase name is invalid");
        }
        // The tick limit is bounded to 0..12000, and zero is accepted.
        int maximumTicks = MckrFunctionalBuildingJson.integer(
            phase, "maximumTicks", 0, 12000, "phase maximum ticks");
        List<Action> actions = decodeActions(
            MckrFunctionalBuildingJson.array(phase, "actions", "phase actions"), actionIds);
        List<Assertion> phaseAssertions = decodeAssertions(
            MckrFunctionalBuildingJson.array(phase, "assertions", "phase assertions"),
            scenarioId, phaseName, assertions);
        phases.add(new Phase(phaseName, maximumTicks, actions, phaseAssertions));
      }
      scenarios.add(new Scenario(scenarioId, kind, phases));
    }
    // Runs after every scenario is read: each of the eight kinds must have been seen at least
    // once, in any order and with repeats allowed.
    if (!observedKinds.containsAll(SCENARIO_KINDS)) {
      throw MckrFunctionalBuildingJson.invalid(
          "scenario Plan does not close all required cases and assertions");
    }
    return new DecodeResult(List.copyOf(scenarios), Map.copyOf(assertions));
  }

  /**
   * A phase may have zero to 16 actions. The action kind is read first and decides which keys the
   * object may carry, so an unknown kind fails before its id is read.
   */
  private static List<Action> decodeActions(JsonArray values, Set<String> actionIds) {
    if (values.size() > 16) {
      throw MckrFunctionalBuildingJson.invalid("phase action count is invalid");
    }
    List<Action> result = new ArrayList<>();
    for (JsonElement element : values) {
      JsonObject value = MckrFunctionalBuildingJson.object(element, "scenario action");
      String kind = MckrFunctionalBuildingJson.text(value, "kind", "action kind");
      if (kind.equals("use-block") || kind.equals("remove-block")) {
        MckrFunctionalBuildingJson.exact(value, "block action", "actionId", "kind", "memberId", "at");
      } else if (kind.equals("restore-block")) {
        MckrFunctionalBuildingJson.exact(value, "restore action", "actionId", "kind", "memberId",
            "at", "state");
      } else {
        throw MckrFunctionalBuildingJson.invalid("action kind is outside the closed v1 set");
      }
      String actionId = MckrFunctionalBuildingJson.token(value, "actionId", "action id");
      // Set.add returns false for an id already seen anywhere in the plan. Action ids need not
      // ascend, unlike member, scenario and assertion ids.
      if (!actionIds.add(actionId)) {
        throw MckrFunctionalBuildingJson.invalid("action id is duplicated");
      }
      // Only restore-block reads a state; use-block and remove-block actions store null there.
      String state = kind.equals("restore-block")
          ? MckrFunctionalBuildingJson.text(value, "state", "restore BlockState") : null;
      result.add(new Action(
          actionId, kind, MckrFunctionalBuildingJson.token(value, "memberId", "action member id"),
          point(value.get("at"), "action point"), state));
    }
    return List.copyOf(result);
  }

  /**
   * Each phase needs 1 to 32 assertions. The kind selects the permitted keys, baseAssertion reads
   * the id and common fields, and one with-method fills the kind-specific group on a copy.
   */
  private static List<Assertion> decodeAssertions(
      JsonArray values, String scenarioId, String phase,
      Map<String, Assertion> allAssertions) {
    if (values.isEmpty() || values.size() > 32) {
      throw MckrFunctionalBuildingJson.invalid("phase assertion count is invalid");
    }
    List<Assertion> result = new ArrayList<>();
    String previous = null;
    for (JsonElement element : values) {
      JsonObject value = MckrFunctionalBuildingJson.object(element, "scenario assertion");
      String kind = MckrFunctionalBuildingJson.text(value, "kind", "assertion kind");
      Assertion assertion;
      if (kind.equals("structure-digest")) {
        MckrFunctionalBuildingJson.exact(value, "structure assertion", "assertionId", "kind",
            "expectedStructureDigest");
        // A structure-digest assertion carries only the expected digest; all its other
        // kind-specific fields stay empty.
        assertion = baseAssertion(value, scenarioId, phase, kind)
            .withStructureDigest(MckrFunctionalBuildingJson.digest(
                value, "expectedStructureDigest", "expected structure digest"));
      } else if (kind.equals("traversal-passable") || kind.equals("clearance-unobstructed")) {
        MckrFunctionalBuildingJson.exact(value, "traversal assertion", "assertionId", "kind",
            "traversalId", "traversalDigest", "traversalKind", "purpose", "egressPolicy",
            "pathCells", "supportCells", "clearanceCells");
        // Both traversal kinds share one shape: three cell lists, each decoded by points, so each
        // must be non-empty, hold at most 4096 cells and be in canonical order.
        assertion = baseAssertion(value, scenarioId, phase, kind)
            .withTraversal(
                MckrFunctionalBuildingJson.token(value, "traversalId", "traversal id"),
                MckrFunctionalBuildingJson.digest(value, "traversalDigest", "traversal digest"),
                MckrFunctionalBuildingJson.token(value, "traversalKind", "traversal kind"),
                MckrFunctionalBuildingJson.token(value, "egressPolicy", "egress policy"),
                points(MckrFunctionalBuildingJson.array(value, "pathCells", "path cells"), "path cell"),
                points(MckrFunctionalBuildingJson.array(value, "supportCells", "support cells"), "support cell"),
                points(MckrFunctionalBuildingJson.array(value, "clearanceCells", "clearance cells"), "clearance cell"));
        // purpose is checked for token form after the assertion is built and is not stored in it.
        MckrFunctionalBuildingJson.token(value, "purpose", "traversal purpose");
      } else if (kind.equals("block-state-property")) {
        MckrFunctionalBuildingJson.exact(value, "block-state assertion", "assertionId", "kind",
            "memberId", "at", "property", "comparison", "expected");
        String property = MckrFunctionalBuildingJson.text(value, "property", "BlockState property");
        String expected = MckrFunctionalBuildingJson.text(value, "expected", "BlockState expected value");
        // Only three properties, the literal comparison "equals" and the text "true" or "false"
        // are accepted; expected is kept as that string, not converted to a boolean.
        if (!Set.of("lit", "open", "powered").contains(property)
            || !MckrFunctionalBuildingJson.text(value, "comparison", "BlockState comparison")
                .equals("equals")
            || !Set.of("false", "true").contains(expected)) {
          throw MckrFunctionalBuildingJson.invalid("block-state assertion is unsupported");
        }
        assertion = baseAssertion(value, scenarioId, phase, kind)
            .withBlockState(MckrFunctionalBuildingJson.token(value, "memberId", "assertion member id"),
                point(value.get("at"), "block-state assertion point"), property, expected);
      } else if (kind.equals("member-state-digest")) {
        MckrFunctionalBuildingJson.exact(value, "member-state assertion", "assertionId", "kind",
            "memberId", "bounds", "reference");
        String reference = MckrFunctionalBuildingJson.text(value, "reference", "member-state reference");
        // The reference must be one of the two baseline names, and the member-state bounds go
        // through bounds(), so min must not exceed max on any axis.
        if (!Set.of("phase-baseline", "published-baseline").contains(reference)) {
          throw MckrFunctionalBuildingJson.invalid("member-state reference is unsupported");
        }
        assertion = baseAssertion(value, scenarioId, phase, kind)
            .withMemberState(MckrFunctionalBuildingJson.token(value, "memberId", "assertion member id"),
                bounds(MckrFunctionalBuildingJson.object(value, "bounds", "member-state bounds"),
                    "member-state bounds"), reference);
      } else {
        throw MckrFunctionalBuildingJson.invalid("assertion kind is outside the closed v1 set");
      }
      // Ids must ascend within a phase and be unique across the whole plan.
      if (previous != null && previous.compareTo(assertion.assertionId()) >= 0
          || allAssertions.putIfAbsent(assertion.assertionId(), assertion) != null) {
        throw MckrFunctionalBuildingJson.invalid("assertion ids are not canonical and unique");
      }
      // previous holds the last accepted id in this phase. Because || short-circuits, the map is
      // written only when the order check passes; either failure abandons the whole load.
      previous = assertion.assertionId();
      result.add(assertion);
    }
    return List.copyOf(result);
  }

  /**
   * Builds the common part of every assertion from the id token plus scenario, phase and kind; all
   * kind-specific fields start null, the cell lists start empty, and the 17-argument constructor
   * sets reference to null.
   */
  private static Assertion baseAssertion(
      JsonObject value, String scenarioId, String phase, String kind) {
    return new Assertion(
        MckrFunctionalBuildingJson.token(value, "assertionId", "assertion id"), scenarioId,
        phase, kind, null, null, null, null, null, List.of(), List.of(), List.of(),
        null, null, null, null, null);
  }

  /**
   * Requires the same count on both sides and, for each request contract, an assertion with that
   * id and the same scenario, phase and kind. For example, a contract expecting phase "reset"
   * fails when the plan places that id in "exercise".
   */
  private static void bindRequestAssertions(
      MckrFunctionalBuildingTargetRequest request, Map<String, Assertion> assertions) {
    if (assertions.size() != request.assertions().size()) {
      throw MckrFunctionalBuildingJson.invalid("Request assertion matrix is detached from Plan");
    }
    for (MckrFunctionalBuildingTargetRequest.AssertionContract contract : request.assertions()) {
      Assertion assertion = assertions.get(contract.assertionId());
      if (assertion == null || !assertion.scenarioId().equals(contract.scenarioId())
          || !assertion.phase().equals(contract.phase())
          || !assertion.kind().equals(contract.kind())) {
        throw MckrFunctionalBuildingJson.invalid("Request assertion matrix is detached from Plan");
      }
    }
  }

  /**
   * Every element must be a JSON string matching the TOKEN pattern and sort strictly after the
   * previous one; an empty array passes, since the loop never runs.
   */
  private static void decodeCanonicalTokens(JsonArray values, String label) {
    String previous = null;
    for (JsonElement element : values) {
      if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
        throw MckrFunctionalBuildingJson.invalid(label + " contains a non-string");
      }
      String value = element.getAsString();
      if (!MckrFunctionalBuildingJson.TOKEN.matcher(value).matches()
          || previous != null && previous.compareTo(value) >= 0) {
        throw MckrFunctionalBuildingJson.invalid(label + " is not canonical");
      }
      previous = value;
    }
  }

  /**
   * A list must hold 1 to 4096 cells; each cell is decoded by point before the order check.
   */
  private static List<Point> points(JsonArray values, String label) {
    if (values.isEmpty() || values.size() > 4096) {
      throw MckrFunctionalBuildingJson.invalid(label + " count is invalid");
    }
    List<Point> result = new ArrayList<>();
    for (JsonElement value : values) {
      result.add(point(value, label));
    }
    // Removing duplicates and sorting gives the canonical form, so equality holds only if the
    // input has no duplicate and is already in (y, x, z) order. For example, [[5,0,0],[0,1,0]]
    // passes because y 0 comes before y 1, [[0,1,0],[5,0,0]] fails, and [[1,2,3],[1,2,3]] fails
    // because distinct drops one.
    List<Point> canonical = result.stream()
        .distinct()
        .sorted(Point.CANONICAL)
        .toList();
    if (!result.equals(canonical)) {
      throw MckrFunctionalBuildingJson.invalid(label + " list is not canonical");
    }
    return List.copyOf(result);
  }

  /**
   * The null test covers a missing key, since JsonObject.get returns null for an absent member.
   */
  private static Point point(JsonElement element, String label) {
    if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3) {
      throw MckrFunctionalBuildingJson.invalid(label + " must contain three coordinates");
    }
    JsonArray value = element.getAsJsonArray();
    return new Point(
        coordinate(value.get(0), label + " x"),
        coordinate(value.get(1), label + " y"),
        coordinate(value.get(2), label + " z"));
  }

  /**
   * Each corner may use the array or the object form. Equal values on an axis are allowed, so a
   * one-cell box passes, while min x 4 with max x 3 is rejected.
   */
  private static Bounds bounds(JsonObject value, String label) {
    MckrFunctionalBuildingJson.exact(value, label, "min", "max");
    Point min = coordinatePoint(value.get("min"), label + " minimum");
    Point max = coordinatePoint(value.get("max"), label + " maximum");
    if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
      throw MckrFunctionalBuildingJson.invalid(label + " is inverted");
    }
    return new Bounds(min, max);
  }

  // Accepts either an [x, y, z] array or an {x, y, z} object.
  private static Point coordinatePoint(JsonElement element, String label) {
    if (element != null && element.isJsonArray()) {
      return point(element, label);
    }
    JsonObject value = MckrFunctionalBuildingJson.object(element, label);
    MckrFunctionalBuildingJson.exact(value, label, "x", "y", "z");
    return new Point(
        MckrFunctionalBuildingJson.integer(value, "x", Integer.MIN_VALUE, Integer.MAX_VALUE, label + " x"),
        MckrFunctionalBuildingJson.integer(value, "y", Integer.MIN_VALUE, Integer.MAX_VALUE, label + " y"),
        MckrFunctionalBuildingJson.integer(value, "z", Integer.MIN_VALUE, Integer.MAX_VALUE, label + " z"));
  }

  private static int coordinate(JsonElement value, String label) {
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
      throw MckrFunctionalBuildingJson.invalid(label + " must be an integer");
    }
    // getAsLong truncates fractions, so comparing with getAsDouble rejects them: 2.5 gives the
    // long 2 and the double 2.5, which differ, while 2.0 passes. The int range is checked before
    // the cast, so the cast cannot wrap.
    long result = value.getAsLong();
    if (value.getAsDouble() != result || result < Integer.MIN_VALUE || result > Integer.MAX_VALUE) {
      throw MckrFunctionalBuildingJson.invalid(label + " is out of range");
    }
    return (int) result;
  }

  /**
   * Membership in ROTATIONS is the only check; the name is not returned or stored.
   */
  private static void rotation(String value) {
    if (!ROTATIONS.contains(value)) {
      throw MckrFunctionalBuildingJson.invalid("placement rotation is unsupported");
    }
  }

  /**
   * Value equality of the record is what lets points() drop duplicate cells with distinct().
   */
  record Point(int x, int y, int z) {
    // Canonical cell order: by y, then x, then z.
    private static final Comparator<Point> CANONICAL = Comparator.comparingInt(Point::y)
        .thenComparingInt(Point::x)
        .thenComparingInt(Point::z);
  }
  /**
   * min is never above max on any axis, as enforced by bounds() before construction.
   */
  record Bounds(Point min, Point max) {}
  /**
   * state is non-null only for restore-block actions.
   */
  record Action(String actionId, String kind, String memberId, Point at, String state) {}
  /**
   * One record serves all four assertion kinds; the fields of the other kinds stay null, or empty
   * lists for the cell lists.
   */
  record Assertion(
      String assertionId, String scenarioId, String phase, String kind,
      String expectedStructureDigest, String traversalId, String traversalDigest,
      String traversalKind, String egressPolicy, List<Point> pathCells,
      List<Point> supportCells, List<Point> clearanceCells,
      String memberId, Point at, String property, String expected,
      Bounds memberBounds, String reference) {
    /**
     * Used only by baseAssertion, and delegates with reference set to null.
     */
    private Assertion(
        String assertionId, String scenarioId, String phase, String kind,
        String expectedStructureDigest, String traversalId, String traversalDigest,
        String traversalKind, String egressPolicy, List<Point> pathCells,
        List<Point> supportCells, List<Point> clearanceCells,
        String memberId, Point at, String property, String expected,
        Bounds memberBounds) {
      this(assertionId, scenarioId, phase, kind, expectedStructureDigest, traversalId,
          traversalDigest, traversalKind, egressPolicy, pathCells, supportCells,
          clearanceCells, memberId, at, property, expected, memberBounds, null);
    }

    /**
     * Each with-method copies every component and replaces one group; withBlockState and
     * withMemberState both write memberId through their id parameter.
     */
    Assertion withStructureDigest(String value) {
      return new Assertion(assertionId, scenarioId, phase, kind, value,
          traversalId, traversalDigest, traversalKind, egressPolicy, pathCells,
          supportCells, clearanceCells, memberId, at, property, expected, memberBounds,
          reference);
    }

    Assertion withTraversal(
        String id, String digest, String traversalKindValue, String policy,
        List<Point> path, List<Point> support, List<Point> clearance) {
      return new Assertion(assertionId, scenarioId, phase, kind, expectedStructureDigest,
          id, digest, traversalKindValue, policy, path, support, clearance,
          memberId, at, property, expected, memberBounds, reference);
    }

    Assertion withBlockState(
        String id, Point point, String propertyName, String expectedValue) {
      return new Assertion(assertionId, scenarioId, phase, kind, expectedStructureDigest,
          traversalId, traversalDigest, traversalKind, egressPolicy, pathCells,
          supportCells, clearanceCells, id, point, propertyName, expectedValue, memberBounds,
          reference);
    }

    Assertion withMemberState(String id, Bounds bounds, String referenceName) {
      return new Assertion(assertionId, scenarioId, phase, kind, expectedStructureDigest,
          traversalId, traversalDigest, traversalKind, egressPolicy, pathCells,
          supportCells, clearanceCells, id, at, property, expected, bounds, referenceName);
    }
  }
  /**
   * Holds the phase name, the tick limit, and the actions and assertions in file order.
   */
  record Phase(
      String phase, int maximumTicks,
      List<Action> actions, List<Assertion> assertions) {}
  /**
   * The kind is one of SCENARIO_KINDS, and the phases are in file order.
   */
  record Scenario(String scenarioId, String kind, List<Phase> phases) {}
  /**
   * Lets decodeScenarios return the scenarios and the plan-wide assertion map from a single pass.
   */
  private record DecodeResult(List<Scenario> scenarios, Map<String, Assertion> assertions) {}
}
