package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.network.ProjectionPreviewGeometryPayload;
import com.weldatra.engineering.network.ProjectionPreviewPayload;
import com.weldatra.engineering.projection.ProjectionAreaPlanner;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionMarkerPlacement;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPreviewGeometryStream;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionProtection;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class EtgProjectionGameTests {
    private static final BlockPos PROJECTOR_POS = new BlockPos(1, 1, 1);
    private static final BlockPos CORE_POS = new BlockPos(1, 1, 0);
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SECOND_TARGET_POS = new BlockPos(4, 1, 1);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }

    private static void projectionProtectionRuntimeReceivesActorAndProjectorContext(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        UUID allowedActor = UUID.randomUUID();
        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        BlockPos projectorPos = fixture.projector().getBlockPos();
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        ProjectionPlacementSettings settings = ProjectionPlacementSettings.EMPTY_ONLY;
        ProjectionProtection.Registration registration = registerProjectionProtectionRule(
                helper,
                (level, pos, context) -> {
                    // Denies modification of the target unless both the actor id and the projector
                    // position match the expected context; every other action or position is
                    // allowed.
                    if (context.action() == ProjectionProtection.Action.MODIFY
                            && pos.equals(protectedTarget)
                            && (!allowedActor.equals(context.actorId()) || !projectorPos.equals(context.projectorPos()))) {
                        return ProjectionProtection.AccessResult.deny("test_claim_denied");
                    }
                    return ProjectionProtection.AccessResult.allow();
                });
        ProjectionBuildPlan deniedPlan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(task),
                settings,
                null,
                projectorPos,
                fixture.projector()::canReach);
        // With no actor id the rule denies the target, so exactly one FORBIDDEN result and nothing
        // queueable are expected.
        if (deniedPlan.count(ProjectionVerificationStatus.FORBIDDEN) != 1L || deniedPlan.hasQueueableTasks()) {
            // Each failure path closes the registration before failing so that the protection rule
            // does not outlive this test.
            registration.close();
            helper.fail("Projection protection did not require actor context before queueing");
        }
        if (!"test_claim_denied".equals(deniedPlan.results().getFirst().protectionReasonId())) {
            registration.close();
            helper.fail("Projection protection did not expose reasoned adapter denial");
        }
        ProjectionPreviewSnapshot deniedSnapshot = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                ProjectionVolume.between(protectedTarget, protectedTarget),
                deniedPlan);
        if (deniedSnapshot.cells().isEmpty()
                || !"test_claim_denied".equals(deniedSnapshot.cells().getFirst().protectionReasonId())
                || deniedSnapshot.protectionReasonCount("test_claim_denied") != 1L) {
            registration.close();
            helper.fail("Projection preview snapshot did not carry protection denial reason");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionPreviewPayload.STREAM_CODEC.encode(
                buffer,
                ProjectionPreviewPayload.of(deniedSnapshot));
        ProjectionPreviewSnapshot decodedDeniedSnapshot = ProjectionPreviewPayload.STREAM_CODEC
                .decode(buffer)
                .snapshot()
                .orElseThrow();
        List<ProjectionPreviewSnapshot.Cell> decodedGeometry = roundTripPreviewGeometry(helper, deniedSnapshot);
        // The full preview payload drops the cell list and keeps only per-reason counts; the cells
        // travel separately through the chunked geometry stream, so the denial reason is checked
        // on each path.
        if (!decodedDeniedSnapshot.cells().isEmpty()
                || decodedGeometry.isEmpty()
                || !"test_claim_denied".equals(decodedGeometry.getFirst().protectionReasonId())
                || decodedDeniedSnapshot.protectionReasonCount("test_claim_denied") != 1L) {
            registration.close();
            helper.fail("Projection preview payload did not round-trip protection denial reason");
        }
        // Same task and settings as the denied plan; only the actor id differs, so this plan
        // isolates actor context as the deciding input.
        ProjectionBuildPlan allowedPlan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(task),
                settings,
                allowedActor,
                projectorPos,
                fixture.projector()::canReach);
        if (!allowedPlan.hasQueueableTasks()) {
            registration.close();
            helper.fail("Projection protection did not accept actor and projector context before queueing");
        }
        // Exactly one task should be queued, matching the single stone task in the authorized
        // plan.
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                allowedPlan,
                ProjectionTransform.IDENTITY,
                settings,
                allowedActor) != 1) {
            registration.close();
            helper.fail("Area Projector failed to queue a context-authorized projection task");
        }
        // Reloading checks that the build session's actor id is persisted, not only held in
        // memory.
        AreaProjectorBlockEntity reloadedProjector = reloadProjector(helper, fixture.projector());
        if (reloadedProjector.activeBuildSession() == null
                || !allowedActor.equals(reloadedProjector.activeBuildSession().actorId())) {
            registration.close();
            helper.fail("Area Projector did not persist projection actor context");
        }
        // After 80 ticks the stone must be placed and all 25 ETG spent, so the core's stored ETG
        // must be exactly zero.
        helper.runAfterDelay(80, () -> {
            try {
                helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
                if (fixture.core().etg().stored() != 0) {
                    helper.fail("Area Projector did not spend ETG for a context-authorized task");
                }
            } finally {
                // The registration is closed in finally so that a failed assertion does not leave
                // the rule active for other tests.
                registration.close();
            }
            helper.succeed();
        });
    }

    private static InteractionResult useProjectionBlueprintOn(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            ItemStack blueprintStack,
            BlockPos relativePos) {
        return useProjectionBlueprintOn(helper, player, blueprintStack, relativePos, Direction.UP);
    }

    private static ProjectionProtection.Registration registerProjectionProtectionRule(
            GameTestHelper helper,
            ProjectionProtection.ReasonedContextRule rule) {
        ProjectionProtection.Registration registration = ProjectionProtection.registerReasonedContextRule(rule);
        // Closing is also scheduled for test end, so the rule is removed even if the test body
        // exits early.
        helper.runBeforeTestEnd(registration::close);
        return registration;
    }

    private static ItemStack pendingAreaFillBlueprint(
            GameTestHelper helper,
            ProjectionVolume volume,
            String itemId,
            BlockState state) {
        CompoundTag tag = new CompoundTag();
        storePendingAreaFillTags(helper, tag, volume, itemId, state);
        ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        blueprint.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return blueprint;
    }

    private static ItemStack ambiguousPendingPreviewBlueprint(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS)))
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Ambiguous pending preview source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Ambiguous Pending Preview",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, blueprintStack);
        // Creates a real pending blueprint placement first, then overwrites the area-fill tags, so
        // the stack ends up holding both kinds of pending state.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            throw helper.assertionException("Projection Blueprint item did not create the ambiguous-session blueprint preview");
        }
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            throw helper.assertionException("Ambiguous-session fixture did not retain a pending blueprint placement");
        }
        // The area-fill volume targets SECOND_TARGET_POS rather than TARGET_POS, so the two
        // pending states point at different places.
        CustomData.update(
                DataComponents.CUSTOM_DATA,
                blueprintStack,
                tag -> storePendingAreaFillTags(
                        helper,
                        tag,
                        ProjectionVolume.between(
                                helper.absolutePos(SECOND_TARGET_POS),
                                helper.absolutePos(SECOND_TARGET_POS)),
                        "minecraft:stone",
                        Blocks.STONE.defaultBlockState()));
        return blueprintStack;
    }

    private static void storePendingAreaFillTags(
            GameTestHelper helper,
            CompoundTag tag,
            ProjectionVolume volume,
            String itemId,
            BlockState state) {
        // These tag keys and the value layout must match what the blueprint item reads back for a
        // pending area fill; the min and max corners come from the volume.
        tag.putBoolean("ProjectionPendingAreaFillSet", true);
        tag.putString("ProjectionPendingAreaFillDimension", helper.getLevel().dimension().identifier().toString());
        tag.putInt("ProjectionPendingAreaFillMinX", volume.min().getX());
        tag.putInt("ProjectionPendingAreaFillMinY", volume.min().getY());
        tag.putInt("ProjectionPendingAreaFillMinZ", volume.min().getZ());
        tag.putInt("ProjectionPendingAreaFillMaxX", volume.max().getX());
        tag.putInt("ProjectionPendingAreaFillMaxY", volume.max().getY());
        tag.putInt("ProjectionPendingAreaFillMaxZ", volume.max().getZ());
        tag.putString("ProjectionPendingAreaFillItem", itemId);
        tag.store("ProjectionPendingAreaFillState", BlockState.CODEC, state);
        tag.putString("ProjectionPendingAreaFillPlacementMode", ProjectionPlacementMode.EMPTY_ONLY.id());
    }

    private static List<ProjectionPreviewSnapshot.Cell> roundTripPreviewGeometry(
            GameTestHelper helper,
            ProjectionPreviewSnapshot snapshot) {
        long generation = 1L;
        ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.COMMAND;
        List<ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell>> chunks =
                ProjectionPreviewGeometryStream.partition(generation, owner, snapshot.cells(), 128);
        ProjectionPreviewGeometryStream.Receiver<ProjectionPreviewSnapshot.Cell> receiver =
                new ProjectionPreviewGeometryStream.Receiver<>();
        // The receiver must begin with the same generation and owner used for partitioning, or it
        // rejects the chunks.
        receiver.begin(generation, owner);
        for (ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> chunk : chunks) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(),
                    helper.getLevel().registryAccess());
            ProjectionPreviewGeometryPayload.STREAM_CODEC.encode(
                    buffer,
                    new ProjectionPreviewGeometryPayload(chunk));
            if (buffer.readableBytes() > 64 * 1024) {
                throw helper.assertionException("Projection preview geometry chunk exceeded its packet budget");
            }
            if (!receiver.accept(ProjectionPreviewGeometryPayload.STREAM_CODEC
                    .decode(buffer)
                    .chunk())) {
                throw helper.assertionException("Projection preview geometry stream rejected a valid chunk");
            }
        }
        // complete() becomes true only once every partitioned chunk has been accepted.
        if (!receiver.complete()) {
            throw helper.assertionException("Projection preview geometry stream did not complete");
        }
        return receiver.elements();
    }

    private static void finishInteractionPreviewPlanning(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player) {
        int attempts = 0;
        while (ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            // Runs planning in steps of 2048 work units. It fails if a step makes no progress or
            // if more than 262144 steps are needed, so this loop cannot spin forever.
            int processed = ProjectionPreviewPlanningScheduler.tickPlayer(
                    player,
                    ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                    2048);
            if (processed <= 0 || ++attempts > 262144) {
                helper.fail("Projection preview planning did not complete under repeated work budgets");
            }
        }
    }

    private static ProjectionPreviewReview currentAreaFillReview(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            ItemStack blueprintStack,
            AreaProjectorBlockEntity projector,
            BlockPos firstCorner,
            BlockPos secondCorner) {
        // The offhand item, seen from the second corner's top face, supplies the stack and block
        // state used for the fill.
        ProjectionMarkerPlacement.ProjectionData projection =
                projectedOffhandData(helper, player, secondCorner, Direction.UP);
        if (projection == null) {
            throw helper.assertionException("Projection Blueprint item could not derive area-fill review state");
        }
        ServerLevel level = helper.getLevel();
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(firstCorner),
                helper.absolutePos(secondCorner));
        // Planning is capped at 262144 tasks for the volume.
        List<ProjectionTask> tasks = ProjectionAreaPlanner.fillTasks(
                volume,
                ProjectionBlueprintItem.storedAreaPattern(blueprintStack),
                projection.stack(),
                projection.state(),
                262_144);
        ProjectionPlacementMode placementMode = ProjectionBlueprintItem.storedPlacementMode(blueprintStack);
        ProjectionPlacementSettings placementSettings = placementMode.settings();
        ProjectionBuildPlan buildPlan = ProjectionBuildPlan.forTasks(
                level,
                tasks,
                placementSettings,
                player.getUUID(),
                projector.getBlockPos(),
                projector::canReach);
        // Rebuilds the same review the item would produce, so tests can compare it with the item's
        // pending preview.
        return ProjectionPreviewReview.fromSnapshot(ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.AREA_FILL,
                placementMode,
                ProjectionBlueprintItem.storedAreaPattern(blueprintStack),
                level.dimension().identifier().toString(),
                volume,
                buildPlan,
                materialReportForReview(level, projector, buildPlan)));
    }

    private static ProjectionPreviewReview currentBlueprintReview(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            ItemStack blueprintStack,
            AreaProjectorBlockEntity projector,
            ProjectionBlueprintData blueprint,
            BlockPos relativeClickedPos) {
        ServerLevel level = helper.getLevel();
        // The blueprint anchor is the block above the clicked position, matching a click on the UP
        // face.
        BlockPos anchorWorldPos = helper.absolutePos(relativeClickedPos).relative(Direction.UP);
        ProjectionTransform transform = ProjectionTransform.IDENTITY;
        ProjectionVolume volume = blueprint.volumeAtAnchor(anchorWorldPos, transform);
        ProjectionPlacementMode placementMode = ProjectionBlueprintItem.storedPlacementMode(blueprintStack);
        ProjectionPlacementSettings placementSettings = placementMode.settings();
        ProjectionBuildPlan buildPlan = ProjectionBuildPlan.forBlueprint(
                level,
                blueprint,
                anchorWorldPos,
                transform,
                placementSettings,
                player.getUUID(),
                projector.getBlockPos(),
                projector::canReach);
        return ProjectionPreviewReview.fromSnapshot(ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                placementMode,
                level.dimension().identifier().toString(),
                volume,
                buildPlan,
                materialReportForReview(level, projector, buildPlan)));
    }

    private static ProjectionMaterialReport materialReportForReview(
            ServerLevel level,
            AreaProjectorBlockEntity projector,
            ProjectionBuildPlan buildPlan) {
        // Material sources include current reservations, nothing extra is counted as already
        // reserved, and blocks that are already satisfied are excluded from the bill.
        return buildPlan.materialReportAgainstSourceDetails(
                projector.materialSourcesWithReservations(level),
                ProjectionMaterialBill.empty(),
                buildPlan.alreadySatisfiedMaterialBill());
    }

    private static InteractionResult useProjectionBlueprintOn(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            ItemStack blueprintStack,
            BlockPos relativePos,
            Direction face) {
        // A stored blueprint needs a solid block to be clicked on, so fill an empty target first
        if (!player.isSecondaryUseActive()
                && ProjectionBlueprintItem.rerecordTarget(blueprintStack).isEmpty()
                && ProjectionBlueprintReference.read(blueprintStack).isPresent()
                && helper.getBlockState(relativePos).isAir()) {
            helper.setBlock(relativePos, Blocks.STONE);
        }
        BlockPos absolutePos = helper.absolutePos(relativePos);
        return blueprintStack.useOn(new UseOnContext(
                helper.getLevel(),
                player,
                net.minecraft.world.InteractionHand.MAIN_HAND,
                blueprintStack,
                new BlockHitResult(Vec3.atCenterOf(absolutePos), face, absolutePos, false)));
    }

    private static ProjectionMarkerPlacement.ProjectionData projectedOffhandData(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            BlockPos relativePos,
            Direction face) {
        BlockPos absolutePos = helper.absolutePos(relativePos);
        return ProjectionMarkerPlacement.fromOffhand(
                player,
                new BlockHitResult(Vec3.atCenterOf(absolutePos), face, absolutePos, false));
    }

    /**
     * The dirt block sits beside the connected machines and is not one of them, so it serves as
     * noise for group detection.
     */
    private static BlockPos setupConnectedMachineGroupWithNoise(GameTestHelper helper) {
        BlockPos anchorPos = SOURCE_POS;
        helper.setBlock(anchorPos, ModBlocks.CANDIDATE_C_SPAN_ANCHOR.get());
        helper.setBlock(anchorPos.offset(1, 0, 0), ModBlocks.COLLECTOR_PRISM.get());
        helper.setBlock(anchorPos.offset(2, 0, 0), ModBlocks.ETG_CRYSTAL_CORE.get());
        helper.setBlock(anchorPos.offset(2, 0, 1), ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(anchorPos.offset(2, 0, 2), ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(anchorPos.offset(1, 0, 1), Blocks.DIRT);
        return anchorPos;
    }

    private static ProjectorFixture setupProjector(GameTestHelper helper, int storedEtg) {
        return setupProjectorAt(helper, PROJECTOR_POS, CORE_POS, storedEtg);
    }

    private static ProjectorFixture setupProjectorAt(
            GameTestHelper helper,
            BlockPos projectorPos,
            BlockPos corePos,
            int storedEtg) {
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(corePos, ModBlocks.ETG_CRYSTAL_CORE.get());
        AreaProjectorBlockEntity projector = (AreaProjectorBlockEntity) helper.getBlockEntity(
                projectorPos,
                AreaProjectorBlockEntity.class);
        CrystalCoreBlockEntity core = (CrystalCoreBlockEntity) helper.getBlockEntity(corePos, CrystalCoreBlockEntity.class);
        // The ETG is inserted for real (the false argument), and setChanged marks the core so the
        // stored amount is saved.
        core.etg().receive(storedEtg, false);
        core.setChanged();
        return new ProjectorFixture(projector, core);
    }

}
