/*
 * Party holds one business party record and moves it between three forms: the server's JSON, an
 * Android Parcel, and a smaller JSON object written back out. The record covers identity, address,
 * contacts and birth data, plus separate agent, customer, supplier and carrier sections. fromJson
 * and fetchById build instances from server data, create gives an empty one, and the Parcel
 * constructor rebuilds one written by writeToParcel, so those two must handle the same fields in
 * the same order. Every construction path starts from the private no-argument constructor, which
 * sets zero amounts and the '*' code first. The formatted address and the three formatted phone
 * numbers are computed on first use and cached; the matching setters reset them.
 */
package app.invoice;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import app.server.ServerSession;
import app.util.JsonHelper;
import app.util.MoneyUtils;
import app.util.ParcelUtils;
import app.util.StringUtils;
import content.ValueHolder;
import error.StatusCodeException;
import params.BasicNameValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Implements Parcelable so instances can travel in Bundles and Intents, using the CREATOR field
 * and writeToParcel below. Most fields have no setter, so only fromJson, the Parcel constructor
 * and the setters further down change them.
 */
public class Party
implements Parcelable {
    /**
     * Keys of the server's JSON object, matched with equals in fromJson. A response key that
     * matches none of these constants is skipped, so a spelling mismatch leaves the field at its
     * constructor default instead of failing.
     */
    private static final String JSON_PARTY_ID = "IDAnagrafica";
    private static final String JSON_DESCRIPTION = "DescAnagrafica";
    private static final String JSON_VAT_NUMBER = "PartitaIVA";
    private static final String JSON_TAX_CODE = "CodiceFiscale";

    private static final String JSON_SURNAME = "Cognome";
    private static final String JSON_FIRST_NAME = "Nome";

    private static final String JSON_ADDRESS = "Indirizzo";
    private static final String JSON_CITY = "Citta";
    private static final String JSON_LOCALITY = "Localita";
    private static final String JSON_POSTAL_CODE = "Cap";
    private static final String JSON_PROVINCE = "Provincia";
    private static final String JSON_GENDER = "Sesso";

    /**
     * Birth and agent date keys are read through JsonHelper.readDate; the others in this block are
     * plain strings.
     */
    private static final String JSON_BIRTH_PLACE = "NascLocalita";
    private static final String JSON_BIRTH_PROVINCE = "NascProvincia";
    private static final String JSON_BIRTH_DATE = "NascData";
    private static final String JSON_PHONE = "Telefono";
    private static final String JSON_FAX = "Fax";
    private static final String JSON_MOBILE = "Cellulare";
    private static final String JSON_EMAIL = "Email";
    private static final String JSON_WEBSITE = "Web";
    private static final String JSON_COUNTRY_ID = "IDNazione";
    private static final String JSON_E_INVOICE_OFFICE_ID = "IDUfficioFE";
    private static final String JSON_IMAGE_ID = "IDImmagine";
    private static final String JSON_NOTES = "NoteCom";
    /**
     * The flag keys in this and the following blocks are read with JsonHelper.readBoolean, so a
     * missing key leaves the field false.
     */
    private static final String JSON_USED_FLAG = "IsUsed";
    private static final String JSON_PRE_FLAG = "IsPre";
    private static final String JSON_PRE_ACTIVITY = "PreAttivita";
    private static final String JSON_PRE_GROUPING = "PreRaggruppamento";
    private static final String JSON_PRE_HIGHLIGHTED = "PreEvidenziato";
    private static final String JSON_PRE_CERTIFIED = "PreCertificato";
    private static final String JSON_PRE_PRIVACY = "PrePrivacy";
    private static final String JSON_PRE_OBSOLETE = "PreObsoleto";
    private static final String JSON_PRE_BLOCKED = "PreBloccato";
    private static final String JSON_PRE_REFERENCE_1 = "PreRiferimento1";
    private static final String JSON_PRE_REFERENCE_2 = "PreRiferimento2";
    private static final String JSON_PRE_REFERENCE_3 = "PreRiferimento3";

    private static final String JSON_PRE_IN_CUSTOMER_SUPPLIER_LIST = "PreElencoCliFor";
    private static final String JSON_PRE_CURRENCY_ID = "PreIDValuta";
    private static final String JSON_PRE_NOTES = "PreNote";
    /**
     * Agent keys. Percentages, fees and the min/max values are read as BigDecimal, while the role,
     * chamber and Enasarco dates go through JsonHelper.readDate.
     */
    private static final String JSON_AGENT_FLAG = "IsAge";
    private static final String JSON_AGENT_PROVINCE_LEVEL_ID = "AgeIDLivelloProv";
    private static final String JSON_AGENT_AREA_HEAD_ID = "AgeIDCapoArea";
    private static final String JSON_AGENT_HEAD_PROVISION_PERCENT = "AgePercProvCapo";
    private static final String JSON_AGENT_POINTS_PERCENT = "AgePercPuntiCapo";
    private static final String JSON_AGENT_MONTHLY_FEE = "AgeFissoMensile";
    private static final String JSON_AGENT_ROLE_NUMBER = "AgeRuoloNr";
    private static final String JSON_AGENT_ROLE_DATE = "AgeRuoloData";
    /**
     * These two keys fill agentChamberNumber and agentChamberDate.
     */
    private static final String JSON_AGENT_CCIAA_NUMBER = "AgeCciaaNr";
    private static final String JSON_AGENT_CCIAA_DATE = "AgeCciaaData";
    private static final String JSON_AGENT_ENASARCO_NUMBER = "AgeEnasarcoNr";
    private static final String JSON_AGENT_ENASARCO_DATE = "AgeEnasarcoData";
    private static final String JSON_AGENT_PROVISION_MIN = "AgePercProvMin";
    private static final String JSON_AGENT_PROVISION_MAX = "AgePercProvMax";
    /**
     * Customer keys. The four single-character codes among them (shipping type, invoice type, DDT
     * grouping type, order invoice type) and the merge code are read with readCharOrDefault and
     * fall back to '*'.
     */
    private static final String JSON_CUSTOMER_FLAG = "IsCli";
    private static final String JSON_CUSTOMER_VAT_EXEMPTION_ID = "CliIDIvaEsente";
    private static final String JSON_CUSTOMER_BANK_ID = "CliIDBanca";
    private static final String JSON_CUSTOMER_PAYMENT_ID = "CliIDPagamento";
    private static final String JSON_CUSTOMER_SHIPPING_TYPE = "CliTipoSpedizione";
    private static final String JSON_CUSTOMER_SHIPPING = "CliSpedizione";
    private static final String JSON_CUSTOMER_CARRIER_ID = "CliIDVettore";
    private static final String JSON_CUSTOMER_PORT_ID = "CliIDPorto";
    private static final String JSON_CUSTOMER_AGENT_ID = "CliIDAgente";
    private static final String JSON_CUSTOMER_CREDIT_LIMIT = "CliFido";
    private static final String JSON_CUSTOMER_PRICE_LIST_ID = "CliIDListino";
    private static final String JSON_CUSTOMER_INVOICE_TYPE = "CliTipoFatt";
    private static final String JSON_CUSTOMER_DDT_GROUPING_TYPE = "CliTipoRaggrDDT";
    private static final String JSON_CUSTOMER_ORDER_INVOICE_TYPE = "CliTipoFattOrd";
    private static final String JSON_CUSTOMER_SHIPPING_COST = "CliSpeseTrasporto";
    private static final String JSON_CUSTOMER_PROVINCE_LEVEL_ID = "CliIDLivelloProv";
    private static final String JSON_CUSTOMER_FIXED_STAMP = "CliBolliFix";
    private static final String JSON_CUSTOMER_NO_STAMP = "CliNoBolli";
    private static final String JSON_CUSTOMER_MERGE_RIBA = "CliMergeRiBa";
    private static final String JSON_CUSTOMER_DEFERRED_PAYMENT = "CliEsigDifferita";
    private static final String JSON_CUSTOMER_SPLIT_PAYMENT = "CliSplitPay";
    /**
     * Supplier keys; the shipping type and order invoice type are single-character codes that also
     * fall back to '*'.
     */
    private static final String JSON_SUPPLIER_FLAG = "IsFor";
    private static final String JSON_SUPPLIER_PAYMENT_ID = "ForIDPagamento";
    private static final String JSON_SUPPLIER_SHIPPING_TYPE = "ForTipoSpedizione";
    private static final String JSON_SUPPLIER_SHIPPING = "ForSpedizione";
    private static final String JSON_SUPPLIER_CARRIER_ID = "ForIDVettore";
    private static final String JSON_SUPPLIER_PORT_ID = "ForIDPorto";
    private static final String JSON_SUPPLIER_CREDIT_LIMIT = "ForFido";
    private static final String JSON_SUPPLIER_ORDER_INVOICE_TYPE = "ForTipoFattOrd";
    private static final String JSON_SUPPLIER_WITHHOLDING_TYPE = "ForTipoRitenuta";
    private static final String JSON_SUPPLIER_DEFERRED_PAYMENT = "ForEsigDifferita";
    /**
     * Carrier keys; the fee and min/max values are BigDecimal and keep their ZERO default when the
     * key is absent.
     */
    private static final String JSON_CARRIER_FLAG = "IsVet";
    private static final String JSON_CARRIER_MONTHLY_FEE = "VetFissoMensile";
    private static final String JSON_CARRIER_REGISTER_NUMBER = "VetAlboTrasNr";
    private static final String JSON_CARRIER_PROVISION_MIN = "VetPercProvMin";
    private static final String JSON_CARRIER_PROVISION_MAX = "VetPercProvMax";
    /**
     * The Parcelable contract requires a public static field named CREATOR. createFromParcel
     * delegates to the private Parcel constructor, which is the only way outside code can rebuild
     * a Party from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public Party createFromParcel(Parcel parcel) {
            return new Party(parcel);
        }

        // Returns an array of the requested size filled with nulls, which the framework uses when
        // unparcelling arrays of Party.
        public Party[] newArray(int size) {
            return new Party[size];
        }
    };
    /**
     * String fields stay null until fromJson, the Parcel constructor or a setter assigns them; the
     * constructor gives them no default.
     */
    private String partyId, description;
    private String vatNumber, taxCode;
    private String surname, firstName;
    private String address, city, locality, postalCode, province;
    private String sex;
    private String birthPlace, birthProvince;
    /**
     * Dates have no default and stay null when the server omits them. They pass through
     * JsonHelper.readDate on input and through ParcelUtils.readDate/writeDate in parcels.
     */
    private Date birthDate;
    private String phone, fax, mobile, email, website;
    private String countryId, eInvoiceOfficeId, imageId;
    private String notes;
    /**
     * Booleans keep Java's false when their JSON key is missing.
     */
    private boolean usedFlag, preFlag;
    private String preActivity, preGrouping;
    private boolean preHighlighted, preCertified, prePrivacy, preObsolete, preBlocked;
    private String preReference1, preReference2, preReference3;
    private boolean preInCustomerSupplierList;
    private String preCurrencyId, preNotes;
    private boolean agentFlag;
    private String agentProvinceLevelId, agentAreaHeadId;
    /**
     * Agent amounts start at BigDecimal.ZERO in the constructor, so code reading them sees zero
     * rather than null when the server leaves them out.
     */
    private BigDecimal agentHeadProvisionPercent;
    private BigDecimal agentPointsPercent;
    private BigDecimal agentMonthlyFee;
    private String agentRoleNumber;
    private Date agentRoleDate;
    /**
     * Filled from the keys with the CCIAA names.
     */
    private String agentChamberNumber;
    private Date agentChamberDate;
    private String agentEnasarcoNumber;
    private Date agentEnasarcoDate;
    private BigDecimal agentProvisionMin;
    private BigDecimal agentProvisionMax;
    private boolean customerFlag;
    private String customerVatExemptionId;
    private String customerBankId;
    private String customerPaymentId;
    /**
     * Single-character codes default to '*' in the constructor and in readCharOrDefault, so an
     * absent or defaulted code looks the same either way.
     */
    private char customerShippingType;
    private String customerShipping;
    private String customerCarrierId;
    private String customerPortId;
    private String customerAgentId;
    private String customerPriceListId;
    private char customerInvoiceType, customerDdtGroupingType, customerOrderInvoiceType;
    /**
     * Both start at ZERO; of the two, only customerShippingCost has a getter.
     */
    private BigDecimal customerCreditLimit;
    private BigDecimal customerShippingCost;
    private String customerProvinceLevelId;
    private boolean customerFixedStamp, customerNoStamp, customerDeferredPayment, customerSplitPayment;
    /**
     * Unlike the boolean flags beside it, this is a char code, and it defaults to '*'.
     */
    private char customerMergeRiba;
    private boolean supplierFlag;
    private String supplierPaymentId;
    private char supplierShippingType;
    private String supplierShipping;
    private String supplierCarrierId;
    private String supplierPortId;
    private BigDecimal supplierCreditLimit;
    private char supplierOrderInvoiceType;
    private String supplierWithholdingType;
    private boolean supplierDeferredPayment;
    private boolean carrierFlag;
    /**
     * Carrier amounts start at ZERO, like the agent, customer and supplier amounts.
     */
    private BigDecimal carrierMonthlyFee;
    private String carrierRegisterNumber;
    private BigDecimal carrierProvisionMin;
    private BigDecimal carrierProvisionMax;
    /**
     * cachedLabel is reset by clearCache. The three formatted numbers are set by their getters
     * and reset by the setter of their own number.
     */
    private String cachedLabel;
    /**
     * Each stays null while its source number is empty, because the getters return null before
     * reaching the cache.
     */
    private String formattedMobile, formattedFax, formattedPhone;

    /**
     * Sets the defaults every instance relies on: every BigDecimal amount starts at ZERO and every
     * single-character code at '*', while strings, dates and booleans keep null and false.
     * fromJson, create and the Parcel constructor all start here, so a JSON object missing a key
     * yields the same value as a freshly created party.
     */
    private Party() {
        agentHeadProvisionPercent = agentPointsPercent = agentMonthlyFee = agentProvisionMin = agentProvisionMax = BigDecimal.ZERO;
        // A chained assignment: the four customer codes all receive '*' from the rightmost
        // assignment.
        customerShippingType = customerInvoiceType = customerDdtGroupingType = customerOrderInvoiceType = '*';
        customerCreditLimit = customerShippingCost = BigDecimal.ZERO;
        customerMergeRiba = '*';
        supplierShippingType = '*';
        supplierCreditLimit = BigDecimal.ZERO;
        supplierOrderInvoiceType = '*';
        carrierMonthlyFee = carrierProvisionMin = carrierProvisionMax = BigDecimal.ZERO;
    }

    private Party(Parcel in) {
        // this() runs first, but every field is then overwritten from the Parcel. The reads must
        // follow writeToParcel field for field: a Parcel carries no names, so a single shift would
        // assign every later value to the wrong field.
        this();

        partyId = in.readString();
        description = in.readString();
        vatNumber = in.readString();
        taxCode = in.readString();
        surname = in.readString();
        firstName = in.readString();

        address = in.readString();
        city = in.readString();
        locality = in.readString();
        postalCode = in.readString();
        province = in.readString();

        sex = in.readString();

        birthPlace = in.readString();
        birthProvince = in.readString();
        // Dates, booleans, chars and BigDecimals go through ParcelUtils helpers whose read side
        // must match the write call used for the same field in writeToParcel.
        birthDate = ParcelUtils.readDate(in);
        phone = in.readString();
        fax = in.readString();
        mobile = in.readString();
        email = in.readString();
        website = in.readString();
        countryId = in.readString();
        eInvoiceOfficeId = in.readString();
        imageId = in.readString();
        notes = in.readString();
        usedFlag = ParcelUtils.readBoolean(in);
        preFlag = ParcelUtils.readBoolean(in);
        preActivity = in.readString();
        preGrouping = in.readString();
        preHighlighted = ParcelUtils.readBoolean(in);
        preCertified = ParcelUtils.readBoolean(in);
        prePrivacy = ParcelUtils.readBoolean(in);
        preObsolete = ParcelUtils.readBoolean(in);
        preBlocked = ParcelUtils.readBoolean(in);
        preReference1 = in.readString();
        preReference2 = in.readString();
        preReference3 = in.readString();
        preInCustomerSupplierList = ParcelUtils.readBoolean(in);
        preCurrencyId = in.readString();
        preNotes = in.readString();
        agentFlag = ParcelUtils.readBoolean(in);
        agentProvinceLevelId = in.readString();
        agentAreaHeadId = in.readString();
        agentHeadProvisionPercent = ParcelUtils.readBigDecimal(in);
        agentPointsPercent = ParcelUtils.readBigDecimal(in);
        agentMonthlyFee = ParcelUtils.readBigDecimal(in);
        agentRoleNumber = in.readString();
        agentRoleDate = ParcelUtils.readDate(in);
        agentChamberNumber = in.readString();
        agentChamberDate = ParcelUtils.readDate(in);
        agentEnasarcoNumber = in.readString();
        agentEnasarcoDate = ParcelUtils.readDate(in);
        agentProvisionMin = ParcelUtils.readBigDecimal(in);
        agentProvisionMax = ParcelUtils.readBigDecimal(in);
        customerFlag = ParcelUtils.readBoolean(in);
        customerVatExemptionId = in.readString();
        // Payment id is read before bank id, here and in writeToParcel, though the fields are
        // declared in the other order; both methods must keep the same order.
        customerPaymentId = in.readString();
        customerBankId = in.readString();
        customerShippingType = ParcelUtils.readChar(in);
        customerShipping = in.readString();
        customerCarrierId = in.readString();
        customerPortId = in.readString();
        customerAgentId = in.readString();
        customerPriceListId = in.readString();
        customerInvoiceType = ParcelUtils.readChar(in);
        customerDdtGroupingType = ParcelUtils.readChar(in);
        customerOrderInvoiceType = ParcelUtils.readChar(in);
        customerCreditLimit = ParcelUtils.readBigDecimal(in);
        customerShippingCost = ParcelUtils.readBigDecimal(in);
        customerProvinceLevelId = in.readString();
        customerFixedStamp = ParcelUtils.readBoolean(in);
        customerNoStamp = ParcelUtils.readBoolean(in);
        customerMergeRiba = ParcelUtils.readChar(in);
        customerDeferredPayment = ParcelUtils.readBoolean(in);
        customerSplitPayment = ParcelUtils.readBoolean(in);
        supplierFlag = ParcelUtils.readBoolean(in);
        supplierPaymentId = in.readString();
        supplierShippingType = ParcelUtils.readChar(in);
        supplierShipping = in.readString();
        supplierCarrierId = in.readString();
        supplierPortId = in.readString();
        supplierCreditLimit = ParcelUtils.readBigDecimal(in);
        supplierOrderInvoiceType = ParcelUtils.readChar(in);
        supplierWithholdingType = in.readString();
        supplierDeferredPayment = ParcelUtils.readBoolean(in);
        carrierFlag = ParcelUtils.readBoolean(in);
        carrierMonthlyFee = ParcelUtils.readBigDecimal(in);
        carrierRegisterNumber = in.readString();
        carrierProvisionMin = ParcelUtils.readBigDecimal(in);
        carrierProvisionMax = ParcelUtils.readBigDecimal(in);
    }

    /**
     * Drops only the cached address label; the formatted phone, fax and mobile are reset by their
     * own setters instead. The five address setters call this after an actual change.
     */
    private void clearCache() {
        cachedLabel = null;
    }

    // Fetches a party by ID, throws if the request failed.

    public static Party fetchById(String partyId)
    throws Exception {
        // get() blocks the calling thread until doInBackground has finished on AsyncTask's
        // background executor. get itself can throw InterruptedException or ExecutionException,
        // which the throws Exception clause passes on.
        FetchTask task = new FetchTask(partyId);
        Party party = task.execute((Void)null).get();

        // doInBackground catches every failure and returns null, so the error field is checked
        // after get returns. When it is set, the stored exception is rethrown; otherwise the
        // parsed party is returned.
        if (task.error != null)
            throw task.error;

        return party;
    }

    // Parses a party from a JSON object, throws if parsing failed.

    public static Party fromJson(JsonReader in)
    throws IOException {
        // Starts from the default-filled instance, so only keys present in the object overwrite
        // fields.
        Party party = new Party();

        // The reader must be positioned at the start of an object, or beginObject throws.
        in.beginObject();
        // Loops over members until the closing brace. Each name is compared in a single if-else
        // chain, so every lookup walks the chain from the top.
        while (in.hasNext()) {
            String name = in.nextName();
            // Each branch consumes exactly one value for the name just read. The final skipValue
            // keeps the reader in step for unknown keys, nested objects included. If a key
            // repeats, the later value wins.
            if (name.equals(JSON_PARTY_ID))
                party.partyId = JsonHelper.readString(in);
            else if (name.equals(JSON_DESCRIPTION))
                party.description = JsonHelper.readString(in);
            else if (name.equals(JSON_VAT_NUMBER))
                party.vatNumber = JsonHelper.readString(in);
            else if (name.equals(JSON_TAX_CODE))
                party.taxCode = JsonHelper.readString(in);
            else if (name.equals(JSON_SURNAME))
                party.surname = JsonHelper.readString(in);
            else if (name.equals(JSON_FIRST_NAME))
                party.firstName = JsonHelper.readString(in);
            else if (name.equals(JSON_ADDRESS))
                party.address = JsonHelper.readString(in);
            else if (name.equals(JSON_CITY))
                party.city = JsonHelper.readString(in);
            else if (name.equals(JSON_LOCALITY))
                party.locality = JsonHelper.readString(in);
            else if (name.equals(JSON_POSTAL_CODE))
                party.postalCode = JsonHelper.readString(in);
            else if (name.equals(JSON_PROVINCE))
                party.province = JsonHelper.readString(in);
            else if (name.equals(JSON_GENDER))
                party.sex = JsonHelper.readString(in);
            else if (name.equals(JSON_BIRTH_PLACE))
                party.birthPlace = JsonHelper.readString(in);
            else if (name.equals(JSON_BIRTH_PROVINCE))
                party.birthProvince = JsonHelper.readString(in);
            else if (name.equals(JSON_BIRTH_DATE))
                party.birthDate = JsonHelper.readDate(in);
            else if (name.equals(JSON_PHONE))
                party.phone = JsonHelper.readString(in);
            else if (name.equals(JSON_FAX))
                party.fax = JsonHelper.readString(in);
            else if (name.equals(JSON_MOBILE))
                party.mobile = JsonHelper.readString(in);
            else if (name.equals(JSON_EMAIL))
                party.email = JsonHelper.readString(in);
            else if (name.equals(JSON_WEBSITE))
                party.website = JsonHelper.readString(in);
            else if (name.equals(JSON_COUNTRY_ID))
                party.countryId = JsonHelper.readString(in);
            else if (name.equals(JSON_E_INVOICE_OFFICE_ID))
                party.eInvoiceOfficeId = JsonHelper.readString(in);
            else if (name.equals(JSON_IMAGE_ID))
                party.imageId = JsonHelper.readString(in);
            else if (name.equals(JSON_NOTES))
                party.notes = JsonHelper.readString(in);
            else if (name.equals(JSON_USED_FLAG))
                party.usedFlag = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_PRE_FLAG))
                party.preFlag = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_PRE_ACTIVITY))
                party.preActivity = JsonHelper.readString(in);
            else if (name.equals(JSON_PRE_GROUPING))
                party.preGrouping = JsonHelper.readString(in);
            else if (name.equals(JSON_PRE_HIGHLIGHTED))
                party.preHighlighted = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_PRE_CERTIFIED))
                party.preCertified = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_PRE_PRIVACY))
                party.prePrivacy = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_PRE_OBSOLETE))
                party.preObsolete = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_PRE_BLOCKED))
                party.preBlocked = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_PRE_REFERENCE_1))
                party.preReference1 = JsonHelper.readString(in);
            else if (name.equals(JSON_PRE_REFERENCE_2))
                party.preReference2 = JsonHelper.readString(in);
            else if (name.equals(JSON_PRE_REFERENCE_3))
                party.preReference3 = JsonHelper.readString(in);
            else if (name.equals(JSON_PRE_IN_CUSTOMER_SUPPLIER_LIST))
                party.preInCustomerSupplierList = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_PRE_CURRENCY_ID))
                party.preCurrencyId = JsonHelper.readString(in);
            else if (name.equals(JSON_PRE_NOTES))
                party.preNotes = JsonHelper.readString(in);
            else if (name.equals(JSON_AGENT_FLAG))
                party.agentFlag = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_AGENT_PROVINCE_LEVEL_ID))
                party.agentProvinceLevelId = JsonHelper.readString(in);
            else if (name.equals(JSON_AGENT_AREA_HEAD_ID))
                party.agentAreaHeadId = JsonHelper.readString(in);
            else if (name.equals(JSON_AGENT_HEAD_PROVISION_PERCENT))
                party.agentHeadProvisionPercent = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_AGENT_POINTS_PERCENT))
                party.agentPointsPercent = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_AGENT_MONTHLY_FEE))
                party.agentMonthlyFee = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_AGENT_ROLE_NUMBER))
                party.agentRoleNumber = JsonHelper.readString(in);
            else if (name.equals(JSON_AGENT_ROLE_DATE))
                party.agentRoleDate = JsonHelper.readDate(in);
            else if (name.equals(JSON_AGENT_CCIAA_NUMBER))
                party.agentChamberNumber = JsonHelper.readString(in);
            else if (name.equals(JSON_AGENT_CCIAA_DATE))
                party.agentChamberDate = JsonHelper.readDate(in);
            else if (name.equals(JSON_AGENT_ENASARCO_NUMBER))
                party.agentEnasarcoNumber = JsonHelper.readString(in);
            else if (name.equals(JSON_AGENT_ENASARCO_DATE))
                party.agentEnasarcoDate = JsonHelper.readDate(in);
            else if (name.equals(JSON_AGENT_PROVISION_MIN))
                party.agentProvisionMin = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_AGENT_PROVISION_MAX))
                party.agentProvisionMax = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_CUSTOMER_FLAG))
                party.customerFlag = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_CUSTOMER_VAT_EXEMPTION_ID))
                party.customerVatExemptionId = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_BANK_ID))
                party.customerBankId = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_PAYMENT_ID))
                party.customerPaymentId = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_SHIPPING_TYPE))
                party.customerShippingType = JsonHelper.readCharOrDefault(in, '*');
            else if (name.equals(JSON_CUSTOMER_SHIPPING))
                party.customerShipping = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_CARRIER_ID))
                party.customerCarrierId = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_PORT_ID))
                party.customerPortId = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_AGENT_ID))
                party.customerAgentId = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_CREDIT_LIMIT))
                party.customerCreditLimit = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_CUSTOMER_PRICE_LIST_ID))
                party.customerPriceListId = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_INVOICE_TYPE))
                party.customerInvoiceType = JsonHelper.readCharOrDefault(in, '*');
            else if (name.equals(JSON_CUSTOMER_DDT_GROUPING_TYPE))
                party.customerDdtGroupingType = JsonHelper.readCharOrDefault(in, '*');
            else if (name.equals(JSON_CUSTOMER_ORDER_INVOICE_TYPE))
                party.customerOrderInvoiceType = JsonHelper.readCharOrDefault(in, '*');
            else if (name.equals(JSON_CUSTOMER_SHIPPING_COST))
                party.customerShippingCost = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_CUSTOMER_PROVINCE_LEVEL_ID))
                party.customerProvinceLevelId = JsonHelper.readString(in);
            else if (name.equals(JSON_CUSTOMER_FIXED_STAMP))
                party.customerFixedStamp = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_CUSTOMER_NO_STAMP))
                party.customerNoStamp = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_CUSTOMER_MERGE_RIBA))
                party.customerMergeRiba = JsonHelper.readCharOrDefault(in, '*');
            else if (name.equals(JSON_CUSTOMER_DEFERRED_PAYMENT))
                party.customerDeferredPayment = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_CUSTOMER_SPLIT_PAYMENT))
                party.customerSplitPayment = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_SUPPLIER_FLAG))
                party.supplierFlag = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_SUPPLIER_PAYMENT_ID))
                party.supplierPaymentId = JsonHelper.readString(in);
            else if (name.equals(JSON_SUPPLIER_SHIPPING_TYPE))
                party.supplierShippingType = JsonHelper.readCharOrDefault(in, '*');
            else if (name.equals(JSON_SUPPLIER_SHIPPING))
                party.supplierShipping = JsonHelper.readString(in);
            else if (name.equals(JSON_SUPPLIER_CARRIER_ID))
                party.supplierCarrierId = JsonHelper.readString(in);
            else if (name.equals(JSON_SUPPLIER_PORT_ID))
                party.supplierPortId = JsonHelper.readString(in);
            else if (name.equals(JSON_SUPPLIER_CREDIT_LIMIT))
                party.supplierCreditLimit = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_SUPPLIER_ORDER_INVOICE_TYPE))
                party.supplierOrderInvoiceType = JsonHelper.readCharOrDefault(in, '*');
            else if (name.equals(JSON_SUPPLIER_WITHHOLDING_TYPE))
                party.supplierWithholdingType = JsonHelper.readString(in);
            else if (name.equals(JSON_SUPPLIER_DEFERRED_PAYMENT))
                party.supplierDeferredPayment = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_CARRIER_FLAG))
                party.carrierFlag = JsonHelper.readBoolean(in);
            else if (name.equals(JSON_CARRIER_MONTHLY_FEE))
                party.carrierMonthlyFee = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_CARRIER_REGISTER_NUMBER))
                party.carrierRegisterNumber = JsonHelper.readString(in);
            else if (name.equals(JSON_CARRIER_PROVISION_MIN))
                party.carrierProvisionMin = JsonHelper.readBigDecimal(in);
            else if (name.equals(JSON_CARRIER_PROVISION_MAX))
                party.carrierProvisionMax = JsonHelper.readBigDecimal(in);
            else
                in.skipValue();
        }
        // Consumes the closing brace, so the caller's reader ends up after this object, for
        // example at the next element of an array.
        in.endObject();

        return party;
    }

    /**
     * Returns a party with only constructor defaults: zero amounts, '*' codes, null strings and
     * dates, and false flags.
     */
    public static Party create() {
        return new Party();
    }

    /**
     * Background half of fetchById. It performs one POST for a single id, stores any exception in
     * error instead of throwing, and returns null in that case.
     */
    private static class FetchTask
    extends AsyncTask<Void, Void, Party> {
        private final String lookupId;
        /**
         * Kept as a field so the finally block can disconnect it; it is still null if opening the
         * connection fails.
         */
        private HttpURLConnection connection;
        /**
         * Written on the background thread and read by fetchById only after get() has returned.
         */
        private Exception error;

        FetchTask(String lookupId) {
            this.lookupId = lookupId;
        }

        /**
         * Runs on AsyncTask's background thread, so the network call never runs on the thread that
         * called execute.
         */
        protected Party doInBackground(Void... args) {
            try {
                // Sends the session's company id and the id being looked up as parameters of the
                // named server operation.
                connection = ServerSession.getInstance().openPostWithFilteredParams(
                    "GetAnagrafiche",
                    new ValueHolder[]{
                        new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()),
                        new BasicNameValue("idAnagrafica", lookupId)
                    }
                );

                // Any status other than 200 becomes a StatusCodeException carrying the code and
                // message, which the catch below records.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new StatusCodeException(
                        connection.getResponseCode(), connection.getResponseMessage()
                    );
                }

                // Decodes the body with the charset that StringUtils.charsetOf derives from the
                // Content-Type header.
                JsonReader in = new JsonReader(new InputStreamReader(
                    connection.getInputStream(),
                    StringUtils.charsetOf(connection.getContentType())
                ));

                // readIsValid runs first on the same reader, before the list is parsed.
                JsonHelper.readIsValid(in);
                // MasterDataList.parseMasterData yields a list, and only its first element is
                // returned. An empty list makes get(0) throw IndexOutOfBoundsException, which the
                // catch stores like any other failure.
                return MasterDataList.parseMasterData(in).get(0);
            } catch (Exception exception) {
                // Storing the exception instead of rethrowing it lets fetchById report the cause
                // after get(); the method then falls through to return null.
                error = exception;
            } finally {
                // Runs on success and failure alike. The null check covers a failure inside
                // openPostWithFilteredParams, before connection was assigned.
                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

    }

    public String getProvince() {
        return province;
    }

    /**
     * True when at least one of phone, fax or mobile is neither null nor empty; TextUtils.isEmpty
     * treats null and "" alike.
     */
    public boolean hasAnyPhone() {
        return !TextUtils.isEmpty(phone) || !TextUtils.isEmpty(fax) || !TextUtils.isEmpty(mobile);
    }

    public boolean isAgent() {
        return agentFlag;
    }

    public boolean isCustomer() {
        return customerFlag;
    }

    public boolean isCustomerDeferredPayment() {
        return customerDeferredPayment;
    }

    public boolean isCustomerSplitPayment() {
        return customerSplitPayment;
    }

    public boolean isSupplier() {
        return supplierFlag;
    }

    public boolean isCarrier() {
        return carrierFlag;
    }

    public void setPostalCode(String postalCode) {
        // Returns early when compareNullable reports the old and new values equal, so the cached
        // label survives a set to the same value. Otherwise the value changes and clearCache drops
        // the label. City, address, locality and province use the same pattern.
        if (StringUtils.compareNullable(this.postalCode, postalCode) == 0)
            return;

        this.postalCode = postalCode;
        clearCache();
    }

    public void setMobile(String mobile) {
        // Unlike the address setters, there is no equality check: the cached formatted number is
        // always dropped, so getFormattedMobile recomputes it on its next call.
        this.mobile = mobile;
        formattedMobile = null;
    }

    public void setCity(String city) {
        if (StringUtils.compareNullable(this.city, city) == 0)
            return;

        this.city = city;
        clearCache();
    }

    public void setCustomerDeferredPayment(boolean customerDeferredPayment) {
        this.customerDeferredPayment = customerDeferredPayment;
    }

    public void setCustomerSplitPayment(boolean customerSplitPayment) {
        this.customerSplitPayment = customerSplitPayment;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        // Always drops the cached formatted fax, as setMobile does for the mobile number.
        this.fax = fax;
        formattedFax = null;
    }

    public void setEInvoiceOfficeId(String eInvoiceOfficeId) {
        this.eInvoiceOfficeId = eInvoiceOfficeId;
    }

    public void setAddress(String address) {
        if (StringUtils.compareNullable(this.address, address) == 0)
            return;

        this.address = address;
        clearCache();
    }

    public void setLocality(String locality) {
        if (StringUtils.compareNullable(this.locality, locality) == 0)
            return;

        this.locality = locality;
        clearCache();
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public void setProvince(String province) {
        if (StringUtils.compareNullable(this.province, province) == 0)
            return;

        this.province = province;
        clearCache();
    }

    public void setPhone(String phone) {
        // Always drops the cached formatted phone, as setMobile does for the mobile number.
        this.phone = phone;
        formattedPhone = null;
    }

    public String getAgentProvinceLevelId() {
        return agentProvinceLevelId;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public void writeJson(JsonWriter out, String name)
    throws IOException {
        // Writes without the nested customer object.
        writeJsonWithCustomer(out, name, false);
    }

    public String getCustomerBankId() {
        return customerBankId;
    }

    public String getCustomerPriceListId() {
        return customerPriceListId;
    }

    public String getCustomerProvinceLevelId() {
        return customerProvinceLevelId;
    }

    public String getCustomerPaymentId() {
        return customerPaymentId;
    }

    public BigDecimal getCustomerShippingCost() {
        return customerShippingCost;
    }

    public String getTaxCode() {
        return taxCode;
    }

    /**
     * Writes only the outbound subset of fields; ids, birth data, flags and most of the agent,
     * customer, supplier and carrier data are not sent.
     */
    public void writeJsonWithCustomer(JsonWriter out, String name, boolean includeCustomer)
    throws IOException {
        // A null or empty name writes the object with no preceding member name, which suits a
        // top-level value or an array element. Otherwise the object becomes the value of that
        // member, so the writer must already be inside an object.
        if (!TextUtils.isEmpty(name))
            out.name(name);
        out.beginObject();

        // How null values come out is decided by JsonHelper.writeString.
        JsonHelper.writeString(out, "PartitaIva", vatNumber);
        JsonHelper.writeString(out, "CodiceFiscale", taxCode);
        JsonHelper.writeString(out, "Descrizione", description);
        JsonHelper.writeString(out, "Cognome", surname);
        JsonHelper.writeString(out, "Nome", firstName);

        JsonHelper.writeString(out, "Indirizzo", address);
        JsonHelper.writeString(out, "Citta", city);
        JsonHelper.writeString(out, "Localita", locality);
        JsonHelper.writeString(out, "Cap", postalCode);
        JsonHelper.writeString(out, "Provincia", province);

        JsonHelper.writeString(out, "Telefono", phone);
        JsonHelper.writeString(out, "Fax", fax);
        JsonHelper.writeString(out, "Cellulare", mobile);
        JsonHelper.writeString(out, "Email", email);

        JsonHelper.writeString(out, "IDNazione", countryId);
        JsonHelper.writeString(out, "IDUfficioFE", eInvoiceOfficeId);

        // When requested, a nested object carries only customerFixedStamp and customerNoStamp.
        if (includeCustomer) {
            out.name("AziCliente");
            out.beginObject();
            JsonHelper.writeBoolean(out, "BolliFix", customerFixedStamp);
            JsonHelper.writeBoolean(out, "NoBolli", customerNoStamp);
            out.endObject();
        }

        // Closes the object opened above; the beginObject and endObject calls must stay balanced,
        // or the JsonWriter throws.
        out.endObject();
    }

    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public String getPartyId() {
        return partyId;
    }

    public String getEInvoiceOfficeId() {
        return eInvoiceOfficeId;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Computed once by MoneyUtils.formatAddress from this party, then reused until an address
     * setter changes a value and calls clearCache.
     */
    public String getFormattedAddress() {
        if (cachedLabel == null)
            cachedLabel = MoneyUtils.formatAddress(this);

        return cachedLabel;
    }

    // Returns the full address on a single string.

    public String getFullAddress() {
        // Builds the postal code, city and province tail first, then joins it after street and
        // locality. Separators are added only when text precedes them, so missing parts leave no
        // stray spaces or commas. For example, postal code "12345", city "Town", province "PR",
        // address "Main St 1" and an empty locality give "Main St 1,12345 Town,PR"; all empty give
        // "".
        StringBuilder buffer = new StringBuilder();

        if (!TextUtils.isEmpty(postalCode)) {
            if (buffer.length()>0) buffer.append(" ");
            buffer.append(postalCode);
        }
        if (!TextUtils.isEmpty(city)) {
            if (buffer.length()>0) buffer.append(" ");
            buffer.append(city);
        }
        if (!TextUtils.isEmpty(province)) {
            // Province joins with a comma and no space, while postal code and city join with a
            // space.
            if (buffer.length()>0) buffer.append(",");
            buffer.append(province);
        }

        StringBuilder fullAddress = new StringBuilder();

        if (!TextUtils.isEmpty(address))
            fullAddress.append(address);

        if (!TextUtils.isEmpty(locality)) {
            if (fullAddress.length()>0) fullAddress.append(",");
            fullAddress.append(locality);
        }

        // The tail is appended as a whole, preceded by a comma only when street or locality text
        // is already there.
        if (buffer.length()>0) {
            if (fullAddress.length()>0) fullAddress.append(",");
            fullAddress.append(buffer);
        }

        return fullAddress.toString();
    }

    // Returns the formatted mobile phone number, or null if empty.

    public String getFormattedMobile() {
        // A null or empty mobile returns null before the cache is consulted. Otherwise the
        // StringUtils.stripPathSeparators result is computed once and kept until setMobile clears
        // it.
        if (TextUtils.isEmpty(mobile))
            return null;

        if (formattedMobile == null)
            formattedMobile = StringUtils.stripPathSeparators(mobile);
        return formattedMobile;
    }

    public String getEmailLower() {
        // Returns null for a null or empty email. Otherwise it lowercases on every call with no
        // caching; String.toLowerCase() without arguments follows the default locale.
        if (TextUtils.isEmpty(email))
            return null;
        return email.toLowerCase();
    }

    // Returns the formatted fax number, or null if empty.

    public String getFormattedFax() {
        // Same scheme as getFormattedMobile, cleared by setFax.
        if (TextUtils.isEmpty(fax))
            return null;

        if (formattedFax == null)
            formattedFax = StringUtils.stripPathSeparators(fax);

        return formattedFax;
    }

    // Returns the formatted phone number, or null if empty.

    public String getFormattedPhone() {
        // Same scheme as getFormattedMobile, cleared by setPhone.
        if (TextUtils.isEmpty(phone))
            return null;

        if (formattedPhone == null)
            formattedPhone = StringUtils.stripPathSeparators(phone);

        return formattedPhone;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Writes every field in a fixed order that the Parcel constructor reads back one for one;
     * adding, removing or reordering a field here needs the same change there.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(partyId);
        out.writeString(description);
        out.writeString(vatNumber);
        out.writeString(taxCode);
        out.writeString(surname);
        out.writeString(firstName);

        out.writeString(address);
        out.writeString(city);
        out.writeString(locality);
        out.writeString(postalCode);
        out.writeString(province);

        out.writeString(sex);
        out.writeString(birthPlace);
        out.writeString(birthProvince);
        // Values other than strings go through ParcelUtils helpers, each paired with the matching
        // read call in the Parcel constructor.
        ParcelUtils.writeDate(birthDate, out);
        out.writeString(phone);
        out.writeString(fax);
        out.writeString(mobile);
        out.writeString(email);
        out.writeString(website);
        out.writeString(countryId);
        out.writeString(eInvoiceOfficeId);
        out.writeString(imageId);
        out.writeString(notes);
        ParcelUtils.writeBoolean(usedFlag, out);
        ParcelUtils.writeBoolean(preFlag, out);
        out.writeString(preActivity);
        out.writeString(preGrouping);
        ParcelUtils.writeBoolean(preHighlighted, out);
        ParcelUtils.writeBoolean(preCertified, out);
        ParcelUtils.writeBoolean(prePrivacy, out);
        ParcelUtils.writeBoolean(preObsolete, out);
        ParcelUtils.writeBoolean(preBlocked, out);
        out.writeString(preReference1);
        out.writeString(preReference2);
        out.writeString(preReference3);
        ParcelUtils.writeBoolean(preInCustomerSupplierList, out);
        out.writeString(preCurrencyId);
        out.writeString(preNotes);
        ParcelUtils.writeBoolean(agentFlag, out);
        out.writeString(agentProvinceLevelId);
        out.writeString(agentAreaHeadId);
        ParcelUtils.writeBigDecimal(agentHeadProvisionPercent, out);
        ParcelUtils.writeBigDecimal(agentPointsPercent, out);
        ParcelUtils.writeBigDecimal(agentMonthlyFee, out);
        out.writeString(agentRoleNumber);
        ParcelUtils.writeDate(agentRoleDate, out);
        out.writeString(agentChamberNumber);
        ParcelUtils.writeDate(agentChamberDate, out);
        out.writeString(agentEnasarcoNumber);
        ParcelUtils.writeDate(agentEnasarcoDate, out);
        ParcelUtils.writeBigDecimal(agentProvisionMin, out);
        ParcelUtils.writeBigDecimal(agentProvisionMax, out);
        ParcelUtils.writeBoolean(customerFlag, out);
        out.writeString(customerVatExemptionId);
        // Payment id before bank id, matching the read order in the Parcel constructor.
        out.writeString(customerPaymentId);
        out.writeString(customerBankId);
        ParcelUtils.writeChar(customerShippingType, out);
        out.writeString(customerShipping);
        out.writeString(customerCarrierId);
        out.writeString(customerPortId);
        out.writeString(customerAgentId);
        out.writeString(customerPriceListId);
        ParcelUtils.writeChar(customerInvoiceType, out);
        ParcelUtils.writeChar(customerDdtGroupingType, out);
        ParcelUtils.writeChar(customerOrderInvoiceType, out);
        ParcelUtils.writeBigDecimal(customerCreditLimit, out);
        ParcelUtils.writeBigDecimal(customerShippingCost, out);
        out.writeString(customerProvinceLevelId);
        ParcelUtils.writeBoolean(customerFixedStamp, out);
        ParcelUtils.writeBoolean(customerNoStamp, out);
        // The merge code is parcelled as a char, not as a boolean like the stamp flags around it.
        ParcelUtils.writeChar(customerMergeRiba, out);
        ParcelUtils.writeBoolean(customerDeferredPayment, out);
        ParcelUtils.writeBoolean(customerSplitPayment, out);
        ParcelUtils.writeBoolean(supplierFlag, out);
        out.writeString(supplierPaymentId);
        ParcelUtils.writeChar(supplierShippingType, out);
        out.writeString(supplierShipping);
        out.writeString(supplierCarrierId);
        out.writeString(supplierPortId);
        ParcelUtils.writeBigDecimal(supplierCreditLimit, out);
        ParcelUtils.writeChar(supplierOrderInvoiceType, out);
        out.writeString(supplierWithholdingType);
        ParcelUtils.writeBoolean(supplierDeferredPayment, out);
        ParcelUtils.writeBoolean(carrierFlag, out);
        ParcelUtils.writeBigDecimal(carrierMonthlyFee, out);
        out.writeString(carrierRegisterNumber);
        ParcelUtils.writeBigDecimal(carrierProvisionMin, out);
        ParcelUtils.writeBigDecimal(carrierProvisionMax, out);
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLocality() {
        return locality;
    }

}
