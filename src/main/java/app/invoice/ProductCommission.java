/*
 * Loads the commission percentages and points for one product at one level from the server, and
 * carries them between Android components as a Parcelable. fetch runs a background task that posts
 * the company, product and level ids, checks for HTTP 200 and hands the JSON body to parse. The
 * calling thread waits for the task, and any failure captured in the background is rethrown on
 * that thread.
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

public class ProductCommission implements Parcelable {
    private String productId;
    private String bandId;
    private String levelId;
    private BigDecimal minProducerPercent;
    private BigDecimal maxScorePercent;
    private BigDecimal maxProducerPercent;
    private long points;

    /**
     * Percentages start at zero, so fields missing from the JSON or the parcel still give usable
     * values.
     */
    private ProductCommission() {
        minProducerPercent = BigDecimal.ZERO;
        maxScorePercent = BigDecimal.ZERO;
        maxProducerPercent = BigDecimal.ZERO;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other misreads every later field.
     */
    private ProductCommission(Parcel parcel) {
        this();
        productId = parcel.readString();
        bandId = parcel.readString();
        levelId = parcel.readString();
        minProducerPercent = ParcelUtils.readBigDecimal(parcel);
        maxScorePercent = ParcelUtils.readBigDecimal(parcel);
        maxProducerPercent = ParcelUtils.readBigDecimal(parcel);
        points = parcel.readLong();
    }

    public static ProductCommission fetch(String productId, String levelId) throws Exception {
        CommissionTask task = new CommissionTask(productId, levelId);

        // get() blocks the calling thread until doInBackground returns, so fetch is synchronous
        // even though the request runs on a background thread. On failure the result is null and
        // the stored error is thrown below.
        ProductCommission result = task.execute((Void) null).get();

        if (task.error != null)
            throw task.error;

        return result;
    }

    /**
     * Expects the reader to be inside the commission object already, since it calls nextName
     * without beginObject, and it leaves the closing brace to the caller. Unknown names are
     * skipped, so extra server fields do not break parsing.
     */
    public static ProductCommission parse(JsonReader reader) throws IOException {
        ProductCommission commission = new ProductCommission();
        String name;

        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals("IDProdotto")) {
                commission.productId = JsonHelper.readString(reader);
            } else if (name.equals("IDFascia")) {
                commission.bandId = JsonHelper.readString(reader);
            } else if (name.equals("IDLivello")) {
                commission.levelId = JsonHelper.readString(reader);
            } else if (name.equals("PercMinPro")) {
                commission.minProducerPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("PercMaxSco")) {
                commission.maxScorePercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("PercMaxPro")) {
                commission.maxProducerPercent = JsonHelper.readBigDecimal(reader);
            } else if (name.equals("Punti")) {
                commission.points = JsonHelper.readLong(reader);
            } else {
                reader.skipValue();
            }
        }

        return commission;
    }

    public BigDecimal getMaxProducerPercent() {
        return maxProducerPercent;
    }

    public BigDecimal getMaxScorePercent() {
        return maxScorePercent;
    }

    public BigDecimal getMinProducerPercent() {
        return minProducerPercent;
    }

    public long getPoints() {
        return points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(productId);
        parcel.writeString(bandId);
        parcel.writeString(levelId);
        ParcelUtils.writeBigDecimal(minProducerPercent, parcel);
        ParcelUtils.writeBigDecimal(maxScorePercent, parcel);
        ParcelUtils.writeBigDecimal(maxProducerPercent, parcel);
        parcel.writeLong(points);
    }

    /**
     * Android uses this to rebuild instances from a parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ProductCommission createFromParcel(Parcel parcel) {
            return new ProductCommission(parcel);
        }

        public ProductCommission[] newArray(int size) {
            return new ProductCommission[size];
        }
    };

    /**
     * Keeps the connection in a field so that finally can disconnect it. Keeps the exception in
     * error so that fetch can rethrow it after get returns.
     */
    private static class CommissionTask extends AsyncTask<Void, Void, ProductCommission> {
        private final String productId;
        private final String levelId;
        private HttpURLConnection connection;
        private Exception error;

        CommissionTask(String productId, String levelId) {
            this.productId = productId;
            this.levelId = levelId;
        }

        @Override
        protected ProductCommission doInBackground(Void... voids) {
            try {
                connection = ServerSession.getInstance().openPostWithFilteredParams(
                        "GetProvvigioniProdotto", new ValueHolder[] {
                                new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()),
                                new BasicNameValue("idProdotto", productId),
                                new BasicNameValue("idLivello", levelId)
                        }
                );

                // Any code other than 200, including other 2xx codes, becomes a
                // StatusCodeException, which the catch below stores instead of a body.
                if (connection.getResponseCode() != 200) {
                    throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                }

                // The body is decoded with the charset that StringUtils.charsetOf derives from the
                // response Content-Type.
                JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));

                JsonHelper.readIsValid(reader);

                // Parsing happens inside try, so the body is fully read before finally disconnects
                // the connection.
                return ProductCommission.parse(reader);
            } catch (Exception e) {
                // Storing the exception instead of rethrowing it lets doInBackground finish with a
                // null result.
                this.error = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }
    }
}
