package com.weldatra.engineering.gametest;

import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

/**
 * Game tests for the projection blueprint subcommands under "etg projection_blueprint" and for the
 * armed re-record capture on the item. Each test captures one- or two-block volumes from the live
 * test structure, stores them in the server-wide blueprint library and drives the command
 * dispatcher as a mock survival player holding the blueprint item.
 */
public final class EtgProjectionGameTests {
    /**
     * Relative to the test structure; every capture converts it with absolutePos, so the same
     * offset is reused across tests without clashing between test instances.
     */
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    /**
     * Checks that duplicating a held reference copies the revision the item points at, not the
     * library's newest revision, and that the copy gets its own id starting at revision 1.
     */
    private static void projectionBlueprintCommandDuplicatesReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command duplicate blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintReference reference = library.store(blueprint, "Command Blueprint", "tester");
        // Changing the block before the second capture makes the replacement checksum differ from
        // the original, which the later checks rely on to tell held and latest revisions apart.
        helper.setBlock(SOURCE_POS, Blocks.GLASS);
        ProjectionBlueprintData replacementBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command duplicate replacement blueprint was not captured"));
        // After this replace the library entry is ahead of the item: the stack still holds the
        // revision-1 reference stored below, which is the historical revision the command has to
        // copy.
        ProjectionBlueprintReference currentReference = library.replace(reference.id(), replacementBlueprint, "editor")
                .orElseThrow(() -> helper.assertionException("Command duplicate library replacement failed"));
        ItemStack blueprintStack = new ItemStack((ItemLike) ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        // Assigned only inside the try; every catch path returns, so it is always set when the
        // checks below run.
        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint duplicate_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            // A syntax or execution error from the dispatcher is reported as a test failure with
            // its message rather than escaping the test.
            helper.fail("Projection Blueprint duplicate command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint duplicate command did not report success");
        }

        // The command rewrites the reference on the held stack in place, so the same ItemStack is
        // read back to see its result.
        ProjectionBlueprintReference duplicateReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint duplicate command removed the reference"));
        if (duplicateReference.id().equals(reference.id())) {
            helper.fail("Projection Blueprint duplicate command did not create a new library id");
        }
        if (!duplicateReference.checksum().equals(reference.checksum())) {
            helper.fail("Projection Blueprint duplicate command did not copy the held historical revision checksum");
        }
        // This check only means something because the replace above produced a different checksum;
        // if both captures yielded identical data it could not fail.
        if (duplicateReference.checksum().equals(currentReference.checksum())) {
            helper.fail("Projection Blueprint duplicate command copied the latest revision instead of the held revision");
        }
        if (duplicateReference.revision() != 1) {
            helper.fail("Projection Blueprint duplicate command did not create a fresh revision");
        }
        ProjectionBlueprintLibrary.Entry duplicateEntry = library.find(duplicateReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint duplicate command did not store a library entry"));
        // The original blueprint and the replacement each cover one block, so comparing block
        // counts only catches a gross mismatch; the checksum checks above are what separate the
        // revisions.
        if (duplicateEntry.data().blockCount() != blueprint.blockCount()) {
            helper.fail("Projection Blueprint duplicate command stored the wrong blueprint data");
        }
        helper.succeed();
    }

