/*
 * Holds product items together with search state: a search text, a status filter char and an
 * active flag. sortBySearch ranks the items against the current search text. The items and that
 * state pass through a Parcel, with the items written after their count. clear resets the search
 * text and status filter along with the items, but leaves active as it was.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

import app.text.DelimitedTextUtils;
import app.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProductList extends ArrayList<ProductItem> implements Parcelable {

    private String searchText;
    /**
     * The zero char on a new list; clear sets it to '*'.
     */
    private char statusFilter;
    private boolean active;

    private ProductList() {
    }

    /**
     * Reads in the order writeToParcel writes; items are appended with add once the count is
     * known.
     */
    private ProductList(Parcel in) {
        this();
        active = ParcelUtils.readBoolean(in);
        searchText = in.readString();
        statusFilter = ParcelUtils.readChar(in);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            this.add((ProductItem) in.readValue(ProductItem.class.getClassLoader()));
        }
    }

    public static ProductList create() {
        return new ProductList();
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Also resets the search state, so a cleared list sorts purely by display name until new
     * search text is set.
     */
    @Override
    public void clear() {
        super.clear();
        searchText = null;
        statusFilter = '*';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True when DelimitedTextUtils.containsToken finds ':' in the search text, the same separator
     * getKey puts between the product and detail ids.
     */
    public boolean searchHasSeparator() {
        return DelimitedTextUtils.containsToken(getSearchText(), ":");
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStatusFilter(char statusFilter) {
        this.statusFilter = statusFilter;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void sortBySearch() {
        if (this.size() <= 1) {
            return;
        }
        // Items matching the search text come first: prefix of the product id, then any part of it,
        // then prefix of the display name, then any part of it; ties go by display name.
        Collections.sort(this, new Comparator<ProductItem>() {

            @Override
            public int compare(ProductItem lhs, ProductItem rhs) {
                // The search text is compared as given against lowercased ids and names, so it
                // must already be lowercase to match. For example, "AB" never matches product
                // "ab1".
                if (searchText != null) {
                    // Example with search "ab": "AB12" is a prefix match (0) and "XAB" is not (1).
                    // In the next step, "XAB" still ranks above an item with no "ab" at all.
                    int lhsVal = lhs.getProductId().toLowerCase().startsWith(searchText) ? 0 : 1;
                    int rhsVal = rhs.getProductId().toLowerCase().startsWith(searchText) ? 0 : 1;
                    if (lhsVal < rhsVal) {
                        return -1;
                    }
                    if (lhsVal > rhsVal) {
                        return 1;
                    }
                    lhsVal = lhs.getProductId().toLowerCase().contains(searchText) ? 0 : 1;
                    rhsVal = rhs.getProductId().toLowerCase().contains(searchText) ? 0 : 1;
                    if (lhsVal < rhsVal) {
                        return -1;
                    }
                    if (lhsVal > rhsVal) {
                        return 1;
                    }
                    lhsVal = lhs.getDisplayName().toLowerCase().startsWith(searchText) ? 0 : 1;
                    rhsVal = rhs.getDisplayName().toLowerCase().startsWith(searchText) ? 0 : 1;
                    if (lhsVal < rhsVal) {
                        return -1;
                    }
                    if (lhsVal > rhsVal) {
                        return 1;
                    }
                    lhsVal = lhs.getDisplayName().toLowerCase().contains(searchText) ? 0 : 1;
                    rhsVal = rhs.getDisplayName().toLowerCase().contains(searchText) ? 0 : 1;
                    if (lhsVal < rhsVal) {
                        return -1;
                    }
                    if (lhsVal > rhsVal) {
                        return 1;
                    }
                }
                // With no search text, this comparison alone decides the order.
                return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes active, the search text, the filter, then the count and each item, the order the
        // Parcel constructor reads them.
        ParcelUtils.writeBoolean(active, dest);
        dest.writeString(searchText);
        ParcelUtils.writeChar(statusFilter, dest);
        dest.writeInt(this.size());
        for (ProductItem item : this) {
            dest.writeValue(item);
        }
    }

    public static final Parcelable.Creator<ProductList> CREATOR = new Parcelable.Creator<ProductList>() {
        @Override
        public ProductList createFromParcel(Parcel source) {
            return new ProductList(source);
        }

        @Override
        public ProductList[] newArray(int size) {
            return new ProductList[size];
        }
    };
}
