import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * The jobs of MainMidlet + MainCanvas, each played with the keys in MicroEmulator on the
 * devices/MainCanvas.xml profile: the left soft key (SOFT1) is the "select" Command, the right one
 * (SOFT2) the "back" Command, as the labels the canvas draws say. The canvas sits 22 px down the
 * 176x220 screen that shot and pixel see.
 */
public class MainCanvasTest {
	static final String C = "MainCanvas.";

	static final long T = 10000;

	/**
	 * The port's MIDlet on its device profile. Each wait also lets one more turn of the game loop
	 * pass: the loop clears its key queue (resetKeys) just after a screen change, so a key pressed
	 * before that turn ends would be lost, which a player, who first sees the new screen, never
	 * meets.
	 */
	static Emu start(File home) throws IOException {
		return new Emu("MainMidlet", "MainCanvas.xml", home != null ? home : Emu.newHome()) {
			@Override
			public Emu waitFor(String path, Object expected, long ms) throws IOException {
				super.waitFor(path, expected, ms);
				int turn = getInt(C + "frameCounter");
				for (long end = System.currentTimeMillis() + ms; getInt(C + "frameCounter") < turn + 2; sleep(10))
					assertTrue("the game loop stopped", System.currentTimeMillis() < end);
				return this;
			}
		};
	}

	/** Boots, answers the sound question (left soft key Yes, right No) and leaves the title. */
	static Emu boot(File home, boolean sound) throws IOException {
		Emu e = start(home);
		answer(e, sound);
		assertEquals(sound ? "1" : "0", e.get(C + "options[0]"));
		e.keys("SELECT").waitFor(C + "titleScreen", false, T);
		return e.waitFor(C + "menuDepth", 0, T);
	}

	/** Answers the sound question (left soft key Yes, right No). */
	static void answer(Emu e, boolean sound) throws IOException {
		e.waitFor(C + "dialogOpen", true, 30000);
		// a press in the first moments after boot is now and then lost: press again, as a player would
		for (int tries = 0; tries < 3 && e.get(C + "dialogOpen").equals("true"); tries++)
			e.keys(sound ? "SOFT1" : "SOFT2").sleep(500);
		e.waitFor(C + "dialogOpen", false, T);
	}

	/** From the main menu: the item at the cursor position (0 = Play cup ... 6 = Exit). */
	static void open(Emu e, int row) throws IOException {
		// a menu just opened may still drop a key (see start): press on until the cursor is there
		for (int i = 0; i < 2 * row && e.getInt(C + "menuCursor") != row; i++)
			e.keys("DOWN");
		e.waitFor(C + "menuCursor", row, T).keys("SELECT");
	}

	/** Lets the countdown run, then drives the player over the line from just before it. */
	static void raceToFinish(Emu e, int x) throws IOException {
		e.waitFor(C + "gameState", 3, T);
		e.cmd("down RIGHT");
		e.set(C + "racers[35]", x);
		e.waitFor(C + "gameState", 4, T).waitFor(C + "messageIsPrompt", true, T);
		e.cmd("up RIGHT");
	}

	@Test
	public void startSoundQuestionTitleEndsByItselfMainMenu() throws Exception {
		try (Emu e = start(null)) {
			e.waitFor(C + "dialogOpen", true, 30000);
			assertEquals("Play with sound?", e.get(C + "dialogText"));
			answer(e, true);
			assertEquals("1", e.get(C + "options[0]"));
			assertEquals("32", e.get(C + "options[2]"));
			e.waitFor(C + "titleMusicStarted", true, T);
			// the title's last phase (28 s in) presses the first select key by itself
			e.set(C + "titleStartTime", e.getInt(C + "smoothTime") - 27500);
			e.waitFor(C + "titleScreen", false, T).waitFor(C + "menuDepth", 0, T);
			assertEquals("0", e.get(C + "menuIds[0]"));
			assertEquals("[1, 17, 2, 3, 6, 8, 5, 0]", e.get(C + "visibleItems"));
		}
	}

	@Test
	public void menusMoveSelectBackAndScrollTextPagesWithArrows() throws Exception {
		try (Emu e = boot(null, false)) {
			open(e, 4);
			e.waitFor(C + "menuIds[1]", 6, T);
			assertEquals("1", e.get(C + "menuType"));
			// DirectGraphics.fillTriangle arrows under the page, white over a black shadow
			assertEquals("ffffff", e.cmd("pixel 89 193"));
			assertNotEquals("ffffff", e.cmd("pixel 89 187"));
			e.keys("DOWN").waitFor(C + "textScroll", 1, T);
			assertEquals("ffffff", e.cmd("pixel 89 187"));
			assertEquals("ffffff", e.cmd("pixel 89 193"));
			e.keys("SOFT2").waitFor(C + "menuDepth", 0, T);
			assertEquals("4", e.get(C + "menuCursor"));
			e.keys("DOWN", "SELECT").waitFor(C + "menuIds[1]", 3, T);
			assertTrue(e.get(C + "infoText").endsWith("Version 1.0\\n\\nMade for MIDP 2.0 phones."));
			e.keys("SOFT2").waitFor(C + "menuDepth", 0, T);
		}
	}

