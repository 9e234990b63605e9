/*
 * Tests Collector's file calls against PhotoProvider, a content provider under the docs authority
 * whose documents live in a new temporary directory for each test. Each picker call is posted; the
 * test then waits for the plug-in to start the picker, delivers a result as Android would, and
 * reads the answer. Photos are real JPEGs with EXIF written here, so listing, time zones,
 * positions and thumbnail scaling are checked against known values.
 */
package com.torlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics makes Bitmap encode and decode real pixels, and the thumbnail sizes checked
 * below depend on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest extends BridgeCase {
    /**
     * Tree URI of the Photos folder. Document ids below it are paths from the provider root, as
     * the thumbnail and export ids show.
     */
    private static final Uri TREE = Uri.parse("content://docs/tree/primary%3APhotos");
    /**
     * Start of the listing window in epoch milliseconds. Photo modification times below are
     * offsets from it.
     */
    private static final long FROM = 1765532400000L;

    @Before
    public void storage() throws Exception {
        PhotoProvider.root = Files.createTempDirectory("storage").toFile();
        // Creates the nested folders so a photo can be placed six folders below Photos.
        new File(PhotoProvider.root, "Photos/sub/1/2/3/4/5").mkdirs();
        Robolectric.setupContentProvider(PhotoProvider.class, "docs");
    }

    /**
     * Writes an 800 × 600 JPEG, then its EXIF: the capture time and offset when given, a fixed
     * position only when an offset is given, and the orientation. The modification time is set
     * last, because saving the EXIF writes the file again.
     */
    private static File photo(String path, long modified, String time, String offset, int orientation) throws Exception {
        File file = new File(PhotoProvider.root, "Photos/" + path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        if (time != null) exif.setAttribute("DateTimeOriginal", time);
        if (offset != null) exif.setAttribute("OffsetTimeOriginal", offset);
        if (offset != null) {
            // 50°15′ N and 19°30′ E, which are 50.25 and 19.5 in decimal degrees.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "50/1,15/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "19/1,30/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        }
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        file.setLastModified(modified);
        return file;
    }

    /** The activity the plug-in opened for a result, once its worker has opened it. */
    private Intent opened() throws Exception {
        // The plug-in starts the picker from a worker thread, so this polls up to 500 rounds of
        // idle, each with about 25 ms of sleep, before giving up.
        for (int i = 0; i < 500; i++) {
            idle();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) return next.intent;
        }
        throw new AssertionError("nothing opened");
    }

    private JSONObject answered(String method, JSONObject options, int result, Uri data) throws Exception {
        String call = post("Collector", method, options);
        Intent intent = opened();
        // A cancelled picker gets a null result intent; otherwise the chosen Uri is set as its
        // data.
        shadowOf(activity).receiveResult(intent, result, data == null ? null : new Intent().setData(data));
        return WebLayer.answer(call, 10_000);
    }

    /**
     * Names of temporary export files in the cache. exportFile must leave none behind, whether the
     * user picks a document or cancels.
     */
    private String[] spooled() { return activity.getCacheDir().list((dir, name) -> name.startsWith("export-")); }

    @Test
    public void exportCopiesIntoTheChosenDocument() throws Exception {
        Uri chosen = Uri.parse("content://docs/tree/primary%3APhotos/document/primary%3Atrack.gpx");
        JSONObject options = new JSONObject().put("content", "<gpx>ślad</gpx>").put("filename", "trening.gpx");
        JSONObject r = answered("exportFile", options, Activity.RESULT_OK, chosen); assertTrue(r.toString(), r.getBoolean("success"));
        // The document id primary:track.gpx maps to track.gpx under the provider root. The text
        // arrives as UTF-8 with its Polish letter intact.
        assertEquals("<gpx>ślad</gpx>", new String(Files.readAllBytes(new File(PhotoProvider.root, "track.gpx").toPath()), "UTF-8"));
        assertEquals(0, spooled().length);
        // Cancelling still answers success.
        assertTrue(answered("exportFile", options, Activity.RESULT_CANCELED, null).getBoolean("success"));
        assertEquals(0, spooled().length);
    }

    @Test
    public void photoFolderIsKeptUntilCleared() throws Exception {
        JSONObject picked = answered("pickPhotoFolder", new JSONObject(), Activity.RESULT_OK, TREE);
        assertEquals("Photos", picked.getJSONObject("data").getString("name"));
        // Picking the folder persists access to the tree, and clearing the folder releases that
        // grant.
        assertEquals(TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("Photos", ok("Collector", "photoFolder", "{}").getString("name"));
        ok("Collector", "clearPhotoFolder", "{}");
        assertTrue(ok("Collector", "photoFolder", "{}").isNull("name"));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        // Once no folder is kept, listing is refused.
        assertEquals("Nie wybrano katalogu ze zdjęciami.", rejected("Collector", "listPhotos", "{}"));
    }

    @Test
    public void listsRecentPhotosWithExifTimeAndPosition() throws Exception {
        // a is at the window start with an EXIF time, a +02:00 offset and a position. b is half an
        // hour earlier, with a time but no offset. old is two hours earlier with no EXIF time.
        // deep is at the window start but six folders down. notes.txt is not an image.
        photo("a.jpg", FROM, "2025:12:12 10:00:00", "+02:00", 1);
        photo("sub/b.jpg", FROM - 1_800_000, "2025:12:12 09:30:00", null, 1);
        photo("old.jpg", FROM - 7_200_000, null, null, 1);
        photo("sub/1/2/3/4/5/deep.jpg", FROM, null, null, 1);
        Files.write(new File(PhotoProvider.root, "Photos/notes.txt").toPath(), new byte[] {1});
        answered("pickPhotoFolder", new JSONObject(), Activity.RESULT_OK, TREE);

        JSONArray photos = ok("Collector", "listPhotos", new JSONObject().put("from", FROM)).getJSONArray("photos");
        // Only a and b are listed, in that order.
        assertEquals(2, photos.length());
        JSONObject a = photos.getJSONObject(0), b = photos.getJSONObject(1);
        assertEquals("a.jpg", a.getString("name"));
        // The local time 10:00 with offset +02:00 becomes 08:00 UTC.
        assertEquals(Instant.parse("2025-12-12T08:00:00Z").toEpochMilli(), a.getLong("takenAt"));
        assertEquals(50.25, a.getDouble("lat"), 1e-4);
        assertEquals(19.5, a.getDouble("lon"), 1e-4);
        assertEquals("b.jpg", b.getString("name"));
        // Without an offset, the EXIF time is read in the device's default time zone. With no GPS
        // tags, lat is null.
        assertEquals(LocalDateTime.parse("2025-12-12T09:30:00").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), b.getLong("takenAt"));
        assertTrue(b.isNull("lat"));
    }

    private Bitmap thumbnail(String id, int size) throws Exception {
        String url = ok("Collector", "photoThumbnail", new JSONObject().put("id", id).put("size", size)).getString("dataUrl");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of the data URL prefix checked above.
        byte[] jpeg = Base64.decode(url.substring(23), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void thumbnailsAreSampledAndUpright() throws Exception {
        photo("r.jpg", FROM, null, null, ExifInterface.ORIENTATION_ROTATE_90);
        answered("pickPhotoFolder", new JSONObject(), Activity.RESULT_OK, TREE);
        String id = TREE + "/document/primary%3APhotos%2Fr.jpg";
        Bitmap normal = thumbnail(id, 256);
        // The 90° EXIF rotation is applied, turning 800 × 600 into 600 × 800. Sampling by 2 then
        // gives 300 × 400 for a requested size of 256.
        assertEquals(300, normal.getWidth());
        assertEquals(400, normal.getHeight());
        // Clamped up to 64 px: sampled by 8.
        assertEquals(75, thumbnail(id, 10).getWidth());
        // An id under a tree other than the chosen one is refused, even though the file name
        // matches.
        assertEquals("To zdjęcie nie należy do wybranego katalogu.",
            rejected("Collector", "photoThumbnail", new JSONObject().put("id", "content://docs/tree/primary%3AOther/document/primary%3AOther%2Fr.jpg")));
    }
}
