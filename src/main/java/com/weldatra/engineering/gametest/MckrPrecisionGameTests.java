/*
 * Registers NeoForge GameTests: one fixed lever-wire-lamp test that is always registered, plus an
 * optional matrix of scenario tests driven by a request file named in system properties. register
 * is the entry point. When the request property is set, the request is loaded and checked against
 * three manifest paths, and its version then picks the access, timed or item-routing branch. Each
 * branch opens one evidence object before looping, so all runs it registers share the same
 * request, fixture and evidence, while a fresh execution object is built each time a test runs.
 * The nested FunctionGameTestInstance subclasses only bind a registry key and label to a Consumer
 * that does the work.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.projection.ProjectionMaterialAdapter;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionTask;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/** Registers the MCKR precision GameTests and records their verification evidence. */
final class MckrPrecisionGameTests {
    /**
     * Evidence identity for the fixed lever test, in the mckr namespace like the id that register
     * builds for the same test.
     */
    static final String VANILLA_REDSTONE_TEST_ID = "mckr:precision/vanilla_redstone_lever_lamp";
    /**
     * The three scenario ids below are compared with request.testId() in the branch chosen by
     * request.version(); a mismatch throws during registration.
     */
    static final String PRECISION_SCENARIO_TEST_ID = "mckr_precision:workshop_access_v1";
    static final String TIMED_SCENARIO_TEST_ID = "mckr_precision:workshop_delay_v1";
    static final String ITEM_ROUTING_SCENARIO_TEST_ID = "mckr_precision:workshop_item_routing_v1";
    /**
     * System property holding the request file path; when it is unset or blank, only the fixed
     * lever test is registered.
     */
    static final String PRECISION_REQUEST_PROPERTY = "mckr.precision.requestPath";
    static final String PRECISION_FIXTURE_PROPERTY = "mckr.precision.fixturePath";
    static final String PRECISION_REPORT_PROPERTY = "mckr.precision.reportPath";
    static final String PRECISION_RECEIPTS_PROPERTY = "mckr.precision.receiptDirectory";
    static final String PRECISION_TARGET_MANIFEST_PROPERTY =
            "mckr.precision.targetManifestPath";
    static final String PRECISION_VERIFIER_MANIFEST_PROPERTY =
            "mckr.precision.verifierManifestPath";
    static final String PRECISION_DRIVER_SOURCE_PROPERTY =
            "mckr.precision.driverSourcePath";
    /**
     * Integer count read by all three fault injection builders; unset or blank disables fault
     * injection, and a non-integer value throws.
     */
    static final String PRECISION_FAULT_RECEIPT_COUNT_PROPERTY =
            "mckr.precision.faultPauseAfterReceipts";
    /**
     * Marker path, required only when the fault count property is set.
     */
    static final String PRECISION_FAULT_MARKER_PROPERTY = "mckr.precision.faultMarkerPath";
    /**
     * Plan file path, read only by the timed and item-routing branches.
     */
    static final String PRECISION_PLAN_PROPERTY = "mckr.precision.planPath";

    /**
     * Lever, two wires and lamp sit in a straight row along x at y=1 relative to the test origin,
     * above the stone floor laid at y=0.
     */
    private static final BlockPos LEVER = new BlockPos(0, 1, 0);
    private static final BlockPos FIRST_WIRE = new BlockPos(1, 1, 0);
    private static final BlockPos SECOND_WIRE = new BlockPos(2, 1, 0);
    private static final BlockPos LAMP = new BlockPos(3, 1, 0);
    /**
     * Assertion names given to the evidence session; each record call in vanillaRedstoneLeverLamp
     * uses one of these exact strings.
     */
    private static final List<String> ASSERTIONS = List.of(
            "projection-materialized-exact-blocks",
            "initial-lamp-off",
            "lamp-turns-on",
            "lamp-turns-off");

    private MckrPrecisionGameTests() {}

