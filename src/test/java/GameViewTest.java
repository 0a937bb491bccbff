import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * The jobs of the GameMidlet / GameView port (176x208), each played from the keys in the
 * emulator. SELECT or 5 selects and goes on, SOFT2 goes back, SOFT1 pauses a race. The game
 * thread works keys off a queue, so each step waits for the state the keys lead to; keys that
 * start a screen which clears the queue (a game, a race, the menus after the intro) come only
 * once it is there.
 */
public class GameViewTest {
	static final String V = "GameView.";
	static final int T = 15000, LOAD = 30000;

	static Emu start(File home) throws IOException {
		Emu e = Emu.start("GameMidlet", "GameView.xml", home);
		until(e, "confirmActive", true, LOAD);
		return e;
	}

	/**
	 * Waits for a state, then for the game loop's next frame: the screens that clear the key
	 * queue do so after they set their state, and before that frame (loads count frames too, so
	 * the state must be one set after the screen's loads).
	 */
	static void until(Emu e, String field, Object expected, int ms) throws IOException {
		e.waitFor(V + field, expected, ms);
		int frame = e.getInt(V + "frameCount");
		while (e.getInt(V + "frameCount") <= frame)
			e.sleep(20);
	}

	/** Presses keys one after the other; the state they lead to is waited for, not slept for. */
	static void keys(Emu e, String... names) throws IOException {
		for (String name : names)
			e.cmd("key " + name + " 40");
	}

	/** Starts the suite, answers the sound question and skips the intro with a key. */
	static Emu boot(File home, boolean sound) throws IOException {
		Emu e = start(home);
		press(e, "introStarted", true, sound ? "SELECT" : "SOFT2");
		// the menus load before the key queue is cleared: wait for the end of that
		press(e, "menuInitialized", true, "SELECT");
		return e;
	}

	static void press(Emu e, String field, Object expected, String... names) throws IOException {
		keys(e, names);
		until(e, field, expected, T);
	}

	/** From the main menu: Play, Cup, then the cheat on the cup screen. */
	static void cheat(Emu e) throws IOException {
		press(e, "menuType", 2, "SELECT", "SELECT");
		press(e, "options[6]", 1, "*", "#", "6", "7", "4", "#");
	}

	/** Countdown and race, the player brought near the finish and driven over it. */
	static void race(Emu e) throws IOException {
		until(e, "raceState", 3, T);
		e.cmd("down RIGHT");
		e.set(V + "carState[35]", 34200);
		until(e, "messageModal", true, T);
		e.cmd("up RIGHT");
	}

	/** Plays an endless race to first place and goes on to the next track. */
	static void qualify(Emu e) throws IOException {
		race(e);
		assertEquals("1", e.get(V + "carState[98]"));
		press(e, "trackIndex", e.getInt(V + "trackIndex") + 1, "SELECT");
	}

	static String rms(Emu e, String store) throws IOException {
		return e.cmd("rms " + store + " 1");
	}

	/** A key that ends the MIDlet: sent without waiting for the reply of a JVM that is gone. */
	static void lastKey(Emu e, String name) {
		e.commands.println("key " + name);
	}

	static String fill(String text, Object... values) {
		for (int i = 0; i < values.length; i++)
			text = text.replaceFirst("%" + (i + 1), String.valueOf(values[i]));
		return text;
	}

	static int[] ints(String list) {
		String[] p = list.substring(1, list.length() - 1).split(", ");
		int[] v = new int[p.length];
		for (int i = 0; i < p.length; i++)
			v[i] = Integer.parseInt(p[i]);
		return v;
	}

