package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Holds a value, a listener state and the head of a stack of waiting threads. ATOMIC_HELPER
 * changes these fields, and those of each Waiter, atomically.
 */
public abstract class QueueOwner {
    public static final AtomicHelper ATOMIC_HELPER = new QueueNodeUpdaters(
            AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Thread.class, "thread"),
            AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Waiter.class, "next"),
            AtomicReferenceFieldUpdater.newUpdater(QueueOwner.class, Waiter.class, "next"),
            AtomicReferenceFieldUpdater.newUpdater(QueueOwner.class, NodeState.class, "state"),
            AtomicReferenceFieldUpdater.newUpdater(QueueOwner.class, Object.class, "value"));

    public volatile Object value;
    public volatile NodeState state;
    public volatile Waiter next;
}
