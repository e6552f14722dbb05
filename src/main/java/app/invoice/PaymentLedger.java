/*
 * Holds filter settings (date ranges, status characters, flags), parties keyed by party id, and
 * ledger entries. fromJson reads fields by name from an object the caller has already entered. It
 * builds parties and entries, passing this ledger to each entry as it parses, then sorts the
 * entries. The same state passes through a Parcel via writeToParcel and the private Parcel
 * constructor, which must read fields in exactly the order they are written. Amounts are formatted
 * by a DecimalFormat that is built lazily from decimals, so decimals must be set before the first
 * format call.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.util.DateUtils;
import app.util.JsonHelper;
import app.util.NaturalOrder;
import app.util.NumberUtils;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PaymentLedger implements Parcelable {

    /**
     * Number of fraction digits for amounts, read from "ImpDec". Its value is fixed into the
     * formatter once that formatter is built.
     */
    private int decimals;
    private String branchId;
    private String subjectId;
    private char subjectType;
    private char entryStatus;
    private Date fromDocDate;
    private Date toDocDate;
    private Date fromRegDate;
    private Date toRegDate;
    private Date fromCompDate;
    private Date toCompDate;
    private boolean exerciseChange;
    private boolean scadAppend;
    private Date fromDueDate;
    private Date toDueDate;
    private char dueRateType;
    private boolean recentDue;
    private Date expireDayZero;
    private Date excludeExpiredAfter;
    private boolean excludeNoDue;
    /**
     * A later party with the same id replaces the earlier one in this map.
     */
    private HashMap<String, Party> subjects = new HashMap<>();
    /**
     * After fromJson these entries are in the order set by sortEntries; the Parcel constructor
     * keeps the written order.
     */
    private List<LedgerEntry> entries = new ArrayList<>();
    /**
     * Not written to the Parcel, so a restored ledger builds it again on first use.
     */
    private DecimalFormat formatter;

    private PaymentLedger() {
    }

    /**
     * Reads in the exact order writeToParcel writes. A change to one side must be mirrored on the
     * other, or every later value is read from the wrong position.
     */
    private PaymentLedger(Parcel in) {
        this();
        decimals = in.readInt();
        branchId = in.readString();
        subjectId = in.readString();
        subjectType = ParcelUtils.readChar(in);
        entryStatus = ParcelUtils.readChar(in);
        fromDocDate = ParcelUtils.readDate(in);
        toDocDate = ParcelUtils.readDate(in);
        fromRegDate = ParcelUtils.readDate(in);
        toRegDate = ParcelUtils.readDate(in);
        fromCompDate = ParcelUtils.readDate(in);
        toCompDate = ParcelUtils.readDate(in);
        exerciseChange = ParcelUtils.readBoolean(in);
        scadAppend = ParcelUtils.readBoolean(in);
        fromDueDate = ParcelUtils.readDate(in);
        toDueDate = ParcelUtils.readDate(in);
        dueRateType = ParcelUtils.readChar(in);
        recentDue = ParcelUtils.readBoolean(in);
        expireDayZero = ParcelUtils.readDate(in);
        excludeExpiredAfter = ParcelUtils.readDate(in);
        excludeNoDue = ParcelUtils.readBoolean(in);
        int subjectCount = in.readInt();
        for (int i = 0; i < subjectCount; i++) {
            // Each key string is followed by its party, matching the pairs writeToParcel writes.
            subjects.put((String) in.readString(), (Party) in.readValue(Party.class.getClassLoader()));
        }
        int entryCount = in.readInt();
        for (int i = 0; i < entryCount; i++) {
            LedgerEntry entry = (LedgerEntry) in.readValue(LedgerEntry.class.getClassLoader());
            // Hands each restored entry this ledger, the counterpart of passing the ledger to
            // LedgerEntry.fromJson.
            entry.setCurrency(this);
            entries.add(entry);
        }
    }

    /**
     * Built on the first call with exactly decimals fraction digits and an always-shown decimal
     * separator. With decimals 0, the value 7 still ends with the separator; with decimals 2, 1.5
     * shows two fraction digits.
     */
    private DecimalFormat getFormatter() {
        if (formatter == null) {
            formatter = new DecimalFormat();
            formatter.setDecimalSeparatorAlwaysShown(true);
            formatter.setMinimumFractionDigits(decimals);
            formatter.setMaximumFractionDigits(decimals);
            formatter.setNegativePrefix("-");
        }
        return formatter;
    }

    /**
     * Leaves the reader before the matching endObject. Unknown names are skipped. Absent fields
     * keep Java defaults: null dates, false flags, the zero char and zero decimals.
     */
    public static PaymentLedger fromJson(JsonReader reader) throws IOException {
        PaymentLedger result = new PaymentLedger();
        while (reader.hasNext()) {
            String nm = reader.nextName();
            if (nm.equals("ImpDec")) {
                result.decimals = JsonHelper.readInt(reader);
            } else if (nm.equals("IDFiliale")) {
                result.branchId = JsonHelper.readStringOrDefault(reader, "*");
            } else if (nm.equals("IDAnagrafica")) {
                result.subjectId = JsonHelper.readString(reader);
            } else if (nm.equals("TipoAnagrafica")) {
                result.subjectType = JsonHelper.readCharOrDefault(reader, 'n');
            } else if (nm.equals("StatoPartite")) {
                result.entryStatus = JsonHelper.readCharOrDefault(reader, '*');
            } else if (nm.equals("FromDataDoc")) {
                result.fromDocDate = JsonHelper.readDate(reader);
            } else if (nm.equals("ToDataDoc")) {
                result.toDocDate = JsonHelper.readDate(reader);
            } else if (nm.equals("FromDataReg")) {
                result.fromRegDate = JsonHelper.readDate(reader);
            } else if (nm.equals("ToDataReg")) {
                result.toRegDate = JsonHelper.readDate(reader);
            } else if (nm.equals("FromDataComp")) {
                result.fromCompDate = JsonHelper.readDate(reader);
            } else if (nm.equals("ToDataComp")) {
                result.toCompDate = JsonHelper.readDate(reader);
            } else if (nm.equals("CambioEsercizio")) {
                result.exerciseChange = JsonHelper.readBoolean(reader);
            } else if (nm.equals("ScadAppend")) {
                result.scadAppend = JsonHelper.readBoolean(reader);
            } else if (nm.equals("FromDataSca")) {
                result.fromDueDate = JsonHelper.readDate(reader);
            } else if (nm.equals("ToDataSca")) {
                result.toDueDate = JsonHelper.readDate(reader);
            } else if (nm.equals("ScadTipoRate")) {
                result.dueRateType = JsonHelper.readCharOrDefault(reader, '0');
            } else if (nm.equals("ScadRecente")) {
                result.recentDue = JsonHelper.readBoolean(reader);
            } else if (nm.equals("ExpireDayZero")) {
                result.expireDayZero = JsonHelper.readDate(reader);
            } else if (nm.equals("EscludiExpiredAfter")) {
                result.excludeExpiredAfter = JsonHelper.readDate(reader);
            } else if (nm.equals("EscludiNoScad")) {
                result.excludeNoDue = JsonHelper.readBoolean(reader);
            } else if (nm.equals("Anagrafiche")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Party party = Party.fromJson(reader);
                    result.getSubjects().put(party.getPartyId(), party);
                }
                reader.endArray();
            } else if (nm.equals("Partite")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each entry receives the ledger while it is still being filled. Fields that
                    // appear after "Partite" in the JSON are not yet set when the entries parse.
                    LedgerEntry entry = LedgerEntry.fromJson(reader, result);
                    result.getEntries().add(entry);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        // Sorting runs once, after every field is read, so entries end up ordered no matter where
        // "Partite" appeared.
        result.sortEntries();
        return result;
    }

    private void sortEntries() {
        if (entries.size() > 1) {
            Collections.sort(entries, new Comparator<LedgerEntry>() {

                @Override
                public int compare(LedgerEntry lhs, LedgerEntry rhs) {
                    // Keys in order: subject description, subject id, branch description, branch
                    // id, document date, document number in natural order ignoring case, amount,
                    // registration id, movement id. Each key decides only when every earlier key
                    // ties.
                    int diff = StringUtils.compareNullable(lhs.getSubjectDesc(), rhs.getSubjectDesc());
                    if (diff != 0) return diff;
                    diff = StringUtils.compareNullable(lhs.getSubjectId(), rhs.getSubjectId());
                    if (diff != 0) return diff;
                    diff = StringUtils.compareNullable(lhs.getBranchDesc(), rhs.getBranchDesc());
                    if (diff != 0) return diff;
                    diff = StringUtils.compareNullable(lhs.getBranchId(), rhs.getBranchId());
                    if (diff != 0) return diff;
                    diff = DateUtils.compareDates(lhs.getDocDate(), rhs.getDocDate());
                    if (diff != 0) return diff;
                    diff = NaturalOrder.compareNaturalIgnoreCase(lhs.getDocNumberEx(), rhs.getDocNumberEx());
                    if (diff != 0) return diff;
                    diff = lhs.getDocAmount().compareTo(rhs.getDocAmount());
                    if (diff != 0) return diff;
                    diff = NumberUtils.compareNullableLongs(lhs.getRegistrationId(), rhs.getRegistrationId());
                    if (diff != 0) return diff;
                    diff = NumberUtils.compareNullableLongs(lhs.getMovementId(), rhs.getMovementId());
                    if (diff != 0) return diff;
                    return 0;
                }
            });
        }
    }

    /**
     * Counts whole days from the start of date to the end of the expire-day-zero date. Dividing by
     * a double and flooring rounds negative gaps down, so a gap of -0.5 days gives -1, not 0 as
     * long division would give. A gap of 1.5 days gives 1.
     */
    public long daysFromExpire(Date date) {
        Date current = DateUtils.startOfDay(date);
        Date expireDay = DateUtils.endOfDay(getExpireDayZero());
        // 8.64E07 = milliseconds in one day
        return (long) Math.floor((expireDay.getTime() - current.getTime()) / 8.64E07);
    }

    /**
     * Zero amounts come back as null, not as formatted text.
     */
    public String formatAmount(BigDecimal value) {
        return formatAmountOrNull(value, false);
    }

    public String formatAmountOrNull(BigDecimal value, boolean includeZero) {
        // Zero at any scale, such as 0 or 0.00, compares equal to ZERO, so it yields null unless
        // includeZero is true.
        if (!includeZero && BigDecimal.ZERO.compareTo(value) == 0) return null;
        return getFormatter().format(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public HashMap<String, Party> getSubjects() {
        return subjects;
    }

    public Date getExpireDayZero() {
        return expireDayZero;
    }

    public int getDecimals() {
        return decimals;
    }

    /**
     * Linear scan in the current entry order. Returns the first entry with that id, or null when
     * none matches.
     */
    public LedgerEntry findEntry(String entryId) {
        for (LedgerEntry entry : entries) {
            if (entry.getEntryId().equals(entryId)) {
                return entry;
            }
        }
        return null;
    }

    public List<LedgerEntry> getEntries() {
        return entries;
    }

    public char getEntryStatus() {
        return entryStatus;
    }

    public char getSubjectType() {
        return subjectType;
    }

    public boolean isEmpty() {
        return entries == null || entries.size() == 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(decimals);
        dest.writeString(branchId);
        dest.writeString(subjectId);
        ParcelUtils.writeChar(subjectType, dest);
        ParcelUtils.writeChar(entryStatus, dest);
        ParcelUtils.writeDate(fromDocDate, dest);
        ParcelUtils.writeDate(toDocDate, dest);
        ParcelUtils.writeDate(fromRegDate, dest);
        ParcelUtils.writeDate(toRegDate, dest);
        ParcelUtils.writeDate(fromCompDate, dest);
        ParcelUtils.writeDate(toCompDate, dest);
        ParcelUtils.writeBoolean(exerciseChange, dest);
        ParcelUtils.writeBoolean(scadAppend, dest);
        ParcelUtils.writeDate(fromDueDate, dest);
        ParcelUtils.writeDate(toDueDate, dest);
        ParcelUtils.writeChar(dueRateType, dest);
        ParcelUtils.writeBoolean(recentDue, dest);
        ParcelUtils.writeDate(expireDayZero, dest);
        ParcelUtils.writeDate(excludeExpiredAfter, dest);
        ParcelUtils.writeBoolean(excludeNoDue, dest);
        // The count is written first so the reader knows how many key/value pairs follow. Map
        // iteration order does not matter, because pairs are put back by key.
        dest.writeInt(subjects.size());
        Set<String> subjectSet = subjects.keySet();
        for (String k : subjectSet) {
            dest.writeString(k);
            dest.writeValue(subjects.get(k));
        }
        // Entries are written in their current order, which the reader keeps.
        dest.writeInt(entries.size());
        for (LedgerEntry e : entries) {
            dest.writeValue(e);
        }
    }

    public static final Parcelable.Creator<PaymentLedger> CREATOR = new Parcelable.Creator<PaymentLedger>() {
        @Override
        public PaymentLedger createFromParcel(Parcel source) {
            return new PaymentLedger(source);
        }

        @Override
        public PaymentLedger[] newArray(int size) {
            return new PaymentLedger[size];
        }
    };
}
