/*
 * Runs one rotation of a redstone access-control fixture inside a Minecraft GameTest. It builds
 * the fixture's blocks at a remote origin, then steps through a blocked, a close and an open
 * scenario by pulling a lever and reading wire power, door and lamp after fixed tick delays. Each
 * phase schedules the next with runAfterDelay, so the phases form one chain whose order of
 * recorded ids matches the list from expectedAssertions. The open scenario also unloads and
 * reloads the fixture's chunks and requires the powered state to survive. finish fills in
 * unreached ids as failures, releases forced chunks, hands the ordered results to the evidence
 * object and passes or fails the test, at most once.
 */
package com.weldatra.engineering.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * One instance serves one run; the position fields stay null until materialize fills them, so
 * every check and lever method depends on materialize having succeeded first.
 */
final class MckrPrecisionScenarioExecution {
    /**
     * Delay between a lever pull or block change and reading its effects, giving wire, repeater,
     * door and lamp updates time to settle.
     */
    private static final int SETTLE_TICKS = 12;
    /**
     * Ticks the fixture chunks stay unforced before the code checks that at least one of them
     * actually left memory.
     */
    private static final int RELOAD_UNLOAD_TICKS = 80;
    /**
     * Ticks after re-forcing and loading the chunks before the powered state is read again.
     */
    private static final int RELOAD_SETTLE_TICKS = 20;
    private static final int REMOTE_BASE_X = -20_000_000;
    private static final int REMOTE_BASE_Z = -20_000_000;
    /**
     * Runs sit in one row along x; run index 3, for example, starts at x = -20,000,000 + 3 * 64 =
     * -19,999,808.
     */
    private static final int RUN_SANDBOX_SPACING = 64;
    /**
     * appendInstant(3) always prints exactly three fractional-second digits, so every timestamp
     * has the same millisecond precision.
     */
    private static final DateTimeFormatter CANONICAL_UTC = new DateTimeFormatterBuilder()
            .appendInstant(3)
            .toFormatter();
    /**
     * Built once; the constructor compares the request's list to it with equals, so the ids, their
     * order and their count must all match.
     */
    private static final List<String> EXPECTED_ASSERTIONS = expectedAssertions();

    private final MckrPrecisionTargetRequest request;
    private final MckrPublishedVerificationFixture fixture;
    private final MckrPrecisionTargetRequest.Run run;
    private final MckrPrecisionVerificationEvidence evidence;
    private final Rotation rotation;
    /**
     * Insertion-ordered map keyed by assertion id; record rejects a second entry for the same id.
     */
    private final Map<String, MckrPrecisionVerificationEvidence.Assertion> results = new LinkedHashMap<>();

    private BlockPos control;
    private BlockPos signalStart;
    private BlockPos signalEnd;
    private BlockPos relay;
    private BlockPos powerBus;
    private BlockPos mechanism;
    private BlockPos status;
    /**
     * Unrotated state of the wire at signalStart, kept so blockedExercise can put the removed wire
     * back.
     */
    private BlockState signalState;
    /**
     * Empty until materialize runs, so a failure before chunks are chosen leaves finish nothing to
     * unforce.
     */
    private Set<ChunkPos> forcedChunks = Set.of();
    /**
     * True only when all six post-reload checks pass; reported to the evidence object whatever the
     * outcome.
     */
    private boolean reloadApplied;
    /**
     * Guards finish, which both the end-of-test hook and the normal chain can reach.
     */
    private boolean finished;

    MckrPrecisionScenarioExecution(
            MckrPrecisionTargetRequest request,
            MckrPublishedVerificationFixture fixture,
            MckrPrecisionTargetRequest.Run run,
            MckrPrecisionVerificationEvidence evidence
    ) {
        this.request = request;
        this.fixture = fixture;
        this.run = run;
        this.evidence = evidence;
        // An unknown rotation name throws here, before the assertion contract is checked.
        this.rotation = rotation(run.rotation());
        if (!request.assertionIds().equals(EXPECTED_ASSERTIONS)) {
            throw new IllegalArgumentException(
                    "Precision access-control driver does not recognize the request assertion contract"
            );
        }
    }

