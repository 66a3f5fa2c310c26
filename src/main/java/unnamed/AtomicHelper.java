package unnamed;

/**
 * Atomic stores and compare-and-set steps on Waiter nodes and on a QueueOwner's fields.
 */
public abstract class AtomicHelper {
    public abstract void lazySetNext(Waiter waiter, Waiter next);

    public abstract void lazySetThread(Waiter waiter, Thread thread);

    public abstract boolean casState(QueueOwner owner, NodeState expected);

    public abstract boolean casValue(QueueOwner owner, Object expected, Object update);

    public abstract boolean casNext(QueueOwner owner, Waiter expected, Waiter update);
}
