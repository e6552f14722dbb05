// Stand-in server: product search, product card (stock, price, details), commission bands and product images.
package backend;

import static backend.Call.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;

final class ProductHandlers {
	/** Product keys that GetProdotto does not send as they are. */
	static final String[] PRIVATE = {"Alias", "Prezzi", "Esistenze", "Impegni", "Dettagli", "IDFascia", "IDPrdFornitore", "Immagine"};

	static void register(StandInServer server) {
		server.services.put("GetZoomProdotti", ProductHandlers::search);
		server.services.put("GetProdotto", ProductHandlers::card);
		server.services.put("GetProvvigioniProdotto", call -> {
			JsonObject company = call.company(), product = product(company, call.param("idProdotto")), band = new JsonObject();
			for (JsonElement element : arr(company, "Provvigioni"))
				if (str(element.getAsJsonObject(), "IDFascia").equals(str(product, "IDFascia"))
						&& str(element.getAsJsonObject(), "IDLivello").equals(call.param("idLivello")))
					band = element.getAsJsonObject();
			return object("IDProdotto", product.get("IDProdotto"), "IDFascia", product.get("IDFascia"), "IDLivello", call.param("idLivello"),
					"PercMinPro", num(band, "PercMinPro"), "PercMaxSco", num(band, "PercMaxSco"), "PercMaxPro", num(band, "PercMaxPro"), "Punti", num(band, "Punti"));
		});
		server.api.put("images/prd/", call -> {
			int frame = Integer.parseInt(call.param("frame", "1"));
			for (JsonElement company : server.data.getAsJsonArray("Aziende"))
				for (JsonElement product : arr(company.getAsJsonObject(), "Prodotti")) {
					JsonObject image = obj(product.getAsJsonObject(), "Immagine");
					if (call.param("img", "").equals(str(image, "ID")) && frame >= 1 && frame <= arr(image, "Colori").size())
						return png(arr(image, "Colori").get(frame - 1).getAsString(), Integer.parseInt(call.param("size", "256")));
				}
			throw new Failure("Immagine non trovata");
		});
	}

	static JsonObject product(JsonObject company, String id) {
		JsonObject product = find(arr(company, "Prodotti"), "IDProdotto", id);
		if (product == null)
			throw new Failure("Prodotto non trovato: " + id);
		return product;
	}

	/** Sum of the quantities of key ("Esistenze" or "Impegni") of an item and its details in one warehouse, or in all with null. */
	static BigDecimal sum(JsonObject item, String key, String warehouse) {
		BigDecimal total = BigDecimal.ZERO;
		for (JsonElement detail : arr(item, "Dettagli"))
			total = total.add(sum(detail.getAsJsonObject(), key, warehouse));
		for (Map.Entry<String, JsonElement> entry : obj(item, key).entrySet())
			if (warehouse == null || warehouse.equals(entry.getKey()))
				total = total.add(entry.getValue().getAsBigDecimal());
		return total;
	}

