/*
 * Plays the GameHost MIDlet through the Emu driver and checks its state by reading and writing
 * fields under the GameCanvas prefix. boot starts a fresh emulator and waits out the intro's
 * loading. menu leaves the intro into the main menu, and the other helpers drive menus, races and
 * message pages from there. Only one emulator runs at a time: boot closes any earlier one, and
 * @After closes the last. Tests that pass a home from Emu.newHome reuse it across a restart, so
 * record stores written before the exit are read back after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of GameHost/GameCanvas, each played through the real MIDlet in the emulator with the
 * 101x80 Siemens-key profile: SOFT1 = -1, SOFT2 = -4, UP/DOWN = -59/-60, RIGHT = -62 (forward),
 * SELECT = -11.
 */
public class GameCanvasTest {
	static final String G = "GameCanvas.";
	/**
	 * The running emulator; boot replaces it, and every helper and test talks to it.
	 */
	Emu emu;

	@After
	public void close() {
		// A test can fail before boot has run, leaving this null.
		if (emu != null)
			emu.close();
	}

	/** Starts the suite on home (a fresh one if null) and leaves the intro with the left soft key. */
	Emu boot(File home) throws IOException {
		// Restart tests call boot a second time on the same home, so the first emulator is closed
		// before the new one starts.
		if (emu != null)
			emu.close();
		emu = Emu.start("GameHost", "GameCanvas.xml", home);
		// keys pressed before the intro's first frame are cleared with the loading
		emu.waitFor(G + "titleShown", true, 10000).waitFor(G + "sequenceBuilt", true, 10000);
		return emu;
	}

	Emu menu(File home) throws IOException {
		// SOFT1 leaves the intro; titleShown turning false marks the handover, and menu 0 on top
		// is the main menu.
		boot(home).keys("SOFT1").waitFor(G + "titleShown", false, 5000);
		assertEquals(0, top());
		return emu;
	}

	int top() throws IOException {
		// Two reads: the depth, then the stack entry at that depth. For example, depth 1 over a
		// stack of 0 and 9 gives 9, the cup select.
		return emu.getInt(G + "menuStack[" + emu.getInt(G + "menuDepth") + "]");
	}

	boolean yes(String path) throws IOException {
		// Any text other than "true" counts as false, including an unset or null field.
		return emu.get(G + path).equals("true");
	}

	/** Turns the pages of the modal message shown (or about to be shown) until it is gone. */
	void dismiss() throws IOException {
		// Waiting first covers a message still being built; after that, each SELECT turns one page
		// until messageModal clears.
		emu.waitFor(G + "messageModal", true, 5000);
		while (yes("messageModal"))
			emu.keys("SELECT");
	}

	/** In a race: brings the player near the line and holds forward until the race has its place. */
	void finish() throws IOException {
		// State 3 is the running race. spriteState[35] is the player's position, which holding
		// RIGHT raises; setting it to 34000 puts the player near the line, and state 4 follows
		// once the race has its place.
		emu.waitFor(G + "gameState", 3, 8000);
		emu.cmd("down RIGHT");
		emu.set(G + "spriteState[35]", 34000);
		emu.waitFor(G + "gameState", 4, 10000);
		emu.cmd("up RIGHT");
	}

	/** Cup race from its map (state 1) to the next map or the cup select, won by the player. */
	void cupRace() throws IOException {
		emu.waitFor(G + "gameState", 1, 5000).keys("SELECT");
		finish();
		// spriteState[98] holds the player's place, so 1 means the player won.
		assertEquals(1, emu.getInt(G + "spriteState[98]"));
		dismiss();
		// States 5 and 6 each wait for one SELECT before the next map or the cup select comes up.
		emu.waitFor(G + "gameState", 5, 3000).keys("SELECT");
		emu.waitFor(G + "gameState", 6, 3000).keys("SELECT");
	}

	void cheat() throws IOException {
		// Two SELECTs from the main menu reach the cup select (menu 9), where the key sequence is
		// read.
		emu.keys("SELECT", "SELECT");
		assertEquals(9, top());
		emu.keys("*", "#", "6", "7", "4", "#");
	}

	static int[] ints(String hex, int count) {
		int[] v = new int[count];
		for (int i = 0; i < count; i++)
			v[i] = (int) Long.parseLong(hex.substring(i * 8, i * 8 + 8), 16);
		return v;
	}