	@Test
	public void startAsksForSoundPlaysIntroAndShowsMenu() throws Exception {
		try (Emu e = start(null)) {
			assertEquals("Enable sound?", e.get(V + "confirmText"));
			press(e, "introStarted", true, "SELECT");
			assertEquals("1", e.get(V + "options[0]"));
			assertEquals("64", e.get(V + "options[1]"));
			// the intro runs its 28 s to the end, where it presses the first select key itself
			while (e.getInt(V + "introStartTime") == -1)
				e.sleep(50);
			e.set(V + "introStartTime", e.getInt(V + "smoothTime") - 27800);
			until(e, "introActive", false, T);
			assertEquals("0", e.get(V + "menuStack[0]"));
			e.sleep(500);
			assertEquals("ffff00", e.cmd("pixel 88 20")); // the logo above the main menu
		}
	}

	@Test
	public void menusMoveSelectGoBackAndPagesScroll() throws Exception {
		try (Emu e = boot(null, false)) {
			assertEquals("0", e.get(V + "options[0]")); // "No": sound stays off
			assertEquals("6", e.get(V + "menuItemCount")); // Continue is hidden
			press(e, "menuSelection", 5, "UP"); // wraps to Exit
			press(e, "menuSelection", 3, "UP", "UP");
			press(e, "menuStack[1]", 7, "SELECT"); // Help
			assertEquals("1", e.get(V + "menuType"));
			assertTrue(e.getInt(V + "maxScroll") > 0);
			press(e, "textScroll", 2, "DOWN", "DOWN");
			press(e, "textScroll", 1, "UP");
			press(e, "menuDepth", 0, "SOFT2");
			assertEquals("3", e.get(V + "menuSelection"));
			press(e, "menuStack[1]", 3, "DOWN", "SELECT"); // About, with the version line below
			assertTrue(e.get(V + "menuText").endsWith("\\n\\n" + e.get(V + "strings[2]")));
			press(e, "menuDepth", 0, "SOFT2");
		}
	}

	@Test
	public void cupOfThreeRacesIsWonAndOpensTheNextCup() throws Exception {
		try (Emu e = boot(null, true)) {
			press(e, "menuType", 2, "SELECT", "SELECT");
			press(e, "menuSelection", 1, "UP"); // cup 2 is locked: select does nothing
			assertEquals("1", e.get(V + "shortTable[228]"));
			press(e, "menuSelection", 0, "SELECT", "DOWN");
			assertEquals("false", e.get(V + "inGame"));
			keys(e, "SELECT");
			for (int r = 0; r < 3; r++) {
				until(e, "raceState", 1, LOAD); // track map
				assertEquals(String.valueOf(r), e.get(V + "trackIndex"));
				press(e, "raceState", 2, "SELECT");
				race(e);
				assertEquals(fill(e.get(V + "strings[" + (r < 2 ? 85 : 88) + "]"), "1st", "1st", 6 * (r + 1)),
						e.get(V + "layoutSource"));
				press(e, "raceState", 5, "SELECT"); // race ranking
				press(e, "raceState", 6, "SELECT"); // cup standings
				assertEquals("0", e.get(V + "totalOrder[0]"));
				keys(e, "SELECT");
			}
			until(e, "inGame", false, T);
			until(e, "menuStack[1]", 9, T); // back on the cup screen, on cup 2
			assertEquals("1", e.get(V + "menuSelection"));
			assertEquals("0", e.get(V + "shortTable[228]"));
			assertEquals("1", e.get(V + "options[4]"));
			assertEquals("18", e.get(V + "options[7]"));
			String ropt = rms(e, "ropt"); // cup 1 won, 18 best points, cup 2 selected
			assertEquals("010000120000", ropt.substring(8, 20));
			assertEquals("01", ropt.substring(24, 26));
		}
	}

	@Test
	public void wonCupOffersNormalAndHard() throws Exception {
		try (Emu e = boot(null, false)) {
			cheat(e);
			press(e, "menuStack[3]", 10, "SELECT"); // cup 1, now won
			assertEquals("2", e.get(V + "menuItemCount"));
			assertTrue(e.get(V + "menuItems").startsWith("[17, 18,"));
			keys(e, "DOWN", "SELECT");
			until(e, "raceState", 1, LOAD);
			assertEquals("1", e.get(V + "difficulty"));
			assertEquals("0", e.get(V + "cupIndex"));
		}
	}

