/*
 * Holds one detail line read from a JSON object and tied to a Product, which supplies the decimal
 * scales for its quantities and prices. Instances come either from fromJson, which starts from
 * zeroed amounts, fills the fields whose keys it recognises and rounds each number to a fixed
 * scale, or from a parcel. The Product is not written to the parcel, so an unparcelled detail has
 * a null item until setItem is called, and quantityRatio needs that item.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class EntryDetail implements Parcelable {
    private String detailId,detailDesc,detailNotes,aliasId;
    private Product item;
    private Date startDate,endDate;
    /**
     * Every amount is set to ZERO in the constructor, so a key missing from the JSON leaves zero
     * rather than null.
     */
    private BigDecimal stock,available,fulfilled,unitPrice,discount1,discount2,discount3,discountAmount;

    private EntryDetail(Product item) {
        setItem(item);
        stock=available=fulfilled=unitPrice=discount1=discount2=discount3=discountAmount=BigDecimal.ZERO;
    }

    /**
     * Unrecognised keys are consumed whole with skipValue, so extra fields in the payload are
     * tolerated. Quantities are rounded HALF_UP to the item's quantity decimals, the unit price
     * and fixed discount to its price decimals, and the three percentage discounts to two places;
     * with quantity decimals of 2, a stock of 3.145 becomes 3.15. The item must be non-null
     * whenever a quantity or price key is present.
     */
    public static EntryDetail fromJson(JsonReader reader,Product item) throws IOException {
        EntryDetail detail=new EntryDetail(item);
        String token;
        reader.beginObject();
        while(reader.hasNext()) {
            token=reader.nextName();
            if(token.equals("IDDettaglio")) detail.detailId=JsonHelper.readString(reader);
            else if(token.equals("DescDettaglio")) detail.detailDesc=JsonHelper.readString(reader);
            else if(token.equals("NoteDettaglio")) detail.detailNotes=JsonHelper.readString(reader);
            else if(token.equals("DataIni")) detail.startDate=JsonHelper.readDate(reader);
            else if(token.equals("DataSca")) detail.endDate=JsonHelper.readDate(reader);
            else if(token.equals("IDAlias")) detail.aliasId=JsonHelper.readString(reader);
            else if(token.equals("QtaEsi")) detail.stock=JsonHelper.readBigDecimal(reader).setScale(item.getQuantityDecimals(), RoundingMode.HALF_UP);
            else if(token.equals("QtaDis")) detail.available=JsonHelper.readBigDecimal(reader).setScale(item.getQuantityDecimals(), RoundingMode.HALF_UP);
            else if(token.equals("QtaEva")) detail.fulfilled=JsonHelper.readBigDecimal(reader).setScale(item.getQuantityDecimals(), RoundingMode.HALF_UP);
            else if(token.equals("PrezzoImp")) detail.unitPrice=JsonHelper.readBigDecimal(reader).setScale(item.getPriceDecimals(), RoundingMode.HALF_UP);
            else if(token.equals("ScoPerc1")) detail.discount1=JsonHelper.readBigDecimal(reader).setScale(2,RoundingMode.HALF_UP);
            else if(token.equals("ScoPerc2")) detail.discount2=JsonHelper.readBigDecimal(reader).setScale(2,RoundingMode.HALF_UP);
            else if(token.equals("ScoPerc3")) detail.discount3=JsonHelper.readBigDecimal(reader).setScale(2,RoundingMode.HALF_UP);
            else if(token.equals("ScoEuro")) detail.discountAmount=JsonHelper.readBigDecimal(reader).setScale(item.getPriceDecimals(), RoundingMode.HALF_UP);
            else reader.skipValue();
        }
        reader.endObject();
        return detail;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getDetailDesc() {
        return detailDesc;
    }

    public String getDetailId() {
        return detailId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    // kind 1 = available, 2 = fulfilled, anything else = stock
    public BigDecimal quantityRatio(int kind,BigDecimal quantity) {
        BigDecimal value;
        if(kind==1) value=available;
        else if(kind==2) value=fulfilled;
        else value=stock;
        // The quotient is rounded HALF_UP to the item's quantity decimals: available 10 over
        // quantity 4 with two decimals gives 2.50. A zero quantity makes divide throw
        // ArithmeticException, and the item must be set, so call setItem after unparcelling.
        return value.divide(quantity,item.getQuantityDecimals(),RoundingMode.HALF_UP);
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public BigDecimal getDiscount1() {
        return discount1;
    }

    public BigDecimal getDiscount2() {
        return discount2;
    }

    public BigDecimal getDiscount3() {
        return discount3;
    }

    /**
     * The only way to give an unparcelled detail back its Product; both the scale rules in
     * fromJson and quantityRatio read from it.
     */
    public void setItem(Product item) {
        this.item=item;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags) {
        dest.writeString(detailId);
        dest.writeString(detailDesc);
        dest.writeString(detailNotes);
        ParcelUtils.writeDate(startDate,dest);
        ParcelUtils.writeDate(endDate,dest);
        dest.writeString(aliasId);
        ParcelUtils.writeBigDecimal(stock,dest);
        ParcelUtils.writeBigDecimal(available,dest);
        ParcelUtils.writeBigDecimal(fulfilled,dest);
        ParcelUtils.writeBigDecimal(unitPrice,dest);
        ParcelUtils.writeBigDecimal(discount1,dest);
        ParcelUtils.writeBigDecimal(discount2,dest);
        ParcelUtils.writeBigDecimal(discount3,dest);
        ParcelUtils.writeBigDecimal(discountAmount,dest);
    }

    public static final Parcelable.Creator<EntryDetail> CREATOR=new Creator<EntryDetail>() {
        @Override
        public EntryDetail createFromParcel(Parcel source) {
            return new EntryDetail(source);
        }

        @Override
        public EntryDetail[] newArray(int size) {
            return new EntryDetail[size];
        }
    };

    private EntryDetail(Parcel source) {
        // The cast selects the Product constructor rather than this one, giving zeroed amounts and
        // a null item before each field is overwritten in write order.
        this((Product)null);
        detailId=source.readString();
        detailDesc=source.readString();
        detailNotes=source.readString();
        startDate=ParcelUtils.readDate(source);
        endDate=ParcelUtils.readDate(source);
        aliasId=source.readString();
        stock=ParcelUtils.readBigDecimal(source);
        available=ParcelUtils.readBigDecimal(source);
        fulfilled=ParcelUtils.readBigDecimal(source);
        unitPrice=ParcelUtils.readBigDecimal(source);
        discount1=ParcelUtils.readBigDecimal(source);
        discount2=ParcelUtils.readBigDecimal(source);
        discount3=ParcelUtils.readBigDecimal(source);
        discountAmount=ParcelUtils.readBigDecimal(source);
    }
}
