/*
 * Runs a whole game on a MIDP Canvas. A background loop in run reads queued key events, advances
 * either a table-driven menu system or a seven-racer race simulation, then asks for a repaint and
 * waits until paint has drawn the frame. Assets come from jar resources read through one shared
 * stream: images are rebuilt into PNG bytes from packed palette data, and texts, MIDI sounds and
 * tile maps are read in fixed-size banks. Nearly all state is static and shared between the loop
 * thread and the UI callbacks, which only queue keys or set request flags. Options and high-score
 * tables persist in record stores.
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class MainScreen extends Canvas implements Runnable
{
	/**
	 * Image group f fills images[groupFirstImage[f]] onward for groupImageCounts[f] entries; group
	 * 1, for example, covers images 1 to 19, and the counts add up to the 134 slots of images.
	 */
	public static short[] groupImageCounts = {1, 19, 24, 17, 18, 24, 7, 24};
	public static short[] groupFirstImage = {0, 1, 20, 44, 61, 79, 103, 110};
	
	/**
	 * Byte length of each packed image, indexed by image number. loadImage reads exactly this many
	 * bytes from its group's stream, so the order must match the order of images in the group
	 * files.
	 */
	public static int[] imageSizes =
	{
		4374, 15476, 55, 87, 363, 363, 87, 295, 990, 990, 990, 949, 949, 1113, 1072, 864, 2250, 2250,
		2250, 2352, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030,
		1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 3255, 4290, 3006, 3750, 3894, 3126, 2913, 2760,
		4018, 4053, 2760, 3478, 4036, 3723, 3678, 1956, 4506, 615, 5286, 406, 470, 234, 253, 292, 336, 279, 292,
		270, 686, 193, 127, 481, 2400, 2400, 174, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030,
		1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 894, 894, 894, 894,
		894, 13178, 4398, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030,
		1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030, 1030
	};
	
	/**
	 * Key code sets matched against queued codes by keyIn and anyKeyDown. Only codes from 0 to 59
	 * ever reach the queue, so each entry must stay in that range to match anything.
	 */
	public static int[] upKeys = {1, Canvas.KEY_NUM2};
	public static int[] downKeys = {6, Canvas.KEY_NUM8};
	public static int[] selectKeys = {21, 20, Canvas.KEY_NUM5};
	public static int[] pauseKeys = {21, 22};
	public static int[] continueKeys = {Canvas.KEY_NUM5, 21, 20, 22};
	public static int[] rightKeys = {5, Canvas.KEY_NUM6};
	public static int[] leftKeys = {2, Canvas.KEY_NUM4};
	public static int[] steerUpKeys = {1, Canvas.KEY_NUM2};
	public static int[] steerDownKeys = {6, Canvas.KEY_NUM8};
	public static long playTimeStart;
	/**
	 * Thirteen persisted settings, saved as ints to record "ropt". As the code uses them: 0 sound
	 * on, 1 accumulated seconds of play, 3 to 5 a won flag per cup, 6 to 8 a best total per cup, 9
	 * current loading tip, 10 the gameMode 1 level plus one (0 when none), 11 selected cup, 12
	 * gameMode 1 session id.
	 */
	public static int[] options = new int[13];
	public static DataInputStream openStream;
	public static int[] layoutSizes = {20, 20, 17, 34, 36, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800,
			2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800};
	
	/**
	 * Fonts behind the font ids used by drawString, stringWidth and fontHeight: 0 for this one, 1
	 * medium, 2 large and 16 the second small font.
	 */
	private static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font fontSmallAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Cache for setFont, which skips Graphics.setFont when the same Graphics, frame and font id
	 * repeat.
	 */
	private static int lastFont = -1;
	private static int lastFrame = -1;
	private static Graphics lastGraphics = null;
	
	/**
	 * CRC-32 lookup table, built on first use, and the running CRC of the chunk being written.
	 */
	public static int[] crcTable;
	public static int crc;
	/**
	 * pngLength is the write position in pngData while a PNG is built; pngSize is its final
	 * length, passed to createImage.
	 */
	public static int pngLength;
	public static int pngSize;
	public static final byte[] IHDR = "IHDR".getBytes();
	public static final byte[] PLTE = "PLTE".getBytes();
	public static final byte[] TRNS = "tRNS".getBytes();
	public static final byte[] IEND = "IEND".getBytes();
	public static final byte[] IDAT = "IDAT".getBytes();
	public static short[][] palettes;
	private static boolean palettesLoaded = false;
	/**
	 * Scratch payload for one PNG chunk. Image data blocks are capped at 4087 bytes so that the
	 * 5-byte block header plus data fits in its 4096 bytes.
	 */
	public static byte[] chunkData = new byte[4096];
	/**
	 * Holds both the packed image, read into its tail, and the PNG that buildPng writes from its
	 * head.
	 */
	public static byte[] pngData = new byte[16864];
	public static Image[] images = new Image[134];
	/**
	 * Current clip rectangle, kept so applyClip can set it again; it starts as the full 176 by 182
	 * screen.
	 */
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipWidth = 176;
	private static int clipHeight = 182;
	
	/**
	 * Ten high-score rows of five ints each: score, rank, value, save time in seconds and session
	 * id. scoreNames holds two strings per row, a name and a stamp. scoreTable is the table these
	 * arrays hold, -1 before any load.
	 */
	public static int[] scores;
	public static String[] scoreNames;
	public static int scoreTable = -1;
	
	/**
	 * Per-sound tables indexed by sound id 0 to 14: byte size and offset in resource "s", type (1
	 * means MIDI data that is kept, anything else is skipped) and the soundData slot the data goes
	 * to.
	 */
	private static int[] soundSizes = { 0, 0, 0, 0, 4352, 1958, 0, 1170, 6648, 0, 230, 0, 0, 1162, 0 };
	private static int[] soundOffsets = { 0, 0, 0, 0, 0, 4352, 6310, 6310, 7480, 14128, 14128, 14358,
			14358, 14358, 15520 };
	private static int[] soundTypes = { 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0 };
	private static int[] soundSlots = { 0, 0, 0, 0, 0, 1, 0, 2, 3, 0, 4, 0, 0, 5, 0 };
	/**
	 * Bank 0 holds sounds 0 to 5 and bank 1 holds sounds 6 to 14. A bank is read in one pass,
	 * starting at its first sound's offset.
	 */
	private static int[] soundBankSizes = { 6, 9 };
	private static int[] soundBankFirst = { 0, 6 };
	/**
	 * soundBankLoaded and soundData are created by initSound. currentSound is the id of the
	 * playing sound, -1 when none is playing.
	 */
	private static boolean[] soundBankLoaded;
	private static int soundState;
	private static int currentSound;
	
	private static byte[][] soundData;
	
	private static PlayerListener playerListener = new PlayerListener() { public final void playerUpdate(Player p, String e, Object i) { } };
	private static Player player;
	private static boolean soundReady = false;
	
	/**
	 * Text bank s fills texts[textBankFirst[s]] up to the next bank's first index. It is read as
	 * UTF strings starting at byte textBankOffsets[s] of resource "l".
	 */
	public static String[] texts = new String[113];
	private static short[] textBankFirst = new short[] { 0, 24, 69, 108, 113 };
	private static short[] textBankOffsets = new short[] { 0, 2066, 3158, 4913 };
	
	// Key events are queued by the UI thread and handled in the game loop
	private static int[] keyQueue = new int[20];
	/**
	 * keyDown is indexed by key code 0 to 59 and holds keys seen pressed and not yet released.
	 * keyEvent is set by every queued event, so the repaint wait in run can notice new input.
	 */
	public static boolean[] keyDown = new boolean[60];
	public static boolean[] keyQueuePressed = new boolean[20];
	public static int keyQueueLength = 0;
	public static boolean keyEvent;
	public static Graphics gfx;
	/**
	 * repaintPending makes paint draw only the frames asked for by redraw. painted tells waiting
	 * code that the last requested frame is done.
	 */
	private static boolean repaintPending = false;
	private static boolean painted;
	
	/**
	 * time is smoothed milliseconds since resetTimer. gameTime advances only while a race runs
	 * unpaused. frameDelta is the change in time over the last frame, and blink toggles every 300
	 * ms.
	 */
	public static int frameCount;
	public static int time;
	public static int gameTime;
	public static int frameDelta;
	public static boolean blink;
	public static int blinkTime;
	public static boolean paused;
	/**
	 * Inputs to the smoothing in updateTimer: raw elapsed time, the last four raw samples and how
	 * many of them are valid.
	 */
	private static int rawTime;
	private static int lastTime;
	private static int frameSamples;
	private static int averageFrame;
	private static int timeBase;
	private static int[] frameTimes = new int[4];
	
	/**
	 * inSession is true from startSession until the game ends, so a menu opened while it is set is
	 * the in-game menu. inGame decides whether keys, updates and painting go to the race or to the
	 * menus.
	 */
	private static boolean inSession;
	private static boolean inGame;
	public static boolean pauseRequested;
	private static boolean loading;
	public static boolean redrawRequested;
	public static boolean dirty;
	
	/**
	 * instance, set by the constructor, lets static code call redraw and keyPressed. run keeps
	 * looping while thread is non-null.
	 */
	public static Main main;
	public static Thread thread;
	public static MainScreen instance;
	
	/**
	 * Four ints per item: item id, type word (low 16 bits the kind, high 16 bits a parameter),
	 * state (0 active, 1 greyed, 2 hidden) and label text index. Kind 1 opens screen param, kind 2
	 * runs runCommand, kind 3 runs startCommand and kind 4 toggles option param. A parameter of 1
	 * on kinds 2 and 3 asks for confirmation first. For example, 65537 is kind 1 with parameter 1,
	 * which opens screen 1.
	 */
	public static int[] menuItemData = 
	{
		0, 3, 2, 41,
		1, 3, 0, 3,
		2, 65537, 0, 35,
		3, 327681, 0, 4,
		4, 65538, 0, 36,
		5, 196609, 0, 5,
		6, 262145, 0, 6,
		7, 4, 0, 42,
		8, 65538, 0, 108,
		9, 2, 0, 38,
		10, 65539, 0, 39,
		11, 2, 0, 29,
		14, 65538, 0, 8,
		12, 2, 0, -1,
		13, 2, 0, -1
	};
	/**
	 * Screen records start with id, type and title text. Type 0 lists then give an item count, a
	 * number of spare -1 slots for later insertItem calls, and the item ids. Type 1 text screens
	 * give one word: the high half is a text or table index, and the low half is the source (1
	 * text, 2 scores, 3 stats). Type 2 is the cup selector and has nothing more. The first record
	 * is screen 0, a list titled by text 7 with six items and two spare slots.
	 */
	public static int[] menuScreenData =
	{
		0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5,
		1, 0, 35, 2, 2, 7, 4,
		2, 0, 40, 3, 2, 9, 2, 10,
		3, 1, 5, 1,
		4, 1, 6, 65537,
		5, 1, 4, 2
	};
	
	private static boolean leaveMenu;
	private static boolean showingIntro;
	private static boolean confirming;
	private static boolean introStarted = false;
	private static boolean menusExtended = false;
	
	public static int confirmItem;
	public static String confirmText;
	/**
	 * Three ints per item id, holding the last three fields of menuItemData. menuScreens[s] holds
	 * type, title, then the item ids or the text word.
	 */
	public static int[] menuItems = new int[78];
	public static int[][] menuScreens = new int[21][];
	/**
	 * Screen ids and saved selections for nested screens. stackDepth is -1 when the stack is
	 * empty, and it holds at most five levels.
	 */
	public static int[] screenStack = new int[5];
	public static int[] selectionStack = new int[5];
	public static int stackDepth;
	public static int selection;
	public static int itemCount;
	public static int screenType;
	public static int screenTitle;
	public static int scrollTop;
	public static String screenText;
	/**
	 * Indexes of the current list screen's non-hidden items, in screen order. selection and
	 * scrollTop index into this array, not into menuItems.
	 */
	public static int[] visibleItems = new int[8];
	public static int pendingScreen;
	public static int returnScreen;
	public static int textScroll;
	public static int visibleLines;
	public static int cursorY;
	/**
	 * Results of the last layoutText call, shared by menu text screens, race messages and loading
	 * tips. It holds up to 100 lines; lineAligns gives a Graphics anchor per line, or -65535 for a
	 * two-column line whose right part is in lineValues.
	 */
	public static int linesPerPage;
	public static int lineCount;
	public static int pageCount;
	public static int maxScroll;
	public static int[] lineAligns = new int[100];
	public static String[] lines = new String[100];
	public static String[] lineValues = new String[100];
	private static int textWidth;
	
	/**
	 * Items and screens in the same formats as above, merged in by extendMenus when the full menu
	 * first appears.
	 */
	public static int[] extraItemData =
	{
		15, 393217, 0, 17,
		16, 589825, 0, 18,
		17, 3, 0, 19,
		18, 3, 0, 20,
		19, 3, 0, 21,
		20, 524289, 0, 9,
		21, 327681, 0, 10,
		22, 3, 0, 43,
		23, 3, 0, 44,
		24, 3, 0, 45
	};
	public static int[] extraScreenData =
	{
		8, 1, 9, 3, 11, 1, 0, 1507329,
		7, 0, 4, 2, 0, 20, 21,
		6, 0, 17, 2, 0, 16, 17,
		9, 2, 18, 10, 0, 22, 2, 0, 18, 19
	};
	
	/**
	 * Random tile choices for the intro's scrolling rows; extendMenus drops them.
	 */
	public static byte[] introPattern;
	public static int introStart = -1;
	public static String trackRecordText;
	/**
	 * Key codes that, typed in order on the cup screen, set options 3 to 5 and toggle
	 * showPlaytime.
	 */
	private static int[] cheatCode = { 42, 35, 54, 55, 52, 35 };
	private static int cheatProgress = 0;
	private static boolean showPlaytime = false;
	public static Random random;
	
	/**
	 * Animation frame numbers per racer animation, and an x,y pixel offset pair per frame.
	 * loadGameData reads both from resource b0.
	 */
	public static byte[] animFrames;
	public static byte[] frameOffsets;
	/**
	 * The current race's tile ids and AI direction codes, mapWidth by mapHeight, stored row by
	 * row.
	 */
	public static byte[] tileMap;
	public static byte[] directionMap;
	public static int mapWidth = 140;
	public static int mapHeight = 20;
	/**
	 * Camera position in the same units as racer positions: 256 per 32-pixel tile.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int tileImageBase;
	
	/**
	 * Behaviour class of each tile id in updateRacers: 3 blocks or drops a racer, 1 caps speed,
	 * and the others get no special handling there.
	 */
	public static int[] tileTypes = { 3, 2, 0, 0, 0, 0, 0, 3, 1, 2, 1, 2, 0, 3, 3, 2, 3, 2, 2, 3, 2, 3, 3, 3,
			3 };
	
	public static short[] racerStartX;
	public static short[] racerStartY;
	
	public static int spareValue = 0;
	public static int world;
	
	/**
	 * Racer fields, seven entries each; see initRacers for the layout. colliding marks racers that
	 * touched another this frame and wasColliding those that did last frame, so a bounce is
	 * applied once per contact.
	 */
	public static int[] racers;
	public static boolean[] colliding;
	public static boolean[] wasColliding;
	public static boolean racersAllocated = false;
	public static int lastBumpTime;
	public static int listScroll;
	public static int listRows;
	public static boolean greyBackground = false;
	public static short[] mapPoints;
	public static int lastMapTarget = -1;
	public static int mapMoveStart = 0;
	
	/**
	 * Fifteen particle slots. particleTime holds each particle's start time, and 0xFFFF0000 marks
	 * a free slot.
	 */
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleVX;
	public static int[] particleVY;
	public static int[] particleTime;
	
	public static boolean gameOver;
	public static int stepTime;
	/**
	 * gameState values: 1 cup map before the first race of a cup, 2 countdown, 3 racing, 4
	 * finished and waiting on the result message, 5 race results, 6 cup standings.
	 */
	public static int gameState;
	public static int lastState;
	public static int stateStart;
	public static int raceStart;
	public static byte nextPlace;
	public static int level;
	public static int raceIndex;
	public static int sessionId;
	/**
	 * Three races of seven racers occupy indexes 0 to 20, and cup totals occupy 21 to 27. places
	 * holds finishing places and points the points scored.
	 */
	public static int[] places = new int[28];
	public static int[] points = new int[28];
	/**
	 * raceOrder lists racer numbers by finishing place in the last race; standings lists them by
	 * cup total.
	 */
	public static int[] raceOrder = new int[7];
	public static int[] standings = new int[7];
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int crowdFrame = 0;
	public static int crowdTime = 0;
	public static int crowdExtra = 0;
	public static int playerPosition;
	public static int gameMode;
	public static int cup;
	public static int difficulty;
	public static boolean messageShown;
	public static boolean messageHold;
	public static int messagePage;
	public static int messageTime;
	public static int messageY;
	public static int messageHeight;
	/**
	 * messageAction picks what advanceMessage does once the message closes. messageDuration is how
	 * many milliseconds a message that is not held stays before advancing by itself, or -1 for no
	 * limit.
	 */
	public static int messageAction;
	public static int messageDuration;
	public static int leader;
	public static boolean tipsEnabled = false;
	/**
	 * Nine maps loaded once; a race uses index level % 9.
	 */
	public static byte[][] tileMaps = new byte[9][];
	public static byte[][] directionMaps = new byte[9][];
	private static int lastCountdown = -1;
	public static boolean showPauseIcon;
	public static int lastLoadingUpdate = 0;
	public static int lastTipTime = 0;
	public static int tipScroll = 0;
	public static int tipStep = -1;

	/**
	 * Reads record 1 of the named store. It throws when the store does not exist, which callers
	 * treat as nothing saved.
	 */
	public static byte[] readRecord(String rs) throws Exception
	{
		RecordStore cs = RecordStore.openRecordStore(rs, false);
		byte[] b = cs.getRecord(1);
		cs.closeRecordStore();
		return b;
	}
	
	/**
	 * Keeps one record per store: record 1 is overwritten when the store holds exactly one record,
	 * otherwise the data is added as a new record. The store is closed even when the write throws.
	 */
	public static void writeRecord(String rs, byte b[]) throws Exception
	{
		RecordStore cs = RecordStore.openRecordStore(rs, true);
		ByteArrayOutputStream boa = new ByteArrayOutputStream();
		
		boa.write(b, 0, b.length);
		b = boa.toByteArray();
		
		try
		{
			if (cs.getNumRecords() == 1)
			{
				cs.setRecord(1, b, 0, b.length);
			}
			else
			{
				cs.addRecord(b, 0, b.length);
			}
		}
		finally
		{
			cs.closeRecordStore();
		}
	}
	
	/**
	 * Starts from defaults, with sound on and every other option 0, then overwrites them from
	 * "ropt". A missing or short record leaves the remaining defaults in place. Play time is
	 * counted from this call.
	 */
	private static final void loadOptions()
	{
		for (int i = 0; i < 13; i++)
		{
			options[i] = 0;
		}
		
		options[0] = 1;
		
		playTimeStart = System.currentTimeMillis();
		
		try
		{
			byte[] b = MainScreen.readRecord("ropt");
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			for (int i = 0; i < 13; i++)
			{
				options[i] = dis.readInt();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Adds the whole seconds played since the last save to option 1 before writing all 13 options.
	 * It then restarts the count so no second is added twice. Write failures are ignored.
	 */
	public static void saveOptions()
	{
		options[1] += (int)((System.currentTimeMillis() - playTimeStart) / 1000);
		playTimeStart = System.currentTimeMillis();
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 13; i++)
			{
				dos.writeInt(options[i]);
			}
			MainScreen.writeRecord("ropt", baos.toByteArray());
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Only one resource stream is open at a time; openResource calls this before opening the next
	 * one.
	 */
	public static void closeStream()
	{
		if (openStream != null)
		{
			try
			{
				openStream.close();
			}
			catch (Exception e)
			{
			}
			
			openStream = null;
		}
	}
		
	/**
	 * Reports a loading step, which may repaint the loading screen, before opening the stream. The
	 * skip bytes are consumed in a loop because DataInputStream.skip may skip fewer bytes than
	 * asked.
	 */
	public static DataInputStream openResource(String s, long skip) throws Exception
	{
		loadingStep(4, (int)skip);
		closeStream();
		
		DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + s));
		while (skip > 0)
		{
			skip -= dis.skip(skip);
		}
		openStream = dis;
		
		return dis;
	}
	
	/**
	 * Reads len bytes into b starting at index i, looping because read can return fewer bytes than
	 * asked.
	 */
	public static void readFully(DataInputStream dis, int i, int len, byte b[])
			throws Exception
	{
		while (len > 0) {
			int read = dis.read(b, i, len);
			len -= read;
			i += read;
		}
	}
	
	/**
	 * Reads len bytes from resource "b"+chunk starting at byte skip, reusing b when it is large
	 * enough. A read error is swallowed, so the result can be partly filled.
	 */
	public static byte[] readBytes(int chunk, int skip, int len, byte b[])
	{
		if (b == null || b.length < len)
			b = new byte[len];
		try
		{
			DataInputStream dis = MainScreen.openResource("b" + chunk, skip);
			readFully(dis, 0, len, b);
		}
		catch (Exception e)
		{
		}
		return b;
	}

	/**
	 * Same as readBytes but for big-endian shorts. len is counted in bytes, so 20 bytes give 10
	 * shorts.
	 */
	public static short[] readShorts(int chunk, int skip, int len, short b[])
	{
		if (b == null || b.length < (len >> 1))
			b = new short[len >> 1];
		try
		{
			DataInputStream dis = MainScreen.openResource("b" + chunk, skip);
			for (int i = 0; i < (len >> 1); i++)
			{
				b[i] = dis.readShort();
			}
		}
		catch (Exception e)
		{
		}
		return b;
	}

	/**
	 * Converts a Graphics anchor into the offset from the anchor point to the left edge, so
	 * drawImage can always draw with anchor 0. A 40-pixel-wide image with HCENTER gives 20.
	 */
	public static int anchorOffsetX(int a, int w)
	{
		if ((a & Graphics.HCENTER) != 0)
		{
			return w >> 1;
		}
		else if ((a & Graphics.RIGHT) != 0)
		{
			return w;
		}
		return 0;
	}

	/**
	 * Vertical counterpart of anchorOffsetX: VCENTER gives half the height, BOTTOM the full
	 * height, and TOP or no flag gives 0.
	 */
	public static int anchorOffsetY(int a, int h)
	{
		if ((a & Graphics.VCENTER) != 0)
		{
			return h >> 1;
		}
		else if ((a & Graphics.BOTTOM) != 0)
		{
			return h;
		}
		return 0;
	}
	
	public static void drawString(Graphics g, int f, String s, int x, int y, int a)
	{
		setFont(g, f);
		g.drawString(s, x, y, a);
	}
	
	public static int stringWidth(int f, String s)
	{
		return getFont(f).stringWidth(s);
	}
	
	/**
	 * Maps a font id to its Font; unknown ids give null.
	 */
	private static final Font getFont(int f)
	{
		switch (f)
		{
		case 0:
			return fontSmall;
			
		case 1:
			return fontMedium;

		case 2:
			return fontLarge;
			
		case 16:
			return fontSmallAlt;
		}
		return null;
	}
	
	/**
	 * The cache key includes frameCount, so the font is set again at least once per frame even on
	 * the same Graphics.
	 */
	private static final void setFont(Graphics g, int f)
	{
		if (lastGraphics == g && lastFrame == frameCount && lastFont == f)
		{
			return;
		}
		
		lastGraphics = g;
		lastFrame = frameCount;
		lastFont = f;
		
		g.setFont(getFont(f));
	}

	/**
	 * Pixel height of a font id, or -1 for an unknown id.
	 */
	public static int fontHeight(int f)
	{
		switch (f)
		{
		case 0:
			return fontSmall.getHeight();
			
		case 1:
			return fontMedium.getHeight();

		case 2:
			return fontLarge.getHeight();
			
		case 16:
			return fontSmallAlt.getHeight();
		}
		
		return -1;
	}

	/**
	 * Builds the standard CRC-32 table over the reflected polynomial 0xedb88320, which PNG chunks
	 * use.
	 */
	public static void buildCrcTable()
	{
		crcTable = new int[256];
		
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
			{
				c = ((c & 1) != 0) ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);
			}
			crcTable[n] = c;
		}
	}
	
	/**
	 * Folds the first len bytes of a into crc. The caller must preset crc to -1 and invert the
	 * final value.
	 */
	public static void updateCrc(final byte a[], int len)
	{
		if (crcTable == null)
		{
			buildCrcTable();
		}
		
		for (int n = 0; n < len; n++)
		{
			crc = crcTable[(crc ^ a[n]) & 0xff] ^ (crc >>> 8);
		}
	}
	
	/**
	 * Writes i big-endian into chunkData at off, as PNG header and trailer fields require.
	 */
	public static void putInt(int off, int i)
	{
		chunkData[off] = (byte)(i >>> 24);
		chunkData[off + 1] = (byte)((i >>> 16) & 0xff);
		chunkData[off + 2] = (byte)((i >>> 8) & 0xff);
		chunkData[off + 3] = (byte)(i & 0xff);
	}
	
	public static void appendBytes(byte b[], int len)
	{
		for (int i = 0; i < len; i++) pngData[pngLength++] = b[i];
	}

	public static void appendInt(int i)
	{
		pngData[pngLength++] = (byte)(i >>> 24);
		pngData[pngLength++] = (byte)(i >>> 16);
		pngData[pngLength++] = (byte)(i >>> 8);
		pngData[pngLength++] = ((byte)i);
	}
	
	/**
	 * Emits one PNG chunk from the first len bytes of chunkData: length, type and data, then the
	 * inverted CRC over type and data.
	 */
	public static void writeChunk(final byte t[], final int len)
	{
		crc = -1;
		
		appendInt(len);
		appendBytes(t, 4);
		appendBytes(chunkData, len);
		updateCrc(t, 4);
		updateCrc(chunkData, len);
		
		appendInt(~crc);
	}
	
	// Builds a paletted PNG with stored (uncompressed) zlib blocks from the packed image at offset
	public static int buildPng(int offset) throws Exception
	{
		// Packed image layout from offset: width and height as big-endian unsigned shorts, a
		// palette number byte, then one byte per pixel, row by row. The PNG built is 8-bit indexed
		// (colour type 3) with no interlace.
		pngLength = 0;
		
		// PNG file signature.
		appendBytes(new byte[] { (byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10 }, 8);
		
		int width = readUnsignedShort(offset);
		offset += 2;
		int height = readUnsignedShort(offset);
		offset += 2;
		
		putInt(0, width);
		putInt(4, height);
		chunkData[8] = 8;
		chunkData[9] = 3;
		chunkData[10] = 0;
		chunkData[11] = 0;
		chunkData[12] = 0;
		writeChunk(IHDR, 13);
		
		// Palette number, read as an unsigned byte.
		int n = pngData[offset];
		offset++;
		if (n < 0)
			n += 256;
		
		// Palette entries are RGB565 and are widened to 8 bits per channel by shifting, so 0xF800
		// gives red 248. Entry k goes to bytes 3k to 3k+2; entries start at 1, as loadPalettes
		// stores them.
		for (int k = 1; k < palettes[n].length; k++)
		{
			short rgb = palettes[n][k];
			chunkData[k * 3] = (byte)(((rgb >> 11) & 0x1f) << 3);
			chunkData[k * 3 + 1] = (byte)(((rgb >> 5) & 0x3f) << 2);
			chunkData[k * 3 + 2] = (byte)((rgb & 0x1f) << 3);
		}
		writeChunk(PLTE, palettes[n].length*3 + 3);
		// One tRNS byte, so only palette index 0 gets an alpha value. chunkData[0] still holds the
		// top byte of the width from the IHDR step, which is 0 for any width under 16777216, so
		// index 0 is fully transparent.
		writeChunk(TRNS, 1);
		// zlib header for a deflate stream, sent as its own IDAT chunk. The stored blocks and the
		// Adler-32 trailer that follow continue the same stream across further IDAT chunks.
		chunkData[0] = (byte)0x78;
		chunkData[1] = (byte)0xda;
		writeChunk(IDAT, 2);
		// a and s2 are the Adler-32 sums over the raw scanlines. rem counts raw bytes, one filter
		// byte plus width pixels per row, so a 10 by 4 image has 44.
		int a = 1;
		int s2 = 0;
		int rem = (width + 1) * height;

		int idx = 0;
		do
		{
			// Stored deflate blocks hold at most 4087 bytes here, so a 44-byte image is one block
			// while 5000 bytes become blocks of 4087 and 913.
			int len = rem;
			if (len > 4087)
				len = 4087;
			rem -= len;

			for (int k = 0; k < len; k++)
			{
				int n2 = 0;
				// Every row starts with filter type 0 (None), which takes no input byte.
				if (idx % (width + 1) != 0)
				{
					n2 = pngData[offset];
					offset++;
				}
				idx++;
				chunkData[k + 5] = (byte)n2;
				
				if (n2 < 0)
					n2 += 256;
				
				a = (a + n2);
				s2 += a;
				a %= 65521;
				s2 %= 65521;
			}
			
			// Stored block header: the first byte is 1 for the final block and 0 otherwise (block
			// type 00 in both cases), followed by LEN and its complement NLEN, little-endian.
			if (rem == 0)
			{
				chunkData[0] = (byte)0x01;
			}
			else
			{
				chunkData[0] = (byte)0x00;
			}
			chunkData[1] = (byte)(len & 0xff);
			chunkData[2] = (byte)((len >>> 8) & 0xff);
			chunkData[3] = (byte)(((char)(~len)) & 0xff);
			chunkData[4] = (byte)((((char)(~len)) >>> 8) & 0xff);
			writeChunk(IDAT, len + 5);
		}
		while (rem > 0);
		
		// Big-endian Adler-32 trailer that closes the zlib stream.
		putInt(0, (s2 << 16) | a);
		writeChunk(IDAT, 4);
		
		writeChunk(IEND, 0);
		pngSize = pngLength;

		// Returns the position just past the pixel bytes.
		return offset;
	}
	
	/**
	 * Reads a big-endian unsigned short from pngData. Java bytes are signed, so negative values
	 * are lifted by 256.
	 */
	public static int readUnsignedShort(int where)
	{
		int a = pngData[where];
		int b = pngData[where + 1];
		
		if (a < 0)
			a += 256;
		if (b < 0)
			b += 256;
		
		return (a << 8) | b;
	}
	
	/**
	 * Resource "p" holds a count byte, then for each palette a length byte and length-1 RGB565
	 * shorts, stored from index 1 with index 0 left at 0. Palettes load once; a failure leaves
	 * palettesLoaded false, so a later call retries.
	 */
	public static void loadPalettes()
	{
		if (palettesLoaded)
			return;
		
		try
		{
			DataInputStream dis = openResource("p", 0);
			
			int n = dis.readByte();
			
			if (n < 0)
				n += 256;
			
			palettes = new short[n][];
			for (int i = 0; i < n; i++)
			{
				int len = dis.readByte();
				
				if (len < 0)
					len += 256;
				
				palettes[i] = new short[len];
				for (int k = 1; k < len; k++)
				{
					palettes[i][k] = dis.readShort();
				}
			}
			
			palettesLoaded = true;
		}
		catch (Exception e)
		{
		}
	}
	
	public static int imageHeight(int i)
	{
		return images[i].getHeight();
	}

	public static int imageWidth(int i)
	{
		return images[i].getWidth();
	}

	/**
	 * Loads every image of group f from resource "g"+f in order. The group counts as loaded when
	 * its first image slot is non-null.
	 */
	public static void loadImageGroup(int f)
	{
		final int len = groupImageCounts[f];
		int n = groupFirstImage[f];
		
		loadPalettes();
		
		if (images[n] != null)
		{
			return;
		}
		
		try
		{
			DataInputStream dis = openResource("g" + f, 0);
			
			for (int i = 0; i < len; i++)
			{
				loadingStep(2, n);
				loadImage(n, dis);
				n++;
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void unloadImageGroup(int f)
	{
	}

	/**
	 * The packed bytes are read into the end of pngData, one byte short of it, so buildPng can
	 * write the PNG from index 0 of the same buffer. Any failure leaves images[i] null.
	 */
	public static void loadImage(int i, DataInputStream dis)
	{
		try
		{
			int len = imageSizes[i];
			int offset = 16864 - len - 1;

			int rem = len;
			int idx = offset;
			while (rem > 0)
			{
				int read = dis.read(pngData, idx, rem);
				rem -= read;
				idx += read;
			}

			idx = buildPng(offset);
			
			images[i] = createImage(pngData, 0, pngSize);
			
			int sF = MainScreen.pngData[idx++] & 0xF;
		}
		catch (Exception e)
		{
		}
	}
	
	public static void drawImage(Graphics g, int x, int y, int a, int f, int dontuse)
	{
		final int w = imageWidth(f);
		final int h = imageHeight(f);

		final int x2 = (x - anchorOffsetX(a, w));
		final int y2 = (y - anchorOffsetY(a, h));
		
		g.drawImage(images[f], x2, y2, 0);
	}

	public static Image createImage(byte[] data, int from, int len)
	{
		return Image.createImage(data, from, len);
	}

	/**
	 * Stores the rectangle before applying it so that applyClip can restore it later.
	 */
	public static void setClip(Graphics g, int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		applyClip(g);
	}
	
	private static final void applyClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Fills one pixel row from the smaller x up to, but not including, the larger.
	 */
	public static void drawHorizontalLine(Graphics g, int x1, int y, int x2)
	{
		if (x2 < x1)
		{
			int t;
			t = x1; x1 = x2; x2 = t;
		}
		
		g.fillRect(x1, y, x2 - x1, 1);
	}
	
	/**
	 * Fills a triangle by scanlines. Vertices are sorted by y; the top half spans edges 1-2 and
	 * 1-3, and the bottom half spans edges 2-3 and 1-3. Slopes are x steps per row in 24.8 fixed
	 * point: for (0,0), (10,10), (0,20), a is 256 (one pixel per row), b is 0 and c is -256.
	 */
	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int t;
		
		if (y2 < y1)
		{
			t = y1; y1 = y2; y2 = t;
			t = x1; x1 = x2; x2 = t;
		}
		if (y3 < y2)
		{
			t = y2; y2 = y3; y3 = t;
			t = x2; x2 = x3; x3 = t;
		}
		if (y2 < y1)
		{
			t = y1; y1 = y2; y2 = t;
			t = x1; x1 = x2; x2 = t;
		}
		
		// Skips triangles lying wholly above the screen or below y 182.
		if (y3 < 0 || y1 > 182)
			return;
		
		int d1 = y2 - y1;
		int d2 = y3 - y1;
		int d3 = y3 - y2;

		int a = 0, b = 0, c = 0;
		
		// 24.8 fixed point
		if (d1 != 0)
		{
			a = ((x2 - x1) << 8) / d1;
		}
		if (d2 != 0)
		{
			b = ((x3 - x1) << 8) / d2;
		}
		if (d3 != 0)
		{
			c = ((x3 - x2) << 8) / d3;
		}

		int a2 = 0, b2 = 0;
		int i;
		
		for (i = y1; i < y2; i++)
		{
			// b2 keeps accumulating into the second loop, so the long edge from vertex 1 to vertex
			// 3 continues without restarting.
			drawHorizontalLine(g, x1 + (a2 >> 8), i, x1 + (b2 >> 8));
			a2 += a;
			b2 += b;
		}
		int c2 = 0;
		for (i = y2; i < y3; i++)
		{
			drawHorizontalLine(g, x2 + (c2 >> 8), i, x1 + (b2 >> 8));
			c2 += c;
			b2 += b;
		}
	}
	
	/**
	 * Inserts score into the ten-row table, highest first, and returns its row or -1 when it does
	 * not place. With session 0, rows below shift down and the last one drops. With a session id,
	 * only one row per session is kept: if that session already holds a better row, the insert
	 * stops; if it holds a worse row, only the rows in between shift, overwriting it. Ranks are
	 * then recomputed and the table saved.
	 */
	public static int addScore(int table, String name, int score, int value, int session, String stamp)
	{
		if (scoreTable != table || scores == null)
		{
			loadScores(table);
		}
		
		int index = -1;
		int i;

		for (i = 0; i < 10; i++)
		{
			if (score > scores[i * 5])
			{
				if (session == 0)
				{
					for (int j = 8; j >= i; j--)
					{
						for (int k = 0; k < 5; k++)
						{
							scores[(j + 1) * 5 + k] = scores[j * 5 + k];
						}
						for (int k = 0; k < 2; k++)
						{
							scoreNames[(j + 1) * 2 + k] = scoreNames[j * 2 + k];
						}
					}
				}
				else
				{
					// sa ends as the last row held by this session.
					int sa = -1;
					for (int j = 0; j < 10; j++)
					{
						if (scores[j * 5 + 4] == session)
						{
							sa = j;
						}
					}
					if (sa == -1)
					{
						for (int j = 8; j >= i; j--)
						{
							for (int k = 0; k < 5; k++)
							{
								scores[(j + 1) * 5 + k] = scores[j * 5 + k];
							}
							for (int k = 0; k < 2; k++)
							{
								scoreNames[(j + 1) * 2 + k] = scoreNames[j * 2 + k];
							}
						}
					}
					else
					{
						if (sa < i)
						{
							break;
						}
						if (sa > i)
						{
							for (int j = sa - 1; j >= i; j--)
							{
								for (int k = 0; k < 5; k++)
								{
									scores[(j + 1) * 5 + k] = scores[j * 5 + k];
								}
								for (int k = 0; k < 2; k++)
								{
									scoreNames[(j + 1) * 2 + k] = scoreNames[j * 2 + k];
								}
							}
						}
					}
				}
				
				// Without a name, the entry gets today's date as day/month/two-digit year.
				if (name == null)
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					int year = cal.get(Calendar.YEAR) - 2000;
					name = "" + cal.get(Calendar.DATE) + '/' + (cal.get(Calendar.MONTH) + 1) + '/' + ((year < 10) ? ("0" + year) : ("" + year));
				}
				
				scores[i * 5] = score;
				scores[i * 5 + 1] = i;
				scores[i * 5 + 2] = value;
				scores[i * 5 + 3] = (int)(System.currentTimeMillis() / 1000);
				scores[i * 5 + 4] = session;

				scoreNames[i * 2] = name;
				scoreNames[i * 2 + 1] = (stamp == null) ? "" : stamp;
				
				index = i;
				
				break;
			}
		}
		
		if (index < 0)
			return -1;
		
		// Tied scores share the rank of their first row, so 900, 800, 800, 700 rank 1, 2, 2, 4.
		int place = 1;
		int last  = -1;
		for (i = 0; i < 10; i++)
		{
			if (scores[i * 5] == last)
			{
				scores[i * 5 + 1] = place;
			}
			else
			{
				scores[i * 5 + 1] = i + 1;
				place = i + 1;
				last = scores[i * 5];
			}
		}
		
		saveScores();
		
		return index;
	}
	
	/**
	 * Reads table x from record "420"+x: 50 ints, then 20 UTF strings. Any failure resets the
	 * table to defaults, saves it, and returns false.
	 */
	public static boolean loadScores(int x)
	{
		boolean complete = false;
		
		if (scores == null)
		{
			scores = new int[50];
		}
		
		scoreNames = new String[20];
		scoreTable = x;
		
		try
		{
			byte[] data = readRecord("420" + scoreTable);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			
			for (int i = 0; i < scores.length; i++)
			{
				scores[i] = dis.readInt();
			}
			
			for (int i = 0; i < scoreNames.length; i++)
			{
				scoreNames[i] = dis.readUTF();
			}
			
			complete = true;
		}
		catch (Exception se)
		{
			resetScores(x);
		}
		
		return complete;
	}
	
	/**
	 * Writes the loaded table back. It does nothing and returns false when no table is loaded.
	 */
	public static boolean saveScores()
	{
		if (scoreTable < 0)
			return false;
		
		boolean complete = false;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			for (int i = 0; i < scores.length; i++)
			{
				dos.writeInt(scores[i]);
			}
			for (int i = 0; i < scoreNames.length; i++)
			{
				dos.writeUTF(scoreNames[i]);
			}
			
			writeRecord("420" + scoreTable, baos.toByteArray());
			complete = true;
		}
		catch (Exception se)
		{
		}
		
		return complete;
	}
	
	public static void resetAllScores()
	{
		for (int i = 0; i < 1; i++)
			resetScores(i);
	}
	
	/**
	 * Default rows: scores from 10000 down to 1000 in steps of 1000, names from the texts, and
	 * session 0.
	 */
	public static void resetScores(int what)
	{
		if (scores == null)
		{
			scores = new int[50];
		}

		scoreNames = new String[20];
		scoreTable = what;
		
		for (int i = 0; i < 10; i++)
		{
			scores[i * 5 + 1] = i + 1;
			scores[i * 5] = defaultScore(what, i);
			scores[i * 5 + 2] = defaultValue(what, i);
			scoreNames[i * 2] = defaultName(what, i);
			scores[i * 5 + 4] = 0;
			scores[i * 5 + 3] = (int)(System.currentTimeMillis() / 1000);
			scoreNames[i * 2 + 1] = "";
		}
		
		saveScores();
	}

	public static int currentSeconds()
	{
		return (int)(System.currentTimeMillis() / 1000);
	}

	public static String scoresText(int b)
	{
		String s;

		if (scoreTable != b)
		{
			loadScores(b);
		}

		s = "";
		
		for (int i = 0; i < 10; i++)
		{
			s = s + '\u0014' + scores[i * 5 + 1] + ' ' + scoreNames[i * 2] + '\u0015' + scores[i * 5];
		}

		return s;
	}
	
	/**
	 * Clears the player and marks no bank as loaded; loadSoundBank calls this on first use.
	 */
	public static void initSound()
	{
		player = null;
		soundState = 0;
		currentSound = -1;
		soundBankLoaded = new boolean[2];
		soundData = new byte[6][];
		for (int dd = 0; dd < 2; dd++)
		{
			soundBankLoaded[dd] = false;
		}
		
		soundReady = true;
	}
	
	/**
	 * Reads bank s from resource "s" starting at its first sound's offset, keeping MIDI sounds and
	 * skipping the bytes of the rest, so every size in between must be right. The bank is marked
	 * loaded only when all its sounds were read.
	 */
	public static void loadSoundBank(int s)
	{
		if (soundReady == false)
		{
			initSound();
		}
		
		if (soundBankLoaded[s] == true)
			return;
		
		final int first = soundBankFirst[s];
		final int num = soundBankSizes[s];
		final int offset = MainScreen.soundOffsets[first];
		
		try
		{
			DataInputStream dis = openResource("s", offset);
			int len;
			
			for (int d = first; d < first + num; d++)
			{
				loadingStep(3, d);
				int what = MainScreen.soundTypes[d];
				len = MainScreen.soundSizes[d];
				
				if (what != 1)
				{
					while (len > 0)
					{
						len -= dis.skip(len);
					}
				}
				else
				{
					int i = MainScreen.soundSlots[d];
					MainScreen.soundData[i] = new byte[len];
					MainScreen.readFully(dis, 0, len, MainScreen.soundData[i]);
				}
			}
	
			MainScreen.soundBankLoaded[s] = true;
		}
		catch (Exception e)
		{
		}
	}

	public static void unloadSoundBank(int i)
	{
		if (soundReady == false)
			return;
		
		stopSoundBank(i);
	}
	
	/**
	 * Replaces any playing sound with a new MIDI player over soundData slot song. Failures leave
	 * nothing playing.
	 */
	public static void playSong(int song, int i)
	{
		stopSound();
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(soundData[song]), "audio/midi");
			player.prefetch();
			player.addPlayerListener(playerListener);
			player.start();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Does nothing while option 0 is 0. Only type 1 sounds play; any other id just stops the
	 * current sound.
	 */
	public static void playSound(int sound, int a, int b)
	{
		if (options[0] == 0)
			return;
		
		stopSound();
		if (MainScreen.soundTypes[sound] == 1)
		{
			playSong(MainScreen.soundSlots[sound], b);
			currentSound = sound;
		}
	}

	/**
	 * Stops playback only when the playing sound belongs to this bank.
	 */
	public static void stopSoundBank(int what)
	{
		if (soundBankLoaded[what] == true)
		{
			final int first = soundBankFirst[what];
			final int num = soundBankSizes[what];
			if (first <= currentSound && first + num > currentSound)
			{
				stopSound();
			}
		}
	}

	/**
	 * Acts only while currentSound is set. Player errors are ignored and the state is cleared
	 * anyway.
	 */
	public static void stopSound()
	{
		if (currentSound != -1)
		{
			try
			{
				player.stop();
				player.close();
			}
			catch (Exception e)
			{
			}
			player = null;
			currentSound = -1;
		}
	}
	
	public static void unloadTexts(int y)
	{
	}
	
	/**
	 * Loads a bank once, judged by whether its first string is set; bank 1, for example, is texts
	 * 24 to 68.
	 */
	public static void loadTexts(int s)
	{
		if (texts[textBankFirst[s]] != null)
			return;
		
		try
		{
			final int first = textBankFirst[s];
			final int last = textBankFirst[s + 1];
			
			DataInputStream dis = openResource("l", textBankOffsets[s]);
			
			for (int i = first; i < last; i++)
			{
				texts[i] = dis.readUTF();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Replaces the first "%"+which with replacement. Two characters are removed, the % and one
	 * digit.
	 */
	public static String replaceToken(String text, String replacement, int which)
	{
		int where = text.indexOf("%" + which);
		
		if (where == -1)
			return text;
		
		return text.substring(0, where) + replacement + text.substring(where + 2, text.length());
	}
	
	/**
	 * Replaces %1 with replacements[0], %2 with replacements[1], and so on, one occurrence each.
	 */
	public static String replaceTokens(String text, String[] replacements)
	{
		for (int i = 0; i < replacements.length; i++)
		{
			text = replaceToken(text, replacements[i], i + 1);
		}
		
		return text;
	}
	
	/**
	 * Drops queued events and forgets held keys.
	 */
	public static void clearKeys()
	{
		keyQueueLength = 0;
		
		for (int i = 0; i < 60; i++)
		{
			keyDown[i] = false;
		}
	}

	/**
	 * Runs on the UI thread. Codes outside 0 to 59, including every negative code, are dropped
	 * because they index keyDown. When the queue reaches 19 events it is emptied first, losing
	 * them, so the 20-slot arrays never overflow.
	 */
	public synchronized void keyPressed (int keyCode)
	{
		boolean tooHigh = false;
		if (keyCode >= 60) tooHigh = true;
		
		boolean negative = false;
		if (keyCode < 0) negative = true;
		
		if (tooHigh | negative)
		{
			return;
		}
		
		keyEvent = true;
		
		if (keyQueueLength >= 19)
			clearKeys();
		
		keyCode = keyCode + 0;
		keyQueue[keyQueueLength] = keyCode;
		keyQueuePressed[keyQueueLength] = true;
		keyQueueLength++;
	}

	/**
	 * Same as keyPressed, but queues a release.
	 */
	public synchronized void keyReleased (int keyCode)
	{
		boolean tooHigh = false;
		if (keyCode >= 60) tooHigh = true;
		
		boolean negative = false;
		if (keyCode < 0) negative = true;
		
		if (tooHigh | negative)
		{
			return;
		}
		
		keyEvent = true;
		
		if (keyQueueLength >= 19)
			clearKeys();
		
		keyCode = keyCode + 0;
		
		keyQueue[keyQueueLength] = keyCode;
		keyQueuePressed[keyQueueLength] = false;
		keyQueueLength++;
	}
	
	/**
	 * Runs on the loop thread. A release of a key not marked down is ignored, so a release whose
	 * press was cleared by clearKeys does nothing.
	 */
	public void processKeys()
	{
		for (int i = 0; keysLeft(i); i++)
		{
			int code = keyQueue[i];
			if (keyQueuePressed[i])
			{
				keyDown[code] = true;
				
				if (inGame == false)
					menuKeyPressed(code);
				else
					gameKeyPressed(code);
			}
			else
			{
				if (keyDown[code])
				{
					keyDown[code] = false;
					
					if (inGame == false)
						menuKeyReleased(code);
					else
						gameKeyReleased(code);
				}
			}
		}
	}

	/**
	 * Empties the queue once every event in it is handled, under the lock that keyPressed and
	 * keyReleased hold, so an event queued after the last check is not lost.
	 */
	synchronized boolean keysLeft(int handled)
	{
		if (handled < keyQueueLength)
			return true;
		keyQueueLength = 0;
		return false;
	}

	public static boolean isKeyDown(int a)
	{
		return keyDown[a];
	}
	
	public static boolean keyMatches(int a, int b)
	{
		return (a == b) ? true : false;
	}
	
	/**
	 * True when any code in a is held.
	 */
	public static boolean anyKeyDown(int[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			if (keyDown[a[i]])
				return true;
		}
		
		return false;
	}
	
	public static boolean keyIn(int a, int[] p)
	{
		for (int i = 0; i < p.length; i++)
			if (a == p[i])
				return true;
		return false;
	}
	
	/**
	 * serviceRepaints blocks until pending paints are done, so on return the frame has normally
	 * been drawn.
	 */
	public void redraw()
	{
		painted = false;
		repaintPending = true;
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Paints only frames requested through redraw; other paint calls leave the screen as it is.
	 * The loading screen takes priority over the menus and the game.
	 */
	public void paint(Graphics g)
	{
		if (repaintPending == false)
			return;
		
		repaintPending = false;
		
		gfx = g;

		if (loading == true)
		{
			paintLoading();
		}
		else
		{
			if (inGame == false)
				paintMenu();
			else
				paintGame();
		}
		
		painted = true;
	}

	/**
	 * Restarts all clocks from now. Called when switching between menus and race, so gameTime
	 * starts again at 0.
	 */
	private static final void resetTimer()
	{
		frameCount = 0;
		
		rawTime = 0;
		lastTime = 0;
		frameDelta = 0;
		
		frameSamples = 0;
		gameTime = 0;
		timeBase = (int)System.currentTimeMillis();
		time = 0;
		
		paused = false;
		for (int i = 0; i < 4; i++)
		{
			frameTimes[i] = 0;
		}
		
		blink = true;
		blinkTime = 0;
	}

	/**
	 * time follows wall time smoothly: it advances by the average of recent frame intervals, then
	 * moves a quarter of the way toward the raw value. If time is 90, rawTime is 100 and the
	 * average is 25, time becomes 115, then 115 + ((100 - 115) >> 2) = 111.
	 */
	private static final void updateTimer()
	{
		int i;
		
		++frameCount;
		
		lastTime = time;
		
		rawTime = ((int)System.currentTimeMillis()) - timeBase;

		i = rawTime - lastTime;
		// A jump of more than a second either way, such as after a suspend, shifts timeBase so
		// time carries on from where it was, and averaging restarts.
		if (i < -1000 || i > 1000)
		{
			timeBase += i;
			rawTime = ((int)System.currentTimeMillis()) - timeBase;
			frameSamples = 0;
		}

		for (i = 0; i < 3; i++)
		{
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[3] = rawTime;
		
		if (frameSamples < 4)
			frameSamples++;
		// frameTimes[4 - frameSamples] is the oldest valid sample, so with a single sample the
		// average is 0.
		averageFrame = (rawTime - frameTimes[4 - frameSamples]) / frameSamples;
		
		time += averageFrame;
		time += (rawTime - time) >> 2;
		
		frameDelta = time - lastTime;
		if (inGame == true && paused == false)
			gameTime += frameDelta;
		
		if (time - blinkTime > 300)
		{
			blink = !blink;
			blinkTime = time;
		}
	}
	
	/**
	 * Loads startup assets, then loops until shutdown clears thread. Each pass updates the timer
	 * and keys, handles a pause request from hideNotify, updates the race or the menus, and
	 * repaints when asked.
	 */
	public void run()
	{
		painted = true;

		loadOptions();
		
		loadTexts(1);
		loadImageGroup(1);
		loadSoundBank(0);
		
		initMenus();
		loadGameData();

		inSession = false;
		inGame = false;
		redrawRequested = false;
		loading = false;
		dirty = true;

		enterMenu();
		
		clearKeys();

		while (thread != null)
		{
			updateTimer();
			
			processKeys();
			
			if (pauseRequested)
			{
				pauseRequested = false;
				if (inGame == true)
					pauseGame();
			}
			
			if (inGame == true)
			{
				// updateGame returns false when the game is over; the loop then frees race assets
				// and returns to the main menu.
				if (updateGame() == false)
				{
					releaseGame();
					
					resetTimer();
					
					redrawRequested = false;
					inSession = false;
					inGame = false;
					dirty = true;
					
					enterMenu();
					
					clearKeys();
				}
			}
			else
			{
				// updateMenu returns false when the menu is left. A new session starts unless one
				// is already running, in which case the race simply resumes.
				if (updateMenu() == false)
				{
					redrawRequested = false;
					dirty = true;

					if (inSession == false)
					{
						releaseMenu();
						
						resetTimer();
						
						startSession();
					}
	
					inSession = true;
					inGame = true;
	
					clearKeys();
				}
			}

			if (redrawRequested)
			{
				redraw();
				
				// Yields until the frame is painted and no key event arrived during the last
				// yield, keeping the loop from running ahead of the display.
				while (true)
				{
					keyEvent = false;
					try
					{
						Thread.yield();
					}
					catch (Exception ex)
					{
					}

					if (painted == true && keyEvent == false)
						break;
				}
				
				redrawRequested = false;
			}
			else
			{
				try
				{
					Thread.yield();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Called during resource loading; advances the clock and may repaint the loading screen.
	 */
	public static void loadingStep(int n, int i)
	{
		updateTimer();
		
		updateLoadingScreen(n, i);

		dirty = true;
	}
	
	/**
	 * Paints the loading screen from the loop thread while it is busy loading. Returns at once if
	 * an earlier paint is still pending.
	 */
	public static void showLoadingScreen()
	{
		if (!painted)
			return;
		
		redrawRequested = false;
		loading = true;
		instance.redraw();
		
		do
		{
			try
			{
				Thread.yield();
			}
			catch (Exception ex)
			{
			}
		}
		while (!painted);
		
		loading = false;
	}

	/**
	 * Called by the platform when the canvas is hidden. Sound stops at once, and a running race is
	 * paused by the loop on its next pass.
	 */
	public void hideNotify()
	{
		dirty = true;

		stopSound();
		// The game thread pauses the race, since it owns the menus.
		if (inGame == true)
		{
			pauseRequested = true;
		}
	}
	
	/**
	 * Forces a full repaint when the canvas is shown again.
	 */
	public void showNotify()
	{
		dirty = true;
		
		redrawRequested = true;
	}
	
	/**
	 * Saves options, including play time, and ends the loop by clearing thread.
	 */
	public static void shutdown()
	{
		stopSound();
		saveOptions();
		thread = null;
	}

	public static void quit()
	{
		main.quit();
	}

	/**
	 * Switches to the menus without ending the session, so enterMenu opens the in-game menu.
	 */
	public static void pauseGame()
	{
		inGame = false;

		dirty = true;
	
		enterMenu();
	}

	/**
	 * Draws up and down triangles centred above the soft key row, first in black, then in white
	 * one pixel up and to the right, which gives a shadow.
	 */
	public static void drawScrollArrows(boolean up, boolean down)
	{
		gfx.setColor(0x000000);

		int f = 181 - fontSmall.getHeight() + (fontSmall.getHeight() >> 1);
		int d = fontSmall.getHeight() >> 1;
		int e = (176 / 2);
		int n;

		n = d;
		
		if (up)
		{
			fillTriangle(gfx, e - n, f - 0 - 1, e, f - d - 1, e + n, f - 0 - 1);
		}
		if (down)
		{
			fillTriangle(gfx, e - n, f + 0 + 1, e, f + d + 1, e + n, f + 0 + 1);
		}

		gfx.setColor(0xFFFFFF);

		e += 1;
		f -= 1;
		
		if (up)
		{
			fillTriangle(gfx, e - n, f - 0 - 1, e, f - d - 1, e + n, f - 0 - 1);
		}
		if (down)
		{
			fillTriangle(gfx, e - n, f + 0 + 1, e, f + d + 1, e + n, f + 0 + 1);
		}
	}

	/**
	 * Draws soft key labels in the bottom corners; -1 leaves that side blank.
	 */
	public static void drawSoftKeys(int s1, int s2)
	{
		if (s1 != -1)
			drawOutlinedString(gfx, 0, texts[s1], 0, 0x60B0FF, 1, 181 - fontSmall.getHeight(), Graphics.TOP | Graphics.LEFT);
		if (s2 != -1)
			drawOutlinedString(gfx, 0, texts[s2], 0, 0x60B0FF, 174, 181 - fontSmall.getHeight(), Graphics.TOP | Graphics.RIGHT);
	}
	
	/**
	 * Draws s four times in the under colour, one pixel off in each direction, then once in the
	 * normal colour on top.
	 */
	public static void drawOutlinedString(Graphics g, int font, String s, int under, int normal, int x, int y, int anchor)
	{
		g.setColor(under);
		drawString(g, font, s, x + 1, y, anchor);
		drawString(g, font, s, x - 1, y, anchor);
		drawString(g, font, s, x, y + 1, anchor);
		drawString(g, font, s, x, y - 1, anchor);
		g.setColor(normal);
		drawString(g, font, s, x, y, anchor);
	}

	/**
	 * Draws the current menu, checking in this order: a confirmation prompt, the intro, then the
	 * screen by type. List lines start at y 57 and are one small-font height plus one pixel apart.
	 */
	public static void paintMenu()
	{
		setClip(gfx, 0, 0, 176, 182);

		if (screenType == 0)
		{
			cursorY = 57 + (selection - scrollTop) * (fontSmall.getHeight() + 1);
		}
		else
		{
			cursorY = -1;
		}
		
		if (confirming)
		{
			cursorY = -1;
			
			paintMenuHeader();

			drawOutlinedString(gfx, 0, confirmText, 0, 0xFFFFFF, 88, 91, Graphics.HCENTER | Graphics.BOTTOM);
			drawSoftKeys(25, 26);
			return;
		}
		
		if (showingIntro)
		{
			paintIntro();
			drawSoftKeys(109, -1);
			return;
		}
		
		boolean less, more;
		
		paintMenuHeader();
		
		int ys = 57;
		
		int leftKeyLabel = -1;
		int rightKeyLabel;
		
		less = false;
		more = false;
		
		// Right soft key label: back inside a submenu, otherwise one label during a session and
		// another outside one.
		if (stackDepth > 0)
		{
			rightKeyLabel = 29;
		}
		else if (inSession == true)
		{
			rightKeyLabel = 32;
		}
		else
		{
			rightKeyLabel = 31;
		}
		
		switch (screenType)
		{
		case 0:
			for (int i = scrollTop; i < itemCount && i - scrollTop < visibleLines; i++)
			{
				int base = visibleItems[i] * 3;
				
				int what = menuItems[base];
				int param = (what >> 16);
				int kind = what & 0xFFFF;
				int state = menuItems[base + 1];

				String label = texts[menuItems[base + 2]];
				
				int color = 0x60B0FF;

				// Kind 4 items show their option's on or off text after the label.
				if (kind == 4)
				{
					String prefix = label + " : ";
					
					if (options[param] == 1)
					{
						label = prefix + texts[33];
					}
					else
					{
						label = prefix + texts[34];
					}
				}

				if (state == 1)
				{
					color = 0x606060;
				}
				else
				{
					if (i == selection)
					{
						color = 0xFFFFFF;
						if (kind == 4)
						{
							leftKeyLabel = 30;
						}
						else
						{
							leftKeyLabel = 28;
						}
					}
				}

				drawOutlinedString(gfx, 0, label, 0, color, 88, ys, Graphics.HCENTER | Graphics.TOP);
				
				ys += fontSmall.getHeight() + 1;
			}
			
			if (scrollTop > 0)
			{
				less = true;
			}
			
			if (scrollTop < itemCount - visibleLines)
			{
				more = true;
			}
			
			drawScrollArrows(less, more);
			drawSoftKeys(leftKeyLabel, rightKeyLabel);
			break;
			
		case 1:
			{
				gfx.setColor(0x60B0FF);
				
				drawText(gfx, 0, 5, 57, textScroll);
				
				if (textScroll > 0)
					less = true;
				if (textScroll < maxScroll)
					more = true;
				
				drawScrollArrows(less, more);
				drawSoftKeys(leftKeyLabel, rightKeyLabel);
				break;
			}
			
		case 2:
			paintCupSelect(screenStack[stackDepth]);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Parses the base menus and starts in the intro.
	 */
	public static void initMenus()
	{
		buildMenus();
		showingIntro = true;
		pendingScreen = -1;
		returnScreen = -1;
		
		cursorY = -1;
		
		confirming = false;
	}

	public static void setPendingScreen(int which)
	{
		pendingScreen = which;
	}

	/**
	 * Opens the menus. The first call shows the intro: sound is turned off and a confirmation for
	 * item 8 is put up, whose command turns sound back on if accepted. Later calls rebuild the
	 * stack. During a session this is screen 2 or a saved return screen; otherwise it is screen 0
	 * plus any screen set by setPendingScreen.
	 */
	public static void enterMenu()
	{
		if (showingIntro)
		{
			loadImageGroup(6);
			loadTexts(3);
			
			options[0] = 0;
			
			confirm(8);
		}
		else
		{
			// Number of list lines that fit between y 57 and the soft key row.
			visibleLines = (181 - fontSmall.getHeight() - 57) / fontSmall.getHeight();

			leaveMenu = false;
		
			resetMenuStack();
	
			if (inSession == true)
			{
				if (returnScreen != -1)
				{
					pushScreen(returnScreen);
					returnScreen = -1;
				}
				else
				{
					pushScreen(2);
				}
			}
			else
			{
				loadImageGroup(0);
				loadTexts(0);
				
				if (menusExtended == false)
				{
					extendMenus();
					menusExtended = true;
				}
				
				pushScreen(0);
				
				if (pendingScreen != -1)
				{
					pushScreen(pendingScreen);
					pendingScreen = -1;
				}
			}
		}
	}

	public static void releaseMenu()
	{
		unloadImageGroup(0);
		unloadTexts(0);
		screenText = null;
		confirmText = null;
	}

	/**
	 * Returns false once a command has set leaveMenu. Otherwise it starts the intro after its
	 * confirmation is answered and scrolls the list so the selection stays visible.
	 */
	public static boolean updateMenu()
	{
		if (showingIntro)
		{
			if (introStarted == false && confirming == false)
			{
				initIntro();
				introStarted = true;
			}
			
			redrawRequested = true;
			return true;
		}
		else if (leaveMenu)
			return false;

		while (scrollTop > selection)
			scrollTop--;

		while (scrollTop + visibleLines <= selection)
			scrollTop++;
		
		redrawRequested = true;
		return true;
	}

	/**
	 * Returns true when item i can run now. An item with parameter 1 first shows a confirmation
	 * built from text 27 with the label as %1, and returns false. On acceptance, runCommand(12)
	 * activates the item again; confirming is still true then, so it runs.
	 */
	public static boolean confirm(int i)
	{
		int n;
		
		n = menuItems[i * 3];
		n = n >> 16;
		
		if (confirming == false && n == 1)
		{
			confirming = true;
			
			confirmItem = i;
			confirmText = replaceToken(texts[27], texts[menuItems[i * 3 + 2]], 1);
			
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * which is 1 for a select key. Only that value acts; 2 and 3, from the side keys, match none
	 * of the checks.
	 */
	public static void activateItem(int i, int which)
	{
		int n;
		
		n = menuItems[i * 3];
		
		int what = n;
		n = n >> 16;
		
		if ((what & 0xFFFF) == 1 && which == 1)
		{
			pushScreen(n);
		}
		
		if ((what & 0xFFFF) == 4 && which == 1)
		{
			// Toggles between 0 and 1 and saves at once; turning sound off also stops what is
			// playing.
			options[n] = 1 - options[n];
			saveOptions();

			if (n == 0)
				stopSound();
		}
		
		if ((what & 0xFFFF) == 2 && which == 1 && confirm(i))
		{
			runCommand(i);
		}
		
		if ((what & 0xFFFF) == 3 && which == 1 && confirm(i))
		{
			startCommand(i);
		}
	}
	
	/**
	 * Commands of kind 2 items, by id: 9 leaves the menu, 14 quits, 11 goes back, 12 and 13 accept
	 * or reject a pending confirmation, 4 resets scores and stats, and 8 turns sound on.
	 */
	public static void runCommand(int i)
	{
		if (i == 9)
		{
			leaveMenu = true;
		}
		
		if (i == 14)
		{
			quit();
		}
		
		if (i == 11)
		{
			popScreen();
		}

		if (i == 12)
		{
			activateItem(confirmItem, 1);
			confirming = false;
		}
		
		if (i == 13)
		{
			confirming = false;
		}
		
		if (i == 4)
		{
			resetAllScores();
			resetStats();
		}
		
		if (i == 8)
		{
			options[0] = 1;
		}
	}
	
	/**
	 * Menu key handling by mode. A confirmation accepts only select keys and code 22, and the
	 * intro ends on any continue key. Other screens handle moves and activation, after which code
	 * 22 backs out: at the top level it resumes the session (item 9) or quits (item 14); deeper
	 * down it goes up one screen.
	 */
	public static void menuKeyPressed(int key)
	{
		if (confirming)
		{
			if (keyIn(key, selectKeys))
			{
				activateItem(12, 1);
			}
			
			if (keyMatches(key, 22))
			{
				activateItem(13, 1);
			}
			return;
		}
		else if (showingIntro)
		{
			if (keyIn(key, continueKeys))
			{
				showingIntro = false;
				unloadImageGroup(6);
				unloadTexts(3);
				enterMenu();
			}
			return;
		}
		else
		{
			switch (screenType)
			{
			case 0:
				{
					int move = 0;

					if (keyIn(key, upKeys))
					{
						move = -1;
					}
					if (keyIn(key, downKeys))
					{
						move = 1;
					}
		
					// Steps past items whose state is not 0, wrapping at both ends.
					while (move != 0)
					{
						blink = true;
						blinkTime = time;
						
						selection += move;
						
						if (selection < 0)
							selection = itemCount - 1;
						if (selection >= itemCount)
							selection = 0;
						
						if (menuItems[visibleItems[selection] * 3 + 1] == 0)
							move = 0;
					}
		
					int i = visibleItems[selection];
					
					// Side keys 5 and 2 pass which values 2 and 3.
					if (keyIn(key, selectKeys) || keyMatches(key, 5) || keyMatches(key, 2))
					{
						int which = 1;
						
						if (keyIn(key, selectKeys))
						{
							which = 1;
						}
						else if (keyMatches(key, 5))
						{
							which = 2;
						}
						else if (keyMatches(key, 2))
						{
							which = 3;
						}
						
						activateItem(i, which);
					}
					
					break;
				}
				
			case 1:
				if (keyIn(key, downKeys))
				{
					textScroll++;
				}
				if (keyIn(key, upKeys))
				{
					textScroll--;
				}
				
				if (textScroll < 0)
				{
					textScroll = 0;
				}
				if (textScroll > maxScroll)
				{
					textScroll = maxScroll;
				}
				
				break;

			case 2:
				cupSelectKeyPressed(key, screenStack[stackDepth]);
				return;
				
			default:
				break;
			}

			if (keyMatches(key, 22))
			{
				if (stackDepth == 0)
				{
					if (inSession)
					{
						activateItem(9, 1);
					}
					else
					{
						activateItem(14, 1);
					}
				}
				else
				{
					activateItem(11, 1);
				}
			}
		}
	}
	
	/**
	 * Key releases reach only the cup selector.
	 */
	public static void menuKeyReleased(int key)
	{
		if (screenType == 2 && !keyMatches(key, 22))
		{
			cupSelectKeyReleased(key, screenStack[stackDepth]);
		}
	}
	
	/**
	 * The tables are dropped after parsing; menuItems and menuScreens hold the result.
	 */
	public static void buildMenus()
	{
		parseItems(menuItemData);
		menuItemData = null;
		parseScreens(menuScreenData);
		menuScreenData = null;
	}
	
	public static void resetMenuStack()
	{
		stackDepth = -1;
	}
	
	/**
	 * Sets up the top screen. List screens collect their non-hidden items, text screens lay out
	 * their text (screen 3 also appends text 2), and the cup selector restores the saved cup.
	 */
	public static void setupScreen()
	{
		int s = screenStack[stackDepth];
		
		screenType = menuScreens[s][0];
		screenTitle = menuScreens[s][1];
		
		itemCount = 0;
		scrollTop = 0;
		
		if (screenType == 0)
		{
			for (int i =  2; i < menuScreens[s].length; i++)
			{
				int a = menuScreens[s][i];
				
				if (a != -1 && menuItems[a * 3 + 1] != 2)
				{
					visibleItems[itemCount] = a;
					itemCount++;
				}
			}
		}
		else if (screenType == 1)
		{
			int info = menuScreens[s][2];

			int a = info >> 16;
			int b = info & 0xFFFF;
			
			switch (b)
			{
			case 1:
				screenText = texts[a];
				if (s == 3)
				{
					screenText = screenText + "\n\n" + texts[2];
				}
				break;
	
			case 2:
				if (a < 256)
				{
					screenText = scoresText(a);
				}
				break;
	
			case 3:
				if (a < 256)
				{
					screenText = statsText(a);
				}
				break;
				
			default:
				break;
			}
			
			layoutText(0, screenText, 166, 181 - fontSmall.getHeight() - 57);
			
			textScroll = 0;
			
			// A text screen counts as one item.
			itemCount++;
		}
		else if (screenType == 2)
		{
			setupCupSelect(s);
		}
	}
	
	/**
	 * Saves the current selection before going deeper; the new screen starts at its first item.
	 */
	public static void pushScreen(int i)
	{
		if (stackDepth >= 0)
		{
			selectionStack[stackDepth] = selection;
		}
		
		stackDepth++;
		screenStack[stackDepth] = i;
		
		selection = 0;
		
		setupScreen();
	}
	
	public static void popScreen()
	{
		stackDepth--;
		selection = selectionStack[stackDepth];
		setupScreen();
	}
	
	/**
	 * Returns the position of item simpleMenuID within screen s's item list, or -1.
	 */
	public static int findItem(int s, int simpleMenuID)
	{
		int[] arr = menuScreens[s];
		for (int i = 2; i < arr.length; i++)
		{
			if (arr[i] == simpleMenuID)
				return i - 2;
		}
		return -1;
	}
	
	/**
	 * Shifts the list right from the found position, dropping the last slot, and puts a there. A
	 * spare -1 slot at the end is needed to lose nothing.
	 */
	public static void insertItem(int s, int a, int smid)
	{
		int which = findItem(s, smid);
		
		int[] arr = menuScreens[s];
		
		for (int i = arr.length - 2; i >= which + 2; i--)
		{
			arr[i + 1] = arr[i];
		}
		
		arr[which + 2] = a;
	}
	
	public static void replaceItem(int s, int a, int smid)
	{
		insertItem(s, a, smid);
		removeItem(s, smid);
	}
	
	/**
	 * Shifts later items left over the removed one and frees the last slot with -1.
	 */
	public static void removeItem(int s, int simpleMenuID)
	{
		int which = findItem(s, simpleMenuID);
		
		int[] arr = menuScreens[s];
		
		for (int i = 2 + which; i < arr.length - 1; i++)
		{
			arr[i] = arr[i + 1];
		}
		
		arr[arr.length - 1] = -1;
	}
	
	public static void setItem(int simpleMenuID, int type, int when, int label)
	{
		menuItems[simpleMenuID * 3] = type;
		menuItems[simpleMenuID * 3 + 1] = when;
		menuItems[simpleMenuID * 3 + 2] = label;
	}

	public static void setScreen(int screen, int list[])
	{
		menuScreens[screen] = list;
	}
	
	/**
	 * Builds one screen array from dta at offset and returns how many ints the record used, so
	 * parseScreens can step to the next one: 5 plus the item count for lists, 4 for text screens,
	 * 3 for the cup selector.
	 */
	public static int parseScreen(int dta[], int offset)
	{
		final int type = dta[offset + 1];
		int length = 2;
		int len2 = 0;

		if (type == 0)
		{
			len2 = dta[offset + 3];
			length += len2 + dta[offset + 4];
		}
		else if (type == 1)
		{
			length++;
		}
		
		int[] a = new int[length];
		
		a[0] = type;
		a[1] = dta[offset + 2];
		
		if (type == 0)
		{
			for (int i = 2; i < length; i++)
			{
				a[i] = ((i - 2) < len2) ? dta[offset + 3 + i] : -1;
			}
		}
		else if (type == 1)
		{
			a[2] = dta[offset + 3];
		}
		
		setScreen(dta[offset], a);
		
		if (type == 0)
			return 5 + len2;
		else
			return length + 1;
	}
	
	public static void parseScreens(int menudata[])
	{
		for (int i = 0; i < menudata.length;)
		{
			i += parseScreen(menudata, i);
		}
	}
	
	/**
	 * Four ints per item record.
	 */
	public static void parseItems(int datalist[])
	{
		for (int i = 0; i < datalist.length; i += 4)
		{
			setItem(datalist[i], datalist[i + 1], datalist[i + 2], datalist[i + 3]);
		}
	}
	
	// Splits text into lines; \u0014, \u0016 and \u0015 switch alignment, \u0015 also starts a right-hand column
	public static void layoutText(int font, String s, int width, int height)
	{
		int i = 0;
		int lastSpace = -1;
		int linestart = -1;
		int align = Graphics.HCENTER | Graphics.TOP;
		
		for (int k = 0; k < 100; k++)
		{
			lines[k] = null;
			lineValues[k] = null;
		}
		
		System.gc();
		
		textWidth = width;
		
		linesPerPage = height / fontHeight(font);
		
		if (linesPerPage < 1)
		{
			linesPerPage = 1;
		}
		
		lineCount = 0;
		int status = 0;
		String leftColumn = null;
		int columnBreak = -1;
		boolean tokenize = false;
		
		for (; i < s.length(); i++) 
		{
			char c = s.charAt(i);
			boolean push = false;
			boolean reset = false;
			int end = i;
			int setnew = -1;

			if (c == '\n')
			{
				push = true;
			}

			else if (c == (char)20)
			{
				push = true;
				setnew = Graphics.TOP | Graphics.LEFT;
			}

			else if (c == (char)22)
			{
				push = true;
				setnew = Graphics.HCENTER | Graphics.TOP;
			}

			else if (c == (char)21)
			{
				if (align == (Graphics.TOP | Graphics.LEFT))
				{
					status = 1;
					leftColumn = s.substring(linestart + 1, i);
					columnBreak = i;

					c = ' ';
				}
				else
				{
					push = true;
					setnew = Graphics.TOP | Graphics.RIGHT;
				}
			}
			
			else
			{
				tokenize = true;
			}
			
			// Marker at the start of a line: no line is emitted, and linestart moves past the
			// marker.
			if (!tokenize && setnew != -1)
			{
				align = setnew;
				push = false;
				setnew = -1;
				linestart++;
			}
			
			else if (!push)
			{
				int len = stringWidth(font, s.substring(linestart + 1, i));
				
				if (len >= textWidth)
				{
					push = true;
					
					if (status != 0)
					{
						status = 0;
						end = columnBreak;
						setnew = Graphics.TOP | Graphics.RIGHT;
					}
					else if (lastSpace != -1)
					{
						end = lastSpace;
					}
					else
					{
						// No space to break at: the line ends one character early, and linestart
						// is stepped back so that character starts the next line.
						end = i - 1;
						reset = true;
					}
				}
			}
			
			if (c == ' ')
				lastSpace = i;
			
			// The last character always ends a line.
			if (!push && i == s.length() - 1)
			{
				push = true;
				end = s.length();
			}
			
			if (push)
			{
				if (status != 0)
				{
					lines[lineCount] = leftColumn;
					lineValues[lineCount] = s.substring(columnBreak + 1, end);
					
					lineAligns[lineCount] = -65535;
					status = 0;
				}
				else
				{
					lines[lineCount] = s.substring(linestart + 1, end);
					
					lineAligns[lineCount] = align;
				}
				
				linestart = end;
				
				i = end;
				
				if (reset == true)
				{
					linestart--;
				}
				
				lineCount++;
				lastSpace = -1;
				tokenize = false;
				if (setnew != -1)
				{
					align = setnew;
				}
			}
		}
		
		// pageCount rounds up, so 5 lines at 2 per page give 3 pages. maxScroll is negative when
		// everything fits on one page.
		pageCount = 0;
		while (pageCount * linesPerPage < lineCount)
		{
			pageCount++;
		}
		
		maxScroll = lineCount - linesPerPage;
		
		System.gc();
	}

	/**
	 * Draws up to linesPerPage lines from line scroll downward, using the anchors from layoutText.
	 * Centred lines go to x plus half the width and right-aligned ones to x plus the width. A
	 * two-column line puts its value right-aligned at x plus the width.
	 */
	public static void drawText(Graphics g, int font, int x, int y, int scroll)
	{
		int i;
		
		i = scroll;
		
		while (i < scroll + linesPerPage && i < lineCount)
		{
			if (i >= 0 && i < lines.length)
			{
				int flags = lineAligns[i];
				
				boolean twoColumns = false;
				
				int xx = x;
				
				if (flags == -65535)
				{
					flags = Graphics.TOP | Graphics.LEFT;
					twoColumns = true;
				}
				
				if ((flags & Graphics.HCENTER) != 0)
					xx = x + (textWidth >> 1);
				if ((flags & Graphics.RIGHT) != 0)
					xx = x + textWidth;
				
				drawString(g, font, lines[i], xx, y, flags);
				if (twoColumns)
				{
					drawString(g, font, lineValues[i], xx + textWidth, y, Graphics.TOP | Graphics.RIGHT);
				}
				
				y += fontHeight(font);
			}
			i++;
		}
	}
	
	/**
	 * Syncs item states with options. Items 23 and 24, the second and third cups, stay greyed
	 * until options 3 and 4 record the cup before them as won. Item 17 starts directly once option
	 * 5 is set and otherwise opens screen 11. Item 0 is shown only while option 10 holds a level.
	 */
	public static void updateMenuState()
	{
		menuItems[70] = 1 - options[3];
		menuItems[73] = 1 - options[4];
		
		if (options[5] == 1)
		{
			menuItems[51] = 3;
		}
		else
		{
			menuItems[51] = 720897;
		}

		int n = 2;
		
		if (options[10] > 0)
		{
			n = 0;
		}
		
		menuItems[1] = n;
	}
	
	/**
	 * Merges in the extra items and screens. Item 3 now opens screen 7, item 15 takes item 1's
	 * place on screen 0, and item 9 becomes a kind 3 command, so resuming goes through
	 * startCommand.
	 */
	public static void extendMenus()
	{
		introPattern = null;
		stopSound();

		parseItems(extraItemData);
		parseScreens(extraScreenData);

		menuItems[9] = 458753;
		replaceItem(0, 15, 1);
		menuItems[27] = 3;

		updateMenuState();
	}
	
	/**
	 * Sets the difficulty and leaves the menu, so the loop starts the session.
	 */
	public static void startWithDifficulty(int w)
	{
		setDifficulty(w);
		leaveMenu = true;
	}

	public static void resetStats()
	{
		options[6] = 0;
		options[7] = 0;
		options[8] = 0;
	}
	
	/**
	 * Kind 3 commands, by id. 22 to 24 pick a cup, then either ask for difficulty (screen 10, once
	 * that cup is won) or start at difficulty 0. 18 and 19 start at difficulty 0 or 1. 17 starts
	 * gameMode 1 from level 0, and 0 continues it from the saved level. 10 ends the game. 9
	 * resumes, showing text 89 unless a message is already up.
	 */
	public static void startCommand(int i)
	{
		tipsEnabled = true;
		
		if (i == 18 || i == 19)
		{
			startWithDifficulty(i - 18);
		}
		
		if (i == 10)
		{
			leaveMenu = true;
			endGame();
		}
		
		if (i >= 22 && i <= 24)
		{
			int index = i - 22;
			options[11] = index;
			setGameMode(0, index);
			
			// options[3 + index] is this cup's won flag.
			if (options[1 + index + 2] == 1)
			{
				pushScreen(10);
			}
			else
			{
				startWithDifficulty(0);
			}
		}
		
		if (i == 17)
		{
			setGameMode(1, 0);
			setDifficulty(0);
			leaveMenu = true;
		}
		
		if (i == 0)
		{
			setGameMode(1, options[10] - 1);
			setDifficulty(0);
			leaveMenu = true;
		}
		
		if (i == 9)
		{
			if (!messageShown)
			{
				showMessage(texts[89], true, -1, -1);
			}
			leaveMenu = true;
		}
	}
	
	/**
	 * Fills 1024 tile choices from 0 to 4 with no value twice in a row, then starts sound 4.
	 */
	public static void initIntro()
	{
		introPattern = new byte[1024];
		int last = -1;
		
		for (int i = 0; i < 1024; i++)
		{
			int v;
			
			// pick a value different from the previous one
			for (v = last; v == last; v = randomInt() % 5)
			{
			}
			
			introPattern[i] = (byte)v;
			last = v;
		}
		
		playSound(4, 128, 1);
	}
	
	/**
	 * Plays the intro as a timeline of two-second phases from the first painted frame. The bands
	 * and lines slide in, title 109 slides in and out, a prompt appears, then title 108 and a
	 * racer driving in, then hint texts, then the racer leaves as the bands open. At phase 14 a
	 * select key press is injected to end the intro.
	 */
	public static void paintIntro()
	{
		if (introStart == -1)
		{
			introStart = time;
		}
		
		int t = time - introStart;
		int top = 35;
		int bottom = 147;
		int shift = 0;
		int title = -1;
		int carX = -65536;
		boolean showHint = false;
		boolean showPress = false;
		int phase = t / 2000;
		int phaseTime = t - 2000 * phase;
		
		switch (phase)
		{
		case 0:
		case 1:
			title = -1;
			break;
			
		case 2:
			title = 109;
			// Operator precedence makes this (2000 - phaseTime) >> 3, sliding from 250 pixels
			// right to 0 over the phase.
			shift = 2000 - phaseTime >> 3;
			if (shift < 0)
			{
				shift = 0;
			}
			break;
			
		case 3:
		case 4:
			title = 109;
			shift = 0;
			break;
			
		case 5:
			title = 109;
			shift = -(phaseTime >> 3);
			if (phaseTime > 1000)
			{
				showPress = true;
			}
			break;
			
		case 6:
			showPress = true;
			break;
			
		case 7:
			title = 108;
			shift = 2000 - phaseTime >> 3;
			break;
			
		case 8:
			title = 108;
			shift = 0;
			break;
			
		case 9:
			title = 108;
			shift = 0;
			break;
			
		case 10:
		case 11:
			// The racer moves from x -44 at one pixel per 16 ms across phases 10 and 11 and stops
			// at 0.
			carX = (phaseTime + 2000 * (phase - 10) >> 4) - 44;
			if (carX > 0)
			{
				carX = 0;
			}
			title = 108;
			shift = 0;
			break;
			
		case 12:
			carX = 0;
			title = 108;
			shift = -(phaseTime >> 3);
			showHint = true;
			break;
			
		case 13:
			// The racer accelerates off to the right: 1000 ms into the phase, carX is 61.
			carX = phaseTime * phaseTime >> 14;
			break;
			
		case 14:
			{
				instance.keyPressed(selectKeys[0]);
				return;
			}
			
		default:
			break;
		}
		
		// The departing racer pushes the top and bottom tile rows apart by a quarter of its x.
		if (carX > 0)
		{
			bottom += carX >> 2;
			top -= carX >> 2;
		}
		
		for (int i = 0; i < 15; i++)
		{
			int ys = i * 182 >> 4;
			int ye = (i + 1) * 182 >> 4;
			
			// Gradient bands behind the title are drawn only where they show between the tile
			// rows, except in the first two phases.
			if (phase < 2 || ye >= top && ys <= bottom)
			{
				gfx.setColor(blendColor(0x1077CF, 0x2560, i << 4));
				gfx.fillRect(0, ys, 176, ye);
			}
		}
		
		int bottomStart = bottom;
		int topStart = top;
		int row = 3;
		
		while (bottom < 182)
		{
			// Each row scrolls at t*row/32 pixels over 37-pixel tiles. Top rows move left, and
			// bottom rows move the other way because their position counts down from
			// Integer.MAX_VALUE. n1 and n2 are tile indexes into introPattern.
			int x1 = -(((t * row) >> 5) % 37);
			int x2 = -(((Integer.MAX_VALUE - t * row) >> 5) % 37);
			int base1 = 100 + row * 51;
			int base2 = 100 + row * 171;
			int n1 = ((t * row) >> 5) / 37 + base1;
			int n2 = ((Integer.MAX_VALUE - t * row) >> 5) / 37 + base2;
			// end2 equals n2's first value at t 0, because (Integer.MAX_VALUE >> 5) / 37 is
			// 1813753. The checks against base1 and end2 therefore keep the first tiles of each
			// row blank, or at tile 4, until they have scrolled in.
			int end2 = base2 + 1813753;
			
			while (x1 < 176 || x2 < 176)
			{
				byte b1 = 4;
				if (n1 - base1 > 13)
				{
					b1 = introPattern[n1 % 1024];
				}
				if (n1 - base1 > 6)
				{
					drawImage(gfx, x1, top, Graphics.BOTTOM | Graphics.LEFT, 103 + b1, 0);
				}
				
				byte b2 = 4;
				if (n2 - end2 < -11)
				{
					b2 = introPattern[n2 % 1024];
				}
				if (n2 - end2 < -5)
				{
					drawImage(gfx, x2, bottom, Graphics.TOP | Graphics.LEFT, 103 + b2, 0);
				}
				
				x1 += 37;
				x2 += 37;
				n1++;
				n2++;
			}
			
			bottom += 24;
			top -= 24;
			row++;
		}
		
		int lineBottom = bottomStart;
		int lineTop = topStart;
		if (lineTop < 43)
		{
			lineTop = 43;
		}
		
		gfx.setColor(0x0090FF);
		for (int i = 0; i < 3; i++)
		{
			// Each line grows in from the side, reaching full width at 2000, 3000 and 4000 ms.
			int cut = 1000 * (i + 2) - t >> 3;
			if (cut < 0)
			{
				cut = 0;
			}
			gfx.fillRect(0, lineTop + (i + 1) * 3, 176 - cut, 1);
			gfx.fillRect(cut, lineBottom - (i + 1) * 3, 176 - cut, 1);
		}
		
		if (title != -1)
		{
			drawImage(gfx, 88 + shift, 91, Graphics.HCENTER | Graphics.VCENTER, title, 0);
		}
		
		// Resets the crowd timer when t has gone back, as after a restart.
		if (crowdTime > t + 1000)
		{
			crowdTime = 0;
		}
		
		if (t > crowdTime)
		{
			// The next change comes 100 to 829 ms ahead, since the product of three values from 0
			// to 9 is at most 729.
			crowdTime = t + randomInt() % 10 * (randomInt() % 10) * (randomInt() % 10) + 100;
			crowdFrame = randomInt() % 4;
			crowdExtra = randomInt() % 4;
		}
		
		if (carX != -65536)
		{
			drawImage(gfx, carX, lineBottom - 9, Graphics.BOTTOM | Graphics.LEFT, 16 + crowdFrame, 0);
		}
		
		gfx.setColor(0xFFFFFF);
		int textY = 91 - (fontSmall.getHeight() >> 1);
		
		if (showHint)
		{
			drawString(gfx, 0, texts[110], 110, textY - fontSmall.getHeight(), Graphics.HCENTER | Graphics.TOP);
			drawString(gfx, 0, texts[111], 110, textY + fontSmall.getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
		
		if (showPress)
		{
			drawString(gfx, 0, texts[112], 88, textY, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Draws the background, then the current screen's title during a session, or image 0 at the
	 * top outside one. The image is left out while a confirmation is shown.
	 */
	public static void paintMenuHeader()
	{
		paintBackground();
		
		if (inSession)
		{
			gfx.setColor(0);
			drawString(gfx, 1, texts[screenTitle], 88, 11, Graphics.HCENTER | Graphics.TOP);
		}
		else if (!confirming)
		{
			drawImage(gfx, 88, 1, Graphics.HCENTER | Graphics.TOP, 0, 0);
		}
	}
	
	/**
	 * Fills %1 of the cup's text 12+i with its best total from option 6+i.
	 */
	public static void updateTrackRecord(int i)
	{
		trackRecordText = replaceToken(texts[12 + i], "" + options[4 + i + 2], 1);
	}
	
	/**
	 * Text 11 with the three cup bests as %1 to %3 and their sum as %4.
	 */
	public static String statsText(int i)
	{
		String[] values = { "" + options[6], "" + options[7], "" + options[8],
				"" + (options[6] + options[7] + options[8]) };
		return replaceTokens(texts[11], values);
	}
	
	/**
	 * Shows the map with the selected cup highlighted, plus its best total or a locked notice. A
	 * select soft key label appears only when the cup is open.
	 */
	public static void paintCupSelect(int screen)
	{
		paintCupMap(selection, -1);
		
		int locked = menuItems[(22 + selection) * 3 + 1];
		
		gfx.setColor(0);
		
		String title = texts[15];
		
		if (showPlaytime)
		{
			title = "playtime " + options[1] + " seconds";
		}
		
		drawString(gfx, 1, title, 88, 11, Graphics.HCENTER | Graphics.TOP);
		
		String text;
		
		if (locked == 0)
		{
			text = trackRecordText;
		}
		else
		{
			text = texts[16];
		}
		
		// Operator precedence makes the shift halve the whole sum; the result is then capped so
		// the line stays above the soft keys.
		int y = 181 - fontSmall.getHeight() + 45 + 91 - fontSmall.getHeight() >> 1;
		
		if (y > 181 - fontSmall.getHeight() - fontHeight(0))
		{
			y = 181 - fontSmall.getHeight() - fontHeight(0);
		}
		
		drawOutlinedString(gfx, 0, text, 0, 0x60B0FF, 88, y, Graphics.HCENTER | Graphics.TOP);
		drawScrollArrows(true, true);
		
		if (locked == 0)
		{
			drawSoftKeys(3, 29);
		}
		else
		{
			drawSoftKeys(-1, 29);
		}
	}
	
	/**
	 * Checks each key against the next expected cheatCode entry; a mismatch restarts the count.
	 * The full sequence sets the cup won flags, toggles the playtime title and saves. Up and down
	 * step through the three cups with wrapping, select opens the chosen cup if it is active, and
	 * code 22 goes back.
	 */
	public static void cupSelectKeyPressed(int key, int screen)
	{
		if (key == cheatCode[cheatProgress])
		{
			cheatProgress++;
			
			if (cheatProgress == cheatCode.length)
			{
				options[3] = 1;
				options[4] = 1;
				options[5] = 1;
				updateMenuState();
				cheatProgress = 0;
				showPlaytime = !showPlaytime;
				saveOptions();
			}
		}
		else
		{
			cheatProgress = 0;
		}
		
		int move = 0;
		
		if (keyIn(key, upKeys))
		{
			move = 1;
		}
		if (keyIn(key, downKeys))
		{
			move = -1;
		}
		
		if (move != 0)
		{
			selection += move;
			
			if (selection < 0)
			{
				selection = 2;
			}
			if (selection >= 3)
			{
				selection = 0;
			}
			
			updateTrackRecord(selection);
		}
		
		if (keyIn(key, selectKeys))
		{
			int item = 22 + selection;
			
			if (menuItems[item * 3 + 1] == 0)
			{
				activateItem(item, 1);
			}
		}
		
		if (keyMatches(key, 22))
		{
			activateItem(11, 1);
		}
	}
	
	public static void cupSelectKeyReleased(int key, int screen)
	{
	}
	
	public static void setupCupSelect(int screen)
	{
		selection = options[11];
		updateTrackRecord(selection);
		playSound(5, 128, 1);
	}
	
	private static final int abs(int i)
	{
		if (i < 0)
		{
			return -i;
		}
		return i;
	}
	
	/**
	 * Creates the generator on first use; the result is passed through abs so callers can take %
	 * to get a range.
	 */
	public static int randomInt()
	{
		if (random == null)
		{
			random = new Random();
		}
		return abs(random.nextInt());
	}
	
	/**
	 * Picks the tile map by level % 9 and the tile image group by world: world 1 uses group 7,
	 * world 2 group 5 and world 3 group 2. tileImageBase is set to that group's first image.
	 */
	public static void loadWorld()
	{
		if (world != 1)
		{
			unloadImageGroup(7);
		}
		if (world != 2)
		{
			unloadImageGroup(5);
		}
		if (world != 3)
		{
			unloadImageGroup(2);
		}
		
		tileMap = tileMaps[level % 9];
		directionMap = directionMaps[level % 9];
		
		if (world == 1)
		{
			loadImageGroup(7);
			tileImageBase = 110;
		}
		if (world == 2)
		{
			loadImageGroup(5);
			tileImageBase = 79;
		}
		if (world == 3)
		{
			loadImageGroup(2);
			tileImageBase = 20;
		}
	}
	
	/**
	 * Clamps coordinates to the map edge, so racers off the map read border tiles.
	 */
	public static int tileAt(int x, int y)
	{
		if (x < 0)
		{
			x = 0;
		}
		if (y < 0)
		{
			y = 0;
		}
		if (x >= mapWidth)
		{
			x = mapWidth - 1;
		}
		if (y >= mapHeight)
		{
			y = mapHeight - 1;
		}
		return tileMap[x + y * mapWidth];
	}
	
	public static int directionAt(int x, int y)
	{
		if (x < 0)
		{
			x = 0;
		}
		if (y < 0)
		{
			y = 0;
		}
		if (x >= mapWidth)
		{
			x = mapWidth - 1;
		}
		if (y >= mapHeight)
		{
			y = mapHeight - 1;
		}
		return directionMap[x + y * mapWidth];
	}
	
	/**
	 * Draws 32-pixel tiles over the race view. Positions are 256 per tile, so cameraX * 32 >> 8 is
	 * the pixel position. Adding 2097152, a multiple of 32, keeps the modulo non-negative: for
	 * cameraX -64 the pixel position is -8 and startx is -24.
	 */
	public static void paintMap()
	{
		int startx = -(((cameraX * 32 >> 8) + 2097152) % 32);
		int starty = -(((cameraY * 32 >> 8) + 2097152) % 32);
		int tx0 = cameraX >> 8;
		int ty = cameraY >> 8;
		
		for (int y = starty; y <= 152; y += 32)
		{
			int tx = tx0;
			
			for (int x = startx; x <= 176; x += 32)
			{
				// Tile ids start at 1, while image offsets start at 0.
				drawImage(gfx, x, y, Graphics.TOP | Graphics.LEFT, tileImageBase + tileAt(tx, ty) - 1, 0);
				tx++;
			}
			
			ty++;
		}
	}
	
	// Racer data, 7 entries per field: 0 offset x, 7 offset y, 14 fall, 21 speed x, 28 speed y,
	// 35 x, 42 y, 49 draw order, 56 animation time, 63 tile x, 70 tile y, 77 safe x, 84 safe y,
	// 91 state, 98 finish place, 105 index, 112 previous speed x, 119 skill
	public static void initRacers()
	{
		// Resets every racer for a race start. Positions start 4 tiles in (1024) and two tiles
		// above the map's middle row, plus per-racer offsets. Skill sets acceleration: racer 0
		// gets 110, and others get less for a lower slot, for difficulty 0 and for earlier levels.
		// Racer 6 at difficulty 0 on level 0 gets 110 - 0 - 6 - 12 - 5 = 87.
		if (!racersAllocated)
		{
			racers = new int[126];
			wasColliding = new boolean[7];
			colliding = new boolean[7];
			racersAllocated = true;
		}
		
		for (int i = 0; i < 7; i++)
		{
			racers[49 + i] = i;
			racers[21 + i] = 0;
			racers[112 + i] = 0;
			racers[28 + i] = 0;
			racers[35 + i] = 1024 + racerStartX[i];
			racers[42 + i] = 256 * ((mapHeight >> 1) - 2) + racerStartY[i];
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
			colliding[i] = false;
			wasColliding[i] = false;
			racers[119 + i] = 110 - (6 - i) * 5 - (1 - difficulty) * 6 - ((8 - level) * 3 >> 1) - 5;
		}
		
		racers[105] = 0;
		racers[119] = 110;
		lastBumpTime = 0;
	}
	
	/**
	 * Advances the race. It reads the player's steering and eases the camera, then runs fixed 30
	 * ms steps of movement, tile effects and collisions. Afterwards it handles dust, finishing
	 * places and animation states.
	 */
	public static void updateRacers()
	{
		int steerX = 0;
		int steerY = 0;
		
		// Keys 1, 3, 7 and 9 steer diagonally.
		if (anyKeyDown(steerUpKeys) || isKeyDown(Canvas.KEY_NUM3) || isKeyDown(Canvas.KEY_NUM1))
		{
			steerY--;
		}
		if (anyKeyDown(steerDownKeys) || isKeyDown(Canvas.KEY_NUM9) || isKeyDown(Canvas.KEY_NUM7))
		{
			steerY++;
		}
		if (anyKeyDown(rightKeys) || isKeyDown(Canvas.KEY_NUM3) || isKeyDown(Canvas.KEY_NUM9))
		{
			steerX++;
		}
		if (anyKeyDown(leftKeys) || isKeyDown(Canvas.KEY_NUM1) || isKeyDown(Canvas.KEY_NUM7))
		{
			steerX--;
		}
		
		for (int i = 0; i < 7; i++)
		{
			racers[112 + i] = racers[21 + i];
		}
		
		// The camera offset moves an eighth of the way toward its target each frame, leaning the
		// view in the steering direction.
		int targetX = (steerX - 1) * 176;
		int targetY = steerY * 182;
		cameraOffsetX = cameraOffsetX * 7 + targetX >> 3;
		cameraOffsetY = cameraOffsetY * 7 + targetY >> 3;
		
		// fixed 30 ms simulation steps
		stepTime += frameDelta;
		// Time left over below one step carries to the next frame.
		while (stepTime > 30)
		{
			stepTime -= 30;
			
			for (int r = 0; r < 7; r++)
			{
				if (racers[91 + r] == 5)
				{
					continue;
				}
				
				int ty = racers[42 + r] >> 8;
				int tx = racers[35 + r] >> 8;
				int dx = 0;
				int dy = 0;
				
				// Looks one tile ahead on an axis only when speed on that axis exceeds 8192.
				if (racers[21 + r] > 8192)
				{
					dx = 1;
				}
				if (racers[21 + r] < -8192)
				{
					dx = -1;
				}
				if (racers[28 + r] > 8192)
				{
					dy = 1;
				}
				if (racers[28 + r] < -8192)
				{
					dy = -1;
				}
				
				int aheadX = tx + dx;
				int aheadY = ty + dy;
				int tile = tileTypes[tileAt(tx, ty)];
				
				// A racer moving diagonally into a new tile falls if either tile it passes at the
				// corner blocks.
				if (tx != racers[63 + r] && ty != racers[70 + r])
				{
					int tileA = tileTypes[tileAt(tx, racers[70 + r])];
					int tileB = tileTypes[tileAt(racers[63 + r], ty)];
					
					if (tileA == 3 || tileB == 3)
					{
						racers[91 + r] = 5;
						racers[56 + r] = gameTime;
					}
				}
				else if (tile == 3)
				{
					// Entering a blocking tile: side 1 means the racer entered it moving toward
					// higher coordinates.
					int vertical = 0;
					int side = 1;
					
					if (ty > racers[70 + r])
					{
						vertical = 1;
						side = 1;
					}
					else if (ty < racers[70 + r])
					{
						vertical = 1;
						side = 0;
					}
					else if (tx > racers[63 + r])
					{
						vertical = 0;
						side = 1;
					}
					else if (tx < racers[63 + r])
					{
						vertical = 0;
						side = 0;
					}
					
					// When slower than 10000 across the edge, the racer is put back inside the
					// tile it came from, 20 units into it on the low side or 235 on the high side,
					// and that speed is zeroed. Faster racers fall.
					if (vertical == 0 && abs(racers[21 + r]) < 10000)
					{
						if (r == 0)
						{
							spawnParticles(2, racers[35], racers[42], racers[21] * 3, racers[28] * 3);
						}
						racers[35 + r] = (racers[63 + r] << 8) + 20 + side * 215;
						racers[21 + r] = 0;
						tx = racers[63 + r];
					}
					else if (vertical == 1 && abs(racers[28 + r]) < 10000)
					{
						if (r == 0)
						{
							spawnParticles(2, racers[35], racers[42], racers[21] * 3, racers[28] * 3);
						}
						racers[42 + r] = (racers[70 + r] << 8) + 20 + side * 215;
						racers[28 + r] = 0;
						ty = racers[70 + r];
					}
					else
					{
						racers[91 + r] = 5;
						racers[56 + r] = gameTime;
						
						if (r == 0)
						{
							spawnParticles(6, racers[35], racers[42], racers[21] * 3, racers[28] * 3);
						}
						else
						{
							spawnParticles(4, racers[35 + r], racers[42 + r], racers[21 + r] * 3, racers[28 + r] * 3);
						}
					}
				}
				else if (tile == 1)
				{
					if (racers[21 + r] > 4096)
					{
						racers[21 + r] = 4096;
					}
					if (racers[21 + r] < -4096)
					{
						racers[21 + r] = -4096;
					}
					if (racers[28 + r] > 4096)
					{
						racers[28 + r] = 4096;
					}
					if (racers[28 + r] < -4096)
					{
						racers[28 + r] = -4096;
					}
				}
				else if (abs(racers[77 + r] - racers[35 + r]) + abs(racers[84 + r] - racers[42 + r]) > 512)
				{
					// On normal tiles, the safe position used for respawns is updated once the
					// racer is more than 512 units, two tiles, away from it.
					racers[77 + r] = racers[35 + r];
					racers[84 + r] = racers[42 + r];
				}
				
				racers[63 + r] = tx;
				racers[70 + r] = ty;
				
				int wantX;
				int wantY;
				
				if (r == 0)
				{
					wantX = steerX;
					wantY = steerY;
				}
				else
				{
					// AI steering from the direction map, read at the tile ahead, or under the
					// racer when the tile ahead has no direction or is blocking or slow. A code
					// splits into x from code % 4 and y from code >> 2, where 1 means +1 and 2
					// means -1; code 6 means x -1 and y +1.
					int dir = directionAt(aheadX, aheadY);
					int aheadTile = tileTypes[tileAt(aheadX, aheadY)];
					
					if (dir < 1 || aheadTile == 3 || aheadTile == 1)
					{
						dir = directionAt(tx, ty);
					}
					
					wantX = dir % 4;
					if (wantX == 2)
					{
						wantX = -1;
					}
					
					wantY = dir >> 2;
					if (wantY == 2)
					{
						wantY = -1;
					}
					
					// With no wanted y, the AI steers against vertical drift above 2048.
					if (wantY == 0)
					{
						if (racers[28 + r] > 2048)
						{
							wantY = -1;
						}
						else if (racers[28 + r] < -2048)
						{
							wantY = 1;
						}
					}
					
					// Racers that have finished coast.
					if (racers[98 + r] != -1)
					{
						wantX = 0;
						wantY = 0;
					}
				}
				
				int signX = 0;
				if (racers[21 + r] > 0)
				{
					signX = 1;
				}
				else if (racers[21 + r] < 0)
				{
					signX = -1;
				}
				
				int signY = 0;
				if (racers[28 + r] > 0)
				{
					signY = 1;
				}
				else if (racers[28 + r] < 0)
				{
					signY = -1;
				}
				
				// Acceleration shrinks as speed in the wanted direction grows: skill 110 gives 210
				// on x, less 32 at speed 16384.
				int accelX = racers[119 + r] - 5 << 1;
				if (signX == wantX)
				{
					accelX -= abs(racers[21 + r] >> 9);
				}
				if (accelX < 0)
				{
					accelX = 0;
				}
				
				int accelY = racers[119 + r] - 5 << 2;
				if (signY == wantY)
				{
					accelY -= abs(racers[28 + r] >> 9);
				}
				if (accelY < 0)
				{
					accelY = 0;
				}
				
				int maxSpeed = 16384;
				if (r == 0)
				{
					maxSpeed = 16384;
				}
				
				// The player's horizontal speed changes only while steering left or right, so
				// otherwise it is kept. AI racers always get drag.
				if (r == 0)
				{
					if (wantX != 0)
					{
						racers[21] += wantX * accelX;
						// Drag subtracts 16 plus 1/64 of the speed against the motion, and never
						// reverses direction.
						racers[21] -= (signX << 4) + (racers[21] >> 6);
						
						if (signX == -1 && racers[21] > 0)
						{
							racers[21] = 0;
						}
						if (signX == 1 && racers[21] < 0)
						{
							racers[21] = 0;
						}
						if (racers[21] > maxSpeed)
						{
							racers[21] = maxSpeed;
						}
						if (racers[21] < -maxSpeed)
						{
							racers[21] = -maxSpeed;
						}
					}
				}
				else
				{
					racers[21 + r] += wantX * accelX;
					racers[21 + r] -= (signX << 4) + (racers[21 + r] >> 6);
					
					if (signX == -1 && racers[21 + r] > 0)
					{
						racers[21 + r] = 0;
					}
					if (signX == 1 && racers[21 + r] < 0)
					{
						racers[21 + r] = 0;
					}
					if (racers[21 + r] > maxSpeed)
					{
						racers[21 + r] = maxSpeed;
					}
					if (racers[21 + r] < -maxSpeed)
					{
						racers[21 + r] = -maxSpeed;
					}
				}
				
				racers[28 + r] += wantY * accelY;
				racers[28 + r] -= (signY << 4) + (racers[28 + r] >> 6);
				
				if (signY == -1 && racers[28 + r] > 0)
				{
					racers[28 + r] = 0;
				}
				if (signY == 1 && racers[28 + r] < 0)
				{
					racers[28 + r] = 0;
				}
				if (racers[28 + r] > maxSpeed)
				{
					racers[28 + r] = maxSpeed;
				}
				if (racers[28 + r] < -maxSpeed)
				{
					racers[28 + r] = -maxSpeed;
				}
				
				// Speed is in 1/512 position units per step, so 16384 moves 32 units, an eighth of
				// a tile, per 30 ms.
				racers[35 + r] += racers[21 + r] >> 9;
				racers[42 + r] += racers[28 + r] >> 9;
			}
			
			for (int i = 0; i < 7; i++)
			{
				for (int j = i + 1; j < 7; j++)
				{
					// Racers closer than 160 in x and 96 in y, neither of them falling, are pushed
					// 16 units apart on both axes.
					if (racers[91 + i] < 5 && racers[91 + j] < 5 && abs(racers[35 + i] - racers[35 + j]) < 160
							&& abs(racers[42 + i] - racers[42 + j]) < 96)
					{
						colliding[i] = true;
						colliding[j] = true;
						
						int xi = racers[35 + i];
						int yi = racers[42 + i];
						int xj = racers[35 + j];
						int yj = racers[42 + j];
						
						if (xi < xj)
						{
							racers[35 + i] -= 16;
							racers[35 + j] += 16;
						}
						else
						{
							racers[35 + i] += 16;
							racers[35 + j] -= 16;
						}
						
						if (yi < yj)
						{
							racers[42 + i] -= 16;
							racers[42 + j] += 16;
						}
						else
						{
							racers[42 + i] += 16;
							racers[42 + j] -= 16;
						}
						
						// A new contact exchanges momentum weighted by skill. Each racer's change
						// is (twice the other's speed minus twice its own) times weight / 64,
						// where weight is 64 plus how much more skilled the other racer is, at
						// least 8. At equal skill a racer's new speed is 2 vj - vi.
						if (!wasColliding[i] && !wasColliding[j])
						{
							if ((i == 0 || j == 0) && time - lastBumpTime > 300)
							{
								lastBumpTime = time;
								spawnParticles(4, racers[35], racers[42], racers[21] * 3, racers[28] * 3);
							}
							
							int vxi = racers[21 + i];
							int vyi = racers[28 + i];
							int vxj = racers[21 + j];
							int vyj = racers[28 + j];
							int dvxi = (vxj << 1) - vxi - racers[21 + i];
							int dvyi = (vyj << 1) - vyi - racers[28 + i];
							int dvxj = (vxi << 1) - vxj - racers[21 + j];
							int dvyj = (vyi << 1) - vyj - racers[28 + j];
							int weightJ = racers[119 + i] - racers[119 + j];
							int weightI = -weightJ;
							weightI += 64;
							weightJ += 64;
							
							if (weightI < 8)
							{
								weightI = 8;
							}
							if (weightJ < 8)
							{
								weightJ = 8;
							}
							
							racers[21 + i] += dvxi * weightI >> 6;
							racers[28 + i] += dvyi * weightI >> 6;
							racers[21 + j] += dvxj * weightJ >> 6;
							racers[28 + j] += dvyj * weightJ >> 6;
						}
					}
				}
			}
		}
		
		// Dust appears near the player, with a chance that grows with each racer's speed change
		// this frame.
		for (int i = 0; i < 7; i++)
		{
			int dist = abs(racers[35 + i] - racers[35]) + abs(racers[42 + i] - racers[42]);
			int change = abs(racers[112 + i] - racers[21 + i]);
			
			if (dist < 1024 && change > 0 && randomInt() % ((frameDelta << 4) + 1) < change)
			{
				spawnParticles(1, racers[35 + i], racers[42 + i], racers[21 + i], racers[28 + i]);
			}
			
			// Crossing x 34560 (tile 135) gives a racer the next finishing place. In gameMode 1,
			// option 10 is cleared once two racers have finished.
			if (racers[98 + i] == -1 && racers[35 + i] > 34560)
			{
				racers[98 + i] = nextPlace;
				nextPlace++;
				
				if (gameMode != 0 && nextPlace == 3)
				{
					options[10] = 0;
				}
			}
		}
		
		for (int i = 0; i < 7; i++)
		{
			wasColliding[i] = colliding[i];
			colliding[i] = false;
			
			int speed = abs(racers[21 + i]) + abs(racers[28 + i] >> 1);
			
			if (racers[91 + i] == 5)
			{
				// Falling: the height is fall²/16384 - fall/16, a short rise and then a drop. At
				// 1300 ms it is 103 - 81 = 22, past 18, so the racer vanishes in dust and the
				// timer restarts. A second later it returns, standing still, to its safe position.
				int fall = gameTime - racers[56 + i];
				
				if (racers[14 + i] > 18)
				{
					if (gameTime - racers[56 + i] > 1000)
					{
						racers[35 + i] = racers[77 + i];
						racers[42 + i] = racers[84 + i];
						racers[63 + i] = racers[35 + i] >> 8;
						racers[70 + i] = racers[42 + i] >> 8;
						racers[91 + i] = 4;
						racers[21 + i] = 0;
						racers[28 + i] = 0;
					}
				}
				else
				{
					racers[14 + i] = (fall * fall >> 14) - (fall >> 4);
					racers[i] = racers[21 + i] * fall * 3 >> 16;
					racers[7 + i] = racers[28 + i] * fall * 3 >> 16;
					
					if (racers[14 + i] > 18)
					{
						spawnParticles(6, racers[35 + i] + racers[i], racers[42 + i] + racers[7 + i] - 128, racers[21 + i] * 3,
								racers[28 + i] * 3);
						spawnParticles(6, racers[35 + i] + racers[i], racers[42 + i] + racers[7 + i] - 128, racers[21 + i] * 3,
								racers[28 + i] * 3);
						racers[56 + i] = gameTime;
					}
				}
			}
			else
			{
				racers[i] = 0;
				racers[7 + i] = 0;
				racers[14 + i] = 0;
				
				// Nearly stopped: state 0 for the first second after slowing, state 3 up to 1.5 s,
				// then state 4.
				if (speed < 256)
				{
					if (racers[91 + i] == 1 || racers[91 + i] == 2)
					{
						racers[56 + i] = gameTime;
					}
					
					if (gameTime - racers[56 + i] < 1000)
					{
						racers[91 + i] = 0;
					}
					else if (gameTime - racers[56 + i] < 1500)
					{
						racers[91 + i] = 3;
					}
					else
					{
						racers[91 + i] = 4;
					}
				}
				else if (racers[91 + i] == 4)
				{
					racers[91 + i] = 3;
				}
				else if (speed >= 10000 && racers[21 + i] >= 0)
				{
					// Fast and not moving left gives state 2, which counts as 5000 slower for
					// animation speed.
					if (racers[91 + i] != 2)
					{
						racers[56 + i] = 0;
					}
					racers[91 + i] = 2;
					speed -= 5000;
				}
				else
				{
					if (racers[91 + i] != 1)
					{
						racers[56 + i] = 0;
					}
					racers[91 + i] = 1;
				}
				
				// Animation time advances with speed.
				racers[56 + i] += frameDelta * speed * 3 >> 14;
			}
			
			// Past the map's right end, x wraps to 0.
			if (racers[35 + i] > mapWidth << 8)
			{
				racers[35 + i] = 0;
			}
		}
	}
	
	/**
	 * Selection sort of the draw order by y, smallest first, so racers lower on screen are drawn
	 * on top.
	 */
	public static void sortRacers()
	{
		for (int i = 0; i < 7; i++)
		{
			racers[49 + i] = i;
		}
		
		for (int i = 0; i < 7; i++)
		{
			int min = racers[42 + racers[49 + i]];
			int which = i;
			
			for (int j = i + 1; j < 7; j++)
			{
				if (racers[42 + racers[49 + j]] < min)
				{
					min = racers[42 + racers[49 + j]];
					which = j;
				}
			}
			
			if (which != i)
			{
				int t = racers[49 + i];
				racers[49 + i] = racers[49 + which];
				racers[49 + which] = t;
			}
		}
	}
	
	/**
	 * Draws racers in draw order: a shadow while falling, the body frame, then the racer sprite
	 * lifted by the fall height, and a marker above the cup leader.
	 */
	public static void paintRacers()
	{
		for (int i = 0; i < 7; i++)
		{
			int r = racers[49 + i];
			int anim = 0;
			
			switch (racers[91 + r])
			{
			case 0:
				anim = 0;
				break;
				
			case 1:
				// Moving animations run 7 frames, offset by racer number so the racers are out of
				// step.
				anim = ((racers[56 + r] >> 7) + r) % 7 + 3;
				break;
				
			case 2:
				anim = ((racers[56 + r] >> 7) + r) % 7 + 10;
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
				
			default:
				break;
			}
			
			int x = (racers[35 + r] - cameraX) * 32 >> 8;
			int y = ((racers[42 + r] - cameraY) * 32 >> 8) + 8;
			byte frame = animFrames[anim];
			int off = frame * 2;
			byte fx = frameOffsets[off];
			byte fy = frameOffsets[off + 1];
			int sprite = r;
			
			if (sprite > 6)
			{
				sprite = 6;
			}
			
			if (racers[91 + r] == 5)
			{
				drawImage(gfx, x + (racers[r] * 32 >> 8), y - fy + 2 + (racers[7 + r] * 32 >> 8) + 23, Graphics.HCENTER | Graphics.BOTTOM, 78, 0);
			}
			
			// Racers with skill 95 or more, except racer 0, use image 76 or 77 at a fixed offset
			// instead of the per-frame image.
			if (racers[119 + sprite] >= 95 && sprite != 0)
			{
				int shiftX = 25;
				fy = 30;
				drawImage(gfx, x - shiftX, y, Graphics.BOTTOM | Graphics.LEFT, 76 + frame % 2, 0);
			}
			else
			{
				drawImage(gfx, x - fx, y, Graphics.BOTTOM | Graphics.LEFT, 44 + frame, 0);
			}
			
			// Past the fall limit the racer uses sprite 7.
			if (racers[14 + r] > 18)
			{
				sprite = 7;
			}
			
			drawImage(gfx, x + (racers[r] * 32 >> 8), y - fy + 2 + (racers[7 + r] * 32 >> 8) + racers[14 + r], Graphics.HCENTER | Graphics.BOTTOM, 8 + sprite, 0);
			
			if (sprite == leader)
			{
				drawImage(gfx, x + (racers[r] * 32 >> 8), y - fy + 2 + (racers[7 + r] * 32 >> 8) + racers[14 + r] - 41 - 2, Graphics.HCENTER | Graphics.BOTTOM,
						75, 0);
			}
		}
	}
	
	/**
	 * Fits 44-pixel rows between y 57 and the soft key row, and scrolls so the player's row is the
	 * last visible one, or shows the top of the list.
	 */
	public static void initList(int type)
	{
		int y = 57;
		int rows = 0;
		
		while (y < 181 - fontSmall.getHeight() - 41)
		{
			y += 44;
			rows++;
		}
		
		int playerRow = 0;
		
		for (int i = 0; i < 7; i++)
		{
			int r;
			
			if (type == 0)
			{
				r = raceOrder[i];
			}
			else
			{
				r = standings[i];
			}
			
			if (r == 0)
			{
				playerRow = i;
			}
		}
		
		listRows = rows;
		listScroll = playerRow - listRows + 1;
		
		if (listScroll < 0)
		{
			listScroll = 0;
		}
	}
	
	/**
	 * Keeps listScroll between 0 and 7 - listRows.
	 */
	public static void scrollList(int d)
	{
		listScroll += d;
		
		if (listScroll < 0)
		{
			listScroll = 0;
		}
		if (listScroll >= 7 - listRows)
		{
			listScroll = 7 - listRows;
		}
	}
	
	/**
	 * Blends two RGB colours channel by channel, taking n/256 of c2; n of 128 gives the average.
	 */
	public static int blendColor(int c1, int c2, int n)
	{
		int i1 = 256 - n;
		
		return (
					((( (c1) & 0xFF) * i1 + (( c2) & 0xFF) * n) >> 8) |
					((( (c1 >> 8) & 0xFF) * i1 + (( c2 >> 8) & 0xFF) * n) >> 8) << 8 |
					((( (c1 >> 16) & 0xFF) * i1 + (( c2 >> 16) & 0xFF) * n) >> 8) << 16
				);
	}
	
	/**
	 * Draws a 15-band vertical gradient and three lines at y 46. greyBackground applies to this
	 * one call only.
	 */
	public static void paintBackground()
	{
		int sc = 0x1077CF;
		int ec = 0x2560;
		
		if (greyBackground)
		{
			sc = 0xB0CADC;
			ec = 0x505F70;
		}

		for (int i = 0; i < 15; i++)
		{
			int ys = i * 182 >> 4;
			int ye = (i + 1) * 182 >> 4;
			
			gfx.setColor(blendColor(sc, ec, i << 4));
			gfx.fillRect(0, ys, 176, ye);
		}
		
		int y = 46;
		if (greyBackground)
		{
			gfx.setColor(0xFFFFFF);
		}
		else
		{
			gfx.setColor(0x0090FF);
		}
		for (int i = 0; i < 3; i++)
		{
			gfx.fillRect(0, y, 176, 1);
			y += 3;
		}

		greyBackground = false;
	}
	
	/**
	 * type 0 lists the last race in finishing order with its points. type 1 lists the cup
	 * standings with totals, on a grey background, with the leader marker on the first row. The
	 * player's row flashes with blink.
	 */
	public static void paintResults(int type)
	{
		if (type == 1)
			greyBackground = true;
		paintBackground();
		int textY, y, bc, sc;
		
		gfx.setColor(0);
		
		String n;
		
		if (type == 1)
			n = texts[43 + cup];
		else
			n = texts[90 + (level % 9)];
		
		drawString(gfx, 1, n, 88, 11, Graphics.HCENTER | Graphics.TOP);
		
		int num = listScroll;
		
		y = 57;

		sc = fontSmall.getHeight();
		
		if (type == 1 && num == 0)
		{
			drawImage(gfx, 27, y - 3, Graphics.HCENTER | Graphics.BOTTOM, 75, 0);
		}
		
		while (y < 181 - fontSmall.getHeight() - 41 && num < 7)
		{
			int racer = 0;
			
			if (type == 0)
				racer = raceOrder[num];
			else
				racer = standings[num];
			
			String n2 = (num + 1) + ".";
			
			textY = y + 41 - fontSmall.getHeight();
			
			if (racer == 0 && blink)
			{
				gfx.setColor(0xE0E0E0);
				gfx.fillRect(0, y - 1, 176, 44);
			}

			drawOutlinedString(gfx, 0, n2, 0, 0x60B0FF, 2, textY, Graphics.TOP | Graphics.LEFT);
			drawImage(gfx, 15, y, Graphics.TOP | Graphics.LEFT, racer + 8, 0);
		
			bc = 0x60B0FF;
			
			if (type == 1)
			{
				bc = 0xFFFFFF;
			}
			
			drawOutlinedString(gfx, 0, texts[53 + racer], 0, bc, 44, textY, Graphics.TOP | Graphics.LEFT);
			
			bc = 176 - sc;
			
			int score;
			
			// Race points are at raceIndex * 7 + racer, and cup totals at 21 + racer.
			if (type == 0)
				score = points[raceIndex * 7 + racer];
			else
				score = points[21 + racer];
			
			n2 = "" + score;
			
			drawOutlinedString(gfx, 0, n2, 0, 0xFFFFFF, bc, textY, Graphics.HCENTER | Graphics.TOP);
			
			num++;

			y += 44;

			gfx.setColor(0x0090FF);
			if (type == 1)
			{
				gfx.setColor(0xE0E0E0);
			}

			gfx.fillRect(0, y - 2, 176, 1);
		}
		
		boolean less, more;
		
		less = false;
		more = false;
		
		if (listScroll > 0)
		{
			less = true;
		}
		
		if (listScroll < 7 - listRows)
		{
			more = true;
		}
		
		drawScrollArrows(less, more);
	}

	/**
	 * Draws the cup map: nine points, three per cup, joined within each cup and coloured for the
	 * cup starting at start. Icons mark the current race and cups whose previous cup is not won.
	 * From the second race of a cup on, a marker moves from the previous point to the current one
	 * over 2048 ms, pulsing until it arrives.
	 */
	public static void paintCupMap(int start, int current)
	{
		paintBackground();
		
		int startx = 3;
		int starty = 45;
		
		drawImage(gfx, startx, starty, Graphics.TOP | Graphics.LEFT, 1, 0);
		
		int race;
		int x = 0, y = 0;
		boolean inCup;
		
		// race is current's position within the selected cup; a current of -1 gives a negative
		// race.
		race = current - start * 3;
		
		for (int i = 0; i < 9; i++)
		{
			int x2 = mapPoints[i * 2] + startx;
			int y2 = mapPoints[i * 2 + 1] + starty;
			
			if ((i < start * 3 + 3) && (i >= start * 3))
			{
				gfx.setColor(0xFFFF);
			}
			else
			{
				gfx.setColor(0x666688);
			}
			
			// i % 3 == 0 starts a new cup, so cups are not joined to each other.
			if (i % 3 != 0)
			{
				gfx.drawLine(x2, y2, x, y);
			}
			
			x = x2;
			y = y2;
		}

		for (int i = 0; i < 9; i++)
		{
			int a = 0;
			short x2 = mapPoints[i * 2];
			short y2 = mapPoints[i * 2 + 1];
			
			inCup = (i < start * 3 + 3) && (i >= start * 3);
			
			if (inCup)
			{
				a = 1;
			}
			
			if (current == i && race == 0)
			{
				a = 2;
			}
			// options[2 + start] is the won flag of the cup before start.
			if (start > 0 && options[1 + start - 1 + 2] == 0 && a == 1)
			{
				a = 4;
			}
			
			drawImage(gfx, startx + x2, starty + y2, Graphics.HCENTER | Graphics.VCENTER, 2 + a, 0);
		}

		if (race > 0)
		{
			if (current != lastMapTarget)
			{
				mapMoveStart = time;
			}
			int progress = time - mapMoveStart;
			int bigness = (time >> 8) % 2;
			
			if (progress > 2048)
			{
				progress = 2048;
				bigness = 0;
			}
			
			int remaining = 2048 - progress;
			
			x = (mapPoints[current * 2] * progress + mapPoints[current * 2 - 2] * remaining) >> 11;
			y = (mapPoints[current * 2 + 1] * progress + mapPoints[current * 2 - 1] * remaining) >> 11;
			
			drawImage(gfx, startx + x, starty + y, Graphics.HCENTER | Graphics.VCENTER, 4 + bigness, 0);

			lastMapTarget = current;
		}
		else
		{
			lastMapTarget = -1;
		}
	}

	/**
	 * Marks every slot free.
	 */
	public static void initParticles()
	{
		particleX = new int[15];
		particleY = new int[15];
		particleVX = new int[15];
		particleVY = new int[15];
		particleTime = new int[15];
		
		for (int i = 0; i < 15; i++)
			particleTime[i] = 0xFFFF0000;
	}
	
	/**
	 * Returns a free slot or, when none is free, the one with the latest start time.
	 */
	private static final int freeParticle()
	{
		int a, b = 0, x = -1000;
		
		for (int i = 0; i < 15; i++)
		{
			a = particleTime[i];
			
			if (a == 0xFFFF0000)
			{
				return i;
			}
			
			if (a > x)
			{
				x = a;
				b = i;
			}
		}
		
		return b;
	}
	
	/**
	 * Spawns count particles scattered up to count*16 units around x, y, drifting by ax, ay.
	 * Starts are staggered 80 ms apart and the first begins 300 ms in the past.
	 */
	public static void spawnParticles(int count, int x, int y, int ax, int ay)
	{
		int i;
		int sd;
		
		if (count > 15)
			count = 15;
		
		sd = gameTime;
		
		for (i = 0; i < count; i++) {
			int n = freeParticle();
			
			particleTime[n] = sd + i * 80 - 300;
			particleX[n] = x + randomInt() % (count * 32) - (count * 32 >> 1);
			particleY[n] = y + randomInt() % (count * 32) - (count * 32 >> 1);
			particleVX[n] = ax;
			particleVY[n] = ay;
		}
	}
	
	/**
	 * Particles live 1200 ms from their start and stay hidden before it. The image index is |age -
	 * 600| / 200, capped at 2, so age 100 uses image 74 and age 600 image 72. Positions jitter
	 * randomly, are rounded down to even pixels, and shift by one pixel on alternating frames.
	 */
	public static void paintParticles()
	{
		int i;
		int x, y, a;
		int bank = frameCount & 1;
		int off = (frameCount >> 1) & 1;
		
		for (i = 0; i < 15; i++) {
			int z = particleTime[i];
			
			if (z == 0xFFFF0000)
				continue;
			
			z = gameTime - z;
			
			if (z > 1200)
			{
				particleTime[i] = 0xFFFF0000;
				continue;
			} 
			else if (z > 0)
			{
				z = abs(z - 600);
				z /= 200;
			}
			else
			{
				continue;
			}
			
			x = (particleX[i] - cameraX) * 32 >> 8;
			y = (particleY[i] - cameraY) * 32 >> 8;

			particleX[i] += ((randomInt() % 64 - 32 << 10) + particleVX[i]) * frameDelta >> 16;
			particleY[i] += ((randomInt() % 64 - 32 << 10) + particleVY[i]) * frameDelta >> 16;
			
			a = z;
			
			if (a > 2)
			{
				a = 2;
			}
			
			drawImage(gfx, (x & 0xFFFFFE) + off, (y & 0xFFFFFE) + bank, Graphics.HCENTER | Graphics.VCENTER, 72 + a, 0);
		}
	}
	
	/**
	 * Default score for row place: 10000 minus 1000 per place.
	 */
	public static int defaultScore(int type, int place)
	{
		return 10000 - (place * 1000);
	}
	
	/**
	 * Rows 0 to 6 take texts 59 down to 53, and later rows take texts from 50 on.
	 */
	public static String defaultName(int type, int place)
	{
		String s;
		
		if (place < 7)
		{
			s = texts[59 - place];
		}
		else
		{
			s = texts[50 + (place - 7)];
		}
		
		return s;
	}
	
	public static int defaultValue(int type, int place)
	{
		return -1;
	}
	
	public static void setGameMode(int mode, int n)
	{
		gameMode = mode;
		cup = n;
	}
	
	public static void setDifficulty(int w)
	{
		difficulty = w;
	}
	
	/**
	 * Reads fixed data from resource b0: start offsets, animation frames, frame offsets and cup
	 * map points. It then reads nine tile and direction maps, three each from resources b3, b2 and
	 * b1 in that order; a read failure leaves the later maps null.
	 */
	public static void loadGameData()
	{
		initParticles();
		
		racerStartX = readShorts(0, 0, 20, null);
		racerStartY = readShorts(0, 20, 20, null);
		mapPoints = readShorts(0, 91, 36, null);
		animFrames = readBytes(0, 40, 17, null);
		frameOffsets = readBytes(0, 57, 34, null);
		
		int id = 0;
		
		try
		{
			DataInputStream dis;
			
			for (int a = 0; a < 3; a++)
			{
				if (a == 0)
				{
					dis = MainScreen.openResource("b3", 0);
				}
				else if (a == 1)
				{
					dis = MainScreen.openResource("b2", 0);
				}
				else
				{
					dis = MainScreen.openResource("b1", 0);
				}
	
				for (int k = 0; k < 3; k++)
				{
					tileMaps[id] = new byte[mapWidth * mapHeight];
					directionMaps[id] = new byte[mapWidth * mapHeight];
					
					MainScreen.readFully(dis, 0, mapWidth * mapHeight, tileMaps[id]);
					MainScreen.readFully(dis, 0, mapWidth * mapHeight, directionMaps[id]);
					id++;
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Starts a game session: loads race assets, clears points and starts the first race. Cup mode
	 * (gameMode 0) begins at the cup's first level in world cup + 1. In gameMode 1, cup holds the
	 * starting level, and a nonzero one continues the saved session id. The world follows the
	 * level: levels 0, 9 and 18 give worlds 2, 3 and 1.
	 */
	public static void startSession()
	{
		sessionId = currentSeconds();
		
		gameOver = false;
		
		loadSoundBank(1);
		loadImageGroup(4);
		loadImageGroup(3);
		loadTexts(2);

		for (int i = 0; i < points.length; i++)
		{
			places[i] = 0;
			points[i] = 0;
		}
		leader = -1;
		
		if (gameMode == 0)
		{
			dirty = true;
			
			world = cup + 1;
			raceIndex = 0;
			level = cup * 3;
			
			startRace();
		}
		else
		{
			if (cup != 0)
			{
				sessionId = options[12];
			}
			
			options[12] = sessionId;
			level = cup;
			world = (1 + (level / 9)) % 3;
			world++;
			cup = 0;
			
			startRace();
			showMessage(texts[76], true, -1, 2);
		}
		
		System.gc();
	}

	/**
	 * Prepares a race at the current level. Cup mode first shows the cup map, paused, with music.
	 * gameMode 1 goes straight to the countdown and saves level plus one as the level to continue
	 * from.
	 */
	public static void startRace()
	{
		loadWorld();
		initRacers();
		clearKeys();
		
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		
		playerPosition = 6;
		nextPlace = 1;
		
		lastState = -1;
		
		if (gameMode == 0)
		{
			playSound(8, 128, 1);
			gameState = 1;
			paused = true;
		}
		else
		{
			gameState = 2;
			paused = false;
			options[10] = level + 1;
		}

		saveOptions();

		raceStart = gameTime;
		
		sortRacers();
		
		messageDuration = -1;
		
		messageShown = false;
	}
	
	public static void endGame()
	{
		gameOver = true;
	}
	
	public static void releaseGame()
	{
		unloadSoundBank(1);
		
		unloadImageGroup(4);
		unloadImageGroup(3);
		
		unloadImageGroup(7);
		unloadImageGroup(5);
		unloadImageGroup(2);
		
		unloadTexts(2);
	}
	
	/**
	 * Race key handling. A held message takes only continue keys, and on the cup map a continue
	 * key starts the countdown. In the result lists, up and down scroll and a continue key moves
	 * on: from race results to standings, and from standings to the next race or the end of the
	 * cup. Otherwise pause keys open the menu.
	 */
	public static void gameKeyPressed(int key)
	{
		if (messageHold == true)
		{
			if (keyIn(key, continueKeys))
			{
				advanceMessage();
			}
			
			return;
		}
		
		if (gameState == 1)
		{
			if (keyIn(key, continueKeys))
			{
				messageAction = 2;
				
				advanceMessage();
			}
			return;
		}
		
		if (gameState == 5 || gameState == 6)
		{
			if (keyIn(key, upKeys))
			{
				scrollList(-1);
			}
			if (keyIn(key, downKeys))
			{
				scrollList(1);
			}
		}
		
		if (gameState == 5)
		{
			if (keyIn(key, continueKeys))
			{
				messageAction = 5;

				advanceMessage();
			}
			return;
		}
		
		if (gameState == 6)
		{
			if (keyIn(key, continueKeys))
			{
				if (raceIndex < 2)
				{
					messageAction = 1;
				}
				else
				{
					messageAction = 3;
				}
				advanceMessage();
			}
			return;
		}
		
		if (keyIn(key, pauseKeys))
		{
			pauseGame();
		}
	}
	
	public static void gameKeyReleased(int key)
	{
	}
	
	/**
	 * Lays out message in the medium font at 132 pixels wide, sizes a box to one page of lines,
	 * and places it to end 5 pixels above y 120. A held message pauses the race until it is
	 * advanced page by page; one with a duration advances itself after that many milliseconds.
	 */
	public static void showMessage(String message, boolean hold, int duration, int action)
	{
		layoutText(1, message, 132, 99);
		
		messageShown = true;
		messageHold = hold;
		messagePage = 0;
		
		messageDuration = duration;
		
		messageAction = action;
		
		int shown = linesPerPage;
		if (lineCount < shown)
			shown = lineCount;
		
		messageHeight = fontMedium.getHeight() * shown + 10;

		messageY = 120 - messageHeight - 5;
		
		if (pageCount == 1)
		{
		}
		
		if (messageHold)
		{
			paused = true;
			clearKeys();
		}
		
		messageTime = time;
	}
	
	/**
	 * Fills places and points for raceIndex. Unfinished racers rank after every finished one, by
	 * x: with places 1 to 3 given and one unfinished racer further ahead, a racer gets 3 + 1 + 1 =
	 * 5. Points are (7 - place) * (difficulty + 1). Cup totals are then summed and ranked, with
	 * ties going to the lower racer number.
	 */
	public static void computeResults()
	{
		int i, i2;
		int q;

		for (i = 0; i < 7; i++)
		{
			if (racers[98 + i] == -1)
			{
				int value = 0;
				int ahead = 0;
				
				q = racers[35 + i];
				
				for (i2 = 0; i2 < 7; i2++)
				{
					int place = racers[98 + i2];
					
					if (place > value)
					{
						value = place;
					}
					
					if (place == -1 && racers[35 + i2] > q) {
						ahead++;
					}
				}
				
				// The speed slot is reused to hold the computed place.
				racers[21 + i] = value + 1 + ahead;
			}
		}
		
		for (i = 0; i < 7; i++)
		{
			int place = racers[98 + i];

			if (place == -1)
			{
				place = racers[21 + i];
			}
			
			places[raceIndex * 7 + i] = place;
			points[raceIndex * 7 + i] = (7 - place) * (difficulty + 1);
			
			raceOrder[place - 1] = i;
		}
		
		for (i = 0; i < 7; i++)
		{
			int score = 0;
			
			for (i2 = 0; i2 <= raceIndex; i2++)
			{
				score += points[i2 * 7 + i];
			}
			
			points[21 + i] = score;
			places[21 + i] = -1;
		}
		
		for (i = 0; i < 7; i++)
		{
			int score = -1;
			q = -1;
			
			for (i2 = 0; i2 < 7; i2++)
			{
				if (places[21 + i2] == -1)
				{
					int total = points[21 + i2];
					
					if (total > score)
					{
						score = total;
						q = i2;
					}
				}
			}
			
			places[21 + q] = i + 1;
			standings[i] = q;
		}
		
		leader = standings[0];
	}
	
	/**
	 * A held message turns its page first and closes only after its last page. On close,
	 * messageAction picks the next step: 1 next race (in gameMode 1 the world changes every 9
	 * levels), 2 start racing, 3 cup done with screen 9 set for the menu, 4 race results, 5 cup
	 * standings, 6 gameMode 1 over with screen 5 set for the menu.
	 */
	public static void advanceMessage()
	{
		dirty = true;
		
		if (messageHold)
		{
			messagePage++;
			
			messageTime = time;
			
			if (messagePage < pageCount)
			{
				return;
			}
			
			messageHold = false;
			paused = false;
		}
		
		messageShown = false;
		
		switch (messageAction)
		{
		case 1:
		
			level++;
			
			if (gameMode == 0)
			{
				raceIndex++;
			}
			else
			{
				if (level % 9 == 0)
				{
					world++;
					
					if (world > 3)
						world = 1;
				}
			}

			startRace();
			break;
		
		case 2:
			
			paused = false;
			gameState = 2;
			break;
			
		case 3:
		
			paused = false;
			setPendingScreen(9);
			gameOver = true;
			break;
			
		case 4:

			gameState = 5;
			paused = true;
			initList(0);
			break;
			
		case 5:

			gameState = 6;
			paused = true;
			initList(1);
			break;
			
		case 6:
		
			paused = false;
			setPendingScreen(5);
			gameOver = true;
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * White box with a black border, a pointer image under it, and the current page of lines.
	 */
	public static void paintMessage()
	{
		gfx.setColor(0xFFFFFF);
		gfx.fillRect(11, messageY, 154, messageHeight);

		gfx.setColor(0x000000);
		gfx.drawRect(11, messageY, 154, messageHeight);
		
		drawImage(gfx, 40, messageY + messageHeight, Graphics.HCENTER | Graphics.TOP, 0x3D, 0);
		
		drawText(gfx, 1, 22, messageY + 5, messagePage * linesPerPage);
	}
	
	/**
	 * Suffix texts for 1st to 3rd, and one shared suffix for every other place.
	 */
	public static String ordinalSuffix(int place)
	{
		String s = "";
		
		switch (place)
		{
		case 1:
			s = texts[72];
			break;
			
		case 2:
			s = texts[73];
			break;

		case 3:
			s = texts[74];
			break;
			
		default:
			s = texts[75];
			break;
		}
		
		return s;
	}

	/**
	 * Runs one frame of the race and returns false when the game is over, so run goes back to the
	 * menus. While paused, only timed messages advance. State 3 runs the simulation; once the
	 * player finishes, results are computed and a held message is set up whose action leads to the
	 * following screens.
	 */
	public static boolean updateGame()
	{
		showPauseIcon = false;
		
		if (gameOver)
		{
			updateMenuState();
			return false;
		}
		
		if (gameState == 1)
		{
			showPauseIcon = true;
		}
		else if (paused)
		{
			showPauseIcon = true;
		}
		
		redrawRequested = true;
		
		if (messageShown && messageDuration != -1)
		{
			if (time - messageTime > messageDuration)
			{
				advanceMessage();
			}
		}
		
		if (paused) return true;
		
		if (lastState != gameState)
		{
			stateStart = gameTime;
			lastState = gameState;
		}
		
		switch (gameState)
		{
		case 2:

			// The countdown runs 4 seconds of game time before racing starts.
			if (gameTime - stateStart > 4000)
			{
				gameState = 3;
			}

			break;
			
		case 3:
			updateRacers();
			sortRacers();
	
			// The race ends when the player finishes; computeResults places the other racers.
			if (racers[98] != -1)
			{
				if (gameMode == 0)
				{
					computeResults();
					
					if (racers[98] == 1)
					{
						playSound(13, 128, 1);
					}
					else
					{
						playSound(7, 128, 1);
					}
					
					gameState = 4;
	
					int finish = places[21];
					int total = points[21];
	
					int won = 0;
					if (racers[98] == 1) won = 1;
	
					boolean first = false;
	
					if (finish == 1)
					{
						first = true;
					}
	
					String[] values = new String[3];
					values[0] = racers[98] + ordinalSuffix(racers[98]);
					values[1] = finish + ordinalSuffix(finish);
					values[2] = "" + total;
					
					String s;
	
					if (raceIndex < 2)
					{
						s = texts[79 + won];
					}
					else
					{
						// After the third race, the cup's won flag and best total are updated and
						// saved. A first cup win picks texts 83 to 85, and a repeat win texts 86
						// to 88.
						int wonBefore;
						
						wonBefore = options[1 + cup + 2];
	
						if (finish == 1)
						{
							if (cup < 2)
							{
								options[11] = cup + 1;
							}
							
							options[1 + cup + 2] = 1;
						}
						
						if (options[4 + cup + 2] < total)
						{
							options[4 + cup + 2] = total;
						}
	
						saveOptions();
						updateMenuState();
	
						if (!first)
						{
							s = texts[81 + won];
						}
						else 
						{
							s = texts[83 + cup + wonBefore * 3];
						}
					}
	
					showMessage(replaceTokens(s, values), true, -1, 4);
				}
				else
				{
					int score;
					
					// gameMode 1 score: (level + 1) * 1000 - place * 100, plus 0 to 99, so level 2
					// in 3rd place scores 2700 to 2799. The top three go on to the next level
					// (action 1); any lower place ends the run (action 6).
					score = (level + 1) * 1000 - racers[98] * 100 + randomInt() % 100;
					gameState = 4;
					
					String[] values = new String[3];
					values[0] = "" + (level + 1);
					values[1] = racers[98] + ordinalSuffix(racers[98]);
					values[2] = "" + score;
					
					addScore(0, null, score, 0, sessionId, null);
	
					if (racers[98] <= 3)
					{
						showMessage(replaceTokens(texts[77], values), true, -1, 1);
					}
					else
					{
						showMessage(replaceTokens(texts[78], values), true, -1, 6);
					}
				}
			}
			break;
			
		default:
			break;
		}

		// The camera follows the player, including its fall offsets, shifted by the steering lean.
		cameraX = racers[35] - 192 + racers[0] + cameraOffsetX;
		cameraY = racers[42] + racers[7] - 832 + cameraOffsetY;
	
		int countdown;
		
		// Whole seconds of game time since the race started. Messages show at 0, 2 and 4 seconds,
		// each once, because lastCountdown remembers the last second seen.
		countdown = (gameTime - raceStart) / 1000;
		if (lastCountdown != countdown && countdown < 5)
		{
			if (countdown == 0)
			{
				showMessage(texts[69], false, 1000, 0);
				stopSound();
			}
			else if (countdown == 2)
			{
				showMessage(texts[70], false, 1000, 0);
			}
			else if (countdown == 4)
			{
				showMessage(texts[71], false, 1000, 0);
				playSound(10, 128, 1);
			}
		}
	
		lastCountdown = countdown;
		return true;
	}
	
	/**
	 * Draws the cup map with level names before a cup starts, the result lists, or the race. The
	 * race view draws map, racers and particles clipped to the top 152 pixels, then the crowd
	 * strip, the player's position image and any message. The pause icon blinks while paused.
	 */
	public static void paintGame()
	{
		if (gameState == 1)
		{
			paintCupMap(cup, level);
			
			gfx.setColor(0);
			drawString(gfx, 1, texts[43 + cup], 88, 11, Graphics.HCENTER | Graphics.TOP);
	
			gfx.setColor(0x60B0FF);
			drawString(gfx, 1, texts[99 + (level % 9)], 88, 182 - fontMedium.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
			drawString(gfx, 1, texts[90 + (level % 9)], 88, 182 - (fontMedium.getHeight() * 2), Graphics.HCENTER | Graphics.BOTTOM);
		}
		
		else if (gameState == 5 || gameState == 6)
		{
			paintResults(gameState - 5);
		}
		
		else
		{
			setClip(gfx, 0, 0, 176, 152);
	
			paintMap();
			paintRacers();
			paintParticles();
			
			setClip(gfx, 0, 0, 176, 182);
			gfx.setColor(0xFFFFFF);
			
			if (crowdTime > time + 1000)
				crowdTime = 0;
			
			if (time > crowdTime)
			{
				crowdTime = time + randomInt() % 10 * (randomInt() % 10) * (randomInt() % 10) + 100;
				crowdFrame = randomInt() % 4;
				crowdExtra = randomInt() % 4;
			}
			
			drawImage(gfx, 0, 182, Graphics.BOTTOM | Graphics.LEFT, 62, 0);
			drawImage(gfx, 0, 182, Graphics.BOTTOM | Graphics.LEFT, 16 + crowdFrame, 0);
			
			if (crowdExtra < 2)
				drawImage(gfx, 44, 182, Graphics.BOTTOM | Graphics.LEFT, 63 + crowdExtra, 0);
			
			// position counts rivals that have finished or are ahead in x, so 0 means first.
			int position = 0;
			int playerX = racers[35];
	
			if (racers[98] == -1)
			{
				for (int i = 1; i < 7; i++)
				{
					if (racers[98 + i] != -1 || racers[35 + i] > playerX)
					{
						position++;
					}
				}
			}
			else
			{
				position = racers[98] - 1;
			}
			
			playerPosition = position;
			
			drawImage(gfx, 150, 167, Graphics.HCENTER | Graphics.BOTTOM, 65 + position, 0);
	
			if (messageShown)
			{
				paintMessage();
			}
		}
		
		if (showPauseIcon && blink)
		{
			drawImage(gfx, 176, 182, Graphics.BOTTOM | Graphics.RIGHT, 7, 0);
		}
		
		dirty = false;
	}
	
	/**
	 * Repaints the loading screen at most every 200 ms. With tips on, it shows the next page of
	 * the current tip after 1200 + 700 * tipStep ms, moving to the next of eight tips after the
	 * last page. maxScroll of 65536 marks the line buffer as holding a tip; any other value means
	 * something else was laid out since, so the tip is laid out again.
	 */
	public static void updateLoadingScreen(int n, int i)
	{
		// A time earlier than the last update, as after resetTimer, sets the marker far in the
		// past so the next check passes.
		if (lastLoadingUpdate > time)
			lastLoadingUpdate = 0xFFFF0000;

		if (lastTipTime > time)
			lastTipTime = 0xFFFF0000;
		
		if (time - lastLoadingUpdate > 200)
		{
			if (tipsEnabled)
			{
				if (time - lastTipTime > 1200 + (700 * tipStep) || maxScroll != 65536)
				{
					tipScroll += tipStep;

					if (maxScroll != 65536)
						tipScroll = lineCount;
					
					if (options[9] == -1 || tipScroll >= lineCount)
					{
						options[9]++;
						if (options[9] >= 9)
						{
							options[9] = 1;
						}
						tipScroll = 0;
					
						// The tip area starts below the heading, image and gap, and gets the rest
						// of the 182-pixel height below y 57 + line + 41 + 11.
						layoutText(0, texts[61 + options[9] - 1], 165, 182 - (((57 + fontSmall.getHeight() + 41) + 11)));
						maxScroll = 65536;
						tipStep = linesPerPage;
					}

					lastTipTime = time;
				}
			}

			showLoadingScreen();
			lastLoadingUpdate = time;
		}
	}

	/**
	 * Scrolling squares under the title, and the current tip with its heading, image and page.
	 */
	public static void paintLoading()
	{
		int i = time >> 6;
		
		paintBackground();
		
		gfx.setColor(0x0090FF);
		
		for (int x = i % 22 - 11; x < 176; x += 22)
		{
			gfx.fillRect(x, 11 + ((fontMedium.getHeight() >> 1) - 5), 11, 11);
		}
		
		gfx.setColor(0);
		drawString(gfx, 1, texts[46], 88, 11, Graphics.HCENTER | Graphics.TOP);
		
		gfx.setColor(0x60B0FF);
		
		if (tipsEnabled && maxScroll == 65536)
		{
			int ys = 57;
			drawString(gfx, 0, texts[53 + options[9] - 1], 88, ys, Graphics.HCENTER | Graphics.TOP);
			
			ys += fontSmall.getHeight();
			
			drawImage(gfx, 88, ys, Graphics.HCENTER | Graphics.TOP, 8 + options[9] - 1, 0);
			drawText(gfx, 0, 5, 57 + fontSmall.getHeight() + 41 + 11, tipScroll);
		}
	}

	/**
	 * Stores the owning Main and this instance for static code, and creates the loop thread over
	 * run.
	 */
	public MainScreen(Main app)
	{
		main = app;
		
		instance = this;
		
		thread = new Thread(this);
	}
}
