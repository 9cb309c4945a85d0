/*
 * Runs one item-routing verification run inside a game test. It builds the fixture at an origin
 * chosen for this run, drives three named scenarios in a fixed chain, and records one result per
 * assertion as evidence. In each phase the actions change the world, then the code either waits a
 * fixed delay or samples a window assertion every tick, and then observes the phase's other
 * assertions. Every step schedules the next through GameTestHelper delays instead of blocking. The
 * fixture chunks are saved, unforced and reforced between the first and second scenarios. Results
 * collect in a map keyed by assertion id, and a guarded finish writes them out in the request's
 * order.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class MckrPrecisionItemRoutingScenarioExecution {
	/**
	 * Ticks waited after unforcing the fixture chunks before checking that at least one of them
	 * has unloaded.
	 */
	private static final int RELOAD_UNLOAD_TICKS = 2;
	/**
	 * Ticks waited after forcing the chunks again before the next scenario starts.
	 */
	private static final int RELOAD_SETTLE_TICKS = 2;

	private final MckrPrecisionTargetRequest request;
	private final MckrPublishedVerificationFixture fixture;
	private final MckrPrecisionItemRoutingScenarioPlan plan;
	private final MckrPrecisionTargetRequest.Run run;
	private final MckrPrecisionItemRoutingVerificationEvidence evidence;
	private final Rotation rotation;
	/**
	 * Every assertion from every scenario and phase, keyed by id and filled in the constructor;
	 * finish looks ids up here to fail any that were never observed. A duplicate id keeps the last
	 * assertion put.
	 */
	private final Map<String, MckrPrecisionItemRoutingScenarioPlan.Assertion> contracts =
			new HashMap<>();
	/**
	 * Observed outcome per assertion id. observePhase skips ids already present, so a window
	 * result written by sampling is not revisited; without that skip, observeAssertion would throw
	 * for window kinds.
	 */
	private final Map<String, MckrPrecisionItemRoutingVerificationEvidence.Assertion> results =
			new HashMap<>();

	/**
	 * Set in materialize; project offsets from it, so nothing may project a point before
	 * materialization.
	 */
	private BlockPos origin;
	/**
	 * Empty until materialize, so a reload or a timeout before then touches no chunks.
	 */
	private Set<ChunkPos> forcedChunks = Set.of();
	/**
	 * Becomes true only after the reload has unloaded, reforced and settled, and it is passed to
	 * the evidence record.
	 */
	private boolean reloadApplied;
	private boolean finished;
	/**
	 * Set by every fail call, so finish fails the test even when it is given no failure message.
	 */
	private boolean failed;
	/**
	 * Assigned in clearSandbox; total and snapshot read this level instead of the helper's, so
	 * they depend on materialize having run.
	 */
	private ServerLevel currentLevel;

	MckrPrecisionItemRoutingScenarioExecution(MckrPrecisionTargetRequest request,
			MckrPublishedVerificationFixture fixture,
			MckrPrecisionItemRoutingScenarioPlan plan, MckrPrecisionTargetRequest.Run run,
			MckrPrecisionItemRoutingVerificationEvidence evidence) {
		this.request = request;
		this.fixture = fixture;
		this.plan = plan;
		this.run = run;
		this.evidence = evidence;
		// The rotation string is parsed eagerly, so an unsupported value throws from the
		// constructor.
		this.rotation = rotation(run.rotation());
		for (MckrPrecisionItemRoutingScenarioPlan.Scenario scenario : plan.scenarios()) {
			for (MckrPrecisionItemRoutingScenarioPlan.Phase phase : scenario.phases()) {
				for (MckrPrecisionItemRoutingScenarioPlan.Assertion assertion : phase
						.assertions()) {
					contracts.put(assertion.assertionId(), assertion);
				}
			}
		}
	}

	void run(GameTestHelper helper) {
		// The hook is registered before anything else, so a test that ends before the chain
		// completes still records evidence with a timeout message.
		helper.runBeforeTestEnd(() -> {
			if (!finished) {
				finish(helper, "Item-routing Scenario timed out before completion");
			}
		});
		// The catch covers materialization and whatever part of the chain runs synchronously
		// before the first scheduled delay.
		try {
			materialize(helper);
			// Fixed order: route-filtered-item, then the chunk reload, then lock-and-release, then
			// overflow-safe, then finish with no failure message. An absent scenario id throws
			// here from scenario().
			executeScenario(helper, scenario("route-filtered-item"), 0,
					() -> reloadAfterRoute(helper, () -> executeScenario(helper,
							scenario("lock-and-release"), 0,
							() -> executeScenario(helper, scenario("overflow-safe"), 0,
									() -> finish(helper, null)))));
		} catch (RuntimeException error) {
			finish(helper, "Item-routing Fixture materialization failed: "
					+ error.getMessage());
		}
	}

	/**
	 * Walks a scenario's phases by recursion on phaseIndex; once the index passes the last phase,
	 * control moves to next. A phase's actions run at once, and its first window assertion, if
	 * any, decides how long to wait before observation.
	 */
	private void executeScenario(GameTestHelper helper,
			MckrPrecisionItemRoutingScenarioPlan.Scenario scenario, int phaseIndex,
			Runnable next) {
		if (phaseIndex >= scenario.phases().size()) {
			next.run();
			return;
		}
		MckrPrecisionItemRoutingScenarioPlan.Phase phase = scenario.phases()
				.get(phaseIndex);
		performActions(helper, phase.actions());
		// Runs after the wait: it observes the phase's assertions that have no result yet, then
		// moves on to the following phase.
		Runnable advance = () -> {
			observePhase(helper, phase);
			executeScenario(helper, scenario, phaseIndex + 1, next);
		};
		// Only the first window assertion in a phase is sampled tick by tick.
		MckrPrecisionItemRoutingScenarioPlan.Assertion window = phase.assertions().stream()
				.filter(assertion -> assertion.kind()
						.equals("container-item-count-transition-window")
						|| assertion.kind()
								.equals("container-item-count-invariant-window"))
				.findFirst().orElse(null);
		if (window == null) {
			// A zero tick budget observes in the same tick as the actions.
			if (phase.maximumTicks() == 0) {
				advance.run();
			} else {
				helper.runAfterDelay(phase.maximumTicks(), advance);
			}
		} else if (window.kind().equals("container-item-count-transition-window")) {
			// Sampling starts at tick 0, in the same tick as the actions, so window ticks count
			// from the start of the phase and not from world time.
			sampleTransition(helper, window, 0, null, advance);
		} else {
			sampleInvariant(helper, window, 0, null, advance);
		}
	}

	private void observePhase(GameTestHelper helper,
			MckrPrecisionItemRoutingScenarioPlan.Phase phase) {
		for (MckrPrecisionItemRoutingScenarioPlan.Assertion assertion : phase
				.assertions()) {
			if (!results.containsKey(assertion.assertionId())) {
				observeAssertion(helper, assertion, phase.maximumTicks());
			}
		}
	}

	private void observeAssertion(GameTestHelper helper,
			MckrPrecisionItemRoutingScenarioPlan.Assertion assertion, int maximumTicks) {
		switch (assertion.kind()) {
			// container-item-count sums the single point at; inventory-total sums across
			// locations. For example, two chests holding 3 and 5 of the item give a count of 8,
			// compared with expectedCount.
			case "container-item-count", "inventory-total" -> {
				List<MckrPrecisionItemRoutingScenarioPlan.Point> locations =
						assertion.kind().equals("container-item-count") ? List
								.of(assertion.at()) : assertion.locations();
				int count = total(locations, assertion.itemId());
				boolean passed = count == assertion.expectedCount();
				passOrFail(assertion, passed, "observed=" + count + " expected="
						+ assertion.expectedCount(),
						snapshot(locations, assertion.itemId(), 0));
			}
			// Window kinds are resolved only by the per-tick samplers and never by a one-off
			// observation.
			case "container-item-count-transition-window",
					"container-item-count-invariant-window" -> throw new IllegalStateException(
							assertion.kind().contains("transition")
									? "Transition assertions require per-tick sampling"
									: "Invariant assertions require per-tick sampling");
			case "block-state-property" -> {
				// A block that is not a lever reads as unpowered instead of throwing.
				// Boolean.parseBoolean treats any string other than "true" (any case) as false.
				boolean actual =
						helper.getLevel().getBlockState(project(assertion.at()))
								.is(Blocks.LEVER) && helper.getLevel()
								.getBlockState(project(assertion.at())).getValue(
										LeverBlock.POWERED);
				boolean passed = actual == Boolean.parseBoolean(assertion.expected());
				passOrFail(assertion, passed, "observed powered=" + actual,
						instantObservation(Math.min(0, maximumTicks)));
			}
			default -> throw new IllegalArgumentException(
					"Unsupported item-routing assertion " + assertion.kind());
		}
	}

	/**
	 * Samples a single container once per tick. Tick 0 must show initialExpectedCount. The first
	 * tick whose count differs becomes the transfer tick, and at byGameTick the assertion passes
	 * if that tick lies in [notBeforeGameTick, byGameTick] and the count equals
	 * finalExpectedCount. With initial 4, final 0, notBefore 2 and by 8, a drop at tick 3 passes,
	 * while a drop at tick 1 fails.
	 */
	private void sampleTransition(GameTestHelper helper,
			MckrPrecisionItemRoutingScenarioPlan.Assertion assertion, int tick,
			Integer firstTransferTick, Runnable next) {
		int count = total(List.of(assertion.at()), assertion.itemId());
		// A wrong starting count fails at once without waiting out the window.
		if (tick == 0 && count != assertion.initialExpectedCount()) {
			fail(assertion,
					"Initial inventory count did not match the transition contract",
					transitionObservation(null, assertion.byGameTick(),
							assertion.initialExpectedCount(), count));
			next.run();
			return;
		}
		Integer first = firstTransferTick;
		// Only the first change is kept; a count that later returns to the initial value does not
		// clear it.
		if (first == null && count != assertion.initialExpectedCount()) {
			first = tick;
		}
		if (tick >= assertion.byGameTick()) {
			boolean passed =
					first != null && first >= assertion.notBeforeGameTick()
							&& first <= assertion.byGameTick()
							&& count == assertion.finalExpectedCount();
			passOrFail(assertion, passed,
					passed
							? "Inventory transition observed at game tick " + first
							: "Inventory transition missed or violated its bounded window",
					transitionObservation(first, assertion.byGameTick(),
							assertion.initialExpectedCount(), count));
			next.run();
			return;
		}
		// Effectively final copy for capture by the lambda.
		Integer observedFirst = first;
		helper.runAfterDelay(1L,
				() -> sampleTransition(helper, assertion, tick + 1, observedFirst, next));
	}

	/**
	 * Samples from tick 0 through throughGameTick, and any mismatch on any sampled tick fails.
	 * With expected 2 and through 5, counts of 2 on ticks 0 to 3 and 1 at tick 4 give a first
	 * mismatch of 4 and a failure, even if tick 5 shows 2 again.
	 */
	private void sampleInvariant(GameTestHelper helper,
			MckrPrecisionItemRoutingScenarioPlan.Assertion assertion, int tick,
			Integer firstMismatchTick, Runnable next) {
		int count = total(List.of(assertion.at()), assertion.itemId());
		Integer first = firstMismatchTick;
		if (first == null && count != assertion.expectedCount()) {
			first = tick;
		}
		if (tick >= assertion.throughGameTick()) {
			// If throughGameTick is zero or negative, only tick 0 is sampled.
			boolean passed = first == null && count == assertion.expectedCount();
			passOrFail(assertion, passed,
					passed
							? "Inventory invariant held through game tick " + tick
							: "Inventory invariant first failed at game tick " + first,
					invariantObservation(first, tick, count));
			next.run();
			return;
		}
		Integer observedFirst = first;
		helper.runAfterDelay(1L,
				() -> sampleInvariant(helper, assertion, tick + 1, observedFirst, next));
	}

	/**
	 * Actions run in list order within the current tick; an unknown kind throws.
	 */
	private void performActions(GameTestHelper helper,
			List<MckrPrecisionItemRoutingScenarioPlan.Action> actions) {
		for (MckrPrecisionItemRoutingScenarioPlan.Action action : actions) {
			switch (action.kind()) {
				case "use-block" -> pullLeverAt(helper, project(action.at()));
				case "clear-containers" -> action.locations().forEach(
						point -> clearContainer(helper, project(point)));
				case "replace-container-contents" -> replaceContainer(helper,
						project(action.at()), action.slots());
				default -> throw new IllegalArgumentException(
						"Unsupported item-routing action " + action.kind());
			}
		}
	}

	private void materialize(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// The run's position in request.runs(), found by equals, selects its origin through
		// remoteOrigin.
		int index = request.runs().indexOf(run);
		origin = MckrPrecisionScenarioExecution.remoteOrigin(index, level.getMinY());
		forcedChunks = fixtureChunks(origin);
		forcedChunks.forEach(chunk -> {
			// Each chunk is forced and then fetched so it is loaded before any block in it is
			// cleared or set.
			level.setChunkForced(chunk.x(), chunk.z(), true);
			level.getChunk(chunk.x(), chunk.z());
		});
		// This also binds currentLevel for the later count and snapshot reads.
		clearSandbox(level, origin);
		List<ParsedBlock> parsed = new ArrayList<>();
		for (MckrPublishedVerificationFixture.Block block : fixture.blocks()) {
			// Fixture coordinates are wrapped as a plan Point so the same project mapping serves
			// blocks, actions and assertions.
			parsed.add(new ParsedBlock(project(
					new MckrPrecisionItemRoutingScenarioPlan.Point(block.at().x(),
							block.at().y(), block.at().z())),
					parseState(helper, block.state())));
		}
		// Place lower blocks first so supported blocks have their support in place.
		parsed.sort(Comparator.comparingInt(entry -> entry.at().getY()));
		// Each state is rotated to match its rotated position, and UPDATE_ALL lets neighbours and
		// clients react to each placement.
		parsed.forEach(
				block -> level.setBlock(block.at(), block.state().rotate(rotation), Block.UPDATE_ALL));
	}

	// Saves, unforces the fixture chunks until at least one unloads, then forces them back.
	private void reloadAfterRoute(GameTestHelper helper, Runnable next) {
		ServerLevel level = helper.getLevel();
		// The level is saved before the chunks are released, so the unload that follows starts
		// from saved state.
		level.save(null, true, false);
		forcedChunks.forEach(chunk -> level.setChunkForced(chunk.x(), chunk.z(), false));
		helper.runAfterDelay(RELOAD_UNLOAD_TICKS, () -> {
			// getChunkNow returns null for a chunk that is not loaded; one unloaded chunk is
			// enough to go on.
			boolean unloaded = forcedChunks.stream().anyMatch(chunk -> level
					.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null);
			if (!unloaded) {
				// next is never called here, so the remaining scenarios do not run and every
				// unrecorded assertion fails with this message.
				finish(helper,
						"The item-routing Fixture chunk reload did not unload a chunk");
				return;
			}
			forcedChunks.forEach(chunk -> {
				level.setChunkForced(chunk.x(), chunk.z(), true);
				level.getChunk(chunk.x(), chunk.z());
			});
			helper.runAfterDelay(RELOAD_SETTLE_TICKS, () -> {
				// A timeout during the settle delay therefore records the reload as not applied.
				reloadApplied = true;
				next.run();
			});
		});
	}

	/**
	 * Throws through container() when the position holds no container; setChanged marks the block
	 * entity as modified.
	 */
	private void clearContainer(GameTestHelper helper, BlockPos at) {
		Container container = container(helper, at);
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			container.setItem(slot, ItemStack.EMPTY);
		}
		container.setChanged();
	}

	private void replaceContainer(GameTestHelper helper, BlockPos at,
			List<MckrPrecisionItemRoutingScenarioPlan.Slot> slots) {
		// Clearing first leaves every slot the list does not name empty.
		clearContainer(helper, at);
		Container container = container(helper, at);
		for (MckrPrecisionItemRoutingScenarioPlan.Slot slot : slots) {
			Identifier id = Identifier.tryParse(slot.itemId());
			if (id == null) {
				throw new IllegalArgumentException(
						"Invalid item id " + slot.itemId());
			}
			Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(
					() -> new IllegalArgumentException(
							"Unknown item " + slot.itemId()));
			container.setItem(slot.slot(), new ItemStack(item, slot.count()));
		}
		container.setChanged();
	}

	/**
	 * Lookup that throws, naming the block state found, when the block entity is not a Container.
	 */
	private Container container(GameTestHelper helper, BlockPos at) {
		BlockEntity entity = helper.getLevel().getBlockEntity(at);
		if (entity instanceof Container container) {
			return container;
		}
		throw new IllegalStateException("Expected container at " + at + ", got "
				+ helper.getLevel().getBlockState(at));
	}

	/**
	 * Positions without a container add 0 instead of failing, unlike container(). An id that
	 * parses but is not registered throws from the bare orElseThrow.
	 */
	private int total(List<MckrPrecisionItemRoutingScenarioPlan.Point> points,
			String itemId) {
		Identifier id = Identifier.tryParse(itemId);
		if (id == null) {
			throw new IllegalArgumentException("Invalid item id " + itemId);
		}
		Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow();
		int total = 0;
		for (MckrPrecisionItemRoutingScenarioPlan.Point point : points) {
			BlockEntity entity = currentLevel.getBlockEntity(project(point));
			if (entity instanceof Container container) {
				for (int slot = 0; slot < container.getContainerSize(); slot++) {
					ItemStack stack = container.getItem(slot);
					if (stack.is(item)) {
						total += stack.getCount();
					}
				}
			}
		}
		return total;
	}

	/**
	 * Guarded by finished, so the timeout hook and the normal chain cannot record evidence twice.
	 * Any requested assertion still missing fails with the given message, or "Assertion was not
	 * observed" on a normal finish, before results are listed in request order.
	 */
	private void finish(GameTestHelper helper, String failure) {
		if (finished) {
			return;
		}
		finished = true;
		for (String assertionId : request.assertionIds()) {
			if (!results.containsKey(assertionId)) {
				fail(contract(assertionId),
						failure == null ? "Assertion was not observed" : failure,
						notObservedObservation());
			}
		}
		List<MckrPrecisionItemRoutingVerificationEvidence.Assertion> assertions = request
				.assertionIds().stream().map(results::get).toList();
		try {
			evidence.recordRun(run, reloadApplied, assertions);
			// The test passes only if no assertion failed and no failure message was given.
			if (!failed && failure == null) {
				helper.succeed();
			} else {
				helper.fail(failure == null ? "Item-routing assertion failed" : failure);
			}
		} catch (RuntimeException error) {
			helper.fail("Item-routing evidence persistence failed: "
					+ error.getMessage());
		}
	}

	private void passOrFail(MckrPrecisionItemRoutingScenarioPlan.Assertion assertion,
			boolean passed, String message, JsonObject observation) {
		if (passed) {
			pass(assertion, message, observation);
		} else {
			fail(assertion, message, observation);
		}
	}

	private void pass(MckrPrecisionItemRoutingScenarioPlan.Assertion assertion,
			String message, JsonObject observation) {
		results.put(assertion.assertionId(),
				new MckrPrecisionItemRoutingVerificationEvidence.Assertion(
						assertion.assertionId(), true, message, observation));
	}

	private void fail(MckrPrecisionItemRoutingScenarioPlan.Assertion assertion,
			String message, JsonObject observation) {
		failed = true;
		results.put(assertion.assertionId(),
				new MckrPrecisionItemRoutingVerificationEvidence.Assertion(
						assertion.assertionId(), false, message, observation));
	}

	/**
	 * Coordinates are written in fixture space, not projected. Only non-empty slots are listed,
	 * and a point without a container gets an empty slots array.
	 */
	private JsonObject snapshot(
			List<MckrPrecisionItemRoutingScenarioPlan.Point> locations, String itemId,
			int tick) {
		JsonObject observation = new JsonObject();
		observation.addProperty("kind", "inventory-snapshot");
		observation.addProperty("observedGameTick", tick);
		JsonArray containers = new JsonArray();
		for (MckrPrecisionItemRoutingScenarioPlan.Point point : locations) {
			JsonObject container = new JsonObject();
			JsonArray at = new JsonArray();
			at.add(point.x());
			at.add(point.y());
			at.add(point.z());
			container.add("at", at);
			JsonArray slots = new JsonArray();
			BlockEntity entity = currentLevel.getBlockEntity(project(point));
			if (entity instanceof Container inventory) {
				for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
					ItemStack stack = inventory.getItem(slot);
					if (!stack.isEmpty()) {
						JsonObject value = new JsonObject();
						value.addProperty("slot", slot);
						value.addProperty("itemId",
								BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
						value.addProperty("count", stack.getCount());
						slots.add(value);
					}
				}
			}
			container.add("slots", slots);
			containers.add(container);
		}
		observation.add("containers", containers);
		return observation;
	}

	private JsonObject transitionObservation(Integer first, int through, int initial,
			int finalCount) {
		JsonObject value = new JsonObject();
		value.addProperty("kind", "inventory-transition-window");
		// A missing tick is written as JSON null so the key is present in every transition
		// observation.
		if (first == null) {
			value.add("firstTransferGameTick", JsonNull.INSTANCE);
		} else {
			value.addProperty("firstTransferGameTick", first);
		}
		value.addProperty("observedThroughGameTick", through);
		value.addProperty("initialCount", initial);
		value.addProperty("finalCount", finalCount);
		return value;
	}

	private JsonObject invariantObservation(Integer first, int through, int count) {
		JsonObject value = new JsonObject();
		value.addProperty("kind", "inventory-invariant-window");
		// Written as JSON null when no mismatch was seen, keeping the key in every invariant
		// observation.
		if (first == null) {
			value.add("firstMismatchGameTick", JsonNull.INSTANCE);
		} else {
			value.addProperty("firstMismatchGameTick", first);
		}
		value.addProperty("observedThroughGameTick", through);
		value.addProperty("observedCount", count);
		return value;
	}

	private JsonObject instantObservation(int tick) {
		JsonObject value = new JsonObject();
		value.addProperty("kind", "instant");
		value.addProperty("observedGameTick", tick);
		return value;
	}

	private JsonObject notObservedObservation() {
		JsonObject value = new JsonObject();
		value.addProperty("kind", "not-observed");
		return value;
	}

	/**
	 * Returns the first scenario whose id matches, and throws if there is none.
	 */
	private MckrPrecisionItemRoutingScenarioPlan.Scenario scenario(String id) {
		return plan.scenarios().stream().filter(value -> value.scenarioId().equals(id))
				.findFirst().orElseThrow(() -> new IllegalArgumentException(
						"Item-routing scenario is missing: " + id));
	}

	/**
	 * Throws for an id that no phase of the plan declares.
	 */
	private MckrPrecisionItemRoutingScenarioPlan.Assertion contract(String id) {
		MckrPrecisionItemRoutingScenarioPlan.Assertion assertion = contracts.get(id);
		if (assertion == null) {
			throw new IllegalArgumentException(
					"Item-routing assertion is missing: " + id);
		}
		return assertion;
	}

	/**
	 * Refuses any block other than a lever; the pull is made with a null player.
	 */
	private void pullLeverAt(GameTestHelper helper, BlockPos at) {
		BlockState state = helper.getLevel().getBlockState(at);
		if (!state.is(Blocks.LEVER)) {
			throw new IllegalStateException(
					"Expected item-routing lever at " + at + ", got " + state);
		}
		((LeverBlock) state.getBlock()).pull(state, helper.getLevel(), at, null);
	}

	private BlockState parseState(GameTestHelper helper, String state) {
		try {
			// The false argument rejects block-entity data in the state string; syntax errors
			// become IllegalArgumentException.
			return BlockStateParser
					.parseForBlock(helper.getLevel().holderLookup(Registries.BLOCK), state,
							false)
					.blockState();
		} catch (CommandSyntaxException error) {
			throw new IllegalArgumentException(
					"Unsupported item-routing Fixture BlockState " + state, error);
		}
	}

	// Maps a fixture-space point to a world position around origin under the run's rotation.
	private BlockPos project(MckrPrecisionItemRoutingScenarioPlan.Point point) {
		// Coordinates are taken relative to the bounds minimum and then turned inside the
		// footprint. With x bounds 0..4 (width 5) and z bounds 0..2 (depth 3), the relative point
		// (1, y, 0) maps to offset (2, y, 1) for CLOCKWISE_90, (3, y, 2) for CLOCKWISE_180 and (0,
		// y, 3) for COUNTERCLOCKWISE_90.
		int x = point.x() - fixture.bounds().min().x();
		int y = point.y() - fixture.bounds().min().y();
		int z = point.z() - fixture.bounds().min().z();
		int width = fixture.bounds().max().x() - fixture.bounds().min().x() + 1;
		int depth = fixture.bounds().max().z() - fixture.bounds().min().z() + 1;
		return switch (rotation) {
			case NONE -> origin.offset(x, y, z);
			case CLOCKWISE_90 -> origin.offset(depth - 1 - z, y, x);
			case CLOCKWISE_180 -> origin.offset(width - 1 - x, y, depth - 1 - z);
			case COUNTERCLOCKWISE_90 -> origin.offset(z, y, width - 1 - x);
		};
	}

	private Set<ChunkPos> fixtureChunks(BlockPos origin) {
		int width = fixture.bounds().max().x() - fixture.bounds().min().x() + 1;
		int depth = fixture.bounds().max().z() - fixture.bounds().min().z() + 1;
		// A quarter turn swaps the footprint's x and z extents.
		int rotatedWidth =
				rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
						? depth
						: width;
		int rotatedDepth =
				rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
						? width
						: depth;
		Set<ChunkPos> result = new HashSet<>();
		// Shifting right by 4 turns block coordinates into chunk coordinates, rounding down for
		// negatives. An origin x of 30 with a rotated width of 5 covers blocks 30 to 34, which are
		// chunks 1 and 2.
		for (int x = origin.getX() >> 4; x <= (origin.getX() + rotatedWidth - 1) >> 4;
				x++) {
			for (int z = origin.getZ() >> 4; z <= (origin.getZ() + rotatedDepth - 1) >> 4;
					z++) {
				result.add(new ChunkPos(x, z));
			}
		}
		return Set.copyOf(result);
	}

	/**
	 * Fills the rotated footprint, as tall as the fixture bounds, with air before placement. Flag
	 * 18 leaves out the neighbour-update bit that UPDATE_ALL sets during placement.
	 */
	private void clearSandbox(ServerLevel level, BlockPos origin) {
		currentLevel = level;
		int width = fixture.bounds().max().x() - fixture.bounds().min().x() + 1;
		int height = fixture.bounds().max().y() - fixture.bounds().min().y() + 1;
		int depth = fixture.bounds().max().z() - fixture.bounds().min().z() + 1;
		int rotatedWidth =
				rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
						? depth
						: width;
		int rotatedDepth =
				rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
						? width
						: depth;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < rotatedWidth; x++) {
				for (int z = 0; z < rotatedDepth; z++) {
					level.setBlock(origin.offset(x, y, z),
							Blocks.AIR.defaultBlockState(), 18);
				}
			}
		}
	}

	private Rotation rotation(String value) {
		return switch (value) {
			case "none" -> Rotation.NONE;
			case "clockwise-90" -> Rotation.CLOCKWISE_90;
			case "half-turn" -> Rotation.CLOCKWISE_180;
			case "counterclockwise-90" -> Rotation.COUNTERCLOCKWISE_90;
			default -> throw new IllegalArgumentException(
					"Unsupported item-routing rotation " + value);
		};
	}

	/**
	 * Pairs a projected position with its parsed state so the blocks can be sorted by height
	 * before placement.
	 */
	private record ParsedBlock(BlockPos at, BlockState state) {
	}
}
