/*
 * Keeps a record of followed matches in private preferences under "stars": a JSON object keyed by
 * match id, whose values hold a kickoff time "at", the last known "score" and a "done" flag. sync
 * merges and prunes the list the activity hands in, then calls manage, which runs a periodic job
 * and, while a match is near, a service. poll fetches scores on one background thread and passes
 * the response to apply, which raises notifications for changed scores and writes the record back.
 * toggle and dialog switch alerts on or off and handle the notification permission. sync and apply
 * are class-synchronized, so their read-modify-write of "stars" does not interleave.
 */
package th.prinelix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScoreAlerts {

  static final String SITE = "https://scores.example";
  static final String SCORES = "favorite_scores";
  static final String TRACKING = "favorite_tracking";
  static final int PERMISSION = 713, FOREGROUND = 714, JOB = 17501;
  private static final ExecutorService WORKER =
    Executors.newSingleThreadExecutor();
  /**
   * At most one fetch runs at a time: poll claims this flag with compare-and-set, and the worker
   * clears it when it finishes.
   */
  private static final AtomicBoolean FETCHING = new AtomicBoolean();
  /**
   * Set only after a response is applied, so a failed or oversized fetch does not start the
   * 30-second wait.
   */
  private static volatile long lastFetch;

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("match_alerts", Context.MODE_PRIVATE);
  }
  static NotificationManager manager(Context c) {
    return c.getSystemService(NotificationManager.class);
  }
  static boolean enabled(Context c) {
    return prefs(c).getBoolean("enabled", false);
  }
  static boolean permitted(Context c) {
    if (!manager(c).areNotificationsEnabled()) return false; // app-wide opt-out
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is null until channels() creates it, and a null channel counts as permitted.
      NotificationChannel scores = manager(c).getNotificationChannel(SCORES);
      // A blocked score channel counts as not permitted.
      if (scores != null && scores.getImportance()
          == NotificationManager.IMPORTANCE_NONE) return false;
    }
    return true;
  }

  /**
   * Creates both channels on every call. Below API 26 there are no channels, and notifyScore sets
   * priority and defaults instead.
   */
  static void channels(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = manager(c);
    NotificationChannel scores = new NotificationChannel(SCORES,
      "สกอร์คู่ที่ติดตาม", NotificationManager.IMPORTANCE_HIGH);
    manager.createNotificationChannel(scores);
    NotificationChannel tracking = new NotificationChannel(TRACKING,
      "สถานะการติดตามระหว่างแข่ง",
      NotificationManager.IMPORTANCE_LOW);
    tracking.setShowBadge(false);
    manager.createNotificationChannel(tracking);
  }

  static String flags(Context c) {
    // "enabled" needs both the saved switch and system permission. "denied" is true when the user
    // asks for alerts now, or was refused before, but the system still blocks them. For example,
    // alerts saved as on with notifications turned off in system settings give
    // {"enabled":false,"denied":true}.
    boolean system = permitted(c), requested = enabled(c), on = requested && system;
    boolean denied = (requested || prefs(c)
      .getBoolean("refused", false)) && !system;
    return "{\"enabled\":" + on + ",\"denied\":" + denied + "}";
  }

  /**
   * Missing or unparsable data yields an empty object, so callers see no followed matches instead
   * of an error.
   */
  static JSONObject saved(Context c) {
    try { return new JSONObject(prefs(c).getString("stars", "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }

  static synchronized void sync(Activity a, String json) {
    // Does nothing while alerts are off or the activity is closing, and drops oversized input
    // whole instead of parsing it.
    if (!enabled(a) || json == null || json.length() > 150_000
        || a.isFinishing() || a.isDestroyed()) return;
    try {
      JSONArray rows = new JSONArray(json);
      JSONObject old = saved(a), clean = new JSONObject();
      long now = System.currentTimeMillis();
      // Reads only the first 900 rows. A row is dropped if its id is bad, its kickoff is older
      // than ScoreRules.WINDOW, or its kickoff is too far ahead. Because clean starts empty, any
      // saved match missing from the list is removed.
      for (int i = 0; i < rows.length() && i < 900; i++) {
        JSONObject row = rows.optJSONObject(i); if (row == null) continue;
        String id = row.optString("id"); long at = row.optLong("at");
        if (!ScoreRules.validId(id) || at < now - ScoreRules.WINDOW
            || at > now + 2_764_800_000L) continue; // up to 32 days ahead
        // A match that is already saved keeps its score and done flag, so progress recorded by
        // apply survives; only an unfinished match takes the new kickoff time. A new row that is
        // already done is never added.
        JSONObject value = old.optJSONObject(id);
        if (value != null) {
          if (!value.optBoolean("done")) value.put("at", at);
          clean.put(id, value);
        } else if (!row.optBoolean("done")) {
          // After kickoff an invalid score becomes "". ScoreRules.changed rejects "", so the first
          // polled score for that match is stored without a notification.
          String current = row.optString("score", "");
          // A star placed before kickoff has no result yet; start from 0-0.
          if (!ScoreRules.valid(current)) current =
            at > now ? "0-0" : "";
          clean.put(id, new JSONObject().put("at", at).put("score", current));
        }
      }
      // The new map replaces the old one. apply() on the editor updates the in-memory values at
      // once, so manage reads the new stars.
      prefs(a).edit().putString("stars", clean.toString()).apply(); manage(a);
    } catch (JSONException ignored) {}
  }

  /**
   * With activeOnly false, any unfinished match whose kickoff is within WINDOW counts. With true,
   * the match must also be near. For example, a kickoff 20 minutes ahead counts only for false,
   * while one 10 minutes ahead counts for both.
   */
  static boolean hasWork(Context c, boolean activeOnly) {
    if (!enabled(c) || !permitted(c)) return false;
    JSONObject stars = saved(c); long now = System.currentTimeMillis();
    for (Iterator<String> it = stars.keys(); it.hasNext();) {
      JSONObject value = stars.optJSONObject(it.next());
      if (value == null || value.optBoolean("done")) continue;
      long at = value.optLong("at");
      if (at < now - ScoreRules.WINDOW) continue;
      if (!activeOnly || ScoreRules.near(at, now)) return true;
    }
    return false;
  }

  static void manage(Activity a) {
    boolean work = hasWork(a, false);
    JobScheduler scheduler = a.getSystemService(JobScheduler.class);
    try {
      // Cancels the job when nothing is followed. Otherwise it schedules a persisted 15-minute job
      // only if none is pending, so repeated calls do not restart its period. Scheduler errors are
      // ignored, and the service step still runs.
      if (!work) scheduler.cancel(JOB);
      else if (scheduler.getPendingJob(JOB) == null) scheduler.schedule(
        new JobInfo.Builder(JOB, new ComponentName(a, ScoreJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true).setPeriodic(15 * 60_000L).build());
    } catch (RuntimeException ignored) {}
    Intent i = new Intent(a, ScoreService.class);
    // The service runs only while a match is near. Otherwise it is stopped, even though the job
    // may stay scheduled.
    if (!work || !hasWork(a, true)) { a.stopService(i); return; }
    // Starts the service only while this activity has window focus and ScoreService.running is
    // false.
    if (!a.hasWindowFocus() || ScoreService.running) return;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) a.startForegroundService(i);
      else a.startService(i);
    } catch (RuntimeException ignored) {
      // If the service cannot be started, poll once directly.
      poll(a.getApplicationContext(), null);
    }
  }

  static void toggle(Activity a, boolean wanted) {
    // Alerts turn on only if the system permits them. "refused" records that the user wanted
    // alerts but the system blocked them; flags and dialog read it later.
    boolean on = wanted && permitted(a);
    SharedPreferences.Editor editor = prefs(a).edit()
      .putBoolean("enabled", on).putBoolean("refused", wanted && !on);
    // Turning alerts off also forgets every followed match and clears every posted notification.
    // manage then cancels the job and stops the service, because hasWork is now false.
    if (!on) editor.remove("stars");
    editor.apply();
    if (!on) { manager(a).cancelAll(); manage(a); }
    else { channels(a); manage(a); }
    String message = on ? "เปิดแจ้งเตือนสกอร์คู่ที่ติดตามแล้ว" :
      wanted ? "ยังไม่ได้รับสิทธิ์แจ้งเตือน" : "ปิดแจ้งเตือนสกอร์แล้ว";
    Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
  }

  /** Shows the score alert dialog with enable, disable and test actions. */
  static void dialog(MainActivity a) {
    // Creates the channels before the check, so permitted can see whether the user blocked the
    // score channel.
    channels(a); boolean active = enabled(a) && permitted(a);
    AlertDialog.Builder builder = new AlertDialog.Builder(a)
      .setTitle("แจ้งเตือนสกอร์คู่ที่กดดาว")
      .setMessage("เมื่อสกอร์เปลี่ยน แอปจะแจ้งชื่อทีมและผลล่าสุด เฉพาะคู่ที่คุณติดตาม "
        + "ระหว่างแข่งจะมีแถบสถานะและใช้อินเทอร์เน็ตเพื่อตรวจสกอร์ "
        + "การประหยัดแบตเตอรี่อาจทำให้แจ้งช้า")
      .setNegativeButton("ปิดหน้าต่าง", null);
    if (active) builder.setPositiveButton("ปิดแจ้งเตือน",
        (d, w) -> { toggle(a, false); a.refreshAlerts(); })
      .setNeutralButton("ทดสอบ", (d, w) ->
        notifyScore(a, "test", "ทดสอบแจ้งเตือน SCOREAPP",
          "คุณจะได้รับแจ้งเมื่อสกอร์คู่ที่ติดตามเปลี่ยน"));
    else {
      builder.setPositiveButton("เปิดแจ้งเตือน", (d, w) -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission(
          Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
          // On API 33 and up, a previous refusal with no rationale to show is treated as a
          // permanent denial, and the user is sent to settings instead of being asked again with
          // code PERMISSION.
          boolean deniedForever = prefs(a).getBoolean("refused", false)
            && !a.shouldShowRequestPermissionRationale(
              Manifest.permission.POST_NOTIFICATIONS);
          if (deniedForever) settings(a);
          else a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            PERMISSION);
        } else if (!permitted(a)) settings(a);
        else { toggle(a, true); a.refreshAlerts(); }
      });
      // This action appears when alerts are saved as on but the system blocks them, and it lets
      // the user drop the followed matches.
      if (enabled(a)) builder.setNeutralButton("หยุดติดตามสกอร์",
        (d, w) -> { toggle(a, false); a.refreshAlerts(); });
    }
    builder.show();
  }

  static void settings(Activity a) {
    Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:" + a.getPackageName()));
    // On API 26 and up this opens the app's notification settings; older versions get the app
    // details screen. If no settings screen exists, the error is ignored.
    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(
      "android.settings.APP_NOTIFICATION_SETTINGS")
      .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()) : fallback;
    try { a.startActivity(intent); } catch (ActivityNotFoundException ignored) {}
  }

  static Notification.Builder message(Context c, String channel,
      String id, String title, String text) {
    // One request code per match so each notification opens its own target.
    PendingIntent open = PendingIntent.getActivity(c, Objects.hashCode(id),
      new Intent(c, MainActivity.class).setAction("football.prinelix.SCORE")
        .setData(Uri.parse(SITE + ScoreRules.target(id)))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Looks up the small icon by resource name at run time; getIdentifier returns 0 when no such
    // drawable exists.
    int icon = c.getResources().getIdentifier("ic_score", "drawable",
      c.getPackageName());
    Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
      new Notification.Builder(c, channel) : new Notification.Builder(c);
    return n.setSmallIcon(icon).setColor(0xFF00704A)
      .setContentTitle(title).setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text))
      .setContentIntent(open).setShowWhen(true);
  }

  static void notifyScore(Context c, String id, String title, String body) {
    if (!enabled(c) || !permitted(c)) return;
    Notification.Builder b = message(c, SCORES, id, title, body)
      .setAutoCancel(true).setCategory(Notification.CATEGORY_EVENT);
    // Below API 26, the default sound and vibration plus high priority take the place of the
    // channel importance.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setDefaults(Notification.DEFAULT_ALL)
      .setPriority(Notification.PRIORITY_HIGH);
    // Uses the match id as the tag with a fixed number, so a newer change replaces that match's
    // earlier notification while other matches keep theirs. A SecurityException is swallowed.
    try { manager(c).notify(id, 715, b.build()); } catch (SecurityException ignored) {}
  }

  /** Fetches current scores while a followed match is near, at most every 30 seconds. */
  static void poll(Context c, Runnable done) {
    // Skips the fetch when no match is near, the last applied fetch was under 30 seconds ago, or
    // another fetch is running. done runs exactly once on every path, either here or in the
    // worker's finally.
    if (!hasWork(c, true) || System.currentTimeMillis() - lastFetch < 30_000L
        || !FETCHING.compareAndSet(false, true)) {
      if (done != null) done.run(); return;
    }
    WORKER.execute(() -> {
      try {
        HttpsURLConnection connection = (HttpsURLConnection)
          new URL(SITE + "/api/scores").openConnection();
        connection.setConnectTimeout(8_000); connection.setReadTimeout(12_000);
        // Redirects are not followed, so any response other than 200 is ignored without parsing.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        try {
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
              byte[] buffer = new byte[4096]; int n;
              while ((n = in.read(buffer)) != -1) {
                // A body over 512000 bytes ends the task without applying anything. The finally
                // blocks still disconnect, clear FETCHING and run done.
                if (out.size() + n > 512_000) return;
                out.write(buffer, 0, n);
              }
              apply(c, new JSONObject(out.toString("UTF-8")));
              // A network or parse error skips this line, so the next poll may fetch again at
              // once.
              lastFetch = System.currentTimeMillis();
            }
          }
        } finally {
          connection.disconnect();
        }
      } catch (Exception ignored) {
      } finally { FETCHING.set(false); if (done != null) done.run(); }
    });
  }

  static synchronized void apply(Context c, JSONObject response) throws JSONException {
    long now = System.currentTimeMillis();
    // Ignores the whole response when its "at" time differs from the device clock by more than 5
    // minutes. A missing "at" or "rows" throws JSONException, which poll swallows.
    if (!enabled(c) || !permitted(c) || Math.abs(
        response.getLong("at") - now) > 300_000L) return;
    JSONArray rows = response.getJSONArray("rows");
    JSONObject saved = saved(c);
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i); if (row == null) continue;
      String id = row.optString("id"), score = row.optString("score");
      JSONObject old = saved.optJSONObject(id);
      // Updates only matches that are already saved, unfinished and near; ids the user does not
      // follow are ignored.
      if (old == null || old.optBoolean("done") || !ScoreRules.valid(score)
          || !ScoreRules.near(old.optLong("at"), now)) continue;
      String oldScore = old.optString("score");
      // For example, a saved "1-0" and a fetched "1-1" give a title with the old score and a body
      // of home team, "1 – 1", then away team. An empty saved score updates silently.
      if (ScoreRules.changed(oldScore, score)) notifyScore(c, id,
        "สกอร์เปลี่ยน · จาก " + oldScore,
        row.optString("h") + "  " + score.replace("-", " – ") + "  " + row.optString("a"));
      // Stores the fetched done flag, so a finished match is skipped by later applies and no
      // longer counts in hasWork.
      old.put("score", score).put("done", row.optBoolean("done"));
    }
    // Writes back the whole map, including entries that were not in the response.
    prefs(c).edit().putString("stars", saved.toString()).apply();
  }
}
