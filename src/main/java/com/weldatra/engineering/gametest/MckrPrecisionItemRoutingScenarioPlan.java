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
 * Loads and validates the item-routing scenario plan against its request. The plan holds the
 * three scenarios in a fixed order; its assertions, walked scenario by scenario and phase by phase,
 * must be exactly the request's assertion ids in the request's order.
 */
final class MckrPrecisionItemRoutingScenarioPlan {
    private static final int MAX_BYTES = 256 * 1024;
    private static final int MAX_TICKS = 400;
    private static final List<String> SCENARIOS = List.of(
            "route-filtered-item", "lock-and-release", "overflow-safe");
    private static final Set<String> PHASES = Set.of("precondition", "setup", "exercise", "reset");

    private final List<Scenario> scenarios;

    private MckrPrecisionItemRoutingScenarioPlan(List<Scenario> scenarios) {
        this.scenarios = List.copyOf(scenarios);
    }

    static MckrPrecisionItemRoutingScenarioPlan load(Path planPath, MckrPrecisionTargetRequest request) {
        JsonObject root = MckrFunctionalBuildingJson.readObject(planPath, MAX_BYTES, "item-routing Plan");
        MckrFunctionalBuildingJson.exact(root, "item-routing Plan", "format", "version", "planId",
                "planDigest", "scenarios");
        if (!"mckr.precision-item-routing-scenario-plan".equals(
                MckrFunctionalBuildingJson.text(root, "format", "item-routing Plan format"))
                || MckrFunctionalBuildingJson.integer(root, "version", 1, 1, "item-routing Plan version") != 1) {
            throw MckrFunctionalBuildingJson.invalid("item-routing Plan format or version is unsupported");
        }
        String planDigest = MckrFunctionalBuildingJson.digest(root, "planDigest", "item-routing Plan digest");
        if (!MckrFunctionalBuildingJson.token(root, "planId", "item-routing Plan id").equals(request.plan().planId())
                || !planDigest.equals(request.plan().planDigest())
                || !MckrFunctionalBuildingJson.digestWithout(root, "planDigest").equals(planDigest)) {
            throw MckrFunctionalBuildingJson.invalid(
                    "item-routing Plan root or self-digest is detached from Request");
        }
        JsonArray values = MckrFunctionalBuildingJson.array(root, "scenarios", "item-routing Plan scenarios");
        if (values.size() != SCENARIOS.size()) {
            throw MckrFunctionalBuildingJson.invalid("item-routing Plan scenario count is invalid");
        }
        Set<String> actionIds = new HashSet<>();
        List<String> assertionOrder = new ArrayList<>();
        List<Scenario> scenarios = new ArrayList<>();
        for (int index = 0; index < values.size(); index++) {
            JsonObject value = MckrFunctionalBuildingJson.object(values.get(index), "item-routing scenario");
            MckrFunctionalBuildingJson.exact(value, "item-routing scenario", "scenarioId", "phases");
            String scenarioId = MckrFunctionalBuildingJson.token(value, "scenarioId", "item-routing scenario id");
            if (!SCENARIOS.get(index).equals(scenarioId)) {
                throw MckrFunctionalBuildingJson.invalid("item-routing Plan scenarios are not canonical");
            }
            JsonArray phaseValues = MckrFunctionalBuildingJson.array(value, "phases", "item-routing phases");
            if (phaseValues.isEmpty() || phaseValues.size() > PHASES.size()) {
                throw MckrFunctionalBuildingJson.invalid("item-routing phase count is invalid");
            }
            Set<String> phaseNames = new HashSet<>();
            List<Phase> phases = new ArrayList<>();
            for (JsonElement phaseElement : phaseValues) {
                JsonObject phase = MckrFunctionalBuildingJson.object(phaseElement, "item-routing phase");
                MckrFunctionalBuildingJson.exact(phase, "item-routing phase", "phase", "maximumTicks",
                        "actions", "assertions");
                String phaseName = MckrFunctionalBuildingJson.text(phase, "phase", "item-routing phase name");
                if (!PHASES.contains(phaseName) || !phaseNames.add(phaseName)) {
                    throw MckrFunctionalBuildingJson.invalid("item-routing phase name is invalid");
                }
                int maximumTicks = MckrFunctionalBuildingJson.integer(phase, "maximumTicks", 0, MAX_TICKS,
                        "item-routing phase maximum ticks");
                List<Action> actions = decodeActions(MckrFunctionalBuildingJson.array(phase, "actions",
                        "item-routing phase actions"), actionIds);
                List<Assertion> assertions = decodeAssertions(MckrFunctionalBuildingJson.array(phase,
                        "assertions", "item-routing phase assertions"));
                assertions.forEach(assertion -> assertionOrder.add(assertion.assertionId()));
                phases.add(new Phase(maximumTicks, actions, assertions));
            }
            scenarios.add(new Scenario(scenarioId, phases));
        }
        if (!assertionOrder.equals(request.assertionIds())) {
            throw MckrFunctionalBuildingJson.invalid("Request assertion ids are detached from item-routing Plan");
        }
        return new MckrPrecisionItemRoutingScenarioPlan(scenarios);
    }

