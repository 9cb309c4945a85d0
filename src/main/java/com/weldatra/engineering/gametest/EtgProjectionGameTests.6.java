package com.weldatra.engineering.gametest;

import com.weldatra.engineering.network.ProjectionPreviewGeometryPayload;
import com.weldatra.engineering.network.ProjectionPreviewPayload;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildPlanPreparation;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionPreviewGeometryStream;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

// Projection preview game tests that check snapshots, review fingerprints, geometry packets
// and the planning scheduler.
public final class EtgProjectionGameTests {
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SECOND_TARGET_POS = new BlockPos(4, 1, 1);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    private static void projectionPreviewSnapshotReportsOmittedStatusCounts(GameTestHelper helper) {
        BlockPos thirdTargetPos = SECOND_TARGET_POS.offset(1, 0, 0);
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, SECOND_TARGET_POS), ProjectionVerificationStatus.OCCUPIED),
                new ProjectionPlanVerifier.Result(stoneTask(helper, thirdTargetPos), ProjectionVerificationStatus.OCCUPIED)
        ));
        ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(thirdTargetPos)),
                plan,
                1
        );
        // Budget 1 keeps only the first cell, the READY one, so both OCCUPIED cells must show up
        // in the omitted per-status counts and READY must count zero.
        if (!snapshot.truncated()
                || snapshot.cells().size() != 1
                || snapshot.omittedCells() != 2
                || snapshot.omittedCount(ProjectionVerificationStatus.OCCUPIED) != 2
                || snapshot.omittedCount(ProjectionVerificationStatus.READY) != 0) {
            helper.fail("Projection preview snapshot did not report omitted cell status counts");
        }
        helper.succeed();
    }

    /**
     * Builds the same 40-task plan under a budget of 1 and a budget of 40, then checks that review
     * rows, fingerprint and review difference do not depend on that budget.
     */
    private static void projectionPreviewReviewDoesNotDependOnCellBudget(GameTestHelper helper) {
        int taskCount = 40;
        List<ProjectionPlanVerifier.Result> results = new ArrayList<>();
        for (int x = 0; x < taskCount; x++) {
            results.add(new ProjectionPlanVerifier.Result(
                    stoneTask(helper, TARGET_POS.offset(x, 0, 0)),
                    ProjectionVerificationStatus.READY
            ));
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(results);
        ProjectionVolume volume = ProjectionVolume.between(helper.absolutePos(TARGET_POS),
                helper.absolutePos(TARGET_POS.offset(taskCount - 1, 0, 0)));
        ProjectionPreviewSnapshot limited = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                volume,
                plan,
                1
        );
        ProjectionPreviewSnapshot full = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                volume,
                plan,
                taskCount
        );
        RegistryFriendlyByteBuf limitedBuffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        RegistryFriendlyByteBuf fullBuffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionPreviewPayload.STREAM_CODEC.encode(limitedBuffer, ProjectionPreviewPayload.of(limited));
        ProjectionPreviewPayload.STREAM_CODEC.encode(fullBuffer, ProjectionPreviewPayload.of(full));
        ProjectionPreviewSnapshot decodedLimited = ProjectionPreviewPayload.STREAM_CODEC
                .decode(limitedBuffer)
                .snapshot()
                .orElseThrow();
        ProjectionPreviewSnapshot decodedFull = ProjectionPreviewPayload.STREAM_CODEC
                .decode(fullBuffer)
                .snapshot()
                .orElseThrow();
        List<ProjectionPreviewSnapshot.Cell> limitedGeometry = roundTripPreviewGeometry(helper, limited);
        List<ProjectionPreviewSnapshot.Cell> fullGeometry = roundTripPreviewGeometry(helper, full);
        // Both decoded preview payloads must carry no cells, because geometry travels only through
        // the separate geometry packets. The budget of 1 leaves 39 of the 40 cells omitted, while
        // the full budget sends all 40 as geometry.
        if (!decodedLimited.cells().isEmpty()
                || !decodedFull.cells().isEmpty()
                || limitedGeometry.size() != 1
                || decodedLimited.omittedCells() != taskCount - 1
                || fullGeometry.size() != taskCount) {
            helper.fail("Projection preview review tracer did not exercise different cell budgets");
        }
        // Review rows are capped at 32 no matter the budget, so the 40-task plan reaches the cap
        // and both payloads must carry identical rows.
        if (decodedLimited.reviewStatusRows().size() != 32
                || !decodedLimited.reviewStatusRows().equals(decodedFull.reviewStatusRows())) {
            helper.fail("Projection preview payload did not preserve bounded review diagnostics");
        }
        // The fingerprint is built from the whole plan, not the cells kept, so it must survive
        // encoding and match across the two budgets.
        if (!limited.reviewStatusFingerprint().equals(decodedLimited.reviewStatusFingerprint())
                || !full.reviewStatusFingerprint().equals(decodedFull.reviewStatusFingerprint())
                || !decodedLimited.reviewStatusFingerprint().equals(decodedFull.reviewStatusFingerprint())) {
            helper.fail("Projection preview payload did not preserve the full-plan review fingerprint");
        }
        ProjectionPreviewReview limitedReview = ProjectionPreviewReview.fromSnapshot(decodedLimited);
        ProjectionPreviewReview fullReview = ProjectionPreviewReview.fromSnapshot(decodedFull);
        if (fullReview.differenceFrom(limitedReview) != ProjectionPreviewReview.Difference.NONE) {
            helper.fail("Projection preview confirmation review changed with the render cell budget");
        }
        helper.succeed();
    }

    private static void projectionPreviewGeometryChunkRespectsPacketBudget(GameTestHelper helper) {
        List<ProjectionPreviewSnapshot.Cell> cells = new ArrayList<>();
        // Each cell gets a 128-character reason, and all 128 cells go into one chunk, so the
        // encoded packet is a worst case that must still fit in 65536 bytes.
        String protectionReason = "x".repeat(128);
        for (int index = 0; index < 128; index++) {
            cells.add(new ProjectionPreviewSnapshot.Cell(
                    helper.absolutePos(TARGET_POS.offset(index, 0, 0)),
                    Blocks.STONE.defaultBlockState(),
                    ProjectionVerificationStatus.FORBIDDEN,
                    ProjectionTaskOrigin.BLUEPRINT,
                    protectionReason
            ));
        }
        ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> chunk =
                ProjectionPreviewGeometryStream.partition(
                        1L,
                        ProjectionPreviewUpdate.Owner.COMMAND,
                        cells,
                        128
                ).getFirst();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionPreviewGeometryPayload.STREAM_CODEC.encode(buffer, new ProjectionPreviewGeometryPayload(chunk));
        if (buffer.readableBytes() > 65536) {
            helper.fail("Projection preview geometry chunk exceeded its worst-case packet budget");
        }
        helper.succeed();
    }

    private static void projectionPreviewAreaCursorRespectsWorkBudget(GameTestHelper helper) {
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(BlockPos.ZERO),
                helper.absolutePos(new BlockPos(2, 2, 2))
        );
        // A one-element array lets the verifier lambda count its calls, since a captured local int
        // cannot be changed inside the lambda.
        int[] verifierCalls = new int[1];
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forArea(
                volume,
                ProjectionAreaPattern.FRAME,
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState(),
                27,
                ignored -> true,
                task -> {
                    verifierCalls[0]++;
                    return new ProjectionPlanVerifier.Result(
                            task,
                            ProjectionVerificationStatus.READY
                    );
                }
        );

        // The area is 3x3x3, so the work total is 27 positions, but the frame pattern hands only
        // 20 of them to the verifier. The first ten positions walked must hold nine frame cells
        // and one skipped cell, so completed work counts positions visited, not verifier calls.
        if (preparation.advance(10) != 10
                || preparation.completedWork() != 10
                || preparation.totalWork() != 27
                || verifierCalls[0] != 9
                || preparation.complete()) {
            helper.fail("Projection preview area cursor exceeded or misreported its first work budget");
        }
        // The budget of 32 exceeds the 17 positions left, so advance reports 17 rather than 32,
        // and the finished plan holds exactly the 20 frame results.
        if (preparation.advance(32) != 17
                || !preparation.complete()
                || preparation.plan().totalResults() != 20) {
            helper.fail("Projection preview area cursor did not publish the complete frame plan deterministically");
        }
        helper.succeed();
    }

    private static void projectionPreviewNewPlanningTicketCancelsOld(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBuildPlanPreparation oldPreparation = ProjectionBuildPlanPreparation.forTasks(
                List.of(
                        ProjectionTask.markerReference(helper.absolutePos(TARGET_POS)),
                        ProjectionTask.markerReference(helper.absolutePos(SECOND_TARGET_POS))
                ),
                ignored -> true,
                task -> new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        );
        ProjectionBuildPlanPreparation newPreparation = ProjectionBuildPlanPreparation.forTasks(
                List.of(ProjectionTask.markerReference(helper.absolutePos(SOURCE_POS))),
                ignored -> true,
                task -> new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        );
        int[] oldPublications = new int[1];
        int[] newPublications = new int[1];

        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                oldPreparation,
                plan -> oldPublications[0]++
        );
        // The second submit uses the same player and owner before any tick runs, so it must
        // supersede the first ticket rather than queue behind it.
        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                newPreparation,
                plan -> newPublications[0]++
        );
        int processed = ProjectionPreviewPlanningScheduler.tickPlayer(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                8
        );
        // Processed is 1 with a budget of 8, so only the new single-task job ran; the old two-task
        // job neither spent budget nor published.
        if (processed != 1 || oldPublications[0] != 0 || newPublications[0] != 1) {
            helper.fail("A superseded projection preview planning ticket published or consumed work");
        }
        helper.succeed();
    }

    private static void projectionPreviewSchedulerPublishesVerifiedBatchesBeforeCompletion(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forTasks(
                List.of(
                        ProjectionTask.markerReference(helper.absolutePos(TARGET_POS)),
                        ProjectionTask.markerReference(helper.absolutePos(SECOND_TARGET_POS)),
                        ProjectionTask.markerReference(helper.absolutePos(SOURCE_POS))
                ),
                ignored -> true,
                task -> new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        );
        int[] streamedResults = new int[1];
        int[] finalPublications = new int[1];

        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                preparation,
                results -> streamedResults[0] += results.size(),
                plan -> finalPublications[0]++
        );
        // A budget of 2 against three tasks means the first tick streams two verified results
        // while the final plan stays unpublished.
        int firstBatch = ProjectionPreviewPlanningScheduler.tickPlayer(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                2
        );
        if (firstBatch != 2 || streamedResults[0] != 2 || finalPublications[0] != 0) {
            helper.fail("Projection preview did not publish its first verified server batch immediately");
        }
        int secondBatch = ProjectionPreviewPlanningScheduler.tickPlayer(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                2
        );
        // The last tick handles the one remaining task, streams it, and must publish the final
        // plan exactly once in that same tick.
        if (secondBatch != 1 || streamedResults[0] != 3 || finalPublications[0] != 1) {
            helper.fail("Projection preview did not finish after streaming every verified server batch");
        }
        helper.succeed();
    }

    private static void projectionPreviewSchedulerLimitsEachJobToOneBatchPerTick(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        List<ProjectionTask> tasks = new ArrayList<>();
        for (int index = 0; index < 129; index++) {
            tasks.add(ProjectionTask.markerReference(helper.absolutePos(TARGET_POS.offset(index, 0, 0))));
        }
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forTasks(
                tasks,
                ignored -> true,
                task -> new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        );
        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                preparation,
                ignored -> {
                }
        );

        // Baseline taken just before the tick, so the check measures only the work this one
        // tickServer pass consumed, whatever earlier ticks did; 129 tasks means a single 64-item
        // batch cannot finish the job.
        int completedBeforeTick = preparation.completedWork();
        ProjectionPreviewPlanningScheduler.tickServer(helper.getLevel().getServer());
        // Passes at exactly 64; more than that means one job got a second batch within the same
        // server tick.
        if (preparation.completedWork() - completedBeforeTick > 64) {
            helper.fail("Projection preview consumed more than one visible server batch in a tick");
        }
        // The job is left unfinished on purpose, so it is cancelled here to keep a live ticket for
        // this player and owner from carrying into later ticks.
        ProjectionPreviewPlanningScheduler.cancel(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION
        );
        helper.succeed();
    }

    private static void projectionPreviewReviewFingerprintCoversMaterialsOutsideDiagnostics(GameTestHelper helper) {
        List<ProjectionMaterialBill.Entry> baselineMaterials = new ArrayList<>();
        // Items are sorted by registry key so both material lists hold the same 18 items in the
        // same order on every run; empty default stacks are skipped.
        BuiltInRegistries.ITEM.stream()
                .filter(item -> !item.getDefaultInstance().isEmpty())
                .sorted(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()))
                .limit(18L)
                .forEach(item -> baselineMaterials.add(new ProjectionMaterialBill.Entry(
                        item.getDefaultInstance(),
                        baselineMaterials.size() == 16 ? 2L : 1L
                )));
        if (baselineMaterials.size() != 18) {
            helper.fail("Projection review material tracer could not collect enough registered materials");
        }

        // The changed list swaps the counts of entries 16 and 17, giving 1 and 2 in place of 2 and
        // 1. Both sit past the 16 diagnostic rows, so only a fingerprint covering every material
        // can see the change.
        List<ProjectionMaterialBill.Entry> changedMaterials = new ArrayList<>(baselineMaterials);
        changedMaterials.set(
                16,
                new ProjectionMaterialBill.Entry(baselineMaterials.get(16).stack(), 1L)
        );
        changedMaterials.set(
                17,
                new ProjectionMaterialBill.Entry(baselineMaterials.get(17).stack(), 2L)
        );
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(TARGET_POS),
                helper.absolutePos(TARGET_POS.offset(17, 0, 0))
        );
        ProjectionPreviewSnapshot baseline = materialReviewSnapshot(helper, volume, baselineMaterials);
        ProjectionPreviewSnapshot changed = materialReviewSnapshot(helper, volume, changedMaterials);
        ProjectionPreviewReview baselineReview = ProjectionPreviewReview.fromSnapshot(baseline);
        ProjectionPreviewReview changedReview = ProjectionPreviewReview.fromSnapshot(changed);

        // Exactly 16 material rows shows the diagnostics were cut short, so the changed entries
        // really fall outside what is displayed.
        if (baselineReview.materialRows().size() != 16) {
            helper.fail("Projection review material tracer did not exercise truncated diagnostics");
        }
        if (baselineReview.differenceFrom(changedReview) != ProjectionPreviewReview.Difference.MATERIAL_COUNTS) {
            helper.fail("Projection review material fingerprint ignored a change outside diagnostics");
        }
        helper.succeed();
    }

    private static ProjectionPreviewSnapshot materialReviewSnapshot(
            GameTestHelper helper,
            ProjectionVolume volume,
            List<ProjectionMaterialBill.Entry> materials
    ) {
        // A snapshot built by hand for 18 planned and 18 READY cells. It carries no cells, no
        // optional parts and no material reports, so a difference between two reviews can only
        // come from the material list.
        return new ProjectionPreviewSnapshot(
                ProjectionPreviewSnapshot.Source.AREA_FILL,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                volume,
                18,
                18,
                materials,
                List.of(),
                Map.of(ProjectionVerificationStatus.READY, 18L),
                null,
                null,
                null,
                null,
                List.of(),
                List.of(),
                List.of(),
                0
        );
    }

    private static void projectionPreviewReviewFingerprintCoversMaterialSourcesOutsideDiagnostics(GameTestHelper helper) {
        ItemStack material = new ItemStack(Blocks.STONE);
        List<ProjectionMaterialReport.Source> baselineSources = new ArrayList<>();
        for (int index = 0; index < 18; index++) {
            baselineSources.add(new ProjectionMaterialReport.Source(
                    material,
                    ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER,
                    helper.absolutePos(TARGET_POS.offset(index, 0, 0)),
                    1L
            ));
        }
        // The changed sources raise entry 16 to a count of 2 and drop entry 17. Both changes sit
        // beyond the 16 displayed source rows.
        List<ProjectionMaterialReport.Source> changedSources = new ArrayList<>(baselineSources);
        changedSources.set(
                16,
                new ProjectionMaterialReport.Source(
                        material,
                        ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER,
                        helper.absolutePos(TARGET_POS.offset(16, 0, 0)),
                        2L
                )
        );
        // Removal happens after the set at index 16, so that index still points at the replaced
        // entry.
        changedSources.remove(17);
        ProjectionPreviewReview baselineReview = ProjectionPreviewReview.fromSnapshot(
                materialSourceReviewSnapshot(helper, material, baselineSources)
        );
        ProjectionPreviewReview changedReview = ProjectionPreviewReview.fromSnapshot(
                materialSourceReviewSnapshot(helper, material, changedSources)
        );
        if (baselineReview.materialSourceRows().size() != 16) {
            helper.fail("Projection review material-source tracer did not exercise truncated diagnostics");
        }
        if (baselineReview.differenceFrom(changedReview)
                != ProjectionPreviewReview.Difference.MATERIAL_COUNTS) {
            helper.fail("Projection review material fingerprint ignored a source change outside diagnostics");
        }
        helper.succeed();
    }

    private static ProjectionPreviewSnapshot materialSourceReviewSnapshot(
            GameTestHelper helper,
            ItemStack material,
            List<ProjectionMaterialReport.Source> sources
    ) {
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(TARGET_POS),
                helper.absolutePos(TARGET_POS.offset(17, 0, 0))
        );
        // The report totals 18 are kept the same in both snapshots, so any detected change comes
        // only from the per-source list.
        ProjectionMaterialReport.Entry report = new ProjectionMaterialReport.Entry(
                material,
                18L,
                18L,
                0L,
                0L,
                0L,
                0L,
                18L,
                sources
        );
        return new ProjectionPreviewSnapshot(
                ProjectionPreviewSnapshot.Source.AREA_FILL,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                volume,
                18,
                18,
                List.of(),
                List.of(report),
                Map.of(ProjectionVerificationStatus.READY, 18L),
                null,
                null,
                null,
                null,
                List.of(),
                List.of(),
                List.of(),
                0
        );
    }

}
