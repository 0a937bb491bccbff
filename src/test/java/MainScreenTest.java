/*
 * Drives the MainScreen MIDlet through key presses in the emulator and checks the fields, pixels
 * and record stores that result: menus, cup and arcade races, pause, options, records, the unlock
 * key sequence and exit. start launches the suite and waits on the sound question, and boot
 * answers it and skips the intro. openCupSelect and finishRace build on a booted main menu. Tests
 * that need state across launches share a directory from home, so the second run reads the record
 * stores the first run wrote, and word pulls ints out of the hex dumps of those stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * The jobs of the Main/MainScreen port, each played through the real MIDlet in MicroEmulator with
 * the port's device profile (176x182 canvas; UP/DOWN/LEFT/RIGHT give 1/6/2/5, SELECT 20, SOFT1 21,
 * SOFT2 22). Most runs answer No to the sound question: MicroEmulator has no MIDI line here and
 * every sound costs more than a second.
 */
public class MainScreenTest {
	static final String M = "MainScreen.";

	/**
	 * Launches Main with the MainScreen.xml profile and returns once the sound question is up,
	 * allowing up to 20 seconds for start-up.
	 */
	static Emu start(File home) throws IOException {
		Emu emu = Emu.start("Main", "MainScreen.xml", home);
		emu.waitFor(M + "confirming", true, 20000);
		return emu;
	}

	/** Starts the suite, answers No to the sound question and skips the intro: the main menu. */
	static Emu boot(File home) throws IOException {
		Emu emu = start(home);
		// SOFT2 answers No and 5 skips the intro. The menu is ready once the intro is gone and no
		// screen is stacked above the main menu.
		emu.keys("SOFT2").waitFor(M + "confirming", false, 5000).keys("5");
		emu.waitFor(M + "showingIntro", false, 5000).waitFor(M + "stackDepth", 0, 5000);
		return emu;
	}

	/**
	 * Each call gives a new directory, so a test that boots twice with it keeps its records
	 * between the two runs and shares them with no other test.
	 */
	static File home() throws IOException {
		return Emu.newHome();
	}

	/** From the main menu (Play selected): Play, Cup; the cup-select screen. */
	static void openCupSelect(Emu emu) throws IOException {
		// The first SELECT opens the play menu (screen 6 on the stack), and the second picks its
		// first item, the cup select.
		emu.keys("SELECT").waitFor(M + "screenStack[1]", 6, 3000);
		emu.keys("SELECT").waitFor(M + "screenType", 2, 3000);
	}

	/** Runs a started race (countdown on) to the player's finish: position set near the line, RIGHT held. */
	static void finishRace(Emu emu) throws IOException {
		// The player's position is only moved once state 3 is reached. RIGHT is held until state 4
		// and then released, so no key stays down for the next screen.
		emu.waitFor(M + "gameState", 3, 10000);
		emu.set(M + "racers[35]", 34000).cmd("down RIGHT");
		emu.waitFor(M + "gameState", 4, 10000).cmd("up RIGHT");
		emu.waitFor(M + "messageHold", true, 5000); // the result message follows the state (and a saved score)
	}

	static int word(String hex, int i) {
		// Eight hex digits make one big-endian int. Parsing as a long and casting keeps values
		// with the top bit set, such as -1, which Integer.parseInt would reject.
		return (int) Long.parseLong(hex.substring(i * 8, i * 8 + 8), 16);
	}

	@Test
	public void soundYesIntroEndsByItselfThenMainMenu() throws Exception {
		try (Emu emu = start(null)) {
			assertEquals("Sound on?", emu.get(M + "confirmText"));
			// Sound starts off and is only turned on by the Yes answer.
			assertEquals("0", emu.get(M + "options[0]"));
			emu.keys("5").waitFor(M + "confirming", false, 5000);
			assertEquals("1", emu.get(M + "options[0]"));
			// the first MIDI player takes long here (no audio line): the intro starts after it
			emu.waitFor(M + "introStarted", true, 60000);
			// The shift below needs the real start time, so the loop waits until introStart is no
			// longer -1.
			while (emu.getInt(M + "introStart") == -1)
				emu.sleep(50);
			// brings the intro to 27.5 s of its 28: it ends itself by pressing the soft key
			emu.set(M + "introStart", emu.getInt(M + "time") - 27500);
			emu.waitFor(M + "showingIntro", false, 5000).waitFor(M + "stackDepth", 0, 3000);
			assertEquals("0", emu.get(M + "screenStack[0]"));
			// Back on the main menu there are five items, with item 15 at the top.
			assertEquals("5", emu.get(M + "itemCount"));
			assertEquals("15", emu.get(M + "visibleItems[0]"));
			// the logo (image 0, blue) at the top centre
			assertEquals(0x0040c0, Integer.parseInt(emu.cmd("pixel 88 20"), 16));
		}
	}

