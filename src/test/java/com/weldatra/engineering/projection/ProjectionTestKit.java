/*
 * Helpers shared by the projection tests. They join test players at given spots and keep a static
 * list of them, so leaveAll after each test can log them all out and clear the one client preview
 * state. They run item use directly through the main-hand item, build a fixed two-block plan and a
 * player holding it, place Area Projectors, and hand payloads to the registered server handlers.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.ModTestHost.Tester;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Test players for the projection tests: they keep the messages the mod sends them. */
public final class ProjectionTestKit {
    private ProjectionTestKit() {
    }

    /**
     * join adds each test player here and leaveAll clears it, so the list only holds players still
     * joined in the current test.
     */
    private static final List<Tester> JOINED = new ArrayList<>();

    /** Logs out every player these tests joined, so their previews stop reaching the one client. */
    static void leaveAll() {
        for (Tester player : JOINED) {
            // Every player is taken out of the server's player list before the list is cleared,
            // and a tick lets the server process the logouts before the client state is wiped.
            ModTestHost.server().getPlayerList().remove(player);
        }
        JOINED.clear();
        ModTestHost.tick(1);
        ProjectionPreviewClientState.clear();
    }

    static Tester join(String name, BlockPos at) {
        Tester player = ModTestHost.join(name);
        // The half-block offsets put the player in the middle of the block column, standing at the
        // block's lower y.
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        JOINED.add(player);
        return player;
    }

    static InteractionResult useOn(ServerPlayer player, BlockPos pos, Direction face) {
        ItemStack stack = player.getMainHandItem();
        // This calls the item's own useOn with a hit at the centre of the given face, so the
        // clicked block's own interaction never runs.
        return stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
    }

    static InteractionResult use(ServerPlayer player) {
        // This is a use with nothing targeted, the kind that turns the held plan in the preview
        // tests.
        return player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    static ProjectionBlueprintData twoBlockPlan() {
        // The plan is 2 × 1 × 1 with a zero origin, with stone at (0, 0, 0) and oak planks at (1,
        // 0, 0). Once positioned, the stone lands on the anchor and the planks one block east of
        // it.
        return new ProjectionBlueprintData(2, 1, 1, BlockPos.ZERO, List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.OAK_PLANKS.defaultBlockState())));
    }

    /** A player holding a blueprint that embeds {@link #twoBlockPlan()}. */
    static Tester holder(String name, BlockPos at) {
        Tester player = join(name, at);
        ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        // The plan is written into the item before it is put in the main hand, so the player holds
        // a recorded blueprint.
        ProjectionBlueprintCodec.store(blueprint, twoBlockPlan());
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprint);
        return player;
    }

    static AreaProjectorBlockEntity projectorAt(BlockPos pos) {
        // Setting the block creates its block entity, and the cast fails if what is read back at
        // that spot is not an AreaProjectorBlockEntity.
        ModTestHost.level().setBlockAndUpdate(pos, ModBlocks.AREA_PROJECTOR.get().defaultBlockState());
        return (AreaProjectorBlockEntity) ModTestHost.level().getBlockEntity(pos);
    }

    static BlockHitResult hit(BlockPos pos) {
        // The hit is on the top face at the block's centre. openDraft uses it to open the
        // projector.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** Sends a client-to-server payload through its codec to its server handler. */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.deliver(payload, player, false);
    }
}
