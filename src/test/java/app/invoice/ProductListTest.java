/*
 * Checks how ProductList orders its rows against the search text, and how it round-trips through a
 * Parcel. The list helper takes a list from ProductList.create, clears it, sets the search text
 * and adds one item per id and name pair. Each test therefore starts from only the rows it names.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {
	private static ProductList list(String searchText, String... idAndName) throws Exception {
		ProductList list = ProductList.create();
		list.clear();
		list.setSearchText(searchText);
		// idAndName alternates id and description, so an odd count would read past the end.
		for (int i = 0; i < idAndName.length; i += 2)
			list.add(ProductItemTest.item("{'IDProdotto':'" + idAndName[i] + "','DescProdotto':'" + idAndName[i + 1] + "'}"));
		return list;
	}

	private static List<String> ids(ProductList list) {
		List<String> ids = new ArrayList<>();
		for (ProductItem item : list)
			ids.add(item.getProductId());
		return ids;
	}

	/** Id prefix, id part, name prefix, name part, then the rest; ties and no search text go by name ignoring case. */
	@Test
	public void sortBySearchRanksMatchesFirst() throws Exception {
		// Ranks for "ab": AB1 and AB2 start with it, and their tie goes by name, Xray before
		// Yankee. XAB1 contains it, C3's name abete starts with it, D4's Tabella contains it, and
		// E5's mela matches nothing.
		ProductList list = list("ab", "E5", "mela", "D4", "Tabella", "C3", "abete", "XAB1", "Zeta", "AB2", "Yankee", "AB1", "Xray");
		list.sortBySearch();
		assertEquals(List.of("AB1", "AB2", "XAB1", "C3", "D4", "E5"), ids(list));

		// With no search text only names count, ignoring case: abete, mela, Tabella, Xray, Yankee,
		// Zeta.
		list.setSearchText(null);
		list.sortBySearch();
		assertEquals(List.of("C3", "E5", "D4", "AB1", "AB2", "XAB1"), ids(list));
	}

	/** "P:" asks for the details of P; FullMatch, the search text and the rows survive the screen's saved state. */
	@Test
	public void separatorAndFullMatchSurviveTheParcel() throws Exception {
		// A trailing colon after the product id marks a detail lookup, and a null search text
		// gives false rather than failing.
		assertTrue(list("l100:").searchHasSeparator());
		assertFalse(list("l100").searchHasSeparator());
		assertFalse(list(null).searchHasSeparator());

		ProductList list = list("8001234567890", "B200", "Acqua", "C300", "Vino");
		list.setActive(true);
		// After writing, the parcel's position is at the end, so it must be rewound to 0 before
		// the CREATOR reads it.
		Parcel parcel = Parcel.obtain();
		list.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ProductList restored = ProductList.CREATOR.createFromParcel(parcel);
		assertTrue(restored.isActive());
		assertEquals("8001234567890", restored.getSearchText());
		// The rows come back in the order they were written.
		assertEquals(List.of("B200", "C300"), ids(restored));
	}
}
