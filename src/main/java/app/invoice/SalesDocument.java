/*
 * Builds one outgoing sales document from a Cart and writes it as a JSON object. fromSource copies
 * the header values and turns each cart line into a DocumentLine. writeJsonNamed emits the header,
 * then the optional customer, destination, agent, carrier, payment, bank and fee sections, then
 * the lines.
 */
package app.invoice;

import android.text.TextUtils;
import android.util.JsonWriter;

import app.server.ServerSession;
import app.util.DateUtils;
import app.util.JsonHelper;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SalesDocument
{
    private final List<DocumentLine> lines = new ArrayList<DocumentLine>();

    private String documentType;
    private Date documentDate;
    private Party customer;
    private Party goodsDestination;
    private Party documentDestination;
    private Party agent;
    private Party carrier;
    private PaymentMethod payment;
    private String agentProCode;
    private String branchId;
    private String warehouseId;
    private String priceListId;
    private BigDecimal collectionFee;
    private BigDecimal transportFee;
    private BigDecimal accessoryFee;
    private String vatId;
    private BigDecimal depositCustomer;
    private BigDecimal depositBank;
    private BigDecimal depositAssociation;

    private SalesDocument() { }

    public static SalesDocument fromSource(Cart item, String tableName) {
        SalesDocument instance = new SalesDocument();
        instance.documentType = tableName;
        // The document date is today at midnight from DateUtils, not a date taken from the cart.
        instance.documentDate = new Date(DateUtils.todayMidnightMillis());
        instance.branchId = item.getDivisionId();
        instance.warehouseId = item.getWarehouseId();
        instance.priceListId = item.getPriceListId();
        instance.customer = item.getCustomer();
        instance.goodsDestination = item.getShipTo();
        instance.documentDestination = item.getBillTo();
        instance.agent = item.getAgent();
        instance.agentProCode = item.getProvinceLevelId();
        instance.payment = item.getProduct();
        instance.collectionFee = item.getDiscount();
        instance.transportFee = item.getFee();
        instance.accessoryFee = item.getDeposit();
        instance.vatId = item.getVatCodeId();
        instance.depositCustomer = item.getAdjustment();
        instance.depositBank = item.getRounding();
        instance.depositAssociation = item.getTip();
        // Lines keep the cart's order in the output "Righe" array.
        for (InvoiceLine line : item.getLines())
            instance.lines.add(DocumentLine.fromSource(line));
        return instance;
    }

    public void writeJson(JsonWriter out) throws IOException {
        // Passes no key name, for use as an element of an array such as "Documenti".
        writeJsonNamed(out, null);
    }

    public void writeJsonNamed(JsonWriter out, String keyName) throws IOException {
        ServerSession.getInstance().getCompany();

        // A null or empty key writes a bare object value; otherwise the object becomes a named
        // member of the enclosing object.
        if (!TextUtils.isEmpty(keyName)) out.name(keyName);
        out.beginObject();
        JsonHelper.writeStringIfChanged(out, "Tipo", documentType, null);
        JsonHelper.writeDate(out, "DataDoc", documentDate);
        JsonHelper.writeString(out, "IDFiliale", branchId);
        JsonHelper.writeString(out, "IDMagazzino", warehouseId);
        JsonHelper.writeString(out, "IDListino", priceListId);
        JsonHelper.writeBigDecimal(out, "CaparraCon", depositCustomer);
        JsonHelper.writeBigDecimal(out, "CaparraBan", depositBank);
        JsonHelper.writeBigDecimal(out, "CaparraAss", depositAssociation);
        // The deferred-VAT and split-payment flags are emitted only when a customer is present.
        if (customer != null) {
            JsonHelper.writeBoolean(out, "IvaPerCassa", customer.isCustomerDeferredPayment());
            JsonHelper.writeBoolean(out, "SplitPayment", customer.isCustomerSplitPayment());
        }
        if (customer != null)
            customer.writeJsonWithCustomer(out, "Intestatario", true);
        if (goodsDestination != null)
            goodsDestination.writeJson(out, "DestinazioneMerce");
        if (documentDestination != null)
            documentDestination.writeJson(out, "DestinazioneDocumento");
        if (agent != null) {
            out.name("Agente");
            out.beginObject();
            JsonHelper.writeString(out, "ID", agent.getPartyId());
            JsonHelper.writeString(out, "Descrizione", agent.getDescription());
            out.name("AziAgente");
            out.beginObject();
            JsonHelper.writeString(out, "IDLivPro", agentProCode);
            out.endObject();
            out.endObject();
        }
        if (carrier != null) {
            out.name("Vettore");
            out.beginObject();
            JsonHelper.writeString(out, "ID", carrier.getPartyId());
            JsonHelper.writeString(out, "Descrizione", carrier.getDescription());
            out.endObject();
        }
        // Written only when a payment exists and does not report itself unset.
        if (payment != null && !payment.isUnset()) {
            out.name("Pagamento");
            out.beginObject();
            JsonHelper.writeString(out, "ID", payment.getCode());
            JsonHelper.writeString(out, "Descrizione", payment.getDescription());
            out.endObject();
        }
        if (customer != null) {
            String id = customer.getCustomerBankId();
            // Only a 10-character id is split: the first five characters go to "Abi" and the next
            // five to "Cab", so "0123456789" gives "01234" and "56789". Any other length omits
            // "Banca".
            if (!StringUtils.isBlank(id) && id.length() == 10) {
                out.name("Banca");
                out.beginObject();
                JsonHelper.writeString(out, "Abi", id.substring(0, 5));
                JsonHelper.writeString(out, "Cab", id.substring(5, 10));
                out.endObject();
            }
        }
        // compareTo treats 0.00 as zero. The three fees must be non-null, since compareTo is
        // called on each. The section appears when any one fee is non-zero.
        if (collectionFee.compareTo(BigDecimal.ZERO) != 0 || transportFee.compareTo(BigDecimal.ZERO) != 0 || accessoryFee.compareTo(BigDecimal.ZERO) != 0) {
            out.name("Spese");
            out.beginObject();
            JsonHelper.writeBigDecimal(out, "Incasso", collectionFee);
            JsonHelper.writeBigDecimal(out, "Trasporto", transportFee);
            JsonHelper.writeBigDecimal(out, "Accessorie", accessoryFee);
            JsonHelper.writeString(out, "IDIva", vatId);
            out.endObject();
        }
        // An empty cart writes no "Righe" key at all.
        if (!lines.isEmpty()) {
            out.name("Righe");
            out.beginArray();
            for (DocumentLine dl : lines)
                dl.writeJson(out);
            out.endArray();
        }
        out.endObject();
    }
}
