package com.torlarel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The device's storage provider for the tests: tree and document URIs of authority "docs" name
 * files under {@link #root}, a document id being "primary:" and the path below it.
 */
public class PhotoProvider extends ContentProvider {
    /**
     * Static so tests can point it at a temporary folder before the provider is queried; every URI
     * resolves below it.
     */
    static File root;

    private static File file(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Segment 3 of a tree URI (tree, tree id, document, document id) is the document id, so
        // "primary:DCIM/a.jpg" becomes root/DCIM/a.jpg.
        return new File(root, path.get(3).substring("primary:".length()));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Rows are added by position, so the projection must list exactly four columns in the
        // order id, name, MIME type, modified.
        MatrixCursor cursor = new MatrixCursor(projection);
        String parent = uri.getPathSegments().get(3);
        // The URI must name an existing directory here.
        for (File child : file(uri).listFiles()) {
            String mime = child.isDirectory() ? Document.MIME_TYPE_DIR : child.getName().endsWith(".jpg") ? "image/jpeg" : "text/plain";
            // A child's id is the parent id plus "/" and its name, so it can be passed back into
            // query or openFile.
            cursor.addRow(new Object[] {parent + "/" + child.getName(), child.getName(), mime, child.lastModified()});
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
