/*
 * Runs a top-down racing game on a MIDP GameCanvas. One game thread in run loads lookup tables,
 * images, sounds and strings from packaged resources, then loops: it advances the clock, replays
 * queued keys, updates either the menu or the race, and requests a repaint whose paint call draws
 * the loading screen, the menu or the race. All state lives in static fields shared by these
 * methods, among them a flat per-car int array, a menu stack and a set of laid-out text lines.
 * Images are stored as packed palette indices that encodePng wraps into an in-memory PNG before
 * decoding. Options and high scores persist as single-record stores, and loadTables must run
 * before anything reads shortTable or intTable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game logic and data are static; the one constructed instance supplies the canvas, the paint and
 * key callbacks, and the Runnable that the game thread executes.
 */
public final class GameView extends GameCanvas implements Runnable {
    /**
     * Lookup table for the reflected CRC-32 that PNG chunks carry, built on the first updateCrc
     * call.
     */
    public static int[] crcTable;
    /**
     * Running CRC register; writeChunk seeds it with all ones and writes its complement after the
     * chunk data.
     */
    public static int crc;
    /**
     * Write position in buffer while encodePng builds a PNG; pngLength keeps the finished size for
     * createImage.
     */
    public static int pngPos;
    public static int pngLength;
    public static final byte[] chunkIhdr = "IHDR".getBytes();
    public static final byte[] chunkPlte = "PLTE".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Scratch space for one chunk's data before writeChunk copies it into buffer; its 4096 bytes
     * bound the stored deflate block size chosen in encodePng.
     */
    public static byte[] chunks = new byte[4096];
    /**
     * Shared by loadImage and encodePng: the packed image is read into the tail of this array and
     * the PNG is written from index 0, so one image's packed bytes and its PNG share these 16864
     * bytes.
     */
    public static byte[] buffer = new byte[16864];
    /**
     * Decoded images by global index; a group's first index and count come from shortTable, and a
     * non-null first entry marks the group as loaded.
     */
    public static Image[] images = new Image[135];
    /**
     * One flag per sound group, set before the group is read so a failing group is not read again.
     */
    public static boolean[] soundLoaded;
    public static VolumeControl vCtrl;
    /**
     * Player slots indexed by the channel number shortTable[52 + sound].
     */
    public static Player[] players;
    /**
     * Registered on every created player; it ignores all events.
     */
    public static PlayerListener listener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    /**
     * Sound number that playSound last started, or -1 when stopSound has cleared it.
     */
    public static int currentSound;
    public static boolean soundInited = false;
    /**
     * Clip last set through setClipRect, kept so applyClip can set it again; starts as the full
     * 176 by 208 screen.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 208;
    public static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour drawText uses for drop shadows and outlines; callers set it before drawing.
     */
    public static int outlineColor;
    /**
     * Key of the font last handed to Graphics.setFont; frameCount in the key limits the cache to
     * one updateTimer tick.
     */
    public static int lastFontIndex = -1;
    public static int lastFontKey = -1;
    public static Graphics lastGraphics = null;
    /**
     * Counts updateTimer calls; setFont and drawParticles use its low bits.
     */
    public static int frameCount;
    /**
     * Smoothed milliseconds since resetTimer; blinking, messages, tips and the intro read this
     * clock.
     */
    public static int smoothTime;
    /**
     * Race clock: grows by timeDelta only while playing and not paused, so car timers, particles
     * and the countdown freeze under menus and modal messages.
     */
    public static int gameTime;
    /**
     * Smoothed length of the last frame in milliseconds, from updateTimer.
     */
    public static int timeDelta;
    /**
     * Flips every 300 ms of smoothTime; used for blinking highlights and icons.
     */
    public static boolean blinkOn;
    public static int blinkTime;
    public static boolean gamePaused;
    public static int elapsedTime;
    public static int prevTime;
    public static int numSamples;
    public static int avgDelta;
    public static int startTime;
    public static int[] timeSamples = new int[4];
    /**
     * Fourteen persisted option bytes. As used here: 0 sound on, 1 volume 0 to 64 in steps of 8, 4
     * to 6 cup completed flags, 7 to 9 best cup points, 10 current loading tip number, 11 track
     * plus one to continue mode 1 from, 12 last chosen cup.
     */
    public static byte[] options;
    /**
     * Per-sound format codes read by loadTables; 1, 3 and 4 are playable formats, other values are
     * skipped.
     */
    public static byte[] soundTypes;
    /**
     * Table read from resource i. Offsets used here: 0 onward key lists for bindings, 27 string
     * group starts, 32 and 40 image group counts and first slots, 48 and 50 sound group counts and
     * first sounds, 52 sound channels, 67 menu definitions, 126 menu bases, 138 four shorts per
     * menu item.
     */
    public static short[] shortTable;
    /**
     * Table read from resource i: 0 onward string group offsets, 4 + image packed image lengths,
     * 139 + sound group byte offsets and 154 + sound lengths.
     */
    public static int[] intTable;
    public static boolean initialized;
    /**
     * Volume read from the record, held back while options[1] is zeroed until menu command 9
     * restores it.
     */
    public static byte savedSound;
    /**
     * The one open resource stream; openResource closes the previous stream, so loaders read one
     * resource at a time.
     */
    public static DataInputStream dataStream;
    /**
     * Strings filled group by group by loadStrings; a null first entry of a group means it is not
     * loaded.
     */
    public static String[] strings = new String[113];
    /**
     * Key events queued by the event thread, each stored as key code + 50; keyQueueDown says press
     * or release.
     */
    public static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key index 0 to 109, updated only on the game thread by processKeys.
     */
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyQueueDown = new boolean[20];
    public static int keyQueueSize = 0;
    /**
     * Set by every key event; run's repaint wait repeats while events arrive during a paint.
     */
    public static boolean keyEventFlag;
    /**
     * Graphics of the paint call in progress; the drawing methods all draw through it.
     */
    public static Graphics screen;
    /**
     * repaintPending lets paint draw only for repaintNow requests; paintDone reports that the
     * requested paint has finished.
     */
    public static boolean repaintPending = false;
    public static boolean paintDone;
    /**
     * inGame means a race session exists, even while its pause menu is shown; playing means race
     * updates run instead of menu updates.
     */
    public static boolean inGame;
    public static boolean playing;
    /**
     * Set by hideNotify on the event thread and acted on by run on the game thread.
     */
    public static boolean pauseRequested;
    /**
     * While set, paint draws the loading screen instead of the menu or race.
     */
    public static boolean paintingLoading;
    /**
     * Set by the update step when a frame must be drawn; run clears it after the paint completes.
     */
    public static boolean needRepaint;
    /**
     * Read in drawGame to draw sprite 70 for one frame and cleared there; many state changes set
     * it.
     */
    public static boolean forceUpdate;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameView instance;
    /**
     * Set by a menu item to end menu updates; run then starts or resumes the race.
     */
    public static boolean menuDone;
    public static boolean introActive;
    public static boolean confirmActive;
    public static boolean introStarted;
    public static boolean menuInitialized;
    public static int confirmItem;
    public static String confirmText;
    /**
     * Menu ids of the open menus, up to five deep, with menuDepth indexing the top; selectionStack
     * keeps each level's selection for popMenu.
     */
    public static int[] menuStack = new int[5];
    public static int[] selectionStack = new int[5];
    /**
     * Item ids of the current list menu after hidden items are dropped.
     */
    public static int[] menuItems = new int[8];
    public static int menuDepth;
    public static int menuSelection;
    public static int menuItemCount;
    /**
     * Kind of the top menu: 0 item list, 1 scrolling text, 2 cup selection.
     */
    public static int menuType;
    public static int menuTitle;
    public static int menuScroll;
    public static String menuText;
    /**
     * Menu pushed on top of the main menu at the next enterMenu outside a session; resumeMenu does
     * the same inside one.
     */
    public static int pendingMenu;
    public static int resumeMenu;
    public static int textScroll;
    public static int visibleItems;
    public static int confirmPage;
    /**
     * Table number whose rows are in scoreValues and scoreNames, or -1 before any is loaded.
     */
    public static int scoreTable;
    /**
     * Ten rows in five columns of ten ints: score, rank, extra value, time in seconds and owner
     * id; scoreNames has two columns of ten texts.
     */
    public static int[] scoreValues;
    public static String[] scoreNames;
    /**
     * Results of the last layoutText, shared by drawTextLines and by the confirmation and message
     * paging.
     */
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    /**
     * lineCount - linesPerPage; negative when the text is shorter than a page, and 65536 while a
     * loading tip is laid out.
     */
    public static int maxScroll;
    /**
     * Per-line anchor, text and right column value; anchor -65535 marks a two-column line.
     */
    public static int[] lineAnchors = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] lineValues = new String[100];
    /**
     * Width of the last layout, used by drawTextLines to place centred, right-aligned and column
     * text.
     */
    public static int wrapWidth;
    /**
     * Last layout made with remember set, so run can rebuild it after the menus reused the line
     * arrays.
     */
    public static int layoutFont;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutSource;
    /**
     * Set to end the race session; updateGame then returns false.
     */
    public static boolean leaveGame;
    /**
     * Milliseconds not yet consumed by 30 ms physics steps.
     */
    public static int physicsTime;
    /**
     * Race phase: 1 cup map before a cup race, 2 countdown, 3 racing, 4 results message, 5 race
     * ranking, 6 cup ranking.
     */
    public static int raceState;
    public static int lastRaceState;
    public static int stateStartTime;
    public static int raceStartTime;
    /**
     * Next finishing place to hand out, starting at 1.
     */
    public static byte nextPlace;
    public static int trackIndex;
    public static int raceIndex;
    /**
     * Seconds at session start, used as the high score owner id.
     */
    public static int sessionId;
    /**
     * 28 entries: seven per race for races 0 to 2 at raceIndex * 7 + car, then cup totals at 21 +
     * car.
     */
    public static int[] rankPlaces;
    public static int[] rankPoints;
    /**
     * Car ids by place for the last race and for the cup totals.
     */
    public static int[] raceOrder;
    public static int[] totalOrder;
    /**
     * Eased camera offset added to the camera in updateGame, following the player's input.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Face sprite and detail chosen at random intervals; nextFaceChange is the time of the next
     * change.
     */
    public static int faceFrame;
    public static int nextFaceChange;
    public static int faceDetail;
    public static int lastPosition;
    /**
     * 0 runs a three-race cup; 1 runs single races on successive tracks with high scores.
     */
    public static int gameMode;
    public static int cupIndex;
    public static int difficulty;
    public static boolean messageShown;
    public static boolean messageModal;
    public static int messagePage;
    public static int messageTime;
    public static int messageY;
    public static int messageHeight;
    /**
     * Action advanceStage runs after the current message or screen.
     */
    public static int nextAction;
    /**
     * Milliseconds after messageTime that a message advances by itself, or -1 to wait for a key.
     */
    public static int messageTimeout;
    /**
     * Car with the most cup points, drawn with a marker; -1 before the first ranking.
     */
    public static int leaderCar;
    /**
     * 1024 intro sprite frame numbers from startIntro, no two neighbours equal.
     */
    public static byte[] noise;
    public static boolean tipsEnabled;
    public static int introStartTime;
    public static String cupScoreText;
    /**
     * Progress through the key sequence watched by cupSelectKey.
     */
    public static int cheatStep;
    public static boolean cheatOn;
    public static Random rng;
    /**
     * Animation index to sprite frame; frameOffsets holds an x, y byte pair per frame.
     */
    public static byte[] animFrames;
    public static byte[] frameOffsets;
    /**
     * Current track's 140 by 20 tile and AI hint maps, row-major.
     */
    public static byte[] tileMap;
    public static byte[] aiMap;
    /**
     * Camera position in world units, 256 per tile.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Global image index of tile number 1 for the loaded tileset.
     */
    public static int tileImageBase;
    /**
     * Per-car start offsets in world units, added to a fixed origin by resetCars.
     */
    public static short[] startX;
    public static short[] startY;
    /**
     * Tileset 1 to 3, selecting the image group loadTrack loads.
     */
    public static int tileset;
    // Per-car data, seven entries per field; index 0 is the player.
    public static int[] carState;
    /**
     * Contact flags for the current updateCars call; wasColliding keeps the previous call's, so
     * impulses apply only to new contacts.
     */
    public static boolean[] colliding;
    public static boolean[] wasColliding;
    /**
     * Guards the one-time allocation in resetCars; loadGameData clears it so the arrays are
     * created again.
     */
    public static boolean carsAllocated;
    /**
     * smoothTime of the last crash sound, spacing crash effects at least 300 ms apart.
     */
    public static int lastCrashTime;
    /**
     * First ranking row shown; rankVisible is how many rows fit.
     */
    public static int rankScroll;
    public static int rankVisible;
    /**
     * Makes the next drawBackground use its light colours; cleared by that call.
     */
    public static boolean lightBackground;
    /**
     * Pixel coordinates of the nine cup map nodes, x then y, three nodes per cup.
     */
    public static short[] mapPoints;
    /**
     * Node the map marker slid to last and when that slide started.
     */
    public static int lastMapNode;
    public static int mapMoveStart;
    /**
     * Fifteen particle slots; particleTime holds the start time, with -65536 meaning free.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleVX;
    public static int[] particleVY;
    public static int[] particleTime;
    /**
     * All nine tile and AI maps, loaded once by loadGameData.
     */
    public static byte[][] tileMaps = new byte[9][];
    public static byte[][] aiMaps = new byte[9][];
    /**
     * Countdown second handled last, so each countdown message fires once.
     */
    public static int lastCountdown;
    public static boolean showContinueIcon;
    /**
     * Tile number to behaviour: 3 makes cars fall, 1 caps their speed, other values are plain
     * ground.
     */
    public static int[] tileTypes;
    /**
     * smoothTime of the last loading repaint and of the last tip page change.
     */
    public static int lastLoadingPaint;
    public static int lastTipTime;
    /**
     * First tip line shown and the lines advanced per page change.
     */
    public static int tipLine;
    public static int tipStep;

    /**
     * Entry n is n shifted right eight times, XORing in the polynomial 0xedb88320 after each shift
     * that drops a 1 bit.
     */
    public static final void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) c = 0xedb88320 ^ (c >>> 1);
                else c = c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    /**
     * Folds len bytes of buf into crc one byte at a time through the table; the caller seeds crc
     * and complements the result, as writeChunk does.
     */
    public static final void updateCrc(byte[] buf, int len) {
        if (crcTable == null) buildCrcTable();
        for (int n = 0; n < len; n++) crc = crcTable[(crc ^ buf[n]) & 0xff] ^ (crc >>> 8);
    }

    /**
     * Stores v big-endian in chunks, for the IHDR size fields and the Adler-32 trailer.
     */
    public static final void putInt(int offset, int v) {
        chunks[offset] = (byte) (v >>> 24);
        chunks[offset + 1] = (byte) ((v >>> 16) & 0xff);
        chunks[offset + 2] = (byte) ((v >>> 8) & 0xff);
        chunks[offset + 3] = (byte) ((v) & 0xff);
    }

    /**
     * Appends bytes to buffer at pngPos and advances it.
     */
    public static final void writeBytes(byte[] buf, int len) {
        for (int n = 0; n < len; n++) buffer[pngPos++] = buf[n];
    }

    /**
     * Big-endian, as PNG lengths and CRC values are stored.
     */
    public static final void writeInt(int v) {
        buffer[pngPos++] = (byte) (v >>> 24);
        buffer[pngPos++] = (byte) (v >>> 16);
        buffer[pngPos++] = (byte) (v >>> 8);
        buffer[pngPos++] = (byte) (v);
    }

    /**
     * Emits one PNG chunk from the first len bytes of chunks: length, type, data, then a CRC over
     * type and data only. crc is reset here, so chunks must be written one after another.
     */
    public static final void writeChunk(byte[] type, int len) {
        crc = 0xffffffff;
        writeInt(len);
        writeBytes(type, 4);
        writeBytes(chunks, len);
        updateCrc(type, 4);
        updateCrc(chunks, len);
        // PNG stores the ones' complement of the register.
        writeInt(~crc);
    }

    // Builds a paletted PNG with stored deflate blocks from the packed image at offset
    public static final int encodePng(int offset) throws Exception {
        // The PNG is written from buffer[0] while loadImage has put the packed bytes near the end,
        // so the input is read from further along the same array.
        pngPos = 0;
        // The fixed eight-byte signature that starts every PNG stream.
        writeBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10 }, 8);

        // Packed header: two big-endian bytes of width, two of height, then one unsigned palette
        // number.
        int width = readU16(offset);
        offset += 2;
        int height = readU16(offset);
        offset += 2;
        int palette = buffer[offset];
        offset++;
        // A byte of -1 becomes 255, so palette numbers run 0 to 255.
        if (palette < 0) palette += 256;
        putInt(0, width);
        putInt(4, height);
        // IHDR data: bit depth 8, colour type 3 (indexed), then compression, filter and interlace
        // methods 0.
        chunks[8] = 8;
        chunks[9] = 3;
        chunks[10] = 0;
        chunks[11] = 0;
        chunks[12] = 0;
        writeChunk(chunkIhdr, 13);

        short c;

        // Palette shorts are 5-6-5 colours; each field is widened to 8 bits by shifting left and
        // repeating its top bits, so 31 becomes 248 + 7 = 255 and 63 becomes 252 + 3 = 255. Entry
        // 0 is not written, so PLTE bytes 0 to 2 keep the upper three width bytes putInt left
        // there.
        for (int i = 1; i < palettes[palette].length; i++) {
            c = palettes[palette][i];
            int b = (c >> 11) & 31;
            chunks[i * 3] = (byte) ((b << 3) + (b >> 2));

            b = (c >> 5) & 63;
            chunks[i * 3 + 1] = (byte) ((b << 2) + (b >> 4));

            b = c & 31;
            chunks[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
        }
        writeChunk(chunkPlte, 3 + palettes[palette].length * 3);
        // A one-byte tRNS gives alpha only to index 0, taken from chunks[0], the top byte of the
        // width; for widths below 2^24 that is 0, so index 0 is fully transparent and the other
        // indices stay opaque.
        writeChunk(chunkTrns, 1);
        // zlib header
        chunks[0] = 120;
        chunks[1] = -38;

        // The zlib header goes out as its own IDAT chunk; PNG joins all IDAT data into one zlib
        // stream, so the stored blocks and checksum can follow in later chunks.
        writeChunk(chunkIdat, 2);

        // Adler-32 state of the zlib stream: a starts at 1 and b at 0, both kept modulo 65521.
        int a = 1;
        int b = 0;
        // Each row is one filter byte plus width pixel bytes; width 10 and height 3 give 33 bytes,
        // sent as a single block.
        int len = (width + 1) * height;
        int l, n, r, linePos = 0;
        do {
            l = len;
            // Caps a stored block so its five header bytes plus data fit in the 4096-byte chunks
            // array: 4087 + 5 = 4092.
            if (l > 4087) l = 4087;
            len -= l;
            for (n = 0; n < l; n++) {
                r = 0;
                // each scanline starts with a zero filter byte
                if (linePos % (width + 1) != 0) {
                    r = buffer[offset];
                    offset++;
                }
                linePos++;
                // Block data starts at chunks[5], after the block header filled in below.
                chunks[n + 5] = (byte) r;
                // adler32
                if (r < 0) r += 256;
                a += r;
                b += a;
                a %= 65521;
                b %= 65521;
            }
            if (len == 0) chunks[0] = 1; // last block
            else chunks[0] = 0;
            chunks[1] = (byte) (l & 0xff); // LEN
            chunks[2] = (byte) ((l >>> 8) & 0xff);
            chunks[3] = (byte) ((0xffff - l) & 0xff);  // NLEN
            chunks[4] = (byte) (((0xffff - l) >>> 8) & 0xff);
            writeChunk(chunkIdat, l + 5);
        } while (len > 0);
        // The zlib trailer is the Adler-32 value with b in the high 16 bits and a in the low 16,
        // big-endian.
        putInt(0, (b << 16) + a);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        pngLength = pngPos;
        // Offset just past this image's pixel bytes.
        return offset;
    }

    /**
     * Big-endian unsigned 16-bit value from buffer, each byte corrected for Java's signed bytes.
     */
    public static final int readU16(int offset) {
        int a = buffer[offset];
        int b = buffer[offset + 1];
        if (a < 0) a += 256;
        if (b < 0) b += 256;
        return (a << 8) + b;
    }

    /**
     * Reads the palettes from resource p once: an unsigned count, then for each palette an
     * unsigned length followed by length - 1 shorts. Entry 0 of each palette stays 0. On any
     * failure palettesLoaded stays false, so the next image load tries again.
     */
    public static final void loadPalettes() {
        if (palettesLoaded) return;
        try {
            openResource("p", 0L);
            int count = dataStream.readByte();
            if (count < 0) count += 256;
            palettes = new short[count][];
            for (int i = 0; i < count; i++) {
                int len = dataStream.readByte();
                if (len < 0) len += 256;
                palettes[i] = new short[len];
                for (int j = 1; j < len; j++)
                    palettes[i][j] = dataStream.readShort();
            }
            palettesLoaded = true;
        } catch (Exception ex) {}
    }

    /**
     * Frees the palettes; the next loadImageGroup reads them again through loadPalettes.
     */
    public static final void unloadPalettes() {
        palettes = null;
        palettesLoaded = false;
    }

    public static final Image createImage(byte[] buf, int offset, int len) {
        return Image.createImage(buf, offset, len);
    }

    public static final int imageHeight(int img) {
        return images[img].getHeight();
    }

    public static final int imageWidth(int img) {
        return images[img].getWidth();
    }

    /**
     * Loads image group index from resource g<index>: shortTable[32 + index] is its image count
     * and shortTable[40 + index] its first global slot. The group counts as loaded when that first
     * slot is non-null, so a group whose first image failed is read again next time. Palettes come
     * first because encodePng reads them.
     */
    public static final void loadImageGroup(int index) {
        short count = shortTable[32 + index];
        int img = shortTable[40 + index];
        loadPalettes();
        if (images[img] != null) return;
        try {
            openResource("g" + index, 0L);
            for (int k = 0; k < count; k++) {
                // Gives the loading screen a chance to repaint between images, reporting stage 2
                // and the slot.
                updateLoading(2, img);
                // Images are read in sequence from the open stream, so they must be loaded in
                // group order.
                loadImage(img);
                img++;
            }
            closeStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads image img's packed bytes, length intTable[4 + img], from the open stream into buffer
     * so they end one byte before its end, builds the PNG at the start of buffer and decodes it
     * into images[img]. Any exception leaves the slot null.
     */
    public static final void loadImage(int img) {
        try {
            int len = intTable[4 + img];
            int offset = 16864 - len - 1;
            readFully(offset, len, buffer);
            encodePng(offset);
            images[img] = createImage(buffer, 0, pngLength);
        } catch (Exception ex) {}
    }

    /**
     * Resolves the anchor by hand through the align offsets and draws with anchor 0; for example a
     * 20 by 10 image drawn with HCENTER | VCENTER at (88, 104) gets its top-left at (78, 99).
     */
    public static final void drawSprite(Graphics g, int index, int x, int y, int anchor, int option) {
        int width = imageWidth(index), height = imageHeight(index);
        x -= horizontalAlignOffset(anchor, width);
        y -= verticalAlignOffset(anchor, height);
        g.drawImage(images[index], x, y, 0);
    }

    public static final void updateVolume(int volume) {
        if (currentSound != -1) setPlayerVolume(volume, shortTable[52 + currentSound]);
    }

    /**
     * Maps the option range 0 to 64 onto 0 to 100: 64 gives 64 * 100 >> 6 = 100, 32 gives 50; the
     * * 256 >> 8 leaves the value unchanged and the clamp bounds the result. Exceptions from the
     * control lookup or the level change are ignored.
     */
    public static final void setPlayerVolume(int volume, int index) {
        if (players != null && players[index] != null) {
            int level = (volume * 100 >> 6) * 256 >> 8;
            if (level > 100) level = 100;
            else if (level < 0) level = 0;
            try {
                vCtrl = (VolumeControl) (players[index].getControl("VolumeControl"));
                vCtrl.setLevel(level);
            } catch (Exception ex) {}
        }
    }

    /**
     * Two sound groups and eleven player slots; currentSound is the sound number now playing, or -1.
     */
    public static final void initSound() {
        soundLoaded = new boolean[2];
        players = new Player[11];
        currentSound = -1;
        for (int i = 0; i < 2; i++) soundLoaded[i] = false;
        soundInited = true;
    }

    /**
     * Creates and prefetches a Player for each sound in group index. shortTable[50 + index] is its
     * first sound and shortTable[48 + index] its count; intTable[139 + first] is the group's byte
     * offset in resource s, and the sounds follow back to back with lengths intTable[154 + k] and
     * channels shortTable[52 + k].
     */
    public static final void loadSoundGroup(int index) {
        // soundLoaded and players exist only after initSound.
        if (!soundInited) initSound();
        if (soundLoaded[index]) return;
        soundLoaded[index] = true;
        short off = shortTable[50 + index];
        short count = shortTable[48 + index];
        openResource("s", intTable[139 + off]);
        for (int k = off; k < off + count; k++) {
            updateLoading(3, k);
            byte type = soundTypes[k];
            int len = intTable[154 + k];
            short channel = shortTable[52 + k];
            // A fresh array per sound, since the ByteArrayInputStream given to the player reads
            // from it directly.
            byte[] buf = new byte[len];
            try {
                readFully(0, len, buf);
                boolean supported = false;
                String mime = null;
                // Type 1 becomes MIDI, 3 WAV and 4 AMR; other types leave the slot empty.
                switch (type) {
                    case 1: mime = "audio/midi"; supported = true; break;
                    case 3: mime = "audio/x-wav"; supported = true; break;
                    case 4: mime = "audio/amr"; supported = true; break;
                    default: break;
                }
                if (supported) {
                    players[channel] = Manager.createPlayer(new ByteArrayInputStream(buf, 0, len), mime);
                    players[channel].prefetch();
                    players[channel].addPlayerListener(listener);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Before initSound there are no group flags, so nothing is stopped.
     */
    public static final void pauseSounds(int index) {
        if (!soundInited) return;
        stopSoundGroup(index);
    }

    /**
     * Starts sound from the beginning on its channel after stopping whatever sound is current.
     * loops 1 leaves the player's loop count as it was, 0 becomes -1, which MMAPI treats as
     * looping forever, and other values are set as given. Nothing plays while options[0] is 0.
     */
    public static final void playSound(int sound, int priority, int loops) {
        if (options[0] == 0) return;
        stopAllSounds();
        byte type = soundTypes[sound];
        short channel = shortTable[52 + sound];
        if (type == 1 || type == 4 || type == 3) {
            if (currentSound != -1) stopSound(currentSound);
            try {
                setPlayerVolume(options[1], channel);
                if (loops != 1) {
                    if (loops == 0) loops = -1;
                    players[channel].setLoopCount(loops);
                }
                players[channel].setMediaTime(0L);
                players[channel].start();
            } catch (Exception ex) {}
            // currentSound is recorded even if start threw, so a later stopSound still addresses
            // this channel.
            currentSound = sound;
        }
    }

    /**
     * Stops only the sound recorded in currentSound and ignores any other index, so stopSoundGroup can
     * call it for every member.
     */
    public static final void stopSound(int index) {
        short channel = shortTable[52 + index];
        byte type = soundTypes[index];
        if ((type == 1 || type == 4 || type == 3) && index == currentSound) {
            currentSound = -1;
            try {
                players[channel].stop();
            } catch (Exception ex) {}
        }
    }

    /**
     * Passes every sound of a loaded group to stopSound; an unloaded group cannot hold the current
     * sound.
     */
    public static final void stopSoundGroup(int index) {
        if (soundLoaded[index]) {
            short off = shortTable[50 + index];
            short count = shortTable[48 + index];
            for (int i = off; i < off + count; i++) stopSound(i);
        }
    }

    /**
     * Both sound groups, so whatever is current is stopped.
     */
    public static final void stopAllSounds() {
        for (int idx = 0; idx < 2; idx++) {
            stopSoundGroup(idx);
        }
    }

    /**
     * How far to move x left so a top-left draw matches the anchor; width 21 with HCENTER gives
     * 10.
     */
    public static final int horizontalAlignOffset(int anchor, int w) {
        if ((anchor & Graphics.HCENTER) != 0) return (w >> 1);
        if ((anchor & Graphics.RIGHT) != 0) return w;
        return 0;
    }

    /**
     * Same for y: height h with VCENTER gives h >> 1, with BOTTOM gives h.
     */
    public static final int verticalAlignOffset(int anchor, int h) {
        if ((anchor & Graphics.VCENTER) != 0) return (h >> 1);
        if ((anchor & Graphics.BOTTOM) != 0) return h;
        return 0;
    }

    /**
     * Records the clip before setting it, so applyClip can restore it later.
     */
    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip(g);
    }

    public static final void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The span covers the smaller end up to but not including the larger one, because the width is
     * ex - sx; equal ends draw nothing.
     */
    public static final void fillHLine(Graphics g, int sx, int y, int ex) {
        if (ex < sx) {
            int tmp = sx;
            sx = ex;
            ex = tmp;
        }
        g.fillRect(sx, y, ex - sx, 1);
    }

    /**
     * Scanline fill. The three compare-swaps sort the vertices so y1 <= y2 <= y3, carrying the x
     * values along. Rows y1 to y2 - 1 span the 1-2 and 1-3 edges, rows y2 to y3 - 1 the 2-3 edge
     * and the continuing 1-3 edge; row y3 itself is not filled.
     */
    public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if (y3 < y2) {
            int tmp;
            tmp = y2;
            y2 = y3;
            y3 = tmp;
            tmp = x2;
            x2 = x3;
            x3 = tmp;
        }
        if (y2 < y1) {
            int tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        // Skips triangles entirely above the screen or below its 208 rows.
        if (y3 < 0 || y1 > 208) return;
        int iter0 = y2 - y1;
        int iter1 = y3 - y1;
        int iter2 = y3 - y2;
        int delta0 = 0, delta1 = 0, delta2 = 0;
        // Slopes are x steps per row in 8.8 fixed point: from (0, 0) to (10, 20) gives (10 << 8) /
        // 20 = 128, half a pixel per row. Flat edges keep slope 0 and avoid division by zero.
        if (iter0 != 0) delta0 = ((x2 - x1) << 8) / iter0;
        if (iter1 != 0) delta1 = ((x3 - x1) << 8) / iter1;
        if (iter2 != 0) delta2 = ((x3 - x2) << 8) / iter2;
        int leftAcc = 0, rightAcc = 0;
        int y;
        // first half
        y = y1;
        while (y < y2) {
            fillHLine(g, x1 + (leftAcc >> 8), y, x1 + (rightAcc >> 8));
            leftAcc += delta0;
            rightAcc += delta1;
            y++;
        }
        // second half
        leftAcc = 0;
        y = y2;
        while (y < y3) {
            fillHLine(g, x2 + (leftAcc >> 8), y, x1 + (rightAcc >> 8));
            leftAcc += delta2;
            rightAcc += delta1;
            y++;
        }
    }

    // flag 0x200 draws a drop shadow, 0x400 an outline, both in outlineColor
    public static final void drawText(Graphics g, int flag, String str, int x, int y, int anchor) {
        // The low seven bits of flag pick the font; 1024 is the outline bit over the small font,
        // 1025 the outline over the medium font.
        setFont(g, flag & 0x7f);
        // Shadow and outline use outlineColor and are drawn first; the caller's colour is restored
        // for the main text on top.
        int color = g.getColor();
        g.setColor(outlineColor);
        if ((flag & 0x200) != 0) {
            g.drawString(str, x - 1, y + 1, anchor);
        }
        if ((flag & 0x400) != 0) {
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x, y - 1, anchor);
            g.drawString(str, x + 1, y, anchor);
            g.drawString(str, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Font chosen from the flag's low seven bits, as in drawText.
     */
    public static final int textWidth(int flag, String str) {
        return getFont(flag).stringWidth(str);
    }

    /**
     * Only 0, 1, 2 and 16 map to fonts; any other value gives null.
     */
    public static final Font getFont(int flag) {
        switch (flag & 0x7f) {
            case 0: return fontSmall;
            case 1: return fontMedium;
            case 2: return fontLarge;
            case 16: return fontPlain;
            default: return null;
        }
    }

    /**
     * Skips Graphics.setFont when the same Graphics already received the same font during the
     * current frame.
     */
    public static final void setFont(Graphics g, int index) {
        int fontIndex = index & 0x7f;
        if (lastGraphics == g && lastFontKey == frameCount && lastFontIndex == fontIndex) return;
        lastGraphics = g;
        lastFontKey = frameCount;
        lastFontIndex = fontIndex;
        g.setFont(getFont(fontIndex));
    }

    /**
     * -1 for flags that map to no font.
     */
    public static final int fontHeight(int flag) {
        switch (flag & 0x7f) {
            case 0: return fontSmall.getHeight();
            case 1: return fontMedium.getHeight();
            case 2: return fontLarge.getHeight();
            case 16: return fontPlain.getHeight();
            default: return -1;
        }
    }

    /**
     * Restarts every clock from the current system time and clears the sample window, so
     * smoothTime and gameTime start again at 0.
     */
    public static final void resetTimer() {
        frameCount = 0;
        elapsedTime = 0;
        prevTime = 0;
        numSamples = 0;
        startTime = (int) System.currentTimeMillis();
        timeDelta = 0;
        gameTime = 0;
        smoothTime = 0;
        gamePaused = false;
        for (int i = 0; i < 4; i++) timeSamples[i] = 0;
        blinkOn = true;
        blinkTime = 0;
    }

    /**
     * Advances the smoothed clock once per loop pass and derives timeDelta from it.
     */
    public static final void updateTimer() {
        frameCount++;
        prevTime = smoothTime;
        elapsedTime = (int) System.currentTimeMillis() - startTime;
        int drift = elapsedTime - prevTime;
        // re-sync if suspended
        if (drift < -1000 || drift > 1000) {
            // A jump of over a second in either direction moves startTime by the jump, so elapsed
            // time carries on from the smoothed value instead of leaping.
            startTime += drift;
            elapsedTime = (int) System.currentTimeMillis() - startTime;
        }
        // smooth delta
        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }
        // timeSamples holds the last four elapsedTime readings, oldest first.
        timeSamples[3] = elapsedTime;

        if (numSamples < 4) numSamples++;
        // Averages over the readings held: with 100, 130, 160 and 190 ms the step is (190 - 100) /
        // 4 = 22; with fewer readings the divisor is the number held.
        avgDelta = (elapsedTime - timeSamples[4 - numSamples]) / numSamples;

        // The averaged step is added, then a quarter of the remaining gap to real time is closed:
        // from 160, adding 22 gives 182, then (190 - 182) >> 2 = 2 gives 184, so timeDelta is 24.
        smoothTime += avgDelta;
        smoothTime += (elapsedTime - smoothTime) >> 2; // re-sync
        timeDelta = smoothTime - prevTime;

        if (playing && !gamePaused) gameTime += timeDelta;
        // Toggles blinkOn every 300 ms of smoothTime.
        if (smoothTime - blinkTime > 300) {
            blinkOn = !blinkOn;
            blinkTime = smoothTime;
        }
    }

    /**
     * Reads the 14 option bytes from store ropt, falling back to sound on, volume 0 and zeros
     * elsewhere when the record is missing or has another length. The stored volume moves into
     * savedSound and options[1] is zeroed; menu command 9 restores it, using 64 when it was 0.
     */
    public static final void loadOptions() {
        options = loadRecord("ropt");
        if (options == null || options.length != 14) {
            options = new byte[14];
            for (int i = 0; i < 14; i++) options[i] = 0;
            options[0] = 1;
            options[1] = 0;
        }
        savedSound = options[1];
        options[1] = 0;
    }

    public static final void saveOptions() {
        saveRecord("ropt", options);
    }

    /**
     * Reads resource i in order: 15 sound type bytes, 234 big-endian shorts and 169 ints. Every
     * other loader indexes these tables, so run calls this first.
     */
    public static final void loadTables() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[15];
            readFully(0, 15, soundTypes);
            shortTable = new short[234];
            for (int i = 0; i < 234; i++) shortTable[i] = dataStream.readShort();
            intTable = new int[169];
            for (int i = 0; i < 169; i++) intTable[i] = dataStream.readInt();
            closeStream();
        } catch (IOException ex) {}
    }

    /**
     * Chooses what paint draws: the loading screen while paintLoading waits, the menu when no race
     * is running, otherwise the race.
     */
    public static final void paintScreen() {
        if (paintingLoading) {
            drawLoading();
            return;
        }
        if (!playing) {
            drawMenu();
            return;
        }
        drawGame();
    }

    /**
     * Called by loaders between resources: advances the clock and may repaint the loading screen.
     * Until initialize has loaded options and string group 1 nothing is drawn.
     */
    public static final void updateLoading(int stage, int value) {
        if (!initialized) return;
        updateTimer();
        updateLoadingScreen(stage, value);
        forceUpdate = true;
    }

    /**
     * Returns record 1 of store name, or null when the store does not exist (it is opened without
     * creating) or reading fails; the store is closed either way.
     */
    public static final byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception ex) {}
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception ex) {}
        return data;
    }

    /**
     * Creates the store if needed and writes data as record 1, adding it to an empty store and
     * replacing it otherwise. Returns false on any exception; the store is closed on both paths.
     */
    public static final boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data, 0, data.length);
            byte[] bytes = out.toByteArray();
            if (store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
            else store.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) {
            ok = false;
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception ex) {}
        return ok;
    }

    public static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {}
            dataStream = null;
        }
    }

    /**
     * Opens /name from the application JAR as the shared dataStream, skipping offset bytes first.
     * skip may skip fewer bytes than asked, hence the loop. The previous stream is closed before
     * opening; on failure dataStream stays null.
     */
    public static final void openResource(String name, long offset) {
        try {
            // Reports stage 4 to the loading screen, so even plain resource opens can repaint it.
            updateLoading(4, (int) offset);
            closeStream();
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
            while (offset > 0L) {
                offset -= in.skip(offset);
            }
            dataStream = in;
        } catch (Exception ex) {}
    }

    /**
     * Reads exactly length bytes into data starting at index offset, looping because a single read
     * may return fewer.
     */
    public static final void readFully(int offset, int length, byte[] data) throws IOException {
        int n = length;
        int k = offset;
        while (n > 0) {
            int l = dataStream.read(data, k, n);
            k += l;
            n -= l;
        }
    }

    /**
     * Reads count bytes at offset in resource b<pack>, reusing dst when it is large enough and
     * allocating otherwise; returns the array filled.
     */
    public static final byte[] loadBytes(int pack, int offset, int count, byte[] dst) {
        if (dst == null || dst.length < count) dst = new byte[count];
        try {
            openResource("b" + pack, offset);
            readFully(0, count, dst);
            closeStream();
        } catch (IOException ex) {}
        return dst;
    }

    /**
     * count is in bytes, so 20 gives 10 big-endian shorts.
     */
    public static final short[] loadShorts(int pack, int offset, int count, short[] dst) {
        if (dst == null || dst.length < count >> 1) dst = new short[count >> 1];
        try {
            openResource("b" + pack, offset);
            for (int k = 0; k < count >> 1; k++) dst[k] = dataStream.readShort();
            closeStream();
        } catch (Exception ex) {}
        return dst;
    }

    /**
     * Reads string group group from resource l at byte offset intTable[group] as modified UTF-8
     * entries into strings[shortTable[27 + group]] up to, not including, strings[shortTable[28 +
     * group]]. A non-null first entry means the group is already loaded.
     */
    public static final void loadStrings(int group) {
        if (strings[shortTable[27 + group]] != null) return;
        try {
            openResource("l", intTable[group]);
            for (int i = shortTable[27 + group]; i < shortTable[27 + group + 1]; i++) {
                strings[i] = dataStream.readUTF();
            }
            closeStream();
        } catch (Exception ex) {}
    }

    /**
     * Replaces the first %<param> marker with value, cutting two characters at the match: ("Lap
     * %1", "3", 1) gives "Lap 3". Without the marker the string is returned unchanged.
     */
    public static final String replacePlaceholder(String str, String value, int param) {
        int pos = str.indexOf("%" + param);
        if (pos == -1) return str;
        return str.substring(0, pos) + value + str.substring(pos + 2, str.length());
    }

    /**
     * values[i] replaces %<i + 1>, one marker each.
     */
    public static final String replacePlaceholders(String str, String[] values) {
        for (int i = 0; i < values.length; i++) str = replacePlaceholder(str, values[i], i + 1);
        return str;
    }

    /**
     * Forgets queued events and marks every key released.
     */
    public static final void clearKeys() {
        keyQueueSize = 0;
        for (int i = 0; i < 110; i++) keyDown[i] = false;
    }

    /**
     * Runs on the event thread. Codes from -50 to 59 are stored shifted by 50 into 0 to 109, the
     * range keyDown covers; others are dropped. A queue already holding 19 events is emptied
     * first, so a burst loses its older events instead of overrunning the 20 slots.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50) return;
        keyEventFlag = true;
        if (keyQueueSize >= 19) clearKeys();
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyQueueDown[keyQueueSize] = true;
        keyQueueSize++;
    }

    /**
     * As keyPressed, but queues a release.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50) return;
        keyEventFlag = true;
        if (keyQueueSize >= 19) clearKeys();
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyQueueDown[keyQueueSize] = false;
        keyQueueSize++;
    }

    /**
     * Replays the queue in arrival order on the game thread: presses set keyDown and go to menuKey
     * or gameKey depending on playing, releases only clear keyDown. Key values here include the
     * +50 shift.
     */
    public final void processKeys() {
        for (int i = 0; keysLeft(i); i++) {
            int key = keyQueue[i];
            if (keyQueueDown[i]) {
                keyDown[key] = true;
                if (!playing) menuKey(key);
                else gameKey(key);
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
    }

    /**
     * Empties the queue once every event in it is handled, under the lock that keyPressed and
     * keyReleased hold, so an event queued after the last check is not lost.
     */
    final synchronized boolean keysLeft(int handled) {
        if (handled < keyQueueSize) return true;
        keyQueueSize = 0;
        return false;
    }

    // Binding codes of 65536 and above hold a count in the high half and an offset into shortTable in the low half
    public static final boolean isKeyDown(int binding) {
        // For example 131072 is 2 << 16, checking the keys at shortTable[0] and shortTable[1];
        // 327690 is 5 << 16 | 10, covering shortTable[10] to shortTable[14].
        if (binding < 65536) return keyDown[binding];
        for (int i = 0; i < binding >> 16; i++) {
            if (keyDown[shortTable[(binding & 0xffff) + i]]) return true;
        }
        return false;
    }

    /**
     * Same binding format as isKeyDown, tested against one key value instead of the held keys.
     */
    public static final boolean keyMatches(int key, int binding) {
        if (binding < 65536) return key == binding;
        for (int i = 0; i < binding >> 16; i++) {
            if (shortTable[(binding & 0xffff) + i] == key) return true;
        }
        return false;
    }

    /**
     * Requests a paint and waits until the display has serviced it; repaintPending makes paint
     * ignore repaints the system starts on its own.
     */
    public final void repaintNow() {
        paintDone = false;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * The Graphics passed to paint is only valid during this call, so screen is refreshed each
     * time.
     */
    public final void paint(Graphics g) {
        if (!repaintPending) return;
        repaintPending = false;
        screen = g;
        paintScreen();
        paintDone = true;
    }

    /**
     * Draws the loading screen from inside a loader: returns at once while an earlier paint is
     * unfinished, otherwise requests one and yields until paint sets paintDone, so the loader
     * resumes after the frame is drawn.
     */
    public static final void paintLoading() {
        if (!paintDone) return;
        needRepaint = false;
        paintingLoading = true;
        instance.repaintNow();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        paintingLoading = false;
        forceUpdate = true;
    }

    /**
     * One-time setup after loadTables: options, string group 1, image group 1, sound group 0,
     * intro menu state and race data. initialized is set after the first strings, so updateLoading
     * draws only from there on.
     */
    public static final void initialize() {
        if (initialized) return;
        loadOptions();
        loadStrings(1);
        initialized = true;
        loadImageGroup(1);
        loadSoundGroup(0);
        initMenu();
        loadGameData();
    }

    public final void run() {
        // paintDone starts true so the first paintLoading request is not skipped.
        initialized = false;
        scoreTable = -1;
        paintDone = true;
        loadTables();
        initialize();
        inGame = false;
        playing = false;
        paintingLoading = false;
        needRepaint = false;
        forceUpdate = true;
        enterMenu();
        clearKeys();
        // Each pass advances the clock, applies queued keys, then updates the race or the menu.
        // destroy sets gameThread to null, and the loop checks it after every step that can take
        // time so the thread ends promptly.
        while (gameThread != null) {
            updateTimer();
            processKeys();
            if (gameThread == null) return;
            // A pause requested by hideNotify takes effect here; a menu already showing stays as
            // it is.
            if (pauseRequested) {
                pauseRequested = false;
                if (playing) pauseGame();
            }
            if (playing) {
                // updateGame returns false when the session ends: sounds stop, the clock restarts
                // and the menu stack is rebuilt with inGame cleared.
                if (!updateGame()) {
                    if (gameThread == null) return;
                    stopGameSounds();
                    resetTimer();
                    inGame = false;
                    playing = false;
                    forceUpdate = true;
                    needRepaint = false;
                    enterMenu();
                    clearKeys();
                }
            } else if (!updateMenu()) {
                if (gameThread == null) return;
                needRepaint = false;
                forceUpdate = true;
                playing = true;
                if (!inGame) {
                    clearMenuText();
                    resetTimer();
                    inGame = true;
                    initGame();
                } else if (layoutSource != null) {
                    layoutText(layoutFont, layoutSource, layoutWidth, layoutHeight, false);
                }
                clearKeys();
            }
            if (gameThread == null) return;
            // Waits for the frame to be painted; a key event during the wait makes it repeat, so
            // the loop continues only after a paint with no new key. continue skips the final
            // yield.
            if (needRepaint) {
                instance.repaintNow();
                do {
                    keyEventFlag = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!paintDone || keyEventFlag);
                needRepaint = false;
                continue;
            }
            if (gameThread == null) return;
            try {
                Thread.yield();
            } catch (Exception ex) {}
        }
    }

    public final void hideNotify() {
        forceUpdate = true;
        // The game thread pauses the race, since it owns the menus.
        if (playing) pauseRequested = true;
    }

    /**
     * Drops held and queued keys on return and asks for a full redraw.
     */
    public final void showNotify() {
        clearKeys();
        forceUpdate = true;
        needRepaint = true;
    }

    /**
     * Clearing gameThread makes run return at its next check; then sounds stop and options are
     * saved.
     */
    public static final void destroy() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    public static final void quitApp() {
        midlet.quit();
    }

    /**
     * Stops race updates and shows the in-game menu; inGame stays true, so a later menu exit
     * resumes this race.
     */
    public static final void pauseGame() {
        playing = false;
        forceUpdate = true;
        enterMenu();
    }

    /**
     * Each menu item is four shorts at shortTable[138 + item * 4]: type, value, state and label
     * string. Types as activateItem uses them: 1 opens menu value, 2 runs menuCommand, 3 runs
     * gameCommand, 4 toggles options[value], 5 changes a setting. State 0 is selectable, 1 is
     * drawn in another colour and skipped by navigation, 2 is left out of the list.
     */
    public static final void setMenuItem(int item, int type, int value) {
        shortTable[138 + item * 4] = (short) type;
        shortTable[138 + (item * 4 + 1)] = (short) value;
    }

    /**
     * Puts the menu system into intro mode until the intro's skip binding is pressed.
     */
    public static final void initMenu() {
        introActive = true;
        introStarted = false;
        menuInitialized = false;
        pendingMenu = -1;
        resumeMenu = -1;
        confirmActive = false;
    }

    public static final void setPendingMenu(int menu) {
        pendingMenu = menu;
    }

    /**
     * Builds the menu stack for the current situation. In intro mode it loads intro images and
     * strings, mutes sound and opens the confirmation for item 9 if that item asks for one;
     * confirming activates item 9, whose command restores the sound settings.
     */
    public static final void enterMenu() {
        if (introActive) {
            loadImageGroup(4);
            loadStrings(2);
            options[0] = 0;
            confirmIfNeeded(9);
            return;
        }
        // Rows that fit between y 57 and the soft key line; with a 14-pixel font that is (207 - 14
        // - 57) / 14 = 9.
        visibleItems = (207 - fontHeight(0) - 57) / fontHeight(0);
        menuDone = false;
        resetMenuStack();
        // In a session the root is the in-game menu 2, or the menu asked for through resumeMenu,
        // and all sounds stop.
        if (inGame) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadImageGroup(0);
        loadStrings(0);
        // Unlock states are applied once, the first time the main menu opens.
        if (!menuInitialized) {
            initMenuState();
            menuInitialized = true;
        }
        // The main menu is always the root, so going back from pendingMenu lands on it.
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    public static final void clearMenuText() {
        menuText = null;
        confirmText = null;
    }

    /**
     * Returns true while the menu keeps running and false once menuDone is set. In intro mode it
     * starts the intro noise and sound once, unless the confirmation from enterMenu is still open.
     */
    public static final boolean updateMenu() {
        if (introActive) {
            if (!introStarted && !confirmActive) {
                startIntro();
                introStarted = true;
            }
            needRepaint = true;
            return true;
        }
        if (menuDone) return false;
        while (menuScroll > menuSelection) menuScroll--;
        while (menuScroll + visibleItems <= menuSelection) menuScroll++;
        if (menuType == 0) fontHeight(0);
        needRepaint = true;
        return true;
    }

    /**
     * Returns true when item may run now. An item whose value field is 1 opens a confirmation
     * instead, unless one is already open, in which case it runs: that is how menuCommand 13
     * re-activates confirmItem. The prompt is strings[27] with %1 replaced by the item's label.
     */
    public static final boolean confirmIfNeeded(int item) {
        short value = shortTable[138 + (item * 4 + 1)];
        if (!confirmActive && value == 1) {
            confirmActive = true;
            confirmItem = item;
            confirmText = replacePlaceholder(strings[27], strings[shortTable[138 + (item * 4 + 3)]], 1);
            // Laid out in the small font with outline, 166 wide and down to the soft key line, for
            // paging with confirmPage.
            layoutText(1024, confirmText, 166, 207 - fontHeight(0) - 57, false);
            confirmPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Applies action to item. Action 1 is the select binding, 2 and 3 come from the two side
     * bindings in menuKey and matter only for sliders (type 5), where they step the setting up or
     * down while 1 toggles it. Toggles and slider changes are saved at once, and switching option
     * 0 off stops sound.
     */
    public static final void activateItem(int item, int action) {
        short type = shortTable[138 + item * 4];
        short value = shortTable[138 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // 1 - x flips a 0/1 option.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            if (value == 0) stopAllSounds();
        }
        if (type == 5) {
            if (action == 1) changeSetting(value, 100);
            if (action == 2) changeSetting(value, 1);
            if (action == 3) changeSetting(value, -1);
            if (value == 0 && options[value] == 0) stopAllSounds();
            saveOptions();
        }
        if (type == 2 && action == 1 && confirmIfNeeded(item)) {
            menuCommand(item);
        }
        if (type == 3 && action == 1 && confirmIfNeeded(item)) {
            gameCommand(item);
        }
    }

    /**
     * Handles type 2 items by item number: 10 leaves the menu, 5 quits, 12 goes back, 13 and 14
     * answer a confirmation with 13 running the remembered item first, 7 resets high scores and
     * cup bests, 9 switches sound on at the saved volume or 64.
     */
    public static final void menuCommand(int command) {
        if (command == 10) menuDone = true;
        if (command == 5) quitApp();
        if (command == 12) popMenu();
        if (command == 13) {
            // confirmActive is still set during this call, so confirmIfNeeded lets the item run
            // instead of asking again.
            activateItem(confirmItem, 1);
            confirmActive = false;
        }
        if (command == 14) confirmActive = false;
        if (command == 7) {
            resetAllHighScores();
            clearBestScores();
        }
        if (command == 9) {
            options[1] = savedSound;
            if (options[1] == 0) options[1] = 64;
            options[0] = 1;
            updateVolume(options[1]);
        }
    }

    /**
     * Handles one key on the menu screens: confirmation answers and paging first, then the intro
     * skip, then by menuType. Binding 43 is compared as a single key value, the larger bindings
     * through shortTable lists.
     */
    public static final void menuKey(int key) {
        if (confirmActive) {
            if (keyMatches(key, 262148)) activateItem(13, 1);
            if (keyMatches(key, 43)) activateItem(14, 1);
            if (keyMatches(key, 131072) && --confirmPage < 0) confirmPage = 0;
            // Paging stops at the last page and, below, at the first.
            if (keyMatches(key, 131074) && ++confirmPage >= pageCount - 1) confirmPage = pageCount - 1;
            return;
        }
        if (introActive) {
            if (keyMatches(key, 327690)) {
                introActive = false;
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (menuType) {
            case 0: {
                int step = 0;
                if (keyMatches(key, 131072)) step = -1;
                if (keyMatches(key, 131074)) step = 1;
                // skip items that cannot be selected
                while (step != 0) {
                    blinkOn = true;
                    blinkTime = smoothTime;
                    menuSelection += step;
                    if (menuSelection < 0) menuSelection = menuItemCount - 1;
                    if (menuSelection >= menuItemCount) menuSelection = 0;
                    if (shortTable[138 + (menuItems[menuSelection] * 4 + 2)] == 0) step = 0;
                }
                int item = menuItems[menuSelection];
                // Only the select binding and the two side bindings activate an item; select gives
                // action 1, 131087 gives 2 and 131089 gives 3.
                if (!keyMatches(key, 262148) && !keyMatches(key, 131087) && !keyMatches(key, 131089)) break;
                int action = 1;
                if (!keyMatches(key, 262148)) {
                    if (keyMatches(key, 131087)) action = 2;
                    else if (keyMatches(key, 131089)) action = 3;
                }
                activateItem(item, action);
                break;
            }
            case 1:
                // Text screens scroll one line per key.
                if (keyMatches(key, 131074)) textScroll++;
                if (keyMatches(key, 131072)) textScroll--;
                // Clamping to maxScroll before clamping to 0 leaves textScroll at 0 when the text
                // fits on one page and maxScroll is negative.
                if (textScroll > maxScroll) textScroll = maxScroll;
                if (textScroll < 0) textScroll = 0;
                break;
            // The cup screen handles its own back key, so returning here skips the shared back
            // handling below.
            case 2:
                cupSelectKey(key, menuStack[menuDepth]);
                if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
                    blinkOn = true;
                    blinkTime = smoothTime;
                }
                return;
            default:
                break;
        }
        // Back at the root resumes the session or quits the application; deeper it pops one menu.
        if (keyMatches(key, 43)) {
            if (menuDepth == 0) {
                if (inGame) activateItem(10, 1);
                else activateItem(5, 1);
                return;
            }
            activateItem(12, 1);
        }
    }

    public static final void resetMenuStack() {
        menuDepth = -1;
    }

    /**
     * Reads menu menu's definition at base = shortTable[126 + menu], counted from shortTable[67]:
     * type, title string, then for lists an item count and item ids (skipping -1 and hidden
     * items), or for text screens a source and id. Source 1 is a string, with strings[2] appended
     * for menu 3, source 2 a high score table and source 3 the cup best scores.
     */
    public static final void buildMenu() {
        int menu = menuStack[menuDepth];
        short base = shortTable[126 + menu];
        menuType = shortTable[67 + base];
        menuTitle = shortTable[67 + (base + 1)];
        menuItemCount = 0;
        menuScroll = 0;
        if (menuType == 0) {
            for (int i = 3; i < shortTable[67 + (base + 2)] + 3; i++) {
                short item = shortTable[67 + (base + i)];
                if (item != -1 && shortTable[138 + (item * 4 + 2)] != 2) {
                    menuItems[menuItemCount] = item;
                    menuItemCount++;
                }
            }
            return;
        }
        if (menuType == 1) {
            short source = shortTable[67 + (base + 2)];
            short id = shortTable[67 + (base + 3)];
            switch (source) {
                case 1:
                    menuText = strings[id];
                    if (menu == 3) menuText = menuText + "\n\n" + strings[2];
                    break;
                case 2:
                    if (id < 256) menuText = highScoreText(id);
                    break;
                case 3:
                    if (id < 256) menuText = bestScoresText(id);
                    break;
                default:
                    break;
            }
            // Text screens use the small outlined font, 166 wide, down to the soft key line,
            // without remembering the layout.
            layoutText(1024, menuText, 166, 207 - fontHeight(0) - 57, false);
            textScroll = 0;
            menuItemCount++;
            return;
        }
        if (menuType == 2) initCupSelect(menu);
    }

    /**
     * Saves the current selection before going one level deeper; the arrays hold five levels.
     */
    public static final void pushMenu(int menu) {
        if (menuDepth >= 0) selectionStack[menuDepth] = menuSelection;
        menuDepth++;
        menuStack[menuDepth] = menu;
        menuSelection = 0;
        buildMenu();
    }

    /**
     * Rebuilds the previous level with its saved selection.
     */
    public static final void popMenu() {
        menuDepth--;
        menuSelection = selectionStack[menuDepth];
        buildMenu();
    }

    /**
     * Centres each arrow on x 88 in the soft key row and draws it twice, first in colour 0 and
     * then one pixel up and right in colour -1, so the first copy shows as an edge.
     */
    public static final void drawUpDownArrows(boolean up, boolean down) {
        int y = 207 - fontHeight(0) + (fontHeight(0) >> 1);
        int size = fontHeight(0) >> 1;
        screen.setColor(0);
        if (up) fillTriangle(screen, 88 - size, y - 1, 88, y - size - 1, 88 + size, y - 1);
        if (down) fillTriangle(screen, 88 - size, y + 1, 88, y + size + 1, 88 + size, y + 1);
        y--;
        screen.setColor(-1);
        if (up) fillTriangle(screen, 89 - size, y - 1, 89, y - size - 1, 89 + size, y - 1);
        if (down) fillTriangle(screen, 89 - size, y + 1, 89, y + size + 1, 89 + size, y + 1);
    }

    public static final void drawLeftRightArrows(boolean left, boolean right) {
        int y = 207 - fontHeight(0) + (fontHeight(0) >> 1);
        int size = fontHeight(0) >> 1;
        // The arrow tip distance is made odd.
        int width = (size & 1) != 0 ? size : size + 1;
        screen.setColor(0);
        if (left) fillTriangle(screen, 87, y - size, 88 - width, y, 87, y + size);
        if (right) fillTriangle(screen, 89, y - size, 88 + width, y, 89, y + size);
        y--;
        screen.setColor(-1);
        if (left) fillTriangle(screen, 88, y - size, 89 - width, y, 88, y + size);
        if (right) fillTriangle(screen, 90, y - size, 89 + width, y, 90, y + size);
    }

    /**
     * Labels come from strings; -1 leaves that side empty.
     */
    public static final void drawSoftKeys(int left, int right) {
        outlineColor = 0;
        screen.setColor(6336767);
        if (left != -1) drawText(screen, 1024, strings[left], 2, 207 - fontHeight(0), Graphics.TOP | Graphics.LEFT);
        if (right != -1) drawText(screen, 1024, strings[right], 174, 207 - fontHeight(0), Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws whichever menu screen is active: the confirmation, the intro, or the top menu by type.
     */
    public static final void drawMenu() {
        setClipRect(screen, 0, 0, 176, 208);
        if (confirmActive) {
            drawMenuBackground();
            outlineColor = 0;
            screen.setColor(16777215);
            drawTextLines(screen, 1024, 5, 57, confirmPage * linesPerPage);
            drawUpDownArrows(confirmPage > 0, confirmPage < pageCount - 1);
            drawSoftKeys(25, 26);
            return;
        }
        if (introActive) {
            drawIntro();
            drawSoftKeys(70, -1);
            return;
        }
        drawMenuBackground();
        int y = 57;
        int leftKey = -1;
        int rightKey;
        // Right soft key label: back below the root, resume in a session, otherwise exit.
        if (menuDepth > 0) rightKey = 29;
        else if (inGame) rightKey = 32;
        else rightKey = 31;
        switch (menuType) {
            case 0:
                for (int row = menuScroll; row < menuItemCount && row - menuScroll < visibleItems; row++) {
                    int base = menuItems[row] * 4;
                    short type = shortTable[138 + base];
                    short value = shortTable[138 + (base + 1)];
                    short state = shortTable[138 + (base + 2)];
                    short label = shortTable[138 + (base + 3)];
                    String text = strings[label];
                    int color = 6336767;
                    // Toggle items show their label followed by strings[33] when the option is 1
                    // and strings[34] otherwise.
                    if (type == 4) {
                        String prefix = text + " : ";
                        if (options[value] == 1) text = prefix + strings[33];
                        else text = prefix + strings[34];
                    }
                    int x = 88;
                    // Centres label plus the 44-pixel slider on x 88; the label is drawn centred
                    // at x so its right end meets sliderX. Setting 0 shows options[1], the volume.
                    if (type == 5) {
                        text = text + " : ";
                        int labelWidth = textWidth(1024, text);
                        int sliderX = 88 - (labelWidth + sliderWidth(value) >> 1) + labelWidth;
                        x = sliderX - (labelWidth >> 1);
                        if (value == 0) drawSlider(screen, sliderX, y, sliderWidth(1), fontHeight(0), options[1], 1);
                        else drawSlider(screen, sliderX, y, sliderWidth(value), fontHeight(0), options[value], value);
                        if (row == menuSelection) drawLeftRightArrows(true, true);
                    }
                    // State 1 items get their own colour and never the selection highlight; the
                    // selected row sets the left key label, 28 for commands or 30 for toggles and
                    // sliders.
                    if (state == 1) {
                        color = 6316128;
                    } else if (row == menuSelection) {
                        color = 16777215;
                        if (type != 4 && type != 5) leftKey = 28;
                        else leftKey = 30;
                    }
                    outlineColor = 0;
                    screen.setColor(color);
                    drawText(screen, 1024, text, x, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontHeight(0) + 1;
                }
                // Arrows show when rows exist above or below the visible window.
                drawUpDownArrows(menuScroll > 0, menuScroll < menuItemCount - visibleItems);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                screen.setColor(6336767);
                drawTextLines(screen, 1024, 5, 57, textScroll);
                drawUpDownArrows(textScroll > 0, textScroll < maxScroll);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                drawCupSelect(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    /**
     * Only setting 0, the volume in options[1], is handled. Step 100 toggles between 0 and 64,
     * positive steps add 8 and wrap past 64 to 0, negative steps subtract 8 and wrap below 0 to
     * 64: 56 + 8 gives 64, 64 + 8 gives 0. options[0] is then set to match a nonzero volume.
     */
    public static final void changeSetting(int setting, int step) {
        if (setting == 0) {
            if (step == 100) {
                if (options[1] > 0) options[1] = 0;
                else options[1] = 64;
            } else if (step > 0) {
                if ((options[1] += 8) > 64) options[1] = 0;
            } else if ((options[1] -= 8) < 0) {
                options[1] = 64;
            }
            if (options[1] == 0) options[0] = 0;
            else options[0] = 1;
            updateVolume(options[1]);
        }
    }

    /**
     * Every setting uses a 44-pixel slider.
     */
    public static final int sliderWidth(int setting) {
        return 44;
    }

    /**
     * Eight segments each width / 8 pixels wide with a one-pixel gap; segment i is lit when value
     * * 8 >> 6 > i, so 32 lights four and 64 lights all eight.
     */
    public static final void drawSlider(Graphics g, int x, int y, int width, int height, int value, int setting) {
        int step = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            if (value * 8 >> 6 > i) g.setColor(-1);
            else g.setColor(-12303292);
            g.fillRect(x + i * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }
    }

    /**
     * Inserts score into table and returns its row 0 to 9, or -1 when it does not beat the tenth
     * score or the same id already holds a better row. Rows are sorted by score descending, and an
     * equal score goes below existing ones since only a strictly greater score takes a row. Id 0
     * always inserts, shifting the rows below down and dropping the tenth.
     */
    public static final int addHighScore(int table, String date, int score, int extra, int id, String name) {
        if (scoreTable != table || scoreValues == null) loadHighScores(table);
        int result = -1;
        int pos = 0;
        while (pos < 10) {
            if (score <= scoreValues[pos]) {
                pos++;
                continue;
            }
            if (id == 0) {
                for (int i = 8; i >= pos; i--) {
                    for (int j = 0; j < 5; j++) scoreValues[i + 1 + 10 * j] = scoreValues[i + 10 * j];
                    for (int j = 0; j < 2; j++) scoreNames[i + 1 + 10 * j] = scoreNames[i + 10 * j];
                }
            } else {
                // A nonzero id moves its own earlier entry rather than adding a second row for it.
                int existing = -1;
                for (int i = 0; i < 10; i++) {
                    if (scoreValues[i + 40] == id) existing = i;
                }
                if (existing == -1) {
                    for (int i = 8; i >= pos; i--) {
                        for (int j = 0; j < 5; j++) scoreValues[i + 1 + 10 * j] = scoreValues[i + 10 * j];
                        for (int j = 0; j < 2; j++) scoreNames[i + 1 + 10 * j] = scoreNames[i + 10 * j];
                    }
                } else {
                    // The id already ranks higher, so nothing changes.
                    if (existing < pos) break;
                    // Shifting only rows pos to existing - 1 overwrites the old entry, so the id
                    // keeps one row; when existing equals pos the row is simply rewritten.
                    if (existing > pos) {
                        for (int i = existing - 1; i >= pos; i--) {
                            for (int j = 0; j < 5; j++) scoreValues[i + 1 + 10 * j] = scoreValues[i + 10 * j];
                            for (int j = 0; j < 2; j++) scoreNames[i + 1 + 10 * j] = scoreNames[i + 10 * j];
                        }
                    }
                }
            }
            // Default text is the current day and month without padding and the year as two
            // digits, with a leading zero below 10.
            if (date == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                int year = calendar.get(Calendar.YEAR) - 2000;
                date = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
                        + (year < 10 ? "0" + year : "" + year);
            }
            scoreValues[pos] = score;
            // Provisional rank; all ranks are recomputed below.
            scoreValues[pos + 10] = pos;
            scoreValues[pos + 20] = extra;
            scoreValues[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreValues[pos + 40] = id;
            scoreNames[pos] = date;
            scoreNames[pos + 10] = name == null ? "" : name;
            result = pos;
            break;
        }
        if (result < 0) return -1;
        // equal scores share a rank
        int rank = 1;
        int lastScore = -1;
        for (int i = 0; i < 10; i++) {
            // Sharing applies only when the later row has a nonzero id: scores 900, 900, 800 with
            // ids 0, 7, 0 get ranks 1, 1, 3.
            if (scoreValues[i] == lastScore && scoreValues[i + 40] != 0) {
                scoreValues[i + 10] = rank;
            } else {
                scoreValues[i + 10] = i + 1;
                rank = i + 1;
                lastScore = scoreValues[i];
            }
        }
        saveHighScores();
        return result;
    }

    /**
     * Makes table the loaded one and reads its 50 ints and 20 UTF strings from a store named from
     * a prefix and the table number. Returns true whenever the record exists, even if reading
     * stopped part way; without a record the table is reset to defaults and saved, and false is
     * returned.
     */
    public static final boolean loadHighScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        byte[] data = loadRecord("420" + scoreTable);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < scoreValues.length; i++) scoreValues[i] = in.readInt();
                for (int i = 0; i < scoreNames.length; i++) scoreNames[i] = in.readUTF();
                return true;
            } catch (Exception ex) {}
            return true;
        }
        resetHighScores(table);
        return false;
    }

    /**
     * Writes the loaded table in the format loadHighScores reads; false when no table is loaded or
     * storing fails.
     */
    public static final boolean saveHighScores() {
        if (scoreTable < 0) return false;
        ByteArrayOutputStream bytes;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < scoreValues.length; i++) out.writeInt(scoreValues[i]);
            for (int i = 0; i < scoreNames.length; i++) out.writeUTF(scoreNames[i]);
        } catch (Exception ex) {
            return false;
        }
        return saveRecord("420" + scoreTable, bytes.toByteArray());
    }

    /**
     * The loop covers table 0 only; afterwards scoreTable names the table that was loaded before.
     */
    public static final void resetAllHighScores() {
        int saved = scoreTable;
        for (int i = 0; i < 1; i++) resetHighScores(i);
        scoreTable = saved;
    }

    /**
     * Defaults: scores 10000 down to 1000, ranks 1 to 10, names from strings, extra -1, owner id 0
     * and the current time.
     */
    public static final void resetHighScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        for (int i = 0; i < 10; i++) {
            scoreValues[i + 10] = i + 1;
            scoreValues[i] = defaultScore(table, i);
            scoreValues[i + 20] = defaultExtra(table, i);
            scoreNames[i] = defaultName(table, i);
            scoreValues[i + 40] = 0;
            scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[i + 10] = "";
        }
        saveHighScores();
    }

    public static final int currentSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Builds two-column text for layoutText: each row starts with the left-line marker, then rank
     * and scoreNames[i], then the column marker and the score.
     */
    public static final String highScoreText(int table) {
        if (scoreTable != table) loadHighScores(table);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            text.append('\u0014');
            text.append(scoreValues[i + 10]);
            text.append(' ');
            text.append(scoreNames[i]);
            text.append('\u0015');
            text.append(scoreValues[i]);
        }
        return text.toString();
    }

    // '\n' breaks a line, '\u0014' starts left-aligned lines, '\u0016' centred lines,
    // '\u0015' right-aligned lines or, after '\u0014', a right-aligned value column
    public static final void layoutText(int font, String text, int width, int height, boolean remember) {
        // Remembered layouts are the ones run rebuilds after returning from the menus.
        if (remember) {
            layoutFont = font;
            layoutSource = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = Graphics.TOP | Graphics.HCENTER;
        for (int i = 0; i < 100; i++) {
            lineTexts[i] = null;
            lineValues[i] = null;
        }
        System.gc();
        wrapWidth = width;
        // At least one line per page, even when height is smaller than a line.
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) linesPerPage = 1;
        lineCount = 0;
        boolean inColumn = false;
        String columnLabel = null;
        int columnPos = -1;
        boolean hasText = false;
        for (; pos < text.length(); pos++) {
            char ch = text.charAt(pos);
            boolean breakLine = false;
            boolean backUp = false;
            int lineEnd = pos;
            int nextAnchor = -1;
            if (ch == '\n') {
                breakLine = true;
            } else if (ch == '\u0014') {
                breakLine = true;
                nextAnchor = Graphics.TOP | Graphics.LEFT;
            } else if (ch == '\u0016') {
                breakLine = true;
                nextAnchor = Graphics.TOP | Graphics.HCENTER;
            } else if (ch == '\u0015') {
                // In a left-aligned line this marker ends the label: the label is saved, the
                // marker counts as a space, and the text after it up to the line end becomes the
                // right-aligned value.
                if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                    inColumn = true;
                    columnLabel = text.substring(lineStart + 1, pos);
                    columnPos = pos;
                    ch = ' ';
                } else {
                    breakLine = true;
                    nextAnchor = Graphics.TOP | Graphics.RIGHT;
                }
            } else {
                hasText = true;
            }
            // A marker at the start of a line only switches the anchor; lineStart++ steps over it
            // so no empty line is produced.
            if (!hasText && nextAnchor != -1) {
                anchor = nextAnchor;
                breakLine = false;
                nextAnchor = -1;
                lineStart++;
            } else if (!breakLine) {
                // Measures from the line start up to but not including pos; once that reaches
                // wrapWidth the line breaks at the last space, or before the column value, which
                // continues on a right-aligned line, or mid-word when there was no space.
                if (textWidth(font, text.substring(lineStart + 1, pos)) >= wrapWidth) {
                    breakLine = true;
                    if (inColumn) {
                        inColumn = false;
                        lineEnd = columnPos;
                        nextAnchor = Graphics.TOP | Graphics.RIGHT;
                    } else if (lastSpace != -1) {
                        lineEnd = lastSpace;
                    } else {
                        // Mid-word, the line ends before the character at pos - 1; backUp below
                        // moves lineStart back one so that character begins the next line instead
                        // of being dropped like a separator.
                        lineEnd = pos - 1;
                        backUp = true;
                    }
                }
            }
            if (ch == ' ') lastSpace = pos;
            // The last character closes the final line, taking the text to its end.
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }
            if (breakLine) {
                if (inColumn) {
                    lineTexts[lineCount] = columnLabel;
                    lineValues[lineCount] = text.substring(columnPos + 1, lineEnd);
                    lineAnchors[lineCount] = -65535;
                    inColumn = false;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                // pos is set to lineEnd so the loop increment steps past the separator; for a
                // space or a newline the separator is dropped.
                lineStart = lineEnd;
                pos = lineEnd;
                if (backUp) lineStart--;
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (nextAnchor != -1) anchor = nextAnchor;
            }
        }
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) pageCount++;
        maxScroll = lineCount - linesPerPage;
        System.gc();
    }

    /**
     * Draws up to linesPerPage lines from firstLine in an area wrapWidth wide starting at x:
     * centred lines at x + wrapWidth / 2, right-aligned lines ending at x + wrapWidth, column
     * lines with the label at x and the value right-aligned at x + wrapWidth.
     */
    public static final void drawTextLines(Graphics g, int font, int x, int y, int firstLine) {
        int line = firstLine;
        while (line < firstLine + linesPerPage && line < lineCount) {
            if (line >= 0 && line < 100) {
                int anchor = lineAnchors[line];
                int lineX = x;
                boolean column = false;
                if (anchor == -65535) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                    column = true;
                }
                if ((anchor & Graphics.HCENTER) != 0) lineX = x + (wrapWidth >> 1);
                if ((anchor & Graphics.RIGHT) != 0) lineX = x + wrapWidth;
                drawText(g, font, lineTexts[line], lineX, y, anchor);
                if (column) drawText(g, font, lineValues[line], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
                y += fontHeight(font);
            }
            line++;
        }
    }

    /**
     * shortTable[228] and [232] are the state fields (138 + item * 4 + 2) of items 22 and 23, the
     * second and third cups: each becomes selectable once the previous cup is completed in
     * options[4] or options[5], else state 1. Item 16 becomes a game command when options[6] is
     * set, otherwise it opens menu 11. Item 0, state at shortTable[140], is listed only while
     * options[11] is positive.
     */
    public static final void updateUnlocks() {
        shortTable[228] = (short) (1 - options[4]);
        shortTable[232] = (short) (1 - options[5]);
        if (options[6] == 1) setMenuItem(16, 3, 0);
        else setMenuItem(16, 1, 11);
        int state = 2;
        if (options[11] > 0) state = 0;
        shortTable[140] = (short) state;
    }

    public static final void initMenuState() {
        noise = null;
        stopAllSounds();
        updateUnlocks();
    }

    /**
     * Sets the difficulty and ends the menu, so run starts the race with the mode set earlier.
     */
    public static final void startGame(int level) {
        setDifficulty(level);
        menuDone = true;
    }

    public static final void clearBestScores() {
        options[7] = 0;
        options[8] = 0;
        options[9] = 0;
    }

    /**
     * Handles type 3 items by item number: 17 and 18 start at difficulty 0 or 1; 21 to 23 pick cup
     * 0 to 2, remember it in options[12] and open menu 10 for a completed cup or start at
     * difficulty 0; 16 starts mode 1 at track 0; 0 continues mode 1 from options[11] - 1; 11 ends
     * the session; 10 resumes it.
     */
    public static final void gameCommand(int command) {
        tipsEnabled = true;
        if (command == 17 || command == 18) startGame(command - 17);
        if (command == 11) {
            menuDone = true;
            endGame();
        }
        if (command >= 21 && command <= 23) {
            int cup = command - 21;
            options[12] = (byte) cup;
            setGameMode(0, cup);
            if (options[4 + cup] == 1) pushMenu(10);
            else startGame(0);
        }
        if (command == 16) {
            setGameMode(1, 0);
            setDifficulty(0);
            menuDone = true;
        }
        if (command == 0) {
            setGameMode(1, options[11] - 1);
            setDifficulty(0);
            menuDone = true;
        }
        if (command == 10) {
            // Resuming during the countdown or the race shows strings[94] as a modal message, so
            // the race stays paused until it is dismissed; action -1 matches no case in
            // advanceStage.
            if (!messageShown && (raceState == 2 || raceState == 3)) showMessage(strings[94], true, -1, -1);
            menuDone = true;
        }
    }

    /**
     * Fills noise with frames 0 to 4 and plays intro sound 4 once.
     */
    public static final void startIntro() {
        noise = new byte[1024];
        int last = -1;
        for (int i = 0; i < 1024; i++) {
            int value = last;
            // never repeat the previous frame
            while (value == last) value = nextRandom() % 5;
            noise[i] = (byte) value;
            last = value;
        }
        playSound(4, 128, 1);
    }

    /**
     * Animates the intro in 2000 ms phases from smoothTime: 0 and 1 show only the background, 2
     * slides logo 67 in from the right, 3 and 4 hold it, 5 slides it out left and then shows
     * strings[73], 7 to 12 do the same for logo 66 while a face sprite slides in, 12 adds the
     * caption, 13 moves the face off right while the open area widens, and 14 queues the key value
     * in shortTable[4] as if pressed.
     */
    public static final void drawIntro() {
        if (introStartTime == -1) introStartTime = smoothTime;
        int time = smoothTime - introStartTime;
        int topY = 48;
        int bottomY = 160;
        int logoOffset = 0;
        int logo = -1;
        int driverX = -65536;
        boolean showCaption = false;
        boolean showBanner = false;
        int phase = time / 2000;
        int phaseTime = time - 2000 * phase;
        switch (phase) {
            case 0:
            case 1:
                logo = -1;
                break;
            case 2:
                logo = 67;
                // (2000 - t) * 176 >> 10 runs from about 343 pixels at the phase start to 0 at its
                // end.
                logoOffset = (2000 - phaseTime) * 176 >> 10;
                if (logoOffset < 0) logoOffset = 0;
                break;
            case 3:
            case 4:
                logo = 67;
                logoOffset = 0;
                break;
            case 5:
                logo = 67;
                logoOffset = -(phaseTime * 176 >> 10);
                if (phaseTime > 1000) showBanner = true;
                break;
            case 6:
                showBanner = true;
                break;
            case 7:
                logo = 66;
                logoOffset = (2000 - phaseTime) * 176 >> 10;
                break;
            case 8:
                logo = 66;
                logoOffset = 0;
                break;
            case 9:
                logo = 66;
                logoOffset = 0;
                break;
            case 10:
            case 11:
                // Moves one pixel per 16 ms from -44 and stops at 0, reached 704 ms into phase 10.
                driverX = (phaseTime + 2000 * (phase - 10) >> 4) - 44;
                if (driverX > 0) driverX = 0;
                logo = 66;
                logoOffset = 0;
                break;
            case 12:
                driverX = 0;
                logo = 66;
                logoOffset = -(phaseTime * 176 >> 10);
                showCaption = true;
                break;
            case 13:
                driverX = phaseTime * phaseTime * 176 >> 21;
                break;
            case 14:
                instance.keyPressed(shortTable[4] - 50);
                return;
            default:
                break;
        }
        // Once the face has moved right, the open area's edges spread by a quarter of its x.
        if (driverX > 0) {
            bottomY = 160 + (driverX >> 2);
            topY = 48 - (driverX >> 2);
        }
        // Fifteen bands 13 pixels apart, each blended 16/256 further toward the second colour;
        // before phase 2 all are drawn, afterwards only those touching the open area between topY
        // and bottomY.
        for (int band = 0; band < 15; band++) {
            int bandTop = band * 208 >> 4;
            int bandBottom = (band + 1) * 208 >> 4;
            if (phase < 2 || bandBottom >= topY && bandTop <= bottomY) {
                screen.setColor(blendColor(1079247, 9568, band << 4));
                screen.fillRect(0, bandTop, 176, bandBottom);
            }
        }
        int roadBottom = bottomY;
        int roadTop = topY;
        int row = 3;
        // Rows of sprites 37 pixels apart fill the space outside the open middle, 24 pixels per
        // row outward; each row scrolls faster than the one inside it, and rows above and below
        // scroll in opposite directions, taking frames from noise.
        while (bottomY < 208) {
            int leftX = -((time * row >> 5) % 37);
            int rightX = -((Integer.MAX_VALUE - time * row >> 5) % 37);
            int leftBase = 100 + row * 51;
            int rightBase = 100 + row * 171;
            int leftIndex = (time * row >> 5) / 37 + leftBase;
            int rightIndex = (Integer.MAX_VALUE - time * row >> 5) / 37 + rightBase;
            int rightLimit = rightBase + 1813753;
            while (leftX < 176 || rightX < 176) {
                byte leftFrame = 4;
                if (leftIndex - leftBase > 13) leftFrame = noise[leftIndex % 1024];
                if (leftIndex - leftBase > 6) drawSprite(screen, 61 + leftFrame, leftX, topY, Graphics.BOTTOM | Graphics.LEFT, 0);
                byte rightFrame = 4;
                if (rightIndex - rightLimit < -11) rightFrame = noise[rightIndex % 1024];
                if (rightIndex - rightLimit < -5) drawSprite(screen, 61 + rightFrame, rightX, bottomY, Graphics.TOP | Graphics.LEFT, 0);
                leftX += 37;
                rightX += 37;
                leftIndex++;
                rightIndex++;
            }
            bottomY += 24;
            topY -= 24;
            row++;
        }
        int lineY = roadTop;
        if (roadTop < 43) lineY = 43;
        screen.setColor(37119);
        for (int i = 0; i < 3; i++) {
            // Line i grows to full width at 1000 * (i + 2) ms, drawn inward from both ends.
            int cut = 1000 * (i + 2) - time >> 3;
            if (cut < 0) cut = 0;
            screen.fillRect(0, lineY + (i + 1) * 3, 176 - cut, 1);
            screen.fillRect(cut, roadBottom - (i + 1) * 3, 176 - cut, 1);
        }
        if (logo != -1) drawSprite(screen, logo, 88 + logoOffset, 104, Graphics.VCENTER | Graphics.HCENTER, 0);
        // A change time more than a second ahead, left from an earlier clock, is dropped; the next
        // change comes 100 ms plus the product of three random digits later, at most 829 ms.
        if (nextFaceChange > time + 1000) nextFaceChange = 0;
        if (time > nextFaceChange) {
            nextFaceChange = time + nextRandom() % 10 * (nextRandom() % 10) * (nextRandom() % 10) + 100;
            faceFrame = nextRandom() % 4;
            faceDetail = nextRandom() % 4;
        }
        if (driverX != -65536) drawSprite(screen, 16 + faceFrame, driverX, roadBottom - 9, Graphics.BOTTOM | Graphics.LEFT, 0);
        screen.setColor(16777215);
        int textY = 104 - (fontHeight(0) >> 1);
        if (showCaption) {
            drawText(screen, 1024, strings[71], 110, textY - fontHeight(0), Graphics.TOP | Graphics.HCENTER);
            drawText(screen, 1024, strings[72], 110, textY + fontHeight(0), Graphics.TOP | Graphics.HCENTER);
        }
        if (showBanner) drawText(screen, 1024, strings[73], 88, textY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * In a session the menu title is drawn in the medium outlined font; outside one, sprite 0 is
     * drawn at the top unless a confirmation is open.
     */
    public static final void drawMenuBackground() {
        drawBackground();
        if (inGame) {
            screen.setColor(16777215);
            drawText(screen, 1025, strings[menuTitle], 88, 13, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (!confirmActive) drawSprite(screen, 0, 88, 1, Graphics.TOP | Graphics.HCENTER, 0);
    }

    /**
     * strings[12 + cup] with %1 replaced by that cup's best points.
     */
    public static final void updateCupScoreText(int cup) {
        cupScoreText = replacePlaceholder(strings[12 + cup], "" + options[7 + cup], 1);
    }

    /**
     * %1 to %3 are the three cup bests and %4 their sum.
     */
    public static final String bestScoresText(int id) {
        String[] values = {"" + options[7], "" + options[8], "" + options[9], "" + (options[7] + options[8] + options[9])};
        return replacePlaceholders(strings[11], values);
    }

    /**
     * Draws the map with the chosen cup highlighted and no current node, the title, then the best
     * score line when item 21 + cup is selectable or strings[16] otherwise; only a selectable cup
     * gets a left soft key.
     */
    public static final void drawCupSelect(int menu) {
        drawCupMap(menuSelection, -1);
        int item = 21 + menuSelection;
        short state = shortTable[138 + (item * 4 + 2)];
        screen.setColor(16777215);
        drawText(screen, 1025, strings[15], 88, 13, Graphics.TOP | Graphics.HCENTER);
        String text;
        if (state == 0) text = cupScoreText;
        else text = strings[16];
        // >> binds after +, so with small font height h this is (356 - 2h) >> 1 = 178 - h, 164 for
        // h = 14; the cap keeps it at most 207 - 2h, since fontHeight(1024) masks to the small
        // font.
        int y = 207 - fontHeight(0) + 58 + 91 - fontHeight(0) >> 1;
        if (y > 207 - fontHeight(0) - fontHeight(1024)) y = 207 - fontHeight(0) - fontHeight(1024);
        screen.setColor(6336767);
        outlineColor = 0;
        drawText(screen, 1024, text, 88, y, Graphics.TOP | Graphics.HCENTER);
        drawUpDownArrows(true, true);
        if (state == 0) {
            drawSoftKeys(3, 29);
            return;
        }
        drawSoftKeys(-1, 29);
    }

    /**
     * Watches for six key values pressed in order; completing them marks all three cups completed,
     * toggles cheatOn and saves. Any other key restarts the sequence.
     */
    public static final void cupSelectKey(int key, int menu) {
        int[] cheatKeys = {92, 85, 104, 105, 102, 85};
        if (key == cheatKeys[cheatStep]) {
            cheatStep++;
            if (cheatStep == cheatKeys.length) {
                options[4] = 1;
                options[5] = 1;
                options[6] = 1;
                updateUnlocks();
                cheatStep = 0;
                cheatOn = !cheatOn;
                saveOptions();
            }
        } else {
            cheatStep = 0;
        }
        int step = 0;
        // Here 131072 moves to the next cup, the opposite of list menus, wrapping over the three
        // cups.
        if (keyMatches(key, 131072)) step = 1;
        if (keyMatches(key, 131074)) step = -1;
        if (step != 0) {
            menuSelection += step;
            if (menuSelection < 0) menuSelection = 2;
            if (menuSelection >= 3) menuSelection = 0;
            updateCupScoreText(menuSelection);
        }
        if (keyMatches(key, 262148)) {
            int item = 21 + menuSelection;
            // Only a selectable cup can be started.
            if (shortTable[138 + (item * 4 + 2)] == 0) activateItem(item, 1);
        }
        if (keyMatches(key, 43)) activateItem(12, 1);
    }

    /**
     * Starts on the cup chosen last time and plays sound 5.
     */
    public static final void initCupSelect(int menu) {
        menuSelection = options[12];
        updateCupScoreText(menuSelection);
        playSound(5, 128, 1);
    }

    public static final int absInt(int x) {
        return (x < 0) ? -x : x;
    }

    /**
     * Absolute value of the next int from a Random created on first use; callers take % n for
     * small ranges.
     */
    public static final int nextRandom() {
        if (rng == null) rng = new Random();
        return absInt(rng.nextInt());
    }

    /**
     * Picks map trackIndex % 9 of the nine loaded by loadGameData and loads the image group of
     * tileset 1 to 3, whose tile images start at tileImageBase.
     */
    public static final void loadTrack() {
        tileMap = tileMaps[trackIndex % 9];
        aiMap = aiMaps[trackIndex % 9];
        if (tileset == 1) {
            loadImageGroup(7);
            tileImageBase = 111;
        }
        if (tileset == 2) {
            loadImageGroup(6);
            tileImageBase = 87;
        }
        if (tileset == 3) {
            loadImageGroup(3);
            tileImageBase = 37;
        }
    }

    /**
     * Clamps to the 140 by 20 map, so reads beyond an edge return the border tile.
     */
    public static final int tileAt(int x, int y) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= 140) x = 139;
        if (y >= 20) y = 19;
        return tileMap[x + y * 140];
    }

    /**
     * Same clamping as tileAt, on the AI hint map.
     */
    public static final int aiAt(int x, int y) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= 140) x = 139;
        if (y >= 20) y = 19;
        return aiMap[x + y * 140];
    }

    public static final void drawTiles() {
        // World units are 256 per tile and tiles are 32 pixels, so pixels are units * 32 >> 8.
        // Adding 2097152, a multiple of 32, keeps % positive: cameraX 300 gives 37 pixels, firstX
        // -5 and first column tile 1.
        int firstX = -(((cameraX * 32 >> 8) + 2097152) % 32);
        int firstY = -(((cameraY * 32 >> 8) + 2097152) % 32);
        int tileX = cameraX >> 8;
        int tileY = cameraY >> 8;
        for (int y = firstY; y <= 178; y += 32) {
            int tx = tileX;
            for (int x = firstX; x <= 176; x += 32) {
                // Map tile numbers start at 1, hence the - 1.
                drawSprite(screen, tileImageBase + tileAt(tx, tileY) - 1, x, y, Graphics.TOP | Graphics.LEFT, 0);
                tx++;
            }
            tileY++;
        }
    }

    /**
     * Places the seven cars on their start spots and clears their motion. carState holds 18 fields
     * of seven entries; as used here: 0 and 7 fall drift, 14 fall height, 21 and 28 velocity, 35
     * and 42 position in world units, 49 draw order, 56 a timer, 63 and 70 last tile, 77 and 84
     * respawn point, 91 animation state, 98 finishing place or -1, 112 previous x velocity, 119
     * engine power.
     */
    public static final void resetCars() {
        if (!carsAllocated) {
            carState = new int[126];
            wasColliding = new boolean[7];
            colliding = new boolean[7];
            carsAllocated = true;
        }
        for (int i = 0; i < 7; i++) {
            carState[49 + i] = i;
            carState[21 + i] = 0;
            carState[112 + i] = 0;
            carState[28 + i] = 0;
            // Start spots are 4 tiles right and 8 down plus the loaded per-car offsets.
            carState[35 + i] = 1024 + startX[i];
            carState[42 + i] = 2048 + startY[i];
            carState[77 + i] = carState[35 + i];
            carState[84 + i] = carState[42 + i];
            carState[63 + i] = carState[35 + i] >> 8;
            carState[70 + i] = carState[42 + i] >> 8;
            // Timers start 256 apart per car.
            carState[56 + i] = i << 8;
            carState[i] = 0;
            carState[7 + i] = 0;
            carState[14 + i] = 0;
            carState[91 + i] = 4;
            carState[105 + i] = i;
            carState[98 + i] = -1;
            colliding[i] = false;
            wasColliding[i] = false;
            // Opponent power grows by 5 per car index, by 6 at difficulty 1 and by 1.5 per later
            // track: car 1 at difficulty 0 on track 0 gets 110 - 25 - 6 - 12 - 5 = 62. The player
            // is then set to 110.
            carState[119 + i] = 110 - (6 - i) * 5 - (1 - difficulty) * 6 - ((8 - trackIndex) * 3 >> 1) - 5;
        }
        carState[105] = 0;
        carState[119] = 110;
        lastCrashTime = 0;
    }

    /**
     * Advances all cars in fixed 30 ms steps: player input, tile effects, engine force and
     * friction, movement and contacts; after the steps it emits skid particles, hands out
     * finishing places and updates falls and animation.
     */
    public static final void updateCars() {
        int steerX = 0;
        int steerY = 0;
        // Diagonal key values count on both axes.
        if (isKeyDown(131095) || isKeyDown(101) || isKeyDown(99)) steerY--;
        if (isKeyDown(131097) || isKeyDown(107) || isKeyDown(105)) steerY++;
        if (isKeyDown(131091) || isKeyDown(101) || isKeyDown(107)) steerX++;
        if (isKeyDown(131093) || isKeyDown(99) || isKeyDown(105)) steerX--;
        // x velocity before this frame, compared below for skid particles.
        for (int i = 0; i < 7; i++) carState[112 + i] = carState[21 + i];
        int targetX = (steerX - 1) * 176;
        int targetY = steerY * 208;
        // Eases the offset one eighth of the way to its target each frame; the x target is -176
        // without horizontal input, 0 when steering positive and -352 when steering negative.
        cameraOffsetX = cameraOffsetX * 7 + targetX >> 3;
        cameraOffsetY = cameraOffsetY * 7 + targetY >> 3;
        physicsTime += timeDelta;
        // fixed 30 ms physics steps
        while (physicsTime > 30) {
            physicsTime -= 30;
            for (int car = 0; car < 7; car++) {
                // Falling cars (state 5) skip physics until respawned.
                if (carState[91 + car] != 5) {
                    int tileY = carState[42 + car] >> 8;
                    int tileX = carState[35 + car] >> 8;
                    int dirX = 0;
                    int dirY = 0;
                    // Once speed on an axis passes 8192 the car looks one tile ahead on it, which
                    // steers the opponents.
                    if (carState[21 + car] > 8192) dirX = 1;
                    if (carState[21 + car] < -8192) dirX = -1;
                    if (carState[28 + car] > 8192) dirY = 1;
                    if (carState[28 + car] < -8192) dirY = -1;
                    int aheadX = tileX + dirX;
                    int aheadY = tileY + dirY;
                    int ground = tileTypes[tileAt(tileX, tileY)];
                    // Moved diagonally into a new tile: if either tile beside the corner makes
                    // cars fall, the car falls.
                    if (tileX != carState[63 + car] && tileY != carState[70 + car]) {
                        int sideA = tileTypes[tileAt(tileX, carState[70 + car])];
                        int sideB = tileTypes[tileAt(carState[63 + car], tileY)];
                        if (sideA == 3 || sideB == 3) {
                            carState[91 + car] = 5;
                            carState[56 + car] = gameTime;
                        }
                    } else if (ground == 3) {
                        boolean vertical = false;
                        int side = 1;
                        if (tileY > carState[70 + car]) {
                            vertical = true;
                            side = 1;
                        } else if (tileY < carState[70 + car]) {
                            vertical = true;
                            side = 0;
                        } else if (tileX > carState[63 + car]) {
                            vertical = false;
                            side = 1;
                        } else if (tileX < carState[63 + car]) {
                            vertical = false;
                            side = 0;
                        }
                        if (!vertical && absInt(carState[21 + car]) < 10000) {
                            if (car == 0) emitParticles(2, carState[35], carState[42], carState[21] * 3, carState[28] * 3);
                            carState[35 + car] = (carState[63 + car] << 8) + 20 + side * 215;
                            carState[21 + car] = 0;
                            tileX = carState[63 + car];
                        } else if (vertical && absInt(carState[28 + car]) < 10000) {
                            if (car == 0) emitParticles(2, carState[35], carState[42], carState[21] * 3, carState[28] * 3);
                            carState[42 + car] = (carState[70 + car] << 8) + 20 + side * 215;
                            carState[28 + car] = 0;
                            tileY = carState[70 + car];
                        } else {
                            carState[91 + car] = 5;
                            carState[56 + car] = gameTime;
                            if (car == 0) {
                                playSound(14, 128, 1);
                                emitParticles(6, carState[35], carState[42], carState[21] * 3, carState[28] * 3);
                            } else {
                                emitParticles(4, carState[35 + car], carState[42 + car], carState[21 + car] * 3,
                                        carState[28 + car] * 3);
                            }
                        }
                    } else if (ground == 1) {
                        // Speed-capping tiles limit both velocity components to 4096.
                        if (carState[21 + car] > 4096) carState[21 + car] = 4096;
                        if (carState[21 + car] < -4096) carState[21 + car] = -4096;
                        if (carState[28 + car] > 4096) carState[28 + car] = 4096;
                        if (carState[28 + car] < -4096) carState[28 + car] = -4096;
                    } else {
                        // On plain tiles the respawn point catches up once the car is over 512
                        // units (Manhattan) from it, so after a fall the car reappears within
                        // about two tiles of where it left plain ground.
                        if (absInt(carState[77 + car] - carState[35 + car]) + absInt(carState[84 + car] - carState[42 + car]) > 512) {
                            carState[77 + car] = carState[35 + car];
                            carState[84 + car] = carState[42 + car];
                        }
                    }
                    carState[63 + car] = tileX;
                    carState[70 + car] = tileY;
                    int accelX;
                    int accelY;
                    if (car == 0) {
                        accelX = steerX;
                        accelY = steerY;
                    } else {
                        // Opponents steer by the hint ahead, falling back to their own tile's hint
                        // when the hint ahead is 0 or that tile is a hazard or slow. The low two
                        // bits give x and the bits above give y, with 2 meaning -1: hint 6 gives x
                        // -1 and y 1.
                        int hint = aiAt(aheadX, aheadY);
                        int aheadType = tileTypes[tileAt(aheadX, aheadY)];
                        if (hint < 1 || aheadType == 3 || aheadType == 1) hint = aiAt(tileX, tileY);
                        accelX = hint % 4;
                        if (accelX == 2) accelX = -1;
                        accelY = hint >> 2;
                        if (accelY == 2) accelY = -1;
                        // Without a vertical hint, opponents steer back toward zero vertical speed
                        // once it exceeds 2048.
                        if (accelY == 0) {
                            if (carState[28 + car] > 2048) accelY = -1;
                            else if (carState[28 + car] < -2048) accelY = 1;
                        }
                        // Finished opponents only coast.
                        if (carState[98 + car] != -1) {
                            accelX = 0;
                            accelY = 0;
                        }
                    }
                    int signX = 0;
                    if (carState[21 + car] > 0) signX = 1;
                    else if (carState[21 + car] < 0) signX = -1;
                    int signY = 0;
                    if (carState[28 + car] > 0) signY = 1;
                    else if (carState[28 + car] < 0) signY = -1;
                    // Engine force is (power - 5) * 2 on x and * 4 on y, reduced while already
                    // moving the pushed way by speed >> 9: power 110 at x speed 8192 gives 210 -
                    // 16 = 194.
                    int powerX = carState[119 + car] - 5 << 1;
                    if (signX == accelX) powerX -= absInt(carState[21 + car] >> 9);
                    if (powerX < 0) powerX = 0;
                    int powerY = carState[119 + car] - 5 << 2;
                    if (signY == accelY) powerY -= absInt(carState[28 + car] >> 9);
                    if (powerY < 0) powerY = 0;
                    // For the player, x force and friction apply only while steering on x, so x
                    // speed holds while there is no horizontal input.
                    if (car == 0) {
                        if (accelX != 0) {
                            carState[21] += accelX * powerX;
                            // Friction removes 16 against the motion plus one sixty-fourth of the
                            // velocity; the sign checks keep it from reversing the car, and speed
                            // is capped at 16384 either way.
                            carState[21] -= (signX << 4) + (carState[21] >> 6);
                            if (signX == -1 && carState[21] > 0) carState[21] = 0;
                            if (signX == 1 && carState[21] < 0) carState[21] = 0;
                            if (carState[21] > 16384) carState[21] = 16384;
                            if (carState[21] < -16384) carState[21] = -16384;
                        }
                    } else {
                        carState[21 + car] += accelX * powerX;
                        carState[21 + car] -= (signX << 4) + (carState[21 + car] >> 6);
                        if (signX == -1 && carState[21 + car] > 0) carState[21 + car] = 0;
                        if (signX == 1 && carState[21 + car] < 0) carState[21 + car] = 0;
                        if (carState[21 + car] > 16384) carState[21 + car] = 16384;
                        if (carState[21 + car] < -16384) carState[21 + car] = -16384;
                    }
                    carState[28 + car] += accelY * powerY;
                    carState[28 + car] -= (signY << 4) + (carState[28 + car] >> 6);
                    if (signY == -1 && carState[28 + car] > 0) carState[28 + car] = 0;
                    if (signY == 1 && carState[28 + car] < 0) carState[28 + car] = 0;
                    if (carState[28 + car] > 16384) carState[28 + car] = 16384;
                    if (carState[28 + car] < -16384) carState[28 + car] = -16384;
                    // Velocity >> 9 per step moves at most 32 units, an eighth of a tile.
                    carState[35 + car] += carState[21 + car] >> 9;
                    carState[42 + car] += carState[28 + car] >> 9;
                }
            }
            // Pairs of cars not falling touch when within 160 units in x and 96 in y; each
            // touching pair is pushed 16 units apart on both axes every step.
            for (int first = 0; first < 7; first++) {
                for (int second = first + 1; second < 7; second++) {
                    if (carState[91 + first] < 5 && carState[91 + second] < 5
                            && absInt(carState[35 + first] - carState[35 + second]) < 160
                            && absInt(carState[42 + first] - carState[42 + second]) < 96) {
                        colliding[first] = true;
                        colliding[second] = true;
                        int firstX = carState[35 + first];
                        int firstY = carState[42 + first];
                        int secondX = carState[35 + second];
                        int secondY = carState[42 + second];
                        if (firstX < secondX) {
                            carState[35 + first] -= 16;
                            carState[35 + second] += 16;
                        } else {
                            carState[35 + first] += 16;
                            carState[35 + second] -= 16;
                        }
                        if (firstY < secondY) {
                            carState[42 + first] -= 16;
                            carState[42 + second] += 16;
                        } else {
                            carState[42 + first] += 16;
                            carState[42 + second] -= 16;
                        }
                        if (!wasColliding[first] && !wasColliding[second]) {
                            // Sound and particles play only for contacts involving car 0, at most
                            // once in 300 ms.
                            if ((first == 0 || second == 0) && smoothTime - lastCrashTime > 300) {
                                lastCrashTime = smoothTime;
                                playSound(9, 128, 1);
                                emitParticles(4, carState[35], carState[42], carState[21] * 3, carState[28] * 3);
                            }
                            int firstVX = carState[21 + first];
                            int firstVY = carState[28 + first];
                            int secondVX = carState[21 + second];
                            int secondVY = carState[28 + second];
                            // The impulse trades relative velocity scaled by weight / 64: equal
                            // power gives weight 64, so first becomes 2 * second - first, turning
                            // 1000 and 3000 into 5000 and -1000. The stronger car's weight drops
                            // and its partner's rises, each kept at least 8.
                            int pushFirstX = (secondVX << 1) - firstVX - carState[21 + first];
                            int pushFirstY = (secondVY << 1) - firstVY - carState[28 + first];
                            int pushSecondX = (firstVX << 1) - secondVX - carState[21 + second];
                            int pushSecondY = (firstVY << 1) - secondVY - carState[28 + second];
                            int weightSecond = carState[119 + first] - carState[119 + second];
                            int weightFirst = -weightSecond;
                            weightFirst += 64;
                            weightSecond += 64;
                            if (weightFirst < 8) weightFirst = 8;
                            if (weightSecond < 8) weightSecond = 8;
                            carState[21 + first] += pushFirstX * weightFirst >> 6;
                            carState[28 + first] += pushFirstY * weightFirst >> 6;
                            carState[21 + second] += pushSecondX * weightSecond >> 6;
                            carState[28 + second] += pushSecondY * weightSecond >> 6;
                        }
                    }
                }
            }
        }
        for (int car = 0; car < 7; car++) {
            int distance = absInt(carState[35 + car] - carState[35]) + absInt(carState[42 + car] - carState[42]);
            int braking = absInt(carState[112 + car] - carState[21 + car]);
            // Skid particles appear only within 1024 units of the player, more likely the larger
            // the change in x velocity this frame compared with 16 * timeDelta.
            if (distance < 1024 && braking > 0 && nextRandom() % ((timeDelta << 4) + 1) < braking) {
                emitParticles(1, carState[35 + car], carState[42 + car], carState[21 + car], carState[28 + car]);
            }
            // Passing x 34560, tile 135, finishes a car with the next place; in mode 1 the saved
            // continue track is cleared once places 1 and 2 are handed out.
            if (carState[98 + car] == -1 && carState[35 + car] > 34560) {
                carState[98 + car] = nextPlace;
                nextPlace++;
                if (gameMode != 0 && nextPlace == 3) options[11] = 0;
            }
        }
        for (int car = 0; car < 7; car++) {
            wasColliding[car] = colliding[car];
            colliding[car] = false;
            int speed = absInt(carState[21 + car]) + absInt(carState[28 + car] >> 1);
            if (carState[91 + car] == 5) {
                int fallTime = gameTime - carState[56 + car];
                // A fall has two parts: height follows (t * t >> 14) - (t >> 4), dipping below 0
                // first and passing 18 about 1300 ms in (t = 1300 gives 103 - 81 = 22); then
                // particles burst, the timer restarts and after 1000 ms the car returns to its
                // respawn point at rest.
                if (carState[14 + car] > 18) {
                    if (gameTime - carState[56 + car] > 1000) {
                        carState[35 + car] = carState[77 + car];
                        carState[42 + car] = carState[84 + car];
                        carState[63 + car] = carState[35 + car] >> 8;
                        carState[70 + car] = carState[42 + car] >> 8;
                        carState[91 + car] = 4;
                        carState[21 + car] = 0;
                        carState[28 + car] = 0;
                    }
                } else {
                    carState[14 + car] = (fallTime * fallTime >> 14) - (fallTime >> 4);
                    // The drawn car drifts along its velocity during the fall.
                    carState[car] = carState[21 + car] * fallTime * 3 >> 16;
                    carState[7 + car] = carState[28 + car] * fallTime * 3 >> 16;
                    if (carState[14 + car] > 18) {
                        emitParticles(6, carState[35 + car] + carState[car], carState[42 + car] + carState[7 + car] - 128,
                                carState[21 + car] * 3, carState[28 + car] * 3);
                        emitParticles(6, carState[35 + car] + carState[car], carState[42 + car] + carState[7 + car] - 128,
                                carState[21 + car] * 3, carState[28 + car] * 3);
                        carState[56 + car] = gameTime;
                    }
                }
            } else {
                carState[car] = 0;
                carState[7 + car] = 0;
                carState[14 + car] = 0;
                // Near standstill the state depends on time since slowing: 0 under 1000 ms, 3
                // under 1500 ms, then 4. A car leaving state 4 passes through 3; fast cars with
                // non-negative x velocity use state 2 and the rest state 1, each restarting the
                // timer when entered.
                if (speed < 256) {
                    if (carState[91 + car] == 1 || carState[91 + car] == 2) carState[56 + car] = gameTime;
                    if (gameTime - carState[56 + car] < 1000) carState[91 + car] = 0;
                    else if (gameTime - carState[56 + car] < 1500) carState[91 + car] = 3;
                    else carState[91 + car] = 4;
                } else if (carState[91 + car] == 4) {
                    carState[91 + car] = 3;
                } else if (speed >= 10000 && carState[21 + car] >= 0) {
                    if (carState[91 + car] != 2) carState[56 + car] = 0;
                    carState[91 + car] = 2;
                    speed -= 5000;
                } else {
                    if (carState[91 + car] != 1) carState[56 + car] = 0;
                    carState[91 + car] = 1;
                }
                // The timer runs with speed, so animation speeds up: speed 8192 over 30 ms adds 30
                // * 8192 * 3 >> 14 = 45.
                carState[56 + car] += timeDelta * speed * 3 >> 14;
            }
            // Positions past x 35840, the 140-tile map width, wrap to 0.
            if (carState[35 + car] > 35840) carState[35 + car] = 0;
        }
    }

    // orders the cars by y for drawing
    public static final void sortCars() {
        // Selection sort of car ids in the draw order field by ascending y, so cars lower on
        // screen are drawn later and overlap those above.
        for (int i = 0; i < 7; i++) carState[49 + i] = i;
        for (int i = 0; i < 7; i++) {
            int minY = carState[42 + carState[49 + i]];
            int minIndex = i;
            for (int j = i + 1; j < 7; j++) {
                if (carState[42 + carState[49 + j]] < minY) {
                    minY = carState[42 + carState[49 + j]];
                    minIndex = j;
                }
            }
            if (minIndex != i) {
                int tmp = carState[49 + i];
                carState[49 + i] = carState[49 + minIndex];
                carState[49 + minIndex] = tmp;
            }
        }
    }

    /**
     * Draws each car in sorted order: sprite 86 under a falling car, a body sprite from the
     * animation frame, the car sprite lifted by the frame's y offset and fall height, and sprite
     * 83 above the cup leader.
     */
    public static final void drawCars() {
        for (int i = 0; i < 7; i++) {
            int car = carState[49 + i];
            int anim = 0;
            switch (carState[91 + car]) {
                case 0:
                    anim = 0;
                    break;
                case 1:
                    // Moving states cycle seven frames starting at index 3 or 10, one step per 128
                    // timer units, offset by car number.
                    anim = ((carState[56 + car] >> 7) + car) % 7 + 3;
                    break;
                case 2:
                    anim = ((carState[56 + car] >> 7) + car) % 7 + 10;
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
            // World to screen: units * 32 >> 8 relative to the camera, with y moved down 8 pixels.
            int x = (carState[35 + car] - cameraX) * 32 >> 8;
            int y = ((carState[42 + car] - cameraY) * 32 >> 8) + 8;
            byte frame = animFrames[anim];
            int offsetIndex = frame * 2;
            byte offsetX = frameOffsets[offsetIndex];
            byte offsetY = frameOffsets[offsetIndex + 1];
            int sprite = car;
            if (car > 6) sprite = 6;
            if (carState[91 + car] == 5) {
                drawSprite(screen, 86, x + (carState[car] * 32 >> 8), y - offsetY + 2 + (carState[7 + car] * 32 >> 8) + 23, Graphics.BOTTOM | Graphics.HCENTER, 0);
            }
            // Opponents with power 95 or more use sprites 84 and 85 by frame parity, with a fixed
            // 30 pixel lift.
            if (carState[119 + sprite] >= 95 && sprite != 0) {
                offsetY = 30;
                drawSprite(screen, 84 + frame % 2, x - 25, y, Graphics.BOTTOM | Graphics.LEFT, 0);
            } else {
                drawSprite(screen, 20 + frame, x - offsetX, y, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            // Past fall height 18, sprite 8 + 7 replaces the car sprite.
            if (carState[14 + car] > 18) sprite = 7;
            drawSprite(screen, 8 + sprite, x + (carState[car] * 32 >> 8),
                    y - offsetY + 2 + (carState[7 + car] * 32 >> 8) + carState[14 + car], Graphics.BOTTOM | Graphics.HCENTER, 0);
            if (sprite == leaderCar) {
                drawSprite(screen, 83, x + (carState[car] * 32 >> 8),
                        y - offsetY + 2 + (carState[7 + car] * 32 >> 8) + carState[14 + car] - 41 - 2, Graphics.BOTTOM | Graphics.HCENTER, 0);
            }
        }
    }

    /**
     * Counts 44-pixel rows that fit from y 57 above the soft key area and scrolls so the player's
     * row, in race order for view 0 or cup order otherwise, is the last one visible when it would
     * be below the view.
     */
    public static final void layoutRanking(int view) {
        int y = 57;
        int rows = 0;
        while (y < 207 - fontHeight(0) - 41) {
            y += 44;
            rows++;
        }
        int playerRow = 0;
        for (int i = 0; i < 7; i++) {
            int car;
            if (view == 0) car = raceOrder[i];
            else car = totalOrder[i];
            if (car == 0) playerRow = i;
        }
        rankVisible = rows;
        rankScroll = playerRow - rankVisible + 1;
        if (rankScroll < 0) rankScroll = 0;
    }

    /**
     * Clamps to the rows that exist beyond the visible window.
     */
    public static final void scrollRanking(int step) {
        rankScroll += step;
        if (rankScroll < 0) rankScroll = 0;
        if (rankScroll >= 7 - rankVisible) rankScroll = 7 - rankVisible;
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel by v / 256: v 0 gives c1, and v 128 turns
     * channels 0 and 255 into 127.
     */
    public static final int blendColor(int c1, int c2, int v) {
        int complement = 256 - v;
        return ((c1 & 0xff) * complement + (c2 & 0xff) * v >> 8) + ((c1 >> 8 & 0xff) * complement + (c2 >> 8 & 0xff) * v >> 8 << 8)
                + ((c1 >> 16 & 0xff) * complement + (c2 >> 16 & 0xff) * v >> 8 << 16);
    }

    /**
     * Fills 15 gradient bands in the dark or light colour pair and draws three lines at y 46, 49
     * and 52. lightBackground applies to this call only and is cleared at its end, so callers set
     * it right before.
     */
    public static final void drawBackground() {
        int top = 1079247;
        int bottom = 9568;
        if (lightBackground) {
            top = 11586268;
            bottom = 5267312;
        }
        for (int band = 0; band < 15; band++) {
            int bandTop = band * 208 >> 4;
            int bandBottom = (band + 1) * 208 >> 4;
            screen.setColor(blendColor(top, bottom, band << 4));
            screen.fillRect(0, bandTop, 176, bandBottom);
        }
        int y = 46;
        if (lightBackground) screen.setColor(16777215);
        else screen.setColor(37119);
        for (int i = 0; i < 3; i++) {
            screen.fillRect(0, y, 176, 1);
            y += 3;
        }
        lightBackground = false;
    }

    /**
     * View 0 shows the last race by place with its points, view 1 the cup totals on the light
     * background.
     */
    public static final void drawRanking(int view) {
        if (view == 1) lightBackground = true;
        drawBackground();
        screen.setColor(16777215);
        String title;
        if (view == 1) title = strings[44 + cupIndex];
        else title = strings[95 + trackIndex % 9];
        drawText(screen, 1025, title, 88, 13, Graphics.TOP | Graphics.HCENTER);
        int row = rankScroll;
        int y = 57;
        int rightMargin = fontHeight(0);
        if (view == 1 && row == 0) drawSprite(screen, 83, 27, 54, Graphics.BOTTOM | Graphics.HCENTER, 0);
        while (y < 207 - fontHeight(0) - 41 && row < 7) {
            int car;
            if (view == 0) car = raceOrder[row];
            else car = totalOrder[row];
            String place = (row + 1) + ".";
            int textY = y + 41 - fontHeight(0);
            // The player's row is highlighted while blinkOn, so it flashes every 300 ms.
            if (car == 0 && blinkOn) {
                screen.setColor(14737632);
                screen.fillRect(0, y - 1, 176, 44);
            }
            screen.setColor(6336767);
            outlineColor = 0;
            drawText(screen, 1024, place, 2, textY, Graphics.TOP | Graphics.LEFT);
            drawSprite(screen, 8 + car, 15, y, Graphics.TOP | Graphics.LEFT, 0);
            int color = 6336767;
            if (view == 1) color = 16777215;
            screen.setColor(color);
            outlineColor = 0;
            drawText(screen, 1024, strings[53 + car], 44, textY, Graphics.TOP | Graphics.LEFT);
            int pointsX = 176 - rightMargin;
            int points;
            if (view == 0) points = rankPoints[raceIndex * 7 + car];
            else points = rankPoints[21 + car];
            String pointsText = "" + points;
            screen.setColor(16777215);
            outlineColor = 0;
            drawText(screen, 1024, pointsText, pointsX, textY, Graphics.TOP | Graphics.HCENTER);
            row++;
            y += 44;
            screen.setColor(37119);
            if (view == 1) screen.setColor(14737632);
            screen.fillRect(0, y - 2, 176, 1);
        }
        drawUpDownArrows(rankScroll > 0, rankScroll < 7 - rankVisible);
    }

    /**
     * Draws the map image and the nine nodes, three per cup: links inside the highlighted cup in
     * one colour, the rest in another; node frame 1 for that cup, 2 for node when it is the cup's
     * first, 4 when the previous cup is not completed. For a later node a marker slides from the
     * previous node over 2048 ms, blinking every 256 ms until it arrives.
     */
    public static final void drawCupMap(int cup, int node) {
        drawBackground();
        drawSprite(screen, 1, 3, 58, Graphics.TOP | Graphics.LEFT, 0);
        int prevX = 0;
        int prevY = 0;
        int nodeInCup = node - cup * 3;
        for (int i = 0; i < 9; i++) {
            int x = mapPoints[i * 2] + 3;
            int y = mapPoints[i * 2 + 1] + 58;
            if (i < cup * 3 + 3 && i >= cup * 3) screen.setColor(0xffff);
            else screen.setColor(6710920);
            // i % 3 != 0 links each node to the previous one within a cup, never across cups.
            if (i % 3 != 0) screen.drawLine(x, y, prevX, prevY);
            prevX = x;
            prevY = y;
        }
        for (int i = 0; i < 9; i++) {
            int frame = 0;
            short x = mapPoints[i * 2];
            short y = mapPoints[i * 2 + 1];
            if (i < cup * 3 + 3 && i >= cup * 3) frame = 1;
            if (node == i && nodeInCup == 0) frame = 2;
            if (cup > 0 && options[4 + cup - 1] == 0 && frame == 1) frame = 4;
            drawSprite(screen, 2 + frame, 3 + x, 58 + y, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (nodeInCup > 0) {
            // A new node restarts the slide; progress 1024 puts the marker halfway, since both
            // points are weighted and shifted down by 11.
            if (node != lastMapNode) mapMoveStart = smoothTime;
            int progress = smoothTime - mapMoveStart;
            int blink = (smoothTime >> 8) % 2;
            if (progress > 2048) {
                progress = 2048;
                blink = 0;
            }
            int remaining = 2048 - progress;
            int x = mapPoints[node * 2] * progress + mapPoints[node * 2 - 2] * remaining >> 11;
            int y = mapPoints[node * 2 + 1] * progress + mapPoints[node * 2 - 1] * remaining >> 11;
            drawSprite(screen, 4 + blink, 3 + x, 58 + y, Graphics.VCENTER | Graphics.HCENTER, 0);
            lastMapNode = node;
            return;
        }
        lastMapNode = -1;
    }

    /**
     * Fifteen slots, all marked free.
     */
    public static final void initParticles() {
        particleX = new int[15];
        particleY = new int[15];
        particleVX = new int[15];
        particleVY = new int[15];
        particleTime = new int[15];
        for (int i = 0; i < 15; i++) particleTime[i] = -65536;
    }

    /**
     * First free slot, or else the slot that started latest, which the next emission then reuses.
     */
    public static final int findFreeParticle() {
        int candidate = 0;
        int latest = -1000;
        for (int i = 0; i < 15; i++) {
            int start = particleTime[i];
            if (start == -65536) return i;
            if (start > latest) {
                latest = start;
                candidate = i;
            }
        }
        return candidate;
    }

    /**
     * Starts up to 15 particles scattered within count * 16 units of (x, y), with start times 80
     * ms apart and the first backdated 300 ms so it shows at once. Times use gameTime, so
     * particles freeze while the race is paused.
     */
    public static final void emitParticles(int count, int x, int y, int vx, int vy) {
        if (count > 15) count = 15;
        int now = gameTime;
        for (int i = 0; i < count; i++) {
            int slot = findFreeParticle();
            particleTime[slot] = now + i * 80 - 300;
            particleX[slot] = x + nextRandom() % (count * 32) - (count * 32 >> 1);
            particleY[slot] = y + nextRandom() % (count * 32) - (count * 32 >> 1);
            particleVX[slot] = vx;
            particleVY[slot] = vy;
        }
    }

    /**
     * Each particle lives 1200 ms; frame |age - 600| / 200 capped at 2 runs 2, 1, 0, 0, 1, 2 over
     * its life. Particles move here, by velocity plus random wobble scaled by timeDelta, and are
     * drawn at even pixels shaken by one pixel from frameCount.
     */
    public static final void drawParticles() {
        int jitterY = frameCount & 1;
        int jitterX = frameCount >> 1 & 1;
        for (int i = 0; i < 15; i++) {
            int start = particleTime[i];
            if (start != -65536) {
                int age = gameTime - start;
                if (age > 1200) {
                    particleTime[i] = -65536;
                } else if (age > 0) {
                    int frame = absInt(age - 600) / 200;
                    int x = (particleX[i] - cameraX) * 32 >> 8;
                    int y = (particleY[i] - cameraY) * 32 >> 8;
                    particleX[i] += ((nextRandom() % 64 - 32 << 10) + particleVX[i]) * timeDelta >> 16;
                    particleY[i] += ((nextRandom() % 64 - 32 << 10) + particleVY[i]) * timeDelta >> 16;
                    if (frame > 2) frame = 2;
                    drawSprite(screen, 80 + frame, (x & 0xfffffe) + jitterX, (y & 0xfffffe) + jitterY, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
    }

    /**
     * Rows 0 to 9 get 10000 down to 1000 in steps of 1000.
     */
    public static final int defaultScore(int table, int pos) {
        return 10000 - 1000 * pos;
    }

    /**
     * Rows 0 to 6 take strings 59 down to 53, rows 7 to 9 strings 50 to 52.
     */
    public static final String defaultName(int table, int pos) {
        if (pos < 7) return strings[59 - pos];
        return strings[50 + pos - 7];
    }

    public static final int defaultExtra(int table, int pos) {
        return -1;
    }

    public static final void setGameMode(int mode, int cup) {
        gameMode = mode;
        cupIndex = cup;
    }

    public static final void setDifficulty(int level) {
        difficulty = level;
    }

    /**
     * Resets race state and loads track data: tile types, then from resource b0 the start offsets
     * (10 shorts each for x and y), the animation tables and 18 map coordinates, then nine 140 by
     * 20 tile maps each followed by its AI map, three apiece from b3, b2 and b1 in that order, so
     * maps 0 to 2 come from b3.
     */
    public static final void loadGameData() {
        // Tile behaviour by tile number; entries left 0 and those set to 2 act as plain ground in
        // updateCars.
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
        messageModal = false;
        carsAllocated = false;
        lastLoadingPaint = 0;
        lastTipTime = 0;
        tipLine = 0;
        tipStep = -1;
        cheatStep = 0;
        cheatOn = false;
        lastMapNode = -1;
        mapMoveStart = 0;
        lightBackground = false;
        introStartTime = -1;
        tipsEnabled = false;
        rankPlaces = new int[28];
        rankPoints = new int[28];
        raceOrder = new int[7];
        totalOrder = new int[7];
        initParticles();
        startX = loadShorts(0, 0, 20, null);
        startY = loadShorts(0, 20, 20, null);
        mapPoints = loadShorts(0, 91, 36, null);
        animFrames = loadBytes(0, 40, 17, null);
        frameOffsets = loadBytes(0, 57, 34, null);
        tileMap = null;
        aiMap = null;
        try {
            int map = 0;
            for (int pack = 0; pack < 3; pack++) {
                if (pack == 0) openResource("b3", 0L);
                else if (pack == 1) openResource("b2", 0L);
                else openResource("b1", 0L);
                for (int i = 0; i < 3; i++) {
                    tileMaps[map] = new byte[2800];
                    aiMaps[map] = new byte[2800];
                    readFully(0, 2800, tileMaps[map]);
                    readFully(0, 2800, aiMaps[map]);
                    map++;
                }
                closeStream();
            }
        } catch (Exception ex) {}
    }

    /**
     * Palettes are freed after these groups; a later image group reloads them through loadPalettes.
     */
    public static final void initGame() {
        lastCountdown = -1;
        faceFrame = 0;
        nextFaceChange = 0;
        faceDetail = 0;
        // Seconds at session start become the high score owner id, so one session keeps a single
        // row.
        sessionId = currentSeconds();
        leaveGame = false;
        loadSoundGroup(1);
        loadImageGroup(5);
        loadImageGroup(2);
        unloadPalettes();
        loadStrings(3);
        for (int i = 0; i < rankPoints.length; i++) {
            rankPlaces[i] = 0;
            rankPoints[i] = 0;
        }
        leaderCar = -1;
        // Mode 0 runs a three-race cup on tileset cup + 1 from track cup * 3. Mode 1 starts at
        // track cupIndex with tileset (1 + track / 9) % 3 + 1, so tracks 0 to 8 use tileset 2, and
        // opens with modal strings[81] whose action 2 starts the countdown.
        if (gameMode == 0) {
            forceUpdate = true;
            tileset = cupIndex + 1;
            raceIndex = 0;
            trackIndex = cupIndex * 3;
            startRace();
        } else {
            trackIndex = cupIndex;
            tileset = (1 + trackIndex / 9) % 3;
            tileset++;
            cupIndex = 0;
            startRace();
            showMessage(strings[81], true, -1, 2);
        }
        System.gc();
    }

    /**
     * Prepares track trackIndex: map and tiles, cars, camera and place counters. Mode 0 plays
     * sound 8 and waits paused on the cup map (state 1) for a key; mode 1 starts the countdown at
     * once and saves the track so the menu can continue from it.
     */
    public static final void startRace() {
        loadTrack();
        resetCars();
        clearKeys();
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        // Last place index, the baseline for the position sounds in drawGame.
        lastPosition = 6;
        nextPlace = 1;
        lastRaceState = -1;
        stopAllSounds();
        if (gameMode == 0) {
            playSound(8, 128, 1);
            raceState = 1;
            gamePaused = true;
        } else {
            raceState = 2;
            gamePaused = false;
            options[11] = (byte) (trackIndex + 1);
        }
        raceStartTime = gameTime;
        sortCars();
        messageTimeout = -1;
        messageShown = false;
        saveOptions();
    }

    public static final void endGame() {
        // The session ends on the next updateGame.
        leaveGame = true;
    }

    public static final void stopGameSounds() {
        // Stops the race sound group.
        pauseSounds(1);
    }

    /**
     * Handles one key in a race: a modal message takes only the continue binding, the cup map
     * starts the countdown, the ranking screens scroll and advance, and otherwise binding 131080
     * pauses.
     */
    public static final void gameKey(int key) {
        if (messageModal) {
            if (keyMatches(key, 327690)) advanceStage();
            return;
        }
        if (raceState == 1) {
            if (keyMatches(key, 327690)) {
                nextAction = 2;
                advanceStage();
            }
            return;
        }
        if (raceState == 5 || raceState == 6) {
            if (keyMatches(key, 131072)) scrollRanking(-1);
            if (keyMatches(key, 131074)) scrollRanking(1);
        }
        if (raceState == 5) {
            if (keyMatches(key, 327690)) {
                nextAction = 5;
                advanceStage();
            }
            return;
        }
        if (raceState == 6) {
            if (keyMatches(key, 327690)) {
                // After the cup's third race the cup ranking ends the cup.
                if (raceIndex < 2) nextAction = 1;
                else nextAction = 3;
                advanceStage();
            }
            return;
        }
        if (keyMatches(key, 131080)) pauseGame();
    }

    /**
     * Lays out text in the medium font, 132 wide and up to 119 tall, remembered for rebuilding
     * after a pause. The box fits one page of lines plus 12 pixels and ends 6 pixels above y 144.
     * A modal message pauses the race until advanceStage has passed its last page; timeout -1
     * means no timeout.
     */
    public static final void showMessage(String text, boolean modal, int timeout, int action) {
        layoutText(1, text, 132, 119, true);
        messageShown = true;
        messageModal = modal;
        messagePage = 0;
        messageTimeout = timeout;
        nextAction = action;
        int lines = linesPerPage;
        if (lineCount < lines) lines = lineCount;
        messageHeight = fontMedium.getHeight() * lines + 12;
        messageY = 144 - messageHeight - 6;
        if (messageModal) {
            gamePaused = true;
            clearKeys();
        }
        messageTime = smoothTime;
    }

    /**
     * Ranks the race just run and the cup totals. Points are (7 - place) * (difficulty + 1), so
     * first at difficulty 1 scores 12. Totals add races 0 to raceIndex and are ordered by points,
     * ties going to the lower car number; leaderCar is the top car.
     */
    public static final void assignRanks() {
        int i, rank;
        // assign places to cars still racing
        for (i = 0; i < 7; i++) {
            if (carState[98 + i] == -1) {
                int maxRank = 0, countAhead = 0;
                int x = carState[35 + i];
                for (int j = 0; j < 7; j++) {
                    rank = carState[98 + j];
                    if (rank > maxRank) maxRank = rank;
                    if (rank == -1 && carState[35 + j] > x) countAhead++;
                }
                // Place for a car still racing: after the highest place handed out, plus one per
                // racing car further ahead in x; two finished and one racer ahead gives 2 + 1 + 1
                // = 4. It is stored in the x velocity field.
                carState[21 + i] = maxRank + 1 + countAhead;
            }
        }
        // the place of a car still racing is now in carState[21 + i]
        for (i = 0; i < 7; i++) {
            rank = carState[98 + i];
            if (rank == -1) rank = carState[21 + i];
            rankPlaces[raceIndex * 7 + i] = rank;
            rankPoints[raceIndex * 7 + i] = (7 - rank) * (difficulty + 1);
            raceOrder[rank - 1] = i;
        }
        // sum up points over the races so far
        for (i = 0; i < 7; i++) {
            int j, sum = 0;
            for (j = 0; j <= raceIndex; j++) sum += rankPoints[j * 7 + i];
            rankPoints[21 + i] = sum;
            rankPlaces[21 + i] = -1;
        }
        // sort by total points
        for (rank = 0; rank < 7; rank++) {
            int bestPoints = -1, car = -1, points;
            for (i = 0; i < 7; i++) {
                points = rankPoints[21 + i];
                if (rankPlaces[21 + i] == -1 && points > bestPoints) {
                    bestPoints = points;
                    car = i;
                }
            }
            rankPlaces[21 + car] = rank + 1;
            totalOrder[rank] = car;
        }
        leaderCar = totalOrder[0];
    }

    /**
     * Continues after a message or screen. With a modal message each call turns a page and returns
     * until the last page is passed. Then nextAction picks: 0 nothing, 1 next track (next cup race
     * in mode 0, a new tileset every 9 tracks cycling 1 to 3 in mode 1), 2 start the countdown, 3
     * end the cup and open menu 9, 4 race ranking, 5 cup ranking, 6 end and open menu 5.
     */
    public static final void advanceStage() {
        forceUpdate = true;
        if (messageModal) {
            messagePage++;
            messageTime = smoothTime;
            if (messagePage < pageCount) return;
            messageModal = false;
            gamePaused = false;
        }
        messageShown = false;
        switch (nextAction) {
            case 0:
                return;
            case 1:
                trackIndex++;
                if (gameMode == 0) {
                    raceIndex++;
                } else if (trackIndex % 9 == 0) {
                    tileset++;
                    if (tileset > 3) tileset = 1;
                }
                startRace();
                return;
            case 2:
                gamePaused = false;
                raceState = 2;
                break;
            case 3:
                gamePaused = false;
                setPendingMenu(9);
                leaveGame = true;
                return;
            case 4:
                raceState = 5;
                gamePaused = true;
                layoutRanking(0);
                return;
            case 5:
                raceState = 6;
                gamePaused = true;
                layoutRanking(1);
                return;
            case 6:
                gamePaused = false;
                setPendingMenu(5);
                leaveGame = true;
                return;
            default:
                break;
        }
    }

    /**
     * Box 154 wide from x 11 with sprite 68 under its left part, showing the current page.
     */
    public static final void drawMessage() {
        screen.setColor(16777215);
        screen.fillRect(11, messageY, 154, messageHeight);
        screen.setColor(0);
        screen.drawRect(11, messageY, 154, messageHeight);
        drawSprite(screen, 68, 40, messageY + messageHeight, Graphics.TOP | Graphics.HCENTER, 0);
        drawTextLines(screen, 1, 22, messageY + 6, messagePage * linesPerPage);
    }

    /**
     * Places 1 to 3 have their own suffix strings; all others share strings[80].
     */
    public static final String placeSuffix(int place) {
        switch (place) {
            case 1:
                return strings[77];
            case 2:
                return strings[78];
            case 3:
                return strings[79];
            default:
                return strings[80];
        }
    }

    /**
     * One race frame. Returns false once leaveGame is set, after refreshing unlocks, which sends
     * run back to the menu. Timed messages advance even while paused, but nothing else moves then.
     * State 2 waits 4000 ms of gameTime before racing starts; racing runs until the player has a
     * place, then shows results.
     */
    public static final boolean updateGame() {
        showContinueIcon = false;
        if (leaveGame) {
            updateUnlocks();
            return false;
        }
        if (raceState == 1) showContinueIcon = true;
        else if (gamePaused) showContinueIcon = true;
        needRepaint = true;
        // Message timeouts use smoothTime, so they run while the race is paused.
        if (messageShown && messageTimeout != -1 && smoothTime - messageTime > messageTimeout) advanceStage();
        if (gamePaused) return true;
        if (lastRaceState != raceState) {
            stateStartTime = gameTime;
            lastRaceState = raceState;
        }
        switch (raceState) {
            case 2:
                if (gameTime - stateStartTime > 4000) raceState = 3;
                break;
            case 3:
                updateCars();
                sortCars();
                if (carState[98] != -1) {
                    // Mode 0: rank the race, then pick a text by race number and outcome.
                    if (gameMode == 0) {
                        assignRanks();
                        if (carState[98] == 1) playSound(13, 128, 1);
                        else playSound(7, 128, 1);
                        raceState = 4;
                        int totalPlace = rankPlaces[21];
                        int totalPoints = rankPoints[21];
                        int won = 0;
                        if (carState[98] == 1) won = 1;
                        boolean leading = false;
                        if (totalPlace == 1) leading = true;
                        // %1 race place, %2 cup place, %3 cup points.
                        String[] values = {carState[98] + placeSuffix(carState[98]),
                                totalPlace + placeSuffix(totalPlace), "" + totalPoints};
                        String text;
                        if (raceIndex < 2) {
                            text = strings[84 + won];
                        } else {
                            // Read before updating, so the final text tells a first cup win
                            // (strings[88 + cup]) from a repeated one (strings[91 + cup]).
                            byte wasCompleted = options[4 + cupIndex];
                            if (totalPlace == 1) {
                                // Winning a cup makes the next cup the default choice and records
                                // completion.
                                if (cupIndex < 2) options[12] = (byte) (cupIndex + 1);
                                options[4 + cupIndex] = 1;
                            }
                            if (options[7 + cupIndex] < totalPoints) options[7 + cupIndex] = (byte) totalPoints;
                            saveOptions();
                            updateUnlocks();
                            if (!leading) text = strings[86 + won];
                            else text = strings[88 + cupIndex + wasCompleted * 3];
                        }
                        showMessage(replacePlaceholders(text, values), true, -1, 4);
                        break;
                    }
                    // Mode 1 score: track 3 (index 2) in first place gives 3000 - 100 plus 0 to
                    // 99.
                    int score = (trackIndex + 1) * 1000 - carState[98] * 100 + nextRandom() % 100;
                    raceState = 4;
                    String[] values = {"" + (trackIndex + 1), carState[98] + placeSuffix(carState[98]), "" + score};
                    addHighScore(0, null, score, 0, sessionId, null);
                    // Places 1 to 3 continue to the next track; otherwise the session ends with
                    // menu 5.
                    if (carState[98] <= 3) {
                        showMessage(replacePlaceholders(strings[82], values), true, -1, 1);
                        break;
                    }
                    showMessage(replacePlaceholders(strings[83], values), true, -1, 6);
                }
                break;
            default:
                break;
        }
        // The camera follows the player with its fall drift and eased offset; 192 and 1056 units
        // are 24 and 132 pixels.
        cameraX = carState[35] - 192 + carState[0] + cameraOffsetX;
        cameraY = carState[42] + carState[7] - 1056 + cameraOffsetY;
        // Countdown messages at seconds 0, 2 and 4 of gameTime, each shown for 1000 ms;
        // lastCountdown makes each fire once.
        int second = (gameTime - raceStartTime) / 1000;
        if (lastCountdown != second && second < 5) {
            if (second == 0) {
                showMessage(strings[74], false, 1000, 0);
                stopAllSounds();
                playSound(6, 128, 1);
            } else if (second == 2) {
                showMessage(strings[75], false, 1000, 0);
                playSound(6, 128, 1);
            } else if (second == 4) {
                showMessage(strings[76], false, 1000, 0);
                playSound(10, 128, 1);
            }
        }
        lastCountdown = second;
        return true;
    }

    /**
     * State 1 draws the cup map with the current track and its names, states 5 and 6 the rankings,
     * and other states the race view clipped to y 30 to 178 with the status bar below.
     */
    public static final void drawGame() {
        if (raceState == 1) {
            drawCupMap(cupIndex, trackIndex);
            screen.setColor(16777215);
            drawText(screen, 1025, strings[44 + cupIndex], 88, 13, Graphics.TOP | Graphics.HCENTER);
            screen.setColor(6336767);
            drawText(screen, 1025, strings[104 + trackIndex % 9], 88, 208 - fontHeight(1), Graphics.BOTTOM | Graphics.HCENTER);
            drawText(screen, 1025, strings[95 + trackIndex % 9], 88, 208 - fontHeight(1) * 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (raceState != 5 && raceState != 6) {
            setClipRect(screen, 0, 30, 176, 148);
            drawTiles();
            drawCars();
            drawParticles();
            setClipRect(screen, 0, 0, 176, 208);
            screen.setColor(16777215);
            if (nextFaceChange > smoothTime + 1000) nextFaceChange = 0;
            if (smoothTime > nextFaceChange) {
                nextFaceChange = smoothTime + nextRandom() % 10 * (nextRandom() % 10) * (nextRandom() % 10) + 100;
                faceFrame = nextRandom() % 4;
                faceDetail = nextRandom() % 4;
            }
            drawSprite(screen, 69, 0, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawSprite(screen, 16 + faceFrame, 0, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
            if (faceDetail < 2) drawSprite(screen, 71 + faceDetail, 44, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
            // Player position 0 to 6: opponents that finished or are further along in x count
            // ahead, and after finishing the place decides.
            int position = 0;
            int playerX = carState[35];
            if (carState[98] == -1) {
                for (int i = 1; i < 7; i++) {
                    if (carState[98 + i] != -1 || carState[35 + i] > playerX) position++;
                }
            } else {
                position = carState[98] - 1;
            }
            // A worse position plays sound 12 and a better one sound 11.
            if (position > lastPosition) playSound(12, 128, 1);
            if (position < lastPosition) playSound(11, 128, 1);
            lastPosition = position;
            drawSprite(screen, 73 + position, 150, 193, Graphics.BOTTOM | Graphics.HCENTER, 0);
            // Frames after forceUpdate was set draw sprite 70 at the top-left.
            if (forceUpdate) drawSprite(screen, 70, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
            if (messageShown) drawMessage();
        } else {
            drawRanking(raceState - 5);
        }
        // Blinks a continue icon while the map screen or a pause is waiting for a key.
        if (showContinueIcon && blinkOn) drawSprite(screen, 7, 176, 208, Graphics.BOTTOM | Graphics.RIGHT, 0);
        forceUpdate = false;
    }

    // maxScroll is set to 65536 while a loading tip is laid out
    public static final void updateLoadingScreen(int stage, int value) {
        // A timestamp ahead of smoothTime, left from before a clock restart, is discarded.
        if (lastLoadingPaint > smoothTime) lastLoadingPaint = -65536;
        if (lastTipTime > smoothTime) lastTipTime = -65536;
        // Repaints at most every 200 ms. A tip page stays 1200 ms plus 700 per line of step, 3300
        // ms for three lines, and a new tip starts when the current one ends or another layout
        // replaced it.
        if (smoothTime - lastLoadingPaint > 200) {
            if (tipsEnabled && (smoothTime - lastTipTime > 1200 + 700 * tipStep || maxScroll != 65536)) {
                tipLine += tipStep;
                if (maxScroll != 65536) tipLine = lineCount;
                if (options[10] == -1 || tipLine >= lineCount) {
                    // Tip number n in options[10] cycles 1 to 8, with its text in strings[60 + n].
                    options[10]++;
                    if (options[10] >= 9) options[10] = 1;
                    tipLine = 0;
                    layoutText(1024, strings[61 + options[10] - 1], 165, 208 - (57 + fontHeight(0) + 41 + 13), true);
                    maxScroll = 65536;
                    tipStep = linesPerPage;
                }
                lastTipTime = smoothTime;
            }
            paintLoading();
            lastLoadingPaint = smoothTime;
        }
    }

    /**
     * Animates squares 22 pixels apart, shifting one pixel per 64 ms, under the loading title;
     * with a tip laid out it adds strings[52 + n], sprite 7 + n and the current tip page.
     */
    public static final void drawLoading() {
        int step = smoothTime >> 6;
        drawBackground();
        screen.setColor(37119);
        for (int x = step % 22 - 11; x < 176; x += 22) {
            screen.fillRect(x, 13 + ((fontHeight(1) >> 1) - 5), 11, 11);
        }
        screen.setColor(16777215);
        drawText(screen, 1025, strings[42], 88, 13, Graphics.TOP | Graphics.HCENTER);
        screen.setColor(6336767);
        if (tipsEnabled && maxScroll == 65536) {
            drawText(screen, 1024, strings[53 + options[10] - 1], 88, 57, Graphics.TOP | Graphics.HCENTER);
            drawSprite(screen, 8 + options[10] - 1, 88, 57 + fontHeight(0), Graphics.TOP | Graphics.HCENTER, 0);
            drawTextLines(screen, 1024, 5, 57 + fontHeight(0) + 41 + 13, tipLine);
        }
    }

    /**
     * Does not set instance, midlet or gameThread.
     */
    public GameView() {
        super(false);
    }

    /**
     * Makes this canvas the instance the static code uses, switches to full screen and creates the
     * game thread with run as its body, without starting it.
     */
    public GameView(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
