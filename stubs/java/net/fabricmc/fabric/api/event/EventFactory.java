// Stand-in for Fabric API's EventFactory: an event whose invoker calls the registered listeners
// in order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<T>() {
            private final List<T> listeners = new ArrayList<>();

            {
                update();
            }

            @Override
            public synchronized void register(T listener) {
                // Listeners run in registration order only; this stub has no phase-ordered
                // registration, which Fabric API's Event supports.
                listeners.add(listener);
                update();
            }

            @SuppressWarnings("unchecked")
            private void update() {
                T[] array = listeners.toArray((T[]) Array.newInstance(type, listeners.size()));
                invoker = invokerFactory.apply(array);
            }
        };
    }
}
