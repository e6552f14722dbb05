/*
 * Holds one movement row of a document, built either by streaming one JSON object through fromJson
 * or by rebuilding it from an Android Parcel, and written back out through writeToParcel. The
 * Parcel constructor and writeToParcel walk the same long sequence of fields in the same order
 * with matching read and write calls, so the two must always change together. fromJson matches
 * each known key to one field and skips every other key, leaving unmatched fields at their initial
 * values. Callers read the row through plain getters, a cached display name picked from the detail
 * and product descriptions, a joined text of the three document discounts, and row-kind checks
 * that pass rowType to DocumentFormatter.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Movement row
 */

public class MovementRow implements Parcelable {

    /**
     * Filled from "IDMovimento"; although declared before documentId, it is parcelled second,
     * after documentId.
     */
    private long movementId;
    private long documentId;
    /**
     * Char fields start at '*', the same fallback fromJson passes to readCharOrDefault, so a row
     * whose JSON omits the key and one where the fallback is used hold the same value.
     */
    private char movementType = '*';
    private String productId;
    private String detailId;
    private String warehouseId;
    private String destWarehouseId;
    private String productDescription;
    private String detailDescription;
    private String movementGroup;
    private Date movementDate;
    private String movementDescription;
    /**
     * Unlike the other char fields this starts at 'n', and fromJson passes 'n' as the fallback for
     * "TipoAnagrafica"; the initializer and that fallback need to stay equal.
     */
    private char partyType = 'n';
    private String partyId;
    private String partyDescription;
    private int rowId;
    /**
     * Every is...Row predicate below depends only on this value, so a row whose JSON lacks
     * "TipoRiga" is classified using '*'.
     */
    private char rowType = '*';
    private char giftType = '*';
    private char depositType = '*';
    private long groupId;
    private String causeId;
    private String causeDescription;
    private String causeType;
    /**
     * These strings are filled from the keys "AggIV", "AggCA", "AggCG", "AggSV", "AggSG", "AggIC",
     * "AggOF", "AggIP", "AggIR" and "AggP1" in that pairing; note that "AggIV" lands in aggIva.
     */
    private String aggIva;
    private String aggCa;
    private String aggCg;
    private String aggSv;
    private String aggSg;
    private String aggIc;
    private String aggOf;
    private String aggIp;
    private String aggIr;
    private String aggP1;
    /**
     * Unlike the neighbouring agg fields, aggQuantity and aggValue are read as booleans, from
     * "AggQta" and "AggVal".
     */
    private boolean aggQuantity;
    private boolean aggValue;
    private String aggLastCost;
    private String aggLastPrice;
    private char defaultUnitOption = '*';
    private String causeDocDescription;
    private String causeDocType;
    private String unitOfMeasure;
    private String unitPrice;
    /**
     * Starts at ONE rather than ZERO, so a row without "MovUMMolt" keeps a multiplier of 1 instead
     * of one that would zero any product with it.
     */
    private BigDecimal unitMultiplier = BigDecimal.ONE;
    /**
     * BigDecimal fields start at ZERO, so a key missing from the JSON leaves zero in place rather
     * than null.
     */
    private BigDecimal movQuantity = BigDecimal.ZERO;
    private BigDecimal specialQuantity = BigDecimal.ZERO;
    private BigDecimal deliveredQuantity = BigDecimal.ZERO;
    private BigDecimal remainingQuantity = BigDecimal.ZERO;
    private BigDecimal unitPriceTaxable = BigDecimal.ZERO;
    private BigDecimal unitPriceVat = BigDecimal.ZERO;
    /**
     * The three numbered document discounts are the only ones joined by getDiscountSummary;
     * docDiscountE and movDiscountE are carried but not shown there.
     */
    private BigDecimal docDiscount1 = BigDecimal.ZERO;
    private BigDecimal docDiscount2 = BigDecimal.ZERO;
    private BigDecimal docDiscount3 = BigDecimal.ZERO;
    private BigDecimal docDiscountE = BigDecimal.ZERO;
    private BigDecimal movDiscountE = BigDecimal.ZERO;
    private BigDecimal priceDiscountTaxable = BigDecimal.ZERO;
    private BigDecimal priceDiscountVat = BigDecimal.ZERO;
    private String vatId;
    private BigDecimal vatPercent = BigDecimal.ZERO;
    private BigDecimal indirectPercent = BigDecimal.ZERO;
    private BigDecimal commissionPercent = BigDecimal.ZERO;
    private char vatType = '*';
    private String vatArticle;
    private char movStatus = '*';
    private char movProgress = '*';
    private boolean shippedFlag;
    private long linkedDocId;
    private long linkedMovId;
    private Date docDate;
    private String branchId;
    private String docNumberId;
    private BigDecimal docNumber = BigDecimal.ZERO;
    private String internalNumberId;
    private BigDecimal internalDocNumber = BigDecimal.ZERO;
    private String docGroup;
    private String docLot;
    private String docCup;
    private String docCig;
    private BigDecimal docQuantity = BigDecimal.ZERO;
    private BigDecimal docSpecialQuantity = BigDecimal.ZERO;
    private BigDecimal docDeliveredQuantity = BigDecimal.ZERO;
    private BigDecimal docPeriodQuantity = BigDecimal.ZERO;
    private BigDecimal docPriceTaxable = BigDecimal.ZERO;
    private BigDecimal docPriceVat = BigDecimal.ZERO;
    private BigDecimal docPriceDiscountTaxable = BigDecimal.ZERO;
    private BigDecimal docPriceDiscountVat = BigDecimal.ZERO;
    private char docStatus = '*';
    private String movNote;
    /**
     * expenseQuantity and forQuantity are kept as strings, read with readString from "MovQtaExp"
     * and "MovQtaFor", unlike the BigDecimal quantities around them.
     */
    private String expenseQuantity;
    private String forQuantity;
    private BigDecimal totalTaxable = BigDecimal.ZERO;
    private BigDecimal totalVat = BigDecimal.ZERO;
    /**
     * No key in fromJson sets baseAmount or otherAmount, so a row built from JSON holds zero in
     * both; they still travel through the Parcel in their slot after totalVat.
     */
    private BigDecimal baseAmount = BigDecimal.ZERO;
    private BigDecimal otherAmount = BigDecimal.ZERO;
    private Date orderDateConsigned;
    private Date movDateConsigned;
    private String agentId;
    private String agentDescription;
    private BigDecimal agentMinPercent = BigDecimal.ZERO;
    private BigDecimal agentMaxDiscountPercent = BigDecimal.ZERO;
    private BigDecimal agentMaxPercent = BigDecimal.ZERO;
    private BigDecimal agentPercent = BigDecimal.ZERO;
    private long agePoints;
    private long agePointsTotal;
    private BigDecimal agentTaxable = BigDecimal.ZERO;
    private BigDecimal agentCommission = BigDecimal.ZERO;
    private BigDecimal docWeight = BigDecimal.ZERO;
    private BigDecimal docVolume = BigDecimal.ZERO;
    private long docPackages;
    private boolean noPrint;
    private boolean noSummary;
    private String groupCode;
    private boolean isMaterial;
    private boolean isVentilation;
    private boolean isCeiling;
    private boolean isSugar;
    private boolean archived;
    /**
     * Cache filled on the first getDisplayName call that finds a non-null value; it is neither
     * read from JSON nor parcelled, so a rebuilt instance computes it again.
     */
    private String displayName;

