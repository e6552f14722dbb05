/*
 * Keeps company summaries read from JSON, sorted by description. readFrom empties the list it is
 * given and adds one CompanySummary.parse result per element of the "Aziende" array, skipping
 * every other field, then sorts. The caller must already have entered the enclosing object,
 * because readFrom neither begins nor ends it.
 */
package app.invoice;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompanyList extends ArrayList<CompanySummary> {

    private CompanyList() {
        super();
    }

    public static CompanyList newInstance() {
        return new CompanyList();
    }

    /**
     * Returns the same instance it was passed, so one list can be reused across reads.
     */
    public static CompanyList readFrom(JsonReader reader, CompanyList result) throws IOException {
        result.clear();
        while (reader.hasNext()) {
            String nm = reader.nextName();
            if (nm.equals("Aziende")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    result.add(CompanySummary.parse(reader));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        result.sortByDescription();
        return result;
    }

    public void sortByDescription() {
        if (this.size() <= 1) {
            return;
        }
        Collections.sort(this, new Comparator<CompanySummary>() {

            @Override
            public int compare(CompanySummary lhs, CompanySummary rhs) {
                // Missing descriptions sort last. The comparison ignores case.
                String l = lhs.getDescription();
                String r = rhs.getDescription();
                if (l == null || r == null) {
                    // Example: a null lhs against "Beta" returns 1, so it goes after. Two nulls
                    // return 0, and the stable Collections.sort keeps their existing order.
                    return l == null ? (r == null ? 0 : 1) : -1;
                }
                return l.compareToIgnoreCase(r);
            }
        });
    }
}
