/*
 * Runs a small racing game on a MIDP canvas, with nearly all state in static fields shared by one
 * game thread and the platform's key, paint and visibility callbacks. The run loop advances a
 * smoothed frame clock, drains queued key events, then updates either the menu system or a race,
 * and asks for a repaint that paint routes to the loading screen, the menus or the race view.
 * Resources come from jar entries: images are rebuilt as paletted PNGs in memory, strings and menu
 * tables load by group, and each track is a pair of byte grids. Settings, unlock flags and play
 * time persist in one record store, and a high-score table in another. Each resource open ticks
 * the clock and may redraw a loading screen with rotating tips while the thread is blocked in
 * loading.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * keyPressed, keyReleased, paint, hideNotify and showNotify run on platform threads, while run()
 * does all other work on gameThread. Only the key queue is guarded by the instance lock;
 * everything else is shared through plain static fields.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Image counts per group. Together with imageGroupStarts they give each group a contiguous
	 * index range in images: group 2, for example, covers 16 to 39.
	 */
	public static short[] imageGroupSizes = { 1, 15, 24, 17, 12, 24, 7, 24 };
	public static short[] imageGroupStarts;
	/**
	 * Byte length of each image's packed record, indexed by global image number; decodeImage reads
	 * exactly this many bytes from the group stream.
	 */
	public static int[] imageDataLengths;
	/**
	 * Key sets hold codes already shifted by +63, as keyPressed stores them, so the platform's
	 * negative codes become small non-negative indices into keyHeld.
	 */
	public static int[] keysUp;
	public static int[] keysDown;
	public static int[] keysSelect;
	public static int[] keysBack;
	public static int[] keysMenu;
	public static int[] keysRight;
	public static int[] keysLeft;
	public static int[] keysUpAlt;
	public static int[] keysDownAlt;
	/**
	 * Wall-clock milliseconds at the last play-time update; saveStats adds the whole seconds
	 * elapsed since then to saveStats[0].
	 */
	public static long lastTickTime;
	/**
	 * Persisted in the store "ropt". Slot 0 counts play seconds, 2 to 4 flag cups 0 to 2 as won, 5
	 * to 7 keep each cup's best points, 8 is the current loading tip, 9 is the race number plus
	 * one for continuing an endless run, 10 is the last cup chosen and 11 the endless run's start
	 * time.
	 */
	public static int[] saveStats;
	/**
	 * The single resource stream left open; openResource closes it before opening the next, so
	 * only one jar stream is held at a time.
	 */
	public static DataInputStream openStream;
	public static int[] blockSizes;
	private static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font fontMedium;
	private static Font fontLarge;
	private static Font fontSystem;
	/**
	 * Font cache key: applyFont skips setFont when Graphics, frame number and font kind all match
	 * the last call, so each frame sets a font at least once.
	 */
	private static int lastFontKind;
	private static int lastFontFrame;
	private static Graphics lastGraphics;
	/**
	 * CRC-32 lookup table, built lazily by updateCrc, and the running CRC of the chunk being
	 * written.
	 */
	public static int[] crcTable;
	public static int crcValue;
	/**
	 * Write cursor into rawBuffer while a PNG is being assembled; pngLength keeps the finished
	 * size for Image.createImage.
	 */
	public static int outPosition;
	public static int pngLength;
	public static final byte[] ihdrTag;
	public static final byte[] plteTag;
	public static final byte[] trnsTag;
	public static final byte[] iendTag;
	public static final byte[] idatTag;
	/**
	 * One array of RGB565 colors per palette; entry 0 is never read from the resource and stays 0.
	 */
	public static short[][] pngPalettes;
	private static boolean palettesLoaded;
	/**
	 * chunkBuffer holds one chunk payload at a time; rawBuffer holds both the packed source image,
	 * at its tail, and the PNG built from its start.
	 */
	public static byte[] chunkBuffer;
	public static byte[] rawBuffer;
	public static Image[] images;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Ten high-score rows of five ints each: score, rank, extra value, save time in seconds and
	 * tag. recordNames keeps two strings per row, date and note, and recordSlot is -1 until a
	 * table is loaded or reset.
	 */
	public static int[] recordScores;
	public static String[] recordNames;
	public static int recordSlot;
	/**
	 * All localized strings in one table. Group g occupies indices stringRanges[g] up to
	 * stringRanges[g + 1], read from byte offset stringOffsets[g] of resource "l"; group 1, for
	 * example, is 24 to 68 from offset 2066.
	 */
	public static String[] strings;
	private static short[] stringRanges;
	private static short[] stringOffsets;
	/**
	 * Key event queue filled by the event thread: keyBuffer holds shifted codes, keyPressedFlags
	 * tells press from release, and keyCount is the fill level. keyHeld keeps per-code held state
	 * on the game thread.
	 */
	private static byte[] keyBuffer;
	public static boolean[] keyHeld;
	public static boolean[] keyPressedFlags;
	public static int keyCount;
	/**
	 * Set by every key callback; after a repaint the run loop keeps yielding until a pass ends
	 * with no new input.
	 */
	public static boolean inputPending;
	/**
	 * The Graphics passed to the latest paint call; every draw routine below uses it, so they are
	 * only called from within paint.
	 */
	public static Graphics graphics;
	/**
	 * repaintPending lets paint draw only frames the game thread asked for; painted tells the game
	 * thread that such a frame has finished.
	 */
	private static boolean repaintPending;
	private static boolean painted;
	/**
	 * frameTime is a smoothed millisecond clock since startTime, frameStep is how far it moved
	 * this frame, and gameTicks adds up frameStep only while racing with the timer running.
	 */
	public static int frameCount;
	public static int frameTime;
	public static int gameTicks;
	public static int frameStep;
	/**
	 * blinkOn flips whenever frameTime moves more than 300 ms past lastBlinkTick; highlights and
	 * blinking images read it.
	 */
	public static boolean blinkOn;
	public static int lastBlinkTick;
	public static boolean timerPaused;
	private static int frameDelta;
	private static int previousTime;
	private static int frameSamples;
	private static int frameAverage;
	private static int startTime;
	private static int[] frameTimes;
	/**
	 * True while a race is in progress. The menus shown while it is set are the pause menu (menu
	 * 2) rather than the main menu.
	 */
	private static boolean inMenu;
	/**
	 * True while the race view is updated and drawn; pauseGame clears it but leaves inMenu set so
	 * the race can resume.
	 */
	private static boolean inGame;
	public static boolean pauseRequested;
	/**
	 * Makes paint draw the loading screen; refreshScreen sets it only for the frame it forces.
	 */
	private static boolean loadingMode;
	public static boolean needsRepaint;
	public static boolean frameDirty;
	public static GameHost host;
	public static Thread gameThread;
	public static GameCanvas instance;
	/**
	 * Compact item and menu definitions, parsed once by loadMenuResources and then dropped.
	 */
	public static int[] menuItemData;
	public static int[] menuTableData;
	/**
	 * Makes updateMenuTick return false, which tells run to leave the menus and start or resume a
	 * race.
	 */
	private static boolean exitRequested;
	/**
	 * True while the intro animation is shown, before the main menu is built.
	 */
	private static boolean titleShown;
	/**
	 * A confirmation dialog for item dialogItem is open; it takes over both drawing and keys until
	 * confirmed or cancelled.
	 */
	private static boolean dialogOpen;
	private static boolean sequenceBuilt;
	private static boolean menusBuilt;
	public static int dialogItem;
	public static String dialogText;
	/**
	 * Three ints per item: a word with a target or kind in the high 16 bits and a type in the low
	 * 16, a state (0 enabled, 1 greyed, 2 hidden) and a string index. Type 1 opens menu kind, 2
	 * runs handleAction, 3 runs handleGameItem and 4 toggles saveStats[kind].
	 */
	public static int[] menuItems;
	/**
	 * One int array per menu: type, title string, then content. Type 0 lists item indices with -1
	 * in spare slots, type 1 holds one word picking text, and type 2 is the cup selector.
	 */
	public static int[][] menuTable;
	/**
	 * Menu stack of up to five menus, with the selection saved for each level so popMenu can
	 * restore it; menuDepth is -1 when empty.
	 */
	public static int[] menuStack;
	public static int[] savedSelections;
	public static int menuDepth;
	public static int selection;
	public static int visibleCount;
	public static int menuType;
	public static int menuTitle;
	public static int firstVisible;
	public static String menuText;
	/**
	 * Indices of the non-hidden items of the current list menu, in display order; selection and
	 * firstVisible index this array.
	 */
	public static int[] visibleItems;
	/**
	 * Menu pushed above the main menu when the menus are rebuilt after a race, such as cup select
	 * after a cup ends.
	 */
	public static int returnMenu;
	public static int pendingMenu;
	public static int textScroll;
	public static int maxVisible;
	public static int cursorY;
	/**
	 * Output of layoutText: per-line texts, alignment styles and right-column texts, with
	 * linesPerPage, lineCount, pageCount and lastPageStart describing paging.
	 */
	public static int linesPerPage;
	public static int lineCount;
	public static int pageCount;
	public static int lastPageStart;
	public static int[] lineStyles;
	public static String[] lineTexts;
	public static String[] lineRightTexts;
	private static int lineWidth;
	public static int[] extraMenuItemData;
	public static int[] extraMenuTableData;
	/**
	 * Frame choices for the intro's scrolling tiles, built once when the title screen first
	 * updates and dropped by setupMenus.
	 */
	public static byte[] randomSequence;
	/**
	 * frameTime when the intro first drew, or -1 before that; all intro timing is relative to it.
	 */
	public static int introStart;
	public static String statusText;
	/**
	 * A fixed key sequence, in shifted codes, matched on the cup screen; cheatPos counts how much
	 * of it has matched and cheatToggled switches the cup screen title.
	 */
	private static int[] cheatCode;
	private static int cheatPos;
	private static boolean cheatToggled;
	public static Random random;
	/**
	 * animFrames maps an animation index to a sprite frame; frameOffsets holds an x and y byte per
	 * frame.
	 */
	public static byte[] animFrames;
	public static byte[] frameOffsets;
	/**
	 * Tile values and steering flags for a 140 by 20 map, 2800 bytes each, read row by row as x +
	 * y * mapWidth.
	 */
	public static byte[] mapTiles;
	public static byte[] mapFlags;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Camera position in 1/256 tile units; shifting right by 8 gives the tile, and each tile is
	 * drawn 16 pixels wide.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Image index of tile value 1 in the loaded tile set; tile value v is drawn as image tileBase
	 * + v - 1.
	 */
	public static int tileBase;
	/**
	 * Ground type per tile value: type 3 makes a sprite fall unless it crosses slowly, type 1 caps
	 * speed at 4096 on each axis, and other types let the safe respawn point advance.
	 */
	public static int[] tileTypes;
	public static short[] startOffsetsX;
	public static short[] startOffsetsY;
	public static int unusedCounter;
	/**
	 * Tile set 1, 2 or 3, drawn from image groups 7, 5 and 2 respectively.
	 */
	public static int trackSet;
	public static int[] spriteState;
	public static boolean[] spriteHit;
	public static boolean[] spriteHitPrev;
	public static boolean spritesReady;
	/**
	 * frameTime of the last bump noted by the collision code.
	 */
	public static int lastBumpTick;
	/**
	 * First visible row and row count of the results lists, which hold seven rows.
	 */
	public static int scrollTop;
	public static int visibleRows;
	/**
	 * Selects the light background colors for the next drawBackground call only; that call clears
	 * it again.
	 */
	public static boolean brightBackground;
	/**
	 * Nine map points as x, y pairs, three per cup, placed relative to the cup map image.
	 */
	public static short[] gridPoints;
	public static int lastMarkerRace;
	public static int markerStartTick;
	/**
	 * Checked first by updateGame; once set, the race session ends and run returns to the menus.
	 */
	public static boolean quitRequested;
	public static int physicsAccum;
	/**
	 * Race phase: 1 shows the cup map, 2 counts down for 4000 ms, 3 races, 4 waits on the finish
	 * message, 5 shows race results and 6 shows cup standings.
	 */
	public static int gameState;
	public static int lastGameState;
	public static int stateStartTick;
	public static int raceStartTick;
	/**
	 * Place given to the next sprite to cross the finish, starting from 1.
	 */
	public static byte nextRank;
	/**
	 * Overall race number; raceIndex % 9 picks the track, and stageIndex is the race within the
	 * current cup, 0 to 2.
	 */
	public static int raceIndex;
	public static int stageIndex;
	/**
	 * Start time in seconds of the run, passed as the high-score tag so all races of one endless
	 * run share one table row.
	 */
	public static int startSeconds;
	/**
	 * Four blocks of seven, one slot per sprite: blocks 0 to 2 hold each race's places and points,
	 * and block 3 (offset 21) holds cup totals and overall places. rankOrder lists sprites by race
	 * place, rankSlots by overall place.
	 */
	public static int[] racePlaces;
	public static int[] racePoints;
	public static int[] rankOrder;
	public static int[] rankSlots;
	/**
	 * Camera lead that eases toward the steering direction, added to the camera position each
	 * frame.
	 */
	public static int cameraDriftX;
	public static int cameraDriftY;
	public static int unusedTimer;
	public static int unusedIndex;
	public static int unusedScore;
	public static int playerPlace;
	/**
	 * 0 plays a three-race cup, 1 plays an endless run of races; levelIndex is the cup, or the
	 * endless start race until startLevel moves it into raceIndex.
	 */
	public static int modeFlag;
	public static int levelIndex;
	public static int speedBonus;
	/**
	 * On-screen message state: modal messages pause the timer and page on key presses, a timeout
	 * in ms closes timed ones, and messageAction picks what finishMessage does afterwards.
	 */
	public static boolean messageShown;
	public static boolean messageModal;
	public static int messagePage;
	public static int messageStart;
	public static int messageY;
	public static int messageHeight;
	public static int messageAction;
	public static int messageTimeout;
	/**
	 * Sprite shown with image 65 above it: the cup leader after rankSprites, or -1 for none.
	 */
	public static int highlightIndex;
	public static boolean tipsEnabled;
	private static int lastCountdown;
	public static boolean drawOverlay;
	/**
	 * Tip rotation on the loading screen: tipLine is the first tip line shown and tipStep the
	 * lines per tip page, with -1 before the first tip is laid out.
	 */
	public static int lastLoadingTick;
	public static int lastTipTick;
	public static int tipLine;
	public static int tipStep;

	/**
	 * Reads record 1 of an existing store; opening with createIfNecessary false throws when the
	 * store is missing, and callers catch that to fall back to defaults.
	 */
	public static byte[] readRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/**
	 * Creates the store when absent, so the first save adds record 1 and later saves replace it.
	 */
	public static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(data, 0, data.length);
		byte[] bytes = stream.toByteArray();
		// An existing store holds exactly one record, which is replaced in place. Otherwise the
		// first record is added. The store is closed even when that fails.
		try {
			if(store.getNumRecords() == 1) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Stats are zeroed first, so a missing or short record leaves the unread slots at 0. Play time
	 * is counted from this call on.
	 */
	private static final void loadStats() {
		for(int i = 0; i < 12; i++)
			saveStats[i] = 0;

		lastTickTime = System.currentTimeMillis();

		try {
			byte[] data = readRecord("ropt");
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			for(int i = 0; i < 12; i++)
				saveStats[i] = stream.readInt();
		} catch(Exception exception) {}
	}

	/**
	 * Whole seconds are added and the clock restarts, so a fraction is dropped: 2500 ms since the
	 * last call adds 2. Write failures are ignored.
	 */
	public static void saveStats() {
		saveStats[0] += (int) ((System.currentTimeMillis() - lastTickTime) / 1000L);
		lastTickTime = System.currentTimeMillis();

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			for(int i = 0; i < 12; i++)
				output.writeInt(saveStats[i]);

			writeRecord("ropt", stream.toByteArray());
		} catch(Exception exception) {}
	}

	public static void closeStream() {
		if(openStream != null) {
			try {
				openStream.close();
			} catch(Exception exception) {}
			openStream = null;
		}
	}

	/**
	 * Ticks the frame clock and maybe redraws the loading screen before every open. Names are
	 * resolved from the jar root, and skip() is repeated because one call may skip fewer bytes
	 * than asked.
	 */
	public static DataInputStream openResource(String name, long skip) throws Exception {
		onSceneTick(4, (int) skip);

		closeStream();
		DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
		for(; skip > 0L; skip -= stream.skip(skip))
			;
		openStream = stream;
		return stream;
	}

	/**
	 * Repeats read() until length bytes have arrived, as one call may return fewer.
	 */
	public static void readFully(DataInputStream stream, int offset, int length, byte[] buffer) throws Exception {
		int read;
		for(; length > 0; length -= read) {
			read = stream.read(buffer, offset, length);
			offset += read;
		}
	}

	/**
	 * Reads size bytes from resource "b" + group starting at byte index, reusing buffer when it is
	 * large enough; a failure is swallowed, leaving the buffer partly filled.
	 */
	public static byte[] loadBytes(int group, int index, int size, byte[] buffer) {
		if(buffer == null || buffer.length < size)
			buffer = new byte[size];

		try {
			readFully(openResource(new StringBuffer("b").append(group).toString(), index), 0, size, buffer);
		} catch(Exception exception) {}

		return buffer;
	}

	/**
	 * size is in bytes and each value is a big-endian short, so size 20 reads 10 values.
	 */
	public static short[] loadShorts(int group, int index, int size, short[] values) {
		if(values == null || values.length < size >> 1)
			values = new short[size >> 1];

		try {
			DataInputStream stream = openResource(new StringBuffer("b").append(group).toString(), index);
			for(int i = 0; i < size >> 1; i++)
				values[i] = stream.readShort();

			return values;
		} catch(Exception exception) {}

		return values;
	}

	/**
	 * Turns an anchor into the distance from the left edge, because drawImageAt always draws with
	 * anchor 0, the top-left corner. HCENTER wins over RIGHT.
	 */
	public static int imageOffsetX(int anchor, int width) {
		if((anchor & Graphics.HCENTER) != 0)
			return width >> 1;
		if((anchor & Graphics.RIGHT) != 0)
			return width;
		else
			return 0;
	}

	public static int imageOffsetY(int anchor, int height) {
		if((anchor & Graphics.VCENTER) != 0)
			return height >> 1;
		if((anchor & Graphics.BOTTOM) != 0)
			return height;
		else
			return 0;
	}

	public static void drawText(Graphics graphics, int fontKind, String text, int x, int y, int anchor) {
		applyFont(graphics, fontKind);
		graphics.drawString(text, x, y, anchor);
	}

	public static int textWidth(int fontKind, String text) {
		return fontFor(fontKind).stringWidth(text);
	}

	/**
	 * Kinds 0, 1 and 2 are the small, medium and large bold fonts and 16 the small system font;
	 * any other kind gives null.
	 */
	private static final Font fontFor(int fontKind) {
		switch(fontKind) {
			case 0:
				return fontSmall;

			case 1:
				return fontMedium;

			case 2:
				return fontLarge;

			case 16:
				return fontSystem;
		}

		return null;
	}

	private static final void applyFont(Graphics target, int fontKind) {
		if(lastGraphics == target && lastFontFrame == frameCount && lastFontKind == fontKind)
			return;

		lastGraphics = target;
		lastFontFrame = frameCount;
		lastFontKind = fontKind;
		target.setFont(fontFor(fontKind));
	}

	/**
	 * Returns -1 for a font kind it does not know.
	 */
	public static int fontHeight(int fontKind) {
		switch(fontKind) {
			case 0:
				return fontSmall.getHeight();

			case 1:
				return fontMedium.getHeight();

			case 2:
				return fontLarge.getHeight();

			case 16:
				return fontSystem.getHeight();
		}
		return -1;
	}

	/**
	 * The standard reflected CRC-32 table with polynomial 0xEDB88320, as PNG uses for chunk
	 * checks.
	 */
	public static void buildCrcTable() {
		crcTable = new int[256];
		for(int n = 0; n < 256; n++) {
			int c = n;
			for(int k = 0; k < 8; k++)
				if((c & 1) != 0)
					c = 0xedb88320 ^ c >>> 1;
				else
					c >>>= 1;

			crcTable[n] = c;
		}
	}

	/**
	 * Continues from the current crcValue, so writeChunk can feed the tag and then the payload as
	 * one run.
	 */
	public static void updateCrc(byte[] data, int length) {
		if(crcTable == null)
			buildCrcTable();
		for(int i = 0; i < length; i++)
			crcValue = crcTable[(crcValue ^ data[i]) & 0xff] ^ crcValue >>> 8;
	}

	/**
	 * Big-endian int into chunkBuffer at offset, as PNG header fields require.
	 */
	public static void writeInt32(int offset, int value) {
		chunkBuffer[offset] = (byte) (value >>> 24);
		chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xff);
		chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xff);
		chunkBuffer[offset + 3] = (byte) (value & 0xff);
	}

	public static void appendBytes(byte[] data, int length) {
		for(int i = 0; i < length; i++)
			rawBuffer[outPosition++] = data[i];

	}

	/**
	 * Big-endian int appended at outPosition, used for chunk lengths and CRCs.
	 */
	public static void appendInt(int value) {
		rawBuffer[outPosition++] = (byte) (value >>> 24);
		rawBuffer[outPosition++] = (byte) (value >>> 16);
		rawBuffer[outPosition++] = (byte) (value >>> 8);
		rawBuffer[outPosition++] = (byte) value;
	}

	/**
	 * Writes one PNG chunk: length, four-byte tag, payload from chunkBuffer, then a CRC over tag
	 * and payload that starts at all ones and is inverted at the end.
	 */
	public static void writeChunk(byte[] tag, int length) {
		crcValue = -1;
		appendInt(length);
		appendBytes(tag, 4);
		appendBytes(chunkBuffer, length);
		updateCrc(tag, 4);
		updateCrc(chunkBuffer, length);
		appendInt(~crcValue);
	}

	// Builds a paletted PNG in rawBuffer from packed image data, using stored (uncompressed) deflate blocks.
	public static int encodePng(int readPosition) throws Exception {
		// Output is written from offset 0 of rawBuffer while the packed input is read from the
		// tail region decodeImage filled. The eight bytes appended next are the standard PNG
		// signature.
		outPosition = 0;
		appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);

		// The packed record starts with width and height as big-endian unsigned shorts.
		int width = readUnsignedShort(readPosition);
		readPosition += 2;

		int height = readUnsignedShort(readPosition);
		readPosition += 2;

		writeInt32(0, width);
		writeInt32(4, height);

		// IHDR tail: bit depth 8, color type 3 for palette indices, then default compression,
		// filter and no interlace.
		chunkBuffer[8] = 8;
		chunkBuffer[9] = 3;
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		writeChunk(ihdrTag, 13);

		// One unsigned byte selects the palette.
		int paletteIndex = rawBuffer[readPosition];
		readPosition++;

		if(paletteIndex < 0)
			paletteIndex += 256;

		// Each RGB565 color becomes 8-bit RGB by shifting each field up: 0xFFFF gives 248, 252 and
		// 248. Entries go to chunkBuffer from index 3, leaving bytes 0 to 2 as the IHDR wrote
		// them.
		for(int i = 1; i < pngPalettes[paletteIndex].length; i++) {
			short color = pngPalettes[paletteIndex][i];
			chunkBuffer[i * 3] = (byte) ((color >> 11 & 0x1f) << 3);
			chunkBuffer[i * 3 + 1] = (byte) ((color >> 5 & 0x3f) << 2);
			chunkBuffer[i * 3 + 2] = (byte) ((color & 0x1f) << 3);
		}

		writeChunk(plteTag, pngPalettes[paletteIndex].length * 3 + 3);

		// The one tRNS byte is chunkBuffer[0], still the top byte of the width written for IHDR.
		// Width comes from an unsigned short, so it is 0, which makes palette index 0 fully
		// transparent.
		writeChunk(trnsTag, 1);

		// zlib header bytes 0x78 0xDA, sent as their own IDAT chunk; PNG joins consecutive IDAT
		// payloads, so the deflate stream may be split across chunks. 0x78DA is 30938, a multiple
		// of 31 as zlib's header check requires.
		chunkBuffer[0] = 120;
		chunkBuffer[1] = -38;
		writeChunk(idatTag, 2);

		// Adler-32 of the uncompressed bytes starts with sums 1 and 0, as zlib requires.
		int adler1 = 1;
		int adler2 = 0;

		// Every row gets a leading filter byte, so the data size is (width + 1) * height: a 100 by
		// 50 image gives 5050 bytes, sent as stored blocks of 4087 and 963.
		int remaining = (width + 1) * height;
		int rowCounter = 0;

		int blockSize;
		do {
			blockSize = remaining;
			// A 4087-byte block plus its 5-byte header is 4092 bytes, which fits chunkBuffer's
			// 4096.
			if(blockSize > 4087)
				blockSize = 4087;

			remaining -= blockSize;
			for(int i = 0; i < blockSize; i++) {
				int value = 0;

				// The first byte of each row, where rowCounter is a multiple of width + 1, stays 0
				// for filter type None and consumes no input.
				if(rowCounter % (width + 1) != 0) {
					value = rawBuffer[readPosition];
					readPosition++;
				}

				rowCounter++;

				chunkBuffer[i + 5] = (byte) value;

				if(value < 0)
					value += 256;

				int sum1 = adler1 + value;
				int sum2 = adler2 + sum1;

				adler1 = sum1 % 65521;
				adler2 = sum2 % 65521;
			}

			// BFINAL is set on the last block only; BTYPE stays 0 for a stored, uncompressed
			// block.
			if(remaining == 0)
				chunkBuffer[0] = 1;
			else
				chunkBuffer[0] = 0;

			// Stored blocks carry LEN little-endian followed by NLEN, its ones' complement.
			chunkBuffer[1] = (byte) (blockSize & 0xff);
			chunkBuffer[2] = (byte) (blockSize >>> 8 & 0xff);
			chunkBuffer[3] = (byte) (0xffff - blockSize & 0xff);
			chunkBuffer[4] = (byte) (0xffff - blockSize >>> 8 & 0xff);

			writeChunk(idatTag, blockSize + 5);
		} while(remaining > 0);

		// The stream ends with the Adler-32 value big-endian, sum2 in the high half.
		writeInt32(0, (adler2 << 16) + adler1);
		writeChunk(idatTag, 4);
		writeChunk(iendTag, 0);

		pngLength = outPosition;

		// Returns the input position just past the pixel data, so the caller can read what
		// follows.
		return readPosition;
	}

	public static int readUnsignedShort(int index) {
		int high = rawBuffer[index];
		int low = rawBuffer[index + 1];

		if(high < 0)
			high += 256;

		if(low < 0)
			low += 256;

		return (high << 8) + low;
	}

	/**
	 * Resource "p" is a count byte, then per palette a length byte and length - 1 shorts, since
	 * entry 0 is not stored. palettesLoaded is set only after a full read, so a failed load is
	 * tried again next time.
	 */
	public static void loadPalettes() {
		if(palettesLoaded)
			return;
		try {
			DataInputStream stream = openResource("p", 0L);
			int count = stream.readByte();
			if(count < 0)
				count += 256;

			pngPalettes = new short[count][];
			for(int i = 0; i < count; i++) {
				int length = stream.readByte();
				if(length < 0)
					length += 256;

				pngPalettes[i] = new short[length];
				for(int j = 1; j < length; j++)
					pngPalettes[i][j] = stream.readShort();

			}

			palettesLoaded = true;
		} catch(Exception exception) {}
	}

	public static int imageHeight(int index) {
		return images[index].getHeight();
	}

	public static int imageWidth(int index) {
		return images[index].getWidth();
	}

	/**
	 * A group counts as loaded when its first image exists. Images are decoded in order from one
	 * stream "g" + group, and each one ticks the loading screen; after a failure, later images in
	 * the group stay null.
	 */
	public static void loadImageGroup(int group) {
		short count = imageGroupSizes[group];
		int first = imageGroupStarts[group];
		loadPalettes();
		if(images[first] != null)
			return;
		try {
			DataInputStream stream = openResource(new StringBuffer("g").append(group).toString(), 0L);
			for(int i = 0; i < count; i++) {
				onSceneTick(2, first);
				decodeImage(first, stream);
				first++;
			}
		} catch(Exception exception) {}
	}

	/**
	 * Drops the group's images so their memory can be reclaimed; loadImageGroup rebuilds them from
	 * the jar on demand.
	 */
	public static void unloadImageGroup(int group) {
		short count = imageGroupSizes[group];
		int first = imageGroupStarts[group];
		for(int i = 0; i < count; i++) {
			images[first] = null;
			first++;
		}
	}

	/**
	 * The packed bytes are read into rawBuffer ending one byte before its end: length 906 gives
	 * start 5676 - 906 - 1 = 4769, filling 4769 to 5674. encodePng then builds the PNG from offset
	 * 0 and the platform decodes it.
	 */
	public static void decodeImage(int index, DataInputStream stream) {
		try {
			int length = imageDataLengths[index];
			int start = 5676 - length - 1;
			int pos = start;
			int read;
			for(int remaining = length; remaining > 0; remaining -= read) {
				read = stream.read(rawBuffer, pos, remaining);
				pos += read;
			}

			int end = encodePng(start);
			images[index] = createImage(rawBuffer, 0, pngLength);

			int flags = rawBuffer[end++] & 0xf;
			return;
		} catch(Exception exception) {}
	}

	/**
	 * Works out the top-left corner from the anchor and the image size itself, then draws with
	 * anchor 0.
	 */
	public static void drawImageAt(Graphics graphics, int x, int y, int anchor, int imageIndex, int unusedFlag) {
		int imageW = imageWidth(imageIndex);
		int imageH = imageHeight(imageIndex);
		int drawX = x - imageOffsetX(anchor, imageW);
		int drawY = y - imageOffsetY(anchor, imageH);
		graphics.drawImage(images[imageIndex], drawX, drawY, 0);
	}

	public static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}

	/**
	 * The clip is remembered in the static fields as well as applied.
	 */
	public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
		applyClip(graphics);
	}

	private static final void applyClip(Graphics graphics) {
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The right end is exclusive: the span covers x1 up to x2 - 1, and equal ends draw nothing.
	 */
	public static void drawHLine(Graphics graphics, int x1, int y, int x2) {
		if(x2 < x1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
		}
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	/**
	 * Three compare-swaps order the vertices by y, then each row is filled between two edges
	 * stepped in 8.8 fixed point. From (0, 0) to (8, 4) the step is (8 << 8) / 4 = 512, two pixels
	 * per row. Triangles fully above row 0 or below row 80 are skipped.
	 */
	public static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		if(y2 < y1) {
			int t1 = y2;
			y2 = y1;
			y1 = t1;
			int t2 = x2;
			x2 = x1;
			x1 = t2;
		}
		if(y3 < y2) {
			int t1 = y3;
			y3 = y2;
			y2 = t1;
			int t2 = x3;
			x3 = x2;
			x2 = t2;
		}
		if(y2 < y1) {
			int t1 = y2;
			y2 = y1;
			y1 = t1;
			int t2 = x2;
			x2 = x1;
			x1 = t2;
		}
		if(y3 < 0 || y1 > 80)
			return;
		int h1 = y2 - y1;
		int h2 = y3 - y1;
		int h3 = y3 - y2;
		int step1 = 0;
		int step2 = 0;
		int step3 = 0;
		if(h1 != 0)
			step1 = ((x2 - x1) << 8) / h1;
		if(h2 != 0)
			step2 = ((x3 - x1) << 8) / h2;
		if(h3 != 0)
			step3 = ((x3 - x2) << 8) / h3;
		int acc1 = 0;
		int acc2 = 0;
		// Upper half: rows from the top vertex to the middle one, between edges 1-2 and 1-3.
		for(int y = y1; y < y2; y++) {
			drawHLine(graphics, x1 + (acc1 >> 8), y, x1 + (acc2 >> 8));
			acc1 += step1;
			acc2 += step2;
		}

		// Lower half: edge 2-3 against the continuing edge 1-3, whose accumulator carries on from
		// the upper half.
		int acc3 = 0;
		for(int y = y2; y < y3; y++) {
			drawHLine(graphics, x2 + (acc3 >> 8), y, x1 + (acc2 >> 8));
			acc3 += step3;
			acc2 += step2;
		}
	}

	/**
	 * Inserts score into the ten-row table, kept in descending order, and returns the row used or
	 * -1. A score must beat a row strictly, so an equal score lands below it. With tag 0 the rows
	 * shift down and the last drops out.
	 */
	public static int addRecord(int slot, String date, int score, int extra, int tag, String note) {
		if(recordSlot != slot || recordScores == null)
			loadRecords(slot);
		int insertAt = -1;
		for(int row = 0; row < 10; row++) {
			if(score <= recordScores[row * 5])
				continue;
			// A nonzero tag marks one run: if its row is above the insertion point the new score
			// is dropped; if it is below, only the rows between shift, overwriting it; if equal,
			// the row is rewritten in place.
			if(tag == 0) {
				for(int j = 8; j >= row; j--) {
					for(int k = 0; k < 5; k++)
						recordScores[(j + 1) * 5 + k] = recordScores[j * 5 + k];

					for(int k = 0; k < 2; k++)
						recordNames[(j + 1) * 2 + k] = recordNames[j * 2 + k];
				}
			} else {
				int found = -1;
				for(int k = 0; k < 10; k++) {
					if(recordScores[k * 5 + 4] == tag)
						found = k;
				}
				if(found == -1) {
					for(int k = 8; k >= row; k--) {
						for(int m = 0; m < 5; m++)
							recordScores[(k + 1) * 5 + m] = recordScores[k * 5 + m];

						for(int m = 0; m < 2; m++)
							recordNames[(k + 1) * 2 + m] = recordNames[k * 2 + m];
					}
				} else if(found < row)
					break;
				else if(found > row)
					for(int k = found - 1; k >= row; k--) {
						for(int m = 0; m < 5; m++)
							recordScores[(k + 1) * 5 + m] = recordScores[k * 5 + m];

						for(int m = 0; m < 2; m++)
							recordNames[(k + 1) * 2 + m] = recordNames[k * 2 + m];
					}
			}
			if(date == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				// The date is formatted D/M/YY with a two-digit year after 2000. MONTH is 0-based.
				int yy = calendar.get(Calendar.YEAR) - 2000;
				date = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append('/').append(calendar.get(Calendar.MONTH) + 1).append('/')
						.append(yy < 10 ? new StringBuffer("0").append(yy).toString() : new StringBuffer().append(yy).toString())
						.toString();
			}
			recordScores[row * 5] = score;
			recordScores[row * 5 + 1] = row;
			recordScores[row * 5 + 2] = extra;
			recordScores[row * 5 + 3] = (int) (System.currentTimeMillis() / 1000L);
			recordScores[row * 5 + 4] = tag;
			recordNames[row * 2] = date;
			recordNames[row * 2 + 1] = note == null ? "" : note;
			insertAt = row;
			break;
		}
		if(insertAt < 0)
			return -1;

		// Ranks are renumbered and ties share one: scores 900, 800, 800, 700 get ranks 1, 2, 2, 4.
		int rank = 1;
		int lastScore = -1;
		for(int k = 0; k < 10; k++)
			if(recordScores[k * 5] == lastScore) {
				recordScores[k * 5 + 1] = rank;
			} else {
				recordScores[k * 5 + 1] = k + 1;
				rank = k + 1;
				lastScore = recordScores[k * 5];
			}

		saveRecords();
		return insertAt;
	}

	/**
	 * The store name is "420" followed by the slot. Any read failure, including a missing store,
	 * resets the slot to defaults, which also saves them.
	 */
	public static boolean loadRecords(int slot) {
		if(recordScores == null)
			recordScores = new int[50];
		recordNames = new String[20];
		recordSlot = slot;
		try {
			byte[] data = readRecord(new StringBuffer("420").append(recordSlot).toString());
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			for(int i = 0; i < recordScores.length; i++)
				recordScores[i] = stream.readInt();

			for(int i = 0; i < recordNames.length; i++)
				recordNames[i] = stream.readUTF();

			return true;
		} catch(Exception exception) {
			resetRecords(slot);
		}
		return false;
	}

	/**
	 * Nothing is written until a table has been loaded or reset, which sets recordSlot.
	 */
	public static boolean saveRecords() {
		if(recordSlot < 0)
			return false;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			for(int i = 0; i < recordScores.length; i++)
				output.writeInt(recordScores[i]);

			for(int i = 0; i < recordNames.length; i++)
				output.writeUTF(recordNames[i]);

			writeRecord(new StringBuffer("420").append(recordSlot).toString(), stream.toByteArray());
			return true;
		} catch(Exception exception) {
			return false;
		}
	}

	public static void initRecords() {
		for(int slot = 0; slot < 1; slot++)
			resetRecords(slot);

	}

	/**
	 * Defaults are scores 10000 down to 1000 in steps of 1000, names from rankName, tag 0 and
	 * empty notes.
	 */
	public static void resetRecords(int slot) {
		if(recordScores == null)
			recordScores = new int[50];
		recordNames = new String[20];
		recordSlot = slot;
		for(int i = 0; i < 10; i++) {
			recordScores[i * 5 + 1] = i + 1;
			recordScores[i * 5] = scoreForRank(slot, i);
			recordScores[i * 5 + 2] = rankBonus(slot, i);
			recordNames[i * 2] = rankName(slot, i);
			recordScores[i * 5 + 4] = 0;
			recordScores[i * 5 + 3] = (int) (System.currentTimeMillis() / 1000L);
			recordNames[i * 2 + 1] = "";
		}

		saveRecords();
	}

	public static int currentTimeSeconds() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	public static String recordsText(int slot) {
		if(recordSlot != slot)
			loadRecords(slot);
		String text = "";
		for(int i = 0; i < 10; i++)
			text = new StringBuffer().append(text).append('\u0014').append(recordScores[i * 5 + 1]).append(' ').append(recordNames[i * 2])
					.append('\u0015').append(recordScores[i * 5]).toString();

		return text;
	}

	public static void clearStrings(int group) {
		for(int i = stringRanges[group]; i < stringRanges[group + 1]; i++)
			strings[i] = null;

	}

	/**
	 * A group counts as loaded when its first string is set; otherwise its strings are read in
	 * order as UTF strings from the group's offset in "l".
	 */
	public static void loadStrings(int group) {
		if(strings[stringRanges[group]] != null)
			return;
		try {
			DataInputStream stream = openResource("l", stringOffsets[group]);
			for(int i = stringRanges[group]; i < stringRanges[group + 1]; i++)
				strings[i] = stream.readUTF();
		} catch(Exception exception) {}
	}

	/**
	 * Exactly two characters, the percent sign and one digit, are replaced, so number is meant to
	 * be 1 to 9: "%1 place" with "3rd" gives "3rd place". Only the first occurrence changes.
	 */
	public static String fillPlaceholder(String text, String value, int number) {
		int at = text.indexOf(new StringBuffer("%").append(number).toString());
		if(at == -1)
			return text;
		return new StringBuffer().append(text.substring(0, at)).append(value).append(text.substring(at + 2, text.length())).toString();
	}

	/**
	 * values[i] fills placeholder %(i + 1).
	 */
	public static String fillPlaceholders(String text, String[] values) {
		for(int i = 0; i < values.length; i++)
			text = fillPlaceholder(text, values[i], i + 1);

		return text;
	}

	/**
	 * Drops queued events and every held flag, so keys already down are treated as released and
	 * their releases are ignored.
	 */
	public static void clearKeyState() {
		keyCount = 0;
		for(int i = 0; i < 188; i++)
			keyHeld[i] = false;

	}

	/**
	 * Runs on the event thread. The queue is cleared once it holds 19 entries, which keeps the
	 * index inside the 20-entry buffer. Shifting by 63 turns raw code -63 into 0.
	 */
	@Override
	public synchronized void keyPressed(int keyCode) {
		inputPending = true;
		if(keyCount >= 19)
			clearKeyState();
		keyCode += 63;
		keyBuffer[keyCount] = (byte) keyCode;
		keyPressedFlags[keyCount] = true;
		keyCount++;
	}

	@Override
	public synchronized void keyReleased(int keyCode) {
		inputPending = true;
		if(keyCount >= 19)
			clearKeyState();
		keyCode += 63;
		keyBuffer[keyCount] = (byte) keyCode;
		keyPressedFlags[keyCount] = false;
		keyCount++;
	}

	/**
	 * Runs on the game thread. A press marks the key held and goes to the menu or race handler; a
	 * release is handled only if the key was held, so releases of keys cleared by clearKeyState
	 * are skipped.
	 */
	public void flushKeys() {
		for(int i = 0; keysLeft(i); i++) {
			byte key = keyBuffer[i];
			if(keyPressedFlags[i]) {
				keyHeld[key] = true;
				if(!inGame)
					handleKeyPressed(key);
				else
					handleGameKey(key);
			} else if(keyHeld[key]) {
				keyHeld[key] = false;
				if(!inGame)
					handleKeyReleased(key);
				else
					gameKeyReleased(key);
			}
		}
	}

	/**
	 * Empties the queue once every event in it is handled, under the lock that keyPressed and
	 * keyReleased hold, so an event queued after the last check is not lost.
	 */
	synchronized boolean keysLeft(int handled) {
		if(handled < keyCount)
			return true;
		keyCount = 0;
		return false;
	}

	public static boolean isKeyHeld(int key) {
		return keyHeld[key];
	}

	public static boolean valuesEqual(int a, int b) {
		boolean same = false;
		if(a == b)
			same = true;

		return same;
	}

	public static boolean isAnyHeld(int[] keys) {
		for(int i = 0; i < keys.length; i++)
			if(keyHeld[keys[i]])
				return true;

		return false;
	}

	public static boolean containsCode(int code, int[] keys) {
		for(int i = 0; i < keys.length; i++)
			if(code == keys[i])
				return true;

		return false;
	}

	/**
	 * Clears painted, then repaint and serviceRepaints ask the platform to paint now; callers
	 * still wait on painted before going on.
	 */
	public void requestRepaint() {
		painted = false;
		repaintPending = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * Paints the platform starts on its own, with no request pending, draw nothing.
	 */
	@Override
	public void paint(Graphics g) {
		if(!repaintPending)
			return;
		repaintPending = false;
		graphics = g;
		if(loadingMode)
			drawLoadingScreen();
		else if(!inGame)
			drawMenu();
		else
			drawGame();
		painted = true;
	}

	private static final void resetTimer() {
		frameCount = 0;
		frameDelta = 0;
		previousTime = 0;
		frameStep = 0;
		frameSamples = 0;
		gameTicks = 0;
		startTime = (int) System.currentTimeMillis();
		frameTime = 0;
		timerPaused = false;
		for(int i = 0; i < 4; i++)
			frameTimes[i] = 0;

		blinkOn = true;
		lastBlinkTick = 0;
	}

	/**
	 * frameDelta is real time since startTime. A jump of more than 1000 ms, as after the app was
	 * hidden, moves startTime so the clock goes on from its last value.
	 */
	private static final void updateFrameTimer() {
		frameCount++;
		previousTime = frameTime;
		frameDelta = (int) System.currentTimeMillis() - startTime;
		int drift = frameDelta - previousTime;
		if(drift < -1000 || drift > 1000) {
			startTime += drift;
			frameDelta = (int) System.currentTimeMillis() - startTime;
		}
		// The last four raw times are kept; frameAverage divides the span from the oldest to the
		// newest by the sample count, so samples 0, 40, 80, 120 give 30.
		for(int i = 0; i < 3; i++)
			frameTimes[i] = frameTimes[i + 1];

		frameTimes[3] = frameDelta;
		if(frameSamples < 4)
			frameSamples++;
		frameAverage = (frameDelta - frameTimes[4 - frameSamples]) / frameSamples;
		// frameTime moves by frameAverage, then a quarter of the way toward real time: 110 plus 30
		// is 140, then 140 + ((120 - 140) >> 2) = 135, so frameStep is 25.
		frameTime += frameAverage;
		frameTime += frameDelta - frameTime >> 2;
		frameStep = frameTime - previousTime;
		if(inGame && !timerPaused)
			gameTicks += frameStep;
		if(frameTime - lastBlinkTick > 300) {
			blinkOn = !blinkOn;
			lastBlinkTick = frameTime;
		}
	}

	@Override
	public void run() {
		// Startup order: stats, strings group 1, image group 1, menu tables and sprite tables,
		// each open showing the loading screen.
		painted = true;
		loadStats();
		loadStrings(1);
		loadImageGroup(1);
		initMenu();
		loadSpriteTables();
		inMenu = false;
		inGame = false;
		needsRepaint = false;
		loadingMode = false;
		frameDirty = true;
		resetMenuState();
		clearKeyState();
		while(gameThread != null) {
			updateFrameTimer();
			flushKeys();
			if(pauseRequested) {
				pauseRequested = false;
				if(inGame)
					pauseGame();
			}
			// updateGame returns false when a race session ends: race resources are dropped, the
			// clock restarts and the menus are rebuilt from the main menu.
			if(inGame) {
				if(!updateGame()) {
					endLevel();
					resetTimer();
					needsRepaint = false;
					inMenu = false;
					inGame = false;
					frameDirty = true;
					resetMenuState();
					clearKeyState();
				}
			} else if(!updateMenuTick()) {
				needsRepaint = false;
				frameDirty = true;
				if(!inMenu) {
					clearMenuState();
					resetTimer();
					startLevel();
				}
				inMenu = true;
				inGame = true;
				clearKeyState();
			}
			// After asking for a frame the loop yields until paint has run and a whole pass went
			// by without key input.
			if(needsRepaint) {
				requestRepaint();
				do {
					inputPending = false;
					try {
						Thread.yield();
					} catch(Exception exception) {}
				} while(!painted || inputPending);
				needsRepaint = false;
			} else
				try {
					Thread.yield();
				} catch(Exception exception) {}
		}
	}

	/**
	 * Used while loading to keep the clock and loading screen going even though the thread is
	 * blocked in the load.
	 */
	public static void onSceneTick(int sceneIndex, int action) {
		updateFrameTimer();
		tickFrame(sceneIndex, action);
		frameDirty = true;
	}

	/**
	 * Draws one frame through drawLoadingScreen while loading blocks the game thread. It returns
	 * once paint has completed, and does nothing if a paint is still outstanding.
	 */
	public static void refreshScreen() {
		if(!painted)
			return;
		needsRepaint = false;
		loadingMode = true;
		instance.requestRepaint();
		do
			try {
				Thread.yield();
			} catch(Exception exception) {}
		while(!painted);
		loadingMode = false;
	}

	@Override
	public void hideNotify() {
		frameDirty = true;
		// The game thread pauses the race, since it owns the menus.
		if(inGame)
			pauseRequested = true;
	}

	@Override
	public void showNotify() {
		// Forces a redraw on the next loop pass once the canvas is visible again.
		frameDirty = true;
		needsRepaint = true;
	}

	/**
	 * Play time is saved first; clearing gameThread ends the while loop in run.
	 */
	public static void stopGame() {
		saveStats();
		gameThread = null;
	}

	public static void shutdownHost() {
		host.shutdown();
	}

	/**
	 * Clears only inGame; inMenu stays set, so resetMenuState opens the pause menu and the race
	 * can resume.
	 */
	public static void pauseGame() {
		inGame = false;
		frameDirty = true;
		resetMenuState();
	}

	/**
	 * Draws each arrow in black, then in white one pixel right and up. With a font 12 pixels high
	 * the arrows center on y 73, the middle of the soft-key row: the up arrow spans (44, 72), (50,
	 * 66) and (56, 72).
	 */
	public static void drawScrollArrows(boolean up, boolean down) {
		graphics.setColor(0);
		int baseY = 79 - fontSmall.getHeight() + (fontSmall.getHeight() >> 1);
		int half = fontSmall.getHeight() >> 1;
		int cx = 50;
		int spread = half;
		if(up)
			drawTriangle(graphics, cx - spread, baseY - 1, cx, baseY - half - 1, cx + spread, baseY - 1);

		if(down)
			drawTriangle(graphics, cx - spread, baseY + 1, cx, baseY + half + 1, cx + spread, baseY + 1);

		graphics.setColor(-1);
		cx++;
		baseY--;
		if(up)
			drawTriangle(graphics, cx - spread, baseY - 1, cx, baseY - half - 1, cx + spread, baseY - 1);

		if(down)
			drawTriangle(graphics, cx - spread, baseY + 1, cx, baseY + half + 1, cx + spread, baseY + 1);
	}

	/**
	 * Soft-key labels at the bottom-left and bottom-right corners; -1 leaves a side empty.
	 */
	public static void drawMenuLabels(int first, int second) {
		if(first != -1)
			drawOutlinedText(graphics, 0, strings[first], 0, 6336767, 1, 79 - fontSmall.getHeight(), Graphics.TOP | Graphics.LEFT);
		if(second != -1)
			drawOutlinedText(graphics, 0, strings[second], 0, 6336767, 99, 79 - fontSmall.getHeight(), Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Four one-pixel offsets in the outline color, then the text itself in the fill color.
	 */
	public static void drawOutlinedText(Graphics graphics, int fontKind, String text, int outline, int fill, int x, int y, int anchor) {
		graphics.setColor(outline);
		drawText(graphics, fontKind, text, x + 1, y, anchor);
		drawText(graphics, fontKind, text, x - 1, y, anchor);
		drawText(graphics, fontKind, text, x, y + 1, anchor);
		drawText(graphics, fontKind, text, x, y - 1, anchor);
		graphics.setColor(fill);
		drawText(graphics, fontKind, text, x, y, anchor);
	}

	/**
	 * An open dialog takes the screen first, then the intro, then a title bar with the current
	 * menu's content by type.
	 */
	public static void drawMenu() {
		setClipRect(graphics, 0, 0, 101, 80);
		if(menuType == 0)
			cursorY = 15 + (selection - firstVisible) * (fontSmall.getHeight() + 1);
		else
			cursorY = -1;
		if(dialogOpen) {
			cursorY = -1;
			drawTitleBar();
			drawOutlinedText(graphics, 0, dialogText, 0, 16777215, 50, 40, Graphics.BOTTOM | Graphics.HCENTER);
			drawMenuLabels(25, 26);
			return;
		}
		if(titleShown) {
			drawSkyScene();
			drawMenuLabels(109, -1);
			return;
		}
		drawTitleBar();
		int rowY = 15;
		int leftLabel = -1;
		int labelB = -1;
		boolean showUp = false;
		boolean showDown = false;
		int rightLabel;
		// Right soft label: 29 inside a submenu, 32 at the root of the pause menu and 31 at the
		// root of the main menu.
		if(menuDepth > 0)
			rightLabel = 29;
		else if(inMenu)
			rightLabel = 32;
		else
			rightLabel = 31;
		switch(menuType) {
			case 0:
				// Draws at most maxVisible rows from firstVisible, spaced font height plus 1 from
				// y 15.
				for(int idx = firstVisible; idx < visibleCount && idx - firstVisible < maxVisible; idx++) {
					int slotBase = visibleItems[idx] * 3;
					int item = menuItems[slotBase];
					int kind = item >> 16;
					int itemType = item & 0xffff;
					int itemState = menuItems[slotBase + 1];
					int itemText = menuItems[slotBase + 2];
					String label = strings[itemText];
					int labelColor = 6336767;
					// A type 4 item shows an on or off suffix from saveStats[kind].
					if(itemType == 4) {
						String prefix = new StringBuffer().append(label).append(" : ").toString();
						if(saveStats[kind] == 1)
							label = new StringBuffer().append(prefix).append(strings[33]).toString();
						else
							label = new StringBuffer().append(prefix).append(strings[34]).toString();
					}
					// Greyed items are never drawn as selected; the selected item picks the left
					// label, 30 for a toggle and 28 otherwise.
					if(itemState == 1)
						labelColor = 6316128;
					else if(idx == selection) {
						labelColor = 16777215;
						if(itemType == 4)
							leftLabel = 30;
						else
							leftLabel = 28;
					}
					drawOutlinedText(graphics, 0, label, 0, labelColor, 50, rowY, Graphics.TOP | Graphics.HCENTER);
					rowY += fontSmall.getHeight() + 1;
				}

				if(firstVisible > 0)
					showUp = true;
				if(firstVisible < visibleCount - maxVisible)
					showDown = true;
				drawScrollArrows(showUp, showDown);
				drawMenuLabels(leftLabel, rightLabel);
				break;

			case 1:
				graphics.setColor(6336767);
				drawTextLines(graphics, 0, 3, 15, textScroll);
				if(textScroll > 0)
					showUp = true;
				if(textScroll < lastPageStart)
					showDown = true;
				drawScrollArrows(showUp, showDown);
				drawMenuLabels(leftLabel, rightLabel);
				break;

			case 2:
				drawLevelList(menuStack[menuDepth]);
				break;
		}
	}

	public static void initMenu() {
		loadMenuResources();
		titleShown = true;
		returnMenu = -1;
		pendingMenu = -1;
		cursorY = -1;
		dialogOpen = false;
	}

	public static void setReturnMenu(int menu) {
		returnMenu = menu;
	}

	/**
	 * The intro needs image group 6 and strings group 3. Otherwise maxVisible is the rows between
	 * y 15 and the soft-key row: (79 - 12 - 15) / 12 = 4 for a 12-pixel font.
	 */
	public static void resetMenuState() {
		if(titleShown) {
			loadImageGroup(6);
			loadStrings(3);
		} else {
			maxVisible = (79 - fontSmall.getHeight() - 15) / fontSmall.getHeight();
			exitRequested = false;
			clearMenuStack();
			// In a race the stack starts at the pause menu, menu 2. Otherwise the main menu
			// resources are loaded, the extra menus are built once, and menu 0 is pushed with any
			// returnMenu above it.
			if(inMenu) {
				if(pendingMenu != -1) {
					pushMenu(pendingMenu);
					pendingMenu = -1;
				} else {
					pushMenu(2);
				}
			} else {
				loadImageGroup(0);
				loadStrings(0);
				if(!menusBuilt) {
					setupMenus();
					menusBuilt = true;
				}
				pushMenu(0);
				if(returnMenu != -1) {
					pushMenu(returnMenu);
					returnMenu = -1;
				}
			}
		}
	}

	/**
	 * Frees main-menu images and strings before a race.
	 */
	public static void clearMenuState() {
		unloadImageGroup(0);
		clearStrings(0);
		menuText = null;
		dialogText = null;
	}

	/**
	 * Returns false only when exitRequested is set. Otherwise it slides firstVisible just enough
	 * to keep the selection in the visible window.
	 */
	public static boolean updateMenuTick() {
		if(titleShown) {
			if(!sequenceBuilt && !dialogOpen) {
				buildRandomSequence();
				sequenceBuilt = true;
			}
			needsRepaint = true;
			return true;
		}
		if(exitRequested)
			return false;
		else {
			while(firstVisible > selection)
				firstVisible--;
			while(firstVisible + maxVisible <= selection)
				firstVisible++;
			needsRepaint = true;
			return true;
		}
	}

	/**
	 * Items of type 2 or 3 whose kind is 1 need confirmation: the first activation opens the
	 * dialog and returns false. While the dialog is open it returns true, so confirming through
	 * item 10 runs the action.
	 */
	public static boolean checkDialogItem(int index) {
		int kind = menuItems[index * 3] >> 16;
		if(!dialogOpen && kind == 1) {
			dialogOpen = true;
			dialogItem = index;
			dialogText = fillPlaceholder(strings[27], strings[menuItems[index * 3 + 2]], 1);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only action 1 triggers any case here; actions 2 and 3 match no item type.
	 */
	public static void activateItem(int index, int action) {
		int word = menuItems[index * 3];
		int kind = word >> 16;
		int type = word & 0xffff;
		if(type == 1 && action == 1)
			pushMenu(kind);
		if(type == 4 && action == 1) {
			saveStats[kind] = 1 - saveStats[kind];
			saveStats();
		}
		if(type == 2 && action == 1 && checkDialogItem(index))
			handleAction(index);
		if(type == 3 && action == 1 && checkDialogItem(index))
			handleGameItem(index);
	}

	/**
	 * Receives an item index. Item 7 leaves the menus, 12 shuts the host down, 9 goes back, 10
	 * confirms the dialog item, 11 cancels and 4 resets scores.
	 */
	public static void handleAction(int action) {
		if(action == 7)
			exitRequested = true;
		if(action == 12)
			shutdownHost();
		if(action == 9)
			popMenu();
		if(action == 10) {
			// dialogOpen is still true here, so checkDialogItem lets the stored item run instead
			// of reopening the dialog.
			activateItem(dialogItem, 1);
			dialogOpen = false;
		}
		if(action == 11)
			dialogOpen = false;
		if(action == 4) {
			initRecords();
			resetCupScores();
		}
	}

	public static void handleKeyPressed(int key) {
		// In a dialog a select key confirms through item 10, and key code 59 cancels through item
		// 11.
		if(dialogOpen) {
			if(containsCode(key, keysSelect))
				activateItem(10, 1);
			if(valuesEqual(key, 59))
				activateItem(11, 1);
			return;
		}
		// A menu key leaves the intro and frees its images and strings; with titleShown now false,
		// resetMenuState builds the main menu.
		if(titleShown) {
			if(containsCode(key, keysMenu)) {
				titleShown = false;
				unloadImageGroup(6);
				clearStrings(3);
				resetMenuState();
			}
			return;
		}
		switch(menuType) {
			case 0:
				int move = 0;
				if(containsCode(key, keysUp))
					move = -1;
				if(containsCode(key, keysDown))
					move = 1;
				// Up and down wrap around and skip any item not in state 0. The loop ends only on
				// an enabled item.
				while(move != 0) {
					blinkOn = true;
					lastBlinkTick = frameTime;
					selection += move;
					if(selection < 0)
						selection = visibleCount - 1;
					if(selection >= visibleCount)
						selection = 0;
					if(menuItems[visibleItems[selection] * 3 + 1] == 0)
						move = 0;
				}

				int chosen = visibleItems[selection];
				// Select activates with action 1; key codes 1 and 2 pass actions 2 and 3.
				if(containsCode(key, keysSelect) || valuesEqual(key, 1) || valuesEqual(key, 2)) {
					int action = 1;
					if(!containsCode(key, keysSelect))
						if(valuesEqual(key, 1))
							action = 2;
						else if(valuesEqual(key, 2))
							action = 3;
					activateItem(chosen, action);
				}
				break;

			case 1:
				if(containsCode(key, keysDown))
					textScroll++;
				if(containsCode(key, keysUp))
					textScroll--;
				if(textScroll < 0)
					textScroll = 0;
				if(textScroll > lastPageStart)
					textScroll = lastPageStart;
				break;

			// The cup selector handles every key itself, including back, so the code after the
			// switch is skipped.
			case 2:
				handleCupSelectKey(key, menuStack[menuDepth]);
				return;
		}
		// Back at the root resumes a race through item 7 or asks to quit through item 12; deeper,
		// it pops a level through item 9.
		if(valuesEqual(key, 59))
			if(menuDepth == 0) {
				if(inMenu)
					activateItem(7, 1);
				else
					activateItem(12, 1);
			} else {
				activateItem(9, 1);
			}
	}

	public static void handleKeyReleased(int key) {
		if(menuType == 2 && !valuesEqual(key, 59))
			handleKeyNoop(key, menuStack[menuDepth]);
	}

	/**
	 * The source arrays are dropped after parsing, so this can run only once.
	 */
	public static void loadMenuResources() {
		loadMenuItems(menuItemData);
		menuItemData = null;
		loadMenuEntries(menuTableData);
		menuTableData = null;
	}

	public static void clearMenuStack() {
		menuDepth = -1;
	}

	/**
	 * A list menu shows entries that are not -1 and whose item state is not 2. A text menu picks
	 * its text by the word's low 16 bits: 1 a string, 2 a high-score table, 3 cup scores.
	 */
	public static void layoutMenu() {
		int menu = menuStack[menuDepth];
		menuType = menuTable[menu][0];
		menuTitle = menuTable[menu][1];
		visibleCount = 0;
		firstVisible = 0;
		if(menuType == 0) {
			for(int i = 2; i < menuTable[menu].length; i++) {
				int item = menuTable[menu][i];
				if(item != -1 && menuItems[item * 3 + 1] != 2) {
					visibleItems[visibleCount] = item;
					visibleCount++;
				}
			}
			return;
		}
		if(menuType == 1) {
			int word = menuTable[menu][2];
			int kind = word >> 16;
			switch(word & 0xffff) {
				case 1:
					menuText = strings[kind];
					if(menu == 3) {
						menuText = new StringBuffer().append(menuText).append("\n\n").append(strings[2]).toString();
					}
					break;

				case 2:
					if(kind < 256)
						menuText = recordsText(kind);
					break;

				case 3:
					if(kind < 256)
						menuText = scoreText(kind);
					break;
			}
			// Text pages are 95 pixels wide and as tall as the space between y 15 and the soft-key
			// row.
			layoutText(0, menuText, 95, 79 - fontSmall.getHeight() - 15);
			textScroll = 0;
			visibleCount++;
		} else if(menuType == 2)
			initCupSelect(menu);
	}

	/**
	 * The current selection is saved before the new menu is laid out with selection 0; the stack
	 * holds five levels.
	 */
	public static void pushMenu(int menu) {
		if(menuDepth >= 0)
			savedSelections[menuDepth] = selection;
		menuDepth++;
		menuStack[menuDepth] = menu;
		selection = 0;
		layoutMenu();
	}

	public static void popMenu() {
		menuDepth--;
		selection = savedSelections[menuDepth];
		layoutMenu();
	}

	/**
	 * Returns the entry's position after the two header ints, or -1 when absent.
	 */
	public static int findItemIndex(int menu, int item) {
		int[] items = menuTable[menu];
		for(int i = 2; i < items.length; i++)
			if(items[i] == item)
				return i - 2;

		return -1;
	}

	/**
	 * Inserts value in front of item, shifting later entries right and losing the last slot; item
	 * must be present.
	 */
	public static void insertItem(int menu, int value, int item) {
		int at = findItemIndex(menu, item);
		int[] items = menuTable[menu];
		for(int i = items.length - 2; i >= at + 2; i--)
			items[i + 1] = items[i];

		items[at + 2] = value;
	}

	/**
	 * With menu 0 as [0, 1, 3, 2, 6, 5, -1, -1], replacing 1 by 13 first gives [0, 13, 1, 3, 2, 6,
	 * 5, -1], then [0, 13, 3, 2, 6, 5, -1, -1].
	 */
	public static void replaceItem(int menu, int value, int item) {
		insertItem(menu, value, item);
		removeItem(menu, item);
	}

	/**
	 * Shifts later entries left and pads the end with -1.
	 */
	public static void removeItem(int menu, int item) {
		int at = findItemIndex(menu, item);
		int[] items = menuTable[menu];
		for(int i = 2 + at; i < items.length - 1; i++)
			items[i] = items[i + 1];

		items[items.length - 1] = -1;
	}

	public static void setItem(int index, int word, int state, int text) {
		menuItems[index * 3] = word;
		menuItems[index * 3 + 1] = state;
		menuItems[index * 3 + 2] = text;
	}

	public static void setMenuTable(int menu, int[] table) {
		menuTable[menu] = table;
	}

	/**
	 * Record layout: menu id, type, title, then for type 0 the item count n, a spare count and n
	 * items, and for type 1 one word. The first record 0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5 builds menu
	 * 0 as [0, 7, 0, 1, 3, 2, 6, 5, -1, -1].
	 */
	public static int readMenuEntry(int[] data, int pos) {
		int id = data[pos];
		int type = data[pos + 1];
		int length = 2;
		int extra = 0;
		if(type == 0) {
			extra = data[pos + 3];
			length += extra + data[pos + 4];
		} else if(type == 1)
			length++;
		int[] table = new int[length];
		table[0] = type;
		table[1] = data[pos + 2];
		if(type == 0) {
			for(int i = 2; i < length; i++)
				if(i - 2 < extra)
					table[i] = data[pos + 3 + i];
				else
					table[i] = -1;

		} else if(type == 1)
			table[2] = data[pos + 3];
		setMenuTable(data[pos], table);
		// Returns the ints consumed: n + 5 for a list, 4 for a text page and 3 for the cup
		// selector.
		if(type == 0)
			return extra + 5;
		else
			return length + 1;
	}

	public static void loadMenuEntries(int[] data) {
		for(int pos = 0; pos < data.length;)
			pos += readMenuEntry(data, pos);

	}

	/**
	 * Groups of four: item index, word, state, text. The first group 0, 3, 2, 41 makes item 0 a
	 * hidden type 3 item with string 41.
	 */
	public static void loadMenuItems(int[] data) {
		for(int i = 0; i < data.length; i += 4)
			setItem(data[i], data[i + 1], data[i + 2], data[i + 3]);

	}

	// Splits text into lines; \n breaks, \u0014 and \u0016 switch alignment, \u0015 separates a right-aligned column.
	public static void layoutText(int fontKind, String text, int width, int pageHeight) {
		// lineStart is the index just before the current line's first character, so -1 at the
		// start; lines are always cut as substring(lineStart + 1, end).
		int start = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int lineStyle = Graphics.TOP | Graphics.HCENTER;
		for(int i = 0; i < 100; i++) {
			lineTexts[i] = null;
			lineRightTexts[i] = null;
		}

		System.gc();
		lineWidth = width;
		// Whole lines per page, at least 1 even for a very short page.
		linesPerPage = pageHeight / fontHeight(fontKind);
		if(linesPerPage < 1)
			linesPerPage = 1;
		lineCount = 0;
		int columnPending = 0;
		String leftText = null;
		int columnAt = -1;
		int lineHasText = 0;
		for(; start < text.length(); start++) {
			char ch = text.charAt(start);
			int breakLine = 0;
			int splitWord = 0;
			int lineEnd = start;
			int nextStyle = -1;
			// Codes 20 and 22 break to left-aligned and centered lines. Code 21 in a left-aligned
			// line starts a right column, counted as a space; elsewhere it breaks to a
			// right-aligned line.
			if(ch == 10)
				breakLine = 1;
			else if(ch == 20) {
				breakLine = 1;
				nextStyle = Graphics.TOP | Graphics.LEFT;
			} else if(ch == 22) {
				breakLine = 1;
				nextStyle = Graphics.TOP | Graphics.HCENTER;
			} else if(ch == 21)
				if(lineStyle == (Graphics.TOP | Graphics.LEFT)) {
					columnPending = 1;
					leftText = text.substring(lineStart + 1, start);
					columnAt = start;
					ch = ' ';
				} else {
					breakLine = 1;
					nextStyle = Graphics.TOP | Graphics.RIGHT;
				}
			else
				lineHasText = 1;
			// A style code before any text on a line only changes the style, so no empty line is
			// emitted.
			if(lineHasText == 0 && nextStyle != -1) {
				lineStyle = nextStyle;
				breakLine = 0;
				nextStyle = -1;
				lineStart++;
			} else if(breakLine == 0) {
				int probe = start;
				// Once the text so far reaches the width, the line breaks at the column marker if
				// one is pending, else at the last space, else just before the current character.
				if(textWidth(fontKind, text.substring(lineStart + 1, start)) >= lineWidth) {
					breakLine = 1;
					if(columnPending != 0) {
						columnPending = 0;
						lineEnd = columnAt;
						nextStyle = Graphics.TOP | Graphics.RIGHT;
					} else if(lastSpace != -1)
						lineEnd = lastSpace;
					else {
						lineEnd = start - 1;
						splitWord = 1;
					}
				}
			}
			if(ch == ' ')
				lastSpace = start;
			// The last character flushes whatever text is left as a final line.
			if(breakLine == 0 && start == text.length() - 1) {
				breakLine = 1;
				lineEnd = text.length();
			}
			if(breakLine != 0) {
				// A two-column row stores the text before the marker on the left and the rest up
				// to the break on the right, and marks the row with style -65535.
				if(columnPending != 0) {
					lineTexts[lineCount] = leftText;
					lineRightTexts[lineCount] = text.substring(columnAt + 1, lineEnd);
					lineStyles[lineCount] = -65535;
					columnPending = 0;
				} else {
					lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
					lineStyles[lineCount] = lineStyle;
				}
				lineStart = lineEnd;
				start = lineEnd;
				// After a forced break inside a word, the break character starts the next line
				// instead of being dropped with a space.
				if(splitWord != 0)
					lineStart--;
				lineCount++;
				lastSpace = -1;
				lineHasText = 0;
				if(nextStyle != -1)
					lineStyle = nextStyle;
			}
		}

		// pageCount rounds up: 9 lines at 4 per page give 3 pages, and lastPageStart is 9 - 4 = 5.
		pageCount = 0;
		while(pageCount * linesPerPage < lineCount)
			pageCount++;
		lastPageStart = lineCount - linesPerPage;
		System.gc();
	}

	/**
	 * Draws at most one page from line first. Centered and right-aligned lines are placed within
	 * lineWidth, and two-column rows draw their right text right-aligned at x + lineWidth.
	 */
	public static void drawTextLines(Graphics graphics, int fontKind, int x, int y, int first) {
		int line = first;
		int lineStyle = 20;
		while(line < first + linesPerPage && line < lineCount) {
			if(line >= 0 && line < lineTexts.length) {
				int flags = lineStyles[line];
				int lineX = x;
				int hasSecond = 0;
				if(flags == -65535) {
					flags = Graphics.TOP | Graphics.LEFT;
					hasSecond = 1;
				}
				if((flags & Graphics.HCENTER) != 0)
					lineX = x + (lineWidth >> 1);
				if((flags & Graphics.RIGHT) != 0)
					lineX = x + lineWidth;
				drawText(graphics, fontKind, lineTexts[line], lineX, y, flags);
				if(hasSecond != 0)
					drawText(graphics, fontKind, lineRightTexts[line], lineX + lineWidth, y, Graphics.TOP | Graphics.RIGHT);
				y += fontHeight(fontKind);
			}
			line++;
		}
	}

	public static void applyUnlocks() {
		// Unlock flags set item states. State 0 enables an item, state 1 greys it. 720897 is
		// 0xB0001 (kind 11, type 1), which makes item 15 open menu 11, the locked page, rather
		// than start a game as type 3.
		menuItems[64] = 1 - saveStats[2];
		// Winning cup 0 sets saveStats[2], enabling item 21, the second cup; saveStats[3] does the
		// same for item 22.
		menuItems[67] = 1 - saveStats[3];
		if(saveStats[4] == 1)
			menuItems[45] = 3;
		else
			menuItems[45] = 720897;
		// Item 0 continues an endless run and stays hidden (state 2) until initLevel has stored a
		// race number in saveStats[9].
		int flag = 2;
		if(saveStats[9] > 0)
			flag = 0;
		menuItems[1] = flag;
	}

	/**
	 * Runs once, on the first main menu after the intro. Item 3 is redirected to menu 7, item 1 in
	 * menu 0 is replaced by item 13, and item 7 becomes type 3 so it resumes through
	 * handleGameItem.
	 */
	public static void setupMenus() {
		randomSequence = null;
		loadMenuItems(extraMenuItemData);
		loadMenuEntries(extraMenuTableData);
		menuItems[9] = 458753;
		replaceItem(0, 13, 1);
		menuItems[21] = 3;
		applyUnlocks();
	}

	public static void startWithSpeed(int speed) {
		setSpeed(speed);
		exitRequested = true;
	}

	public static void resetCupScores() {
		saveStats[5] = 0;
		saveStats[6] = 0;
		saveStats[7] = 0;
	}

	/**
	 * Items 16 and 17 start a cup at speed 0 or 1.
	 */
	public static void handleGameItem(int index) {
		tipsEnabled = true;
		if(index == 16 || index == 17)
			startWithSpeed(index - 16);
		if(index == 8) {
			exitRequested = true;
			requestQuit();
		}
		// Items 20 to 22 choose cup 0 to 2 and remember it. A cup won before opens menu 10, which
		// offers items 16 and 17; otherwise the cup starts at speed 0.
		if(index >= 20 && index <= 22) {
			int cup = index - 20;
			saveStats[10] = cup;
			setMode(0, cup);
			if(saveStats[1 + cup + 1] == 1)
				pushMenu(10);
			else
				startWithSpeed(0);
		}
		// Item 15 starts an endless run at race 0; item 0 continues one from the race stored in
		// saveStats[9].
		if(index == 15) {
			setMode(1, 0);
			setSpeed(0);
			exitRequested = true;
		}
		if(index == 0) {
			setMode(1, saveStats[9] - 1);
			setSpeed(0);
			exitRequested = true;
		}
		// Item 7 resumes the race, showing message 89 first unless one is already on screen.
		if(index == 7) {
			if(!messageShown)
				showMessage(strings[89], true, -1, -1);
			exitRequested = true;
		}
	}

	// Random frame indices 0..4 with no value repeated twice in a row.
	public static void buildRandomSequence() {
		// The first value is free, because previous starts at -1; each later value is redrawn
		// until it differs from the one before.
		randomSequence = new byte[1024];
		int previous = -1;
		for(int i = 0; i < 1024; i++) {
			int value;
			for(value = previous; value == previous; value = randomPositive() % 5)
				;
			randomSequence[i] = (byte) value;
			previous = value;
		}
	}

	/**
	 * The intro runs in 2-second phases. Logo 99 slides in during phase 2, with slide going from
	 * (2000 - 0) >> 3 = 250 pixels to 0, holds, and slides out in phase 5; text 112 appears from
	 * midway through phase 5 and through phase 6; logo 98 does the same in phases 7 to 12.
	 */
	public static void drawSkyScene() {
		if(introStart == -1)
			introStart = frameTime;
		int elapsed = frameTime - introStart;
		int topY = -80;
		int bottomY = 56;
		int slide = 0;
		int unusedOffset = 0;
		int logo = -1;
		int unusedFrame = 0;
		int showText = 0;
		int phase = elapsed / 2000;
		int phaseTime = elapsed - 2000 * phase;
		switch(phase) {
			case 0:
			case 1:
				logo = -1;
				break;

			case 2:
				logo = 99;
				slide = 2000 - phaseTime >> 3;
				if(slide < 0)
					slide = 0;
				break;

			case 3:
			case 4:
				logo = 99;
				slide = 0;
				break;

			case 5:
				logo = 99;
				slide = -(phaseTime >> 3);
				if(phaseTime > 1000)
					showText = 1;
				break;

			case 6:
				showText = 1;
				break;

			case 7:
				logo = 98;
				slide = 2000 - phaseTime >> 3;
				break;

			case 8:
				logo = 98;
				slide = 0;
				break;

			case 9:
				logo = 98;
				slide = 0;
				break;

			case 10:
			case 11:
				logo = 98;
				slide = 0;
				break;

			case 12: {
				logo = 98;
				slide = -(phaseTime >> 3);
				int finished = 1;
				break;
			}

			// At 28 seconds the intro queues a select key press, shifted back by 63, so the title
			// screen moves on by itself.
			case 14: {
				int finished = -1;
				instance.keyPressed(keysSelect[0] - 63);
				return;
			}
		}
		// A sky gradient in 15 bands of 80 / 16 = 5 pixels, each blended 16/256 further toward the
		// darker color.
		for(int band = 0; band < 15; band++) {
			int top = band * 80 >> 4;
			int bottom = (band + 1) * 80 >> 4;
			if(phase < 2 || bottom >= topY && top <= bottomY) {
				int color = blendColor(1079247, 9568, band << 4);
				graphics.setColor(color);
				graphics.fillRect(0, top, 101, bottom);
			}
		}

		int savedBottom = bottomY;
		int savedTop = topY;
		int layer = 3;
		// Two rows of tiles scrolling in opposite directions, one row per layer.
		while(bottomY < 80) {
			// Tiles are 37 pixels wide. The front row scrolls elapsed * layer / 32 pixels, about
			// 93 pixels per second for layer 3, and the back row scrolls the other way by counting
			// down from Integer.MAX_VALUE.
			int frontX = -((elapsed * layer >> 5) % 37);
			int backX = -((Integer.MAX_VALUE - elapsed * layer >> 5) % 37);
			int frontBase = 100 + layer * 51;
			int backBase = 100 + layer * 171;
			int frontTile = (elapsed * layer >> 5) / 37 + frontBase;
			int backTile = (Integer.MAX_VALUE - elapsed * layer >> 5) / 37 + backBase;
			int backLimit = backBase + 1813753;
			while(frontX < 101 || backX < 101) {
				byte frontFrame = 4;
				// The first tiles of each row are skipped and the next ones use frame 4; after
				// that, frames come from randomSequence.
				if(frontTile - frontBase > 13)
					frontFrame = randomSequence[frontTile % 1024];
				if(frontTile - frontBase > 6)
					drawImageAt(graphics, frontX, topY, Graphics.BOTTOM | Graphics.LEFT, 93 + frontFrame, 0);
				byte backFrame = 4;
				if(backTile - backLimit < -11)
					backFrame = randomSequence[backTile % 1024];
				if(backTile - backLimit < -5)
					drawImageAt(graphics, backX, bottomY, Graphics.TOP | Graphics.LEFT, 93 + backFrame, 0);
				frontX += 37;
				backX += 37;
				frontTile++;
				backTile++;
			}
			bottomY += 24;
			topY -= 24;
			layer++;
		}

		int lineBottom = savedBottom;
		int lineTop = savedTop;
		if(lineTop < 1)
			lineTop = 1;
		graphics.setColor(37119);
		for(int line = 0; line < 3; line++) {
			int cut = 1000 * (line + 2) - elapsed >> 3;
			if(cut < 0)
				cut = 0;
			graphics.fillRect(0, lineTop + (line + 1) * 3, 101 - cut, 1);
		}

		if(logo != -1)
			drawImageAt(graphics, 50 + slide, 40, Graphics.VCENTER | Graphics.HCENTER, logo, 0);
		graphics.setColor(16777215);
		int textY = 40 - (fontSmall.getHeight() >> 1);
		if(showText != 0)
			drawText(graphics, 0, strings[112], 50, textY, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * During a race the current menu's title text is drawn; in the main menus image 0 is drawn
	 * instead, and an open dialog shows neither.
	 */
	public static void drawTitleBar() {
		drawBackground();
		if(inMenu) {
			graphics.setColor(0);
			drawText(graphics, 1, strings[menuTitle], 50, 5, Graphics.TOP | Graphics.HCENTER);
		} else if(!dialogOpen)
			drawImageAt(graphics, 50, 1, Graphics.TOP | Graphics.HCENTER, 0, 0);
	}

	/**
	 * Cup c's best points come from saveStats[5 + c] and fill placeholder %1 of string 12 + c.
	 */
	public static void updateCupRecordText(int cup) {
		int best = saveStats[4 + cup + 1];
		statusText = fillPlaceholder(strings[12 + cup], new StringBuffer().append(best).toString(), 1);
	}

	/**
	 * Fills %1 to %3 of string 11 with the best points of the three cups and %4 with their sum.
	 */
	public static String scoreText(int slot) {
		String[] values = { new StringBuffer().append(saveStats[5]).toString(), new StringBuffer().append(saveStats[6]).toString(),
				new StringBuffer().append(saveStats[7]).toString(),
				new StringBuffer().append(saveStats[5] + saveStats[6] + saveStats[7]).toString() };
		return fillPlaceholders(strings[11], values);
	}

	/**
	 * The map highlights the selected cup. The info text is its record for an enabled cup,
	 * otherwise string 16, and the cheat toggle swaps the title for total play time.
	 */
	public static void drawLevelList(int menu) {
		drawCupMap(selection, -1);
		int itemBase = (20 + selection) * 3;
		int itemState = menuItems[itemBase + 1];
		graphics.setColor(0);
		String title = strings[15];
		if(cheatToggled)
			title = new StringBuffer("playtime ").append(saveStats[0]).append(" seconds").toString();
		drawText(graphics, 1, title, 50, 5, Graphics.TOP | Graphics.HCENTER);
		String info;
		if(itemState == 0)
			info = statusText;
		else
			info = strings[16];
		// Shift binds after the additions: with a 12-pixel font, (79 - 12 + 22 + 35 - 12) >> 1 =
		// 56, then clamped to 79 - 12 - 12 = 55.
		int infoY = 79 - fontSmall.getHeight() + 22 + 35 - fontSmall.getHeight() >> 1;
		if(infoY > 79 - fontSmall.getHeight() - fontHeight(0))
			infoY = 79 - fontSmall.getHeight() - fontHeight(0);
		drawOutlinedText(graphics, 0, info, 0, 6336767, 50, infoY, Graphics.TOP | Graphics.HCENTER);
		drawScrollArrows(true, true);
		if(itemState == 0)
			drawMenuLabels(3, 29);
		else
			drawMenuLabels(-1, 29);
	}

	public static void handleCupSelectKey(int key, int menu) {
		// A matching key advances the sequence; any other key restarts it from the beginning. A
		// complete match unlocks all three cups, saves, and toggles the title.
		if(key == cheatCode[cheatPos]) {
			cheatPos++;
			if(cheatPos == cheatCode.length) {
				saveStats[2] = 1;
				saveStats[3] = 1;
				saveStats[4] = 1;
				applyUnlocks();
				cheatPos = 0;
				cheatToggled = !cheatToggled;
				saveStats();
			}
		} else {
			cheatPos = 0;
		}
		// Here up and down move the cup selection in the opposite direction to list menus, and
		// it wraps over 3 cups.
		int move = 0;
		if(containsCode(key, keysUp))
			move = 1;
		if(containsCode(key, keysDown))
			move = -1;
		if(move != 0) {
			selection += move;
			if(selection < 0)
				selection = 2;
			if(selection >= 3)
				selection = 0;
			updateCupRecordText(selection);
		}
		// Select activates only an enabled cup; back leaves through item 9.
		if(containsCode(key, keysSelect)) {
			int item = 20 + selection;
			if(menuItems[item * 3 + 1] == 0)
				activateItem(item, 1);
		}
		if(valuesEqual(key, 59))
			activateItem(9, 1);
	}

	public static void handleKeyNoop(int key, int menu) {}

	/**
	 * The selector opens on the cup chosen last.
	 */
	public static void initCupSelect(int menu) {
		selection = saveStats[10];
		updateCupRecordText(selection);
	}

	private static final int absInt(int value) {
		if(value < 0)
			return -value;
		else
			return value;
	}

	/**
	 * The generator is created on first use.
	 */
	public static int randomPositive() {
		if(random == null)
			random = new Random();
		return absInt(random.nextInt());
	}

	/**
	 * Tile image groups that the current trackSet does not use are freed first. Resources b3, b2
	 * and b1 each hold three tracks as pairs of 2800-byte tile and flag grids, at offsets 0, 5600
	 * and 11200.
	 */
	public static void loadTrack() {
		if(trackSet != 1)
			unloadImageGroup(7);
		if(trackSet != 2)
			unloadImageGroup(5);
		if(trackSet != 3)
			unloadImageGroup(2);
		switch(raceIndex % 9) {
			case 0:
				mapTiles = loadBytes(3, 0, 2800, mapTiles);
				mapFlags = loadBytes(3, 2800, 2800, mapFlags);
				break;

			case 1:
				mapTiles = loadBytes(3, 5600, 2800, mapTiles);
				mapFlags = loadBytes(3, 8400, 2800, mapFlags);
				break;

			case 2:
				mapTiles = loadBytes(3, 11200, 2800, mapTiles);
				mapFlags = loadBytes(3, 14000, 2800, mapFlags);
				break;

			case 3:
				mapTiles = loadBytes(2, 0, 2800, mapTiles);
				mapFlags = loadBytes(2, 2800, 2800, mapFlags);
				break;

			case 4:
				mapTiles = loadBytes(2, 5600, 2800, mapTiles);
				mapFlags = loadBytes(2, 8400, 2800, mapFlags);
				break;

			case 5:
				mapTiles = loadBytes(2, 11200, 2800, mapTiles);
				mapFlags = loadBytes(2, 14000, 2800, mapFlags);
				break;

			case 6:
				mapTiles = loadBytes(1, 0, 2800, mapTiles);
				mapFlags = loadBytes(1, 2800, 2800, mapFlags);
				break;

			case 7:
				mapTiles = loadBytes(1, 5600, 2800, mapTiles);
				mapFlags = loadBytes(1, 8400, 2800, mapFlags);
				break;

			case 8:
				mapTiles = loadBytes(1, 11200, 2800, mapTiles);
				mapFlags = loadBytes(1, 14000, 2800, mapFlags);
				break;
		}
		// tileBase is the first image index of the chosen group: group 7 starts at 100, group 5 at
		// 69 and group 2 at 16.
		if(trackSet == 1) {
			loadImageGroup(7);
			tileBase = 100;
		}
		if(trackSet == 2) {
			loadImageGroup(5);
			tileBase = 69;
		}
		if(trackSet == 3) {
			loadImageGroup(2);
			tileBase = 16;
		}
	}

	/**
	 * Coordinates are clamped to the map, so lookups outside repeat the edge tiles: x = -3 reads
	 * column 0.
	 */
	public static int tileAt(int x, int y) {
		if(x < 0)
			x = 0;
		if(y < 0)
			y = 0;
		if(x >= mapWidth)
			x = mapWidth - 1;
		if(y >= mapHeight)
			y = mapHeight - 1;
		return mapTiles[x + y * mapWidth];
	}

	public static int flagAt(int x, int y) {
		if(x < 0)
			x = 0;
		if(y < 0)
			y = 0;
		if(x >= mapWidth)
			x = mapWidth - 1;
		if(y >= mapHeight)
			y = mapHeight - 1;
		return mapFlags[x + y * mapWidth];
	}

	/**
	 * Adding 1048576, a multiple of 16, keeps the remainder non-negative for negative positions.
	 * cameraX 300 gives 300 * 16 >> 8 = 18 pixels, so tiles start at x -2 from tile column 1.
	 */
	public static void drawMap() {
		int offsetX = -(((cameraX * 16 >> 8) + 1048576) % 16);
		int offsetY = -(((cameraY * 16 >> 8) + 1048576) % 16);
		int tileX = cameraX >> 8;
		int tileY = cameraY >> 8;
		for(int y = offsetY; y <= 80; y += 16) {
			int column = tileX;
			for(int x = offsetX; x <= 101; x += 16) {
				int tile = tileAt(column, tileY) - 1;
				drawImageAt(graphics, x, y, Graphics.TOP | Graphics.LEFT, tileBase + tile, 0);
				column++;
			}
			tileY++;
		}
	}

	// spriteState holds 18 blocks of 7 values, one per sprite: 0 offset x, 7 offset y, 14 fall depth,
	// 21 speed x, 28 speed y, 35 x, 42 y, 49 draw order, 56 animation timer, 63 tile x, 70 tile y,
	// 77 safe x, 84 safe y, 91 state, 98 finish place, 105 id, 112 previous speed x, 119 skill.
	public static void initSprites() {
		// The arrays are allocated once and reused on every later race.
		if(!spritesReady) {
			spriteState = new int[126];
			spriteHitPrev = new boolean[7];
			spriteHit = new boolean[7];
			spritesReady = true;
		}
		for(int i = 0; i < 7; i++) {
			spriteState[49 + i] = i;
			spriteState[21 + i] = 0;
			spriteState[112 + i] = 0;
			spriteState[28 + i] = 0;
			// Sprites start four tiles in (1024) and two tiles above the middle row, shifted by
			// per-sprite offsets; the safe point starts at the same spot.
			spriteState[35 + i] = 1024 + startOffsetsX[i];
			spriteState[42 + i] = 256 * ((mapHeight >> 1) - 2) + startOffsetsY[i];
			spriteState[77 + i] = spriteState[35 + i];
			spriteState[84 + i] = spriteState[42 + i];
			spriteState[63 + i] = spriteState[35 + i] >> 8;
			spriteState[70 + i] = spriteState[42 + i] >> 8;
			spriteState[56 + i] = i << 8;
			spriteState[i] = 0;
			spriteState[7 + i] = 0;
			spriteState[14 + i] = 0;
			spriteState[91 + i] = 4;
			spriteState[105 + i] = i;
			spriteState[98 + i] = -1;
			spriteHit[i] = false;
			spriteHitPrev[i] = false;
			// AI skill falls for lower sprite numbers, slow speed and early races: sprite 6 at
			// speed 0 in race 0 gets 110 - 0 - 6 - 12 - 5 = 87. The player then gets a fixed 110.
			spriteState[119 + i] = 110 - (6 - i) * 5 - (1 - speedBonus) * 6 - ((8 - raceIndex) * 3 >> 1) - 5;
		}

		spriteState[105] = 0;
		spriteState[119] = 110;
		lastBumpTick = 0;
	}

	/**
	 * Each of the codes 112, 114, 118 and 120 counts for one vertical and one horizontal direction
	 * at once.
	 */
	public static void updateSprites() {
		int steerX = 0;
		int steerY = 0;
		if(isAnyHeld(keysUpAlt) || isKeyHeld(114) || isKeyHeld(112))
			steerY--;
		if(isAnyHeld(keysDownAlt) || isKeyHeld(120) || isKeyHeld(118))
			steerY++;
		if(isAnyHeld(keysRight) || isKeyHeld(114) || isKeyHeld(120))
			steerX++;
		if(isAnyHeld(keysLeft) || isKeyHeld(112) || isKeyHeld(118))
			steerX--;
		for(int i = 0; i < 7; i++)
			spriteState[112 + i] = spriteState[21 + i];

		// The drift closes an eighth of the gap per frame: from 0 toward -101 it becomes (0 * 7 -
		// 101) >> 3 = -13.
		int targetDriftX = (steerX - 1) * 101;
		int targetDriftY = steerY * 80;
		cameraDriftX = cameraDriftX * 7 + targetDriftX >> 3;
		cameraDriftY = cameraDriftY * 7 + targetDriftY >> 3;
		physicsAccum += frameStep;
		// Physics runs in fixed steps of 100 ms.
		while(physicsAccum > 100) {
			physicsAccum -= 100;
			for(int sprite = 0; sprite < 7; sprite++) {
				// Falling sprites (state 5) skip movement until they respawn.
				if(spriteState[91 + sprite] != 5) {
					int unusedDirX = 0;
					int unusedDirY = 0;
					int tileY = spriteState[42 + sprite] >> 8;
					int tileX = spriteState[35 + sprite] >> 8;
					int stepX = 0;
					int stepY = 0;
					// Speeds beyond 8192 make the AI look one tile ahead in that direction.
					if(spriteState[21 + sprite] > 8192)
						stepX = 1;
					if(spriteState[21 + sprite] < -8192)
						stepX = -1;
					if(spriteState[28 + sprite] > 8192)
						stepY = 1;
					if(spriteState[28 + sprite] < -8192)
						stepY = -1;
					int aheadX = tileX + stepX;
					int aheadY = tileY + stepY;
					int unusedTile = -1;
					int ground = tileTypes[tileAt(tileX, tileY)];
					// A diagonal move into a new tile checks both tiles beside the corner; if
					// either is type 3, the sprite falls.
					if(tileX != spriteState[63 + sprite] && tileY != spriteState[70 + sprite]) {
						int groundA = tileTypes[tileAt(tileX, spriteState[70 + sprite])];
						int groundB = tileTypes[tileAt(spriteState[63 + sprite], tileY)];
						if(groundA == 3 || groundB == 3) {
							spriteState[91 + sprite] = 5;
							spriteState[56 + sprite] = gameTicks;
						}
					} else if(ground == 3) {
						int vertical = 0;
						int side = 1;
						if(tileY > spriteState[70 + sprite]) {
							vertical = 1;
							side = 1;
						} else if(tileY < spriteState[70 + sprite]) {
							vertical = 1;
							side = 0;
						} else if(tileX > spriteState[63 + sprite]) {
							vertical = 0;
							side = 1;
						} else if(tileX < spriteState[63 + sprite]) {
							vertical = 0;
							side = 0;
						}
						if(vertical == 0 && absInt(spriteState[21 + sprite]) < 10000) {
							spriteState[35 + sprite] = (spriteState[63 + sprite] << 8) + 20 + side * 215;
							spriteState[21 + sprite] = 0;
							tileX = spriteState[63 + sprite];
						} else if(vertical == 1 && absInt(spriteState[28 + sprite]) < 10000) {
							spriteState[42 + sprite] = (spriteState[70 + sprite] << 8) + 20 + side * 215;
							spriteState[28 + sprite] = 0;
							tileY = spriteState[70 + sprite];
						} else {
							spriteState[91 + sprite] = 5;
							spriteState[56 + sprite] = gameTicks;
						}
					} else if(ground == 1) {
						if(spriteState[21 + sprite] > 4096)
							spriteState[21 + sprite] = 4096;
						if(spriteState[21 + sprite] < -4096)
							spriteState[21 + sprite] = -4096;
						if(spriteState[28 + sprite] > 4096)
							spriteState[28 + sprite] = 4096;
						if(spriteState[28 + sprite] < -4096)
							spriteState[28 + sprite] = -4096;
					} else if(absInt(spriteState[77 + sprite] - spriteState[35 + sprite]) + absInt(spriteState[84 + sprite] - spriteState[42 + sprite]) > 512) {
						spriteState[77 + sprite] = spriteState[35 + sprite];
						spriteState[84 + sprite] = spriteState[42 + sprite];
					}
					spriteState[63 + sprite] = tileX;
					spriteState[70 + sprite] = tileY;
					int dirX;
					int dirY;
					// The player steers by keys. The AI reads its tile flag: the low two bits set
					// x and the next two y, with 1 for plus and 2 for minus, so flag 6 gives x -1
					// and y +1.
					if(sprite == 0) {
						dirX = steerX;
						dirY = steerY;
					} else {
						int unusedSignX = 0;
						int unusedSignY = 0;
						int flag = flagAt(aheadX, aheadY);
						int aheadGround = tileTypes[tileAt(aheadX, aheadY)];
						if(flag < 1 || aheadGround == 3 || aheadGround == 1)
							flag = flagAt(tileX, tileY);
						dirX = flag % 4;
						if(dirX == 2)
							dirX = -1;
						dirY = flag >> 2;
						if(dirY == 2)
							dirY = -1;
						// With no vertical flag the AI steers against vertical drift faster than
						// 2048.
						if(dirY == 0) {
							if(spriteState[28 + sprite] > 2048)
								dirY = -1;
							else if(spriteState[28 + sprite] < -2048)
								dirY = 1;
						}
						if(spriteState[98 + sprite] != -1) {
							dirX = 0;
							dirY = 0;
						}
					}
					int signX = 0;
					if(spriteState[21 + sprite] > 0)
						signX = 1;
					else if(spriteState[21 + sprite] < 0)
						signX = -1;
					int signY = 0;
					if(spriteState[28 + sprite] > 0)
						signY = 1;
					else if(spriteState[28 + sprite] < 0)
						signY = -1;
					// Acceleration grows with skill: skill 110 gives 600 on x and 1200 on y. When
					// already moving that way it shrinks by the speed divided by 256, never below
					// 0.
					int accelX = (spriteState[119 + sprite] - 10 << 1) * 3;
					if(signX == dirX)
						accelX -= absInt(spriteState[21 + sprite] >> 8);
					if(accelX < 0)
						accelX = 0;
					int accelY = (spriteState[119 + sprite] - 10 << 2) * 3;
					if(signY == dirY)
						accelY -= absInt(spriteState[28 + sprite] >> 8);
					if(accelY < 0)
						accelY = 0;
					int maxSpeed = 16384;
					if(sprite == 0)
						maxSpeed = 16384;
					// The player gets acceleration and drag on x only while steering left or
					// right, so x speed carries on otherwise. Drag removes 32 plus 1/32 of the
					// speed, stops at zero instead of reversing, and speed is capped at 16384.
					if(sprite == 0) {
						if(dirX != 0) {
							spriteState[21] += dirX * accelX;
							spriteState[21] -= (signX << 5) + (spriteState[21] >> 5);
							if(signX == -1 && spriteState[21] > 0)
								spriteState[21] = 0;
							if(signX == 1 && spriteState[21] < 0)
								spriteState[21] = 0;
							if(spriteState[21] > maxSpeed)
								spriteState[21] = maxSpeed;
							if(spriteState[21] < -maxSpeed)
								spriteState[21] = -maxSpeed;
						}
					} else {
						spriteState[21 + sprite] += dirX * accelX;
						spriteState[21 + sprite] -= (signX << 5) + (spriteState[21 + sprite] >> 5);
						if(signX == -1 && spriteState[21 + sprite] > 0)
							spriteState[21 + sprite] = 0;
						if(signX == 1 && spriteState[21 + sprite] < 0)
							spriteState[21 + sprite] = 0;
						if(spriteState[21 + sprite] > maxSpeed)
							spriteState[21 + sprite] = maxSpeed;
						if(spriteState[21 + sprite] < -maxSpeed)
							spriteState[21 + sprite] = -maxSpeed;
					}
					spriteState[28 + sprite] += dirY * accelY;
					spriteState[28 + sprite] -= (signY << 5) + (spriteState[28 + sprite] >> 5);
					if(signY == -1 && spriteState[28 + sprite] > 0)
						spriteState[28 + sprite] = 0;
					if(signY == 1 && spriteState[28 + sprite] < 0)
						spriteState[28 + sprite] = 0;
					if(spriteState[28 + sprite] > maxSpeed)
						spriteState[28 + sprite] = maxSpeed;
					if(spriteState[28 + sprite] < -maxSpeed)
						spriteState[28 + sprite] = -maxSpeed;
					// Each 100 ms step moves speed * 3 / 512: at 16384 that is 96 units, three
					// eighths of a tile.
					spriteState[35 + sprite] += spriteState[21 + sprite] * 3 >> 9;
					spriteState[42 + sprite] += spriteState[28 + sprite] * 3 >> 9;
				}
			}

			// Sprites not falling collide within 160 units on x and 96 on y and are pushed 16
			// apart on each axis. Speeds change only on first contact, when neither was touching
			// in the last pass.
			for(int first = 0; first < 7; first++) {
				for(int second = first + 1; second < 7; second++) {
					if(spriteState[91 + first] < 5 && spriteState[91 + second] < 5 && absInt(spriteState[35 + first] - spriteState[35 + second]) < 160
							&& absInt(spriteState[42 + first] - spriteState[42 + second]) < 96) {
						spriteHit[first] = true;
						spriteHit[second] = true;
						int firstX = spriteState[35 + first];
						int firstY = spriteState[42 + first];
						int secondX = spriteState[35 + second];
						int secondY = spriteState[42 + second];
						if(firstX < secondX) {
							spriteState[35 + first] -= 16;
							spriteState[35 + second] += 16;
						} else {
							spriteState[35 + first] += 16;
							spriteState[35 + second] -= 16;
						}
						if(firstY < secondY) {
							spriteState[42 + first] -= 16;
							spriteState[42 + second] += 16;
						} else {
							spriteState[42 + first] += 16;
							spriteState[42 + second] -= 16;
						}
						if(!spriteHitPrev[first] && !spriteHitPrev[second]) {
							if(first == 0 || second == 0 && frameTime - lastBumpTick > 300)
								lastBumpTick = frameTime;
							int firstSpeedX = spriteState[21 + first];
							int firstSpeedY = spriteState[28 + first];
							int secondSpeedX = spriteState[21 + second];
							int secondSpeedY = spriteState[28 + second];
							int firstDeltaX = (secondSpeedX << 1) - firstSpeedX - spriteState[21 + first];
							int firstDeltaY = (secondSpeedY << 1) - firstSpeedY - spriteState[28 + first];
							int secondDeltaX = (firstSpeedX << 1) - secondSpeedX - spriteState[21 + second];
							int secondDeltaY = (firstSpeedY << 1) - secondSpeedY - spriteState[28 + second];
							// Weights are 64 plus the other sprite's skill deficit, at least 8.
							// With equal skill the first sprite's speed becomes twice the other's
							// minus its own: 1000 against 3000 gives 5000, and the second gets
							// -1000.
							int secondWeight = spriteState[119 + first] - spriteState[119 + second];
							int firstWeight = -secondWeight;
							firstWeight += 64;
							secondWeight += 64;
							if(firstWeight < 8)
								firstWeight = 8;
							if(secondWeight < 8)
								secondWeight = 8;
							spriteState[21 + first] += firstDeltaX * firstWeight >> 6;
							spriteState[28 + first] += firstDeltaY * firstWeight >> 6;
							spriteState[21 + second] += secondDeltaX * secondWeight >> 6;
							spriteState[28 + second] += secondDeltaY * secondWeight >> 6;
						}
					}
				}
			}
		}

		for(int sprite = 0; sprite < 7; sprite++) {
			int distance = absInt(spriteState[35 + sprite] - spriteState[35]) + absInt(spriteState[42 + sprite] - spriteState[42]);
			absInt(spriteState[112 + sprite] - spriteState[21 + sprite]);
			// Passing x 34560, which is 135 tiles, gives a sprite the next finishing place. In an
			// endless run the stored continue point is cleared when second place is given.
			if(spriteState[98 + sprite] == -1 && spriteState[35 + sprite] > 34560) {
				spriteState[98 + sprite] = nextRank;
				nextRank++;
				if(modeFlag != 0 && nextRank == 3)
					saveStats[9] = 0;
			}
		}

		// The pass flags become last pass's flags and are cleared for the next one.
		for(int sprite = 0; sprite < 7; sprite++) {
			spriteHitPrev[sprite] = spriteHit[sprite];
			spriteHit[sprite] = false;
			int speed = absInt(spriteState[21 + sprite]) + absInt(spriteState[28 + sprite] >> 1);
			// A fall lasts until the depth passes 18, following t * t / 16384 - t / 16: -12 at 256
			// ms, 0 at 1024 and 128 at 2048. After 1000 more ms the sprite returns to its safe
			// point in state 4.
			if(spriteState[91 + sprite] == 5) {
				int fallTime = gameTicks - spriteState[56 + sprite];
				if(spriteState[14 + sprite] > 18) {
					if(gameTicks - spriteState[56 + sprite] > 1000) {
						spriteState[35 + sprite] = spriteState[77 + sprite];
						spriteState[42 + sprite] = spriteState[84 + sprite];
						spriteState[63 + sprite] = spriteState[35 + sprite] >> 8;
						spriteState[70 + sprite] = spriteState[42 + sprite] >> 8;
						spriteState[91 + sprite] = 4;
						spriteState[21 + sprite] = 0;
						spriteState[28 + sprite] = 0;
					}
				} else {
					spriteState[14 + sprite] = (fallTime * fallTime >> 14) - (fallTime >> 4);
					spriteState[sprite] = spriteState[21 + sprite] * fallTime * 3 >> 16;
					spriteState[7 + sprite] = spriteState[28 + sprite] * fallTime * 3 >> 16;
					if(spriteState[14 + sprite] > 18)
						spriteState[56 + sprite] = gameTicks;
				}
			} else {
				spriteState[sprite] = 0;
				spriteState[7 + sprite] = 0;
				spriteState[14 + sprite] = 0;
				// A sprite below speed 256 goes through state 0 for a second after stopping, 3
				// until 1500 ms and then 4. Fast sprites moving right use state 2 and slower ones
				// state 1.
				if(speed < 256) {
					if(spriteState[91 + sprite] == 1 || spriteState[91 + sprite] == 2)
						spriteState[56 + sprite] = gameTicks;
					if(gameTicks - spriteState[56 + sprite] < 1000)
						spriteState[91 + sprite] = 0;
					else if(gameTicks - spriteState[56 + sprite] < 1500)
						spriteState[91 + sprite] = 3;
					else
						spriteState[91 + sprite] = 4;
				} else if(spriteState[91 + sprite] == 4) {
					spriteState[91 + sprite] = 3;
				} else if(speed >= 10000 && spriteState[21 + sprite] >= 0) {
					if(spriteState[91 + sprite] != 2)
						spriteState[56 + sprite] = 0;
					spriteState[91 + sprite] = 2;
					speed -= 5000;
				} else {
					if(spriteState[91 + sprite] != 1)
						spriteState[56 + sprite] = 0;
					spriteState[91 + sprite] = 1;
				}
				// The animation timer advances with speed, 5000 less in state 2, so frames cycle
				// faster when moving fast.
				spriteState[56 + sprite] += frameStep * speed * 2 >> 14;
			}
			if(spriteState[35 + sprite] > mapWidth << 8)
				spriteState[35 + sprite] = 0;
		}
	}

	/**
	 * A selection sort of the draw order by y, so sprites lower on the screen are drawn later and
	 * overlap the others.
	 */
	public static void sortSprites() {
		for(int i = 0; i < 7; i++)
			spriteState[49 + i] = i;

		for(int i = 0; i < 7; i++) {
			int lowestY = spriteState[42 + spriteState[49 + i]];
			int lowest = i;
			for(int j = i + 1; j < 7; j++) {
				if(spriteState[42 + spriteState[49 + j]] < lowestY) {
					lowestY = spriteState[42 + spriteState[49 + j]];
					lowest = j;
				}
			}
			if(lowest != i) {
				int swap = spriteState[49 + i];
				spriteState[49 + i] = spriteState[49 + lowest];
				spriteState[49 + lowest] = swap;
			}
		}
	}

	/**
	 * States 1 and 2 cycle frames 3 to 9 and 10 to 16 using timer / 128 plus the sprite number,
	 * which keeps sprites out of step.
	 */
	public static void drawSprites() {
		for(int i = 0; i < 7; i++) {
			int sprite = spriteState[49 + i];
			int anim = 0;
			switch(spriteState[91 + sprite]) {
				case 0:
					anim = 0;
					break;

				case 1:
					anim = ((spriteState[56 + sprite] >> 7) + sprite) % 7 + 3;
					break;

				case 2:
					anim = ((spriteState[56 + sprite] >> 7) + sprite) % 7 + 10;
					break;

				case 3:
					anim = 1;
					break;

				case 4:
					anim = 2;
					break;

				case 5:
					anim = 0;
					break;
			}
			// World units become pixels through * 16 >> 8, since 256 units span a 16-pixel tile.
			int screenX = (spriteState[35 + sprite] - cameraX) * 16 >> 8;
			int screenY = ((spriteState[42 + sprite] - cameraY) * 16 >> 8) + 4;
			byte frame = animFrames[anim];
			int offsetIndex = frame * 2;
			byte offsetX = frameOffsets[offsetIndex];
			byte offsetY = frameOffsets[offsetIndex + 1];
			int icon = sprite;
			if(icon > 6)
				icon = 6;
			if(spriteState[91 + sprite] == 5)
				drawImageAt(graphics, screenX + (spriteState[sprite] * 16 >> 8), screenY - offsetY + 2 + (spriteState[7 + sprite] * 16 >> 8) + 21, Graphics.BOTTOM | Graphics.HCENTER, 68, 0);
			// AI sprites with skill 95 or more use images 66 and 67; all others use image 40 +
			// frame shifted by the frame's x offset.
			if(spriteState[119 + icon] >= 95 && icon != 0) {
				int shift = 13;
				offsetY = 21;
				drawImageAt(graphics, screenX - shift, screenY, Graphics.BOTTOM | Graphics.LEFT, 66 + frame % 2, 0);
			} else {
				drawImageAt(graphics, screenX - offsetX, screenY, Graphics.BOTTOM | Graphics.LEFT, 40 + frame, 0);
			}
			// Image 8 + sprite follows the fall offsets and depth; past depth 18 image 15 is drawn
			// instead, and the cup leader also gets image 65 above it.
			if(spriteState[14 + sprite] > 18)
				icon = 7;
			drawImageAt(graphics, screenX + (spriteState[sprite] * 16 >> 8), screenY - offsetY + 2 + (spriteState[7 + sprite] * 16 >> 8) + spriteState[14 + sprite], Graphics.BOTTOM | Graphics.HCENTER, 8 + icon, 0);
			if(icon == highlightIndex)
				drawImageAt(graphics, screenX + (spriteState[sprite] * 16 >> 8),
						screenY - offsetY + 2 + (spriteState[7 + sprite] * 16 >> 8) + spriteState[14 + sprite] - 21 - 2, Graphics.BOTTOM | Graphics.HCENTER, 65, 0);
		}
	}

	/**
	 * Rows are 24 pixels from y 15 up to the soft-key space. With a 12-pixel font two rows fit,
	 * and a player in row index 4 gives scrollTop 4 - 2 + 1 = 3, the player's row at the bottom.
	 */
	public static void computeScroll(int list) {
		int rowY = 15;
		int rows = 0;
		while(rowY < 79 - fontSmall.getHeight() - 21) {
			rowY += 24;
			rows++;
		}
		int playerRow = 0;
		for(int i = 0; i < 7; i++) {
			int sprite;
			if(list == 0)
				sprite = rankOrder[i];
			else
				sprite = rankSlots[i];
			if(sprite == 0)
				playerRow = i;
		}
		visibleRows = rows;
		scrollTop = playerRow - visibleRows + 1;
		if(scrollTop < 0)
			scrollTop = 0;
	}

	/**
	 * Clamped to 0 through 7 - visibleRows.
	 */
	public static void scrollBy(int delta) {
		scrollTop += delta;
		if(scrollTop < 0)
			scrollTop = 0;
		if(scrollTop >= 7 - visibleRows)
			scrollTop = 7 - visibleRows;
	}

	/**
	 * Mixes each channel separately: ratio 0 gives colorA, and ratio 128 averages the two.
	 */
	public static int blendColor(int colorA, int colorB, int ratio) {
		int inverse = 256 - ratio;
		return (((colorA & 0xff) * inverse + (colorB & 0xff) * ratio) >> 8)
				+ (((colorA >> 8 & 0xff) * inverse + (colorB >> 8 & 0xff) * ratio) >> 8 << 8)
				+ (((colorA >> 16 & 0xff) * inverse + (colorB >> 16 & 0xff) * ratio) >> 8 << 16);
	}

	/**
	 * The gradient reuses the intro's 15 bands; three lines follow from y 4, three pixels apart.
	 */
	public static void drawBackground() {
		int topColor = 1079247;
		int bottomColor = 9568;
		if(brightBackground) {
			topColor = 11586268;
			bottomColor = 5267312;
		}
		for(int band = 0; band < 15; band++) {
			int top = band * 80 >> 4;
			int bottom = (band + 1) * 80 >> 4;
			int color = blendColor(topColor, bottomColor, band << 4);
			graphics.setColor(color);
			graphics.fillRect(0, top, 101, bottom);
		}

		int lineY = 4;
		if(brightBackground)
			graphics.setColor(16777215);
		else
			graphics.setColor(37119);
		for(int i = 0; i < 3; i++) {
			graphics.fillRect(0, lineY, 101, 1);
			lineY += 3;
		}

		brightBackground = false;
	}

	/**
	 * List 0 shows race places with this race's points, list 1 the cup standings with totals on
	 * the light background. The player's row flashes with blinkOn.
	 */
	public static void drawScoreScreen(int list) {
		if(list == 1)
			brightBackground = true;
		drawBackground();
		graphics.setColor(0);
		String title;
		if(list == 1)
			title = strings[43 + levelIndex];
		else
			title = strings[90 + raceIndex % 9];
		drawText(graphics, 1, title, 50, 5, Graphics.TOP | Graphics.HCENTER);
		int row = scrollTop;
		int rowY = 15;
		int height = fontSmall.getHeight();
		if(list == 1 && row == 0)
			drawImageAt(graphics, 21, rowY - 3, Graphics.BOTTOM | Graphics.HCENTER, 65, 0);
		while(rowY < 79 - fontSmall.getHeight() - 21 && row < 7) {
			int sprite;
			if(list == 0)
				sprite = rankOrder[row];
			else
				sprite = rankSlots[row];
			String number = new StringBuffer().append(row + 1).append('.').toString();
			int textY = rowY + 21 - fontSmall.getHeight();
			if(sprite == 0 && blinkOn) {
				graphics.setColor(14737632);
				graphics.fillRect(0, rowY - 1, 101, 24);
			}
			drawOutlinedText(graphics, 0, number, 0, 6336767, 2, textY, Graphics.TOP | Graphics.LEFT);
			drawImageAt(graphics, 15, rowY, Graphics.TOP | Graphics.LEFT, 8 + sprite, 0);
			int nameColor = 6336767;
			if(list == 1)
				nameColor = 16777215;
			drawOutlinedText(graphics, 0, strings[53 + sprite], 0, nameColor, 32, textY, Graphics.TOP | Graphics.LEFT);
			int pointsX = 101 - height;
			int points;
			if(list == 0)
				points = racePoints[stageIndex * 7 + sprite];
			else
				points = racePoints[21 + sprite];
			String pointsText = new StringBuffer().append(points).toString();
			drawOutlinedText(graphics, 0, pointsText, 0, 16777215, pointsX, textY, Graphics.TOP | Graphics.HCENTER);
			row++;
			rowY += 24;
			graphics.setColor(37119);
			if(list == 1)
				graphics.setColor(14737632);
			graphics.fillRect(0, rowY - 2, 101, 1);
		}
		boolean showUp = false;
		boolean showDown = false;
		if(scrollTop > 0)
			showUp = true;
		if(scrollTop < 7 - visibleRows)
			showDown = true;
		drawScrollArrows(showUp, showDown);
	}

	/**
	 * Lines join the three points of each cup; index i % 3 == 0 starts a new cup, so cups are
	 * never linked. The chosen cup is drawn in 0x00FFFF.
	 */
	public static void drawCupMap(int cup, int race) {
		drawBackground();
		int originX = 4;
		int originY = 22;
		drawImageAt(graphics, originX, originY, Graphics.TOP | Graphics.LEFT, 1, 0);
		int previousX = 0;
		int previousY = 0;
		int raceInCup = race - cup * 3;
		for(int i = 0; i < 9; i++) {
			int x = gridPoints[i * 2] + originX;
			int y = gridPoints[i * 2 + 1] + originY;
			if(i < cup * 3 + 3 && i >= cup * 3)
				graphics.setColor(0xffff);
			else
				graphics.setColor(6710920);
			if(i % 3 != 0)
				graphics.drawLine(x, y, previousX, previousY);
			previousX = x;
			previousY = y;
		}

		for(int i = 0; i < 9; i++) {
			int frame = 0;
			short x = gridPoints[i * 2];
			short y = gridPoints[i * 2 + 1];
			// Node images: 2 for other cups, 3 for the chosen cup, 4 for the current race at a
			// cup's first point, and 6 for a cup whose previous cup has not been won.
			if(i < cup * 3 + 3 && i >= cup * 3)
				frame = 1;
			if(race == i && raceInCup == 0)
				frame = 2;
			if(cup > 0 && saveStats[1 + cup - 1 + 1] == 0 && frame == 1)
				frame = 4;
			drawImageAt(graphics, originX + x, originY + y, Graphics.VCENTER | Graphics.HCENTER, 2 + frame, 0);
		}

		// From a cup's second race on, a marker moves from the previous point to the current one
		// over 2048 ms and blinks until it arrives; at 1024 ms it sits halfway.
		if(raceInCup > 0) {
			if(race != lastMarkerRace)
				markerStartTick = frameTime;
			int progress = frameTime - markerStartTick;
			int blink = (frameTime >> 8) % 2;
			if(progress > 2048) {
				progress = 2048;
				blink = 0;
			}
			int rest = 2048 - progress;
			int x = gridPoints[race * 2] * progress + gridPoints[race * 2 - 2] * rest >> 11;
			int y = gridPoints[race * 2 + 1] * progress + gridPoints[race * 2 - 1] * rest >> 11;
			drawImageAt(graphics, originX + x, originY + y, Graphics.VCENTER | Graphics.HCENTER, 4 + blink, 0);
			lastMarkerRace = race;
		} else {
			lastMarkerRace = -1;
		}
	}

	/**
	 * Default scores fall by 1000 per rank: 10000 for rank 0 down to 1000 for rank 9.
	 */
	public static int scoreForRank(int slot, int rank) {
		return 10000 - 1000 * rank;
	}

	/**
	 * Ranks 0 to 6 take strings 59 down to 53, and ranks 7 to 9 strings 50 to 52.
	 */
	public static String rankName(int slot, int rank) {
		if(rank < 7)
			return strings[59 - rank];
		else
			return strings[50 + rank - 7];
	}

	public static int rankBonus(int slot, int rank) {
		return -1;
	}

	public static void setMode(int mode, int level) {
		modeFlag = mode;
		levelIndex = level;
	}

	public static void setSpeed(int value) {
		speedBonus = value;
	}

	/**
	 * Tables are read from resource "b0" at byte offsets 0, 20, 40, 57 and 91; gridPoints' 36
	 * bytes give nine points.
	 */
	public static void loadSpriteTables() {
		startOffsetsX = loadShorts(0, 0, 20, null);
		startOffsetsY = loadShorts(0, 20, 20, null);
		gridPoints = loadShorts(0, 91, 36, null);
		animFrames = loadBytes(0, 40, 17, null);
		frameOffsets = loadBytes(0, 57, 34, null);
	}

	public static void startLevel() {
		startSeconds = currentTimeSeconds();
		quitRequested = false;
		loadImageGroup(4);
		loadImageGroup(3);
		loadStrings(2);
		for(int i = 0; i < racePoints.length; i++) {
			racePlaces[i] = 0;
			racePoints[i] = 0;
		}

		highlightIndex = -1;
		// A cup uses tile set cup + 1 and starts at race cup * 3.
		if(modeFlag == 0) {
			frameDirty = true;
			trackSet = levelIndex + 1;
			stageIndex = 0;
			raceIndex = levelIndex * 3;
			initLevel();
		} else {
			// A new endless run is tagged with the current time; a continued one reuses the stored
			// start, so addRecord updates one row per run.
			if(levelIndex != 0)
				startSeconds = saveStats[11];
			saveStats[11] = startSeconds;
			raceIndex = levelIndex;
			// The tile set follows race / 9: race 0 gives set 2, race 9 set 3 and race 18 set 1.
			trackSet = (1 + raceIndex / 9) % 3;
			trackSet++;
			levelIndex = 0;
			initLevel();
			showMessage(strings[76], true, -1, 2);
		}
		System.gc();
	}

	/**
	 * A cup race starts on the cup map with the timer paused until a menu key. An endless race
	 * counts down at once and stores race + 1 so it can be continued.
	 */
	public static void initLevel() {
		loadTrack();
		initSprites();
		clearKeyState();
		cameraDriftX = 0;
		cameraDriftY = 0;
		playerPlace = 6;
		nextRank = 1;
		lastGameState = -1;
		if(modeFlag == 0) {
			gameState = 1;
			timerPaused = true;
		} else {
			gameState = 2;
			timerPaused = false;
			saveStats[9] = raceIndex + 1;
		}
		saveStats();
		raceStartTick = gameTicks;
		sortSprites();
		messageTimeout = -1;
		messageShown = false;
	}

	public static void requestQuit() {
		quitRequested = true;
	}

	/**
	 * Frees every race image group, including all three tile sets, and the race strings.
	 */
	public static void endLevel() {
		unloadImageGroup(4);
		unloadImageGroup(3);
		unloadImageGroup(7);
		unloadImageGroup(5);
		unloadImageGroup(2);
		clearStrings(2);
	}

	public static void handleGameKey(int key) {
		// While a modal message shows, menu keys only page through it.
		if(messageModal) {
			if(containsCode(key, keysMenu))
				finishMessage();
			return;
		}
		if(gameState == 1) {
			if(containsCode(key, keysMenu)) {
				messageAction = 2;
				finishMessage();
			}
			return;
		}
		// Up and down scroll both results lists. Race results lead to standings (action 5), and
		// standings lead to the next race (action 1) or, after the third race, out of the cup
		// (action 3).
		if(gameState == 5 || gameState == 6) {
			if(containsCode(key, keysUp))
				scrollBy(-1);
			if(containsCode(key, keysDown))
				scrollBy(1);
		}
		if(gameState == 5) {
			if(containsCode(key, keysMenu)) {
				messageAction = 5;
				finishMessage();
			}
			return;
		}
		if(gameState == 6) {
			if(containsCode(key, keysMenu)) {
				if(stageIndex < 2)
					messageAction = 1;
				else
					messageAction = 3;
				finishMessage();
			}
			return;
		}
		// During the race a back key opens the pause menu.
		if(containsCode(key, keysBack))
			pauseGame();
	}

	public static void gameKeyReleased(int key) {}

	/**
	 * Lays text out 77 pixels wide and 66 high in the medium font. With a 14-pixel font and 3
	 * lines the box is 46 high and starts at 75 - 46 - 2 = 27. A timeout of -1 means no automatic
	 * close.
	 */
	public static void showMessage(String text, boolean modal, int timeout, int action) {
		layoutText(1, text, 77, 66);
		messageShown = true;
		messageModal = modal;
		messagePage = 0;
		messageTimeout = timeout;
		messageAction = action;
		int lines = linesPerPage;
		if(lineCount < lines)
			lines = lineCount;
		messageHeight = fontMedium.getHeight() * lines + 4;
		messageY = 75 - messageHeight - 2;
		if(pageCount == 1) {}
		// Modal messages freeze race time and drop queued keys so a key already held does not
		// dismiss them at once.
		if(messageModal) {
			timerPaused = true;
			clearKeyState();
		}
		messageStart = frameTime;
	}

	/**
	 * An unfinished sprite's provisional place is the highest place given plus 1 plus the
	 * unfinished sprites ahead of it: after places 1 and 2, one with two ahead gets 5. It is kept
	 * in the sprite's x-speed slot.
	 */
	public static void rankSprites() {
		for(int i = 0; i < 7; i++) {
			if(spriteState[98 + i] == -1) {
				int best = 0;
				int ahead = 0;
				int posX = spriteState[35 + i];
				for(int j = 0; j < 7; j++) {
					int place = spriteState[98 + j];
					if(place > best)
						best = place;
					if(place == -1 && spriteState[35 + j] > posX)
						ahead++;
				}
				spriteState[21 + i] = best + 1 + ahead;
			}
		}

		for(int i = 0; i < 7; i++) {
			int place = spriteState[98 + i];
			if(place == -1)
				place = spriteState[21 + i];
			racePlaces[stageIndex * 7 + i] = place;
			// Points are (7 - place) * (speedBonus + 1): first place earns 6 at speed 0 and 12 at
			// speed 1.
			int points = (7 - place) * (speedBonus + 1);
			racePoints[stageIndex * 7 + i] = points;
			rankOrder[place - 1] = i;
		}

		for(int i = 0; i < 7; i++) {
			int total = 0;
			for(int race = 0; race <= stageIndex; race++)
				total += racePoints[race * 7 + i];

			racePoints[21 + i] = total;
			racePlaces[21 + i] = -1;
		}

		// Overall order picks the highest total left each pass; a strict comparison gives ties to
		// the lower sprite number.
		for(int i = 0; i < 7; i++) {
			int bestPoints = -1;
			int bestSprite = -1;
			for(int j = 0; j < 7; j++) {
				if(racePlaces[21 + j] == -1) {
					int points = racePoints[21 + j];
					if(points > bestPoints) {
						bestPoints = points;
						bestSprite = j;
					}
				}
			}
			racePlaces[21 + bestSprite] = i + 1;
			rankSlots[i] = bestSprite;
		}

		highlightIndex = rankSlots[0];
	}

	/**
	 * A modal message advances one page per call and acts only after its last page. A timed
	 * message acts as soon as it is finished.
	 */
	public static void finishMessage() {
		frameDirty = true;
		if(messageModal) {
			messagePage++;
			messageStart = frameTime;
			if(messagePage < pageCount)
				return;
			messageModal = false;
			timerPaused = false;
		}
		messageShown = false;
		switch(messageAction) {
			// Action 1 starts the next race: in a cup the next stage, in an endless run the same
			// tile set until every ninth race moves it on from 1 to 2 to 3 and back.
			case 1:
				raceIndex++;
				if(modeFlag == 0) {
					stageIndex++;
				} else if(raceIndex % 9 == 0) {
					trackSet++;
					if(trackSet > 3)
						trackSet = 1;
				}
				initLevel();
				break;

			case 2:
				timerPaused = false;
				gameState = 2;
				break;

			// Actions 3 and 6 end the session and return to cup select (menu 9) or the high scores
			// (menu 5); actions 4 and 5 open the two results lists.
			case 3:
				timerPaused = false;
				setReturnMenu(9);
				quitRequested = true;
				break;

			case 4:
				gameState = 5;
				timerPaused = true;
				computeScroll(0);
				break;

			case 5:
				gameState = 6;
				timerPaused = true;
				computeScroll(1);
				break;

			case 6:
				timerPaused = false;
				setReturnMenu(5);
				quitRequested = true;
				break;
		}
	}

	public static void drawMessageBox() {
		graphics.setColor(16777215);
		graphics.fillRect(6, messageY, 89, messageHeight);
		graphics.setColor(0);
		graphics.drawRect(6, messageY, 89, messageHeight);
		drawTextLines(graphics, 1, 12, messageY + 2, messagePage * linesPerPage);
	}

	public static String ordinalSuffix(int place) {
		switch(place) {
			case 1:
				return strings[72];

			case 2:
				return strings[73];

			case 3:
				return strings[74];

			default:
				return strings[75];
		}
	}

	/**
	 * Returns false only when quitting. It requests a frame on every call and stops after timed
	 * messages while the timer is paused, so paused states do not advance.
	 */
	public static boolean updateGame() {
		drawOverlay = false;
		if(quitRequested) {
			applyUnlocks();
			return false;
		}
		if(gameState == 1)
			drawOverlay = true;
		else if(timerPaused)
			drawOverlay = true;
		needsRepaint = true;
		if(messageShown && messageTimeout != -1 && frameTime - messageStart > messageTimeout)
			finishMessage();
		if(timerPaused)
			return true;
		if(lastGameState != gameState) {
			stateStartTick = gameTicks;
			lastGameState = gameState;
		}
		switch(gameState) {
			case 2:
				if(gameTicks - stateStartTick > 4000)
					gameState = 3;
				break;

			case 3:
				updateSprites();
				sortSprites();
				// The player finishing ends the race, since its place in spriteState[98] is set.
				if(spriteState[98] != -1) {
					if(modeFlag == 0) {
						rankSprites();
						int finishPlace = spriteState[98];
						gameState = 4;
						int overallPlace = racePlaces[21];
						int overallPoints = racePoints[21];
						int wonRace = 0;
						if(spriteState[98] == 1)
							wonRace = 1;
						int leading = 0;
						if(overallPlace == 1)
							leading = 1;
						String[] raceValues = new String[3];
						raceValues[0] = new StringBuffer().append(spriteState[98]).append(ordinalSuffix(spriteState[98])).toString();
						raceValues[1] = new StringBuffer().append(overallPlace).append(ordinalSuffix(overallPlace)).toString();
						raceValues[2] = new StringBuffer().append(overallPoints).toString();
						String text;
						// After the last cup race the cup is marked won if the player leads
						// overall, the next cup is remembered, and the best points are kept. Text
						// depends on leading overall, the cup and whether it was won before.
						if(stageIndex < 2) {
							text = strings[79 + wonRace];
						} else {
							int wasWon = saveStats[1 + levelIndex + 1];
							if(overallPlace == 1) {
								if(levelIndex < 2)
									saveStats[10] = levelIndex + 1;
								saveStats[1 + levelIndex + 1] = 1;
							}
							if(saveStats[4 + levelIndex + 1] < overallPoints)
								saveStats[4 + levelIndex + 1] = overallPoints;
							saveStats();
							applyUnlocks();
							if(leading == 0)
								text = strings[81 + wonRace];
							else
								text = strings[83 + levelIndex + wasWon * 3];
						}
						showMessage(fillPlaceholders(text, raceValues), true, -1, 4);
						break;
					}
					// Endless score: race 4 finished second gives 5000 - 200 plus 0 to 99. Placing
					// in the top three continues the run; otherwise it ends.
					int score = (raceIndex + 1) * 1000 - spriteState[98] * 100 + randomPositive() % 100;
					gameState = 4;
					String[] recordValues = new String[3];
					recordValues[0] = new StringBuffer().append(raceIndex + 1).toString();
					recordValues[1] = new StringBuffer().append(spriteState[98]).append(ordinalSuffix(spriteState[98])).toString();
					recordValues[2] = new StringBuffer().append(score).toString();
					addRecord(0, null, score, 0, startSeconds, null);
					if(spriteState[98] <= 3) {
						showMessage(fillPlaceholders(strings[77], recordValues), true, -1, 1);
						break;
					}
					showMessage(fillPlaceholders(strings[78], recordValues), true, -1, 6);
				}
				break;
		}
		// The camera keeps the player 192 units from the left and 864 from the top, plus fall
		// offsets and drift.
		cameraX = spriteState[35] - 192 + spriteState[0] + cameraDriftX;
		cameraY = spriteState[42] + spriteState[7] - 864 + cameraDriftY;
		// Three countdown messages appear at 0, 2 and 4 seconds after the race start, each for
		// 1000 ms; lastCountdown shows each only once.
		int seconds = (gameTicks - raceStartTick) / 1000;
		if(lastCountdown != seconds && seconds < 5) {
			if(seconds == 0)
				showMessage(strings[69], false, 1000, 0);
			else if(seconds == 2)
				showMessage(strings[70], false, 1000, 0);
			else if(seconds == 4)
				showMessage(strings[71], false, 1000, 0);
		}
		lastCountdown = seconds;
		return true;
	}

	public static void drawGame() {
		// The cup map alternates the track caption between strings 90 + track and 99 + track every
		// second.
		if(gameState == 1) {
			drawCupMap(levelIndex, raceIndex);
			graphics.setColor(0);
			drawText(graphics, 1, strings[43 + levelIndex], 50, 5, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(6336767);
			String trackName;
			if(frameTime % 2000 > 1000)
				trackName = strings[90 + raceIndex % 9];
			else
				trackName = strings[99 + raceIndex % 9];
			drawText(graphics, 1, trackName, 50, 80 - fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
		} else if(gameState != 5 && gameState != 6) {
			setClipRect(graphics, 0, 0, 101, 80);
			drawMap();
			drawSprites();
			setClipRect(graphics, 0, 0, 101, 80);
			graphics.setColor(16777215);
			// Place counts AI sprites that have finished or are further right, or comes from the
			// finish place; it selects image 58 + place.
			int place = 0;
			int playerX = spriteState[35];
			if(spriteState[98] == -1) {
				for(int i = 1; i < 7; i++) {
					if(spriteState[98 + i] != -1 || spriteState[35 + i] > playerX)
						place++;
				}
			} else {
				place = spriteState[98] - 1;
			}
			playerPlace = place;
			drawImageAt(graphics, 101, 80, Graphics.BOTTOM | Graphics.RIGHT, 57, 0);
			drawImageAt(graphics, 90, 78, Graphics.BOTTOM | Graphics.RIGHT, 58 + place, 0);
			if(messageShown)
				drawMessageBox();
		} else {
			drawScoreScreen(gameState - 5);
		}
		// Image 7 blinks in the corner while the race is paused or on the cup map.
		if(drawOverlay && blinkOn)
			drawImageAt(graphics, 101, 80, Graphics.BOTTOM | Graphics.RIGHT, 7, 0);
		frameDirty = false;
	}

	// Redraws the loading screen while resources load and rotates through the tips.
	public static void tickFrame(int sceneIndex, int action) {
		// resetTimer can put frameTime below the stored times; pushing them far back makes the
		// next check fire.
		if(lastLoadingTick > frameTime)
			lastLoadingTick = -65536;
		if(lastTipTick > frameTime)
			lastTipTick = -65536;
		// Redraws at most once per 200 ms. Each tip page stays 1200 plus 700 per line ms, and
		// another layout replacing the tip, shown by lastPageStart no longer being 65536, jumps to
		// the next tip.
		if(frameTime - lastLoadingTick > 200) {
			if(tipsEnabled && (frameTime - lastTipTick > 1200 + 700 * tipStep || lastPageStart != 65536)) {
				tipLine += tipStep;
				if(lastPageStart != 65536)
					tipLine = lineCount;
				// Tips cycle 1 to 8 through strings 61 to 68; lastPageStart 65536 marks the
				// current layout as a tip.
				if(saveStats[8] == -1 || tipLine >= lineCount) {
					saveStats[8]++;
					if(saveStats[8] >= 9)
						saveStats[8] = 1;
					tipLine = 0;
					layoutText(0, strings[61 + saveStats[8] - 1], 95, 80 - (15 + fontSmall.getHeight() + 21 + 5));
					lastPageStart = 65536;
					tipStep = linesPerPage;
				}
				lastTipTick = frameTime;
			}
			refreshScreen();
			lastLoadingTick = frameTime;
		}
	}

	/**
	 * A row of squares every 12 pixels scrolls one pixel per 64 ms. Tip n shows string 52 + n and
	 * image 7 + n above its text.
	 */
	public static void drawLoadingScreen() {
		int offset = frameTime >> 6;
		drawBackground();
		graphics.setColor(37119);
		for(int x = offset % 12 - 6; x < 101; x += 12)
			graphics.fillRect(x, 5 + ((fontMedium.getHeight() >> 1) - 3), 6, 6);

		graphics.setColor(0);
		drawText(graphics, 1, strings[46], 50, 5, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(6336767);
		if(tipsEnabled && lastPageStart == 65536) {
			int textY = 15;
			drawText(graphics, 0, strings[53 + saveStats[8] - 1], 50, textY, Graphics.TOP | Graphics.HCENTER);
			int imageY = textY + fontSmall.getHeight();
			drawImageAt(graphics, 50, imageY, Graphics.TOP | Graphics.HCENTER, 8 + saveStats[8] - 1, 0);
			drawTextLines(graphics, 0, 3, 15 + fontSmall.getHeight() + 21 + 5, tipLine);
		}
	}

	/**
	 * The thread is created here but not started in this class.
	 */
	public GameCanvas(GameHost owner) {
		host = owner;
		instance = this;
		gameThread = new Thread(this);
	}

	static {
		// Running totals of imageGroupSizes: group 2 starts at 1 + 15 = 16.
		imageGroupStarts = (new short[] { 0, 1, 16, 40, 57, 69, 93, 100 });
		imageDataLengths = (new int[] { 906, 3226, 55, 87, 363, 363, 87, 295, 258, 258, 300, 258, 258, 306, 279, 240, 262, 262, 262, 262,
				262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 847,
				1094, 756, 942, 990, 798, 760, 708, 1026, 1050, 708, 874, 1029, 966, 924, 506, 1146, 138, 110, 123, 110,
				123, 110, 110, 97, 136, 615, 615, 39, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262,
				262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 894, 894, 894, 894, 894, 4374, 3117, 262, 262,
				262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262, 262,
				262 });
		// Key codes here are shifted by +63, matching keyBuffer.
		keysUp = (new int[] { 4, 113 });
		keysDown = (new int[] { 3, 119 });
		keysSelect = (new int[] { 62, 52, 116 });
		keysBack = (new int[] { 62, 59 });
		keysMenu = (new int[] { 116, 62, 52, 59 });
		keysRight = (new int[] { 1, 117 });
		keysLeft = (new int[] { 2, 115 });
		keysUpAlt = (new int[] { 4, 113 });
		keysDownAlt = (new int[] { 3, 119 });
		saveStats = new int[12];
		blockSizes = (new int[] { 20, 20, 17, 34, 36, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800,
				2800, 2800, 2800, 2800, 2800 });
		fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		fontSystem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lastFontKind = -1;
		lastFontFrame = -1;
		lastGraphics = null;
		ihdrTag = "IHDR".getBytes();
		plteTag = "PLTE".getBytes();
		trnsTag = "tRNS".getBytes();
		iendTag = "IEND".getBytes();
		idatTag = "IDAT".getBytes();
		palettesLoaded = false;
		// chunkBuffer fits a 4087-byte stored block with its 5-byte header; rawBuffer holds packed
		// input and PNG output together.
		chunkBuffer = new byte[4096];
		rawBuffer = new byte[5676];
		// 124 slots, the total of imageGroupSizes.
		images = new Image[124];
		clipX = 0;
		clipY = 0;
		clipW = 101;
		clipH = 80;
		recordSlot = -1;
		// 113 strings, the last value in stringRanges.
		strings = new String[113];
		stringRanges = (new short[] { 0, 24, 69, 108, 113 });
		stringOffsets = (new short[] { 0, 2066, 3158, 4913 });
		// 20 queued events; 188 held flags cover shifted codes 0 to 187, raw codes -63 to 124.
		keyBuffer = new byte[20];
		keyHeld = new boolean[188];
		keyPressedFlags = new boolean[20];
		keyCount = 0;
		repaintPending = false;
		frameTimes = new int[4];
		menuItemData = (new int[] { 0, 3, 2, 41, 1, 3, 0, 3, 2, 0x10001, 0, 35, 3, 0x50001, 0, 4, 4, 0x10002, 0, 36, 5, 0x30001, 0, 5,
				6, 0x40001, 0, 6, 7, 2, 0, 38, 8, 0x10003, 0, 39, 9, 2, 0, 29, 12, 0x10002, 0, 8, 10, 2, 0, -1, 11, 2, 0, -1 });
		menuTableData = (new int[] { 0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5, 1, 0, 35, 1, 2, 4, 2, 0, 40, 3, 2, 7, 2, 8, 3, 1, 5, 1, 4, 1,
				6, 0x10001, 5, 1, 4, 2 });
		sequenceBuilt = false;
		menusBuilt = false;
		// 24 items of three ints, 19 menus, a five-level stack and eight visible list rows.
		menuItems = new int[72];
		menuTable = new int[19][];
		menuStack = new int[5];
		savedSelections = new int[5];
		visibleItems = new int[8];
		// Room for 100 laid-out text lines.
		lineStyles = new int[100];
		lineTexts = new String[100];
		lineRightTexts = new String[100];
		extraMenuItemData = (new int[] { 13, 0x60001, 0, 17, 14, 0x90001, 0, 18, 15, 3, 0, 19, 16, 3, 0, 20, 17, 3, 0, 21, 18, 0x80001,
				0, 9, 19, 0x50001, 0, 10, 20, 3, 0, 43, 21, 3, 0, 44, 22, 3, 0, 45 });
		extraMenuTableData = (new int[] { 8, 1, 9, 3, 11, 1, 0, 0x170001, 7, 0, 4, 2, 0, 18, 19, 6, 0, 17, 2, 0, 14, 15, 9, 2, 18,
				10, 0, 22, 2, 0, 16, 17 });
		introStart = -1;
		cheatCode = (new int[] { 105, 98, 117, 118, 115, 98 });
		cheatPos = 0;
		cheatToggled = false;
		// 140 by 20 tiles gives the 2800-byte tile and flag grids.
		mapWidth = 140;
		mapHeight = 20;
		tileTypes = (new int[] { 3, 2, 0, 0, 0, 0, 0, 3, 1, 2, 1, 2, 0, 3, 3, 2, 3, 2, 2, 3, 2, 3, 3, 3, 3 });
		unusedCounter = 0;
		spritesReady = false;
		brightBackground = false;
		lastMarkerRace = -1;
		markerStartTick = 0;
		// Four blocks of seven sprites: three races and the cup totals.
		racePlaces = new int[28];
		racePoints = new int[28];
		rankOrder = new int[7];
		rankSlots = new int[7];
		unusedTimer = 0;
		unusedIndex = 0;
		unusedScore = 0;
		tipsEnabled = false;
		lastCountdown = -1;
		lastLoadingTick = 0;
		lastTipTick = 0;
		tipLine = 0;
		tipStep = -1;
	}
}
