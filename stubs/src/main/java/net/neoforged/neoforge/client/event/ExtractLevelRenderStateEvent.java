// Stand-in for the loader's level render state extraction event; written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public class ExtractLevelRenderStateEvent extends Event {
    private final LevelRenderState renderState;
    private final ClientLevel level;

    public ExtractLevelRenderStateEvent(LevelRenderState renderState, ClientLevel level) {
        this.renderState = renderState;
        this.level = level;
    }

    public LevelRenderState getRenderState() { return renderState; }

    public ClientLevel getLevel() { return level; }
}
