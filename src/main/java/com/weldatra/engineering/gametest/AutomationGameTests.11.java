package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.ComprehensiveStationBlock;
import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.etg.CollectorCoreLinkRules;
import com.weldatra.engineering.item.PointerItem;
import com.weldatra.engineering.logistics.LogisticsLinkIdentity;
import com.weldatra.engineering.logistics.LogisticsNetworkAccess;
import com.weldatra.engineering.machine.ComprehensiveStationQueueCodec;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class AutomationGameTests {

	/**
	 * A configured container mode survives a 19-refresh absence of its endpoint,
	 * is kept when the endpoint returns, and is pruned after a further 20-refresh
	 * absence.
	 */
	private static void comprehensiveStationPrunesModeOnlyAfterLoadedMissingGrace(GameTestHelper helper) {
		BlockPos coreRelative = new BlockPos(8, 2, 8);
		Direction front = Direction.NORTH;
		BlockPos endpointRelative = stationFrontOutside(coreRelative, front);
		placeCompleteComprehensiveStation(helper, coreRelative, front);
		helper.setBlock(endpointRelative, Blocks.CHEST);
		ComprehensiveStationBlockEntity core = (ComprehensiveStationBlockEntity) helper.getBlockEntity(
				coreRelative, ComprehensiveStationBlockEntity.class);
		core.setContainerModeForPosition(helper.absolutePos(endpointRelative), 1);
		// Establish an occupied topology before the endpoint disappears.
		tickComprehensiveStation(helper, core, coreRelative);
		helper.setBlock(endpointRelative, Blocks.AIR);
		for (int refresh = 0; refresh < 19; refresh++) {
			core.invalidateTopology();
			tickComprehensiveStationOnce(helper, core, coreRelative);
		}
		if (core.configuredContainerModesForProjection().size() != 1) {
			helper.fail("Station pruned a temporarily absent endpoint before its grace expired");
			return;
		}

		// Returning before the grace expires keeps the mode; a later absence
		// must then last a full 20 refreshes before the mode is pruned.
		helper.setBlock(endpointRelative, Blocks.CHEST);
		core.invalidateTopology();
		tickComprehensiveStationOnce(helper, core, coreRelative);
		if (core.endpointCount() != 1 || core.containerMode(0) != 1) {
			helper.fail("A returning endpoint did not retain and reset its configured mode grace");
			return;
		}

		helper.setBlock(endpointRelative, Blocks.AIR);
		for (int refresh = 0; refresh < 20; refresh++) {
			core.invalidateTopology();
			tickComprehensiveStationOnce(helper, core, coreRelative);
		}
		if (!core.configuredContainerModesForProjection().isEmpty()) {
			helper.fail("Station retained an endpoint after the complete loaded-missing grace");
			return;
		}
		helper.succeed();
	}

	/**
	 * Transfer requires both ends to prove identity and reciprocal binding with
	 * versioned NBT. A loaded stale binding is cleared; an unloaded counterpart
	 * waits and is never force-loaded or replaced by a coincident coordinate.
	 */
	private static void logisticsLinkRequiresIdentityReciprocityAndLoadedCounterpart(GameTestHelper helper) {
		BlockPos sourceRelative = new BlockPos(4, 2, 4);
		BlockPos sinkRelative = new BlockPos(10, 2, 4);
		BlockPos sourceContainerRelative = sourceRelative.relative(Direction.NORTH);
		BlockPos sinkContainerRelative = sinkRelative.relative(Direction.NORTH);
		helper.setBlock(sourceRelative, (Block) ModBlocks.STATION_LOGISTICS_INTERFACE.get());
		helper.setBlock(sinkRelative, (Block) ModBlocks.STATION_LOGISTICS_INTERFACE.get());
		helper.setBlock(sourceContainerRelative, Blocks.CHEST);
		helper.setBlock(sinkContainerRelative, Blocks.CHEST);
		LogisticsInterfaceBlockEntity sourceInterface = (LogisticsInterfaceBlockEntity) helper.getBlockEntity(
				sourceRelative, LogisticsInterfaceBlockEntity.class);
		LogisticsInterfaceBlockEntity sinkInterface = (LogisticsInterfaceBlockEntity) helper.getBlockEntity(
				sinkRelative, LogisticsInterfaceBlockEntity.class);
		Container sourceContainer = helper.getLevel().getBlockEntity(
				helper.absolutePos(sourceContainerRelative)) instanceof Container container ? container : null;
		Container sinkContainer = helper.getLevel().getBlockEntity(
				helper.absolutePos(sinkContainerRelative)) instanceof Container container ? container : null;
		if (sourceInterface == null || sinkInterface == null
				|| sourceContainer == null || sinkContainer == null) {
			helper.fail("Logistics identity fixture did not create both interfaces and adjacent containers");
			return;
		}
		sourceContainer.setItem(0, new ItemStack(Items.STONE));
		if (!LogisticsInterfaceBlockEntity.bindReciprocal(
				sourceInterface, 1, sinkInterface, 2)) {
			helper.fail("Logistics identity fixture did not accept a valid reciprocal pair");
			return;
		}

		// A saved link must round-trip, while a future link schema, a malformed
		// role and a coordinate-only legacy link must all load without a link.
		var registries = helper.getLevel().registryAccess();
		CompoundTag persistedSource = sourceInterface.saveCustomOnly(registries);
		LogisticsInterfaceBlockEntity reloadedSource = new LogisticsInterfaceBlockEntity(
				sourceInterface.getBlockPos(),
				((LogisticsInterfaceBlock) ModBlocks.STATION_LOGISTICS_INTERFACE.get()).defaultBlockState());
		reloadedSource.loadCustomOnly(TagValueInput.create(
				ProblemReporter.DISCARDING, registries, persistedSource));
		CompoundTag futureSource = persistedSource.copy();
		futureSource.putInt("LinkSchema", 2);
		LogisticsInterfaceBlockEntity rejectedFuture = new LogisticsInterfaceBlockEntity(
				sourceInterface.getBlockPos(),
				((LogisticsInterfaceBlock) ModBlocks.STATION_LOGISTICS_INTERFACE.get()).defaultBlockState());
		rejectedFuture.loadCustomOnly(TagValueInput.create(
				ProblemReporter.DISCARDING, registries, futureSource));
		CompoundTag malformedRoleSource = persistedSource.copy();
		malformedRoleSource.putInt("Role", 0);
		LogisticsInterfaceBlockEntity rejectedMalformedRole = new LogisticsInterfaceBlockEntity(
				sourceInterface.getBlockPos(),
				((LogisticsInterfaceBlock) ModBlocks.STATION_LOGISTICS_INTERFACE.get()).defaultBlockState());
		rejectedMalformedRole.loadCustomOnly(TagValueInput.create(
				ProblemReporter.DISCARDING, registries, malformedRoleSource));
		CompoundTag coordinateOnlyLegacy = persistedSource.copy();
		coordinateOnlyLegacy.remove("LinkSchema");
		coordinateOnlyLegacy.remove("EndpointId");
		coordinateOnlyLegacy.remove("LinkedEndpointId");
		LogisticsInterfaceBlockEntity rejectedCoordinateOnlyLegacy = new LogisticsInterfaceBlockEntity(
				sourceInterface.getBlockPos(),
				((LogisticsInterfaceBlock) ModBlocks.STATION_LOGISTICS_INTERFACE.get()).defaultBlockState());
		rejectedCoordinateOnlyLegacy.loadCustomOnly(TagValueInput.create(
				ProblemReporter.DISCARDING, registries, coordinateOnlyLegacy));
		if (!reloadedSource.endpointId().equals(sourceInterface.endpointId()) || !Objects.equals(
				reloadedSource.linkedEndpointId(), sinkInterface.endpointId())
				|| reloadedSource.role() != 1 || rejectedFuture.hasLinkedPos()
				|| rejectedFuture.role() != 0 || rejectedMalformedRole.hasLinkedPos()
				|| rejectedMalformedRole.role() != 0 || rejectedCoordinateOnlyLegacy.hasLinkedPos()
				|| rejectedCoordinateOnlyLegacy.role() != 0) {
			helper.fail("Logistics link identity schema did not round-trip or reject a future binding");
			return;
		}

		if (sourceInterface.linkValidation(helper.getLevel()) != LogisticsLinkIdentity.Status.VALID
				|| LogisticsNetworkAccess.transferBetweenInterfaces(helper.getLevel(),
						helper.absolutePos(sourceRelative), helper.absolutePos(sinkRelative), 1) != 1
				|| !sourceContainer.getItem(0).isEmpty() || !sinkContainer.getItem(0).is(Items.STONE)) {
			helper.fail("Valid identity-safe source/sink link did not transfer one item");
			return;
		}

		// Same source and same coordinate still cannot revive the old logical
		// link after the sink is replaced; the stale link is cleared from the source.
		UUID originalSink = sinkInterface.endpointId();
		helper.setBlock(sinkRelative, Blocks.AIR);
		helper.setBlock(sinkRelative, (Block) ModBlocks.STATION_LOGISTICS_INTERFACE.get());
		LogisticsInterfaceBlockEntity replacement = (LogisticsInterfaceBlockEntity) helper.getBlockEntity(
				sinkRelative, LogisticsInterfaceBlockEntity.class);
		sourceInterface.setLink(helper.absolutePos(sinkRelative), originalSink, 1);
		if (replacement == null || sourceInterface.reconcileLink(helper.getLevel())
				!= LogisticsLinkIdentity.Status.BROKEN || sourceInterface.hasLinkedPos()) {
			helper.fail("A same-coordinate replacement inherited a stale Logistics link");
			return;
		}

		BlockPos farUnloadedCounterpart = new BlockPos(1024, 2, 1024);
		sourceInterface.setLink(helper.absolutePos(farUnloadedCounterpart), UUID.randomUUID(), 1);
		if (sourceInterface.linkValidation(helper.getLevel()) != LogisticsLinkIdentity.Status.WAITING_UNLOADED
				|| sourceInterface.reconcileLink(helper.getLevel()) != LogisticsLinkIdentity.Status.WAITING_UNLOADED
				|| !sourceInterface.hasLinkedPos()) {
			helper.fail("An unloaded Logistics counterpart was force-loaded or cleared prematurely");
			return;
		}
		helper.succeed();
	}

	/** The Collector Prism generates nothing for 19 ticks and exactly one ETG on the 20th. */
	private static void collectorPrismGeneratesExactlyOneEtgPerSecond(GameTestHelper helper) {
		BlockPos relative = new BlockPos(8, 3, 8);
		helper.setBlock(relative, (Block) ModBlocks.COLLECTOR_PRISM.get());
		CollectorPrismBlockEntity collector = (CollectorPrismBlockEntity) helper.getBlockEntity(relative,
				CollectorPrismBlockEntity.class);
		BlockPos absolute = helper.absolutePos(relative);
		for (int tick = 0; tick < 19; tick++) {
			CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
					helper.getLevel().getBlockState(absolute), collector);
		}
		if (collector.etg().stored() != 0) {
			helper.fail("Collector Prism generated ETG before one second elapsed");
			return;
		}
		CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
				helper.getLevel().getBlockState(absolute), collector);
		if (collector.etg().stored() != 1) {
			helper.fail("Collector Prism did not generate exactly one ETG after one second");
			return;
		}
		helper.succeed();
	}

	/** Transfer uses only the bound Core, and exactly eight ETG moves in one transfer. */
	private static void collectorPrismTransfersOnlyToBoundCore(GameTestHelper helper) {
		BlockPos collectorRelative = new BlockPos(8, 3, 8);
		BlockPos boundRelative = collectorRelative.offset(5, 0, 0);
		BlockPos unboundRelative = collectorRelative.above();
		helper.setBlock(collectorRelative, (Block) ModBlocks.COLLECTOR_PRISM.get());
		helper.setBlock(boundRelative, (Block) ModBlocks.ETG_CRYSTAL_CORE.get());
		helper.setBlock(unboundRelative, (Block) ModBlocks.ETG_CRYSTAL_CORE.get());
		CollectorPrismBlockEntity collector = (CollectorPrismBlockEntity) helper.getBlockEntity(
				collectorRelative, CollectorPrismBlockEntity.class);
		CrystalCoreBlockEntity bound = (CrystalCoreBlockEntity) helper.getBlockEntity(
				boundRelative, CrystalCoreBlockEntity.class);
		CrystalCoreBlockEntity unbound = (CrystalCoreBlockEntity) helper.getBlockEntity(
				unboundRelative, CrystalCoreBlockEntity.class);
		collector.etg().receive(12, false);
		collector.bindCore(bound.getBlockPos());
		BlockPos absolute = helper.absolutePos(collectorRelative);
		CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
				helper.getLevel().getBlockState(absolute), collector);
		if (bound.etg().stored() != 8 || unbound.etg().stored() != 0
				|| collector.etg().stored() != 4) {
			helper.fail("Collector Prism transferred outside its explicit Pointer link");
			return;
		}
		helper.succeed();
	}

	/** A temporary obstruction preserves ETG and binding, and clearing it resumes the same link. */
	private static void collectorPrismPausesBlockedLinkAndResumesWhenClear(GameTestHelper helper) {
		BlockPos collectorRelative = new BlockPos(8, 8, 8);
		BlockPos boundRelative = collectorRelative.offset(4, 0, 0);
		BlockPos obstruction = collectorRelative.offset(2, 0, 0);
		helper.setBlock(collectorRelative, (Block) ModBlocks.COLLECTOR_PRISM.get());
		helper.setBlock(boundRelative, (Block) ModBlocks.ETG_CRYSTAL_CORE.get());
		// Wall off the path between the Collector and the bound Core.
		for (int localY = -6; localY <= 6; localY++) {
			for (int localZ = -6; localZ <= 6; localZ++) {
				helper.setBlock(obstruction.offset(0, localY, localZ), Blocks.STONE);
			}
		}

		CollectorPrismBlockEntity collector = (CollectorPrismBlockEntity) helper.getBlockEntity(
				collectorRelative, CollectorPrismBlockEntity.class);
		CrystalCoreBlockEntity bound = (CrystalCoreBlockEntity) helper.getBlockEntity(
				boundRelative, CrystalCoreBlockEntity.class);
		int preservedEtg = collector.etg().capacity();
		collector.etg().receive(preservedEtg, false);
		collector.bindCore(bound.getBlockPos());
		BlockPos absolute = helper.absolutePos(collectorRelative);
		for (int tick = 0; tick < 20; tick++) {
			CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
					helper.getLevel().getBlockState(absolute), collector);
		}
		if (bound.etg().stored() != 0 || collector.etg().stored() != preservedEtg
				|| !collector.isBoundTo(bound.getBlockPos())) {
			helper.fail("Blocked Collector Prism link transferred or lost its retained binding");
			return;
		}
		// Open a single gap on the direct line between the Collector and the Core.
		helper.setBlock(obstruction, Blocks.AIR);
		boolean clearedPathValidates = CollectorCoreLinkRules.canLink(
				helper.getLevel(), absolute, bound.getBlockPos());
		for (int tick = 0; tick < 20
				&& !collector.isLinkOperational(); tick++) {
			CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
					helper.getLevel().getBlockState(absolute), collector);
		}
		int transferred = 8;
		if (bound.etg().stored() != transferred
				|| collector.etg().stored() != preservedEtg - transferred
				|| !collector.isLinkOperational()) {
			helper.fail("Collector Prism link did not resume after its path was cleared (path="
					+ clearedPathValidates + ", coreEtg=" + bound.etg().stored()
					+ ", prismEtg=" + collector.etg().stored()
					+ ", operational=" + collector.isLinkOperational()
					+ ", openingAir=" + helper.getBlockState(obstruction).isAir() + ")");
			return;
		}
		helper.succeed();
	}

	/** Pointer clicks on a Collector Prism and a Crystal Core select and bind instead of showing block status. */
	private static void pointerRightClickRoutesPastBlockStatusAndBindsCore(GameTestHelper helper) {
		BlockPos collectorRelative = new BlockPos(8, 3, 8);
		BlockPos coreRelative = collectorRelative.offset(4, 0, 0);
		helper.setBlock(collectorRelative, (Block) ModBlocks.COLLECTOR_PRISM.get());
		helper.setBlock(coreRelative, (Block) ModBlocks.ETG_CRYSTAL_CORE.get());
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.POINTER.get()));

		BlockPos absoluteCollector = helper.absolutePos(collectorRelative);
		BlockPos absoluteCore = helper.absolutePos(coreRelative);
		helper.useBlock(collectorRelative, player, new BlockHitResult(
				Vec3.atCenterOf(absoluteCollector), Direction.UP, absoluteCollector, false));
		if (PointerItem.selection(player.getMainHandItem()).isEmpty()) {
			helper.fail("Collector Prism status handling intercepted the Pointer selection click");
			return;
		}
		helper.useBlock(coreRelative, player, new BlockHitResult(
				Vec3.atCenterOf(absoluteCore), Direction.UP, absoluteCore, false));
		CollectorPrismBlockEntity collector = (CollectorPrismBlockEntity) helper.getBlockEntity(
				collectorRelative, CollectorPrismBlockEntity.class);
		if (!collector.isBoundTo(absoluteCore)
				|| PointerItem.selection(player.getMainHandItem()).isPresent()) {
			helper.fail("Crystal Core status handling intercepted the Pointer binding click");
			return;
		}
		helper.succeed();
	}

	/**
	 * Malformed queue and container-mode rows are skipped on load without
	 * damaging the inventory or the valid rows stored beside them.
	 */
	private static void malformedStationRowsDoNotCorruptInventoryOrValidRecords(GameTestHelper helper) {
		ComprehensiveStationBlockEntity source = new ComprehensiveStationBlockEntity(BlockPos.ZERO,
				((ComprehensiveStationBlock) ModBlocks.COMPREHENSIVE_STATION_CORE.get()).defaultBlockState());
		// A library slot holds a named Processing Blueprint that corrupt rows
		// must not alter.
		final int librarySlot = 27;
		ItemStack protectedBlueprint = new ItemStack((ItemLike) ModItems.PROCESSING_BLUEPRINT.get());
		protectedBlueprint.set(DataComponents.CUSTOM_NAME, Component.literal("protected-blueprint"));
		source.setItem(librarySlot, protectedBlueprint.copy());
		BlockPos modeContainer = new BlockPos(17, -4, 9);
		source.setContainerModeForPosition(modeContainer, 2);
		CompoundTag tag = source.saveCustomOnly(helper.getLevel().registryAccess());

		// Queue: one canonical row written through the codec, followed by a row
		// whose recipe is a plain string instead of a recipe payload.
		NonNullList<ItemStack> oakPattern = NonNullList.withSize(25, ItemStack.EMPTY);
		oakPattern.set(0, new ItemStack(Items.OAK_LOG));
		ComprehensiveStationRecipe validOakRecipe = ComprehensiveStationRecipe.snapshot(
				"minecraft:oak_planks", oakPattern, new ItemStack(Items.OAK_PLANKS, 4));
		TagValueOutput queueOutput = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		ComprehensiveStationQueueCodec.write(queueOutput, "Queue",
				List.of(new ComprehensiveStationQueueCodec.Entry(0, 3, validOakRecipe)));
		ListTag queueRows = new ListTag();
		queueRows.addAll(queueOutput.buildResult().getListOrEmpty("Queue"));
		CompoundTag unknownRecipeKind = new CompoundTag();
		unknownRecipeKind.putInt("Index", 1);
		unknownRecipeKind.putInt("Count", 1);
		unknownRecipeKind.putInt("QueueSchema", 3);
		unknownRecipeKind.putString("ComprehensiveStationRecipe", "minecraft:missing_payload");
		queueRows.add(unknownRecipeKind);
		tag.put("Queue", queueRows);

		// Mode: the saved valid row, followed by a row missing its Y coordinate.
		ListTag modeRows = new ListTag();
		modeRows.addAll(tag.getListOrEmpty("ContainerModes"));
		CompoundTag invalidPayload = new CompoundTag();
		invalidPayload.putInt("X", 99);
		invalidPayload.putInt("Z", 99);
		invalidPayload.putInt("Mode", 1);
		modeRows.add(invalidPayload);
		tag.put("ContainerModes", modeRows);

		ComprehensiveStationBlockEntity target = new ComprehensiveStationBlockEntity(BlockPos.ZERO,
				((ComprehensiveStationBlock) ModBlocks.COMPREHENSIVE_STATION_CORE.get()).defaultBlockState());
		target.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING,
				helper.getLevel().registryAccess(), tag));

		boolean validModeSurvived = target.configuredContainerModesForProjection().stream()
				.anyMatch(mode -> mode.pos().equals(modeContainer) && mode.mode() == 2);
		if (!ItemStack.matches(protectedBlueprint, target.getItem(librarySlot))
				|| target.queueCount(0) != 3
				|| target.queueOutputItemId(0) != BuiltInRegistries.ITEM.getId(Items.OAK_PLANKS)
				|| target.craftQueue() != 3
				|| target.configuredContainerModesForProjection().size() != 1 || !validModeSurvived) {
			helper.fail("Malformed station rows damaged inventory or unrelated valid records");
			return;
		}
		helper.succeed();
	}

}
