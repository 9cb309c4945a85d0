/*
 * Runs one timed redstone verification inside a GameTest: it builds a fixture in a force-loaded
 * sandbox, then steps through the plan's scenarios as a chain of continuations scheduled with
 * runAfterDelay, recording a pass or fail for each assertion id. The constructor indexes every
 * plan assertion and requires its order to equal the request's. run materializes the fixture, then
 * chains the activation exercise, a chunk unload and reload, the activation reset, the blocked
 * delay line and the deactivation scenario. finish fills any assertion left without a result with
 * a failure, records the evidence once and reports to the helper. A before-end hook calls finish
 * if the chain never gets there.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The instance is stateful: materialize must run before project, control or status are used,
 * because origin starts null.
 */
final class MckrPrecisionTimedScenarioExecution {
    /**
     * Ticks to wait after releasing the forced chunks before checking that at least one has
     * unloaded.
     */
    private static final int RELOAD_UNLOAD_TICKS = 2;
    /**
     * Ticks to wait after forcing the chunks again before reading the lever and lamp to set
     * reloadApplied.
     */
    private static final int RELOAD_SETTLE_TICKS = 2;

    private final MckrPrecisionTargetRequest request;
    private final MckrPublishedVerificationFixture fixture;
    private final MckrPrecisionTimedScenarioPlan plan;
    private final MckrPrecisionTargetRequest.Run run;
    private final MckrPrecisionTimedVerificationEvidence evidence;
    private final Rotation rotation;
    /**
     * Assertion contracts keyed by assertionId; the sampling and observation methods look them up
     * through contract.
     */
    private final Map<String, MckrPrecisionTimedScenarioPlan.Assertion> contracts = new HashMap<>();
    /**
     * Ids in scenario, then phase, then assertion order as read from the plan; the constructor
     * compares this list to the request.
     */
    private final List<String> assertionOrder = new ArrayList<>();
    /**
     * Latest result per assertion id; finish fills the ids still absent here.
     */
    private final Map<String, MckrPrecisionTimedVerificationEvidence.Assertion> results = new HashMap<>();

    /**
     * Sandbox corner and positions resolved in materialize; all are world coordinates already
     * passed through project.
     */
    private BlockPos origin;
    private BlockPos control;
    private BlockPos firstDelay;
    private BlockPos status;
    /**
     * Stays empty until materialize, so a reload step before that would force or release nothing.
     */
    private Set<ChunkPos> forcedChunks = Set.of();
    /**
     * Passed to recordRun; it stays false unless the post-reload check finds the lever and a lit
     * lamp.
     */
    private boolean reloadApplied;
    /**
     * Guards finish so the timeout hook and the normal chain end cannot both record evidence.
     */
    private boolean finished;

    MckrPrecisionTimedScenarioExecution(
            final MckrPrecisionTargetRequest request,
            final MckrPublishedVerificationFixture fixture,
            final MckrPrecisionTimedScenarioPlan plan,
            final MckrPrecisionTargetRequest.Run run,
            final MckrPrecisionTimedVerificationEvidence evidence
    ) {
        this.request = request;
        this.fixture = fixture;
        this.plan = plan;
        this.run = run;
        this.evidence = evidence;
        // An unknown rotation string throws here, before any block is touched.
        this.rotation = rotation(run.rotation());
        // A duplicate assertion id would overwrite the map entry but appear twice in
        // assertionOrder, so the request would need the same duplicate to pass the check below.
        for (final var scenario : plan.scenarios()) {
            for (final var phase : scenario.phases()) {
                phase.assertions().forEach(assertion -> {
                    contracts.put(assertion.assertionId(), assertion);
                    assertionOrder.add(assertion.assertionId());
                });
            }
        }
        // List equality requires the same ids, in the same order, with the same length.
        if (!request.assertionIds().equals(assertionOrder)) {
            throw new IllegalArgumentException("Timed Plan assertion order is not the request order");
        }
    }

