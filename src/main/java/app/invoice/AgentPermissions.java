/*
 * Holds an agent's access flags and default identifiers (agent, price list, division, warehouse).
 * fromJson builds it from a server JSON object, and the Parcelable methods carry it between
 * Android components. The Parcel constructor and writeToParcel must handle the fields in the same
 * sequence. Callers read the flags through the getters to decide which documents and features the
 * agent may use.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;

public class AgentPermissions implements Parcelable
{
    private boolean enabled;
    /**
     * Single-character access code read from "AllowCli", with 'n' passed to the helper as the
     * fallback; until set it is the char default '\0'.
     */
    private char customerAccess;
    private String agentId;
    private String priceListId;
    private boolean priceListLocked;
    private String divisionId;
    private String warehouseId;
    private boolean allowCustomerOrders;
    private boolean allowSalesInvoices;
    private boolean allowInvoice;
    private boolean allowDeliveryNotes;
    private boolean allowQuotes;
    private boolean allowInventory;
    private boolean allowReceipts;
    private boolean allowStatements;

    /**
     * Private, so instances come only from fromJson or CREATOR; flags start false, strings null.
     */
    private AgentPermissions() {
    }

    /**
     * Reads fields in exactly the sequence writeToParcel writes them, including agentId before
     * customerAccess (unlike declaration order); changing one side alone would shift every later
     * field.
     */
    private AgentPermissions(Parcel in) {
        this();
        enabled = ParcelUtils.readBoolean(in);
        agentId = in.readString();
        customerAccess = ParcelUtils.readChar(in);
        priceListId = in.readString();
        priceListLocked = ParcelUtils.readBoolean(in);
        divisionId = in.readString();
        warehouseId = in.readString();
        allowCustomerOrders = ParcelUtils.readBoolean(in);
        allowSalesInvoices = ParcelUtils.readBoolean(in);
        allowInvoice = ParcelUtils.readBoolean(in);
        allowDeliveryNotes = ParcelUtils.readBoolean(in);
        allowQuotes = ParcelUtils.readBoolean(in);
        allowInventory = ParcelUtils.readBoolean(in);
        allowReceipts = ParcelUtils.readBoolean(in);
        allowStatements = ParcelUtils.readBoolean(in);
    }

    /**
     * Expects the reader at the start of a JSON object; each recognised key fills one field,
     * unknown keys are skipped with skipValue, and keys that never appear leave the field at its
     * default.
     */
    public static AgentPermissions fromJson(JsonReader in) throws IOException {
        AgentPermissions instance = new AgentPermissions();
        in.beginObject();
        while (in.hasNext()) {
            String current = in.nextName();
            if (current.equals("Enabled"))
                instance.enabled = JsonHelper.readBoolean(in);
            else if (current.equals("IDAgente"))
                instance.agentId = JsonHelper.readString(in);
            else if ("AllowCli".equals(current))
                instance.customerAccess = JsonHelper.readCharOrDefault(in, 'n');
            else if (current.equals("IDListino"))
                instance.priceListId = JsonHelper.readString(in);
            else if (current.equals("ListinoLocked"))
                instance.priceListLocked = JsonHelper.readBoolean(in);
            else if (current.equals("IDDivisione"))
                instance.divisionId = JsonHelper.readString(in);
            else if (current.equals("IDMagazzino"))
                instance.warehouseId = JsonHelper.readString(in);
            else if (current.equals("AllowDocOCL"))
                instance.allowCustomerOrders = JsonHelper.readBoolean(in);
            else if (current.equals("AllowDocFTV"))
                instance.allowSalesInvoices = JsonHelper.readBoolean(in);
            else if (current.equals("AllowDocFAC"))
                instance.allowInvoice = JsonHelper.readBoolean(in);
            else if (current.equals("AllowDocDTV"))
                instance.allowDeliveryNotes = JsonHelper.readBoolean(in);
            else if (current.equals("AllowDocPRV"))
                instance.allowQuotes = JsonHelper.readBoolean(in);
            else if ("AllowInventario".equals(current))
                instance.allowInventory = JsonHelper.readBoolean(in);
            else if ("AllowEntrate".equals(current))
                instance.allowReceipts = JsonHelper.readBoolean(in);
            else if ("AllowEstrattoConto".equals(current))
                instance.allowStatements = JsonHelper.readBoolean(in);
            else
                in.skipValue();
        }
        in.endObject();
        // Forza negativo.. non deve emettere fatture o DDT
        instance.allowInvoice = false;
        // Because these assignments run after the loop, allowsInvoices and allowsDeliveryNotes are
        // always false for JSON-built objects whatever the server sent; a Parcel copy keeps
        // whatever was written.
        instance.allowDeliveryNotes = false;
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public char getCustomerAccess() {
        return customerAccess;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public String getPriceListId() {
        return priceListId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    /**
     * True if any of the five sales-document flags is set. For example, only allowQuotes true
     * gives true. Receipts, statements and inventory do not count.
     */
    public boolean allowsSalesDocuments() {
        return allowCustomerOrders || allowSalesInvoices || allowInvoice || allowDeliveryNotes || allowQuotes;
    }

    public boolean allowsDeliveryNotes() {
        return allowDeliveryNotes;
    }

    public boolean allowsInvoices() {
        return allowInvoice;
    }

    public boolean allowsSalesInvoices() {
        return allowSalesInvoices;
    }

    public boolean allowsCustomerOrders() {
        return allowCustomerOrders;
    }

    public boolean allowsQuotes() {
        return allowQuotes;
    }

    public boolean allowsReceipts() {
        return allowReceipts;
    }

    public boolean allowsStatements() {
        return allowStatements;
    }

    public boolean allowsInventory() {
        return allowInventory;
    }

    /**
     * Returns the flag read from "ListinoLocked".
     */
    public boolean isListinoLocked() {
        return priceListLocked;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Write sequence is the contract with the Parcel constructor; add new fields at the same
        // position on both sides.
        ParcelUtils.writeBoolean(enabled, out);
        out.writeString(agentId);
        ParcelUtils.writeChar(customerAccess, out);
        out.writeString(priceListId);
        ParcelUtils.writeBoolean(priceListLocked, out);
        out.writeString(divisionId);
        out.writeString(warehouseId);
        ParcelUtils.writeBoolean(allowCustomerOrders, out);
        ParcelUtils.writeBoolean(allowSalesInvoices, out);
        ParcelUtils.writeBoolean(allowInvoice, out);
        ParcelUtils.writeBoolean(allowDeliveryNotes, out);
        ParcelUtils.writeBoolean(allowQuotes, out);
        ParcelUtils.writeBoolean(allowInventory, out);
        ParcelUtils.writeBoolean(allowReceipts, out);
        ParcelUtils.writeBoolean(allowStatements, out);
    }

    /**
     * Raw Creator type; createFromParcel delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AgentPermissions createFromParcel(Parcel in) {
            return new AgentPermissions(in);
        }

        public AgentPermissions[] newArray(int size) {
            return new AgentPermissions[size];
        }
    };
}
