import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The jobs of MidletMain + GameScreen, each played with a player's keys in MicroEmulator's
 * default device (176x220). Key lists of resource "i": UP/2 up, DOWN/8 down, SELECT/5/left soft
 * select and confirm, either soft key pauses a race, LEFT/RIGHT change a value, right soft is back.
 * With -Dshots=DIR each test saves screenshots there.
 */
public class GameScreenTest {
	static final String G = "GameScreen.";

	/** Starts the suite, waits for the sound question and answers it. */
	static Emu boot(File home, boolean soundOn) throws Exception {
		Emu e = Emu.start("MidletMain", null, home);
		e.waitFor(G + "inPrompt", true, 60000);
		shot(e, "prompt");
		e.keys(soundOn ? "SELECT" : "SOFT2");
		e.waitFor(G + "inPrompt", false, 5000);
		return e;
	}

	/** Boots and leaves the title with a key: the main menu is up. */
	static Emu toMenu(File home) throws Exception {
		Emu e = boot(home, false);
		e.waitFor(G + "onTitle", true, 5000).keys("SELECT");
		waitMain(e);
		return e;
	}

	/** The main menu, once the title has handed over and the full menu tables are in. */
	static void waitMain(Emu e) throws Exception {
		e.waitFor(G + "onTitle", false, 8000).waitFor(G + "fullMenusBuilt", true, 8000);
		waitMenu(e, 0);
		e.waitFor(G + "visibleCount", e.getInt(G + "options[11]") > 0 ? 6 : 5, 3000);
	}

	static int menu(Emu e) throws Exception {
		int depth = e.getInt(G + "stackDepth");
		return depth < 0 ? -1 : e.getInt(G + "menuStack[" + depth + "]");
	}

