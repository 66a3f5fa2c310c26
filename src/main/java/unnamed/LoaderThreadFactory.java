/*
 * Makes every thread a daemon named MurmurDictionaryLoader, so these threads alone do not keep the
 * JVM running.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class LoaderThreadFactory implements ThreadFactory {
  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "MurmurDictionaryLoader");
    thread.setDaemon(true);
    return thread;
  }
}
