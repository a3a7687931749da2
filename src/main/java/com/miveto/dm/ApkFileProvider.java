/*
 * Serves APK files from an "update" folder under the app cache to other apps as read-only content
 * URIs. uriFor builds a URI whose last segment is the file name, and openFile resolves that name
 * back inside updateDir and opens it read-only. query reports the display name and size for the
 * same name, and getType reports the APK MIME type for every URI. Insert, delete and update change
 * nothing.
 */
package com.miveto.dm;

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

public class ApkFileProvider extends ContentProvider {
  public static final String AUTHORITY = "com.miveto.dm.apkprovider";
  private static final String MIME_APK = "application/vnd.android.package-archive";

  /**
   * The mkdirs result is not checked, so the returned File may not exist if creation fails.
   */
  public static File updateDir(Context ctx) {
    File dir = new File(ctx.getApplicationContext().getCacheDir(), "update");
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  /**
   * Only the bare file name goes into the URI, so openFile finds the file only if it sits directly
   * in updateDir; Uri.encode escapes spaces and slashes, e.g. "a b.apk" becomes ".../a%20b.apk".
   */
  public static Uri uriFor(File apk) {
    return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(apk.getName()));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return MIME_APK;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is accepted; "rw", "w" and "rwt" are all rejected.
    if (!"r".equals(mode)) throw new FileNotFoundException("read-only provider");
    Context ctx = getContext();
    if (ctx == null) throw new FileNotFoundException("no context");
    try {
      // Root and candidate are both canonicalized so the prefix test below compares resolved
      // paths, with symlinks and ".." removed.
      File root = updateDir(ctx).getCanonicalFile();
      String seg = uri.getLastPathSegment();
      // A missing segment becomes "", which resolves to the root directory itself and then fails
      // the isFile check.
      // getLastPathSegment is already decoded, so a name with "%" is not decoded twice.
      String name = seg == null ? "" : seg;
      // For example, "../x.apk" resolves to x.apk in the cache folder itself, which lacks the
      // "update/" prefix and is refused.
      File f = new File(root, name).getCanonicalFile();
      // 防路径穿越：必须仍在 update 目录内，且是文件
      if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
        throw new FileNotFoundException("invalid apk path");
      }
      return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (FileNotFoundException e) {
      throw e;
    } catch (Exception e) {
      throw new FileNotFoundException(String.valueOf(e.getMessage()));
    }
  }

  @Override
  public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
    String seg = uri.getLastPathSegment();
    String name = Uri.decode(seg == null ? "" : seg);
    File f = new File(updateDir(getContext()), name);
    // Without a projection, display name and size are returned; any other requested column is left
    // null.
    String[] cols = proj != null
        ? proj
        : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    // One row is returned even when the file is absent, in which case File.length reports 0.
    MatrixCursor mc = new MatrixCursor(cols, 1);
    Object[] row = new Object[cols.length];
    for (int i = 0; i < cols.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = name;
      else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
    }
    mc.addRow(row);
    return mc;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String s, String[] a) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String s, String[] a) {
    return 0;
  }
}
