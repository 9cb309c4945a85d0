/*
 * Reads the timed scenario plan file and checks it against a request that has already been loaded.
 * load matches the plan id and digest with the request's plan binding, checks the plan's
 * self-digest, then walks the three scenarios and decodes each phase's actions and assertions
 * through the private helpers. Two accumulators span the whole walk: a set of action ids, shared
 * with decodeActions so that each id appears once in the plan, and the list of assertion ids in
 * the order met, which must equal request.assertionIds() at the end. The result is an immutable
 * tree of records.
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
 * Loads and validates the timed redstone-delay scenario plan against its request. The plan holds
 * the three scenarios in a fixed order; its assertions, walked scenario by scenario and phase by
 * phase, must be exactly the request's assertion ids in the request's order.
 */
final class MckrPrecisionTimedScenarioPlan {
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Largest game tick a timed assertion may name; it bounds byGameTick and throughGameTick.
     */
    private static final int MAX_TICKS = 400;
    /**
     * The only accepted scenario order: load compares the scenario at each position with the entry
     * at the same index here.
     */
    private static final List<String> SCENARIOS = List.of(
            "activate-delayed-output", "blocked-delay-line", "deactivate-delayed-output");
    /**
     * Allowed phase names. The set's size of four also caps the phases per scenario. Phases are
     * kept in the order written, and that order is not checked.
     */
    private static final Set<String> PHASES = Set.of("precondition", "setup", "exercise", "reset");
    /**
     * Property names and expected values stay strings; the booleans are the texts false and true.
     */
    private static final Set<String> PROPERTIES = Set.of("lit", "powered", "power");
    private static final Set<String> BOOLEANS = Set.of("false", "true");

    private final List<Scenario> scenarios;

    private MckrPrecisionTimedScenarioPlan(List<Scenario> scenarios) {
        this.scenarios = List.copyOf(scenarios);
    }

    static MckrPrecisionTimedScenarioPlan load(Path planPath, MckrPrecisionTargetRequest request) {
        JsonObject root = MckrFunctionalBuildingJson.readObject(planPath, MAX_BYTES, "timed Plan");
        MckrFunctionalBuildingJson.exact(root, "timed Plan", "format", "version", "planId", "planDigest",
                "scenarios");
        // The format must match exactly, and the version is pinned to 1 by passing 1 as both
        // bounds.
        if (!"mckr.precision-timed-scenario-plan".equals(
                MckrFunctionalBuildingJson.text(root, "format", "timed Plan format"))
                || MckrFunctionalBuildingJson.integer(root, "version", 1, 1, "timed Plan version") != 1) {
            throw MckrFunctionalBuildingJson.invalid("timed Plan format or version is unsupported");
        }
        String planDigest = MckrFunctionalBuildingJson.digest(root, "planDigest", "timed Plan digest");
        // The plan id and digest must equal the request's PlanBinding, and planDigest must equal
        // what digestWithout returns for the root without that key. If any of the three fails,
        // loading stops.
        if (!MckrFunctionalBuildingJson.token(root, "planId", "timed Plan id").equals(request.plan().planId())
                || !planDigest.equals(request.plan().planDigest())
                || !MckrFunctionalBuildingJson.digestWithout(root, "planDigest").equals(planDigest)) {
            throw MckrFunctionalBuildingJson.invalid("timed Plan root or self-digest is detached from Request");
        }
        JsonArray values = MckrFunctionalBuildingJson.array(root, "scenarios", "timed Plan scenarios");
        // The array needs exactly three entries, one per SCENARIOS element, so a missing or extra
        // scenario fails before any is decoded.
        if (values.size() != SCENARIOS.size()) {
            throw MckrFunctionalBuildingJson.invalid("timed Plan scenario count is invalid");
        }
        // Shared across every phase of every scenario, so two actions with the same id in
        // different scenarios still collide.
        Set<String> actionIds = new HashSet<>();
        // Filled in scenario order, then in phase order as written, then in assertion order within
        // each phase.
        List<String> assertionOrder = new ArrayList<>();
        List<Scenario> scenarios = new ArrayList<>();
        for (int index = 0; index < values.size(); index++) {
            JsonObject value = MckrFunctionalBuildingJson.object(values.get(index), "timed scenario");
            MckrFunctionalBuildingJson.exact(value, "timed scenario", "scenarioId", "phases");
            String scenarioId = MckrFunctionalBuildingJson.token(value, "scenarioId", "timed scenario id");
            if (!SCENARIOS.get(index).equals(scenarioId)) {
                throw MckrFunctionalBuildingJson.invalid("timed Plan scenarios are not canonical");
            }
            JsonArray phaseValues = MckrFunctionalBuildingJson.array(value, "phases", "timed scenario phases");
            // A scenario has between one and four phases; together with the duplicate check below,
            // each phase name appears at most once.
            if (phaseValues.isEmpty() || phaseValues.size() > PHASES.size()) {
                throw MckrFunctionalBuildingJson.invalid("timed scenario phase count is invalid");
            }
            Set<String> phaseNames = new HashSet<>();
            List<Phase> phases = new ArrayList<>();
            for (JsonElement phaseElement : phaseValues) {
                JsonObject phase = MckrFunctionalBuildingJson.object(phaseElement, "timed phase");
                MckrFunctionalBuildingJson.exact(phase, "timed phase", "phase", "actions", "assertions");
                String phaseName = MckrFunctionalBuildingJson.text(phase, "phase", "timed phase name");
                if (!PHASES.contains(phaseName) || !phaseNames.add(phaseName)) {
                    throw MckrFunctionalBuildingJson.invalid("timed phase name is invalid");
                }
                List<Action> actions = decodeActions(
                        MckrFunctionalBuildingJson.array(phase, "actions", "timed phase actions"), actionIds);
                List<Assertion> assertions = decodeAssertions(
                        MckrFunctionalBuildingJson.array(phase, "assertions", "timed phase assertions"));
                assertions.forEach(assertion -> assertionOrder.add(assertion.assertionId()));
                phases.add(new Phase(phaseName, actions, assertions));
            }
            scenarios.add(new Scenario(scenarioId, phases));
        }
        // List equality checks both membership and order: a plan that lists a, b where the request
        // lists b, a fails. Because the request's ids are unique, this also makes the plan's
        // assertion ids unique and complete.
        if (!assertionOrder.equals(request.assertionIds())) {
            throw MckrFunctionalBuildingJson.invalid("Request assertion ids are detached from timed Plan");
        }
        return new MckrPrecisionTimedScenarioPlan(scenarios);
    }