	@Test
	public void menusMoveSelectBackAndTextPagesScroll() throws Exception {
		try (Emu emu = boot(null)) {
			assertEquals("0", emu.get(M + "options[0]"));
			// Four DOWNs reach the fifth item, which opens the How to play text page (screen 3).
			emu.keys("DOWN", "DOWN", "DOWN", "DOWN").waitFor(M + "selection", 4, 3000);
			emu.keys("SELECT").waitFor(M + "screenStack[1]", 3, 3000);
			assertTrue(emu.get(M + "screenText").startsWith("\u0016How to play"));
			assertTrue(emu.getInt(M + "maxScroll") > 0);
			// Each DOWN scrolls the page one step and UP scrolls one step back; maxScroll must be
			// above 0 for these to move.
			emu.keys("DOWN", "DOWN").waitFor(M + "textScroll", 2, 3000);
			emu.keys("UP").waitFor(M + "textScroll", 1, 3000);
			// SOFT2 leaves the page, and the menu keeps the item that opened it.
			emu.keys("SOFT2").waitFor(M + "stackDepth", 0, 3000);
			assertEquals("4", emu.get(M + "selection"));
			// Key 2 moves the selection up by one. SOFT1 opens the selected item the same way
			// SELECT does, here About (screen 4).
			emu.keys("2").waitFor(M + "selection", 3, 3000);
			emu.keys("SOFT1").waitFor(M + "screenStack[1]", 4, 3000);
			assertTrue(emu.get(M + "screenText").startsWith("\u0016About"));
			emu.keys("SOFT2").waitFor(M + "stackDepth", 0, 3000);
		}
	}

	@Test
	public void cupOfThreeRacesWonUnlocksNextCupAndKeepsBestPoints() throws Exception {
		File home = home();
		try (Emu emu = boot(home)) {
			openCupSelect(emu);
			assertEquals("0", emu.get(M + "selection"));
			// Pixel 110,125 is green only while the cup map is drawn.
			assertEquals(0x00c000, Integer.parseInt(emu.cmd("pixel 110 125"), 16)); // the cup map, green
			emu.keys("UP").waitFor(M + "selection", 1, 3000);
			// Cup 2 is locked, so SELECT leaves the game unstarted; the sleep gives a start time
			// to happen before inGame is checked.
			emu.keys("SELECT").sleep(300);
			assertEquals("false", emu.get(M + "inGame")); // cup 2 is locked
			emu.keys("DOWN").waitFor(M + "selection", 0, 3000);
			emu.keys("SELECT").waitFor(M + "inGame", true, 5000).waitFor(M + "gameState", 1, 5000);
			for (int race = 0; race < 3; race++) {
				// Each race waits for its index and for state 1, the screen before the start.
				// level follows the race index, and 5 starts the race.
				emu.waitFor(M + "raceIndex", race, 5000).waitFor(M + "gameState", 1, 5000);
				assertEquals(String.valueOf(race), emu.get(M + "level"));
				emu.keys("5");
				finishRace(emu);
				assertEquals("1", emu.get(M + "racers[98]"));
				// A win pays 6 on Normal, so the player's total at points[21] grows 6, 12, 18.
				assertEquals(String.valueOf(6 * (race + 1)), emu.get(M + "points[21]"));
				if (race == 2)
					assertTrue(emu.get(M + "lines[0]").startsWith("Bronze cup won!"));
				// Three presses of 5 move through states 5 and 6 and on to the next race, or out
				// of the cup after the third race.
				emu.keys("5").waitFor(M + "gameState", 5, 3000);
				emu.keys("5").waitFor(M + "gameState", 6, 3000);
				emu.keys("5");
			}
			emu.waitFor(M + "inGame", false, 5000).waitFor(M + "screenType", 2, 3000);
			// Winning cup 1 sets options[3], stores the 18 points in options[6] and writes both to
			// record ropt.
			assertEquals("1", emu.get(M + "options[3]"));
			assertEquals("18", emu.get(M + "options[6]"));
			assertEquals("1", emu.get(M + "selection")); // cup select opens on the next cup
			assertEquals("0", emu.get(M + "menuItems[70]")); // cup 2 unlocked
			String ropt = emu.cmd("rms ropt 1");
			assertEquals(1, word(ropt, 3));
			assertEquals(18, word(ropt, 6));
			assertEquals(1, word(ropt, 11));
		}
	}