    void run(final GameTestHelper helper) {
        // Registered before anything can throw, so a chain that stalls or stops early still
        // reaches finish and records evidence.
        helper.runBeforeTestEnd(() -> {
            if (!finished) {
                finish(helper, "Timed Scenario timed out before completion");
            }
        });
        // Only exceptions thrown before the first scheduled delay land in this catch; anything
        // thrown inside a later runAfterDelay callback happens outside this try.
        try {
            materialize(helper);
            // The nesting fixes the run order: precondition, exercise, reload, reset, blocked
            // line, deactivation, then finish with no failure.
            precondition(helper, "activate-delayed-output", () ->
                    activateExercise(helper, () ->
                            applyChunkReload(helper, () ->
                                    activateReset(helper, () ->
                                            blockedScenario(helper, () ->
                                                    deactivationScenario(helper, () -> finish(helper, null)))))));
        } catch (final RuntimeException error) {
            // A failure here still goes through finish, so every assertion without a result is
            // recorded with this message.
            finish(helper, "Timed Fixture materialization failed: " + error.getMessage());
        }
    }

    private void precondition(
            final GameTestHelper helper,
            final String scenarioId,
            final Runnable next
    ) {
        // Precondition assertions are instant reads; control passes to next synchronously in the
        // same tick.
        final var scenario = scenario(scenarioId);
        final var phase = phase(scenario, "precondition");
        for (final var assertion : phase.assertions()) {
            observeStatic(helper, assertion);
        }
        next.run();
    }

    /**
     * The lever pull happens in the same tick as the control-on check, then the lamp edge is
     * sampled from relative tick 0.
     */
    private void activateExercise(final GameTestHelper helper, final Runnable next) {
        final var scenario = scenario("activate-delayed-output");
        final var phase = phase(scenario, "exercise");
        performActions(helper, phase.actions());
        observeStatic(helper, assertion("activate-delayed-output:control-on"));
        final var edge = assertion("activate-delayed-output:lamp-rising-edge");
        sampleTransition(helper, edge, 0, next);
    }

    /**
     * Mirrors activateExercise for the reset phase: the control is read at once and the falling
     * edge is sampled.
     */
    private void activateReset(final GameTestHelper helper, final Runnable next) {
        final var phase = phase(scenario("activate-delayed-output"), "reset");
        performActions(helper, phase.actions());
        observeStatic(helper, assertion("activate-delayed-output:reset-control-off"));
        sampleTransition(helper, assertion("activate-delayed-output:reset-lamp-falling-edge"), 0, next);
    }

    /**
     * The delay-gap assertion is read after the setup actions and before the exercise, so it sees
     * the removed block.
     */
    private void blockedScenario(final GameTestHelper helper, final Runnable next) {
        precondition(helper, "blocked-delay-line", () -> {
            final var scenario = scenario("blocked-delay-line");
            final var setup = phase(scenario, "setup");
            performActions(helper, setup.actions());
            observeStatic(helper, assertion("blocked-delay-line:delay-gap-present"));
            final var exercise = phase(scenario, "exercise");
            performActions(helper, exercise.actions());
            observeStatic(helper, assertion("blocked-delay-line:control-on"));
            // The lamp must stay off for the whole invariant window before the reset actions run.
            sampleInvariant(helper, assertion("blocked-delay-line:lamp-remains-off"), 0, () -> {
                performActions(helper, phase(scenario, "reset").actions());
                observeStatic(helper, assertion("blocked-delay-line:reset-lamp-off"));
                next.run();
            });
        });
    }

