/*
 * Runs one requested run of a functional building check inside a game test. It builds a published
 * block fixture, optionally rotated, in a far-off sandbox, then steps through each planned
 * scenario and phase, applying block actions and recording a pass or fail observation for each
 * assertion. Control passes through scheduled callbacks: run sets up the level and chunks, and
 * executeScenario rebuilds the fixture and captures published baselines. executePhase captures
 * phase baselines, acts, waits and observes, then calls itself for the next phase or
 * executeScenario for the next scenario. The result map, the baseline digest maps, the expected
 * states and the reload observation are shared across these callbacks, and finish is guarded so it
 * closes the test once.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.EtgEngineering;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Holds mutable state for a single run. The constructor resolves the rotation string at once, so
 * an unknown rotation throws before run is ever called.
 */
final class MckrFunctionalBuildingScenarioExecution {
    /**
     * Sandbox corner coordinates shared by all runs. remoteOrigin shifts only X per run by
     * RUN_SANDBOX_SPACING, so run 3 starts at X -20_100_000 + 3 * 128 = -20_099_616 with the same
     * Z.
     */
    private static final int REMOTE_BASE_X = -20_100_000;
    private static final int REMOTE_BASE_Z = -20_100_000;
    private static final int RUN_SANDBOX_SPACING = 128;
    /**
     * Ticks waited after materialization before the first phase acts. Published baselines are
     * captured before this wait, right after placement.
     */
    private static final int MATERIALIZE_SETTLE_TICKS = 2;
    /**
     * Ticks allowed after the forced chunks are released before reloadChunks checks that each one
     * has unloaded. RELOAD_SETTLE_TICKS is the wait after forcing them back, before the
     * post-reload check.
     */
    private static final int RELOAD_UNLOAD_TICKS = 8;
    private static final int RELOAD_SETTLE_TICKS = 4;

    private final MckrFunctionalBuildingTargetRequest request;
    private final MckrFunctionalBuildingScenarioPlan plan;
    private final MckrPublishedFunctionalBuildingFixture fixture;
    private final MckrFunctionalBuildingTargetRequest.Run run;
    private final MckrFunctionalBuildingVerificationEvidence evidence;
    private final Rotation rotation;
    /**
     * Assertion results keyed by assertion id. record rejects a second result for the same id, and
     * finish requires one entry per requested assertion.
     */
    private final Map<String, MckrFunctionalBuildingVerificationEvidence.AssertionResult> results =
            new HashMap<>();
    /**
     * Digests of member regions taken straight after each scenario's materialization. They are
     * keyed by bounds so several assertions on one region share a single capture, and the map is
     * cleared per scenario.
     */
    private final Map<MckrFunctionalBuildingScenarioPlan.Bounds, String> publishedMemberDigests =
            new HashMap<>();
    /**
     * Digests captured at the start of a phase, before its actions, keyed by assertion id. The map
     * is cleared at each phase, so a phase-baseline assertion sees only its own phase's capture.
     */
    private final Map<String, String> phaseMemberDigests = new HashMap<>();
    /**
     * Maps world position to the canonical state string of each fixture block as placed. Insertion
     * order drives the neighbour update pass, and compareStructure treats positions absent here as
     * air.
     */
    private final Map<BlockPos, String> expectedStates = new LinkedHashMap<>();

    /**
     * Assigned in run. Every helper below dereferences level and origin, so none of them may be
     * called before run sets these fields.
     */
    private ServerLevel level;
    private BlockPos origin;
    /**
     * Empty until run computes the sandbox chunks, so a finish after an early failure releases
     * nothing.
     */
    private Set<ChunkPos> forcedChunks = Set.of();
    /**
     * Set only by reloadChunks. finish fails the run while it is still null.
     */
    private MckrFunctionalBuildingVerificationEvidence.ReloadObservation reloadObservation;
    /**
     * finished makes finish act once. failed collects any false assertion or reload result, and it
     * decides success once all results are in.
     */
    private boolean finished;
    private boolean failed;

    MckrFunctionalBuildingScenarioExecution(
            final MckrFunctionalBuildingTargetRequest request,
            final MckrFunctionalBuildingScenarioPlan plan,
            final MckrPublishedFunctionalBuildingFixture fixture,
            final MckrFunctionalBuildingTargetRequest.Run run,
            final MckrFunctionalBuildingVerificationEvidence evidence
    ) {
        this.request = request;
        this.plan = plan;
        this.fixture = fixture;
        this.run = run;
        this.evidence = evidence;
        this.rotation = rotation(run.rotation());
    }

