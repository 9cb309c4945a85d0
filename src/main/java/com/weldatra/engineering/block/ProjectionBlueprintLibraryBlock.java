/*
 * Defines a block whose entity is the menu provider for the blueprint library screen. An
 * empty-hand use on the server first sends the player an open payload and then opens the entity's
 * menu. On the client, the click is only consumed.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.block.entity.ProjectionBlueprintLibraryBlockEntity;
import com.weldatra.engineering.network.ProjectionBlueprintLibraryOpenPayload;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Blueprint-library station; its block entity holds one blueprint and opens the library menu.
 */
public class ProjectionBlueprintLibraryBlock extends BaseEntityBlock {
    public static final MapCodec<ProjectionBlueprintLibraryBlock> CODEC = simpleCodec(ProjectionBlueprintLibraryBlock::new);

    public ProjectionBlueprintLibraryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<ProjectionBlueprintLibraryBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new ProjectionBlueprintLibraryBlockEntity(worldPosition, blockState);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // PASS when no library entity is present, leaving the click to other handlers.
        if (!(level.getBlockEntity(pos) instanceof ProjectionBlueprintLibraryBlockEntity library)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        // Menus can only be opened for a ServerPlayer; any other Player on the server still gets
        // SUCCESS_SERVER, but without a menu.
        if (player instanceof ServerPlayer serverPlayer) {
            // The client starts the library from a clean state each time it is opened.
            PacketDistributor.sendToPlayer(serverPlayer, new ProjectionBlueprintLibraryOpenPayload());
            // Comes after the payload, so the client's reset is queued ahead of the menu-open
            // packet on the same connection.
            serverPlayer.openMenu(library);
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
