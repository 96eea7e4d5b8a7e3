/*
 * Runs cache-update tasks on a shared cached thread pool and turns away, with a log line instead
 * of a queue, any request made while the previous one is still marked running.
 */
package com.lanvebex.cv.vocabulary;

import com.lanvebex.cv.misc.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheUpdater {
  public static class SmallWrapper implements Runnable {
    private Runnable task;

    public SmallWrapper(Runnable task) {
      this.task = task;
    }

    @Override
    public void run() {
      try {
        // Waiting on the future keeps isRunning set until the task itself ends; the cached pool
        // gives the task its own thread, so this wait does not hold it up.
        ourThreadPool.submit(task).get();
        Log.startup("Cache update done.");
      } catch (ExecutionException | InterruptedException e) {
        // a failed update is ignored
      } finally {
        isRunning = false;
      }
    }
  }
  private static ExecutorService ourThreadPool = Executors.newCachedThreadPool();
  private static volatile boolean isRunning = false;

  /**
   * Being synchronized makes the check and set of isRunning one step, so two concurrent callers
   * cannot both start an update.
   */
  public static synchronized void requestCacheUpdate(Runnable task) {
    if (isRunning) {
      Log.startup("Sorry, cache updater is already busy...");
    } else {
      isRunning = true;
      Log.startup("Starting cache update...");
      ourThreadPool.submit(new SmallWrapper(task));
    }
  }

  public static void shutdown() {
    ourThreadPool.shutdownNow();
  }
}
