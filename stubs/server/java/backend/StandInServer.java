// Stand-in for the company's accounting server: answers the app's apps/service and api calls from stubs/server/data.json.
// In a test: StandInServer server = StandInServer.start(0, StandInServer.freshData()); (or start(0), same thing)
// then log in to "127.0.0.1:" + server.getPort() (users mario/secret, demo/DEMO_PASSWORD; luigi lacks the app permission),
// read server.getSentMails() after SendMail, and call server.stop() at the end. freshData() copies the shipped data to a
// temp file, so changes (passwords, documents, stock) never reach the shipped file.
// The server's today (Hello Timestamp, overdue instalments) is "Oggi" of the data: 2015-01-28, the demo's fixed date.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
	public static final Path SHIPPED_DATA = Paths.get("stubs", "server", "data.json");
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	public interface Service {
		/** Returns the Data of a service answer, or for api/ a bare JSON value or PNG bytes. */
		Object answer(Call call) throws Exception;
	}

	/** One mail received by SendMail: its text fields (to, subject, message...) and its attachment. */
	public record SentMail(Map<String, String> fields, String fileName, byte[] file) {
	}

	final JsonObject data;
	private final Path dataFile;
	private final HttpServer http;
	final Map<String, Service> services = new HashMap<>();
	final Map<String, Service> api = new HashMap<>();
	final List<SentMail> sentMails = new CopyOnWriteArrayList<>();

	private StandInServer(int port, Path dataFile) throws IOException {
		this.dataFile = dataFile;
		data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
		SessionHandlers.register(this);
		PartyHandlers.register(this);
		RevenueHandlers.register(this);
		ProductHandlers.register(this);
		CartHandlers.register(this);
		InventoryHandlers.register(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static StandInServer start(int port, Path dataFile) throws IOException {
		return new StandInServer(port, dataFile);
	}

	public static StandInServer start(int port) throws IOException {
		return start(port, freshData());
	}

	/** A temp copy of the shipped data, deleted when the JVM exits. */
	public static Path freshData() throws IOException {
		Path copy = Files.createTempFile("standin-data", ".json");
		copy.toFile().deleteOnExit();
		return Files.copy(SHIPPED_DATA, copy, StandardCopyOption.REPLACE_EXISTING);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public List<SentMail> getSentMails() {
		return sentMails;
	}

	/** The server's date: "Oggi" of the data, else the real date. */
	LocalDate today() {
		return data.has("Oggi") ? LocalDate.parse(data.get("Oggi").getAsString()) : LocalDate.now();
	}

	/** Writes the changed data back to this server's data file. */
	void save() throws IOException {
		Files.writeString(dataFile, GSON.toJson(data));
	}

	private void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean isService = path.startsWith("/apps/service/");
			Service service = isService ? services.get(path.substring(14))
					: path.startsWith("/api/") ? api.get(path.substring(5)) : null;
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (service == null) {
				send(exchange, 404, null, null);
				return;
			}
			String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null || !data.getAsJsonObject("Utenti").getAsJsonObject(user).get("App").getAsBoolean()) {
				send(exchange, user == null ? 401 : 403, null, null);
				return;
			}
			Call call = new Call(this, user, exchange, body);
			Object out;
			try {
				out = service.answer(call);
				if (isService)
					out = envelope(true, null, (JsonElement) out);
			} catch (Call.Failure failure) {
				if (!isService) {
					send(exchange, 400, null, null);
					return;
				}
				out = envelope(false, failure.getMessage(), null);
			}
			if (out instanceof byte[])
				send(exchange, 200, "image/png", (byte[]) out);
			else
				send(exchange, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, null, null);
		} finally {
			exchange.close();
		}
	}

	private static JsonObject envelope(boolean valid, String error, JsonElement answer) {
		JsonObject result = new JsonObject();
		result.addProperty("IsValid", valid);
		result.addProperty("Error", error);
		result.add("Data", answer == null ? JsonNull.INSTANCE : answer);
		return result;
	}

	/** The user of a "Basic" header whose password matches, else null. */
	private String authenticate(String header) {
		if (header == null || !header.startsWith("Basic "))
			return null;
		String pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		JsonObject users = data.getAsJsonObject("Utenti");
		String user = colon < 0 ? null : pair.substring(0, colon);
		if (user == null || !users.has(user))
			return null;
		return users.getAsJsonObject(user).get("Password").getAsString().equals(pair.substring(colon + 1)) ? user : null;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) {
		try {
			if (type != null)
				exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
