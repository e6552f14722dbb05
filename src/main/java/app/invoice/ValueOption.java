/*
 * One id and value pair in a ValueGroup, read from a JSON object.
 */
package app.invoice;

import android.util.JsonReader;

import app.util.JsonHelper;

import java.io.IOException;

public class ValueOption {
    private String id;
    private String value;

    private ValueOption(ValueGroup group) {
    }

    /**
     * Consumes the whole object, braces included. The Group field is read and discarded, other
     * names are skipped, and a missing ID or Value leaves that field null.
     */
    public static ValueOption parse(JsonReader reader, ValueGroup group) throws IOException {
        ValueOption option = new ValueOption(group);
        String name;

        reader.beginObject();

        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals("ID")) {
                option.id = JsonHelper.readString(reader);
            } else if (name.equals("Value")) {
                option.value = JsonHelper.readString(reader);
            } else if (name.equals("Group")) {
                JsonHelper.readString(reader);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        return option;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