    /**
     * Used only by fromJson; with the Parcel constructor also private, instances come only from
     * fromJson or CREATOR.
     */
    private MovementRow() {
    }

    /**
     * Reads fields in exactly the order and with exactly the value kinds writeToParcel writes
     * them; one read out of place or of the wrong kind shifts every later field and corrupts the
     * whole row.
     */
    private MovementRow(final Parcel source) {

        // documentId comes before movementId here because writeToParcel writes them in that order,
        // not in declaration order.
        documentId = source.readLong();
        movementId = source.readLong();
        // Chars, booleans, dates and BigDecimals go through ParcelUtils helpers, so each read must
        // be paired with the matching ParcelUtils write at the same position.
        movementType = ParcelUtils.readChar(source);
        productId = source.readString();
        detailId = source.readString();
        warehouseId = source.readString();
        destWarehouseId = source.readString();
        productDescription = source.readString();
        detailDescription = source.readString();
        movementGroup = source.readString();
        movementDate = ParcelUtils.readDate(source);
        movementDescription = source.readString();
        partyType = ParcelUtils.readChar(source);
        partyId = source.readString();
        partyDescription = source.readString();
        // rowId is the only int field and must stay paired with writeInt; reading it as a long
        // would consume the wrong number of bytes.
        rowId = source.readInt();
        rowType = ParcelUtils.readChar(source);
        giftType = ParcelUtils.readChar(source);
        depositType = ParcelUtils.readChar(source);
        groupId = source.readLong();
        causeId = source.readString();
        causeDescription = source.readString();
        causeType = source.readString();
        aggIva = source.readString();
        aggCa = source.readString();
        aggCg = source.readString();
        aggSv = source.readString();
        aggSg = source.readString();
        aggIc = source.readString();
        aggOf = source.readString();
        aggIp = source.readString();
        aggIr = source.readString();
        aggP1 = source.readString();
        aggQuantity = ParcelUtils.readBoolean(source);
        aggValue = ParcelUtils.readBoolean(source);
        aggLastCost = source.readString();
        aggLastPrice = source.readString();
        defaultUnitOption = ParcelUtils.readChar(source);
        causeDocDescription = source.readString();
        causeDocType = source.readString();
        unitOfMeasure = source.readString();
        unitPrice = source.readString();
        unitMultiplier = ParcelUtils.readBigDecimal(source);
        movQuantity = ParcelUtils.readBigDecimal(source);
        specialQuantity = ParcelUtils.readBigDecimal(source);
        deliveredQuantity = ParcelUtils.readBigDecimal(source);
        remainingQuantity = ParcelUtils.readBigDecimal(source);
        unitPriceTaxable = ParcelUtils.readBigDecimal(source);
        unitPriceVat = ParcelUtils.readBigDecimal(source);
        docDiscount1 = ParcelUtils.readBigDecimal(source);
        docDiscount2 = ParcelUtils.readBigDecimal(source);
        docDiscount3 = ParcelUtils.readBigDecimal(source);
        docDiscountE = ParcelUtils.readBigDecimal(source);
        movDiscountE = ParcelUtils.readBigDecimal(source);
        priceDiscountTaxable = ParcelUtils.readBigDecimal(source);
        priceDiscountVat = ParcelUtils.readBigDecimal(source);
        vatId = source.readString();
        vatPercent = ParcelUtils.readBigDecimal(source);
        indirectPercent = ParcelUtils.readBigDecimal(source);
        commissionPercent = ParcelUtils.readBigDecimal(source);
        vatType = ParcelUtils.readChar(source);
        vatArticle = source.readString();
        movStatus = ParcelUtils.readChar(source);
        movProgress = ParcelUtils.readChar(source);
        shippedFlag = ParcelUtils.readBoolean(source);
        linkedDocId = source.readLong();
        linkedMovId = source.readLong();
        docDate = ParcelUtils.readDate(source);
        branchId = source.readString();
        docNumberId = source.readString();
        docNumber = ParcelUtils.readBigDecimal(source);
        internalNumberId = source.readString();
        internalDocNumber = ParcelUtils.readBigDecimal(source);
        docGroup = source.readString();
        docLot = source.readString();
        docCup = source.readString();
        docCig = source.readString();
        docQuantity = ParcelUtils.readBigDecimal(source);
        docSpecialQuantity = ParcelUtils.readBigDecimal(source);
        docDeliveredQuantity = ParcelUtils.readBigDecimal(source);
        docPeriodQuantity = ParcelUtils.readBigDecimal(source);
        docPriceTaxable = ParcelUtils.readBigDecimal(source);
        docPriceVat = ParcelUtils.readBigDecimal(source);
        docPriceDiscountTaxable = ParcelUtils.readBigDecimal(source);
        docPriceDiscountVat = ParcelUtils.readBigDecimal(source);
        docStatus = ParcelUtils.readChar(source);
        movNote = source.readString();
        expenseQuantity = source.readString();
        forQuantity = source.readString();
        totalTaxable = ParcelUtils.readBigDecimal(source);
        totalVat = ParcelUtils.readBigDecimal(source);
        baseAmount = ParcelUtils.readBigDecimal(source);
        otherAmount = ParcelUtils.readBigDecimal(source);
        orderDateConsigned = ParcelUtils.readDate(source);
        movDateConsigned = ParcelUtils.readDate(source);
        agentId = source.readString();
        agentDescription = source.readString();
        agentMinPercent = ParcelUtils.readBigDecimal(source);
        agentMaxDiscountPercent = ParcelUtils.readBigDecimal(source);
        agentMaxPercent = ParcelUtils.readBigDecimal(source);
        agentPercent = ParcelUtils.readBigDecimal(source);
        agePoints = source.readLong();
        agePointsTotal = source.readLong();
        agentTaxable = ParcelUtils.readBigDecimal(source);
        agentCommission = ParcelUtils.readBigDecimal(source);
        docWeight = ParcelUtils.readBigDecimal(source);
        docVolume = ParcelUtils.readBigDecimal(source);
        docPackages = source.readLong();
        noPrint = ParcelUtils.readBoolean(source);
        noSummary = ParcelUtils.readBoolean(source);
        groupCode = source.readString();
        isMaterial = ParcelUtils.readBoolean(source);
        isVentilation = ParcelUtils.readBoolean(source);
        isCeiling = ParcelUtils.readBoolean(source);
        isSugar = ParcelUtils.readBoolean(source);
        // archived is the last value written, so a new field appended here must also be appended
        // last in writeToParcel.
        archived = ParcelUtils.readBoolean(source);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild rows from a Parcel,
     * so the name must not change.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public MovementRow createFromParcel(final Parcel source) {
            // Hands the Parcel to the private constructor, which reads it in writeToParcel's
            // order.
            return new MovementRow(source);
        }

        @Override
        public MovementRow[] newArray(final int size) {
            // Returns an array of the given size with every slot null, as the Parcelable contract
            // expects.
            return new MovementRow[size];
        }
    };