	@Test
	public void wonCupOffersTwoDifficulties() throws Exception {
		try (Emu emu = boot(null)) {
			// With cup 1 marked won, selecting it opens the difficulty screen (10) instead of
			// starting a race.
			emu.set(M + "options[3]", 1);
			openCupSelect(emu);
			emu.keys("SELECT").waitFor(M + "screenStack[3]", 10, 3000);
			assertEquals("false", emu.get(M + "inGame"));
			assertEquals("2", emu.get(M + "itemCount"));
			// DOWN picks the second difficulty, which is 1.
			emu.keys("DOWN", "SELECT").waitFor(M + "inGame", true, 5000).waitFor(M + "gameState", 1, 5000);
			assertEquals("1", emu.get(M + "difficulty"));
			assertEquals("68", emu.get(M + "racers[120]")); // AI skill 6 above Normal's 62
		}
	}

	@Test
	public void arcadeLockedThenRacesWhileTopThreeThenHighScores() throws Exception {
		try (Emu emu = boot(null)) {
			// Play, down to Arcade, SELECT: with cup 3 not won, this opens a text page (screen 11)
			// instead of a race.
			emu.keys("SELECT", "DOWN", "SELECT").waitFor(M + "screenStack[2]", 11, 3000);
			assertTrue(emu.get(M + "screenText").contains("Arcade is locked"));
			emu.keys("SOFT2").waitFor(M + "stackDepth", 1, 3000);
			// what winning cup 3 does to the menus
			emu.set(M + "options[5]", 1).call(M + "updateMenuState");
			// The same item now starts arcade mode (gameMode 1) and waits on its start message.
			emu.keys("SELECT").waitFor(M + "inGame", true, 5000).waitFor(M + "messageHold", true, 5000);
			assertEquals("1", emu.get(M + "gameMode"));
			assertEquals("2", emu.get(M + "world"));
			emu.keys("5");
			finishRace(emu);
			// Passing level 1 moves on to the next level and stores 2 in options[10], a value
			// above 0 that shows Continue in the main menu.
			emu.keys("5").waitFor(M + "level", 1, 5000);
			assertEquals("2", emu.get(M + "options[10]"));
			emu.waitFor(M + "gameState", 3, 10000);
			// Racers 1 to 4 are put at 34550, past the player's 34000, so they finish first and
			// the player can only be fifth.
			for (int r = 1; r <= 4; r++)
				emu.set(M + "racers[" + (35 + r) + "]", 34550);
			emu.waitFor(M + "nextPlace", 5, 5000);
			finishRace(emu);
			assertEquals("5", emu.get(M + "racers[98]"));
			assertTrue(emu.get(M + "lines[0]").startsWith("Level 2:"));
			// Fifth place ends the run, and leaving the game lands on the high score screen (5).
			emu.keys("5").waitFor(M + "inGame", false, 5000).waitFor(M + "screenStack[1]", 5, 3000);
			String hex = emu.cmd("rms 4200 1");
			int session = emu.getInt(M + "sessionId");
			int found = -1;
			// Finds the entry whose fifth int is this run's session id; its score is the entry's
			// first int.
			for (int i = 0; i < 10; i++)
				if (word(hex, i * 5 + 4) == session)
					found = word(hex, i * 5);
			assertTrue("score " + found, found >= 1500 && found < 1600);
			// An ended run clears the continue value.
			assertEquals("0", emu.get(M + "options[10]"));
		}
	}

