/*
 * Holds one warehouse of the company together with the id of its division, read from a JSON object
 * or rebuilt from a Parcel. parse fills the three known keys, skips the rest and leaves missing
 * ones null. writeToParcel and CREATOR use the same field order, so a round trip restores each
 * value to its own field.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;

import java.io.IOException;

/**
 * A warehouse of the company, as sent under "Magazzini":
 * {"IDMagazzino":"MAG1","IDDivisione":"01","Descrizione":"Centrale"}.
 */
public class LocationInfo implements Parcelable {

    private String id;
    /**
     * Links the warehouse to a Division by its code; it is copied as read and never checked
     * against the divisions.
     */
    private String divisionId;
    private String description;

    private LocationInfo() {
    }

    public String getId() {
        return id;
    }

    public String getDivisionId() {
        return divisionId;
    }

    /**
     * The warehouse code, used in inventory file names and requests.
     */
    public String getDocumentNumber() {
        // Same value as getId.
        return id;
    }

    public String getDescription() {
        return description;
    }

    public static LocationInfo parse(JsonReader reader) throws IOException {
        LocationInfo result = new LocationInfo();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("IDMagazzino")) {
                result.id = JsonHelper.readString(reader);
            } else if (name.equals("IDDivisione")) {
                result.divisionId = JsonHelper.readString(reader);
            } else if (name.equals("Descrizione")) {
                result.description = JsonHelper.readString(reader);
            } else {
                // skipValue consumes the whole value, nested objects included, so the loop stays
                // on the next name.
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
        parcel.writeString(id);
        parcel.writeString(divisionId);
        parcel.writeString(description);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LocationInfo createFromParcel(Parcel in) {
            // Reads in the order id, divisionId, description; changing the order on only one side
            // would shift the values into the wrong fields.
            LocationInfo result = new LocationInfo();
            result.id = in.readString();
            result.divisionId = in.readString();
            result.description = in.readString();
            return result;
        }

        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };
}
