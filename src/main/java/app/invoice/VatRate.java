/*
 * Holds one VAT code with a description, a kind, an extra code and a percentage rate. parse builds
 * it from a JSON object, and it travels in parcels, including inside InvoiceLine, which reads its
 * code as the VAT name and its rate for line totals. Fields absent from the JSON keep their
 * defaults: kind '*' and rate zero.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;
import java.math.BigDecimal;

public class VatRate implements Parcelable {

    private String code;
    private String description;

    /**
     * '*' is also the default that parse passes to readCharOrDefault for TipoIva.
     */
    private char kind = '*';
    private String artCode;
    private BigDecimal rate = BigDecimal.ZERO;

    private VatRate() {

    }

    /**
     * Reads in the same order writeToParcel writes: code, description, kind, artCode, rate.
     */
    private VatRate(Parcel parcel) {
        this();

        this.code = parcel.readString();
        this.description = parcel.readString();
        this.kind = ParcelUtils.readChar(parcel);
        this.artCode = parcel.readString();
        this.rate = ParcelUtils.readBigDecimal(parcel);
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public char getKind() {
        return kind;
    }

    /**
     * Reads one object. Unknown keys are skipped, so extra columns in the reply do not break
     * parsing, and missing text fields stay null.
     */
    public static VatRate parse(JsonReader reader) throws IOException {
        VatRate result = new VatRate();

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("IDIva")) {
                result.code = JsonHelper.readString(reader);
            } else if (name.equals("Descrizione")) {
                result.description = JsonHelper.readString(reader);
            } else if (name.equals("TipoIva")) {
                result.kind = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("ArtIva")) {
                result.artCode = JsonHelper.readString(reader);
            } else if (name.equals("PercIva")) {
                result.rate = JsonHelper.readBigDecimal(reader);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.code);
        parcel.writeString(this.description);
        ParcelUtils.writeChar(this.kind, parcel);
        parcel.writeString(this.artCode);
        ParcelUtils.writeBigDecimal(this.rate, parcel);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public VatRate createFromParcel(Parcel in) {
            return new VatRate(in);
        }

        public VatRate[] newArray(int size) {
            return new VatRate[size];
        }
    };

}