    /**
     * The setup actions must light the lamp again (rising edge) before the exercise turns the
     * control off and the falling edge is timed.
     */
    private void deactivationScenario(final GameTestHelper helper, final Runnable next) {
        precondition(helper, "deactivate-delayed-output", () -> {
            final var scenario = scenario("deactivate-delayed-output");
            final var setup = phase(scenario, "setup");
            performActions(helper, setup.actions());
            sampleTransition(helper, assertion("deactivate-delayed-output:setup-lamp-rising-edge"), 0, () -> {
                final var exercise = phase(scenario, "exercise");
                performActions(helper, exercise.actions());
                observeStatic(helper, assertion("deactivate-delayed-output:control-off"));
                sampleTransition(helper, assertion("deactivate-delayed-output:lamp-falling-edge"), 0, () -> {
                    performActions(helper, phase(scenario, "reset").actions());
                    observeStatic(helper, assertion("deactivate-delayed-output:reset-lamp-off"));
                    next.run();
                });
            });
        });
    }

    private void sampleTransition(
            final GameTestHelper helper,
            final MckrPrecisionTimedScenarioPlan.Assertion assertion,
            final int tick,
            final Runnable next
    ) {
        // A fresh reading on every tick; initial is only the starting state when tick is 0.
        final var initial = readBoolean(helper, assertion);
        // The starting state is checked only on the first sample; a mismatch fails at once with no
        // transition tick.
        if (tick == 0 && initial != Boolean.parseBoolean(assertion.initialExpected())) {
            fail(assertion, "Initial state did not match the transition contract", transitionObservation(null, 0));
            next.run();
            return;
        }
        final var finalExpected = Boolean.parseBoolean(assertion.finalExpected());
        // Example with notBeforeGameTick 2, byGameTick 4 and final true: reads at ticks 0 and 1
        // are false, the read at tick 2 is true, so a check is scheduled 2 ticks later and the
        // value must still be true at tick 4. A value that reaches final before tick 2 is not
        // accepted until polling reaches tick 2.
        if (tick >= assertion.notBeforeGameTick() && initial == finalExpected) {
            final var by = assertion.byGameTick();
            // Math.max keeps the delay at least one tick when tick already equals byGameTick.
            helper.runAfterDelay(Math.max(1, by - tick), () -> {
                final var observed = readBoolean(helper, assertion);
                if (observed == finalExpected) {
                    pass(assertion, "Transition observed at game tick " + tick, transitionObservation(tick, by));
                } else {
                    fail(assertion, "Transition reverted before its deadline", transitionObservation(tick, by));
                }
                next.run();
            });
            return;
        }
        // The deadline has passed without a qualifying reading; observedThroughGameTick records
        // the deadline, not the last sampled tick.
        if (tick >= assertion.byGameTick()) {
            fail(assertion, "Transition was not observed inside its timing window", transitionObservation(null, assertion.byGameTick()));
            next.run();
            return;
        }
        // Each step reschedules itself one tick later, so tick counts game ticks since sampling
        // began.
        helper.runAfterDelay(1, () -> sampleTransition(helper, assertion, tick + 1, next));
    }

    private void sampleInvariant(
            final GameTestHelper helper,
            final MckrPrecisionTimedScenarioPlan.Assertion assertion,
            final int tick,
            final Runnable next
    ) {
        // Example with throughGameTick 3: reads happen at ticks 0, 1, 2 and 3, and a pass is
        // recorded at tick 3; the first mismatching read fails at once.
        final var expected = Boolean.parseBoolean(assertion.expected());
        if (readBoolean(helper, assertion) != expected) {
            fail(assertion, "Invariant mismatch at game tick " + tick, invariantObservation(tick, assertion.throughGameTick()));
            next.run();
            return;
        }
        if (tick >= assertion.throughGameTick()) {
            pass(assertion, "Invariant held through game tick " + tick, invariantObservation(null, tick));
            next.run();
            return;
        }
        helper.runAfterDelay(1, () -> sampleInvariant(helper, assertion, tick + 1, next));
    }

