// Stand-in for Minecraft's ServerGamePacketListenerImpl (no registry serves it): a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    private final Connection connection;
    public final ServerPlayer player;
    private boolean clientLoaded;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return NetworkRegistry.hasChannel(type, true); }
    public void markClientLoaded() { clientLoaded = true; }
    public void send(Packet<?> packet) { connection.send(packet); }
    /**
     * Both packet handlers do nothing in this stub, whereas Minecraft's process the attack and
     * client commands such as respawning.
     */
    public void handleAttack(ServerboundAttackPacket packet) {}
    public void handleClientCommand(ServerboundClientCommandPacket packet) {}
}
