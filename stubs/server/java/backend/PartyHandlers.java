// Stand-in server: customers, suppliers, agents and carriers, and their statement of account.
package backend;

import static backend.Call.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

final class PartyHandlers {
	private static final String[] ROLES = {"c", "IsCli", "f", "IsFor", "a", "IsAge", "v", "IsVet"};

	static void register(StandInServer server) {
		server.services.put("GetZoomAnagrafiche", call -> {
			String text = "+".equals(call.param("searchMode")) ? null : call.param("searchValue"), roles = call.param("searchTipoAnagrafica", "");
			JsonArray list = new JsonArray();
			for (JsonElement element : arr(call.company(), "Anagrafiche")) {
				JsonObject party = element.getAsJsonObject();
				boolean role = roles.isEmpty();
				for (int i = 0; i < ROLES.length; i += 2)
					role |= roles.contains(ROLES[i]) && party.has(ROLES[i + 1]) && party.get(ROLES[i + 1]).getAsBoolean();
				if (role && (text == null || contains(party, "DescAnagrafica", text) || contains(party, "IDAnagrafica", text)))
					list.add(copy(new JsonObject(), party, "IDAnagrafica", "DescAnagrafica", "Indirizzo", "Citta", "Provincia", "IsPre", "IsCli", "IsFor", "IsAge", "IsVet"));
			}
			return object("SearchValue", text == null ? null : text.toLowerCase(), "Anagrafiche", list);
		});
		server.services.put("GetAnagrafiche", call -> {
			JsonArray list = new JsonArray();
			JsonObject party = find(arr(call.company(), "Anagrafiche"), "IDAnagrafica", call.param("idAnagrafica"));
			if (party != null)
				list.add(without(party, "Partite"));
			return object("Anagrafiche", list);
		});
		server.services.put("GetEstrattoConto", PartyHandlers::statement);
	}

	/** The party's ledger entries for the role: amounts summed from the movements, payments set against the instalments in order. */
	private static JsonObject statement(Call call) {
		JsonObject company = call.company();
		JsonObject party = find(arr(company, "Anagrafiche"), "IDAnagrafica", call.param("idAnagrafica"));
		if (party == null)
			throw new Failure("Anagrafica non trovata");
		String role = call.param("tipoAnagrafica", "c"), state = call.param("statoPartite", "*"), today = call.server.today().toString();
		JsonObject causals = obj(company, "Causali");
		JsonArray entries = new JsonArray();
		long registration = 0;
		for (JsonElement element : arr(party, "Partite")) {
			JsonObject source = element.getAsJsonObject(), first = source.getAsJsonArray("Movimenti").get(0).getAsJsonObject();
			if (!role.equals(str(source, "Tipo")))
				continue;
			registration++;
			JsonObject entry = object("IDRegistrazione", registration, "IDMovimento", registration * 100, "IDFiliale", source.get("IDFiliale"),
					"DescFiliale", str(find(arr(company, "Divisioni"), "IDDivisione", str(source, "IDFiliale")), "Descrizione"),
					"TipoAnagrafica", role, "IDAnagrafica", party.get("IDAnagrafica"), "DescAnagrafica", party.get("DescAnagrafica"));
			for (String key : new String[] {"IDPartita", "DataReg", "DataDoc", "NumDoc", "IDCaucon"})
				entry.add(key, source.has(key) ? source.get(key) : first.get(key));
			causal(entry, causals);
			BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO;
			JsonArray movements = new JsonArray();
			int row = 0;
			for (JsonElement m : arr(source, "Movimenti")) {
				JsonObject movement = m.getAsJsonObject().deepCopy();
				debit = debit.add(num(movement, "MovDare"));
				credit = credit.add(num(movement, "MovAvere"));
				merge(movement, object("IDRegistrazione", registration, "IDMovimento", registration * 100 + ++row, "IDRiga", row,
						"MovSegno", num(movement, "MovDare").signum() > 0 ? "+" : "-", "NumDoc", entry.get("NumDoc")));
				movements.add(causal(movement, causals));
			}
			BigDecimal balance = debit.subtract(credit), paid = debit.min(credit);
			if ("a".equals(state) && balance.signum() == 0 || "c".equals(state) && balance.signum() != 0)
				continue;
			JsonArray dues = new JsonArray();
			int due = 0;
			for (JsonElement d : arr(source, "Scadenze")) {
				JsonObject instalment = d.getAsJsonObject().deepCopy();
				BigDecimal amount = num(instalment, "Importo"), open = amount.subtract(paid.min(amount));
				paid = paid.subtract(paid.min(amount));
				if (open.signum() > 0)
					dues.add(merge(instalment, object("IDScadenza", registration * 100 + ++due, "IDRegistrazione", registration,
							"DataDoc", entry.get("DataDoc"), "NumDoc", entry.get("NumDoc"), "Segno", balance.signum() >= 0 ? "+" : "-",
							"Importo", open, "Totale", open.add(num(instalment, "Bolli")), "IsExpired", str(instalment, "DataScad").compareTo(today) < 0)));
			}
			entries.add(merge(entry, object("Dare", debit, "Avere", credit, "Saldo", balance, "Movimenti", movements, "Scadenze", dues)));
		}
		JsonArray parties = new JsonArray();
		parties.add(without(party, "Partite"));
		return object("ImpDec", company.get("ImpDec"), "ExpireDayZero", today, "IDFiliale", "*", "IDAnagrafica", party.get("IDAnagrafica"),
				"TipoAnagrafica", role, "StatoPartite", state, "Anagrafiche", parties, "Partite", entries);
	}

	private static JsonObject causal(JsonObject target, JsonObject causals) {
		JsonArray causal = arr(causals, str(target, "IDCaucon"));
		return causal.size() == 2 ? merge(target, object("DescCaucon", causal.get(0), "TipoCaucon", causal.get(1))) : target;
	}
}