    List<Scenario> scenarios() {
        return scenarios;
    }

    private static List<Action> decodeActions(JsonArray values, Set<String> actionIds) {
        if (values.size() > 16) {
            throw MckrFunctionalBuildingJson.invalid("item-routing phase action count is invalid");
        }
        List<Action> result = new ArrayList<>();
        for (JsonElement element : values) {
            JsonObject value = MckrFunctionalBuildingJson.object(element, "item-routing action");
            String kind = MckrFunctionalBuildingJson.text(value, "kind", "item-routing action kind");
            Point at = null;
            List<Point> locations = List.of();
            List<Slot> slots = List.of();
            switch (kind) {
                case "use-block" -> {
                    MckrFunctionalBuildingJson.exact(value, "item-routing action", "actionId", "kind", "at");
                    at = point(value, "at", "item-routing action point");
                }
                case "clear-containers" -> {
                    MckrFunctionalBuildingJson.exact(value, "item-routing action", "actionId", "kind", "locations");
                    locations = points(value, "item-routing action locations");
                }
                case "replace-container-contents" -> {
                    MckrFunctionalBuildingJson.exact(value, "item-routing action", "actionId", "kind", "at", "slots");
                    at = point(value, "at", "item-routing action point");
                    slots = slots(MckrFunctionalBuildingJson.array(value, "slots", "item-routing slots"));
                }
                default -> throw MckrFunctionalBuildingJson.invalid("item-routing action kind is unsupported");
            }
            if (!actionIds.add(MckrFunctionalBuildingJson.token(value, "actionId", "item-routing action id"))) {
                throw MckrFunctionalBuildingJson.invalid("item-routing action id is duplicated");
            }
            result.add(new Action(kind, at, locations, slots));
        }
        return List.copyOf(result);
    }

    private static List<Assertion> decodeAssertions(JsonArray values) {
        if (values.isEmpty() || values.size() > 32) {
            throw MckrFunctionalBuildingJson.invalid("item-routing phase assertion count is invalid");
        }
        List<Assertion> result = new ArrayList<>();
        for (JsonElement element : values) {
            JsonObject value = MckrFunctionalBuildingJson.object(element, "item-routing assertion");
            String kind = MckrFunctionalBuildingJson.text(value, "kind", "item-routing assertion kind");
            Point at = null;
            List<Point> locations = List.of();
            String itemId = null;
            int expectedCount = 0;
            String expected = null;
            int initialCount = 0;
            int finalCount = 0;
            int notBefore = 0;
            int by = 0;
            int through = 0;
            switch (kind) {
                case "container-item-count" -> {
                    MckrFunctionalBuildingJson.exact(value, "item-routing count assertion", "assertionId", "kind",
                            "at", "itemId", "expectedCount");
                    at = point(value, "at", "item-routing assertion point");
                    expectedCount = count(value, "expectedCount");
                }
                case "inventory-total" -> {
                    MckrFunctionalBuildingJson.exact(value, "item-routing total assertion", "assertionId", "kind",
                            "locations", "itemId", "expectedCount");
                    locations = points(value, "item-routing assertion locations");
                    expectedCount = count(value, "expectedCount");
                }
                case "container-item-count-transition-window" -> {
                    MckrFunctionalBuildingJson.exact(value, "item-routing transition assertion", "assertionId",
                            "kind", "at", "itemId", "initialExpectedCount", "finalExpectedCount",
                            "notBeforeGameTick", "byGameTick");
                    at = point(value, "at", "item-routing assertion point");
                    initialCount = count(value, "initialExpectedCount");
                    finalCount = count(value, "finalExpectedCount");
                    by = MckrFunctionalBuildingJson.integer(value, "byGameTick", 1, MAX_TICKS, "by game tick");
                    notBefore = MckrFunctionalBuildingJson.integer(value, "notBeforeGameTick", 0, by,
                            "not-before game tick");
                }
                case "container-item-count-invariant-window" -> {
                    MckrFunctionalBuildingJson.exact(value, "item-routing invariant assertion", "assertionId",
                            "kind", "at", "itemId", "expectedCount", "throughGameTick");
                    at = point(value, "at", "item-routing assertion point");
                    expectedCount = count(value, "expectedCount");
                    through = MckrFunctionalBuildingJson.integer(value, "throughGameTick", 0, MAX_TICKS,
                            "through game tick");
                }
                case "block-state-property" -> {
                    MckrFunctionalBuildingJson.exact(value, "item-routing property assertion", "assertionId",
                            "kind", "at", "property", "expected");
                    at = point(value, "at", "item-routing assertion point");
                    expected = MckrFunctionalBuildingJson.text(value, "expected", "item-routing expected value");
                    // The executor reads only a lever's powered property.
                    if (!"powered".equals(MckrFunctionalBuildingJson.text(value, "property",
                            "item-routing assertion property")) || !Set.of("false", "true").contains(expected)) {
                        throw MckrFunctionalBuildingJson.invalid("item-routing property assertion is unsupported");
                    }
                }
                default -> throw MckrFunctionalBuildingJson.invalid("item-routing assertion kind is unsupported");
            }
            if (!kind.equals("block-state-property")) {
                itemId = MckrFunctionalBuildingJson.token(value, "itemId", "item-routing item id");
            }
            result.add(new Assertion(
                    MckrFunctionalBuildingJson.token(value, "assertionId", "item-routing assertion id"), kind,
                    at, locations, itemId, expectedCount, expected, initialCount, finalCount, notBefore, by,
                    through));
        }
        return List.copyOf(result);
    }

