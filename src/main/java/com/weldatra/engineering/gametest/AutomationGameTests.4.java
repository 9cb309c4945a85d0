package com.weldatra.engineering.gametest;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintInputAssignment;
import com.weldatra.engineering.item.ProcessingBlueprintIntentResolver;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;

public final class AutomationGameTests {

    private static void processingBlueprintResolvesCurrentRecipeIdentity(GameTestHelper helper) {
        ItemStack log = new ItemStack(Blocks.OAK_LOG);
        CraftingInput input = CraftingInput.of(1, 1, List.of(log.copy()));
        RecipeHolder<CraftingRecipe> recipe = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                input,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Oak log crafting recipe was unavailable"));
        ItemStack output = recipe.value().assemble(input);
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, log);
        ComprehensiveStationRecipe intent = ComprehensiveStationRecipe.snapshot(
                recipe.id().identifier().toString(),
                pattern,
                output
        );
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, intent);
        ProcessingBlueprintIntentResolver.Resolution resolved = ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), blueprint);
        if (resolved.status() != ProcessingBlueprintIntentResolver.Status.VALID
                || !ItemStack.matches(output, resolved.authoritativeOutput())) {
            helper.fail("Unchanged processing blueprint did not resolve its current recipe");
            return;
        }

        ItemStack missing = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(missing, ComprehensiveStationRecipe.snapshot(
                "minecraft:missing_etg_recipe",
                pattern,
                output
        ));
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), missing).status()
                != ProcessingBlueprintIntentResolver.Status.MISSING) {
            helper.fail("Missing processing blueprint recipe did not return MISSING");
            return;
        }

        NonNullList<ItemStack> changedPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        changedPattern.set(0, new ItemStack(Blocks.STONE));
        ItemStack changed = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(changed, ComprehensiveStationRecipe.snapshot(
                intent.id(),
                changedPattern,
                output
        ));
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), changed).status()
                != ProcessingBlueprintIntentResolver.Status.CHANGED) {
            helper.fail("Incompatible processing blueprint pattern did not return CHANGED");
            return;
        }
        ItemStack changedRemainder = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(changedRemainder, ComprehensiveStationRecipe.snapshot(
                intent.id(),
                intent.pattern(),
                intent.output(),
                List.of(new ItemStack(Items.GLASS_BOTTLE))
        ));
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), changedRemainder).status()
                != ProcessingBlueprintIntentResolver.Status.CHANGED) {
            helper.fail("Changed crafting remainder semantics did not return CHANGED");
            return;
        }
        helper.succeed();
    }

    private static void processingInputAssignmentRequiresExactComponents(GameTestHelper helper) {
        ItemStack requiredComponentsStack = new ItemStack(Blocks.OAK_LOG);
        requiredComponentsStack.set(DataComponents.CUSTOM_NAME, Component.literal("required-component"));
        CraftingInput input = CraftingInput.of(1, 1, List.of(requiredComponentsStack.copy()));
        RecipeHolder<CraftingRecipe> recipe = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                input,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Component input recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, requiredComponentsStack);
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                recipe.id().identifier().toString(),
                pattern,
                recipe.value().assemble(input)
        ));
        ProcessingBlueprintIntentResolver.Resolution resolution = ProcessingBlueprintIntentResolver.resolve(
                helper.getLevel(),
                blueprint
        );
        TrackingContainer source = new TrackingContainer(2);
        source.setItem(0, new ItemStack(Blocks.OAK_LOG));
        source.setItem(1, requiredComponentsStack.copyWithCount(2));
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source,
                null,
                AutomationInventoryEndpoint.Mode.INPUT
        );

        ProcessingBlueprintInputAssignment.Assignment assigned = ProcessingBlueprintInputAssignment.assign(
                helper.getLevel(),
                resolution,
                List.of(sourceEndpoint),
                new SimpleContainer(1)
        );
        if (assigned.status() != ProcessingBlueprintInputAssignment.Status.COMPLETE
                || assigned.reservations().size() != 1
                || assigned.reservations().getFirst().slot() != 1
                || assigned.reservations().getFirst().count() != 1) {
            helper.fail("Processing input assignment selected a component-incompatible source stack");
            return;
        }
        source.setItem(1, ItemStack.EMPTY);
        ProcessingBlueprintInputAssignment.Assignment missing = ProcessingBlueprintInputAssignment.assign(
                helper.getLevel(),
                resolution,
                List.of(sourceEndpoint),
                new SimpleContainer(1)
        );
        if (missing.status() != ProcessingBlueprintInputAssignment.Status.MISSING_INPUT
                || !ItemStack.isSameItemSameComponents(requiredComponentsStack, missing.missingStack())
                || missing.missingStack().getCount() != 1) {
            helper.fail("Processing input assignment substituted a same-item incompatible component stack");
            return;
        }
        helper.succeed();
    }

    private static void processingAssignmentUsesAuthoritativeCraftingRemainders(GameTestHelper helper) {
        ItemStack bottle = new ItemStack(Items.HONEY_BOTTLE);
        CraftingInput input = CraftingInput.of(2, 2, List.of(
                bottle.copy(),
                bottle.copy(),
                bottle.copy(),
                bottle.copy()
        ));
        RecipeHolder<CraftingRecipe> recipe = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                input,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Honey block crafting recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, bottle.copy());
        pattern.set(1, bottle.copy());
        pattern.set(5, bottle.copy());
        pattern.set(6, bottle.copy());
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                recipe.id().identifier().toString(),
                pattern,
                recipe.value().assemble(input)
        ));
        ProcessingBlueprintIntentResolver.Resolution resolution = ProcessingBlueprintIntentResolver.resolve(
                helper.getLevel(),
                blueprint
        );
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Items.HONEY_BOTTLE, 4));
        ProcessingBlueprintInputAssignment.Assignment assigned = ProcessingBlueprintInputAssignment.assign(
                helper.getLevel(),
                resolution,
                List.of(new AutomationInventoryEndpoint.Resolved(source, null, AutomationInventoryEndpoint.Mode.INPUT)),
                new SimpleContainer(1)
        );
        long glassBottleRemainders = assigned.remainders().stream()
                .filter(stack -> stack.is(Items.GLASS_BOTTLE) && stack.getCount() == 1)
                .count();
        if (assigned.status() != ProcessingBlueprintInputAssignment.Status.COMPLETE
                || assigned.reservations().size() != 1
                || assigned.reservations().getFirst().count() != 4
                || glassBottleRemainders != 4L) {
            helper.fail("Processing assignment lost authoritative honey-bottle crafting remainders");
            return;
        }
        helper.succeed();
    }

    private static void processingDynamicRecipePolicyIsExplicit(GameTestHelper helper) {
        CraftingInput fireworkInput = CraftingInput.of(2, 1, List.of(
                new ItemStack(Items.PAPER),
                new ItemStack(Items.GUNPOWDER)
        ));
        RecipeHolder<CraftingRecipe> firework = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                fireworkInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Firework rocket recipe was unavailable"));
        NonNullList<ItemStack> fireworkPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        fireworkPattern.set(0, new ItemStack(Items.PAPER));
        fireworkPattern.set(1, new ItemStack(Items.GUNPOWDER));
        ItemStack fireworkBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(fireworkBlueprint, ComprehensiveStationRecipe.snapshot(
                firework.id().identifier().toString(),
                fireworkPattern,
                firework.value().assemble(fireworkInput)
        ));
        ProcessingBlueprintIntentResolver.Resolution fireworkResolution = ProcessingBlueprintIntentResolver.resolve(
                helper.getLevel(),
                fireworkBlueprint
        );
        TrackingContainer fireworkSources = new TrackingContainer(2);
        fireworkSources.setItem(0, new ItemStack(Items.PAPER));
        fireworkSources.setItem(1, new ItemStack(Items.GUNPOWDER));
        ProcessingBlueprintInputAssignment.Assignment fireworkAssignment = ProcessingBlueprintInputAssignment.assign(
                helper.getLevel(),
                fireworkResolution,
                List.of(new AutomationInventoryEndpoint.Resolved(
                        fireworkSources,
                        null,
                        AutomationInventoryEndpoint.Mode.INPUT
                )),
                new SimpleContainer(1)
        );
        if (fireworkResolution.status() != ProcessingBlueprintIntentResolver.Status.VALID
                || fireworkAssignment.status() != ProcessingBlueprintInputAssignment.Status.COMPLETE
                || !fireworkAssignment.output().has(DataComponents.FIREWORKS)) {
            helper.fail("Supported firework dynamic recipe did not resolve component-aware output");
            return;
        }

        ItemStack leftTool = new ItemStack(Items.STONE_PICKAXE);
        leftTool.setDamageValue(80);
        ItemStack rightTool = new ItemStack(Items.STONE_PICKAXE);
        rightTool.setDamageValue(90);
        CraftingInput repairInput = CraftingInput.of(2, 1, List.of(leftTool.copy(), rightTool.copy()));
        RecipeHolder<CraftingRecipe> repair = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                repairInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Repair recipe was unavailable"));
        NonNullList<ItemStack> repairPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        repairPattern.set(0, leftTool);
        repairPattern.set(1, rightTool);
        ItemStack repairBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(repairBlueprint, ComprehensiveStationRecipe.snapshot(
                repair.id().identifier().toString(),
                repairPattern,
                repair.value().assemble(repairInput)
        ));
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), repairBlueprint).status()
                != ProcessingBlueprintIntentResolver.Status.UNSUPPORTED_RECIPE_FAMILY) {
            helper.fail("Unproven repair recipe family did not fail with an explicit compatibility reason");
            return;
        }
        helper.succeed();
    }

    private static void processingLegacyMigrationUpgradesOnlyUnambiguousRecords(GameTestHelper helper) {
        CraftingInput sugarInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        RecipeHolder<CraftingRecipe> sugar = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                sugarInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Sugar recipe was unavailable"));
        ItemStack legacySugar = legacyProcessingBlueprint(
                sugar.id().identifier().toString(),
                sugar.value().assemble(sugarInput),
                List.of(new ItemStack(Items.SUGAR_CANE))
        );
        ProcessingBlueprintIntentResolver.MigrationResult migrated = ProcessingBlueprintIntentResolver.migrateLegacy(
                helper.getLevel(),
                legacySugar
        );
        if (migrated.status() != ProcessingBlueprintIntentResolver.MigrationStatus.UPGRADED
                || ProcessingBlueprintItem.schema(legacySugar) != 1
                || ProcessingBlueprintItem.schema(migrated.blueprint()) != 3
                || ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), migrated.blueprint()).status()
                != ProcessingBlueprintIntentResolver.Status.VALID) {
            helper.fail("Unambiguous legacy sugar blueprint did not upgrade without mutating the original");
            return;
        }

        List<ItemStack> chestInputs = List.of(
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                ItemStack.EMPTY, new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS)
        );
        CraftingInput chestInput = CraftingInput.of(3, 3, chestInputs);
        RecipeHolder<CraftingRecipe> chest = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                chestInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Chest recipe was unavailable"));
        ItemStack legacyChest = legacyProcessingBlueprint(
                chest.id().identifier().toString(),
                chest.value().assemble(chestInput),
                chestInputs
        );
        ProcessingBlueprintIntentResolver.MigrationResult ambiguous = ProcessingBlueprintIntentResolver.migrateLegacy(
                helper.getLevel(),
                legacyChest
        );
        if (ambiguous.status() != ProcessingBlueprintIntentResolver.MigrationStatus.LEGACY_UNVERIFIED
                || ProcessingBlueprintItem.schema(ambiguous.blueprint()) != 1) {
            helper.fail("Legacy shaped blueprint migration invented a missing layout");
            return;
        }
        helper.succeed();
    }

    private static void processingStationUseUpgradesOnlySafeLegacyBlueprint(GameTestHelper helper) {
        CraftingInput sugarInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        RecipeHolder<CraftingRecipe> sugar = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                sugarInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Sugar recipe was unavailable"));
        ItemStack safeLegacy = legacyProcessingBlueprint(
                sugar.id().identifier().toString(),
                sugar.value().assemble(sugarInput),
                List.of(new ItemStack(Items.SUGAR_CANE))
        );
        safeLegacy.set(DataComponents.CUSTOM_NAME, Component.literal("legacy-sugar"));

        List<ItemStack> chestInputs = List.of(
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                ItemStack.EMPTY, new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS)
        );
        CraftingInput chestInput = CraftingInput.of(3, 3, chestInputs);
        RecipeHolder<CraftingRecipe> chest = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                chestInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Chest recipe was unavailable"));
        ItemStack ambiguousLegacy = legacyProcessingBlueprint(
                chest.id().identifier().toString(),
                chest.value().assemble(chestInput),
                chestInputs
        );
        BlockPos corePos = new BlockPos(8, 2, 8);
        placeCompleteComprehensiveStation(helper, corePos, Direction.NORTH);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                corePos,
                ComprehensiveStationBlockEntity.class
        );
        int filterSlot = 27;
        int ambiguousFilterSlot = filterSlot + 1;
        station.setItem(filterSlot, safeLegacy.copy());
        station.setItem(ambiguousFilterSlot, ambiguousLegacy.copy());
        station.toggleBlueprintLock();

        ComprehensiveStationBlockEntity.BlueprintQueueResult addedAndUpgraded =
                station.addQueueFromBlueprintSlotWithResult(filterSlot, 2, 1);
        ComprehensiveStationBlockEntity.BlueprintQueueResult preservedAmbiguous =
                station.addQueueFromBlueprintSlotWithResult(ambiguousFilterSlot, 1, 1);
        if (addedAndUpgraded != ComprehensiveStationBlockEntity.BlueprintQueueResult.UPGRADED_AND_ADDED
                || !addedAndUpgraded.messageKey().endsWith(".upgraded")
                || ProcessingBlueprintItem.schema(station.getItem(filterSlot))
                != 3
                || !net.minecraft.network.chat.Component.literal("legacy-sugar").equals(station.getItem(filterSlot).getHoverName())
                || station.queueCount(0) != 2
                || preservedAmbiguous != ComprehensiveStationBlockEntity.BlueprintQueueResult.LEGACY_UNVERIFIED
                || !preservedAmbiguous.messageKey().endsWith(".legacy_unverified")
                || !net.minecraft.world.item.ItemStack.matches(ambiguousLegacy, station.getItem(ambiguousFilterSlot))
                || station.queueCount(1) != 0) {
            helper.fail("Station use did not diagnose and upgrade only the safe legacy blueprint: "
                    + "safeResult=" + addedAndUpgraded
                    + ", safeSchema=" + ProcessingBlueprintItem.schema(station.getItem(filterSlot))
                    + ", safeQueue=" + station.queueCount(0)
                    + ", ambiguousResult=" + preservedAmbiguous
                    + ", ambiguousSchema=" + ProcessingBlueprintItem.schema(station.getItem(ambiguousFilterSlot))
                    + ", ambiguousQueue=" + station.queueCount(1));
            return;
        }
        helper.succeed();
    }
}
