import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the GameView port's jobs rest on, checked in one running game: places and points,
 * unlocks, the texts' placeholders, the menu tree and key table of resource i, and the layouts
 * of the records ropt and 4200.
 */
public class GameViewRulesTest {
	static final String V = "GameView.";
	static Emu e;

	@BeforeClass
	public static void boot() throws IOException {
		e = GameViewTest.boot(null, false);
		e.call(V + "loadStrings", 3);
	}

	@AfterClass
	public static void close() {
		if (e != null)
			e.close();
	}

	static int[] ints(String path) throws IOException {
		return GameViewTest.ints(e.get(path));
	}

	static void setCars(int field, int... values) throws IOException {
		for (int i = 0; i < values.length; i++)
			e.set(V + "carState[" + (field + i) + "]", values[i]);
	}

	@Test
	public void placesAndPointsOverACup() throws IOException {
		e.call(V + "resetCars");
		e.set(V + "raceIndex", 0);
		e.set(V + "difficulty", 0);
		// cars 2, 0 and 5 finished in that order; the rest are placed by how far they got
		setCars(98, 2, -1, 1, -1, -1, 3, -1);
		setCars(35, 0, 30000, 0, 20000, 25000, 0, 10000);
		e.call(V + "assignRanks");
		assertEquals("[2, 0, 5, 1, 4, 3, 6]", e.get(V + "raceOrder"));
		int[] points = ints(V + "rankPoints");
		assertEquals("5 3 6 1 2 4 0", points[0] + " " + points[1] + " " + points[2] + " " + points[3] + " " + points[4]
				+ " " + points[5] + " " + points[6]);
		assertEquals("2", e.get(V + "leaderCar"));
		// the second race on Hard: points double and add up; equal totals go to the lower car
		e.set(V + "raceIndex", 1);
		e.set(V + "difficulty", 1);
		setCars(98, 1, 2, 3, 4, 5, 6, 7);
		e.call(V + "assignRanks");
		points = ints(V + "rankPoints");
		assertEquals(12, points[7]);
		assertEquals(17, points[21]);
		assertEquals(6, points[25]);
		assertEquals(6, points[26]);
		assertEquals("[0, 2, 1, 3, 4, 5, 6]", e.get(V + "totalOrder"));
		assertEquals("1", e.get(V + "rankPlaces[21]"));
		assertEquals("0", e.get(V + "leaderCar"));
	}

	@Test
	public void winsUnlockCupsEndlessAndContinue() throws IOException {
		e.set(V + "options[4]", 1);
		e.set(V + "options[5]", 0);
		e.set(V + "options[6]", 0);
		e.set(V + "options[11]", 0);
		e.call(V + "updateUnlocks");
		int[] s = ints(V + "shortTable");
		assertEquals(0, s[138 + 22 * 4 + 2]); // cup 2 open
		assertEquals(1, s[138 + 23 * 4 + 2]); // cup 3 greyed
		assertEquals(1, s[138 + 16 * 4]); // Endless opens the locked page
		assertEquals(11, s[138 + 16 * 4 + 1]);
		assertEquals(2, s[138 + 2]); // no Continue
		e.set(V + "options[5]", 1);
		e.set(V + "options[6]", 1);
		e.set(V + "options[11]", 4);
		e.call(V + "updateUnlocks");
		s = ints(V + "shortTable");
		assertEquals(0, s[138 + 23 * 4 + 2]);
		assertEquals(3, s[138 + 16 * 4]); // Endless starts a run
		assertEquals(0, s[138 + 2]); // Continue shown
	}

	@Test
	public void textsHoldThePlaceholdersTheCodeFills() throws IOException {
		int[][] tokens = { { 11, 4 }, { 12, 1 }, { 13, 1 }, { 14, 1 }, { 27, 1 } };
		for (int[] t : tokens)
			for (int n = 1; n <= t[1]; n++)
				assertTrue(t[0] + " %" + n, e.get(V + "strings[" + t[0] + "]").contains("%" + n));
		for (int i = 82; i <= 93; i++)
			for (int n = 1; n <= 3; n++)
				assertTrue(i + " %" + n, e.get(V + "strings[" + i + "]").contains("%" + n));
		e.set(V + "options[7]", 12);
		e.set(V + "options[8]", 6);
		e.set(V + "options[9]", 0);
		String best = e.call(V + "bestScoresText", 0);
		assertTrue(best, best.contains("Cup 1\u001512\u0014Cup 2\u00156\u0014Cup 3\u00150\u0014Total\u001518"));
		assertEquals("st nd rd th th", e.call(V + "placeSuffix", 1) + " " + e.call(V + "placeSuffix", 2) + " "
				+ e.call(V + "placeSuffix", 3) + " " + e.call(V + "placeSuffix", 4) + " " + e.call(V + "placeSuffix", 7));
	}

