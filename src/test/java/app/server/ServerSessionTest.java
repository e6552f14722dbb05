/*
 * Runs ServerSession.login against a local HttpServer whose single handler answers every request
 * with the status and body held in two fields. The tests check how the Hello reply is parsed, how
 * refused logins become exception messages, and how service names are gated by the engine version.
 * login sets the fields just before calling, so each reply holds for that one login. The session
 * comes from getInstance, so state left by one login is what the next call sees.
 */
package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.JsonHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ServerSessionTest {
	private HttpServer http;
	private int status;
	private String body;

	/** A server whose every reply is the status and JSON body (' for ") set last. */
	@Before
	public void startServer() throws Exception {
		AppTestSupport.reset();
		// Port 0 lets the system pick a free port, which login reads back through getAddress.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] bytes = body.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			// For HttpServer a length of -1 means no response body, while 0 would mean a chunked
			// one.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
	}

	@After
	public void stopServer() {
		http.stop(0);
	}

	private ServerSession login(int status, String body) throws Exception {
		this.status = status;
		this.body = body;
		ServerSession.getInstance().login("127.0.0.1", http.getAddress().getPort(), "mario", "secret");
		return ServerSession.getInstance();
	}

	private String refusal(int status, String body) {
		try {
			login(status, body);
			return null;
		} catch (Exception e) {
			// A refusal is reported only through the exception message, which the tests compare.
			return e.getMessage();
		}
	}

	private static String hello(String version) {
		return "{'IsValid':true,'Data':{'EngineVersion':'" + version + "'}}";
	}

	/** Scalars before, between and after the user and licence objects, unknown keys anywhere: Hello parses whole. */
	@Test
	public void helloParsesInAnyKeyOrder() throws Exception {
		// Scalars, nested objects and unknown keys such as Moduli.Nuovo and Altro are interleaved,
		// so the parser must read the fields in any order and skip what it does not use.
		ServerSession session = login(200, "{'IsValid':true,'Error':null,'Data':{'EngineVersion':'1.5.1.2','Timestamp':'2015-01-28 10:20:30',"
				+ "'Licenza':{'RagioneSociale':'Licensee Srl','Moduli':{'MagDettagli':true,'Nuovo':{'x':1}},'NumeroSerie':'SN0001','Sessioni':5},"
				+ "'EngineName':'Engine','Altro':{'a':[1,2]},'Utente':{'Nome':'Mario','Cognome':'Rossi','Livello':'A'},'DatabaseVersion':'7'}}");

		assertTrue(session.isLoggedIn());
		assertEquals("Mario Rossi", session.getUserFirstName() + " " + session.getUserLastName());
		// The summary puts the licensee name in bold, then the engine name with its version in
		// parentheses.
		assertEquals("<b>Licensee Srl</b><br>Engine (1.5.1.2)", session.getHtmlSummary());
		assertEquals("SN0001", session.getSerialNumber());
		// Comes from Licenza.Moduli.MagDettagli being true.
		assertTrue(session.isDetailsEnabled());
		assertEquals("2015-01-28 10:20:30", JsonHelper.getDateTimeFormat().format(session.getTimestamp()));
	}

	/** 404 reads as 401 (wrong user or password), another status as its code and reason, an invalid Hello as its Error. */
	@Test
	public void refusedLoginsTellWhy() {
		assertTrue(refusal(401, "").contains("password è errata"));
		// A 404 yields exactly the same message as a 401.
		assertEquals(refusal(401, ""), refusal(404, ""));
		assertEquals("status code: 500, reason phrase: Internal Server Error", refusal(500, ""));
		assertEquals("Licenza scaduta", refusal(200, "{'IsValid':false,'Error':'Licenza scaduta'}"));
		// After these failed logins the session reports that it is not logged in.
		assertFalse(ServerSession.getInstance().isLoggedIn());
	}

	/** Versions compare part by part as numbers, the required one included; without a version the gated services are closed, the others open. */
	@Test
	public void versionGatesCompareNumerically() throws Exception {
		ServerSession session = ServerSession.getInstance();
		// Before any login there is no version, so the gated GetEntrate is refused and
		// GetZoomAnagrafiche is allowed.
		assertFalse(session.isVersionSupported("GetEntrate"));
		assertTrue(session.isVersionSupported("GetZoomAnagrafiche"));

		login(200, hello("1.4.0.1"));
		assertTrue(session.isVersionSupported("CalcolaDocumenti"));
		assertFalse(session.isVersionSupported("{InventoryMagazzino}"));
		login(200, hello("1.10.0"));
		// 1.10.0 counts as newer because its parts compare as numbers, 10 > 4, whereas a text
		// comparison would put "1.10" before "1.4".
		assertTrue(session.isVersionSupported("ImportInventario"));
		login(200, hello("1.4.0.0"));
		assertFalse(session.isVersionSupported("SendMail"));
		assertTrue(session.isVersionSupported("GetZoomProdotti"));
	}
}
