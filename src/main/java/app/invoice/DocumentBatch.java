/*
 * Wraps sales documents in the upload envelope, tagged with the session's company id and username
 * and a fixed application string. create builds a batch holding exactly one SalesDocument
 * converted from a Cart, and writeJson emits the whole envelope.
 */
package app.invoice;

import android.util.JsonWriter;

import app.server.ServerSession;
import app.util.JsonHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentBatch
{
    private final List<SalesDocument> documents = new ArrayList<SalesDocument>();

    private DocumentBatch() {
    }

    public static DocumentBatch create(Cart item, String tableName) {
        DocumentBatch instance = new DocumentBatch();
        instance.documents.add(SalesDocument.fromSource(item, tableName));
        return instance;
    }

    public void writeJson(JsonWriter out) throws IOException {
        out.beginObject();
        // Output shape is an outer object holding "PelveraDocumenti"; the two endObject calls at
        // the end close the inner object and then the outer one.
        out.name("PelveraDocumenti").beginObject();
        JsonHelper.writeString(out, "IDAzienda", ServerSession.getInstance().getCompanyId());
        JsonHelper.writeString(out, "IDUtente", ServerSession.getInstance().getUsername());
        JsonHelper.writeString(out, "Application", "PelveraMobile 2.3.17");
        // The "Documenti" array is omitted when empty, but batches from create always hold one
        // document, so it is written for them.
        if (!documents.isEmpty()) {
            out.name("Documenti");
            out.beginArray();
            for (SalesDocument item : documents)
                item.writeJson(out);
            out.endArray();
        }
        out.endObject();
        out.endObject();
    }
}
