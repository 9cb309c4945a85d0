// Stand-in for the loader's frame events; written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    public static class Pre extends RenderFrameEvent {}
}
