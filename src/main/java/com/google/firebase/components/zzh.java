/*
 * Runs a small event bus that maps each event type to its handlers, each paired with the executor
 * it runs on. Until zza() is called, publish only queues events. zza() takes the queue under the
 * lock, sets it to null and republishes the queued events in order; after that, publish dispatches
 * straight away. Subscribe, unsubscribe and the handler lookup hold the instance lock, while
 * handlers are started outside it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {

    /**
     * Executor given to handlers registered through the two-argument subscribe.
     */
    private final Executor zzc;

    /**
     * Keyed by the event's type class; lookup is an exact match on that class. Each handler
     * appears at most once per type, so subscribing it again only replaces its executor. The outer
     * HashMap is guarded by the instance lock, and the inner ConcurrentHashMap lets publish
     * iterate entries after the lock is released.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza = new HashMap<>();

    // Events published before zza() is called are queued here; null once drained.
    private Queue<com.google.firebase.events.Event<?>> zzb = new ArrayDeque<>();

    zzh(Executor defaultExecutor) {
        this.zzc = defaultExecutor;
    }

    /**
     * Returns the live entry set, not a copy, so publish iterates it outside the lock and may see
     * subscribes or unsubscribes made meanwhile; a type with no handlers gives an empty set.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(
            com.google.firebase.events.Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = zza.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    @Override
    public void publish(com.google.firebase.events.Event<?> event) {
        Preconditions.checkNotNull(event);
        // The queue check and the add share one lock with zza(), so an event is either queued
        // before the drain or dispatched directly.
        synchronized (this) {
            if (zzb != null) {
                zzb.add(event);
                return;
            }
        }

        // Each matching handler gets its own execute call on its paired executor.
        for (final Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
            entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> eventType, EventHandler<? super T> handler) {
        subscribe(eventType, zzc, handler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> eventType, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // The inner map is created on the first subscription for a type.
        if (!zza.containsKey(eventType)) {
            zza.put(eventType, new ConcurrentHashMap<>());
        }
        zza.get(eventType).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> eventType, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(handler);
        if (!zza.containsKey(eventType)) {
            return;
        }
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(eventType);
        handlers.remove(handler);
        // Dropping an emptied inner map makes later lookups for that type return the empty set.
        if (handlers.isEmpty()) {
            zza.remove(eventType);
        }
    }

    // Stops queueing and publishes everything queued so far.
    final void zza() {
        Queue<Event<?>> open;
        // Swapping in null under the lock means the queue is drained at most once, even if zza()
        // is called again.
        synchronized (this) {
            if (zzb != null) {
                open = zzb;
                zzb = null;
            } else {
                open = null;
            }
        }

        if (open != null) {
            // The queue is now null, so each publish here dispatches directly, in the order the
            // events were queued.
            for (Event<?> event : open) {
                publish(event);
            }
        }
    }
}
