/*
 * Exposes cached update APKs, each named by a 64-character lowercase hex digest, through read-only
 * content URIs. uri builds a URI from a digest, file maps a digest to prinelix-<digest>.apk in the
 * cache directory, and resolve maps an incoming URI back to that file. getType, openFile and query
 * all pass through resolve first. insert, delete and update always throw SecurityException.
 */
package th.prinelix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/** Serves cached update APKs from the app's cache directory, read-only, by content URI. */
public final class UpdateProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";
    private static final String BASE = "content://football.prinelix.app.updates/";

    static Uri uri(String digest) { return Uri.parse(BASE + digest + ".apk"); }
    static File file(Context context, String digest) {
        // Only lowercase hex of exactly 64 characters passes, so the file name cannot hold a path
        // separator or "..".
        if (!digest.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
        return new File(context.getCacheDir(), "prinelix-" + digest + ".apk");
    }

    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[0-9a-f]{64}\\.apk")
                || !uri.toString().equals(BASE + name)) {
            throw new SecurityException();
        }
        // substring(0, 64) drops the ".apk" suffix to recover the digest.
        return file(getContext(), name.substring(0, 64));
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { resolve(uri); return MIME; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new SecurityException();
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        File file = resolve(uri);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        // A null projection means both columns; names not in the list are dropped, so the cursor
        // can end up with no columns.
        String[] wanted = projection == null ? new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        for (String field : wanted) {
            if (OpenableColumns.DISPLAY_NAME.equals(field)) {
                names.add(field);
                values.add("PRINELIX-update.apk");
            } else if (OpenableColumns.SIZE.equals(field)) {
                names.add(field);
                values.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(names.toArray(new String[0]), 1);
        // A missing file gives a cursor that has columns but no row.
        if (file.isFile()) cursor.addRow(values);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new SecurityException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new SecurityException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new SecurityException();
    }
}
