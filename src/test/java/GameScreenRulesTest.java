import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs of MidletMain + GameScreen rest on, by calling the game's own static methods
 * in one emulator that sits in the main menu (where the game thread touches none of this).
 */
public class GameScreenRulesTest {
	static final String G = "GameScreen.";
	static Emu e;

	@BeforeClass
	public static void boot() throws Exception {
		e = GameScreenTest.toMenu(null);
		// Loads draw the loading screen only while initialized is set; off, loads here stay quiet.
		e.set(G + "initialized", false);
		e.call(G + "loadTexts", 3);
	}

	@AfterClass
	public static void close() {
		if (e != null)
			e.close();
	}

	/** Sets the places of finished balls (0 = not finished) and the x of the others. */
	static void race(int[] places, int[] xs) throws Exception {
		e.call(G + "initBalls");
		for (int ball = 0; ball < 7; ball++) {
			e.set(G + "ballState[" + (98 + ball) + "]", places[ball] == 0 ? -1 : places[ball]);
			e.set(G + "ballState[" + (35 + ball) + "]", xs[ball]);
		}
		e.call(G + "checkRanks");
	}

	static int[] ints(String list) {
		String[] parts = list.substring(1, list.length() - 1).split(", ");
		int[] v = new int[parts.length];
		for (int i = 0; i < v.length; i++)
			v[i] = Integer.parseInt(parts[i]);
		return v;
	}

	@Test
	public void placesPointsAndCupTotals() throws Exception {
		e.set(G + "cupRace", 0).set(G + "rewards", 0);
		// Ball 3 finished first and the player second; the rest are placed by how far they got.
		int[] places = { 2, 0, 0, 1, 0, 0, 0 };
		int[] xs = { 34600, 5000, 9000, 34700, 100, 7000, 200 };
		race(places, xs);
		int[] ranks = ints(e.get(G + "ranks"));
		int[] points = ints(e.get(G + "points"));
		int[] expected = { 2, 5, 3, 1, 7, 4, 6 };
		for (int ball = 0; ball < 7; ball++) {
			assertEquals(expected[ball], ranks[ball]);
			assertEquals(7 - expected[ball], points[ball]);
			assertEquals(7 - expected[ball], points[21 + ball]);
		}
		assertEquals(1, ranks[21 + 3]);
		assertEquals(3, e.getInt(G + "leader"));
		// The second race at harder difficulty: points double and add up; the player now leads.
		e.set(G + "cupRace", 1).set(G + "rewards", 1);
		race(new int[] { 1, 0, 0, 0, 0, 0, 0 }, new int[] { 34600, 5000, 9000, 8000, 100, 7000, 200 });
		points = ints(e.get(G + "points"));
		assertEquals(12, points[7]);
		assertEquals(5 + 12, points[21]);
		assertEquals(6 + 8, points[21 + 3]);
		assertEquals(4 + 10, points[21 + 2]);
		assertEquals(0, points[7 + 4]);
		ranks = ints(e.get(G + "ranks"));
		assertEquals(1, ranks[21]);
		// Equal totals: the lower ball number ranks first.
		assertEquals(2, ranks[21 + 2]);
		assertEquals(3, ranks[21 + 3]);
		assertEquals("[0, 2, 3, 5, 1, 6, 4]", e.get(G + "placement"));
	}

	@Test
	public void everyTextIsLoadedAndItsPlaceholdersAreFilled() throws Exception {
		// replaceToken fills the first "%" and one digit, so every token is %1..%4, each once.
		for (int i = 0; i < 116; i++) {
			String text = e.get(G + "texts[" + i + "]");
			assertFalse("text " + i, text.equals("null"));
			for (int at = text.indexOf('%'); at >= 0; at = text.indexOf('%', at + 1)) {
				String token = text.substring(at, Math.min(at + 2, text.length()));
				assertTrue("text " + i + ": " + text, token.matches("%[1-4]") && text.indexOf(token) == at);
			}
		}
		// Values the messages must show.
		for (int i : new int[] { 85, 86 })
			for (String token : new String[] { "%1", "%2", "%3" })
				assertTrue(i + token, e.get(G + "texts[" + i + "]").contains(token));
		for (int i = 87; i <= 96; i++)
			assertTrue("text " + i, e.get(G + "texts[" + i + "]").contains("%3"));
		assertEquals("Reset records?", e.call(G + "replaceToken", e.get(G + "texts[28]"), "Reset records", 1));
		assertEquals("7th", 7 + e.call(G + "suffixFor", 7));
		assertEquals("2nd", 2 + e.call(G + "suffixFor", 2));
	}

