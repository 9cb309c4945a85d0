// Stand-in for the loader's game event bus holder; written from the mod's calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {}
}