    private void performActions(
            final GameTestHelper helper,
            final List<MckrPrecisionTimedScenarioPlan.Action> actions
    ) {
        for (final var action : actions) {
            // Action points are fixture-relative and go through project, so they follow the run's
            // rotation.
            final var at = project(action.at());
            switch (action.kind()) {
                case "use-block" -> pullLeverAt(helper, at);
                case "remove-block" -> helper.getLevel().setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // The restored state is rotated the same way as in materialize, so it matches the
                // surrounding fixture.
                case "restore-block" -> helper.getLevel().setBlock(
                        at,
                        parseState(helper, action.state()).rotate(rotation),
                        Block.UPDATE_ALL
                );
                // An unknown action kind throws; if this runs inside a scheduled callback it
                // escapes the try in run.
                default -> throw new IllegalArgumentException("Unsupported timed action " + action.kind());
            }
        }
    }

    private void observeStatic(
            final GameTestHelper helper,
            final MckrPrecisionTimedScenarioPlan.Assertion assertion
    ) {
        final String observed;
        final boolean passed;
        // block-id compares the registry key string of the block, ignoring its properties; any
        // other kind goes through readBoolean.
        if (assertion.kind().equals("block-id")) {
            observed = BuiltInRegistries.BLOCK
                    .getKey(helper.getLevel().getBlockState(project(assertion.at())).getBlock())
                    .toString();
            passed = observed.equals(assertion.expected());
        } else {
            final var actual = readBoolean(helper, assertion);
            observed = Boolean.toString(actual);
            passed = observed.equals(assertion.expected());
        }
        if (passed) {
            // Instant observations always report tick 0, relative to the current step rather than
            // the run.
            pass(assertion, "observed=" + observed + " expected=" + assertion.expected(), instantObservation(0));
        } else {
            fail(assertion, "observed=" + observed + " expected=" + assertion.expected(), instantObservation(0));
        }
    }

    private boolean readBoolean(
            final GameTestHelper helper,
            final MckrPrecisionTimedScenarioPlan.Assertion assertion
    ) {
        // The block type is checked before each property is read, so a missing or replaced block
        // reads as false; reading the property from another block would throw.
        final var state = helper.getLevel().getBlockState(project(assertion.at()));
        return switch (assertion.property()) {
            case "lit" -> state.is(Blocks.REDSTONE_LAMP) && state.getValue(RedstoneLampBlock.LIT);
            case "powered" -> state.is(Blocks.LEVER) && state.getValue(LeverBlock.POWERED);
            // Wire power ranges from 0 to 15; any non-zero level counts as true.
            case "power" -> state.is(Blocks.REDSTONE_WIRE) && state.getValue(RedStoneWireBlock.POWER) > 0;
            default -> throw new IllegalArgumentException(
                    "Unsupported timed assertion property " + assertion.property()
            );
        };
    }

    private void materialize(final GameTestHelper helper) {
        final var level = helper.getLevel();
        // The run's position in the request list selects the sandbox origin, so separate runs get
        // separate origins.
        final var index = request.runs().indexOf(run);
        origin = MckrPrecisionScenarioExecution.remoteOrigin(index, level.getMinY());
        // Chunks are forced and loaded before clearing and placing, so setBlock writes into loaded
        // chunks.
        forcedChunks = fixtureChunks(origin);
        forcedChunks.forEach(chunk -> {
            level.setChunkForced(chunk.x(), chunk.z(), true);
            level.getChunk(chunk.x(), chunk.z());
        });
        clearSandbox(level, origin);
        final var parsed = new ArrayList<ParsedBlock>();
        for (final var block : fixture.blocks()) {
            final var state = parseState(helper, block.state());
            final var absolute = project(new MckrPrecisionTimedScenarioPlan.Point(
                    block.at().x(),
                    block.at().y(),
                    block.at().z()
            ));
            parsed.add(new ParsedBlock(absolute, state));
        }
        // The sort is stable, so blocks are placed layer by layer from the lowest Y up, in fixture
        // order within a layer, and lower blocks exist before the ones that rest on them.
        parsed.sort(Comparator.comparingInt(entry -> entry.at().getY()));
        parsed.forEach(entry -> level.setBlock(entry.at(), entry.state().rotate(rotation), Block.UPDATE_ALL));
        // The lever, delay and lamp positions come from fixed action and assertion ids; a missing
        // id throws during materialization.
        control = project(actionAt("activate-delayed-output/activate"));
        firstDelay = project(actionAt("blocked-delay-line/remove-first-delay"));
        status = project(assertion("activate-delayed-output:lamp-rising-edge").at());
    }

