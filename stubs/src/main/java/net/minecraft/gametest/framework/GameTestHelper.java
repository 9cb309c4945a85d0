// Stand-in for Minecraft's GameTestHelper (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class GameTestHelper {
    public final GameTestInfo testInfo;
    private final GameTestRunner runner = new GameTestRunner();

    public GameTestHelper(GameTestInfo testInfo) { this.testInfo = testInfo; }

    public ServerLevel getLevel() { return testInfo.getLevel(); }
    /**
     * Only adds the origin; Minecraft also rotates the position by the test's rotation around the
     * origin.
     */
    public BlockPos absolutePos(BlockPos relative) { return testInfo.getTestOrigin().offset(relative); }
    public BlockState getBlockState(BlockPos pos) { return getLevel().getBlockState(absolutePos(pos)); }
    public void setBlock(BlockPos pos, Block block) { setBlock(pos, block.defaultBlockState()); }
    public void setBlock(BlockPos pos, BlockState state) { getLevel().setBlock(absolutePos(pos), state, Block.UPDATE_ALL); }
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos, Class<T> type) {
        BlockEntity be = getLevel().getBlockEntity(absolutePos(pos));
        if (!type.isInstance(be)) throw assertionException("Expected " + type.getSimpleName() + " at " + pos + ", found " + be);
        return type.cast(be);
    }
    public void assertBlockPresent(Block block, BlockPos pos) {
        if (!getBlockState(pos).is(block)) throw assertionException("Expected " + block + " at " + pos);
    }
    public void assertBlockNotPresent(Block block, BlockPos pos) {
        if (getBlockState(pos).is(block)) throw assertionException("Did not expect " + block + " at " + pos);
    }
    public void pullLever(BlockPos pos) {
        // No check that a lever is there, so another block fails with a ClassCastException;
        // Minecraft asserts the lever first.
        BlockState state = getBlockState(pos);
        ((LeverBlock) state.getBlock()).pull(state, getLevel(), absolutePos(pos), null);
    }
    public void useBlock(BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos abs = absolutePos(pos);
        getLevel().getBlockState(abs).useItemOn(player.getItemInHand(InteractionHand.MAIN_HAND), getLevel(), player, InteractionHand.MAIN_HAND, hit);
    }
    public Player makeMockPlayer(GameType gameType) {
        // Only instabuild follows the game type; Minecraft's mock player also overrides isCreative
        // and isSpectator from it.
        Player player = new Player(getLevel(), new GameProfile(UUID.randomUUID(), "test-mock-player")) {};
        player.getAbilities().instabuild = gameType.isCreative();
        return player;
    }
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos pos) {
        E mob = type.create(getLevel(), EntitySpawnReason.COMMAND);
        BlockPos abs = absolutePos(pos);
        mob.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0.0F, 0.0F);
        // The mob keeps its AI here; Minecraft's version calls removeFreeWill on it.
        getLevel().addFreshEntity(mob);
        return mob;
    }

    public GameTestAssertException assertionException(String message) { return new GameTestAssertException(message); }
    public GameTestAssertException assertionException(BlockPos pos, Component message) { return new GameTestAssertException(message.getString() + " at " + absolutePos(pos)); }
    public void fail(String message) { throw assertionException(message); }
    public void succeed() { testInfo.succeed(runner); }
    public void succeedWhen(Runnable condition) {
        testInfo.schedule(1, () -> {
            try {
                condition.run();
                succeed();
            } catch (GameTestAssertException e) {
                succeedWhen(condition);
            }
        });
    }
    public void runAfterDelay(long ticks, Runnable task) { testInfo.schedule(ticks, task); }
    public void runBeforeTestEnd(Runnable task) { testInfo.beforeEnd(task); }
    public GameTestSequence startSequence() { return new GameTestSequence(this); }
}