	@Test
	public void cupSelectRacesStandingsAndAWonCupUnlocksTheNext() throws Exception {
		try (Emu e = boot(null, false)) {
			open(e, 0);
			e.waitFor(C + "menuType", 2, T);
			e.keys("UP").waitFor(C + "menuCursor", 1, T);
			e.keys("SOFT1");
			assertEquals("false 2", e.get(C + "gameRunning") + " " + e.get(C + "menuType"));
			e.keys("DOWN", "SOFT1").waitFor(C + "gameState", 1, T);
			for (int race = 0; race < 3; race++) {
				e.waitFor(C + "raceIndex", race, T).waitFor(C + "gameState", 1, T);
				e.keys("SOFT2");
				raceToFinish(e, 34300);
				e.keys("SOFT2").waitFor(C + "gameState", 5, T);
				e.keys("SELECT").waitFor(C + "gameState", 6, T);
				e.keys("SELECT");
			}
			e.waitFor(C + "gameRunning", false, T).waitFor(C + "menuIds[1]", 9, T);
			assertEquals("1", e.get(C + "options[5]"));
			assertEquals("18", e.get(C + "options[8]"));
			assertEquals("0", e.get(C + "indexShorts[231]"));
			assertTrue(e.get(C + "infoText").contains("Cup 1: 18"));
			// ropt bytes 5..8: cup 1 won, cups 2 and 3 not, 18 best points of cup 1
			assertEquals("01000012", e.cmd("rms ropt 1").substring(10, 18));
		}
	}

	@Test
	public void aWonCupOffersNormalAndHard() throws Exception {
		try (Emu e = boot(null, false)) {
			e.set(C + "options[5]", 1);
			open(e, 0);
			e.waitFor(C + "menuType", 2, T).keys("SELECT").waitFor(C + "menuIds[2]", 10, T);
			e.keys("DOWN", "SELECT").waitFor(C + "gameState", 1, T);
			assertEquals("1", e.get(C + "difficulty"));
		}
	}

	@Test
	public void endlessLockedThenGoesOnInTheTopThreeAndEndsOnTheHighScores() throws Exception {
		try (Emu e = boot(null, false)) {
			open(e, 1);
			e.waitFor(C + "menuIds[1]", 11, T).keys("SOFT2").waitFor(C + "menuDepth", 0, T);
			e.set(C + "options[7]", 1).call(C + "applyUnlocks");
			e.keys("SELECT").waitFor(C + "gameMode", 1, T).waitFor(C + "messageIsPrompt", true, T).keys("SELECT");
			raceToFinish(e, 34300);
			assertTrue(e.get(C + "savedText").startsWith("Level 1 passed in 1st place"));
			e.keys("SELECT").waitFor(C + "levelIndex", 1, T).waitFor(C + "gameState", 3, T);
			for (int r = 1; r <= 4; r++)
				e.set(C + "racers[" + (35 + r) + "]", 34540);
			e.waitFor(C + "nextPlace", 5, T);
			raceToFinish(e, 34300);
			assertTrue(e.get(C + "savedText").startsWith("Game over at level 2: 5th place"));
			e.keys("SELECT").waitFor(C + "gameRunning", false, T).waitFor(C + "menuIds[1]", 5, T);
			int score = Integer.parseInt(e.get(C + "scoreValues[9]"));
			assertTrue(score >= 1500 && score < 1600);
			assertTrue(e.get(C + "infoText").contains(e.get(C + "scoreNames[9]") + "\u0015" + score));
		}
	}

	@Test
	public void pauseQuitRaceAndContinueEndless() throws Exception {
		try (Emu e = boot(null, false)) {
			e.set(C + "options[7]", 1).call(C + "applyUnlocks");
			open(e, 1);
			e.waitFor(C + "messageIsPrompt", true, T).keys("SELECT");
			raceToFinish(e, 34300);
			e.keys("SELECT").waitFor(C + "levelIndex", 1, T).waitFor(C + "gameState", 3, T).keys("SOFT2").waitFor(C + "gameRunning", false, T);
			assertEquals("2", e.get(C + "menuIds[0]"));
			open(e, 3);
			e.waitFor(C + "dialogOpen", true, T).keys("SOFT1");
			e.waitFor(C + "inLevel", false, T).waitFor(C + "menuDepth", 0, T);
			assertEquals("2", e.get(C + "options[12]"));
			assertEquals("[1, 17, 0, 2, 3, 6, 8, 5]", e.get(C + "visibleItems"));
			open(e, 2);
			e.waitFor(C + "gameRunning", true, T);
			assertEquals("1", e.get(C + "levelIndex"));
		}
	}

