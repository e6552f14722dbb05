// Stand-in server: revenue, summed from the company's sales records by day or period and by division or in total.
package backend;

import static backend.Call.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

final class RevenueHandlers {
	static void register(StandInServer server) {
		server.services.put("GetEntrate", call -> {
			String from = call.param("dataIni"), to = call.param("dataFin");
			if (from == null || to == null)
				throw new Failure("Periodo non valido");
			boolean byDay = "d".equals(call.param("unita")), byDivision = "d".equals(call.param("dettaglio"));
			Map<String, JsonObject> rows = new TreeMap<>();
			for (JsonElement element : arr(call.company(), "Vendite")) {
				JsonObject sale = element.getAsJsonObject();
				String date = str(sale, "Data");
				if (date.compareTo(from) < 0 || date.compareTo(to) > 0)
					continue;
				String day = byDay ? date : from, division = byDivision ? str(sale, "IDDivisione") : "+";
				JsonObject row = rows.computeIfAbsent(day + division,
						key -> object("IDDivisione", division, "Data", day, "Count", 0, "Incassato", BigDecimal.ZERO, "Sospeso", BigDecimal.ZERO));
				row.addProperty("Count", row.get("Count").getAsLong() + 1);
				row.addProperty("Incassato", num(row, "Incassato").add(num(sale, "Incassato")));
				row.addProperty("Sospeso", num(row, "Sospeso").add(num(sale, "Sospeso")));
			}
			JsonArray list = new JsonArray();
			rows.values().forEach(list::add);
			return object("DataIni", from, "DataFin", to, "Unita", byDay ? "d" : "t", "Dettaglio", byDivision ? "d" : "t", "Entrate", list);
		});
	}
}
