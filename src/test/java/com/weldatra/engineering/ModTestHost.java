package com.weldatra.engineering;

import com.mojang.authlib.GameProfile;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.fml.loading.Launcher;

/**
 * The mod as the launcher starts it (client side included), once per test run, on a fresh world
 * folder. Tests share it, so each works in its own spot of the overworld.
 */
public final class ModTestHost {
    private static MinecraftServer server;

    private ModTestHost() {
    }

    /**
     * Synchronized so concurrent callers start only one server. If startup fails, server stays
     * null and the next call retries.
     */
    public static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                server = Launcher.start(Files.createTempDirectory("etg-world"), true);
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }
        return server;
    }

    public static ServerLevel level() {
        return server().overworld();
    }

    /** Runs a console command (operator) and returns what it said. */
    public static List<String> run(String command) {
        // Collects only what the command says during this call.
        List<String> said = new ArrayList<>();
        server().getCommands().performPrefixedCommand(
                server().createCommandSourceStack().withSource(message -> said.add(message.getString())), command);
        return said;
    }

    public static void tick(int times) {
        for (int i = 0; i < times; i++) {
            Launcher.tick(server());
        }
    }

    /** A player placed in the overworld on an open connection, as a client joining does. */
    public static Tester join(String name) {
        // A name-based UUID, so the same name always gives the same player UUID.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        Tester player = new Tester(profile);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building the channel attaches the connection to it, so packets sent to the player have
        // somewhere to go without a network.
        new EmbeddedChannel(connection);
        server().getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    /** Keeps the chat and overlay messages the mod sends it. */
    public static final class Tester extends ServerPlayer {
        public final List<String> said = new ArrayList<>();

        private Tester(GameProfile profile) {
            super(ModTestHost.server(), ModTestHost.level(), profile, ClientInformation.createDefault());
        }

        @Override
        public void sendOverlayMessage(Component message) {
            said.add(message.getString());
        }

        @Override
        public void sendSystemMessage(Component message) {
            said.add(message.getString());
        }

        public String last() {
            // Returns an empty string when nothing has been said.
            return said.isEmpty() ? "" : said.getLast();
        }

        public boolean heard(String keyPart) {
            // Substring match, so part of a translation key is enough.
            return said.stream().anyMatch(message -> message.contains(keyPart));
        }
    }
}
