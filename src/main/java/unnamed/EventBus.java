/*
 * Delivers events to callbacks registered per event class, running each callback on the executor
 * it was subscribed with. Events dispatched before drainPendingEvents is first called are held in
 * a queue. Draining takes that queue, sets the field to null and replays the events, and from then
 * on dispatchEvent sends each event straight to its subscribers.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class EventBus implements EventSubscriptions, EventPublishing {
    /**
     * Maps an event class to its callbacks and their executors; the outer HashMap is not
     * thread-safe, so subscribe updates it under the bus lock.
     */
    public final Map<Class<?>, ConcurrentHashMap<EventCallback, Executor>> listeners = new HashMap();
    public Queue<BusEvent> pendingEvents = new ArrayDeque();
    public final Executor callbackExecutor;

    public EventBus(Executor executor) {
        this.callbackExecutor = executor;
    }

    public static void notifySubscriber(Map.Entry entry, BusEvent event) {
        ((EventCallback)entry.getKey()).handle(event);
    }

    @Override
    public synchronized void subscribe(Class type, Executor executor, EventCallback subscriber) {
        Checks.notNull(type);
        Checks.notNull(subscriber);
        Checks.notNull(executor);
        if (!this.listeners.containsKey(type)) {
            this.listeners.put(type, new ConcurrentHashMap());
        }

        ((ConcurrentHashMap)this.listeners.get(type)).put(subscriber, executor);
    }

    public void drainPendingEvents() {
        Collection eventsToDispatch;
        // The queue is swapped out under the lock but dispatched outside it; because the field is
        // already null, each dispatchEvent below delivers instead of re-queuing, and a later drain
        // finds nothing.
        synchronized(this) {
            Queue pending = this.pendingEvents;
            if (pending != null) {
                eventsToDispatch = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                eventsToDispatch = null;
            }
        }

        if (eventsToDispatch != null) {
            Iterator iterator = eventsToDispatch.iterator();

            while(iterator.hasNext()) {
                Object event = iterator.next();
                TypeChecks.check(event);
                this.dispatchEvent((BusEvent)event);
            }
        }

    }

    public final synchronized Set getSubscribers(BusEvent event) {
        throw null;
    }

    public void dispatchEvent(BusEvent event) {
        Checks.notNull(event);
        // While events are still being queued, hold this one for later delivery.
        synchronized(this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }

        Iterator iterator = this.getSubscribers(event).iterator();

        while(iterator.hasNext()) {
            Map.Entry eventAndSubscriber = (Map.Entry)iterator.next();
            ((Executor)eventAndSubscriber.getValue()).execute(new DispatchTask(eventAndSubscriber, event));
        }
    }
}
