/*
 * Checks a small JSON release manifest for a newer build of this package, downloads the APK into
 * the cache dir, checks its size, SHA-256, version and signing certificate, then opens the system
 * installer. Work runs on one background executor, and results return through ui, which drops any
 * callback whose generation is stale; cancel, a new run or destroy bumps the generation and
 * invalidates queued work. busy, manual and dialog track the one run in progress. When install
 * permission is missing, the manifest text is stored under "approved" so onResume can re-verify
 * the already downloaded file instead of fetching it again.
 */
package th.prinelix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OtaUpdater {
    private static final String BASE = "https://downloads.example/assets/download/";
    private static final String PACKAGE = "football.prinelix.app";
    /**
     * One hour in milliseconds, 3,600,000, used for the cache age limit and the check throttle.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * A single thread runs each queued check or download one at a time, in submit order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    // Bumped to invalidate work and UI callbacks queued by earlier runs.
    private volatile int generation;
    /**
     * Set only by destroy; the read loops test it per chunk so downloads stop soon after the
     * activity goes away.
     */
    private volatile boolean dead;
    /**
     * True from the start of a check or prepare until finish; while set, check starts no new run.
     */
    private boolean busy;
    /**
     * Decides whether check results are shown; a menu request during a running background check
     * turns it on.
     */
    private boolean manual;
    private AlertDialog dialog;

    OtaUpdater(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    /**
     * Every failed validation becomes an IOException, which the catch blocks in check and prepare
     * turn into the generic failure message.
     */
    private static void require(boolean ok) throws IOException {
        if (!ok) throw new IOException("Invalid update");
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            // Adding 0x100 forces three hex digits and substring drops the first, keeping a
            // leading zero: byte 0x0a gives "10a", then "0a".
            out.append(Integer.toHexString(0x100 + (b & 0xff)).substring(1));
        }
        return out.toString();
    }

    private static long version(PackageInfo info) {
        // From API 28 the long version code is used; older devices only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    // SHA-256 of the single signing certificate, as lowercase hex.
    private static String signer(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        // Requires exactly one signer; none or several fails, so the SHA-256 compared below is
        // unambiguous.
        require(signatures != null && signatures.length == 1);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return hex(digest.digest(signatures[0].toByteArray()));
    }

    private PackageInfo installed() throws Exception {
        // If the running package name differs from PACKAGE, every check and verify fails here.
        require(PACKAGE.equals(activity.getPackageName()));
        return activity.getPackageManager().getPackageInfo(PACKAGE, flags());
    }

    private HttpsURLConnection open(String name) throws Exception {
        URL url = new URL(BASE + name);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        boolean done = false;
        try {
            // With redirects off, a 3xx answer reaches the status check as non-200 and fails
            // instead of being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Asks for an uncompressed body so the bytes read can be compared with the manifest's
            // byte count.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // getResponseCode sends the request; on failure done is still false and the finally
            // disconnects, while on success the caller must disconnect.
            require(connection.getResponseCode() == HttpURLConnection.HTTP_OK);
            done = true;
            return connection;
        } finally {
            if (!done) connection.disconnect();
        }
    }

    private String manifest() throws Exception {
        // Query parameter changes once a minute to bypass intermediate caches.
        long minute = System.currentTimeMillis() / 60000L;
        HttpsURLConnection connection = open("release.json?t=" + minute);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // Caps the manifest at 16384 bytes: with 15,000 buffered, a 2,048-byte read makes
                // 17,048 and fails.
                require(output.size() + read <= 16384);
                require(!dead);
                output.write(chunk, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private boolean alive() {
        return !dead && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The runnable runs only if the generation still equals the one captured when the work was
     * queued: a run started as 3 and cancelled to 4 never touches the UI.
     */
    private void ui(int queuedGeneration, Runnable action) {
        activity.runOnUiThread(() -> {
            if (alive() && generation == queuedGeneration) action.run();
        });
    }

    private void notifyUser(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Always clears busy; a null text ends silently, as for automatic checks.
     */
    private void finish(String text) {
        dismiss();
        busy = false;
        if (text != null) notifyUser(text);
    }

    void check(boolean fromMenu) {
        // While an approval is pending, onResume owns the flow and check does nothing.
        if (!alive() || prefs.contains("approved")) return;
        if (busy) {
            // A menu press during a background check with no dialog yet switches the run to manual
            // so its result is shown.
            if (fromMenu && dialog == null) {
                manual = true;
                notifyUser("กำลังตรวจสอบรุ่นใหม่");
            }
            return;
        }
        // Automatic checks wait until "next", which only a successful manifest fetch sets, so
        // after a failure the next automatic check tries again.
        if (!fromMenu && System.currentTimeMillis() < prefs.getLong("next", 0)) return;
        manual = fromMenu;
        if (fromMenu) notifyUser("กำลังตรวจสอบรุ่นใหม่");
        int my = ++generation;
        busy = true;
        io.execute(() -> {
            try {
                // Remove downloads older than a day left in the cache.
                File[] stale = activity.getCacheDir().listFiles();
                if (stale != null) {
                    for (File file : stale) {
                        // Matches both hash-named finished files and createTempFile leftovers,
                        // whose names are the prefix plus random digits.
                        if (file.getName().matches("prinelix-([0-9a-f]{64}|partial[0-9-]+)\\.apk")
                                && file.lastModified() < System.currentTimeMillis() - 24L * HOUR) {
                            file.delete();
                        }
                    }
                }
                PackageInfo current = installed();
                String raw = manifest();
                Release release = new Release(raw, current);
                ui(my, () -> {
                    // Next automatic check no earlier than six hours from now.
                    prefs.edit().putLong("next", System.currentTimeMillis() + 6L * HOUR).apply();
                    if (release.code <= version(current)) {
                        finish(manual ? "PRINELIX รุ่น " + current.versionName + " เป็นรุ่นล่าสุดแล้ว" : null);
                    } else {
                        dialog = new AlertDialog.Builder(activity)
                                .setTitle("อัปเดต PRINELIX เป็นรุ่น " + release.name)
                                .setMessage("ดาวน์โหลดประมาณ "
                                        + ((release.size + 999999L) / 1000000L)
                                        + " MB จาก downloads.example เพื่อติดตั้งทับรุ่นเดิม รายการโปรดยังอยู่ แอปจะตรวจไฟล์และลายเซ็นก่อนให้คุณยืนยันกับ Android")
                                .setNegativeButton("ไว้ภายหลัง", (d, w) -> finish(null))
                                .setOnCancelListener(d -> finish(null))
                                .setPositiveButton("ดาวน์โหลด", (d, w) -> prepare(release, true))
                                .show();
                    }
                });
            } catch (Exception error) {
                // Errors are silent unless manual, and "next" stays unchanged.
                ui(my, () -> finish(manual
                        ? "ตรวจสอบรุ่นไม่ได้ โปรดตรวจการเชื่อมต่อแล้วลองอีกครั้ง" : null));
            }
        });
    }

    private void download(Release release, File target, int my) throws Exception {
        // The finally deletes the temp file; after a successful rename the path no longer exists,
        // so only failed partials are removed.
        File partial = File.createTempFile("prinelix-partial", ".apk", activity.getCacheDir());
        try {
            HttpsURLConnection connection = open(release.file);
            try {
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    long bytes = 0;
                    long length = connection.getContentLengthLong();
                    // A length of -1 (unknown) is accepted, and the byte count is then enforced by
                    // the loop and the final equality check.
                    require(length < 0 || length == release.size);
                    byte[] chunk = new byte[65536];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        bytes += read;
                        // Each chunk aborts on destroy, on cancel or a newer run (generation
                        // changed), or once more bytes arrive than the manifest declares.
                        require(!dead && my == generation && bytes <= release.size);
                        output.write(chunk, 0, read);
                    }
                    require(bytes == release.size);
                }
            } finally {
                connection.disconnect();
            }
            // The file is made read-only before hashing, and only the verified file is renamed to
            // the hash-named target.
            require(partial.setReadOnly());
            verify(release, partial, my);
            require(partial.renameTo(target));
        } finally {
            partial.delete();
        }
    }

    private void verify(Release release, File file, int my) throws Exception {
        // Also used on resume for the existing target; a missing file has length 0 and fails here,
        // since size is positive.
        require(file.length() == release.size);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[65536];
            int read;
            while ((read = input.read(chunk)) != -1) {
                require(!dead && generation == my);
                digest.update(chunk, 0, read);
            }
        }
        require(release.hash.equals(hex(digest.digest())));
        PackageInfo current = installed();
        PackageInfo downloaded = activity.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), flags());
        // The archive must match the manifest's package, version name and code, be newer than the
        // installed build, and both the installed and downloaded certificates must equal the
        // manifest's.
        require(downloaded != null && PACKAGE.equals(downloaded.packageName)
                && release.name.equals(downloaded.versionName)
                && version(downloaded) == release.code
                && release.code > version(current)
                && release.certificate.equals(signer(current))
                && release.certificate.equals(signer(downloaded)));
    }

    /**
     * downloadIt is false only from onResume, where the file is already at the target path and is
     * verified again.
     */
    private void prepare(Release release, boolean downloadIt) {
        dismiss();
        busy = true;
        int my = ++generation;
        // Bumping the generation makes the background loops fail at their next chunk and drops
        // their pending UI callbacks.
        Runnable cancel = () -> {
            generation++;
            finish("ยกเลิกการอัปเดตแล้ว");
        };
        dialog = new AlertDialog.Builder(activity)
                .setTitle(downloadIt ? "กำลังดาวน์โหลดและตรวจไฟล์" : "กำลังตรวจสอบลายเซ็น")
                .setMessage("PRINELIX " + release.name + " · กรุณาเปิดแอปไว้")
                .setNegativeButton("ยกเลิก", (d, w) -> cancel.run())
                .setOnCancelListener(d -> cancel.run())
                .show();
        io.execute(() -> {
            try {
                File target = UpdateProvider.file(activity, release.hash);
                if (downloadIt) download(release, target, my); else verify(release, target, my);
                ui(my, () -> offerInstallation(release));
            } catch (Exception error) {
                ui(my, () -> finish("ดาวน์โหลดหรือตรวจสอบไฟล์ไม่ได้ กรุณาลองใหม่จากเมนูอัปเดต"));
            }
        });
    }

    private boolean allowed() {
        // Before API 26 there is no per-app install permission to query, so installs are always
        // attempted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void offerInstallation(Release release) {
        dismiss();
        if (allowed()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(UpdateProvider.uri(release.hash), UpdateProvider.MIME)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                // The system installer asks the user to confirm; this run ends once it has been
                // started.
                finish(null);
            } catch (RuntimeException error) {
                finish("เปิดตัวติดตั้งของ Android ไม่ได้");
            }
        } else {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("อนุญาตให้ PRINELIX อัปเดตแอป")
                    .setMessage("Android ต้องขอสิทธิ์ติดตั้งแอปจากแหล่งนี้ เปิดสิทธิ์ให้ PRINELIX แล้วกดย้อนกลับเพื่อยืนยันการอัปเดต คุณปิดสิทธิ์นี้ได้หลังอัปเดตเสร็จ")
                    .setNegativeButton("ยกเลิก", (d, w) -> finish(null))
                    .setOnCancelListener(d -> finish(null))
                    .setPositiveButton("เปิดการตั้งค่า", (d, w) -> {
                        try {
                            // Remember the release so onResume can continue after the settings screen.
                            prefs.edit().putString("approved", release.raw)
                                    .putLong("until", System.currentTimeMillis() + 15L * 60L * 1000L)
                                    .apply();
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + PACKAGE)));
                        } catch (RuntimeException error) {
                            // Clearing the approval keeps check from being blocked by a stale
                            // pending entry.
                            clearApproval();
                            finish("เปิดการตั้งค่าไม่ได้ โปรดตรวจสิทธิ์ของ PRINELIX");
                        }
                    })
                    .show();
        }
    }

    private void clearApproval() {
        prefs.edit().remove("approved").remove("until").apply();
    }

    void onResume() {
        String raw = prefs.getString("approved", null);
        if (raw == null || !alive()) return;
        long until = prefs.getLong("until", 0L);
        // Cleared first so one failed or expired attempt is not repeated on every resume.
        clearApproval();
        try {
            // Permission still off or window expired: the run ends, and the user must check again
            // from the menu.
            if (!allowed() || System.currentTimeMillis() > until) {
                finish("ยังไม่ได้ติดตั้งอัปเดต ตรวจสอบใหม่ได้ในเมนูอัปเดต");
                return;
            }
            // The stored manifest is parsed and validated again against the current installed
            // signer before the file is verified.
            prepare(new Release(raw, installed()), false);
        } catch (Exception error) {
            finish("โปรดตรวจสอบอัปเดตอีกครั้ง");
        }
    }

    /**
     * Stops loops through dead and generation, then shutdownNow interrupts the worker; queued UI
     * callbacks fail alive.
     */
    void destroy() {
        dead = true;
        generation++;
        dismiss();
        io.shutdownNow();
    }

    /**
     * Parses one manifest; a missing key throws from JSONObject, and each rule below fails through
     * require.
     */
    private static final class Release {
        final String raw;
        final String name;
        final String file;
        final String hash;
        final String certificate;
        final long code;
        final long size;

        Release(String raw, PackageInfo current) throws Exception {
            this.raw = raw;
            JSONObject json = new JSONObject(raw);
            name = json.getString("version");
            file = json.getString("file");
            hash = json.getString("sha256");
            certificate = json.getString("certificate");
            code = json.getLong("versionCode");
            size = json.getLong("bytes");
            require(PACKAGE.equals(json.getString("package")));
            // Needs three dot-separated groups of one to six digits, such as "1.4.12".
            require(name.matches("[0-9]{1,6}(\\.[0-9]{1,6}){2}"));
            // The download name is fixed by the version, so the manifest cannot name any other
            // file under BASE.
            require(file.equals("PRINELIX-" + name + ".apk"));
            require(hash.matches("[0-9a-f]{64}"));
            // Must fit an int, as versionCode on pre-API-28 devices.
            require(code > 0 && code <= Integer.MAX_VALUE);
            // At most 100 MiB, 104,857,600 bytes.
            require(size > 0 && size <= 100L * 1024L * 1024L);
            // The manifest must name the certificate the installed app is already signed with.
            require(certificate.equals(signer(current)));
        }
    }
}
