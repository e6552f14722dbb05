// Stand-in server: the cart's customer check, document computing, storing and reading, payment methods and mail.
package backend;

import static backend.Call.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CartHandlers {
	private static final Pattern PAYMENT_QUERY = Pattern.compile(
			"SELECT ID_PAGAMENTO ID,DESC_PAGAMENTO DESC,SPESE FROM AZI_PAGAME_ANA WHERE ID_AZIENDA='((?:[^']|'')*)' ORDER BY DESC_PAGAMENTO");
	private static final String[] ADDRESS = {"Indirizzo", "Localita", "Citta", "Cap", "Provincia"};

	static void register(StandInServer server) {
		server.services.put("CheckAnagraficaPerAgente", call -> {
			JsonObject party = party(call.company(), call.param("idAnagrafica"), call.param("partitaIva"), call.param("codiceFiscale"), null);
			return new JsonPrimitive("*".equals(call.param("allowCli")) || party != null && call.param("idAgente", "").equals(str(party, "CliIDAgente")));
		});
		server.services.put("CalcolaDocumenti", call -> {
			JsonObject batch = call.json().getAsJsonObject("PelveraDocumenti"), company = call.company(str(batch, "IDAzienda"));
			JsonArray documents = new JsonArray();
			for (JsonElement source : arr(batch, "Documenti"))
				documents.add(compute(server, company, source.getAsJsonObject()));
			return documents;
		});
		server.services.put("ImportDocumenti", CartHandlers::store);
		server.services.put("GetDocumento", call -> {
			for (JsonElement document : arr(call.company(), "Documenti"))
				if (str(document.getAsJsonObject(), "IDDocumento").equals(call.param("idDocumento")))
					return document;
			throw new Failure("Documento non trovato: " + call.param("idDocumento"));
		});
		server.api.put("query/", call -> {
			Matcher matcher = PAYMENT_QUERY.matcher(call.param("query", ""));
			if (!matcher.matches())
				throw new Failure("Query non supportata");
			Map<String, JsonElement> sorted = new TreeMap<>();
			for (JsonElement payment : arr(call.company(matcher.group(1).replace("''", "'")), "Pagamenti"))
				sorted.put(str(payment.getAsJsonObject(), "DESC") + str(payment.getAsJsonObject(), "ID"), copy(new JsonObject(), payment.getAsJsonObject(), "ID", "DESC", "SPESE"));
			JsonArray rows = new JsonArray();
			sorted.values().forEach(rows::add);
			return rows;
		});
		server.services.put("SendMail", call -> {
			Map<String, Object> parts = call.multipart();
			Map<String, String> fields = new HashMap<>();
			parts.forEach((name, value) -> {
				if (value instanceof String)
					fields.put(name, (String) value);
			});
			call.company(fields.get("idAzienda"));
			if (fields.get("to") == null)
				throw new Failure("Destinatario mancante");
			server.sentMails.add(new StandInServer.SentMail(fields, fields.remove("file.filename"), (byte[]) parts.get("file")));
			return null;
		});
	}

	/** The company's party with this id, else with this VAT number, tax code or name. */
	private static JsonObject party(JsonObject company, String id, String vatNumber, String taxCode, String name) {
		JsonArray parties = arr(company, "Anagrafiche");
		JsonObject party = find(parties, "IDAnagrafica", id);
		party = party != null ? party : find(parties, "PartitaIVA", vatNumber);
		party = party != null ? party : find(parties, "CodiceFiscale", taxCode);
		return party != null ? party : find(parties, "DescAnagrafica", name);
	}

	/** Stores each document with the next id and the next number of its type. */
	private static JsonArray store(Call call) throws Exception {
		JsonObject batch = call.json().getAsJsonObject("PelveraDocumenti"), company = call.company(str(batch, "IDAzienda"));
		long id = 1000;
		for (JsonElement other : call.server.data.getAsJsonArray("Aziende"))
			for (JsonElement document : arr(other.getAsJsonObject(), "Documenti"))
				id = Math.max(id, document.getAsJsonObject().get("IDDocumento").getAsLong());
		if (!company.has("Documenti"))
			company.add("Documenti", new JsonArray());
		JsonArray refs = new JsonArray();
		for (JsonElement source : arr(batch, "Documenti")) {
			JsonObject document = compute(call.server, company, source.getAsJsonObject());
			if (arr(document, "Righe").isEmpty())
				throw new Failure("Documento senza righe");
			long number = 0;
			for (JsonElement other : company.getAsJsonArray("Documenti"))
				if (str(other.getAsJsonObject(), "IDCauMov").equals(str(document, "IDCauMov")))
					number = Math.max(number, other.getAsJsonObject().get("DocNumDoc").getAsLong());
			company.getAsJsonArray("Documenti").add(merge(document, object("IDDocumento", ++id, "DocNumDoc", ++number, "DocNumInt", number)));
			refs.add(object("IDDocumento", id, "IDRegistrazione", id, "NumDoc", number, "NumInt", number));
		}
		call.server.save();
		return refs;
	}

	/** The document as the server would print it: lines, VAT per code, totals and instalments. */
	private static JsonObject compute(StandInServer server, JsonObject company, JsonObject source) {
		int priceDecimals = company.get("PrzDec").getAsInt(), amountDecimals = company.get("ImpDec").getAsInt();
		if (!source.has("Intestatario"))
			throw new Failure("Intestatario mancante");
		JsonObject holder = obj(source, "Intestatario"), agent = obj(source, "Agente"), payment = obj(source, "Pagamento"), bank = obj(source, "Banca");
		JsonObject party = party(company, null, str(holder, "PartitaIva"), str(holder, "CodiceFiscale"), str(holder, "Descrizione"));
		JsonObject document = object("IDDocumento", 0, "DocDataDoc", source.get("DataDoc"), "DocNumDoc", 0, "IDCauMov", source.get("Tipo"),
				"DescCauDoc", obj(server.data, "TipiDocumento").get(str(source, "Tipo")), "IDFiliale", source.get("IDFiliale"),
				"PriIDAnagrafica", str(party, "IDAnagrafica"), "PriDescAnagrafica", holder.get("Descrizione"),
				"DocPartitaIva", holder.get("PartitaIva"), "DocCodiceFiscale", holder.get("CodiceFiscale"), "MerIndirizzoIdem", !source.has("DestinazioneMerce"),
				"DocIDAgente", agent.get("ID"), "DocDescAgente", agent.get("Descrizione"), "IDPagamento", payment.get("ID"), "DescPagamento", payment.get("Descrizione"),
				"DescBanca", bank.has("Abi") ? "ABI " + str(bank, "Abi") + " CAB " + str(bank, "Cab") : null);
		for (String key : ADDRESS) {
			document.add("Pri" + key, holder.get(key));
			document.add("Mer" + key, obj(source, "DestinazioneMerce").get(key));
		}
		document.add("MerDescAnagrafica", obj(source, "DestinazioneMerce").get("Descrizione"));

		Map<String, BigDecimal> taxable = new TreeMap<>();
		JsonArray rows = new JsonArray();
		for (JsonElement element : arr(source, "Righe")) {
			JsonObject line = element.getAsJsonObject();
			String lineType = line.has("TipoRiga") ? str(line, "TipoRiga") : "*";
			JsonObject row = object("TipoRiga", lineType, "IDProdotto", line.get("IDProdotto"), "IDDettaglio", line.has("IDDettaglio") ? str(line, "IDDettaglio") : "#",
					"DescProdotto", line.get("DescProdotto"), "DescDettaglio", line.get("DescDettaglio"), "MovDesc", line.get("Descrizione"), "MovUM", line.get("UMDoc"));
			if (!"n".equals(lineType)) {
				BigDecimal unit = num(line, "PrzImp");
				for (String key : new String[] {"Sco1", "Sco2", "Sco3"})
					if (num(line, key).signum() > 0)
						unit = unit.multiply(BigDecimal.valueOf(100).subtract(num(line, key))).movePointLeft(2);
				if (num(line, "ScoEuro").signum() > 0)
					unit = unit.subtract(num(line, "ScoEuro"));
				BigDecimal amount = unit.setScale(priceDecimals, RoundingMode.HALF_UP).multiply(num(line, "QtaDoc")).setScale(amountDecimals, RoundingMode.HALF_UP);
				String vat = line.has("IDIva") ? str(line, "IDIva") : str(company, "IDIvaDefault");
				BigDecimal rate = rate(company, vat);
				merge(row, object("DocQta", num(line, "QtaDoc"), "DocPrezzoImp", num(line, "PrzImp"), "DocSco1", num(line, "Sco1"), "DocSco2", num(line, "Sco2"),
						"DocSco3", num(line, "Sco3"), "MovIDIva", vat, "MovPercIva", rate, "MovTotaleImp", amount, "MovTotaleIva", vatOf(amount, rate, amountDecimals)));
				taxable.merge(vat, amount, BigDecimal::add);
			}
			rows.add(row);
		}
		document.add("Righe", rows);
		JsonObject fees = obj(source, "Spese");
		BigDecimal feeTotal = num(fees, "Incasso").add(num(fees, "Trasporto")).add(num(fees, "Accessorie"));
		merge(document, object("DocSpeseIncasso", num(fees, "Incasso"), "DocSpeseTrasporto", num(fees, "Trasporto"), "DocSpeseAccessorie", num(fees, "Accessorie")));
		if (feeTotal.signum() != 0)
			taxable.merge(fees.has("IDIva") ? str(fees, "IDIva") : str(company, "IDIvaSpese"), feeTotal.setScale(amountDecimals, RoundingMode.HALF_UP), BigDecimal::add);

		JsonArray summary = new JsonArray();
		BigDecimal totalTaxable = BigDecimal.ZERO, totalVat = BigDecimal.ZERO;
		for (Map.Entry<String, BigDecimal> group : taxable.entrySet()) {
			BigDecimal rate = rate(company, group.getKey()), amount = group.getValue(), vat = vatOf(amount, rate, amountDecimals);
			summary.add(object("IDIva", group.getKey(), "PercIva", rate, "ImpScontato", amount, "IvaScontato", vat, "ImpEsente", rate.signum() == 0 ? amount : BigDecimal.ZERO,
					"ImpTotale", amount, "IvaTotale", vat, "Totale", amount.add(vat), "TotaleScontato", amount.add(vat)));
			totalTaxable = totalTaxable.add(amount);
			totalVat = totalVat.add(vat);
		}
		BigDecimal total = totalTaxable.add(totalVat);
		BigDecimal toPay = total.subtract(num(source, "CaparraCon")).subtract(num(source, "CaparraBan")).subtract(num(source, "CaparraAss"))
				.subtract(source.has("SplitPayment") && source.get("SplitPayment").getAsBoolean() ? totalVat : BigDecimal.ZERO);
		merge(document, object("RiepilogoIva", summary, "DocCaparra", num(source, "CaparraCon"), "DocCaparraBan", num(source, "CaparraBan"),
				"DocCaparraAss", num(source, "CaparraAss"), "DocTotImpSco", totalTaxable, "DocTotIvaSco", totalVat, "DocTotale", total, "DocTotalePag", toPay));

		JsonObject method = find(arr(company, "Pagamenti"), "ID", str(payment, "ID"));
		JsonArray days = method == null ? new JsonArray() : arr(method, "Giorni").deepCopy(), dues = new JsonArray();
		if (days.isEmpty())
			days.add(0);
		BigDecimal share = toPay.divide(BigDecimal.valueOf(days.size()), amountDecimals, RoundingMode.DOWN), left = toPay;
		for (int i = 0; i < days.size(); i++) {
			BigDecimal amount = i == days.size() - 1 ? left : share;
			left = left.subtract(amount);
			dues.add(object("ScaDataScad", LocalDate.parse(str(source, "DataDoc")).plusDays(days.get(i).getAsLong()).toString(), "ScaImporto", amount, "ScaTotale", amount));
		}
		document.add("Scadenze", dues);
		return document;
	}

	private static BigDecimal rate(JsonObject company, String vat) {
		JsonObject code = find(arr(company, "CodiciIva"), "IDIva", vat);
		if (code == null)
			throw new Failure("Codice IVA sconosciuto: " + vat);
		return num(code, "PercIva");
	}

	private static BigDecimal vatOf(BigDecimal amount, BigDecimal rate, int decimals) {
		return amount.multiply(rate).movePointLeft(2).setScale(decimals, RoundingMode.HALF_UP);
	}
}
