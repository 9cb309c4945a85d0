// Stand-in for Minecraft's KeyMapping (no registry serves it); written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        return false;
    }

    public record Category(Identifier id) {
    }
}
