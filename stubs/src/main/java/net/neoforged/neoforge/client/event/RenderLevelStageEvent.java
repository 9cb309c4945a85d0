// Stand-in for the loader's level render stage events; written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {}

    public static class AfterOpaqueFeatures extends RenderLevelStageEvent {}

    public static class AfterLevel extends RenderLevelStageEvent {}
}