	@Test
	public void startShowsIntroThenMainMenu() throws Exception {
		boot(null);
		// The intro image 99 is loaded at this point and is released once the menu is up.
		assertFalse(emu.get(G + "images[99]").equals("null"));
		emu.cmd("pixel 100 79"); // the screen is 101x80
		emu.keys("SOFT1").waitFor(G + "titleShown", false, 5000);
		assertEquals(0, top());
		assertEquals("null", emu.get(G + "images[99]"));
		// Play, Records, Options, About, Help (Continue hidden), under the orange logo image 0
		assertEquals(5, emu.getInt(G + "visibleCount"));
		// Only the first five entries of the printed list are compared.
		assertEquals("[13, 3, 2, 6, 5", emu.get(G + "visibleItems").substring(0, 15));
		assertEquals("f88000", emu.cmd("pixel 50 5"));
	}

	@Test
	public void menusMoveSelectGoBackAndScrollPages() throws Exception {
		// UP from the first of five items wraps to the last, index 4.
		menu(null).keys("UP");
		assertEquals(4, emu.getInt(G + "selection"));
		emu.keys("DOWN", "DOWN", "SELECT");
		assertEquals(7, top());
		emu.keys("SOFT2");
		assertEquals(0, top());
		// Going back restores the main menu's cursor to the item that opened menu 7.
		assertEquals(1, emu.getInt(G + "selection"));
		emu.keys("DOWN", "DOWN", "SELECT");
		assertEquals(4, top());
		assertTrue(emu.get(G + "menuText").startsWith("RACER"));
		emu.keys("SOFT2", "DOWN", "SELECT");
		assertEquals(3, top());
		assertEquals(1, emu.getInt(G + "menuType"));
		assertTrue(emu.get(G + "menuText").contains("KEYS"));
		assertTrue(emu.getInt(G + "lastPageStart") > 2);
		// Three DOWNs and one UP on the text page leave a net scroll of 2.
		emu.keys("DOWN", "DOWN", "DOWN", "UP");
		assertEquals(2, emu.getInt(G + "textScroll"));
		emu.keys("SOFT2");
		assertEquals(0, top());
	}

	@Test
	public void cupOfThreeRacesUnlocksTheNextCupAndKeepsItsBest() throws Exception {
		// A new home starts with empty record stores, so the unlock and the bests come only from
		// this run.
		File home = Emu.newHome();
		menu(home).keys("SELECT", "SELECT");
		assertEquals(9, top());
		// A menu item's state word of 1 greys it out, and 0 enables it.
		assertEquals(1, emu.getInt(G + "menuItems[64]")); // cup 2 greyed
		assertEquals(1, emu.getInt(G + "menuItems[67]")); // cup 3 greyed
		emu.keys("SELECT").waitFor(G + "inGame", true, 5000);
		assertEquals(0, emu.getInt(G + "modeFlag"));
		for (int race = 0; race < 3; race++) {
			assertEquals(race, emu.getInt(G + "raceIndex"));
			cupRace();
		}
		emu.waitFor(G + "inGame", false, 5000);
		assertEquals(9, top());
		assertEquals(1, emu.getInt(G + "selection")); // cup 2 preselected
		assertEquals(0, emu.getInt(G + "menuItems[64]"));
		assertEquals(1, emu.getInt(G + "menuItems[67]"));
		// Three first places at 6 points each, (7-1), give 18.
		assertEquals(18, emu.getInt(G + "saveStats[5]"));
		// Record 1 of the store "ropt" is read as 12 ints; index 2 is the cup-2 unlock and index 5
		// the cup-1 best.
		int[] ropt = ints(emu.cmd("rms ropt 1"), 12);
		assertEquals(1, ropt[2]);
		assertEquals(18, ropt[5]);
	}

	@Test
	public void aCupAlreadyWonOffersNormalAndHard() throws Exception {
		menu(null);
		cheat();
		emu.keys("SELECT");
		assertEquals(10, top());
		emu.keys("DOWN", "SELECT").waitFor(G + "inGame", true, 5000);
		// Hard is the second item of menu 10 and sets speedBonus to 1.
		assertEquals(1, emu.getInt(G + "speedBonus"));
		emu.waitFor(G + "gameState", 1, 5000).keys("SELECT");
		finish();
		assertEquals(12, emu.getInt(G + "racePoints[0]")); // 1st on Hard: (7-1)*2
	}

