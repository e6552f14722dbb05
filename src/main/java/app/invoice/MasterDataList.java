/*
 * Collects the Party entries parsed from the Anagrafiche array of a JSON object into a plain
 * ArrayList.
 */
package app.invoice;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class MasterDataList extends ArrayList<Party> {
    private MasterDataList() {
    }

    /**
     * Expects the reader to be already inside an object and stops at its end without consuming it,
     * so the caller calls beginObject and endObject. Every other key is skipped, and a missing
     * array gives an empty list.
     */
    public static MasterDataList parseMasterData(JsonReader reader) throws IOException {
        MasterDataList list = new MasterDataList();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("Anagrafiche")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Party p = Party.fromJson(reader);
                    list.add(p);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        return list;
    }
}
