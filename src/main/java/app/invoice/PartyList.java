package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List of parties, together with the search prefix used to order it.
 */
public class PartyList extends ArrayList<PartyRecord> implements Parcelable {

	/**
	 * Search prefix; note that it might be null.
	 */
	private String searchPrefix;


	/**
	 * With a prefix, records whose lower-cased description starts with it come first, and ties
	 * fall back to case-insensitive description order. For example, prefix "ro" orders Romano,
	 * Rossi, then Bianchi. The prefix itself is not lower-cased, so any upper-case letter in it
	 * never matches. Every description must be non-null.
	 */
	public void sortByPrefixThenName()
	{
		// No need to sort lists with one or no records
		if( size() <= 1 )
		{
			return;
		}

		Collections.sort(this, new Comparator<PartyRecord>() {
			@Override
			public int compare( PartyRecord lhs, PartyRecord rhs ) {
				// With search prefix
				if( searchPrefix != null )
				{
					// Put records starting with the search prefix first...
					int now = !lhs.getDescription().toLowerCase().startsWith(searchPrefix) ? 1 : 0;
					int then = !rhs.getDescription().toLowerCase().startsWith(searchPrefix) ? 1 : 0;

					if( now < then )
					{
						return -1;
					}
					else if( now > then )
					{
						return +1;
					}
				}


				// Otherwise order by description, ignoring case
				return lhs.getDescription().compareToIgnoreCase(
					rhs.getDescription());
			}
		});
	}



	private PartyList() { }

	/**
	 * Reads the prefix, then the count, then each record, in the same order writeToParcel writes
	 * them.
	 */
	private PartyList(Parcel in) {
		this();

		searchPrefix = in.readString();

		int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			this.add((PartyRecord)in.readValue(PartyRecord.class.getClassLoader()));
		}
	}


	public static PartyList create() {
		return new PartyList();
	}


	@Override
	public void clear() {
		// Clearing the list also drops the prefix, so a reused list sorts by name only until a new
		// prefix is set.
		super.clear();
		searchPrefix = null;
	}


	public String getSearchPrefix() {
		return searchPrefix;
	}


	public void setSearchPrefix(String value) {
		searchPrefix = value;
	}


	@Override
	public int describeContents() {
		return 0;
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(searchPrefix);
		dest.writeInt(size());
		for (PartyRecord party : this) {
			dest.writeValue(party);
		}
	}


	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public PartyList createFromParcel(Parcel p) {
			return new PartyList(p);
		}

		public PartyList[] newArray(int size) {
			return new PartyList[size];
		}
	};
}