	@Test
	public void arcadeIsLockedThenRunsUntilAPoorPlaceEndsOnTheHighScores() throws Exception {
		menu(null).keys("SELECT", "DOWN", "SELECT");
		assertEquals(11, top());
		assertTrue(emu.get(G + "menuText").startsWith("ARCADE"));
		emu.keys("SOFT2", "SOFT2");
		cheat();
		emu.keys("SOFT2", "DOWN", "SELECT").waitFor(G + "inGame", true, 5000);
		assertEquals(1, emu.getInt(G + "modeFlag"));
		dismiss();
		finish();
		dismiss(); // race passed: the next race follows
		assertEquals(1, emu.getInt(G + "raceIndex"));
		emu.waitFor(G + "gameState", 3, 8000);
		// The six other racers are moved past 34200 so that they are placed before the player
		// reaches the line.
		for (int i = 1; i < 7; i++)
			emu.set(G + "spriteState[" + (35 + i) + "]", 34200);
		emu.waitFor(G + "nextRank", 5, 10000);
		finish();
		assertTrue(emu.getInt(G + "spriteState[98]") >= 4);
		dismiss();
		emu.waitFor(G + "inGame", false, 5000);
		assertEquals(5, top());
		// Record 1 of store 4200 is read as 50 ints. Index 45 holds the run's score and index 49
		// its tag, as the asserts check.
		int[] table = ints(emu.cmd("rms 4200 1"), 50);
		assertEquals(emu.getInt(G + "saveStats[11]"), table[49]); // the run's tag, in the last row
		assertTrue(table[45] > 1300 && table[45] < 1400);
		assertTrue(emu.get(G + "menuText").contains(String.valueOf(table[45])));
	}

	@Test
	public void arcadeContinuesFromTheMainMenuAfterARunWasLeft() throws Exception {
		menu(null);
		cheat();
		emu.keys("SOFT2", "DOWN", "SELECT");
		dismiss();
		finish();
		dismiss();
		// SOFT1 in race 2 pauses, and the run's progress is kept in saveStats[9].
		emu.waitFor(G + "raceIndex", 1, 3000).keys("SOFT1").waitFor(G + "inGame", false, 3000);
		assertEquals(2, emu.getInt(G + "saveStats[9]"));
		emu.keys("DOWN", "DOWN", "SELECT", "SELECT").waitFor(G + "inMenu", false, 5000);
		assertEquals(0, top());
		// Continue is item 0 and is listed only while a left arcade run is saved.
		assertEquals(0, emu.getInt(G + "visibleItems[0]")); // Continue shown, first
		emu.keys("SELECT").waitFor(G + "inGame", true, 5000);
		assertEquals(1, emu.getInt(G + "modeFlag"));
		assertEquals(1, emu.getInt(G + "raceIndex"));
	}

	@Test
	public void pauseContinueOptionsAndQuitRace() throws Exception {
		// Three SELECTs go main menu, Play, cup select, cup 1; the SELECT in state 1 starts the
		// race.
		menu(null).keys("SELECT", "SELECT", "SELECT").waitFor(G + "gameState", 1, 5000).keys("SELECT");
		emu.waitFor(G + "gameState", 3, 8000).waitFor(G + "messageShown", false, 3000);
		emu.keys("SOFT1").waitFor(G + "inGame", false, 3000);
		assertEquals(2, top());
		emu.keys("SELECT").waitFor(G + "inGame", true, 3000);
		emu.waitFor(G + "messageModal", true, 3000);
		assertEquals("Ready?", emu.get(G + "lineTexts[0]"));
		dismiss();
		int x = emu.getInt(G + "spriteState[35]");
		// The key is held for 1000 ms, so the player must have moved forward.
		emu.cmd("key RIGHT 1000");
		assertTrue(emu.getInt(G + "spriteState[35]") > x);
		// A system pause takes the game to the pause menu (2), and resume keeps it there.
		emu.pause(G + "inGame").cmd("resume");
		assertEquals(2, top());
		emu.keys("DOWN", "SELECT");
		assertEquals(1, top());
		emu.keys("SOFT2", "DOWN", "SELECT");
		assertTrue(yes("dialogOpen"));
		emu.keys("SELECT").waitFor(G + "inMenu", false, 5000);
		assertEquals(0, top());
		assertFalse(yes("inGame"));
	}

