/*
 * Robolectric tests for score polling. Both the ScoreService loop and a ScoreJob run fetch
 * /api/scores from Sites and must post exactly one alert for the starred match, whose score moves
 * from the synced 0-0 to the served 1-0. A third test passes a response stamped just over five
 * minutes old straight to ScoreAlerts.apply and expects nothing to change.
 */
package th.prinelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import example.Sites;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScoreAlertsTest {
  private MainActivity activity;

  /** Alerts on and a starred match 10 minutes into play at 0-0, handed in by the page. */
  @Before public void follow() throws Exception {
    Host.start();
    activity = Host.launch(Host.launcher()).get();
    ScoreAlerts.toggle(activity, true);
    ScoreAlerts.sync(activity, "[{\"id\":\"e:700001\",\"score\":\"0-0\",\"at\":"
      + (System.currentTimeMillis() - 600_000) + "}]");
    // The served table already says 1-0, so the first poll differs from the synced 0-0.
    Sites.match("e:700001", "1-0", "Home", "Away", false);
  }

  /**
   * The one alert must carry the match id as tag, the names around the score as text, and a
   * content intent for /match/700001/, and the saved score must have moved to 1-0.
   */
  private void assertOneAlertOpeningItsPage() {
    StatusBarNotification[] posted = Host.notifications().getActiveNotifications();
    assertEquals(1, posted.length);
    assertEquals("e:700001", posted[0].getTag());
    assertEquals("Home  1 – 0  Away",
      posted[0].getNotification().extras.getString("android.text"));
    assertEquals(ScoreAlerts.SITE + "/match/700001/", shadowOf(posted[0].getNotification()
      .contentIntent).getSavedIntent().getDataString());
    assertEquals("1-0", ScoreAlerts.saved(activity).optJSONObject("e:700001").optString("score"));
  }

  /**
   * Counts only notifications posted with id 715.
   */
  private static int scoreAlerts() {
    int count = 0;
    for (StatusBarNotification n : Host.notifications().getActiveNotifications()) {
      if (n.getId() == 715) count++;
    }
    return count;
  }

  @Test public void serviceLoopPollsAndAlertsOnce() throws Exception {
    ServiceController<ScoreService> service =
      Robolectric.buildService(ScoreService.class).create().startCommand(0, 1);
    assertTrue(ScoreService.running);
    Host.waitFor(() -> scoreAlerts() == 1);
    // With the FOREGROUND notification cancelled, the shared assertion finds exactly the one
    // alert.
    Host.notifications().cancel(ScoreAlerts.FOREGROUND);
    service.destroy();
    assertOneAlertOpeningItsPage();
  }

  @Test public void jobPollsAndAlertsOnce() throws Exception {
    ScoreJob job = Robolectric.buildService(ScoreJob.class).create().get();
    // Built with job id ScoreAlerts.JOB and empty extras; onStartJob returning true means the work
    // goes on until jobFinished is called, which the wait below watches for.
    JobParameters params = new JobParameters(null, "", ScoreAlerts.JOB, new PersistableBundle(),
      new Bundle(), null, 0, false, false, false, null, null, null);
    assertTrue(job.onStartJob(params));
    Host.waitFor(() -> shadowOf(job).getIsJobFinished());
    assertOneAlertOpeningItsPage();
  }

  @Test public void responseWithStaleTimeIsIgnored() throws Exception {
    // The at stamp is 301000 ms in the past, just over 300000 ms (five minutes); the test expects
    // no notification and the saved score still at 0-0.
    ScoreAlerts.apply(activity, new JSONObject(Sites.scores())
      .put("at", System.currentTimeMillis() - 301_000));
    assertEquals(0, Host.notifications().getActiveNotifications().length);
    assertEquals("0-0", ScoreAlerts.saved(activity).optJSONObject("e:700001").optString("score"));
  }
}
