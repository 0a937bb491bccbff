/*
 * Drives MainCanvas's routines straight through the emulator's field and call commands in one
 * MIDlet, which is started before the first test and closed after the last. Each test sets a
 * routine's inputs, calls it, and reads back the fields or return value it leaves. The MIDlet
 * keeps its state across tests, which may run in any order, so each test first resets or writes
 * every field it later checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs of MainCanvas rest on, called in one running MIDlet (it has loaded "i", "l"
 * and "b0" and sits at the sound question): race places and points, unlocks, the texts'
 * placeholders, volume steps and the layouts of the records "ropt" and "4200".
 */
public class MainCanvasRulesTest {
	static final String C = "MainCanvas.";
	static Emu e;

	@BeforeClass
	public static void boot() throws IOException {
		e = Emu.start("MainMidlet", "MainCanvas.xml", null);
		// The 30 s limit covers the first load of the resources; no call is made before the dialog
		// is open.
		e.waitFor(C + "dialogOpen", true, 30000);
	}

	@AfterClass
	public static void end() {
		e.close();
	}

	@Test
	public void placesByFinishThenByDistanceAndPointsBySevenLessPlaceTimesDifficulty() throws IOException {
		e.call(C + "initRacers");
		e.set(C + "difficulty", 1);
		// Racer 3 finished first and racer 0 second. The others hold -1, so they are placed by x:
		// racer 1 (30000) is third and racer 6 (5000) last.
		int[] finished = { 2, -1, -1, 1, -1, -1, -1 };
		int[] x = { 35000, 30000, 20000, 35000, 25000, 10000, 5000 };
		// Both races get the same results, so each total is twice that race's points.
		for (int race = 0; race < 2; race++) {
			e.set(C + "raceIndex", race);
			for (int r = 0; r < 7; r++) {
				e.set(C + "racers[" + (98 + r) + "]", finished[r]);
				e.set(C + "racers[" + (35 + r) + "]", x[r]);
			}
			e.call(C + "computeStandings");
		}
		assertEquals("[2, 3, 5, 1, 4, 6, 7,", e.get(C + "racePlaces").substring(0, 21));
		// With difficulty 1, a racer's points are (7 - place) * 2: racer 3 in 1st place gets 12,
		// and racer 0 in 2nd gets 10.
		assertEquals("[10, 8, 4, 12, 6, 2, 0,", e.get(C + "racePoints").substring(0, 23));
		assertEquals("[3, 0, 1, 4, 2, 5, 6]", e.get(C + "totalRanking"));
		String points = e.get(C + "racePoints");
		// The last seven entries are the totals after both races; racer 3's 24 leads, which also
		// makes it the leader.
		assertEquals("20, 16, 8, 24, 12, 4, 0]", points.substring(points.length() - 24));
		assertEquals("3", e.get(C + "leaderBall"));
	}

	@Test
	public void unlocksFollowTheWonCupsAndTheEndlessContinuePoint() throws IOException {
		byte[] options = { 1, 0, 0 };
		for (int won = 0; won < 3; won++) {
			e.set(C + "options[" + (5 + won) + "]", options[won]);
		}
		// With only the first flag set and options[12] at zero, cup 2 opens while cup 3, Endless
		// and Continue stay locked.
		e.set(C + "options[12]", 0).call(C + "applyUnlocks");
		assertEquals("0 1 1 11 2", e.get(C + "indexShorts[231]") + " " + e.get(C + "indexShorts[235]") + " "
				+ e.get(C + "indexShorts[205]") + " " + e.get(C + "indexShorts[206]") + " " + e.get(C + "indexShorts[139]"));
		e.set(C + "options[6]", 1).set(C + "options[7]", 1).set(C + "options[12]", 4).call(C + "applyUnlocks");
		assertEquals("0 0 3 0 0", e.get(C + "indexShorts[231]") + " " + e.get(C + "indexShorts[235]") + " "
				+ e.get(C + "indexShorts[205]") + " " + e.get(C + "indexShorts[206]") + " " + e.get(C + "indexShorts[139]"));
	}

