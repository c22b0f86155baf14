/*
 * Robolectric tests for the update flow run from the menu: offer, download, hash and signature
 * check, hand-off to the installer, the install-permission round trip, cancelling, and removal of
 * old cache files. Before launch, each test stores Long.MAX_VALUE under next in the app_update
 * preferences. The launch comment says this keeps the automatic check from offering anything, so
 * every dialog comes from the manual check. The expected hash comes from the release.json that
 * Sites serves, and it names both the cached file and the provider URI asserted below.
 */
package th.prinelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import example.Sites;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdaterTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowApplication app;
  private String hash;

  /** The automatic check ran recently, so only the menu checks. */
  @Before public void launch() throws Exception {
    Host.start();
    // commit writes synchronously, so the value is in place before the activity is launched.
    Host.app().getSharedPreferences("app_update", 0).edit().putLong("next", Long.MAX_VALUE)
      .commit();
    hash = new JSONObject(new String(Files.readAllBytes(
      new File(Sites.FOLDER, "release.json").toPath()))).getString("sha256");
    controller = Host.launch(Host.launcher());
    activity = controller.get();
    app = shadowOf(Host.app());
  }

  /**
   * Clicks the UPDATE item and returns the first dialog shown; waitFor idles the main looper
   * between polls so results posted from background work get delivered.
   */
  private AlertDialog check() throws Exception {
    shadowOf(activity).clickMenuItem(2);
    Host.waitFor(() -> Host.dialog() != null);
    return (AlertDialog) Host.dialog();
  }

  private void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
  }

  /**
   * getNextStartedActivity removes the intent from the shadow's queue, so a second call returns
   * the following start.
   */
  private Intent installer() throws Exception {
    Host.waitFor(() -> app.peekNextStartedActivity() != null);
    return app.getNextStartedActivity();
  }

  @Test public void newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
    AlertDialog offer = check();
    assertEquals("อัปเดต PRINELIX เป็นรุ่น 1.0.1", shadowOf(offer).getTitle());
    press(offer, AlertDialog.BUTTON_POSITIVE);
    Intent install = installer();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The installer must get the content URI for the verified hash with the package archive MIME
    // type, and the file must stay in the cache for it.
    assertEquals(UpdateProvider.uri(hash), install.getData());
    assertEquals(UpdateProvider.MIME, install.getType());
    assertTrue(UpdateProvider.file(activity, hash).isFile());
    controller.destroy();
  }

  /**
   * With the installed version code raised to 2, the manual check must end with a toast and show
   * no dialog.
   */
  @Test public void sameVersionIsLatest() throws Exception {
    shadowOf(Host.app().getPackageManager())
      .getInternalMutablePackageInfo(Host.app().getPackageName()).setLongVersionCode(2);
    shadowOf(activity).clickMenuItem(2);
    Host.waitFor(() -> Host.toast().contains("เป็นรุ่นล่าสุดแล้ว"));
    assertNull(Host.dialog());
  }

  /**
   * XOR with 1 flips the lowest bit of the middle byte of the served APK, so the download no
   * longer matches release.json's hash. The finally block writes the original bytes back so later
   * tests get the real file. After the refusal, no installer may start and no file may remain
   * under the expected hash.
   */
  @Test public void tamperedFileIsRefused() throws Exception {
    File apk = new File(Sites.FOLDER, "PRINELIX-1.0.1.apk");
    byte[] original = Files.readAllBytes(apk.toPath());
    try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
      file.seek(original.length / 2);
      file.write(original[original.length / 2] ^ 1);
    }
    try {
      press(check(), AlertDialog.BUTTON_POSITIVE);
      Host.waitFor(() -> Host.toast().startsWith("ดาวน์โหลดหรือตรวจสอบไฟล์ไม่ได้"));
    } finally {
      Files.write(apk.toPath(), original);
    }
    assertNull(app.getNextStartedActivity());
    assertFalse(UpdateProvider.file(activity, hash).exists());
  }

  /**
   * With installs not allowed, accepting the offer leads to a second dialog whose positive button
   * opens the unknown-sources settings. Once installs are allowed, pause and resume run
   * OtaUpdater.onResume, which must then start the installer.
   */
  @Test public void installPermissionRoundTripResumes() throws Exception {
    shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(false);
    press(check(), AlertDialog.BUTTON_POSITIVE);
    Host.waitFor(() -> "อนุญาตให้ PRINELIX อัปเดตแอป".equals(
      shadowOf((AlertDialog) Host.dialog()).getTitle()));
    press((AlertDialog) Host.dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, installer().getAction());
    shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
    controller.pause().resume();
    assertEquals(UpdateProvider.uri(hash), installer().getData());
  }

  @Test public void cancelStopsTheRun() throws Exception {
    AlertDialog offer = check();
    // Holding the stand-in keeps the download waiting until the run is cancelled.
    synchronized (Sites.class) {
      press(offer, AlertDialog.BUTTON_POSITIVE);
      shadowOf(Looper.getMainLooper()).idle();
      // Sites.respond is synchronized on the same class the test holds, so the APK request stays
      // unanswered until this negative button has been pressed.
      press((AlertDialog) Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("ยกเลิกการอัปเดตแล้ว", Host.toast());
    // settle gives the released download time to finish; even so, it must not reach the installer.
    Host.settle();
    assertNull(app.getNextStartedActivity());
  }

  /**
   * Three files are aged 25 h, which is 25 × 3600000 = 90000000 ms before now: a prinelix- file
   * named by a 64-character hash, a prinelix-partial file and notes.apk. A second prinelix-partial
   * file is left fresh. The check must delete only the two aged prinelix- files.
   */
  @Test public void checkRemovesOnlyOldUpdateFiles() throws Exception {
    File cache = activity.getCacheDir();
    File finished = new File(cache, "prinelix-" + "ab".repeat(32) + ".apk");
    File partial = new File(cache, "prinelix-partial123.apk");
    File fresh = new File(cache, "prinelix-partial456.apk");
    File other = new File(cache, "notes.apk");
    for (File file : new File[]{finished, partial, fresh, other}) {
      assertTrue(file.createNewFile());
      if (file != fresh) file.setLastModified(System.currentTimeMillis() - 25L * 3600_000L);
    }
    check();
    assertFalse(finished.exists());
    assertFalse(partial.exists());
    assertTrue(fresh.exists());
    assertTrue(other.exists());
  }
}
