/*
 * Holds the breakdown of one document for one VAT rate. For each of several categories it keeps an
 * amount and a VAT pair, plus overall and discounted totals. fromJson fills it from a server JSON
 * object, starting from zeroed defaults. The Parcel constructor and writeToParcel carry every
 * field except the cached description in one fixed order. getDescription resolves the rate's text
 * lazily through the session's company and remembers it. isZero reports whether every amount and
 * VAT figure is zero.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.server.ServerSession;
import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;
import java.math.BigDecimal;

public class VatSummary implements Parcelable {
	private long documentId;
	private String vatId;
	/**
	 * Filled lazily by getDescription and never written to a Parcel. A copy rebuilt from a Parcel
	 * therefore starts with null here and looks the description up again on first use.
	 */
	private String cachedDescription;
	private BigDecimal vatPercent;
	private BigDecimal indirectPercent;
	private BigDecimal commissionPercent;
	/**
	 * '*' is the constructor default and also the fallback that fromJson passes to
	 * readCharOrDefault for the MovTipoIva key.
	 */
	private char vatMovementType;
	private String articleVat;
	private BigDecimal stampAmount;
	private BigDecimal stampVat;
	private BigDecimal exemptAmount;
	private BigDecimal exemptVat;
	private BigDecimal merciAmount;
	private BigDecimal merciVat;
	private BigDecimal fixedStampAmount;
	private BigDecimal fixedStampVat;
	private BigDecimal omgAmount;
	private BigDecimal omgVat;
	private BigDecimal omgTotal;
	private BigDecimal omgTotalVat;
	private BigDecimal withholdingAmount;
	private BigDecimal withholdingVat;
	private BigDecimal expenseAmount;
	private BigDecimal expenseVat;
	private BigDecimal serviceAmount;
	private BigDecimal serviceVat;
	private BigDecimal advanceAmount;
	private BigDecimal advanceVat;
	private BigDecimal taxAmount;
	private BigDecimal taxVat;
	private BigDecimal totalAmount;
	private BigDecimal totalVat;
	private BigDecimal discountAmount;
	private BigDecimal discountVat;
	private BigDecimal total;
	private BigDecimal discountedTotal;
	
	/**
	 * Every BigDecimal starts at zero, so keys absent from the JSON leave zero rather than null.
	 * vatId, articleVat and cachedDescription stay null, and documentId stays 0.
	 */
	private VatSummary() {
		vatPercent = BigDecimal.ZERO;
		indirectPercent = BigDecimal.ZERO;
		commissionPercent = BigDecimal.ZERO;
		vatMovementType = '*';
		stampAmount = BigDecimal.ZERO;
		stampVat = BigDecimal.ZERO;
		exemptAmount = BigDecimal.ZERO;
		exemptVat = BigDecimal.ZERO;
		merciAmount = BigDecimal.ZERO;
		merciVat = BigDecimal.ZERO;
		fixedStampAmount = BigDecimal.ZERO;
		fixedStampVat = BigDecimal.ZERO;
		omgAmount = BigDecimal.ZERO;
		omgVat = BigDecimal.ZERO;
		omgTotal = BigDecimal.ZERO;
		omgTotalVat = BigDecimal.ZERO;
		withholdingAmount = BigDecimal.ZERO;
		withholdingVat = BigDecimal.ZERO;
		expenseAmount = BigDecimal.ZERO;
		expenseVat = BigDecimal.ZERO;
		serviceAmount = BigDecimal.ZERO;
		serviceVat = BigDecimal.ZERO;
		advanceAmount = BigDecimal.ZERO;
		advanceVat = BigDecimal.ZERO;
		taxAmount = BigDecimal.ZERO;
		taxVat = BigDecimal.ZERO;
		totalAmount = BigDecimal.ZERO;
		totalVat = BigDecimal.ZERO;
		discountAmount = BigDecimal.ZERO;
		discountVat = BigDecimal.ZERO;
		total = BigDecimal.ZERO;
		discountedTotal = BigDecimal.ZERO;
	}

	/**
	 * The reader must sit at the start of a JSON object; on return it is past the closing brace.
	 * Keys match exactly and in any order, and unknown keys are skipped whole with skipValue.
	 * "Totale" fills total while "ImpTotale" fills totalAmount, and the three Scontato keys fill
	 * the discount fields. cachedDescription is never touched here.
	 */
	public static VatSummary fromJson(JsonReader reader) throws IOException {
		VatSummary v = new VatSummary();
		
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			
			if(name.equals("IDDocumento"))
				v.documentId = JsonHelper.readLong(reader);
			else if(name.equals("IDIva"))
				v.vatId = JsonHelper.readString(reader);
			else if(name.equals("PercIva"))
				v.vatPercent = JsonHelper.readBigDecimal(reader);
			else if(name.equals("PercInd"))
				v.indirectPercent = JsonHelper.readBigDecimal(reader);
			else if(name.equals("PercCom"))
				v.commissionPercent = JsonHelper.readBigDecimal(reader);
			else if(name.equals("MovTipoIva"))
				v.vatMovementType = JsonHelper.readCharOrDefault(reader, '*');
			else if(name.equals("ArtIva"))
				v.articleVat = JsonHelper.readString(reader);
			else if(name.equals("ImpBolliSca"))
				v.stampAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaBolliSca"))
				v.stampVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpEsente"))
				v.exemptAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaEsente"))
				v.exemptVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpMerci"))
				v.merciAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaMerci"))
				v.merciVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpBolliFix"))
				v.fixedStampAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaBolliFix"))
				v.fixedStampVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpOmgImp"))
				v.omgAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaOmgImp"))
				v.omgVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpOmgTot"))
				v.omgTotal = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaOmgTot"))
				v.omgTotalVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpResi"))
				v.withholdingAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaResi"))
				v.withholdingVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpSpese"))
				v.expenseAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaSpese"))
				v.expenseVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpServizi"))
				v.serviceAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaServizi"))
				v.serviceVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpAnticipi"))
				v.advanceAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaAnticipi"))
				v.advanceVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpTasse"))
				v.taxAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaTasse"))
				v.taxVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpTotale"))
				v.totalAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaTotale"))
				v.totalVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("Totale"))
				v.total = JsonHelper.readBigDecimal(reader);
			else if(name.equals("ImpScontato"))
				v.discountAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("IvaScontato"))
				v.discountVat = JsonHelper.readBigDecimal(reader);
			else if(name.equals("TotaleScontato"))
				v.discountedTotal = JsonHelper.readBigDecimal(reader);
			else
				reader.skipValue();
		}
		reader.endObject();
		
		return v;
	}
	
	/**
	 * The first call looks up vatId in the company returned by the ServerSession singleton.
	 * getCompany() is dereferenced directly, so a company must be available at that point. If no
	 * rate matches, the empty string is cached, so later calls return "" without repeating the
	 * lookup.
	 */
	public String getDescription() {
		if(cachedDescription == null) {
			VatRate v = ServerSession.getInstance().getCompany().getVatCode(vatId);
			cachedDescription = v != null ? v.getDescription() : "";
		}
		return cachedDescription;
	}

	public String getVatId() {
		return vatId;
	}

	public BigDecimal getExemptAmount() {
		return exemptAmount;
	}
	
	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public BigDecimal getDiscountVat() {
		return discountVat;
	}
	
	public BigDecimal getVatPercent() {
		return vatPercent;
	}
	
	/**
	 * Every amount and VAT field is compared with compareTo, which ignores scale, so 0.00 counts
	 * as zero where equals(BigDecimal.ZERO) would not. The three percentages, vatMovementType and
	 * the ids are not examined, so vatPercent 22 with all amounts zero returns true. Checking
	 * stops at the first nonzero field. For example, totalAmount 0, totalVat 0.00 and
	 * discountAmount 5 returns false at the third test.
	 */
	public boolean isZero () {
		if (totalAmount.compareTo(BigDecimal.ZERO) != 0)
			return false;
		
		if (totalVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
		
		if (discountAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (discountVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
			
		if (total.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (discountedTotal.compareTo(BigDecimal.ZERO) != 0 )
			return false;
		
		if (stampAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (stampVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
			
		if (exemptAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (exemptVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
		
		if (merciAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (merciVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
			
		if (fixedStampAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (fixedStampVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
		
		if (omgAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (omgVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
			
		if (omgTotal.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (omgTotalVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
		
		if (withholdingAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (withholdingVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
		
		if (expenseAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (expenseVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
			
		if (serviceAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (serviceVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
		
		if (advanceAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (advanceVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
			
		if (taxAmount.compareTo(BigDecimal.ZERO) != 0 )
			return false;

		if (taxVat.compareTo(BigDecimal.ZERO) != 0 )
			return false;
		
		// Reached only when all 28 amount and VAT fields above compare equal to zero. A new amount
		// field must be tested here too, or a summary carrying only that amount would be reported
		// as zero.
		return true;
	}

	/**
	 * Android uses this to rebuild instances from a Parcel. newArray returns an array whose
	 * entries are all null, for the framework to fill.
	 */
	public static final Creator CREATOR = new Creator() {
		@Override
		public VatSummary createFromParcel(Parcel source) {
			return new VatSummary(source);
		}

		@Override
		public VatSummary[] newArray(int n) {
			return new VatSummary[n];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes, group by group. Every amount and VAT pair
	 * must stay in the same position in both methods, or every later field shifts. this() supplies
	 * defaults, and the reads overwrite them all except cachedDescription, which stays null until
	 * getDescription runs.
	 */
	private VatSummary(Parcel src) {
		this();
		
		documentId = src.readLong();
		vatId = src.readString();
		
		vatPercent = ParcelUtils.readBigDecimal(src);
		indirectPercent = ParcelUtils.readBigDecimal(src);
		commissionPercent = ParcelUtils.readBigDecimal(src);
		// The movement type goes through the ParcelUtils char helper, which must match the
		// writeChar call in writeToParcel.
		vatMovementType = ParcelUtils.readChar(src);
		articleVat = src.readString();
		
		stampAmount = ParcelUtils.readBigDecimal(src);
		stampVat = ParcelUtils.readBigDecimal(src);
		
		exemptAmount = ParcelUtils.readBigDecimal(src);
		exemptVat = ParcelUtils.readBigDecimal(src);
		
		merciAmount = ParcelUtils.readBigDecimal(src);
		merciVat = ParcelUtils.readBigDecimal(src);
		
		fixedStampAmount = ParcelUtils.readBigDecimal(src);
		fixedStampVat = ParcelUtils.readBigDecimal(src);
		
		omgAmount = ParcelUtils.readBigDecimal(src);
		omgVat = ParcelUtils.readBigDecimal(src);
		omgTotal = ParcelUtils.readBigDecimal(src);
		omgTotalVat = ParcelUtils.readBigDecimal(src);
		
		withholdingAmount = ParcelUtils.readBigDecimal(src);
		withholdingVat = ParcelUtils.readBigDecimal(src);
		
		expenseAmount = ParcelUtils.readBigDecimal(src);
		expenseVat = ParcelUtils.readBigDecimal(src);
		
		serviceAmount = ParcelUtils.readBigDecimal(src);
		serviceVat = ParcelUtils.readBigDecimal(src);
		
		advanceAmount = ParcelUtils.readBigDecimal(src);
		advanceVat = ParcelUtils.readBigDecimal(src);
		
		taxAmount = ParcelUtils.readBigDecimal(src);
		taxVat = ParcelUtils.readBigDecimal(src);
		
		totalAmount = ParcelUtils.readBigDecimal(src);
		totalVat = ParcelUtils.readBigDecimal(src);
		
		discountAmount = ParcelUtils.readBigDecimal(src);
		discountVat = ParcelUtils.readBigDecimal(src);
		
		total = ParcelUtils.readBigDecimal(src);
		discountedTotal = ParcelUtils.readBigDecimal(src);
	}
	
	/**
	 * The flags argument is not consulted. cachedDescription is omitted because getDescription can
	 * always derive it again from vatId.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(documentId);
		dest.writeString(vatId);
		
		ParcelUtils.writeBigDecimal(vatPercent, dest);
		ParcelUtils.writeBigDecimal(indirectPercent, dest);
		ParcelUtils.writeBigDecimal(commissionPercent, dest);
		ParcelUtils.writeChar(vatMovementType, dest);
		dest.writeString(articleVat);
		
		ParcelUtils.writeBigDecimal(stampAmount, dest);
		ParcelUtils.writeBigDecimal(stampVat, dest);
		
		ParcelUtils.writeBigDecimal(exemptAmount, dest);
		ParcelUtils.writeBigDecimal(exemptVat, dest);
		
		ParcelUtils.writeBigDecimal(merciAmount, dest);
		ParcelUtils.writeBigDecimal(merciVat, dest);
		
		ParcelUtils.writeBigDecimal(fixedStampAmount, dest);
		ParcelUtils.writeBigDecimal(fixedStampVat, dest);
		
		ParcelUtils.writeBigDecimal(omgAmount, dest);
		ParcelUtils.writeBigDecimal(omgVat, dest);
		ParcelUtils.writeBigDecimal(omgTotal, dest);
		ParcelUtils.writeBigDecimal(omgTotalVat, dest);
		
		ParcelUtils.writeBigDecimal(withholdingAmount, dest);
		ParcelUtils.writeBigDecimal(withholdingVat, dest);
		
		ParcelUtils.writeBigDecimal(expenseAmount, dest);
		ParcelUtils.writeBigDecimal(expenseVat, dest);
		
		ParcelUtils.writeBigDecimal(serviceAmount, dest);
		ParcelUtils.writeBigDecimal(serviceVat, dest);
		
		ParcelUtils.writeBigDecimal(advanceAmount, dest);
		ParcelUtils.writeBigDecimal(advanceVat, dest);
		
		ParcelUtils.writeBigDecimal(taxAmount, dest);
		ParcelUtils.writeBigDecimal(taxVat, dest);
		
		ParcelUtils.writeBigDecimal(totalAmount, dest);
		ParcelUtils.writeBigDecimal(totalVat, dest);
		
		ParcelUtils.writeBigDecimal(discountAmount, dest);
		ParcelUtils.writeBigDecimal(discountVat, dest);
		
		ParcelUtils.writeBigDecimal(total, dest);
		ParcelUtils.writeBigDecimal(discountedTotal, dest);
	}
}
