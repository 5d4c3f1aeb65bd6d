/*
 * Serves downloaded update packages from the cache folder "update" to the system installer as
 * content://com.fennono.update/<name>, read-only.
 */
package com.fennono;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves downloaded package files from the cache subfolder "update" through a read-only content
 * provider, so an installer can open them by content URI. dir creates the folder when needed,
 * uriFor builds a URI from a file name, and openFile maps a URI back to a file in that folder;
 * query, insert, delete and update all throw.
 */
public class UpdaterProvider extends ContentProvider {
    static final String AUTHORITY = "com.fennono.update";

    static File dir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "update");
        // Returns null when the folder can't be created; openFile then reports the file as not
        // found.
        return d.isDirectory() || d.mkdirs() ? d : null;
    }

    static Uri uriFor(String name) { return Uri.parse("content://" + AUTHORITY + "/" + name); }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File d = dir(getContext());
        // Only the last name of the URI path is joined to the folder, so "/a/b/x.apk" opens
        // update/x.apk.
        File f = d == null ? null : new File(d, new File(uri.getPath()).getName());
        if (f == null || !f.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every URI reports the Android package-archive MIME type, whatever name it carries.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
