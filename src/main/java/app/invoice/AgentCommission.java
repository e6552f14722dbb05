/*
 * Holds one agent commission entry tied to a document. fromJson builds it from a server JSON
 * object, and it travels between Android components as a Parcelable. fromJson starts from the
 * zeroed defaults of the no-argument constructor and fills only the keys that are present. The
 * Parcel constructor and writeToParcel copy every field in one shared, fixed order.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class AgentCommission implements Parcelable {
	private long commissionId;
	private String rawCode;
	private String branchId;
	private String agentId;
	private String agentName;
	private long documentId;
	private Date docDate;
	private BigDecimal docNumber;
	private BigDecimal internalDocNumber;
	private String docGroup;
	private String docLot;
	private BigDecimal docTaxableAmount;
	private BigDecimal docTotal;
	private Date dueDate;
	private BigDecimal paymentAmount;
	private long points;
	private String paymentDesc;
	private String anagraphicId;
	private String anagraphicName;
	private boolean credited;
	private Date creditDate;
	
	/**
	 * Amount fields start at zero rather than null, so an object missing those keys still yields
	 * BigDecimal values. When their keys are absent, strings and dates stay null, the longs stay 0
	 * and credited stays false.
	 */
	private AgentCommission() {
		docNumber = BigDecimal.ZERO;
		internalDocNumber = BigDecimal.ZERO;
		docTaxableAmount = BigDecimal.ZERO;
		docTotal = BigDecimal.ZERO;
		paymentAmount = BigDecimal.ZERO;
	}
	
	/**
	 * Expects the reader to sit at the start of a JSON object and leaves it just past that
	 * object's closing brace. Keys are matched exactly and may come in any order; a repeated key
	 * overwrites the earlier value.
	 */
	public static AgentCommission fromJson(JsonReader reader) throws IOException {
		AgentCommission a = new AgentCommission();
		
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			
			// Any key not matched below falls through to skipValue, which consumes the whole
			// value, nested ones included, so the loop resumes on the next name.
			if(name.equals("IDProvvigione"))
				a.commissionId = JsonHelper.readLong(reader);
			else if(name.equals("IDDocumento"))
				a.documentId = JsonHelper.readLong(reader);
			else if(name.equals("IDFiliale"))
				a.branchId = JsonHelper.readString(reader);
			else if(name.equals("IDAgente"))
				a.agentId = JsonHelper.readString(reader);
			else if(name.equals("DescAgente"))
				a.agentName = JsonHelper.readString(reader);
			else if(name.equals("DocDataDoc"))
				a.docDate = JsonHelper.readDate(reader);
			else if(name.equals("DocNumDoc"))
				a.docNumber = JsonHelper.readBigDecimal(reader);
			else if(name.equals("DocNumInt"))
				a.internalDocNumber = JsonHelper.readBigDecimal(reader);
			else if(name.equals("DocGruppo"))
				a.docGroup = JsonHelper.readString(reader);
			else if(name.equals("DocPartita"))
				a.docLot = JsonHelper.readString(reader);
			else if(name.equals("DocImponAge"))
				a.docTaxableAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("DocTotale"))
				a.docTotal = JsonHelper.readBigDecimal(reader);
			else if(name.equals("PrvDataScad"))
				a.dueDate = JsonHelper.readDate(reader);
			else if(name.equals("PrvImporto"))
				a.paymentAmount = JsonHelper.readBigDecimal(reader);
			else if(name.equals("PrvPunti"))
				a.points = JsonHelper.readLong(reader);
			else if(name.equals("PrvDesc"))
				a.paymentDesc = JsonHelper.readString(reader);
			else if(name.equals("PrvAccredito"))
				a.credited = JsonHelper.readBoolean(reader);
			else if(name.equals("PrvDataAccredito"))
				a.creditDate = JsonHelper.readDate(reader);
			else if(name.equals("PrvIDAnagrafica"))
				a.anagraphicId = JsonHelper.readString(reader);
			else if(name.equals("PrvDescAnagrafica"))
				a.anagraphicName = JsonHelper.readString(reader);
			else
				reader.skipValue();
		}
		reader.endObject();
		
		return a;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Creator CREATOR = new Creator() {
		@Override
		public AgentCommission createFromParcel(Parcel source) {
			return new AgentCommission(source);
		}

		@Override
		public AgentCommission[] newArray(int n) {
			return new AgentCommission[n];
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field in one method without the other shifts every later read. this() only supplies
	 * defaults that the reads below then replace.
	 */
	private AgentCommission(Parcel src) {
		this();
		
		commissionId = src.readLong();
		rawCode = src.readString();
		branchId = src.readString();
		agentId = src.readString();
		agentName = src.readString();
		documentId = src.readLong();
		// Dates, decimals and the boolean go through ParcelUtils, so each read here must use the
		// helper that pairs with the matching write in writeToParcel.
		docDate = ParcelUtils.readDate(src);
		docNumber = ParcelUtils.readBigDecimal(src);
		internalDocNumber = ParcelUtils.readBigDecimal(src);
		docGroup = src.readString();
		docLot = src.readString();
		docTaxableAmount = ParcelUtils.readBigDecimal(src);
		docTotal = ParcelUtils.readBigDecimal(src);
		dueDate = ParcelUtils.readDate(src);
		paymentAmount = ParcelUtils.readBigDecimal(src);
		points = src.readLong();
		paymentDesc = src.readString();
		anagraphicId = src.readString();
		anagraphicName = src.readString();
		credited = ParcelUtils.readBoolean(src);
		creditDate = ParcelUtils.readDate(src);
	}
	
	/**
	 * The flags argument is not consulted, so every write produces the same layout.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(commissionId);
		dest.writeString(rawCode);
		dest.writeString(branchId);
		dest.writeString(agentId);
		dest.writeString(agentName);
		dest.writeLong(documentId);
		ParcelUtils.writeDate(docDate, dest);
		ParcelUtils.writeBigDecimal(docNumber, dest);
		ParcelUtils.writeBigDecimal(internalDocNumber, dest);
		dest.writeString(docGroup);
		dest.writeString(docLot);
		ParcelUtils.writeBigDecimal(docTaxableAmount, dest);
		ParcelUtils.writeBigDecimal(docTotal, dest);
		ParcelUtils.writeDate(dueDate, dest);
		ParcelUtils.writeBigDecimal(paymentAmount, dest);
		dest.writeLong(points);
		dest.writeString(paymentDesc);
		dest.writeString(anagraphicId);
		dest.writeString(anagraphicName);
		ParcelUtils.writeBoolean(credited, dest);
		ParcelUtils.writeDate(creditDate, dest);
	}
}
