/*
 * Represents one line of an inventory document: a product and optional detail, the unit, its
 * multiplier, the quantity and a selection flag. Lines are made by the two factories, read from
 * tab-separated rows, or rebuilt from a Parcel. They are written back as rows, JSON objects or
 * parcels, with fields in the same order. Quantity changes call reset on the owning document and
 * selection changes call invalidateCount, so a document must be attached with setDocument before
 * those setters are used.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonWriter;

import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;
import text.DelimitedTextUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;

public class OrderLine implements Parcelable {
	/**
	 * Owning document; null for lines rebuilt from a Parcel until setDocument is called.
	 */
	private InventoryDocument document;
	private String key;
	private BigDecimal multiplier;
	private BigDecimal quantity;
	private String unit;
	private String unitLabel;
	private boolean selected;
	private String productId;
	private String productDescription;
	private String detailId;
	private String detailDescription;
	/**
	 * Cache for getDisplayName.
	 */
	private String displayName;

	/**
	 * Starts with zero multiplier and quantity; notifyChanged resets a document passed here as
	 * soon as a line is built for it.
	 */
	private OrderLine(InventoryDocument doc) {
		setDocument(doc);
		multiplier = BigDecimal.ZERO;
		quantity = BigDecimal.ZERO;
		selected = false;
		notifyChanged();
	}

	/**
	 * Passes a null document, so nothing is reset and the caller must attach one afterwards.
	 * Fields are read in the order writeToParcel writes them.
	 */
	private OrderLine(Parcel parcel) {
		this((InventoryDocument)null);
		productId = parcel.readString();
		productDescription = parcel.readString();
		detailId = parcel.readString();
		detailDescription = parcel.readString();
		unit = parcel.readString();
		unitLabel = parcel.readString();
		multiplier = ParcelUtils.readBigDecimal(parcel);
		quantity = ParcelUtils.readBigDecimal(parcel);
		selected = ParcelUtils.readBoolean(parcel);
	}

	public static OrderLine createForDetail(InventoryDocument doc, Product prod, EntryDetail detail, String unit,
			BigDecimal multiplier, BigDecimal qty) {
		OrderLine line = new OrderLine(doc);
		line.productId = prod.getProductId();
		line.productDescription = prod.getDescription();
		line.detailId = detail.getDetailId();
		line.detailDescription = detail.getDetailDesc();
		// The supplied unit, multiplier and quantity are used only when all three are present.
		// Otherwise the product's default unit and conversion factor apply, and the quantity is 1
		// scaled to the document's decimal places, e.g. 1.00 for two places. The unit label always
		// comes from the product's first unit.
		if (DelimitedTextUtils.hasText(unit) && multiplier != null && qty != null) {
			line.unit = unit;
			line.unitLabel = prod.getUnit1();
			line.multiplier = multiplier;
			line.quantity = qty;
		} else {
			line.unit = prod.getDefaultUnit();
			line.unitLabel = prod.getUnit1();
			line.multiplier = prod.getDefaultConversionFactor();
			line.quantity = BigDecimal.ONE.setScale(doc.getDecimalPlaces(), java.math.BigDecimal.ROUND_HALF_UP);
		}
		return line;
	}
	
	public static OrderLine createDefault(InventoryDocument doc, Product prod, String unit, BigDecimal multiplier, BigDecimal qty) {
		OrderLine line = new OrderLine(doc);
		line.productId = prod.getProductId();
		line.productDescription = prod.getDescription();
		// The value # matches the default that writeJson passes for the detail id.
		line.detailId = "#";
		line.detailDescription = null;
		if (DelimitedTextUtils.hasText(unit) && multiplier != null && qty != null) {
			line.unit = unit;
			line.unitLabel = prod.getUnit1();
			line.multiplier = multiplier;
			line.quantity = qty;
		} else {
			line.unit = prod.getDefaultUnit();
			line.unitLabel = prod.getUnit1();
			line.multiplier = prod.getDefaultConversionFactor();
			line.quantity = BigDecimal.ONE.setScale(doc.getDecimalPlaces(), java.math.BigDecimal.ROUND_HALF_UP);
		}
		return line;
	}
	
	// Reads one tab-separated row as written by writeRow
	public static OrderLine readRow(BufferedReader reader, InventoryDocument doc) throws IOException {
		// Returns null both at end of input and for a row with fewer than seven fields. The eighth
		// field, quantity, is optional and stays zero when absent. A non-numeric multiplier or
		// quantity throws NumberFormatException.
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		OrderLine ret = null;
		String[] strs = DelimitedTextUtils.split(line, '\t');
		if (strs != null && strs.length >= 7) {
			// Built with the document, so the document is reset for every row read.
			ret = new OrderLine(doc);
			ret.productId = strs[0];
			ret.productDescription = strs[1];
			ret.detailId = strs[2];
			ret.detailDescription = strs[3];
			ret.unit = strs[4];
			ret.unitLabel = strs[5];
			ret.multiplier = new BigDecimal(strs[6]);
			if (strs.length > 7)
				ret.quantity = new BigDecimal(strs[7]);
		}
		return ret;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		} else if((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
		OrderLine o = (OrderLine) obj;
		// Compares product, detail, unit, label and multiplier but not quantity or selection.
		// BigDecimal.equals is scale-sensitive, so multipliers 1.0 and 1.00 differ here, although
		// isSameLine treats them as the same.
		return new EqualsBuilder().append(productId, o.productId)
				.append(detailId, o.detailId).append(unit, o.unit)
				.append(unitLabel, o.unitLabel)
				.append(multiplier, o.multiplier).isEquals();
	}

	public String getDetailId() {
		return detailId;
	}

	public String getDisplayName() {
		// Prefers the detail description when DocumentFormatter accepts the detail id, then the
		// product description, then the detail description again. The result is cached, but a null
		// result is recomputed on each call.
		if (displayName == null) {
			if (DocumentFormatter.isValidValue(detailId)) {
				displayName = detailDescription;
			}
			if (StringUtils.isBlank(displayName)) {
				displayName = productDescription;
			}
			if (StringUtils.isBlank(displayName)) {
				displayName = detailDescription;
			}
		}
		return displayName;
	}

	public InventoryDocument getDocument() {
		return document;
	}

	public String getKey() {
		// Built once from the product and detail ids by DocumentFormatter.buildColonPair and
		// cached.
		if (key == null) {
			key = DocumentFormatter.buildColonPair(productId, detailId);
		}
		return key;
	}

	public String getProductId() {
		return productId;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public String getUnit() {
		return unit;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal lines hash alike.
		return new HashCodeBuilder(17, 37).append(productId).append(detailId)
				.append(unit).append(unitLabel).append(multiplier)
				.toHashCode();
	}

	public void notifyChanged() {
		if (document != null) {
			document.reset();
		}
	}
		
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Checks the same fields as equals but compares the multiplier with compareTo, which ignores
	 * scale.
	 */
	public boolean isSameLine(OrderLine line) {
		if (StringUtils.compareNullable(line.productId, productId) != 0) {
			return false;
		}
		if (StringUtils.compareNullable(line.detailId, detailId) != 0) {
			return false;
		}
		if (StringUtils.compareNullable(line.unit, unit) != 0) {
			return false;
		}
		if (StringUtils.compareNullable(line.unitLabel, unitLabel) != 0) {
			return false;
		}
		if (line.multiplier.compareTo(multiplier) != 0) {
			return false;
		}
		return true;
	}

	public void setDocument(InventoryDocument value) {
		document = value;
	}

	public void setQuantityFromText(String value) {
		// Empty text means zero; other text is rounded half-up to the document's decimal places,
		// e.g. 2.345 with two places becomes 2.35. An attached document is needed for the scale.
		BigDecimal qty = TextUtils.isEmpty(value) ? BigDecimal.ZERO: new BigDecimal(value).setScale(getDocument().getDecimalPlaces(), BigDecimal.ROUND_HALF_UP);
		setQuantity(qty);
	}

	public void setQuantity(BigDecimal delta) {
		// Numerically equal values, such as 2.0 and 2.00, leave the line untouched and do not
		// reset the document.
		if (quantity.compareTo(delta) == 0) {
			return;
		}
		quantity = delta;
		notifyChanged();
	}

	public void setSelected(boolean value) {
		if (selected == value) {
			return;
		}
		selected = value;
		// Calls invalidateCount rather than reset; an attached document is required here.
		document.invalidateCount();
	}

	public void writeRow(BufferedWriter writer) throws IOException {
		writer.write(DelimitedTextUtils.escape(productId));
		writer.write('\t');
		writer.write(DelimitedTextUtils.escape(productDescription));
		writer.write('\t');
		writer.write(DelimitedTextUtils.escape(detailId));
		writer.write('\t');
		writer.write(DelimitedTextUtils.escape(detailDescription));
		writer.write('\t');
		writer.write(DelimitedTextUtils.escape(unit));
		writer.write('\t');
		writer.write(DelimitedTextUtils.escape(unitLabel));
		writer.write('\t');
		// toPlainString writes a value such as 1E+3 as 1000, which new BigDecimal in readRow
		// parses back. Text fields are escaped; numbers are not.
		writer.write(multiplier.toPlainString());
		writer.write('\t');
		writer.write(quantity.toPlainString());
		writer.newLine();
	}

	public void writeJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		// Product id and description get an empty default, and the detail id gets the # default
		// used by createDefault.
		JsonHelper.writeStringIfChanged(writer, "IDProdotto", productId, "");
		JsonHelper.writeStringIfChanged(writer, "DescProdotto", productDescription, "");
		JsonHelper.writeStringIfChanged(writer, "IDDettaglio", detailId, "#");
		JsonHelper.writeString(writer, "DescDettaglio", detailDescription);
		JsonHelper.writeString(writer, "UM", unit);
		JsonHelper.writeString(writer, "UMPri", unitLabel);
		JsonHelper.writeBigDecimal(writer, "UMMolt", multiplier);
		JsonHelper.writeBigDecimal(writer, "Qta", quantity);
		writer.endObject();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productId);
		dest.writeString(productDescription);
		dest.writeString(detailId);
		dest.writeString(detailDescription);
		dest.writeString(unit);
		dest.writeString(unitLabel);
		ParcelUtils.writeBigDecimal(multiplier, dest);
		ParcelUtils.writeBigDecimal(quantity, dest);
		ParcelUtils.writeBoolean(selected, dest);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public OrderLine createFromParcel(Parcel in) {
			return new OrderLine(in);
		}

		public OrderLine[] newArray(int size) {
			return new OrderLine[size];
		}
	};
}