    /**
     * Entry point called by the game test. It registers the timeout hook first, so a run that
     * stalls in any later scheduled step still ends through finish.
     */
    void run(final GameTestHelper helper) {
        // Runs before the framework ends the test. If finish has not run yet, the run fails with
        // the timeout message.
        helper.runBeforeTestEnd(() -> {
            if (!this.finished) {
                finish(
                        helper,
                        "Functional Building Scenario timed out before completing "
                                + this.request.assertions().size()
                                + " assertions"
                );
            }
        });
        try {
            this.level = helper.getLevel();
            // A random tick speed of 0 stops random block ticks, so only the scripted actions
            // change blocks between a baseline and its observation.
            this.level.getGameRules()
                    .set(
                            GameRules.RANDOM_TICK_SPEED,
                            0,
                            this.level.getServer()
                    );
            // indexOf returns -1 for a run that is not in the request, and remoteOrigin rejects
            // it. That exception, like any other here, ends the run through
            // finishAfterRuntimeFailure.
            final int runIndex = this.request.runs().indexOf(this.run);
            this.origin = remoteOrigin(
                    runIndex,
                    this.level.getMinY()
            );
            // Chunks are computed only after origin is set, because fixtureChunks reads it. They
            // are forced and loaded before any block is placed.
            this.forcedChunks = fixtureChunks();
            forceAndLoadChunks();
            executeScenario(helper, 0);
        } catch (final RuntimeException error) {
            finishAfterRuntimeFailure(
                    helper,
                    "Functional Building execution initialization failed: ",
                    error
            );
        }
    }

    /**
     * Past the last scenario it closes the run with no failure message and leaves finish to check
     * completeness.
     */
    private void executeScenario(final GameTestHelper helper, final int scenarioIndex) {
        if (scenarioIndex >= this.plan.scenarios().size()) {
            finish(helper, null);
            return;
        }
        final MckrFunctionalBuildingScenarioPlan.Scenario scenario =
                this.plan.scenarios().get(scenarioIndex);
        try {
            // Each scenario starts from a freshly cleared and rebuilt fixture, so actions from an
            // earlier scenario do not carry over.
            materializePublishedFixture();
            this.publishedMemberDigests.clear();
            for (final MckrFunctionalBuildingScenarioPlan.Phase phase : scenario.phases()) {
                for (final MckrFunctionalBuildingScenarioPlan.Assertion assertion : phase.assertions()) {
                    // Published-baseline digests are taken now, before the settle delay and before
                    // any phase acts. putIfAbsent keeps the first capture when several assertions
                    // name the same bounds.
                    if (assertion.kind().equals("member-state-digest")
                            && assertion.reference().equals("published-baseline")) {
                        this.publishedMemberDigests.putIfAbsent(
                                assertion.memberBounds(),
                                memberStateDigest(assertion.memberBounds())
                        );
                    }
                }
            }
            // The first phase runs MATERIALIZE_SETTLE_TICKS later in a scheduled callback, so its
            // exceptions are handled inside executePhase, not by this catch.
            helper.runAfterDelay(
                    MATERIALIZE_SETTLE_TICKS,
                    () -> executePhase(helper, scenarioIndex, scenario, 0)
            );
        } catch (final RuntimeException error) {
            finishAfterRuntimeFailure(helper, "Functional Building materialization failed: ", error);
        }
    }