    /**
     * Expects the reader to sit at the start of a JSON object and consumes it through its closing
     * brace, so a caller walking an array can read the next element right after. A key missing
     * from the object leaves its field at the initial value, a repeated key overwrites the earlier
     * value, and an IOException from the reader propagates to the caller.
     */
    public static MovementRow fromJson(final JsonReader reader) throws IOException {

        final MovementRow ret = new MovementRow();

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            // Keys are compared exactly and case-sensitively; each key matches at most one branch,
            // so the order of the branches does not change the result.
            if (name.equals("IDMovimento")) {
                ret.movementId = JsonHelper.readLong(reader);
            } else if (name.equals("IDDocumento")) {
                ret.documentId = JsonHelper.readLong(reader);
            } else if (name.equals("TipoMov")) {
                // Passing '*' here keeps the fallback equal to the field's initial value.
                ret.movementType = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("TipoRiga")) {
                ret.rowType = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("IDProdotto")) {
                ret.productId = JsonHelper.readString(reader);
            } else if (name.equals("IDDettaglio")) {
                ret.detailId = JsonHelper.readString(reader);
            } else if (name.equals("IDMagazzino")) {
                ret.warehouseId = JsonHelper.readString(reader);
            } else if (name.equals("IDMagazzinoDest")) {
                ret.destWarehouseId = JsonHelper.readString(reader);
            } else if (name.equals("DescProdotto")) {
                ret.productDescription = JsonHelper.readString(reader);
            } else if (name.equals("DescDettaglio")) {
                ret.detailDescription = JsonHelper.readString(reader);
            } else if (name.equals("MovGruppo")) {
                ret.movementGroup = JsonHelper.readString(reader);
            } else if (name.equals("MovData")) {
                ret.movementDate = JsonHelper.readDate(reader);
            } else if (name.equals("TipoAnagrafica")) {
                // 'n' matches partyType's initial value, unlike the '*' used for the other char
                // fields.
                ret.partyType = JsonHelper.readCharOrDefault(reader, 'n');
            } else if (name.equals("IDAnagrafica")) {
                ret.partyId = JsonHelper.readString(reader);
            } else if (name.equals("DescAnagrafica")) {
                ret.partyDescription = JsonHelper.readString(reader);
            } else if (name.equals("IDRiga")) {
                // rowId is read as an int, matching its int field and the readInt and writeInt
                // used for it in the Parcel.
                ret.rowId = JsonHelper.readInt(reader);
            } else if (name.equals("TipoOmaggio")) {
                ret.giftType = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("TipoDeposito")) {
                ret.depositType = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("IDGruppo")) {
                ret.groupId = JsonHelper.readLong(reader);
            } else if (name.equals("IDCauMov")) {
                ret.causeId = JsonHelper.readString(reader);
            } else if (name.equals("DescCauMov")) {
                ret.causeDescription = JsonHelper.readString(reader);
            } else if (name.equals("TipoCauMov")) {
                ret.causeType = JsonHelper.readString(reader);
            } else if (name.equals("AggIV")) {
                ret.aggIva = JsonHelper.readString(reader);
            } else if (name.equals("AggCA")) {
                ret.aggCa = JsonHelper.readString(reader);
            } else if (name.equals("AggCG")) {
                ret.aggCg = JsonHelper.readString(reader);
            } else if (name.equals("AggSV")) {
                ret.aggSv = JsonHelper.readString(reader);
            } else if (name.equals("AggSG")) {
                ret.aggSg = JsonHelper.readString(reader);
            } else if (name.equals("AggIC")) {
                ret.aggIc = JsonHelper.readString(reader);
            } else if (name.equals("AggOF")) {
                ret.aggOf = JsonHelper.readString(reader);
            } else if (name.equals("AggIP")) {
                ret.aggIp = JsonHelper.readString(reader);
            } else if (name.equals("AggIR")) {
                ret.aggIr = JsonHelper.readString(reader);
            } else if (name.equals("AggP1")) {
                ret.aggP1 = JsonHelper.readString(reader);
            } else if (name.equals("AggQta")) {
                ret.aggQuantity = JsonHelper.readBoolean(reader);
            } else if (name.equals("AggVal")) {
                ret.aggValue = JsonHelper.readBoolean(reader);
            } else if (name.equals("AggCosUlt")) {
                ret.aggLastCost = JsonHelper.readString(reader);
            } else if (name.equals("AggPrzUlt")) {
                ret.aggLastPrice = JsonHelper.readString(reader);
            } else if (name.equals("OptUMDefault")) {
                ret.defaultUnitOption = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("MovUM")) {
                ret.unitOfMeasure = JsonHelper.readString(reader);
            } else if (name.equals("MovUMPri")) {
                ret.unitPrice = JsonHelper.readString(reader);
            } else if (name.equals("MovUMMolt")) {
                // When present this replaces the initial ONE; for example "MovUMMolt" of 12 leaves
                // unitMultiplier at 12.
                ret.unitMultiplier = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovQta")) {
                ret.movQuantity = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovQtaspe")) {
                ret.specialQuantity = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovQtaeva")) {
                ret.deliveredQuantity = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovQtaper")) {
                ret.remainingQuantity = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovPrezzoImp")) {
                ret.unitPriceTaxable = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovPrezzoIva")) {
                ret.unitPriceVat = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocSco1")) {
                ret.docDiscount1 = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocSco2")) {
                ret.docDiscount2 = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocSco3")) {
                ret.docDiscount3 = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocScoE")) {
                ret.docDiscountE = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovScoE")) {
                ret.movDiscountE = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovPrezzoScoImp")) {
                ret.priceDiscountTaxable = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovPrezzoScoIva")) {
                ret.priceDiscountVat = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovIDIva")) {
                ret.vatId = JsonHelper.readString(reader);
            } else if (name.equals("MovPercIva")) {
                ret.vatPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovPercInd")) {
                ret.indirectPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovPercCom")) {
                ret.commissionPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovTipoIva")) {
                ret.vatType = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("MovArtIva")) {
                ret.vatArticle = JsonHelper.readString(reader);
            } else if (name.equals("MovStato")) {
                ret.movStatus = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("MovAvanzamento")) {
                ret.movProgress = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("MovInSpediz")) {
                ret.shippedFlag = JsonHelper.readBoolean(reader);
            } else if (name.equals("IDLinkedDoc")) {
                ret.linkedDocId = JsonHelper.readLong(reader);
            } else if (name.equals("IDLinkedMov")) {
                ret.linkedMovId = JsonHelper.readLong(reader);
            } else if (name.equals("TipoCauDoc")) {
                // causeDocType and causeDocDescription have their own keys, separate from the
                // "IDCauMov", "DescCauMov" and "TipoCauMov" movement cause fields above.
                ret.causeDocType = JsonHelper.readString(reader);
            } else if (name.equals("DescCauDoc")) {
                ret.causeDocDescription = JsonHelper.readString(reader);
            } else if (name.equals("IDFiliale")) {
                ret.branchId = JsonHelper.readString(reader);
            } else if (name.equals("DocIDNumDoc")) {
                ret.docNumberId = JsonHelper.readString(reader);
            } else if (name.equals("DocNumDoc")) {
                ret.docNumber = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocDataDoc")) {
                ret.docDate = JsonHelper.readDate(reader);
            } else if (name.equals("DocIDNumInt")) {
                ret.internalNumberId = JsonHelper.readString(reader);
            } else if (name.equals("DocNumInt")) {
                ret.internalDocNumber = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocGruppo")) {
                ret.docGroup = JsonHelper.readString(reader);
            } else if (name.equals("DocPartita")) {
                ret.docLot = JsonHelper.readString(reader);
            } else if (name.equals("DocCup")) {
                ret.docCup = JsonHelper.readString(reader);
            } else if (name.equals("DocCig")) {
                ret.docCig = JsonHelper.readString(reader);
            } else if (name.equals("DocQta")) {
                ret.docQuantity = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocQtaSpe")) {
                ret.docSpecialQuantity = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocQtaEva")) {
                ret.docDeliveredQuantity = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocQtaPer")) {
                ret.docPeriodQuantity = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocPrezzoImp")) {
                ret.docPriceTaxable = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocPrezzoIva")) {
                ret.docPriceVat = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocPrezzoScoImp")) {
                ret.docPriceDiscountTaxable = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocPrezzoScoIva")) {
                ret.docPriceDiscountVat = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocStato")) {
                ret.docStatus = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("MovQtaExp")) {
                // Read as a string, matching the String field, even though the neighbouring
                // quantities are BigDecimals.
                ret.expenseQuantity = JsonHelper.readString(reader);
            } else if (name.equals("MovQtaFor")) {
                ret.forQuantity = JsonHelper.readString(reader);
            } else if (name.equals("MovTotaleImp")) {
                ret.totalTaxable = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("MovTotaleIva")) {
                ret.totalVat = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("OrdDataCons")) {
                ret.orderDateConsigned = JsonHelper.readDate(reader);
            } else if (name.equals("MovDataCons")) {
                ret.movDateConsigned = JsonHelper.readDate(reader);
            } else if (name.equals("IDAgente")) {
                ret.agentId = JsonHelper.readString(reader);
            } else if (name.equals("DescAgente")) {
                ret.agentDescription = JsonHelper.readString(reader);
            } else if (name.equals("AgePercMinPro")) {
                ret.agentMinPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("AgePercMaxSco")) {
                ret.agentMaxDiscountPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("AgePercMaxPro")) {
                ret.agentMaxPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("AgePerc")) {
                ret.agentPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("AgePunti")) {
                ret.agePoints = JsonHelper.readLong(reader);
            } else if (name.equals("AgePuntiTot")) {
                ret.agePointsTotal = JsonHelper.readLong(reader);
            } else if (name.equals("AgeImpon")) {
                ret.agentTaxable = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("AgeProvvi")) {
                ret.agentCommission = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocPeso")) {
                ret.docWeight = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocVolume")) {
                ret.docVolume = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocColli")) {
                ret.docPackages = JsonHelper.readLong(reader);
            } else if (name.equals("OptNoPrint")) {
                ret.noPrint = JsonHelper.readBoolean(reader);
            } else if (name.equals("OptNoRiepFat")) {
                ret.noSummary = JsonHelper.readBoolean(reader);
            } else if (name.equals("IDGruppoCon")) {
                ret.groupCode = JsonHelper.readString(reader);
            } else if (name.equals("IsMateria")) {
                ret.isMaterial = JsonHelper.readBoolean(reader);
            } else if (name.equals("IsVentilazione")) {
                ret.isVentilation = JsonHelper.readBoolean(reader);
            } else if (name.equals("IsPlafond")) {
                ret.isCeiling = JsonHelper.readBoolean(reader);
            } else if (name.equals("IsZucchero")) {
                ret.isSugar = JsonHelper.readBoolean(reader);
            } else if (name.equals("MovDesc")) {
                ret.movementDescription = JsonHelper.readString(reader);
            } else if (name.equals("MovNote")) {
                ret.movNote = JsonHelper.readString(reader);
            } else if (name.equals("Archived")) {
                // "Archived" is the last key handled; a new key needs its own branch before the
                // final else, or its value is silently skipped.
                ret.archived = JsonHelper.readBoolean(reader);
            } else {
                // skipValue consumes the whole value, including a nested object or array, so the
                // next nextName call lands on the following key instead of inside that value.
                reader.skipValue();
            }
        }
        // Consumes the closing brace so the reader is left just past this object.
        reader.endObject();

