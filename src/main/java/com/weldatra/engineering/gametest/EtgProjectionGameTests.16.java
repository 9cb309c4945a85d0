package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;
import com.weldatra.engineering.network.ProjectionPreviewPayload;
import com.weldatra.engineering.projection.ProjectionAnchorPreview;
import com.weldatra.engineering.projection.ProjectionAnchorResolver;
import com.weldatra.engineering.projection.ProjectionBlockEntityData;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionMachineGroupCapture;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;

import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class EtgProjectionGameTests {
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);

    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }

    private static void machineGroupCaptureIncludesDisabledDimensionOutputContainer(GameTestHelper helper) {
        BlockPos updaterPos = SOURCE_POS;
        BlockPos containerPos = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(updaterPos, (Block) ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(containerPos, Blocks.CHEST);
        helper.setBlock(SOURCE_POS.offset(2, 0, 0), Blocks.DIRT);
        DimensionUpdaterBlockEntity updater = helper.getBlockEntity(updaterPos, DimensionUpdaterBlockEntity.class);
        // The offset (1, 0, 0) is the chest's position relative to the updater, so the index
        // selects that chest's output slot before it is toggled off.
        int containerIndex = DimensionUpdaterBlockEntity.adjacentContainerIndex(1, 0, 0);
        updater.toggleAdjacentContainerOutput(containerIndex);
        // Marks the updater changed after the toggle so the capture reads the updated output
        // state.
        updater.setChanged();

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
                helper.getLevel(),
                helper.absolutePos(updaterPos),
                ProjectionCaptureService.DEFAULT_SETTINGS,
                16);
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Machine group capture did not include the disabled Dimension Updater output container");
        }
        // Only the updater and the adjacent chest count as discovered, even with the output
        // disabled; the dirt one block further out is not reached. One of the two captured block
        // entities is expected to be reported as unsupported.
        if (groupCapture.discoveredBlocks() != 2
                || groupCapture.capture().capturedBlocks() != 2
                || groupCapture.capture().unsupportedBlockEntities() != 1) {
            helper.fail("Configured Dimension Updater output capture recorded the wrong block/entity counts");
        }
        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint()
                .orElseThrow(() -> helper.assertionException("Configured Dimension Updater blueprint was missing"));
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Configured Dimension Updater output capture copied unrelated blocks");
        }
        ProjectionBlockEntityData data = blueprint.blockEntities().getFirst();
        // The metadata must show one adjacent output whose enabled flag is the string "false";
        // safe values are compared as strings.
        if (!"etg_engineering:dimension_updater".equals(data.adapterId())
                || !"1".equals(data.safeValue("adjacent_output_count"))
                || !"false".equals(data.safeValue("adjacent_output_0_enabled"))) {
            helper.fail("Configured Dimension Updater output capture did not retain disabled output metadata");
        }
        helper.succeed();
    }
    private static void capturePrefersUniqueSpanAnchorOverMachineControllers(GameTestHelper helper) {
        BlockPos spanAnchorPos = SOURCE_POS.offset(1, 0, 0);
        BlockPos secondControllerPos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(SOURCE_POS, (Block) ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(spanAnchorPos, (Block) ModBlocks.CANDIDATE_C_SPAN_ANCHOR.get());
        helper.setBlock(secondControllerPos, (Block) ModBlocks.DIMENSION_UPDATER_CORE.get());
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(secondControllerPos));

        ProjectionAnchorResolver.Resolution resolution = ProjectionAnchorResolver.resolveDefaultAnchor(helper.getLevel(), volume);
        // A single span anchor wins over two machine controllers in the same volume, so the
        // resolution is a unique anchor block and not an ambiguous-controller fallback.
        if (resolution.kind() != ProjectionAnchorResolver.ResolutionKind.UNIQUE_ANCHOR_BLOCK
                || resolution.anchorBlockCount() != 1
                || !resolution.anchor().equals(helper.absolutePos(spanAnchorPos))) {
            helper.fail("Default anchor resolution did not prefer the unique span anchor");
        }

        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Span-anchor blueprint was not captured"));
        // The blueprint stores the anchor relative to the volume minimum, so a span anchor one
        // block past SOURCE_POS gives the offset (1, 0, 0).
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Span-anchor capture did not store the span anchor as the blueprint origin");
        }
        helper.succeed();
    }
    private static void captureUsesVolumeMinWhenControllerAnchorIsAmbiguous(GameTestHelper helper) {
        BlockPos secondControllerPos = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(SOURCE_POS, (Block) ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(secondControllerPos, (Block) ModBlocks.DIMENSION_UPDATER_CORE.get());
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(secondControllerPos));

        ProjectionAnchorResolver.Resolution resolution = ProjectionAnchorResolver.resolveDefaultAnchor(helper.getLevel(), volume);
        // Two controllers with no anchor block cannot be told apart, so resolution falls back to
        // the volume minimum and reports both controllers in the count.
        if (resolution.kind() != ProjectionAnchorResolver.ResolutionKind.AMBIGUOUS_MACHINE_CONTROLLERS
                || resolution.machineControllerCount() != 2
                || !resolution.anchor().equals(volume.min())) {
            helper.fail("Ambiguous controller anchor resolution did not report fallback to the volume minimum");
        }

        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Ambiguous-controller blueprint was not captured"));
        // Falling back to the volume minimum means the stored anchor offset is zero.
        if (!blueprint.anchorOffset().equals(BlockPos.ZERO)) {
            helper.fail("Ambiguous controller capture did not fall back to the volume-minimum anchor");
        }
        helper.succeed();
    }
    private static void projectionBlueprintCommandListsAnchorCandidates(GameTestHelper helper) {
        BlockPos projectionAnchorPos = SOURCE_POS;
        BlockPos firstControllerPos = SOURCE_POS.offset(1, 0, 0);
        BlockPos secondControllerPos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(projectionAnchorPos, (Block) ModBlocks.PROJECTION_ANCHOR.get());
        ProjectionAnchorBlockEntity projectionAnchor = helper.getBlockEntity(projectionAnchorPos, ProjectionAnchorBlockEntity.class);
        projectionAnchor.setLabel("Mixer Line A");
        helper.setBlock(firstControllerPos, (Block) ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(secondControllerPos, (Block) ModBlocks.DIMENSION_UPDATER_CORE.get());
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(projectionAnchorPos),
                helper.absolutePos(secondControllerPos));

        java.util.List<ProjectionAnchorResolver.Candidate> candidates = ProjectionAnchorResolver.candidates(helper.getLevel(), volume);
        // Each candidate lookup is guarded by the list size so a short list fails the combined
        // check below instead of throwing an index error.
        ProjectionAnchorResolver.Candidate anchorCandidate = candidates.isEmpty() ? null : candidates.get(0);
        ProjectionAnchorResolver.Candidate matterCandidate = candidates.size() < 2 ? null : candidates.get(1);
        ProjectionAnchorResolver.Candidate dimensionCandidate = candidates.size() < 3 ? null : candidates.get(2);
        // The expected order is the named anchor block first with priority 0, then the matter
        // controller with a strictly greater priority, then the dimension controller.
        if (candidates.size() != 3
                || anchorCandidate == null
                || anchorCandidate.kind() != ProjectionAnchorResolver.CandidateKind.ANCHOR_BLOCK
                || !"Mixer Line A".equals(anchorCandidate.label())
                || !"etg_engineering:projection_anchor".equals(anchorCandidate.detailId())
                || anchorCandidate.priority() != 0
                || !anchorCandidate.selectorToken().contains("anchor_block/etg_engineering:projection_anchor@")
                || matterCandidate == null
                || matterCandidate.kind() != ProjectionAnchorResolver.CandidateKind.MACHINE_CONTROLLER
                || !matterCandidate.hasDetailName()
                || !"etg_engineering:matter_updater_core".equals(matterCandidate.detailId())
                || matterCandidate.priority() <= anchorCandidate.priority()
                || dimensionCandidate == null
                || dimensionCandidate.kind() != ProjectionAnchorResolver.CandidateKind.MACHINE_CONTROLLER
                || !dimensionCandidate.hasDetailName()
                || !"etg_engineering:dimension_updater_core".equals(dimensionCandidate.detailId())) {
            helper.fail("Anchor candidate resolver did not expose ordered named-anchor/controller metadata");
        }

        ProjectionPreviewSnapshot anchorPreview = ProjectionAnchorPreview.fromResolution(
                helper.getLevel(),
                volume,
                ProjectionAnchorResolver.resolveDefaultAnchor(helper.getLevel(), volume),
                2);
        // With three candidates and a cell limit of 2, two cells are kept and one is counted as
        // omitted, and that omitted cell is expected to be counted under READY.
        if (anchorPreview.source() != ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES
                || anchorPreview.totalTasks() != 3
                || anchorPreview.cells().size() != 2
                || anchorPreview.anchorCandidates().size() != 2
                || anchorPreview.cells().getFirst().origin() != ProjectionTaskOrigin.ANCHOR_CANDIDATE
                || anchorPreview.cells().get(1).origin() != ProjectionTaskOrigin.MACHINE_CANDIDATE
                || anchorPreview.omittedCells() != 1
                || anchorPreview.omittedCount(ProjectionVerificationStatus.READY) != 1L
                || !"Mixer Line A".equals(anchorPreview.anchorCandidates().getFirst().label())
                || !"etg_engineering:projection_anchor".equals(anchorPreview.anchorCandidates().getFirst().detailId())) {
            helper.fail("Anchor candidate preview did not expose visual cells and metadata");
        }
        // Passing the matter candidate's position as the selection marks the second cell as
        // selected, while the first cell keeps its plain anchor-candidate origin.
        ProjectionPreviewSnapshot selectedAnchorPreview = ProjectionAnchorPreview.fromResolution(
                helper.getLevel(),
                volume,
                ProjectionAnchorResolver.resolveDefaultAnchor(helper.getLevel(), volume),
                2,
                matterCandidate.pos());
        // matterCandidate can be null here if the check above failed, since helper.fail is assumed
        // to throw and stop the test before this point.
        if (selectedAnchorPreview.cells().get(1).origin() != ProjectionTaskOrigin.SELECTED_ANCHOR_CANDIDATE
                || selectedAnchorPreview.cells().getFirst().origin() != ProjectionTaskOrigin.ANCHOR_CANDIDATE) {
            helper.fail("Anchor candidate preview did not mark the selected candidate distinctly");
        }
        // The buffer carries registry access because the payload's stream codec is registry-aware.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionPreviewPayload.STREAM_CODEC.encode(buffer, ProjectionPreviewPayload.of(anchorPreview));
        ProjectionPreviewSnapshot decodedAnchorPreview = ProjectionPreviewPayload.STREAM_CODEC.decode(buffer).snapshot().orElseThrow();
        List<ProjectionPreviewSnapshot.Cell> decodedGeometry = roundTripPreviewGeometry(helper, anchorPreview);
        // The decoded snapshot is expected to carry no cells even though the encoded one had two,
        // so cell geometry does not travel in this payload; the geometry round trip is checked
        // separately through roundTripPreviewGeometry.
        if (decodedAnchorPreview.source() != ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES
                || decodedAnchorPreview.anchorCandidates().size() != 2
                || !decodedAnchorPreview.cells().isEmpty()
                || decodedGeometry.getFirst().origin() != ProjectionTaskOrigin.ANCHOR_CANDIDATE
                || decodedAnchorPreview.omittedCount(ProjectionVerificationStatus.READY) != 1L) {
            helper.fail("Anchor candidate preview did not round-trip through the preview payload");
        }

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int result;
        try {
            // The command returns the number of candidates it listed, which is expected to be
            // three here.
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint anchor_candidates "
                            + volume.min().getX() + " " + volume.min().getY() + " " + volume.min().getZ() + " "
                            + volume.max().getX() + " " + volume.max().getY() + " " + volume.max().getZ(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel()));
        } catch (Exception exception) {
            helper.fail("Projection Blueprint anchor-candidate command failed: " + exception.getMessage());
            return;
        }
        // A missing candidate would show up as a result lower than three.
        if (result != 3) {
            helper.fail("Projection Blueprint anchor-candidate command did not list all candidates");
        }
        try {
            // The anchor is addressed by the volume minimum, which is where the Projection Anchor
            // was placed.
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint anchor_name "
                            + volume.min().getX() + " " + volume.min().getY() + " " + volume.min().getZ()
                            + " set Primary Mixer",
                    player.createCommandSourceStackForNameResolution(helper.getLevel()));
        } catch (Exception exception) {
            helper.fail("Projection Blueprint anchor-name command failed: " + exception.getMessage());
            return;
        }
        // The command's result must be 1, and the label is read back from the block entity fetched
        // before the command ran, so the change has to land on that same entity.
        if (result != 1 || !"Primary Mixer".equals(projectionAnchor.label())) {
            helper.fail("Projection Blueprint anchor-name command did not update the Projection Anchor label");
        }
        helper.succeed();
    }
    private static void projectionBlueprintCommandPaginatesAnchorCandidates(GameTestHelper helper) {
        // Two rows of five controllers give ten candidates, more than one page holds
        for (int index = 0; index < 10; index++) {
            // index % 5 walks along x and index / 5 moves to the second row along z, filling a
            // 5-by-2 area that ends at offset (4, 0, 1).
            helper.setBlock(SOURCE_POS.offset(index % 5, 0, index / 5), (Block) ModBlocks.MATTER_UPDATER_CORE.get());
        }
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(SOURCE_POS),
                helper.absolutePos(SOURCE_POS.offset(4, 0, 1)));
        java.util.List<ProjectionAnchorResolver.Candidate> candidates = ProjectionAnchorResolver.candidates(helper.getLevel(), volume);
        if (candidates.size() != 10) {
            helper.fail("Anchor candidate resolver did not expose all paged controller candidates");
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String command = "etg projection_blueprint anchor_candidates "
                + volume.min().getX() + " " + volume.min().getY() + " " + volume.min().getZ() + " "
                + volume.max().getX() + " " + volume.max().getY() + " " + volume.max().getZ();
        int firstPage;
        int secondPage;
        try {
            firstPage = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    command,
                    player.createCommandSourceStackForNameResolution(helper.getLevel()));
            // The trailing " 2" asks for the second page of the same listing.
            secondPage = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    command + " 2",
                    player.createCommandSourceStackForNameResolution(helper.getLevel()));
        } catch (Exception exception) {
            helper.fail("Projection Blueprint paged anchor-candidate command failed: " + exception.getMessage());
            return;
        }
        // Ten candidates split as 8 then 2, so the command returns the count shown on the
        // requested page; a first page of 8 here implies a page size of 8 candidates.
        if (firstPage != 8 || secondPage != 2) {
            helper.fail("Projection Blueprint anchor-candidate command did not page candidates predictably");
        }
        helper.succeed();
    }
    private static void projectionAnchorUsesPlacedStackCustomName(GameTestHelper helper) {
        // The floor block gives the item a surface to be used on; a click on its top face places
        // the anchor at SOURCE_POS.
        BlockPos floorPos = SOURCE_POS.below();
        helper.setBlock(floorPos, Blocks.STONE);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stack = new ItemStack((ItemLike) ModBlocks.PROJECTION_ANCHOR.get());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Named Mixer"));
        BlockPos absoluteFloor = helper.absolutePos(floorPos);

        InteractionResult result = stack.useOn(new UseOnContext(
                helper.getLevel(),
                player,
                InteractionHand.MAIN_HAND,
                stack,
                new BlockHitResult(Vec3.atCenterOf(absoluteFloor), Direction.UP, absoluteFloor, false)));
        // consumesAction is true only when the use did something, so a pass result here means the
        // anchor was not placed.
        if (!result.consumesAction()) {
            helper.fail("Projection Anchor item with a custom name was not placed");
        }
        helper.assertBlockPresent((Block) ModBlocks.PROJECTION_ANCHOR.get(), SOURCE_POS);
        ProjectionAnchorBlockEntity anchor = helper.getBlockEntity(SOURCE_POS, ProjectionAnchorBlockEntity.class);
        if (!"Named Mixer".equals(anchor.label())) {
            helper.fail("Placed Projection Anchor did not inherit the item custom name");
        }
        helper.succeed();
    }
    private static void projectionAnchorNameSurvivesCaptureAndBuild(GameTestHelper helper) {
        // The projector needs the anchor item in its material storage so it can place the block
        // from the blueprint.
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack((ItemLike) ModBlocks.PROJECTION_ANCHOR.get()));
        helper.setBlock(SOURCE_POS, (Block) ModBlocks.PROJECTION_ANCHOR.get());
        ProjectionAnchorBlockEntity sourceAnchor = helper.getBlockEntity(SOURCE_POS, ProjectionAnchorBlockEntity.class);
        sourceAnchor.setLabel("Capture Anchor A");
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Projection Anchor blueprint was not captured"));
        // A supported adapter leaves no unsupported entities and exactly one block-entity record
        // holding the label.
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Projection Anchor adapter did not capture safe label metadata");
        }
        if (!"Capture Anchor A".equals(blueprint.blockEntities().getFirst().safeValue("label"))) {
            helper.fail("Projection Anchor adapter did not record the safe label");
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(
                helper.getLevel(),
                blueprint,
                helper.absolutePos(TARGET_POS),
                fixture.projector()::canReach);
        // A return value of 1 means one build session was queued; the player argument is null
        // since no player starts the build.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a Projection Anchor blueprint");
        }

        // Placement happens over later ticks, so the label and session checks are retried until
        // the block appears with its label restored and the session has ended.
        helper.succeedWhen(() -> {
            helper.assertBlockPresent((Block) ModBlocks.PROJECTION_ANCHOR.get(), TARGET_POS);
            ProjectionAnchorBlockEntity targetAnchor = helper.getBlockEntity(TARGET_POS, ProjectionAnchorBlockEntity.class);
            if (!"Capture Anchor A".equals(targetAnchor.label())) {
                helper.fail("Projection Anchor label was not restored after blueprint placement");
            }
            if (fixture.projector().hasActiveBuildSession()) {
                helper.fail("Area Projector did not complete the Projection Anchor blueprint");
            }
        });
    }
}