    /**
     * Checks that rebinding points the held item at another existing library entry, which must
     * yield a reference equal to the one the library returned when that entry was stored.
     */
    private static void projectionBlueprintCommandRebindsReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        // The second block sits one step along x so the two one-block captures hold different
        // block states.
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.GLASS);
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintData firstBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command rebind first blueprint was not captured"));
        ProjectionBlueprintData secondBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS.offset(1, 0, 0)), helper.absolutePos(SOURCE_POS.offset(1, 0, 0)))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command rebind second blueprint was not captured"));
        ProjectionBlueprintReference firstReference = library.store(firstBlueprint, "First Command Blueprint", "tester");
        ProjectionBlueprintReference secondReference = library.store(secondBlueprint, "Second Command Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack((ItemLike) ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, firstReference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rebind_held " + secondReference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint rebind command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint rebind command did not report success");
        }

        ProjectionBlueprintReference reboundReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint rebind command removed the reference"));
        // Compares whole references, so id, revision, checksum and name must all match the stored
        // second entry.
        if (!secondReference.equals(reboundReference)) {
            helper.fail("Projection Blueprint rebind command did not retarget the held reference");
        }
        helper.succeed();
    }

    /**
     * Checks that re-recording writes the held source blueprint into the target entry as its
     * revision 2, retargets the item at the target, and leaves the source entry in the library.
     */
    private static void projectionBlueprintCommandRerecordsReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.GLASS);
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintData targetBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command re-record target blueprint was not captured"));
        ProjectionBlueprintData sourceBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS.offset(1, 0, 0)), helper.absolutePos(SOURCE_POS.offset(1, 0, 0)))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command re-record source blueprint was not captured"));
        ItemStack blueprintStack = new ItemStack((ItemLike) ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Both entries are stored under the mock player's scoreboard name, so the command runs as
        // the player who created them.
        ProjectionBlueprintReference targetReference = library.store(targetBlueprint, "Target Command Blueprint", player.getScoreboardName());
        ProjectionBlueprintReference sourceReference = library.store(sourceBlueprint, "Source Command Blueprint", player.getScoreboardName());
        ProjectionBlueprintReference.store(blueprintStack, sourceReference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rerecord_held_into " + targetReference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint re-record command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint re-record command did not report success");
        }

        ProjectionBlueprintReference updatedReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint re-record command removed the reference"));
        // The updated reference keeps the target's id, but its checksum must equal the source's,
        // since the target now holds the source's data at revision 2.
        if (!updatedReference.id().equals(targetReference.id())
                || updatedReference.revision() != 2
                || !updatedReference.checksum().equals(sourceReference.checksum())) {
            helper.fail("Projection Blueprint re-record command did not retarget the held item to the revised target");
        }
        ProjectionBlueprintLibrary.Entry targetEntry = library.find(targetReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint re-record command removed the target entry"));
        if (targetEntry.revision() != 2
                || targetEntry.data().blockCount() != sourceBlueprint.blockCount()
                || !targetEntry.data().blocks().getFirst().state().is(Blocks.GLASS)) {
            helper.fail("Projection Blueprint re-record command did not revise the target with the held source data");
        }
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = targetEntry.history().getLast();
        if (!lastEvent.action().equals("revised")
                || lastEvent.revision() != 2
                || !lastEvent.detail().contains(sourceReference.id())
                || lastEvent.actor().isBlank()) {
            helper.fail("Projection Blueprint re-record command did not append source-aware audit history");
        }
        // Re-recording copies the source data; it must not remove the source entry.
        if (library.find(sourceReference.id()).isEmpty()) {
            helper.fail("Projection Blueprint re-record command unexpectedly deleted the source entry");
        }
        helper.succeed();
    }

    /**
     * Checks the two-step flow: the command only arms the held item, and the following item uses
     * pick the area whose capture becomes revision 2 of the held entry.
     */
    private static void projectionBlueprintItemRerecordsArmedAreaCapture(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        BlockPos replacementPos = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(replacementPos, Blocks.GLASS);
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBlueprintData originalBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Item re-record original blueprint was not captured"));
        ProjectionBlueprintReference originalReference = library.store(originalBlueprint, "Item Re-record Target", player.getScoreboardName());
        ItemStack blueprintStack = new ItemStack((ItemLike) ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, originalReference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rerecord_next_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint re-record arm command failed: " + exception.getMessage());
            return;
        }
        // Arming must return 1 and leave a pending re-record target on the stack; no data is
        // changed yet.
        if (result != 1 || ProjectionBlueprintItem.rerecordTarget(blueprintStack).isEmpty()) {
            helper.fail("Projection Blueprint item was not armed for re-record capture");
        }

        // The uses are made with sneak held down; the two uses on the same position give a
        // one-block volume.
        player.setShiftKeyDown(true);
        // The first use must be consumed as setting the first corner, and the second, on the same
        // position, as finishing the capture.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, replacementPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the re-record first corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, replacementPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not capture the armed re-record area");
        }

        ProjectionBlueprintReference updatedReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Armed re-record removed the held reference"));
        if (!updatedReference.id().equals(originalReference.id())
                || updatedReference.revision() != 2
                || updatedReference.checksum().equals(originalReference.checksum())) {
            helper.fail("Armed item re-record did not revise the original library entry");
        }
        // The pending target has to be cleared after one capture, so later uses of the item do not
        // revise the entry again.
        if (ProjectionBlueprintItem.rerecordTarget(blueprintStack).isPresent()) {
            helper.fail("Armed item re-record did not clear the pending re-record target");
        }

        ProjectionBlueprintLibrary.Entry revisedEntry = library.find(originalReference.id())
                .orElseThrow(() -> helper.assertionException("Armed re-record deleted the target entry"));
        if (revisedEntry.revision() != 2
                || revisedEntry.data().blockCount() != 1
                || !revisedEntry.data().blocks().getFirst().state().is(Blocks.GLASS)) {
            helper.fail("Armed item re-record stored the wrong replacement blueprint data");
        }
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = revisedEntry.history().getLast();
        if (!lastEvent.action().equals("revised")
                || lastEvent.revision() != 2
                || !lastEvent.detail().equals("area capture")) {
            helper.fail("Armed item re-record did not append area-capture audit history");
        }
        helper.succeed();
    }

    /**
     * Checks that renaming changes only the name: the held reference keeps id, revision and
     * checksum, and the library entry gets the new name and a "renamed" history event.
     */
    private static void projectionBlueprintCommandRenamesReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command rename blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ItemStack blueprintStack = new ItemStack((ItemLike) ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBlueprintReference reference = library.store(blueprint, "Original Command Blueprint", player.getScoreboardName());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rename_held Renamed Command Blueprint",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint rename command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint rename command did not report success");
        }

        ProjectionBlueprintReference renamedReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint rename command removed the reference"));
        if (!renamedReference.id().equals(reference.id())
                || renamedReference.revision() != reference.revision()
                || !renamedReference.checksum().equals(reference.checksum())
                || !renamedReference.name().equals("Renamed Command Blueprint")) {
            helper.fail("Projection Blueprint rename command did not preserve the held reference identity");
        }

        ProjectionBlueprintLibrary.Entry renamedEntry = library.find(reference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint rename command removed the library entry"));
        if (!renamedEntry.name().equals("Renamed Command Blueprint")) {
            helper.fail("Projection Blueprint rename command did not update the library entry name");
        }
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = renamedEntry.history().getLast();
        if (!lastEvent.action().equals("renamed")
                || lastEvent.revision() != reference.revision()
                || !lastEvent.detail().equals("Renamed Command Blueprint")
                || lastEvent.actor().isBlank()) {
            helper.fail("Projection Blueprint rename command did not append audit history");
        }
        helper.succeed();
    }

    /**
     * Checks that showing history returns the number of history events and leaves both the entry
     * and the held reference unchanged.
     */
    private static void projectionBlueprintCommandShowsHistory(GameTestHelper helper) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData firstBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command history first blueprint was not captured"));
        // Store, replace and rename below yield created, revised and renamed events, in that
        // order, which is the count of 3 the command must return.
        ProjectionBlueprintReference reference = library.store(firstBlueprint, "History Command Blueprint", "creator");
        helper.setBlock(SOURCE_POS, Blocks.GLASS);
        ProjectionBlueprintData secondBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command history second blueprint was not captured"));
        ProjectionBlueprintReference revisedReference = library.replace(reference.id(), secondBlueprint, "editor")
                .orElseThrow(() -> helper.assertionException("Command history library replacement failed"));
        if (!library.rename(reference.id(), "History Command Blueprint Renamed", "renamer")) {
            helper.fail("Projection Blueprint history setup could not rename the library entry");
        }

        ItemStack blueprintStack = new ItemStack((ItemLike) ModItems.PROJECTION_BLUEPRINT.get());
        // The item holds the revised reference; the rename after it does not change its id,
        // revision or checksum, so the later comparison leaves the name out.
        ProjectionBlueprintReference.store(blueprintStack, revisedReference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint history_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint history command failed: " + exception.getMessage());
            return;
        }
        if (result != 3) {
            helper.fail("Projection Blueprint history command did not report the recorded event count");
        }

        ProjectionBlueprintLibrary.Entry entry = library.find(reference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint history command removed the entry"));
        if (entry.history().size() != 3
                || !entry.history().get(0).action().equals("created")
                || !entry.history().get(1).action().equals("revised")
                || !entry.history().get(2).action().equals("renamed")) {
            helper.fail("Projection Blueprint history command did not expose the expected audit trail");
        }
        ProjectionBlueprintReference heldReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint history command removed the reference"));
        // The held reference is compared field by field without the name, because the item still
        // carries the name from before the library rename.
        if (!heldReference.id().equals(revisedReference.id())
                || heldReference.revision() != revisedReference.revision()
                || !heldReference.checksum().equals(revisedReference.checksum())) {
            helper.fail("Projection Blueprint history command mutated the held reference");
        }
        helper.succeed();
    }

}