	@Test
	public void everyLanguageBankReachesTheStrings() throws Exception {
		String[] first = new String[4];
		int[] starts = { 0, 26, 50, 77 };
		for (int g = 0; g < 4; g++)
			first[g] = e.get(G + "texts[" + starts[g] + "]");
		try {
			for (int language = 7; language >= 0; language--) {
				e.call(G + "setLanguage", language);
				for (int g = 0; g < 4; g++)
					assertEquals(language + "/" + g, first[g], e.get(G + "texts[" + starts[g] + "]"));
				assertEquals("Loading", e.get(G + "texts[49]"));
				assertEquals("Hills", e.get(G + "texts[115]"));
			}
		} finally {
			e.call(G + "setLanguage", 0);
		}
	}

	@Test
	public void highScoresRankAndTheirRecordLayout() throws Exception {
		e.call(G + "resetScores");
		assertEquals("5", e.call(G + "addScore", 0, "Ann", 5500, 0, 0, ""));
		// Equal scores go below and share the rank.
		assertEquals("6", e.call(G + "addScore", 0, "Bo", 5500, 0, 0, ""));
		// An endless run (id 77) keeps one row, moved up by a better score, not down by a worse one.
		// A null name (as endless gives) becomes the date.
		assertEquals("9", e.cmd("call " + G + "addScore 0 null 3500 0 77 null"));
		assertEquals("8", e.cmd("call " + G + "addScore 0 null 4500 0 77 null"));
		assertEquals("-1", e.cmd("call " + G + "addScore 0 null 3000 0 77 null"));
		Emu.Scores t = e.scores();
		int[] v = t.values;
		String[] names = t.names;
		assertEquals(10000, v[0]);
		assertEquals(5500, v[5]);
		assertEquals(5500, v[6]);
		assertEquals(4500, v[8]);
		assertEquals(4000, v[9]);
		assertEquals("6 6 8", v[15] + " " + v[16] + " " + v[17]);
		assertEquals(77, v[48]);
		assertEquals(0, v[49]);
		assertEquals("Karl", names[0]);
		assertEquals("Ann", names[5]);
		assertEquals("Bo", names[6]);
		assertTrue(names[8], names[8].matches("\\d+/\\d+/\\d\\d"));
		assertEquals("", names[18]);
		e.call(G + "resetScores");
	}

	@Test
	public void unlocksFollowTheSavedOptions() throws Exception {
		try {
			e.set(G + "options[4]", 1).set(G + "options[5]", 0).set(G + "options[6]", 0).set(G + "options[11]", 3);
			e.call(G + "applyItemStates");
			// Cup 2 open, cup 3 locked, endless shows its locked page, "Continue endless" shown.
			assertEquals("[3, 0, 47, 3, 1, 48]", items(25, 26));
			assertEquals(11 << 16 | 1, e.getInt(G + "menuItems[57]"));
			assertEquals(0, e.getInt(G + "menuItems[1]"));
			e.set(G + "options[6]", 1).set(G + "options[11]", 0);
			e.call(G + "applyItemStates");
			assertEquals(3, e.getInt(G + "menuItems[57]"));
			assertEquals(2, e.getInt(G + "menuItems[1]"));
		} finally {
			e.set(G + "options[4]", 0).set(G + "options[6]", 0);
			e.call(G + "applyItemStates");
		}
	}

	static String items(int from, int to) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = from * 3; i < to * 3 + 3; i++)
			s.append(s.length() == 0 ? "[" : ", ").append(e.get(G + "menuItems[" + i + "]"));
		return s.append("]").toString();
	}
}