	@Test
	public void menuTreeAndKeysFitTheRolesTheCodeGives() throws IOException {
		int[] s = ints(V + "shortTable");
		// menus: [type, title, ...] from 67 + base; a list holds 1..8 items, one of them selectable
		int[] types = { 0, 0, 0, 1, 0, 1, 0, 1, 1, 2, 0, 1 };
		for (int m = 0; m < 12; m++) {
			int b = 67 + s[126 + m];
			assertEquals("menu " + m, types[m], s[b]);
			assertTrue("title of menu " + m, !e.get(V + "strings[" + s[b + 1] + "]").equals("null"));
			if (s[b] == 0) {
				assertTrue(s[b + 2] >= 1 && s[b + 2] <= 8);
				boolean selectable = false;
				for (int k = 0; k < s[b + 2]; k++) {
					int item = s[b + 3 + k];
					selectable |= s[138 + item * 4 + 2] == 0;
					assertTrue("label of item " + item, !e.get(V + "strings[" + s[138 + item * 4 + 3] + "]").equals("null"));
				}
				assertTrue("menu " + m, selectable);
			}
		}
		assertEquals(1, s[67 + s[126 + 3] + 2]); // About: a string page
		assertEquals(2, s[67 + s[126 + 5] + 2]); // high scores after an endless run
		int b10 = 67 + s[126 + 10];
		assertEquals("17 18", s[b10 + 3] + " " + s[b10 + 4]);
		// items: type and confirm value by number
		int[][] items = { { 0, 3, 0 }, { 5, 2, 1 }, { 7, 2, 1 }, { 9, 2, 1 }, { 10, 3, 0 }, { 11, 3, 1 }, { 12, 2, 0 },
				{ 13, 2, 0 }, { 14, 2, 0 }, { 17, 3, 0 }, { 18, 3, 0 }, { 21, 3, 0 }, { 22, 3, 0 }, { 23, 3, 0 } };
		for (int[] it : items)
			assertEquals("item " + it[0], it[1] + "/" + it[2], s[138 + it[0] * 4] + "/" + s[138 + it[0] * 4 + 1]);
		assertEquals(5, s[138 + 8 * 4]); // the sound slider
		// the intro's own key press must be a go-on key; back (43) must not also select or slide
		boolean goOn = false;
		for (int k = 10; k <= 14; k++)
			goOn |= s[k] == s[4];
		assertTrue(goOn);
		for (int k = 4; k <= 18; k++)
			assertTrue("key " + k, s[k] != 43 || (k >= 8 && k <= 14));
	}

	@Test
	public void optionsRecordHoldsFourteenBytes() throws IOException {
		byte[] values = { 1, 40, 0, 0, 1, 0, 0, 12, 0, 0, 3, 2, 1, 0 };
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 14; i++) {
			e.set(V + "options[" + i + "]", values[i]);
			hex.append(String.format("%02x", values[i]));
		}
		e.call(V + "saveOptions");
		assertEquals(hex.toString(), GameViewTest.rms(e, "ropt"));
		e.call(V + "loadOptions"); // the volume waits for the sound question
		assertEquals("40", e.get(V + "savedSound"));
		assertEquals("0", e.get(V + "options[1]"));
		assertEquals("12", e.get(V + "options[7]"));
	}

	@Test
	public void highScoreRecordKeepsOneRowPerRun() throws IOException {
		e.call(V + "resetAllHighScores");
		assertEquals("0", e.call(V + "addHighScore", 0, "2/3/26", 12345, 0, 99, "Kim"));
		assertEquals("-1", e.call(V + "addHighScore", 0, "2/3/26", 11000, 0, 99, "Kim"));
		assertEquals("2", e.call(V + "addHighScore", 0, "4/3/26", 10000, 0, 98, "Lee")); // below equal scores
		Emu.Scores t = e.scores();
		int[] v = t.values;
		String[] names = t.names;
		assertEquals("12345 10000 10000 9000", v[0] + " " + v[1] + " " + v[2] + " " + v[3]);
		assertEquals("1 2 2 4", v[10] + " " + v[11] + " " + v[12] + " " + v[13]); // equal scores of a run share a place
		assertEquals("99 0 98", v[40] + " " + v[41] + " " + v[42]);
		assertEquals("2/3/26 Kim 4/3/26 Lee", names[0] + " " + names[10] + " " + names[2] + " " + names[12]);
		assertEquals(e.get(V + "strings[59]"), names[1]); // the first default row moved down
	}
}
