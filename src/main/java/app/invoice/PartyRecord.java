/*
 * Builds a party from one JSON object: id, description, address, city, province and five role
 * flags. It moves between Android components as a Parcelable. getDisplayAddress joins the address
 * parts into one or two CRLF-separated lines and caches the text. The parcel constructor and
 * writeToParcel must keep the same field order.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;

/**
 * Party information.
 */
public class PartyRecord implements Parcelable {

	private String id;
	private String description;

	private String address;
	private String city;
	private String province;

	private boolean isPreferred;
	private boolean isAgent;
	private boolean isClient;
	private boolean isSupplier;
	private boolean isVeterinarian;


	// Cache the display address to avoid recalculating the same value
	// over and over.
	private String cachedSummary;


	private PartyRecord() { }

	/**
	 * Reads in exactly the order writeToParcel writes; reordering either side would shift every
	 * later field.
	 */
	private PartyRecord(Parcel in) {
		this();

		id = in.readString();
		description = in.readString();
		address = in.readString();
		city = in.readString();
		province = in.readString();
		isPreferred = ParcelUtils.readBoolean(in);
		isAgent = ParcelUtils.readBoolean(in);
		isClient = ParcelUtils.readBoolean(in);
		isSupplier = ParcelUtils.readBoolean(in);
		isVeterinarian = ParcelUtils.readBoolean(in);
	}



	/**
	 * The reader must sit at the start of an object; this consumes exactly that object. A flag
	 * whose key is absent stays false, and a repeated key keeps its last value.
	 */
	public static PartyRecord parse(JsonReader in) throws IOException {

		PartyRecord party = new PartyRecord();

		in.beginObject();

		while (in.hasNext()) {
			String name = in.nextName();

			if (name.equals("IDAnagrafica")) {
				party.id = JsonHelper.readString(in);
			}
			else if (name.equals("DescAnagrafica")) {
				party.description = JsonHelper.readString(in);
			}
			else if (name.equals("Indirizzo")) {
				party.address = JsonHelper.readString(in);
			}
			else if (name.equals("Citta")) {
				party.city = JsonHelper.readString(in);
			}
			else if (name.equals("Provincia")) {
				party.province = JsonHelper.readString(in);
			}
			else if (name.equals("IsPre")) {
				party.isPreferred = JsonHelper.readBoolean(in);
			}
			else if (name.equals("IsAge")) {
				party.isAgent = JsonHelper.readBoolean(in);
			}
			else if (name.equals("IsCli")) {
				party.isClient = JsonHelper.readBoolean(in);
			}
			else if (name.equals("IsFor")) {
				party.isSupplier = JsonHelper.readBoolean(in);
			}
			else if (name.equals("IsVet")) {
				party.isVeterinarian = JsonHelper.readBoolean(in);
			}
			else {
				// Skipping whole values keeps the reader aligned for the next key.
				in.skipValue();
			}
		}

		in.endObject();

		return party;
	}


	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}


	public String getDisplayAddress() {
		// The cache is not parcelled, so a record rebuilt from a parcel recomputes it on first
		// call.
		if (cachedSummary == null) {
			StringBuilder tWhere1 = new StringBuilder();

			// City and province form one line, e.g. "Town" and "PR" give "Town (PR)"; an empty
			// part adds no space.
			if (!TextUtils.isEmpty(city)) {
				if (tWhere1.length() > 0) {
					tWhere1.append(" ");
				}
				tWhere1.append(city);
			}
			if (!TextUtils.isEmpty(province)) {
				if (tWhere1.length() > 0) {
					tWhere1.append(" ");
				}
				tWhere1.append("(" + province + ")");
			}

			StringBuilder tWhere = new StringBuilder();

			if (!TextUtils.isEmpty(address)) {
				tWhere.append(address);
			}
			// The result is address, CRLF, then the city line; if either is empty there is no
			// separator, and with both empty the result is "".
			if (tWhere1.length() > 0) {
				if (tWhere.length() > 0) {
					tWhere.append("\r\n");
				}
				tWhere.append(tWhere1);
			}

			cachedSummary = tWhere.toString();
		}
		return cachedSummary;
	}


	public boolean isAgent() {
		return isAgent;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * @return TRUE if client, FALSE otherwise.
	 */
	public boolean isClient() {
		return isClient;
	}


	/**
	 * @return TRUE if supplier, FALSE otherwise.
	 */
	public boolean isSupplier() {
		return isSupplier;
	}


	/**
	 * @return TRUE if veterinarian, FALSE otherwise.
	 */
	public boolean isVeterinarian() {
		return isVeterinarian;
	}


	/**
	 * Writes the five strings then the five flags, the order the parcel constructor reads them
	 * back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(description);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(province);
		ParcelUtils.writeBoolean(isPreferred, dest);
		ParcelUtils.writeBoolean(isAgent, dest);
		ParcelUtils.writeBoolean(isClient, dest);
		ParcelUtils.writeBoolean(isSupplier, dest);
		ParcelUtils.writeBoolean(isVeterinarian, dest);
	}


	/**
	 * createFromParcel delegates to the private parcel constructor, the only way to build a record
	 * apart from parse.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public PartyRecord createFromParcel(Parcel p) {
			return new PartyRecord(p);
		}

		public PartyRecord[] newArray(int size) {
			return new PartyRecord[size];
		}
	};
}
