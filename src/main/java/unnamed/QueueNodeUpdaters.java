/*
 * Implements AtomicHelper's operations with AtomicReferenceFieldUpdater instances supplied by the
 * caller, one per field: a waiter's thread and next link, and an owner's state, value and next
 * fields. The lazySet methods write without an immediate ordering guarantee. The cas methods retry
 * compareAndSet until it succeeds or the field no longer holds the expected value.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class QueueNodeUpdaters extends AtomicHelper {
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater waiterNextUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    public QueueNodeUpdaters(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater waiterNextUpdater,
                      AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater stateUpdater,
                      AtomicReferenceFieldUpdater valueUpdater) {
        this.threadUpdater = threadUpdater;
        this.waiterNextUpdater = waiterNextUpdater;
        this.nextUpdater = nextUpdater;
        this.stateUpdater = stateUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final void lazySetNext(Waiter waiter, Waiter next) {
        this.waiterNextUpdater.lazySet(waiter, next);
    }

    @Override
    public final void lazySetThread(Waiter waiter, Thread thread) {
        this.threadUpdater.lazySet(waiter, thread);
    }

    @Override
    public final boolean casState(QueueOwner owner, NodeState expected) {
        // No new value is taken: on success the state always becomes NodeState.SENTINEL.
        while (!this.stateUpdater.compareAndSet(owner, expected, NodeState.SENTINEL)) {
            if (this.stateUpdater.get(owner) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean casValue(QueueOwner owner, Object expected, Object update) {
        // Retries while the field still reads as expected, so false is returned only after a
        // different value has been seen.
        while (!this.valueUpdater.compareAndSet(owner, expected, update)) {
            if (this.valueUpdater.get(owner) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean casNext(QueueOwner owner, Waiter expected, Waiter update) {
        while (!this.nextUpdater.compareAndSet(owner, expected, update)) {
            if (this.nextUpdater.get(owner) != expected) {
                return false;
            }
        }
        return true;
    }

}
