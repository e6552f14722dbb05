/*
 * Reads ImportInventario's count object, passes it through a Parcel and checks that both copies
 * render the same summary HTML.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportSummaryTest {
	/** ImportInventario's counts, a missing one read as none, shown on the result screen after the Parcel that carries them there. */
	@Test
	public void countsAreReadMissingAsNoneAndKeptThroughAParcel() throws IOException {
		// "Altro" is unknown and skipped, and the zeroed count is absent, so the summary shows
		// "Nessuno" for it.
		JsonReader reader = new JsonReader(new StringReader("{\"Ignored\":1,\"Altro\":[2],\"Imported\":3}"));
		reader.beginObject();
		ImportSummary summary = ImportSummary.fromJson(reader);
		// endObject succeeds only if fromJson stopped just before the closing brace.
		reader.endObject();

		Parcel parcel = Parcel.obtain();
		summary.writeToParcel(parcel, 0);
		// The parcel must be rewound to the start before it can be read back.
		parcel.setDataPosition(0);
		String html = " - Prodotti inventariati: <b>3</b><br> - Prodotti azzerati: <b>Nessuno</b><br> - Prodotti ignorati: <b>1</b><br>";
		assertEquals(html, summary.toSummaryHtml());
		assertEquals(html, ((ImportSummary) ImportSummary.CREATOR.createFromParcel(parcel)).toSummaryHtml());
	}
}
