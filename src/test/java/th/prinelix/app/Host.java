package th.prinelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import example.Sites;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone's side of each test: the stand-in running, the installed app signed, a wait. */
final class Host {
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Starts the stand-in and signs the installed app with the update's test key. */
  static void start() throws Exception {
    Sites.start();
    PackageInfo installed = shadowOf(app().getPackageManager())
      .getInternalMutablePackageInfo(app().getPackageName());
    installed.signingInfo = new SigningInfo();
    shadowOf(installed.signingInfo).setSignatures(new Signature[]{new Signature(
      Files.readAllBytes(new File(Sites.FOLDER, "signer.der").toPath()))});
    shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Static state that outlives one test in the host's shared class loader.
    Field last = ScoreAlerts.class.getDeclaredField("lastFetch");
    last.setAccessible(true);
    last.setLong(null, 0L);
    ScoreService.running = false;
  }

  /** Starts MainActivity as the launcher does, visible and focused. */
  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
  }

  static Intent launcher() {
    return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
  }

  /** Runs the main looper until the condition holds, for at most 20 seconds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** Lets queued background work and its UI callbacks run for a while. */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  static NotificationManager notifications() {
    return app().getSystemService(NotificationManager.class);
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  static android.app.Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }
}
