/*
 * Checks MainScreen's race scoring, menu unlocks, text placeholders and the two saved record
 * layouts by setting fields and calling methods directly on one emulator booted to the main menu.
 * Every test uses the same static emu, so fields a test sets stay set for the tests after it, and
 * a test that changes values a screen draws puts them back. Int arrays come back from the emulator
 * as text, so they are compared as strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the MainScreen jobs rest on, called in one MIDlet that waits in its main menu: places
 * and points, unlocks, text placeholders, and the layouts of the records ropt and 4200.
 */
public class MainScreenRulesTest {
	static final String M = "MainScreen.";
	/**
	 * Booted once for the class and closed after the last test; it is never restarted between
	 * tests.
	 */
	static Emu emu;

	@BeforeClass
	public static void boot() throws IOException {
		emu = MainScreenTest.boot(null);
	}

	@AfterClass
	public static void close() {
		emu.close();
	}

	/**
	 * Fills the finish slots of racers 0 to 6, and exactly seven values are read. A value under
	 * 100 is a finish place stored at racers[98 + i]. Any other value marks the racer as
	 * unfinished (-1) and is stored as its track position at racers[35 + i].
	 */
	static void finishers(int... placeOrX) throws IOException {
		for (int i = 0; i < 7; i++)
			if (placeOrX[i] < 100)
				emu.set(M + "racers[" + (98 + i) + "]", placeOrX[i]);
			else
				emu.set(M + "racers[" + (98 + i) + "]", -1).set(M + "racers[" + (35 + i) + "]", placeOrX[i]);
	}

	@Test
	public void placesByFinishThenPositionPointsByDifficultyStandingsByTotal() throws Exception {
		emu.set(M + "level", 0).call(M + "initRacers");
		// race 1 on Hard: racer 3 first, the player second, the rest still running
		emu.set(M + "difficulty", 1).set(M + "raceIndex", 0);
		finishers(2, 30000, 31000, 1, 29000, 33000, 28000);
		emu.call(M + "computeResults");
		// Finished racers keep their places, with racer 3 first and the player second. The rest
		// are ranked by position, farthest first: 33000 third, 31000 fourth, 30000 fifth, 29000
		// sixth and 28000 last.
		assertEquals("[2, 5, 4, 1, 6, 3, 7]", slice("places", 0));
		// Hard pays 12, 10, 8, 6, 4, 2 and 0 for places 1 to 7, so racer 0 in second place gets
		// 10.
		assertEquals("[10, 4, 6, 12, 2, 8, 0]", slice("points", 0));
		// Standings list racer numbers by points, highest first.
		assertEquals("[3, 0, 5, 2, 1, 4, 6]", emu.get(M + "standings"));
		assertEquals("3", emu.get(M + "leader"));
		// race 2 on Normal, all finished: totals 16 6 9 12 3 12 5; the tie goes to the lower racer
		emu.set(M + "difficulty", 0).set(M + "raceIndex", 1);
		finishers(1, 5, 4, 7, 6, 3, 2);
		emu.call(M + "computeResults");
		// Index 21 holds the running totals: race 1 plus Normal's 6, 5, 4, 3, 2, 1, 0. Racer 0
		// gets 10 + 6 = 16 and racer 5 gets 8 + 4 = 12.
		assertEquals("[16, 6, 9, 12, 3, 12, 5]", slice("points", 21));
		// Racers 3 and 5 both have 12, and racer 3 comes first.
		assertEquals("[0, 3, 5, 2, 1, 6, 4]", emu.get(M + "standings"));
		// raceOrder lists racers by their place in this race alone: racer 0 first, racer 6 second
		// and racer 3 last.
		assertEquals("[0, 6, 5, 2, 1, 4, 3]", emu.get(M + "raceOrder"));
	}

	/** Seven entries of an int array field, from index from. */
	static String slice(String field, int from) throws IOException {
		String p = emu.get(M + field);
		// Strips the brackets from the "[a, b, ...]" text and splits on ", " so that seven entries
		// can be picked out.
		String[] v = p.substring(1, p.length() - 1).split(", ");
		return "[" + String.join(", ", java.util.Arrays.copyOfRange(v, from, from + 7)) + "]";
	}

	@Test
	public void wonCupsUnlockCupsArcadeAndContinue() throws Exception {
		// Each case gives options 3, 4, 5 and 10: cup 1 won, cup 2 won, cup 3 won, and the
		// continue value. The two cases flip every flag.
		int[][] cases = { { 1, 0, 0, 0 }, { 0, 1, 1, 3 } };
		for (int[] c : cases) {
			emu.set(M + "options[3]", c[0]).set(M + "options[4]", c[1]).set(M + "options[5]", c[2]).set(M + "options[10]", c[3]);
			emu.call(M + "updateMenuState");
			assertEquals(String.valueOf(1 - c[0]), emu.get(M + "menuItems[70]")); // cup 2 greyed
			assertEquals(String.valueOf(1 - c[1]), emu.get(M + "menuItems[73]")); // cup 3 greyed
			assertEquals(c[2] == 1 ? "3" : "720897", emu.get(M + "menuItems[51]")); // start, or the locked page
			assertEquals(c[3] > 0 ? "0" : "2", emu.get(M + "menuItems[1]")); // continue shown or hidden
		}
	}