    /**
     * Advances one phase: capture phase baselines, perform actions, wait maximumTicks, observe
     * every assertion, then recurse with phaseIndex + 1. Past the last phase it moves on to the
     * next scenario.
     */
    private void executePhase(
            final GameTestHelper helper,
            final int scenarioIndex,
            final MckrFunctionalBuildingScenarioPlan.Scenario scenario,
            final int phaseIndex
    ) {
        if (phaseIndex >= scenario.phases().size()) {
            executeScenario(helper, scenarioIndex + 1);
            return;
        }
        final MckrFunctionalBuildingScenarioPlan.Phase phase = scenario.phases().get(phaseIndex);
        try {
            this.phaseMemberDigests.clear();
            // Phase baselines must be captured before performActions, so that observeMemberState
            // can compare the region after the actions and the wait against its earlier state.
            for (final MckrFunctionalBuildingScenarioPlan.Assertion assertion : phase.assertions()) {
                if (assertion.kind().equals("member-state-digest")
                        && assertion.reference().equals("phase-baseline")) {
                    this.phaseMemberDigests.put(
                            assertion.assertionId(),
                            memberStateDigest(assertion.memberBounds())
                    );
                }
            }
            performActions(phase.actions());
            // Built as a Runnable so it can run immediately or after the delay. It carries its own
            // try because on the delayed path it runs outside the outer catch.
            final Runnable observe = () -> {
                try {
                    for (final MckrFunctionalBuildingScenarioPlan.Assertion assertion : phase.assertions()) {
                        observe(assertion);
                    }
                    // Only the exercise phase of the building-reload-continuity scenario unloads
                    // and reloads chunks, and the next phase waits for that cycle. This is the
                    // only path that sets reloadObservation, which finish requires.
                    if (scenario.scenarioId().equals("building-reload-continuity")
                            && phase.phase().equals("exercise")) {
                        reloadChunks(
                                helper,
                                () -> executePhase(helper, scenarioIndex, scenario, phaseIndex + 1)
                        );
                    } else {
                        executePhase(helper, scenarioIndex, scenario, phaseIndex + 1);
                    }
                } catch (final RuntimeException error) {
                    finishAfterRuntimeFailure(
                            helper,
                            "Functional Building phase observation failed: ",
                            error
                    );
                }
            };
            // A zero tick budget observes in the same tick as the actions.
            if (phase.maximumTicks() == 0) {
                observe.run();
            } else {
                helper.runAfterDelay(phase.maximumTicks(), observe);
            }
        } catch (final RuntimeException error) {
            finishAfterRuntimeFailure(helper, "Functional Building phase execution failed: ", error);
        }
    }

    /**
     * Actions run in list order within one tick. Positions go through project, so plan coordinates
     * land in the rotated sandbox.
     */
    private void performActions(
            final List<MckrFunctionalBuildingScenarioPlan.Action> actions
    ) {
        for (final MckrFunctionalBuildingScenarioPlan.Action action : actions) {
            final BlockPos at = project(action.at());
            switch (action.kind()) {
                case "remove-block" -> this.level.setBlockAndUpdate(
                        at,
                        Blocks.AIR.defaultBlockState()
                );
                // Restored states are rotated like the fixture, so direction properties such as
                // facing match what materialization placed.
                case "restore-block" -> this.level.setBlockAndUpdate(
                        at,
                        parseState(action.state()).rotate(this.rotation)
                );
                // Only levers are supported, and any other block at the cell throws, failing the
                // phase. pull toggles the lever with no player given.
                case "use-block" -> {
                    final BlockState state = this.level.getBlockState(at);
                    if (!state.is(Blocks.LEVER)) {
                        throw new IllegalStateException(
                                "Expected lever for use-block at " + action.at()
                        );
                    }
                    ((LeverBlock) state.getBlock()).pull(
                            state,
                            this.level,
                            at,
                            null
                    );
                }
                default -> throw new IllegalArgumentException(
                        "Unsupported Functional Building action " + action.kind()
                );
            }
        }
    }

    /**
     * Dispatches by kind. An unknown kind throws, and the phase callback turns that into a run
     * failure.
     */
    private void observe(final MckrFunctionalBuildingScenarioPlan.Assertion assertion) {
        switch (assertion.kind()) {
            case "structure-digest" -> observeStructure(assertion);
            case "traversal-passable" -> observeTraversal(assertion);
            case "clearance-unobstructed" -> observeClearance(assertion);
            case "block-state-property" -> observeBlockState(assertion);
            case "member-state-digest" -> observeMemberState(assertion);
            default -> throw new IllegalArgumentException(
                    "Unsupported Functional Building assertion " + assertion.kind()
            );
        }
    }

    /**
     * Passes only when every cell of the sandbox box matches the placed fixture and the assertion
     * expects the fixture's own published digest. On drift, the reported digest is a hash of the
     * drift text instead.
     */
    private void observeStructure(
            final MckrFunctionalBuildingScenarioPlan.Assertion assertion
    ) {
        final StructureComparison comparison = compareStructure();
        final JsonObject observation = new JsonObject();
        observation.addProperty("kind", "structure-digest-observation");
        observation.addProperty(
                "observedStructureDigest",
                comparison.exact() ? this.fixture.structureDigest() : comparison.observedDigest()
        );
        record(
                assertion,
                comparison.exact()
                        && assertion.expectedStructureDigest()
                        .equals(this.fixture.structureDigest()),
                observation
        );
    }

