/*
 * Reads a company the way GetAzienda sends it and checks the lookups and permission flags built
 * from it. The helper moves the JSON reader inside the outer object before handing it to
 * CompanyInfo.fromJson. The first test covers descriptions, decimals, divisions, warehouses and
 * which warehouse is the user's. The second covers the service flags derived from the user's
 * preferences.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CompanyInfoTest {
	/** GetAzienda's Data, as CompanyInfo reads it: the reader already inside the object. */
	private static CompanyInfo company(String data) throws Exception {
		JsonReader reader = AppTestSupport.json(data);
		reader.beginObject();
		return CompanyInfo.fromJson(reader);
	}

	/** Divisions and warehouses by code, "+" for all divisions, unknown keys skipped; the user's warehouse before the company's. */
	@Test
	public void companyReadsDivisionsWarehousesAndTheUsersWarehouse() throws Exception {
		// The Logo value is an object holding an array, and the reader still gets past it to the
		// keys after it, such as Descrizione.
		CompanyInfo company = company("{'IDAzienda':'A','Logo':{'a':[1]},'IDMagazzinoDef':'MAG1','ImpDec':2,"
				+ "'Divisioni':[{'IDDivisione':'01','Descrizione':'Sede'},{'IDDivisione':'02','Descrizione':'Filiale Torino'}],"
				+ "'Magazzini':[{'IDMagazzino':'MAG1','IDDivisione':'01','Descrizione':'Centrale'},{'IDMagazzino':'MAG2','IDDivisione':'02','Descrizione':'Torino'}],"
				+ "'PreferenzeUtente':{'AllowCli':'*','IDMagazzino':'MAG2'},'Descrizione':'Alfa Srl'}");

		assertEquals("Alfa Srl", company.getDescription());
		assertEquals(2, company.getAmountDecimals());
		assertEquals("Filiale Torino", company.getDivision("02").getName());
		// "+" does not come from the data: it returns the shared Division.ALL instance.
		assertSame(Division.ALL, company.getDivision("+"));
		LocationInfo torino = company.getWarehouses().get("MAG2");
		assertEquals("02 Torino", torino.getDivisionId() + " " + torino.getDescription());
		// The user's preference MAG2 wins over the company default MAG1.
		assertEquals("MAG2", company.getWarehouseId());
		// A blank user warehouse counts as unset, so the company default MAG1 is used.
		assertEquals("MAG1", company("{'IDMagazzinoDef':'MAG1','PreferenzeUtente':{'IDMagazzino':' '}}").getWarehouseId());
	}

	/** Cart by orders, invoices or quotes (invoices and delivery notes forced off), revenue, statement, inventory; nothing without preferences. */
	@Test
	public void servicesFollowTheUsersPermissions() throws Exception {
		// Even with invoice and delivery-note permissions, the cart stays off; AllowEntrate is set
		// here, and prices are on.
		CompanyInfo.Services invoices = company("{'PreferenzeUtente':{'AllowDocFAC':true,'AllowDocDTV':true,'AllowEntrate':true}}").getServices();
		assertFalse(invoices.isCartEnabled());
		assertTrue(invoices.isPricesEnabled());
		assertFalse(invoices.isAvailabilityEnabled());
		assertFalse(invoices.isInventoryEnabled());

		// Quotes turn the cart on; without AllowEntrate prices are off, while availability and
		// inventory are on.
		CompanyInfo.Services quotes = company("{'PreferenzeUtente':{'AllowDocPRV':true,'AllowEstrattoConto':true,'AllowInventario':true}}").getServices();
		assertTrue(quotes.isCartEnabled());
		assertFalse(quotes.isPricesEnabled());
		assertTrue(quotes.isAvailabilityEnabled());
		assertTrue(quotes.isInventoryEnabled());

		// A company with no PreferenzeUtente block gets every checked service off.
		assertFalse(company("{'IDAzienda':'A'}").getServices().isCartEnabled());
	}
}
