/*
 * Robolectric tests for UpdateProvider used as the package installer would use it. A cached APK is
 * reached through its content URI, which reports the package archive MIME type, gives a read-only
 * descriptor and returns one OpenableColumns row. Writes and malformed URIs must throw
 * SecurityException.
 */
package th.prinelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import example.Sites;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
  /**
   * 16 characters repeated 4 times gives 64 lowercase hex characters, the length of a SHA-256
   * digest written in hex.
   */
  private static final String HASH = "0123456789abcdef".repeat(4);

  @Test public void installerReadsTheUpdateAndCannotChangeIt() throws Exception {
    byte[] apk = Files.readAllBytes(new File(Sites.FOLDER, "PRINELIX-1.0.1.apk").toPath());
    // Writes the APK to the file the provider maps to this hash, so the URI below resolves to it.
    Files.write(UpdateProvider.file(Host.app(), HASH).toPath(), apk);
    ContentResolver resolver = Host.app().getContentResolver();
    Uri uri = UpdateProvider.uri(HASH);
    assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
    try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r")) {
      assertArrayEquals(apk, new FileInputStream(fd.getFileDescriptor()).readAllBytes());
      // The descriptor was opened in r mode, so a write through it must fail with IOException.
      assertThrows(IOException.class, () -> new FileOutputStream(fd.getFileDescriptor()).write(1));
    }
    // The row reports the fixed name PRINELIX-update.apk, not the hash-based file name, and the
    // file's byte count as its size.
    try (Cursor row = resolver.query(uri, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("PRINELIX-update.apk",
        row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(apk.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    // Write mode, insert, update and delete are each expected to throw SecurityException rather
    // than return a failure value.
    assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "w"));
    assertThrows(SecurityException.class, () -> resolver.insert(uri, new ContentValues()));
    assertThrows(SecurityException.class, () -> resolver.update(uri, new ContentValues(), null, null));
    assertThrows(SecurityException.class, () -> resolver.delete(uri, null, null));
  }

  /**
   * A path that climbs with .. and the same hash in uppercase must both be refused.
   */
  @Test public void otherUrisAreRefused() {
    ContentResolver resolver = Host.app().getContentResolver();
    assertThrows(SecurityException.class, () -> resolver.getType(Uri.parse(
      "content://football.prinelix.app.updates/../" + HASH + ".apk")));
    assertThrows(SecurityException.class, () -> resolver.getType(Uri.parse(
      "content://football.prinelix.app.updates/" + HASH.toUpperCase() + ".apk")));
  }
}
