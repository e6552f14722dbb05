/*
 * Checks that a party list sorted for a search prefix puts prefix matches first and orders both
 * groups by name, ignoring case.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PartyListTest {
	/** Names starting with the search text (any case) first, then the others, each group by name ignoring case. */
	@Test
	public void prefixMatchesComeFirstThenByName() throws Exception {
		PartyList list = PartyList.create();
		for (String name : new String[] { "Verdi Snc", "arrosti Srl", "ROSSI Mario", "Bianchi", "romano Spa" })
			list.add(PartyRecord.parse(AppTestSupport.json("{'IDAnagrafica':'C1','DescAnagrafica':'" + name + "'}")));
		list.setSearchPrefix("ro");
		list.sortByPrefixThenName();

		List<String> names = new ArrayList<>();
		for (PartyRecord party : list)
			names.add(party.getDescription());
		// "arrosti" contains "ro" but does not start with it, so it falls in the second group.
		assertEquals(List.of("romano Spa", "ROSSI Mario", "arrosti Srl", "Bianchi", "Verdi Snc"), names);
	}
}
