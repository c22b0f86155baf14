/*
 * The launcher activity: a WebView with JavaScript on that loads SITE, or the match page a score
 * notification opens, and carries the page bridge "PrinelixApp". Its options menu opens the
 * score alert dialog and a manual update check. It creates one OtaUpdater, checks silently on
 * start, resumes it in onResume and destroys it on exit.
 */
package th.prinelix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
  private static final String SCORE = "football.prinelix.SCORE";
  private static final int ALERTS = 1, UPDATE = 2;
  private WebView web;
  private OtaUpdater updater;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // Links stay in this WebView instead of opening a browser.
    web.setWebViewClient(new WebViewClient());
    web.addJavascriptInterface(new Bridge(), "PrinelixApp");
    setContentView(web);
    String page = page(getIntent());
    web.loadUrl(page != null ? page : ScoreAlerts.SITE);
    updater = new OtaUpdater(this);
    updater.check(false);
  }

  /**
   * The page a score notification asks for, or null for any other intent or for a URL outside
   * SITE.
   */
  private static String page(Intent intent) {
    String url = intent.getDataString();
    return SCORE.equals(intent.getAction()) && url != null
      && url.startsWith(ScoreAlerts.SITE + "/") ? url : null;
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String page = page(intent);
    if (page != null) web.loadUrl(page);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, ALERTS, Menu.NONE, "แจ้งเตือนสกอร์");
    menu.add(Menu.NONE, UPDATE, Menu.NONE, "ตรวจสอบอัปเดต");
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == ALERTS) ScoreAlerts.dialog(this);
    else if (item.getItemId() == UPDATE) updater.check(true);
    else return super.onOptionsItemSelected(item);
    return true;
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions,
      int[] results) {
    if (code != ScoreAlerts.PERMISSION) return;
    ScoreAlerts.toggle(this, results.length > 0
      && results[0] == PackageManager.PERMISSION_GRANTED);
    refreshAlerts();
  }

  /** Tells the page the current alert flags through a "prinelix-alerts" event. */
  void refreshAlerts() {
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('prinelix-alerts',{detail:"
      + ScoreAlerts.flags(this) + "}))", null);
  }

  @Override protected void onResume() {
    super.onResume();
    updater.onResume();
  }

  @Override protected void onDestroy() {
    updater.destroy();
    web.destroy();
    super.onDestroy();
  }

  /** The page's script calls these on a background thread. */
  private final class Bridge {
    @JavascriptInterface public String flags() {
      return ScoreAlerts.flags(MainActivity.this);
    }

    /** Takes the page's starred matches, a JSON array of {"id","at","score","done"}. */
    @JavascriptInterface public void sync(String json) {
      runOnUiThread(() -> ScoreAlerts.sync(MainActivity.this, json));
    }
  }
}
