// Stand-in for the loader's event bus interface; written from the mod's calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Class<T> type, Consumer<T> listener);

    void unregister(Object listener);

    <T extends Event> T post(T event);
}
