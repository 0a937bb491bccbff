/*
 * Runs a small racing game on a 176 by 176 canvas. Packed resource files are read into shared
 * static tables, images are rebuilt as palette PNG data and decoded, and sounds and strings are
 * loaded by group. A game thread then cycles between menus and races. Each pass of run updates the
 * smoothed clock, drains the key queue into the menu or race handlers, and advances either the
 * menu state or the race. It then asks for a repaint and waits until paint has drawn the offscreen
 * image. Every field is static and shared by the game thread, the system key and paint callbacks,
 * and the one canvas held in instance; the midlet constructor must run before run, and
 * loadIndexData must fill indexShorts and indexInts before anything else reads them.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the game thread body and CommandListener turns the two soft key commands into
 * queued key events.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener
{
	/**
	 * CRC lookup table for PNG chunks, built on the first updateCrc call.
	 */
	public static int[] crcTable;
	/**
	 * Running CRC of the chunk being written; writeChunk starts it at -1 and appends its
	 * complement.
	 */
	public static int crcValue;
	/**
	 * Write position in pngBuffer while encodePng assembles a file.
	 */
	public static int pngLength;
	/**
	 * Length of the last finished PNG, passed to createImage.
	 */
	public static int pngEnd;
	public static final byte[] chunkIhdrType = "IHDR".getBytes();
	public static final byte[] chunkPlteType = "PLTE".getBytes();
	public static final byte[] chunkTrnsType = "tRNS".getBytes();
	public static final byte[] chunkIendType = "IEND".getBytes();
	public static final byte[] chunkIdatType = "IDAT".getBytes();
	/**
	 * One RGB565 colour array per palette number. Entry 0 of each array is never read from the
	 * resource.
	 */
	public static short[][] palettes;
	public static boolean palettesLoaded = false;
	/**
	 * Scratch space for one chunk body. The largest body is a stored deflate block of 4087 pixel
	 * bytes plus its 5 header bytes, 4092 in all.
	 */
	public static byte[] chunkBuffer = new byte[4096];
	/**
	 * Holds both the packed image and the PNG built from it. decodeImage places the packed bytes
	 * at the tail, and encodePng writes the PNG from offset 0 while reading pixels further along.
	 */
	public static byte[] pngBuffer = new byte[16864];
	/**
	 * Decoded images by global index. Each image group fills a consecutive run that starts at
	 * indexShorts[38 + group].
	 */
	public static Image[] images = new Image[134];
	/**
	 * Per sound group, set only after loadSoundGroup read every sound of the group without an
	 * exception.
	 */
	public static boolean[] soundLoaded;
	/**
	 * Eleven player slots. A sound's slot number is indexShorts[50 + sound].
	 */
	public static Player[] players;
	public static ToneControl[] toneControls;
	public static PlayerListener playerListener;
	public static boolean soundReady = false;
	public static VolumeControl volumeControl;
	/**
	 * Last clip rectangle given to setClipRect, reapplied by applyClip.
	 */
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipWidth = 176;
	public static int clipHeight = 176;
	public static Graphics3D graphics3D;
	/**
	 * Fonts are chosen by id: 0 small, 1 bold medium, 2 bold large, 16 the second small font.
	 */
	public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font fontSmallAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Colour used by drawText for the shadow and outline passes.
	 */
	public static int outlineColor;
	/**
	 * setFont cache: the font is set again only when the Graphics, the frame number or the id
	 * changes.
	 */
	public static int cachedFontId = -1;
	public static int cachedFontFrame = -1;
	public static Graphics cachedGraphics = null;
	/**
	 * Number of updateTimer calls since resetTimer; it also expires the font cache every frame and
	 * drives the particle jitter.
	 */
	public static int frameCounter;
	/**
	 * Smoothed milliseconds since resetTimer, the time base for menus, blinking and messages.
	 */
	public static int smoothTime;
	/**
	 * Race clock. It advances by frameDelta only while gameRunning is true and timerFrozen is
	 * false, so paused and frozen time does not count.
	 */
	public static int stepClock;
	/**
	 * How far smoothTime moved during the latest updateTimer.
	 */
	public static int frameDelta;
	/**
	 * Flips every 300 ms of smoothTime; used for blinking highlights and hints.
	 */
	public static boolean blinkState;
	public static int lastBlinkTime;
	/**
	 * Stops stepClock while a prompt, the cup map or a result list is showing.
	 */
	public static boolean timerFrozen;
	/**
	 * Raw milliseconds since startTimeMs at the latest update.
	 */
	public static int frameTime;
	/**
	 * smoothTime as it was when the latest update began.
	 */
	public static int prevElapsed;
	/**
	 * Samples in frameHistory so far, capped at 4.
	 */
	public static int sampleCount;
	public static int averageDelta;
	/**
	 * System time at the start, truncated to int and moved forward when the clock jumps.
	 */
	public static int startTimeMs;
	/**
	 * The last four raw frame times, oldest first.
	 */
	public static int[] frameHistory = new int[4];
	/**
	 * Fifteen saved option bytes. From the code: 0 sound on, 1 vibration on, 2 volume 0 to 64, 5
	 * to 7 cup won flags, 8 to 10 best cup points, 11 current tip, 12 endless level plus 1 (0 when
	 * none), 13 last selected cup.
	 */
	public static byte[] options;
	/**
	 * One type byte per sound: 1 is a MIDI file, 11 a tone sequence, others are skipped.
	 */
	public static byte[] indexData;
	/**
	 * Fixed tables from resource "i". Offsets used here: 25 string group starts, 30 image counts,
	 * 38 first image slots, 46 sound counts, 48 first sounds, 50 player slots, 65 menu layouts,
	 * 125 menu layout starts, and from 137 four shorts per menu item (type, value, flag, label
	 * string). Key lists for codes of 65536 and up also live here.
	 */
	public static short[] indexShorts;
	/**
	 * Fixed ints from resource "i": string group positions from 0, packed image lengths from 4,
	 * sound positions from 138 and sound sizes from 153.
	 */
	public static int[] indexInts;
	/**
	 * Set once string group 1 is in; before that updateFrame does nothing, so no loading screen is
	 * drawn.
	 */
	public static boolean gameStarted;
	/**
	 * Volume read from the record. loadOptions zeroes options[2], and item 9 restores this value.
	 */
	public static byte savedVolume;
	/**
	 * The one resource stream open at a time; openStream closes the previous one.
	 */
	public static DataInputStream dataStream;
	/**
	 * Localised strings, filled group by group by loadStrings.
	 */
	public static String[] strings = new String[115];
	public static Command selectCommand;
	public static Command backCommand;
	public static String selectLabel;
	public static String backLabel;
	/**
	 * The command listener is registered on the first setSoftKey call only.
	 */
	public static boolean commandsAdded = false;
	/**
	 * Queued key events, stored as raw code + 50, with keyPressedFlags telling press from release
	 * for the same slot.
	 */
	public static int[] keyQueue = new int[20];
	/**
	 * Held state per stored code, so raw codes -50 to 59 map to slots 0 to 109.
	 */
	public static boolean[] keyStates = new boolean[110];
	public static boolean[] keyPressedFlags = new boolean[20];
	public static int keyQueueCount = 0;
	/**
	 * Set by every queued key event; the redraw wait in run keeps yielding while it is set.
	 */
	public static boolean inputPending;
	/**
	 * 176 by 176 back buffer that paint draws into before copying it to the screen.
	 */
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static Graphics drawGraphics;
	/**
	 * paint draws only when requestRedraw set this, so repaints the system starts on its own draw
	 * nothing.
	 */
	public static boolean repaintRequested = false;
	/**
	 * True once paint has finished the requested frame; the game thread polls it.
	 */
	public static boolean frameReady;
	/**
	 * A race session exists, so the menus are the pause menus rather than the main menu.
	 */
	public static boolean inLevel;
	/**
	 * The race is updated and drawn; when false the menus are.
	 */
	public static boolean gameRunning;
	/**
	 * Set by hideNotify; the game thread pauses the race on its next pass.
	 */
	public static boolean pauseRequested;
	/**
	 * While true, drawScreen draws the loading screen instead of menus or the race.
	 */
	public static boolean showingLoading;
	/**
	 * Set by the update steps when a new frame should be painted this pass.
	 */
	public static boolean needsRedraw;
	public static MainMidlet host;
	public static Thread gameThread;
	public static MainCanvas instance;
	/**
	 * Set by menu actions; updateState then returns false and run enters gameplay.
	 */
	public static boolean leaveMenus;
	public static boolean titleScreen;
	public static boolean dialogOpen;
	public static boolean titleMusicStarted;
	public static boolean menuPrepared;
	/**
	 * Item whose action waits for the yes/no dialog.
	 */
	public static int dialogItem;
	public static String dialogText;
	/**
	 * Stack of open menu ids, with the cursor of each lower level kept in savedCursors.
	 */
	public static int[] menuIds = new int[5];
	public static int[] savedCursors = new int[5];
	/**
	 * Item ids shown by the current list menu, hidden items left out.
	 */
	public static int[] visibleItems = new int[8];
	public static int menuDepth;
	public static int menuCursor;
	public static int visibleCount;
	/**
	 * Kind of the current menu: 0 item list, 1 text page, 2 cup select.
	 */
	public static int menuType;
	public static int titleIndex;
	/**
	 * First list row shown, kept so the cursor row is on screen.
	 */
	public static int scrollOffset;
	public static String infoText;
	/**
	 * Menu to push above the root on the next updateMenu, or -1.
	 */
	public static int pendingMenu;
	public static int pendingSub;
	public static int textScroll;
	/**
	 * List rows that fit between the header and the soft key row.
	 */
	public static int itemsPerPage;
	public static int dialogPage;
	/**
	 * Score table held in scoreValues, or -1 when none is loaded.
	 */
	public static int scoreTableId;
	/**
	 * Fifty ints in five columns of ten rows: score, rank, flag, time in seconds, group id.
	 * scoreNames holds ten names and then ten extra strings.
	 */
	public static int[] scoreValues;
	public static String[] scoreNames;
	/**
	 * wrapText results: lines per page, line count, page count and the largest first line for
	 * scrolling.
	 */
	public static int linesPerPage;
	public static int textLineCount;
	public static int pageCount;
	public static int maxTextScroll;
	/**
	 * Per wrapped line, the anchor used to draw it, or -65535 for a line with a left part and a
	 * right part.
	 */
	public static int[] lineFlags = new int[100];
	public static String[] lineTexts = new String[100];
	public static String[] lineSecondTexts = new String[100];
	public static int lineWidth;
	/**
	 * Arguments of the last wrapText call made with save set, used by run to wrap that text again
	 * after the menus reused the line buffers.
	 */
	public static int savedFont;
	public static int savedWidth;
	public static int savedHeight;
	public static String savedText;
	public static boolean quitRequested;
	/**
	 * Milliseconds not yet simulated; updateRacers runs physics in steps of 30 ms.
	 */
	public static int physicsAccumulator;
	/**
	 * Race phase: 1 cup map before a cup race, 2 countdown, 3 racing, 4 finished with a prompt, 5
	 * race results, 6 cup standings.
	 */
	public static int gameState;
	/**
	 * When it differs from gameState, stateStartTime is taken from stepClock.
	 */
	public static int lastGameState;
	public static int stateStartTime;
	public static int raceStartTime;
	/**
	 * Next finishing place to hand out, starting at 1.
	 */
	public static byte nextPlace;
	/**
	 * Track number, taken modulo 9 for maps and names; raceIndex is the race within a cup, 0 to 2.
	 */
	public static int levelIndex;
	public static int raceIndex;
	/**
	 * Seconds at startGame, used as the score group id so one session keeps a single table entry.
	 */
	public static int sessionStamp;
	/**
	 * 28 entries each: races 0 to 2 in blocks of seven racers, then totals from 21.
	 */
	public static int[] racePlaces;
	public static int[] racePoints;
	public static int[] raceRanking;
	public static int[] totalRanking;
	/**
	 * Camera lead in map units, eased toward the steering direction each frame.
	 */
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int crowdFrame;
	public static int nextCrowdChange;
	public static int flagFrame;
	/**
	 * Player position shown last frame, used to play a sound when it changes.
	 */
	public static int lastPosition;
	/**
	 * 0 is a three-race cup, any other value the endless run of levels.
	 */
	public static int gameMode;
	public static int cupIndex;
	public static int difficulty;
	public static boolean messageShown;
	public static boolean messageIsPrompt;
	public static int messagePage;
	public static int messageStartTime;
	public static int panelY;
	public static int panelHeight;
	public static int messageAction;
	public static int messageTimeout;
	/**
	 * Racer with the most cup points; drawRacers puts sprite 82 above it.
	 */
	public static int leaderBall;
	/**
	 * 1024 values from 0 to 4 with no two neighbours equal, picking title screen sprites.
	 */
	public static byte[] randomSeq;
	public static boolean tipsEnabled;
	public static int titleStartTime;
	public static String cupStatusText;
	/**
	 * How many keys of the six-key sequence on the cup screen have been matched.
	 */
	public static int codeStep;
	public static boolean cheatToggled;
	public static Random random;
	/**
	 * Sprite number per animation frame; frameOffsets holds an x and y byte per sprite.
	 */
	public static byte[] animFrames;
	public static byte[] frameOffsets;
	/**
	 * Tile map of the current track, 140 columns by 20 rows; directionMap gives steering hints on
	 * the same grid.
	 */
	public static byte[] tileMap;
	public static byte[] directionMap;
	/**
	 * Top-left of the view in map units, 256 per tile and 8 per screen pixel.
	 */
	public static int viewX;
	public static int viewY;
	/**
	 * Image index of tile 1 for the current tileset.
	 */
	public static int tileImageBase;
	public static short[] racerStartX;
	public static short[] racerStartY;
	/**
	 * Tileset 1 to 3, chosen by cup or by endless progress.
	 */
	public static int tileset;
	// Racer data in blocks of 7: 0 draw offset x, 7 draw offset y, 14 fall depth, 21 velocity x,
	// 28 velocity y, 35 x, 42 y, 49 draw order, 56 animation time, 63 tile x, 70 tile y,
	// 77 safe x, 84 safe y, 91 state, 98 finish place, 105 id, 112 previous velocity x, 119 skill
	public static int[] racers;
	/**
	 * Contact flags for this physics step and the step before, so a collision impulse is applied
	 * only on the first step of contact.
	 */
	public static boolean[] collided;
	public static boolean[] prevCollided;
	public static boolean physicsInit;
	public static int lastCollisionTime;
	public static int listScroll;
	public static int listVisibleRows;
	/**
	 * Makes the next drawBackground use the light colours; drawBackground clears it.
	 */
	public static boolean lightBackground;
	/**
	 * Nine map points as x, y pairs, three per cup.
	 */
	public static short[] mapPoints;
	/**
	 * Stage whose marker animation is running, or -1; mapAnimStart is its start time.
	 */
	public static int lastMapStage;
	public static int mapAnimStart;
	/**
	 * Fifteen particle slots; particleTime holds the start time, or -65536 for a free slot.
	 */
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleVx;
	public static int[] particleVy;
	public static int[] particleTime;
	/**
	 * Tile and direction maps of all nine tracks, loaded once by initGameData.
	 */
	public static byte[][] levelTiles = new byte[9][];
	public static byte[][] levelDirections = new byte[9][];
	/**
	 * Countdown second handled last frame, so each message starts once.
	 */
	public static int lastCountdown;
	public static boolean showPauseHint;
	/**
	 * Behaviour class per tile number: type 3 tiles make a racer bounce or fall, type 1 caps its
	 * speed, other types allow a new respawn point.
	 */
	public static int[] tileTypes;
	/**
	 * Loading tip state: time of the last tick, time the page was shown, first line shown and
	 * lines per page.
	 */
	public static int lastTipUpdate;
	public static int lastTipPage;
	public static int tipLine;
	public static int tipStep;

	/**
	 * Builds the 256-entry CRC-32 table with the reflected polynomial 0xedb88320 used by PNG, one
	 * entry per byte value after eight shift steps.
	 */
	public static final void buildCrcTable()
	{
		crcTable = new int[256];
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
			{
				if ((c & 1) != 0)
					c = 0xedb88320 ^ c >>> 1;
				else
					c >>>= 1;
			}
			crcTable[n] = c;
		}
	}

	/**
	 * Table-driven CRC update over the first length bytes; callers start crcValue at -1 and store
	 * its complement.
	 */
	public static final void updateCrc(byte[] data, int length)
	{
		if (crcTable == null)
			buildCrcTable();
		for (int i = 0; i < length; i++)
			crcValue = crcTable[(crcValue ^ data[i]) & 0xff] ^ crcValue >>> 8;
	}

	/**
	 * Stores value big-endian at offset in chunkBuffer, as PNG requires for sizes and the Adler-32
	 * trailer.
	 */
	public static final void putIntBe(int offset, int value)
	{
		chunkBuffer[offset] = (byte) (value >>> 24);
		chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xff);
		chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xff);
		chunkBuffer[offset + 3] = (byte) (value & 0xff);
	}

	public static final void appendBytes(byte[] data, int length)
	{
		for (int i = 0; i < length; i++)
			pngBuffer[pngLength++] = data[i];
	}

	/**
	 * Appends value big-endian to pngBuffer and advances pngLength by 4.
	 */
	public static final void appendInt(int value)
	{
		pngBuffer[pngLength++] = (byte) (value >>> 24);
		pngBuffer[pngLength++] = (byte) (value >>> 16);
		pngBuffer[pngLength++] = (byte) (value >>> 8);
		pngBuffer[pngLength++] = (byte) value;
	}

	/**
	 * Appends one PNG chunk: length, type, the first length bytes of chunkBuffer, then the CRC
	 * over type and data only.
	 */
	public static final void writeChunk(byte[] type, int length)
	{
		crcValue = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(chunkBuffer, length);
		updateCrc(type, 4);
		updateCrc(chunkBuffer, length);
		appendInt(~crcValue);
	}

	/**
	 * Turns a packed image at offset (2-byte width, 2-byte height, palette byte, then one index
	 * byte per pixel) into an 8-bit palette PNG in pngBuffer. The pixel data goes into a zlib
	 * stream of uncompressed deflate blocks spread over several IDAT chunks, which PNG reads as
	 * one stream. Returns the offset just past the pixels.
	 */
	public static final int encodePng(int offset) throws Exception
	{
		pngLength = 0;
		// PNG file signature.
		appendBytes(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}, 8);
		int width = readShortBe(offset);
		offset += 2;
		int height = readShortBe(offset);
		offset += 2;
		int paletteIndex = pngBuffer[offset];
		offset++;
		if (paletteIndex < 0)
			paletteIndex += 256;
		putIntBe(0, width);
		putIntBe(4, height);
		// Bit depth 8, colour type 3 (palette), and default compression, filter and interlace.
		chunkBuffer[8] = 8;
		chunkBuffer[9] = 3;
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		writeChunk(chunkIhdrType, 13);
		// Palette entry 0 is not filled, so its colour bytes are what the IHDR step left in
		// chunkBuffer, the top bytes of the width.
		for (int i = 1; i < palettes[paletteIndex].length; i++)
		{
			short color;
			// RGB565 is widened to 8 bits per channel by repeating the top bits, for example red
			// 31 becomes 248 + 7 = 255 and 0 stays 0.
			int r = (color = palettes[paletteIndex][i]) >> 11 & 0x1f;
			chunkBuffer[i * 3] = (byte) ((r << 3) + (r >> 2));
			int g = color >> 5 & 0x3f;
			chunkBuffer[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
			int b = color & 0x1f;
			chunkBuffer[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
		}
		writeChunk(chunkPlteType, palettes[paletteIndex].length * 3 + 3);
		// The one-byte tRNS body is chunkBuffer[0], the top byte of the width, which is 0 for any
		// width below 16777216, so palette entry 0 is fully transparent.
		writeChunk(chunkTrnsType, 1);
		// zlib header bytes 0x78 0xDA, sent as their own IDAT chunk.
		chunkBuffer[0] = 120;
		chunkBuffer[1] = -38;
		writeChunk(chunkIdatType, 2);
		// Adler-32 of the uncompressed data starts at a = 1, b = 0.
		int sumA = 1;
		int sumB = 0;
		// Each row is preceded by filter byte 0, so a 10 by 4 image sends 44 bytes.
		int left = (width + 1) * height;
		int column = 0;
		do
		{
			int block = left;
			// Blocks are capped at 4087 bytes so the 5 header bytes and the data fit chunkBuffer.
			if (left > 4087)
				block = 4087;
			left -= block;
			for (int i = 0; i < block; i++)
			{
				int pixel = 0;
				// Positions where the count is a multiple of width + 1 are filter bytes: they stay
				// 0 and use no input. For width 3, positions 0, 4 and 8 are filter bytes.
				if (column % (width + 1) != 0)
				{
					pixel = pngBuffer[offset];
					offset++;
				}
				column++;
				chunkBuffer[i + 5] = (byte) pixel;
				if (pixel < 0)
					pixel += 256;
				int sumA1 = sumA + pixel;
				int sumB1 = sumB + sumA1;
				// Reducing modulo 65521 after every byte keeps both sums far from overflow.
				sumA = sumA1 % 65521;
				sumB = sumB1 % 65521;
			}
			// Header byte 1 marks the final block, 0 another to follow; both select stored blocks.
			if (left == 0)
				chunkBuffer[0] = 1;
			else
				chunkBuffer[0] = 0;
			// LEN is little-endian and NLEN is its one's complement: 4087 (0x0FF7) gives F7 0F
			// then 08 F0.
			chunkBuffer[1] = (byte) (block & 0xff);
			chunkBuffer[2] = (byte) (block >>> 8 & 0xff);
			chunkBuffer[3] = (byte) (0xffff - block & 0xff);
			chunkBuffer[4] = (byte) (0xffff - block >>> 8 & 0xff);
			writeChunk(chunkIdatType, block + 5);
		} while (left > 0);
		// Adler-32 is b in the high half and a in the low half, sent big-endian in its own IDAT.
		putIntBe(0, (sumB << 16) + sumA);
		writeChunk(chunkIdatType, 4);
		writeChunk(chunkIendType, 0);
		pngEnd = pngLength;
		return offset;
	}

	/**
	 * Reads an unsigned big-endian short from pngBuffer.
	 */
	public static final int readShortBe(int offset)
	{
		int high = pngBuffer[offset];
		int low = pngBuffer[offset + 1];
		if (high < 0)
			high += 256;
		if (low < 0)
			low += 256;
		return (high << 8) + low;
	}

	/**
	 * Reads palettes from resource "p": a count byte, then for each palette a count byte and count
	 * - 1 shorts. Entry 0 is never stored and stays 0. Loads once; after an error palettesLoaded stays
	 * false, so the next call reads again.
	 */
	public static final void loadPalettes()
	{
		if (palettesLoaded)
			return;
		try
		{
			openStream("p", 0L);
			int paletteCount;
			// The count byte is read as unsigned, so 200 stays 200 rather than -56.
			if ((paletteCount = dataStream.readByte()) < 0)
				paletteCount += 256;
			palettes = new short[paletteCount][];
			for (int i = 0; i < paletteCount; i++)
			{
				int colorCount;
				if ((colorCount = dataStream.readByte()) < 0)
					colorCount += 256;
				palettes[i] = new short[colorCount];
				for (int j = 1; j < colorCount; j++)
					palettes[i][j] = dataStream.readShort();
			}
			palettesLoaded = true;
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Drops the palettes; the next loadImageGroup reads them again through loadPalettes.
	 */
	public static final void unloadPalettes()
	{
		palettes = null;
		palettesLoaded = false;
	}

	public static final Image createImage(byte[] data, int offset, int length)
	{
		return Image.createImage(data, offset, length);
	}

	public static final int imageHeight(int index)
	{
		return images[index].getHeight();
	}

	public static final int imageWidth(int index)
	{
		return images[index].getWidth();
	}

	/**
	 * Decodes an image group from resource "g" followed by the group number, the images stored
	 * back to back. A group counts as loaded when its first slot is filled, so a group already
	 * decoded is not read again.
	 */
	public static final void loadImageGroup(int group)
	{
		short count = indexShorts[30 + group];
		int imageIndex = indexShorts[38 + group];
		// decodeImage needs the palettes, so they are loaded before the first image.
		loadPalettes();
		if (images[imageIndex] != null)
			return;
		try
		{
			openStream(new StringBuffer("g").append(group).toString(), 0L);
			for (int i = 0; i < count; i++)
			{
				// Each image gives the loading screen a chance to tick.
				updateFrame(2, imageIndex);
				decodeImage(imageIndex);
				imageIndex++;
			}
			closeStream();
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Reads the packed bytes of image index into the tail of pngBuffer, ending one byte before the
	 * end (length 1000 starts at 15863). encodePng then writes the PNG from offset 0. Any failure
	 * leaves images[index] null.
	 */
	public static final void decodeImage(int index)
	{
		try
		{
			int length = indexInts[4 + index];
			int start = 16864 - length - 1;
			readFully(start, length, pngBuffer);
			encodePng(start);
			images[index] = createImage(pngBuffer, 0, pngEnd);
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Turns the anchor into a top-left position and draws with anchor 0, so a 20 by 10 image with
	 * HCENTER | BOTTOM at (88, 50) lands at (78, 40).
	 */
	public static final void drawSprite(Graphics graphics, int index, int x, int y, int anchor, int unused)
	{
		int w = imageWidth(index);
		int h = imageHeight(index);
		int drawX = x - horizontalOffset(anchor, w);
		int drawY = y - verticalOffset(anchor, h);
		graphics.drawImage(images[index], drawX, drawY, 0);
	}

	/**
	 * Maps a volume of 0 to 64 onto the player range and applies it to every filled slot.
	 */
	public static final void setVolume(int level)
	{
		if (players != null)
		{
			int value;
			// level * 100 >> 6 scales 64 to 100, and * 256 >> 8 leaves the value unchanged; 32
			// gives 50, and 64 gives 100, clamped to 99.
			if ((value = (level * 100 >> 6) * 256 >> 8) > 99)
				value = 99;
			else if (value < 0)
				value = 0;
			for (int i = 0; i < 11; i++)
			{
				if (players[i] != null)
				{
					volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
					volumeControl.setLevel(value);
				}
			}
			return;
		}
	}

	/**
	 * Sets up 11 empty player and tone control slots and marks both sound groups as not loaded.
	 */
	public static final void initSounds()
	{
		soundLoaded = new boolean[2];
		playerListener = new PlayerListener()
		{
			public final void playerUpdate(Player player, String s, Object o) {}
		};
		players = new Player[11];
		toneControls = new ToneControl[11];
		for (int i = 0; i < 2; i++)
			soundLoaded[i] = false;
		soundReady = true;
	}

	/**
	 * Loads a sound group from resource "s", starting at indexInts[138 + first] and walking each
	 * sound's type and size. Group 0 is loaded by initGame and group 1 by startGame. The group is
	 * marked loaded and the volume applied only when every sound succeeded; on an exception the
	 * next call tries again.
	 */
	public static final void loadSoundGroup(int group)
	{
		if (!soundReady)
			initSounds();
		if (soundLoaded[group])
			return;
		short first = indexShorts[48 + group];
		short count = indexShorts[46 + group];
		int position = indexInts[138 + first];
		try
		{
			openStream("s", position);
			for (int i = first; i < first + count; i++)
			{
				byte type = indexData[i];
				int size = indexInts[153 + i];
				if (type == 1)
				{
					short slot = indexShorts[50 + i];
					byte[] data = new byte[size];
					readFully(0, size, data);
					// MIDI data is copied into its own array and prefetched so start is quick
					// later.
					players[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), "audio/midi");
					players[slot].prefetch();
					players[slot].addPlayerListener(playerListener);
				}
				else if (type == 11)
				{
					short slot = indexShorts[50 + i];
					byte[] data = new byte[size];
					readFully(0, size, data);
					// Tone sequences go to a realised tone player through its ToneControl.
					players[slot] = Manager.createPlayer("device://tone");
					players[slot].realize();
					toneControls[slot] = (ToneControl) players[slot].getControl("ToneControl");
					toneControls[slot].setSequence(data);
				}
				else
					skipBytes(size);
			}
			soundLoaded[group] = true;
			setVolume(options[2]);
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Does nothing before initSounds, when no player slots exist.
	 */
	public static final void pauseSoundGroup(int group)
	{
		if (!soundReady)
			return;
		stopSoundGroup(group);
	}

	/**
	 * A loop count of 1 plays once; 0 becomes -1, which loops until stopped; other counts are
	 * passed on. Exceptions, such as a missing player, are swallowed.
	 */
	public static final void startPlayer(int index, int loops)
	{
		try
		{
			if (loops != 1)
			{
				if (loops == 0)
					loops = -1;
				players[index].setLoopCount(loops);
			}
			players[index].start();
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Starts a tone player; the loop count is not used.
	 */
	public static final void resumePlayer(int index, int unused)
	{
		try
		{
			players[index].start();
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Stops every loaded sound first, so only one plays at a time, and plays nothing while
	 * options[0] is 0. The second argument is not used.
	 */
	public static final void playSoundEffect(int index, int unused, int loops)
	{
		stopAllSounds();
		if (options[0] == 0)
			return;
		byte type;
		if ((type = indexData[index]) == 1)
		{
			startPlayer(indexShorts[50 + index], loops);
		}
		if (type == 11)
		{
			resumePlayer(indexShorts[50 + index], loops);
		}
	}

	/**
	 * index is a sound number; its slot comes from indexShorts[50 + index].
	 */
	public static final void stopPlayer(int index)
	{
		short slot = indexShorts[50 + index];
		byte type;
		if ((type = indexData[index]) == 1)
		{
			try
			{
				players[slot].stop();
			}
			catch (Exception e) {}
		}
		if (type == 11)
		{
			try
			{
				players[slot].stop();
				return;
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Groups not yet loaded are left alone, so this may run before loadSoundGroup.
	 */
	public static final void stopSoundGroup(int group)
	{
		if (soundLoaded[group])
		{
			short first = indexShorts[48 + group];
			short count = indexShorts[46 + group];
			for (int i = first; i < first + count; i++)
				stopPlayer(i);
			return;
		}
	}

	public static final void stopAllSounds()
	{
		for (int i = 0; i < 2; i++)
			stopSoundGroup(i);
	}

	/**
	 * Pixels to subtract from x for the anchor; HCENTER is checked before RIGHT.
	 */
	public static final int horizontalOffset(int anchor, int width)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			return width >> 1;
		if ((anchor & Graphics.RIGHT) != 0)
			return width;
		return 0;
	}

	public static final int verticalOffset(int anchor, int height)
	{
		if ((anchor & Graphics.VCENTER) != 0)
			return height >> 1;
		if ((anchor & Graphics.BOTTOM) != 0)
			return height;
		return 0;
	}

	/**
	 * Records the rectangle so applyClip can restore it later.
	 */
	public static final void setClipRect(Graphics graphics, int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		applyClip(graphics);
	}

	public static final void applyClip(Graphics graphics)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void initGraphics3D()
	{
		if (graphics3D == null)
			graphics3D = Graphics3D.getInstance();
	}

	/**
	 * The low 7 bits of flags pick the font. 0x200 adds a one-pixel shadow down-left; 0x400 adds a
	 * one-pixel outline on four sides. Shadow and outline use outlineColor, while the main text uses
	 * the colour set on graphics before the call, so callers set both.
	 */
	public static final void drawText(Graphics graphics, int flags, String text, int x, int y, int anchor)
	{
		setFont(graphics, flags & 0x7f);
		int previousColor = graphics.getColor();
		graphics.setColor(outlineColor);
		if ((flags & 0x200) != 0)
			graphics.drawString(text, x - 1, y + 1, anchor);
		if ((flags & 0x400) != 0)
		{
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		graphics.setColor(previousColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Width of text in font id font; only its low 7 bits count.
	 */
	public static final int textWidth(int font, String text)
	{
		return getFont(font).stringWidth(text);
	}

	/**
	 * Flags such as 1024 and 1025 select fonts 0 and 1 because only the low 7 bits are read; ids
	 * other than 0, 1, 2 and 16 give null.
	 */
	public static final Font getFont(int font)
	{
		switch (font & 0x7f)
		{
			case 0:
				return fontSmall;

			case 1:
				return fontBold;

			case 2:
				return fontLarge;

			case 16:
				return fontSmallAlt;

			default:
				return null;
		}
	}

	/**
	 * Because the cache includes frameCounter, the first call in each frame always sets the font.
	 */
	public static final void setFont(Graphics graphics, int font)
	{
		int id = font & 0x7f;
		if (cachedGraphics == graphics && cachedFontFrame == frameCounter && cachedFontId == id)
			return;
		cachedGraphics = graphics;
		cachedFontFrame = frameCounter;
		cachedFontId = id;
		graphics.setFont(getFont(id));
	}

	/**
	 * Height of font id font, or -1 for an id with no font.
	 */
	public static final int fontHeight(int font)
	{
		switch (font & 0x7f)
		{
			case 0:
				return fontSmall.getHeight();

			case 1:
				return fontBold.getHeight();

			case 2:
				return fontLarge.getHeight();

			case 16:
				return fontSmallAlt.getHeight();

			default:
				return -1;
		}
	}

	/**
	 * Restarts the smoothed clock and the race clock at 0 and clears the frame history.
	 */
	public static final void resetTimer()
	{
		frameCounter = 0;
		frameTime = 0;
		prevElapsed = 0;
		sampleCount = 0;
		startTimeMs = (int) System.currentTimeMillis();
		frameDelta = 0;
		stepClock = 0;
		smoothTime = 0;
		timerFrozen = false;
		for (int i = 0; i < 4; i++)
			frameHistory[i] = 0;
		blinkState = true;
		lastBlinkTime = 0;
	}

	/**
	 * Advances the smoothed clock once per pass. smoothTime moves by the average step of the last
	 * four raw samples and then a quarter of the way toward the raw time. For example, with
	 * smoothTime 1000 and history 960, 980, 1000, 1020, the average is 15, giving 1015, and the
	 * pull adds (1020 - 1015) >> 2 = 1, so smoothTime is 1016 and frameDelta 16.
	 */
	public static final void updateTimer()
	{
		frameCounter++;
		prevElapsed = smoothTime;
		frameTime = (int) System.currentTimeMillis() - startTimeMs;
		int drift;
		// A jump of more than a second either way, such as a long stall, moves startTimeMs so the
		// raw time lines up with the last smoothed value and the game does not skip ahead.
		if ((drift = frameTime - prevElapsed) < -1000 || drift > 1000)
		{
			startTimeMs += drift;
			frameTime = (int) System.currentTimeMillis() - startTimeMs;
		}
		for (int i = 0; i < 3; i++)
			frameHistory[i] = frameHistory[i + 1];
		frameHistory[3] = frameTime;
		if (sampleCount < 4)
			sampleCount++;
		// With fewer than four samples the average uses the oldest sample taken so far.
		averageDelta = (frameTime - frameHistory[4 - sampleCount]) / sampleCount;
		smoothTime += averageDelta;
		smoothTime += frameTime - smoothTime >> 2;
		frameDelta = smoothTime - prevElapsed;
		if (gameRunning && !timerFrozen)
			stepClock += frameDelta;
		// blinkState flips after 300 ms of smoothed time.
		if (smoothTime - lastBlinkTime > 300)
		{
			blinkState = !blinkState;
			lastBlinkTime = smoothTime;
		}
	}

	/**
	 * Reads the 15 option bytes, or builds defaults of sound on, vibration on and volume 0 when
	 * the record is missing or has another length. The volume is then moved to savedVolume and
	 * zeroed, so the title screen is silent until item 9 restores it.
	 */
	public static final void loadOptions()
	{
		options = readRecord("ropt");
		if (options == null || options.length != 15)
		{
			options = new byte[15];
			for (int i = 0; i < 15; i++)
				options[i] = 0;
			options[0] = 1;
			options[1] = 1;
			options[2] = 0;
		}
		savedVolume = options[2];
		options[2] = 0;
	}

	public static final void saveOptions()
	{
		writeRecord("ropt", options);
	}

	/**
	 * Resource "i" holds 15 sound type bytes, 237 shorts and 168 ints in that order.
	 */
	public static final void loadIndexData()
	{
		try
		{
			openStream("i", 0L);
			indexData = new byte[15];
			readFully(0, 15, indexData);
			indexShorts = new short[237];
			for (int i = 0; i < 237; i++)
				indexShorts[i] = dataStream.readShort();
			indexInts = new int[168];
			for (int i = 0; i < 168; i++)
				indexInts[i] = dataStream.readInt();
			closeStream();
			return;
		}
		catch (IOException e)
		{
			return;
		}
	}

	/**
	 * showingLoading is set only by waitForFrame, which asks for the loading screen during a load.
	 */
	public static final void drawScreen()
	{
		if (showingLoading)
		{
			drawLoadingScreen();
			return;
		}
		if (!gameRunning)
		{
			drawMenu();
			return;
		}
		drawGame();
	}

	/**
	 * Runs during loading. After gameStarted it keeps the timer going, blanks both soft keys and
	 * lets loadingTick draw the loading screen.
	 */
	public static final void updateFrame(int step, int value)
	{
		if (!gameStarted)
			return;
		updateTimer();
		setSoftKey(1, " ");
		setSoftKey(2, " ");
		loadingTick(step, value);
	}

	/**
	 * Returns record 1 of the named store, or null when the store does not exist or cannot be
	 * read; the store is closed either way.
	 */
	public static final byte[] readRecord(String name)
	{
		RecordStore store = null;
		byte[] data = null;
		try
		{
			data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
		}
		catch (Exception e) {}
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e) {}
		return data;
	}

	/**
	 * Creates the store if needed, then adds the first record or overwrites record 1. Returns
	 * false if any step failed.
	 */
	public static final boolean writeRecord(String name, byte[] data)
	{
		RecordStore store = null;
		boolean ok = true;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			ok = false;
		}
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e) {}
		return ok;
	}

	public static final void closeStream()
	{
		if (dataStream != null)
		{
			try
			{
				dataStream.close();
			}
			catch (Exception e) {}
			dataStream = null;
		}
	}

	/**
	 * Ticks the loading screen, closes the previous stream, opens "/" + name from the application
	 * resources and skips skip bytes. skip is called in a loop because one call may skip fewer
	 * bytes than asked. Errors leave dataStream null.
	 */
	public static final void openStream(String name, long skip)
	{
		try
		{
			updateFrame(4, (int) skip);
			closeStream();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
			for (; skip > 0L; skip -= stream.skip(skip)) {continue;}
			dataStream = stream;
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Loops because one read may return fewer bytes than asked.
	 */
	public static final void readFully(int offset, int length, byte[] data) throws IOException
	{
		int read;
		for (; length > 0; length -= read)
		{
			read = dataStream.read(data, offset, length);
			offset += read;
		}
	}

	public static final void skipBytes(long count) throws IOException
	{
		for (; count > 0L; count -= dataStream.skip(count)) {continue;}
	}

	/**
	 * Reads length bytes from resource "b" + group at position, reusing data when it is already
	 * long enough.
	 */
	public static final byte[] loadByteBlock(int group, int position, int length, byte[] data)
	{
		if (data == null || data.length < length)
			data = new byte[length];
		try
		{
			openStream(new StringBuffer("b").append(group).toString(), position);
			readFully(0, length, data);
			closeStream();
		}
		catch (IOException e) {}
		return data;
	}

	/**
	 * length is in bytes, so 20 bytes fill 10 shorts.
	 */
	public static final short[] loadShortBlock(int group, int position, int length, short[] data)
	{
		if (data == null || data.length < length >> 1)
			data = new short[length >> 1];
		try
		{
			openStream(new StringBuffer("b").append(group).toString(), position);
			for (int i = 0; i < length >> 1; i++)
				data[i] = dataStream.readShort();
			closeStream();
			return data;
		}
		catch (Exception e) {}
		return data;
	}

	/**
	 * Vibrates only when options[1] is on. Any running vibration is stopped first, so the new
	 * duration starts from now.
	 */
	public static final void vibrate(int duration)
	{
		if (options[1] != 0)
		{
			try
			{
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, duration);
				return;
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Reads string group group from resource "l" at indexInts[group], filling strings from
	 * indexShorts[25 + group] up to but not including indexShorts[26 + group]. The group counts as
	 * loaded when its first string is present.
	 */
	public static final void loadStrings(int group)
	{
		if (strings[indexShorts[25 + group]] != null)
			return;
		try
		{
			openStream("l", indexInts[group]);
			for (int i = indexShorts[25 + group]; i < indexShorts[25 + (group + 1)]; i++)
				strings[i] = dataStream.readUTF();
			closeStream();
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Replaces the first "%" + number with value; only two characters are removed, so numbers
	 * above 9 are not handled. "Place %1" with "3rd" becomes "Place 3rd", and text without the
	 * marker comes back unchanged.
	 */
	public static final String replacePlaceholder(String text, String value, int number)
	{
		int index;
		if ((index = text.indexOf(new StringBuffer("%").append(number).toString())) == -1)
			return text;
		return new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index + 2, text.length())).toString();
	}

	/**
	 * Fills %1, %2 and so on in order; a value that itself contains a later marker is replaced by
	 * the later pass.
	 */
	public static final String replacePlaceholders(String text, String[] values)
	{
		for (int i = 0; i < values.length; i++)
			text = replacePlaceholder(text, values[i], i + 1);
		return text;
	}

	/**
	 * Key 1 is the left command and key 2 the right one. A command is replaced only when its label
	 * changes, so calling this every frame leaves the same command in place.
	 */
	public static final void setSoftKey(int key, String label)
	{
		if (!commandsAdded)
		{
			instance.setCommandListener(instance);
			commandsAdded = true;
		}
		if (key == 1 && (selectLabel == null || !label.equals(selectLabel)))
		{
			if (selectCommand != null)
				instance.removeCommand(selectCommand);
			selectCommand = new Command(label, Command.SCREEN, 0);
			instance.addCommand(selectCommand);
			selectLabel = label;
		}
		if (key == 2 && (backLabel == null || !label.equals(backLabel)))
		{
			if (backCommand != null)
				instance.removeCommand(backCommand);
			backCommand = new Command(label, Command.SCREEN, 1);
			instance.addCommand(backCommand);
			backLabel = label;
		}
	}

	/**
	 * Drops queued events and clears every held key.
	 */
	public static final void resetKeys()
	{
		keyQueueCount = 0;
		for (int i = 0; i < 110; i++)
			keyStates[i] = false;
	}

	/**
	 * System callback on the UI thread; the event is only queued, and the game thread handles it
	 * in pollKeys.
	 */
	public final void keyPressed(int keyCode)
	{
		pushKeyDown(keyCode);
	}

	/**
	 * Accepts raw codes -50 to 59 and stores them as 0 to 109, so code -6 is stored as 44. When 19
	 * events are already queued, the queue and held states are cleared before this event is added.
	 */
	public final synchronized void pushKeyDown(int keyCode)
	{
		int outOfRange = 0;
		if (keyCode + 50 >= 110)
			outOfRange = 1;
		int tooLow = 0;
		if (keyCode < -50)
			tooLow = 1;
		if ((outOfRange | tooLow) != 0)
			return;
		inputPending = true;
		if (keyQueueCount >= 19)
			resetKeys();
		keyCode += 50;
		keyQueue[keyQueueCount] = keyCode;
		keyPressedFlags[keyQueueCount] = true;
		keyQueueCount++;
	}

	public final void keyReleased(int keyCode)
	{
		pushKeyUp(keyCode);
	}

	public final synchronized void pushKeyUp(int keyCode)
	{
		int outOfRange = 0;
		if (keyCode + 50 >= 110)
			outOfRange = 1;
		int tooLow = 0;
		if (keyCode < -50)
			tooLow = 1;
		if ((outOfRange | tooLow) != 0)
			return;
		inputPending = true;
		if (keyQueueCount >= 19)
			resetKeys();
		keyCode += 50;
		keyQueue[keyQueueCount] = keyCode;
		keyPressedFlags[keyQueueCount] = false;
		keyQueueCount++;
	}

	/**
	 * Game thread side of input. A queued press marks the key held and goes to the menu or race
	 * handler; a release clears the held state. Slots 46 to 49 are then overwritten from
	 * getKeyStates, so those four follow the current direction state rather than queued events.
	 */
	public final void pollKeys()
	{
		for (int i = 0; keysLeft(i); i++)
		{
			int key = keyQueue[i];
			if (keyPressedFlags[i])
			{
				// 86 and 87 come from the soft key commands, which send no release, so they are
				// never marked held.
				if (key != 86 && key != 87)
					keyStates[key] = true;
				if (!gameRunning)
					handleKeyInput(key);
				else
					handleGameKeys(key);
			}
			else if (keyStates[key])
			{
				keyStates[key] = false;
			}
		}
		int states = getKeyStates();
		boolean held46 = false;
		if ((states & GameCanvas.RIGHT_PRESSED) != 0)
			held46 = true;
		keyStates[46] = held46;
		boolean held47 = false;
		if ((states & GameCanvas.LEFT_PRESSED) != 0)
			held47 = true;
		keyStates[47] = held47;
		boolean held49 = false;
		if ((states & GameCanvas.UP_PRESSED) != 0)
			held49 = true;
		keyStates[49] = held49;
		boolean held48 = false;
		if ((states & GameCanvas.DOWN_PRESSED) != 0)
			held48 = true;
		keyStates[48] = held48;
	}

	/**
	 * Empties the queue once every event in it is handled, under the lock that pushKeyDown and
	 * pushKeyUp hold, so an event queued after the last check is not lost.
	 */
	final synchronized boolean keysLeft(int handled)
	{
		if (handled < keyQueueCount)
			return true;
		keyQueueCount = 0;
		return false;
	}

	/**
	 * Codes below 65536 name one slot. Larger codes hold a count in the high 16 bits and a start
	 * offset in the low 16 bits; 131093 = 2 << 16 | 21 checks the slots listed at indexShorts[21]
	 * and [22].
	 */
	public static final boolean isKeyHeld(int code)
	{
		if (code < 65536)
			return keyStates[code];
		for (int i = 0; i < code >> 16; i++)
		{
			if (keyStates[indexShorts[(code & 0xffff) + i]])
				return true;
		}
		return false;
	}

	/**
	 * Same code layout as isKeyHeld; 196612 = 3 << 16 | 4 matches any of indexShorts[4] to [6].
	 */
	public static final boolean keyMatches(int key, int code)
	{
		if (code < 65536)
		{
			boolean same = false;
			if (key == code)
				same = true;
			return same;
		}
		for (int i = 0; i < code >> 16; i++)
		{
			if (indexShorts[(code & 0xffff) + i] == key)
				return true;
		}
		return false;
	}

	/**
	 * Creates the back buffer on first use, marks the frame unfinished and asks for a paint.
	 * serviceRepaints blocks until the pending paint has run.
	 */
	public final void requestRedraw()
	{
		if (offscreenImage == null || offscreenGraphics == null)
		{
			offscreenImage = Image.createImage(176, 176);
			offscreenGraphics = offscreenImage.getGraphics();
		}
		frameReady = false;
		repaintRequested = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws the whole screen into the back buffer and copies it out, then sets frameReady for the
	 * waiting game thread.
	 */
	public final void paint(Graphics graphics)
	{
		if (!repaintRequested)
			return;
		repaintRequested = false;
		DirectUtils.getDirectGraphics(offscreenGraphics);
		drawGraphics = offscreenGraphics;
		drawScreen();
		graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		frameReady = true;
	}

	/**
	 * Draws the loading screen during a load and waits for it. It returns at once while another
	 * frame is still pending, so calls during loading do not stack requests.
	 */
	public static final void waitForFrame()
	{
		if (!frameReady)
			return;
		needsRedraw = false;
		showingLoading = true;
		instance.requestRedraw();
		do
		{
			try
			{
				Thread.yield();
			}
			catch (Exception e) {}
		} while (!frameReady);
		showingLoading = false;
	}

	/**
	 * Runs once. Options load first because sound loading and loadingTick read them. gameStarted is
	 * set after string group 1 is in, so the loading screen from updateFrame appears only after
	 * that.
	 */
	public static final void initGame()
	{
		if (gameStarted)
			return;
		loadOptions();
		loadStrings(1);
		gameStarted = true;
		loadImageGroup(1);
		loadSoundGroup(0);
		resetGameState();
		initGameData();
	}

	/**
	 * Game thread loop. updateState returns false once a menu action sets leaveMenus, which enters
	 * gameplay. updateGameplay returns false on quit, which goes back to the menus. gameThread is
	 * checked between steps, so stopThread ends the loop at the next check.
	 */
	public final void run()
	{
		// frameReady starts true so the first waitForFrame during loading may request a frame.
		gameStarted = false;
		scoreTableId = -1;
		frameReady = true;
		// Index data comes first, because every later loader reads its offsets and sizes.
		loadIndexData();
		initGraphics3D();
		initGame();
		inLevel = false;
		gameRunning = false;
		showingLoading = false;
		needsRedraw = false;
		updateMenu();
		resetKeys();
		while (gameThread != null)
		{
			updateTimer();
			pollKeys();
			// stopThread may have run during input handling, so the loop leaves before doing more
			// work.
			if (gameThread == null)
				return;
			if (pauseRequested)
			{
				pauseRequested = false;
				if (gameRunning)
					pauseGame();
			}
			if (gameRunning)
			{
				if (!updateGameplay())
				{
					if (gameThread == null)
						return;
					// Race is over: race sounds stop, the clock restarts and the menus come back,
					// with any pending menu chosen by closeMessage.
					stopGameSounds();
					resetTimer();
					inLevel = false;
					gameRunning = false;
					needsRedraw = false;
					updateMenu();
					resetKeys();
				}
			}
			else if (!updateState())
			{
				if (gameThread == null)
					return;
				needsRedraw = false;
				gameRunning = true;
				// First entry starts a session. Returning from the pause menu wraps the saved
				// message text again, because the menus reused the shared line buffers.
				if (!inLevel)
				{
					clearTexts();
					resetTimer();
					inLevel = true;
					startGame();
				}
				else if (savedText != null)
				{
					wrapText(savedFont, savedText, savedWidth, savedHeight, false);
				}
				resetKeys();
			}
			if (gameThread == null)
				return;
			if (needsRedraw)
			{
				instance.requestRedraw();
				// The wait ends only after a yield during which the frame was finished and no key
				// event arrived.
				do
				{
					inputPending = false;
					try
					{
						Thread.yield();
					}
					catch (Exception e) {}
				} while (!frameReady || inputPending);
				needsRedraw = false;
			}
			else
			{
				if (gameThread == null)
					return;
				try
				{
					Thread.yield();
				}
				catch (Exception e) {}
			}
		}
	}

	public final void hideNotify()
	{
		// The game thread pauses the race, since it owns the menus.
		if (gameRunning)
			pauseRequested = true;
	}

	/**
	 * Held states are cleared because release events may have been missed while hidden, and a
	 * redraw is forced.
	 */
	public final void showNotify()
	{
		resetKeys();
		needsRedraw = true;
	}

	/**
	 * Clearing gameThread ends run at its next check. Sounds stop and options are saved.
	 */
	public static final void stopThread()
	{
		gameThread = null;
		stopAllSounds();
		saveOptions();
	}

	public static final void notifyHost()
	{
		host.quit();
	}

	/**
	 * With gameRunning false the loop runs the menus; inLevel stays true, so updateMenu shows the
	 * pause menu.
	 */
	public static final void pauseGame()
	{
		gameRunning = false;
		updateMenu();
	}

	/**
	 * The soft keys are queued as raw codes 36 and 37, stored as 86 and 87, which the handlers
	 * test as select and back.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable == this)
		{
			if (command == selectCommand)
			{
				pushKeyDown(36);
				return;
			}
			if (command == backCommand)
				pushKeyDown(37);
		}
	}

	/**
	 * Writes the type and value shorts of a menu item's four-short record.
	 */
	public static final void setMenuEntry(int index, int type, int value)
	{
		indexShorts[137 + index * 4] = (short) type;
		indexShorts[137 + (index * 4 + 1)] = (short) value;
	}

	/**
	 * Puts the menus back at the title screen with no dialog or pending menu.
	 */
	public static final void resetGameState()
	{
		titleScreen = true;
		titleMusicStarted = false;
		menuPrepared = false;
		pendingMenu = -1;
		pendingSub = -1;
		dialogOpen = false;
	}

	public static final void setPendingMenu(int index)
	{
		pendingMenu = index;
	}

	/**
	 * Title screen: loads its images and strings, mutes sound and opens the item 9 dialog when
	 * that item needs confirming. Otherwise the root menu is rebuilt: the pause menu (2 or
	 * pendingSub) in a session, or the main menu 0 plus pendingMenu. With a font height of 14,
	 * itemsPerPage is (175 - 14 - 57) / 14 = 7.
	 */
	public static final void updateMenu()
	{
		if (titleScreen)
		{
			loadImageGroup(4);
			loadStrings(2);
			options[0] = 0;
			confirmAction(9);
			return;
		}
		itemsPerPage = (175 - fontHeight(0) - 57) / fontHeight(0);
		leaveMenus = false;
		clearMenus();
		if (inLevel)
		{
			if (pendingSub != -1)
			{
				pushMenu(pendingSub);
				pendingSub = -1;
			}
			else
				pushMenu(2);
			stopAllSounds();
			return;
		}
		loadImageGroup(0);
		loadStrings(0);
		if (!menuPrepared)
		{
			prepareMenu();
			menuPrepared = true;
		}
		pushMenu(0);
		if (pendingMenu != -1)
		{
			pushMenu(pendingMenu);
			pendingMenu = -1;
		}
	}

	public static final void clearTexts()
	{
		infoText = null;
		dialogText = null;
	}

	/**
	 * Returns false only when a menu action set leaveMenus. Otherwise it keeps the cursor inside
	 * the shown rows: with 7 rows per page and the cursor on row 9, scrollOffset rises to 3.
	 */
	public static final boolean updateState()
	{
		if (titleScreen)
		{
			if (!titleMusicStarted && !dialogOpen)
			{
				// The title sequence starts only once, and not while the sound dialog is open.
				startTitleSequence();
				titleMusicStarted = true;
			}
			needsRedraw = true;
			return true;
		}
		if (leaveMenus)
			return false;
		while (scrollOffset > menuCursor)
			scrollOffset--;
		while (scrollOffset + itemsPerPage <= menuCursor)
			scrollOffset++;
		if (menuType == 0)
			fontHeight(0);
		needsRedraw = true;
		return true;
	}

	/**
	 * An item whose value short is 1 needs confirmation. The first call opens the yes/no dialog
	 * with strings[28] naming the item and returns false; while the dialog is open every call
	 * returns true, which lets the confirmed item run.
	 */
	public static final boolean confirmAction(int item)
	{
		short value = indexShorts[137 + (item * 4 + 1)];
		if (!dialogOpen && value == 1)
		{
			dialogOpen = true;
			dialogItem = item;
			dialogText = replacePlaceholder(strings[28], strings[indexShorts[137 + (item * 4 + 3)]], 1);
			wrapText(1024, dialogText, 166, 175 - fontHeight(0) - 57, false);
			dialogPage = 0;
			return false;
		}
		return true;
	}

	/**
	 * Acts on an item by its type: 1 opens menu value, 4 toggles option byte value, 5 is the
	 * volume slider, 2 and 3 run special or menu actions once confirmed. action 1 is select, 2 and
	 * 3 are the two side keys.
	 */
	public static final void handleAction(int item, int action)
	{
		short type = indexShorts[137 + item * 4];
		short value = indexShorts[137 + (item * 4 + 1)];
		if (type == 1 && action == 1)
			pushMenu(value);
		if (type == 4 && action == 1)
		{
			options[value] = (byte) (1 - options[value]);
			saveOptions();
			if (value == 0)
				stopAllSounds();
			if (value == 1 && options[1] != 0)
				vibrate(300);
		}
		if (type == 5)
		{
			if (action == 1)
				adjustVolume(value, 100);
			if (action == 2)
				adjustVolume(value, 1);
			if (action == 3)
				adjustVolume(value, -1);
			// Turning the volume down to 0 also stops anything playing.
			if (value == 0 && options[value] == 0)
				stopAllSounds();
			saveOptions();
		}
		if (type == 2 && action == 1 && confirmAction(item))
			handleSpecialAction(item);
		if (type == 3 && action == 1 && confirmAction(item))
			handleMenuAction(item);
	}

	/**
	 * Item 11 leaves the menus, 5 quits the application, 13 goes back a level, 7 clears scores and
	 * cup records, and 9 turns sound on at the saved volume or 32.
	 */
	public static final void handleSpecialAction(int item)
	{
		if (item == 11)
			leaveMenus = true;
		if (item == 5)
			notifyHost();
		if (item == 13)
			popMenu();
		// The stored item runs while dialogOpen is still true, so confirmAction lets it through;
		// only afterwards is the dialog closed.
		if (item == 14)
		{
			handleAction(dialogItem, 1);
			dialogOpen = false;
		}
		if (item == 15)
			dialogOpen = false;
		if (item == 7)
		{
			resetScores();
			clearCupRecords();
		}
		if (item == 9)
		{
			options[2] = savedVolume;
			if (options[2] == 0)
				options[2] = 32;
			options[0] = 1;
			setVolume(options[2]);
		}
	}

	/**
	 * The dialog takes all keys while open: the 196612 keys confirm, back (87) declines, and up
	 * and down page the text. The title screen only listens for the 262153 keys.
	 */
	public static final void handleKeyInput(int key)
	{
		if (dialogOpen)
		{
			if (keyMatches(key, 196612))
				handleAction(14, 1);
			if (keyMatches(key, 87))
				handleAction(15, 1);
			if (keyMatches(key, 131072) && --dialogPage < 0)
				dialogPage = 0;
			if (keyMatches(key, 131074) && ++dialogPage >= pageCount - 1)
				dialogPage = pageCount - 1;
			return;
		}
		if (titleScreen)
		{
			if (keyMatches(key, 262153))
			{
				titleScreen = false;
				updateMenu();
				resetKeys();
			}
			return;
		}
		switch (menuType)
		{
			case 0:
				int delta = 0;
				if (keyMatches(key, 131072))
					delta = -1;
				if (keyMatches(key, 131074))
					delta = 1;
				// Moves the cursor in the pressed direction, wrapping round, until it lands on an
				// item whose flag short is 0, so greyed items are passed over. With 4 items and
				// the cursor on 3, down goes to 0.
				while (delta != 0)
				{
					blinkState = true;
					lastBlinkTime = smoothTime;
					menuCursor += delta;
					if (menuCursor < 0)
						menuCursor = visibleCount - 1;
					if (menuCursor >= visibleCount)
						menuCursor = 0;
					if (indexShorts[137 + (visibleItems[menuCursor] * 4 + 2)] == 0)
						delta = 0;
				}
				int item = visibleItems[menuCursor];
				// Select gives action 1, the 131085 keys action 2 and the 131087 keys action 3.
				if (keyMatches(key, 196612) || keyMatches(key, 131085) || keyMatches(key, 131087))
				{
					int action = 1;
					if (keyMatches(key, 196612))
						action = 1;
					else if (keyMatches(key, 131085))
						action = 2;
					else if (keyMatches(key, 131087))
						action = 3;
					handleAction(item, action);
				}
				break;

			case 1:
				if (keyMatches(key, 131074))
					textScroll++;
				if (keyMatches(key, 131072))
					textScroll--;
				if (textScroll > maxTextScroll)
					textScroll = maxTextScroll;
				if (textScroll < 0)
					textScroll = 0;
				break;

			case 2:
				handleCupSelectKeys(key, menuIds[menuDepth]);
				if (keyMatches(key, 131072) || keyMatches(key, 131074))
				{
					blinkState = true;
					lastBlinkTime = smoothTime;
				}
				return;

			default:
				break;
		}
		// Back at the root resumes the race in a session (item 11) or quits (item 5); deeper
		// levels pop.
		if (keyMatches(key, 87))
		{
			if (menuDepth == 0)
			{
				if (inLevel)
					handleAction(11, 1);
				else
					handleAction(5, 1);
				return;
			}
			handleAction(13, 1);
		}
	}

	public static final void clearMenus()
	{
		menuDepth = -1;
	}

	/**
	 * Reads the layout at indexShorts[65 + first]: menu type and title string, then for a list a
	 * count and item ids (-1 empty) with items whose flag is 2 hidden. A text page has a kind and
	 * an argument: 1 a string (menu 3 also appends strings[2]), 2 a score table, 3 the cup status
	 * text.
	 */
	public static final void loadMenuLevel()
	{
		int current = menuIds[menuDepth];
		short first = indexShorts[125 + current];
		menuType = indexShorts[65 + first];
		titleIndex = indexShorts[65 + (first + 1)];
		visibleCount = 0;
		scrollOffset = 0;
		if (menuType == 0)
		{
			for (int i = 3; i < indexShorts[65 + (first + 2)] + 3; i++)
			{
				short item;
				if ((item = indexShorts[65 + (first + i)]) != -1 && indexShorts[137 + (item * 4 + 2)] != 2)
				{
					visibleItems[visibleCount] = item;
					visibleCount++;
				}
			}
			return;
		}
		if (menuType == 1)
		{
			short kind = indexShorts[65 + (first + 2)];
			short arg = indexShorts[65 + (first + 3)];
			switch (kind)
			{
				case 1:
					infoText = strings[arg];
					if (current == 3)
						infoText = new StringBuffer().append(infoText).append("\n\n").append(strings[2]).toString();
					break;

				case 2:
					if (arg < 256)
						infoText = formatScores(arg);
					break;

				case 3:
					if (arg < 256)
						infoText = formatStatus(arg);
					break;

				default:
					break;
			}
			wrapText(1024, infoText, 166, 175 - fontHeight(0) - 57, false);
			textScroll = 0;
			// A text page counts as one item.
			visibleCount++;
			return;
		}
		if (menuType == 2)
			initCupSelect(current);
	}

	/**
	 * Saves the cursor of the current level before going one level deeper.
	 */
	public static final void pushMenu(int id)
	{
		if (menuDepth >= 0)
			savedCursors[menuDepth] = menuCursor;
		menuDepth++;
		menuIds[menuDepth] = id;
		menuCursor = 0;
		loadMenuLevel();
	}

	/**
	 * Returns to the previous level with its saved cursor.
	 */
	public static final void popMenu()
	{
		menuDepth--;
		menuCursor = savedCursors[menuDepth];
		loadMenuLevel();
	}

	/**
	 * Up and down triangles centred at x 88 in the soft key row: first in black, then in white one
	 * pixel up and one right, giving a shadow. With a font height of 14 the centre row is 168 and
	 * each triangle is 7 pixels tall.
	 */
	public static final void drawArrows(boolean up, boolean down)
	{
		int y = 175 - fontHeight(0) + (fontHeight(0) >> 1);
		int half = fontHeight(0) >> 1;
		int spread = half;
		drawGraphics.setColor(0);
		if (up)
			DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(88 - spread, y - 1, 88, y - half - 1, 88 + spread, y - 1, drawGraphics.getColor() & 0xffffff | 0xff000000);
		if (down)
			DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(88 - spread, y + 1, 88, y + half + 1, 88 + spread, y + 1, drawGraphics.getColor() & 0xffffff | 0xff000000);
		y--;
		drawGraphics.setColor(0xffffff);
		if (up)
			DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(89 - spread, y - 1, 89, y - half - 1, 89 + spread, y - 1, drawGraphics.getColor() & 0xffffff | 0xff000000);
		if (down)
			DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(89 - spread, y + 1, 89, y + half + 1, 89 + spread, y + 1, drawGraphics.getColor() & 0xffffff | 0xff000000);
	}

	/**
	 * Left and right triangles drawn the same way; their width is made odd, so a half height of 6
	 * gives 7.
	 */
	public static final void drawSideArrows(boolean left, boolean right)
	{
		int y = 175 - fontHeight(0) + (fontHeight(0) >> 1);
		int half = fontHeight(0) >> 1;
		int spread = (half & 1) != 0 ? half : half + 1;
		drawGraphics.setColor(0);
		if (left)
			DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(88 - 1, y - half, 88 - spread, y, 88 - 1, y + half, drawGraphics.getColor() & 0xffffff | 0xff000000);
		if (right)
			DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(88 + 1, y - half, 88 + spread, y, 88 + 1, y + half, drawGraphics.getColor() & 0xffffff | 0xff000000);
		y--;
		drawGraphics.setColor(0xffffff);
		if (left)
			DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(88, y - half, 88 - spread + 1, y, 88, y + half, drawGraphics.getColor() & 0xffffff | 0xff000000);
		if (right)
			DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(88 + 2, y - half, 88 + spread + 1, y, 88 + 2, y + half, drawGraphics.getColor() & 0xffffff | 0xff000000);
	}

	/**
	 * Soft key labels are string ids; -1 leaves that side blank.
	 */
	public static final void drawSoftKeys(int left, int right)
	{
		outlineColor = 0;
		drawGraphics.setColor(6336767);
		if (left != -1)
			drawText(drawGraphics, 1024, strings[left], 2, 175 - fontHeight(0), Graphics.TOP | Graphics.LEFT);
		if (right != -1)
			drawText(drawGraphics, 1024, strings[right], 174, 175 - fontHeight(0), Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draws the open dialog, the title screen, or the current menu level with its arrows and soft
	 * key labels.
	 */
	public static final void drawMenu()
	{
		setClipRect(drawGraphics, 0, 0, 176, 176);
		if (dialogOpen)
		{
			drawHeader();
			outlineColor = 0;
			drawGraphics.setColor(0xffffff);
			drawWrapped(drawGraphics, 1024, 5, 57, dialogPage * linesPerPage);
			boolean up2 = false;
			if (dialogPage > 0)
				up2 = true;
			boolean down2 = false;
			if (dialogPage < pageCount - 1)
				down2 = true;
			drawArrows(up2, down2);
			drawSoftKeys(26, 27);
			return;
		}
		if (titleScreen)
		{
			drawTitleScreen();
			drawSoftKeys(72, -1);
			return;
		}
		drawHeader();
		int y = 57;
		int leftKey = -1;
		boolean up = false;
		boolean down = false;
		int rightKey;
		if (menuDepth > 0)
			rightKey = 30;
		else if (inLevel)
			rightKey = 33;
		else
			rightKey = 32;
		switch (menuType)
		{
			case 0:
				// Draws at most itemsPerPage rows, starting at scrollOffset.
				for (int row = scrollOffset; row < visibleCount && row - scrollOffset < itemsPerPage; row++)
				{
					int slot = visibleItems[row] * 4;
					short type = indexShorts[137 + slot];
					short value = indexShorts[137 + (slot + 1)];
					short flag = indexShorts[137 + (slot + 2)];
					String label = strings[indexShorts[137 + (slot + 3)]];
					int color = 6336767;
					if (type == 4)
					{
						String prefix = new StringBuffer().append(label).append(" : ").toString();
						if (options[value] == 1)
							label = new StringBuffer().append(prefix).append(strings[34]).toString();
						else
							label = new StringBuffer().append(prefix).append(strings[35]).toString();
					}
					int textX = 88;
					if (type == 5)
					{
						label = new StringBuffer().append(label).append(" : ").toString();
						int labelWidth;
						int barX;
						// Label and 44-pixel bar are centred together on x 88: a 60-pixel label
						// gives barX = 88 - 52 + 60 = 96 and a label centre of 96 - 30 = 66.
						textX = (barX = 88 - ((labelWidth = textWidth(1024, label)) + barWidth(value) >> 1) + labelWidth) - (labelWidth >> 1);
						if (value == 0)
							drawBar(drawGraphics, barX, y, barWidth(2), fontHeight(0), options[2], 2);
						else
							drawBar(drawGraphics, barX, y, barWidth(value), fontHeight(0), options[value], value);
						if (row == menuCursor)
							drawSideArrows(true, true);
					}
					// Greyed items use flag 1 colouring; the cursor row is white and chooses the
					// left soft key label, 29 for actions and 31 for toggles and sliders.
					if (flag == 1)
						color = 6316128;
					else if (row == menuCursor)
					{
						color = 16777215;
						if (type != 4 && type != 5)
							leftKey = 29;
						else
							leftKey = 31;
					}
					outlineColor = 0;
					drawGraphics.setColor(color);
					drawText(drawGraphics, 1024, label, textX, y, Graphics.TOP | Graphics.HCENTER);
					y += fontHeight(0) + 1;
				}
				if (scrollOffset > 0)
					up = true;
				if (scrollOffset < visibleCount - itemsPerPage)
					down = true;
				drawArrows(up, down);
				drawSoftKeys(leftKey, rightKey);
				return;

			case 1:
				drawGraphics.setColor(6336767);
				drawWrapped(drawGraphics, 1024, 5, 57, textScroll);
				if (textScroll > 0)
					up = true;
				if (textScroll < maxTextScroll)
					down = true;
				drawArrows(up, down);
				drawSoftKeys(-1, rightKey);
				return;

			case 2:
				drawCupSelect(menuIds[menuDepth]);
				break;

			default:
				break;
		}
	}

	/**
	 * Only slider 0 (volume) exists. Select toggles between 0 and 64; the side keys step by 8 and
	 * wrap, so 64 + 8 becomes 0 and 0 - 8 becomes 64. Sound is switched on exactly when the volume
	 * is above 0.
	 */
	public static final void adjustVolume(int index, int delta)
	{
		if (index == 0)
		{
			if (delta == 100)
			{
				if (options[2] > 0)
					options[2] = 0;
				else
					options[2] = 64;
			}
			else if (delta > 0)
			{
				if ((options[2] += 8) > 64)
					options[2] = 0;
			}
			else if ((options[2] -= 8) < 0)
				options[2] = 64;
			if (options[2] == 0)
				options[0] = 0;
			else
				options[0] = 1;
			setVolume(options[2]);
			return;
		}
	}

	public static final int barWidth(int value)
	{
		return 44;
	}

	/**
	 * Eight segments, of which value * 8 >> 6 are lit: volume 32 lights 4. A 44-pixel bar spaces
	 * segments 5 pixels apart, each 4 wide.
	 */
	public static final void drawBar(Graphics graphics, int x, int y, int width, int height, int value, int unused)
	{
		int step = (width << 8) / 8;
		for (int i = 0; i < 8; i++)
		{
			if (value * 8 >> 6 > i)
				graphics.setColor(-1);
			else
				graphics.setColor(-12303292);
			graphics.fillRect(x + i * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
		}
	}

	/**
	 * Inserts score into the ten rows sorted from high to low and returns its row, or -1. Group id
	 * 0 always inserts and pushes the last row out. A nonzero group keeps one row per group: an
	 * existing row above the new place blocks the insert, and one below is overwritten by shifting
	 * only the rows between. Ranks are then recomputed and the table saved.
	 */
	public static final int addScore(int table, String name, int score, int scoreFlag, int groupId, String extra)
	{
		if (scoreTableId != table || scoreValues == null)
			loadScores(table);
		int slot = -1;
		int i = 0;
		while (i < 10)
		{
			if (score <= scoreValues[i])
			{
				i++;
				continue;
			}
			if (groupId == 0)
			{
				// Shifting row j to j + 1 in every column drops row 9.
				for (int j = 8; j >= i; j--)
				{
					for (int k = 0; k < 5; k++)
						scoreValues[j + 1 + 10 * k] = scoreValues[j + 10 * k];
					for (int k = 0; k < 2; k++)
						scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
				}
			}
			else
			{
				int same = -1;
				for (int j = 0; j < 10; j++)
				{
					if (scoreValues[j + 40] == groupId)
						same = j;
				}
				if (same == -1)
				{
					for (int j = 8; j >= i; j--)
					{
						for (int k = 0; k < 5; k++)
							scoreValues[j + 1 + 10 * k] = scoreValues[j + 10 * k];
						for (int k = 0; k < 2; k++)
							scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
					}
				}
				else if (same < i)
				{
					break;
				}
				else if (same > i)
				{
					for (int j = same - 1; j >= i; j--)
					{
						for (int k = 0; k < 5; k++)
							scoreValues[j + 1 + 10 * k] = scoreValues[j + 10 * k];
						for (int k = 0; k < 2; k++)
							scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
					}
				}
			}
			if (name == null)
			{
				Calendar calendar;
				(calendar = Calendar.getInstance()).setTime(new Date());
				// Without a name the row gets the current day, month and two-digit year, so year
				// offset 5 is written as "05".
				int yearShort = calendar.get(Calendar.YEAR) - 2000;
				name = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append('/').append(calendar.get(Calendar.MONTH) + 1).append('/').append(yearShort < 10 ? new StringBuffer("0").append(yearShort).toString() : new StringBuffer().append(yearShort).toString()).toString();
			}
			scoreValues[i] = score;
			scoreValues[i + 10] = i;
			scoreValues[i + 20] = scoreFlag;
			scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000);
			scoreValues[i + 40] = groupId;
			scoreNames[i] = name;
			scoreNames[i + 10] = extra == null ? "" : extra;
			slot = i;
			break;
		}
		if (slot < 0)
			return -1;
		int rank = 1;
		int lastValue = -1;
		// Equal scores in grouped rows share a rank: 900, 900, 800 are ranked 1, 1, 3.
		for (int j = 0; j < 10; j++)
		{
			if (scoreValues[j] == lastValue && scoreValues[j + 40] != 0)
			{
				scoreValues[j + 10] = rank;
			}
			else
			{
				scoreValues[j + 10] = j + 1;
				rank = j + 1;
				lastValue = scoreValues[j];
			}
		}
		saveScores();
		return slot;
	}

	/**
	 * Reads table table from record "420" + table into the shared arrays. A missing record is
	 * replaced by defaults, which are saved, and the call returns false.
	 */
	public static final boolean loadScores(int table)
	{
		if (scoreValues == null)
		{
			scoreValues = new int[50];
			scoreNames = new String[20];
		}
		scoreTableId = table;
		byte[] data;
		if ((data = readRecord(new StringBuffer("420").append(scoreTableId).toString())) != null)
		{
			try
			{
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < scoreValues.length; i++)
					scoreValues[i] = stream.readInt();
				for (int i = 0; i < scoreNames.length; i++)
					scoreNames[i] = stream.readUTF();
				return true;
			}
			catch (Exception e) {}
			return true;
		}
		initScores(table);
		return false;
	}

	/**
	 * Writes all 50 ints and then all 20 strings, the order loadScores reads them.
	 */
	public static final boolean saveScores()
	{
		if (scoreTableId < 0)
			return false;
		ByteArrayOutputStream stream;
		try
		{
			stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			for (int i = 0; i < scoreValues.length; i++)
				out.writeInt(scoreValues[i]);
			for (int i = 0; i < scoreNames.length; i++)
				out.writeUTF(scoreNames[i]);
		}
		catch (Exception e)
		{
			return false;
		}
		return writeRecord(new StringBuffer("420").append(scoreTableId).toString(), stream.toByteArray());
	}

	/**
	 * Resets table 0 only, then restores scoreTableId; the arrays still hold the defaults of table
	 * 0.
	 */
	public static final void resetScores()
	{
		int saved = scoreTableId;
		for (int i = 0; i < 1; i++)
			initScores(i);
		scoreTableId = saved;
	}

	/**
	 * Default scores fall from 10000 in steps of 1000, with ranks 1 to 10 and group id 0.
	 */
	public static final void initScores(int table)
	{
		if (scoreValues == null)
		{
			scoreValues = new int[50];
			scoreNames = new String[20];
		}
		scoreTableId = table;
		for (int i = 0; i < 10; i++)
		{
			scoreValues[i + 10] = i + 1;
			scoreValues[i] = defaultScore(table, i);
			scoreValues[i + 20] = defaultFlag(table, i);
			scoreNames[i] = defaultName(table, i);
			scoreValues[i + 40] = 0;
			scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
			scoreNames[i + 10] = "";
		}
		saveScores();
	}

	public static final int nowSeconds()
	{
		return (int) (System.currentTimeMillis() / 1000L);
	}

	public static final String formatScores(int table)
	{
		if (scoreTableId != table)
			loadScores(table);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++)
		{
			buffer.append('\u0014');
			buffer.append(scoreValues[i + 10]);
			buffer.append(' ');
			buffer.append(scoreNames[i]);
			buffer.append('\u0015');
			buffer.append(scoreValues[i]);
		}
		return buffer.toString();
	}

	public static final void wrapText(int font, String text, int width, int height, boolean save)
	{
		if (save)
		{
			savedFont = font;
			savedText = text;
			savedWidth = width;
			savedHeight = height;
		}
		int charIndex = 0;
		int lastBreakStart = -1;
		int lastSpace = -1;
		int flags = Graphics.TOP | Graphics.HCENTER;
		for (int i = 0; i < 100; i++)
		{
			lineTexts[i] = null;
			lineSecondTexts[i] = null;
		}
		System.gc();
		lineWidth = width;
		// At least one line per page, even when height is smaller than the font.
		linesPerPage = height / fontHeight(font);
		if (linesPerPage < 1)
			linesPerPage = 1;
		textLineCount = 0;
		int split = 0;
		String firstPart = null;
		int splitIndex = -1;
		int hasText = 0;
		while (charIndex < text.length())
		{
			char ch;
			int breakNow = 0;
			int breakEnd = charIndex;
			int nextFlags = -1;
			int pendingOffset = 0;
			if ((ch = text.charAt(charIndex)) == '\n')
			{
				breakNow = 1;
			}
			else if (ch == '\u0014')
			{
				breakNow = 1;
				nextFlags = Graphics.TOP | Graphics.LEFT;
			}
			else if (ch == '\u0016')
			{
				breakNow = 1;
				nextFlags = Graphics.TOP | Graphics.HCENTER;
			}
			else if (ch == '\u0015')
			{
				if (flags == (Graphics.TOP | Graphics.LEFT))
				{
					split = 1;
					firstPart = text.substring(lastBreakStart + 1, charIndex);
					splitIndex = charIndex;
					ch = ' ';
				}
				else
				{
					breakNow = 1;
					nextFlags = Graphics.TOP | Graphics.RIGHT;
				}
			}
			else
			{
				hasText = 1;
			}
			// A control character before any text only changes alignment and produces no empty
			// line.
			if (hasText == 0 && nextFlags != -1)
			{
				flags = nextFlags;
				breakNow = 0;
				nextFlags = -1;
				lastBreakStart++;
			}
			else if (breakNow == 0)
			{
				// The text measured runs from the last break up to, but not including, the current
				// character.
				if (textWidth(font, text.substring(lastBreakStart + 1, charIndex)) >= lineWidth)
				{
					breakNow = 1;
					if (split != 0)
					{
						split = 0;
						breakEnd = splitIndex;
						nextFlags = Graphics.TOP | Graphics.RIGHT;
					}
					else if (lastSpace != -1)
					{
						breakEnd = lastSpace;
					}
					else
					{
						// With no space to break at, the line ends before the previous character
						// and lastBreakStart steps back one, so that character starts the next
						// line.
						breakEnd = charIndex - 1;
						pendingOffset = 1;
					}
				}
			}
			if (ch == ' ')
				lastSpace = charIndex;
			// The last character flushes the remaining text as a line.
			if (breakNow == 0 && charIndex == text.length() - 1)
			{
				breakNow = 1;
				breakEnd = text.length();
			}
			if (breakNow != 0)
			{
				if (split != 0)
				{
					lineTexts[textLineCount] = firstPart;
					lineSecondTexts[textLineCount] = text.substring(splitIndex + 1, breakEnd);
					// -65535 tells drawWrapped to draw the line as a left part and a right part.
					lineFlags[textLineCount] = -65535;
					split = 0;
				}
				else
				{
					lineTexts[textLineCount] = text.substring(lastBreakStart + 1, breakEnd);
					lineFlags[textLineCount] = flags;
				}
				lastBreakStart = breakEnd;
				// Scanning resumes just after the break, so the space at the break is not carried
				// into the next line.
				charIndex = breakEnd;
				if (pendingOffset != 0)
					lastBreakStart--;
				textLineCount++;
				lastSpace = -1;
				hasText = 0;
				if (nextFlags != -1)
					flags = nextFlags;
			}
			charIndex++;
		}
		pageCount = 0;
		// Ceiling of lines / linesPerPage: 17 lines at 8 per page give 3 pages.
		while (pageCount * linesPerPage < textLineCount)
			pageCount++;
		// Negative when everything fits on one page: 5 lines at 7 per page gives -2, which the
		// scroll clamps in handleKeyInput turn into 0.
		maxTextScroll = textLineCount - linesPerPage;
		System.gc();
	}

	/**
	 * Draws linesPerPage lines from firstLine. Flag bit 1 centres in the box and bit 8 aligns to its
	 * right edge; the flags also serve as the drawString anchor.
	 */
	public static final void drawWrapped(Graphics graphics, int font, int x, int y, int firstLine)
	{
		int line = firstLine;
		while (line < firstLine + linesPerPage && line < textLineCount)
		{
			// Lines outside the 100 slots are skipped without drawing.
			if (line >= 0 && line < 100)
			{
				int flags = lineFlags[line];
				int lineX = x;
				int split = 0;
				// For a two-part line the left part is drawn at x and the right part ends at x +
				// lineWidth.
				if (flags == -65535)
				{
					flags = Graphics.TOP | Graphics.LEFT;
					split = 1;
				}
				if ((flags & Graphics.HCENTER) != 0)
					lineX = x + (lineWidth >> 1);
				if ((flags & Graphics.RIGHT) != 0)
					lineX = x + lineWidth;
				drawText(graphics, font, lineTexts[line], lineX, y, flags);
				if (split != 0)
					drawText(graphics, font, lineSecondTexts[line], lineX + lineWidth, y, Graphics.TOP | Graphics.RIGHT);
				y += fontHeight(font);
				line++;
				continue;
			}
			line++;
		}
	}

	/**
	 * Writes menu item flags from the options. Offsets 231 and 235 are the flags of items 23 and
	 * 24 (cups 1 and 2), selectable once the cup before is won. Item 17 becomes an action when
	 * options[7] is set and otherwise opens menu 11. Offset 139 is the flag of item 0, hidden (2)
	 * unless endless progress is saved.
	 */
	public static final void applyUnlocks()
	{
		indexShorts[231] = (short) (1 - options[5]);
		indexShorts[235] = (short) (1 - options[6]);
		if (options[7] == 1)
			setMenuEntry(17, 3, 0);
		else
			setMenuEntry(17, 1, 11);
		int flag = 2;
		if (options[12] > 0)
			flag = 0;
		indexShorts[139] = (short) flag;
	}

	public static final void prepareMenu()
	{
		randomSeq = null;
		stopAllSounds();
		applyUnlocks();
	}

	/**
	 * Sets the difficulty and leaves the menus for the race.
	 */
	public static final void startWithDifficulty(int level)
	{
		setDifficulty(level);
		leaveMenus = true;
	}

	public static final void clearCupRecords()
	{
		options[8] = 0;
		options[9] = 0;
		options[10] = 0;
	}

	/**
	 * 18 and 19 pick difficulty 0 and 1. 12 quits the level. 22 to 24 choose cup 0 to 2, and a cup
	 * already won asks for difficulty in menu 10. 17 starts endless mode at level 0, and 0
	 * continues it at options[12] - 1. 11 resumes, showing a prompt first during countdown or
	 * racing. Setting leaveMenus is what leaves the menus.
	 */
	public static final void handleMenuAction(int item)
	{
		// From the first menu action onward, loading screens show tips.
		tipsEnabled = true;
		if (item == 18 || item == 19)
			startWithDifficulty(item - 18);
		if (item == 12)
		{
			leaveMenus = true;
			requestQuit();
		}
		if (item >= 22 && item <= 24)
		{
			int cup = item - 22;
			options[13] = (byte) cup;
			setGameMode(0, cup);
			if (options[5 + cup] == 1)
				pushMenu(10);
			else
				startWithDifficulty(0);
		}
		if (item == 17)
		{
			setGameMode(1, 0);
			setDifficulty(0);
			leaveMenus = true;
		}
		if (item == 0)
		{
			setGameMode(1, options[12] - 1);
			setDifficulty(0);
			leaveMenus = true;
		}
		if (item == 11)
		{
			if (!messageShown && (gameState == 2 || gameState == 3))
				showMessage(strings[96], true, -1, -1);
			leaveMenus = true;
		}
	}

	/**
	 * Fills randomSeq for the title screen lanes and plays sound 4 once.
	 */
	public static final void startTitleSequence()
	{
		randomSeq = new byte[1024];
		int previous = -1;
		for (int i = 0; i < 1024; i++)
		{
			int value;
			// pick a value different from the previous one
			for (value = previous; value == previous; value = randomInt() % 5) {continue;}
			randomSeq[i] = (byte) value;
			previous = value;
		}
		playSoundEffect(4, 128, 1);
	}

	/**
	 * Title animation in phases of 2000 ms from the first draw. Phases 2 to 5 slide logo 67 in,
	 * hold it and slide it out; 7 to 9 do the same with logo 66. In phases 10 to 13 a sprite runs
	 * in, the prompts show, and the lanes are pushed apart. Phase 14 queues the key stored at
	 * indexShorts[4], the first key of the 196612 list.
	 */
	public static final void drawTitleScreen()
	{
		if (titleStartTime == -1)
			titleStartTime = smoothTime;
		int elapsed = smoothTime - titleStartTime;
		int topY = 32;
		int bottomY = 144;
		int slideX = 0;
		int logo = -1;
		int runnerX = -65536;
		boolean showPrompts = false;
		boolean showPressKey = false;
		int phase = elapsed / 2000;
		int phaseTime = elapsed - 2000 * phase;
		switch (phase)
		{
			case 0:
			case 1:
				logo = -1;
				break;

			case 2:
				logo = 67;
				// Slides from 343 pixels right at the start of the phase to 0 at its end.
				if ((slideX = (2000 - phaseTime) * 176 >> 10) < 0)
					slideX = 0;
				break;

			case 3:
			case 4:
				logo = 67;
				slideX = 0;
				break;

			case 5:
				logo = 67;
				slideX = -(phaseTime * 176 >> 10);
				if (phaseTime > 1000)
					showPressKey = true;
				break;

			case 6:
				showPressKey = true;
				break;

			case 7:
				logo = 66;
				slideX = (2000 - phaseTime) * 176 >> 10;
				break;

			case 8:
				logo = 66;
				slideX = 0;
				break;

			case 9:
				logo = 66;
				slideX = 0;
				break;

			case 10:
			case 11:
				// Enters from -44 at one pixel per 16 ms and stops at 0 after 704 ms.
				if ((runnerX = (phaseTime + 2000 * (phase - 10) >> 4) - 44) > 0)
					runnerX = 0;
				logo = 66;
				slideX = 0;
				break;

			case 12:
				runnerX = 0;
				logo = 66;
				slideX = -(phaseTime * 176 >> 10);
				showPrompts = true;
				break;

			case 13:
				// Accelerates: 2000 ms in, x is 2000 * 2000 * 176 >> 21 = 335.
				runnerX = phaseTime * phaseTime * 176 >> 21;
				break;

			case 14:
				instance.keyPressed(indexShorts[4] - 50);
				return;

			default:
				break;
		}
		if (runnerX > 0)
		{
			bottomY = 144 + (runnerX >> 2);
			topY = 32 - (runnerX >> 2);
		}
		// Fifteen gradient bands of 11 pixels; after phase 1 only bands between the lane edges are
		// painted.
		for (int row = 0; row < 15; row++)
		{
			int rowTop = row * 176 >> 4;
			int rowBottom = (row + 1) * 176 >> 4;
			if (phase < 2 || rowBottom >= topY && rowTop <= bottomY)
			{
				drawGraphics.setColor(blendColor(1079247, 9568, row << 4));
				drawGraphics.fillRect(0, rowTop, 176, rowBottom);
			}
		}
		int savedBottom = bottomY;
		int savedTop = topY;
		int lane = 3;
		// Rows of sprites are stacked outward from the edges, 24 pixels apart, each lane faster
		// than the one before. Positions wrap at the 37-pixel spacing, and the bottom rows count
		// down from Integer.MAX_VALUE so they scroll the other way. The first tiles of each lane
		// use sprite 4 and are hidden at first, later ones take values from randomSeq.
		while (bottomY < 176)
		{
			int topXPos = -((elapsed * lane >> 5) % 37);
			int bottomXPos = -((Integer.MAX_VALUE - elapsed * lane >> 5) % 37);
			int topBase = 100 + lane * 51;
			int bottomBase = 100 + lane * 171;
			int topIndex = (elapsed * lane >> 5) / 37 + topBase;
			int bottomIndex = (Integer.MAX_VALUE - elapsed * lane >> 5) / 37 + bottomBase;
			int bottomLimit = bottomBase + 1813753;
			while (topXPos < 176 || bottomXPos < 176)
			{
				byte topSprite = 4;
				if (topIndex - topBase > 13)
					topSprite = randomSeq[topIndex % 1024];
				if (topIndex - topBase > 6)
					drawSprite(drawGraphics, 61 + topSprite, topXPos, topY, Graphics.BOTTOM | Graphics.LEFT, 0);
				byte bottomSprite = 4;
				if (bottomIndex - bottomLimit < -11)
					bottomSprite = randomSeq[bottomIndex % 1024];
				if (bottomIndex - bottomLimit < -5)
					drawSprite(drawGraphics, 61 + bottomSprite, bottomXPos, bottomY, Graphics.TOP | Graphics.LEFT, 0);
				topXPos += 37;
				bottomXPos += 37;
				topIndex++;
				bottomIndex++;
			}
			bottomY += 24;
			topY -= 24;
			lane++;
		}
		int lineBottom = savedBottom;
		int lineTop = savedTop;
		if (savedTop < 43)
			lineTop = 43;
		drawGraphics.setColor(37119);
		for (int i = 0; i < 3; i++)
		{
			int inset;
			if ((inset = 1000 * (i + 2) - elapsed >> 3) < 0)
				inset = 0;
			drawGraphics.fillRect(0, lineTop + (i + 1) * 3, 176 - inset, 1);
			drawGraphics.fillRect(inset, lineBottom - (i + 1) * 3, 176 - inset, 1);
		}
		if (logo != -1)
			drawSprite(drawGraphics, logo, 88 + slideX, 88, Graphics.VCENTER | Graphics.HCENTER, 0);
		// A change time far in the future is left over from a clock restart and is cleared. The
		// next change comes after 100 ms plus the product of three values from 0 to 9.
		if (nextCrowdChange > elapsed + 1000)
			nextCrowdChange = 0;
		if (elapsed > nextCrowdChange)
		{
			nextCrowdChange = elapsed + randomInt() % 10 * (randomInt() % 10) * (randomInt() % 10) + 100;
			crowdFrame = randomInt() % 4;
			flagFrame = randomInt() % 4;
		}
		if (runnerX != -65536)
			drawSprite(drawGraphics, 16 + crowdFrame, runnerX, lineBottom - 9, Graphics.BOTTOM | Graphics.LEFT, 0);
		drawGraphics.setColor(16777215);
		int textY = 88 - (fontHeight(0) >> 1);
		if (showPrompts)
		{
			drawText(drawGraphics, 1024, strings[73], 110, textY - fontHeight(0), Graphics.TOP | Graphics.HCENTER);
			drawText(drawGraphics, 1024, strings[74], 110, textY + fontHeight(0), Graphics.TOP | Graphics.HCENTER);
		}
		if (showPressKey)
			drawText(drawGraphics, 1024, strings[75], 88, textY, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the background with the race title in a session, or sprite 0 when no dialog is open.
	 */
	public static final void drawHeader()
	{
		drawBackground();
		if (inLevel)
		{
			drawGraphics.setColor(16777215);
			drawText(drawGraphics, 1025, strings[titleIndex], 88, 11, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (!dialogOpen)
			drawSprite(drawGraphics, 0, 88, 1, Graphics.TOP | Graphics.HCENTER, 0);
	}

	/**
	 * Fills %1 of the cup's status string with its best points.
	 */
	public static final void updateCupStatus(int cup)
	{
		String value = new StringBuffer().append(options[8 + cup]).toString();
		cupStatusText = replacePlaceholder(strings[12 + cup], value, 1);
	}

	/**
	 * Fills %1 to %3 with the three best cup scores and %4 with their sum.
	 */
	public static final String formatStatus(int table)
	{
		String[] values = {new StringBuffer().append(options[8]).toString(), new StringBuffer().append(options[9]).toString(),
				new StringBuffer().append(options[10]).toString(), new StringBuffer().append(options[8] + options[9] + options[10]).toString()};
		return replacePlaceholders(strings[11], values);
	}

	/**
	 * Cup select screen: the map, the title, and either the cup status or strings[16] when the cup
	 * is locked; the left soft key shows only for an open cup.
	 */
	public static final void drawCupSelect(int id)
	{
		drawCupMap(menuCursor, -1);
		int item = 22 + menuCursor;
		short flag = indexShorts[137 + (item * 4 + 2)];
		drawGraphics.setColor(16777215);
		drawText(drawGraphics, 1025, strings[15], 88, 11, Graphics.TOP | Graphics.HCENTER);
		String status;
		if (flag == 0)
			status = cupStatusText;
		else
			status = strings[16];
		int textY;
		// Text sits between the map and the soft key row but is kept at least one line above the
		// soft keys.
		if ((textY = 175 - fontHeight(0) + 42 + 91 - fontHeight(0) >> 1) > 175 - fontHeight(0) - fontHeight(1024))
			textY = 175 - fontHeight(0) - fontHeight(1024);
		drawGraphics.setColor(6336767);
		outlineColor = 0;
		drawText(drawGraphics, 1024, status, 88, textY, Graphics.TOP | Graphics.HCENTER);
		drawArrows(true, true);
		if (flag == 0)
		{
			drawSoftKeys(3, 30);
			return;
		}
		drawSoftKeys(-1, 30);
	}

	/**
	 * Cup select keys. Six stored codes pressed in order set all three won flags, reapply the
	 * unlocks and flip cheatToggled; any other key restarts the count. The up and down key lists
	 * step through the three cups, wrapping round; select opens an open cup and back pops the
	 * menu.
	 */
	public static final void handleCupSelectKeys(int key, int unused)
	{
		int[] code = {92, 85, 104, 105, 102, 85};
		if (key == code[codeStep])
		{
			codeStep++;
			if (codeStep == code.length)
			{
				options[5] = 1;
				options[6] = 1;
				options[7] = 1;
				applyUnlocks();
				codeStep = 0;
				cheatToggled = !cheatToggled;
				saveOptions();
			}
		}
		else
		{
			codeStep = 0;
		}
		int delta = 0;
		if (keyMatches(key, 131072))
			delta = 1;
		if (keyMatches(key, 131074))
			delta = -1;
		if (delta != 0)
		{
			menuCursor += delta;
			if (menuCursor < 0)
				menuCursor = 2;
			if (menuCursor >= 3)
				menuCursor = 0;
			updateCupStatus(menuCursor);
		}
		if (keyMatches(key, 196612))
		{
			int item = 22 + menuCursor;
			if (indexShorts[137 + (item * 4 + 2)] == 0)
				handleAction(item, 1);
		}
		if (keyMatches(key, 87))
			handleAction(13, 1);
	}

	/**
	 * Starts on the last chosen cup and plays sound 5.
	 */
	public static final void initCupSelect(int id)
	{
		menuCursor = options[13];
		updateCupStatus(menuCursor);
		playSoundEffect(5, 128, 1);
	}

	public static final int abs(int value)
	{
		if (value < 0)
			return -value;
		return value;
	}

	/**
	 * Creates the generator on first use and returns the absolute value of its next int.
	 */
	public static final int randomInt()
	{
		if (random == null)
			random = new Random();
		return abs(random.nextInt());
	}

	/**
	 * Picks the track maps by levelIndex % 9 and loads the tileset images: 1 is group 7 from image
	 * 110, 2 is group 6 from 86, and 3 is group 3 from 37.
	 */
	public static final void loadLevelTiles()
	{
		tileMap = levelTiles[levelIndex % 9];
		directionMap = levelDirections[levelIndex % 9];
		if (tileset == 1)
		{
			loadImageGroup(7);
			tileImageBase = 110;
		}
		if (tileset == 2)
		{
			loadImageGroup(6);
			tileImageBase = 86;
		}
		if (tileset == 3)
		{
			loadImageGroup(3);
			tileImageBase = 37;
		}
	}

	/**
	 * Clamps to the 140 by 20 grid, so (150, -3) reads tile (139, 0).
	 */
	public static final int tileAt(int x, int y)
	{
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x >= 140)
			x = 139;
		if (y >= 20)
			y = 19;
		return tileMap[x + y * 140];
	}

	public static final int directionAt(int x, int y)
	{
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x >= 140)
			x = 139;
		if (y >= 20)
			y = 19;
		return directionMap[x + y * 140];
	}

	/**
	 * Fills the screen down to y 146 with 32-pixel tiles; each tile is 256 map units, so one pixel
	 * is 8 units. Adding 2097152 keeps the value positive before the modulo: viewX 300 is pixel
	 * 37, giving startX -5 and first column 1.
	 */
	public static final void drawTiles()
	{
		int startX = -(((viewX * 32 >> 8) + 2097152) % 32);
		int startY = -(((viewY * 32 >> 8) + 2097152) % 32);
		int firstTileX = viewX >> 8;
		int tileY = viewY >> 8;
		for (int y = startY; y <= 146; y += 32)
		{
			int tileX = firstTileX;
			for (int x = startX; x <= 176; x += 32)
			{
				// Tile numbers start at 1, so image tileImageBase + n - 1 draws tile n.
				int tile = tileAt(tileX, tileY) - 1;
				drawSprite(drawGraphics, tileImageBase + tile, x, y, Graphics.TOP | Graphics.LEFT, 0);
				tileX++;
			}
			tileY++;
		}
	}

	/**
	 * Creates the racer arrays once, then places all seven racers at their start points plus
	 * (1024, 2048), idle in state 4, with animation times 256 apart. Skill rises with slot,
	 * difficulty and track: slot 1 on difficulty 0, track 0 gets 110 - 25 - 6 - 12 - 5 = 62. Slot
	 * 0, the player, is set to 110.
	 */
	public static final void initRacers()
	{
		if (!physicsInit)
		{
			racers = new int[126];
			prevCollided = new boolean[7];
			collided = new boolean[7];
			physicsInit = true;
		}
		for (int i = 0; i < 7; i++)
		{
			racers[49 + i] = i;
			racers[21 + i] = 0;
			racers[112 + i] = 0;
			racers[28 + i] = 0;
			racers[35 + i] = 1024 + racerStartX[i];
			racers[42 + i] = 2048 + racerStartY[i];
			racers[77 + i] = racers[35 + i];
			racers[84 + i] = racers[42 + i];
			racers[63 + i] = racers[35 + i] >> 8;
			racers[70 + i] = racers[42 + i] >> 8;
			racers[56 + i] = i << 8;
			racers[i] = 0;
			racers[7 + i] = 0;
			racers[14 + i] = 0;
			racers[91 + i] = 4;
			racers[105 + i] = i;
			racers[98 + i] = -1;
			collided[i] = false;
			prevCollided[i] = false;
			racers[119 + i] = 110 - (6 - i) * 5 - (1 - difficulty) * 6 - ((8 - levelIndex) * 3 >> 1) - 5;
		}
		racers[105] = 0;
		racers[119] = 110;
		lastCollisionTime = 0;
	}

	/**
	 * Steering comes from held keys and the camera eases toward it. Physics then runs in 30 ms
	 * steps: tile effects, steering, drag and movement for every racer not falling, then pushes
	 * between racers that touch. Afterwards particles and finish places are handed out and each
	 * racer's animation state is updated.
	 */
	public static final void updateRacers()
	{
		int steerX = 0;
		int steerY = 0;
		// Codes 101, 99, 107 and 105 each count on two axes, so one key steers both ways at once.
		if (isKeyHeld(131093) || isKeyHeld(101) || isKeyHeld(99))
			steerY--;
		if (isKeyHeld(131095) || isKeyHeld(107) || isKeyHeld(105))
			steerY++;
		if (isKeyHeld(131089) || isKeyHeld(101) || isKeyHeld(107))
			steerX++;
		if (isKeyHeld(131091) || isKeyHeld(99) || isKeyHeld(105))
			steerX--;
		for (int i = 0; i < 7; i++)
			racers[112 + i] = racers[21 + i];
		// No x steering aims the camera at -176, steering right at 0; each frame moves it one
		// eighth of the way, so from 0 toward -176 it goes to -22.
		int targetX = (steerX - 1) * 176;
		int targetY = steerY * 176;
		cameraOffsetX = cameraOffsetX * 7 + targetX >> 3;
		cameraOffsetY = cameraOffsetY * 7 + targetY >> 3;
		physicsAccumulator += frameDelta;
		// Only whole 30 ms steps run; with 75 ms banked, two steps run and 15 ms wait for the next
		// frame.
		while (physicsAccumulator > 30)
		{
			physicsAccumulator -= 30;
			for (int r = 0; r < 7; r++)
			{
				if (racers[91 + r] != 5)
				{
					int tileY = racers[42 + r] >> 8;
					int tileX = racers[35 + r] >> 8;
					int lookX = 0;
					int lookY = 0;
					// Above 8192 on an axis the racer looks one tile ahead for the steering hint.
					if (racers[21 + r] > 8192)
						lookX = 1;
					if (racers[21 + r] < -8192)
						lookX = -1;
					if (racers[28 + r] > 8192)
						lookY = 1;
					if (racers[28 + r] < -8192)
						lookY = -1;
					int aheadX = tileX + lookX;
					int aheadY = tileY + lookY;
					int tileType = tileTypes[tileAt(tileX, tileY)];
					// Moving diagonally into a new tile checks both side tiles, and a type 3 tile
					// on either side makes the racer fall.
					if (tileX != racers[63 + r] && tileY != racers[70 + r])
					{
						int typeA = tileTypes[tileAt(tileX, racers[70 + r])];
						int typeB = tileTypes[tileAt(racers[63 + r], tileY)];
						if (typeA == 3 || typeB == 3)
						{
							racers[91 + r] = 5;
							racers[56 + r] = stepClock;
						}
					}
					else if (tileType == 3)
					{
						int vertical = 0;
						int side = 1;
						if (tileY > racers[70 + r])
						{
							vertical = 1;
							side = 1;
						}
						else if (tileY < racers[70 + r])
						{
							vertical = 1;
							side = 0;
						}
						else if (tileX > racers[63 + r])
						{
							vertical = 0;
							side = 1;
						}
						else if (tileX < racers[63 + r])
						{
							vertical = 0;
							side = 0;
						}
						if (vertical == 0 && abs(racers[21 + r]) < 10000)
						{
							if (r == 0)
							{
								vibrate(150);
								spawnParticles(2, racers[35], racers[42], racers[21] * 3, racers[28] * 3);
							}
							racers[35 + r] = (racers[63 + r] << 8) + 20 + side * 215;
							racers[21 + r] = 0;
							tileX = racers[63 + r];
						}
						else if (vertical == 1 && abs(racers[28 + r]) < 10000)
						{
							if (r == 0)
							{
								vibrate(150);
								spawnParticles(2, racers[35], racers[42], racers[21] * 3, racers[28] * 3);
							}
							racers[42 + r] = (racers[70 + r] << 8) + 20 + side * 215;
							racers[28 + r] = 0;
							tileY = racers[70 + r];
						}
						else
						{
							racers[91 + r] = 5;
							racers[56 + r] = stepClock;
							if (r == 0)
							{
								vibrate(300);
								playSoundEffect(14, 128, 1);
								spawnParticles(6, racers[35], racers[42], racers[21] * 3, racers[28] * 3);
							}
							else
							{
								spawnParticles(4, racers[35 + r], racers[42 + r], racers[21 + r] * 3, racers[28 + r] * 3);
							}
						}
					}
					else if (tileType == 1)
					{
						// Type 1 tiles cap both axes at 4096 either way.
						if (racers[21 + r] > 4096)
							racers[21 + r] = 4096;
						if (racers[21 + r] < -4096)
							racers[21 + r] = -4096;
						if (racers[28 + r] > 4096)
							racers[28 + r] = 4096;
						if (racers[28 + r] < -4096)
							racers[28 + r] = -4096;
					}
					else
					{
						// On other tiles the respawn point moves once the racer is more than 512
						// units away from it, counting both axes.
						if (abs(racers[77 + r] - racers[35 + r]) + abs(racers[84 + r] - racers[42 + r]) > 512)
						{
							racers[77 + r] = racers[35 + r];
							racers[84 + r] = racers[42 + r];
						}
					}
					racers[63 + r] = tileX;
					racers[70 + r] = tileY;
					int dirX;
					int dirY;
					// The player follows the keys. Others read the direction map ahead, or their
					// own tile when that hint is missing or ahead is type 3 or 1. A hint holds x
					// in its low two bits and y above, with 1 meaning +1 and 2 meaning -1, so hint
					// 6 steers x -1, y +1.
					if (r == 0)
					{
						dirX = steerX;
						dirY = steerY;
					}
					else
					{
						int direction = directionAt(aheadX, aheadY);
						int aheadType = tileTypes[tileAt(aheadX, aheadY)];
						if (direction < 1 || aheadType == 3 || aheadType == 1)
							direction = directionAt(tileX, tileY);
						if ((dirX = direction % 4) == 2)
							dirX = -1;
						if ((dirY = direction >> 2) == 2)
							dirY = -1;
						// Without a vertical hint, vertical speed beyond 2048 is steered back
						// toward 0.
						if (dirY == 0)
						{
							if (racers[28 + r] > 2048)
								dirY = -1;
							else if (racers[28 + r] < -2048)
								dirY = 1;
						}
						// Racers that have finished stop steering.
						if (racers[98 + r] != -1)
						{
							dirX = 0;
							dirY = 0;
						}
					}
					int signX = 0;
					if (racers[21 + r] > 0)
						signX = 1;
					else if (racers[21 + r] < 0)
						signX = -1;
					int signY = 0;
					if (racers[28 + r] > 0)
						signY = 1;
					else if (racers[28 + r] < 0)
						signY = -1;
					// Skill 110 gives 212 on x and 424 on y, each reduced by the speed on its own
					// axis / 512 when pushing the way the racer already moves.
					int accelX = racers[119 + r] - 4 << 1;
					if (signX == dirX)
						accelX -= abs(racers[21 + r] >> 9);
					if (accelX < 0)
						accelX = 0;
					int accelY = racers[119 + r] - 4 << 2;
					if (signY == dirY)
						accelY -= abs(racers[28 + r] >> 9);
					if (accelY < 0)
						accelY = 0;
					// Player x drag applies only while steering sideways, so the player keeps x
					// speed when not steering.
					if (r == 0)
					{
						if (dirX != 0)
						{
							racers[21] += dirX * accelX;
							// Drag removes 16 plus one sixty-fourth of the speed per step, but
							// never reverses the direction: 8000 becomes 7859 with no push.
							racers[21] -= (signX << 4) + (racers[21] >> 6);
							if (signX == -1 && racers[21] > 0)
								racers[21] = 0;
							if (signX == 1 && racers[21] < 0)
								racers[21] = 0;
							if (racers[21] > 16384)
								racers[21] = 16384;
							if (racers[21] < -16384)
								racers[21] = -16384;
						}
					}
					else
					{
						racers[21 + r] += dirX * accelX;
						racers[21 + r] -= (signX << 4) + (racers[21 + r] >> 6);
						if (signX == -1 && racers[21 + r] > 0)
							racers[21 + r] = 0;
						if (signX == 1 && racers[21 + r] < 0)
							racers[21 + r] = 0;
						if (racers[21 + r] > 16384)
							racers[21 + r] = 16384;
						if (racers[21 + r] < -16384)
							racers[21 + r] = -16384;
					}
					racers[28 + r] += dirY * accelY;
					racers[28 + r] -= (signY << 4) + (racers[28 + r] >> 6);
					if (signY == -1 && racers[28 + r] > 0)
						racers[28 + r] = 0;
					if (signY == 1 && racers[28 + r] < 0)
						racers[28 + r] = 0;
					if (racers[28 + r] > 16384)
						racers[28 + r] = 16384;
					if (racers[28 + r] < -16384)
						racers[28 + r] = -16384;
					// Position moves by velocity / 512 per step, at most 32 units.
					racers[35 + r] += racers[21 + r] >> 9;
					racers[42 + r] += racers[28 + r] >> 9;
				}
			}
			// Racers overlap when closer than 160 on x and 96 on y. Both are pushed 16 units apart
			// on each axis every step.
			for (int first = 0; first < 7; first++)
			{
				for (int second = first + 1; second < 7; second++)
				{
					if (racers[91 + first] < 5 && racers[91 + second] < 5 && abs(racers[35 + first] - racers[35 + second]) < 160
							&& abs(racers[42 + first] - racers[42 + second]) < 96)
					{
						collided[first] = true;
						collided[second] = true;
						int firstX = racers[35 + first];
						int firstY = racers[42 + first];
						int secondX = racers[35 + second];
						int secondY = racers[42 + second];
						if (firstX < secondX)
						{
							racers[35 + first] -= 16;
							racers[35 + second] += 16;
						}
						else
						{
							racers[35 + first] += 16;
							racers[35 + second] -= 16;
						}
						if (firstY < secondY)
						{
							racers[42 + first] -= 16;
							racers[42 + second] += 16;
						}
						else
						{
							racers[42 + first] += 16;
							racers[42 + second] -= 16;
						}
						if (!prevCollided[first] && !prevCollided[second])
						{
							if ((first == 0 || second == 0) && smoothTime - lastCollisionTime > 300)
							{
								lastCollisionTime = smoothTime;
								playSoundEffect(9, 128, 1);
								spawnParticles(4, racers[35], racers[42], racers[21] * 3, racers[28] * 3);
								vibrate(100);
							}
							int firstVx = racers[21 + first];
							int firstVy = racers[28 + first];
							int secondVx = racers[21 + second];
							int secondVy = racers[28 + second];
							// Each racer's velocity moves toward twice the other's minus its own.
							// Weight is 64 minus the skill difference, at least 8: skill 110
							// against 80 gives the stronger racer 34 and the weaker 94, so the
							// stronger one is pushed less.
							int impulseFirstX = (secondVx << 1) - firstVx - racers[21 + first];
							int impulseFirstY = (secondVy << 1) - firstVy - racers[28 + first];
							int impulseSecondX = (firstVx << 1) - secondVx - racers[21 + second];
							int impulseSecondY = (firstVy << 1) - secondVy - racers[28 + second];
							int weightSecond;
							int weightFirst = -(weightSecond = racers[119 + first] - racers[119 + second]);
							weightFirst += 64;
							weightSecond += 64;
							if (weightFirst < 8)
								weightFirst = 8;
							if (weightSecond < 8)
								weightSecond = 8;
							racers[21 + first] += impulseFirstX * weightFirst >> 6;
							racers[28 + first] += impulseFirstY * weightFirst >> 6;
							racers[21 + second] += impulseSecondX * weightSecond >> 6;
							racers[28 + second] += impulseSecondY * weightSecond >> 6;
						}
					}
				}
			}
		}
		for (int r = 0; r < 7; r++)
		{
			int distance = abs(racers[35 + r] - racers[35]) + abs(racers[42 + r] - racers[42]);
			int speedChange = abs(racers[112 + r] - racers[21 + r]);
			// Near the player, a racer whose x speed changed this frame emits a particle with
			// chance about speed change / (16 * frameDelta + 1).
			if (distance < 1024 && speedChange > 0 && randomInt() % ((frameDelta << 4) + 1) < speedChange)
				spawnParticles(1, racers[35 + r], racers[42 + r], racers[21 + r], racers[28 + r]);
			// Passing x 34560 hands out the next place. In endless mode, handing out place 2
			// clears the saved progress.
			if (racers[98 + r] == -1 && racers[35 + r] > 34560)
			{
				racers[98 + r] = nextPlace;
				nextPlace++;
				if (gameMode != 0 && nextPlace == 3)
					options[12] = 0;
			}
		}
		for (int r = 0; r < 7; r++)
		{
			prevCollided[r] = collided[r];
			collided[r] = false;
			// Speed measure used for animation: |vx| + |vy| / 2.
			int speed = abs(racers[21 + r]) + abs(racers[28 + r] >> 1);
			if (racers[91 + r] == 5)
			{
				// Falling depth follows t * t / 16384 - t / 16: -1 at 1000 ms and 22 at 1300 ms.
				// Past 18 the racer disappears in particles and, 1000 ms later, comes back at its
				// respawn point, stopped and idle.
				int fallTime = stepClock - racers[56 + r];
				if (racers[14 + r] > 18)
				{
					if (stepClock - racers[56 + r] > 1000)
					{
						racers[35 + r] = racers[77 + r];
						racers[42 + r] = racers[84 + r];
						racers[63 + r] = racers[35 + r] >> 8;
						racers[70 + r] = racers[42 + r] >> 8;
						racers[91 + r] = 4;
						racers[21 + r] = 0;
						racers[28 + r] = 0;
					}
				}
				else
				{
					racers[14 + r] = (fallTime * fallTime >> 14) - (fallTime >> 4);
					racers[r] = racers[21 + r] * fallTime * 3 >> 16;
					racers[7 + r] = racers[28 + r] * fallTime * 3 >> 16;
					if (racers[14 + r] > 18)
					{
						spawnParticles(6, racers[35 + r] + racers[r], racers[42 + r] + racers[7 + r] - 128, racers[21 + r] * 3,
								racers[28 + r] * 3);
						spawnParticles(6, racers[35 + r] + racers[r], racers[42 + r] + racers[7 + r] - 128, racers[21 + r] * 3,
								racers[28 + r] * 3);
						racers[56 + r] = stepClock;
					}
				}
			}
			else
			{
				racers[r] = 0;
				racers[7 + r] = 0;
				racers[14 + r] = 0;
				// Below speed 256 a racer shows state 0 for a second, 3 until 1.5 s, then 4. A
				// moving racer leaves 4 through 3, uses state 2 at speed 10000 or more when not
				// moving left (animating at speed - 5000), and state 1 otherwise.
				if (speed < 256)
				{
					if (racers[91 + r] == 1 || racers[91 + r] == 2)
						racers[56 + r] = stepClock;
					if (stepClock - racers[56 + r] < 1000)
						racers[91 + r] = 0;
					else if (stepClock - racers[56 + r] < 1500)
						racers[91 + r] = 3;
					else
						racers[91 + r] = 4;
				}
				else if (racers[91 + r] == 4)
				{
					racers[91 + r] = 3;
				}
				else if (speed >= 10000 && racers[21 + r] >= 0)
				{
					if (racers[91 + r] != 2)
						racers[56 + r] = 0;
					racers[91 + r] = 2;
					speed -= 5000;
				}
				else
				{
					if (racers[91 + r] != 1)
						racers[56 + r] = 0;
					racers[91 + r] = 1;
				}
				// Animation time advances with speed, by frameDelta * speed * 3 / 16384.
				racers[56 + r] += frameDelta * speed * 3 >> 14;
			}
			// Racers past x 35840 wrap to the start.
			if (racers[35 + r] > 35840)
				racers[35 + r] = 0;
		}
	}

	/**
	 * Selection sort of the draw order by y, top first, so racers lower on screen are drawn over
	 * those above.
	 */
	public static final void sortRacers()
	{
		for (int i = 0; i < 7; i++)
			racers[49 + i] = i;
		for (int i = 0; i < 7; i++)
		{
			int lowestY = racers[42 + racers[49 + i]];
			int lowest = i;
			for (int j = i + 1; j < 7; j++)
			{
				if (racers[42 + racers[49 + j]] < lowestY)
				{
					lowestY = racers[42 + racers[49 + j]];
					lowest = j;
				}
			}
			if (lowest != i)
			{
				int swap = racers[49 + i];
				racers[49 + i] = racers[49 + lowest];
				racers[49 + lowest] = swap;
			}
		}
	}

	/**
	 * Draws racers in sorted order. Frame comes from state: 3 to 9 and 10 to 16 cycle every 128
	 * units of animation time, offset per racer. Racers of skill 95 or more, other than the
	 * player, use sprites 83 and 84. The racer sprite rises by the fall depth; past depth 18 it is
	 * swapped for sprite 15, and the sprite at ground level shows during a fall.
	 */
	public static final void drawRacers()
	{
		for (int i = 0; i < 7; i++)
		{
			int r = racers[49 + i];
			int frame = 0;
			switch (racers[91 + r])
			{
				case 0:
					frame = 0;
					break;

				case 1:
					frame = ((racers[56 + r] >> 7) + r) % 7 + 3;
					break;

				case 2:
					frame = ((racers[56 + r] >> 7) + r) % 7 + 10;
					break;

				case 3:
					frame = 1;
					break;

				case 4:
					frame = 2;
					break;

				case 5:
					frame = 0;
					break;

				default:
					break;
			}
			int screenX = (racers[35 + r] - viewX) * 32 >> 8;
			int screenY = ((racers[42 + r] - viewY) * 32 >> 8) + 8;
			byte sprite;
			int offsetIndex = (sprite = animFrames[frame]) * 2;
			byte spriteOffsetX = frameOffsets[offsetIndex];
			byte spriteOffsetY = frameOffsets[offsetIndex + 1];
			int skin = r;
			if (r > 6)
				skin = 6;
			if (racers[91 + r] == 5)
				drawSprite(drawGraphics, 85, screenX + (racers[r] * 32 >> 8), screenY - spriteOffsetY + 2 + (racers[7 + r] * 32 >> 8) + 23, Graphics.BOTTOM | Graphics.HCENTER, 0);
			if (racers[119 + skin] >= 95 && skin != 0)
			{
				spriteOffsetY = 30;
				drawSprite(drawGraphics, 83 + sprite % 2, screenX - 25, screenY, Graphics.BOTTOM | Graphics.LEFT, 0);
			}
			else
			{
				drawSprite(drawGraphics, 20 + sprite, screenX - spriteOffsetX, screenY, Graphics.BOTTOM | Graphics.LEFT, 0);
			}
			if (racers[14 + r] > 18)
				skin = 7;
			drawSprite(drawGraphics, 8 + skin, screenX + (racers[r] * 32 >> 8), screenY - spriteOffsetY + 2 + (racers[7 + r] * 32 >> 8) + racers[14 + r], Graphics.BOTTOM | Graphics.HCENTER, 0);
			if (skin == leaderBall)
				drawSprite(drawGraphics, 82, screenX + (racers[r] * 32 >> 8), screenY - spriteOffsetY + 2 + (racers[7 + r] * 32 >> 8) + racers[14 + r] - 41 - 2,
						Graphics.BOTTOM | Graphics.HCENTER, 0);
		}
	}

	/**
	 * Counts the 44-pixel rows that fit and scrolls so the player's row is the last one shown.
	 * With font height 14 the limit is 120, giving 2 rows.
	 */
	public static final void initResultList(int list)
	{
		int y = 57;
		int rows = 0;
		while (y < 175 - fontHeight(0) - 41)
		{
			y += 44;
			rows++;
		}
		int playerRow = 0;
		for (int i = 0; i < 7; i++)
		{
			int racer;
			if (list == 0)
				racer = raceRanking[i];
			else
				racer = totalRanking[i];
			if (racer == 0)
				playerRow = i;
		}
		listVisibleRows = rows;
		listScroll = playerRow - listVisibleRows + 1;
		if (listScroll < 0)
			listScroll = 0;
	}

	/**
	 * Keeps the scroll between 0 and 7 - visible rows.
	 */
	public static final void scrollResultList(int delta)
	{
		listScroll += delta;
		if (listScroll < 0)
			listScroll = 0;
		if (listScroll >= 7 - listVisibleRows)
			listScroll = 7 - listVisibleRows;
	}

	/**
	 * Blends each channel by amount out of 256; 128 gives the midpoint.
	 */
	public static final int blendColor(int from, int to, int amount)
	{
		int inverse = 256 - amount;
		return ((from & 0xff) * inverse + (to & 0xff) * amount >> 8) + ((from >> 8 & 0xff) * inverse + (to >> 8 & 0xff) * amount >> 8 << 8)
				+ ((from >> 16 & 0xff) * inverse + (to >> 16 & 0xff) * amount >> 8 << 16);
	}

	/**
	 * Fifteen gradient bands and three lines at y 46, 49 and 52. lightBackground is cleared here,
	 * so callers set it right before each draw.
	 */
	public static final void drawBackground()
	{
		int topColor = 1079247;
		int bottomColor = 9568;
		if (lightBackground)
		{
			topColor = 11586268;
			bottomColor = 5267312;
		}
		for (int row = 0; row < 15; row++)
		{
			int rowTop = row * 176 >> 4;
			int rowBottom = (row + 1) * 176 >> 4;
			drawGraphics.setColor(blendColor(topColor, bottomColor, row << 4));
			drawGraphics.fillRect(0, rowTop, 176, rowBottom);
		}
		int lineY = 46;
		if (lightBackground)
			drawGraphics.setColor(16777215);
		else
			drawGraphics.setColor(37119);
		for (int i = 0; i < 3; i++)
		{
			drawGraphics.fillRect(0, lineY, 176, 1);
			lineY += 3;
		}
		lightBackground = false;
	}

	/**
	 * List 0 shows this race's points and list 1 the cup totals; the player's row flashes with
	 * blinkState.
	 */
	public static final void drawResultList(int list)
	{
		if (list == 1)
			lightBackground = true;
		drawBackground();
		drawGraphics.setColor(16777215);
		String title;
		if (list == 1)
			title = strings[46 + cupIndex];
		else
			title = strings[97 + levelIndex % 9];
		drawText(drawGraphics, 1025, title, 88, 11, Graphics.TOP | Graphics.HCENTER);
		int row = listScroll;
		int y = 57;
		int lineHeight = fontHeight(0);
		if (list == 1 && row == 0)
			drawSprite(drawGraphics, 82, 27, 54, Graphics.BOTTOM | Graphics.HCENTER, 0);
		while (y < 175 - fontHeight(0) - 41 && row < 7)
		{
			int racer;
			if (list == 0)
				racer = raceRanking[row];
			else
				racer = totalRanking[row];
			String position = new StringBuffer().append(row + 1).append('.').toString();
			int textY = y + 41 - fontHeight(0);
			if (racer == 0 && blinkState)
			{
				drawGraphics.setColor(14737632);
				drawGraphics.fillRect(0, y - 1, 176, 44);
			}
			drawGraphics.setColor(6336767);
			outlineColor = 0;
			drawText(drawGraphics, 1024, position, 2, textY, Graphics.TOP | Graphics.LEFT);
			drawSprite(drawGraphics, 8 + racer, 15, y, Graphics.TOP | Graphics.LEFT, 0);
			int nameColor = 6336767;
			if (list == 1)
				nameColor = 16777215;
			drawGraphics.setColor(nameColor);
			outlineColor = 0;
			drawText(drawGraphics, 1024, strings[55 + racer], 44, textY, Graphics.TOP | Graphics.LEFT);
			int pointsX = 176 - lineHeight;
			int points;
			if (list == 0)
				points = racePoints[raceIndex * 7 + racer];
			else
				points = racePoints[21 + racer];
			String pointsText = new StringBuffer().append(points).toString();
			drawGraphics.setColor(16777215);
			outlineColor = 0;
			drawText(drawGraphics, 1024, pointsText, pointsX, textY, Graphics.TOP | Graphics.HCENTER);
			row++;
			y += 44;
			drawGraphics.setColor(37119);
			if (list == 1)
				drawGraphics.setColor(14737632);
			drawGraphics.fillRect(0, y - 2, 176, 1);
		}
		boolean up = false;
		boolean down = false;
		if (listScroll > 0)
			up = true;
		if (listScroll < 7 - listVisibleRows)
			down = true;
		drawArrows(up, down);
	}

	/**
	 * Nine map points, joined only within a cup; markers show the selected cup, a stage marker,
	 * and cups locked because the cup before is not won. For a later stage of a cup a marker moves
	 * from the previous point over 2048 ms, blinking every 256 ms; at 1024 ms it is halfway. Cup
	 * select passes stage -1, which shows no moving marker.
	 */
	public static final void drawCupMap(int cup, int stage)
	{
		drawBackground();
		drawSprite(drawGraphics, 1, 3, 42, Graphics.TOP | Graphics.LEFT, 0);
		int prevX = 0;
		int prevY = 0;
		int stageInCup = stage - cup * 3;
		for (int i = 0; i < 9; i++)
		{
			int pointX = mapPoints[i * 2] + 3;
			int pointY = mapPoints[i * 2 + 1] + 42;
			if (i < cup * 3 + 3 && i >= cup * 3)
				drawGraphics.setColor(0xffff);
			else
				drawGraphics.setColor(6710920);
			if (i % 3 != 0)
				drawGraphics.drawLine(pointX, pointY, prevX, prevY);
			prevX = pointX;
			prevY = pointY;
		}
		for (int i = 0; i < 9; i++)
		{
			int marker = 0;
			short pointX = mapPoints[i * 2];
			short pointY = mapPoints[i * 2 + 1];
			if (i < cup * 3 + 3 && i >= cup * 3)
				marker = 1;
			if (stage == i && stageInCup == 0)
				marker = 2;
			if (cup > 0 && options[5 + cup - 1] == 0 && marker == 1)
				marker = 4;
			drawSprite(drawGraphics, 2 + marker, 3 + pointX, 42 + pointY, Graphics.VCENTER | Graphics.HCENTER, 0);
		}
		if (stageInCup > 0)
		{
			if (stage != lastMapStage)
				mapAnimStart = smoothTime;
			int progress = smoothTime - mapAnimStart;
			int blink = (smoothTime >> 8) % 2;
			if (progress > 2048)
			{
				progress = 2048;
				blink = 0;
			}
			int remaining = 2048 - progress;
			int markerX = mapPoints[stage * 2] * progress + mapPoints[stage * 2 - 2] * remaining >> 11;
			int markerY = mapPoints[stage * 2 + 1] * progress + mapPoints[stage * 2 - 1] * remaining >> 11;
			drawSprite(drawGraphics, 4 + blink, 3 + markerX, 42 + markerY, Graphics.VCENTER | Graphics.HCENTER, 0);
			lastMapStage = stage;
			return;
		}
		lastMapStage = -1;
	}

	/**
	 * All fifteen slots start free.
	 */
	public static final void initParticles()
	{
		particleX = new int[15];
		particleY = new int[15];
		particleVx = new int[15];
		particleVy = new int[15];
		particleTime = new int[15];
		for (int i = 0; i < 15; i++)
			particleTime[i] = -65536;
	}

	/**
	 * Returns a free slot, or else the slot with the latest start time.
	 */
	public static final int findParticleSlot()
	{
		int latest = 0;
		int latestTime = -1000;
		for (int i = 0; i < 15; i++)
		{
			int time;
			if ((time = particleTime[i]) == -65536)
				return i;
			if (time > latestTime)
			{
				latestTime = time;
				latest = i;
			}
		}
		return latest;
	}

	/**
	 * Spawns up to 15 particles scattered within count * 16 units around (x, y). Start times are
	 * 80 ms apart, the first already 300 ms old, so they appear one after another.
	 */
	public static final void spawnParticles(int count, int x, int y, int vx, int vy)
	{
		if (count > 15)
			count = 15;
		int now = stepClock;
		for (int i = 0; i < count; i++)
		{
			int slot = findParticleSlot();
			particleTime[slot] = now + i * 80 - 300;
			particleX[slot] = x + randomInt() % (count * 32) - (count * 32 >> 1);
			particleY[slot] = y + randomInt() % (count * 32) - (count * 32 >> 1);
			particleVx[slot] = vx;
			particleVy[slot] = vy;
		}
	}

	/**
	 * Particles live 1200 ms. Their size index is |age - 600| / 200 capped at 2, smallest between
	 * 400 and 800 ms. Each drifts by its velocity plus random noise scaled by frameDelta, and is
	 * snapped to even pixels with a per-frame jitter.
	 */
	public static final void drawParticles()
	{
		int jitterY = frameCounter & 1;
		int jitterX = frameCounter >> 1 & 1;
		for (int i = 0; i < 15; i++)
		{
			int start;
			if ((start = particleTime[i]) != -65536)
			{
				int age;
				if ((age = stepClock - start) > 1200)
				{
					particleTime[i] = -65536;
				}
				else if (age > 0)
				{
					int size = abs(age - 600) / 200;
					int screenX = (particleX[i] - viewX) * 32 >> 8;
					int screenY = (particleY[i] - viewY) * 32 >> 8;
					particleX[i] += ((randomInt() % 64 - 32 << 10) + particleVx[i]) * frameDelta >> 16;
					particleY[i] += ((randomInt() % 64 - 32 << 10) + particleVy[i]) * frameDelta >> 16;
					if (size > 2)
						size = 2;
					drawSprite(drawGraphics, 79 + size, (screenX & 0xfffffe) + jitterX, (screenY & 0xfffffe) + jitterY, Graphics.VCENTER | Graphics.HCENTER, 0);
				}
			}
		}
	}

	public static final int defaultScore(int table, int index)
	{
		return 10000 - 1000 * index;
	}

	/**
	 * Rows 0 to 6 take strings 61 down to 55, rows 7 to 9 strings 52 to 54.
	 */
	public static final String defaultName(int table, int index)
	{
		if (index < 7)
			return strings[61 - index];
		return strings[52 + index - 7];
	}

	public static final int defaultFlag(int table, int index)
	{
		return -1;
	}

	public static final void setGameMode(int mode, int cup)
	{
		gameMode = mode;
		cupIndex = cup;
	}

	public static final void setDifficulty(int level)
	{
		difficulty = level;
	}

	/**
	 * Sets the tile type table and clears session state, then loads start points, map points and
	 * animation tables from "b0". The nine tracks come from "b3", "b2" and "b1", three each, every
	 * track a 2800-byte tile map (140 by 20) followed by a direction map.
	 */
	public static final void initGameData()
	{
		int[] types = new int[25];
		types[0] = 3;
		types[1] = 2;
		types[7] = 3;
		types[8] = 1;
		types[9] = 2;
		types[10] = 1;
		types[11] = 2;
		types[13] = 3;
		types[14] = 3;
		types[15] = 2;
		types[16] = 3;
		types[17] = 2;
		types[18] = 2;
		types[19] = 3;
		types[20] = 2;
		types[21] = 3;
		types[22] = 3;
		types[23] = 3;
		types[24] = 3;
		tileTypes = types;
		messageIsPrompt = false;
		physicsInit = false;
		lastTipUpdate = 0;
		lastTipPage = 0;
		tipLine = 0;
		tipStep = -1;
		codeStep = 0;
		cheatToggled = false;
		lastMapStage = -1;
		mapAnimStart = 0;
		lightBackground = false;
		titleStartTime = -1;
		tipsEnabled = false;
		racePlaces = new int[28];
		racePoints = new int[28];
		raceRanking = new int[7];
		totalRanking = new int[7];
		initParticles();
		racerStartX = loadShortBlock(0, 0, 20, null);
		racerStartY = loadShortBlock(0, 20, 20, null);
		mapPoints = loadShortBlock(0, 91, 36, null);
		animFrames = loadByteBlock(0, 40, 17, null);
		frameOffsets = loadByteBlock(0, 57, 34, null);
		tileMap = null;
		directionMap = null;
		try
		{
			int map = 0;
			for (int file = 0; file < 3; file++)
			{
				if (file == 0)
					openStream("b3", 0L);
				else if (file == 1)
					openStream("b2", 0L);
				else
					openStream("b1", 0L);
				for (int i = 0; i < 3; i++)
				{
					levelTiles[map] = new byte[2800];
					levelDirections[map] = new byte[2800];
					readFully(0, 2800, levelTiles[map]);
					readFully(0, 2800, levelDirections[map]);
					map++;
				}
				closeStream();
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Loads race sounds, images and strings, then drops the palettes. A cup starts at track cup *
	 * 3 with tileset cup + 1. Endless starts at the saved track with tileset (1 + track / 9) % 3 +
	 * 1, so track 0 uses 2 and track 9 uses 3, and shows strings[83] as a prompt.
	 */
	public static final void startGame()
	{
		lastCountdown = -1;
		crowdFrame = 0;
		nextCrowdChange = 0;
		flagFrame = 0;
		sessionStamp = nowSeconds();
		quitRequested = false;
		loadSoundGroup(1);
		loadImageGroup(5);
		loadImageGroup(2);
		unloadPalettes();
		loadStrings(3);
		for (int i = 0; i < racePoints.length; i++)
		{
			racePlaces[i] = 0;
			racePoints[i] = 0;
		}
		leaderBall = -1;
		if (gameMode == 0)
		{
			tileset = cupIndex + 1;
			raceIndex = 0;
			levelIndex = cupIndex * 3;
			startRace();
		}
		else
		{
			levelIndex = cupIndex;
			tileset = (1 + levelIndex / 9) % 3;
			tileset++;
			cupIndex = 0;
			startRace();
			showMessage(strings[83], true, -1, 2);
		}
		System.gc();
	}

	/**
	 * Resets racers, camera and places. A cup race opens on the cup map (state 1) with the race
	 * clock frozen. Endless goes straight to the countdown and saves level + 1 as progress.
	 */
	public static final void startRace()
	{
		loadLevelTiles();
		initRacers();
		resetKeys();
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		lastPosition = 6;
		nextPlace = 1;
		lastGameState = -1;
		stopAllSounds();
		if (gameMode == 0)
		{
			playSoundEffect(8, 128, 1);
			gameState = 1;
			timerFrozen = true;
		}
		else
		{
			gameState = 2;
			timerFrozen = false;
			options[12] = (byte) (levelIndex + 1);
		}
		raceStartTime = stepClock;
		sortRacers();
		messageTimeout = -1;
		messageShown = false;
		saveOptions();
	}

	public static final void requestQuit()
	{
		quitRequested = true;
	}

	public static final void stopGameSounds()
	{
		pauseSoundGroup(1);
	}

	/**
	 * Race keys: a prompt closes with the 262153 keys, which also start the countdown from the cup
	 * map and continue from the result lists; up and down scroll the lists; otherwise the 131079
	 * keys pause.
	 */
	public static final void handleGameKeys(int key)
	{
		if (messageIsPrompt)
		{
			if (keyMatches(key, 262153))
				closeMessage();
			return;
		}
		if (gameState == 1)
		{
			if (keyMatches(key, 262153))
			{
				messageAction = 2;
				closeMessage();
			}
			return;
		}
		if (gameState == 5 || gameState == 6)
		{
			if (keyMatches(key, 131072))
				scrollResultList(-1);
			if (keyMatches(key, 131074))
				scrollResultList(1);
		}
		if (gameState == 5)
		{
			if (keyMatches(key, 262153))
			{
				messageAction = 5;
				closeMessage();
			}
			return;
		}
		if (gameState == 6)
		{
			if (keyMatches(key, 262153))
			{
				if (raceIndex < 2)
					messageAction = 1;
				else
					messageAction = 3;
				closeMessage();
			}
			return;
		}
		if (keyMatches(key, 131079))
			pauseGame();
	}

	/**
	 * Wraps text into a 132 by 93 box in font 1, saved for rewrapping, and sizes the panel to the
	 * lines shown, ending at y 109: 3 lines of 16 pixels give height 58 and top 51. A prompt
	 * freezes the race clock until closed; timeout -1 means no timeout.
	 */
	public static final void showMessage(String text, boolean prompt, int timeout, int action)
	{
		wrapText(1, text, 132, 93, true);
		messageShown = true;
		messageIsPrompt = prompt;
		messagePage = 0;
		messageTimeout = timeout;
		messageAction = action;
		int lines = linesPerPage;
		if (textLineCount < lines)
			lines = textLineCount;
		panelHeight = fontBold.getHeight() * lines + 10;
		panelY = 114 - panelHeight - 5;
		if (messageIsPrompt)
		{
			timerFrozen = true;
			resetKeys();
		}
		messageStartTime = smoothTime;
	}

	/**
	 * Places runners still racing after the finished ones by x: with 3 finished and one unfinished
	 * racer ahead, the place is 5. The place is kept in the x velocity slot. Points are (7 -
	 * place) * (difficulty + 1), so a win on difficulty 1 earns 12. Totals are ranked high to low,
	 * with ties going to the lower racer number.
	 */
	public static final void computeStandings()
	{
		for (int r = 0; r < 7; r++)
		{
			if (racers[98 + r] == -1)
			{
				int lastPlace = 0;
				int ahead = 0;
				int x = racers[35 + r];
				for (int other = 0; other < 7; other++)
				{
					int place;
					if ((place = racers[98 + other]) > lastPlace)
						lastPlace = place;
					if (place == -1 && racers[35 + other] > x)
						ahead++;
				}
				racers[21 + r] = lastPlace + 1 + ahead;
			}
		}
		for (int r = 0; r < 7; r++)
		{
			int place;
			if ((place = racers[98 + r]) == -1)
				place = racers[21 + r];
			racePlaces[raceIndex * 7 + r] = place;
			racePoints[raceIndex * 7 + r] = (7 - place) * (difficulty + 1);
			raceRanking[place - 1] = r;
		}
		for (int r = 0; r < 7; r++)
		{
			int total = 0;
			for (int race = 0; race <= raceIndex; race++)
				total += racePoints[race * 7 + r];
			racePoints[21 + r] = total;
			racePlaces[21 + r] = -1;
		}
		for (int position = 0; position < 7; position++)
		{
			int best = -1;
			int bestRacer = -1;
			for (int r = 0; r < 7; r++)
			{
				int total;
				if (racePlaces[21 + r] == -1 && (total = racePoints[21 + r]) > best)
				{
					best = total;
					bestRacer = r;
				}
			}
			racePlaces[21 + bestRacer] = position + 1;
			totalRanking[position] = bestRacer;
		}
		leaderBall = totalRanking[0];
	}

	/**
	 * A prompt first steps through its pages and ends on the last one. Then the action runs: 1
	 * next race, 2 starts the countdown, 3 ends the cup into menu 9, 4 shows race results, 5 cup
	 * standings, 6 ends endless into menu 5.
	 */
	public static final void closeMessage()
	{
		if (messageIsPrompt)
		{
			messagePage++;
			messageStartTime = smoothTime;
			if (messagePage < pageCount)
				return;
			messageIsPrompt = false;
			timerFrozen = false;
		}
		messageShown = false;
		switch (messageAction)
		{
			case 0:
				return;

			case 1:
				// Endless moves to the next tileset every nine tracks, wrapping from 3 to 1.
				levelIndex++;
				if (gameMode == 0)
				{
					raceIndex++;
				}
				else if (levelIndex % 9 == 0)
				{
					tileset++;
					if (tileset > 3)
						tileset = 1;
				}
				startRace();
				return;

			case 2:
				timerFrozen = false;
				gameState = 2;
				break;

			case 3:
				timerFrozen = false;
				setPendingMenu(9);
				quitRequested = true;
				return;

			case 4:
				gameState = 5;
				timerFrozen = true;
				initResultList(0);
				return;

			case 5:
				gameState = 6;
				timerFrozen = true;
				initResultList(1);
				return;

			case 6:
				timerFrozen = false;
				setPendingMenu(5);
				quitRequested = true;
				return;

			default:
				break;
		}
	}

	/**
	 * White panel with a black border, sprite 68 under it, and the current message page inside.
	 */
	public static final void drawMessage()
	{
		drawGraphics.setColor(16777215);
		drawGraphics.fillRect(11, panelY, 154, panelHeight);
		drawGraphics.setColor(0);
		drawGraphics.drawRect(11, panelY, 154, panelHeight);
		drawSprite(drawGraphics, 68, 40, panelY + panelHeight, Graphics.TOP | Graphics.HCENTER, 0);
		drawWrapped(drawGraphics, 1, 22, panelY + 5, messagePage * linesPerPage);
	}

	public static final String ordinalSuffix(int place)
	{
		switch (place)
		{
			case 1:
				return strings[79];

			case 2:
				return strings[80];

			case 3:
				return strings[81];

			default:
				return strings[82];
		}
	}

	/**
	 * One race frame: sets soft key labels, closes timed messages and, unless frozen, advances the
	 * phase. The countdown runs 4000 ms, then racing updates racers until the player finishes. A
	 * cup race records standings and unlocks and shows a result prompt. Endless scores the track
	 * and either continues or ends. Returns false once a quit was requested.
	 */
	public static final boolean updateGameplay()
	{
		showPauseHint = false;
		if (quitRequested)
		{
			applyUnlocks();
			return false;
		}
		if (gameState == 1)
		{
			showPauseHint = true;
			setSoftKey(1, " ");
			setSoftKey(2, strings[51]);
		}
		else if (timerFrozen)
		{
			showPauseHint = true;
			setSoftKey(1, " ");
			setSoftKey(2, strings[50]);
		}
		else
		{
			setSoftKey(1, " ");
			setSoftKey(2, strings[49]);
		}
		needsRedraw = true;
		if (messageShown && messageTimeout != -1 && smoothTime - messageStartTime > messageTimeout)
			closeMessage();
		if (timerFrozen)
			return true;
		if (lastGameState != gameState)
		{
			stateStartTime = stepClock;
			lastGameState = gameState;
		}
		switch (gameState)
		{
			case 2:
				if (stepClock - stateStartTime > 4000)
					gameState = 3;
				break;

			case 3:
				updateRacers();
				sortRacers();
				if (racers[98] != -1)
				{
					if (gameMode == 0)
					{
						computeStandings();
						if (racers[98] == 1)
							playSoundEffect(13, 128, 1);
						else
							playSoundEffect(7, 128, 1);
						gameState = 4;
						int totalPlace = racePlaces[21];
						int totalPoints = racePoints[21];
						int wonRace = 0;
						if (racers[98] == 1)
							wonRace = 1;
						int wonCup = 0;
						if (totalPlace == 1)
							wonCup = 1;
						String[] values = {new StringBuffer().append(racers[98]).append(ordinalSuffix(racers[98])).toString(),
								new StringBuffer().append(totalPlace).append(ordinalSuffix(totalPlace)).toString(),
								new StringBuffer().append(totalPoints).toString()};
						String text;
						if (raceIndex < 2)
						{
							text = strings[86 + wonRace];
						}
						else
						{
							byte wasWon = options[5 + cupIndex];
							if (totalPlace == 1)
							{
								if (cupIndex < 2)
									options[13] = (byte) (cupIndex + 1);
								options[5 + cupIndex] = 1;
							}
							if (options[8 + cupIndex] < totalPoints)
								options[8 + cupIndex] = (byte) totalPoints;
							saveOptions();
							applyUnlocks();
							if (wonCup == 0)
								text = strings[88 + wonRace];
							else
								text = strings[90 + cupIndex + wasWon * 3];
						}
						showMessage(replacePlaceholders(text, values), true, -1, 4);
						break;
					}
					// Endless score: track 5 in second place scores 5000 - 200 plus 0 to 99.
					int score = (levelIndex + 1) * 1000 - racers[98] * 100 + randomInt() % 100;
					gameState = 4;
					String[] values = {new StringBuffer().append(levelIndex + 1).toString(),
							new StringBuffer().append(racers[98]).append(ordinalSuffix(racers[98])).toString(),
							new StringBuffer().append(score).toString()};
					// sessionStamp as group id keeps one best row for this session.
					addScore(0, null, score, 0, sessionStamp, null);
					if (racers[98] <= 3)
					{
						showMessage(replacePlaceholders(strings[84], values), true, -1, 1);
						break;
					}
					showMessage(replacePlaceholders(strings[85], values), true, -1, 6);
				}
				break;

			default:
				break;
		}
		// With the default camera offset the player sits 368 units, 46 pixels, from the left edge
		// and 109 pixels down.
		viewX = racers[35] - 192 + racers[0] + cameraOffsetX;
		viewY = racers[42] + racers[7] - 808 + cameraOffsetY;
		int second = (stepClock - raceStartTime) / 1000;
		// Countdown messages and sounds at race seconds 0, 2 and 4, each started once.
		if (lastCountdown != second && second < 5)
		{
			if (second == 0)
			{
				showMessage(strings[76], false, 1000, 0);
				stopAllSounds();
				playSoundEffect(6, 128, 1);
			}
			else if (second == 2)
			{
				showMessage(strings[77], false, 1000, 0);
				playSoundEffect(6, 128, 1);
			}
			else if (second == 4)
			{
				showMessage(strings[78], false, 1000, 0);
				playSoundEffect(10, 128, 1);
			}
		}
		lastCountdown = second;
		return true;
	}

	/**
	 * Draws the cup map before a cup race, the result lists in states 5 and 6, or the track with
	 * racers, particles, crowd, flag, position badge and message. Position counts racers that
	 * finished or are further along, and a change plays sound 12 for worse and 11 for better.
	 */
	public static final void drawGame()
	{
		if (gameState == 1)
		{
			drawCupMap(cupIndex, levelIndex);
			drawGraphics.setColor(16777215);
			drawText(drawGraphics, 1025, strings[46 + cupIndex], 88, 11, Graphics.TOP | Graphics.HCENTER);
			drawGraphics.setColor(6336767);
			drawText(drawGraphics, 1025, strings[106 + levelIndex % 9], 88, 176 - fontHeight(1), Graphics.BOTTOM | Graphics.HCENTER);
			drawText(drawGraphics, 1025, strings[97 + levelIndex % 9], 88, 176 - fontHeight(1) * 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else if (gameState != 5 && gameState != 6)
		{
			setClipRect(drawGraphics, 0, 0, 176, 146);
			drawTiles();
			drawRacers();
			drawParticles();
			setClipRect(drawGraphics, 0, 0, 176, 176);
			drawGraphics.setColor(16777215);
			if (nextCrowdChange > smoothTime + 1000)
				nextCrowdChange = 0;
			if (smoothTime > nextCrowdChange)
			{
				nextCrowdChange = smoothTime + randomInt() % 10 * (randomInt() % 10) * (randomInt() % 10) + 100;
				crowdFrame = randomInt() % 4;
				flagFrame = randomInt() % 4;
			}
			drawSprite(drawGraphics, 69, 0, 176, Graphics.BOTTOM | Graphics.LEFT, 0);
			drawSprite(drawGraphics, 16 + crowdFrame, 0, 176, Graphics.BOTTOM | Graphics.LEFT, 0);
			if (flagFrame < 2)
				drawSprite(drawGraphics, 70 + flagFrame, 44, 176, Graphics.BOTTOM | Graphics.LEFT, 0);
			int position = 0;
			int playerX = racers[35];
			if (racers[98] == -1)
			{
				for (int i = 1; i < 7; i++)
				{
					if (racers[98 + i] != -1 || racers[35 + i] > playerX)
						position++;
				}
			}
			else
			{
				position = racers[98] - 1;
			}
			if (position > lastPosition)
				playSoundEffect(12, 128, 1);
			if (position < lastPosition)
				playSoundEffect(11, 128, 1);
			lastPosition = position;
			drawSprite(drawGraphics, 72 + position, 150, 161, Graphics.BOTTOM | Graphics.HCENTER, 0);
			if (messageShown)
				drawMessage();
		}
		else
		{
			drawResultList(gameState - 5);
		}
		if (showPauseHint && blinkState)
			drawSprite(drawGraphics, 7, 176, 176, Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

	/**
	 * Runs from updateFrame during loading, at most every 200 ms. A clock that went backwards
	 * resets both timestamps. maxTextScroll 65536 marks that the line buffers hold the current tip;
	 * any other wrapText changes it, so the next tip is wrapped. A page stays for 1200 + 700 *
	 * lines ms, and tips cycle 1..8 through options[11].
	 */
	public static final void loadingTick(int step, int value)
	{
		if (lastTipUpdate > smoothTime)
			lastTipUpdate = -65536;
		if (lastTipPage > smoothTime)
			lastTipPage = -65536;
		if (smoothTime - lastTipUpdate > 200)
		{
			if (tipsEnabled && (smoothTime - lastTipPage > 1200 + 700 * tipStep || maxTextScroll != 65536))
			{
				tipLine += tipStep;
				if (maxTextScroll != 65536)
					tipLine = textLineCount;
				if (options[11] == -1 || tipLine >= textLineCount)
				{
					options[11]++;
					if (options[11] >= 9)
						options[11] = 1;
					tipLine = 0;
					wrapText(1024, strings[63 + options[11] - 1], 165, 176 - (57 + fontHeight(0) + 41 + 11), true);
					maxTextScroll = 65536;
					tipStep = linesPerPage;
				}
				lastTipPage = smoothTime;
			}
			waitForFrame();
			lastTipUpdate = smoothTime;
		}
	}

	/**
	 * Squares across the title bar scroll one pixel every 64 ms, repeating every 22 pixels. A tip
	 * shows only while the line buffers hold it (maxTextScroll 65536), with a name and sprite that
	 * share indexes with the racer entries.
	 */
	public static final void drawLoadingScreen()
	{
		int offset = smoothTime >> 6;
		drawBackground();
		drawGraphics.setColor(37119);
		for (int x = offset % 22 - 11; x < 176; x += 22)
			drawGraphics.fillRect(x, 11 + ((fontHeight(1) >> 1) - 5), 11, 11);
		drawGraphics.setColor(16777215);
		drawText(drawGraphics, 1025, strings[43], 88, 11, Graphics.TOP | Graphics.HCENTER);
		drawGraphics.setColor(6336767);
		if (tipsEnabled && maxTextScroll == 65536)
		{
			drawText(drawGraphics, 1024, strings[55 + options[11] - 1], 88, 57, Graphics.TOP | Graphics.HCENTER);
			drawSprite(drawGraphics, 8 + options[11] - 1, 88, 57 + fontHeight(0), Graphics.TOP | Graphics.HCENTER, 0);
			drawWrapped(drawGraphics, 1024, 5, 57 + fontHeight(0) + 41 + 11, tipLine);
		}
	}

	/**
	 * Leaves the shared statics unset, so run needs the midlet constructor instead.
	 */
	public MainCanvas()
	{
		super(false);
	}

	/**
	 * Stores the host and this canvas for the static code and creates, without starting, the game
	 * thread.
	 */
	public MainCanvas(MainMidlet midlet)
	{
		super(false);
		host = midlet;
		instance = this;
		gameThread = new Thread(this);
	}
}
