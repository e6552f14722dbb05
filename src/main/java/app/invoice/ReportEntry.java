/*
 * One row of a report: the count and the collected and pending amounts of one division on one
 * date, with a type code. It is parsed from a JSON object and passed between components as a
 * Parcelable, and Report groups these rows by division and by period.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class ReportEntry implements Parcelable {
    private String divisionId;
    private Date date;
    private char type;
    private long count;
    private BigDecimal collected;
    private BigDecimal pending;
    
    private ReportEntry() {
        super();
        // Both amounts start at zero, so an object without Incassato or Sospeso still adds cleanly
        // into DivisionSummary and Period totals.
        collected = pending = BigDecimal.ZERO;
    }
    
    /**
     * Reads in the same order writeToParcel writes, so the two methods must change together.
     */
    private ReportEntry(Parcel parcel) {
        this();
        divisionId = parcel.readString();
        date = ParcelUtils.readDate(parcel);
        type = ParcelUtils.readChar(parcel);
        count = parcel.readLong();
        collected = ParcelUtils.readBigDecimal(parcel);
        pending = ParcelUtils.readBigDecimal(parcel);
    }
    
    /**
     * Unlike Report.parse, this consumes the object's own braces, so Report can call it once per
     * array element. Unknown names are skipped.
     */
    public static ReportEntry parse(JsonReader reader) throws IOException {
        ReportEntry entry = new ReportEntry();
        String name;
        
        reader.beginObject();

        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals("IDDivisione")) {
                entry.divisionId = JsonHelper.readString(reader);
            } else if (name.equals("Data")) {
                // A missing Data leaves date null, and Report.buildPeriods passes that value to
                // DateUtils.startOfDay.
                entry.date = JsonHelper.readDate(reader);
            } else if (name.equals("Tipo")) {
                entry.type = JsonHelper.readChar(reader);
            } else if (name.equals("Count")) {
                entry.count = JsonHelper.readLong(reader);
            } else if (name.equals("Incassato")) {
                entry.collected = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("Sospeso")) {
                entry.pending = JsonHelper.readBigDecimal(reader);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        
        return entry;    
    }
    
    public long getCount() {
        return count;
    }
    
    public Date getDate() {
        return date;
    }
    
    public String getDivisionId() {
        return divisionId;
    }

    public BigDecimal getCollected() {
        return collected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BigDecimal getPending() {
        return pending;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(divisionId);
        ParcelUtils.writeDate(date, parcel);
        ParcelUtils.writeChar(type, parcel);
        parcel.writeLong(count);
        ParcelUtils.writeBigDecimal(collected, parcel);
        ParcelUtils.writeBigDecimal(pending, parcel);
    }
    
    /**
     * Parcel.readValue uses this in the Report parcel constructor to rebuild entries.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ReportEntry createFromParcel(Parcel in) {            
            return new ReportEntry(in);
        }
        
        public ReportEntry[] newArray(int size) {
            return new ReportEntry[size];
        }
    };
}
