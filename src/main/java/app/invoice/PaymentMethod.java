/*
 * Represents a payment method with a code, a description and expenses, loaded from the server's
 * query endpoint and passed around as a Parcelable. fetchAll runs a background task that posts a
 * SQL query scoped to the session's company, reads the JSON array reply through parse, and places
 * a "(Nessuno)" entry with code "*" first. Errors raised in the task are stored on the loader and
 * rethrown by fetchAll after it waits for the result. getCodeOrNull and isUnset both treat the "*"
 * code as no method.
 */
package app.invoice;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import app.server.ServerSession;
import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;
import content.ValueHolder;
import error.StatusCodeException;
import params.BasicNameValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PaymentMethod implements Parcelable {

    private String code;
    private String description;
    /**
     * Defaults to zero so that a JSON object without SPESE still yields a number.
     */
    private BigDecimal expenses = BigDecimal.ZERO;

    private PaymentMethod() {

    }

    private PaymentMethod(Parcel parcel) {
        this();

        this.code = parcel.readString();
        this.description = parcel.readString();
        this.expenses = ParcelUtils.readBigDecimal(parcel);
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    /**
     * Maps the placeholder code "*" to null. Any other code, including null or blank, is returned
     * as is.
     */
    public String getCodeOrNull() {
        if (StringUtils.compareNullable(this.code, "*") == 0) {
            return null;
        } else {
            return this.code;
        }
    }

    public BigDecimal getExpenses() {
        return expenses;
    }

    public static PaymentMethod createNone() {
        PaymentMethod result = new PaymentMethod();

        result.code = "*";
        result.description = "(Nessuno)";
        result.expenses = BigDecimal.ZERO;

        return result;
    }

    /**
     * Waits on AsyncTask.get until the loader finishes, then rethrows any error it caught. On
     * success the list starts with the placeholder entry.
     */
    public static List<PaymentMethod> fetchAll() throws Exception {
        PaymentMethodLoader loader = new PaymentMethodLoader();

        List<PaymentMethod> result = loader.execute((Void) null).get();
        if (loader.error != null) {
            throw loader.error;
        } else {
            return result;
        }
    }

    /**
     * The LinkedHashMap keeps list order: placeholder first, then by description. A repeated code
     * replaces the earlier entry's value but keeps its position.
     */
    public static HashMap<String, PaymentMethod> fetchAllByCode() {
        LinkedHashMap<String, PaymentMethod> result = new LinkedHashMap<>();

        try {
            for (PaymentMethod method: fetchAll()) {
                result.put(method.getCode(), method);
            }
        } catch (Exception error) {
            // NOTE: Errors are ignored, an empty map is returned.
        }

        return result;
    }

    /**
     * The keys match the column aliases ID, DESC and SPESE in the loader's query. Other keys are
     * skipped, and when a key is missing, code and description stay null.
     */
    public static PaymentMethod parse(JsonReader reader) throws IOException {
        PaymentMethod result = new PaymentMethod();

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("ID")) {
                result.code = JsonHelper.readString(reader);
            } else if (name.equals("DESC")) {
                result.description = JsonHelper.readString(reader);
            } else if (name.equals("SPESE")) {
                result.expenses = JsonHelper.readBigDecimal(reader);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        return result;
    }

    private static class PaymentMethodLoader extends AsyncTask<Void, Void, List<PaymentMethod>> {

        private HttpURLConnection connection;
        /**
         * doInBackground stores its error here instead of throwing, because the task returns null
         * on failure and fetchAll reads this field after get.
         */
        private Exception error;

        PaymentMethodLoader() {

        }

        @Override
        protected List<PaymentMethod> doInBackground(Void... voids) {
            try {
                // NOTE: Fetching payment methods
                List<ValueHolder> query = new ArrayList<>();

                // Single quotes in the company id are doubled so the value stays inside the quoted
                // SQL literal. Rows come back ordered by description.
                query.add(new BasicNameValue("query", String.format("SELECT ID_PAGAMENTO ID,DESC_PAGAMENTO DESC,SPESE" +
                        " FROM AZI_PAGAME_ANA WHERE ID_AZIENDA='%s' ORDER BY DESC_PAGAMENTO",
                        String.valueOf(ServerSession.getInstance().getCompanyId()).replace("'", "''"))));
                query.add(new BasicNameValue("format", "json"));

                connection = ServerSession.getInstance().openApiRequest("query/", "POST", query);
                // Any status other than 200 becomes a StatusCodeException carrying the server's
                // code and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                }

                // The reader's charset is taken from the response's Content-Type.
                JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(),
                        StringUtils.charsetOf(connection.getContentType())));
                List<PaymentMethod> result = new ArrayList<>();

                // The placeholder is added before the parsed rows, so it is always first.
                result.add(PaymentMethod.createNone());

                reader.beginArray();
                while (reader.hasNext()) {
                    result.add(PaymentMethod.parse(reader));
                }
                reader.endArray();

                return result;

            } catch (Exception error) {
                this.error = error;

                return null;

            } finally {
                // Releases the connection on both success and failure.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(code);
        parcel.writeString(description);
        ParcelUtils.writeBigDecimal(expenses, parcel);
    }

    /**
     * True for a null or blank code as well as for the placeholder "*".
     */
    public boolean isUnset() {
        return StringUtils.isBlank(code) || StringUtils.compareNullable(this.code, "*") == 0;
    }

}
