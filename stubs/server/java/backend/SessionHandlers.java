// Stand-in server: login, companies, type tables, password change and company logos.
package backend;

import static backend.Call.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

final class SessionHandlers {
	/** Company keys that GetAzienda does not send as they are. */
	static final String[] PRIVATE = {"PreferenzeUtente", "Logo", "Causali", "Pagamenti", "Provvigioni", "Anagrafiche", "Prodotti", "Vendite", "Documenti"};

	static void register(StandInServer server) {
		JsonObject data = server.data, users = data.getAsJsonObject("Utenti");
		server.services.put("Hello", call -> {
			JsonObject answer = object("Utente", copy(new JsonObject(), users.getAsJsonObject(call.user), "Nome", "Cognome", "Email", "Livello"),
					"Licenza", data.get("Licenza"));
			return merge(copy(answer, data, "EngineVersion", "EngineName", "DatabaseVersion"),
					object("Timestamp", server.today() + LocalTime.now().format(DateTimeFormatter.ofPattern(" HH:mm:ss"))));
		});
		server.services.put("GetZoomAziende", call -> {
			JsonArray list = new JsonArray();
			for (JsonElement company : data.getAsJsonArray("Aziende"))
				if (company.getAsJsonObject().getAsJsonObject("PreferenzeUtente").has(call.user))
					list.add(copy(new JsonObject(), company.getAsJsonObject(), "IDAzienda", "Descrizione", "Indirizzo", "Localita", "Citta", "Cap", "Provincia"));
			return object("Aziende", list);
		});
		server.services.put("GetAzienda", call -> {
			JsonObject company = call.company(), answer = without(company, PRIVATE);
			answer.add("PreferenzeUtente", company.getAsJsonObject("PreferenzeUtente").get(call.user));
			return answer;
		});
		server.services.put("GetTypeInfo", call -> {
			String type = call.param("idType");
			JsonArray values = new JsonArray();
			for (JsonElement value : arr(obj(data, "Tipi"), type))
				values.add(copy(object("Group", type), value.getAsJsonObject(), "ID", "Value"));
			if (values.isEmpty())
				throw new Failure("Tabella sconosciuta: " + type);
			return object(type, values);
		});
		server.services.put("UtenteResetPassword", call -> {
			JsonObject user = users.getAsJsonObject(call.user);
			String newPassword = call.param("newPassword");
			if (!call.user.equals(call.param("idUtente")))
				throw new Failure("Utente non valido");
			if (!str(user, "Password").equals(call.param("oldPassword", "")))
				throw new Failure("La password attuale non è corretta");
			if (newPassword == null || !newPassword.equals(call.param("confirmPassword")))
				throw new Failure("La nuova password e la conferma non coincidono");
			user.addProperty("Password", newPassword);
			server.save();
			return null;
		});
		server.api.put("images/azi/", call -> png(str(call.company(call.param("id")), "Logo"), Integer.parseInt(call.param("size", "128"))));
	}
}
