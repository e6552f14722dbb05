/*
 * Holds one document record: a long run of scalar header, party, payment, total and order fields,
 * plus four lists of MovementRow, VatSummary, DueDocument and AgentCommission items. An instance
 * is built in one of two ways: fromJson reads it from a JSON object, and the Parcel constructor
 * rebuilds it from the bytes writeToParcel produced. Both ways start from the no-argument
 * constructor, so a value that is never supplied keeps the default set there: zero amounts, marker
 * characters such as '*' and empty lists. The parcel form is purely positional, so the constructor
 * must read every field, then each list's count and elements, in exactly the order writeToParcel
 * writes them. Once built, the object is read through getters and a few derived values: the cause
 * description fallback, the deposit sum, formatted addresses and a cached sum over the VAT summary
 * lines.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import app.util.JsonHelper;
import app.util.MoneyUtils;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Both constructors are private, so instances come only from CREATOR and fromJson. There are no
 * setters, so after construction the only changes possible go through the live lists returned by
 * getRighe, getRiepilogoIva and getScadenze.
 */
public class InvoiceDocument implements Parcelable
{
	/**
	 * Written first to the parcel and read first back, so it anchors the positional layout. As a
	 * primitive long it stays 0 when the JSON has no IDDocumento key.
	 */
	private long idDocumento; // xml tag IDDocumento		
	private Date docData; // xml tag DocDataDoc
	private String idFiliale; // xml tag IDFiliale
	
	private String docIdNumDoc; // xml tag DocIDNumDoc
	/**
	 * Starts as BigDecimal.ZERO rather than null, so getDocNumDoc returns ZERO when the DocNumDoc
	 * key is absent.
	 */
	private BigDecimal docNumDoc; // xml tag DocNumDoc		
	private String docIdNumInt; // xml tag DocIDNumInt	
	private BigDecimal docNumInt; // xml tag DocNumInt	
	/**
	 * Defaults to 'n'. fromJson passes the same 'n' as the fallback to readCharOrDefault, so an
	 * absent key and a value read with its fallback leave the same character.
	 */
	private char docTipoAnagrafica; // xml tag DocTipoAnagrafica	
	
	private String docPartitaIva; 		// xml tag DocPartitaIva
	private String docCodiceFiscale; 	// xml tag DocCodiceFiscale
	private String priIdAnagrafica; // xml tag PriIDAnagrafica
	private String priDescAnagrafica; // xml tag PriDescAnagrafica	
	private String priIndirizzo; // xml tag PriIndirizzo
	private String priCitta; // xml tag PriCitta
	private String priLocalita; // xml tag PriLocalita
	private String priCap; // xml tag PriCap
	private String priProvincia; // xml tag PriProvincia
	private String priIdNazione; // xml tag PriIDNazione
	
	// ==== INTESTATARIO (SE IDEM IL PRI) ===== 	
	private String docIdAnagrafica; // xml tag DocIDAnagrafica	
	private String docDescAnagrafica; // xml tag DocDescAnagrafica	
	private boolean docIndirizzoIdem; // xml tag DocIndirizzoIdem
	private String docIndirizzo; // xml tag DocIndirizzo
	private String docCitta; // xml tag DocCitta
	private String docLocalita; // xml tag DocLocalita
	private String docCap; // xml tag DocCap
	private String docProvincia; // xml tag DocProvincia
	private String docIdNazione; // xml tag DocIDNazione
	
	// ==== DESTINATARIO === (SE IDEM IL PRI)
	private String merIdAnagrafica; // xml tag MerIDAnagrafica	
	private String merDescAnagrafica; // xml tag MerDescAnagrafica	
	/**
	 * When true, formatMerAddress returns null and ignores the mer address fields below, whatever
	 * they hold. The flag alone decides; the fields are not compared with the pri ones.
	 */
	private boolean merIndirizzoIdem; // xml tag MerIndirizzoIdem	
	private String merIndirizzo; // xml tag MerIndirizzo
	private String merCitta; // xml tag MerCitta
	private String merLocalita; // xml tag MerLocalita
	private String merCap; // xml tag MerCap
	private String merProvincia; // xml tag MerProvincia
	private String merIdNazione; // xml tag MerIDNazione	
	
	private boolean priIsBolliFix; // xml tag PriIsBolliFix
	private boolean priIsNoBolli; // xml tag PriIsNoBolli
	private Date docDataComp; // xml tag DocDataComp	
	private String docGruppo; // xml tag DocGruppo	
	private String docPartita; // xml tag DocPartita
	private String docCup; // xml tag DocCUP
	private String docCig; // xml tag DocCIG
		
	// CAUSALE MOVIMENTO / DOCUMENTO
	private String idCauMov; // xml tag IDCauMov	
	private String descCauMov; // xml tag DescCauMov
	private String tipoCauMov; // xml tag TipoCauMov
	private String descCauDoc; // xml tag DescCauDoc	
	private String tipoCauDoc; // xml tag TipoCauDoc		

	// AGGIUNTIVI
	private String aggIv;
	/**
	 * The Agg values from aggIv down to aggPrzUlt come from the JSON keys AggIV through AggPrzUlt.
	 * They are carried through parcels as twelve strings and two booleans, in declaration order.
	 */
	private String aggCa;
	private String aggCg;
	private String aggSv;
	private String aggSg;
	private String aggIc;
	private String aggOf;
	private String aggIp;
	private String aggIr;
	private String aggP1;
	private boolean aggQta;
	private boolean aggVal;
	private String aggCosUlt;
	private String aggPrzUlt;	

	/**
	 * A single character that defaults to '*', both here and as the fallback fromJson gives to
	 * readCharOrDefault for SegnoScadenze.
	 */
	private char segnoScadenze; // xml tag SegnoScadenze	
	private boolean optAccompEnabled;  	// xml tag OptAccompEnabled
	private boolean optProvviEnabled; 	// xml tag OptProvviEnabled
	private boolean optScorpEnabled; 	// xml tag OptScorpEnabled
	/**
	 * Defaults to '*', the same character fromJson uses as its fallback for OptUMDefault.
	 */
	private char optUmDefault;	    	// xml tag OptUMDefault
	
	private String docIdAgente; // xml tag DocIDAgente
	private String docDescAgente; // xml tag DocDescAgente		
	private String docLivProvAge;	// xml tag DocLivProvAge	
	
	private String docNoteTestata; // xml tag DocNoteTestata	
	private String docNotePiede; // xml tag DocNotePiede	
	
	private String docIdIvaEsente; // xml tag DocIDIvaEsente
	private String docIdIvaSpese; // xml tag DocIDIvaSpese
	private String docIdIvaBolli; // xml tag DocIDIvaBolli
	private String docIdIvaBolliFix; // xml tag DocIDIvaBolliFix
	
	private String docIdMagazzino; // xml tag DocIDMagazzino
	private String docIdMagazzinoDest; // xml tag DocIDMagazzinoDest	
	private String docIdListino; // xml tag DocIDListino
	
	// VETTORE E ALTRI DATI OPTIONALS
	private String docIdVettore;
	private String docDescVettore;
	private String docPorto;
	private String docTrasporto;
	private String docBuyer;
	private String docAspetto;
	/**
	 * Read from the DocTipoSpedizione key with '*' as fallback, matching the constructor default.
	 * docTipoCaricatore below follows the same rule.
	 */
	private char docTipoSpedizione;
	private String docSpedizione;
	private char docTipoCaricatore;
	private String docIdCaricatore;
	
