/*
 * Bridge tests of the Collector record stores. put builds one change that writes a record, and
 * commit wraps a list of changes as the JSON string a commit call takes. The first test shows that
 * a batch is all or nothing: an unknown store in it or too little free space rejects the whole
 * batch. The second shows that large multibyte text reads back unchanged.
 */
package com.torlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class StoreTest extends BridgeCase {
    private static JSONObject put(String store, String id, String text) throws Exception {
        // A change names its store and carries the record, whose id the store keys it by.
        return new JSONObject().put("store", store).put("value", new JSONObject().put("id", id).put("text", text));
    }

    private JSONObject commit(JSONObject... changes) throws Exception {
        return new JSONObject().put("json", new JSONArray(changes).toString());
    }

    private String ids(String store) throws Exception {
        // The bridge answers with the store's ids as a JSON array, compared as text.
        return ok("Collector", "ids", "{\"store\":\"" + store + "\"}").getJSONArray("ids").toString();
    }

    @Test
    public void batchesApplyWholeOrNotAtAll() throws Exception {
        ok("Collector", "commit", commit(put("records", "b", "zażółć"), put("records", "a", "1"), put("queue", "q", "2")));
        // ids come back in the order they were written, b before a, not sorted.
        assertEquals("[\"b\",\"a\"]", ids("records"));
        assertEquals("[\"q\"]", ids("queue"));
        JSONArray read = new JSONArray(ok("Collector", "read", "{\"store\":\"records\",\"id\":\"b\"}").getString("json"));
        assertEquals("zażółć", read.getJSONObject(0).getString("text"));
        // A change with remove set deletes the record by id instead of writing it.
        ok("Collector", "commit", commit(new JSONObject("{\"store\":\"records\",\"id\":\"a\",\"remove\":true}")));
        assertEquals("[\"b\"]", ids("records"));

        // The unknown store fails the whole batch, so "c" is not written either.
        assertEquals("Nieznany magazyn", rejected("Collector", "commit", commit(put("records", "c", "3"), put("native", "d", "4"))));
        assertEquals("[\"b\"]", ids("records"));
        // The native store is readable, but ids rejects it as unknown.
        assertEquals("Nieznany magazyn", rejected("Collector", "ids", "{\"store\":\"native\"}"));

        // 8 MiB free is under the 10 MiB floor.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 2048, 2048);
        // freeBytes is available blocks times the 4096-byte block size: 2048 × 4096 = 8 MiB.
        assertEquals(2048L * 4096, ok("Collector", "capacity", "{}").getLong("freeBytes"));
        assertTrue(rejected("Collector", "commit", commit(put("records", "e", "5"))).startsWith("Brak miejsca"));
        // The rejected write leaves the store as it was.
        assertEquals("[\"b\"]", ids("records"));
    }

    @Test
    public void largeMultibytePayloadsReadBackIntact() throws Exception {
        // 90 000 bytes of three-byte characters: the 64 KiB slices split characters.
        String text = "€".repeat(30_000);
        ok("Collector", "commit", commit(put("state", "big", text)));
        // A read without an id returns every record in the store.
        JSONArray read = new JSONArray(ok("Collector", "read", "{\"store\":\"state\"}").getString("json"));
        assertEquals(1, read.length());
        assertEquals(text, read.getJSONObject(0).getString("text"));
    }
}
