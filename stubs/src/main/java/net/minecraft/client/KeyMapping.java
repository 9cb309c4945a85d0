// Stand-in for Minecraft's KeyMapping (no registry serves it); written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final int keyCode;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Always false here, unlike Minecraft, which reports queued presses.
     */
    public boolean consumeClick() {
        return false;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == keyCode;
    }

    public record Category(Identifier id) {
    }
}
