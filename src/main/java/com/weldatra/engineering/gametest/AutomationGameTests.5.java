package com.weldatra.engineering.gametest;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventorySnapshot;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintIntentResolver;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.machine.ComprehensiveStationProductionTransaction;
import com.weldatra.engineering.machine.ComprehensiveStationQueueCodec;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

public final class AutomationGameTests {

    private static void processingBlueprintRejectsMalformedAndFutureSchemaSafely(GameTestHelper helper) {
        CompoundTag malformedTag = new CompoundTag();
        malformedTag.putInt("IntentSchema", 3);
        malformedTag.putString("ComprehensiveStationRecipe", "minecraft:missing_pattern");
        ItemStack malformed = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        malformed.set(DataComponents.CUSTOM_DATA, CustomData.of(malformedTag));
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), malformed).status()
                != ProcessingBlueprintIntentResolver.Status.MALFORMED) {
            helper.fail("Malformed current processing schema did not fail closed");
            return;
        }

        ItemStack future = legacyProcessingBlueprint(
                "minecraft:future_display_recipe", new ItemStack(Items.DIAMOND), List.of(new ItemStack(Items.STONE)));
        CustomData.update(DataComponents.CUSTOM_DATA, future, tag -> tag.putInt("IntentSchema", 99));
        ItemStack displayBefore = ProcessingBlueprintItem.output(future);
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), future).status()
                != ProcessingBlueprintIntentResolver.Status.UNSUPPORTED_SCHEMA
                || ProcessingBlueprintItem.schema(future) != 99
                || !ItemStack.matches(displayBefore, ProcessingBlueprintItem.output(future))) {
            helper.fail("Future processing schema was mutated or lost its readable display summary");
            return;
        }

        BlockPos stationPos = new BlockPos(1, 1, 1);
        helper.setBlock(stationPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                stationPos, ComprehensiveStationBlockEntity.class);
        int librarySlot = 27;
        station.setItem(librarySlot, future.copy());
        station.toggleBlueprintLock();
        ComprehensiveStationBlockEntity.BlueprintQueueResult futureResult =
                station.addQueueFromBlueprintSlotWithResult(librarySlot, 1, 1);
        if (futureResult != ComprehensiveStationBlockEntity.BlueprintQueueResult.UNSUPPORTED_SCHEMA
                || !futureResult.messageKey().endsWith(".unsupported_schema")) {
            helper.fail("Station did not diagnose an unsupported future processing blueprint: " + futureResult);
            return;
        }
        helper.succeed();
    }

    private static void processingBlueprintSlotsSeparateEditingFromSavedRecipes(GameTestHelper helper) {
        BlockPos stationPos = new BlockPos(1, 1, 1);
        helper.setBlock(stationPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                stationPos, ComprehensiveStationBlockEntity.class);
        ItemStack blank = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ItemStack recorded = blank.copy();
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_PLANKS));
        ProcessingBlueprintItem.writeRecipe(recorded, ComprehensiveStationRecipe.snapshot(
                "minecraft:stick", pattern, new ItemStack(Items.STICK, 4)));
        ItemStack projection = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());

        int librarySlot = 27;
        int patternSlot = 0;
        Container destination = new SimpleContainer(1);
        if (station.canPlaceItem(25, blank)
                || station.canPlaceItem(25, recorded)
                || station.canPlaceItem(25, projection)
                || station.canPlaceItem(patternSlot, new ItemStack(Items.OAK_PLANKS))
                || station.canTakeItem(destination, 25, blank)
                || station.canTakeItem(destination, patternSlot, new ItemStack(Items.OAK_PLANKS))
                || station.canPlaceItem(librarySlot, blank)
                || !station.canPlaceItem(librarySlot, recorded)
                || station.canPlaceItem(librarySlot, projection)) {
            helper.fail("Processing blueprint editing and saved-library slot rules overlapped");
            return;
        }
        helper.succeed();
    }

    private static void processingQueuePersistencePreservesComponentsAndRejectsUnknownSchema(GameTestHelper helper) {
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        ItemStack namedInput = new ItemStack(Items.OAK_PLANKS);
        namedInput.set(DataComponents.CUSTOM_NAME, Component.literal("queue-input"));
        pattern.set(6, namedInput);
        ItemStack namedOutput = new ItemStack(Items.CHEST, 2);
        namedOutput.set(DataComponents.CUSTOM_NAME, Component.literal("queue-output"));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                "minecraft:test_queue_recipe", pattern, namedOutput, List.of(new ItemStack(Items.GLASS_BOTTLE)));
        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        ComprehensiveStationQueueCodec.write(output, "Queue", List.of(
                new ComprehensiveStationQueueCodec.Entry(2, 17, recipe)));
        List<ComprehensiveStationQueueCodec.Entry> loaded = ComprehensiveStationQueueCodec.read(
                TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, output.buildResult()),
                "Queue",
                8);
        if (loaded.size() != 1
                || loaded.getFirst().index() != 2
                || loaded.getFirst().count() != 17
                || !ItemStack.matches(namedInput, loaded.getFirst().recipe().pattern().get(6))
                || !ItemStack.matches(namedOutput, loaded.getFirst().recipe().output())
                || !recipe.semanticFingerprint().equals(loaded.getFirst().recipe().semanticFingerprint())) {
            helper.fail("Processing queue persistence lost the component-aware recipe intent");
            return;
        }

        TagValueOutput malformedOutput = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        ValueOutput.ValueOutputList queue = malformedOutput.childrenList("Queue");
        ValueOutput malformed = queue.addChild();
        malformed.putInt("Index", 0);
        malformed.putInt("Count", 1);
        malformed.putInt("QueueSchema", 3);
        malformed.putString("ComprehensiveStationRecipe", "minecraft:missing_pattern");
        ValueOutput future = queue.addChild();
        future.putInt("Index", 1);
        future.putInt("Count", 1);
        future.putInt("QueueSchema", 4);
        future.putString("ComprehensiveStationRecipe", "minecraft:future_queue_recipe");
        if (!ComprehensiveStationQueueCodec.read(
                TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, malformedOutput.buildResult()),
                "Queue",
                8).isEmpty()) {
            helper.fail("Malformed or future processing queue records were accepted");
            return;
        }
        helper.succeed();
    }

    private static void processingStationTransactionIsAtomic(GameTestHelper helper) {
        CraftingInput input = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(input));

        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.OAK_LOG));
        TrackingContainer blockedDestination = new TrackingContainer(1, 1);
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved blockedEndpoint = new AutomationInventoryEndpoint.Resolved(
                blockedDestination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan blocked = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, blockedDestination, List.of(sourceEndpoint), List.of(blockedEndpoint));
        if (blocked.status() != ComprehensiveStationProductionTransaction.Status.OUTPUT_BLOCKED
                || source.getItem(0).getCount() != 1
                || !blockedDestination.getItem(0).isEmpty()) {
            helper.fail("Blocked station production plan consumed inputs or wrote output");
            return;
        }

        TrackingContainer destination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan ready = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, destination, List.of(sourceEndpoint), List.of(destinationEndpoint));
        AutomationInventoryTransaction.CommitResult committed = ComprehensiveStationProductionTransaction.commit(
                ready, List.of(sourceEndpoint), List.of(destinationEndpoint));
        if (ready.status() != ComprehensiveStationProductionTransaction.Status.READY
                || committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !source.getItem(0).isEmpty()
                || !destination.getItem(0).is(Items.OAK_PLANKS.asItem())
                || destination.getItem(0).getCount() != 4) {
            helper.fail("Ready station production did not atomically consume and output the recipe");
            return;
        }
        helper.succeed();
    }

    private static void processingStationRemainderBlockageIsAtomic(GameTestHelper helper) {
        CraftingInput input = CraftingInput.of(2, 2, List.of(
                new ItemStack(Items.HONEY_BOTTLE), new ItemStack(Items.HONEY_BOTTLE),
                new ItemStack(Items.HONEY_BOTTLE), new ItemStack(Items.HONEY_BOTTLE)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Honey block recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.HONEY_BOTTLE));
        pattern.set(1, new ItemStack(Items.HONEY_BOTTLE));
        pattern.set(5, new ItemStack(Items.HONEY_BOTTLE));
        pattern.set(6, new ItemStack(Items.HONEY_BOTTLE));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(input));

        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Items.HONEY_BOTTLE, 4));
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        TrackingContainer blockedDestination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved blockedEndpoint = new AutomationInventoryEndpoint.Resolved(
                blockedDestination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan blocked = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, blockedDestination, List.of(sourceEndpoint), List.of(blockedEndpoint));
        if (blocked.status() != ComprehensiveStationProductionTransaction.Status.OUTPUT_BLOCKED
                || source.getItem(0).getCount() != 4
                || !blockedDestination.getItem(0).isEmpty()) {
            helper.fail("Blocked station remainder ownership mutated a source or destination");
            return;
        }

        TrackingContainer destination = new TrackingContainer(3);
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan ready = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, destination, List.of(sourceEndpoint), List.of(destinationEndpoint));
        AutomationInventoryTransaction.CommitResult committed = ComprehensiveStationProductionTransaction.commit(
                ready, List.of(sourceEndpoint), List.of(destinationEndpoint));
        int glassBottles = 0;
        int honeyBlocks = 0;
        for (int slot = 0; slot < destination.getContainerSize(); slot++) {
            ItemStack stack = destination.getItem(slot);
            if (stack.is(Items.GLASS_BOTTLE)) {
                glassBottles += stack.getCount();
            } else if (stack.is(Items.HONEY_BLOCK)) {
                honeyBlocks += stack.getCount();
            }
        }
        if (ready.status() != ComprehensiveStationProductionTransaction.Status.READY
                || committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !source.getItem(0).isEmpty()
                || glassBottles != 4
                || honeyBlocks != 1) {
            helper.fail("Station production lost honey-bottle remainders during the atomic commit");
            return;
        }
        helper.succeed();
    }

    private static void processingStationStaleInputIsAtomic(GameTestHelper helper) {
        CraftingInput input = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(input));
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.OAK_LOG));
        TrackingContainer destination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, destination, List.of(sourceEndpoint), List.of(destinationEndpoint));
        source.setItem(0, new ItemStack(Blocks.BIRCH_LOG));
        AutomationInventoryTransaction.CommitResult committed = ComprehensiveStationProductionTransaction.commit(
                plan, List.of(sourceEndpoint), List.of(destinationEndpoint));
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.READY
                || committed.status() != AutomationInventoryTransaction.CommitStatus.STALE
                || !source.getItem(0).is(Blocks.BIRCH_LOG.asItem())
                || !destination.getItem(0).isEmpty()) {
            helper.fail("Stale station input was substituted or produced output");
            return;
        }
        helper.succeed();
    }

    private static void processingRecursiveShortageIsAtomic(GameTestHelper helper) {
        CraftingInput plankInput = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> plankHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, plankInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> plankPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        plankPattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ComprehensiveStationRecipe planks = ComprehensiveStationRecipe.snapshot(
                plankHolder.id().identifier().toString(), plankPattern, plankHolder.value().assemble(plankInput));

        CraftingInput stickInput = CraftingInput.of(1, 2,
                List.of(new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.OAK_PLANKS)));
        RecipeHolder<CraftingRecipe> stickHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, stickInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Stick recipe was unavailable"));
        NonNullList<ItemStack> stickPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        stickPattern.set(0, new ItemStack(Items.OAK_PLANKS));
        stickPattern.set(5, new ItemStack(Items.OAK_PLANKS));
        ComprehensiveStationRecipe sticks = ComprehensiveStationRecipe.snapshot(
                stickHolder.id().identifier().toString(), stickPattern, stickHolder.value().assemble(stickInput));

        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Items.OAK_PLANKS));
        TrackingContainer destination = new TrackingContainer(2);
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction.planRecursive(
                helper.getLevel(), sticks, List.of(planks, sticks), destination,
                List.of(sourceEndpoint), List.of(destinationEndpoint),
                AutomationInventorySnapshot.capture(List.of(sourceEndpoint), List.of(destinationEndpoint)),
                16, 16);
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.MISSING_INPUT
                || source.getItem(0).getCount() != 1
                || !destination.isEmpty()) {
            helper.fail("Recursive shortage consumed partial intermediates or emitted output");
            return;
        }
        helper.succeed();
    }

}
