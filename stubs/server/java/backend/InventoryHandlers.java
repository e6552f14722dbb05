// Stand-in server: a warehouse stock count applied to the stock.
package backend;

import static backend.Call.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class InventoryHandlers {
	static void register(StandInServer server) {
		server.services.put("ImportInventario", call -> {
			JsonObject count = call.json().getAsJsonObject("PelveraInventario"), company = call.company(str(count, "IDAzienda"));
			JsonObject options = obj(count, "OpzioniInventario");
			String warehouse = str(count, "IDMagazzino");
			if (find(arr(company, "Magazzini"), "IDMagazzino", warehouse) == null)
				throw new Failure("Magazzino inesistente: " + warehouse);
			// Counted items (products without details, or details) and their new stock in base units.
			Map<JsonObject, BigDecimal> counted = new IdentityHashMap<>();
			long imported = 0, ignored = 0, zeroed = 0;
			for (JsonElement element : arr(count, "Prodotti")) {
				JsonObject row = element.getAsJsonObject(), item = find(arr(company, "Prodotti"), "IDProdotto", str(row, "IDProdotto"));
				item = item == null ? null : row.has("IDDettaglio") ? find(arr(item, "Dettagli"), "IDDettaglio", str(row, "IDDettaglio"))
						: arr(item, "Dettagli").isEmpty() ? item : null;
				if (item == null)
					ignored++;
				else {
					counted.merge(item, num(row, "Qta").multiply(row.has("UMMolt") ? num(row, "UMMolt") : BigDecimal.ONE), BigDecimal::add);
					imported++;
				}
			}
			boolean clearNegative = "true".equals(str(options, "AzzeraEsiNegativa")), clearPositive = "true".equals(str(options, "AzzeraEsiPositiva"));
			List<JsonObject> items = new ArrayList<>();
			for (JsonElement product : arr(company, "Prodotti")) {
				JsonArray details = arr(product.getAsJsonObject(), "Dettagli");
				if (details.isEmpty())
					items.add(product.getAsJsonObject());
				details.forEach(detail -> items.add(detail.getAsJsonObject()));
			}
			for (JsonObject item : items) {
				BigDecimal stock = ProductHandlers.sum(item, "Esistenze", warehouse);
				if (!counted.containsKey(item) && (clearNegative && stock.signum() < 0 || clearPositive && stock.signum() > 0)) {
					counted.put(item, BigDecimal.ZERO);
					zeroed++;
				}
			}
			counted.forEach((item, quantity) -> {
				if (!item.has("Esistenze"))
					item.add("Esistenze", new JsonObject());
				item.getAsJsonObject("Esistenze").addProperty(warehouse, quantity);
			});
			call.server.save();
			return object("Imported", imported, "Auto", zeroed, "Ignored", ignored);
		});
	}
}
