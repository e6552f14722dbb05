/*
 * Represents one accounting movement line inside a LedgerEntry, parsed from JSON and exposed
 * through PricedItem so it can sit in the entry's postings list beside its deadlines. fromJson
 * reads amounts at the parent entry's decimal scale, so that entry's currency must already be set.
 * The parent link is not parcelled; the LedgerEntry parcel constructor restores it with setEntry.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class Movement implements PricedItem,Parcelable {
    private long registrationId, movementId;
    private int rowId;
    private LedgerEntry entry;
    private String causalId, causalDesc, causalType, docNumberEx, movementDesc, description;
    private Date registrationDate, compStart, compEnd, compIvaDate, docDate;
    private BigDecimal docAmount, debit, credit;
    private char sign;
    private boolean deferredTax, splitPayment;

    /**
     * Starts with zero debit and credit and sign '*', the same default fromJson passes to
     * readCharOrDefault for MovSegno.
     */
    private Movement(LedgerEntry entry) {
        this.entry = entry;
        debit = credit = BigDecimal.ZERO;
        sign='*';
    }

    /**
     * Unknown keys are consumed whole. NumDoc is rounded to two places, while MovDare and MovAvere
     * are rounded HALF_UP to entry.getDecimals(), so with two decimals 12.345 becomes 12.35. As in
     * LedgerEntry, an empty NumDocEx falls back to the formatted docAmount.
     */
    public static Movement fromJson(JsonReader reader, LedgerEntry entry) throws IOException {
        Movement movement = new Movement(entry);
        String token;
        reader.beginObject();
        while (reader.hasNext()) {
            token = reader.nextName();
            if (token.equals("IDRegistrazione")) movement.registrationId = JsonHelper.readLong(reader);
            else if (token.equals("IDMovimento")) movement.movementId = JsonHelper.readLong(reader);
            else if (token.equals("IDRiga")) movement.rowId = JsonHelper.readInt(reader);
            else if (token.equals("DataReg"))
                movement.registrationDate = JsonHelper.readDate(reader);
            else if (token.equals("DataCompIni"))
                movement.compStart = JsonHelper.readDate(reader);
            else if (token.equals("DataCompFin"))
                movement.compEnd = JsonHelper.readDate(reader);
            else if (token.equals("DataCompIva"))
                movement.compIvaDate = JsonHelper.readDate(reader);
            else if (token.equals("DataDoc"))
                movement.docDate = JsonHelper.readDate(reader);
            else if (token.equals("NumDoc"))
                movement.docAmount = JsonHelper.readBigDecimal(reader).setScale(2, RoundingMode.HALF_UP);
            else if (token.equals("NumDocEx"))
                movement.docNumberEx = JsonHelper.readString(reader);
            else if (token.equals("MovSegno"))
                movement.sign = JsonHelper.readCharOrDefault(reader, '*');
            else if (token.equals("MovDare"))
                movement.debit = JsonHelper.readBigDecimal(reader).setScale(entry.getDecimals(), RoundingMode.HALF_UP);
            else if (token.equals("MovAvere"))
                movement.credit = JsonHelper.readBigDecimal(reader).setScale(entry.getDecimals(), RoundingMode.HALF_UP);
            else if (token.equals("IDCaucon")) movement.causalId = JsonHelper.readString(reader);
            else if (token.equals("DescCaucon"))
                movement.causalDesc = JsonHelper.readString(reader);
            else if (token.equals("TipoCaucon"))
                movement.causalType = JsonHelper.readString(reader);
            else if (token.equals("OptEsigDifferita"))
                movement.deferredTax = JsonHelper.readBoolean(reader);
            else if (token.equals("OptSplitPay"))
                movement.splitPayment = JsonHelper.readBoolean(reader);
            else if (token.equals("MovDesc")) movement.movementDesc=JsonHelper.readString(reader);
            else reader.skipValue();
        }
        reader.endObject();
        if(TextUtils.isEmpty(movement.docNumberEx))
            movement.docNumberEx= StringUtils.formatQuantity(movement.docAmount);
        return movement;
    }

    /**
     * The PricedItem amounts map onto ledger amounts: unit price is the credit, quantity the debit
     * and total their difference.
     */
    @Override
    public BigDecimal getUnitPrice() {
        return credit;
    }

    @Override
    public String getCode() {
        return null;
    }

    @Override
    public String getDescription() {
        // Built once from causalDesc, docNumberEx and docDate; movementDesc takes no part.
        if(description==null) description=StringUtils.buildDocumentTitle(causalDesc,null,docNumberEx,docDate);
        return description;
    }

    @Override
    public boolean isDiscounted() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public BigDecimal getQuantity() {
        return debit;
    }

    @Override
    public boolean isTaxable() {
        return false;
    }

    @Override
    public BigDecimal getTotal() {
        return debit.subtract(credit);
    }

    /**
     * Called by the LedgerEntry parcel constructor, because the parent is not written to the
     * parcel.
     */
    public void setEntry(LedgerEntry entry) {
        this.entry=entry;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags) {
        dest.writeLong(registrationId);
        dest.writeLong(movementId);
        dest.writeInt(rowId);
        ParcelUtils.writeDate(registrationDate,dest);
        ParcelUtils.writeDate(compStart,dest);
        ParcelUtils.writeDate(compEnd,dest);
        ParcelUtils.writeDate(compIvaDate,dest);
        ParcelUtils.writeDate(docDate,dest);
        ParcelUtils.writeBigDecimal(docAmount,dest);
        dest.writeString(docNumberEx);
        ParcelUtils.writeChar(sign,dest);
        ParcelUtils.writeBigDecimal(debit,dest);
        ParcelUtils.writeBigDecimal(credit,dest);
        dest.writeString(causalId);
        dest.writeString(causalDesc);
        dest.writeString(causalType);
        ParcelUtils.writeBoolean(deferredTax,dest);
        ParcelUtils.writeBoolean(splitPayment,dest);
        dest.writeString(movementDesc);
    }

    public static final Parcelable.Creator<Movement> CREATOR=new Parcelable.Creator<Movement>() {
        @Override
        public Movement createFromParcel(Parcel source) {
            return new Movement(source);
        }

        @Override
        public Movement[] newArray(int size) {
            return new Movement[size];
        }
    };

    private Movement(Parcel source) {
        // The cast selects the LedgerEntry constructor, giving zero debit and credit and sign '*'
        // before each field is overwritten in write order; the parent stays null until setEntry.
        this((LedgerEntry)null);
        registrationId=source.readLong();
        movementId=source.readLong();
        rowId=source.readInt();
        registrationDate=ParcelUtils.readDate(source);
        compStart=ParcelUtils.readDate(source);
        compEnd=ParcelUtils.readDate(source);
        compIvaDate=ParcelUtils.readDate(source);
        docDate=ParcelUtils.readDate(source);
        // Rescaled to two places on read, matching fromJson.
        docAmount=ParcelUtils.readBigDecimal(source).setScale(2,RoundingMode.HALF_UP);
        docNumberEx=source.readString();
        sign=ParcelUtils.readChar(source);
        debit=ParcelUtils.readBigDecimal(source);
        credit=ParcelUtils.readBigDecimal(source);
        causalId=source.readString();
        causalDesc=source.readString();
        causalType=source.readString();
        deferredTax=ParcelUtils.readBoolean(source);
        splitPayment=ParcelUtils.readBoolean(source);
        movementDesc=source.readString();
    }
}