    List<Scenario> scenarios() {
        return scenarios;
    }

    private static List<Action> decodeActions(JsonArray values, Set<String> actionIds) {
        // Up to 16 actions per phase. Unlike assertions, an empty array is allowed.
        if (values.size() > 16) {
            throw MckrFunctionalBuildingJson.invalid("timed phase action count is invalid");
        }
        List<Action> result = new ArrayList<>();
        for (JsonElement element : values) {
            JsonObject value = MckrFunctionalBuildingJson.object(element, "timed action");
            // The kind is read first because it decides which key set exact must find.
            String kind = MckrFunctionalBuildingJson.text(value, "kind", "timed action kind");
            // Only restore-block carries the BlockState it puts back.
            if (kind.equals("use-block") || kind.equals("remove-block")) {
                MckrFunctionalBuildingJson.exact(value, "timed action", "actionId", "kind", "at");
            } else if (kind.equals("restore-block")) {
                MckrFunctionalBuildingJson.exact(value, "timed action", "actionId", "kind", "at", "state");
            } else {
                throw MckrFunctionalBuildingJson.invalid("timed action kind is unsupported");
            }
            String actionId = MckrFunctionalBuildingJson.token(value, "actionId", "timed action id");
            if (!actionIds.add(actionId)) {
                throw MckrFunctionalBuildingJson.invalid("timed action id is duplicated");
            }
            // state stays null for use-block and remove-block actions.
            String state = kind.equals("restore-block")
                    ? MckrFunctionalBuildingJson.text(value, "state", "timed restore BlockState") : null;
            result.add(new Action(actionId, kind, point(value, "timed action point"), state));
        }
        return List.copyOf(result);
    }