    private BlockState parseState(
            final GameTestHelper helper,
            final String state
    ) {
        try {
            // The false argument rejects NBT in the state string.
            return BlockStateParser.parseForBlock(
                    helper.getLevel().holderLookup(Registries.BLOCK),
                    state,
                    false
            ).blockState();
        } catch (final CommandSyntaxException error) {
            // The syntax error is wrapped as IllegalArgumentException so run's RuntimeException
            // catch can report it.
            throw new IllegalArgumentException("Unsupported timed Fixture BlockState " + state, error);
        }
    }

    private void applyChunkReload(final GameTestHelper helper, final Runnable next) {
        final var level = helper.getLevel();
        // The level is saved before the chunks are released, so their contents are on disk before
        // they unload.
        level.save(null, true, false);
        forcedChunks.forEach(chunk -> level.setChunkForced(chunk.x(), chunk.z(), false));
        helper.runAfterDelay(RELOAD_UNLOAD_TICKS, () -> {
            // One unloaded chunk is enough; if none unloaded, finish ends the run and every
            // assertion still without a result gets this message.
            final var unloaded = forcedChunks.stream().anyMatch(chunk ->
                    level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null);
            if (!unloaded) {
                finish(helper, "The timed Fixture chunk reload did not unload a chunk");
                return;
            }
            forcedChunks.forEach(chunk -> {
                level.setChunkForced(chunk.x(), chunk.z(), true);
                level.getChunk(chunk.x(), chunk.z());
            });
            helper.runAfterDelay(RELOAD_SETTLE_TICKS, () -> {
                // Only checks that the lever survived and the lamp is still lit; the result is
                // stored as reloadApplied and next runs either way.
                reloadApplied =
                        helper.getLevel().getBlockState(control).is(Blocks.LEVER)
                        && helper.getLevel().getBlockState(status).is(Blocks.REDSTONE_LAMP)
                        && helper.getLevel().getBlockState(status).getValue(RedstoneLampBlock.LIT);
                next.run();
            });
        });
    }

    private void finish(final GameTestHelper helper, final String failure) {
        // finish runs at most once; a later call from the timeout hook or the chain returns here.
        if (finished) {
            return;
        }
        finished = true;
        // A null failure means a normal end, so missing results are marked not observed instead of
        // carrying an error message.
        for (final var assertionId : request.assertionIds()) {
            if (!results.containsKey(assertionId)) {
                fail(
                        contract(assertionId),
                        failure == null ? "Assertion was not observed" : failure,
                        notObservedObservation()
                );
            }
        }
        // Every request id now has a result, so the list holds no nulls and follows request order.
        final var assertions = request.assertionIds().stream().map(results::get).toList();
        try {
            final var result = evidence.recordRun(run, reloadApplied, assertions);
            // The helper fails only when the report was published and a failure message exists;
            // failed assertions alone still end in succeed.
            if (result.reportPublished() && failure != null) {
                helper.fail(failure);
            } else {
                helper.succeed();
            }
        } catch (final RuntimeException error) {
            // Errors from recordRun fail the test rather than escaping the scheduler callback.
            helper.fail("Timed evidence persistence failed: " + error.getMessage());
        }
    }

    private void pass(
            final MckrPrecisionTimedScenarioPlan.Assertion assertion,
            final String message,
            final JsonObject observation
    ) {
        // put replaces any earlier result for the same id.
        results.put(
                assertion.assertionId(),
                new MckrPrecisionTimedVerificationEvidence.Assertion(
                        assertion.assertionId(),
                        true,
                        message,
                        observation
                )
        );
    }

