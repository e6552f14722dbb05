/*
 * Builds a company from one JSON object, keeping its id, description and five address parts and
 * reading past every other key. getDisplayAddress then joins the address parts into text of up to
 * three CRLF-separated lines. It caches that text on first use. The fields are set only while
 * parse runs, so the cache never goes stale.
 */
package app.invoice;

import android.text.TextUtils;
import android.util.JsonReader;

import app.util.JsonHelper;

import java.io.IOException;

/**
 * A company as the company list shows it: id, description and address.
 */
public class CompanySummary{

	private String companyId;
	private String description;

	private String address;
	private String locality;
	private String city;
	private String postalCode;
	private String province;


	// Cache the display address to avoid recalculating the same value
	// over and over.
	private String cachedSummary;


	/**
	 * Private, so instances come only from parse.
	 */
	private CompanySummary() {}



	/**
	 * The reader must sit at the start of an object; this consumes exactly that object, leaving
	 * the reader just past its closing brace. Keys match case-sensitively, and a repeated key
	 * keeps its last value.
	 */
	public static CompanySummary parse(JsonReader in) throws IOException {

		CompanySummary company = new CompanySummary();

		in.beginObject();

		while (in.hasNext()) {
			String name = in.nextName();

			if (name.equals("IDAzienda")) {
				company.companyId = JsonHelper.readString(in);
			}
			else if (name.equals("Descrizione")) {
				company.description = JsonHelper.readString(in);
			}


			// Read and ignored
			else if (name.equals("RagioneSociale")) {
				JsonHelper.readString(in);
			}
			else if (name.equals("PartitaIVA")) {
				JsonHelper.readString(in);
			}
			else if (name.equals("CodiceFiscale")) {
				JsonHelper.readString(in);
			}
			else if (name.equals("Indirizzo")) {
				company.address = JsonHelper.readString(in);
			}
			else if (name.equals("Localita")) {
				company.locality = JsonHelper.readString(in);
			}
			else if (name.equals("Citta")) {
				company.city = JsonHelper.readString(in);
			}
			else if (name.equals("Cap")) {
				company.postalCode = JsonHelper.readString(in);
			}
			else if (name.equals("Provincia")) {
				company.province = JsonHelper.readString(in);
			}


			// Read and ignored
			else if (name.equals("Telefono")) {
				JsonHelper.readString(in);
			}
			else if (name.equals("Fax")) {
				JsonHelper.readString(in);
			}
			else if (name.equals("Cellulare")) {
				JsonHelper.readString(in);
			}
			else if (name.equals("Email")) {
				JsonHelper.readString(in);
			}
			else if (name.equals("Web")) {
				JsonHelper.readString(in);
			}


			else {
				// Skipping the whole value, nested or not, keeps the reader in step for the next
				// key.
				in.skipValue();
			}
		}

		in.endObject();

		return company;
	}


	public String getDescription() {
		return description;
	}


	public String getId() {
		return companyId;
	}

	public String getDisplayAddress() {
		// Even when every part is empty the result is "", which is non-null, so it is still built
		// only once.
		if (cachedSummary == null) {
			StringBuilder tWhere1 = new StringBuilder();

			// Postal code, city and province share one line with single spaces, e.g. "12345",
			// "Town", "PR" gives "12345 Town (PR)"; empty parts leave no extra space.
			if (!TextUtils.isEmpty(postalCode)) {
				if (tWhere1.length() > 0) {
					tWhere1.append(" ");
				}
				tWhere1.append(postalCode);
			}
			if (!TextUtils.isEmpty(city)) {
				if (tWhere1.length() > 0) {
					tWhere1.append(" ");
				}
				tWhere1.append(city);
			}
			if (!TextUtils.isEmpty(province)) {
				if (tWhere1.length() > 0) {
					tWhere1.append(" ");
				}
				tWhere1.append("(" + province + ")");
			}

			StringBuilder tWhere = new StringBuilder();

			if (!TextUtils.isEmpty(address)) {
				tWhere.append(address);
			}
			if (!TextUtils.isEmpty(locality)) {
				if (tWhere.length() > 0) {
					tWhere.append("\r\n");
				}
				tWhere.append(locality);
			}
			// With every part set the result is address, CRLF, locality, CRLF, then the postal
			// line; a missing line adds no blank line.
			if (tWhere1.length() > 0) {
				if (tWhere.length() > 0) {
					tWhere.append("\r\n");
				}
				tWhere.append(tWhere1);
			}

			cachedSummary = tWhere.toString();
		}
		return cachedSummary;
	}
}