    void run(GameTestHelper helper) {
        // Registered before anything else so that a run that stalls or times out still reports
        // every assertion, as failed with this message.
        helper.runBeforeTestEnd(() -> {
            if (!finished) {
                finish(helper, "GameTest timed out before completing the Scenario matrix");
            }
        });
        try {
            materialize(helper);
        } catch (RuntimeException error) {
            finish(helper, "Fixture materialization failed: " + error.getMessage());
            return;
        }
        helper.runAfterDelay(SETTLE_TICKS, () -> blockedPrecondition(helper));
    }

    /**
     * Blocked scenario: the wire nearest the lever is removed to open a gap in the path, then the
     * lever is switched on.
     */
    private void blockedPrecondition(GameTestHelper helper) {
        recordBaseline(helper, "blocked-main-access", "initial");
        // UPDATE_ALL notifies neighbours, so the rest of the wire recomputes its power without the
        // removed piece.
        helper.getLevel().setBlock(signalStart, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        record("blocked-main-access:signal-gap-present", helper.getLevel().getBlockState(signalStart).isAir(),
                "The configured signal gap is air.");
        pullLever(helper);
        helper.runAfterDelay(SETTLE_TICKS, () -> blockedExercise(helper));
    }

    private void blockedExercise(GameTestHelper helper) {
        recordProperty("blocked-main-access:control-on", leverPowered(helper), true, "control powered");
        record("blocked-main-access:signal-gap-retained", helper.getLevel().getBlockState(signalStart).isAir(),
                "The signal gap remained air while the control was on.");
        recordProperty("blocked-main-access:downstream-signal-off", wirePower(helper, signalEnd), 0, "downstream power");
        recordProperty("blocked-main-access:door-remains-closed", doorOpen(helper), false, "door open");
        recordProperty("blocked-main-access:lamp-remains-off", lampLit(helper), false, "lamp lit");
        // The lever goes off before the wire is restored, so the path comes back unpowered and
        // blockedReset can check a clean baseline.
        pullLever(helper);
        // signalState was stored unrotated, so it is rotated again to match the copy placed during
        // materialize.
        helper.getLevel().setBlock(signalStart, signalState.rotate(rotation), Block.UPDATE_ALL);
        helper.runAfterDelay(SETTLE_TICKS, () -> blockedReset(helper));
    }

    private void blockedReset(GameTestHelper helper) {
        recordBaseline(helper, "blocked-main-access", "reset");
        // No delay here: the close scenario's initial baseline reads the same settled state the
        // reset just checked.
        closePrecondition(helper);
    }

    private void closePrecondition(GameTestHelper helper) {
        recordBaseline(helper, "close-main-access", "initial");
        pullLever(helper);
        helper.runAfterDelay(SETTLE_TICKS, () -> closeSetup(helper));
    }

    private void closeSetup(GameTestHelper helper) {
        recordPowered(helper, "close-main-access", "setup");
        // Switching the lever back off is the exercise of the close scenario; closeExercise reads
        // the result after the settle delay.
        pullLever(helper);
        helper.runAfterDelay(SETTLE_TICKS, () -> closeExercise(helper));
    }

    private void closeExercise(GameTestHelper helper) {
        // The empty label gives ids without a prefix, such as "close-main-access:control-off";
        // both groups read the same tick, so their outcomes match.
        recordBaseline(helper, "close-main-access", "");
        recordBaseline(helper, "close-main-access", "reset");
        openPrecondition(helper);
    }

    private void openPrecondition(GameTestHelper helper) {
        recordBaseline(helper, "open-main-access", "initial");
        pullLever(helper);
        helper.runAfterDelay(SETTLE_TICKS, () -> openExercise(helper));
    }

    private void openExercise(GameTestHelper helper) {
        recordPowered(helper, "open-main-access", "");
        // The lever is left on so the reload checkpoint tests whether a powered circuit survives
        // unloading.
        applyChunkReload(helper);
    }

    private void applyChunkReload(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Local copy captured by the delayed callbacks.
        Set<ChunkPos> chunks = forcedChunks;
        // Saving before unforcing writes the powered state out, so a chunk dropped from memory can
        // be reloaded with it.
        level.save(null, true, false);
        for (ChunkPos chunk : chunks) {
            level.setChunkForced(chunk.x(), chunk.z(), false);
        }
        helper.runAfterDelay(RELOAD_UNLOAD_TICKS, () -> {
            // At least one Fixture chunk must have actually left memory for the reload to count.
            if (chunks.stream().noneMatch(chunk -> level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null)) {
                finish(helper, "The declared chunk reload checkpoint never unloaded a Fixture chunk");
                return;
            }
            for (ChunkPos chunk : chunks) {
                level.setChunkForced(chunk.x(), chunk.z(), true);
                // getChunk loads the chunk back right away rather than waiting for the settle
                // delay to bring it in.
                level.getChunk(chunk.x(), chunk.z());
            }
            helper.runAfterDelay(RELOAD_SETTLE_TICKS, () -> afterChunkReload(helper));
        });
    }

    private void afterChunkReload(GameTestHelper helper) {
        // wirePower returns -1 for a block that is no longer wire, so the > 0 checks also confirm
        // both wire ends still exist.
        reloadApplied = leverPowered(helper)
                && relayPowered(helper)
                && doorOpen(helper)
                && lampLit(helper)
                && wirePower(helper, signalStart) > 0
                && wirePower(helper, signalEnd) > 0;
        if (!reloadApplied) {
            // The reload checkpoint has no assertion ids of its own; on failure this message
            // becomes the text of every assertion not yet recorded.
            finish(helper, "The powered access-control state did not survive chunk reload: " +
                    "lever=" + leverPowered(helper) +
                    ", signalStart=" + wirePower(helper, signalStart) +
                    ", signalEnd=" + wirePower(helper, signalEnd) +
                    ", relay=" + relayState(helper) +
                    ", powerBus=" + helper.getLevel().getBlockState(powerBus) +
                    ", powerBusSignal=" + helper.getLevel().getBestNeighborSignal(powerBus) +
                    ", door=" + doorOpen(helper) +
                    ", lamp=" + lampLit(helper));
            return;
        }
        // Turning the lever off after a successful reload leads to the open scenario's reset
        // baseline.
        pullLever(helper);
        helper.runAfterDelay(SETTLE_TICKS, () -> openReset(helper));
    }

    private void openReset(GameTestHelper helper) {
        recordBaseline(helper, "open-main-access", "reset");
        finish(helper, null);
    }

    private void materialize(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The run's position in the request picks its sandbox slot, which remoteOrigin limits to
        // indexes 0 to 7.
        int runIndex = request.runs().indexOf(run);
        if (runIndex < 0) {
            throw new IllegalStateException("Precision run is detached from the request matrix");
        }
        BlockPos origin = remoteOrigin(runIndex, level.getMinY());
        // Chunks are forced and loaded before clearing and placing so every setBlock lands in a
        // loaded chunk and stays loaded while the test runs.
        forcedChunks = fixtureChunks(origin);
        for (ChunkPos chunk : forcedChunks) {
            level.setChunkForced(chunk.x(), chunk.z(), true);
            level.getChunk(chunk.x(), chunk.z());
        }
        clearSandbox(level, origin);
        List<ParsedBlock> parsed = new ArrayList<>();
        for (MckrPublishedVerificationFixture.Block block : fixture.blocks()) {
            BlockState state;
            try {
                // The state string is parsed against the level's block registry; the false flag
                // refuses block-entity data in it.
                state = BlockStateParser.parseForBlock(
                        helper.getLevel().holderLookup(Registries.BLOCK),
                        block.state(),
                        false
                ).blockState();
            } catch (CommandSyntaxException error) {
                throw new IllegalArgumentException("Unsupported Fixture BlockState " + block.state(), error);
            }
            BlockPos absolute = project(block.at(), fixture.bounds(), origin, rotation);
            parsed.add(new ParsedBlock(absolute, state));
        }
        // Placing from the lowest y upward puts supporting blocks down before blocks that sit on
        // them, such as wire, lever and door; List.sort is stable, so blocks on the same layer
        // keep fixture order.
        parsed.sort(Comparator.comparingInt(entry -> entry.at().getY()));
        for (ParsedBlock block : parsed) {
            // The stored state stays unrotated; only the placed copy is turned to match the
            // projected position.
            level.setBlock(block.at(), block.state().rotate(rotation), Block.UPDATE_ALL);
        }

        // The parsed list holds unrotated states, but the lever, repeater, door and lamp
        // predicates test block type and half only, which rotation does not change.
        control = unique(parsed, state -> state.is(Blocks.LEVER), "lever").at();
        ParsedBlock parsedRelay = unique(parsed, state -> state.is(Blocks.REPEATER), "repeater");
        relay = parsedRelay.at();
        BlockState rotatedRelay = parsedRelay.state().rotate(rotation);
        // The neighbour on the side opposite the rotated repeater's FACING value; it appears only
        // in diagnostic messages.
        powerBus = relay.relative(rotatedRelay.getValue(HorizontalDirectionalBlock.FACING).getOpposite());
        // The door occupies two blocks, so only its lower half is matched to keep exactly one
        // candidate.
        mechanism = unique(parsed, state -> state.is(Blocks.IRON_DOOR)
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER, "lower iron door").at();
        status = unique(parsed, state -> state.is(Blocks.REDSTONE_LAMP), "redstone lamp").at();
        List<ParsedBlock> wires = parsed.stream().filter(entry -> entry.state().is(Blocks.REDSTONE_WIRE)).toList();
        if (wires.size() < 2) {
            throw new IllegalArgumentException("Fixture requires a bounded wire path");
        }
        // The wire nearest the lever by Manhattan distance becomes the start and the farthest the
        // end; with the lever at (0,0,0) and wires at (1,0,0) and (4,0,0), start is (1,0,0) and
        // end (4,0,0).
        signalStart = wires.stream()
                .min(Comparator.comparingInt(entry -> manhattan(entry.at(), control)))
                .orElseThrow()
                .at();
        signalEnd = wires.stream()
                .max(Comparator.comparingInt(entry -> manhattan(entry.at(), control)))
                .orElseThrow()
                .at();
        signalState = wires.stream().filter(entry -> entry.at().equals(signalStart)).findFirst().orElseThrow().state();
    }

    /**
     * Rotations by 90 degrees swap the x and z extents. Example: width 20, depth 5, clockwise-90
     * at origin x = z = -20,000,000 gives chunk x -1,250,000 only and chunk z from -1,250,000 to
     * (-20,000,000 + 19) >> 4 = -1,249,999, so two chunks.
     */
    private Set<ChunkPos> fixtureChunks(BlockPos origin) {
        MckrPublishedVerificationFixture.Bounds bounds = fixture.bounds();
        int width = bounds.max().x() - bounds.min().x() + 1;
        int depth = bounds.max().z() - bounds.min().z() + 1;
        int rotatedWidth = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? depth : width;
        int rotatedDepth = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? width : depth;
        // The arithmetic shift floors toward negative infinity, which is what chunk coordinates
        // need for these negative block positions.
        int minX = origin.getX() >> 4;
        int maxX = (origin.getX() + rotatedWidth - 1) >> 4;
        int minZ = origin.getZ() >> 4;
        int maxZ = (origin.getZ() + rotatedDepth - 1) >> 4;
        HashSet<ChunkPos> result = new HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                result.add(new ChunkPos(x, z));
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Air is set over the rotated footprint; the flags leave out neighbour updates, so clearing
     * does not set off redstone or block changes next to the sandbox.
     */
    private void clearSandbox(ServerLevel level, BlockPos origin) {
        MckrPublishedVerificationFixture.Bounds bounds = fixture.bounds();
        int width = bounds.max().x() - bounds.min().x() + 1;
        int height = bounds.max().y() - bounds.min().y() + 1;
        int depth = bounds.max().z() - bounds.min().z() + 1;
        int rotatedWidth = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? depth : width;
        int rotatedDepth = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? width : depth;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rotatedWidth; x++) {
                for (int z = 0; z < rotatedDepth; z++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    /**
     * The five ids here match baselineIds in text and order, and an empty label adds no prefix.
     */
    private void recordBaseline(GameTestHelper helper, String scenario, String label) {
        String prefix = label.isEmpty() ? "" : label + "-";
        recordProperty(scenario + ":" + prefix + "control-off", leverPowered(helper), false, "control powered");
        recordProperty(scenario + ":" + prefix + "signal-start-off", wirePower(helper, signalStart), 0, "signal start power");
        recordProperty(scenario + ":" + prefix + "signal-end-off", wirePower(helper, signalEnd), 0, "signal end power");
        recordProperty(scenario + ":" + prefix + "door-closed", doorOpen(helper), false, "door open");
        recordProperty(scenario + ":" + prefix + "lamp-off", lampLit(helper), false, "lamp lit");
    }

    /**
     * Signal checks require only non-zero power, not a particular level; door and lamp failures
     * carry the relay and bus state for diagnosis.
     */
    private void recordPowered(GameTestHelper helper, String scenario, String label) {
        String prefix = label.isEmpty() ? "" : label + "-";
        recordProperty(scenario + ":" + prefix + "control-on", leverPowered(helper), true, "control powered");
        record(scenario + ":" + prefix + "signal-start-powered", wirePower(helper, signalStart) != 0,
                "Signal start has non-zero power.");
        record(scenario + ":" + prefix + "signal-end-powered", wirePower(helper, signalEnd) != 0,
                "Signal end has non-zero power.");
        String outputDetail = "relay=" + relayState(helper) +
                ", powerBus=" + helper.getLevel().getBlockState(powerBus) +
                ", powerBusSignal=" + helper.getLevel().getBestNeighborSignal(powerBus);
        record(scenario + ":" + prefix + "door-open", doorOpen(helper), "Door powered output: " + outputDetail);
        record(scenario + ":" + prefix + "lamp-on", lampLit(helper), "Lamp powered output: " + outputDetail);
    }

    /**
     * A block that is no longer a lever reads as unpowered.
     */
    private boolean leverPowered(GameTestHelper helper) {
        BlockState state = helper.getLevel().getBlockState(control);
        return state.is(Blocks.LEVER) && state.getValue(LeverBlock.POWERED);
    }

    /**
     * The lever is toggled directly through LeverBlock.pull with no player; a missing lever throws
     * instead.
     */
    private void pullLever(GameTestHelper helper) {
        BlockState state = helper.getLevel().getBlockState(control);
        if (!state.is(Blocks.LEVER)) {
            throw new IllegalStateException("Expected the exact Fixture lever at " + control + ", got " + state);
        }
        ((LeverBlock) state.getBlock()).pull(state, helper.getLevel(), control, null);
    }

    /**
     * Returns -1 when the block is not wire, which never equals the 0 expected by the off checks.
     */
    private int wirePower(GameTestHelper helper, BlockPos at) {
        BlockState state = helper.getLevel().getBlockState(at);
        return state.is(Blocks.REDSTONE_WIRE) ? state.getValue(RedStoneWireBlock.POWER) : -1;
    }

    private boolean doorOpen(GameTestHelper helper) {
        BlockState state = helper.getLevel().getBlockState(mechanism);
        return state.is(Blocks.IRON_DOOR) && state.getValue(DoorBlock.OPEN);
    }

    private boolean lampLit(GameTestHelper helper) {
        BlockState state = helper.getLevel().getBlockState(status);
        return state.is(Blocks.REDSTONE_LAMP) && state.getValue(RedstoneLampBlock.LIT);
    }

    private boolean relayPowered(GameTestHelper helper) {
        BlockState state = helper.getLevel().getBlockState(relay);
        return state.is(Blocks.REPEATER) && state.getValue(RepeaterBlock.POWERED);
    }

    private String relayState(GameTestHelper helper) {
        BlockState state = helper.getLevel().getBlockState(relay);
        if (!state.is(Blocks.REPEATER)) {
            return state.toString();
        }
        return "powered=" + state.getValue(RepeaterBlock.POWERED) +
                ", facing=" + state.getValue(HorizontalDirectionalBlock.FACING);
    }

    /**
     * Objects.equals compares the boxed values, so an int reading matches an int expectation and a
     * boolean a boolean.
     */
    private void recordProperty(
            String assertionId,
            Object actual,
            Object expected,
            String label
    ) {
        record(assertionId, Objects.equals(actual, expected), label + " observed=" + actual + " expected=" + expected);
    }

    /**
     * A second record for the same id throws, so a phase that runs twice stops at its first
     * repeated check.
     */
    private void record(String assertionId, boolean passed, String message) {
        if (results.put(assertionId, new MckrPrecisionVerificationEvidence.Assertion(assertionId, passed, message)) != null) {
            throw new IllegalStateException("Duplicate Precision Scenario assertion " + assertionId);
        }
    }

    /**
     * Passing null means the chain completed; any non-null text is an infrastructure failure that
     * also fails the test even if every recorded assertion passed.
     */
    private void finish(GameTestHelper helper, String infrastructureFailure) {
        if (finished) {
            return;
        }
        finished = true;
        for (ChunkPos chunk : forcedChunks) {
            helper.getLevel().setChunkForced(chunk.x(), chunk.z(), false);
        }
        // putIfAbsent keeps results already recorded and marks only the unreached ids as failed.
        for (String assertionId : request.assertionIds()) {
            results.putIfAbsent(assertionId, new MckrPrecisionVerificationEvidence.Assertion(
                    assertionId,
                    false,
                    infrastructureFailure == null ? "The assertion phase did not execute." : infrastructureFailure
            ));
        }
        // Ids come from the request, which the constructor proved equal to EXPECTED_ASSERTIONS,
        // and the loop above filled any gaps, so every list entry is non-null.
        List<MckrPrecisionVerificationEvidence.Assertion> ordered = request.assertionIds().stream()
                .map(results::get)
                .toList();
        evidence.recordRun(run, reloadApplied, ordered);
        boolean failed = infrastructureFailure != null || ordered.stream().anyMatch(assertion -> !assertion.passed());
        if (failed) {
            helper.fail(infrastructureFailure == null
                    ? "Precision access-control Scenario assertion failed"
                    : infrastructureFailure);
        } else {
            helper.succeed();
        }
    }

    /**
     * Throws unless exactly one parsed block matches, so a fixture with zero or two levers is
     * rejected.
     */
    private static ParsedBlock unique(List<ParsedBlock> blocks, Predicate<BlockState> predicate, String label) {
        List<ParsedBlock> matches = blocks.stream().filter(entry -> predicate.test(entry.state())).toList();
        if (matches.size() != 1) {
            throw new IllegalArgumentException("Fixture requires exactly one " + label);
        }
        return matches.getFirst();
    }

    private static int manhattan(BlockPos left, BlockPos right) {
        return Math.abs(left.getX() - right.getX()) + Math.abs(left.getY() - right.getY()) +
                Math.abs(left.getZ() - right.getZ());
    }

    /**
     * Maps the request's rotation names to Minecraft rotations; "half-turn" becomes CLOCKWISE_180.
     */
    private static Rotation rotation(String value) {
        return switch (value) {
            case "none" -> Rotation.NONE;
            case "clockwise-90" -> Rotation.CLOCKWISE_90;
            case "half-turn" -> Rotation.CLOCKWISE_180;
            case "counterclockwise-90" -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("Unsupported Precision run rotation " + value);
        };
    }

    /**
     * Index 7 gives x = -20,000,000 + 448 = -19,999,552; y sits five blocks above the level's
     * minimum build height.
     */
    static BlockPos remoteOrigin(int runIndex, int minimumBuildY) {
        if (runIndex < 0 || runIndex >= 8) {
            throw new IllegalArgumentException("Precision run index is invalid");
        }
        return new BlockPos(
                REMOTE_BASE_X + runIndex * RUN_SANDBOX_SPACING,
                minimumBuildY + 5,
                REMOTE_BASE_Z
        );
    }

    /**
     * Rebases a fixture point to the bounds' minimum, then rotates it inside the footprint. With
     * width 4 and depth 2, point (1,0,0) maps to offset (1,0,1) for clockwise-90, (2,0,1) for
     * half-turn and (0,0,2) for counterclockwise-90.
     */
    static BlockPos project(
            MckrPublishedVerificationFixture.Point point,
            MckrPublishedVerificationFixture.Bounds bounds,
            BlockPos origin,
            Rotation rotation
    ) {
        int x = point.x() - bounds.min().x();
        int y = point.y() - bounds.min().y();
        int z = point.z() - bounds.min().z();
        int width = bounds.max().x() - bounds.min().x() + 1;
        int depth = bounds.max().z() - bounds.min().z() + 1;
        return switch (rotation) {
            case NONE -> origin.offset(x, y, z);
            case CLOCKWISE_90 -> origin.offset(depth - 1 - z, y, x);
            case CLOCKWISE_180 -> origin.offset(width - 1 - x, y, depth - 1 - z);
            case COUNTERCLOCKWISE_90 -> origin.offset(z, y, width - 1 - x);
        };
    }

    static String canonicalNow() {
        // Formats the current wall-clock time as a UTC instant string.
        return CANONICAL_UTC.format(Instant.ofEpochMilli(System.currentTimeMillis()));
    }

    /**
     * Seven baseline groups, two powered groups and six blocked-scenario ids give 51 ids, in the
     * same order the phase chain records them.
     */
    private static List<String> expectedAssertions() {
        List<String> result = new ArrayList<>();
        baselineIds(result, "blocked-main-access", "initial");
        result.add("blocked-main-access:signal-gap-present");
        result.addAll(List.of(
                "blocked-main-access:control-on",
                "blocked-main-access:signal-gap-retained",
                "blocked-main-access:downstream-signal-off",
                "blocked-main-access:door-remains-closed",
                "blocked-main-access:lamp-remains-off"
        ));
        baselineIds(result, "blocked-main-access", "reset");
        baselineIds(result, "close-main-access", "initial");
        poweredIds(result, "close-main-access", "setup");
        baselineIds(result, "close-main-access", "");
        baselineIds(result, "close-main-access", "reset");
        baselineIds(result, "open-main-access", "initial");
        poweredIds(result, "open-main-access", "");
        baselineIds(result, "open-main-access", "reset");
        return List.copyOf(result);
    }

    private static void baselineIds(List<String> result, String scenario, String label) {
        String prefix = label.isEmpty() ? "" : label + "-";
        result.addAll(List.of(
                scenario + ":" + prefix + "control-off",
                scenario + ":" + prefix + "signal-start-off",
                scenario + ":" + prefix + "signal-end-off",
                scenario + ":" + prefix + "door-closed",
                scenario + ":" + prefix + "lamp-off"
        ));
    }

    private static void poweredIds(List<String> result, String scenario, String label) {
        String prefix = label.isEmpty() ? "" : label + "-";
        result.addAll(List.of(
                scenario + ":" + prefix + "control-on",
                scenario + ":" + prefix + "signal-start-powered",
                scenario + ":" + prefix + "signal-end-powered",
                scenario + ":" + prefix + "door-open",
                scenario + ":" + prefix + "lamp-on"
        ));
    }

    /**
     * Absolute projected position paired with the parsed, still unrotated block state.
     */
    private record ParsedBlock(BlockPos at, BlockState state) {
    }
}