    private static List<Slot> slots(JsonArray values) {
        if (values.size() > 64) {
            throw MckrFunctionalBuildingJson.invalid("item-routing slot count is invalid");
        }
        Set<Integer> used = new HashSet<>();
        List<Slot> result = new ArrayList<>();
        for (JsonElement element : values) {
            JsonObject value = MckrFunctionalBuildingJson.object(element, "item-routing slot");
            MckrFunctionalBuildingJson.exact(value, "item-routing slot", "slot", "itemId", "count");
            int slot = MckrFunctionalBuildingJson.integer(value, "slot", 0, 63, "item-routing slot index");
            if (!used.add(slot)) {
                throw MckrFunctionalBuildingJson.invalid("item-routing slot is duplicated");
            }
            result.add(new Slot(slot, MckrFunctionalBuildingJson.token(value, "itemId", "item-routing slot item"),
                    MckrFunctionalBuildingJson.integer(value, "count", 1, 99, "item-routing slot count")));
        }
        return List.copyOf(result);
    }

    private static int count(JsonObject value, String key) {
        return MckrFunctionalBuildingJson.integer(value, key, 0, 1_000_000, "item-routing " + key);
    }

    private static List<Point> points(JsonObject parent, String label) {
        JsonArray values = MckrFunctionalBuildingJson.array(parent, "locations", label);
        if (values.isEmpty() || values.size() > 64) {
            throw MckrFunctionalBuildingJson.invalid(label + " count is invalid");
        }
        List<Point> result = new ArrayList<>();
        for (JsonElement element : values) {
            Point point = point(MckrFunctionalBuildingJson.object(element, label), label);
            if (result.contains(point)) {
                throw MckrFunctionalBuildingJson.invalid(label + " repeat a point");
            }
            result.add(point);
        }
        return List.copyOf(result);
    }

    private static Point point(JsonObject parent, String key, String label) {
        return point(MckrFunctionalBuildingJson.object(parent, key, label), label);
    }

    private static Point point(JsonObject value, String label) {
        MckrFunctionalBuildingJson.exact(value, label, "x", "y", "z");
        return new Point(
                MckrFunctionalBuildingJson.integer(value, "x", -4096, 4096, label + " x"),
                MckrFunctionalBuildingJson.integer(value, "y", -4096, 4096, label + " y"),
                MckrFunctionalBuildingJson.integer(value, "z", -4096, 4096, label + " z"));
    }

    record Point(int x, int y, int z) {
    }

    record Slot(int slot, String itemId, int count) {
    }

    record Action(String kind, Point at, List<Point> locations, List<Slot> slots) {
    }

    record Assertion(String assertionId, String kind, Point at, List<Point> locations, String itemId,
            int expectedCount, String expected, int initialExpectedCount, int finalExpectedCount,
            int notBeforeGameTick, int byGameTick, int throughGameTick) {
    }

    record Phase(int maximumTicks, List<Action> actions, List<Assertion> assertions) {
    }

    record Scenario(String scenarioId, List<Phase> phases) {
    }
}
