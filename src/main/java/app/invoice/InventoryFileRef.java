/*
 * Identifies one saved inventory by company code, division code and name (subCode, section),
 * location document number and description, and quantity decimals, all taken from the objects
 * passed to create. It builds the app-storage file name that InventoryDocument loads from and
 * saves to. It caches whether that file exists and orders refs by code, subCode and document
 * number. It passes through a Parcel without its owning InventoryList, which must be set again
 * with setSource before clearCache is used.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.StorageUtils;
import app.server.ServerSession;
import net.pelvera.geniosomobile.PelveraMobile;

import text.DelimitedTextUtils;

public class InventoryFileRef implements Parcelable, Comparable<InventoryFileRef> {
    public static final Creator CREATOR = new Creator() {
        @Override public InventoryFileRef createFromParcel(Parcel source) {
            return new InventoryFileRef(source);
        }

        @Override public InventoryFileRef[] newArray(int size) {
            return new InventoryFileRef[size];
        }
    };

    private String code;
    private String section;
    private String subCode;
    private String description;
    private int decimalPlaces;

    private String documentNumber;

    /**
     * Owning list, told to drop its count when clearCache runs; null after unparcelling.
     */
    private InventoryList source;
    /**
     * Whether the file existed at the last check; null means unknown.
     */
    private Boolean cachedExists;

    private InventoryFileRef(InventoryList source) {
        setSource(source);
    }

    /**
     * Returns null for a null company; division and loc must be non-null.
     */
    public static InventoryFileRef create(InventoryList source, CompanyInfo company, Division division, LocationInfo loc) {
        if (company == null)
            return null;
        InventoryFileRef file = new InventoryFileRef(source);
        file.code = company.getCompanyId();
        file.subCode = division.getCode();
        file.section = division.getDescription();
        file.documentNumber = loc.getDocumentNumber();
        file.description = loc.getDescription();
        file.decimalPlaces = company.getQuantityDecimals();
        return file;
    }

    /**
     * Joins the session serial number, the code and the document number. For example, serial S1,
     * code 01 and document 7 give S1.01.7.inventory.csv. subCode is not part of the name, so refs
     * that differ only in subCode map to the same file.
     */
    public static String fileNameOf(InventoryFileRef inventoryFileRef) {
        return ServerSession.getInstance().getSerialNumber() + "."+ inventoryFileRef.getCode() + "."+ inventoryFileRef.getDocumentNumber() + ".inventory.csv";
    }

    /**
     * Builds the same name from a document, so a document matches the ref it was loaded from when
     * code and document number agree.
     */
    public static String fileNameOfInventory(InventoryDocument inventory) {
        return ServerSession.getInstance().getSerialNumber() + "."+ inventory.getCode() + "."+ inventory.getDocumentNumber() + ".inventory.csv";
    }

    /**
     * Any ref sorts after null. Otherwise the code decides first, then subCode, then document
     * number.
     */
    @Override public int compareTo(InventoryFileRef other) {
        if (other == null)
            return 1;
        int result = DelimitedTextUtils.compare(getCode(), other.getCode(), true);
        if (result != 0)
            return result;
        result = DelimitedTextUtils.compare(getSubCode(), other.getSubCode(), true);
        if (result != 0)
            return result;
        return DelimitedTextUtils.compare(getDocumentNumber(), other.getDocumentNumber(), true);
    }

    public boolean isSaved() {
        return checkSaved(false);
    }

    /**
     * Checks storage only when nothing is cached or force is set; the answer is then kept until
     * clearCache or another forced check.
     */
    public boolean checkSaved(boolean force) {
        if (cachedExists == null || force) {
            cachedExists = StorageUtils.hasFile(PelveraMobile.getAppContext(), fileNameOf(this));
        }
        return cachedExists;
    }

    @Override public int describeContents() {
        return 0;
    }

    public String getSection() { return section; }

    public String getDescription() { return description; }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * Also clears the owning list's count, so source must be set. A ref rebuilt from a Parcel has
     * no source until setSource is called.
     */
    public void clearCache() {
        cachedExists = null;
        source.invalidateCount();
    }


    public void setSource(InventoryList source) {
        this.source = source;
    }

    /**
     * Only the header fields go into the Parcel. The receiving ref starts with no source and an
     * unknown existence state.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(code);
        out.writeString(subCode);
        out.writeString(section);
        out.writeString(documentNumber);
        out.writeString(description);
        out.writeInt(decimalPlaces);
    }

    /**
     * Reads the fields in writeToParcel's order; the new ref has no source.
     */
    private InventoryFileRef(Parcel in) {
        this((InventoryList)null);
        code = in.readString();
        subCode = in.readString();
        section = in.readString();
        documentNumber = in.readString();
        description = in.readString();
        decimalPlaces = in.readInt();
        cachedExists = null;
    }

}
