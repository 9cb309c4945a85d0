// Stand-in for Minecraft's Options (no registry serves it); written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, new KeyMapping.Category(Identifier.withDefaultNamespace("inventory")));
}
