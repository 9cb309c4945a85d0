/*
 * Creates and removes real connected server players for game tests. createSurvival reads any saved
 * data for the profile, spawns the player in the saved dimension or else the test level, and fires
 * the NeoForge loading event. It then joins the player to the server through an in-memory Netty
 * channel and puts it in survival mode. remove closes the player's open container and takes it off
 * the player list; the workbench tests pair each created player with a remove.
 */
package com.weldatra.engineering.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.event.EventHooks;

final class GameTestPlayers {
    private GameTestPlayers() {
    }

    static ServerPlayer createSurvival(GameTestHelper helper) {
        // A random UUID gives each call a fresh profile, so normally no saved data is found.
        return createSurvival(helper, UUID.randomUUID());
    }

    static ServerPlayer createSurvival(GameTestHelper helper, UUID playerId) {
        ServerLevel level = helper.getLevel();
        var cookie = CommonListenerCookie.createInitial(new GameProfile(playerId, "etg-test-player"),
                false);

        MinecraftServer server = level.getServer();
        var loaded = server.getPlayerList().loadPlayerData(new NameAndId(cookie.gameProfile()))
                .map(tag -> TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), tag));
        var position = loaded.flatMap(input -> input.read(ServerPlayer.SavedPosition.MAP_CODEC))
                .orElse(ServerPlayer.SavedPosition.EMPTY);
        ServerLevel spawnLevel = position.dimension()
                .map(server::getLevel)
                .orElse(level);
        ServerPlayer player = new ServerPlayer(server, spawnLevel, cookie.gameProfile(), cookie.clientInformation());
        loaded.ifPresent(player::load);
        EventHooks.firePlayerLoadingEvent(player, server.getPlayerList(), player.getStringUUID());

        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Attaching the connection as a handler of an in-memory EmbeddedChannel gives it a
        // channel, so placeNewPlayer can run without a network socket.
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // Marks the client as loaded so the server does not treat the player as still joining.
        player.connection.markClientLoaded();
        return player;
    }

    static void remove(GameTestHelper helper, ServerPlayer player) {
        // The container is closed first, while the player is still on the list, so the open menu's
        // close handling runs before removal.
        player.closeContainer();
        helper.getLevel().getServer().getPlayerList().remove(player);
    }
}