	@Test
	public void endlessIsLockedThenRunsUntilAWorsePlace() throws Exception {
		try (Emu e = boot(null, false)) {
			press(e, "menuStack[2]", 11, "SELECT", "DOWN", "SELECT"); // Play, Endless
			assertEquals(e.get(V + "strings[43]"), e.get(V + "menuText"));
			press(e, "menuDepth", 0, "SOFT2", "SOFT2");
			cheat(e);
			keys(e, "SOFT2", "DOWN", "SELECT");
			until(e, "messageModal", true, LOAD);
			assertEquals("1", e.get(V + "gameMode"));
			press(e, "raceState", 2, "SELECT");
			qualify(e);
			until(e, "raceState", 3, T);
			for (int car = 1; car <= 3; car++)
				e.set(V + "carState[" + (35 + car) + "]", 34500);
			until(e, "nextPlace", 4, T);
			race(e);
			assertEquals("4", e.get(V + "carState[98]"));
			int[] table = ints(e.get(V + "scoreValues"));
			int row = 0;
			while (row < 9 && table[40 + row] != e.getInt(V + "sessionId"))
				row++;
			assertEquals(e.getInt(V + "sessionId"), table[40 + row]); // this run's row
			keys(e, "SELECT");
			until(e, "inGame", false, T);
			until(e, "menuStack[1]", 5, T); // the high-score page
			assertTrue(e.get(V + "menuText").contains("\u0015" + table[row]));
			assertEquals("0", e.get(V + "options[11]")); // nothing to continue
		}
	}

	@Test
	public void continueEndlessFromMainMenu() throws Exception {
		try (Emu e = boot(null, false)) {
			cheat(e);
			keys(e, "SOFT2", "DOWN", "SELECT");
			until(e, "messageModal", true, LOAD);
			press(e, "raceState", 2, "SELECT");
			qualify(e);
			until(e, "raceState", 2, T);
			press(e, "confirmItem", 11, "SOFT1", "DOWN", "DOWN", "DOWN", "SELECT"); // pause, Quit race
			press(e, "inGame", false, "SELECT"); // Yes
			until(e, "menuItems[0]", 0, T); // Continue is back on the main menu
			assertEquals("2", e.get(V + "options[11]"));
			press(e, "inGame", true, "SELECT");
			until(e, "raceState", 2, LOAD);
			assertEquals("1", e.get(V + "trackIndex"));
			assertEquals("1", e.get(V + "gameMode"));
		}
	}

	@Test
	public void pauseByKeyOrSystemResumesAndQuits() throws Exception {
		try (Emu e = boot(null, false)) {
			keys(e, "SELECT", "SELECT", "SELECT");
			until(e, "raceState", 1, LOAD);
			press(e, "raceState", 3, "SELECT");
			until(e, "messageShown", false, T);
			press(e, "playing", false, "SOFT1");
			assertEquals("2", e.get(V + "menuStack[0]"));
			assertEquals("4", e.get(V + "menuItemCount"));
			assertTrue(e.get(V + "menuItems").startsWith("[10, 8, 4, 11,"));
			press(e, "messageModal", true, "SELECT"); // Resume: the race waits for a key
			press(e, "gamePaused", false, "5");
			e.pause(V + "playing");
			assertEquals("2", e.get(V + "menuStack[0]"));
			e.cmd("resume");
			press(e, "confirmItem", 11, "UP", "SELECT"); // Quit race asks first
			press(e, "confirmActive", false, "SOFT2"); // No
			assertEquals("true", e.get(V + "inGame"));
			press(e, "inGame", false, "SELECT", "SELECT");
			assertEquals("0", e.get(V + "menuStack[0]"));
		}
	}

