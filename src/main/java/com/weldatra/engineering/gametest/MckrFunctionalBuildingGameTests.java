package com.weldatra.engineering.gametest;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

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
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Registers the opt-in MCKR functional-building matrix: one GameTest per requested run. It is
 * requested through a system property; a requested run registers this suite only.
 */
final class MckrFunctionalBuildingGameTests {
    static final String REQUEST_PROPERTY = "mckr.functionalBuilding.requestPath";
    static final String PLAN_PROPERTY = "mckr.functionalBuilding.planPath";
    static final String FIXTURE_PROPERTY = "mckr.functionalBuilding.fixturePath";
    static final String CHUNK_DIRECTORY_PROPERTY = "mckr.functionalBuilding.chunkDirectory";
    static final String RECEIPTS_PROPERTY = "mckr.functionalBuilding.receiptDirectory";
    static final String REPORT_PROPERTY = "mckr.functionalBuilding.reportPath";
    static final String FAULT_RECEIPT_COUNT_PROPERTY = "mckr.functionalBuilding.faultPauseAfterReceipts";
    static final String FAULT_MARKER_PROPERTY = "mckr.functionalBuilding.faultMarkerPath";
    /** Ticks added to the plan's phase budgets for placement settling and the chunk reload. */
    private static final int TICK_MARGIN = 100;

    private MckrFunctionalBuildingGameTests() {}

    static boolean requested() {
        String requestPath = System.getProperty(REQUEST_PROPERTY);
        return requestPath != null && !requestPath.isBlank();
    }

    static void register(RegisterGameTestsEvent event) {
        MckrFunctionalBuildingTargetRequest request = MckrFunctionalBuildingTargetRequest.load(
                Path.of(requiredProperty(REQUEST_PROPERTY)));
        MckrFunctionalBuildingScenarioPlan plan = MckrFunctionalBuildingScenarioPlan.load(
                Path.of(requiredProperty(PLAN_PROPERTY)), request);
        MckrPublishedFunctionalBuildingFixture fixture = MckrPublishedFunctionalBuildingFixture.load(
                Path.of(requiredProperty(FIXTURE_PROPERTY)), Path.of(requiredProperty(CHUNK_DIRECTORY_PROPERTY)),
                request, plan);
        // One evidence recorder is shared by every run, so all receipts and the report land in the
        // same execution directory.
        MckrFunctionalBuildingVerificationEvidence evidence = MckrFunctionalBuildingVerificationEvidence.open(
                request, plan, fixture,
                Path.of(requiredProperty(RECEIPTS_PROPERTY)).toAbsolutePath().normalize(),
                Path.of(requiredProperty(REPORT_PROPERTY)).toAbsolutePath().normalize(),
                MckrPrecisionScenarioExecution::canonicalNow,
                faultInjection());
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("environment/default"), new TestEnvironmentDefinition.AllOf());
        int maxTicks = maxTicks(plan);
        for (MckrFunctionalBuildingTargetRequest.Run run : request.runs()) {
            event.registerTest(
                    runId(run),
                    new FunctionalBuildingGameTestInstance(run, testData(environment, run.rotation(), maxTicks),
                            helper -> new MckrFunctionalBuildingScenarioExecution(
                                    request, plan, fixture, run, evidence).run(helper)));
        }
    }

    /** Every scenario's settle delay and phase budgets, plus a fixed margin. */
    private static int maxTicks(MckrFunctionalBuildingScenarioPlan plan) {
        int ticks = TICK_MARGIN;
        for (MckrFunctionalBuildingScenarioPlan.Scenario scenario : plan.scenarios()) {
            ticks += 2;
            for (MckrFunctionalBuildingScenarioPlan.Phase phase : scenario.phases()) {
                ticks += phase.maximumTicks();
            }
        }
        return ticks;
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment, String rotation, int maxTicks) {
        return new TestData<>(
                environment,
                Identifier.withDefaultNamespace("empty"),
                maxTicks,
                1,
                true,
                rotation(rotation),
                false,
                1,
                1,
                false,
                1);
    }

    /** Test ids sit under the namespace and path of MckrFunctionalBuildingTargetRequest.TEST_ID. */
    private static Identifier id(String path) {
        Identifier testId = Identifier.parse(MckrFunctionalBuildingTargetRequest.TEST_ID);
        return Identifier.fromNamespaceAndPath(testId.getNamespace(), testId.getPath() + "/" + path);
    }

    private static Identifier runId(MckrFunctionalBuildingTargetRequest.Run run) {
        return id(run.runId().replace(':', '_'));
    }

    private static Rotation rotation(String value) {
        return switch (value) {
            case "none" -> Rotation.NONE;
            case "clockwise-90" -> Rotation.CLOCKWISE_90;
            case "half-turn" -> Rotation.CLOCKWISE_180;
            case "counterclockwise-90" -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("Unsupported Functional Building rotation " + value);
        };
    }

    private static String requiredProperty(String name) {
        String value = System.getProperty(name);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing required Functional Building system property " + name);
        }
        return value;
    }

    private static MckrFunctionalBuildingVerificationEvidence.FaultInjection faultInjection() {
        String rawCount = System.getProperty(FAULT_RECEIPT_COUNT_PROPERTY);
        if (rawCount == null || rawCount.isBlank()) {
            return null;
        }
        int count;
        try {
            count = Integer.parseInt(rawCount);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Invalid Functional Building fault receipt count", error);
        }
        return new MckrFunctionalBuildingVerificationEvidence.FaultInjection(
                count, Path.of(requiredProperty(FAULT_MARKER_PROPERTY)).toAbsolutePath().normalize(), () -> {
                    try {
                        // Parks the thread until interrupted, so an outside driver can observe the
                        // receipts written so far.
                        new CountDownLatch(1).await();
                    } catch (InterruptedException interruption) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Functional Building fault pause was interrupted", interruption);
                    }
                });
    }

    private static final class FunctionalBuildingGameTestInstance extends FunctionGameTestInstance {
        private final MckrFunctionalBuildingTargetRequest.Run run;
        private final Consumer<GameTestHelper> test;

        private FunctionalBuildingGameTestInstance(
                MckrFunctionalBuildingTargetRequest.Run run,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            // The function key is the same identifier the test is registered under.
            super(ResourceKey.create(Registries.TEST_FUNCTION, runId(run)), data);
            this.run = run;
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("MCKR R4.3 Functional Building run " + run.runId());
        }
    }
}