    /**
     * The path fails at its first cell that has a collision shape and is not an allowed door. Each
     * support cell must have a collision shape, and an empty support list passes because allMatch
     * on an empty stream is true.
     */
    private void observeTraversal(
            final MckrFunctionalBuildingScenarioPlan.Assertion assertion
    ) {
        MckrFunctionalBuildingScenarioPlan.Point blockedAt = null;
        for (final MckrFunctionalBuildingScenarioPlan.Point point : assertion.pathCells()) {
            final BlockPos at = project(point);
            if (!isTraversableCell(assertion, at)) {
                blockedAt = point;
                break;
            }
        }
        final boolean supportsPresent = assertion.supportCells().stream()
                .allMatch(point -> {
                    final BlockPos at = project(point);
                    return !this.level.getBlockState(at)
                            .getCollisionShape(this.level, at)
                            .isEmpty();
                });
        final JsonObject observation = new JsonObject();
        observation.addProperty("kind", "traversal-observation");
        observation.addProperty("traversalId", assertion.traversalId());
        observation.addProperty("traversalDigest", assertion.traversalDigest());
        observation.addProperty(
                "completedPathCellCount",
                assertion.pathCells().size()
        );
        // blockedAt is JSON null when every path cell was passable, otherwise the blocking point
        // in plan coordinates, not its world position.
        observation.add(
                "blockedAt",
                blockedAt == null ? JsonNull.INSTANCE : pointJson(blockedAt)
        );
        record(
                assertion,
                blockedAt == null && supportsPresent,
                observation
        );
    }

    /**
     * A cell with an empty collision shape is passable whatever its block. A solid cell passes
     * only for a doorway assertion with manual-independent egress whose block is a door of a type
     * that opens by hand, so an iron door still blocks.
     */
    private boolean isTraversableCell(
            final MckrFunctionalBuildingScenarioPlan.Assertion assertion,
            final BlockPos at
    ) {
        final BlockState state = this.level.getBlockState(at);
        if (state.getCollisionShape(this.level, at).isEmpty()) {
            return true;
        }
        return assertion.traversalKind().equals("doorway")
                && assertion.egressPolicy().equals("manual-independent")
                && state.getBlock() instanceof DoorBlock door
                && door.type().canOpenByHand();
    }

    /**
     * Same scan as the traversal path but stricter: any collision shape, door or not, counts as an
     * obstruction, and the first such cell is reported.
     */
    private void observeClearance(
            final MckrFunctionalBuildingScenarioPlan.Assertion assertion
    ) {
        MckrFunctionalBuildingScenarioPlan.Point obstructedAt = null;
        for (final MckrFunctionalBuildingScenarioPlan.Point point : assertion.clearanceCells()) {
            final BlockPos at = project(point);
            if (!this.level.getBlockState(at).getCollisionShape(this.level, at).isEmpty()) {
                obstructedAt = point;
                break;
            }
        }
        final JsonObject observation = new JsonObject();
        observation.addProperty("kind", "clearance-observation");
        observation.addProperty("traversalId", assertion.traversalId());
        observation.addProperty("traversalDigest", assertion.traversalDigest());
        observation.addProperty(
                "checkedClearanceCellCount",
                assertion.clearanceCells().size()
        );
        observation.add(
                "obstructedAt",
                obstructedAt == null ? JsonNull.INSTANCE : pointJson(obstructedAt)
        );
        record(assertion, obstructedAt == null, observation);
    }

    private void observeBlockState(
            final MckrFunctionalBuildingScenarioPlan.Assertion assertion
    ) {
        // Reads one block's property as its serialized name, such as "true" or "false" for a
        // lever's powered property, and compares it with the expected string. propertyValue throws
        // if the block lacks the property.
        final BlockState state = this.level.getBlockState(project(assertion.at()));
        final String observed = propertyValue(
                state,
                assertion.property()
        );
        final JsonObject observation = new JsonObject();
        observation.addProperty("kind", "block-state-observation");
        observation.add("at", pointJson(assertion.at()));
        observation.addProperty("property", assertion.property());
        observation.addProperty("observed", observed);
        record(assertion, observed.equals(assertion.expected()), observation);
    }

    /**
     * Compares the region's current digest with the baseline the assertion names. phase-baseline
     * is looked up by assertion id, and any other reference by bounds in the published captures. A
     * missing capture throws instead of passing or failing the assertion.
     */
    private void observeMemberState(
            final MckrFunctionalBuildingScenarioPlan.Assertion assertion
    ) {
        final String observed = memberStateDigest(assertion.memberBounds());
        final String reference = assertion.reference().equals("phase-baseline")
                ? this.phaseMemberDigests.get(assertion.assertionId())
                : this.publishedMemberDigests.get(assertion.memberBounds());
        if (reference == null) {
            throw new IllegalStateException("Member-state reference was not captured");
        }
        final JsonObject observation = new JsonObject();
        observation.addProperty("kind", "member-state-digest-observation");
        observation.addProperty("memberId", assertion.memberId());
        observation.addProperty("observedDigest", observed);
        observation.addProperty("referenceDigest", reference);
        record(assertion, observed.equals(reference), observation);
    }