    /**
     * Registers the environment and fixed test first, then the optional scenario matrix, so an
     * exception thrown by the matrix propagates out after the fixed test is already registered.
     */
    static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("precision/default"),
                new TestEnvironmentDefinition.AllOf());
        event.registerTest(
                id("precision/vanilla_redstone_lever_lamp"),
                new DirectGameTestInstance(
                        "vanilla_redstone_lever_lamp",
                        testData(environment),
                        MckrPrecisionGameTests::vanillaRedstoneLeverLamp));
        registerPrecisionScenarioMatrix(event);
    }

    private static void registerPrecisionScenarioMatrix(RegisterGameTestsEvent event) {
        String requestPath = System.getProperty(PRECISION_REQUEST_PROPERTY);
        // Blank is treated like unset, so an empty property disables the matrix instead of
        // reaching Path.of.
        if (requestPath == null || requestPath.isBlank()) {
            return;
        }
        MckrPrecisionTargetRequest request = MckrPrecisionTargetRequest.load(Path.of(requestPath));
        // Manifest binding is verified before any branch, so all three manifest properties are
        // required for every request version; a missing one throws IllegalStateException from
        // requiredProperty.
        MckrPrecisionManifestBinding.verify(
                Path.of(requiredProperty(PRECISION_TARGET_MANIFEST_PROPERTY)),
                Path.of(requiredProperty(PRECISION_VERIFIER_MANIFEST_PROPERTY)),
                Path.of(requiredProperty(PRECISION_DRIVER_SOURCE_PROPERTY)), request);
        // Any version other than 2 or 3 falls through to the access scenario path below, which
        // then relies on the test id check.
        if (request.version() == 2) {
            registerTimedScenarioMatrix(event, request);
            return;
        }
        if (request.version() == 3) {
            registerItemRoutingScenarioMatrix(event, request);
            return;
        }
        if (!request.testId().equals(PRECISION_SCENARIO_TEST_ID)) {
            throw new IllegalArgumentException(
                    "Unsupported R2.4 Precision GameTest identity " + request.testId());
        }
        // Fixture and evidence are created once here and captured by every run's lambda, so all
        // runs write into the same evidence object.
        MckrPublishedVerificationFixture fixture = MckrPublishedVerificationFixture.load(
                Path.of(requiredProperty(PRECISION_FIXTURE_PROPERTY)), request);
        MckrPrecisionVerificationEvidence evidence = MckrPrecisionVerificationEvidence.open(
                request,
                Path.of(requiredProperty(PRECISION_RECEIPTS_PROPERTY)),
                Path.of(requiredProperty(PRECISION_REPORT_PROPERTY)),
                MckrPrecisionScenarioExecution::canonicalNow,
                precisionFaultInjection());
        // Access runs get their own environment id under the mckr_precision namespace, separate
        // from the fixed test's environment.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                precisionId("environment/default"), new TestEnvironmentDefinition.AllOf());
        // Colons in the run id become underscores because identifier paths do not accept ':'. For
        // example, run id "r:1" registers as mckr_precision:workshop_access_v1/r_1, the same key
        // the instance constructor builds.
        for (MckrPrecisionTargetRequest.Run run : request.runs()) {
            event.registerTest(
                    precisionId("workshop_access_v1/" + run.runId().replace(':', '_')),
                    new PrecisionScenarioGameTestInstance(
                            run,
                            precisionTestData(environment, run.rotation()),
                            helper -> new MckrPrecisionScenarioExecution(
                                    request, fixture, run, evidence).run(helper)));
        }
    }

    /**
     * Version-3 branch: checks the id, then loads the plan before the fixture, so a missing plan
     * property fails before the fixture is read.
     */
    private static void registerItemRoutingScenarioMatrix(
            RegisterGameTestsEvent event, MckrPrecisionTargetRequest request) {
        if (!request.testId().equals(ITEM_ROUTING_SCENARIO_TEST_ID)) {
            throw new IllegalArgumentException(
                    "Unsupported R3.3 item-routing GameTest identity "
                            + request.testId());
        }
        MckrPrecisionItemRoutingScenarioPlan plan =
                MckrPrecisionItemRoutingScenarioPlan.load(
                        Path.of(requiredProperty(PRECISION_PLAN_PROPERTY)), request);
        MckrPublishedVerificationFixture fixture = MckrPublishedVerificationFixture.load(
                Path.of(requiredProperty(PRECISION_FIXTURE_PROPERTY)), request);
        // Opened once with the item-routing fault injection and shared by every run registered in
        // the loop below.
        MckrPrecisionItemRoutingVerificationEvidence evidence =
                MckrPrecisionItemRoutingVerificationEvidence.open(request,
                        Path.of(requiredProperty(PRECISION_RECEIPTS_PROPERTY)),
                        Path.of(requiredProperty(PRECISION_REPORT_PROPERTY)),
                        MckrPrecisionScenarioExecution::canonicalNow,
                        itemRoutingFaultInjection());
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                precisionId("item-routing-environment/default"),
                new TestEnvironmentDefinition.AllOf());
        // One test per run. Each invocation constructs a new item-routing execution from the
        // shared request, fixture, plan and evidence.
        for (MckrPrecisionTargetRequest.Run run : request.runs()) {
            event.registerTest(
                    precisionId("workshop_item_routing_v1/"
                            + run.runId().replace(':', '_')),
                    new ItemRoutingScenarioGameTestInstance(
                            run,
                            precisionTestData(environment, run.rotation()),
                            helper -> new MckrPrecisionItemRoutingScenarioExecution(
                                    request, fixture, plan, run, evidence
                            ).run(helper)
                    ));
        }
    }

    /**
     * Version-2 branch, the same shape as the item-routing branch but with the timed plan,
     * evidence and fault injection types.
     */
    private static void registerTimedScenarioMatrix(
            RegisterGameTestsEvent event, MckrPrecisionTargetRequest request) {
        if (!request.testId().equals(TIMED_SCENARIO_TEST_ID)) {
            throw new IllegalArgumentException(
                    "Unsupported timed Precision GameTest identity " + request.testId());
        }
        MckrPrecisionTimedScenarioPlan plan = MckrPrecisionTimedScenarioPlan.load(
                Path.of(requiredProperty(PRECISION_PLAN_PROPERTY)), request);
        MckrPublishedVerificationFixture fixture = MckrPublishedVerificationFixture.load(
                Path.of(requiredProperty(PRECISION_FIXTURE_PROPERTY)), request);
        MckrPrecisionTimedVerificationEvidence evidence =
                MckrPrecisionTimedVerificationEvidence.open(request,
                        Path.of(requiredProperty(PRECISION_RECEIPTS_PROPERTY)),
                        Path.of(requiredProperty(PRECISION_REPORT_PROPERTY)),
                        MckrPrecisionScenarioExecution::canonicalNow,
                        timedFaultInjection());
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                precisionId("timed-environment/default"),
                new TestEnvironmentDefinition.AllOf());
        // Run ids map to keys under workshop_delay_v1/ with ':' replaced by '_', matching
        // TimedScenarioGameTestInstance.
        for (MckrPrecisionTargetRequest.Run run : request.runs()) {
            event.registerTest(
                    precisionId("workshop_delay_v1/" + run.runId().replace(':', '_')),
                    new TimedScenarioGameTestInstance(run,
                            precisionTestData(environment, run.rotation()),
                            helper -> new MckrPrecisionTimedScenarioExecution(
                                    request, fixture, plan, run, evidence).run(helper)));
        }
    }

    /**
     * Builds the circuit through the projection path rather than placing blocks directly. It then
     * checks the lamp before the first pull, after one lever pull and after a second pull,
     * recording each check before the final verdict. The lamp is checked 2 ticks after the first
     * pull, and the second pull is checked 4 ticks after that, so the verdict arrives about 6
     * ticks in, inside the 20-tick limit from testData.
     */
    private static void vanillaRedstoneLeverLamp(GameTestHelper helper) {
        MckrFunctionalVerificationEvidence.Session evidence =
                MckrFunctionalVerificationEvidence.begin(
                        VANILLA_REDSTONE_TEST_ID, ASSERTIONS);
        // Fallback verdict queued for the end of the test, covering the case where the delayed
        // callbacks never reach their own complete call.
        helper.runBeforeTestEnd(() -> evidence.complete(() -> helper.fail(
                "Vanilla lever-wire-lamp fixture timed out before producing a verdict")));
        // Stone under x=0..3 gives the lever and wires a block to rest on, and clearing y=1 means
        // each projection starts from air rather than leftover blocks.
        for (int x = 0; x <= 3; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.AIR);
        }
        CircuitProjectionResult projection = materializeProjectedCircuit(helper);
        boolean projectionMaterializedExactBlocks = projection.succeeded();
        evidence.record(
                "projection-materialized-exact-blocks",
                projectionMaterializedExactBlocks,
                projectionMaterializedExactBlocks
                        ? "ProjectionPlan materialized the exact lever, wire, and lamp states."
                        : projection.detail());
        // On projection failure the remaining three assertions are never recorded, and the test
        // fails with the joined per-block detail.
        if (!projectionMaterializedExactBlocks) {
            evidence.complete(() -> helper.fail(projection.detail()));
            return;
        }

        // Read before any lever pull, so a lamp that starts lit is reported separately from the
        // toggle checks.
        boolean initialLampOff = !helper.getBlockState(LAMP)
                .getValue(RedstoneLampBlock.LIT);
        evidence.record(
                "initial-lamp-off",
                initialLampOff,
                initialLampOff
                        ? "The lamp was initially unlit."
                        : "The lamp was lit before the lever was used.");
        // The first pull turns the lever on; the lamp is not read again until the delayed
        // callback.
        helper.pullLever(LEVER);

        // The check runs 2 ticks after the pull, matching the two-tick window stated in the
        // recorded detail.
        helper.runAfterDelay(2L, () -> {
            boolean lampTurnedOn = helper.getBlockState(LAMP)
                    .getValue(RedstoneLampBlock.LIT);
            evidence.record(
                    "lamp-turns-on",
                    lampTurnedOn,
                    lampTurnedOn
                            ? "The lever lit the lamp within two game ticks."
                            : "The lever did not light the lamp within two game ticks.");
            // The second pull turns the lever back off; the nested callback then checks that the
            // lamp goes dark.
            helper.pullLever(LEVER);

            // The longer 4-tick wait allows for the redstone lamp's turn-off, which is scheduled
            // rather than immediate.
            helper.runAfterDelay(4L, () -> {
                boolean lampTurnedOff = !helper.getBlockState(LAMP)
                        .getValue(RedstoneLampBlock.LIT);
                evidence.record(
                        "lamp-turns-off",
                        lampTurnedOff,
                        lampTurnedOff
                                ? "The second lever use unlit the lamp within four game ticks."
                                : "The second lever use did not unlight the lamp within four game ticks.");
                // The verdict callback combines all four results, so a failure in any earlier
                // check, not only the last, fails the test here.
                evidence.complete(() -> {
                    if (!projectionMaterializedExactBlocks
                            || !initialLampOff
                            || !lampTurnedOn
                            || !lampTurnedOff) {
                        helper.fail("Vanilla lever-wire-lamp behaviour did not satisfy the MCKR fixture");
                    }
                });
                // Reached only on this innermost path; the early return after a projection failure
                // never gets here.
                helper.succeed();
            });
        });
    }

    /**
     * Wire connected east and west only, with power 0, for a wire with neighbours on the x axis.
     * project compares states with equals, so if the world keeps any property differently after
     * placement, that step fails.
     */
    private static BlockState unpoweredEastWestWire() {
        return Blocks.REDSTONE_WIRE.defaultBlockState()
                .setValue(RedStoneWireBlock.NORTH, RedstoneSide.NONE)
                .setValue(RedStoneWireBlock.EAST, RedstoneSide.SIDE)
                .setValue(RedStoneWireBlock.SOUTH, RedstoneSide.NONE)
                .setValue(RedStoneWireBlock.WEST, RedstoneSide.SIDE)
                .setValue(RedStoneWireBlock.POWER, 0);
    }

    /**
     * All four steps run before their results are combined, so every block is attempted and
     * described even when an earlier one failed. The detail is the four step strings joined with
     * "; " in lever, wire, wire, lamp order.
     */
    private static CircuitProjectionResult materializeProjectedCircuit(GameTestHelper helper) {
        // Floor-mounted, facing east toward the wires, and unpowered so the lamp starts off.
        BlockState lever = Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.FLOOR)
                .setValue(LeverBlock.FACING, Direction.EAST)
                .setValue(LeverBlock.POWERED, false);
        BlockState firstWire = unpoweredEastWestWire();
        BlockState secondWire = unpoweredEastWestWire();
        // Lamp state with LIT false, the state the unlit circuit is expected to keep after
        // placement.
        BlockState lamp = Blocks.REDSTONE_LAMP.defaultBlockState()
                .setValue(RedstoneLampBlock.LIT, false);

        ProjectionStepResult leverResult = project(helper, LEVER, lever);
        ProjectionStepResult firstWireResult = project(helper, FIRST_WIRE, firstWire);
        ProjectionStepResult secondWireResult = project(helper, SECOND_WIRE, secondWire);
        ProjectionStepResult lampResult = project(helper, LAMP, lamp);
        boolean succeeded = leverResult.succeeded()
                && firstWireResult.succeeded()
                && secondWireResult.succeeded()
                && lampResult.succeeded();
        return new CircuitProjectionResult(
                succeeded,
                String.join("; ",
                        leverResult.detail(),
                        firstWireResult.detail(),
                        secondWireResult.detail(),
                        lampResult.detail()));
    }

    /**
     * Builds one blueprint task at the absolute position of relativePos and tries to realize it.
     * The step succeeds only when the block read back equals the requested state exactly.
     */
    private static ProjectionStepResult project(
            GameTestHelper helper, BlockPos relativePos, BlockState state) {
        ProjectionMaterialAdapter.Resolution material = ProjectionMaterialAdapter.resolve(state)
                .orElse(null);
        // A state with no material adapter is reported without touching the world.
        if (material == null) {
            return new ProjectionStepResult(false, relativePos + ": no material adapter");
        }
        ProjectionTask task = ProjectionTask.blueprint(
                helper.absolutePos(relativePos), material.requiredStack(), state);
        // The verify status is kept only for the detail text; it does not decide whether realize
        // is attempted.
        String readiness = ProjectionPlan.verify(helper.getLevel(), task).status().name();
        // realize is skipped when the task has no executable structure, which leaves realized
        // false.
        boolean realized = task.hasExecutableStructure()
                && ProjectionPlan.realize(helper.getLevel(), task);
        BlockState actual = helper.getBlockState(relativePos);
        // Both must hold. realize returning true is not enough if the block read back differs, for
        // example a wire whose connection properties changed after placement.
        boolean succeeded = realized && actual.equals(state);
        return new ProjectionStepResult(
                succeeded,
                relativePos
                        + ": readiness=" + readiness
                        + ", realized=" + realized
                        + ", actual=" + actual);
    }

    /**
     * Combined outcome of the four projection steps plus their joined detail text.
     */
    private record CircuitProjectionResult(boolean succeeded, String detail) {}

    private record ProjectionStepResult(boolean succeeded, String detail) {}

    /**
     * Settings for the fixed test: the empty structure, no rotation, and 20 as the tick limit in
     * third position.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(
                environment,
                Identifier.withDefaultNamespace("empty"),
                20,
                1,
                true,
                Rotation.NONE,
                false,
                1,
                1,
                false,
                1);
    }

    /**
     * Same as testData except 400 in place of 20 and the rotation parsed from the run, so a bad
     * rotation string throws at registration.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> precisionTestData(
            Holder<TestEnvironmentDefinition<?>> environment, String rotation) {
        return new TestData<>(
                environment,
                Identifier.withDefaultNamespace("empty"),
                400,
                1,
                true,
                precisionRotation(rotation),
                false,
                1,
                1,
                false,
                1);
    }

    /**
     * Fixed test ids and their function keys use the mckr namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("mckr", path);
    }

    /**
     * Scenario tests, their environments and function keys use the mckr_precision namespace.
     */
    private static Identifier precisionId(String path) {
        return Identifier.fromNamespaceAndPath("mckr_precision", path);
    }

    /**
     * Maps run rotation names onto Rotation. For example, "half-turn" becomes CLOCKWISE_180, and
     * any other string, including a differently cased one, throws.
     */
    private static Rotation precisionRotation(String value) {
        return switch (value) {
            case "none" -> Rotation.NONE;
            case "clockwise-90" -> Rotation.CLOCKWISE_90;
            case "half-turn" -> Rotation.CLOCKWISE_180;
            case "counterclockwise-90" -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException(
                    "Unsupported Precision GameTest rotation " + value);
        };
    }

    /**
     * Blank values count as missing, so callers never receive an empty path string.
     */
    private static String requiredProperty(String name) {
        String value = System.getProperty(name);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing required R2.4 system property " + name);
        }
        return value;
    }

    /**
     * Returns null, meaning no fault injection, when the count property is unset or blank.
     * Otherwise the count must parse as an int, and the marker property becomes required. The
     * pause action awaits a new latch of count 1 that nothing counts down, so it blocks the
     * calling thread until interrupted; it then restores the interrupt flag and throws.
     */
    private static MckrPrecisionVerificationEvidence.FaultInjection
    precisionFaultInjection() {
        String rawCount = System.getProperty(PRECISION_FAULT_RECEIPT_COUNT_PROPERTY);
        if (rawCount == null || rawCount.isBlank()) {
            return null;
        }
        int count;
        try {
            count = Integer.parseInt(rawCount);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Invalid R2.4 fault receipt count", error);
        }
        return new MckrPrecisionVerificationEvidence.FaultInjection(
                count, Path.of(requiredProperty(PRECISION_FAULT_MARKER_PROPERTY)), () -> {
                    try {
                        // The latch is local and never counted down, so only an interrupt ends
                        // this wait.
                        new CountDownLatch(1).await();
                    } catch (InterruptedException interruption) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(
                                "Precision fault pause was interrupted", interruption);
                    }
                });
    }

    /**
     * Same parsing and blocking pause as precisionFaultInjection, built for the timed evidence
     * type. The three builders read the same property, and only the one for the chosen branch is
     * called.
     */
    private static MckrPrecisionTimedVerificationEvidence.FaultInjection
    timedFaultInjection() {
        String rawCount = System.getProperty(PRECISION_FAULT_RECEIPT_COUNT_PROPERTY);
        if (rawCount == null || rawCount.isBlank()) {
            return null;
        }
        int count;
        try {
            count = Integer.parseInt(rawCount);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Invalid timed fault receipt count", error);
        }
        return new MckrPrecisionTimedVerificationEvidence.FaultInjection(
                count, Path.of(requiredProperty(PRECISION_FAULT_MARKER_PROPERTY)),
                () -> {
                    try {
                        new CountDownLatch(1).await();
                    } catch (InterruptedException interruption) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(
                                "Timed fault pause was interrupted", interruption);
                    }
                });
    }

    /**
     * Item-routing counterpart of precisionFaultInjection, differing only in its evidence type and
     * error messages.
     */
    private static MckrPrecisionItemRoutingVerificationEvidence.FaultInjection
    itemRoutingFaultInjection() {
        String rawCount = System.getProperty(PRECISION_FAULT_RECEIPT_COUNT_PROPERTY);
        if (rawCount == null || rawCount.isBlank()) {
            return null;
        }
        int count;
        try {
            count = Integer.parseInt(rawCount);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(
                    "Invalid item-routing fault receipt count", error);
        }
        return new MckrPrecisionItemRoutingVerificationEvidence.FaultInjection(
                count, Path.of(requiredProperty(PRECISION_FAULT_MARKER_PROPERTY)),
                () -> {
                    try {
                        new CountDownLatch(1).await();
                    } catch (InterruptedException interruption) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(
                                "Item-routing fault pause was interrupted", interruption);
                    }
                });
    }

    /**
     * Adapts a Consumer into a FunctionGameTestInstance. Its key, mckr:precision/<name>, matches
     * the id that register passes to registerTest.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("precision/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            // All work, including delayed scheduling and the verdict, happens inside the consumer.
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("MCKR precision GameTest");
        }
    }

    /**
     * Keeps the run only for its label. The key rebuilt from the run id must stay identical to the
     * one in registerPrecisionScenarioMatrix.
     */
    private static final class PrecisionScenarioGameTestInstance
            extends FunctionGameTestInstance {
        private final MckrPrecisionTargetRequest.Run run;
        private final Consumer<GameTestHelper> test;

        private PrecisionScenarioGameTestInstance(
                MckrPrecisionTargetRequest.Run run,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION,
                    precisionId("workshop_access_v1/" + run.runId().replace(':', '_'))),
                    data);
            this.run = run;
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("MCKR R2.4 Precision run " + run.runId());
        }
    }

    /**
     * Timed-run adapter. Its key under workshop_delay_v1/ must match the one
     * registerTimedScenarioMatrix registers.
     */
    private static final class TimedScenarioGameTestInstance
            extends FunctionGameTestInstance {
        private final MckrPrecisionTargetRequest.Run run;
        private final Consumer<GameTestHelper> test;

        private TimedScenarioGameTestInstance(
                MckrPrecisionTargetRequest.Run run,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION,
                    precisionId("workshop_delay_v1/"
                            + run.runId().replace(':', '_'))), data);
            this.run = run;
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal(
                    "MCKR R3.2T timed observation run " + run.runId());
        }
    }

    /**
     * Item-routing adapter. Its key under workshop_item_routing_v1/ must match the one
     * registerItemRoutingScenarioMatrix registers.
     */
    private static final class ItemRoutingScenarioGameTestInstance
            extends FunctionGameTestInstance {
        private final MckrPrecisionTargetRequest.Run run;
        private final Consumer<GameTestHelper> test;

        private ItemRoutingScenarioGameTestInstance(
                MckrPrecisionTargetRequest.Run run,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION,
                    precisionId("workshop_item_routing_v1/"
                            + run.runId().replace(':', '_'))), data);
            this.run = run;
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal(
                    "MCKR R3.3 item-routing observation run " + run.runId());
        }
    }
}
