/*
 * Linked-list node holding a thread. The default constructor records the current thread, while
 * SENTINEL leaves it null.
 */
package unnamed;

public final class Waiter {
   public static final Waiter SENTINEL = new Waiter(0);
   public volatile Thread thread;
   public volatile Waiter next;

   public Waiter() {
      QueueOwner.ATOMIC_HELPER.lazySetThread(this, Thread.currentThread());
   }

   public Waiter(int unused) {}
}
