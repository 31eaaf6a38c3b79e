/*
 * Test stand-in for the host's content providers, shared by every test that needs photos. One
 * instance serves the media store (its images table in SQLite, queried with the caller's
 * projection, selection and sort order, and inserted, updated and deleted by id) and a documents
 * provider over the same rows, where a folder is a relative_path and a document id an _id. The
 * bytes behind every row live in a file of its own.
 */
package app.alrotia.pilot;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class Store extends ContentProvider {
    static final String DOCUMENTS = "documents";
    SQLiteDatabase db;
    File dir;

    /** Registers one store as the media store and as the documents provider. */
    static Store install() {
        Store store = Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY + ";" + DOCUMENTS);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        ShadowContentResolver.registerProviderInternal(DOCUMENTS, store);
        return store;
    }

    /** The tree URI of a folder, as the folder picker hands it back. */
    static Uri tree(String folder) { return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, folder); }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
                + " date_added INTEGER, date_modified INTEGER, generation_added INTEGER,"
                + " relative_path TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER, _data TEXT)");
        db.execSQL("CREATE VIEW documents AS SELECT CAST(_id AS TEXT) AS document_id, mime_type, _size,"
                + " date_modified * 1000 AS last_modified, relative_path FROM images");
        dir = new File(getContext().getCacheDir(), "store");
        dir.mkdirs();
        return true;
    }

    /** Adds an image row over these bytes and returns its media store URI. */
    Uri add(String name, String type, long added, String folder, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_display_name", name); values.put("mime_type", type); values.put("date_added", added);
        values.put("date_modified", added); values.put("generation_added", added); values.put("relative_path", folder);
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Files.write(file(uri).toPath(), bytes);
        db.execSQL("UPDATE images SET _size = ? WHERE _id = ?", new Object[] {bytes.length, uri.getLastPathSegment()});
        return uri;
    }

    /** The file behind a media store or document URI. */
    File file(Uri uri) throws FileNotFoundException {
        try (Cursor c = db.rawQuery("SELECT _data FROM images WHERE _id = ?", new String[] {uri.getLastPathSegment()})) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return new File(c.getString(0));
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPath().endsWith("/children"))
            return db.query("documents", projection, "relative_path = ?",
                    new String[] {DocumentsContract.getDocumentId(uri)}, null, null, order);
        return db.query("images", projection, selection, args, null, null, order);
    }

    @Override public String getType(Uri uri) {
        try (Cursor c = db.rawQuery("SELECT mime_type FROM images WHERE _id = ?", new String[] {uri.getLastPathSegment()})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insert("images", null, row);
        db.execSQL("UPDATE images SET _data = ? WHERE _id = ?", new Object[] {new File(dir, id + "").getPath(), id});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, "_id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        try { file(uri).delete(); } catch (FileNotFoundException ignored) { }
        return db.delete("images", "_id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument and deleteDocument arrive here. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri parent = extras.getParcelable("uri", Uri.class);
        Bundle out = new Bundle();
        if ("android:deleteDocument".equals(method)) delete(parent, null, null);
        if (!"android:createDocument".equals(method)) return out;
        ContentValues values = new ContentValues();
        values.put("_display_name", extras.getString("_display_name"));
        values.put("mime_type", extras.getString("mime_type"));
        values.put("relative_path", DocumentsContract.getDocumentId(parent));
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent,
                insert(parent, values).getLastPathSegment()));
        return out;
    }
}
