/*
 * Runs periodically to fetch scores once when a followed match is near and ScoreService.running is
 * false, and cancels its own schedule when nothing is followed.
 */
package th.prinelix.app;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

/**
 * Periodic job that polls scores once while a followed match is near and
 * the score service is not running.
 */
public final class ScoreJob extends JobService {
  /**
   * Holds the run that is waiting for its poll callback. It is cleared on stop, so a late callback
   * cannot finish a stopped job.
   */
  private JobParameters active;

  @Override public boolean onStartJob(JobParameters params) {
    if (!ScoreAlerts.hasWork(this, false)) {
      getSystemService(JobScheduler.class).cancel(ScoreAlerts.JOB);
      return false;
    }
    if (ScoreService.running || !ScoreAlerts.hasWork(this, true)) return false;
    active = params;
    ScoreAlerts.poll(getApplicationContext(), () ->
      new Handler(Looper.getMainLooper()).post(() -> {
        if (active != params) return;
        active = null; jobFinished(params, false);
      }));
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    active = null; return false; // the next periodic run rechecks the window
  }
}