        return ret;
    }

    public String getDetailDescription() {
        return detailDescription;
    }

    public String getProductDescription() {
        return productDescription;
    }

    /**
     * Picks a name in three steps: the detail description when DocumentFormatter accepts detailId,
     * then the product description if that is still blank, then the detail description again. For
     * example, with detailId accepted, detailDescription blank and productDescription "Widget",
     * the result is "Widget"; with detailId rejected and productDescription blank, it is
     * detailDescription. Any non-null result is cached, including a blank one, and no shown method
     * changes these fields afterwards, so the cache does not go stale.
     */
    public String getDisplayName() {
        if (displayName == null) {
            // When detailId is not accepted, this step is skipped and displayName stays null, so
            // the first isBlank check moves straight to productDescription.
            if (DocumentFormatter.isValidValue(detailId)) {
                displayName = detailDescription;
            }
            if (StringUtils.isBlank(displayName)) {
                displayName = productDescription;
            }
            // Last resort: falls back to detailDescription even when detailId was not accepted, so
            // a row with only a detail description still gets a name.
            if (StringUtils.isBlank(displayName)) {
                displayName = detailDescription;
            }
        }
        // Can return null when every candidate is null; in that case nothing is cached and the
        // lookup runs again on the next call.
        return displayName;
    }

    public BigDecimal getDocPriceTaxable() {
        return docPriceTaxable;
    }

    @Override
    public int describeContents() {
        // Zero flags that the parcelled data carries no file descriptors.
        return 0;
    }

    public BigDecimal getDocQuantity() {
        return docQuantity;
    }

    public String getDetailId() {
        return detailId;
    }

    public String getProductId() {
        return productId;
    }

    public String getMovementDescription() {
        return movementDescription;
    }

    public String getVatId() {
        return vatId;
    }

    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    public BigDecimal getTotalTaxable() {
        return totalTaxable;
    }

    public BigDecimal getTotalVat() {
        return totalVat;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    /**
     * Joins the non-zero values of docDiscount1, docDiscount2 and docDiscount3 with "+" in that
     * order, skipping null or zero entries. For example 10, 0 and 5 give "10+5", 0, 0 and 7.5 give
     * "7.5", and all zero gives an empty string.
     */
    public String getDiscountSummary() {
        final StringBuilder b = new StringBuilder();
        // compareTo ignores scale, so 0.00 counts as zero here, whereas equals(BigDecimal.ZERO)
        // would treat 0.00 as non-zero and print it.
        if (docDiscount1 != null && docDiscount1.compareTo(BigDecimal.ZERO) != 0) {
            // The separator is added only after something has already been appended, so the text
            // never starts with "+" and skipped zeros never leave "++".
            if (b.length() > 0) {
                b.append("+");
            }
            // toPlainString avoids exponent notation, so a value stored as 1E+1 prints as "10".
            b.append(docDiscount1.toPlainString());
        }
        if (docDiscount2 != null && docDiscount2.compareTo(BigDecimal.ZERO) != 0) {
            if (b.length() > 0) {
                b.append("+");
            }
            b.append(docDiscount2.toPlainString());
        }
        if (docDiscount3 != null && docDiscount3.compareTo(BigDecimal.ZERO) != 0) {
            if (b.length() > 0) {
                b.append("+");
            }
            b.append(docDiscount3.toPlainString());
        }
        return b.toString();
    }

    public boolean isNoPrint() {
        return noPrint;
    }

    /**
     * Each row-kind check passes rowType to a DocumentFormatter helper and returns its answer
     * unchanged; the result depends on nothing else in the row.
     */
    public boolean isMaterialRow() {
        return DocumentFormatter.isSpecialCode(rowType);
    }

    public boolean isServiceRow() {
        // Same delegation, to a different DocumentFormatter helper.
        return DocumentFormatter.isNotNOrD(rowType);
    }

    public boolean isTextRow() {
        // Same delegation, to a different DocumentFormatter helper.
        return DocumentFormatter.isNotNAOrP(rowType);
    }

    public boolean isTransferRow() {
        // Same delegation, to a different DocumentFormatter helper.
        return DocumentFormatter.isNotNADXOrP(rowType);
    }

    public boolean isDiscountRow() {
        // Same delegation, to a different DocumentFormatter helper.
        return DocumentFormatter.isNotN(rowType);
    }

    /**
     * Writes every field except the displayName cache, ignoring flags, in the exact order the
     * private Parcel constructor reads them; adding, removing or reordering a write means making
     * the same change there.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        // documentId goes first and movementId second; the constructor reads them in that order.
        dest.writeLong(documentId);
        dest.writeLong(movementId);
        ParcelUtils.writeChar(movementType, dest);
        dest.writeString(productId);
        dest.writeString(detailId);
        dest.writeString(warehouseId);
        dest.writeString(destWarehouseId);
        dest.writeString(productDescription);
        dest.writeString(detailDescription);
        dest.writeString(movementGroup);
        ParcelUtils.writeDate(movementDate, dest);
        dest.writeString(movementDescription);
        ParcelUtils.writeChar(partyType, dest);
        dest.writeString(partyId);
        dest.writeString(partyDescription);
        dest.writeInt(rowId);
        ParcelUtils.writeChar(rowType, dest);
        ParcelUtils.writeChar(giftType, dest);
        ParcelUtils.writeChar(depositType, dest);
        dest.writeLong(groupId);
        dest.writeString(causeId);
        dest.writeString(causeDescription);
        dest.writeString(causeType);
        dest.writeString(aggIva);
        dest.writeString(aggCa);
        dest.writeString(aggCg);
        dest.writeString(aggSv);
        dest.writeString(aggSg);
        dest.writeString(aggIc);
        dest.writeString(aggOf);
        dest.writeString(aggIp);
        dest.writeString(aggIr);
        dest.writeString(aggP1);
        ParcelUtils.writeBoolean(aggQuantity, dest);
        ParcelUtils.writeBoolean(aggValue, dest);
        dest.writeString(aggLastCost);
        dest.writeString(aggLastPrice);
        ParcelUtils.writeChar(defaultUnitOption, dest);
        dest.writeString(causeDocDescription);
        dest.writeString(causeDocType);
        dest.writeString(unitOfMeasure);
        dest.writeString(unitPrice);
        // BigDecimals are written through ParcelUtils and must be read back with readBigDecimal at
        // the same position.
        ParcelUtils.writeBigDecimal(unitMultiplier, dest);
        ParcelUtils.writeBigDecimal(movQuantity, dest);
        ParcelUtils.writeBigDecimal(specialQuantity, dest);
        ParcelUtils.writeBigDecimal(deliveredQuantity, dest);
        ParcelUtils.writeBigDecimal(remainingQuantity, dest);
        ParcelUtils.writeBigDecimal(unitPriceTaxable, dest);
        ParcelUtils.writeBigDecimal(unitPriceVat, dest);
        ParcelUtils.writeBigDecimal(docDiscount1, dest);
        ParcelUtils.writeBigDecimal(docDiscount2, dest);
        ParcelUtils.writeBigDecimal(docDiscount3, dest);
        ParcelUtils.writeBigDecimal(docDiscountE, dest);
        ParcelUtils.writeBigDecimal(movDiscountE, dest);
        ParcelUtils.writeBigDecimal(priceDiscountTaxable, dest);
        ParcelUtils.writeBigDecimal(priceDiscountVat, dest);
        dest.writeString(vatId);
        ParcelUtils.writeBigDecimal(vatPercent, dest);
        ParcelUtils.writeBigDecimal(indirectPercent, dest);
        ParcelUtils.writeBigDecimal(commissionPercent, dest);
        ParcelUtils.writeChar(vatType, dest);
        dest.writeString(vatArticle);
        ParcelUtils.writeChar(movStatus, dest);
        ParcelUtils.writeChar(movProgress, dest);
        ParcelUtils.writeBoolean(shippedFlag, dest);
        dest.writeLong(linkedDocId);
        dest.writeLong(linkedMovId);
        ParcelUtils.writeDate(docDate, dest);
        dest.writeString(branchId);
        dest.writeString(docNumberId);
        ParcelUtils.writeBigDecimal(docNumber, dest);
        dest.writeString(internalNumberId);
        ParcelUtils.writeBigDecimal(internalDocNumber, dest);
        dest.writeString(docGroup);
        dest.writeString(docLot);
        dest.writeString(docCup);
        dest.writeString(docCig);
        ParcelUtils.writeBigDecimal(docQuantity, dest);
        ParcelUtils.writeBigDecimal(docSpecialQuantity, dest);
        ParcelUtils.writeBigDecimal(docDeliveredQuantity, dest);
        ParcelUtils.writeBigDecimal(docPeriodQuantity, dest);
        ParcelUtils.writeBigDecimal(docPriceTaxable, dest);
        ParcelUtils.writeBigDecimal(docPriceVat, dest);
        ParcelUtils.writeBigDecimal(docPriceDiscountTaxable, dest);
        ParcelUtils.writeBigDecimal(docPriceDiscountVat, dest);
        ParcelUtils.writeChar(docStatus, dest);
        dest.writeString(movNote);
        dest.writeString(expenseQuantity);
        dest.writeString(forQuantity);
        ParcelUtils.writeBigDecimal(totalTaxable, dest);
        ParcelUtils.writeBigDecimal(totalVat, dest);
        // baseAmount and otherAmount keep their slots even though fromJson never sets them,
        // because the reader expects values at these positions.
        ParcelUtils.writeBigDecimal(baseAmount, dest);
        ParcelUtils.writeBigDecimal(otherAmount, dest);
        ParcelUtils.writeDate(orderDateConsigned, dest);
        ParcelUtils.writeDate(movDateConsigned, dest);
        dest.writeString(agentId);
        dest.writeString(agentDescription);
        ParcelUtils.writeBigDecimal(agentMinPercent, dest);
        ParcelUtils.writeBigDecimal(agentMaxDiscountPercent, dest);
        ParcelUtils.writeBigDecimal(agentMaxPercent, dest);
        ParcelUtils.writeBigDecimal(agentPercent, dest);
        dest.writeLong(agePoints);
        dest.writeLong(agePointsTotal);
        ParcelUtils.writeBigDecimal(agentTaxable, dest);
        ParcelUtils.writeBigDecimal(agentCommission, dest);
        ParcelUtils.writeBigDecimal(docWeight, dest);
        ParcelUtils.writeBigDecimal(docVolume, dest);
        dest.writeLong(docPackages);
        ParcelUtils.writeBoolean(noPrint, dest);
        ParcelUtils.writeBoolean(noSummary, dest);
        dest.writeString(groupCode);
        ParcelUtils.writeBoolean(isMaterial, dest);
        ParcelUtils.writeBoolean(isVentilation, dest);
        ParcelUtils.writeBoolean(isCeiling, dest);
        ParcelUtils.writeBoolean(isSugar, dest);
        // archived is written last; the constructor's last read expects it.
        ParcelUtils.writeBoolean(archived, dest);
    }
}
