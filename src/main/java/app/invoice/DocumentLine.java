/*
 * Converts one InvoiceLine into a row of the document upload JSON. fromSource copies the line's
 * values into fields, taking the warehouse from the session company instead of the line. writeJson
 * then emits them, passing a comparison value ('*', "" or zero) to the JsonHelper IfChanged
 * helpers for many keys.
 */
package app.invoice;

import android.util.JsonWriter;

import app.server.ServerSession;
import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;

public class DocumentLine
{
    private char movementType;
    private char lineType;
    private String warehouseId;
    private String productId;
    private String productDescription;
    private String detailId;
    private String detailDescription;
    private String description;
    private char giftType;
    private String documentUnit;
    private BigDecimal unitMultiplier;
    private String movementUnit;
    private BigDecimal documentQuantity;
    private BigDecimal importPrice;
    private BigDecimal discount1;
    private BigDecimal discount2;
    private BigDecimal discount3;
    private BigDecimal discountEuro;
    private String vatId;
    private BigDecimal agentPercent;
    private long agentPoints;
    private BigDecimal weight;
    private BigDecimal volume;
    private long packages;

    public static DocumentLine fromSource(InvoiceLine item) {
        DocumentLine instance = new DocumentLine();
        // Always '*', which is also the comparison value passed for "TipoMov" in writeJson.
        instance.movementType = '*';
        instance.lineType = item.getKindCode();
        // Every line gets the session company's warehouse, so lines of one document share it.
        instance.warehouseId = ServerSession.getInstance().getCompany().getWarehouseId();
        instance.productId = item.getItemCode();
        instance.productDescription = item.getItemDescription();
        instance.detailId = item.getSuffix();
        instance.detailDescription = item.getSecondaryDescription();
        // Blank extra text becomes null, so "Descrizione" is written from null rather than from
        // whitespace.
        instance.description = StringUtils.isBlank(item.getExtraDescription()) ? null : item.getExtraDescription();
        instance.giftType = item.getRateKind();
        instance.documentUnit = item.getGroup();
        instance.unitMultiplier = item.getUnitPrice();
        instance.movementUnit = item.getCategory();
        instance.documentQuantity = item.getQuantity();
        instance.importPrice = item.getAmount();
        instance.discount1 = item.getDiscount1();
        instance.discount2 = item.getDiscount2();
        instance.discount3 = item.getDiscount3();
        instance.discountEuro = item.getDiscountAmount();
        instance.vatId = item.getVatName();
        // Derived by DocumentFormatter.clampValue from the line's period total, period VAT, period
        // discount and gross total.
        instance.agentPercent = DocumentFormatter.clampValue(item.getPeriodTotal(), item.getPeriodVat(), item.getPeriodDiscount(), item.getGrossTotal());
        instance.agentPoints = item.getCumulativeCount();
        instance.weight = item.getCostPrice();
        instance.volume = item.getBaseAmount();
        instance.packages = item.getRowNumber();
        return instance;
    }

    /**
     * Key sequence here is the sequence in the output object; plain write calls always emit their
     * key, IfChanged calls receive a comparison value.
     */
    public void writeJson(JsonWriter out) throws IOException {
        out.beginObject();
        JsonHelper.writeCharIfChanged(out, "TipoMov", movementType, '*');
        JsonHelper.writeCharIfChanged(out, "TipoRiga", lineType, '*');
        JsonHelper.writeStringIfChanged(out, "IDMagazzino", warehouseId, "");
        JsonHelper.writeStringIfChanged(out, "IDProdotto", productId, "");
        JsonHelper.writeStringIfChanged(out, "DescProdotto", productDescription, "");
        // The comparison value depends on the line kind: "#" when
        // DocumentFormatter.isDeletableCode(lineType) is true, otherwise "".
        JsonHelper.writeStringIfChanged(out, "IDDettaglio", detailId, DocumentFormatter.isDeletableCode(lineType) ? "#" : "");
        JsonHelper.writeStringIfChanged(out, "DescDettaglio", detailDescription, "");
        // Written with the plain helper, so the value may be null after the blank check in
        // fromSource.
        JsonHelper.writeString(out, "Descrizione", description);
        JsonHelper.writeCharIfChanged(out, "TipoOmaggio", giftType, '*');
        JsonHelper.writeString(out, "UMDoc", documentUnit);
        JsonHelper.writeString(out, "UMMov", movementUnit);
        JsonHelper.writeBigDecimal(out, "UMMolt", unitMultiplier);
        JsonHelper.writeBigDecimal(out, "QtaDoc", documentQuantity);
        // Prices and discounts are compared against BigDecimal.ZERO rather than left to the plain
        // writer.
        JsonHelper.writeBigDecimalIfChanged(out, "PrzImp", importPrice, BigDecimal.ZERO);
        JsonHelper.writeBigDecimalIfChanged(out, "Sco1", discount1, BigDecimal.ZERO);
        JsonHelper.writeBigDecimalIfChanged(out, "Sco2", discount2, BigDecimal.ZERO);
        JsonHelper.writeBigDecimalIfChanged(out, "Sco3", discount3, BigDecimal.ZERO);
        JsonHelper.writeBigDecimalIfChanged(out, "ScoEuro", discountEuro, BigDecimal.ZERO);
        JsonHelper.writeString(out, "IDIva", vatId);
        JsonHelper.writeBigDecimal(out, "AgePerc", agentPercent);
        JsonHelper.writeLong(out, "AgePunti", agentPoints);
        JsonHelper.writeBigDecimal(out, "Peso", weight);
        JsonHelper.writeBigDecimal(out, "Volume", volume);
        JsonHelper.writeLong(out, "Colli", packages);
        out.endObject();
    }
}
