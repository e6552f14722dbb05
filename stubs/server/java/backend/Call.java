// Stand-in server core: one request (form, JSON or multipart body) and the data helpers the handlers share.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class Call {
	/** An answer with IsValid false and this message as Error. */
	static final class Failure extends RuntimeException {
		Failure(String message) {
			super(message);
		}
	}

	final StandInServer server;
	final String user;
	private final String contentType;
	private final byte[] body;
	private final Map<String, String> params = new HashMap<>();

	Call(StandInServer server, String user, HttpExchange exchange, byte[] body) {
		this.server = server;
		this.user = user;
		this.body = body;
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		contentType = type == null ? "" : type;
		decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		if (contentType.startsWith("application/x-www-form-urlencoded"))
			decode(new String(body, StandardCharsets.ISO_8859_1), Charset.forName(option("charset", "ISO-8859-1")));
	}

	private String option(String key, String fallback) {
		for (String part : contentType.split(";"))
			if (part.trim().startsWith(key + "="))
				return part.trim().substring(key.length() + 1);
		return fallback;
	}

	/** name=value pairs; a bare name counts as absent. */
	private void decode(String text, Charset charset) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	/** A form or query parameter; null when absent or empty. */
	String param(String name) {
		String value = params.get(name);
		return value == null || value.isEmpty() ? null : value;
	}

	String param(String name, String fallback) {
		String value = param(name);
		return value == null ? fallback : value;
	}

	JsonObject json() {
		return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Parts of a multipart body: text parts as String, file parts as byte[] (file name under "name.filename"). */
	Map<String, Object> multipart() {
		String[] chunks = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(Pattern.quote("\r\n--" + option("boundary", "")));
		Map<String, Object> parts = new LinkedHashMap<>();
		for (int i = 1; i < chunks.length - 1; i++) {
			int blank = chunks[i].indexOf("\r\n\r\n");
			String headers = chunks[i].substring(0, blank), content = chunks[i].substring(blank + 4);
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			String name = header(headers, "name"), fileName = header(headers, "filename");
			parts.put(name, fileName == null ? new String(bytes, StandardCharsets.UTF_8) : bytes);
			if (fileName != null)
				parts.put(name + ".filename", fileName);
		}
		return parts;
	}

	private static String header(String headers, String key) {
		int at = headers.indexOf("; " + key + "=\"") + key.length() + 4;
		return at < key.length() + 4 ? null : headers.substring(at, headers.indexOf('"', at));
	}

	/** The company named by idAzienda, if this user may open it. */
	JsonObject company() {
		return company(param("idAzienda"));
	}

	JsonObject company(String id) {
		for (JsonElement company : server.data.getAsJsonArray("Aziende"))
			if (company.getAsJsonObject().get("IDAzienda").getAsString().equals(id)
					&& company.getAsJsonObject().getAsJsonObject("PreferenzeUtente").has(user))
				return company.getAsJsonObject();
		throw new Failure("Azienda non trovata: " + id);
	}

	/** The first element of array whose key equals value (ignoring case), or null. */
	static JsonObject find(JsonArray array, String key, String value) {
		for (JsonElement element : array)
			if (value != null && value.equalsIgnoreCase(str(element.getAsJsonObject(), key)))
				return element.getAsJsonObject();
		return null;
	}

	/** Whether the value of key contains text, ignoring case. */
	static boolean contains(JsonObject object, String key, String text) {
		String value = str(object, key);
		return value != null && value.toLowerCase().contains(text.toLowerCase());
	}

	static String str(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	static BigDecimal num(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? BigDecimal.ZERO : value.getAsBigDecimal();
	}

	static JsonArray arr(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value == null || value.isJsonNull() ? new JsonArray() : value.getAsJsonArray();
	}

	static JsonObject obj(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value == null || value.isJsonNull() ? new JsonObject() : value.getAsJsonObject();
	}

	/** An object of key, value pairs; values are JSON elements, strings, numbers, booleans or null. */
	static JsonObject object(Object... pairs) {
		JsonObject object = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2)
			object.add((String) pairs[i], StandInServer.GSON.toJsonTree(pairs[i + 1]));
		return object;
	}

	/** Adds to target the given keys that source has, in that order. */
	static JsonObject copy(JsonObject target, JsonObject source, String... keys) {
		for (String key : keys)
			if (source != null && source.has(key))
				target.add(key, source.get(key));
		return target;
	}

	/** Adds every member of extra to target. */
	static JsonObject merge(JsonObject target, JsonObject extra) {
		extra.entrySet().forEach(member -> target.add(member.getKey(), member.getValue()));
		return target;
	}

	/** A copy of object without the given keys. */
	static JsonObject without(JsonObject object, String... keys) {
		JsonObject copy = object.deepCopy();
		for (String key : keys)
			copy.remove(key);
		return copy;
	}

	/** A square PNG of one colour ("#RRGGBB"). */
	static byte[] png(String colour, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(colour).getRGB();
		for (int i = 0; i < size * size; i++)
			image.setRGB(i % size, i / size, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