    private void record(
            final MckrFunctionalBuildingScenarioPlan.Assertion assertion,
            final boolean passed,
            final JsonObject observation
    ) {
        // putIfAbsent returns the earlier result when the id was already recorded, and that marks
        // an assertion observed twice.
        if (this.results.putIfAbsent(
                assertion.assertionId(),
                new MckrFunctionalBuildingVerificationEvidence.AssertionResult(
                        assertion.assertionId(),
                        passed,
                        observation
                )
        ) != null) {
            throw new IllegalStateException(
                    "Assertion was observed more than once: " + assertion.assertionId()
            );
        }
        // A sticky flag: one failed assertion fails the run, while the remaining assertions are
        // still observed and recorded.
        this.failed |= !passed;
    }

    /**
     * Clears the sandbox and places every fixture block rotated, without neighbour shape updates.
     * It then runs neighbour updates for each placed position in placement order, so each update
     * sees the whole structure and not a half-built one.
     */
    private void materializePublishedFixture() {
        clearSandbox();
        this.expectedStates.clear();
        for (final MckrFunctionalBuildingChunk.Block block :
                this.fixture.blocks()) {
            final MckrFunctionalBuildingScenarioPlan.Point point =
                    new MckrFunctionalBuildingScenarioPlan.Point(
                            block.x(),
                            block.y(),
                            block.z()
                    );
            // Rotating the state keeps direction-dependent properties consistent with how project
            // rotates positions.
            final BlockState state = parseState(block.state()).rotate(this.rotation);
            final BlockPos target = project(point);
            // Records the canonical string of the state as placed, which is the value
            // compareStructure and the reload check later expect.
            this.expectedStates.put(
                    target,
                    canonicalState(state)
            );
            // Flags 18: send to clients, skip neighbour shape updates
            this.level.setBlock(
                    target,
                    state,
                    18
            );
        }
        for (final Map.Entry<BlockPos, String> entry : this.expectedStates.entrySet()) {
            this.level.updateNeighborsAt(
                    entry.getKey(),
                    this.level.getBlockState(entry.getKey()).getBlock()
            );
        }
    }

    /**
     * Air-fills the rotated box plus a one-block margin on every side, so for a width of 5 the X
     * loop runs from -1 to 5, seven columns. It uses flags 18, as materialization does.
     */
    private void clearSandbox() {
        final int width = width();
        final int height = this.fixture.bounds().max().y()
                - this.fixture.bounds().min().y()
                + 1;
        final int depth = depth();
        for (int y = -1; y <= height; y++) {
            for (int x = -1; x <= width; x++) {
                for (int z = -1; z <= depth; z++) {
                    this.level.setBlock(
                            this.origin.offset(x, y, z),
                            Blocks.AIR.defaultBlockState(),
                            18
                    );
                }
            }
        }
    }