	@Test
	public void everyPlaceholderOfTheTextsIsFilledOnlyOnceAndSuffixesFollowPlaces() throws IOException {
		int[][] filled = { { 11, 4 }, { 12, 1 }, { 13, 1 }, { 14, 1 }, { 28, 1 }, { 84, 3 }, { 85, 3 }, { 86, 3 },
				{ 87, 3 }, { 88, 3 }, { 89, 3 }, { 90, 3 }, { 91, 3 }, { 92, 3 }, { 93, 3 }, { 94, 3 }, { 95, 3 } };
		e.call(C + "loadStrings", 0);
		for (int[] f : filled) {
			String text = e.get(C + "strings[" + f[0] + "]");
			for (int n = 1; n <= f[1]; n++)
				text = e.call(C + "replacePlaceholder", text, "v", n);
			assertFalse(f[0] + ": " + text, text.contains("%"));
		}
		// Only the first %1 is replaced.
		assertEquals("a v b %1", e.call(C + "replacePlaceholder", "a %1 b %1", "v", 1));
		assertEquals("Exit?", e.call(C + "replacePlaceholder", e.get(C + "strings[28]"), "Exit", 1));
		StringBuilder s = new StringBuilder();
		for (int place = 1; place <= 7; place++)
			s.append(e.call(C + "ordinalSuffix", place)).append(' ');
		assertEquals("st nd rd th th th th ", s.toString());
	}

	@Test
	public void volumeTogglesAndStepsByEightWrappingAndSoundFollowsIt() throws IOException {
		e.set(C + "options[2]", 0).call(C + "adjustVolume", 0, 100);
		StringBuilder s = new StringBuilder(e.get(C + "options[2]") + "/" + e.get(C + "options[0]"));
		for (int delta : new int[] { 1, 1, -1, -1, -1, 100 }) {
			e.call(C + "adjustVolume", 0, delta);
			s.append(' ').append(e.get(C + "options[2]")).append('/').append(e.get(C + "options[0]"));
		}
		// Delta 100 toggles the volume between off and 64. A step of +1 from 64 wraps to 0, and a
		// step of -1 from 0 wraps to 64. options[0] is 1 exactly when the volume is above zero.
		assertEquals("64/1 0/0 8/1 0/0 64/1 56/1 0/0", s.toString());
	}

	@Test
	public void roptIsFifteenOptionBytes() throws IOException {
		byte[] v = { 1, 0, 40, 0, 0, 1, 0, 0, 18, 6, 0, 3, 2, 1, 0 };
		for (int i = 0; i < 15; i++)
			e.set(C + "options[" + i + "]", v[i]);
		e.call(C + "saveOptions");
		// One hex pair per byte, in order: 40 is 28 and 18 is 12.
		assertEquals("010028000001000012060003020100", e.cmd("rms ropt 1"));
		e.call(C + "loadOptions");
		// loadOptions keeps the stored volume in savedVolume and leaves options[2] at 0.
		assertEquals("0 40", e.get(C + "options[2]") + " " + e.get(C + "savedVolume"));
		assertEquals("18", e.get(C + "options[8]"));
	}

	@Test
	public void highScoresAreFiftyIntsThenTwentyNamesWithOneRowPerGroup() throws IOException {
		e.call(C + "initScores", 0);
		assertEquals("5", e.call(C + "addScore", 0, "Ann", 5500, 0, 0, "x"));
		assertEquals("4", e.call(C + "addScore", 0, "d/m", 6500, 0, 9, ""));
		// 7500 beats the 6500 row of group 9, so it takes row 3 in place of that row. The next
		// call's 7200 falls below it and gets -1.
		assertEquals("3", e.call(C + "addScore", 0, "d/m", 7500, 0, 9, ""));
		assertEquals("-1", e.call(C + "addScore", 0, "d/m", 7200, 0, 9, ""));
		Emu.Scores t = e.scores();
		int[] v = t.values;
		String[] names = t.names;
		// 7500 of group 9 replaced that group's 6500 row; 5500 moved down one row
		int[] scores = { 10000, 9000, 8000, 7500, 7000, 6000, 5500, 5000, 4000, 3000 };
		for (int i = 0; i < 10; i++) {
			assertEquals(scores[i], v[i]);
			assertEquals(i + 1, v[10 + i]);
		}
		assertEquals(9, v[43]);
		assertEquals(0, v[46]);
		// Entries 30..39 hold each row's time in seconds. Row 3 was just written, so it must be
		// within 60 s of now.
		int now = (int) (System.currentTimeMillis() / 1000);
		assertEquals(now, v[33], 60);
		assertEquals("Ann x", names[6] + " " + names[16]);
		assertEquals("d/m Hal", names[3] + " " + names[9]);
	}
}
