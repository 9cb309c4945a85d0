// Stand-in for Minecraft's CommandSource (no registry serves it): where command feedback goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
