// Stand-in for Minecraft's Connection (no registry serves it): a netty handler; packets sent are dropped.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private volatile boolean connected;

    /**
     * The flow argument is ignored here, unlike Minecraft's connection.
     */
    public Connection(PacketFlow receiving) {}

    @Override public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        connected = true;
    }

    public boolean isConnected() { return connected; }
    public void send(Packet<?> packet) {}
}
