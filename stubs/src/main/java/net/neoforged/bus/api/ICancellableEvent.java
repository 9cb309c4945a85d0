// Stand-in for the loader's cancellable-event interface; written from the mod's calls.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) { ((Event) this).canceled = canceled; }

    default boolean isCanceled() { return ((Event) this).canceled; }
}
