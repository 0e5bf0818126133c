/*
 * Serves the verified update package through a single content URI so other apps can read it. Every
 * entry point resolves the URI through file, which accepts only the exact URI from uri() and looks
 * up UpdateClient.verifiedFile on each call, so a newly verified package is served without
 * restarting the provider.
 */
package com.ixdaza.app;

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

/** Exposes only the verified update package, read-only. */
public final class UpdateContentProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";
    static Uri uri(Context c) { return Uri.parse("content://" + c.getPackageName() + ".updates/package.apk"); }
    @Override public boolean onCreate() { return true; }
    private File file(Uri u) throws FileNotFoundException {
        // Any other URI, or a call before the provider has a context, fails as not found.
        if (getContext() == null || !uri(getContext()).equals(u)) throw new FileNotFoundException("Unknown update URI");
        File f = UpdateClient.verifiedFile(getContext());
        if (!f.isFile()) throw new FileNotFoundException("Verified update is unavailable");
        return f;
    }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Only plain "r" is accepted; "w", "rw" and other modes fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only update provider");
        return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri u) {
        return getContext() != null && uri(getContext()).equals(u) ? MIME : null;
    }
    /**
     * Projection, selection and sort are ignored; the single row gives a fixed display name and
     * the file size in bytes, or null when the package is missing or the URI differs.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String sort) {
        try {
            File f = file(u);
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {"HATER-VPN-update.apk", f.length()});
            return c;
        } catch (FileNotFoundException e) { return null; }
    }
    /**
     * All three write methods refuse changes by throwing.
     */
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException("Read-only update provider"); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("Read-only update provider"); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException("Read-only update provider"); }
}