    private void fail(
            final MckrPrecisionTimedScenarioPlan.Assertion assertion,
            final String message,
            final JsonObject observation
    ) {
        // Same record as pass but with the flag false; it also replaces any earlier result.
        results.put(
                assertion.assertionId(),
                new MckrPrecisionTimedVerificationEvidence.Assertion(
                        assertion.assertionId(),
                        false,
                        message,
                        observation
                )
        );
    }

    /**
     * Gives the JSON shape for a single read: the kind and the step-relative tick.
     */
    private JsonObject instantObservation(final int tick) {
        final var value = new JsonObject();
        value.addProperty("kind", "instant");
        value.addProperty("observedGameTick", tick);
        return value;
    }

    /**
     * A null first tick is written as an explicit JSON null, so the key is always present.
     */
    private JsonObject transitionObservation(final Integer first, final int through) {
        final var value = new JsonObject();
        value.addProperty("kind", "transition-window");
        if (first == null) {
            value.add("firstTransitionGameTick", JsonNull.INSTANCE);
        } else {
            value.addProperty("firstTransitionGameTick", first);
        }
        value.addProperty("observedThroughGameTick", through);
        return value;
    }

    /**
     * Uses the same shape as transitionObservation, but the first tick marks a mismatch; null
     * means the invariant held.
     */
    private JsonObject invariantObservation(final Integer first, final int through) {
        final var value = new JsonObject();
        value.addProperty("kind", "invariant-window");
        if (first == null) {
            value.add("firstMismatchGameTick", JsonNull.INSTANCE);
        } else {
            value.addProperty("firstMismatchGameTick", first);
        }
        value.addProperty("observedThroughGameTick", through);
        return value;
    }

    /**
     * Attached only by finish, to assertions that never received a result.
     */
    private JsonObject notObservedObservation() {
        final var value = new JsonObject();
        value.addProperty("kind", "not-observed");
        return value;
    }

    private void pullLeverAt(final GameTestHelper helper, final BlockPos at) {
        final var state = helper.getLevel().getBlockState(at);
        // A missing lever throws rather than silently skipping the action.
        if (!state.is(Blocks.LEVER)) {
            throw new IllegalStateException("Expected timed lever at " + at + ", got " + state);
        }
        ((LeverBlock) state.getBlock()).pull(state, helper.getLevel(), at, null);
    }

    private MckrPrecisionTimedScenarioPlan.Scenario scenario(final String id) {
        // Returns the first scenario with the id; a missing id throws and so aborts the current
        // step.
        return plan.scenarios().stream()
                .filter(value -> value.scenarioId().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Timed scenario is missing: " + id));
    }

    private MckrPrecisionTimedScenarioPlan.Phase phase(
            final MckrPrecisionTimedScenarioPlan.Scenario scenario,
            final String id
    ) {
        // Phases are looked up within one scenario by name; the first match wins.
        return scenario.phases().stream()
                .filter(value -> value.phase().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Timed phase is missing: " + scenario.scenarioId() + "/" + id
                ));
    }

    /**
     * Delegates to contract, so a missing id throws the same error.
     */
    private MckrPrecisionTimedScenarioPlan.Assertion assertion(final String id) {
        return contract(id);
    }

    private MckrPrecisionTimedScenarioPlan.Assertion contract(final String id) {
        // Only ids loaded from the plan in the constructor are found here.
        final var assertion = contracts.get(id);
        if (assertion == null) {
            throw new IllegalArgumentException("Timed assertion is missing: " + id);
        }
        return assertion;
    }

    private MckrPrecisionTimedScenarioPlan.Point actionAt(final String id) {
        // Searches every scenario and phase in plan order and returns the first action with the
        // id.
        for (final var scenario : plan.scenarios()) {
            for (final var phase : scenario.phases()) {
                for (final var action : phase.actions()) {
                    if (action.actionId().equals(id)) {
                        return action.at();
                    }
                }
            }
        }
        throw new IllegalArgumentException("Timed action is missing: " + id);
    }