    private static List<Assertion> decodeAssertions(JsonArray values) {
        // Each phase needs from 1 to 32 assertions.
        if (values.isEmpty() || values.size() > 32) {
            throw MckrFunctionalBuildingJson.invalid("timed phase assertion count is invalid");
        }
        List<Assertion> result = new ArrayList<>();
        for (JsonElement element : values) {
            JsonObject value = MckrFunctionalBuildingJson.object(element, "timed assertion");
            String kind = MckrFunctionalBuildingJson.text(value, "kind", "timed assertion kind");
            // Fields that a kind does not use keep null or 0; for example, a block-id assertion
            // carries only expected and its point.
            String property = null;
            String expected = null;
            String initialExpected = null;
            String finalExpected = null;
            int notBefore = 0;
            int by = 0;
            int through = 0;
            switch (kind) {
                case "block-id" -> {
                    MckrFunctionalBuildingJson.exact(value, "timed block-id assertion", "assertionId", "kind",
                            "at", "expected");
                    expected = MckrFunctionalBuildingJson.token(value, "expected", "expected block id");
                }
                case "block-state-property" -> {
                    MckrFunctionalBuildingJson.exact(value, "timed property assertion", "assertionId", "kind",
                            "at", "property", "expected");
                    property = property(value);
                    expected = bool(value, "expected");
                }
                case "block-state-transition-window" -> {
                    MckrFunctionalBuildingJson.exact(value, "timed transition assertion", "assertionId", "kind",
                            "at", "property", "initialExpected", "finalExpected", "notBeforeGameTick",
                            "byGameTick");
                    property = property(value);
                    initialExpected = bool(value, "initialExpected");
                    finalExpected = bool(value, "finalExpected");
                    by = MckrFunctionalBuildingJson.integer(value, "byGameTick", 1, MAX_TICKS, "by game tick");
                    // byGameTick is read first so that it can serve as the upper bound here. For
                    // example, byGameTick 20 allows notBeforeGameTick from 0 through 20, and
                    // byGameTick itself is never below 1.
                    notBefore = MckrFunctionalBuildingJson.integer(value, "notBeforeGameTick", 0, by,
                            "not-before game tick");
                }
                case "block-state-invariant-window" -> {
                    MckrFunctionalBuildingJson.exact(value, "timed invariant assertion", "assertionId", "kind",
                            "at", "property", "expected", "throughGameTick");
                    property = property(value);
                    expected = bool(value, "expected");
                    // Unlike byGameTick, throughGameTick may be 0.
                    through = MckrFunctionalBuildingJson.integer(value, "throughGameTick", 0, MAX_TICKS,
                            "through game tick");
                }
                default -> throw MckrFunctionalBuildingJson.invalid("timed assertion kind is unsupported");
            }
            // The assertion id and point are read after the switch, once exact has checked the key
            // set for the kind.
            result.add(new Assertion(
                    MckrFunctionalBuildingJson.token(value, "assertionId", "timed assertion id"), kind,
                    point(value, "timed assertion point"), property, expected, initialExpected,
                    finalExpected, notBefore, by, through));
        }
        return List.copyOf(result);
    }

    private static String property(JsonObject value) {
        String property = MckrFunctionalBuildingJson.text(value, "property", "timed assertion property");
        if (!PROPERTIES.contains(property)) {
            throw MckrFunctionalBuildingJson.invalid("timed assertion property is unsupported");
        }
        return property;
    }

    /**
     * Returns the string true or false as written, without converting it to a boolean.
     */
    private static String bool(JsonObject value, String key) {
        String text = MckrFunctionalBuildingJson.text(value, key, "timed assertion " + key);
        if (!BOOLEANS.contains(text)) {
            throw MckrFunctionalBuildingJson.invalid("timed assertion " + key + " must be true or false");
        }
        return text;
    }

    /**
     * Reads the at object of an action or assertion; the range arguments bound each coordinate to
     * -4096..4096.
     */
    private static Point point(JsonObject parent, String label) {
        JsonObject value = MckrFunctionalBuildingJson.object(parent, "at", label);
        MckrFunctionalBuildingJson.exact(value, label, "x", "y", "z");
        return new Point(
                MckrFunctionalBuildingJson.integer(value, "x", -4096, 4096, label + " x"),
                MckrFunctionalBuildingJson.integer(value, "y", -4096, 4096, label + " y"),
                MckrFunctionalBuildingJson.integer(value, "z", -4096, 4096, label + " z"));
    }

    record Point(int x, int y, int z) {
    }

    /**
     * state is set only for restore-block actions.
     */
    record Action(String actionId, String kind, Point at, String state) {
    }

    /**
     * Which fields carry meaning depends on kind: property assertions set property and expected,
     * transition windows set initialExpected, finalExpected, notBeforeGameTick and byGameTick, and
     * invariant windows set expected and throughGameTick.
     */
    record Assertion(String assertionId, String kind, Point at, String property, String expected,
            String initialExpected, String finalExpected, int notBeforeGameTick, int byGameTick,
            int throughGameTick) {
    }

    record Phase(String phase, List<Action> actions, List<Assertion> assertions) {
    }

    record Scenario(String scenarioId, List<Phase> phases) {
    }
}