	private static JsonObject card(Call call) {
		JsonObject company = call.company(), product = product(company, call.param("idProdotto"));
		JsonObject preferences = company.getAsJsonObject("PreferenzeUtente").getAsJsonObject(call.user);
		String warehouse = call.param("idMagazzino", str(preferences, "IDMagazzino") != null ? str(preferences, "IDMagazzino") : str(company, "IDMagazzinoDef"));
		if (find(arr(company, "Magazzini"), "IDMagazzino", warehouse) == null)
			throw new Failure("Magazzino inesistente: " + warehouse);
		JsonObject party = find(arr(company, "Anagrafiche"), "IDAnagrafica", call.param("idAnagrafica"));
		String list = call.param("idListino", party != null && str(party, "CliIDListino") != null ? str(party, "CliIDListino") : str(preferences, "IDListino"));
		BigDecimal price = num(obj(product, "Prezzi"), list), discount = num(party, "Sconto");
		JsonObject answer = merge(copy(new JsonObject(), company, "QtaDec", "PrzDec"), without(product, PRIVATE));
		answer.add("IDAlias", arr(product, "Alias").isEmpty() ? null : arr(product, "Alias").get(0).getAsJsonObject().get("IDAlias"));
		for (String where : new String[] {warehouse, null}) {
			BigDecimal stock = sum(product, "Esistenze", where), committed = sum(product, "Impegni", where);
			String suffix = where == null ? "Tot" : "";
			merge(answer, object("QtaEsi" + suffix, stock, "QtaDis" + suffix, stock.subtract(committed), "QtaEva" + suffix, stock.min(committed).max(BigDecimal.ZERO)));
		}
		JsonObject image = obj(product, "Immagine");
		merge(answer, object("PrezzoImp", price, "ScoPerc1", discount, "IDImmagine", str(image, "ID"), "DescImmagine", str(image, "Descrizione"),
				"NoteImmagine", str(image, "Note"), "Frames", arr(image, "Colori").size()));
		JsonArray details = new JsonArray();
		for (JsonElement detail : arr(product, "Dettagli")) {
			BigDecimal stock = sum(detail.getAsJsonObject(), "Esistenze", warehouse);
			details.add(merge(without(detail.getAsJsonObject(), "Esistenze"), object("QtaEsi", stock, "QtaDis", stock, "PrezzoImp", price, "ScoPerc1", discount)));
		}
		answer.add("Dettagli", details);
		return answer;
	}

	/** Text: contains-match on id, description, supplier code and aliases; "P:D": the details of P matching D; mode b: exact barcode. */
	private static JsonObject search(Call call) {
		String mode = call.param("searchMode"), text = "+".equals(mode) ? null : call.param("searchValue", "");
		JsonArray rows = new JsonArray();
		for (JsonElement element : arr(call.company(), "Prodotti")) {
			JsonObject product = element.getAsJsonObject();
			if ("b".equals(mode)) {
				for (JsonElement alias : arr(product, "Alias"))
					if (text.equals(str(alias.getAsJsonObject(), "IDAlias")))
						rows.add(row(product, null, alias.getAsJsonObject()));
				for (JsonElement detail : arr(product, "Dettagli"))
					if (text.equals(str(detail.getAsJsonObject(), "IDAlias")))
						rows.add(row(product, detail.getAsJsonObject(), detail.getAsJsonObject()));
			} else if (text != null && text.contains(":")) {
				String detailText = text.substring(text.indexOf(':') + 1);
				if (text.substring(0, text.indexOf(':')).equalsIgnoreCase(str(product, "IDProdotto")))
					for (JsonElement detail : arr(product, "Dettagli"))
						if (contains(detail.getAsJsonObject(), "IDDettaglio", detailText) || contains(detail.getAsJsonObject(), "DescDettaglio", detailText))
							rows.add(row(product, detail.getAsJsonObject(), null));
			} else {
				JsonObject matched = null;
				for (JsonElement alias : arr(product, "Alias"))
					if (text != null && contains(alias.getAsJsonObject(), "IDAlias", text))
						matched = alias.getAsJsonObject();
				if (text == null || matched != null || contains(product, "IDProdotto", text)
						|| contains(product, "DescProdotto", text) || contains(product, "IDPrdFornitore", text))
					rows.add(row(product, null, matched));
			}
		}
		boolean full = false;
		for (JsonElement row : rows)
			full |= text != null && (text.equalsIgnoreCase(str(row.getAsJsonObject(), "IDAlias"))
					|| !"b".equals(mode) && text.equalsIgnoreCase(str(row.getAsJsonObject(), "IDProdotto")));
		return object("FullMatch", full, "SearchValue", text, "SearchMode", mode, "Prodotti", rows);
	}

	private static JsonObject row(JsonObject product, JsonObject detail, JsonObject alias) {
		JsonObject row = copy(object("IDDettaglio", "#"), product, "IDProdotto", "DescProdotto", "IDPrdFornitore", "TipoDettagli");
		return copy(copy(row, detail, "IDDettaglio", "DescDettaglio"), alias, "IDAlias", "TipoAlias", "UMAlias", "MoltUMAlias", "QtaAlias");
	}
}
