// Stand-in for the host's API: runs jobs once or periodically on a shared scheduler while someone uses it.
package org.sonatype.nexus.common.scheduling;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class PeriodicJobService
{
  private ScheduledExecutorService executor;

  private int users;

  public synchronized void startUsing() {
    if (users++ == 0) {
      executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "periodic-jobs");
        thread.setDaemon(true);
        return thread;
      });
    }
  }

  public synchronized void stopUsing() {
    if (--users == 0) {
      executor.shutdownNow();
    }
  }

  public synchronized void runOnce(final Runnable job, final int delaySeconds) {
    executor.schedule(job, delaySeconds, TimeUnit.SECONDS);
  }

  public synchronized PeriodicJob schedule(final Runnable job, final Duration delay, final Duration interval) {
    ScheduledFuture<?> future =
        executor.scheduleAtFixedRate(job, delay.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
    return () -> future.cancel(false);
  }

  public interface PeriodicJob
  {
    void cancel();
  }
}
