/*
 * Robolectric tests that drive MainActivity the way a user and the system would. They launch it
 * from the launcher intent, reopen it from a score notification's content intent, click both menu
 * items, answer the permission request by hand and call the page bridge by reflection. Each test
 * starts from Host.start, which starts the Sites server, signs the installed package and resets
 * ScoreAlerts.lastFetch and ScoreService.running. Results are read back from the shadows of the
 * WebView, dialogs, toasts, notifications, JobScheduler and started services.
 */
package th.prinelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before public void host() throws Exception {
    Host.start();
  }

  /**
   * The WebView is the first child of the content frame because onCreate hands it straight to
   * setContentView; its shadow records the last loaded URL, the last evaluated script and the
   * registered bridge objects.
   */
  static ShadowWebView web(MainActivity activity) {
    return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content))
      .getChildAt(0));
  }

  /**
   * Checks that the merged manifest and resources reached the host: a provider under the updates
   * authority, an ic_score drawable (getIdentifier gives 0 when absent), and MainActivity as the
   * launch target.
   */
  @Test public void manifestIsRead() {
    PackageManager pm = Host.app().getPackageManager();
    assertNotNull(pm.resolveContentProvider("football.prinelix.app.updates", 0));
    assertNotEquals(0, Host.app().getResources().getIdentifier("ic_score", "drawable",
      Host.app().getPackageName()));
    assertEquals(MainActivity.class.getName(), Host.launcher().getComponent().getClassName());
  }

  /** The app's start, as the README runs it: prints what the app shows. */
  @Test public void start() throws Exception {
    // setup runs create, start, resume and visible, so onCreate has already loaded the first page
    // and registered the bridge.
    MainActivity activity = Host.launch(Host.launcher()).get();
    ShadowWebView page = web(activity);
    assertEquals(ScoreAlerts.SITE, page.getLastLoadedUrl());
    assertNotNull(page.getJavascriptInterface("PrinelixApp"));
    // The silent check on start finds the stand-in's newer release and offers it.
    Host.waitFor(() -> Host.dialog() != null);
    // Printed rather than asserted: the page, the latest toast (null if none was shown), every
    // dialog shown so far with title and message, and the extras of each active notification.
    System.out.println("page: " + page.getLastLoadedUrl());
    System.out.println("toast: " + Host.toast());
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
        + shadowOf((AlertDialog) dialog).getMessage());
    }
    for (StatusBarNotification n : Host.notifications().getActiveNotifications()) {
      System.out.println("notification: " + n.getNotification().extras);
    }
  }

  @Test public void notificationOpensItsPage() throws Exception {
    String match = ScoreAlerts.SITE + "/match/123456/";
    // Tag e:123456 is expected to become the match page /match/123456/ under SITE, read by
    // onCreate through page(getIntent()).
    Intent open = shadowOf(ScoreAlerts.message(Host.app(), ScoreAlerts.SCORES, "e:123456",
      "t", "b").build().contentIntent).getSavedIntent();
    ActivityController<MainActivity> cold = Host.launch(open);
    assertEquals(match, web(cold.get()).getLastLoadedUrl());
    ActivityController<MainActivity> running = Host.launch(Host.launcher());
    // An h: tag is expected to become the live page with focus set to the id; this intent reaches
    // onNewIntent instead of onCreate.
    running.newIntent(shadowOf(ScoreAlerts.message(Host.app(), ScoreAlerts.SCORES, "h:abc",
      "t", "b").build().contentIntent).getSavedIntent());
    assertEquals(ScoreAlerts.SITE + "/live/?focus=abc", web(running.get()).getLastLoadedUrl());
    // Only pages under SITE load.
    running.newIntent(new Intent("football.prinelix.SCORE").setData(
      android.net.Uri.parse("https://scores.example.evil/")));
    // The matching action is not enough: page returns null because the data does not start with
    // SITE plus a slash, so the WebView keeps the previous URL.
    assertEquals(ScoreAlerts.SITE + "/live/?focus=abc", web(running.get()).getLastLoadedUrl());
  }

  /**
   * Cancelling the start-up offer and settling lets that update run end before the menu is used.
   * Item ids 1 and 2 are ALERTS and UPDATE: the first opens ScoreAlerts.dialog, the second starts
   * a manual check whose first toast is asserted.
   */
  @Test public void menuOpensAlertsAndChecksForUpdates() throws Exception {
    MainActivity activity = Host.launch(Host.launcher()).get();
    Host.waitFor(() -> Host.dialog() != null);
    // Back on the offered update ends that run.
    Host.dialog().cancel();
    Host.settle();
    shadowOf(activity).clickMenuItem(1);
    assertEquals("แจ้งเตือนสกอร์คู่ที่กดดาว", shadowOf((AlertDialog) Host.dialog()).getTitle());
    shadowOf(activity).clickMenuItem(2);
    assertEquals("กำลังตรวจสอบรุ่นใหม่", Host.toast());
  }

  /**
   * With notification permission denied, the alert dialog's positive button leads to a permission
   * request; the host records it but gives no answer, so the test grants the permission and calls
   * onRequestPermissionsResult itself.
   */
  @Test public void grantedPermissionTurnsAlertsOnAndTellsThePage() throws Exception {
    shadowOf(Host.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = Host.launch(Host.launcher()).get();
    shadowOf(activity).clickMenuItem(1);
    ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
    // The code must equal ScoreAlerts.PERMISSION, or onRequestPermissionsResult returns without
    // toggling alerts or telling the page.
    assertEquals(ScoreAlerts.PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(ScoreAlerts.PERMISSION,
      new String[]{Manifest.permission.POST_NOTIFICATIONS},
      new int[]{PackageManager.PERMISSION_GRANTED});
    assertTrue(ScoreAlerts.enabled(activity));
    // refreshAlerts puts the flags JSON into the prinelix-alerts event script, so the last
    // evaluated script shows enabled true.
    assertTrue(web(activity).getLastEvaluatedJavascript().contains("{\"enabled\":true,"));
  }

  /**
   * Alerts on and a match starting now are set up directly. The neutral button is expected to post
   * a notification tagged test, and the positive button to turn alerts off. After that the saved
   * table must be an empty object, no notification may remain and the page must have been sent
   * enabled false.
   */
  @Test public void dialogTestsAndTurnsAlertsOff() throws Exception {
    MainActivity activity = Host.launch(Host.launcher()).get();
    ScoreAlerts.toggle(activity, true);
    ScoreAlerts.sync(activity, "[{\"id\":\"e:123456\",\"at\":" + System.currentTimeMillis()
      + "}]");
    shadowOf(activity).clickMenuItem(1);
    ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    Host.waitFor(() -> Host.notifications().getActiveNotifications().length == 1);
    assertEquals("test", Host.notifications().getActiveNotifications()[0].getTag());
    shadowOf(activity).clickMenuItem(1);
    ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.waitFor(() -> !ScoreAlerts.enabled(activity));
    assertEquals("{}", ScoreAlerts.saved(activity).toString());
    assertEquals(0, Host.notifications().getActiveNotifications().length);
    assertTrue(web(activity).getLastEvaluatedJavascript().contains("{\"enabled\":false,"));
  }

  /**
   * Bridge is a private inner class, so its public methods still need setAccessible before invoke
   * can call them from this class.
   */
  @Test public void bridgeSyncStartsTracking() throws Exception {
    MainActivity activity = Host.launch(Host.launcher()).get();
    ScoreAlerts.toggle(activity, true);
    Object bridge = web(activity).getJavascriptInterface("PrinelixApp");
    Method flags = bridge.getClass().getMethod("flags");
    Method sync = bridge.getClass().getMethod("sync", String.class);
    flags.setAccessible(true);
    sync.setAccessible(true);
    assertEquals("{\"enabled\":true,\"denied\":false}", flags.invoke(bridge));
    // The match starts 300000 ms, five minutes, from now. sync hands its work to runOnUiThread, so
    // the saved entry is awaited rather than asserted at once.
    sync.invoke(bridge, "[{\"id\":\"e:123456\",\"at\":" + (System.currentTimeMillis() + 300_000)
      + "}]");
    Host.waitFor(() -> ScoreAlerts.saved(activity).has("e:123456"));
    // A synced match is expected to leave a pending job with id ScoreAlerts.JOB and to start
    // ScoreService.
    assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(ScoreAlerts.JOB));
    assertEquals(ScoreService.class.getName(),
      shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
  }
}
