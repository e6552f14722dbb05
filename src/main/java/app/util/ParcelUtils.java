/*
 * Writes single values to an Android Parcel and reads them back, each reader undoing its matching
 * writer. Values must be read in the same order and with the same helpers used to write them. A
 * null date is stored as a marker value and a null decimal as a null string.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

public class ParcelUtils {

    /**
     * Copies into a new array whose runtime type is tClass, so the result can be used as T[] even
     * when source is a plain Parcelable[]. An element that is not a tClass makes the store throw
     * ArrayStoreException.
     */
    public static <T extends Parcelable> T[] copyParcelableArray(Class<T> tClass, Parcelable[] source){
        if (source == null) {
            return null;
        }

        final int N = source.length;
        final Parcelable[] dst = (Parcelable[]) Array.newInstance(tClass, N);

        for (int i = 0; i < N; i++) {
            dst[i] = source[i];
        }
        return (T[]) dst;
    }

    public static boolean readBoolean(Parcel in) {
        // Only a byte of exactly 1 reads back as true.
        return in.readByte() == 1;
    }
    public static char readChar(Parcel in) {
        return (char)in.readInt();
    }
    public static Date readDate(Parcel in) {
        long date = in.readLong();
        // writeDate stores Long.MIN_VALUE for null, so negative times (dates before 1970) read
        // back as dates.
        return date != Long.MIN_VALUE ? new Date(date) : null;
    }
    public static short readShort(Parcel in) {
        // low byte is written first, see writeShort
        int low = in.readByte() & 0xFF;
        int high = in.readByte();
        return (short)((high << 8) | low);
    }
    public static BigDecimal readBigDecimal(Parcel in) {
        String value = in.readString();
        return value != null ? new BigDecimal(value) : null;
    }

    public static void writeBoolean(boolean value, Parcel out) {
        out.writeByte((byte)(value ? 1 : 0));
    }
    public static void writeChar(char value, Parcel out) {
        out.writeInt(value);
    }
    public static void writeDate(Date value, Parcel out) {
        out.writeLong(value != null ? value.getTime() : Long.MIN_VALUE);
    }
    public static void writeShort(short value, Parcel out) {
        // For example, -2 is 0xFFFE and is written as 0xFE then 0xFF. readShort masks the low byte
        // to 254, keeps the high byte signed as -1, and -256 | 254 gives -2 again.
        out.writeByte((byte)(value & 0xFF));
        short n = (short)((value >> 8) & 0xFF);
        out.writeByte((byte)(n));
    }
    public static void writeBigDecimal(BigDecimal value, Parcel out) {
        // toPlainString avoids exponent notation, and the BigDecimal string constructor restores
        // the same digits and scale.
        out.writeString(value != null ? value.toPlainString() : null);
    }
}
