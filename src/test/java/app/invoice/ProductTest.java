package app.invoice;

import static org.junit.Assert.assertEquals;

import android.util.JsonReader;

import backend.StandInServer;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
	private StandInServer server;

	@Before
	public void logIn() throws Exception {
		server = AppTestSupport.startLoggedIn();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A GetProdotto Data object (single quotes for double) read as the card reads it: inside the object. */
	static Product product(String json) throws Exception {
		JsonReader reader = new JsonReader(new StringReader(json.replace('\'', '"')));
		reader.beginObject();
		Product product = Product.fromJson(reader);
		reader.endObject();
		return product;
	}

	/** Arrays between scalars parse; values after QtaDec/PrzDec take their scale; a grid's lots follow the declared order. */
	@Test
	public void replyParsesInAnyOrderWithItsScalesAndLots() throws Exception {
		Product grid = product("{'QtaDec':3,'PrzDec':3,'DescTipoLottiRig':['Nero','Bianco','Rosso'],'IDProdotto':'T500',"
				+ "'Dettagli':[{'IDDettaglio':'Bianco|M','QtaEsi':8.12345,'PrezzoImp':4.5},{'IDDettaglio':'Nero|L','QtaEsi':2}],"
				+ "'TipoDettagli':'d','QtaEsi':1.23456,'DescTipoLottiCol':['M','L'],'PrezzoImp':1.23456,'IDIva':'10'}");
		assertEquals("T500", grid.getProductId());
		assertEquals('d', grid.getDetailType());
		assertEquals(new BigDecimal("1.235"), grid.getQtyByType(0, BigDecimal.ONE));
		assertEquals(new BigDecimal("1.235"), grid.getPrice());
		assertEquals(new BigDecimal("8.123"), grid.getDetail("Bianco|M").quantityRatio(0, BigDecimal.ONE));
		assertEquals(new BigDecimal("4.500"), grid.getDetail("Bianco|M").getUnitPrice());
		assertEquals(Arrays.asList("Nero", "Bianco"), new ArrayList<>(grid.getRowLotSet()));
		assertEquals(Arrays.asList("M", "L"), new ArrayList<>(grid.getColLotSet()));
		assertEquals(0, new BigDecimal("10").compareTo(grid.getVatRate()));

		// Lots are counted for grids only; without QtaDec quantities keep 2 decimals; blank IDIva = company default
		Product lots = product("{'TipoDettagli':'l','Dettagli':[{'IDDettaglio':'L2402','QtaEsi':15}],'QtaEsi':43.456,'IDIva':''}");
		assertEquals(0, lots.getRowLotSet().size());
		assertEquals(new BigDecimal("43.46"), lots.getQtyByType(0, BigDecimal.ONE));
		assertEquals(0, new BigDecimal("22").compareTo(lots.getVatRate()));
	}

	/** The card divides stock by the factor of the sales unit among UM1..UM4, matched ignoring case; unknown units count 1. */
	@Test
	public void conversionFactorFollowsTheUnitIgnoringCase() throws Exception {
		Product product = product("{'UM':'cf','UM1':'PZ','MoltUM1':1,'UM2':'CF','MoltUM2':6.00004,'UM3':'KG','MoltUM3':0.5,'QtaEsi':27}");
		assertEquals(new BigDecimal("6.0000"), product.getConversionFactor(product.getUnitSales()));
		assertEquals(new BigDecimal("0.5000"), product.getConversionFactor("Kg"));
		assertEquals(BigDecimal.ONE, product.getConversionFactor("LT"));
		assertEquals(new BigDecimal("4.50"), product.getQtyByType(0, product.getConversionFactor("cf")));
	}
}