	@Test
	public void soundSliderChangesAndIsSaved() throws Exception {
		try (Emu e = boot(null, true)) {
			press(e, "menuItems[0]", 8, "DOWN", "SELECT"); // Options
			press(e, "options[1]", 48, "LEFT", "4");
			assertEquals("0130", rms(e, "ropt").substring(0, 4));
			// 6 of the slider's 8 segments are lit
			int label = Integer.parseInt(e.call(V + "textWidth", 1024, "Sound : "));
			int x = 88 - (label + 44 >> 1) + label;
			e.sleep(500);
			assertEquals("ffffff", e.cmd("pixel " + (x + 27) + " 60"));
			assertEquals("444444", e.cmd("pixel " + (x + 32) + " 60"));
			press(e, "options[1]", 0, "RIGHT", "RIGHT", "RIGHT"); // 64 + 8 wraps to off
			assertEquals("0000", rms(e, "ropt").substring(0, 4));
		}
	}

	@Test
	public void recordsShowTablesAndResetBringsDefaultsBack() throws Exception {
		try (Emu e = boot(null, false)) {
			e.call(V + "addHighScore", 0, "1/1/26", 50000, 0, 7, "x");
			e.set(V + "options[7]", 9);
			press(e, "menuStack[2]", 5, "DOWN", "DOWN", "SELECT", "SELECT"); // Records, High scores
			assertTrue(e.get(V + "menuText").startsWith("\u00141 1/1/26\u001550000\u00142 Vera\u001510000"));
			press(e, "menuStack[2]", 8, "SOFT2", "DOWN", "SELECT"); // Cup results
			assertTrue(e.get(V + "menuText").contains("Cup 1\u00159\u0014"));
			press(e, "confirmItem", 7, "SOFT2", "SOFT2", "UP", "SELECT", "DOWN", "SELECT"); // Reset records
			press(e, "scoreValues[0]", 10000, "SELECT");
			assertEquals("0", e.get(V + "options[7]"));
			assertTrue(rms(e, "4200").startsWith("0000271000002328"));
		}
	}

	@Test
	public void cheatOnCupScreenOpensAllCupsAndEndless() throws Exception {
		try (Emu e = boot(null, false)) {
			cheat(e);
			assertEquals("0", e.get(V + "shortTable[228]"));
			assertEquals("0", e.get(V + "shortTable[232]"));
			assertEquals("3", e.get(V + "shortTable[202]")); // Endless is now a game command
			assertEquals("010101", rms(e, "ropt").substring(8, 14));
		}
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		try (Emu e = boot(null, false)) {
			press(e, "confirmItem", 5, "SOFT2");
			press(e, "confirmActive", false, "SOFT2"); // No
			press(e, "confirmActive", true, "UP", "SELECT"); // Exit
			lastKey(e, "SELECT"); // Yes
			assertEquals(0, e.waitExit(T));
		}
	}

	@Test
	public void savedStateSurvivesRestart() throws Exception {
		File home = Emu.newHome();
		try (Emu e = boot(home, true)) {
			press(e, "options[1]", 56, "DOWN", "SELECT", "LEFT");
			press(e, "menuSelection", 0, "SOFT2", "UP");
			cheat(e);
			press(e, "confirmItem", 5, "SOFT2", "SOFT2", "SOFT2"); // back to the root, Exit
			lastKey(e, "SELECT"); // Yes
			assertEquals(0, e.waitExit(T));
		}
		try (Emu e = start(home)) {
			assertEquals("56", e.get(V + "savedSound"));
			press(e, "options[1]", 56, "SELECT");
			assertEquals("1", e.get(V + "options[6]"));
			until(e, "introStarted", true, T);
			press(e, "introActive", false, "SELECT");
			assertEquals("0", e.get(V + "shortTable[232]")); // cup 3 open
		}
	}
}