	// PAGAMENTO
	private String idPagamento; // xml tag IDPagamento
	private String descPagamento; // xml tag DescPagamento
	/**
	 * When fromJson reads the PagTipoDataInizio key, it also copies the value into
	 * pagTipoDataInizioSecondary, so the two agree after a JSON build.
	 */
	private char pagTipoDataInizio; // xml tag PagTipoDataInizio
	private short pagGiornoInizio; // xml tag PagGiornoInizio
	private String pagMesiEsclusi; // xml tag PagMesiEsclusi 
	private short pagGiornoMesiEsclusi; // xml tag PagGiornoMesiEsclusi
	private char pagTipoGiorni; // xml tag PagTipoGiorni
	/**
	 * Filled together with pagTipoDataInizio from the same JSON key. The parcel stores it as its
	 * own char, written right after pagTipoGiorni.
	 */
	private char pagTipoDataInizioSecondary; // xml tag PagTipoDataInizio
	/**
	 * Unlike most marker chars here, this one defaults to '0', both in the constructor and as the
	 * fallback passed to readCharOrDefault.
	 */
	private char pagTipoRate;	 	// xml tag PagTipoRate 
	/**
	 * Null until a PagDataInizio key supplies a date. The parcel goes through
	 * ParcelUtils.writeDate and readDate, which must handle that null case symmetrically.
	 */
	private Date pagDataInizio; // xml tag PagDataInizio 
	
	// BANCA
	private String idBanca;	 	// xml tag IDBanca
	private String descBanca;	// xml tag DescBanca
	
	// TOTALI DOCUMENTO
	private String idValuta;	// xml tag IDValuta
	private Date docDataValuta; // xml tag DocDataValuta
	private BigDecimal docRatioValuta; // xml tag DocRatioValuta
	private BigDecimal docPeso; // xml tag DocPeso
	private BigDecimal docVolume; // xml tag DocVolume
	/**
	 * A primitive long, so it is 0 when DocColli is absent. It is written with Parcel.writeLong
	 * directly rather than through ParcelUtils.
	 */
	private long docColli; // xml tag DocColli
	private Date docDataTrasp;	// xml tag DocDataTrasp
	private BigDecimal docSpeseIncasso; // xml tag DocSpeseIncasso
	private BigDecimal docSpeseTrasporto; // xml tag DocSpeseTrasporto
	private BigDecimal docSpeseAccessorie; // xml tag DocSpeseAccessorie
	/**
	 * This field, docCaparraBan and docCaparraAss are the three amounts getTotaleCaparre adds, so
	 * each must be non-null when that method runs.
	 */
	private BigDecimal docCaparra; // xml tag DocCaparra
	private BigDecimal docCaparraBan; // xml tag DocCaparraBan
	private BigDecimal docCaparraAss; // xml tag DocCaparraAss
	private boolean docIsBolliFix; // xml tag DocIsBolliFix
	private BigDecimal docBolliFix; // xml tag DocBolliFix
	private BigDecimal docSconto1; // xml tag DocSconto1
	private BigDecimal docSconto2; // xml tag DocSconto2
	private BigDecimal docSconto3; // xml tag DocSconto3
	private Date ordDataCons; //xml tag OrdDataCons
	private Date ordDataScad; //xml tag OrdDataScad	
	private boolean optRiepFat; // xml tag OptRiepFat	
	/**
	 * The totals from docTotImp to docTotalePag are stored as read from JSON or the parcel.
	 * Nothing in this class recomputes them from the rows or the VAT summary.
	 */
	private BigDecimal docTotImp; // xml tag DocTotImp
	private BigDecimal docTotIva; // xml tag DocTotIva
	private BigDecimal docTotImpSco; // xml tag DocTotImpSco
	private BigDecimal docTotIvaSco; // xml tag DocTotIvaSco
	private BigDecimal docTotaleLordo; // xml tag DocTotaleLordo 
	private BigDecimal docTotaleScontato; // xml tag DocTotaleScontato
	private BigDecimal docTotBolli; // xml tag DocTotBolli
	private BigDecimal docTotale; // xml tag DocTotale
	private BigDecimal docTotalePag; // xml tag DocTotalePag
	
	// ORDINE
	private String ordNumOrdRif; // xml tag OrdNumOrdRif
	private Date ordDataOrdRif;	// xml tag OrdDataOrdRif
	private String docRiferimento; // xml tag DocRiferimento
	private char ordTipoEvasione; // xml tag OrdTipoEvasione
	private boolean ordInSpediz; // xml tag OrdInSpediz
	private boolean ordPerdResiduo; // xml tag OrdPerdResiduo
	private char ordTipoPrezzo; // xml tag OrdTipoPrezzo
	/**
	 * Defaults to '*', as do docStato, tipoLinkDdt and optTipoContab. fromJson uses '*' as the
	 * fallback for each of them.
	 */
	private char ordAvanzamento; // xml tag OrdAvanzamento	
	private Date ordDataUltAvanz; // xml tag OrdDataUltAvanz	
	private char docStato; // xml tag DocStato
	/**
	 * The three linked identifiers are primitive longs, so an absent key leaves 0.
	 */
	private long idLinkedDdt; // xml tag IDLinkedDDT 	
	private long idLinkedOrd;	// xml tag IDLinkedOrd
	private boolean isGenFatt;	// xml tag IsGenFatt
	private char tipoLinkDdt;	// xml tag TipoLinkDDT  
	private long idLinkedReg;	// xml tag IDLinkedReg
	private char optTipoContab;	// xml tag OptTipoContab 
	/**
	 * These two flags default to false and are filled from the OptEsigDifferita and OptSplitPay
	 * keys.
	 */
	private boolean optEsigDifferita;
	private boolean optSplitPay;
    
    /**
     * The last scalar field in the parcel layout. The Parcel constructor reads it immediately
     * before the four list counts.
     */
    private String idContratto;  
    
	/**
	 * The four lists are final and are created by the no-argument constructor, so they are never
	 * null. Both build paths only append to them and never replace them.
	 */
	private final List<MovementRow> righe;
	private final List<VatSummary> riepilogoIva;
	private final List<DueDocument> scadenze;
	private final List<AgentCommission> provvigioni;
		 
	/**
	 * Stays null until getTotaleIva first runs. It is neither parceled nor read from JSON, so an
	 * instance rebuilt from a parcel starts with null and recomputes the sum from its own
	 * riepilogoIva.
	 */
	private BigDecimal totaleIvaCache;
	
	/**
	 * Sets the baseline both build paths rely on: BigDecimal amounts become ZERO and chars get
	 * marker values. Strings and Dates are left null, booleans false and numeric primitives 0.
	 */
	private InvoiceDocument()
	{	
		docNumDoc = BigDecimal.ZERO;
		docNumInt = BigDecimal.ZERO;		
		docTipoAnagrafica = 'n';	
		// '*' seeds most char codes and matches the fallbacks used in fromJson. A field therefore
		// holds the same value whether its key was missing or was read with its fallback.
		segnoScadenze = '*';
		optUmDefault = '*';
		docTipoSpedizione = '*';
		docTipoCaricatore = '*';
		pagTipoDataInizio = '*';
		pagTipoGiorni = '*';		
		pagTipoDataInizioSecondary = '*';
		pagTipoRate = '0';
		// Amounts start at ZERO rather than null, so arithmetic such as getTotaleCaparre works
		// when the JSON omits those keys.
		docRatioValuta = BigDecimal.ZERO;	
		docPeso = BigDecimal.ZERO;
		docVolume = BigDecimal.ZERO;
		docSpeseIncasso = BigDecimal.ZERO;
		docSpeseTrasporto = BigDecimal.ZERO;
		docSpeseAccessorie = BigDecimal.ZERO;
		docCaparra = BigDecimal.ZERO;
		docCaparraBan = BigDecimal.ZERO;
		docCaparraAss = BigDecimal.ZERO;
		docBolliFix = BigDecimal.ZERO;
		docSconto1 = BigDecimal.ZERO;
		docSconto2 = BigDecimal.ZERO;
		docSconto3 = BigDecimal.ZERO;
		docTotImp = BigDecimal.ZERO;
		docTotIva = BigDecimal.ZERO;
		docTotImpSco = BigDecimal.ZERO;
		docTotIvaSco = BigDecimal.ZERO;
		docTotaleLordo = BigDecimal.ZERO;
		docTotaleScontato = BigDecimal.ZERO;
		docTotBolli = BigDecimal.ZERO;
		docTotale = BigDecimal.ZERO;
		docTotalePag = BigDecimal.ZERO;
		// ordTipoEvasione defaults to 'i' and ordTipoPrezzo to 'n'. These are the same characters
		// fromJson passes as fallbacks for those keys.
		ordTipoEvasione = 'i';
		ordTipoPrezzo = 'n'; 
		ordAvanzamento = '*'; 
		docStato = '*'; 
		tipoLinkDdt = '*';
		optTipoContab = '*';
		
		// Final fields must be assigned in every constructor; the Parcel constructor gets these
		// lists by calling this() first.
		righe = new ArrayList<MovementRow>();
		riepilogoIva = new ArrayList<VatSummary>();
		scadenze = new ArrayList<DueDocument>();
		provvigioni = new ArrayList<AgentCommission>();
	}
	
