/*
 * Reads named lists of id and value options from a JSON object, parsing each name's array with
 * ValueOption.parse, and looks values up by id.
 */
package app.invoice;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ValueGroup {
    private final String name;
    private final List<ValueOption> values;

    private ValueGroup(String name) {
        this.name = name;
        values = new ArrayList<>();
    }

    /**
     * Expects the reader to be inside the enclosing object already, and returns null when that
     * object has no names.
     */
    public static ValueGroup read(JsonReader reader) throws IOException {
        ValueGroup group = null;

        while (reader.hasNext()) {
            group = new ValueGroup(reader.nextName());
            reader.beginArray();

            while (reader.hasNext()) {
                group.values.add(ValueOption.parse(reader, group));
            }

            reader.endArray();
        }

        return group;
    }

    public String getName() {
        return name;
    }

    public String getValue(String id, String defaultValue) {
        // A linear search that returns the value of the first matching id; defaultValue covers ids
        // that are not present.
        for (ValueOption option : values) {
            if (option.getId().equals(id)) {
                return option.getValue();
            }
        }

        return defaultValue;
    }
}