	@Test
	public void resetRecordsRestoresDefaultsAfterAFreshStart() throws Exception {
		File home = Emu.newHome();
		menu(home).call(G + "addRecord", 0, "1/1/25", 50000, 0, 0, "");
		// SOFT2 opens the exit dialog, and SELECT ends the MIDlet, which must save the stats it
		// has.
		emu.set(G + "saveStats[5]", 18).keys("SOFT2").cmd("down SELECT"); // the MIDlet ends on this key
		assertEquals(0, emu.waitExit(5000));
		menu(home);
		// A restart finds no record slot in use, yet the cup best of 18 is read back.
		assertEquals(-1, emu.getInt(G + "recordSlot"));
		assertEquals(18, emu.getInt(G + "saveStats[5]"));
		emu.keys("DOWN", "DOWN", "SELECT", "SELECT");
		assertTrue(yes("dialogOpen"));
		emu.keys("SELECT");
		assertEquals(0, emu.getInt(G + "saveStats[5]"));
		// The reset brings back the default top score of 10000.
		assertEquals(10000, ints(emu.cmd("rms 4200 1"), 1)[0]);
		emu.keys("SOFT2", "UP", "SELECT", "DOWN", "SELECT");
		assertEquals(5, top());
		assertTrue(emu.get(G + "menuText").contains("10000"));
		assertFalse(emu.get(G + "menuText").contains("50000"));
	}

	@Test
	public void recordsShowCupBestsAndHighScores() throws Exception {
		menu(null).keys("DOWN", "SELECT", "SELECT");
		assertEquals(8, top());
		assertEquals("\u0014Cup 1\u00150\u0014Cup 2\u00150\u0014Cup 3\u00150\u0014Total\u00150", emu.get(G + "menuText"));
		emu.keys("SOFT2", "DOWN", "SELECT");
		assertEquals(5, top());
		assertEquals(10, emu.getInt(G + "lineCount"));
		assertEquals("1 Fox", emu.get(G + "lineTexts[0]"));
		assertEquals("10000", emu.get(G + "lineRightTexts[0]"));
	}

	@Test
	public void cheatOnCupSelectUnlocksEverything() throws Exception {
		menu(null);
		cheat();
		assertTrue(yes("cheatToggled"));
		assertEquals(0, emu.getInt(G + "menuItems[64]"));
		assertEquals(0, emu.getInt(G + "menuItems[67]"));
		// menuItems[45] reaches 3 only through the key sequence; cups 2 and 3 open, and the
		// unlocks go to store "ropt" at once.
		assertEquals(3, emu.getInt(G + "menuItems[45]"));
		int[] ropt = ints(emu.cmd("rms ropt 1"), 5);
		for (int i = 2; i <= 4; i++) {
			assertEquals(1, emu.getInt(G + "saveStats[" + i + "]"));
			assertEquals(1, ropt[i]);
		}
	}

	@Test
	public void exitAsksThenEndsTheMidletAndSavesStats() throws Exception {
		File home = Emu.newHome();
		menu(home).keys("SOFT2");
		assertTrue(yes("dialogOpen"));
		emu.keys("SOFT2");
		assertFalse(yes("dialogOpen"));
		// The first SOFT2 cancelled the dialog, so the second reopens it. The saved record is 96
		// hex digits, 12 ints.
		emu.keys("SOFT2").cmd("down SELECT");
		assertEquals(0, emu.waitExit(5000));
		boot(home);
		assertEquals(96, emu.cmd("rms ropt 1").length());
	}

	@Test
	public void unlocksBestsAndHighScoresSurviveARestart() throws Exception {
		File home = Emu.newHome();
		menu(home);
		cheat();
		emu.call(G + "addRecord", 0, "2/2/25", 7777, 0, 0, "");
		// Three backs go cup select, main menu, exit dialog. The 7777 score lands 4th with its
		// date as the name, and 25 shows as the Total.
		emu.set(G + "saveStats[7]", 25).keys("SOFT2", "SOFT2", "SOFT2").cmd("down SELECT");
		assertEquals(0, emu.waitExit(5000));
		menu(home);
		assertEquals(0, emu.getInt(G + "menuItems[64]"));
		assertEquals(0, emu.getInt(G + "menuItems[67]"));
		assertEquals(3, emu.getInt(G + "menuItems[45]"));
		emu.keys("DOWN", "SELECT", "SELECT");
		assertTrue(emu.get(G + "menuText").endsWith("Total\u001525"));
		emu.keys("SOFT2", "DOWN", "SELECT");
		assertEquals("4 2/2/25", emu.get(G + "lineTexts[3]"));
	}
}