	@Test
	public void continueArcadeSurvivesRestart() throws Exception {
		File home = home();
		int session;
		try (Emu emu = boot(home)) {
			emu.set(M + "options[5]", 1).call(M + "updateMenuState");
			// Arcade is started and its start message is dismissed with 5.
			emu.keys("SELECT", "DOWN", "SELECT").waitFor(M + "messageHold", true, 5000).keys("5");
			session = emu.getInt(M + "sessionId");
			finishRace(emu);
			emu.keys("5").waitFor(M + "level", 1, 5000);
			// SOFT1 leaves the race after level 1 was passed, so options[10] still holds 2.
			emu.keys("SOFT1").waitFor(M + "inGame", false, 3000);
			emu.keys("DOWN", "DOWN", "SELECT").waitFor(M + "confirming", true, 3000);
			// Confirming the quit ends the session, and the main menu then has six items, with
			// Continue added.
			emu.keys("SELECT").waitFor(M + "inSession", false, 5000).waitFor(M + "itemCount", 6, 3000);
		}
		try (Emu emu = boot(home)) {
			// After the relaunch, Continue (item 0) is first. SELECT resumes level 1 under the
			// same session id, so both must come from the saved records.
			assertEquals("0", emu.get(M + "visibleItems[0]"));
			assertEquals("2", emu.get(M + "options[10]"));
			emu.keys("SELECT").waitFor(M + "inGame", true, 5000).waitFor(M + "messageHold", true, 5000);
			assertEquals("1", emu.get(M + "level"));
			assertEquals(String.valueOf(session), emu.get(M + "sessionId"));
		}
	}

	@Test
	public void pauseBySoftKeyAndBySystemThenContinueOptionsQuit() throws Exception {
		try (Emu emu = boot(null)) {
			openCupSelect(emu);
			emu.keys("SELECT").waitFor(M + "gameState", 1, 5000).keys("5").waitFor(M + "gameState", 3, 10000);
			emu.waitFor(M + "messageShown", false, 3000); // "Go!" has gone: resuming shows its message
			// SOFT1 pauses the race and shows the pause menu (screen 2) over it.
			emu.keys("SOFT1").waitFor(M + "inGame", false, 3000);
			assertEquals("2", emu.get(M + "screenStack[0]"));
			// Resuming shows a held message again, and 5 dismisses it and unpauses.
			emu.keys("SELECT").waitFor(M + "inGame", true, 3000);
			assertEquals("true", emu.get(M + "messageHold"));
			emu.keys("5").waitFor(M + "paused", false, 3000);
			// A system pause while in the game. After resume, DOWN and SELECT reach options
			// (screen 1), so the pause menu is up again.
			emu.pause(M + "inGame");
			emu.cmd("resume");
			emu.keys("DOWN", "SELECT").waitFor(M + "screenStack[1]", 1, 3000);
			emu.keys("SOFT2").waitFor(M + "stackDepth", 0, 3000);
			emu.keys("DOWN", "SELECT").waitFor(M + "confirming", true, 3000);
			assertEquals("Quit race?", emu.get(M + "confirmText"));
			// SOFT1 answers Yes: the session ends and the main menu is back at the bottom of the
			// stack.
			emu.keys("SOFT1").waitFor(M + "inSession", false, 5000).waitFor(M + "screenStack[0]", 0, 3000);
		}
	}

	@Test
	public void optionsSoundSavedAndResetRecordsAfterFreshStart() throws Exception {
		File home = home();
		try (Emu emu = boot(home)) {
			// A score of 50000 and 18 best points are saved in the first run, to check that they
			// outlive the restart and are cleared by the reset.
			emu.call(M + "addScore", 0, "Old", 50000, 0, 0, "");
			emu.set(M + "options[6]", 18).call(M + "saveOptions");
		}
		try (Emu emu = boot(home)) {
			assertEquals(50000, word(emu.cmd("rms 4200 1"), 0));
			emu.keys("DOWN", "DOWN", "SELECT").waitFor(M + "screenStack[1]", 1, 3000);
			// Each SELECT on the sound item toggles options[0] and rewrites ropt at once.
			emu.keys("SELECT").waitFor(M + "options[0]", 1, 3000);
			assertEquals(1, word(emu.cmd("rms ropt 1"), 0));
			emu.keys("SELECT").waitFor(M + "options[0]", 0, 3000);
			assertEquals(0, word(emu.cmd("rms ropt 1"), 0));
			emu.keys("DOWN", "SELECT").waitFor(M + "confirming", true, 3000);
			assertEquals("Reset records?", emu.get(M + "confirmText"));
			// Yes on Reset records clears the best points and puts the default table back, with
			// 10000 at the top.
			emu.keys("SOFT1").waitFor(M + "confirming", false, 3000);
			assertEquals("0", emu.get(M + "options[6]"));
			assertEquals(10000, word(emu.cmd("rms 4200 1"), 0));
			// SOFT2 and UP reach Records, and the high score page (screen 5) shows the defaults.
			emu.keys("SOFT2", "UP").waitFor(M + "selection", 1, 3000);
			emu.keys("SELECT", "DOWN", "SELECT").waitFor(M + "screenStack[2]", 5, 3000);
			assertEquals("10000", emu.get(M + "scores[0]"));
			assertEquals("Fay", emu.get(M + "scoreNames[0]"));
		}
	}

