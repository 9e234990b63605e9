/*
 * Holds the collector's data in one SQLite file, reached through a single process-wide instance.
 * The kv table keeps JSON objects keyed by bucket and id; the records, queue and state buckets are
 * changed in batches by commit, and the native bucket holds the session and baseline rows. The
 * points table is an append-only log of GPS points tagged with a session id. Every session
 * operation re-reads the session through metadata(), which also moves an embedded baseline into
 * its own row. state() rebuilds the track from points, either in full or only after a given
 * sequence. Every public method is synchronized on the instance.
 */
package com.torlarel.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectorDatabase extends SQLiteOpenHelper {
    /**
     * The slice size for reading payloads, so no single cursor row has to hold a whole large
     * payload.
     */
    private static final int PAYLOAD_CHUNK_BYTES = 64 * 1024;
    private static CollectorDatabase instance;

    /**
     * Uses the application context, so the singleton does not keep the caller's activity alive.
     */
    public static synchronized CollectorDatabase get(Context context) {
        if (instance == null) instance = new CollectorDatabase(context.getApplicationContext());
        return instance;
    }

    private CollectorDatabase(Context context) { this(context, "tile17.sqlite"); }

    /**
     * Opens schema version 1 under the given file name; write-ahead logging lets reads go ahead
     * while a write is in progress.
     */
    CollectorDatabase(Context context, String name) {
        super(context, name, null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The primary key on (bucket, id) is what lets put replace an existing entry.
        db.execSQL("CREATE TABLE kv(bucket TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(bucket,id))");
        db.execSQL("CREATE TABLE points(seq INTEGER PRIMARY KEY AUTOINCREMENT,session TEXT NOT NULL,payload TEXT NOT NULL)");
        // Serves state()'s query, which filters by session and orders by seq.
        db.execSQL("CREATE INDEX session_points ON points(session,seq)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * With CONFLICT_REPLACE, an existing (bucket, id) row is deleted and inserted again, so a
     * replaced entry gets a new rowid and sorts after the others in ids().
     */
    private void put(SQLiteDatabase db, String bucket, String id, JSONObject value) {
        ContentValues values = new ContentValues();
        values.put("bucket", bucket); values.put("id", id); values.put("payload", value.toString());
        db.insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized JSONArray ids(String bucket) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM kv WHERE bucket=? ORDER BY rowid", new String[]{bucket})) {
            while (cursor.moveToNext()) result.put(cursor.getString(0));
        }
        return result;
    }

    public synchronized JSONArray read(String bucket) throws Exception { return read(bucket, null); }

    /**
     * With a null id, every entry in the bucket is returned. The query fetches only the rowid and
     * the byte length of each payload, and readPayload then loads the bytes.
     */
    public synchronized JSONArray read(String bucket, String id) throws Exception {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        // Each payload is read back in bounded byte slices of its UTF-8 form.
        try (Cursor cursor = db.rawQuery("SELECT rowid,length(CAST(payload AS BLOB)) FROM kv WHERE bucket=?" + (id == null ? "" : " AND id=?"), id == null ? new String[]{bucket} : new String[]{bucket, id})) {
            while (cursor.moveToNext()) result.put(readPayload(db, cursor.getLong(0), cursor.getInt(1)));
        }
        return result;
    }

    /**
     * Reassembles one payload from slices. For 150,000 bytes it reads 1-based substr ranges at 1,
     * 65537 and 131073, of lengths 65,536, 65,536 and 18,928.
     */
    private JSONObject readPayload(SQLiteDatabase db, long rowId, int byteLength)
        throws Exception {
        byte[] payload = new byte[byteLength];
        for (int offset = 0; offset < byteLength; offset += PAYLOAD_CHUNK_BYTES) {
            int requested = Math.min(PAYLOAD_CHUNK_BYTES, byteLength - offset);
            try (Cursor chunk = db.rawQuery(
                    "SELECT substr(CAST(payload AS BLOB),?,?) FROM kv WHERE rowid=?",
                    new String[]{
                        Integer.toString(offset + 1),
                        Integer.toString(requested),
                        Long.toString(rowId)
                    })) {
                // Throws if the row vanished between the length query and this slice.
                if (!chunk.moveToFirst()) throw new IllegalStateException("Brak zapisanego rekordu");
                byte[] value = chunk.getBlob(0);
                // A short slice means the stored payload changed length, so the read fails instead
                // of decoding partial bytes.
                if (value.length != requested) {
                    throw new IllegalStateException("Niepełny odczyt zapisanego rekordu");
                }
                System.arraycopy(value, 0, payload, offset, requested);
            }
        }
        // Decodes only after every slice has been joined, because a slice boundary may split a
        // multi-byte UTF-8 character.
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * Applies a whole batch in one transaction. An unknown store, a missing id or a missing value
     * throws before setTransactionSuccessful, so endTransaction rolls back every change in the
     * batch. Only records, queue and state are accepted, so a batch cannot touch the native rows.
     */
    public synchronized void commit(JSONArray changes) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                String store = change.getString("store");
                if (!store.equals("records") && !store.equals("queue") && !store.equals("state")) {
                    throw new IllegalArgumentException("Nieznany magazyn");
                }
                // A removal is keyed by the change's id; a write is keyed by the id inside its
                // value.
                if (change.optBoolean("remove")) db.delete("kv", "bucket=? AND id=?", new String[]{store, change.getString("id")});
                else { JSONObject value = change.getJSONObject("value"); put(db, store, value.getString("id"), value); }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Returns null when no session row exists.
     */
    public synchronized JSONObject metadata() throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        JSONObject session = null;
        try (Cursor cursor = db.rawQuery("SELECT rowid,length(CAST(payload AS BLOB)) FROM kv WHERE bucket='native' AND id='session'", null)) {
            if (cursor.moveToFirst()) {
                session = readPayload(db, cursor.getLong(0), cursor.getInt(1));
            }
        }
        // The new baseline row and the stripped session row are written in one transaction, so
        // either both change or neither does.
        if (session != null && session.has("baseline")) {
            // A baseline embedded in the session row is moved into its own row.
            SQLiteDatabase writable = getWritableDatabase();
            writable.beginTransaction();
            try {
                put(writable, "native", "baseline", new JSONObject()
                    .put("tiles", session.getJSONArray("baseline")));
                session.remove("baseline");
                put(writable, "native", "session", session);
                writable.setTransactionSuccessful();
            } finally {
                writable.endTransaction();
            }
        }
        return session;
    }

    /**
     * Writes a new session marked as recording, with a fresh random id and the time it started.
     */
    public synchronized JSONObject start(JSONArray baseline) throws Exception {
        JSONObject existing = metadata();
        // An active recording is returned unchanged, so repeated starts do not reset it or its
        // baseline.
        if (existing != null && existing.optBoolean("recording")) return existing;
        JSONObject session = new JSONObject();
        session.put("id", UUID.randomUUID().toString());
        session.put("recording", true); session.put("startedAt", System.currentTimeMillis());
        session.put("name", "Trening · " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        session.put("gps", "oczekiwanie na GPS");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The given baseline replaces the old one in the same transaction that writes
            // the new session row.
            put(db, "native", "baseline", new JSONObject().put("tiles", baseline));
            put(db, "native", "session", session);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return session;
    }

    /**
     * Does nothing when there is no session.
     */
    public synchronized void gps(String status) throws Exception {
        JSONObject session = metadata();
        if (session != null) { session.put("gps", status); put(getWritableDatabase(), "native", "session", session); }
    }

    /**
     * Keeps the session row and its points. Setting recording to false makes append ignore any
     * later points.
     */
    public synchronized void stop() throws Exception {
        JSONObject session = metadata();
        if (session != null) {
            session.put("recording", false); session.put("endedAt", System.currentTimeMillis()); session.put("gps", "trening zapisany");
            put(getWritableDatabase(), "native", "session", session);
        }
    }

    public synchronized void append(JSONObject point) throws Exception {
        JSONObject session = metadata();
        // Points that arrive without a recording session are dropped silently.
        if (session == null || !session.optBoolean("recording")) return;
        ContentValues values = new ContentValues();
        values.put("session", session.getString("id")); values.put("payload", point.toString());
        if (getWritableDatabase().insertOrThrow("points", null, values) < 0) throw new Exception("Nie udało się zapisać punktu GPS");
    }

    public synchronized JSONObject state() throws Exception { return state(null, 0); }

    /**
     * Returns the session with its track split into segments. When afterSession matches the
     * current id, only points with seq greater than afterSequence are read, and append is true.
     * For example, state("A", 40) returns points 41 onward, with sequence set to the last one
     * read, or 40 if there are none. A different or null id rereads everything from 0.
     */
    public synchronized JSONObject state(String afterSession, long afterSequence) throws Exception {
        JSONObject session = metadata();
        JSONObject result = new JSONObject();
        if (session == null) return result.put("session", JSONObject.NULL);
        boolean append = session.getString("id").equals(afterSession);
        long fromSequence = append ? afterSequence : 0;
        long currentSequence = fromSequence;
        JSONArray segments = new JSONArray(); JSONArray current = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload,seq FROM points WHERE session=? AND seq>? ORDER BY seq", new String[]{session.getString("id"), Long.toString(fromSequence)})) {
            while (cursor.moveToNext()) {
                JSONObject point = new JSONObject(cursor.getString(0));
                // A point flagged breakBefore starts a new segment, and an empty segment is never
                // emitted.
                if (point.optBoolean("breakBefore") && current.length() > 0) { segments.put(current); current = new JSONArray(); }
                current.put(point); currentSequence = cursor.getLong(1);
            }
        }
        if (current.length() > 0) segments.put(current);
        result.put("append", append).put("sequence", currentSequence).put("gps", session.optString("gps"));
        // Moves the gps status out of the session object and into the top level of the result.
        session.remove("gps");
        session.put("segments", segments); result.put("session", session); return result;
    }
}