    // Maps a fixture-relative point to a world position inside the rotated sandbox.
    private BlockPos project(final MckrPrecisionTimedScenarioPlan.Point point) {
        // Offsets relative to the bounds minimum, so the fixture's lowest corner maps to origin.
        final var x = point.x() - fixture.bounds().min().x();
        final var y = point.y() - fixture.bounds().min().y();
        final var z = point.z() - fixture.bounds().min().z();
        final var width = fixture.bounds().max().x() - fixture.bounds().min().x() + 1;
        final var depth = fixture.bounds().max().z() - fixture.bounds().min().z() + 1;
        // Example with bounds x 0..4 and z 0..2 (width 5, depth 3): point (1, y, 0) under
        // CLOCKWISE_90 maps to origin offset (2, y, 1), inside a footprint 3 wide in x and 5 deep
        // in z.
        return switch (rotation) {
            case NONE -> origin.offset(x, y, z);
            case CLOCKWISE_90 -> origin.offset(depth - 1 - z, y, x);
            case CLOCKWISE_180 -> origin.offset(width - 1 - x, y, depth - 1 - z);
            case COUNTERCLOCKWISE_90 -> origin.offset(z, y, width - 1 - x);
        };
    }

    private Set<ChunkPos> fixtureChunks(final BlockPos origin) {
        final var width = fixture.bounds().max().x() - fixture.bounds().min().x() + 1;
        final var depth = fixture.bounds().max().z() - fixture.bounds().min().z() + 1;
        // A quarter turn swaps the x and z extents of the footprint.
        final var rotatedWidth =
                rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? depth : width;
        final var rotatedDepth =
                rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? width : depth;
        final var result = new HashSet<ChunkPos>();
        // Shifting right by 4 floors the value to a chunk index, negatives included: origin x -3
        // with width 5 spans x -3..1, which gives chunks -1 and 0.
        for (var x = origin.getX() >> 4; x <= (origin.getX() + rotatedWidth - 1) >> 4; x++) {
            for (var z = origin.getZ() >> 4; z <= (origin.getZ() + rotatedDepth - 1) >> 4; z++) {
                result.add(new ChunkPos(x, z));
            }
        }
        // Returned as an immutable set, so later force and release loops see the same chunks.
        return Set.copyOf(result);
    }

    private void clearSandbox(final ServerLevel level, final BlockPos origin) {
        final var width = fixture.bounds().max().x() - fixture.bounds().min().x() + 1;
        final var height = fixture.bounds().max().y() - fixture.bounds().min().y() + 1;
        final var depth = fixture.bounds().max().z() - fixture.bounds().min().z() + 1;
        final var rotatedWidth =
                rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? depth : width;
        final var rotatedDepth =
                rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? width : depth;
        // Clears the same rotated footprint that project can reach, from origin upward through the
        // fixture's height.
        for (var y = 0; y < height; y++) {
            for (var x = 0; x < rotatedWidth; x++) {
                for (var z = 0; z < rotatedDepth; z++) {
                    // These flags leave out the neighbor-update flag that UPDATE_ALL sets, so
                    // clearing does not notify neighboring blocks.
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    private Rotation rotation(final String value) {
        // half-turn maps to CLOCKWISE_180; any other unknown string throws.
        return switch (value) {
            case "none" -> Rotation.NONE;
            case "clockwise-90" -> Rotation.CLOCKWISE_90;
            case "half-turn" -> Rotation.CLOCKWISE_180;
            case "counterclockwise-90" -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("Unsupported timed rotation " + value);
        };
    }

    /**
     * Pairs a projected position with its parsed, not yet rotated state, so placement can be
     * sorted by height.
     */
    private record ParsedBlock(BlockPos at, BlockState state) {}
}
