/*
 * Holds one company division, read from a JSON object or rebuilt from a Parcel so it can travel in
 * fragment arguments. parse fills the code and name and skips any other key. ALL is a fixed entry
 * that stands for every division.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;

import java.io.IOException;

/**
 * A division of the company, as sent under "Divisioni": {"IDDivisione":"01","Descrizione":"Sede"}.
 */
public class Division implements Parcelable {

    /**
     * A copy rebuilt from a Parcel is always a new object, so it carries ALL's code "+" but is
     * never the same instance.
     */
    public static final Division ALL = new Division("+", "Tutte le divisioni");

    private String code;
    private String name;

    private Division(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return name;
    }

    public static Division parse(JsonReader reader) throws IOException {
        // A missing key leaves its field null.
        Division result = new Division(null, null);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("IDDivisione")) {
                result.code = JsonHelper.readString(reader);
            } else if (name.equals("Descrizione")) {
                result.name = JsonHelper.readString(reader);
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
        parcel.writeString(code);
        parcel.writeString(name);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Division createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so code is read before name, matching the
            // write order in writeToParcel.
            return new Division(in.readString(), in.readString());
        }

        public Division[] newArray(int size) {
            return new Division[size];
        }
    };
}
