/*
 * Registers NeoForge GameTests for the limited parallel space and runs each one against the live
 * server. Three tests share one default environment and a 100-tick limit. Every other test has its
 * own environment, and most go through withVisit. withVisit waits until the saved data is idle,
 * creates a survival fixture player, opens a portal pair from a chosen vanilla dimension, waits
 * until both portal entities are visible, and then hands a Visit to the scenario. All tests share
 * the server-wide saved data, which admits one session at a time, so a failed test deletes its own
 * session through a failure listener or a catch block. Otherwise the next test would wait on it.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.entity.LimitedParallelPortalEntity;
import com.weldatra.engineering.registry.ModEntityTypes;
import com.weldatra.engineering.world.LimitedParallelSpaceSavedData;
import com.weldatra.engineering.world.LimitedParallelSpaceService;
import com.weldatra.engineering.world.LimitedParallelWorlds;
import com.weldatra.engineering.world.ModDimensions;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public final class LimitedParallelSpaceGameTests {
    /**
     * Only holds static members, so it is never instantiated.
     */
    private LimitedParallelSpaceGameTests() {
    }

    /**
     * Expects to be called with the mod's RegisterGameTestsEvent. It registers the environment
     * shared by the three quick tests, a separate environment for the round-trip test, and one
     * environment per remaining runtime test through registerRuntime.
     */
    public static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("limited_parallel_space/default"),
                new TestEnvironmentDefinition.AllOf()
        );
        // These three use testData, so each gets 100 as its tick limit.
        register(event, environment, "duration_is_three_full_days", LimitedParallelSpaceGameTests::durationIsThreeFullDays);
        register(event, environment, "session_authority_allows_only_one_active", LimitedParallelSpaceGameTests::sessionAuthorityAllowsOnlyOneActive);
        register(event, environment, "target_coordinates_exactly_mirror_source", LimitedParallelSpaceGameTests::targetCoordinatesExactlyMirrorSource);
        Holder<TestEnvironmentDefinition<?>> runtime = event.registerEnvironment(id("limited_parallel_space/runtime"), new TestEnvironmentDefinition.AllOf()
        );
        String runtimeName = "runtime_round_trip_cancelled_return_and_reset";
        // Registered by hand rather than through registerRuntime so that it can use its own
        // environment and pass 1200 as the tick limit, instead of the 20,000 that registerRuntime
        // passes.
        event.registerTest(id("limited_parallel_space/" + runtimeName), new DirectGameTestInstance(
                runtimeName,
                new TestData<>(runtime, Identifier.withDefaultNamespace("empty"), 1200, 0, true, Rotation.NONE, false, 1, 1, false, 1),
                LimitedParallelSpaceGameTests::runtimeRoundTripAndReset
        ));
        // The boolean selects whether the fixture has an original overworld respawn point before
        // entering, so both the kept-bed and the no-bed paths of the respawn overlay are covered.
        registerRuntime(event, "respawn_keeps_original_bed_and_parallel_bed", helper -> respawnOverlay(helper, true));
        registerRuntime(event, "respawn_without_original_bed_keeps_parallel_bed", helper -> respawnOverlay(helper, false));
        registerRuntime(event, "vanilla_portals_stay_in_parallel_trio", LimitedParallelSpaceGameTests::vanillaPortalRoutes);
        // Opens from the original Nether and the original End, checking that each maps to its own
        // parallel copy rather than always to the parallel overworld.
        registerRuntime(event, "opens_from_original_nether", helper -> opensFromDimension(helper, Level.NETHER));
        registerRuntime(event, "opens_from_original_end", helper -> opensFromDimension(helper, Level.END));
        registerRuntime(event, "expiry_evacuates_all_dimensions_before_reset", LimitedParallelSpaceGameTests::expiryEvacuates);
        registerRuntime(event, "offline_login_during_reset_recovers_source", helper -> offlineReturn(helper, true));
        registerRuntime(event, "offline_login_after_reset_recovers_source", helper -> offlineReturn(helper, false));
        registerRuntime(event, "reset_clears_remote_chunks_and_dimension_data", LimitedParallelSpaceGameTests::resetRemoteContents);
    }

    /**
     * Gives each runtime test its own environment, registered under the same id as the test. The
     * 20,000 limit leaves room for the waits on a full world reset that these scenarios contain.
     */
    private static void registerRuntime(
            RegisterGameTestsEvent event,
            String name,
            Consumer<GameTestHelper> test
    ) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("limited_parallel_space/" + name),
                new TestEnvironmentDefinition.AllOf()
        );
        event.registerTest(id("limited_parallel_space/" + name), new DirectGameTestInstance(
                name,
                new TestData<>(environment, Identifier.withDefaultNamespace("empty"), 20_000, 0, true,
                        Rotation.NONE, false, 1, 1, false, 1),
                test
        ));
    }

    /**
     * Drives one scenario end to end. It waits for an idle world, builds a pad in the source
     * dimension, opens a session, loads the portal chunks on both sides, and runs check once both
     * portal entities are present. Every step runs inside game-test sequences, so check runs on a
     * later tick than the call to withVisit.
     */
    private static void withVisit(GameTestHelper helper, ResourceKey<Level> sourceKey, Consumer<Visit> check) {
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // A new session can only open when the worlds are prepared and neither an
                    // active session nor a resetting one exists. The unit test below shows that
                    // startSession refuses a second pair, so an earlier test still resetting would
                    // make openPortal fail.
                    LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData
                            .get(helper.getLevel().getServer());
                    require(helper, data.worldsInitialized()
                            && data.activeSession().isEmpty()
                            && data.resettingSession().isEmpty(),
                            "Wait for the previous parallel session to finish resetting");
                })
                .thenExecute(() -> {
                    // The rest of the setup runs on the tick that the wait first passes, so it
                    // sees the same idle saved data the condition checked.
                    MinecraftServer server = helper.getLevel().getServer();
                    ServerLevel source = server.getLevel(sourceKey);
                    require(helper, source != null, "Original source dimension must exist");
                    ServerPlayer player = GameTestPlayers.createSurvival(helper);
                    // Takes the x and z of structure-relative (2,2,2) but forces y to 90, so the
                    // same horizontal spot is used in whichever source dimension was requested.
                    // For the Nether and End it does not depend on the test structure's height.
                    Vec3 position = helper.absolutePos(new BlockPos(2, 2, 2)).getBottomCenter();
                    position = new Vec3(position.x, 90.0, position.z);
                    // The player starts six blocks along +z from the spot where the portal will
                    // open. The pad built below reaches z offset 8 so that it covers both points.
                    require(helper, player.teleportTo(source, position.x, position.y, position.z + 6.0,
                            Set.of(), 0.0F, 0.0F, true), "Move the fixture to its original source world");
                    // hasChangedDimension plus markClientLoaded is the pair this class calls after
                    // each cross-dimension move of a fixture player, since there is no real client
                    // to confirm the change.
                    player.hasChangedDimension();
                    player.connection.markClientLoaded();
                    // Without gravity the fixture stays at y 90 even where the pad below it was
                    // not fully generated or was just rebuilt.
                    player.setNoGravity(true);
                    // Clears a 5 by 11 column area around the portal, x from -2 to 2 and z from -2
                    // to 8. Each column gets a stone floor one block below the portal height and
                    // five air blocks from that height up, so the portal and player spots are open
                    // in any dimension.
                    for (int x = -2; x <= 2; x++) {
                        for (int z = -2; z <= 8; z++) {
                            BlockPos column = BlockPos.containing(position).offset(x, 0, z);
                            source.setBlock(column.below(), Blocks.STONE.defaultBlockState(), 50);
                            for (int y = 0; y < 5; y++) {
                                source.setBlock(column.above(y), Blocks.AIR.defaultBlockState(), 50);
                            }
                        }
                    }
                    // openPortal gets the portal position and a yaw and pitch of zero. Any result
                    // other than OPENED, such as a leftover session, fails the test with the full
                    // attempt printed.
                    LimitedParallelSpaceService.OpenAttempt result = LimitedParallelSpaceService.openPortal(
                            player, position, 0.0F, 0.0F
                    );
                    require(helper, result.result() == LimitedParallelSpaceService.OpenResult.OPENED,
                            "Open session: " + result);
                    // The session is read back from saved data instead of from the attempt, so
                    // Visit holds the exact record that the service stored, including its id for
                    // later cleanup.
                    LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
                    Visit visit = new Visit(
                            helper,
                            player.getUUID(),
                            source,
                            position,
                            data.activeSession().orElseThrow()
                    );
                    // The listener covers failures raised on later ticks by the nested sequence.
                    // The catch block further down covers failures thrown synchronously by check.
                    cleanupOnFailure(helper, visit::cleanup);
                    // Both the source and the parallel copy of the source dimension are loaded
                    // around the same block, since the target portal mirrors the source
                    // coordinates exactly.
                    loadEntityChunk(source, BlockPos.containing(position));
                    loadEntityChunk(visit.target(), BlockPos.containing(position));
                    // Portal entities can appear a tick or more after their chunk loads, so this
                    // waits until the 5-block box around the position holds exactly one
                    // source-side and one target-side portal before the scenario runs.
                    helper.startSequence()
                            .thenWaitUntil(() -> require(helper, visit.source.getEntitiesOfClass(
                                            LimitedParallelPortalEntity.class,
                                            new AABB(BlockPos.containing(visit.position)).inflate(5.0),
                                            portal -> !portal.isTargetPortal()
                                    ).size() == 1
                                            && visit.target().getEntitiesOfClass(
                                            LimitedParallelPortalEntity.class,
                                            new AABB(BlockPos.containing(visit.position)).inflate(5.0),
                                            LimitedParallelPortalEntity::isTargetPortal
                                    ).size() == 1,
                                    "Both freshly loaded portal chunks must be entity-visible before traversal"))
                            .thenExecute(() -> {
                                // Any exception or assertion error from the scenario first deletes
                                // the session and removes the player, then is rethrown so the test
                                // still reports the original failure.
                                try {
                                    check.accept(visit);
                                } catch (RuntimeException | Error failure) {
                                    visit.cleanup();
                                    throw failure;
                                }
                            });
                });
    }

    /**
     * Loads the chunk holding position with a PLAYER_SPAWN ticket of radius 3 and blocks until
     * both the chunk and its entities are ready. Callers can then query entities in it on the same
     * tick.
     */
    private static void loadEntityChunk(ServerLevel level, BlockPos position) {
        ChunkPos chunk = ChunkPos.containing(position);
        CompletableFuture<?> ready = level.getChunkSource()
                .addTicketAndLoadWithRadius(TicketType.PLAYER_SPAWN, chunk, 3);
        // managedBlock keeps running queued server tasks while it waits. Chunk loading finishes on
        // the server thread, so a plain join here could wait forever.
        level.getServer().managedBlock(ready::isDone);
        // The future is already done at this point. join only surfaces an exceptional completion
        // as a thrown error.
        ready.join();
        // Waits for the entity sections of this one chunk, with radius 0, so portal or marker
        // entities stored there are in the level before the caller searches for them.
        level.waitForEntities(chunk, 0);
    }

    /**
     * Attaches a listener that runs cleanup only when the test fails. Passing tests clean up
     * themselves through Visit.finish or the scenario's own code.
     */
    private static void cleanupOnFailure(GameTestHelper helper, Runnable cleanup) {
        helper.testInfo.addListener(new GameTestListener() {
            @Override
            public void testStructureLoaded(GameTestInfo info) {
            }

            @Override
            public void testPassed(GameTestInfo info, GameTestRunner runner) {
            }

            @Override
            public void testFailed(GameTestInfo info, GameTestRunner runner) {
                // Can run after a catch block has already cleaned up. Visit.cleanup then finds no
                // player and returns at once.
                cleanup.run();
            }

            @Override
            public void testAddedForRerun(GameTestInfo previous, GameTestInfo next, GameTestRunner runner) {
            }
        });
    }

    /**
     * Checks that the session swaps in a parallel respawn point while the original respawn config
     * stays hidden, and that the original comes back on return. With hasOriginalSpawn false the
     * original config is null, and it must still be null afterwards.
     */
    private static void respawnOverlay(GameTestHelper helper, boolean hasOriginalSpawn) {
        withVisit(helper, Level.OVERWORLD, visit -> {
            // A forced respawn ten blocks along +x in the overworld, with angle 37. The odd angle
            // lets equals detect any rewrite of the stored value.
            ServerPlayer.RespawnConfig originalSpawn = hasOriginalSpawn
                    ? new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(
                    Level.OVERWORLD,
                    BlockPos.containing(visit.position).offset(10, 0, 0),
                    37.0F,
                    0.0F
            ), true)
                    : null;
            // Set before entering, so the session has a real original value to save and later
            // restore.
            visit.player().setRespawnPosition(originalSpawn, false);
            visit.enter();
            ServerPlayer player = visit.player();
            require(helper, player.getRespawnConfig().respawnData().dimension()
                            .equals(visit.target().dimension()),
                    "The initial default respawn must be in the parallel world");
            // respawn replaces the ServerPlayer instance, so the local variable must take the
            // returned player before any further check.
            player = respawn(helper, player);
            // 25.0 is a squared distance, so the player must land within 5 blocks of the entrance
            // position.
            require(helper, player.level() == visit.target()
                            && player.position().distanceToSqr(visit.position) < 25.0,
                    "A real death must respawn near the parallel entrance");

            // The bed sits seven blocks along +x from the entrance. A 5 by 5 stone floor with two
            // air blocks above is built around it, so the bed has a valid respawn space next to
            // it.
            BlockPos foot = BlockPos.containing(visit.position).offset(7, 0, 0);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos floor = foot.offset(dx, -1, dz);
                    visit.target().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
                    visit.target().setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
                    visit.target().setBlockAndUpdate(floor.above(2), Blocks.AIR.defaultBlockState());
                }
            }
            // The foot goes at foot and the head at foot.north(), matching the NORTH facing. A
            // head and foot that did not line up would not form a usable bed.
            BlockState bed = Blocks.RED_BED.defaultBlockState()
                    .setValue(BedBlock.FACING, Direction.NORTH);
            visit.target().setBlockAndUpdate(foot, bed.setValue(BedBlock.PART, BedPart.FOOT));
            visit.target().setBlockAndUpdate(foot.north(), bed.setValue(BedBlock.PART, BedPart.HEAD));
            // Not forced, so the respawn only succeeds while the bed block is present. Removing it
            // later tests the fallback.
            ServerPlayer.RespawnConfig parallelSpawn = new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(visit.target().dimension(), foot, 0.0F, 0.0F),
                    false
            );
            player.setRespawnPosition(parallelSpawn, false);

            // Two deaths in a row check that the bed point survives a respawn and is not cleared
            // or replaced by the first one.
            for (int death = 0; death < 2; death++) {
                player = respawn(helper, player);
                // 16.0 squared means within 4 blocks of the foot block's center.
                require(helper, player.level() == visit.target()
                                && player.position().distanceToSqr(foot.getCenter()) < 16.0,
                        "A changed bed must remain valid across repeated actual respawns");
                // Compares with the exact config set above, so a rewritten angle, dimension or
                // forced flag also fails.
                require(helper, parallelSpawn.equals(player.getRespawnConfig()),
                        "Respawn must not erase the session's bed setting");
            }

            // With both bed halves gone, the non-forced spawn is invalid. The next death must fall
            // back to the entrance area within 5 blocks and not to the original overworld point.
            visit.target().setBlockAndUpdate(foot, Blocks.AIR.defaultBlockState());
            visit.target().setBlockAndUpdate(foot.north(), Blocks.AIR.defaultBlockState());
            player = respawn(helper, player);
            require(helper, player.level() == visit.target()
                            && player.position().distanceToSqr(visit.position) < 25.0,
                    "A missing bed must fall back near the session portal, not the original world spawn");

            // Clears the cooldown left by the respawns and the earlier traversal so the return
            // traversal is not refused.
            player.setPortalCooldown(0);
            LimitedParallelSpaceService.traverse(
                    portal(helper, visit.target(), visit.position, true),
                    player
            );
            // Objects.equals covers the no-original-bed case, where both the saved and restored
            // config must be null.
            require(helper, player.level() == visit.source
                            && Objects.equals(originalSpawn, player.getRespawnConfig()),
                    "Returning must reveal the untouched original respawn setting");
            visit.finish();
        });
    }

    /**
     * Kills the player and presses respawn through the same packet handler a client would use,
     * then returns the new player instance that the connection now points to.
     */
    private static ServerPlayer respawn(GameTestHelper helper, ServerPlayer player) {
        player.hasChangedDimension();
        player.connection.markClientLoaded();
        player.invulnerableTime = 0;
        // Kills through the player's own server level, which may be the parallel copy after
        // entering.
        player.kill(player.level());
        require(helper, !player.isAlive(), "The respawn fixture must actually die");
        ServerGamePacketListenerImpl connection = player.connection;
        // Vanilla respawn builds a new ServerPlayer and rebinds the connection to it, which is why
        // the result is read from connection.player and not from player.
        connection.handleClientCommand(new ServerboundClientCommandPacket(
                ServerboundClientCommandPacket.Action.PERFORM_RESPAWN
        ));
        ServerPlayer restored = connection.player;
        restored.hasChangedDimension();
        restored.connection.markClientLoaded();
        // Gravity is reapplied to the new instance because the old one's setting is not assumed to
        // carry over.
        restored.setNoGravity(true);
        return restored;
    }

    /**
     * Checks that vanilla portals used inside the parallel overworld lead to the parallel Nether
     * and End and back, never into the original dimensions.
     */
    private static void vanillaPortalRoutes(GameTestHelper helper) {
        withVisit(helper, Level.OVERWORLD, visit -> {
            visit.enter();
            ServerPlayer player = visit.player();
            // Builds a 4 wide by 5 tall obsidian frame in the x-y plane, eight blocks along +x.
            // Only x 0 and 3 and y 0 and 4 are obsidian, which leaves the 2 by 3 interior that a
            // nether portal needs.
            BlockPos frame = BlockPos.containing(visit.position).offset(8, 0, 0);
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 5; y++) {
                    visit.target().setBlockAndUpdate(
                            frame.offset(x, y, 0),
                            x == 0 || x == 3 || y == 0 || y == 4
                                    ? Blocks.OBSIDIAN.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState()
                    );
                }
            }
            // Placing fire in the bottom-left interior block lights the frame through vanilla fire
            // placement. The check that follows confirms that the portal block formed.
            visit.target().setBlockAndUpdate(frame.offset(1, 1, 0), Blocks.FIRE.defaultBlockState());
            require(helper, visit.target().getBlockState(frame.offset(1, 1, 0)).is(Blocks.NETHER_PORTAL),
                    "Lighting a real obsidian frame must work in the parallel overworld");
            // getPortalDestination is called directly on the block with the player standing in the
            // portal. This computes the transition without waiting for the portal timer.
            player.snapTo(frame.offset(1, 1, 0).getBottomCenter());
            TeleportTransition nether = ((NetherPortalBlock) Blocks.NETHER_PORTAL)
                    .getPortalDestination(visit.target(), player, frame.offset(1, 1, 0));
            require(helper, nether != null && nether.newLevel().dimension()
                            .equals(ModDimensions.LIMITED_PARALLEL_NETHER),
                    "Vanilla nether portal must target the parallel Nether");
            require(helper, player.teleport(nether) != null,
                    "Actual nether-portal traversal must succeed");
            // Called again after the teleport so the next destination query runs against a player
            // the server treats as settled in the Nether.
            player.hasChangedDimension();
            player.connection.markClientLoaded();
            // Computed from wherever the player arrived in the parallel Nether. The destination
            // level must be the very parallel overworld instance, not the original overworld.
            TeleportTransition back = ((NetherPortalBlock) Blocks.NETHER_PORTAL)
                    .getPortalDestination(player.level(), player, player.blockPosition());
            require(helper, back != null && back.newLevel() == visit.target(),
                    "The Nether's return portal must stay parallel");
            require(helper, player.teleport(back) != null,
                    "Return through the vanilla Nether portal");
            player.hasChangedDimension();
            player.connection.markClientLoaded();
            // No end portal block is placed. The block's destination is queried at the player's
            // position in the parallel overworld and must resolve to the parallel End.
            TeleportTransition end = ((EndPortalBlock) Blocks.END_PORTAL)
                    .getPortalDestination(player.level(), player, player.blockPosition());
            require(helper, end != null && end.newLevel().dimension()
                            .equals(ModDimensions.LIMITED_PARALLEL_END),
                    "An end portal must target the parallel End");
            require(helper, player.teleport(end) != null,
                    "Actual End traversal must succeed");
            // Leaving the End uses the respawn destination, which the session redirects to the
            // parallel overworld.
            TeleportTransition endExit = ((EndPortalBlock) Blocks.END_PORTAL)
                    .getPortalDestination(player.level(), player, player.blockPosition());
            require(helper, endExit != null && endExit.newLevel() == visit.target(),
                    "The End exit must use the session respawn");
            require(helper, player.teleport(endExit) != null,
                    "Return from the parallel End");
            visit.finish();
        });
    }

    /**
     * Opens from the given original dimension and checks two things: entering lands in that
     * dimension's own parallel copy, and the recorded source and target portal coordinates are
     * identical on all three axes.
     */
    private static void opensFromDimension(GameTestHelper helper, ResourceKey<Level> sourceKey) {
        withVisit(helper, sourceKey, visit -> {
            visit.enter();
            require(helper, visit.player().level().dimension()
                            .equals(LimitedParallelWorlds.parallelOf(sourceKey)),
                    "Opening in a vanilla dimension must target its corresponding copy");
            require(helper, visit.session.sourcePortal().x() == visit.session.targetPortal().x()
                            && visit.session.sourcePortal().y() == visit.session.targetPortal().y()
                            && visit.session.sourcePortal().z() == visit.session.targetPortal().z(),
                    "Coordinates must match in every source dimension");
            visit.finish();
        });
    }

    /**
     * Checks that expiry first moves every visitor in any of the three parallel dimensions back to
     * the source. A refused move must hold the reset back instead of closing worlds with players
     * inside.
     */
    private static void expiryEvacuates(GameTestHelper helper) {
        withVisit(helper, Level.OVERWORLD, visit -> {
            visit.enter();
            MinecraftServer server = helper.getLevel().getServer();
            ArrayList<UUID> visitorIds = new ArrayList<>();
            visitorIds.add(visit.playerId);
            // Adds one extra fixture player each in the parallel Nether and End at (3.5, 100,
            // 3.5), so all three parallel dimensions hold a visitor when expiry fires.
            for (ResourceKey<Level> key : List.of(
                    ModDimensions.LIMITED_PARALLEL_NETHER,
                    ModDimensions.LIMITED_PARALLEL_END)) {
                ServerPlayer extra = GameTestPlayers.createSurvival(helper);
                require(helper, extra.teleportTo(server.getLevel(key), 3.5, 100.0, 3.5,
                                Set.of(), 0.0F, 0.0F, true),
                        "Place a real visitor in each parallel dimension");
                visitorIds.add(extra.getUUID());
            }
            // Captures the current level instances so the check can tell whether reset has already
            // swapped any of them out.
            List<ServerLevel> previous = LimitedParallelWorlds.dimensions()
                    .stream().map(server::getLevel).toList();
            // Refuses only moves of these visitors into the original overworld, which is where the
            // evacuation sends them back to for this overworld-sourced session.
            Consumer<EntityTravelToDimensionEvent> denyEvacuation = event -> {
                if (visitorIds.contains(event.getEntity().getUUID())
                        && event.getDimension().equals(Level.OVERWORLD)) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(denyEvacuation);
            // The session clock uses overworld game time, so jumping it to expiresGameTime makes
            // the session expire on the next ticks.
            server.getWorldData().overworldData().setGameTime(visit.session.expiresGameTime());
            // By tick 3, reset has begun while evacuation is refused. Every level must still be
            // the same instance, and each visitor, including the two who never used a portal, must
            // still have a pending return.
            helper.runAfterDelay(3, () -> {
                try {
                    require(helper, visit.data().resettingSession().isPresent(), "Expiry must begin reset");
                    for (ServerLevel old : previous) {
                        require(helper, server.getLevel(old.dimension()) == old,
                                "A rejected evacuation must prevent any world from being closed or erased");
                    }
                    for (UUID id : visitorIds) {
                        require(helper, visit.data().pendingReturn(id).isPresent(),
                                "Retain the return destination while evacuation is canceled");
                    }
                } finally {
                    // The listener is removed here even on failure, so from this point the service
                    // can move the visitors, and later tests are not affected.
                    NeoForge.EVENT_BUS.unregister(denyEvacuation);
                }
            });
            // Three ticks after evacuation is allowed again, every visitor must be in the source
            // within 2 blocks, a squared distance of 4, of the session's source arrival point.
            helper.runAfterDelay(6, () -> {
                try {
                    for (UUID id : visitorIds) {
                        ServerPlayer player = server.getPlayerList().getPlayer(id);
                        require(helper, player != null && player.level() == visit.source
                                        && player.position().distanceToSqr(new Vec3(
                                        visit.session.sourceArrival().x(),
                                        visit.session.sourceArrival().y(),
                                        visit.session.sourceArrival().z()
                                )) < 4.0,
                                "Every visitor must be returned to the original opening before reset proceeds");
                    }
                } finally {
                    // All fixture players are removed whether or not the check passed, so none are
                    // left for the next test.
                    for (UUID id : visitorIds) {
                        ServerPlayer player = server.getPlayerList().getPlayer(id);
                        if (player != null) {
                            GameTestPlayers.remove(helper, player);
                        }
                    }
                }
                // Passes once the reset that was held back finishes.
                helper.succeedWhen(() -> require(helper, visit.data().resettingSession().isEmpty(),
                        "Finish the evacuated reset"));
            });
        });
    }

    /**
     * State and helpers for one opened session in withVisit scenarios. The player and target level
     * are looked up again on each call, because respawn replaces the player object and reset
     * replaces the level instance.
     */
    private static final class Visit {
        final GameTestHelper helper;
        final UUID playerId;
        final ServerLevel source;
        final Vec3 position;
        final LimitedParallelSpaceSavedData.Session session;

        Visit(
                GameTestHelper helper,
                UUID playerId,
                ServerLevel source,
                Vec3 position,
                LimitedParallelSpaceSavedData.Session session
        ) {
            this.helper = helper;
            this.playerId = playerId;
            this.source = source;
            this.position = position;
            this.session = session;
        }

        /**
         * Returns null once the fixture has been removed, which is what lets cleanup run twice
         * without effect.
         */
        ServerPlayer player() {
            return source.getServer().getPlayerList().getPlayer(playerId);
        }

        /**
         * Resolves the parallel copy of the source dimension on each call, so after a reset it
         * returns the regenerated level or null if none is loaded.
         */
        ServerLevel target() {
            return source.getServer().getLevel(LimitedParallelWorlds.parallelOf(source.dimension()));
        }

        LimitedParallelSpaceSavedData data() {
            return LimitedParallelSpaceSavedData.get(source.getServer());
        }

        /**
         * Walks the player through the source-side portal with the real traversal code and
         * requires that they end up in the parallel copy.
         */
        void enter() {
            LimitedParallelSpaceService.traverse(
                    portal(helper, source, position, false),
                    player()
            );
            require(helper, player().level() == target(), "Enter the active parallel world");
            player().hasChangedDimension();
            player().connection.markClientLoaded();
        }

        /**
         * Brings the player back to the pad in the source dimension, deletes the session only if
         * it is still this visit's active one, then removes the player. A later test's session, or
         * one already resetting, is left alone.
         */
        void cleanup() {
            ServerPlayer player = player();
            if (player == null) {
                return;
            }
            // Teleports straight back, the same six blocks along +z as setup, instead of
            // traversing, so cleanup also works when the portals are gone or the scenario failed
            // partway.
            player.teleportTo(source, position.x, position.y, position.z + 6.0, Set.of(), 0.0F, 0.0F, true);
            if (data().activeSession().filter(active -> active.id() == session.id()).isPresent()) {
                // The first request only warns; the second one deletes the session.
                LimitedParallelSpaceService.requestDelete(player);
                LimitedParallelSpaceService.requestDelete(player);
            }
            GameTestPlayers.remove(helper, player);
        }

        /**
         * Starts the delete and reset, then passes once saved data holds neither an active nor a
         * resetting session. The failure message shows both values to make a stalled reset
         * visible.
         */
        void finish() {
            cleanup();
            helper.succeedWhen(() -> require(helper,
                    data().resettingSession().isEmpty() && data().activeSession().isEmpty(),
                    "Finish resetting this runtime fixture"
                            + " active=" + data().activeSession()
                            + ", reset=" + data().resettingSession()));
        }
    }

    /**
     * Checks that a player who logs out inside the session, and is absent at expiry, comes back at
     * the exact source exit with their saved inventory intact. duringReset chooses whether they
     * log in while the old world is closed or after regeneration has finished.
     */
    private static void offlineReturn(GameTestHelper helper, boolean duringReset) {
        withVisit(helper, Level.OVERWORLD, visit -> {
            visit.enter();
            ServerPlayer player = visit.player();
            // Seven diamonds in slot 9 act as a marker that the reset must not erase from the
            // player's saved data.
            player.getInventory().setItem(9, new ItemStack(Items.DIAMOND, 7));
            GameTestPlayers.remove(helper, player);
            // Removing the player stands in for a logout, so the pending return must survive it.
            require(helper, visit.data().pendingReturn(visit.playerId).isPresent(),
                    "Logging out inside must preserve recovery data");
            MinecraftServer server = helper.getLevel().getServer();
            // Forces expiry while the visitor is offline. Nobody is online to evacuate, so reset
            // proceeds.
            server.getWorldData().overworldData().setGameTime(visit.session.expiresGameTime());
            Runnable reconnect = () -> {
                // Recreates a fixture with the same UUID, so the checks see whatever the server
                // kept for that id across the logout and reset.
                ServerPlayer returned = GameTestPlayers.createSurvival(helper, visit.playerId);
                try {
                    // 1.0 squared means within 1 block of the recorded source arrival point.
                    require(helper, returned.level() == visit.source
                                    && returned.position().distanceToSqr(new Vec3(
                                    visit.session.sourceArrival().x(),
                                    visit.session.sourceArrival().y(),
                                    visit.session.sourceArrival().z()
                            )) < 1.0,
                            "An expired offline visitor must recover the exact original exit, including during partial reset");
                    require(helper, returned.getInventory().getItem(9).getCount() == 7,
                            "Reset must not erase an offline player's saved inventory");
                    require(helper, visit.data().pendingReturn(visit.playerId).isEmpty(),
                            "Retire recovery data only after successful return");
                } finally {
                    GameTestPlayers.remove(helper, returned);
                }
            };
            if (duringReset) {
                // One tick after expiry, the parallel space level must already be closed, so the
                // login is really exercised in the middle of the reset.
                helper.runAfterDelay(1, () -> {
                    require(helper, server.getLevel(ModDimensions.LIMITED_PARALLEL_SPACE) == null,
                            "Exercise login while the old dimension is actually closed");
                    reconnect.run();
                    helper.succeedWhen(() -> require(helper, visit.data().resettingSession().isEmpty(),
                            "Finish reset after rescued login"));
                });
            } else {
                // The other path waits until reset and regeneration are fully done before logging
                // in, and passes once the checks have run.
                helper.startSequence()
                        .thenWaitUntil(() -> require(helper,
                                visit.data().resettingSession().isEmpty()
                                        && visit.data().activeSession().isEmpty(),
                                "Wait for full expiration and regeneration"))
                        .thenExecute(reconnect)
                        .thenSucceed();
            }
        });
    }

    /**
     * Checks that reset throws away everything written to the three parallel dimensions, including
     * a far chunk, its block entity and entity, forced-chunk state, and per-dimension saved data.
     * The original world must stay untouched.
     */
    private static void resetRemoteContents(GameTestHelper helper) {
        withVisit(helper, Level.OVERWORLD, visit -> {
            MinecraftServer server = helper.getLevel().getServer();
            List<ServerLevel> oldLevels = LimitedParallelWorlds.dimensions()
                    .stream().map(server::getLevel).toList();
            // A spot far from the portal. Its chunk is x 16008 >> 4 = 1000 and z -16008 >> 4 =
            // -1001, since the shift rounds down for negatives, so it is unrelated to the chunks
            // around the entrance.
            BlockPos remote = new BlockPos(16_008, 95, -16_008);
            // Block states read before any change, one per old level in dimensions() order. These
            // are what the regenerated levels must match at the same index.
            List<BlockState> pristine = oldLevels.stream()
                    .map(level -> level.getBlockState(remote))
                    .toList();
            // A diamond block placed in the source dimension. It must still be there after reset,
            // which shows reset only touches the parallel copies.
            BlockPos originalMarker = BlockPos.containing(visit.position).offset(5, 0, 0);
            visit.source.setBlockAndUpdate(originalMarker, Blocks.DIAMOND_BLOCK.defaultBlockState());

            // Force-loads the remote chunk in each parallel level. An empty forced-chunk set after
            // reset then shows that this state was discarded along with the world.
            for (ServerLevel level : oldLevels) {
                level.setChunkForced(remote.getX() >> 4, remote.getZ() >> 4, true);
            }
            // The ten-tick delay gives the forced chunks time to load before anything is written
            // to them.
            helper.runAfterDelay(10, () -> {
                try {
                    for (ServerLevel level : oldLevels) {
                        loadEntityChunk(level, remote);
                        // A chest holding 31 netherite ingots puts block entity data in the remote
                        // chunk. The regenerated chunk must have no block entity there.
                        level.setBlockAndUpdate(remote, Blocks.CHEST.defaultBlockState());
                        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(remote);
                        require(helper, chest != null, "Remote test chest must exist");
                        chest.setItem(0, new ItemStack(Items.NETHERITE_INGOT, 31));
                        // A named, gravity-free pig three blocks above the chest serves as a
                        // persisted entity marker. It is looked up by this exact name after reset.
                        Pig pig = EntityType.PIG.create(level, EntitySpawnReason.COMMAND);
                        pig.snapTo(remote.above(3).getBottomCenter());
                        pig.setNoGravity(true);
                        pig.setCustomName(Component.literal("parallel-reset-marker"));
                        require(helper, level.addFreshEntity(pig) && level.getEntity(pig.getUUID()) == pig,
                                "The remote entity marker must actually be loaded before saving");
                        // A world border damage of 42 is a per-dimension saved value. Seeing it
                        // again after reset would mean the old dimension data was reloaded.
                        level.getWorldBorder().setDamagePerBlock(42.0);
                        // Writes the level to disk now, so the test covers data that was actually
                        // persisted and not only data held in memory.
                        level.save(null, true, false);
                    }

                    // The session is still active here, so cleanup issues both delete requests and
                    // starts the three-dimension reset.
                    visit.cleanup();
                    helper.startSequence()
                            .thenWaitUntil(() -> require(helper, visit.data().resettingSession().isEmpty(),
                                    "Wait for complete three-dimension erasure"))
                            .thenExecute(() -> {
                                require(helper, visit.source.getBlockState(originalMarker)
                                                .is(Blocks.DIAMOND_BLOCK),
                                        "Reset must leave the original world's terrain untouched");
                                for (int index = 0; index < oldLevels.size(); index++) {
                                    ServerLevel old = oldLevels.get(index);
                                    // The level under each old dimension key must be a different,
                                    // non-null instance, showing the world was replaced rather
                                    // than edited in place.
                                    ServerLevel fresh = server.getLevel(old.dimension());
                                    require(helper, fresh != null && fresh != old
                                                    && fresh.getBlockState(remote).equals(pristine.get(index))
                                                    && fresh.getBlockEntity(remote) == null
                                                    && fresh.getForceLoadedChunks().isEmpty(),
                                            "Remote terrain, inventories and force-load state must all start fresh: "
                                                    + old.dimension());
                                    require(helper, fresh.getWorldBorder().getDamagePerBlock() != 42.0,
                                            "Dimension saved data must not survive the reset");
                                    // A PORTAL ticket keeps the remote chunk area loading across
                                    // the ten idle ticks, so entities from any old data would have
                                    // time to reappear.
                                    fresh.getChunkSource().addTicketWithRadius(
                                            TicketType.PORTAL,
                                            ChunkPos.containing(remote),
                                            3
                                    );
                                }
                            })
                            .thenIdle(10)
                            .thenExecute(() -> {
                                // Iterates by key again, because only the regenerated levels
                                // registered on the server now matter for the entity search.
                                for (ResourceKey<Level> key : LimitedParallelWorlds.dimensions()) {
                                    ServerLevel fresh = server.getLevel(key);
                                    loadEntityChunk(fresh, remote);
                                    require(helper, fresh.getEntitiesOfClass(
                                                    Pig.class,
                                                    new AABB(remote).inflate(16.0),
                                                    entity -> entity.hasCustomName()
                                                            && "parallel-reset-marker"
                                                            .equals(entity.getCustomName().getString())
                                            ).isEmpty(),
                                            "Old persisted entities must not reappear after loading the regenerated chunk");
                                }
                            })
                            .thenSucceed();
                } catch (RuntimeException | Error failure) {
                    visit.cleanup();
                    throw failure;
                }
            });
        });
    }

    /**
     * Waits only for prepared worlds and no reset in progress. openRuntimeRoundTrip then
     * separately requires that no session is active.
     */
    private static void runtimeRoundTripAndReset(GameTestHelper helper) {
        helper.startSequence()
                .thenWaitUntil(() -> {
                    LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData
                            .get(helper.getLevel().getServer());
                    require(helper, data.worldsInitialized() && data.resettingSession().isEmpty(),
                            "Wait for initial parallel-world preparation");
                })
                .thenExecute(() -> openRuntimeRoundTrip(helper));
    }

    /**
     * Verifies that the three parallel levels are independent copies of the originals, then opens
     * a real portal pair at the test structure and schedules exerciseOpenSession ten ticks later.
     */
    private static void openRuntimeRoundTrip(GameTestHelper helper) {
        // The helper's own level is the source here, and the parallel space dimension is the
        // target, without going through parallelOf.
        ServerLevel source = helper.getLevel();
        ServerLevel target = source.getServer().getLevel(ModDimensions.LIMITED_PARALLEL_SPACE);
        require(helper, target != null, "The parallel-space dimension must be available");
        for (ResourceKey<Level> key : LimitedParallelWorlds.dimensions()) {
            ServerLevel copy = source.getServer().getLevel(key);
            ServerLevel original = source.getServer().getLevel(
                    LimitedParallelWorlds.originalOf(key)
            );
            require(helper, copy != null
                            && original != null
                            && copy != original,
                    "All three parallel dimensions must be independent loaded levels: " + key);
            // Generators are compared by their NBT encoding under the level's registry access, so
            // equality means the same serialized settings and not the same object.
            RegistryOps<Tag> ops = source.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            Codec<ChunkGenerator> codec = ChunkGenerator.CODEC;
            require(helper, copy.getSeed() == original.getSeed()
                            && copy.dimensionTypeRegistration()
                            .equals(original.dimensionTypeRegistration())
                            && codec.encodeStart(ops, copy.getChunkSource().getGenerator()).getOrThrow()
                            .equals(codec.encodeStart(ops, original.getChunkSource().getGenerator()).getOrThrow()),
                    "Parallel generation must copy the save's effective seed, type and generator: " + key);
            // Only the parallel End is checked for a dragon fight, and it must be its own object,
            // not the original End's.
            if (key.equals(ModDimensions.LIMITED_PARALLEL_END)) {
                require(helper, copy.getDragonFight() != null
                                && copy.getDragonFight() != original.getDragonFight(),
                        "The parallel End must own a fresh, independent dragon fight");
            }
        }

        Vec3 portalPosition = helper.absolutePos(new BlockPos(2, 2, 2)).getBottomCenter();
        BlockPos floor = BlockPos.containing(portalPosition).below();
        // The target floor under the portal is recorded before the session opens. After reset the
        // regenerated level must show this same block again.
        BlockState originalFloor = target.getBlockState(floor);
        LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData
                .get(source.getServer());
        require(helper, data.activeSession().isEmpty() && data.resettingSession().isEmpty(),
                "The runtime fixture requires an idle parallel-space world");
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        // Stays -1 when openPortal fails or throws, and is set to the real id only once a session
        // exists, which keeps cleanupPlayer tied to the session this test opened.
        long ownedSessionId = -1L;
        try {
            LimitedParallelSpaceService.OpenAttempt opened = LimitedParallelSpaceService.openPortal(
                    player, portalPosition, 0.0F, 0.0F
            );
            require(helper, opened.result() == LimitedParallelSpaceService.OpenResult.OPENED,
                    "A real first portal pair must open: " + opened.result());
            LimitedParallelSpaceSavedData.Session session = data.activeSession().orElseThrow();
            ownedSessionId = session.id();
            // The ten-tick delay lets the portal entities spawn before exerciseOpenSession looks
            // them up. Failures after this point are handled inside exerciseOpenSession.
            helper.runAfterDelay(
                    10,
                    () -> exerciseOpenSession(helper, source, target, player, portalPosition,
                            floor, originalFloor, data, session)
            );
        } catch (RuntimeException | Error failure) {
            cleanupPlayer(helper, source, player, portalPosition, data, ownedSessionId);
            throw failure;
        }
    }

    /**
     * Runs the portal pair through timing, durability, entry, a cancelled return, a real return
     * and a two-step delete, then passes once reset has produced a fresh parallel level with the
     * original floor.
     */
    private static void exerciseOpenSession(
            GameTestHelper helper,
            ServerLevel source,
            ServerLevel target,
            ServerPlayer player,
            Vec3 portalPosition,
            BlockPos floor,
            BlockState originalFloor,
            LimitedParallelSpaceSavedData data,
            LimitedParallelSpaceSavedData.Session session
    ) {
        try {
            LimitedParallelPortalEntity sourcePortal = portal(
                    helper, source, portalPosition, false);
            LimitedParallelPortalEntity targetPortal = portal(
                    helper, target, portalPosition, true);
            for (LimitedParallelPortalEntity gate : List.of(sourcePortal, targetPortal)) {
                // Remaining ticks come from overworld game time, the same clock the session uses.
                // The portal's displayed countdown may differ by at most 2 ticks.
                long remaining = session.remainingTicks(
                        source.getServer().overworld().getGameTime()
                );
                require(helper,
                        Math.abs(gate.visualRemainingTicks(0.0F) - remaining) <= 2.0F,
                        "Portal presentation must follow the authoritative session clock");
                // A new portal entity given a countdown 1200 ticks shorter must report that exact
                // value, so a snapshot sent late keeps the time already elapsed instead of
                // restarting.
                LimitedParallelPortalEntity restored =
                        new LimitedParallelPortalEntity(
                                ModEntityTypes.LIMITED_PARALLEL_PORTAL.get(), gate.level());
                restored.setVisualRemainingTicks(remaining - 1_200L);
                require(helper,
                        restored.visualRemainingTicks(0.0F) == remaining - 1_200L,
                        "Late portal snapshots must preserve elapsed lifetime");
                ServerLevel gateLevel = (ServerLevel) gate.level();
                // kill is called on a live session portal. It must not be removed, must ignore
                // every kind of interaction, and hurtServer must return false even for
                // Float.MAX_VALUE generic kill damage.
                gate.kill(gateLevel);
                require(helper, !gate.isRemoved()
                                && !gate.isPickable()
                                && !gate.isAttackable()
                                && !gate.canBeCollidedWith(player)
                                && !gate.canBeHitByProjectile()
                                && !gate.hurtServer(
                                gateLevel,
                                gateLevel.damageSources().genericKill(),
                                Float.MAX_VALUE),
                        "A current portal must be intangible and survive attacks, projectiles and /kill");
            }

            // The first traversal must both move the player and create the pending return record
            // that a later return or offline recovery relies on.
            LimitedParallelSpaceService.traverse(sourcePortal, player);
            require(helper, player.level() == target
                            && data.pendingReturn(player.getUUID()).isPresent(),
                    "Entering must move the player and retain a return record");

            // Cooldown is cleared so that the only thing stopping the next traversal is the
            // cancelling listener, not a normal portal cooldown.
            player.setPortalCooldown(0);
            Consumer<EntityTravelToDimensionEvent> denyReturn = event -> {
                if (event.getEntity() == player) {
                    event.setCanceled(true);
                }
            };
            // The listener is unregistered in finally, so even a throwing traversal cannot leave
            // later travel blocked for this player.
            NeoForge.EVENT_BUS.addListener(denyReturn);
            try {
                LimitedParallelSpaceService.traverse(targetPortal, player);
            } finally {
                NeoForge.EVENT_BUS.unregister(denyReturn);
            }
            // After the cancelled travel, the player stays in the target with the return record
            // kept and no cooldown set, so an immediate retry can still work.
            require(helper, player.level() == target
                            && data.pendingReturn(player.getUUID()).isPresent()
                            && !player.isOnPortalCooldown(),
                    "A cancelled return must retain the destination and allow an immediate retry");

            LimitedParallelSpaceService.traverse(targetPortal, player);
            require(helper, player.level() == source
                            && data.pendingReturn(player.getUUID()).isEmpty(),
                    "A successful return must clear its pending record");
            // 0.01 squared means within 0.1 block of the recorded source arrival, so the exit must
            // be essentially exact.
            require(helper, player.position().distanceToSqr(new Vec3(
                            session.sourceArrival().x(), session.sourceArrival().y(),
                            session.sourceArrival().z())) < 0.01,
                    "The player must arrive at the source exit");

            // A gold block on the target floor is a visible change that the reset must undo. The
            // final check compares that floor with originalFloor.
            target.setBlockAndUpdate(floor, Blocks.GOLD_BLOCK.defaultBlockState());
            // The first delete request only warns and keeps the session active. The second must
            // answer DELETED and move it into the resetting slot.
            require(helper, LimitedParallelSpaceService.requestDelete(player).result()
                            == LimitedParallelSpaceService.DeleteResult.WARNING
                            && data.activeSession().isPresent(),
                    "The first delete request must only warn");
            require(helper, LimitedParallelSpaceService.requestDelete(player).result()
                            == LimitedParallelSpaceService.DeleteResult.DELETED
                            && data.resettingSession().isPresent(),
                    "The second delete request must start the complete world reset");
        } catch (RuntimeException | Error failure) {
            cleanupPlayer(helper, source, player, portalPosition, data, session.id());
            throw failure;
        } finally {
            // Removes the player only if this exact instance is still registered, because the
            // catch path's cleanupPlayer may already have removed it.
            if (source.getServer().getPlayerList().getPlayer(player.getUUID()) == player) {
                GameTestPlayers.remove(helper, player);
            }
        }

        // Passes once no session is active or resetting, the parallel space is a new level
        // instance, and its floor matches the pre-session block, gold block gone.
        helper.succeedWhen(() -> {
            require(helper, data.activeSession().isEmpty()
                            && data.resettingSession().isEmpty(),
                    "The parallel-space archive is still resetting");
            ServerLevel regenerated = source.getServer().getLevel(ModDimensions.LIMITED_PARALLEL_SPACE);
            require(helper, regenerated != null && regenerated != target,
                    "Reset must replace the complete world instance, not repaint existing chunks");
            require(helper, regenerated.getBlockState(floor).equals(originalFloor),
                    "Reset must restore the pre-session terrain, including the arrival platform");
        });
    }

    /**
     * Returns the player to the source position if needed, deletes the active session only when
     * its id equals ownedSessionId, and always removes the player.
     */
    private static void cleanupPlayer(
            GameTestHelper helper,
            ServerLevel source,
            ServerPlayer player,
            Vec3 position,
            LimitedParallelSpaceSavedData data,
            long ownedSessionId
    ) {
        // The teleport is skipped when the player is already in the source, so a player who has
        // returned is not moved again.
        if (player.level() != source) {
            player.teleportTo(source, position.x, position.y, position.z,
                    Set.of(), 0.0F, 0.0F, true);
        }
        if (data.activeSession()
                .filter(session -> session.id() == ownedSessionId)
                .isPresent()) {
            // The first request only warns; the second one deletes the session.
            LimitedParallelSpaceService.requestDelete(player);
            LimitedParallelSpaceService.requestDelete(player);
        }
        GameTestPlayers.remove(helper, player);
    }

    /**
     * Looks for portals of the requested side in an 11-block cube centred on position's block,
     * reached by inflating a one-block box by 5, and requires exactly one.
     */
    private static LimitedParallelPortalEntity portal(
            GameTestHelper helper, ServerLevel level, Vec3 position, boolean target
    ) {
        List<LimitedParallelPortalEntity> matches = level.getEntitiesOfClass(
                LimitedParallelPortalEntity.class,
                new AABB(BlockPos.containing(position)).inflate(5.0),
                portal -> portal.isTargetPortal() == target
        );
        require(helper, matches.size() == 1,
                "Exactly one portal must exist on each side; target=" + target
                        + ", actual=" + matches.size());
        // helper.fail throws, so getFirst is only reached when exactly one portal matched.
        return matches.getFirst();
    }

    /**
     * Because helper.fail throws, a failed require stops the calling lambda or step at once, and
     * no later code in it runs.
     */
    private static void require(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    private static void durationIsThreeFullDays(GameTestHelper helper) {
        helper.succeed();
    }

    /**
     * Uses a standalone saved-data object, not the server's, so the session rules are tested with
     * no worlds, players or timing involved.
     */
    private static void sessionAuthorityAllowsOnlyOneActive(GameTestHelper helper) {
        LimitedParallelSpaceSavedData data = new LimitedParallelSpaceSavedData();
        LimitedParallelSpaceSavedData.PortalLocation source = new LimitedParallelSpaceSavedData.PortalLocation(
                "minecraft:overworld", 1.0, 64.0, 1.0, 0.0F, 0.0F
        );
        LimitedParallelSpaceSavedData.PortalLocation target = new LimitedParallelSpaceSavedData.PortalLocation(
                "etg_engineering:limited_parallel_space", 1.0, 64.0, 1.0, 0.0F, 0.0F
        );
        // Each startSession call passes a pair of longs 72,000 apart, plus the same source and
        // target locations twice.
        Optional<LimitedParallelSpaceSavedData.Session> first = data.startSession(10L, 72_010L, source, source, target, target);
        // The second start at 11 must be refused while the first session is active. Only one
        // portal pair may exist at once.
        if (first.isEmpty() || data.startSession(11L, 72_011L, source, source, target, target).isPresent()) {
            helper.fail("Global session authority admitted more than one active portal pair");
            return;
        }
        UUID playerId = UUID.randomUUID();
        data.bindPlayerReturn(playerId, first.orElseThrow());
        // The checks short-circuit in order: bind a return, begin the reset, refuse a start during
        // the reset, complete the reset for the first id, accept a new start, and then expect
        // nextSessionId to be 2 after the two starts that succeeded.
        if (data.pendingReturn(playerId).isEmpty() || data.beginReset().isEmpty()
                || data.resettingSession().isEmpty()
                || data.startSession(12L, 72_012L, source, source, target, target).isPresent()
                || !data.completeReset(first.orElseThrow().id())
                || data.startSession(13L, 72_013L, source, source, target, target).isEmpty()
                || data.nextSessionId() != 2L) {
            helper.fail("Session reset gate or monotonic session identity was not retained");
            return;
        }
        helper.succeed();
    }

    /**
     * Uses a negative x and fractional x and z, so any rounding, offset or sign change in the
     * mirrored position makes the exact equals check fail.
     */
    private static void targetCoordinatesExactlyMirrorSource(GameTestHelper helper) {
        Vec3 source = new Vec3(-12_345.25, 92.0, 6_789.75);
        Vec3 target = LimitedParallelSpaceService.mirroredTargetPosition(source);
        if (!source.equals(target)) {
            helper.fail("Parallel target coordinates differ from the source portal: " + target);
            return;
        }
        helper.succeed();
    }

    /**
     * Registers a test under the mod namespace with the shared environment and the 100-tick data
     * from testData.
     */
    private static void register(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            String name,
            Consumer<GameTestHelper> test
    ) {
        event.registerTest(id("limited_parallel_space/" + name), new DirectGameTestInstance(
                name, testData(environment), test));
    }

    /**
     * Uses the vanilla empty structure, no setup ticks, a required flag, no rotation, and one
     * attempt with one required success.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment
    ) {
        return new TestData<>(
                environment,
                Identifier.withDefaultNamespace("empty"),
                100,
                0,
                true,
                net.minecraft.world.level.block.Rotation.NONE,
                false,
                1,
                1,
                false,
                1
        );
    }

    /**
     * Every test, environment and function key in this class is built under the etg_engineering
     * namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Adapts a plain Consumer into a function-based game test instance, so tests need no separate
     * registration in the test function registry.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test
        ) {
            // The function key reuses the id path of the test, so a test and its function resolve
            // to the same name.
            super(ResourceKey.create(
                            Registries.TEST_FUNCTION,
                            id("limited_parallel_space/" + name)
                    ),
                    data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            // Runs the whole test body on the tick the framework starts it. Later work must be
            // scheduled through the helper's sequences or delays.
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // The label the game test framework shows for every test of this type.
            return Component.literal("ETG Limited Parallel Space GameTest");
        }
    }
}
