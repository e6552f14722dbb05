/*
 * Writes and reads JSON fields with the platform streaming JsonWriter and JsonReader. The write
 * helpers leave a field out when its value equals a default, and the read helpers turn a JSON null
 * into a default, so a writer and reader that use the same default round-trip the missing field.
 * readResponse reads the response envelope and leaves the reader inside its Data object for the
 * caller to continue. Dates go through per-thread formatters, either date-only or date with time.
 */
package app.util;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonHelper {

    //region Fields
    private static ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        // Each thread gets its own SimpleDateFormat, because one instance is not safe to share
        // between threads.
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };
    //endregion

    //region Writers
    public static void writeBoolean(JsonWriter writer, String name, boolean value) throws IOException {
        writeBooleanIfChanged(writer, name, value, false);
    }

    /**
     * Nothing is written when value equals defaultValue, so the reader must supply the same
     * default for the missing field; writeBoolean passes false, so false is never written.
     */
    public static void writeBooleanIfChanged(JsonWriter writer, String name, boolean value, boolean defaultValue) throws IOException {
        if (value == defaultValue)
            return;
        writer.name(name).value(value);
    }

    /**
     * The char is stored as a one-character string, which readCharOrDefault reads back by taking
     * its first character.
     */
    public static void writeCharIfChanged(JsonWriter writer, String name, char value, char defaultValue) throws IOException {
        if (value == defaultValue)
            return;
        writer.name(name).value(Character.toString(value));
    }

    public static void writeDate(JsonWriter writer, String name, Date value) throws IOException {
        writeDateIfChanged(writer, name, value, null);
    }

    /**
     * Equality is decided by DateUtils with its option flag set to true. When the field is
     * written, the date-only format is used, so any time of day is not kept.
     */
    public static void writeDateIfChanged(JsonWriter writer, String name, Date value, Date defaultValue) throws IOException {
        if (DateUtils.compareDatesWithOption(value, defaultValue, true) == 0)
            return;

        writer.name(name).value(getDateFormat().format(value));
    }

    public static void writeLong(JsonWriter writer, String name, long value) throws IOException {
        writeLongIfChanged(writer, name, value, 0L);
    }

    /**
     * writeLong uses 0 as the default, so zero is left out and readLong reads it back as 0.
     */
    public static void writeLongIfChanged(JsonWriter writer, String name, long value, long defaultValue) throws IOException {
        if (value == defaultValue)
            return;

        writer.name(name).value(value);
    }

    public static void writeString(JsonWriter writer, String name, String value) throws IOException {
        writeStringIfChanged(writer, name, value, null);
    }

    public static void writeStringIfChanged(JsonWriter writer, String name, String value, String defaultValue) throws IOException {
        if (StringUtils.compareNullable(value, defaultValue) == 0)
            return;

        writer.name(name).value(value);
    }
    //endregion

    //region Readers
    public static boolean readIsValid(JsonReader reader) {
        return readResponse(reader, true);
    }

    /**
     * IsValid and Error are read in the order they appear. When Data is reached, the reader steps
     * into its object and the loop stops, so any field after Data is never read. IsValid and Error
     * therefore count only if they come before Data.
     */
    public static boolean readResponse(JsonReader reader, boolean crashOnError) {
        boolean isValid = false;
        String errorText = null;

        try {
            reader.beginObject();

            while(reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("IsValid")) {
                    isValid = readBoolean(reader);
                }
                else if (name.equals("Data")) {
                    // start object without reading data
                    if (reader.peek() == JsonToken.BEGIN_OBJECT)
                        reader.beginObject();
                    break;
                }
                else if (name.equals("Error")) {
                    errorText = readString(reader);
                }
            }

            if (isValid) {
                return true;
            }
            else {
                // When crashOnError is set, the Error text becomes the exception message, with a
                // fixed fallback when that text is null or empty.
                if (crashOnError)
                    throw new Exception(TextUtils.isEmpty(errorText) ? "Errore sconosciuto" : errorText);
                return false;
            }
        }
        catch (Throwable e) {
            // Every throwable leaves unchanged and undeclared, including the one thrown just above
            // and any IOException. The RuntimeException return type only lets this line use throw,
            // so the compiler sees that the method ends here.
            throw sneakyThrow(e);
        }
    }


    public static SimpleDateFormat getDateFormat() {
        return dateFormat.get();
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat.get();
    }

    /**
     * A value longer than ten characters, such as a date followed by a time, is cut to its first
     * ten characters. The time part is dropped and only the date is parsed.
     */
    public static Date parseDate(String value) throws ParseException {
        SimpleDateFormat format;
        if (value.length() > 10) {
            format = getDateFormat();
            value = value.substring(0, 10);
        }
        else {
            format = getDateFormat();
        }
        return format.parse(value);
    }

    /**
     * The format is chosen by length. A value over ten characters must match the full
     * date-and-time pattern, down to seconds. A value of ten or fewer parses as a date at
     * midnight.
     */
    public static Date parseDateTime(String value) throws ParseException {
        SimpleDateFormat format;
        if (value.length() > 10) {
            format = getDateTimeFormat();
        } else {
            format = getDateFormat();
        }
        return format.parse(value);
    }

    public static boolean readBoolean(JsonReader reader) throws IOException{
        return JsonHelper.readBooleanOrDefault(reader, false);
    }

    /**
     * A JSON null is consumed with skipValue, so the reader moves past it. Any other token must be
     * a boolean, or nextBoolean throws.
     */
    public static boolean readBooleanOrDefault(JsonReader reader, boolean defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }
        return reader.nextBoolean();
    }

    public static char readChar(JsonReader reader) throws IOException{
        return readCharOrDefault(reader, (char)0);
    }
    /**
     * Only the first character of the string is kept, and an empty string gives the default.
     */
    public static char readCharOrDefault(JsonReader reader, char defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }
        String value = reader.nextString();
        return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
    }

    public static Date readDate(JsonReader reader) throws IOException{
        return readDateOrDefault(reader, null);
    }
    /**
     * A string the format cannot parse is logged and the default is returned. The token is already
     * consumed, so reading goes on with the next value.
     */
    public static Date readDateOrDefault(JsonReader reader, Date defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }

        try {
            return JsonHelper.parseDate(reader.nextString());
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public static Date readDateTime(JsonReader reader) throws IOException{
        return readDateTimeOrDefault(reader, null);
    }
    /**
     * Same as readDateOrDefault, but the format is chosen by length as in parseDateTime.
     */
    public static Date readDateTimeOrDefault(JsonReader reader, Date defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }

        try {
            return JsonHelper.parseDateTime(reader.nextString());
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public static BigDecimal readBigDecimal(JsonReader reader) throws IOException{
        return readBigDecimalOrDefault(reader, BigDecimal.ZERO);
    }
    /**
     * nextString returns a numeric token as its literal text, so the value reaches BigDecimal
     * without passing through a double; for example, 0.1 stays exactly 0.1.
     */
    public static BigDecimal readBigDecimalOrDefault(JsonReader reader, BigDecimal defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }
        String value = reader.nextString();
        return value == null || value.isEmpty() ? defaultValue : new BigDecimal(value);
    }

    public static int readInt(JsonReader reader) throws IOException{
        return readIntOrDefault(reader, 0);
    }
    /**
     * Numbers and numeric strings both come through nextString. Text that is not an integer, such
     * as 1.5, makes Integer.parseInt throw NumberFormatException.
     */
    public static int readIntOrDefault(JsonReader reader, int defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }
        String value = reader.nextString();

        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    public static long readLong(JsonReader reader) throws IOException{
        return readLongOrDefault(reader, 0L);
    }
    public static long readLongOrDefault(JsonReader reader, long defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }
        String value = reader.nextString();
        return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value);
    }

    public static short readShort(JsonReader reader) throws IOException{
        return readShortOrDefault(reader, (short)0);
    }
    /**
     * Follows the same rule as readIntOrDefault within short range, so 40000 throws
     * NumberFormatException.
     */
    public static short readShortOrDefault(JsonReader reader, short defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }
        String value = reader.nextString();
        return value == null || value.isEmpty() ? defaultValue : Short.parseShort(value);
    }

    public static String readString(JsonReader reader) throws IOException{
        return readStringOrDefault(reader, null);
    }
    /**
     * Unlike the number readers, an empty string is returned as it is rather than replaced by the
     * default.
     */
    public static String readStringOrDefault(JsonReader reader, String defaultValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return defaultValue;
        }
        return reader.nextString();
    }
    //endregion

    //region Big Decimal
    public static void writeBigDecimal(JsonWriter writer, String name, BigDecimal value) throws IOException {
        writeBigDecimalIfChanged(writer, name, value, BigDecimal.ZERO);
    }

    /**
     * compareTo ignores scale, so 0.00 equals the ZERO default of writeBigDecimal and is skipped.
     * Both value and defaultValue must be non-null.
     */
    public static void writeBigDecimalIfChanged(JsonWriter writer, String name, BigDecimal value, BigDecimal defaultValue) throws IOException {
        if (value.compareTo(defaultValue) == 0)
            return;
        writer.name(name).value(value);
    }
    //endregion

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