    /**
     * Walks only the box itself, not the margin clearSandbox cleared. It compares each cell's
     * canonical state with expectedStates, defaulting to minecraft:air where nothing was placed.
     */
    private StructureComparison compareStructure() {
        final StringBuilder drift = new StringBuilder();
        boolean exact = true;
        final int width = width();
        final int height = this.fixture.bounds().max().y()
                - this.fixture.bounds().min().y()
                + 1;
        final int depth = depth();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    final BlockPos at = this.origin.offset(x, y, z);
                    final String expected = this.expectedStates.getOrDefault(
                            at,
                            "minecraft:air"
                    );
                    final String observed = canonicalState(this.level.getBlockState(at));
                    if (!observed.equals(expected)) {
                        exact = false;
                        // Drift text stops growing once it reaches 16_384 characters, though the
                        // entry that crosses the limit is still appended. exact is still cleared
                        // for any later mismatch.
                        if (drift.length() < 16_384) {
                            drift.append(x)
                                    .append(',')
                                    .append(y)
                                    .append(',')
                                    .append(z)
                                    .append('=')
                                    .append(observed)
                                    .append("!=")
                                    .append(expected)
                                    .append(';');
                        }
                    }
                }
            }
        }
        // The drift detail goes to the log, while the evidence receives only its hash.
        if (!exact) {
            EtgEngineering.LOGGER.error(
                    "Functional Building structure drift in run {}: {}",
                    this.run.runId(),
                    drift
            );
        }
        return new StructureComparison(
                exact,
                exact
                        ? this.fixture.structureDigest()
                        : MckrFunctionalBuildingJson.sha256(drift.toString())
        );
    }

    /**
     * Builds a string of "x,y,z=state;" entries for every cell of the bounds, iterating X, then Y,
     * then Z, and hashes it. Labels use plan coordinates while states are read at the projected
     * world positions.
     */
    private String memberStateDigest(
            final MckrFunctionalBuildingScenarioPlan.Bounds bounds
    ) {
        final StringBuilder value = new StringBuilder();
        for (int x = bounds.min().x(); x <= bounds.max().x(); x++) {
            for (int y = bounds.min().y(); y <= bounds.max().y(); y++) {
                for (int z = bounds.min().z(); z <= bounds.max().z(); z++) {
                    final MckrFunctionalBuildingScenarioPlan.Point point =
                            new MckrFunctionalBuildingScenarioPlan.Point(x, y, z);
                    value.append(x)
                            .append(',')
                            .append(y)
                            .append(',')
                            .append(z)
                            .append('=')
                            .append(canonicalState(
                                    this.level.getBlockState(project(point))
                            ))
                            .append(';');
                }
            }
        }
        return MckrFunctionalBuildingJson.sha256(value.toString());
    }

    /**
     * Saves the level, releases the forced chunks and, after RELOAD_UNLOAD_TICKS, requires every
     * one to be absent from the chunk source, otherwise it ends the run. It then forces and loads
     * them again and, after RELOAD_SETTLE_TICKS, records an observation that passes only if every
     * chunk is present and the structure still matches exactly.
     */
    private void reloadChunks(final GameTestHelper helper, final Runnable next) {
        // Saves with flush before the chunks are released, so the reload reads back the placed
        // fixture.
        this.level.save(null, true, false);
        this.forcedChunks.forEach(
                chunk -> this.level.setChunkForced(
                        chunk.x(),
                        chunk.z(),
                        false
                )
        );
        helper.runAfterDelay(RELOAD_UNLOAD_TICKS, () -> {
            final boolean unloaded = this.forcedChunks.stream()
                    .allMatch(
                            chunk -> this.level.getChunkSource()
                                    .getChunkNow(chunk.x(), chunk.z())
                                    == null
                    );
            // Ending here skips next, so no later phase runs once the unload check fails.
            if (!unloaded) {
                finish(
                        helper,
                        "Functional Building reload checkpoint did not unload every sandbox Chunk"
                );
                return;
            }
            forceAndLoadChunks();
            helper.runAfterDelay(RELOAD_SETTLE_TICKS, () -> {
                final boolean reloaded = this.forcedChunks.stream()
                        .allMatch(
                                chunk -> this.level.getChunkSource()
                                        .getChunkNow(chunk.x(), chunk.z())
                                        != null
                        );
                // Uses the same exact comparison as the structure-digest assertion, against the
                // states recorded at materialization.
                final StructureComparison structure = compareStructure();
                final boolean passed = reloaded && structure.exact();
                final JsonObject observation = new JsonObject();
                observation.addProperty("kind", "chunk-reload-observation");
                observation.addProperty("chunkSetDigest", this.fixture.chunkSetDigest());
                final JsonObject unload = new JsonObject();
                unload.addProperty("status", "observed");
                unload.addProperty(
                        "observedChunkCount",
                        this.fixture.coverage().chunkCount()
                );
                observation.add("unload", unload);
                final JsonObject reload = new JsonObject();
                reload.addProperty("status", "observed");
                reload.addProperty(
                        "observedChunkCount",
                        this.fixture.coverage().chunkCount()
                );
                observation.add("reload", reload);
                observation.addProperty(
                        "postReloadStructureDigest",
                        structure.exact()
                                ? this.fixture.structureDigest()
                                : structure.observedDigest()
                );
                this.reloadObservation =
                        new MckrFunctionalBuildingVerificationEvidence.ReloadObservation(
                                passed,
                                observation
                        );
                this.failed |= !passed;
                // next resumes the phase chain only after the reload check, from inside the
                // scheduled callback.
                next.run();
            });
        });
    }

    /**
     * Guarded by finished, so the timeout hook and later callbacks cannot end the test twice.
     * Forced chunks are released before any outcome is reported.
     */
    private void finish(final GameTestHelper helper, final String failure) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.forcedChunks.forEach(
                chunk -> this.level.setChunkForced(
                        chunk.x(),
                        chunk.z(),
                        false
                )
        );
        // A run counts as incomplete when a failure message was given, when there are fewer
        // results than requested assertions, or when no reload observation was taken.
        if (failure != null
                || this.results.size() != this.request.assertions().size()
                || this.reloadObservation == null) {
            helper.fail(
                    failure == null
                            ? "Functional Building execution did not close every assertion and reload observation"
                            : failure
            );
            return;
        }
        // Results are handed over in the request's assertion order, not in observation order.
        final List<MckrFunctionalBuildingVerificationEvidence.AssertionResult> ordered =
                this.request.assertions().stream()
                        .map(
                                assertion -> this.results.get(
                                        assertion.assertionId()
                                )
                        )
                        .toList();
        try {
            // Evidence is persisted even when assertions failed. Only an exception here replaces
            // the outcome with a persistence failure.
            this.evidence.recordRun(
                    this.run,
                    ordered,
                    this.reloadObservation
            );
        } catch (final RuntimeException error) {
            helper.fail(
                    "Functional Building evidence persistence failed: " + error.getMessage()
            );
            return;
        }
        if (this.failed) {
            helper.fail(
                    "Functional Building target observation failed at least one Plan assertion"
            );
        } else {
            helper.succeed();
        }
    }

    /**
     * Once finish has run, the error is rethrown instead of being swallowed, since the test
     * outcome is already fixed.
     */
    private void finishAfterRuntimeFailure(
            final GameTestHelper helper,
            final String message,
            final RuntimeException error
    ) {
        if (this.finished) {
            throw error;
        }
        finish(helper, message + error.getMessage());
    }

    /**
     * Forces each chunk and loads it synchronously with getChunk, so blocks can be placed or
     * checked in the same tick.
     */
    private void forceAndLoadChunks() {
        this.forcedChunks.forEach(
                chunk -> {
                    this.level.setChunkForced(
                            chunk.x(),
                            chunk.z(),
                            true
                    );
                    this.level.getChunk(
                            chunk.x(),
                            chunk.z()
                    );
                }
        );
    }

    /**
     * Chunk coordinates are block coordinates shifted right by 4, which floors even for negative X
     * and Z. For example, origin X -20_100_000 and width 20 span blocks -20_100_000 to
     * -20_099_981, giving chunk X -1_256_250 to -1_256_249, two columns.
     */
    private Set<ChunkPos> fixtureChunks() {
        final int width = width();
        final int depth = depth();
        final Set<ChunkPos> result = new HashSet<>();
        for (int x = this.origin.getX() >> 4;
             x <= (this.origin.getX() + width - 1) >> 4;
             x++) {
            for (int z = this.origin.getZ() >> 4;
                 z <= (this.origin.getZ() + depth - 1) >> 4;
                 z++) {
                result.add(new ChunkPos(x, z));
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Quarter turns swap the X and Z extents. A fixture 5 wide and 3 deep occupies 3 along X and 5
     * along Z under clockwise-90 or counterclockwise-90, while half-turn keeps both.
     */
    private int width() {
        final int originalWidth = this.fixture.bounds().max().x()
                - this.fixture.bounds().min().x()
                + 1;
        final int originalDepth = this.fixture.bounds().max().z()
                - this.fixture.bounds().min().z()
                + 1;
        return this.rotation == Rotation.CLOCKWISE_90
                || this.rotation == Rotation.COUNTERCLOCKWISE_90
                ? originalDepth
                : originalWidth;
    }

    /**
     * Mirror of width: returns the extent along world Z after rotation.
     */
    private int depth() {
        final int originalWidth = this.fixture.bounds().max().x()
                - this.fixture.bounds().min().x()
                + 1;
        final int originalDepth = this.fixture.bounds().max().z()
                - this.fixture.bounds().min().z()
                + 1;
        return this.rotation == Rotation.CLOCKWISE_90
                || this.rotation == Rotation.COUNTERCLOCKWISE_90
                ? originalWidth
                : originalDepth;
    }

    /**
     * Makes the point relative to the fixture minimum, then rotates it in the XZ plane within the
     * original footprint; Y is never rotated. With original width 5 and depth 3 under
     * clockwise-90, plan offset (1, y, 0) maps to origin + (3 - 1 - 0, y, 1) = (2, y, 1), which
     * lies inside the 3-by-5 rotated box.
     */
    private BlockPos project(
            final MckrFunctionalBuildingScenarioPlan.Point point
    ) {
        final int x = point.x() - this.fixture.bounds().min().x();
        final int y = point.y() - this.fixture.bounds().min().y();
        final int z = point.z() - this.fixture.bounds().min().z();
        final int originalWidth = this.fixture.bounds().max().x()
                - this.fixture.bounds().min().x()
                + 1;
        final int originalDepth = this.fixture.bounds().max().z()
                - this.fixture.bounds().min().z()
                + 1;
        return switch (this.rotation) {
            case NONE -> this.origin.offset(x, y, z);
            case CLOCKWISE_90 -> this.origin.offset(
                    originalDepth - 1 - z,
                    y,
                    x
            );
            case CLOCKWISE_180 -> this.origin.offset(
                    originalWidth - 1 - x,
                    y,
                    originalDepth - 1 - z
            );
            case COUNTERCLOCKWISE_90 -> this.origin.offset(
                    z,
                    y,
                    originalWidth - 1 - x
            );
        };
    }

    /**
     * Parses block-state syntax against the level's block registry. Syntax errors become
     * IllegalArgumentException, so the callers' RuntimeException handlers turn them into run
     * failures.
     */
    private BlockState parseState(final String state) {
        try {
            return BlockStateParser.parseForBlock(
                            this.level.holderLookup(Registries.BLOCK),
                            state,
                            false
                    )
                    .blockState();
        } catch (final CommandSyntaxException error) {
            throw new IllegalArgumentException(
                    "Unsupported Functional Building BlockState " + state,
                    error
            );
        }
    }

    /**
     * Looks the property up by name on the block's state definition. A null lookup means the block
     * lacks the property, and it throws.
     */
    private static String propertyValue(
            final BlockState state,
            final String propertyName
    ) {
        final var property = state.getBlock()
                .getStateDefinition()
                .getProperty(propertyName);
        if (property == null) {
            throw new IllegalStateException(
                    "Observed BlockState does not expose property "
                            + propertyName
                            + ": "
                            + state
            );
        }
        return propertyValueUnchecked(state, property);
    }

    /**
     * Raw types let one helper serialize a property whose value type is unknown, using the
     * property's own getName for the value.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propertyValueUnchecked(
            final BlockState state,
            final Property property
    ) {
        return property.getName(
                state.getValue(property)
        );
    }

    /**
     * Serializes a state as its registry id plus its properties sorted by name, for example
     * minecraft:lever[face=wall,facing=north,powered=false]. Sorting makes the string independent
     * of declaration order. A block with no properties yields just its id, which matches the
     * minecraft:air default in compareStructure.
     */
    private static String canonicalState(final BlockState state) {
        final StringBuilder value = new StringBuilder(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()
        );
        final List<Property<?>> properties = state.getProperties().stream()
                .sorted(Comparator.comparing(Property::getName))
                .toList();
        if (!properties.isEmpty()) {
            value.append('[');
            for (int index = 0; index < properties.size(); index++) {
                if (index > 0) {
                    value.append(',');
                }
                final Property<?> property = properties.get(index);
                value.append(property.getName())
                        .append('=')
                        .append(propertyValueUnchecked(state, property));
            }
            value.append(']');
        }
        return value.toString();
    }

    /**
     * Reports a point in plan coordinates as a three-element [x, y, z] array.
     */
    private static JsonArray pointJson(
            final MckrFunctionalBuildingScenarioPlan.Point point
    ) {
        final JsonArray value = new JsonArray();
        value.add(point.x());
        value.add(point.y());
        value.add(point.z());
        return value;
    }

    /**
     * Maps the request's rotation names to Rotation, with half-turn as CLOCKWISE_180. Unknown
     * names throw.
     */
    private static Rotation rotation(final String value) {
        return switch (value) {
            case "none" -> Rotation.NONE;
            case "clockwise-90" -> Rotation.CLOCKWISE_90;
            case "half-turn" -> Rotation.CLOCKWISE_180;
            case "counterclockwise-90" -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException(
                    "Unsupported Functional Building rotation " + value
            );
        };
    }

    /**
     * Accepts run indices 0 to 7 only. Y sits five blocks above the level's minimum build height,
     * so every run shares one Y.
     */
    private static BlockPos remoteOrigin(
            final int runIndex,
            final int minimumBuildY
    ) {
        if (runIndex < 0 || runIndex >= 8) {
            throw new IllegalArgumentException(
                    "Functional Building run index is invalid"
            );
        }
        return new BlockPos(
                REMOTE_BASE_X + runIndex * RUN_SANDBOX_SPACING,
                minimumBuildY + 5,
                REMOTE_BASE_Z
        );
    }

    /**
     * observedDigest holds the fixture digest on an exact match, otherwise the hash of the drift
     * text.
     */
    private record StructureComparison(
            boolean exact,
            String observedDigest
    ) {
    }
}
