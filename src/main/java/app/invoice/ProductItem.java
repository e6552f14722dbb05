/*
 * Describes a product with an optional detail id, an alias, a unit, a conversion factor and a
 * quantity. It is built from a JSON object or restored from a Parcel. fromJson consumes the whole
 * object including its braces and leaves unread fields at their defaults. getDisplayName and
 * getKey compute their value once and cache it. The caches are not written to the Parcel, so they
 * are recomputed after a restore. No shown code changes a field after construction, so the caches
 * cannot go stale.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;

public class ProductItem implements Parcelable {

    private String productId;
    private String productDesc;
    private String detailId;
    private String detailDesc;
    private String supplierProductId;
    /**
     * 'n' matches the fallback fromJson passes to readCharOrDefault, and isSpecialType is false
     * for it.
     */
    private char detailType = 'n';
    private String aliasId;
    private String aliasType;
    private String unit;
    /**
     * Starts at one, the same fallback fromJson uses for "MoltUMAlias".
     */
    private BigDecimal conversionFactor = BigDecimal.ONE;
    /**
     * Starts at one, the same fallback fromJson uses for "QtaAlias".
     */
    private BigDecimal quantity = BigDecimal.ONE;
    private String cachedDisplayName;
    private String cachedKey;

    private ProductItem() {
    }

    private ProductItem(Parcel in) {
        this();
        productId = in.readString();
        productDesc = in.readString();
        detailId = in.readString();
        detailDesc = in.readString();
        supplierProductId = in.readString();
        detailType = ParcelUtils.readChar(in);
        aliasId = in.readString();
        aliasType = in.readString();
        unit = in.readString();
        conversionFactor = ParcelUtils.readBigDecimal(in);
        quantity = ParcelUtils.readBigDecimal(in);
    }

    public static ProductItem fromJson(JsonReader reader) throws IOException {
        ProductItem result = new ProductItem();
        reader.beginObject();
        while (reader.hasNext()) {
            String nm = reader.nextName();
            if (nm.equals("IDProdotto")) {
                result.productId = JsonHelper.readString(reader);
            } else if (nm.equals("DescProdotto")) {
                result.productDesc = JsonHelper.readString(reader);
            } else if (nm.equals("IDDettaglio")) {
                result.detailId = JsonHelper.readStringOrDefault(reader, "#");
            } else if (nm.equals("DescDettaglio")) {
                result.detailDesc = JsonHelper.readString(reader);
            } else if (nm.equals("IDPrdFornitore")) {
                result.supplierProductId = JsonHelper.readString(reader);
            } else if (nm.equals("TipoDettagli")) {
                result.detailType = JsonHelper.readCharOrDefault(reader, 'n');
            } else if (nm.equals("IDAlias")) {
                result.aliasId = JsonHelper.readString(reader);
            } else if (nm.equals("TipoAlias")) {
                result.aliasType = JsonHelper.readStringOrDefault(reader, "TEXT");
            } else if (nm.equals("UMAlias")) {
                result.unit = JsonHelper.readString(reader);
            } else if (nm.equals("MoltUMAlias")) {
                result.conversionFactor = JsonHelper.readBigDecimalOrDefault(reader, BigDecimal.ONE);
            } else if (nm.equals("QtaAlias")) {
                result.quantity = JsonHelper.readBigDecimalOrDefault(reader, BigDecimal.ONE);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Prefers detailDesc when detailId passes isValidValue. If that gives nothing or a blank, it
     * falls back to productDesc, and finally to detailDesc even when the detail id is invalid.
     * Example: invalid detail id, blank productDesc and detailDesc "Red" gives "Red". If every
     * source is null the result stays null, and the lookup is repeated on each call.
     */
    public String getDisplayName() {
        if (cachedDisplayName == null) {
            if (DocumentFormatter.isValidValue(detailId)) {
                cachedDisplayName = detailDesc;
            }
            if (StringUtils.isBlank(cachedDisplayName)) {
                cachedDisplayName = productDesc;
            }
            if (StringUtils.isBlank(cachedDisplayName)) {
                cachedDisplayName = detailDesc;
            }
        }
        return cachedDisplayName;
    }

    public String getAliasId() {
        return aliasId;
    }

    public String getDetailId() {
        return detailId;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Uses the product id alone when detailId is empty or isHashValue accepts it; otherwise joins
     * both with a colon. Product "A12" with detail "3" gives "A12:3". That colon is the token
     * ProductList.searchHasSeparator checks for.
     */
    public String getKey() {
        if (cachedKey == null) {
            cachedKey = (TextUtils.isEmpty(detailId) || DocumentFormatter.isHashValue(detailId))
                            ? productId
                            : productId + ":" + detailId;
        }
        return cachedKey;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * True only for detail types 'l', 'd' and 's'; the default 'n' is not special.
     */
    public boolean isSpecialType() {
        return detailType == 'l' || detailType == 'd' || detailType == 's';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor. The cached display name and key are left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(productDesc);
        dest.writeString(detailId);
        dest.writeString(detailDesc);
        dest.writeString(supplierProductId);
        ParcelUtils.writeChar(detailType, dest);
        dest.writeString(aliasId);
        dest.writeString(aliasType);
        dest.writeString(unit);
        ParcelUtils.writeBigDecimal(conversionFactor, dest);
        ParcelUtils.writeBigDecimal(quantity, dest);
    }

    public static final Parcelable.Creator<ProductItem> CREATOR = new Parcelable.Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel source) {
            return new ProductItem(source);
        }

        @Override
        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };
}
