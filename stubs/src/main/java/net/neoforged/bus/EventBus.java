// Stand-in for the loader's event bus: dispatch by event type and priority, with cancellation.
package net.neoforged.bus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;

public final class EventBus implements IEventBus {
    private record Listener(EventPriority priority, long order, Class<?> type, Consumer<Object> body,
                            Map<Class<?>, Boolean> accepts) {}

    private final List<Listener> listeners = new ArrayList<>();
    private long order;

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        add(EventPriority.NORMAL, null, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Class<T> type, Consumer<T> listener) {
        add(priority, type, listener);
    }

    @SuppressWarnings("unchecked")
    private synchronized void add(EventPriority priority, Class<?> type, Consumer<?> listener) {
        listeners.add(new Listener(priority, order++, type, (Consumer<Object>) listener, new ConcurrentHashMap<>()));
        listeners.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
    }

    @Override
    public synchronized void unregister(Object listener) {
        listeners.removeIf(entry -> entry.body == listener);
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Listener listener : snapshot) {
            // A canceled event reaches no later listener, even one that the loader would let
            // receive canceled events.
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) {
                break;
            }
            if (listener.type != null ? listener.type.isInstance(event)
                    : listener.accepts.getOrDefault(event.getClass(), true)) {
                dispatch(listener, event);
            }
        }
        return event;
    }

    // A listener added without its type casts the event in its own lambda frame; a cast failure
    // there (hidden frames are left out of the trace, so dispatch is then the top frame) means the
    // listener takes another event type. Once that cast site runs hot the JVM throws a preallocated
    // exception with an empty trace, which counts the same for an event type this listener hasn't seen.
    private static void dispatch(Listener listener, Event event) {
        try {
            listener.body.accept(event);
            if (listener.type == null) {
                listener.accepts.put(event.getClass(), true);
            }
        } catch (ClassCastException exception) {
            StackTraceElement[] trace = exception.getStackTrace();
            boolean atLambda = listener.type == null && (trace.length == 0 ? !listener.accepts.containsKey(event.getClass())
                    : trace[0].getClassName().contains("$$Lambda")
                    || trace[0].getClassName().equals(EventBus.class.getName()) && trace[0].getMethodName().equals("dispatch"));
            if (!atLambda) {
                throw exception;
            }
            listener.accepts.put(event.getClass(), false);
        }
    }
}
