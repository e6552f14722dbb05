/*
 * Models one ledger entry parsed from JSON, with its child Movement and PaymentDue lists, and
 * derives from the deadlines the earliest due date, the days to it and a balance. fromJson fills
 * the fields, parses both child arrays with this entry as their parent, fills in an empty external
 * document number and then calls updateDeadlines. The PaymentLedger supplies decimal scale and
 * amount formatting; it is not parcelled, so after unparcelling setCurrency must be called to
 * reattach it and rebuild the derived fields. Description, labels and the merged postings list are
 * built lazily on first use and then reused.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.JsonReader;

import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LedgerEntry implements Parcelable {
    private long registrationId, movementId;
    /**
     * description, dateLabel and deadlineLabel are caches filled by their getters and never
     * written to the parcel.
     */
    private String branchId,branchDesc,entryId,subjectId,subjectDesc,description,
            dateLabel,deadlineLabel,causalId,causalDesc,causalType,docNumberEx;
    private char paymentType;
    private Date registrationDate,compStart,compEnd,compIvaDate,docDate,nextDueDate;
    private BigDecimal docAmount,debit,credit,total,balance;
    private boolean deferredTax,splitPayment;
    private PaymentLedger currency;
    private List<Movement> movements;
    private List<PaymentDue> deadlines;
    /**
     * Null when no deadline has a due date; boxed so that case stays distinct from zero days.
     */
    private Long nextDueDays;
    private List<PricedItem> postings;

    /**
     * Starts with paymentType 'n', zero debit, credit and total and empty child lists; balance and
     * the due-date fields stay null until updateDeadlines runs.
     */
    private LedgerEntry(PaymentLedger currency) {
        this.currency=currency;
        this.paymentType='n';
        debit=credit=total=BigDecimal.ZERO;
        movements=new ArrayList<>();
        deadlines=new ArrayList<>();
    }

    /**
     * Each child is parsed with this entry as its parent, so Movement can read the currency
     * decimals while the entry is still being built; currency must therefore be non-null whenever
     * amounts or movements are present.
     */
    public static LedgerEntry fromJson(JsonReader reader,PaymentLedger currency) throws IOException {
        LedgerEntry entry=new LedgerEntry(currency);
        String token;
        reader.beginObject();
        while(reader.hasNext()) {
            token=reader.nextName();
            if(token.equals("IDRegistrazione")) entry.registrationId=JsonHelper.readLong(reader);
            else if(token.equals("IDMovimento")) entry.movementId=JsonHelper.readLong(reader);
            else if(token.equals("IDFiliale")) entry.branchId=JsonHelper.readStringOrDefault(reader,"*");
            else if(token.equals("DescFiliale")) entry.branchDesc=JsonHelper.readString(reader);
            else if(token.equals("TipoAnagrafica")) entry.paymentType=JsonHelper.readCharOrDefault(reader,'n');
            else if(token.equals("IDAnagrafica")) entry.subjectId=JsonHelper.readString(reader);
            else if(token.equals("DescAnagrafica")) entry.subjectDesc=JsonHelper.readString(reader);
            else if(token.equals("IDPartita")) entry.entryId=JsonHelper.readString(reader);
            else if(token.equals("DataReg")) entry.registrationDate=JsonHelper.readDate(reader);
            else if(token.equals("DataCompIni")) entry.compStart=JsonHelper.readDate(reader);
            else if(token.equals("DataCompFin")) entry.compEnd=JsonHelper.readDate(reader);
            else if(token.equals("DataCompIva")) entry.compIvaDate=JsonHelper.readDate(reader);
            else if(token.equals("DataDoc")) entry.docDate=JsonHelper.readDate(reader);
            else if(token.equals("NumDoc")) entry.docAmount=JsonHelper.readBigDecimal(reader).setScale(2, RoundingMode.HALF_UP);
            else if(token.equals("NumDocEx")) entry.docNumberEx=JsonHelper.readString(reader);
            else if(token.equals("Dare")) entry.debit=JsonHelper.readBigDecimal(reader).setScale(currency.getDecimals(), RoundingMode.HALF_UP);
            else if(token.equals("Avere")) entry.credit=JsonHelper.readBigDecimal(reader).setScale(currency.getDecimals(), RoundingMode.HALF_UP);
            else if(token.equals("Saldo")) entry.total=JsonHelper.readBigDecimal(reader).setScale(currency.getDecimals(), RoundingMode.HALF_UP);
            else if(token.equals("IDCaucon")) entry.causalId=JsonHelper.readString(reader);
            else if(token.equals("DescCaucon")) entry.causalDesc=JsonHelper.readString(reader);
            else if(token.equals("TipoCaucon")) entry.causalType=JsonHelper.readString(reader);
            else if(token.equals("OptEsigDifferita")) entry.deferredTax=JsonHelper.readBoolean(reader);
            else if(token.equals("OptSplitPay")) entry.splitPayment=JsonHelper.readBoolean(reader);
            else if(token.equals("Movimenti")) {
                // The array is opened here, but its endArray comes after the if-chain, once the
                // inner loop has consumed every element.
                reader.beginArray();
                while(reader.hasNext()) entry.getMovements().add(Movement.fromJson(reader,entry));
            }
            else if(token.equals("Scadenze")) {
                reader.beginArray();
                while(reader.hasNext()) entry.getDeadlines().add(PaymentDue.fromJson(reader,entry));
            }
            else reader.skipValue();
            // Every other key has already consumed its whole value, so the continue limits
            // endArray to the two array keys.
            if(!token.equals("Movimenti")&&!token.equals("Scadenze")) continue;
            reader.endArray();
        }
        reader.endObject();
        // When NumDocEx is absent or empty, the document number falls back to docAmount formatted
        // as a quantity.
        if(TextUtils.isEmpty(entry.docNumberEx)) entry.docNumberEx= StringUtils.formatQuantity(entry.docAmount);
        // Runs last so both child lists are complete before the earliest due date and the balance
        // are computed.
        entry.updateDeadlines();
        return entry;
    }

    /**
     * Recomputes the derived fields from scratch: the earliest non-null due date wins and its own
     * day count is taken with it. Only discounted deadlines affect balance, adding for sign '+'
     * and subtracting for '-'; any other sign is ignored. Example: discounted deadlines of +100
     * and -40 plus an undiscounted +500 give a balance of 60. With no deadlines, balance is ZERO
     * and both due fields are null.
     */
    private void updateDeadlines() {
        nextDueDate=null;
        nextDueDays=null;
        balance=BigDecimal.ZERO;
        for(PaymentDue deadline : deadlines) {
            // The strict less-than keeps the first of several deadlines that share the earliest
            // date.
            if(deadline.getDueDate()!=null&&(nextDueDate==null||deadline.getDueDate().getTime()<nextDueDate.getTime())) {
                nextDueDate=deadline.getDueDate();
                nextDueDays=deadline.getDaysUntilDue();
            }
            if(deadline.isDiscounted()) {
                if(deadline.getSign()=='-')
                    balance=balance.subtract(deadline.getAmount());
                else if(deadline.getSign()=='+')
                    balance=balance.add(deadline.getAmount());
            }
        }
    }

    /**
     * Needed after unparcelling, because the parcel constructor never calls updateDeadlines; the
     * cached labels and description are left as they were.
     */
    public void setCurrency(PaymentLedger currency) {
        this.currency=currency;
        updateDeadlines();
    }

    public String formatAmount(BigDecimal quantity) {
        return currency.formatAmount(quantity);
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getDocDate() {
        return docDate;
    }

    public String getSubjectDesc() {
        return subjectDesc;
    }

    public String getDescription() {
        // Built once from causalDesc, docNumberEx and docDate, then returned unchanged on later
        // calls.
        if(description==null) description=StringUtils.buildDocumentTitle(causalDesc,null,docNumberEx,docDate);
        return description;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public Long getNextDueDays() {
        return nextDueDays;
    }

    // Negative day counts mean the due date is still ahead, positive ones that it has passed
    public String getDeadlineLabel() {
        // Cached once built: 0 and -1 pick the fixed strings, -3 gives "Scadenza fra 3 giorni"
        // through the absolute value, 1 gives "Scaduta ieri" and 5 gives "Scaduta da 5 giorni". A
        // null day count yields null, so it is re-evaluated on each call.
        if(deadlineLabel==null) {
            Long days=getNextDueDays();
            if(days==null) deadlineLabel=null;
            else if(days==0) deadlineLabel="Scadenza oggi";
            else if(days==-1) deadlineLabel="Scadenza domani";
            else if(days<-1) deadlineLabel=String.format("Scadenza fra %d giorni",Math.abs(days));
            else if(days==1) deadlineLabel="Scaduta ieri";
            else if(days>1) deadlineLabel=String.format("Scaduta da %d giorni",days);
        }
        return deadlineLabel;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getBranchId() {
        return branchId;
    }

    public long getMovementId() {
        return movementId;
    }

    public String getEntryId() {
        return entryId;
    }

    public long getRegistrationId() {
        return registrationId;
    }

    public int getDecimals() {
        return currency.getDecimals();
    }

    /**
     * Merges movements and then deadlines into one PricedItem list on the first call and returns
     * that same list afterwards, so items later added to either child list do not appear in it.
     */
    public List<PricedItem> getPostings() {
        if(postings==null) {
            postings=new ArrayList<>();
            postings.addAll(movements);
            postings.addAll(deadlines);
        }
        return postings;
    }

    public List<Movement> getMovements() {
        return movements;
    }

    public BigDecimal getDocAmount() {
        return docAmount;
    }

    public String getDocNumberEx() {
        return docNumberEx;
    }

    public PaymentLedger getCurrency() {
        return currency;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public String getDateLabel() {
        // Null when there is no due date, the plain dd/MM/yyyy date when the earliest deadline has
        // no day count, and otherwise the deadline label followed by the date in parentheses;
        // cached once built.
        if(dateLabel==null) {
            if(nextDueDate==null) dateLabel=null;
            else if(getNextDueDays()==null) dateLabel=DateFormat.format("dd/MM/yyyy", nextDueDate).toString();
            else dateLabel=String.format("%s (%s)", getDeadlineLabel(), DateFormat.format("dd/MM/yyyy", nextDueDate));
        }
        return dateLabel;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags) {
        dest.writeLong(registrationId);
        dest.writeLong(movementId);
        dest.writeString(branchId);
        dest.writeString(branchDesc);
        ParcelUtils.writeChar(paymentType,dest);
        dest.writeString(subjectId);
        dest.writeString(subjectDesc);
        dest.writeString(entryId);
        ParcelUtils.writeDate(registrationDate,dest);
        ParcelUtils.writeDate(compStart,dest);
        ParcelUtils.writeDate(compEnd,dest);
        ParcelUtils.writeDate(compIvaDate,dest);
        ParcelUtils.writeDate(docDate,dest);
        ParcelUtils.writeBigDecimal(docAmount,dest);
        dest.writeString(docNumberEx);
        ParcelUtils.writeBigDecimal(debit,dest);
        ParcelUtils.writeBigDecimal(credit,dest);
        ParcelUtils.writeBigDecimal(total,dest);
        dest.writeString(causalId);
        dest.writeString(causalDesc);
        dest.writeString(causalType);
        ParcelUtils.writeBoolean(deferredTax,dest);
        ParcelUtils.writeBoolean(splitPayment,dest);
        dest.writeInt(movements.size());
        for(Movement movement : movements) dest.writeValue(movement);
        dest.writeInt(deadlines.size());
        for(PaymentDue deadline : deadlines) dest.writeValue(deadline);
    }

    public List<PaymentDue> getDeadlines() {
        return deadlines;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * compareTo ignores scale, so a total of 0.00 still counts as zero where equals would not.
     */
    public boolean isZeroTotal() {
        return BigDecimal.ZERO.compareTo(total)==0;
    }

    public static final Creator<LedgerEntry> CREATOR=new Creator<LedgerEntry>() {
        @Override
        public LedgerEntry createFromParcel(Parcel source) {
            return new LedgerEntry(source);
        }

        @Override
        public LedgerEntry[] newArray(int size) {
            return new LedgerEntry[size];
        }
    };

    private LedgerEntry(Parcel source) {
        // The cast selects the PaymentLedger constructor, giving zeroed amounts and empty lists;
        // getDecimals and formatAmount need setCurrency before use.
        this((PaymentLedger)null);
        registrationId=source.readLong();
        movementId=source.readLong();
        branchId=source.readString();
        branchDesc=source.readString();
        paymentType=ParcelUtils.readChar(source);
        subjectId=source.readString();
        subjectDesc=source.readString();
        entryId=source.readString();
        registrationDate=ParcelUtils.readDate(source);
        compStart=ParcelUtils.readDate(source);
        compEnd=ParcelUtils.readDate(source);
        compIvaDate=ParcelUtils.readDate(source);
        docDate=ParcelUtils.readDate(source);
        // Rescaled to two places on read, matching the scale fromJson applies to NumDoc.
        docAmount=ParcelUtils.readBigDecimal(source).setScale(2, RoundingMode.HALF_UP);
        docNumberEx=source.readString();
        debit=ParcelUtils.readBigDecimal(source);
        credit=ParcelUtils.readBigDecimal(source);
        total=ParcelUtils.readBigDecimal(source);
        causalId=source.readString();
        causalDesc=source.readString();
        causalType=source.readString();
        deferredTax=ParcelUtils.readBoolean(source);
        splitPayment=ParcelUtils.readBoolean(source);
        int count;
        count=source.readInt();
        for(int i=0;i<count;i++) {
            Movement movement=(Movement)source.readValue(Movement.class.getClassLoader());
            // Children lose their parent link in the parcel, so each one is pointed back at this
            // entry as it is read.
            movement.setEntry(this);
            movements.add(movement);
        }
        count=source.readInt();
        for(int i=0;i<count;i++) {
            PaymentDue deadline=(PaymentDue)source.readValue(PaymentDue.class.getClassLoader());
            deadline.setParent(this);
            deadlines.add(deadline);
        }
    }
}