	static void waitMenu(Emu e, int id) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (e.get(G + "inGame").equals("true") || menu(e) != id) {
			assertTrue("menu " + menu(e) + ", not " + id, System.currentTimeMillis() < end);
			e.sleep(50);
		}
	}

	static void shot(Emu e, String name) throws Exception {
		String dir = System.getProperty("shots");
		if (dir != null)
			e.cmd("shot " + dir + "/" + name + ".png");
	}

	/** Confirms the message on screen, page by page, or else the standings page. */
	static void confirm(Emu e) throws Exception {
		if (e.get(G + "messageShown").equals("false"))
			e.keys("SELECT");
		for (int i = 0; i < 5 && e.get(G + "messageShown").equals("true"); i++)
			e.keys("SELECT");
	}

	/** Confirms the race preview (keys pressed while the race loads are dropped): the countdown runs. */
	static void go(Emu e) throws Exception {
		e.waitFor(G + "gameState", 1, 10000);
		for (int i = 0; i < 10 && e.getInt(G + "gameState") == 1; i++)
			e.keys("SELECT");
		assertEquals(2, e.getInt(G + "gameState"));
	}

	/** Races with RIGHT held; the test moves the player near the line, the game does the rest. */
	static void finish(Emu e) throws Exception {
		e.waitFor(G + "gameState", 3, 8000);
		e.cmd("down RIGHT");
		e.sleep(300);
		// The game thread moves the racers too: set again if its step overwrote the value.
		for (int i = 0; i < 5 && e.getInt(G + "ballState[35]") < 34000; i++)
			e.set(G + "ballState[35]", 34300).sleep(50);
		e.waitFor(G + "gameState", 4, 10000).waitFor(G + "messageShown", true, 5000);
		e.cmd("up RIGHT");
	}

	/** Play -> Cup: the cup wheel. */
	static void toWheel(Emu e) throws Exception {
		e.keys("SELECT");
		waitMenu(e, 6);
		e.keys("SELECT");
		waitMenu(e, 9);
	}

	static void cheat(Emu e) throws Exception {
		e.keys("*", "#", "6", "7", "4", "#");
		e.waitFor(G + "options[6]", 1, 3000);
	}

	@Test
	public void startSoundQuestionTitleAndMenu() throws Exception {
		try (Emu e = boot(null, true)) {
			assertEquals(1, e.getInt(G + "options[0]"));
			e.waitFor(G + "onTitle", true, 5000);
			// The title ends by itself after 28 s: bring it near its end.
			e.set(G + "titleStart", e.getInt(G + "timeNow") - 27000);
			e.sleep(1500);
			shot(e, "title");
			waitMain(e);
			assertEquals(17, e.getInt(G + "visibleItems[0]"));
			assertEquals(5, e.getInt(G + "visibleCount"));
			shot(e, "menu");
			// The menu logo (sprite 0, blue) is drawn at the top.
			assertEquals("f8", e.cmd("pixel 88 20"));
		}
	}

	@Test
	public void menusAndTextPages() throws Exception {
		try (Emu e = toMenu(null)) {
			e.keys("DOWN", "DOWN", "DOWN", "SELECT");
			waitMenu(e, 4);
			assertEquals(1, e.getInt(G + "menuKind"));
			assertTrue(e.getInt(G + "maxScroll") > 0);
			e.keys("DOWN", "8");
			assertEquals(2, e.getInt(G + "textScroll"));
			e.keys("UP");
			assertEquals(1, e.getInt(G + "textScroll"));
			shot(e, "help");
			e.keys("SOFT2");
			waitMenu(e, 0);
			assertEquals(3, e.getInt(G + "cursor"));
			e.keys("DOWN", "SELECT");
			waitMenu(e, 3);
			assertTrue(e.get(G + "bodyText").endsWith("\\n\\nVersion 1.0"));
			shot(e, "about");
			e.keys("SOFT2");
			waitMenu(e, 0);
			// Wraps from the first item to the last.
			e.keys("DOWN");
			assertEquals(0, e.getInt(G + "cursor"));
			e.keys("UP");
			assertEquals(4, e.getInt(G + "cursor"));
		}
	}

	@Test
	public void cupOfThreeRacesUnlocksTheNextCup() throws Exception {
		try (Emu e = toMenu(null)) {
			toWheel(e);
			shot(e, "wheel");
			// Cup 2 is locked: select does nothing there.
			e.keys("UP", "SELECT");
			assertEquals("false", e.get(G + "inGame"));
			assertEquals(1, e.getInt(G + "menuItems[76]"));
			e.keys("DOWN", "SELECT");
			e.waitFor(G + "gameState", 1, 10000);
			shot(e, "preview");
			for (int race = 0; race < 3; race++) {
				go(e);
				assertEquals(race, e.getInt(G + "levelIndex"));
				finish(e);
				shot(e, "result" + race);
				assertEquals(1, e.getInt(G + "ballState[98]"));
				assertEquals(6 * (race + 1), e.getInt(G + "points[21]"));
				confirm(e);
				e.waitFor(G + "gameState", 5, 3000);
				shot(e, "standings" + race);
				confirm(e);
				e.waitFor(G + "gameState", 6, 3000);
				shot(e, "cup" + race);
				confirm(e);
			}
			waitMenu(e, 9);
			shot(e, "won");
			assertEquals(1, e.getInt(G + "options[4]"));
			assertEquals(18, e.getInt(G + "options[7]"));
			assertEquals(1, e.getInt(G + "cursor"));
			assertEquals(0, e.getInt(G + "menuItems[76]"));
			assertEquals("0100", e.cmd("rms ropt 1").substring(8, 12));
		}
	}

	@Test
	public void wonCupOffersHarderRaceWithDoublePoints() throws Exception {
		try (Emu e = toMenu(null)) {
			toWheel(e);
			cheat(e);
			e.keys("SELECT");
			waitMenu(e, 10);
			shot(e, "difficulty");
			e.keys("DOWN", "SELECT");
			go(e);
			assertEquals(1, e.getInt(G + "rewards"));
			finish(e);
			assertEquals(12, e.getInt(G + "points[0]"));
			assertEquals(12, e.getInt(G + "points[21]"));
		}
	}

	@Test
	public void endlessIsLockedThenRunsUntilAWorsePlace() throws Exception {
		try (Emu e = toMenu(null)) {
			e.keys("SELECT");
			waitMenu(e, 6);
			e.keys("DOWN", "SELECT");
			waitMenu(e, 11);
			assertTrue(e.get(G + "bodyText").startsWith("Endless mode is locked"));
			shot(e, "locked");
			e.keys("SOFT2", "UP", "SELECT");
			waitMenu(e, 9);
			cheat(e);
			e.keys("SOFT2", "DOWN", "SELECT");
			e.waitFor(G + "inGame", true, 10000).waitFor(G + "messageShown", true, 5000);
			assertEquals(1, e.getInt(G + "mode"));
			shot(e, "endless");
			confirm(e);
			finish(e);
			shot(e, "qualified");
			confirm(e);
			e.waitFor(G + "levelIndex", 1, 3000);
			assertEquals(2, e.getInt(G + "options[11]"));
			e.waitFor(G + "gameState", 3, 8000);
			// Four computer racers cross the line first.
			for (int ball = 1; ball <= 4; ball++)
				for (int i = 0; i < 5 && e.getInt(G + "ballState[" + (98 + ball) + "]") == -1; i++)
					e.set(G + "ballState[" + (35 + ball) + "]", 34700).sleep(100);
			finish(e);
			assertEquals(5, e.getInt(G + "ballState[98]"));
			shot(e, "out");
			confirm(e);
			waitMenu(e, 5);
			shot(e, "scores");
			int score = e.getInt(G + "scores[9]");
			assertTrue(score >= 1500 && score < 1600);
			assertTrue(e.get(G + "bodyText").contains("\u0015" + score));
		}
	}

	@Test
	public void pauseResumeQuitAndContinueEndless() throws Exception {
		try (Emu e = toMenu(null)) {
			toWheel(e);
			cheat(e);
			e.keys("SOFT2", "DOWN", "SELECT");
			e.waitFor(G + "messageShown", true, 10000);
			confirm(e);
			finish(e);
			confirm(e);
			// Paused after the timed "Go!" message, so resuming shows its own message.
			e.waitFor(G + "gameState", 3, 8000).waitFor(G + "messageShown", false, 5000);
			e.keys("SOFT1");
			waitMenu(e, 2);
			shot(e, "paused");
			e.keys("SELECT");
			e.waitFor(G + "inGame", true, 3000).waitFor(G + "messageShown", true, 3000);
			assertEquals("Ready? Press fire to go on.", e.get(G + "lineText[0]") + " " + e.get(G + "lineText[1]"));
			assertEquals("true", e.get(G + "timerPaused"));
			confirm(e);
			e.waitFor(G + "timerPaused", false, 3000);
			// The system pauses the MIDlet.
			e.pause(G + "inGame");
			waitMenu(e, 2);
			e.cmd("resume");
			e.keys("DOWN", "SELECT");
			waitMenu(e, 1);
			e.keys("SOFT2");
			waitMenu(e, 2);
			e.keys("DOWN", "SELECT");
			e.waitFor(G + "inPrompt", true, 3000);
			shot(e, "quit");
			e.keys("SELECT");
			waitMenu(e, 0);
			assertEquals(0, e.getInt(G + "visibleItems[0]"));
			shot(e, "continue");
			e.keys("SELECT");
			e.waitFor(G + "inGame", true, 10000);
			assertEquals(1, e.getInt(G + "mode"));
			assertEquals(1, e.getInt(G + "levelIndex"));
		}
	}

	@Test
	public void optionsAreSaved() throws Exception {
		try (Emu e = toMenu(null)) {
			e.set(G + "options[7]", 9);
			e.keys("DOWN", "DOWN", "SELECT");
			waitMenu(e, 1);
			e.keys("SELECT", "DOWN", "SELECT", "DOWN");
			assertEquals(1, e.getInt(G + "options[0]"));
			assertEquals(0, e.getInt(G + "options[1]"));
			e.keys("LEFT");
			assertEquals(7, e.getInt(G + "options[2]"));
			e.keys("RIGHT", "RIGHT");
			shot(e, "options");
			e.set(G + "texts[30]", "\"x\"");
			e.keys("SELECT");
			e.waitFor(G + "texts[30]", "Back", 3000);
			e.keys("DOWN", "SELECT");
			e.waitFor(G + "inPrompt", true, 3000);
			shot(e, "reset");
			e.keys("SELECT");
			e.waitFor(G + "options[7]", 0, 3000);
			String ropt = e.cmd("rms ropt 1");
			assertEquals(28, ropt.length());
			assertEquals("010001", ropt.substring(0, 6));
			assertEquals(0, e.getInt(G + "options[7]"));
			assertEquals(10000, Integer.parseInt(e.cmd("rms 4200 1").substring(0, 8), 16));
		}
	}

	@Test
	public void recordsShowCupResultsAndHighScores() throws Exception {
		try (Emu e = toMenu(null)) {
			e.set(G + "options[8]", 14);
			e.keys("DOWN", "SELECT");
			waitMenu(e, 7);
			e.keys("SELECT");
			waitMenu(e, 8);
			shot(e, "results");
			assertEquals("\u0014Cup 1\u00150\u0014Cup 2\u001514\u0014Cup 3\u00150\u0014Total\u001514", e.get(G + "bodyText"));
			e.keys("SOFT2", "DOWN", "SELECT");
			waitMenu(e, 5);
			shot(e, "highscores");
			assertTrue(e.get(G + "bodyText").startsWith("\u00141 Karl\u001510000\u00142 Zoe\u00159000"));
		}
	}

	@Test
	public void exitSavesAndStateSurvivesRestart() throws Exception {
		File home = Emu.newHome();
		try (Emu e = toMenu(home)) {
			toWheel(e);
			cheat(e);
			e.keys("SOFT2", "SOFT2");
			waitMenu(e, 0);
			e.set(G + "options[10]", 5);
			e.keys("SOFT2");
			e.waitFor(G + "inPrompt", true, 3000);
			shot(e, "exit");
			try {
				e.cmd("down SELECT");
			} catch (AssertionError ended) {
				// the MIDlet may end before the emulator answers
			}
			assertEquals(0, e.waitExit(10000));
		}
		try (Emu e = toMenu(home)) {
			assertEquals(5, e.getInt(G + "options[10]"));
			assertEquals(1, e.getInt(G + "options[6]"));
			toWheel(e);
			e.keys("UP", "UP");
			assertEquals(0, e.getInt(G + "menuItems[79]"));
			shot(e, "restart");
		}
	}
}
