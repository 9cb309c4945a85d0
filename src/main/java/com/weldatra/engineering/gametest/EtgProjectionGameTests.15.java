package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionMachineGroupCapture;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

public final class EtgProjectionGameTests {
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    /**
     * Stores nine copies of one blueprint under a single owner so every list, search and filter
     * command has more entries than one page shows, then checks the page sizes, the held-item
     * placement mode, and the tombstone listing after removal.
     */
    private static void projectionBlueprintCommandListsEntries(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
            helper.getLevel(),
            ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command list blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String owner = player.getScoreboardName();
        List<String> ownedIds = new ArrayList<>();
        // Nine entries against a page limit of eight: page one must return exactly 8 and page two
        // must return between 1 and 8.
        for (int index = 0; index < 9; index++) {
            ProjectionBlueprintReference reference = library.store(
                blueprint,
                "List Command Blueprint " + index,
                owner
            );
            ownedIds.add(reference.id());
        }

        // The placement_mode_held commands act on the main-hand item, so the blueprint stack must
        // be held before they run; the same stack is read back afterwards to confirm the stored
        // mode.
        ItemStack placementStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, placementStack);
        int listResult;
        int mineResult;
        int secondPageResult;
        int searchResult;
        int searchSecondPageResult;
        int missingSearchResult;
        int filterNameResult;
        int filterOwnerSecondPageResult;
        int filterRevisionResult;
        int filterMinBlocksResult;
        int placementModeResult;
        int placementModeSetResult;
        int placementModeUnknownResult;
        // Every command runs before any result is checked, so one thrown exception fails the whole
        // batch with its message and skips all assertions.
        try {
            listResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            mineResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list_mine",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            secondPageResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list 2",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            searchResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint search List Command Blueprint 8",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            searchSecondPageResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint search_page 2 List Command Blueprint",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            missingSearchResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint search no_such_projection_blueprint_search_match",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            filterNameResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint filter name List Command Blueprint 8",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            filterOwnerSecondPageResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint filter_page 2 owner " + owner,
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            filterRevisionResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint filter revision 1",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            filterMinBlocksResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint filter min_blocks 1",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            placementModeResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint placement_mode_held",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            placementModeSetResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint placement_mode_held replace_solid",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            placementModeUnknownResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint placement_mode_held unknown_mode",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint list command failed: " + exception.getMessage());
            return;
        }
        // Both list and list_mine see the nine entries stored above, so each must stop at the
        // display limit of 8 rather than returning 9.
        if (listResult != 8 || mineResult != 8) {
            helper.fail("Projection Blueprint list commands did not apply the expected display limit");
        }
        if (secondPageResult <= 0 || secondPageResult > 8) {
            helper.fail("Projection Blueprint paged list command did not expose older entries");
        }
        // The missing search must return 0, which shows search returns a match count rather than
        // always reporting success.
        if (searchResult <= 0 || searchSecondPageResult <= 0 || missingSearchResult != 0) {
            helper.fail("Projection Blueprint search commands did not filter active library entries");
        }
        // Revision 1 and a minimum of one block match every stored copy, so these filters must
        // also stop at the display limit of 8.
        if (
            filterNameResult <= 0
                || filterOwnerSecondPageResult <= 0
                || filterRevisionResult != 8
                || filterMinBlocksResult != 8
        ) {
            helper.fail("Projection Blueprint structured filter commands did not expose expected entries");
        }
        // Reading the mode returns 1, a valid mode returns 1, and an unknown mode returns 0; the
        // held stack must end up with REPLACE_SOLID, which shows the failed unknown_mode call did
        // not overwrite the earlier setting.
        if (
            placementModeResult != 1
                || placementModeSetResult != 1
                || placementModeUnknownResult != 0
                || ProjectionBlueprintItem.storedPlacementMode(placementStack)
                != ProjectionPlacementMode.REPLACE_SOLID
        ) {
            helper.fail("Projection Blueprint placement-mode command did not update the held item");
        }

        // Removal is by id and owner and must succeed for every entry this player stored; the
        // removed entries then feed the deleted-list checks below.
        for (String id : ownedIds) {
            if (!library.remove(id, owner)) {
                helper.fail("Projection Blueprint list test could not tombstone an owned entry");
            }
        }
        int deletedResult;
        int deletedSecondPageResult;
        try {
            deletedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list_deleted",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            deletedSecondPageResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list_deleted 2",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint deleted-list command failed: " + exception.getMessage());
            return;
        }
        // The nine tombstones must page the same way as live entries: 8 on the first page, 1 to 8
        // on the second.
        if (deletedResult != 8) {
            helper.fail("Projection Blueprint deleted-list command did not apply the expected display limit");
        }
        if (deletedSecondPageResult <= 0 || deletedSecondPageResult > 8) {
            helper.fail("Projection Blueprint paged deleted-list command did not expose older tombstones");
        }
        helper.succeed();
    }

    /**
     * The updater core and the crystal core are two blocks apart with dirt between them; capture
     * starting from the updater must reach the source and skip the dirt.
     */
    private static void machineGroupCaptureIncludesMatterEtgSourceAtAccessDistance(GameTestHelper helper) {
        BlockPos updaterPos = SOURCE_POS;
        BlockPos sourcePos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(updaterPos, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.DIRT);
        helper.setBlock(sourcePos, ModBlocks.ETG_CRYSTAL_CORE.get());

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(updaterPos),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            16
        );
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Machine group capture did not include the Matter Updater ETG source");
        }
        // Exactly two blocks are expected, the updater and the source, both with block entities
        // the capture can store.
        if (
            groupCapture.discoveredBlocks() != 2
                || groupCapture.capture().capturedBlocks() != 2
                || groupCapture.capture().unsupportedBlockEntities() != 0
        ) {
            helper.fail("Matter Updater ETG source capture recorded the wrong block/entity counts");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Matter Updater ETG source blueprint was missing"
        ));
        // A size of 3x1x1 covers the dirt gap, so the bounds still span the gap while the
        // blueprint holds only the two linked blocks.
        if (blueprint.xSize() != 3 || blueprint.ySize() != 1 || blueprint.zSize() != 1) {
            helper.fail("Matter Updater ETG source capture did not keep sparse bounds");
        }
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Matter Updater ETG source capture copied unrelated blocks between linked machines");
        }
        if (blueprint.blockEntities().size() != 2) {
            helper.fail("Matter Updater ETG source capture did not retain both safe block entity entries");
        }
        helper.succeed();
    }

    /**
     * Capture starts from a shell block rather than the core and must grow to the whole updater
     * plus the crystal core, while leaving out the dirt placed next to the source.
     */
    private static void machineGroupCaptureExpandsCompleteMatterShellFromShellBlock(GameTestHelper helper) {
        BlockPos updaterPos = SOURCE_POS;
        BlockPos shellOrigin = SOURCE_POS.offset(1, 0, 0);
        BlockPos sourcePos = SOURCE_POS.offset(2, 0, 0);
        BlockPos noisePos = SOURCE_POS.offset(2, 0, 1);
        placeCompleteMatterUpdater(helper, updaterPos);
        helper.setBlock(sourcePos, ModBlocks.ETG_CRYSTAL_CORE.get());
        helper.setBlock(noisePos, Blocks.DIRT);

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(shellOrigin),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            64
        );
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Machine group capture did not expand a complete Matter Updater from a shell block");
        }
        // 28 blocks means the complete updater built by placeCompleteMatterUpdater plus one ETG
        // source; a change to that helper's layout changes this count.
        if (
            groupCapture.discoveredBlocks() != 28
                || groupCapture.capture().capturedBlocks() != 28
                || groupCapture.capture().unsupportedBlockEntities() != 0
        ) {
            helper.fail("Complete Matter Updater shell capture recorded the wrong block/entity counts");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Complete Matter Updater shell blueprint was missing"
        ));
        // The source sits at x+2, so its column falls inside the updater's x range and the bounds
        // stay 4x3x3.
        if (blueprint.xSize() != 4 || blueprint.ySize() != 3 || blueprint.zSize() != 3) {
            helper.fail("Complete Matter Updater shell capture did not keep the expected sparse bounds");
        }
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Complete Matter Updater shell capture copied unrelated blocks inside sparse bounds");
        }
        if (blueprint.blockEntities().size() != 2) {
            helper.fail("Complete Matter Updater shell capture did not retain both safe block entity entries");
        }
        helper.succeed();
    }

    /**
     * The selected block is a frame on the opposite side from the core, so capture must follow the
     * ring all the way around to reach the controller.
     */
    private static void machineGroupCaptureExpandsCompleteDimensionBoundaryFromBoundaryBlock(
        GameTestHelper helper
    ) {
        BlockPos corePos = SOURCE_POS;
        // Ring of frame blocks around a 3x3 footprint; the core replaces one corner below.
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                if (x == 0 || x == 2 || z == 0 || z == 2) {
                    helper.setBlock(SOURCE_POS.offset(x, 0, z), ModBlocks.DIMENSION_FRAME.get());
                }
            }
        }
        helper.setBlock(corePos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(SOURCE_POS.offset(1, 0, 1), Blocks.DIRT);
        BlockPos selectedBoundaryPos = SOURCE_POS.offset(2, 0, 1);

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(selectedBoundaryPos),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            16
        );
        // Eight blocks is the 3x3 ring with no centre: seven frames plus the core that took over
        // one corner.
        if (
            !groupCapture.hasBlueprint()
                || groupCapture.discoveredBlocks() != 8
                || groupCapture.capture().capturedBlocks() != 8
        ) {
            helper.fail("Dimension Updater boundary capture did not expand the complete structure boundary");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Dimension Updater boundary blueprint was missing"
        ));
        if (blueprint.xSize() != 3 || blueprint.ySize() != 1 || blueprint.zSize() != 3) {
            helper.fail("Dimension Updater boundary capture did not preserve its 3x1x3 bounds");
        }
        if (blueprint.blocks().stream().noneMatch(
            block -> block.state().is(ModBlocks.DIMENSION_UPDATER_CORE.get())
        )) {
            helper.fail("Dimension Updater boundary capture omitted the controller");
        }
        // Dirt fills the centre of the ring, so finding it in the blueprint would mean the
        // interior was captured instead of only the ring.
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Dimension Updater boundary capture included an interior block");
        }
        helper.succeed();
    }

    /**
     * Capture starts three blocks south of the north-facing station core and must take in the
     * station plus the crystal core two blocks north, leaving out the dirt beside the source.
     */
    private static void machineGroupCaptureIncludesStationShellEtgSource(GameTestHelper helper) {
        BlockPos stationPos = SOURCE_POS;
        BlockPos shellOrigin = SOURCE_POS.south(3);
        BlockPos sourcePos = SOURCE_POS.north(2);
        BlockPos noisePos = SOURCE_POS.offset(-1, 0, -2);
        placeCompleteComprehensiveStation(helper, stationPos, Direction.NORTH);
        helper.setBlock(sourcePos, ModBlocks.ETG_CRYSTAL_CORE.get());
        helper.setBlock(noisePos, Blocks.DIRT);

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(shellOrigin),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            128
        );
        if (!groupCapture.hasBlueprint()) {
            // Prints the discovery count, limit flag and captured count, because a station this
            // large can run past the discovery limit of 128.
            helper.fail(
                "Machine group capture did not include the Comprehensive Station shell ETG source: discovered="
                    + groupCapture.discoveredBlocks()
                    + ", limitExceeded="
                    + groupCapture.limitExceeded()
                    + ", captured="
                    + groupCapture.capture().capturedBlocks()
            );
        }
        // 96 blocks is the full station plus one ETG source; it depends on how
        // placeCompleteComprehensiveStation lays out the structure.
        if (
            groupCapture.discoveredBlocks() != 96
                || groupCapture.capture().capturedBlocks() != 96
                || groupCapture.capture().unsupportedBlockEntities() != 0
        ) {
            helper.fail("Comprehensive Station ETG source capture recorded the wrong block/entity counts");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Comprehensive Station ETG source blueprint was missing"
        ));
        if (blueprint.xSize() != 5 || blueprint.ySize() != 4 || blueprint.zSize() != 6) {
            helper.fail("Comprehensive Station ETG source capture did not keep the expected sparse bounds");
        }
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Comprehensive Station ETG source capture copied unrelated blocks inside sparse bounds");
        }
        // Three block entities are expected: the station core, its network port, and the ETG
        // source.
        if (blueprint.blockEntities().size() != 3) {
            helper.fail("Comprehensive Station ETG source capture did not retain its core, network port, and ETG source");
        }
        helper.succeed();
    }

    /**
     * Puts a frame block two blocks behind the core and one block up, inside the station; the
     * structure check must then reject the station.
     */
    private static void machineGroupCaptureExcludesStationInteriorResidue(GameTestHelper helper) {
        BlockPos stationPos = SOURCE_POS;
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, stationPos, front);
        BlockPos interiorResidue = stationPos.relative(front.getOpposite(), 2).above();
        helper.setBlock(interiorResidue, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());

        if (ComprehensiveStationStructure.find(helper.getLevel(), helper.absolutePos(stationPos)).isPresent()) {
            helper.fail("Comprehensive Station accepted a frame block in its interior");
            return;
        }
        helper.succeed();
    }

    /**
     * The chest is linked only through the station's saved container setting; dirt sits between
     * the core and the chest so that any volume-based capture would show up as extra blocks.
     */
    private static void machineGroupCaptureIncludesConfiguredStationContainer(GameTestHelper helper) {
        BlockPos stationPos = SOURCE_POS;
        BlockPos containerPos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(stationPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        helper.setBlock(containerPos, Blocks.CHEST);
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.DIRT);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
            stationPos,
            ComprehensiveStationBlockEntity.class
        );
        // Mode 1 links the chest position, and setChanged is called so the station's saved data
        // includes the new setting before capture reads it.
        station.setContainerModeForPosition(helper.absolutePos(containerPos), 1);
        station.setChanged();

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(stationPos),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            16
        );
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Machine group capture did not include the station configured container");
        }
        // Two blocks are expected, yet the chest counts as one unsupported block entity, so only
        // the station's block entity is kept.
        if (
            groupCapture.discoveredBlocks() != 2
                || groupCapture.capture().capturedBlocks() != 2
                || groupCapture.capture().unsupportedBlockEntities() != 1
        ) {
            helper.fail("Configured station-container capture recorded the wrong block/entity counts");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Configured station-container blueprint was missing"
        ));
        if (blueprint.xSize() != 3 || blueprint.ySize() != 1 || blueprint.zSize() != 1) {
            helper.fail("Configured station-container capture did not keep sparse bounds");
        }
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Configured station-container capture copied unrelated blocks inside sparse bounds");
        }
        // The station entry must report exactly one configured container through its
        // container_count value.
        if (
            blueprint.blockEntities().size() != 1
                || !"1".equals(
                blueprint.blockEntities().getFirst().safeValue("container_count")
            )
        ) {
            helper.fail("Configured station-container capture did not retain station container metadata");
        }
        helper.succeed();
    }
}
