/*
 * Carries three counts from an import result: imported, auto and ignored. They are read from the
 * JSON names Imported, Auto and Ignored, passed between components as a Parcel, and rendered as an
 * HTML fragment by toSummaryHtml. The Parcel constructor reads the counts in the order imported,
 * auto, ignored, matching writeToParcel.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;

import java.io.IOException;

public class ImportSummary implements Parcelable {

    private long autoCount;
    private long ignoredCount;
    private long importedCount;

    private ImportSummary(){ }
    private ImportSummary(Parcel in){
        this();
        importedCount = in.readLong();
        autoCount = in.readLong();
        ignoredCount = in.readLong();
    }

    /**
     * Neither begins nor ends the object, so the caller must call beginObject before and endObject
     * after. It reads names until the current object has none left, skipping unknown ones. Absent
     * counts stay 0.
     */
    public static ImportSummary fromJson(JsonReader reader) throws IOException
    {
        ImportSummary obj = new ImportSummary();
        while(reader.hasNext()){
            String name = reader.nextName();
            if (name.equals("Imported")){
                obj.importedCount = JsonHelper.readLong(reader);
            }else if (name.equals("Auto")){
                obj.autoCount = JsonHelper.readLong(reader);
            }else if (name.equals("Ignored")){
                obj.ignoredCount = JsonHelper.readLong(reader);
            }else{
                reader.skipValue();
            }
        }
        return obj;
    }

    /**
     * Builds three lines, each ending in a br tag, with the count in bold. A count of zero or less
     * shows the word Nessuno instead. For example, importedCount 5 renders as <b>5</b>, and
     * autoCount 0 renders as <b>Nessuno</b>.
     */
    public String toSummaryHtml(){
        StringBuilder sb = new StringBuilder();
        sb.append(" - Prodotti inventariati: <b>")
                .append(this.importedCount > 0 ? Long.toString(this.importedCount) : "Nessuno")
                .append("</b><br>")
                .append(" - Prodotti azzerati: <b>")
                .append(this.autoCount> 0 ? Long.toString(this.autoCount) : "Nessuno")
                .append("</b><br>")
                .append(" - Prodotti ignorati: <b>")
                .append(this.ignoredCount> 0 ? Long.toString(this.ignoredCount) : "Nessuno")
                .append("</b><br>");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ImportSummary createFromParcel(Parcel source) {
            return new ImportSummary(source);
        }

        @Override
        public ImportSummary[] newArray(int size) {
            return new ImportSummary[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order imported, auto, ignored must match the Parcel constructor's reads.
        dest.writeLong(importedCount);
        dest.writeLong(autoCount);
        dest.writeLong(ignoredCount);
    }
}
