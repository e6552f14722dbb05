/*
 * Holds a product's catalogue data for invoice entries and turns parts of it into formatted text.
 * The data covers units and conversion factors, stock quantities, price, discounts, VAT, order
 * limits and per-lot details. Instances come only from fromJson or from the Parcelable path.
 * fromJson reads a JSON object key by key, then resolves the VAT id and tallies lot counts. On the
 * Parcelable path, writeToParcel and the private Parcel constructor must handle the same fields in
 * the same order. Lot keys live in two insertion-ordered count maps, from which getRowLotSet and
 * getColLotSet build cached sets; both construction paths leave those caches null so they are
 * built from the final counts. The number formats, the VatRate and the cached VAT rate are created
 * lazily and are not parcelled.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.server.ServerSession;
import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;
import text.DelimitedTextUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Both constructors are private, so outside code obtains instances only through fromJson or
 * CREATOR.
 */
public class Product implements Parcelable {
	/**
	 * Delegates to the private Parcel constructor, which rebuilds a product from data written by
	 * writeToParcel.
	 */
	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel source) {
			return new Product(source);
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
	/**
	 * Created on first use by quantityFormat() and priceFormat(); after unparcelling they start
	 * null and are rebuilt from the restored decimal counts.
	 */
	private DecimalFormat quantityFormat;
	private DecimalFormat priceFormat;
	/**
	 * Fraction digits used to scale parsed quantities and prices and as the divide scale in the
	 * quantity getters; they stay 2 when the JSON lacks "QtaDec" or "PrzDec".
	 */
	private int quantityDecimals = 2, priceDecimals = 2;
	private String unitSales, unitPurchase, unitTechnical, unitList;
	/**
	 * Each factor pairs with the unit string of the same role and defaults to ONE;
	 * conversionFactor is the divisor used by the order-quantity getters.
	 */
	private BigDecimal conversionFactor = BigDecimal.ONE,
			purchaseConversionFactor = BigDecimal.ONE,
			technicalConversionFactor = BigDecimal.ONE,
			listConversionFactor = BigDecimal.ONE;
	private String productId, description,
			category1Id, category2Id, category3Id,
			note, companyNote, aliasId;
	/**
	 * Weights and quantities default to zero and are given fixed scales when read from JSON: 6 for
	 * weight and volume, quantityDecimals for the quantities.
	 */
	private BigDecimal weight = BigDecimal.ZERO, volume = BigDecimal.ZERO,
			stockQty = BigDecimal.ZERO, availableQty = BigDecimal.ZERO, deliveredQty = BigDecimal.ZERO,
			stockQtyTotal = BigDecimal.ZERO, availableQtyTotal = BigDecimal.ZERO, deliveredQtyTotal = BigDecimal.ZERO;

	private String vatId;
	private VatRate vat;
	/**
	 * price and discountAmount are scaled to priceDecimals when parsed, while the three percentage
	 * discounts are always scaled to 2.
	 */
	private BigDecimal price = BigDecimal.ZERO,
			discount1 = BigDecimal.ZERO, discount2 = BigDecimal.ZERO, discount3 = BigDecimal.ZERO,
			discountAmount = BigDecimal.ZERO;
	/**
	 * Every detail added here is pointed back at this product, by EntryDetail.fromJson's owner
	 * argument or by setItem when unparcelling.
	 */
	private List<EntryDetail> details = new ArrayList<>();
	/**
	 * countLotDetails acts only when this is 'd'; 'n' is the default when the key is absent.
	 */
	private char detailType = 'n';
	private String lotRowType;
	private String lotColType;
	/**
	 * Caches derived from the count maps below; null means the matching getter rebuilds the set on
	 * its next call.
	 */
	private Set<String> rowLotSet = null, colLotSet = null;
	/**
	 * Lot key to count. LinkedHashMap keeps first-registration order, which becomes the order of
	 * the derived sets, and a key with count 0 is known but left out of the set.
	 */
	private HashMap<String, Integer> rowLotCounts = new LinkedHashMap<>();
	private HashMap<String, Integer> colLotCounts = new LinkedHashMap<>();

	private BigDecimal defaultConversionFactor = BigDecimal.ONE;
	private String defaultUnit;
	private BigDecimal conversionFactor1 = BigDecimal.ONE, conversionFactor2 = BigDecimal.ONE,
			conversionFactor3 = BigDecimal.ONE, conversionFactor4 = BigDecimal.ONE;
	private String unit1, unit2, unit3, unit4;
	private String imageId, imageDescription, imageNote;
	private int frames;

	/**
	 * A zero limit makes the matching getter return ZERO without dividing by the conversion
	 * factor.
	 */
	private BigDecimal minOrderQty = BigDecimal.ZERO, multipleOrderQty = BigDecimal.ZERO, maxOrderQty = BigDecimal.ZERO;

	private Product() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
	 * side without the other makes every later value misread. vat, cachedVatRate and the formats
	 * are not in the parcel and are rebuilt lazily.
	 */
	private Product(Parcel source) {
		this();
		quantityDecimals = source.readInt();
		priceDecimals = source.readInt();
		productId = source.readString();
		description = source.readString();
		detailType = ParcelUtils.readChar(source);
		lotRowType = source.readString();
		lotColType = source.readString();
		unit1 = source.readString();
		conversionFactor1 = ParcelUtils.readBigDecimal(source);
		unit2 = source.readString();
		conversionFactor2 = ParcelUtils.readBigDecimal(source);
		unit3 = source.readString();
		conversionFactor3 = ParcelUtils.readBigDecimal(source);
		unit4 = source.readString();
		conversionFactor4 = ParcelUtils.readBigDecimal(source);
		defaultUnit = source.readString();
		defaultConversionFactor = ParcelUtils.readBigDecimal(source);
		unitSales = source.readString();
		conversionFactor = ParcelUtils.readBigDecimal(source);
		unitPurchase = source.readString();
		purchaseConversionFactor = ParcelUtils.readBigDecimal(source);
		unitTechnical = source.readString();
		technicalConversionFactor = ParcelUtils.readBigDecimal(source);
		unitList = source.readString();
		listConversionFactor = ParcelUtils.readBigDecimal(source);
		weight = ParcelUtils.readBigDecimal(source);
		volume = ParcelUtils.readBigDecimal(source);
		category1Id = source.readString();
		category2Id = source.readString();
		category3Id = source.readString();
		note = source.readString();
		companyNote = source.readString();
		aliasId = source.readString();
		stockQty = ParcelUtils.readBigDecimal(source);
		availableQty = ParcelUtils.readBigDecimal(source);
		deliveredQty = ParcelUtils.readBigDecimal(source);
		stockQtyTotal = ParcelUtils.readBigDecimal(source);
		availableQtyTotal = ParcelUtils.readBigDecimal(source);
		deliveredQtyTotal = ParcelUtils.readBigDecimal(source);
		vatId = source.readString();
		price = ParcelUtils.readBigDecimal(source);
		discount1 = ParcelUtils.readBigDecimal(source);
		discount2 = ParcelUtils.readBigDecimal(source);
		discount3 = ParcelUtils.readBigDecimal(source);
		discountAmount = ParcelUtils.readBigDecimal(source);
		imageId = source.readString();
		imageDescription = source.readString();
		imageNote = source.readString();
		frames = source.readInt();
		minOrderQty = ParcelUtils.readBigDecimal(source);
		multipleOrderQty = ParcelUtils.readBigDecimal(source);
		maxOrderQty = ParcelUtils.readBigDecimal(source);
		// Details arrive as a count followed by that many values, and each is pointed at this new
		// instance with setItem.
		int count = source.readInt();
		for (int i = 0; i < count; ++i) {
			EntryDetail detail = (EntryDetail) source.readValue(EntryDetail.class.getClassLoader());
			detail.setItem(this);
			details.add(detail);
		}
		// Lot counts are restored directly rather than by rerunning countLotDetails, so the counts
		// are not added to a second time.
		count = source.readInt();
		for (int i = 0; i < count; ++i) {
			String detailId = source.readString();
			int lotCount = source.readInt();
			rowLotCounts.put(detailId, lotCount);
		}
		// Clears the cache so getRowLotSet builds its set from the restored counts.
		rowLotSet = null;
		count = source.readInt();
		for (int i = 0; i < count; ++i) {
			String detailId = source.readString();
			int lotCount = source.readInt();
			colLotCounts.put(detailId, lotCount);
		}
		colLotSet = null;
	}

	/**
	 * Example: priceDecimals 4 gives at least 2 and at most 4 fraction digits, so 12.5 prints as
	 * "12.50" and 12.3456 as "12.3456"; priceDecimals 0 gives 0 to 2. Grouping and the separator
	 * follow the default locale.
	 */
	private DecimalFormat priceFormat() {
		if (priceFormat == null) {
			priceFormat = new DecimalFormat();
			priceFormat.setDecimalSeparatorAlwaysShown(false);
			priceFormat.setMinimumFractionDigits(Math.min(priceDecimals, 2));
			priceFormat.setMaximumFractionDigits(Math.max(priceDecimals, 2));
			priceFormat.setNegativePrefix("-");
		}
		return priceFormat;
	}


	/**
	 * Trailing zeros are dropped up to quantityDecimals; with 2, 3 prints "3", 2.5 prints "2.5"
	 * and 1.234 prints "1.23".
	 */
	private DecimalFormat quantityFormat() {
		if (quantityFormat == null) {
			quantityFormat = new DecimalFormat();
			quantityFormat.setDecimalSeparatorAlwaysShown(false);
			quantityFormat.setMinimumFractionDigits(0);
			quantityFormat.setMaximumFractionDigits(quantityDecimals);
			quantityFormat.setNegativePrefix("-");
		}
		return quantityFormat;
	}

	/**
	 * Adds amount to a column lot's count, creating the key at amount; null or empty keys are
	 * ignored. Example: a key registered with 0 and then counted by two details ends at 2.
	 */
	private void addColLotCount(String colLot, int amount) {
		if (TextUtils.isEmpty(colLot)) {
			return;
		}
		int count = amount;
		if (colLotCounts.containsKey(colLot)) {
			count += colLotCounts.get(colLot);
		}
		colLotCounts.put(colLot, count);
	}

	/**
	 * Reads name/value pairs until the current object ends; the caller must already have opened
	 * the object and must close it afterwards. Unknown keys are skipped, and the post-processing
	 * runs only after every key has been read.
	 */
	public static Product fromJson(JsonReader json) throws IOException {
		Product product = new Product();
		while (json.hasNext()) {
			String name = json.nextName();
			if (name.equals("QtaDec")) {
				product.quantityDecimals = JsonHelper.readIntOrDefault(json, 2);
			} else if (name.equals("PrzDec")) {
				product.priceDecimals = JsonHelper.readIntOrDefault(json, 2);
			} else if (name.equals("IDProdotto")) {
				product.productId = JsonHelper.readString(json);
			} else if (name.equals("DescProdotto")) {
				product.description = JsonHelper.readString(json);
			} else if (name.equals("TipoDettagli")) {
				product.detailType = JsonHelper.readCharOrDefault(json, 'n');
			} else if (name.equals("TipoLottiRig")) {
				product.lotRowType = JsonHelper.readString(json);
			} else if (name.equals("TipoLottiCol")) {
				product.lotColType = JsonHelper.readString(json);
			} else if (name.equals("UM") || name.equals("UMVen")) {
				product.unitSales = JsonHelper.readString(json);
			} else if (name.equals("MoltUM") || name.equals("MoltUMVen")) {
				// Conversion factors are scaled to 4 decimals with HALF_UP, and ONE is the default
				// handed to readBigDecimalOrDefault.
				product.conversionFactor = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("UM1")) {
				product.unit1 = JsonHelper.readString(json);
			} else if (name.equals("MoltUM1")) {
				product.conversionFactor1 = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("UM2")) {
				product.unit2 = JsonHelper.readString(json);
			} else if (name.equals("MoltUM2")) {
				product.conversionFactor2 = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("UM3")) {
				product.unit3 = JsonHelper.readString(json);
			} else if (name.equals("MoltUM3")) {
				product.conversionFactor3 = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("UM4")) {
				product.unit4 = JsonHelper.readString(json);
			} else if (name.equals("MoltUM4")) {
				product.conversionFactor4 = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("UMDef")) {
				product.defaultUnit = JsonHelper.readString(json);
			} else if (name.equals("MoltUMDef")) {
				product.defaultConversionFactor = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("UMAcq")) {
				product.unitPurchase = JsonHelper.readString(json);
			} else if (name.equals("MoltUMAcq")) {
				product.purchaseConversionFactor = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("UMTec")) {
				product.unitTechnical = JsonHelper.readString(json);
			} else if (name.equals("MoltUMTec")) {
				product.technicalConversionFactor = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("UMLst")) {
				product.unitList = JsonHelper.readString(json);
			} else if (name.equals("MoltUMLst")) {
				product.listConversionFactor = JsonHelper.readBigDecimalOrDefault(json, BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP);
			} else if (name.equals("Peso")) {
				product.weight = JsonHelper.readBigDecimal(json).setScale(6, RoundingMode.HALF_UP);
			} else if (name.equals("Volume")) {
				product.volume = JsonHelper.readBigDecimal(json).setScale(6, RoundingMode.HALF_UP);
			} else if (name.equals("IDCat1")) {
				product.category1Id = JsonHelper.readString(json);
			} else if (name.equals("IDCat2")) {
				product.category2Id = JsonHelper.readString(json);
			} else if (name.equals("IDCat3")) {
				product.category3Id = JsonHelper.readString(json);
			} else if (name.equals("NoteCom")) {
				product.note = JsonHelper.readString(json);
			} else if (name.equals("NoteAzi")) {
				product.companyNote = JsonHelper.readString(json);
			} else if (name.equals("IDAlias")) {
				product.aliasId = JsonHelper.readString(json);
			} else if (name.equals("IDIva")) {
				product.vatId = JsonHelper.readString(json);
			} else if (name.equals("QtaEsi")) {
				// The scale is whatever quantityDecimals holds at this moment, so if "QtaEsi"
				// comes before "QtaDec" in the object, the default 2 is used. The same holds for
				// the other quantity and order-limit keys.
				product.stockQty = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("QtaDis")) {
				product.availableQty = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("QtaEva")) {
				product.deliveredQty = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("QtaEsiTot")) {
				product.stockQtyTotal = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("QtaDisTot")) {
				product.availableQtyTotal = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("QtaEvaTot")) {
				product.deliveredQtyTotal = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("PrezzoImp")) {
				// Like the quantities, price and "ScoEuro" use the priceDecimals already read, or
				// 2 if "PrzDec" has not appeared yet.
				product.price = JsonHelper.readBigDecimal(json).setScale(product.priceDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("ScoPerc1")) {
				product.discount1 = JsonHelper.readBigDecimal(json).setScale(2, RoundingMode.HALF_UP);
			} else if (name.equals("ScoPerc2")) {
				product.discount2 = JsonHelper.readBigDecimal(json).setScale(2, RoundingMode.HALF_UP);
			} else if (name.equals("ScoPerc3")) {
				product.discount3 = JsonHelper.readBigDecimal(json).setScale(2, RoundingMode.HALF_UP);
			} else if (name.equals("ScoEuro")) {
				product.discountAmount = JsonHelper.readBigDecimal(json).setScale(product.priceDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("IDImmagine")) {
				product.imageId = JsonHelper.readString(json);
			} else if (name.equals("DescImmagine")) {
				product.imageDescription = JsonHelper.readString(json);
			} else if (name.equals("NoteImmagine")) {
				product.imageNote = JsonHelper.readString(json);
			} else if (name.equals("Frames")) {
				// frames stays 0 when the key is absent; -1 is the default passed to
				// readIntOrDefault when the key is present.
				product.frames = JsonHelper.readIntOrDefault(json, -1);
			} else if (name.equals("ScaQtaMinOrdCli")) {
				product.minOrderQty = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("ScaQtaMulOrdCli")) {
				product.multipleOrderQty = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("ScaQtaMaxOrdCli")) {
				product.maxOrderQty = JsonHelper.readBigDecimal(json).setScale(product.quantityDecimals, RoundingMode.HALF_UP);
			} else if (name.equals("Dettagli")) {
				json.beginArray();
				while (json.hasNext()) {
					product.details.add(EntryDetail.fromJson(json, product));
				}
				json.endArray();
			} else if (name.equals("DescTipoLottiRig")) {
				json.beginArray();
				while (json.hasNext()) {
					product.addRowLotCount(JsonHelper.readString(json), 0);
				}
				json.endArray();
			} else if (name.equals("DescTipoLottiCol")) {
				json.beginArray();
				while (json.hasNext()) {
					product.addColLotCount(JsonHelper.readString(json), 0);
				}
				json.endArray();
			} else {
				json.skipValue();
			}
		}
		// These steps run after the loop because vatId, detailType and "Dettagli" may appear in
		// any order within the object.
		product.resolveVatId();
		product.countLotDetails();
		product.onParsed();
		return product;
	}

	/**
	 * Row counterpart of addColLotCount: adds amount to the key's count, creating the key at
	 * amount, and ignores null or empty keys.
	 */
	private void addRowLotCount(String detailId, int amount) {
		if (TextUtils.isEmpty(detailId)) {
			return;
		}
		int count = amount;
		if (rowLotCounts.containsKey(detailId)) {
			count += rowLotCounts.get(detailId);
		}
		rowLotCounts.put(detailId, count);
	}

	private void onParsed() {
	}

	/**
	 * Requires ServerSession to hold a company at parse time; afterwards getVat looks up the
	 * resolved id.
	 */
	private void resolveVatId() {
		if (StringUtils.isBlank(vatId)) {
			// if no vat id is specified use the company default vat id
			vatId = ServerSession.getInstance().getCompany().getDefaultVatId();
		}
	}

	/**
	 * For 'd' products, each detail id is split by the DocumentFormatter helpers into a row part
	 * and a column part, and each part adds 1 to its count. Example: details whose row parts are
	 * A, A and B give row counts A=2 and B=1. For other types the counts stay at the 0 registered
	 * from the descriptor arrays, so both sets stay empty.
	 */
	private void countLotDetails() {
		if (detailType == 'd') {
			for (EntryDetail detail : details) {
				String rowLot = DocumentFormatter.extractBeforePipe(detail.getDetailId());
				String colLot = DocumentFormatter.extractAfterPipe(detail.getDetailId());
				addRowLotCount(rowLot, 1);
				addColLotCount(colLot, 1);
			}
			rowLotSet = null;
			colLotSet = null;
		}
	}

	public BigDecimal getWeight() {
		return weight;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public int getPriceDecimals() {
		return priceDecimals;
	}

	/**
	 * Selects available (1), delivered (2) or stock (anything else) and divides it by the given
	 * factor, rounding HALF_UP to quantityDecimals. Example: stock 10, factor 3 and 2 decimals
	 * give 3.33. A zero factor throws ArithmeticException.
	 */
	public BigDecimal getQtyByType(int qtyType, BigDecimal ordineAcquisto_qtaUMVenditaMagazzino) {
		BigDecimal qty;
		if (qtyType == 1)
			qty = availableQty;
		else if (qtyType == 2)
			qty = deliveredQty;
		else
			qty = stockQty;
		return qty.divide(ordineAcquisto_qtaUMVenditaMagazzino, quantityDecimals, RoundingMode.HALF_UP);
	}

	public int getQuantityDecimals() {
		return quantityDecimals;
	}

	/**
	 * Example: a limit of 24 with a sales factor of 6.0000 and 2 decimals gives 4.00. A zero limit
	 * returns unscaled ZERO.
	 */
	public BigDecimal getMaxOrderQty() {
		if (maxOrderQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		return maxOrderQty.divide(conversionFactor, quantityDecimals, RoundingMode.HALF_UP);
	}

	/**
	 * Same rule as getMaxOrderQty: zero stays ZERO, and any other value is divided by the sales
	 * factor.
	 */
	public BigDecimal getMinOrderQty() {
		if (minOrderQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		return minOrderQty.divide(conversionFactor, quantityDecimals, RoundingMode.HALF_UP);
	}

	/**
	 * Same rule again: zero stays ZERO, and any other value is divided by the sales factor and
	 * rounded HALF_UP.
	 */
	public BigDecimal getMultipleOrderQty() {
		if (multipleOrderQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		return multipleOrderQty.divide(conversionFactor, quantityDecimals, RoundingMode.HALF_UP);
	}

	/**
	 * Same type selection and division as getQtyByType, but reads the total fields.
	 */
	public BigDecimal getTotalQtyByType(int qtyType, BigDecimal UMPerLeggere) {
		BigDecimal qty;
		if (qtyType == 1)
			qty = availableQtyTotal;
		else if (qtyType == 2)
			qty = deliveredQtyTotal;
		else
			qty = stockQtyTotal;
		return qty.divide(UMPerLeggere, quantityDecimals, RoundingMode.HALF_UP);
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

	public char getDetailType() {
		return detailType;
	}

	public String getLotColType() {
		return lotColType;
	}

	public String getLotRowType() {
		return lotRowType;
	}

	public String getUnit1() {
		return unit1;
	}

	public String getDefaultUnit() {
		return defaultUnit;
	}

	/**
	 * Checks unit1 to unit4 in order with DelimitedTextUtils.matches and returns the factor of the
	 * first match; with no match it returns ONE, so quantities pass through unscaled.
	 */
	public BigDecimal getConversionFactor(String unit) {
		if (DelimitedTextUtils.matches(unit, unit1)) {
			return conversionFactor1;
		} else if (DelimitedTextUtils.matches(unit, unit2)) {
			return conversionFactor2;
		} else if (DelimitedTextUtils.matches(unit, unit3)) {
			return conversionFactor3;
		} else if (DelimitedTextUtils.matches(unit, unit4)) {
			return conversionFactor4;
		}
		return BigDecimal.ONE;
	}

	public String getUnitSales() {
		return unitSales;
	}

	/**
	 * Built once from keys whose count is above zero, in map order. The cached set itself is
	 * returned, so changes made by a caller show up in later calls.
	 */
	public Set<String> getColLotSet() {
		if (colLotSet == null) {
			colLotSet = new LinkedHashSet<>();
			for (Map.Entry<String, Integer> colLotCount : colLotCounts.entrySet()) {
				if (colLotCount.getValue() <= 0) {
					continue;
				}
				colLotSet.add(colLotCount.getKey());
			}
		}
		return colLotSet;
	}

	/**
	 * Row counterpart of getColLotSet: positive-count keys in registration order, cached until
	 * reset to null.
	 */
	public Set<String> getRowLotSet() {
		if (rowLotSet == null) {
			rowLotSet = new LinkedHashSet<>();
			for (Map.Entry<String, Integer> colLotCount : rowLotCounts.entrySet()) {
				if (colLotCount.getValue() <= 0) {
					continue;
				}
				rowLotSet.add(colLotCount.getKey());
			}
		}
		return rowLotSet;
	}

	public BigDecimal getVolume() {
		return volume;
	}

	/**
	 * details starts as an empty list, so this is false until at least one detail has been added.
	 */
	public boolean hasDetails() {
		return details != null && !details.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Always formats, zero included, with no suffix.
	 */
	public String formatPrice(BigDecimal value) {
		return formatPriceWithSuffix(value, true, null);
	}

	/**
	 * Returns null instead of text only when allSingleQuantity is false and the value is zero; a
	 * null or empty suffix adds nothing. Example: with priceDecimals 2, 5 and the suffix "/kg"
	 * give "5.00/kg" in a locale using a dot.
	 */
	public String formatPriceWithSuffix(BigDecimal valore, boolean allSingleQuantity, String suffix) {
		if (!allSingleQuantity && BigDecimal.ZERO.compareTo(valore) == 0)
			return null;
		return priceFormat().format(valore) + (TextUtils.isEmpty(suffix) ? "" : suffix);
	}

	public String formatQty(BigDecimal value) {
		return formatQtyOptional(value, true);
	}

	/**
	 * Zero yields null only when formatAlsoZero is false; otherwise the lazily built quantity
	 * format is used.
	 */
	public String formatQtyOptional(BigDecimal quantity, boolean formatAlsoZero) {
		if (!formatAlsoZero && BigDecimal.ZERO.compareTo(quantity) == 0)
			return null;
		return quantityFormat().format(quantity);
	}

	public String formatQtyColored(BigDecimal quantity) {
		return formatQtyColoredOptional(quantity, true);
	}

	/**
	 * Negative values are wrapped in an HTML font tag in red. Zero takes the plain branch, so a
	 * null result can come only from there.
	 */
	public String formatQtyColoredOptional(BigDecimal quantity, boolean formatAlsoZero) {
		if (quantity.compareTo(BigDecimal.ZERO) >= 0)
			return formatQtyOptional(quantity, formatAlsoZero);
		else
			return String.format("<font color=\"#ff0000\">%s</font>", formatQtyOptional(quantity, formatAlsoZero));
	}

	/**
	 * Looked up on the first call; a null result is not cached, so the lookup repeats on each call
	 * until a rate is found.
	 */
	public VatRate getVat() {
		if (vat == null)
			vat = ServerSession.getInstance().getCompany().getVatCode(vatId);
		return vat;
	}

	public String getDescription() {
		return description;
	}

	public List<EntryDetail> getDetails() {
		return details;
	}

	/**
	 * Linear search that returns the first detail whose id equals detailId, or null if none does.
	 */
	public EntryDetail getDetail(String detailId) {
		for (EntryDetail detail : details) {
			if (detail.getDetailId().equals(detailId))
				return detail;
		}
		return null;
	}

	public int getFrames() {
		return frames;
	}

	public String getCategory1Id() {
		return category1Id;
	}

	public String getCategory2Id() {
		return category2Id;
	}

	public String getCategory3Id() {
		return category3Id;
	}

	public String getImageId() {
		return imageId;
	}

	public String getProductId() {
		return productId;
	}

	public BigDecimal getDefaultConversionFactor() {
		return defaultConversionFactor;
	}

	public BigDecimal getConversionFactorValue() {
		return conversionFactor;
	}

	public String getCompanyNote() {
		return companyNote;
	}

	public String getNote() {
		return note;
	}

	public String getImageNote() {
		return imageNote;
	}

	/**
	 * Computed on the first call, ZERO when getVat returns null, and never recomputed afterwards.
	 */
	BigDecimal cachedVatRate;
	public BigDecimal getVatRate() {
		if (cachedVatRate == null) {
			cachedVatRate = getVat() != null ? getVat().getRate() : BigDecimal.ZERO;
		}
		return cachedVatRate;
	}

	/**
	 * Writes fields in the order the Parcel constructor reads them. Each detail is pointed at this
	 * product before it is written, and lot counts go out as a size followed by key and int pairs,
	 * zero-count keys included.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(quantityDecimals);
		dest.writeInt(priceDecimals);
		dest.writeString(productId);
		dest.writeString(description);
		ParcelUtils.writeChar(detailType, dest);
		dest.writeString(lotRowType);
		dest.writeString(lotColType);
		dest.writeString(unit1);
		ParcelUtils.writeBigDecimal(conversionFactor1, dest);
		dest.writeString(unit2);
		ParcelUtils.writeBigDecimal(conversionFactor2, dest);
		dest.writeString(unit3);
		ParcelUtils.writeBigDecimal(conversionFactor3, dest);
		dest.writeString(unit4);
		ParcelUtils.writeBigDecimal(conversionFactor4, dest);
		dest.writeString(defaultUnit);
		ParcelUtils.writeBigDecimal(defaultConversionFactor, dest);
		dest.writeString(unitSales);
		ParcelUtils.writeBigDecimal(conversionFactor, dest);
		dest.writeString(unitPurchase);
		ParcelUtils.writeBigDecimal(purchaseConversionFactor, dest);
		dest.writeString(unitTechnical);
		ParcelUtils.writeBigDecimal(technicalConversionFactor, dest);
		dest.writeString(unitList);
		ParcelUtils.writeBigDecimal(listConversionFactor, dest);
		ParcelUtils.writeBigDecimal(weight, dest);
		ParcelUtils.writeBigDecimal(volume, dest);
		dest.writeString(category1Id);
		dest.writeString(category2Id);
		dest.writeString(category3Id);
		dest.writeString(note);
		dest.writeString(companyNote);
		dest.writeString(aliasId);
		ParcelUtils.writeBigDecimal(stockQty, dest);
		ParcelUtils.writeBigDecimal(availableQty, dest);
		ParcelUtils.writeBigDecimal(deliveredQty, dest);
		ParcelUtils.writeBigDecimal(stockQtyTotal, dest);
		ParcelUtils.writeBigDecimal(availableQtyTotal, dest);
		ParcelUtils.writeBigDecimal(deliveredQtyTotal, dest);
		dest.writeString(vatId);
		ParcelUtils.writeBigDecimal(price, dest);
		ParcelUtils.writeBigDecimal(discount1, dest);
		ParcelUtils.writeBigDecimal(discount2, dest);
		ParcelUtils.writeBigDecimal(discount3, dest);
		ParcelUtils.writeBigDecimal(discountAmount, dest);
		dest.writeString(imageId);
		dest.writeString(imageDescription);
		dest.writeString(imageNote);
		dest.writeInt(frames);
		ParcelUtils.writeBigDecimal(minOrderQty, dest);
		ParcelUtils.writeBigDecimal(multipleOrderQty, dest);
		ParcelUtils.writeBigDecimal(maxOrderQty, dest);
		dest.writeInt(details.size());
		for (EntryDetail detail : details) {
			detail.setItem(this);
			dest.writeValue(detail);
		}
		dest.writeInt(rowLotCounts.size());
		for (Map.Entry<String, Integer> rowLotCount : rowLotCounts.entrySet()) {
			dest.writeString(rowLotCount.getKey());
			dest.writeInt(rowLotCount.getValue());
		}
		dest.writeInt(colLotCounts.size());
		for (Map.Entry<String, Integer> colLotCount : colLotCounts.entrySet()) {
			dest.writeString(colLotCount.getKey());
			dest.writeInt(colLotCount.getValue());
		}
	}

}
