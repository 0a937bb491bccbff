/*
 * Checks GameCanvas's scoring, unlock, text, image and record rules inside one emulator that every
 * test shares, started once and led past the title to the main menu. Each test writes static
 * fields with set, runs static methods with call, and reads arrays back as the bracketed text that
 * get returns or as RecordStore bytes. Because the state is shared, several tests put back the
 * fields or records they changed before ending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules GameCanvas's jobs rest on, called inside one emulator resting at the main menu. */
public class GameCanvasRulesTest {
	static final String G = "GameCanvas.";
	static Emu emu;

	@BeforeClass
	public static void start() throws IOException {
		emu = Emu.start("GameHost", "GameCanvas.xml", null);
		// SOFT1 leaves the title, and waiting for titleShown false makes sure every test starts at
		// the menu.
		emu.waitFor(G + "sequenceBuilt", true, 10000).keys("SOFT1").waitFor(G + "titleShown", false, 5000);
	}

	@AfterClass
	public static void stop() {
		emu.close();
	}

	static int[] ints(String path, int from, int count) throws IOException {
		// get returns an array as "[a, b, ...]". For example, from 7 with count 7 reads elements 7
		// through 13.
		String[] s = emu.get(path).replaceAll("[\\[\\] ]", "").split(",");
		int[] v = new int[count];
		for (int i = 0; i < count; i++)
			v[i] = Integer.parseInt(s[from + i]);
		return v;
	}

	@Test
	public void racePointsPlacesAndCupStandings() throws IOException {
		emu.call(G + "initSprites"); // the racers' table, as at a race start
		emu.set(G + "stageIndex", 1).set(G + "speedBonus", 0);
		int[] before = { 6, 5, 4, 3, 2, 1, 0 }; // race 1's points
		// spriteState[98+i] holds a finish place, with -1 for a racer that has not finished.
		// spriteState[35+i] holds the x that orders the others.
		int[] place = { 2, -1, -1, -1, -1, -1, 1 }; // race 2: racers 6 and 0 finished
		int[] x = { 0, 100, 500, 300, 400, 200, 0 }; // the rest are placed by x
		for (int i = 0; i < 7; i++)
			emu.set(G + "racePoints[" + i + "]", before[i]).set(G + "spriteState[" + (98 + i) + "]", place[i])
					.set(G + "spriteState[" + (35 + i) + "]", x[i]);
		emu.call(G + "rankSprites");
		// Racer 6 takes place 1 and racer 0 place 2. The rest follow by x from highest: racer 2
		// (500) is 3, racer 4 (400) is 4, racer 3 (300) is 5, racer 5 (200) is 6 and racer 1 (100)
		// is 7.
		assertArrayEquals(new int[] { 2, 7, 3, 5, 4, 6, 1 }, ints(G + "racePlaces", 7, 7));
		// A race gives 7 minus the place: place 1 earns 6, place 2 earns 5 and place 7 earns 0.
		assertArrayEquals(new int[] { 5, 0, 4, 2, 3, 1, 6 }, ints(G + "racePoints", 7, 7));
		// Cup totals at racePoints[21..27] add race 1 to race 2, for example 6+5=11 for racer 0.
		// Ranked by total they give 11 (racer 0), 8 (racer 2) and 6 (racer 6), then the three 5s
		// in racer order, then 2.
		assertArrayEquals(new int[] { 11, 5, 8, 5, 5, 2, 6 }, ints(G + "racePoints", 21, 7));
		// equal totals: the lower racer ranks first
		assertArrayEquals(new int[] { 1, 4, 2, 5, 6, 7, 3 }, ints(G + "racePlaces", 21, 7));
		assertEquals(0, emu.getInt(G + "highlightIndex"));
		emu.set(G + "speedBonus", 1).call(G + "rankSprites");
		// With speedBonus 1 each race point is doubled: place 1 earns 12 and place 2 earns 10.
		assertArrayEquals(new int[] { 10, 0, 8, 4, 6, 2, 12 }, ints(G + "racePoints", 7, 7));
	}

