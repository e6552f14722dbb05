/*
 * Builds the CalcolaDocumenti request for a one-line order and checks the JSON it writes. The cart
 * takes a fetched split-payment customer, a separate ship-to party, an adjustment and one
 * discounted line. DocumentBatch.create writes the body through an Android JsonWriter, and Gson
 * parses it back so each key can be checked. The checks cover the document, its parties, agent,
 * payment, bank, expenses and line, and which keys are left out.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.JsonWriter;

import app.server.ServerSession;
import backend.StandInServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DocumentBatchTest {
	/**
	 * Assigned inside the test and stopped after it.
	 */
	private StandInServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Compares by compareTo so that the scale the writer chose does not matter.
	 */
	private static void assertAmount(String expected, JsonObject object, String key) {
		assertEquals(0, new BigDecimal(expected).compareTo(object.get(key).getAsBigDecimal()));
	}

	/** The CalcolaDocumenti body: key names, defaults left out, branch = the user's division, parties, agent, payment, bank, expenses, line. */
	@Test
	public void bodyNamesWhatTheServerReadsAndOmitsDefaults() throws Exception {
		server = AppTestSupport.startLoggedIn();
		Cart cart = ServerSession.getInstance().getCart();
		Party customer = Party.fetchById("C00012");
		customer.setCustomerSplitPayment(true);
		cart.setCustomer(customer);
		cart.setShipTo(Party.fetchById("C00014"));
		// The adjustment comes out as CaparraCon below.
		cart.setAdjustment("20");
		cart.addArticle(ProductTest.product("{'IDProdotto':'B200','DescProdotto':'Acqua','UM':'PZ','MoltUM':1,'UM1':'PZ','PrezzoImp':0.5,'Peso':1.55,'IDIva':'22'}"))
				.setDiscount1Text("10");

		StringWriter text = new StringWriter();
		// The type code given here is written back as Tipo.
		DocumentBatch.create(cart, "OCL").writeJson(new JsonWriter(text));
		JsonObject batch = JsonParser.parseString(text.toString()).getAsJsonObject().getAsJsonObject("PelveraDocumenti");
		// Company A and user mario are what AppTestSupport logs in with.
		assertEquals("A", batch.get("IDAzienda").getAsString());
		assertEquals("mario", batch.get("IDUtente").getAsString());
		JsonObject document = batch.getAsJsonArray("Documenti").get(0).getAsJsonObject();
		assertEquals("OCL", document.get("Tipo").getAsString());
		assertTrue(document.get("DataDoc").getAsString().matches("\\d{4}-\\d\\d-\\d\\d"));
		assertEquals("01", document.get("IDFiliale").getAsString());
		assertEquals("MAG1", document.get("IDMagazzino").getAsString());
		assertEquals("L1", document.get("IDListino").getAsString());
		assertAmount("20", document, "CaparraCon");
		// Keys with nothing to say are left out entirely, not written as zero or false.
		assertFalse(document.has("CaparraBan") || document.has("IvaPerCassa"));
		// Follows from setCustomerSplitPayment(true) on the customer.
		assertTrue(document.get("SplitPayment").getAsBoolean());

		JsonObject holder = document.getAsJsonObject("Intestatario");
		assertEquals("Rossi Mario Srl", holder.get("Descrizione").getAsString());
		assertEquals("09876543210", holder.get("PartitaIva").getAsString());
		// AziCliente is sent as an empty object, not dropped.
		assertEquals(0, holder.getAsJsonObject("AziCliente").size());
		assertEquals("Verdi Ferramenta Snc", document.getAsJsonObject("DestinazioneMerce").get("Descrizione").getAsString());
		assertFalse(document.has("DestinazioneDocumento"));
		JsonObject agent = document.getAsJsonObject("Agente");
		assertEquals("AG01", agent.get("ID").getAsString());
		// The agent's price level is the same L1 as the document's IDListino.
		assertEquals("L1", agent.getAsJsonObject("AziAgente").get("IDLivPro").getAsString());
		assertEquals("RB30", document.getAsJsonObject("Pagamento").get("ID").getAsString());
		assertEquals("03069", document.getAsJsonObject("Banca").get("Abi").getAsString());
		assertEquals("09606", document.getAsJsonObject("Banca").get("Cab").getAsString());
		JsonObject expenses = document.getAsJsonObject("Spese");
		// The test sets no fee, yet Trasporto is 10 and the expenses object holds exactly these
		// two keys.
		assertEquals(Set.of("Trasporto", "IDIva"), expenses.keySet());
		assertAmount("10", expenses, "Trasporto");
		assertEquals("22", expenses.get("IDIva").getAsString());

		JsonObject line = document.getAsJsonArray("Righe").get(0).getAsJsonObject();
		Set<String> sent = new HashSet<>();
		// Keys written with a null value count as not sent, so the set holds only the keys that
		// carry a value.
		for (String key : line.keySet())
			if (!line.get(key).isJsonNull())
				sent.add(key);
		assertEquals(Set.of("IDMagazzino", "IDProdotto", "DescProdotto", "UMDoc", "UMMov", "UMMolt", "QtaDoc", "PrzImp", "Sco1",
				"IDIva", "AgePerc", "AgePunti", "Peso"), sent);
		assertEquals("PZ", line.get("UMDoc").getAsString());
		assertAmount("1", line, "QtaDoc");
		assertAmount("0.5", line, "PrzImp");
		assertAmount("10", line, "Sco1");
		// This is the formula 5 - 10 × (5 - 2) / 20 = 3.5 for a band of 2 to 5 percent over a 20
		// percent maximum discount, with the line's 10 percent discount.
		assertAmount("3.5", line, "AgePerc");
		assertAmount("10", line, "AgePunti");
	}
}
