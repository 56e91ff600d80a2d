// Stand-in for Forge 47 (net.minecraftforge.eventbus.EventBus): an in-memory event bus with
// @SubscribeEvent registration, addListener, priorities, cancellation and results.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void register(Object target) {
        synchronized (this) {
            for (Listener l : listeners) if (l.owner == target) return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || m.isBridge()) continue;
            if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but requires a single Event argument");
            m.setAccessible(true);
            found.add(new Listener(target, m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), null, m));
        }
        found.forEach(this::insert);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // The lambda's event type is read from its class, as Forge does with typetools.
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        // When typetools cannot resolve the lambda's event type, this stub keeps it as a listener
        // for every Event, where Forge throws IllegalStateException instead.
        insert(new Listener(consumer, type == TypeResolver.Unknown.class ? Event.class : type, priority, false, consumer, null));
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        insert(new Listener(consumer, eventType, priority, receiveCanceled, consumer, null));
    }

    @Override
    public synchronized void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        Listener[] snapshot;
        synchronized (this) { snapshot = listeners.toArray(new Listener[0]); }
        for (Listener l : snapshot) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            l.dispatch(event);
        }
        return event.isCanceled();
    }

    private synchronized void insert(Listener l) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority.ordinal() <= l.priority.ordinal()) i++;
        listeners.add(i, l);
    }

    private static final class Listener {
        final Object owner;
        final Class<?> type;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Object> consumer;
        final Method method;
        @SuppressWarnings("unchecked")
        Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<?> consumer, Method method) {
            this.owner = owner;
            this.type = type;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.consumer = (Consumer<Object>) consumer;
            this.method = method;
        }

        void dispatch(Event event) {
            if (!type.isInstance(event)) return;
            if (method != null) invokeMethod(event); else consumer.accept(event);
        }

        private void invokeMethod(Event event) {
            try {
                method.invoke(Modifier.isStatic(method.getModifiers()) ? null : owner, event);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException r) throw r;
                if (t instanceof Error err) throw err;
                throw new RuntimeException(t);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
