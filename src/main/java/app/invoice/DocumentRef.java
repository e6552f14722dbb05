/*
 * Holds four identifiers of one document: two long ids and two BigDecimal numbers. It is built
 * either by fromJson from a JSON object or, after crossing a Parcel boundary, by the private
 * Parcel constructor. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, so the two must change together. Only documentId is exposed to other code.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;
import java.math.BigDecimal;

public class DocumentRef implements Parcelable {

    private long documentId;
    private long registrationId;
    private BigDecimal documentNumber;
    private BigDecimal internalNumber;

    public long getDocumentId() { return documentId; }

    private DocumentRef() { }

    /**
     * Reads long, long, BigDecimal, BigDecimal in the same sequence writeToParcel uses; reordering
     * either side would shift every later value into the wrong field.
     */
    private DocumentRef(Parcel in){
        this();
        documentId = in.readLong();
        registrationId = in.readLong();
        documentNumber = ParcelUtils.readBigDecimal(in);
        internalNumber = ParcelUtils.readBigDecimal(in);
    }

    /**
     * Consumes one whole object, from beginObject to endObject. Unknown names are skipped so the
     * reader stays on the next name. An absent key leaves its field at the Java default: 0 for the
     * two ids and null for the two numbers, since the no-argument constructor sets nothing.
     */
    public static DocumentRef fromJson(JsonReader reader) throws IOException {
        DocumentRef obj = new DocumentRef();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("IDDocumento")) {
                obj.documentId = JsonHelper.readLong(reader);
            } else if (name.equals("IDRegistrazione")) {
                obj.registrationId = JsonHelper.readLong(reader);
            } else if (name.equals("NumDoc")){
                obj.documentNumber = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("NumInt")){
                obj.internalNumber = JsonHelper.readBigDecimal(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DocumentRef createFromParcel(Parcel source) {
            return new DocumentRef(source);
        }

        @Override
        public DocumentRef[] newArray(int size) {
            return new DocumentRef[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(documentId);
        dest.writeLong(registrationId);
        // Decimals go through ParcelUtils, so the constructor must read them back with
        // ParcelUtils.readBigDecimal.
        ParcelUtils.writeBigDecimal(documentNumber, dest);
        ParcelUtils.writeBigDecimal(internalNumber, dest);
    }
}
