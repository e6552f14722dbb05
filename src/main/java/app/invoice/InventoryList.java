/*
 * Groups inventory entries under a title and description. A list is built from a company's
 * warehouses by fromInventory or restored from a Parcel. The number of saved entries is cached in
 * cachedCount and computed lazily by countActive. Code that adds entries or changes their saved
 * state must call invalidateCount or countActive(true) before the labels are trusted. Entries read
 * back from a Parcel are reattached to the new list through setSource.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class InventoryList implements Parcelable {

    private String title;
    private String description;
    private List<InventoryFileRef> inventories = new ArrayList<>();
    /**
     * Null means the count must be recomputed; countActive fills it and returns it.
     */
    private Integer cachedCount;

    private InventoryList(){
        invalidateCount();
    }

    private InventoryList(Parcel in){
        this();
        title =  in.readString();
        description = in.readString();
        // The entry count is written before the entries, so it tells how many readValue calls
        // follow.
        int count = in.readInt();
        for(int i= 0 ; i < count;i++){
            // readValue matches writeValue in writeToParcel and uses the entry class's loader to
            // find its type.
            InventoryFileRef o =  (InventoryFileRef)in.readValue(InventoryFileRef.class.getClassLoader());
            o.setSource(this);
            inventories.add(o);
        }
    }
    /**
     * Returns null for a null company. Otherwise it adds one entry per warehouse, each paired with
     * the division found by that warehouse's division id.
     */
    public static InventoryList fromInventory(CompanyInfo inventory){
        if (inventory == null)
            return null;
        InventoryList l = new InventoryList();
        l.title = inventory.getCompanyId();
        l.description = inventory.getDescription();
        for(LocationInfo w : inventory.getWarehouses().values()){
            l.inventories.add(InventoryFileRef.create(l,inventory, inventory.getDivision(w.getDivisionId()),w));
        }
        l.invalidateCount();
        return l;
    }


    /**
     * Uses the cached count, so it can be stale if entries changed without invalidation. A count
     * of 0 gives the no-inventory text, 1 the singular text, and 3 gives "3 inventari caricati".
     */
    public String getCountLabel() {
        int count = this.getCount();
        if (count <= 0)
            return "Nessun inventario caricato";
        if (count == 1)
            return "Un inventario caricato";
        else
            return String.format("%s inventari caricati", Integer.toString(count));
    }

    /**
     * Empty for zero or less, otherwise just the number, such as "4".
     */
    public String getCountText(){
        int count = this.getCount();
        if (count <= 0)
            return "";
        return Integer.toString(count);
    }

    public String getDescription(){
        return description;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public InventoryList createFromParcel(Parcel in) {
            return new InventoryList(in);
        }

        public InventoryList[] newArray(int size) {
            return new InventoryList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCount(){ return countActive(false); }
    /**
     * Counts only entries whose isSaved is true. With three entries of which two are saved, the
     * result is 2, and it stays 2 until invalidated or forced.
     */
    public int countActive(boolean forceRecalculation){
        if (cachedCount == null || forceRecalculation) {
            cachedCount = 0;
            for (InventoryFileRef o : inventories) {
                if (o.isSaved())
                    cachedCount++;
            }
        }
        return cachedCount;
    }

    public InventoryFileRef getInventory(int index){
        return inventories.get(index);
    }
    public List<InventoryFileRef> getInventories(){ return inventories; }

    public void invalidateCount(){ cachedCount = null; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(inventories.size());
        for (InventoryFileRef i : inventories){
            dest.writeValue(i);
        }
    }

}