	@Test
	public void placeholdersAreFilledOnceEach() throws Exception {
		// Only the first %1 is replaced; the second one stays for a later call.
		assertEquals("x and %1", emu.call(M + "replaceToken", "%1 and %1", "x", 1));
		emu.set(M + "options[6]", 12).set(M + "options[7]", 30).set(M + "options[8]", 6);
		String stats = emu.call(M + "statsText", 0);
		// The total line is the sum 12 + 30 + 6 = 48.
		assertTrue(stats, stats.endsWith("Bronze cup\u001512\u0014Silver cup\u001530\u0014Gold cup\u00156\u0014Total\u001548"));
		// After text set 2 is loaded, the texts at 77 to 88 must each keep three placeholders, and
		// the texts at 12, 13, 14 and 27 at least one, so the code that fills them has something
		// to replace.
		emu.call(M + "loadTexts", 2);
		for (int i = 77; i <= 88; i++) {
			String t = emu.get(M + "texts[" + i + "]");
			assertTrue(i + ": " + t, t.contains("%1") && t.contains("%2") && t.contains("%3"));
		}
		for (int i : new int[] { 12, 13, 14, 27 })
			assertTrue(emu.get(M + "texts[" + i + "]").contains("%1"));
		// Both 4 and 7 take "th".
		assertEquals("st nd rd th th", emu.call(M + "ordinalSuffix", 1) + " " + emu.call(M + "ordinalSuffix", 2) + " "
				+ emu.call(M + "ordinalSuffix", 3) + " " + emu.call(M + "ordinalSuffix", 4) + " " + emu.call(M + "ordinalSuffix", 7));
	}

	@Test
	public void optionsRecordIsThirteenInts() throws Exception {
		for (int i = 2; i < 13; i++)
			emu.set(M + "options[" + i + "]", 100 + i);
		emu.call(M + "saveOptions");
		// Record 1 of store ropt comes back as hex, with eight digits per int.
		String hex = emu.cmd("rms ropt 1");
		// 52 bytes make 13 ints of four bytes each.
		assertEquals(52 * 2, hex.length());
		for (int i = 2; i < 13; i++)
			assertEquals(100 + i, MainScreenTest.word(hex, i));
		// options[1] is not set by this test, yet the record must still hold its current value.
		assertEquals(emu.getInt(M + "options[1]"), MainScreenTest.word(hex, 1));
		for (int i = 9; i < 12; i++) // back to values the menus can draw
			emu.set(M + "options[" + i + "]", 0);
	}

	@Test
	public void highScoreRecordLayoutRanksSessionsAndReset() throws Exception {
		emu.set(M + "scoreTable", -1).call(M + "resetAllScores");
		// Each entry has five ints and two names. After a reset, scores run from 10000 down to
		// 1000 in steps of 1000, ranks run 1 to 10, the third int is -1, the session is 0 and the
		// second name is empty.
		Emu.Scores t = emu.scores();
		int[] s = t.values;
		String[] n = t.names;
		for (int i = 0; i < 10; i++) {
			assertEquals(10000 - 1000 * i, s[i * 5]);
			assertEquals(i + 1, s[i * 5 + 1]);
			assertEquals(-1, s[i * 5 + 2]);
			assertEquals(0, s[i * 5 + 4]);
			assertEquals("", n[i * 2 + 1]);
		}
		assertEquals("Fay", n[0]);
		assertEquals("You", n[12]);
		assertEquals("Jon", n[18]);
		// addScore returns the index the entry lands at. 9500 goes below 10000, at index 1. 9000
		// ties the default 9000 and goes after it, at index 3.
		assertEquals("1", emu.call(M + "addScore", 0, "Zed", 9500, 0, 0, "st"));
		assertEquals("3", emu.call(M + "addScore", 0, "Tie", 9000, 0, 0, ""));
		// one entry per session: a better score of the same session replaces it, a worse one is dropped
		assertEquals("1", emu.call(M + "addScore", 0, "S1", 9600, 0, 777, ""));
		assertEquals("1", emu.call(M + "addScore", 0, "S2", 9700, 0, 777, ""));
		assertEquals("-1", emu.call(M + "addScore", 0, "S3", 9650, 0, 777, ""));
		t = emu.scores();
		s = t.values;
		n = t.names;
		assertEquals("[10000, 9700, 9500, 9000, 9000, 8000]", "[" + s[0] + ", " + s[5] + ", " + s[10] + ", " + s[15] + ", " + s[20] + ", " + s[25] + "]");
		// Equal scores share rank 4, and the next entry gets rank 6.
		assertEquals("[1, 2, 3, 4, 4, 6]", "[" + s[1] + ", " + s[6] + ", " + s[11] + ", " + s[16] + ", " + s[21] + ", " + s[26] + "]");
		assertEquals(777, s[9]);
		// The new entry's third int is 0, not the -1 left by the reset.
		assertEquals(0, s[7]);
		// The last argument of addScore becomes the entry's second name, so Zed's entry holds "st"
		// at n[5].
		assertEquals("S2 Zed st Tie", n[2] + " " + n[4] + " " + n[5] + " " + n[8]);
		// The three inserted scores pushed 3000, 2000 and 1000 out, so the tenth entry is 4000.
		assertEquals(4000, s[45]);
	}
}