	@Test
	public void unlocksFollowTheWonCupsAndTheArcadeRun() throws IOException {
		emu.set(G + "saveStats[2]", 1).set(G + "saveStats[3]", 0).set(G + "saveStats[4]", 0).set(G + "saveStats[9]", 0);
		emu.call(G + "applyUnlocks");
		assertArrayEquals(new int[] { 0, 1 }, new int[] { emu.getInt(G + "menuItems[64]"), emu.getInt(G + "menuItems[67]") });
		assertEquals(0xB0001, emu.getInt(G + "menuItems[45]")); // Arcade opens the locked page
		assertEquals(2, emu.getInt(G + "menuItems[1]")); // Continue hidden
		emu.set(G + "saveStats[3]", 1).set(G + "saveStats[4]", 1).set(G + "saveStats[9]", 4).call(G + "applyUnlocks");
		assertEquals(0, emu.getInt(G + "menuItems[67]"));
		assertEquals(3, emu.getInt(G + "menuItems[45]"));
		assertEquals(0, emu.getInt(G + "menuItems[1]"));
		// Zeroing the stats and applying again returns the menu to its start state for the other
		// tests.
		for (int i : new int[] { 2, 3, 4, 9 })
			emu.set(G + "saveStats[" + i + "]", 0);
		emu.call(G + "applyUnlocks");
	}

	@Test
	public void placeholdersAreFilledOnceEach() throws IOException {
		// Only the first %1 is replaced; a placeholder that is absent leaves the text as it was.
		assertEquals("X and %1", emu.call(G + "fillPlaceholder", "%1 and %1", "X", 1));
		assertEquals("no %3 here", emu.call(G + "fillPlaceholder", "no %3 here", "X", 2));
		emu.set(G + "saveStats[5]", 6).set(G + "saveStats[6]", 12).set(G + "saveStats[7]", 18);
		// The total 36 is the sum 6+12+18 of saveStats[5..7].
		assertEquals("\u0014Cup 1\u00156\u0014Cup 2\u001512\u0014Cup 3\u001518\u0014Total\u001536", emu.call(G + "scoreText", 0));
		// Argument 1 selects the second cup, whose best comes from saveStats[6].
		emu.call(G + "updateCupRecordText", 1);
		assertEquals("Cup 2, best 12", emu.get(G + "statusText"));
	}

	@Test
	public void packedImagesBecomeValidPalettedPngs() throws Exception {
		// Unloading first makes loadImageGroup decode the group afresh. pngLength and rawBuffer
		// then hold the last PNG built, image 99, which explains why IHDR reads 61x51.
		emu.call(G + "unloadImageGroup", 6);
		emu.call(G + "loadImageGroup", 6); // 93..99; 98 needs two stored blocks, 99 (last) one
		assertEquals("91", emu.call(G + "imageWidth", 98));
		assertEquals("48", emu.call(G + "imageHeight", 98));
		int length = emu.getInt(G + "pngLength");
		String[] s = emu.get(G + "rawBuffer").replaceAll("[\\[\\] ]", "").split(",");
		byte[] png = new byte[length];
		for (int i = 0; i < length; i++)
			png[i] = Byte.parseByte(s[i]);
		emu.call(G + "unloadImageGroup", 6);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
		assertEquals(0x89504e47, in.readInt());
		// This skips the second half of the 8-byte PNG signature.
		in.readInt();
		java.io.ByteArrayOutputStream idat = new java.io.ByteArrayOutputStream();
		StringBuilder order = new StringBuilder();
		byte[] plte = null, trns = null, ihdr = null;
		while (in.available() > 0) {
			// Each chunk is a length, a 4-byte type, the data, and a CRC-32 over the type and
			// data.
			byte[] data = new byte[in.readInt()];
			byte[] type = new byte[4];
			in.readFully(type);
			in.readFully(data);
			CRC32 crc = new CRC32();
			crc.update(type);
			crc.update(data);
			assertEquals((int) crc.getValue(), in.readInt());
			String t = new String(type, "ISO-8859-1");
			order.append(t).append(' ');
			if (t.equals("IDAT")) idat.write(data);
			if (t.equals("PLTE")) plte = data;
			if (t.equals("tRNS")) trns = data;
			if (t.equals("IHDR")) ihdr = data;
		}
		assertEquals("IHDR PLTE tRNS IDAT IDAT IDAT IEND ", order.toString());
		// Width 61, height 51, bit depth 8, colour type 3 (indexed), and compression, filter and
		// interlace all 0.
		assertArrayEquals(new byte[] { 0, 0, 0, 61, 0, 0, 0, 51, 8, 3, 0, 0, 0 }, ihdr);
		assertEquals(0xf8, plte[5] & 0xff); // entry 1: palette 6, RGB565 0x001F, blue
		assertArrayEquals(new byte[] { 0 }, trns); // entry 0 transparent
		Inflater z = new Inflater();
		z.setInput(idat.toByteArray());
		// Each row is one filter byte plus 61 pixels, so 62 bytes times 51 rows. The extra byte
		// lets inflate show that no data follows.
		byte[] raw = new byte[62 * 51 + 1];
		assertEquals(62 * 51, z.inflate(raw));
		assertEquals(true, z.finished()); // the Adler-32 checked out
		for (int i = 0; i < 62 * 51; i++)
			assertEquals(i % 62 == 0 ? 0 : 1, raw[i]);
		assertEquals(0xff0000f8, ImageIO.read(new ByteArrayInputStream(png)).getRGB(30, 25));
	}

