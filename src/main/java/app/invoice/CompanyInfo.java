/*
 * Holds a company's profile and configuration: contact and tax fields, decimal counts for
 * quantities, prices and amounts, and maps of divisions, warehouses and VAT codes keyed by their
 * codes, plus the user preferences that switch services on. Instances come from fromJson, which
 * reads the names of an already opened JSON object, or from a Parcel, whose read order in the
 * private constructor must mirror writeToParcel exactly. Number formats, the address text and the
 * payment-method map are built lazily on first use and cached. None of these three is parceled, so
 * they are rebuilt after unparceling. Equality and hashing depend on the company id alone.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;

public class CompanyInfo implements Parcelable {
	private String companyId;
	private AgentPermissions preferences;
	private String description;
	private String address;
	private String vatNumber;
	private String taxCode;
	private String locality;
	private String postalCode;
	private String city;
	private String province;
	private String phone;
	private String fax;
	private String mobile;
	private String email;
	private String web;
	private String defaultVatId;
	private String shippingVatId;
	private String defaultWarehouseId;
	private int quantityDecimals;
	private int amountDecimals;
	private int priceDecimals;
	private DecimalFormat quantityFormat;
	private DecimalFormat amountFormat;
	private DecimalFormat priceFormat;
	/**
	 * Filled by fromJson or the parcel constructor; an entry with a code already present replaces
	 * the earlier one.
	 */
	private HashMap<String, Division> divisions = new HashMap<String, Division>();
	private HashMap<String, LocationInfo> warehouses = new HashMap<String, LocationInfo>();
	private HashMap<String, VatRate> vatCodes = new HashMap<String, VatRate>();
	/**
	 * Loaded on the first call to getKindMap and cached; not written to the parcel.
	 */
	private HashMap<String, PaymentMethod> kindMap;
	/**
	 * Cache for getAddressText, built once from the address fields.
	 */
	private String addressText;

	private CompanyInfo() {
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them: the strings, then the quantity,
	 * price and amount decimal counts, then each map as a count followed by key/value pairs, then
	 * the preferences. A change to one side must be made to the other, or every later field is
	 * misread.
	 */
	private CompanyInfo(Parcel parcel) {
		this();
		companyId = parcel.readString();
		description = parcel.readString();
		vatNumber = parcel.readString();
		taxCode = parcel.readString();
		address = parcel.readString();
		locality = parcel.readString();
		city = parcel.readString();
		postalCode = parcel.readString();
		province = parcel.readString();
		phone = parcel.readString();
		fax = parcel.readString();
		mobile = parcel.readString();
		email = parcel.readString();
		web = parcel.readString();
		defaultVatId = parcel.readString();
		shippingVatId = parcel.readString();
		defaultWarehouseId = parcel.readString();
		quantityDecimals = parcel.readInt();
		priceDecimals = parcel.readInt();
		amountDecimals = parcel.readInt();
		int n = parcel.readInt();
		for (int i = 0; i < n; ++i) {
			// Each value is stored under the key written with it, so the map's iteration order at
			// write time does not matter.
			divisions.put(parcel.readString(), (Division)parcel.readValue(Division.class.getClassLoader()));
		}
		n = parcel.readInt();
		for (int i = 0; i < n; ++i) {
			warehouses.put(parcel.readString(), (LocationInfo)parcel.readValue(LocationInfo.class.getClassLoader()));
		}
		n = parcel.readInt();
		for (int i = 0; i < n; ++i) {
			vatCodes.put(parcel.readString(), (VatRate)parcel.readValue(VatRate.class.getClassLoader()));
		}
		preferences = (AgentPermissions)parcel.readValue(AgentPermissions.class.getClassLoader());
	}
	
	/**
	 * Expects the reader to be positioned inside an object whose beginObject the caller has
	 * already consumed. It stops when no names remain and leaves endObject to the caller. Extra
	 * keys are skipped with skipValue, and fields absent from the JSON stay null or zero.
	 */
	public static CompanyInfo fromJson(JsonReader reader) throws IOException {
		CompanyInfo ret = new CompanyInfo();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("IDAzienda")) {
				ret.companyId = JsonHelper.readString(reader);
			} else if (key.equals("Descrizione")) {
				ret.description = JsonHelper.readString(reader);
			} else if (key.equals("RagioneSociale")) {
				// The value is read and discarded so the reader moves past it.
				JsonHelper.readString(reader);
			} else if (key.equals("PartitaIVA")) {
				ret.vatNumber = JsonHelper.readString(reader);
			} else if (key.equals("CodiceFiscale")) {
				ret.taxCode = JsonHelper.readString(reader);
			} else if (key.equals("Indirizzo")) {
				ret.address = JsonHelper.readString(reader);
			} else if (key.equals("Localita")) {
				ret.locality = JsonHelper.readString(reader);
			} else if (key.equals("Citta")) {
				ret.city = JsonHelper.readString(reader);
			} else if (key.equals("Cap")) {
				ret.postalCode = JsonHelper.readString(reader);
			} else if (key.equals("Provincia")) {
				ret.province = JsonHelper.readString(reader);
			} else if (key.equals("Telefono")) {
				ret.phone = JsonHelper.readString(reader);
			} else if (key.equals("Fax")) {
				ret.fax = JsonHelper.readString(reader);
			} else if (key.equals("Cellulare")) {
				ret.mobile = JsonHelper.readString(reader);
			} else if (key.equals("Email")) {
				ret.email = JsonHelper.readString(reader);
			} else if (key.equals("Web")) {
				ret.web = JsonHelper.readString(reader);
			} else if (key.equals("IDIvaDefault")) {
				ret.defaultVatId = JsonHelper.readString(reader);
			} else if (key.equals("IDIvaSpese")) {
				ret.shippingVatId = JsonHelper.readString(reader);
			} else if (key.equals("IDMagazzinoDef")) {
				ret.defaultWarehouseId = JsonHelper.readString(reader);
			} else if (key.equals("QtaDec")) {
				ret.quantityDecimals = JsonHelper.readInt(reader);
			} else if (key.equals("PrzDec")) {
				ret.priceDecimals = JsonHelper.readInt(reader);
			} else if (key.equals("ImpDec")) {
				ret.amountDecimals = JsonHelper.readInt(reader);
			} else if (key.equals("Divisioni")) {
				// Each array element is parsed and stored under its own code, so a repeated code
				// keeps the last element read.
				reader.beginArray();
				while (reader.hasNext()) {
					Division division = Division.parse(reader);
					ret.getDivisions().put(division.getCode(), division);
				}
				reader.endArray();
			} else if (key.equals("Magazzini")) {
				reader.beginArray();
				while (reader.hasNext()) {
					LocationInfo warehouse = LocationInfo.parse(reader);
					ret.getWarehouses().put(warehouse.getId(), warehouse);
				}
				reader.endArray();
			} else if (key.equals("CodiciIva")) {
				reader.beginArray();
				while (reader.hasNext()) {
					VatRate vat = VatRate.parse(reader);
					ret.getVatCodes().put(vat.getCode(), vat);
				}
				reader.endArray();
			} else if (key.equals("PreferenzeUtente")) {
				ret.preferences = AgentPermissions.fromJson(reader);
			} else {
				reader.skipValue();
			}
		}
		return ret;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public AgentPermissions getPreferences() {
		return preferences;
	}

	/**
	 * Returns a fresh inner object on each call; its checks read the current preferences field, so
	 * they follow any later change to it.
	 */
	public Services getServices() {
		return new Services();
	}

	/**
	 * Services that the user preferences enable; none without preferences.
	 */
	public class Services {
		public boolean isCartEnabled() {
			return preferences != null && preferences.allowsSalesDocuments();
		}

		public boolean isPricesEnabled() {
			return preferences != null && preferences.allowsReceipts();
		}

		public boolean isAvailabilityEnabled() {
			return preferences != null && preferences.allowsStatements();
		}

		public boolean isInventoryEnabled() {
			return preferences != null && preferences.allowsInventory();
		}
	}

	public int getPriceDecimals() {
		return priceDecimals;
	}

	/**
	 * Built once from priceDecimals and cached. Equal minimum and maximum fraction digits make
	 * every price show exactly that many decimals; with 2 decimals, 3 formats as 3.00 and 2.345 is
	 * rounded to two places. The separator is always shown, so with 0 decimals 5 is followed by
	 * the separator. Separator characters follow the default locale.
	 */
	public DecimalFormat getPriceFormat() {
		if (priceFormat == null) {
			priceFormat = new DecimalFormat();
			priceFormat.setDecimalSeparatorAlwaysShown(true);
			priceFormat.setMinimumFractionDigits(priceDecimals);
			priceFormat.setMaximumFractionDigits(priceDecimals);
			priceFormat.setNegativePrefix("-");
		}
		return priceFormat;
	}

	public int getQuantityDecimals() {
		return quantityDecimals;
	}

	/**
	 * Same construction as getPriceFormat, driven by quantityDecimals.
	 */
	public DecimalFormat getQuantityFormat() {
		if (quantityFormat == null) {
			quantityFormat = new DecimalFormat();
			quantityFormat.setDecimalSeparatorAlwaysShown(true);
			quantityFormat.setMinimumFractionDigits(quantityDecimals);
			quantityFormat.setMaximumFractionDigits(quantityDecimals);
			quantityFormat.setNegativePrefix("-");
		}
		return quantityFormat;
	}

	public String getPhone() {
		return phone;
	}

	public String formatAmount(BigDecimal amt) {
		return formatAmount(amt, false);
	}

	/**
	 * Returns null for a value numerically equal to zero unless showZero is true, so callers can
	 * leave the field blank. compareTo makes both 0 and 0.00 count as zero; other values go
	 * through the cached amount format.
	 */
	public String formatAmount(BigDecimal amt, boolean showZero) {
		if (!(showZero || BigDecimal.ZERO.compareTo(amt) != 0)) {
			return null;
		}
		return getAmountFormat().format(amt);
	}

	public String formatPrice(BigDecimal amt) {
		return formatPrice(amt, false);
	}

	/**
	 * Same zero rule as formatAmount, using the price format.
	 */
	public String formatPrice(BigDecimal amt, boolean showZero) {
		if (!(showZero || BigDecimal.ZERO.compareTo(amt) != 0)) {
			return null;
		}
		return getPriceFormat().format(amt);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String formatQuantity(BigDecimal qty) {
		return formatQuantity(qty, false);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		} else if((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
		CompanyInfo o = (CompanyInfo) obj;
		// Two instances are equal when their company ids compare equal, whatever the other fields
		// hold; hashCode uses the same single field.
		return (StringUtils.compareNullable(companyId, o.companyId) == 0);
	}

	/**
	 * Same zero rule as formatAmount, using the quantity format.
	 */
	public String formatQuantity(BigDecimal qty, boolean showZero) {
		if (!(showZero || BigDecimal.ZERO.compareTo(qty) != 0)) {
			return null;
		}
		return getQuantityFormat().format(qty);
	}

	public String getTaxCode() {
		return taxCode;
	}

	public VatRate getVatCode(String id) {
		return getVatCodes().get(id);
	}

	@Override
	public int hashCode() {
		// Hashes only companyId, the field equals compares, so equal objects share a hash; the
		// array form accepts a null id.
		return Arrays.hashCode(new String[] { companyId });
	}

	public HashMap<String, VatRate> getVatCodes() {
		return vatCodes;
	}

	public String getDescription() {
		return description;
	}

	public Division getDivision(String code) {
		// The code "+" is answered with the shared Division.ALL instead of a map lookup; any other
		// code missing from the map gives null.
		return "+".equals(code) ? Division.ALL : getDivisions().get(code);
	}

	public HashMap<String, Division> getDivisions() {
		return divisions;
	}

	public String getEmail() {
		return email;
	}

	public String getFax() {
		return fax;
	}

	public String getCompanyId() {
		return companyId;
	}
	
	public String getDefaultVatId() {
		return defaultVatId;
	}

	public String getShippingVatId() {
		return shippingVatId;
	}

	// User preference wins over the company default warehouse
	public String getWarehouseId() {
		// A null preferences object or a blank preference warehouse falls back to
		// defaultWarehouseId.
		return preferences == null || StringUtils.isBlank(preferences.getWarehouseId()) ? getDefaultWarehouseId(): preferences.getWarehouseId();
	}

	public String getDefaultWarehouseId() {
		return defaultWarehouseId;
	}

	public int getAmountDecimals() {
		return amountDecimals;
	}

	/**
	 * Built once from amountDecimals, in the same way as the price format.
	 */
	public DecimalFormat getAmountFormat() {
		if (amountFormat == null) {
			amountFormat = new DecimalFormat();
			amountFormat.setDecimalSeparatorAlwaysShown(true);
			amountFormat.setMinimumFractionDigits(amountDecimals);
			amountFormat.setMaximumFractionDigits(amountDecimals);
			amountFormat.setNegativePrefix("-");
		}
		return amountFormat;
	}
	
	/**
	 * Builds up to three lines joined by CRLF: the street address, the locality, and a line
	 * holding the postal code, the city and the province in parentheses, separated by spaces.
	 * Empty parts and their separators are left out. For example, with address A, no locality,
	 * postal code P, city C and province R the result is A, CRLF, then P C (R). The result is
	 * cached, including an empty string when every part is empty.
	 */
	public String getAddressText() {
		if (addressText == null) {
			StringBuilder dst = new StringBuilder();
			if (!TextUtils.isEmpty(postalCode)) {
				if (dst.length() > 0) {
					dst.append(" ");
				}
				dst.append(postalCode);
			}
			if (!TextUtils.isEmpty(city)) {
				if (dst.length() > 0) {
					dst.append(" ");
				}
				dst.append(city);
			}
			if (!TextUtils.isEmpty(province)) {
				if (dst.length() > 0) {
					dst.append(" ");
				}
				dst.append("(");
				dst.append(province);
				dst.append(")");
			}
			StringBuilder dst2 = new StringBuilder();
			if (!TextUtils.isEmpty(address)) {
				dst2.append(address);
			}
			if (!TextUtils.isEmpty(locality)) {
				if (dst2.length() > 0) {
					dst2.append("\r\n");
				}
				dst2.append(locality);
			}
			// The postal/city/province line goes last, preceded by a line break only when an
			// earlier line exists.
			if (dst.length() > 0) {
				if (dst2.length() > 0) {
					dst2.append("\r\n");
				}
				dst2.append(dst);
			}
			addressText = dst2.toString();
		}
		return addressText;
	}

	public HashMap<String, LocationInfo> getWarehouses() {
		return warehouses;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(companyId);
		dest.writeString(description);
		dest.writeString(vatNumber);
		dest.writeString(taxCode);
		dest.writeString(address);
		dest.writeString(locality);
		dest.writeString(city);
		dest.writeString(postalCode);
		dest.writeString(province);
		dest.writeString(phone);
		dest.writeString(fax);
		dest.writeString(mobile);
		dest.writeString(email);
		dest.writeString(web);
		dest.writeString(defaultVatId);
		dest.writeString(shippingVatId);
		dest.writeString(defaultWarehouseId);
		dest.writeInt(quantityDecimals);
		dest.writeInt(priceDecimals);
		dest.writeInt(amountDecimals);
		dest.writeInt(divisions.size());
		for (String key : divisions.keySet()) {
			dest.writeString(key);
			// Values go through writeValue, so each must be a type Parcel can write; the reader
			// casts it back to the expected class.
			dest.writeValue(divisions.get(key));
		}
		dest.writeInt(warehouses.size());
		for (String key : warehouses.keySet()) {
			dest.writeString(key);
			dest.writeValue(warehouses.get(key));
		}
		dest.writeInt(vatCodes.size());
		for (String key : vatCodes.keySet()) {
			dest.writeString(key);
			dest.writeValue(vatCodes.get(key));
		}
		// Written last, matching the final read in the constructor; writeValue also accepts a null
		// preferences.
		dest.writeValue(preferences);
	}

	/**
	 * Required by Parcelable; rebuilds instances through the private parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public CompanyInfo createFromParcel(Parcel in) {
			return new CompanyInfo(in);
		}

		public CompanyInfo[] newArray(int size) {
			return new CompanyInfo[size];
		}
	};

	public HashMap<String, PaymentMethod> getKindMap() {
		// Loads payment methods once through PaymentMethod.fetchAllByCode and keeps them for later
		// calls of getKinds and getKind.
		if (kindMap == null) {
			kindMap = PaymentMethod.fetchAllByCode();
		}
		return kindMap;
	}
	
	public PaymentMethod[] getKinds() {
		// Copies the map's values into an array sized to the map; the order follows HashMap
		// iteration and is not sorted.
		PaymentMethod[] ret = new PaymentMethod[getKindMap().size()];
		return getKindMap().values().toArray(ret);
	}

	public PaymentMethod getKind(String id) {
		return getKindMap().get(id);
	}
}