	/**
	 * Rebuilds an instance from a parcel written by writeToParcel. There are no field tags, so
	 * each read must be the same kind and in the same position as its write, or every later field
	 * is misread.
	 */
	private InvoiceDocument(Parcel in)
	{
		// Runs the default constructor first so the four lists exist before the loops below append
		// to them. The scalar defaults it sets are then overwritten one by one.
		this();
		
		idDocumento = in.readLong();
		// Dates, BigDecimals, chars, booleans and shorts go through ParcelUtils pairs (readDate
		// with writeDate, and so on). Each field must use the matching pair on both sides, because
		// a read consumes exactly what its paired write produced.
		docData = ParcelUtils.readDate(in);
		idFiliale = in.readString();
		
		docIdNumDoc = in.readString();
		docNumDoc = ParcelUtils.readBigDecimal(in);
		docIdNumInt = in.readString();
		docNumInt = ParcelUtils.readBigDecimal(in);
		docTipoAnagrafica = ParcelUtils.readChar(in);				
		docPartitaIva = in.readString();
		docCodiceFiscale = in.readString();
		priIdAnagrafica = in.readString();
		priDescAnagrafica = in.readString();
		priIndirizzo = in.readString();
		priCitta = in.readString();
		priLocalita = in.readString();
		priCap = in.readString();
		priProvincia = in.readString();
		priIdNazione = in.readString();			
		docIdAnagrafica = in.readString();
		docDescAnagrafica = in.readString();
		docIndirizzoIdem = ParcelUtils.readBoolean(in);
		docIndirizzo = in.readString();
		docCitta = in.readString();
		docLocalita = in.readString();
		docCap = in.readString();
		docProvincia = in.readString();
		docIdNazione = in.readString();
		merIdAnagrafica = in.readString();
		merDescAnagrafica = in.readString();
		merIndirizzoIdem = ParcelUtils.readBoolean(in);
		merIndirizzo = in.readString();
		merCitta = in.readString();
		merLocalita = in.readString();
		merCap = in.readString();
		merProvincia = in.readString();
		merIdNazione = in.readString();		
		priIsBolliFix = ParcelUtils.readBoolean(in);
		priIsNoBolli = ParcelUtils.readBoolean(in);
		docDataComp = ParcelUtils.readDate(in);
		docGruppo = in.readString();
		docPartita = in.readString();
		docCup = in.readString();
		docCig = in.readString();		
		idCauMov = in.readString();
		descCauMov = in.readString();
		tipoCauMov = in.readString();
		descCauDoc = in.readString();
		tipoCauDoc = in.readString();
		aggIv = in.readString();
		aggCa = in.readString();
		aggCg = in.readString();
		aggSv = in.readString();
		aggSg = in.readString();
		aggIc = in.readString();
		aggOf = in.readString();
		aggIp = in.readString();
		aggIr = in.readString();
		aggP1 = in.readString();
		aggQta = ParcelUtils.readBoolean(in);
		aggVal = ParcelUtils.readBoolean(in);
		aggCosUlt = in.readString();
		aggPrzUlt = in.readString();		
		segnoScadenze = ParcelUtils.readChar(in);
		optAccompEnabled = ParcelUtils.readBoolean(in);
		optProvviEnabled = ParcelUtils.readBoolean(in);
		optScorpEnabled = ParcelUtils.readBoolean(in);
		optUmDefault = ParcelUtils.readChar(in);		
		docIdAgente = in.readString();
		docDescAgente = in.readString();
		docLivProvAge = in.readString();	
		docNoteTestata= in.readString();
		docNotePiede= in.readString();		
		docIdIvaEsente = in.readString();
		docIdIvaSpese = in.readString();
		docIdIvaBolli = in.readString();
		docIdIvaBolliFix = in.readString();		
		docIdMagazzino = in.readString();
		docIdMagazzinoDest = in.readString();
		docIdListino = in.readString();		
		docIdVettore = in.readString();
		docDescVettore = in.readString();
		docPorto = in.readString();
		docTrasporto = in.readString();
		docBuyer = in.readString();
		docAspetto = in.readString();	
		docTipoSpedizione = ParcelUtils.readChar(in);
		docSpedizione = in.readString();
		docTipoCaricatore = ParcelUtils.readChar(in);
		docIdCaricatore = in.readString();	
		idPagamento = in.readString();
		descPagamento = in.readString();
		pagTipoDataInizio = ParcelUtils.readChar(in);
		pagGiornoInizio = ParcelUtils.readShort(in);
		pagMesiEsclusi = in.readString();
		pagGiornoMesiEsclusi = ParcelUtils.readShort(in);
		pagTipoGiorni = ParcelUtils.readChar(in);
		pagTipoDataInizioSecondary = ParcelUtils.readChar(in);
		pagTipoRate = ParcelUtils.readChar(in);
		pagDataInizio = ParcelUtils.readDate(in);
		idBanca = in.readString();
		descBanca = in.readString();		
		idValuta = in.readString();
		docDataValuta = ParcelUtils.readDate(in);
		docRatioValuta = ParcelUtils.readBigDecimal(in);
		docPeso = ParcelUtils.readBigDecimal(in);
		docVolume = ParcelUtils.readBigDecimal(in);
		docColli = in.readLong();
		docDataTrasp = ParcelUtils.readDate(in);
		docSpeseIncasso = ParcelUtils.readBigDecimal(in);
		docSpeseTrasporto = ParcelUtils.readBigDecimal(in);				
		docSpeseAccessorie = ParcelUtils.readBigDecimal(in);		
		docCaparra = ParcelUtils.readBigDecimal(in);
		docCaparraBan = ParcelUtils.readBigDecimal(in);
		docCaparraAss = ParcelUtils.readBigDecimal(in);
		docIsBolliFix = ParcelUtils.readBoolean(in);
		docBolliFix = ParcelUtils.readBigDecimal(in);
		docSconto1 = ParcelUtils.readBigDecimal(in);	
		docSconto2 = ParcelUtils.readBigDecimal(in);
		docSconto3 = ParcelUtils.readBigDecimal(in);
		ordDataCons = ParcelUtils.readDate(in);
		ordDataScad = ParcelUtils.readDate(in);	
		optRiepFat = ParcelUtils.readBoolean(in);
		docTotImp = ParcelUtils.readBigDecimal(in);
		docTotIva = ParcelUtils.readBigDecimal(in);
		docTotImpSco = ParcelUtils.readBigDecimal(in);				
		docTotIvaSco = ParcelUtils.readBigDecimal(in);
		docTotaleLordo = ParcelUtils.readBigDecimal(in);
		docTotaleScontato = ParcelUtils.readBigDecimal(in);
		docTotBolli = ParcelUtils.readBigDecimal(in);	
		docTotale = ParcelUtils.readBigDecimal(in);
		docTotalePag = ParcelUtils.readBigDecimal(in);
		ordNumOrdRif = in.readString();	
		ordDataOrdRif = ParcelUtils.readDate(in);
		docRiferimento = in.readString();
		ordTipoEvasione = ParcelUtils.readChar(in);
		ordInSpediz = ParcelUtils.readBoolean(in);
		ordPerdResiduo = ParcelUtils.readBoolean(in);
		ordTipoPrezzo = ParcelUtils.readChar(in);
		ordAvanzamento = ParcelUtils.readChar(in);
		ordDataUltAvanz = ParcelUtils.readDate(in);	
		docStato = ParcelUtils.readChar(in);
		idLinkedDdt = in.readLong();
		idLinkedOrd = in.readLong();	
		isGenFatt = ParcelUtils.readBoolean(in);
		tipoLinkDdt = ParcelUtils.readChar(in);
		idLinkedReg = in.readLong();
		optTipoContab = ParcelUtils.readChar(in);		
		optEsigDifferita = ParcelUtils.readBoolean(in);
		optSplitPay = ParcelUtils.readBoolean(in);
        // idContratto closes the scalar section; the list blocks follow in the order righe,
        // riepilogoIva, scadenze, provvigioni.
        idContratto = in.readString();
		
		// count and item are reused by all four list loops.
		int count;
		Object item;
		
		// Each list block starts with the int count writeToParcel wrote from size(). For example,
		// a count of 3 is followed by three readValue calls, and a count of 0 reads no elements.
		count = in.readInt();
		
		for(int i=0; i < count; i++)
		{
			// The class loader lets the parcel resolve the concrete class of the stored value. The
			// cast below throws ClassCastException if the value at this position is of another
			// type.
			item = in.readValue(MovementRow.class.getClassLoader());
			
			// Elements are appended in the order they were written, so row positions survive the
			// round trip; getRiga(0) returns the first row written.
			righe.add((MovementRow)item);
		}
		
		// The VAT summary block uses the same count-then-values scheme and must sit right after
		// the rows block, as in writeToParcel.
		count = in.readInt();
		
		for(int i=0; i < count; i++)
		{
			item = in.readValue(VatSummary.class.getClassLoader());
			
			riepilogoIva.add((VatSummary)item);
		}
		
		// The scadenze block comes third.
		count = in.readInt();
		
		for(int i=0; i < count; i++)
		{
			item = in.readValue(DueDocument.class.getClassLoader());
			
			scadenze.add((DueDocument)item);
		}
		
		// The provvigioni block comes last and is read the same way, so it survives a parcel round
		// trip with the rest.
		count = in.readInt();
		
		for(int i=0; i < count; i++)
		{
			item = in.readValue(AgentCommission.class.getClassLoader());
			
			provvigioni.add((AgentCommission)item);
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(idDocumento);
		ParcelUtils.writeDate(docData, dest);
		dest.writeString(idFiliale);
		
		dest.writeString(docIdNumDoc);
		ParcelUtils.writeBigDecimal(docNumDoc, dest);
		dest.writeString(docIdNumInt);
		ParcelUtils.writeBigDecimal(docNumInt, dest);
		ParcelUtils.writeChar(docTipoAnagrafica, dest);				
		dest.writeString(docPartitaIva);
		dest.writeString(docCodiceFiscale);
		dest.writeString(priIdAnagrafica);
		dest.writeString(priDescAnagrafica);	
		dest.writeString(priIndirizzo);
		dest.writeString(priCitta);
		dest.writeString(priLocalita);
		dest.writeString(priCap);
		dest.writeString(priProvincia);
		dest.writeString(priIdNazione);			
		dest.writeString(docIdAnagrafica);
		dest.writeString(docDescAnagrafica);
		ParcelUtils.writeBoolean(docIndirizzoIdem, dest);
		dest.writeString(docIndirizzo);
		dest.writeString(docCitta);
		dest.writeString(docLocalita);
		dest.writeString(docCap);
		dest.writeString(docProvincia);
		dest.writeString(docIdNazione);
		dest.writeString(merIdAnagrafica);
		dest.writeString(merDescAnagrafica);
		ParcelUtils.writeBoolean(merIndirizzoIdem, dest);
		dest.writeString(merIndirizzo);
		dest.writeString(merCitta);
		dest.writeString(merLocalita);
		dest.writeString(merCap);
		dest.writeString(merProvincia);
		dest.writeString(merIdNazione);	
		ParcelUtils.writeBoolean(priIsBolliFix, dest);
		ParcelUtils.writeBoolean(priIsNoBolli, dest);
		ParcelUtils.writeDate(docDataComp, dest);
		dest.writeString(docGruppo);
		dest.writeString(docPartita);
		dest.writeString(docCup);
		dest.writeString(docCig);		
		dest.writeString(idCauMov);
		dest.writeString(descCauMov);
		dest.writeString(tipoCauMov);
		dest.writeString(descCauDoc);
		dest.writeString(tipoCauDoc);
		dest.writeString(aggIv);
		dest.writeString(aggCa);
		dest.writeString(aggCg);
		dest.writeString(aggSv);
		dest.writeString(aggSg);
		dest.writeString(aggIc);
		dest.writeString(aggOf);
		dest.writeString(aggIp);
		dest.writeString(aggIr);
		dest.writeString(aggP1);
		ParcelUtils.writeBoolean(aggQta, dest);
		ParcelUtils.writeBoolean(aggVal, dest);
		dest.writeString(aggCosUlt);
		dest.writeString(aggPrzUlt);		
		ParcelUtils.writeChar(segnoScadenze, dest);
		ParcelUtils.writeBoolean(optAccompEnabled, dest);
		ParcelUtils.writeBoolean(optProvviEnabled, dest);
		ParcelUtils.writeBoolean(optScorpEnabled, dest);
		ParcelUtils.writeChar(optUmDefault, dest);		
		dest.writeString(docIdAgente);
		dest.writeString(docDescAgente);
		dest.writeString(docLivProvAge);	
		dest.writeString(docNoteTestata);
		dest.writeString(docNotePiede);
		dest.writeString(docIdIvaEsente);
		dest.writeString(docIdIvaSpese);
		dest.writeString(docIdIvaBolli);
		dest.writeString(docIdIvaBolliFix);		
		dest.writeString(docIdMagazzino);
		dest.writeString(docIdMagazzinoDest);
		dest.writeString(docIdListino);		
		dest.writeString(docIdVettore);
		dest.writeString(docDescVettore);
		dest.writeString(docPorto);
		dest.writeString(docTrasporto);
		dest.writeString(docBuyer);
		dest.writeString(docAspetto);		
		ParcelUtils.writeChar(docTipoSpedizione, dest);
		dest.writeString(docSpedizione);
		ParcelUtils.writeChar(docTipoCaricatore, dest);
		dest.writeString(docIdCaricatore);	
		dest.writeString(idPagamento);
		dest.writeString(descPagamento);
		ParcelUtils.writeChar(pagTipoDataInizio, dest);
		ParcelUtils.writeShort (pagGiornoInizio, dest);
		dest.writeString(pagMesiEsclusi); 
		ParcelUtils.writeShort(pagGiornoMesiEsclusi, dest);
		ParcelUtils.writeChar(pagTipoGiorni, dest);
		ParcelUtils.writeChar(pagTipoDataInizioSecondary, dest);
		ParcelUtils.writeChar(pagTipoRate, dest);			
		ParcelUtils.writeDate(pagDataInizio, dest);
		dest.writeString(idBanca);	
		dest.writeString(descBanca);
		dest.writeString(idValuta);
		ParcelUtils.writeDate(docDataValuta, dest);
		ParcelUtils.writeBigDecimal(docRatioValuta, dest);
		ParcelUtils.writeBigDecimal(docPeso, dest);
		ParcelUtils.writeBigDecimal(docVolume, dest);
		dest.writeLong(docColli);		
		ParcelUtils.writeDate(docDataTrasp, dest);
		ParcelUtils.writeBigDecimal(docSpeseIncasso, dest);
		ParcelUtils.writeBigDecimal(docSpeseTrasporto, dest);				
		ParcelUtils.writeBigDecimal(docSpeseAccessorie, dest);		
		ParcelUtils.writeBigDecimal(docCaparra, dest);
		ParcelUtils.writeBigDecimal(docCaparraBan, dest);
		ParcelUtils.writeBigDecimal(docCaparraAss, dest);
		ParcelUtils.writeBoolean(docIsBolliFix, dest);
		ParcelUtils.writeBigDecimal(docBolliFix, dest);
		ParcelUtils.writeBigDecimal(docSconto1, dest);	
		ParcelUtils.writeBigDecimal(docSconto2, dest);	
		ParcelUtils.writeBigDecimal(docSconto3, dest);	
	
		ParcelUtils.writeDate(ordDataCons, dest);	
		ParcelUtils.writeDate(ordDataScad, dest);	
		ParcelUtils.writeBoolean(optRiepFat, dest);	
		ParcelUtils.writeBigDecimal(docTotImp, dest);
		ParcelUtils.writeBigDecimal(docTotIva, dest);
		ParcelUtils.writeBigDecimal(docTotImpSco, dest);				
		ParcelUtils.writeBigDecimal(docTotIvaSco, dest);
		ParcelUtils.writeBigDecimal(docTotaleLordo, dest);

		ParcelUtils.writeBigDecimal(docTotaleScontato, dest);
		ParcelUtils.writeBigDecimal(docTotBolli, dest);	
		ParcelUtils.writeBigDecimal(docTotale, dest);
		ParcelUtils.writeBigDecimal(docTotalePag, dest);
		dest.writeString(ordNumOrdRif);	
		ParcelUtils.writeDate(ordDataOrdRif, dest);
		dest.writeString(docRiferimento);
		ParcelUtils.writeChar(ordTipoEvasione, dest);
		ParcelUtils.writeBoolean(ordInSpediz, dest);
		ParcelUtils.writeBoolean(ordPerdResiduo, dest);
		ParcelUtils.writeChar(ordTipoPrezzo, dest);
		ParcelUtils.writeChar (ordAvanzamento, dest);
		ParcelUtils.writeDate(ordDataUltAvanz, dest);
		ParcelUtils.writeChar(docStato, dest);
		dest.writeLong(idLinkedDdt);
		dest.writeLong(idLinkedOrd);	
		ParcelUtils.writeBoolean(isGenFatt, dest);
		ParcelUtils.writeChar(tipoLinkDdt, dest);
		dest.writeLong(idLinkedReg);
		ParcelUtils.writeChar(optTipoContab, dest);		
		ParcelUtils.writeBoolean(optEsigDifferita, dest);
		ParcelUtils.writeBoolean(optSplitPay, dest);
        dest.writeString(idContratto);
		
		// Each list is written as its size followed by one writeValue per element; writeValue
		// records the value's type so readValue can rebuild it. An empty list writes only 0.
		dest.writeInt(righe.size());
		
		for(MovementRow item : righe)
		{
			dest.writeValue(item);
		}
		
		dest.writeInt(riepilogoIva.size());
		
		for(VatSummary item : riepilogoIva)
		{
			dest.writeValue(item);
		}
		
		dest.writeInt(scadenze.size());
		
		for(DueDocument item : scadenze)
		{
			dest.writeValue(item);
		}
		
		dest.writeInt(provvigioni.size());
		
		for(AgentCommission item : provvigioni)
		{
			dest.writeValue(item);
		}
	}
	
	/**
	 * Android looks up a public static field named CREATOR to rebuild Parcelable objects.
	 * createFromParcel hands the parcel to the private positional constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public InvoiceDocument createFromParcel(Parcel in)
		{
			return new InvoiceDocument(in);
		}

		@Override
		public InvoiceDocument[] newArray(int size)
		{
			// Returns an array of the requested size whose slots are all null, as Parcel expects
			// when it fills arrays of this type.
			return new InvoiceDocument[size];
		}
	};
	
	/**
	 * Builds an instance by matching each JSON key by name. The no-argument constructor supplies
	 * defaults for missing keys, later duplicates of a scalar key overwrite earlier ones, and
	 * unknown keys are skipped.
	 */
	public static InvoiceDocument fromJson(JsonReader reader) throws IOException
	{
		InvoiceDocument result = new InvoiceDocument();

		// The method accepts a reader either before the object's opening brace or already inside
		// it. If the next token is BEGIN_OBJECT, the object is opened here; otherwise the caller
		// has already called beginObject and the loop reads names directly.
		boolean isTopLevel = reader.peek() == JsonToken.BEGIN_OBJECT;
		
		if(isTopLevel)
			reader.beginObject();
		
		// hasNext turns false at the object's closing brace. Each branch must consume exactly one
		// value so that the next nextName call lands on a key.
		while(reader.hasNext())
		{
			String name = reader.nextName();

			// Keys are compared with String.equals, so matching is exact and case-sensitive. A key
			// spelled "iddocumento" falls through to skipValue.
			if(name.equals("IDDocumento"))			
			{
				result.idDocumento = JsonHelper.readLong(reader);
			}
			else if(name.equals("DocDataDoc") )			
			{
				result.docData = JsonHelper.readDate(reader);
			}
			else if(name.equals("IDFiliale") )			
			{
				result.idFiliale = JsonHelper.readString(reader);
			}
			
			else if(name.equals("DocIDNumDoc"))			
			{
				result.docIdNumDoc = JsonHelper.readString(reader);
			}
			else if(name.equals("DocNumDoc"))			
			{
				result.docNumDoc = JsonHelper.readBigDecimal(reader);						
			}
			else if(name.equals("DocIDNumInt"))			
			{
				result.docIdNumInt = JsonHelper.readString(reader);
			}
			else if(name.equals("DocNumInt"))			
			{
				result.docNumInt = JsonHelper.readBigDecimal(reader);						
			}
			else if(name.equals("DocTipoAnagrafica"))
			{
				// The fallback character passed to readCharOrDefault matches the constructor
				// default for the same field. The same pairing holds for the other char keys
				// below.
				result.docTipoAnagrafica = JsonHelper.readCharOrDefault(reader, 'n');
			}
			else if(name.equals("DocPartitaIva"))			
			{
				result.docPartitaIva = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocCodiceFiscale"))			
			{
				result.docCodiceFiscale = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriIDAnagrafica"))			
			{
				result.priIdAnagrafica = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriDescAnagrafica"))			
			{
				result.priDescAnagrafica = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriIndirizzo"))			
			{
				result.priIndirizzo = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriCitta"))			
			{
				result.priCitta = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriLocalita"))			
			{
				result.priLocalita = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriCap"))			
			{
				result.priCap = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriProvincia"))			
			{
				result.priProvincia = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriIDNazione"))			
			{
				result.priIdNazione = JsonHelper.readString(reader);						
			}
			else if(name.equals("PriIsBolliFix"))			
			{
				result.priIsBolliFix = JsonHelper.readBoolean(reader);						
			}
			else if(name.equals("PriIsNoBolli"))			
			{
				result.priIsNoBolli = JsonHelper.readBoolean(reader);						
			}
			else if(name.equals("DocIndirizzoIdem"))			
			{
				result.docIndirizzoIdem = JsonHelper.readBoolean(reader);						
			}
			else if(name.equals("DocIDAnagrafica"))			
			{
				result.docIdAnagrafica = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocDescAnagrafica"))			
			{
				result.docDescAnagrafica = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIndirizzo"))			
			{
				result.docIndirizzo = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocCitta"))			
			{
				result.docCitta = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocLocalita"))			
			{
				result.docLocalita = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocCap"))			
			{
				result.docCap = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocProvincia"))			
			{
				result.docProvincia = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDNazione"))			
			{
				result.docIdNazione = JsonHelper.readString(reader);						
			}
			else if(name.equals("MerIndirizzoIdem"))			
			{
				result.merIndirizzoIdem = JsonHelper.readBoolean(reader);						
			}
			else if(name.equals("MerIDAnagrafica"))			
			{
				result.merIdAnagrafica = JsonHelper.readString(reader);						
			}
			else if(name.equals("MerDescAnagrafica"))			
			{
				result.merDescAnagrafica = JsonHelper.readString(reader);						
			}
			else if(name.equals("MerIndirizzo"))			
			{
				result.merIndirizzo = JsonHelper.readString(reader);						
			}
			else if(name.equals("MerCitta"))			
			{
				result.merCitta = JsonHelper.readString(reader);						
			}
			else if(name.equals("MerLocalita"))			
			{
				result.merLocalita = JsonHelper.readString(reader);						
			}
			else if(name.equals("MerCap"))			
			{
				result.merCap = JsonHelper.readString(reader);						
			}
			else if(name.equals("MerProvincia"))			
			{
				result.merProvincia = JsonHelper.readString(reader);						
			}
			else if(name.equals("MerIDNazione"))			
			{
				result.merIdNazione = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocDataComp"))			
			{
				result.docDataComp = JsonHelper.readDate(reader);						
			}
			else if(name.equals("DocGruppo"))			
			{
				result.docGruppo = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocPartita"))			
			{
				result.docPartita = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocCUP"))			
			{
				result.docCup = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocCIG"))			
			{
				result.docCig = JsonHelper.readString(reader);						
			}
			else if(name.equals("IDCauMov"))			
			{
				result.idCauMov = JsonHelper.readString(reader);						
			}
			else if(name.equals("DescCauMov"))			
			{
				result.descCauMov = JsonHelper.readString(reader);						
			}
			else if(name.equals("TipoCauMov"))			
			{
				result.tipoCauMov = JsonHelper.readString(reader);						
			}
			else if(name.equals("DescCauDoc"))			
			{
				result.descCauDoc = JsonHelper.readString(reader);						
			}
			else if(name.equals("TipoCauDoc"))			
			{
				result.tipoCauDoc = JsonHelper.readString(reader);						
			}
			else if(name.equals("AggIV"))			
			{
				result.aggIv = JsonHelper.readString(reader);
			}
			else if(name.equals("AggCA"))			
			{
				result.aggCa = JsonHelper.readString(reader);
			}
			else if(name.equals("AggCG"))			
			{
				result.aggCg = JsonHelper.readString(reader);
			}
			else if(name.equals("AggSV"))			
			{
				result.aggSv = JsonHelper.readString(reader);
			}
			else if(name.equals("AggSG"))			
			{
				result.aggSg = JsonHelper.readString(reader);
			}
			else if(name.equals("AggIC"))			
			{
				result.aggIc = JsonHelper.readString(reader);
			}
			else if(name.equals("AggOF"))			
			{
				result.aggOf = JsonHelper.readString(reader);
			}
			else if(name.equals("AggIP"))			
			{
				result.aggIp = JsonHelper.readString(reader);
			}
			else if(name.equals("AggIR"))			
			{
				result.aggIr = JsonHelper.readString(reader);
			}
			else if(name.equals("AggP1"))			
			{
				result.aggP1 = JsonHelper.readString(reader);
			}
			else if(name.equals("AggQta"))			
			{
				result.aggQta = JsonHelper.readBoolean(reader);
			}
			else if(name.equals("AggVal"))			
			{
				result.aggVal = JsonHelper.readBoolean(reader);
			}
			else if(name.equals("AggCosUlt"))			
			{
				result.aggCosUlt = JsonHelper.readString(reader);
			}
			else if(name.equals("AggPrzUlt"))			
			{
				result.aggPrzUlt = JsonHelper.readString(reader);
			}		
				
			else if(name.equals("SegnoScadenze"))
			{
				result.segnoScadenze = JsonHelper.readCharOrDefault(reader, '*');						
			}			
			else if(name.equals("OptAccompEnabled"))
			{
				result.optAccompEnabled = JsonHelper.readBoolean(reader);
			}
			else if(name.equals("OptProvviEnabled"))
			{
				result.optProvviEnabled = JsonHelper.readBoolean(reader);
			}
			else if(name.equals("OptScorpEnabled"))
			{
				result.optScorpEnabled = JsonHelper.readBoolean(reader);
			}
			else if(name.equals("OptUMDefault"))
			{
				result.optUmDefault = JsonHelper.readCharOrDefault(reader, '*');							
			}
			else if(name.equals("DocIDAgente"))
			{
				result.docIdAgente = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocDescAgente"))
			{
				result.docDescAgente = JsonHelper.readString(reader);						
			}			
			else if(name.equals("DocLivProvAge"))
			{
				result.docLivProvAge = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocNoteTestata"))
			{
				result.docNoteTestata = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocNotePiede"))
			{
				result.docNotePiede = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDIvaEsente"))
			{
				result.docIdIvaEsente = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDIvaSpese"))
			{
				result.docIdIvaSpese = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDIvaBolli"))
			{
				result.docIdIvaBolli = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDIvaBolliFix"))
			{
				result.docIdIvaBolliFix = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDMagazzino"))
			{
				result.docIdMagazzino = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDMagazzinoDest"))
			{
				result.docIdMagazzinoDest = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDListino"))
			{
				result.docIdListino = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocIDVettore"))
			{
				result.docIdVettore = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocDescVettore"))
			{
				result.docDescVettore = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocPorto"))
			{
				result.docPorto = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocTrasporto"))
			{
				result.docTrasporto = JsonHelper.readString(reader);						
			}			
			else if(name.equals("DocBuyer"))
			{
				result.docBuyer = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocAspetto"))
			{
				result.docAspetto = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocTipoSpedizione"))
			{
				result.docTipoSpedizione = JsonHelper.readCharOrDefault(reader, '*');
			}
			else if(name.equals("DocSpedizione"))
			{
				result.docSpedizione = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocTipoCaricatore"))
			{
				result.docTipoCaricatore = JsonHelper.readCharOrDefault(reader, '*');
			}
			else if(name.equals("DocIDCaricatore"))
			{
				result.docIdCaricatore = JsonHelper.readString(reader);						
			}
			else if(name.equals("IDPagamento"))			
			{
				result.idPagamento = JsonHelper.readString(reader);						
			}
			else if(name.equals("DescPagamento"))			
			{
				result.descPagamento = JsonHelper.readString(reader);						
			}
			else if(name.equals("PagTipoDataInizio"))
			{				
				// Reads the code with '*' as fallback and then copies it into the secondary field,
				// so after this key is read both fields hold the same character.
				result.pagTipoDataInizio = JsonHelper.readCharOrDefault(reader, '*');
				result.pagTipoDataInizioSecondary = result.pagTipoDataInizio;
			}
			else if(name.equals("PagGiornoInizio"))			
			{
				// JsonHelper.readShort fills the short fields. pagGiornoMesiEsclusi below is read
				// the same way.
				result.pagGiornoInizio = JsonHelper.readShort(reader);				
			}
			else if(name.equals("PagMesiEsclusi"))			
			{
				result.pagMesiEsclusi = JsonHelper.readString(reader);						
			}
			else if(name.equals("PagGiornoMesiEsclusi"))			
			{
				result.pagGiornoMesiEsclusi = JsonHelper.readShort(reader);				
			}
			else if(name.equals("PagTipoGiorni"))			
			{
				result.pagTipoGiorni = JsonHelper.readCharOrDefault(reader, '*');
			}
			else if(name.equals("PagTipoDataInizio"))			
			{
				result.pagTipoDataInizioSecondary = JsonHelper.readCharOrDefault(reader, '*');
			}
			else if(name.equals("PagTipoRate"))
			{
				// '0' is the fallback here, matching the constructor's pagTipoRate default instead
				// of the '*' used by the other char codes.
				result.pagTipoRate = JsonHelper.readCharOrDefault(reader, '0');
			}

			else if(name.equals("PagDataInizio"))			
			{
				result.pagDataInizio = JsonHelper.readDate(reader);						
			}
			else if(name.equals("IDBanca"))			
			{
				result.idBanca = JsonHelper.readString(reader);						
			}
			else if(name.equals("DescBanca"))			
			{
				result.descBanca = JsonHelper.readString(reader);						
			}
			else if(name.equals("IDValuta"))			
			{
				result.idValuta = JsonHelper.readString(reader);						
			}
			else if(name.equals("DocDataValuta"))			
			{
				result.docDataValuta = JsonHelper.readDate(reader);						
			}
			else if(name.equals("DocRatioValuta"))			
			{
				result.docRatioValuta = JsonHelper.readBigDecimal(reader);
			}
			else if(name.equals("DocPeso"))			
			{
				result.docPeso = JsonHelper.readBigDecimal(reader);							
			}
			else if(name.equals("DocVolume"))			
			{
				result.docVolume = JsonHelper.readBigDecimal(reader);							
			}
			else if(name.equals("DocColli"))			
			{
				// Read as a long to match the field, and it stays 0 if the key never appears.
				result.docColli = JsonHelper.readLong(reader);							
			}
			else if(name.equals("DocDataTrasp"))			
			{
				result.docDataTrasp = JsonHelper.readDate(reader);						
			}
			else if(name.equals("DocSpeseIncasso"))			
			{
				result.docSpeseIncasso = JsonHelper.readBigDecimal(reader);																			
			}
			else if(name.equals("DocSpeseTrasporto"))			
			{
				result.docSpeseTrasporto = JsonHelper.readBigDecimal(reader);						
			}
			else if(name.equals("DocSpeseAccessorie"))			
			{
				result.docSpeseAccessorie = JsonHelper.readBigDecimal(reader);						
			}
			else if(name.equals("DocCaparra"))			
			{
				result.docCaparra = JsonHelper.readBigDecimal(reader);				
			}
			else if(name.equals("DocCaparraBan"))			
			{
				result.docCaparraBan = JsonHelper.readBigDecimal(reader);				
			}
			else if(name.equals("DocCaparraAss"))			
			{				
				result.docCaparraAss = JsonHelper.readBigDecimal(reader);
			}
			
			else if(name.equals("DocIsBolliFix"))
			{				
				result.docIsBolliFix = JsonHelper.readBoolean(reader);
			}
			else if(name.equals("DocBolliFix"))			
			{				
				result.docBolliFix = JsonHelper.readBigDecimal(reader);
			}
			else if(name.equals("DocSconto1"))		
			{
				result.docSconto1 = JsonHelper.readBigDecimal(reader);	
			}
			
			else if(name.equals("DocSconto2"))		
			{
				result.docSconto2 = JsonHelper.readBigDecimal(reader);	
			}
			else if(name.equals("DocSconto3"))		
			{
				result.docSconto3 = JsonHelper.readBigDecimal(reader);	
			}
			
			else if(name.equals("OrdDataCons"))			
			{
				result.ordDataCons = JsonHelper.readDate(reader);
			}
			else if(name.equals("OrdDataScad"))			
			{
				result.ordDataScad = JsonHelper.readDate(reader);		
			}
			else if(name.equals("OptRiepFat"))
			{
				result.optRiepFat = JsonHelper.readBoolean(reader);
			}
			else if(name.equals("DocTotImp"))			
			{
				result.docTotImp = JsonHelper.readBigDecimal(reader);												
			}
			else if(name.equals("DocTotIva"))			
			{
				result.docTotIva = JsonHelper.readBigDecimal(reader);						
			}
			else if(name.equals("DocTotImpSco"))			
			{
				
				result.docTotImpSco = JsonHelper.readBigDecimal(reader);
			}
			else if(name.equals("DocTotIvaSco"))			
			{
				result.docTotIvaSco = JsonHelper.readBigDecimal(reader);
			}
			else if(name.equals("DocTotaleLordo"))			
			{
				result.docTotaleLordo = JsonHelper.readBigDecimal(reader);
			}
			else if(name.equals("DocTotaleScontato"))			
			{
				result.docTotaleScontato = JsonHelper.readBigDecimal(reader);
			}
			else if(name.equals("DocTotBolli"))			
			{
				result.docTotBolli = JsonHelper.readBigDecimal(reader);
			}
			else if(name.equals("DocTotale"))			
			{
				result.docTotale = JsonHelper.readBigDecimal(reader);
			}
			else if(name.equals("DocTotalePag"))			
			{
				result.docTotalePag = JsonHelper.readBigDecimal(reader);
			}
			
			else if(name.equals("DocStato"))			
			{
				// Falls back to '*', the same marker the constructor sets for docStato.
				result.docStato = JsonHelper.readCharOrDefault(reader, '*');
			}
			else if(name.equals("OrdNumOrdRif"))			
			{
				result.ordNumOrdRif = JsonHelper.readString(reader);
			}
			else if(name.equals("OrdDataOrdRif"))			
			{
				result.ordDataOrdRif = JsonHelper.readDate(reader);
			}
			else if(name.equals("DocRiferimento"))			
			{
				result.docRiferimento = JsonHelper.readString(reader);
			}
			else if(name.equals("OrdTipoEvasione"))			
			{
				result.ordTipoEvasione = JsonHelper.readCharOrDefault(reader, 'i');
			}
			else if(name.equals("OrdInSpediz"))			
			{
				result.ordInSpediz = JsonHelper.readBoolean(reader);				
			}
			
			else if(name.equals("OrdPerdResiduo"))			
			{
				result.ordPerdResiduo = JsonHelper.readBoolean(reader);				
			}
			
			else if(name.equals("OrdTipoPrezzo"))			
			{
				result.ordTipoPrezzo = JsonHelper.readCharOrDefault(reader, 'n');				
			}
			else if(name.equals("OrdAvanzamento"))
			{
				result.ordAvanzamento = JsonHelper.readCharOrDefault(reader, '*');				
			}
			else if(name.equals("OrdDataUltAvanz"))			
			{
				result.ordDataUltAvanz = JsonHelper.readDate(reader);
			}
				
			else if(name.equals("IDLinkedDDT"))			
			{				
				result.idLinkedDdt = JsonHelper.readLong(reader);
			}
			else if(name.equals("IDLinkedOrd"))			
			{				
				result.idLinkedOrd = JsonHelper.readLong(reader);
			}
			else if(name.equals("IsGenFatt"))			
			{
				result.isGenFatt = JsonHelper.readBoolean(reader); 
			}
			else if(name.equals("TipoLinkDDT"))			
			{
				result.tipoLinkDdt = JsonHelper.readCharOrDefault(reader, '*');
			}
			else if(name.equals("IDLinkedReg"))			
			{				
				result.idLinkedReg = JsonHelper.readLong(reader);
			}
			
			else if(name.equals("OptTipoContab"))			
			{
				result.optTipoContab = JsonHelper.readCharOrDefault(reader, '*');
			}
			
			else if(name.equals("OptEsigDifferita"))			
			{
				result.optEsigDifferita = JsonHelper.readBoolean(reader);				
			}
			
			else if(name.equals("OptSplitPay"))			
			{
				result.optSplitPay = JsonHelper.readBoolean(reader);
			}
			
			else if(name.equals("IDContratto"))			
			{				
				result.idContratto = JsonHelper.readString(reader);
			}
			
			else if(name.equals("Righe"))
			{
				// Each list key must hold a JSON array. Elements are appended to the list that
				// already exists, so a key that repeats adds its elements after those already read
				// instead of replacing them.
				reader.beginArray();
				
				// The loop depends on MovementRow.fromJson consuming exactly one whole array
				// element per call; otherwise hasNext and endArray lose their place. The three
				// other list branches rely on the same contract for their element types.
				while(reader.hasNext())				
					result.righe.add(MovementRow.fromJson(reader));
				
				reader.endArray();
			}		
			else if(name.equals("RiepilogoIva"))
			{				
				reader.beginArray();
				
				while(reader.hasNext())				
					result.riepilogoIva.add(VatSummary.fromJson(reader));
				
				reader.endArray();
			}
			else if(name.equals("Scadenze"))
			{				
				reader.beginArray();
				
				while(reader.hasNext())				
					result.scadenze.add(DueDocument.fromJson(reader));
				
				reader.endArray();
			}
			else if(name.equals("Provvigioni"))
			{			
				reader.beginArray();
			
				while(reader.hasNext())				
					result.provvigioni.add(AgentCommission.fromJson(reader));
				
				reader.endArray();
			}
	        else
	            reader.skipValue();
		}
		
		// Closes the object only if this method opened it. Example: a reader positioned before '{'
		// is both opened and closed here, while a reader the caller had already opened is left for
		// the caller to close.
		if(isTopLevel)
			reader.endObject();
		
		return  result;
	}
	
	public Date getDocData()
	{
		return docData;
	}
	
	/**
	 * Returns BigDecimal.ZERO, not null, when the DocNumDoc key was absent, because of the
	 * constructor default.
	 */
	public BigDecimal getDocNumDoc()
	{
		return docNumDoc;
	}
	
	public BigDecimal getDocNumInt()
	{
		return docNumInt;
	}
	
	public String getDocPartitaIva()
	{
		return docPartitaIva;
	}
	
	public String getDocCodiceFiscale()
	{
		return docCodiceFiscale;
	}
	
	public String getPriIdAnagrafica()
	{
		return priIdAnagrafica;
	}
	
	public String getPriDescAnagrafica()
	{
		return priDescAnagrafica;
	}	
	
	/**
	 * This is the flag formatMerAddress tests before building the shipping address.
	 */
	public boolean isMerIndirizzoIdem()
	{
		return merIndirizzoIdem;
	}
	
	public String getDescCauDoc()
	{
		return descCauDoc;
	}
	
	public String getIdCauMov()
	{
		return idCauMov;
	}
	
	public String getDescCauMov()
	{
		return descCauMov;
	}
	
	/**
	 * Prefers descCauDoc and falls back to descCauMov when StringUtils.isBlank reports descCauDoc
	 * blank. If both are unset, the result is descCauMov, which may be null.
	 */
	public String getDescrizioneCausale()
	{
		if(!StringUtils.isBlank(descCauDoc))
			return descCauDoc;
		else
			return descCauMov;
	}
	
	public String getDocCig()
	{
		return docCig;
	}
	
	public String getDocCup()
	{
		return docCup;
	}		
	
	/**
	 * Adds the three deposit amounts in a fixed order. Example: 100.00, 50.00 and ZERO give
	 * 150.00. BigDecimal.add throws NullPointerException on a null argument, so all three must be
	 * non-null.
	 */
	public BigDecimal getTotaleCaparre()
	{
		return docCaparra.add(docCaparraBan).add(docCaparraAss);
				
	}
	
	public String getDescBanca()
	{
		return descBanca;
	}
	
	public String getDescPagamento()
	{
		return descPagamento;
	}
	
	public String getDocIdAgente()
	{
		return docIdAgente;
	}

	/**
	 * Only the country ID is stored, so the caller supplies the country description. The pri
	 * fields are passed to MoneyUtils.joinAddress in the order street, locality, city, postal
	 * code, province, country.
	 */
	public String formatPriAddress(String priDescNazione)
	{ 		
		return MoneyUtils.joinAddress(priIndirizzo, priLocalita, priCitta, priCap, priProvincia, priDescNazione);		
	}
	
	// restituisce l'indirizzo di spedizione se differente da quello principale
	public String formatMerAddress(String merDescNazione)
	{
		// Callers must handle a null result, which they get whenever the flag is true. The mer
		// fields are passed to joinAddress in the same order formatPriAddress uses.
		if(merIndirizzoIdem)
			return null;
		else
			return MoneyUtils.joinAddress(merIndirizzo, merLocalita, merCitta, merCap, merProvincia, merDescNazione);
	}
			
	/**
	 * The sum is computed once, on the first call, from the exempt amount of each VatSummary line
	 * (the PDF's "di cui esente" total, beside docTotIvaSco's Imposta) and is then reused. Lines
	 * added to the list returned by getRiepilogoIva after that call are not included. With no lines
	 * the result is BigDecimal.ZERO. Example: lines of 22.00 and 4.40 give 26.40.
	 */
	public BigDecimal getTotaleIva()
	{
		if(totaleIvaCache == null)
		{
			totaleIvaCache = BigDecimal.ZERO;
			
			for(VatSummary vs : riepilogoIva)
			{
				// Each VatSummary must return a non-null exempt amount, because BigDecimal.add
				// throws on null.
				totaleIvaCache = totaleIvaCache.add(vs.getExemptAmount());
			}
		}
		
		return totaleIvaCache;
	}
	public BigDecimal getDocTotImpSco()
	{
		return docTotImpSco;
	}
	
	public BigDecimal getDocTotIvaSco()
	{
		return docTotIvaSco;
	}
	
	/**
	 * Returns the stored total as read, not a value derived from the rows.
	 */
	public BigDecimal getDocTotale()
	{
		return docTotale;
	}
		
	public BigDecimal getDocTotalePag()
	{
		return docTotalePag;
	}
	
	public String getMerDescAnagrafica()
	{
		return merDescAnagrafica;
	}
	
	/**
	 * Returns the document's own list, not a copy. Adding or removing rows here changes what
	 * writeToParcel writes and what getRiga returns.
	 */
	public List<MovementRow> getRighe()
	{
		return righe;
	}
	
	/**
	 * List.get throws IndexOutOfBoundsException when position is negative or not less than the row
	 * count. For example, getRiga(2) on two rows fails.
	 */
	public MovementRow getRiga(int position)
	{
		return righe.get(position);
	}
	
	/**
	 * Returns the same list that getTotaleIva sums, so changes made through it affect that sum
	 * only if they happen before its first call.
	 */
	public List<VatSummary> getRiepilogoIva()
	{
		return riepilogoIva;
	}
	
	/**
	 * Returns the live due-date list that writeToParcel serializes, so any change to it is carried
	 * into the next parcel.
	 */
	public List<DueDocument> getScadenze()
	{
		return scadenze;
	}	
}
