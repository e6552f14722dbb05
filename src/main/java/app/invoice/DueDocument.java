/*
 * Models one payment due date of a document, together with the document's header totals, the
 * counterparty's registry data, the collection method and the export state. fromJson maps each
 * JSON key onto one field and starts from the no-argument constructor, so any key missing from the
 * JSON keeps that constructor's zero amounts and placeholder codes. Instances also travel as a
 * Parcel. writeToParcel and the Parcel constructor handle every field in the same order, so a
 * field added to one must be added to the other at the same position. Outside the class only
 * dueDate and dueTotal are readable.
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

public class DueDocument implements Parcelable {

    private long dueId;
    /**
     * Returned as stored: null when neither the JSON nor the parcel supplied a date.
     */
    public Date getDueDate() { return dueDate; }

    /**
     * Zero unless the ScaTotale key or a parcel set it, because the constructor starts it at
     * BigDecimal.ZERO.
     */
    public BigDecimal getDueTotal() { return dueTotal; }

    // registrazione
    private long registrationId;
    private String branchId;
    private Date documentDate;

    /**
     * Both document numbers start at zero rather than null, unlike the ids-as-strings and dates
     * below.
     */
    private BigDecimal documentNumber;
    private BigDecimal internalNumber;
    private String documentGroup;
    private String documentLot;

    //testata documento
    private BigDecimal documentTotal;
    private BigDecimal taxableAmount;
    private BigDecimal taxAmount;
    private BigDecimal expenses;
    /**
     * Read from OptEsigDifferita and OptSplitPay; false when the key is absent.
     */
    private boolean deferredCollection;
    private boolean splitPayment;

    // entità documento
    private long documentId;

    // dati scadenza
    private BigDecimal dueTotalPercent;
    private BigDecimal dueTaxablePercent;
    private BigDecimal dueVatPercent;
    private BigDecimal dueExpensesPercent;
    private boolean dueIsTotal;
    /**
     * Each char code has one placeholder ('0' here, '*' for the sign and collection type, 'n' for
     * the subject type). The same character is the constructor default and the fallback passed to
     * readCharOrDefault in fromJson, so a missing key and the helper's fallback leave the same
     * value.
     */
    private char dueInstallmentType;
    private char dueSign;
    private String dueDescription;

    // anagrafica
    private String dueSubjectId;
    private String dueSubjectName;
    /**
     * Placeholder 'n' until ScaTipoAnagrafica is read.
     */
    private char dueSubjectType;
    private String dueAddress;
    private String dueCity;
    private String dueLocality;
    private String dueZipCode;
    private String dueProvince;
    private String dueCountryId;
    private String dueVatNumber;
    private String dueTaxCode;

    // importi
    private Date dueDate;
    /**
     * These amounts come from separate JSON keys and are stored independently; no code here
     * derives the total from the amount and stamp duty.
     */
    private BigDecimal dueAmount;
    private BigDecimal dueStampDuty;
    private BigDecimal dueTotal;


    // sezione incasso
    private char dueCollectionType;
    private String dueBankId;
    private String dueBankName;
    /**
     * Left at 0 when ScaIDLinkedReg is absent.
     */
    private long dueLinkedRegistrationId;

    // dati riba
    private String ribaExportId;
    /**
     * Export date and flag are read from separate keys, so nothing here keeps them consistent with
     * each other.
     */
    private Date ribaExportDate;
    private boolean ribaExported;

    /**
     * Gives every BigDecimal amount and percentage a zero and each char code its placeholder, so
     * amounts absent from the JSON read as zero rather than null. Strings, dates and long ids are
     * left at null or 0.
     */
    private DueDocument() {
        documentNumber = BigDecimal.ZERO;
        internalNumber = BigDecimal.ZERO;
        documentTotal = BigDecimal.ZERO;
        taxableAmount = BigDecimal.ZERO;
        taxAmount = BigDecimal.ZERO;
        expenses = BigDecimal.ZERO;
        dueTotalPercent = BigDecimal.ZERO;
        dueTaxablePercent = BigDecimal.ZERO;
        dueVatPercent = BigDecimal.ZERO;
        dueExpensesPercent = BigDecimal.ZERO;
        dueInstallmentType = '0';
        dueSign = '*';
        dueSubjectType = 'n';
        dueAmount = BigDecimal.ZERO;
        dueStampDuty = BigDecimal.ZERO;
        dueTotal = BigDecimal.ZERO;
        dueCollectionType = '*';
    }

    /**
     * Calls this() first, though every field is then overwritten. The reads follow writeToParcel
     * exactly: ids, branch and document date, numbers, group and lot, header totals and flags,
     * percentages and installment codes, description and registry data, amounts, collection data,
     * then export data.
     */
    private DueDocument(Parcel in){
        this();
        dueId = in.readLong();
        documentId = in.readLong();
        registrationId = in.readLong();
        branchId = in.readString();
        // Dates, decimals, booleans and chars use ParcelUtils helpers, which must pair with the
        // matching ParcelUtils write calls.
        documentDate = ParcelUtils.readDate(in);

        documentNumber = ParcelUtils.readBigDecimal(in);
        internalNumber = ParcelUtils.readBigDecimal(in);

        documentGroup = in.readString();
        documentLot = in.readString();

        documentTotal = ParcelUtils.readBigDecimal(in);
        taxableAmount = ParcelUtils.readBigDecimal(in);
        taxAmount = ParcelUtils.readBigDecimal(in);
        expenses = ParcelUtils.readBigDecimal(in);
        // Booleans and chars go through ParcelUtils rather than Parcel directly, because Parcel
        // has no plain boolean or char read; changing one side to a different encoding breaks the
        // other.
        deferredCollection = ParcelUtils.readBoolean(in);
        splitPayment = ParcelUtils.readBoolean(in);
        dueTotalPercent = ParcelUtils.readBigDecimal(in);
        dueTaxablePercent = ParcelUtils.readBigDecimal(in);
        dueVatPercent = ParcelUtils.readBigDecimal(in);
        dueExpensesPercent = ParcelUtils.readBigDecimal(in);
        dueIsTotal = ParcelUtils.readBoolean(in);
        dueInstallmentType = ParcelUtils.readChar(in);
        dueSign = ParcelUtils.readChar(in);
        dueDescription = in.readString();
        dueSubjectId = in.readString();
        dueSubjectName = in.readString();
        dueSubjectType = ParcelUtils.readChar(in);
        dueAddress = in.readString();
        dueCity = in.readString();
        dueLocality = in.readString();
        dueZipCode = in.readString();
        dueProvince = in.readString();
        dueCountryId = in.readString();
        dueVatNumber = in.readString();
        dueTaxCode = in.readString();
        dueDate = ParcelUtils.readDate(in);
        dueAmount = ParcelUtils.readBigDecimal(in);
        dueStampDuty = ParcelUtils.readBigDecimal(in);
        dueTotal = ParcelUtils.readBigDecimal(in);
        dueCollectionType = ParcelUtils.readChar(in);
        dueBankId = in.readString();
        dueBankName = in.readString();
        // A plain long, matching out.writeLong in writeToParcel.
        dueLinkedRegistrationId = in.readLong();
        ribaExportId = in.readString();
        ribaExportDate = ParcelUtils.readDate(in);
        ribaExported = ParcelUtils.readBoolean(in);
    }

    /**
     * Consumes one whole object from beginObject to endObject. Keys are matched by exact,
     * case-sensitive equals. A repeated key overwrites the earlier value, and an unknown key's
     * value is skipped so the reader stays on the next name. For example, an object holding only
     * IDScadenza 7 and ScaSegno yields dueId 7 and the sign read from that key. Every amount other
     * than those keys stays zero and dueInstallmentType stays '0'.
     */
    public static DueDocument fromJson(JsonReader reader) throws IOException {
        DueDocument obj = new DueDocument();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The JSON key order need not match the parcel order; fields are filled by name.
            if (name.equals("IDScadenza")) {
                obj.dueId = JsonHelper.readLong(reader);
            } else if (name.equals("IDRegistrazione")) {
                obj.registrationId = JsonHelper.readLong(reader);
            } else if (name.equals("IDDocumento")) {
                obj.documentId = JsonHelper.readLong(reader);
            } else if (name.equals("IDFiliale")) {
                obj.branchId = JsonHelper.readString(reader);
            } else if (name.equals("DocDatadoc")) {
                obj.documentDate = JsonHelper.readDate(reader);
            } else if (name.equals("DocNumdoc")) {
                obj.documentNumber = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocNumint")) {
                obj.internalNumber = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocGruppo")) {
                obj.documentGroup = JsonHelper.readString(reader);
            } else if (name.equals("DocPartita")) {
                obj.documentLot = JsonHelper.readString(reader);
            } else if (name.equals("DocTotale")) {
                obj.documentTotal = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocImponibile")) {
                obj.taxableAmount = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocImposta")) {
                obj.taxAmount = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("DocSpese")) {
                obj.expenses = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("OptEsigDifferita")) {
                obj.deferredCollection = JsonHelper.readBoolean(reader);
            } else if (name.equals("OptSplitPay")) {
                obj.splitPayment = JsonHelper.readBoolean(reader);
            } else if (name.equals("ScaPercTotDoc")) {
                obj.dueTotalPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("ScaPercImpon")) {
                obj.dueTaxablePercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("ScaPercIva")) {
                obj.dueVatPercent = JsonHelper.readBigDecimal(reader);
            } else if(name.equals("ScaPercSpese")){
                obj.dueExpensesPercent = JsonHelper.readBigDecimal(reader);
            }else if (name.equals("ScaIsTotDoc")) {
                obj.dueIsTotal = JsonHelper.readBoolean(reader);
            } else if (name.equals("ScaTipoRata")) {
                // The fallback passed here equals the constructor default, so callers see the same
                // placeholder whether the key is missing or the helper falls back.
                obj.dueInstallmentType = JsonHelper.readCharOrDefault(reader, '0');
            } else if (name.equals("ScaSegno")) {
                obj.dueSign = JsonHelper.readCharOrDefault(reader, '*');
            } else if (name.equals("ScaDescrizione")) {
                obj.dueDescription = JsonHelper.readString(reader);
            } else if (name.equals("ScaTipoAnagrafica")) {
                obj.dueSubjectType = JsonHelper.readCharOrDefault(reader, 'n');
            } else if (name.equals("ScaIDAnagrafica")) {
                obj.dueSubjectId = JsonHelper.readString(reader);
            } else if (name.equals("ScaDescAnagrafica")) {
                obj.dueSubjectName = JsonHelper.readString(reader);
            } else if (name.equals("ScaIndirizzo")) {
                obj.dueAddress = JsonHelper.readString(reader);
            } else if (name.equals("ScaCitta")) {
                obj.dueCity = JsonHelper.readString(reader);
            } else if (name.equals("ScaLocalita")) {
                obj.dueLocality = JsonHelper.readString(reader);
            } else if (name.equals("ScaCap")) {
                obj.dueZipCode = JsonHelper.readString(reader);
            } else if (name.equals("ScaProvincia")) {
                obj.dueProvince = JsonHelper.readString(reader);
            } else if (name.equals("ScaIDNazione")) {
                obj.dueCountryId = JsonHelper.readString(reader);
            } else if (name.equals("ScaPartitaIva")) {
                obj.dueVatNumber = JsonHelper.readString(reader);
            } else if (name.equals("ScaCodiceFiscale")) {
                obj.dueTaxCode = JsonHelper.readString(reader);
            } else if (name.equals("ScaDataScad")) {
                obj.dueDate = JsonHelper.readDate(reader);
            } else if (name.equals("ScaImporto")) {
                obj.dueAmount = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("ScaBolli")) {
                obj.dueStampDuty = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("ScaTotale")) {
                obj.dueTotal = JsonHelper.readBigDecimal(reader);
            }else if (name.equals("ScaTipoVers")){
                // Same '*' fallback as the constructor, keeping the two paths aligned.
                obj.dueCollectionType = JsonHelper.readCharOrDefault(reader, '*');
            }else if (name.equals("ScaIDBanca")) {
                obj.dueBankId = JsonHelper.readString(reader);
            } else if (name.equals("ScaDescBanca")) {
                obj.dueBankName = JsonHelper.readString(reader);
            } else if (name.equals("ScaIDLinkedReg")) {
                obj.dueLinkedRegistrationId = JsonHelper.readLong(reader);
            } else if (name.equals("RibaIDExport")) {
                obj.ribaExportId = JsonHelper.readString(reader);
            } else if (name.equals("RibaDataExport")) {
                obj.ribaExportDate = JsonHelper.readDate(reader);
            } else if (name.equals("RibaIsExport")) {
                obj.ribaExported = JsonHelper.readBoolean(reader);
            } else {
                // Skipping consumes the whole value, nested objects included, so later names are
                // still read correctly.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Lets Android rebuild instances from a Parcel; createFromParcel hands the parcel to the
     * private constructor, which reads every field in write order.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DueDocument createFromParcel(Parcel in) {
            return new DueDocument(in);
        }

        public DueDocument[] newArray(int size) {
            return new DueDocument[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel out,int f){
        out.writeLong(dueId);
        out.writeLong(documentId);
        out.writeLong(registrationId);
        out.writeString(branchId);
        // Nullable values such as dates go through ParcelUtils, and the constructor reads them
        // back with the matching ParcelUtils.readDate.
        ParcelUtils.writeDate(documentDate, out);
        ParcelUtils.writeBigDecimal(documentNumber, out);
        ParcelUtils.writeBigDecimal(internalNumber, out);
        out.writeString(documentGroup);
        out.writeString(documentLot);
        ParcelUtils.writeBigDecimal(documentTotal, out);
        ParcelUtils.writeBigDecimal(taxableAmount, out);
        ParcelUtils.writeBigDecimal(taxAmount, out);
        ParcelUtils.writeBigDecimal(expenses, out);
        ParcelUtils.writeBoolean(deferredCollection, out);
        ParcelUtils.writeBoolean(splitPayment, out);
        ParcelUtils.writeBigDecimal(dueTotalPercent, out);
        ParcelUtils.writeBigDecimal(dueTaxablePercent, out);
        ParcelUtils.writeBigDecimal(dueVatPercent, out);
        ParcelUtils.writeBigDecimal(dueExpensesPercent, out);
        ParcelUtils.writeBoolean(dueIsTotal, out);
        ParcelUtils.writeChar(dueInstallmentType, out);
        ParcelUtils.writeChar(dueSign, out);
        out.writeString(dueDescription);
        out.writeString(dueSubjectId);
        out.writeString(dueSubjectName);
        ParcelUtils.writeChar(dueSubjectType, out);
        out.writeString(dueAddress);
        out.writeString(dueCity);
        out.writeString(dueLocality);
        out.writeString(dueZipCode);
        out.writeString(dueProvince);
        out.writeString(dueCountryId);
        out.writeString(dueVatNumber);
        out.writeString(dueTaxCode);
        ParcelUtils.writeDate(dueDate, out);
        ParcelUtils.writeBigDecimal(dueAmount, out);
        ParcelUtils.writeBigDecimal(dueStampDuty, out);
        ParcelUtils.writeBigDecimal(dueTotal, out);
        ParcelUtils.writeChar(dueCollectionType, out);
        out.writeString(dueBankId);
        out.writeString(dueBankName);
        out.writeLong(dueLinkedRegistrationId);
        out.writeString(ribaExportId);
        ParcelUtils.writeDate(ribaExportDate, out);
        // Last value written; the constructor's final read is the matching
        // ParcelUtils.readBoolean.
        ParcelUtils.writeBoolean(ribaExported, out);
    }
}