	@Test
	public void pauseByKeyAndBySystemResumeWithItsMessage() throws Exception {
		try (Emu e = boot(null, false)) {
			open(e, 0);
			e.waitFor(C + "menuType", 2, T).keys("SOFT1").waitFor(C + "gameState", 1, T).keys("SELECT");
			e.waitFor(C + "gameState", 3, T).waitFor(C + "messageShown", false, T).keys("SOFT2").waitFor(C + "gameRunning", false, T);
			open(e, 1);
			e.waitFor(C + "menuIds[1]", 4, T).keys("SOFT2").waitFor(C + "menuDepth", 0, T);
			e.keys("UP").waitFor(C + "menuCursor", 0, T).keys("SOFT1").waitFor(C + "gameRunning", true, T);
			assertEquals("Press a key to go on.", e.get(C + "savedText"));
			e.keys("SELECT").waitFor(C + "messageShown", false, T);
			e.pause(C + "gameRunning").cmd("resume");
			e.waitFor(C + "menuDepth", 0, T);
			// at the top of the pause menu the right soft key is "Resume"
			e.keys("SOFT2").waitFor(C + "gameRunning", true, T).waitFor(C + "messageIsPrompt", true, T);
			e.keys("SELECT").waitFor(C + "messageShown", false, T);
			assertEquals("3", e.get(C + "gameState"));
		}
	}

	@Test
	public void optionsSoundVibrationVolumeAreSaved() throws Exception {
		try (Emu e = boot(null, true)) {
			open(e, 2);
			e.waitFor(C + "menuIds[1]", 4, T).keys("SOFT1").waitFor(C + "options[0]", 0, T);
			e.keys("DOWN", "SELECT").waitFor(C + "options[1]", 0, T);
			e.keys("SELECT").waitFor(C + "options[1]", 1, T);
			e.keys("DOWN", "RIGHT").waitFor(C + "options[2]", 40, T);
			assertEquals("1", e.get(C + "options[0]"));
			e.keys("LEFT", "LEFT").waitFor(C + "options[2]", 24, T);
			assertTrue(e.cmd("rms ropt 1").startsWith("010118"));
		}
	}

	@Test
	public void recordsHighScoresCupRecordsAndReset() throws Exception {
		try (Emu e = boot(null, false)) {
			e.call(C + "addScore", 0, "Zed", 20000, 0, 77, "");
			e.set(C + "options[9]", 12);
			open(e, 3);
			e.waitFor(C + "menuIds[1]", 7, T).keys("SELECT").waitFor(C + "menuIds[2]", 5, T);
			assertTrue(e.get(C + "infoText").startsWith("\u00141 Zed\u001520000\u00142 Flo\u001510000"));
			e.keys("SOFT2", "DOWN", "SELECT").waitFor(C + "menuIds[2]", 9, T);
			assertEquals("Best points\\n\\nCup 1: 0\\nCup 2: 12\\nCup 3: 0\\n\\nTotal: 12", e.get(C + "infoText"));
			e.keys("SOFT2", "DOWN", "SELECT").waitFor(C + "dialogOpen", true, T);
			assertEquals("Reset records?", e.get(C + "dialogText"));
			e.keys("SOFT1").waitFor(C + "dialogOpen", false, T);
			assertEquals("0", e.get(C + "options[9]"));
			assertEquals("10000", e.get(C + "scoreValues[0]"));
			assertTrue(e.cmd("rms 4200 1").startsWith("000027100000232800001f40"));
		}
	}

	@Test
	public void cheatOnCupSelectOpensEverything() throws Exception {
		try (Emu e = boot(null, false)) {
			open(e, 0);
			e.waitFor(C + "menuType", 2, T).keys("*", "#", "6", "7", "4", "#");
			assertEquals("[1, 1, 1]", "[" + e.get(C + "options[5]") + ", " + e.get(C + "options[6]") + ", " + e.get(C + "options[7]") + "]");
			assertEquals("0", e.get(C + "indexShorts[235]"));
			assertEquals("3", e.get(C + "indexShorts[205]"));
			assertEquals("010101", e.cmd("rms ropt 1").substring(10, 16));
		}
	}

	@Test
	public void exitConfirmSavesAndTheNextStartKeepsIt() throws Exception {
		File home = Emu.newHome();
		try (Emu e = boot(home, true)) {
			open(e, 2);
			e.waitFor(C + "menuIds[1]", 4, T).keys("DOWN", "SELECT").waitFor(C + "options[1]", 0, T);
			e.set(C + "options[10]", 30);
			e.keys("SOFT2").waitFor(C + "menuDepth", 0, T).keys("SOFT2").waitFor(C + "dialogOpen", true, T);
			assertEquals("Exit?", e.get(C + "dialogText"));
			try {
				e.keys("SOFT1");
			} catch (AssertionError ended) {
				// the MIDlet ended while the key was still being released
			}
			assertEquals(0, e.waitExit(5000));
		}
		try (Emu e = boot(home, false)) {
			assertEquals("0", e.get(C + "options[1]"));
			assertEquals("30", e.get(C + "options[10]"));
			assertEquals("32", e.get(C + "savedVolume"));
		}
	}
}