	@Test
	public void recordsShowStatisticsAndHighScores() throws Exception {
		try (Emu emu = boot(null)) {
			// Bronze and Silver are set and Gold is left at 0, so the total line is 18 + 24 + 0 =
			// 42.
			emu.set(M + "options[6]", 18).set(M + "options[7]", 24);
			emu.keys("DOWN", "SELECT").waitFor(M + "screenStack[1]", 7, 3000);
			emu.keys("SELECT").waitFor(M + "screenStack[2]", 8, 3000);
			assertEquals("Bronze cup", emu.get(M + "lines[1]"));
			assertEquals("18", emu.get(M + "lineValues[1]"));
			assertEquals("24", emu.get(M + "lineValues[2]"));
			assertEquals("0", emu.get(M + "lineValues[3]"));
			assertEquals("42", emu.get(M + "lineValues[4]"));
			// Back, then the second records item opens the high score page, where lines join rank
			// and name and values hold the score.
			emu.keys("SOFT2", "DOWN", "SELECT").waitFor(M + "screenStack[2]", 5, 3000);
			assertEquals("1 Fay", emu.get(M + "lines[0]"));
			assertEquals("10000", emu.get(M + "lineValues[0]"));
			assertEquals("10 Jon", emu.get(M + "lines[9]"));
		}
	}

	@Test
	public void cheatOnCupSelectOpensEverything() throws Exception {
		try (Emu emu = boot(null)) {
			openCupSelect(emu);
			// This key sequence on cup select sets showPlaytime and marks every cup won.
			emu.keys("*", "#", "6", "7", "4", "#").waitFor(M + "showPlaytime", true, 3000);
			for (int i = 3; i <= 5; i++)
				assertEquals("1", emu.get(M + "options[" + i + "]"));
			assertEquals("0", emu.get(M + "menuItems[70]"));
			assertEquals("0", emu.get(M + "menuItems[73]"));
			assertEquals("3", emu.get(M + "menuItems[51]")); // Arcade starts a game
			String ropt = emu.cmd("rms ropt 1");
			// Words 4 and 5 of ropt are both 1, so the unlock is saved at once.
			assertEquals(1, word(ropt, 4) & word(ropt, 5));
			// 8 moves the selection to cup 3 and 5 selects it; because cup 3 is won, the
			// difficulty screen opens.
			emu.keys("8").waitFor(M + "selection", 2, 3000);
			emu.keys("5").waitFor(M + "screenStack[3]", 10, 3000); // won cup 3: difficulties
		}
	}

	@Test
	public void exitFromMainMenuEndsAndSavesOptions() throws Exception {
		File home = home();
		try (Emu emu = boot(home)) {
			// This value is set just before exit, so the relaunch only sees it if exiting saves
			// the options.
			emu.set(M + "options[11]", 2);
			emu.keys("SOFT2").waitFor(M + "confirming", true, 3000);
			assertEquals("Exit?", emu.get(M + "confirmText"));
			// SOFT1 confirms Exit. The command can fail when the MIDlet ends before replying, and
			// that failure is caught.
			try {
				emu.cmd("down SOFT1");
			} catch (AssertionError ended) { // the MIDlet may end before the driver answers
			}
			assertEquals(0, emu.waitExit(10000));
		}
		// start stops at the sound question, so options[11] is read before any menu is used.
		try (Emu emu = start(home)) {
			assertEquals("2", emu.get(M + "options[11]"));
		}
	}
}