	@Test
	public void statsRecordIsTwelveBigEndianInts() throws IOException {
		for (int i = 0; i < 12; i++)
			emu.set(G + "saveStats[" + i + "]", 100 + i);
		emu.call(G + "saveStats");
		DataInputStream in = emu.record("ropt");
		// Twelve ints of 4 bytes each make 48 bytes.
		assertEquals(48, in.available());
		// saveStats[0] is read as written rather than compared with 100, and loadStats must
		// restore it unchanged.
		int seconds = in.readInt();
		for (int i = 1; i < 12; i++)
			assertEquals(100 + i, in.readInt());
		for (int i = 0; i < 12; i++)
			emu.set(G + "saveStats[" + i + "]", 0);
		emu.call(G + "loadStats");
		assertEquals(seconds, emu.getInt(G + "saveStats[0]"));
		assertEquals(110, emu.getInt(G + "saveStats[10]"));
		// Saving zeros leaves the shared ropt record empty for the other tests.
		for (int i = 0; i < 12; i++)
			emu.set(G + "saveStats[" + i + "]", 0);
		emu.call(G + "saveStats");
	}

	static DataInputStream table() throws IOException {
		return emu.record("4200");
	}

	@Test
	public void highScoreTableLayoutRanksAndRunTags() throws IOException {
		emu.call(G + "resetRecords", 0);
		DataInputStream in = table();
		// Each of the 10 rows is 5 ints. The score falls by 1000 a row from 10000, the rank is
		// row+1, a field is -1, one int goes unchecked, and a tag is 0. The 20 UTF strings follow,
		// two a row.
		for (int r = 0; r < 10; r++) {
			assertArrayEquals(new int[] { 10000 - 1000 * r, r + 1, -1 },
					new int[] { in.readInt(), in.readInt(), in.readInt() });
			in.readInt();
			assertEquals(0, in.readInt());
		}
		String[] names = { "Fox", "Eve", "Dan", "Cat", "Ben", "Ada", "You", "Kim", "Lee", "Max" };
		for (int r = 0; r < 10; r++) {
			assertEquals(names[r], in.readUTF());
			assertEquals("", in.readUTF());
		}
		// an equal score goes below the old one and shares its rank
		assertEquals("6", emu.call(G + "addRecord", 0, "a", 5000, 0, 0, "n"));
		// Row 6 starts at int 6*5=30. The new 5000 lands below the old one with the same rank 6.
		assertArrayEquals(new int[] { 5000, 6, 0 }, ints(G + "recordScores", 30, 3));
		// Index 26 is row 5's rank, which keeps its 6.
		assertEquals(6, emu.getInt(G + "recordScores[26]"));
		// Names sit at 2*row, so row 6's pair is 12 and 13.
		assertEquals("a", emu.get(G + "recordNames[12]"));
		assertEquals("n", emu.get(G + "recordNames[13]"));
		// one arcade run (one tag) keeps one row: a better score moves it up, a worse one is dropped
		assertEquals("8", emu.call(G + "addRecord", 0, "t", 3500, 0, 77, ""));
		// Here the result matches the row taken. With tag 77, 4500 moves the row from 8 to 7, and
		// the worse 3200 returns -1 and is not stored.
		assertEquals("7", emu.call(G + "addRecord", 0, "t", 4500, 0, 77, ""));
		assertEquals("-1", emu.call(G + "addRecord", 0, "t", 3200, 0, 77, ""));
		in = table();
		int[] scores = new int[10], tags = new int[10];
		for (int r = 0; r < 10; r++) {
			scores[r] = in.readInt();
			// This skips rank, the -1 field and the unchecked int to reach the tag.
			in.skipBytes(12);
			tags[r] = in.readInt();
		}
		assertArrayEquals(new int[] { 10000, 9000, 8000, 7000, 6000, 5000, 5000, 4500, 4000, 3000 }, scores);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 0, 77, 0, 0 }, tags);
	}

	@Test
	public void resetRecordsSavesEvenWhenNoTableWasLoaded() throws IOException {
		emu.call(G + "addRecord", 0, "z", 60000, 0, 0, "");
		emu.set(G + "recordSlot", -1); // as after a fresh start
		emu.call(G + "resetRecords", 0);
		DataInputStream in = table();
		// The 60000 row is gone: the top row is the default 10000 again, so the default table was
		// written.
		assertEquals(10000, in.readInt());
		assertEquals(0, emu.getInt(G + "recordSlot"));
	}
}
