/*
 * A single full-screen canvas runs a whole racing game on a 176 by 220 display. A worker thread
 * created in the constructor loops: it advances a smoothed clock, drains queued key events, then
 * updates either the menu system or the race, and asks for a repaint into an off-screen buffer.
 * Nearly all state lives in static fields shared by that thread and the platform's paint and key
 * callbacks; keyPressed, keyReleased and keysLeft lock the instance to guard the key queue. An
 * index resource fills tables and offsets, which then locate per-language text groups, sprite
 * groups rebuilt as PNG images in memory, MIDI sounds and level tile maps, so loadTables must run
 * before any other loader. Options and high scores persist in record stores.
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
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
   /**
    * The one open resource stream shared by all loaders; openResource closes any previous stream
    * first, so only one resource is read at a time.
    */
   public static DataInputStream resourceStream;
   /**
    * Font keys used throughout: fontFor maps key 0 to this font, 1 to mediumBoldFont, 2 to
    * largeBoldFont and 16 to plainFont.
    */
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Cache for setFontFor: setFont is called again only when the Graphics, the frame number or the
    * font key differs from the previous call.
    */
   public static int lastFontKey = -1;
   public static int lastFontFrame = -1;
   public static Graphics fontGraphics = null;
   /**
    * Built lazily by updateCrc; crcValue is the running CRC of the PNG chunk being written.
    */
   public static int[] crcTable;
   public static int crcValue;
   /**
    * Write cursor into pngBuffer while decodePng builds an image; pngLength is the finished size
    * handed to createImage.
    */
   public static int pngWritePos;
   public static int pngLength;
   public static final byte[] ihdrTag = "IHDR".getBytes();
   public static final byte[] plteTag = "PLTE".getBytes();
   public static final byte[] trnsTag = "tRNS".getBytes();
   public static final byte[] iendTag = "IEND".getBytes();
   public static final byte[] idatTag = "IDAT".getBytes();
   /**
    * Indexed by palette number; each inner array holds RGB565 colours from index 1 upward, and
    * index 0 is never filled from the resource.
    */
   public static short[][] palettes;
   public static boolean palettesLoaded = false;
   /**
    * Scratch space for one PNG chunk body; stored deflate blocks are capped at 4087 bytes so a
    * 5-byte block header plus data fits its 4096 bytes.
    */
   public static byte[] chunkBuffer = new byte[4096];
   /**
    * Holds both the packed sprite data, read into its tail, and the PNG that decodePng writes from
    * its front.
    */
   public static byte[] pngBuffer = new byte[16864];
   /**
    * Decoded images by global sprite number; loadSprites fills one group's run of slots starting
    * at tables[14][group].
    */
   public static Image[] sprites = new Image[134];
   /**
    * Current clip rectangle, remembered so applyClip can set it again.
    */
   public static int clipX = 0;
   public static int clipY = 0;
   public static int clipWidth = 176;
   public static int clipHeight = 220;
   /**
    * One kind byte per sound, indexed by sound number; only kind 1 gets a MIDI player.
    */
   public static byte[][] soundKinds = new byte[1][];
   /**
    * Filled by loadTables. Used here as: 0-10 key lists (0 and 1 move the cursor, 2 selects, 3
    * pauses, 4 confirms, 5 and 6 change a value, 7-10 steer), 11 first text of each text group, 12
    * byte-to-char map, 13 and 14 sprite count and first slot per group, 15 and 16 sound count and
    * first sound per group, 17 player slot per sound.
    */
   public static short[][] tables = new short[18][];
   /**
    * Four int tables from the index resource, used as: 0 text offsets per group and language, 1
    * packed sprite sizes, 2 sound start offsets, 3 sound sizes.
    */
   public static int[][] tableOffsets = new int[4][];
   public static boolean[] soundGroupLoaded;
   public static int playerSlot;
   /**
    * Last sound started by playSound, -1 until one has played.
    */
   public static int playingTrack;
   public static Player[] players;
   public static PlayerListener playerListener;
   public static boolean soundReady = false;
   /**
    * Both arrays share the index stored in options[2]; detectLocale matches the platform locale's
    * prefix against localeCodes.
    */
   public static String[] localeCodes = new String[]{"EN", "DE", "ES", "FR", "IT", "NL", "PT", "TR"};
   public static String[] localeNames = new String[]{"English", "German", "Spanish", "French", "Italian", "Dutch", "Portuguese", "Turkish"};
   /**
    * Loaded strings by global index; a group occupies tables[11][group] up to tables[11][group +
    * 1], and a non-null first entry marks the group as loaded.
    */
   public static String[] texts = new String[116];
   /**
    * Together with keyQueueDown a queue of presses and releases, filled on the event thread and
    * drained by processKeys; codes are stored plus 50.
    */
   public static int[] keyQueue = new int[20];
   /**
    * Held state per offset key code 0..109, changed only by processKeys and clearKeys.
    */
   public static boolean[] keyDown = new boolean[110];
   public static boolean[] keyQueueDown = new boolean[20];
   public static int keyCount = 0;
   /**
    * Set by every key event; after requesting a repaint the run loop keeps yielding while it is
    * set, so input arriving mid-frame is processed before the next update.
    */
   public static boolean inputPending;
   /**
    * Off-screen 176 by 220 image that every screen is drawn into; paint copies it to the display
    * with one drawImage.
    */
   public static Image backBuffer;
   public static Graphics backGraphics;
   public static Graphics paintGraphics;
   /**
    * repaintPending makes paint draw only after requestRepaint; frameDone tells the game thread
    * that the copy to the display has happened.
    */
   public static boolean repaintPending = false;
   public static boolean frameDone;
   public static int frameCount;
   /**
    * timeNow is the smoothed clock in ms; gameTime advances only in a race while the clock is not
    * paused; frameDelta is the last step of timeNow.
    */
   public static int timeNow;
   public static int gameTime;
   public static int frameDelta;
   public static boolean blinkOn;
   public static int blinkTime;
   public static boolean timerPaused;
   /**
    * frameMillis is raw ms since startMillis; frameHistory keeps the last four raw readings and
    * sampleCount how many of them are valid.
    */
   public static int frameMillis;
   public static int prevTime;
   public static int sampleCount;
   public static int averageFrame;
   public static int startMillis;
   public static int[] frameHistory = new int[4];
   /**
    * raceOpen means a race has been started and not left; inGame means the race, rather than a
    * menu, is updated and drawn.
    */
   public static boolean raceOpen;
   public static boolean inGame;
   /**
    * Set by hideNotify and handled by the run loop, so menu state changes only on the game thread.
    */
   public static boolean pauseRequested;
   /**
    * drawingTransition makes paint draw the loading screen; needsRedraw asks the run loop for a
    * repaint on this pass.
    */
   public static boolean drawingTransition;
   public static boolean needsRedraw;
   public static boolean dirty;
   public static MidletMain host;
   public static Thread gameThread;
   public static GameScreen instance;
   public static boolean initialized = false;
   /**
    * Fourteen persisted bytes, used as: 0 sound, 1 vibration, 2 language, 4-6 cup won flags, 7-9
    * best cup points, 10 tip number, 11 the mode 1 level plus one (0 for none), 12 selected cup.
    */
   public static byte[] options;
   /**
    * Ten rows in five columns of ten ints: score, rank, time, save time in seconds and id;
    * scoreNames holds a name column then a note column. scoreSlot is the loaded slot, -1 for none.
    */
   public static int[] scores;
   public static String[] scoreNames;
   public static int scoreSlot;
   /**
    * Results of layoutText, read by drawTextLines, the text scrolling and the message box.
    */
   public static int linesPerPage;
   public static int lineCount;
   public static int pageCount;
   public static int maxScroll;
   /**
    * Per laid-out line: its alignment anchor, or -65535 for a two-column line whose right part is
    * in lineSuffix.
    */
   public static int[] lineFlags = new int[100];
   public static String[] lineText = new String[100];
   public static String[] lineSuffix = new String[100];
   public static int lineWidth;
   public static boolean pendingExit;
   public static boolean onTitle;
   public static boolean inPrompt;
   public static boolean titleStarted;
   public static boolean fullMenusBuilt;
   public static int promptIndex;
   public static String promptText;
   /**
    * Three ints per item: value (param << 16 | type), state (0 selectable, 1 shown but skipped by
    * the cursor, 2 hidden) and label text index.
    */
   public static int[] menuItems = new int[84];
   /**
    * Per menu: kind (0 item list, 1 text page, 2 wheel), title text index, then item numbers
    * padded with -1, or one packed content value for text pages.
    */
   public static int[][] menuLists = new int[23][];
   /**
    * Menu stack up to five deep with each level's saved cursor; stackDepth is the top index and -1
    * when cleared.
    */
   public static int[] menuStack = new int[5];
   public static int[] menuCursorStack = new int[5];
   /**
    * Items of the current list menu that are not hidden, in order; cursor and firstVisible index
    * into this array.
    */
   public static int[] visibleItems = new int[8];
   public static int stackDepth;
   public static int cursor;
   public static int visibleCount;
   public static int menuKind;
   public static int menuTitleIndex;
   public static int firstVisible;
   public static String bodyText;
   /**
    * pendingMenu is pushed over the root when menus restart after a race; queuedMenu replaces menu
    * 2 when a race's menus open.
    */
   public static int pendingMenu;
   public static int queuedMenu;
   public static int textScroll;
   public static int visibleRows;
   public static int cursorY;
   public static boolean returnRequested;
   /**
    * Milliseconds not yet spent on 30 ms physics steps, carried from frame to frame.
    */
   public static int accumulator;
   /**
    * Race phase: 1 gauge screen, 2 four-second countdown, 3 physics running, 4 finish message, 5
    * race standings, 6 cup standings.
    */
   public static int gameState;
   public static int prevState;
   public static int stateStart;
   public static int levelStart;
   /**
    * Next finishing place to hand out, starting at 1 for each race.
    */
   public static byte nextPlace;
   /**
    * Picks the tile map (levelIndex % 9) and level titles; in mode 0 it equals selectedLevel * 3 +
    * cupRace.
    */
   public static int levelIndex;
   public static int cupRace;
   public static int runStartSeconds;
   /**
    * Blocks of seven per ball: races 0-2 at cupRace * 7, cup totals and cup ranks at 21.
    */
   public static int[] ranks;
   /**
    * points mirrors the block layout of ranks; slotOrder lists balls by place in the current race,
    * placement by cup total.
    */
   public static int[] points;
   public static int[] slotOrder;
   public static int[] placement;
   /**
    * Camera lean that eases toward a steering-dependent target by an eighth per frame.
    */
   public static int swayX;
   public static int swayY;
   /**
    * eventIndex and eventKind are random picks redrawn at random nextEvent times, choosing the
    * sprites shown in the bottom panel and title.
    */
   public static int eventIndex;
   public static int nextEvent;
   public static int eventKind;
   /**
    * Player position in the previous frame, 0 for leading, compared each frame to play a sound on
    * gaining or losing a place.
    */
   public static int lastPlacement;
   /**
    * mode 0 runs a three-race cup on cup selectedLevel; other values run single levels starting
    * from levelIndex.
    */
   public static int mode;
   public static int selectedLevel;
   /**
    * 0 or 1: race points are multiplied by rewards + 1, and with 0 every opponent loses 6 power.
    */
   public static int rewards;
   public static boolean messageShown;
   public static boolean messageModal;
   public static int messagePage;
   public static int messageStart;
   public static int boxTop;
   public static int boxHeight;
   public static int messageAction;
   public static int messageTimeout;
   public static int leader;
   /**
    * 1024 picks in 0..4 with no two neighbours equal, used by the title's scrolling rows.
    */
   public static byte[] sequence;
   public static boolean actionSeen;
   public static int titleStart;
   public static String statusText;
   /**
    * Progress through the key sequence checked in handleWheelKey.
    */
   public static int cheatIndex;
   public static boolean cheatUnlocked;
   public static Random random;
   /**
    * spriteIndex maps an animation frame to a sprite number; spriteOffsets holds an x, y
    * draw-offset pair per sprite.
    */
   public static byte[] spriteIndex;
   public static byte[] spriteOffsets;
   /**
    * Current level's 140 by 20 tile map and flag map, row-major, pointing into tilePages and
    * flagPages.
    */
   public static byte[] tileIndex;
   public static byte[] tileFlags;
   /**
    * Camera position in map units of 1/256 tile; one tile is 32 screen pixels.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Sprite number of tile value 1 in the current stage's tile set.
    */
   public static int tileBase;
   /**
    * Per-ball start offsets added to the fixed start position in initBalls.
    */
   public static short[] startX;
   public static short[] startY;
   /**
    * Tile-set stage 1..3, selecting sprite group 7, 6 or 3.
    */
   public static int stage;
   // Seven entries per field: draw offset x (0), draw offset y (7), fall depth (14), velocity x (21),
   // velocity y (28), position x (35), position y (42), draw order (49), animation time (56), tile x (63),
   // tile y (70), respawn x (77), respawn y (84), state (91), finish place (98), index (105),
   // previous velocity x (112), power (119).
   public static int[] ballState;
   /**
    * Contact flags for this step and the previous step; speeds are exchanged only on the first
    * step of a contact.
    */
   public static boolean[] ballHit;
   public static boolean[] ballHitPrev;
   public static boolean physicsReady;
   public static int lastHitTime;
   public static int standingsScroll;
   public static int standingsRows;
   public static boolean highlight;
   /**
    * x, y pairs for nine gauge points, three per cup, drawn by drawGauge.
    */
   public static short[] wheelPoints;
   public static int lastWheelIndex;
   public static int wheelStart;
   /**
    * Fifteen spark slots shared by all effects.
    */
   public static int[] particleX;
   public static int[] particleY;
   public static int[] particleDx;
   public static int[] particleDy;
   public static int[] particleStart;
   /**
    * Nine tile maps and nine flag maps of 2800 bytes each, loaded once by loadGameDataTables.
    */
   public static byte[][] tilePages = new byte[9][];
   public static byte[][] flagPages = new byte[9][];
   public static int lastSecond;
   public static boolean hintVisible;
   /**
    * Kind per tile value: 3 makes balls fall or bounce, 1 caps speed at 4096, others update the
    * respawn point.
    */
   public static int[] tileKinds;
   public static int lastTick;
   /**
    * Tip paging state for updateFrame; tipPageLines stays -1 until the first tip is laid out.
    */
   public static int lastTipTime;
   public static int tipLine;
   public static int tipPageLines;

   /**
    * Reads record 1 of the named store; returns null when the store does not exist or reading
    * fails, and closes the store in either case.
    */
   public static byte[] loadRecord(String name) {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore(name, false);
         data = store.getRecord(1);
      } catch (Exception e) {
      }

      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return data;
   }

   public static boolean saveRecord(String name, byte[] data) {
      RecordStore store = null;
      boolean success = true;

      try {
         store = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(data, 0, data.length);
         byte[] bytes = stream.toByteArray();
         // Only record 1 is ever used: an empty store gets its first record, a non-empty one has
         // record 1 overwritten.
         if(store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         // Any failure from opening to writing is reported as false; the store is still closed
         // below.
         success = false;
      }

      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return success;
   }

   public static void closeStream() {
      if(resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = null;
      }

   }

   /**
    * Opens a jar resource by name and skips offset bytes, looping because skip may skip fewer
    * bytes than asked. A failure leaves resourceStream null, since closeStream ran first.
    */
   public static void openResource(String name, long offset) {
      try {
         // Lets the loading screen repaint, at most every 200 ms, during long loads.
         tickFrame(4, (int)offset);
         closeStream();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
         for(; offset > 0L; offset -= stream.skip(offset)) {
         }

         resourceStream = stream;
      } catch (Exception e) {
      }

   }

   /**
    * Reads exactly length bytes into buffer at offset, looping because read can return fewer bytes
    * than requested.
    */
   public static void readFully(int offset, int length, byte[] buffer) throws IOException {
      int read;
      for(; length > 0; length -= read) {
         read = resourceStream.read(buffer, offset, length);
         offset += read;
      }

   }

   /**
    * Loops because skip may skip fewer bytes than asked.
    */
   public static void skipStream(long count) throws IOException {
      for(; count > 0L; count -= resourceStream.skip(count)) {
      }

   }

   public static byte[] loadByteChunk(int file, int offset, int length, byte[] buffer) {
      if(buffer == null || buffer.length < length) {
         buffer = new byte[length];
      }

      try {
         openResource(new StringBuffer("b").append(file).toString(), offset);
         readFully(0, length, buffer);
         closeStream();
      } catch (IOException e) {
      }

      return buffer;
   }

   /**
    * Like loadByteChunk but length counts bytes and yields length / 2 big-endian shorts; for
    * example 20 bytes give 10 shorts.
    */
   public static short[] loadShortChunk(int file, int offset, int length, short[] buffer) {
      if(buffer == null || buffer.length < length >> 1) {
         buffer = new short[length >> 1];
      }

      try {
         openResource(new StringBuffer("b").append(file).toString(), offset);

         for(int i = 0; i < length >> 1; ++i) {
            buffer[i] = resourceStream.readShort();
         }

         closeStream();
         return buffer;
      } catch (Exception e) {
      }

      return buffer;
   }

   /**
    * Vibrates only while the vibration option, options[1], is on.
    */
   public static void vibrate(int duration) {
      if(options[1] != 0) {
         MidletMain.display.vibrate(duration);
      }

   }

   /**
    * Offset from an anchor point to a box's left edge: half the width for HCENTER, all of it for
    * RIGHT, else 0; width 40 with RIGHT gives 40.
    */
   public static int alignedSize(int anchor, int width) {
      return (anchor & Graphics.HCENTER) != 0?width >> 1:((anchor & Graphics.RIGHT) != 0?width:0);
   }

   /**
    * Same rule vertically: half for VCENTER, all for BOTTOM, else 0.
    */
   public static int alignedHeight(int anchor, int height) {
      return (anchor & Graphics.VCENTER) != 0?height >> 1:((anchor & Graphics.BOTTOM) != 0?height:0);
   }

   public static void drawFontString(Graphics g, int font, String text, int x, int y, int anchor) {
      setFontFor(g, font);
      g.drawString(text, x, y, anchor);
   }

   public static int textWidth(int font, String text) {
      return fontFor(font).stringWidth(text);
   }

   /**
    * Keys other than 0, 1, 2 and 16 give null.
    */
   public static Font fontFor(int font) {
      switch(font) {
         case 0:
            return smallFont;
         case 1:
            return mediumBoldFont;
         case 2:
            return largeBoldFont;
         case 16:
            return plainFont;
         default:
            return null;
      }
   }

   public static void setFontFor(Graphics g, int font) {
      // Including frameCount resets the cache once per frame, so a font set on the same Graphics
      // by other code is corrected at least every frame.
      if(fontGraphics != g || lastFontFrame != frameCount || lastFontKey != font) {
         fontGraphics = g;
         lastFontFrame = frameCount;
         lastFontKey = font;
         g.setFont(fontFor(font));
      }

   }

   /**
    * Heights for the same keys as fontFor; any other key gives -1.
    */
   public static int fontHeight(int font) {
      switch(font) {
         case 0:
            return smallFont.getHeight();
         case 1:
            return mediumBoldFont.getHeight();
         case 2:
            return largeBoldFont.getHeight();
         case 16:
            return plainFont.getHeight();
         default:
            return -1;
      }
   }

   /**
    * Table-driven CRC-32 as PNG chunks require: each entry is the byte's CRC after eight
    * shift-and-xor steps with the CRC-32 polynomial.
    */
   public static void buildCrcTable() {
      crcTable = new int[256];

      for(int i = 0; i < 256; ++i) {
         int value = i;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1) != 0) {
               value = -306674912 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         crcTable[i] = value;
      }

   }

   /**
    * Folds length bytes into crcValue; writeChunk starts it at -1 and writes the complement, as
    * PNG specifies.
    */
   public static void updateCrc(byte[] data, int length) {
      if(crcTable == null) {
         buildCrcTable();
      }

      for(int i = 0; i < length; ++i) {
         crcValue = crcTable[(crcValue ^ data[i]) & 255] ^ crcValue >>> 8;
      }

   }

   /**
    * Writes value big-endian into chunkBuffer at offset, used to build chunk bodies.
    */
   public static void writeIntAt(int offset, int value) {
      chunkBuffer[offset] = (byte)(value >>> 24);
      chunkBuffer[offset + 1] = (byte)(value >>> 16 & 255);
      chunkBuffer[offset + 2] = (byte)(value >>> 8 & 255);
      chunkBuffer[offset + 3] = (byte)(value & 255);
   }

   public static void writeBytes(byte[] data, int length) {
      for(int i = 0; i < length; ++i) {
         pngBuffer[pngWritePos++] = data[i];
      }

   }

   /**
    * Appends value big-endian to pngBuffer, the byte order PNG uses for lengths and CRCs.
    */
   public static void writeIntBE(int value) {
      pngBuffer[pngWritePos++] = (byte)(value >>> 24);
      pngBuffer[pngWritePos++] = (byte)(value >>> 16);
      pngBuffer[pngWritePos++] = (byte)(value >>> 8);
      pngBuffer[pngWritePos++] = (byte)value;
   }

   /**
    * Emits one PNG chunk from chunkBuffer: body length, tag, body, then the CRC over tag and body.
    */
   public static void writeChunk(byte[] tag, int length) {
      crcValue = -1;
      writeIntBE(length);
      writeBytes(tag, 4);
      writeBytes(chunkBuffer, length);
      updateCrc(tag, 4);
      updateCrc(chunkBuffer, length);
      writeIntBE(~crcValue);
   }

   // Builds a paletted PNG with stored (uncompressed) deflate blocks from the packed sprite data at pos.
   public static int decodePng(int pos) throws Exception {
      // Input at pos: width and height as unsigned big-endian shorts, a palette byte, then height
      // rows of width pixel bytes; the return value is the position after the pixels. Output
      // starts at pngBuffer[0], so it must stay behind the read position.
      pngWritePos = 0;
      // The fixed eight-byte PNG signature.
      writeBytes(new byte[]{(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10}, 8);
      int width = readUnsignedShort(pos);
      pos += 2;
      int height = readUnsignedShort(pos);
      pos += 2;
      writeIntAt(0, width);
      writeIntAt(4, height);
      // IHDR body after width and height: bit depth 8, colour type 3 (palette), then compression,
      // filter and interlace 0.
      chunkBuffer[8] = 8;
      chunkBuffer[9] = 3;
      chunkBuffer[10] = 0;
      chunkBuffer[11] = 0;
      chunkBuffer[12] = 0;
      writeChunk(ihdrTag, 13);
      // Palette number read as unsigned, so values 128..255 work.
      int palette = pngBuffer[pos];
      ++pos;
      if(palette < 0) {
         palette += 256;
      }

      // Expands each RGB565 colour to 8-bit channels by shifting; 0xFFFF gives 248, 252, 248.
      // Entry 0 is not written here, so bytes 0-2 keep what the IHDR body left.
      for(int i = 1; i < palettes[palette].length; ++i) {
         short color = palettes[palette][i];
         chunkBuffer[i * 3] = (byte)((color >> 11 & 31) << 3);
         chunkBuffer[i * 3 + 1] = (byte)((color >> 5 & 63) << 2);
         chunkBuffer[i * 3 + 2] = (byte)((color & 31) << 3);
      }

      writeChunk(plteTag, palettes[palette].length * 3 + 3);
      // A one-byte tRNS gives alpha for palette index 0 only, taken from chunkBuffer[0], which
      // still holds the top byte of the width (0 for any width under 2^24), so index 0 is fully
      // transparent.
      writeChunk(trnsTag, 1);
      // The first IDAT carries only the two-byte zlib header; each stored block and finally the
      // Adler-32 checksum go into their own IDAT chunks, which PNG joins into one stream.
      chunkBuffer[0] = 120;
      chunkBuffer[1] = -38;
      writeChunk(idatTag, 2);
      int adlerA = 1;
      int adlerB = 0;
      // Each row gets a leading filter byte, so the raw stream is (width + 1) * height bytes;
      // width 10 and height 4 give 44 bytes with filter bytes at 0, 11, 22 and 33.
      int remaining = (width + 1) * height;
      int written = 0;

      do {
         int blockSize = remaining;
         if(blockSize > 4087) {
            blockSize = 4087;
         }

         remaining -= blockSize;

         // Copies each byte after the 5-byte block header and updates Adler-32 on its unsigned
         // value, reducing both sums modulo 65521 every byte.
         for(int i = 0; i < blockSize; ++i) {
            int value = 0;
            // Row starts get filter type 0 and consume no input.
            if(written % (width + 1) != 0) {
               value = pngBuffer[pos];
               ++pos;
            }

            ++written;
            chunkBuffer[i + 5] = (byte)value;
            if(value < 0) {
               value += 256;
            }

            int sumA = adlerA + value;
            int sumB = adlerB + sumA;
            adlerA = sumA % 65521;
            adlerB = sumB % 65521;
         }

         // Stored-block header: the final-block flag, then LEN and its ones' complement NLEN, both
         // little-endian.
         if(remaining == 0) {
            chunkBuffer[0] = 1;
         } else {
            chunkBuffer[0] = 0;
         }

         chunkBuffer[1] = (byte)(blockSize & 255);
         chunkBuffer[2] = (byte)(blockSize >>> 8 & 255);
         chunkBuffer[3] = (byte)(65535 - blockSize & 255);
         chunkBuffer[4] = (byte)(65535 - blockSize >>> 8 & 255);
         writeChunk(idatTag, blockSize + 5);
      } while(remaining > 0);

      // Adler-32 goes big-endian after the last block, B in the high half and A in the low half.
      writeIntAt(0, (adlerB << 16) + adlerA);
      writeChunk(idatTag, 4);
      writeChunk(iendTag, 0);
      pngLength = pngWritePos;
      return pos;
   }

   /**
    * Unsigned big-endian short read from pngBuffer.
    */
   public static int readUnsignedShort(int pos) {
      int high = pngBuffer[pos];
      int low = pngBuffer[pos + 1];
      if(high < 0) {
         high += 256;
      }

      if(low < 0) {
         low += 256;
      }

      return (high << 8) + low;
   }

   /**
    * Loads resource p once: a count byte, then per palette a size byte and size - 1 shorts for
    * entries 1 upward. palettesLoaded stays false if reading fails, so a later call tries again.
    */
   public static void loadPalettes() {
      if(!palettesLoaded) {
         try {
            openResource("p", 0L);
            int count = resourceStream.readByte();
            if(count < 0) {
               count += 256;
            }

            palettes = new short[count][];

            for(int i = 0; i < count; ++i) {
               int size = resourceStream.readByte();
               if(size < 0) {
                  size += 256;
               }

               palettes[i] = new short[size];

               for(int c = 1; c < size; ++c) {
                  palettes[i][c] = resourceStream.readShort();
               }
            }

            palettesLoaded = true;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Frees the palettes; the next loadSprites call reloads them before decoding.
    */
   public static void unloadPalettes() {
      palettes = null;
      palettesLoaded = false;
   }

   public static int imageHeight(int sprite) {
      return sprites[sprite].getHeight();
   }

   public static int imageWidth(int sprite) {
      return sprites[sprite].getWidth();
   }

   /**
    * Decodes a group's count sprites from resource g<group> into consecutive slots; a non-null
    * first slot means the group is loaded and nothing is read. Palettes come first because
    * decodePng reads them.
    */
   public static void loadSprites(int group) {
      short count = tables[13][group];
      int index = tables[14][group];
      loadPalettes();
      if(sprites[index] != null) {
         return;
      }

      try {
         openResource(new StringBuffer("g").append(group).toString(), 0L);

         for(int i = 0; i < count; ++i) {
            tickFrame(2, index);
            decodeSprite(index);
            ++index;
         }

         closeStream();
      } catch (Exception e) {
      }

   }

   public static void noopLayer(int layer) {
   }

   /**
    * Reads the next packed sprite, sized by tableOffsets[1], from the open stream into the tail of
    * pngBuffer, builds its PNG at the front and turns it into an image; sprites must be decoded in
    * stored order since the stream is consumed sequentially.
    */
   public static void decodeSprite(int index) {
      try {
         int size = tableOffsets[1][index];
         int start = pngBuffer.length - size - 1;
         readFully(start, size, pngBuffer);
         int end = decodePng(start);
         sprites[index] = createImage(pngBuffer, 0, pngLength);
         int flags = pngBuffer[end++] & 15;
      } catch (Exception e) {
      }

   }

   /**
    * Resolves the anchor by hand to a top-left position before drawing.
    */
   public static void drawSprite(Graphics g, int sprite, int x, int y, int anchor, int unused) {
      int width = imageWidth(sprite);
      int height = imageHeight(sprite);
      int left = x - alignedSize(anchor, width);
      int top = y - alignedHeight(anchor, height);
      g.drawImage(sprites[sprite], left, top, 0);
   }

   public static Image createImage(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   public static void setClipRect(Graphics g, int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      applyClip(g);
   }

   public static void applyClip(Graphics g) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * One-pixel-high span from the smaller to the larger x, width x2 - x1, so the pixel at x2
    * itself is not filled.
    */
   public static void drawHLine(Graphics g, int x1, int y, int x2) {
      if(x2 < x1) {
         int swap = x1;
         x1 = x2;
         x2 = swap;
      }

      g.fillRect(x1, y, x2 - x1, 1);
   }

   /**
    * Fills a triangle by scanlines after sorting the vertices by y with three compare-and-swaps.
    * Edge x positions step in 8.8 fixed point: from (0, 0) to (10, 20) the slope is 10 * 256 / 20
    * = 128, half a pixel per row.
    */
   public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      if(y2 < y1) {
         int swapY = y2;
         y2 = y1;
         y1 = swapY;
         int swapX = x2;
         x2 = x1;
         x1 = swapX;
      }

      if(y3 < y2) {
         int swapY = y3;
         y3 = y2;
         y2 = swapY;
         int swapX = x3;
         x3 = x2;
         x2 = swapX;
      }

      if(y2 < y1) {
         int swapY = y2;
         y2 = y1;
         y1 = swapY;
         int swapX = x2;
         x2 = x1;
         x1 = swapX;
      }

      // Skips triangles wholly above the top edge or below y 220.
      if(y3 >= 0 && y1 <= 220) {
         int height12 = y2 - y1;
         int height13 = y3 - y1;
         int height23 = y3 - y2;
         int slope12 = 0;
         int slope13 = 0;
         int slope23 = 0;
         if(height12 != 0) {
            slope12 = (x2 - x1 << 8) / height12;
         }

         if(height13 != 0) {
            slope13 = (x3 - x1 << 8) / height13;
         }

         if(height23 != 0) {
            slope23 = (x3 - x2 << 8) / height23;
         }

         int offset12 = 0;
         int offset13 = 0;

         // Upper half: spans between edge 1-2 and the long edge 1-3.
         for(int y = y1; y < y2; ++y) {
            drawHLine(g, x1 + (offset12 >> 8), y, x1 + (offset13 >> 8));
            offset12 += slope12;
            offset13 += slope13;
         }

         int offset23 = 0;

         // Lower half: edge 2-3 against the long edge, whose offset carries on from the upper
         // loop.
         for(int y = y2; y < y3; ++y) {
            drawHLine(g, x2 + (offset23 >> 8), y, x1 + (offset13 >> 8));
            offset23 += slope23;
            offset13 += slope13;
         }

      }
   }

   /**
    * Reads resource i in a fixed order: the sound kind bytes, then 18 short tables and 4 int
    * tables, each preceded by its length as a short. Every other loader indexes these tables, so
    * this runs first.
    */
   public static void loadTables() {
      try {
         openResource("i", 0L);

         for(int i = 0; i < 1; ++i) {
            short length = resourceStream.readShort();
            soundKinds[i] = new byte[length];
            readFully(0, length, soundKinds[i]);
         }

         for(int i = 0; i < 18; ++i) {
            short length = resourceStream.readShort();
            tables[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               tables[i][j] = resourceStream.readShort();
            }
         }

         for(int i = 0; i < 4; ++i) {
            short length = resourceStream.readShort();
            tableOffsets[i] = new int[length];

            for(int j = 0; j < length; ++j) {
               tableOffsets[i][j] = resourceStream.readInt();
            }
         }

         closeStream();
      } catch (IOException e) {
      }

   }

   /**
    * players is indexed by the tables[17] slot; soundGroupLoaded marks each of the two sound groups
    * once loaded.
    */
   public static void initPlayers() {
      playerSlot = 0;
      playingTrack = -1;
      soundGroupLoaded = new boolean[2];
      // The listener ignores all events; it is attached to each created player.
      playerListener = new PlayerListener() {
         public final void playerUpdate(Player player, String event, Object data) {
         }
      };
      // Room for player slots 0 to 10.
      players = new Player[11];

      for(int i = 0; i < 2; ++i) {
         soundGroupLoaded[i] = false;
      }

      soundReady = true;
   }

   /**
    * A group's sounds lie back to back in resource "s" from tableOffsets[2][first]. Kind 1 sounds
    * become prefetched MIDI players; others are skipped to keep the stream aligned. soundGroupLoaded
    * is set only after the whole group loads.
    */
   public static void loadSoundGroup(int group) {
      // Sound setup is lazy: the first group load creates the players array and group flags.
      if(!soundReady) {
         initPlayers();
      }

      if(!soundGroupLoaded[group]) {
         short first = tables[16][group];
         short count = tables[15][group];
         int offset = tableOffsets[2][first];

         try {
            openResource("s", offset);

            for(int i = first; i < first + count; ++i) {
               byte kind = soundKinds[0][i];
               int size = tableOffsets[3][i];
               if(kind == 1) {
                  short slot = tables[17][i];
                  byte[] data = new byte[size];
                  readFully(0, size, data);
                  players[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), "audio/midi");
                  players[slot].prefetch();
                  players[slot].addPlayerListener(playerListener);
               } else {
                  skipStream(size);
               }
            }

            soundGroupLoaded[group] = true;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Does nothing before initPlayers has run, when soundGroupLoaded does not exist yet.
    */
   public static void stopTrack(int group) {
      if(soundReady) {
         stopTrackGroup(group);
      }
   }

   public static void startPlayer(int slot, int loop) {
      try {
         players[slot].start();
      } catch (Exception e) {
      }

   }

   /**
    * Stops every loaded track first, so at most one tune plays; when sound (options[0]) is off
    * nothing starts, and only kind 1 sounds play.
    */
   public static void playSound(int sound, int volume, int loop) {
      stopAllTracks();
      if(options[0] == 0) {
         return;
      }

      if(soundKinds[0][sound] == 1) {
         startPlayer(tables[17][sound], loop);
         playingTrack = sound;
      }

   }

   /**
    * Maps sound to its player slot and stops that player if the sound is a MIDI one; stop failures
    * are ignored.
    */
   public static void stopPlayer(int sound) {
      short slot = tables[17][sound];
      if(soundKinds[0][sound] == 1) {
         try {
            players[slot].stop();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Stops every sound of a loaded group; unloaded groups are skipped because their players were
    * never created.
    */
   public static void stopTrackGroup(int group) {
      if(soundGroupLoaded[group]) {
         short first = tables[16][group];
         short count = tables[15][group];

         for(int i = first; i < first + count; ++i) {
            stopPlayer(i);
         }

      }
   }

   public static void stopAllTracks() {
      for(int i = 0; i < 2; ++i) {
         stopTrackGroup(i);
      }

   }

   /**
    * Stores the language, then reloads each of the four text groups that is loaded now, clearing
    * its first entry so loadTexts sees it as unloaded.
    */
   public static void setLanguage(byte language) {
      options[2] = language;

      for(int i = 0; i < 4; ++i) {
         if(texts[tables[11][i]] != null) {
            texts[tables[11][i]] = null;
            loadTexts(i);
         }
      }

   }

   /**
    * Takes the first code the upper-cased locale starts with, so "de-DE" gives 1; no property or
    * no match gives 0.
    */
   public static void detectLocale() {
      String locale = System.getProperty("microedition.locale");

      if(locale != null) {
         for(byte i = 0; i < 8; ++i) {
            if(locale.toUpperCase().startsWith(localeCodes[i])) {
               options[2] = i;
               return;
            }
         }
      }

      options[2] = 0;
   }

   public static void noopPage(int page) {
   }

   /**
    * Reads a group's strings from resource l at the offset for this group and language (group +
    * language * 4). Each string is a length byte, or 255 then a two-byte length, followed by one
    * byte per character mapped through tables[12]. tables[11] needs an entry after the last group
    * to end it.
    */
   public static void loadTexts(int group) {
      if(texts[tables[11][group]] != null) {
         return;
      }

      try {
         openResource("l", tableOffsets[0][group + options[2] * 4]);

         for(int i = tables[11][group]; i < tables[11][group + 1]; ++i) {
            int length = resourceStream.readUnsignedByte();
            if(length == 255) {
               length = resourceStream.readUnsignedShort();
            }

            char[] chars = new char[length];

            for(int c = 0; c < length; ++c) {
               int code = resourceStream.readUnsignedByte();
               chars[c] = (char)tables[12][code];
            }

            texts[i] = new String(chars);
         }

         closeStream();
      } catch (Exception e) {
      }

   }

   /**
    * Replaces the first "%" plus token with value; the two characters from the match are dropped,
    * so only tokens 1 to 9 work, e.g. "%1 pts" with "7" gives "7 pts".
    */
   public static String replaceToken(String text, String value, int token) {
      int index = text.indexOf(new StringBuffer("%").append(token).toString());
      if(index == -1) {
         return text;
      } else {
         return new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index + 2, text.length())).toString();
      }
   }

   /**
    * Replaces %1, %2 and so on with values in order.
    */
   public static String replaceTokens(String text, String[] values) {
      for(int i = 0; i < values.length; ++i) {
         text = replaceToken(text, values[i], i + 1);
      }

      return text;
   }

   /**
    * Empties the queue and releases every held key.
    */
   public static void clearKeys() {
      keyCount = 0;

      for(int i = 0; i < 110; ++i) {
         keyDown[i] = false;
      }

   }

   /**
    * Accepts raw codes -50..59 and stores them plus 50 so they index keyDown's 110 entries. Once
    * 19 events are queued the whole queue and the held keys are dropped before adding, so the
    * 20-entry queue never overflows.
    */
   public synchronized void keyPressed(int keyCode) {
      int tooHigh = 0;
      if(keyCode + 50 >= 110) {
         tooHigh = 1;
      }

      int tooLow = 0;
      if(keyCode < -50) {
         tooLow = 1;
      }

      if((tooHigh | tooLow) == 0) {
         inputPending = true;
         if(keyCount >= 19) {
            clearKeys();
         }

         keyCode += 50;
         keyQueue[keyCount] = keyCode;
         keyQueueDown[keyCount] = true;
         ++keyCount;
      }
   }

   /**
    * Same as keyPressed but queues a release.
    */
   public synchronized void keyReleased(int keyCode) {
      int tooHigh = 0;
      if(keyCode + 50 >= 110) {
         tooHigh = 1;
      }

      int tooLow = 0;
      if(keyCode < -50) {
         tooLow = 1;
      }

      if((tooHigh | tooLow) == 0) {
         inputPending = true;
         if(keyCount >= 19) {
            clearKeys();
         }

         keyCode += 50;
         keyQueue[keyCount] = keyCode;
         keyQueueDown[keyCount] = false;
         ++keyCount;
      }
   }

   /**
    * Applies queued events in order: a press marks the key held and goes to the menu or race
    * handler; a release counts only if the key was held, so releases after clearKeys are ignored.
    */
   public void processKeys() {
      for(int i = 0; keysLeft(i); ++i) {
         int key = keyQueue[i];
         if(keyQueueDown[i]) {
            keyDown[key] = true;
            if(!inGame) {
               handleKey(key);
            } else {
               handlePlayKey(key);
            }
         } else if(keyDown[key]) {
            keyDown[key] = false;
            if(!inGame) {
               handleKeyRelease(key);
            } else {
               noopHold(key);
            }
         }
      }
   }

   /**
    * Empties the queue once every event in it is handled, under the lock that keyPressed and
    * keyReleased hold, so an event queued after the last check is not lost.
    */
   synchronized boolean keysLeft(int handled) {
      if(handled < keyCount) {
         return true;
      }

      keyCount = 0;
      return false;
   }

   public static boolean isKeyDown(int key) {
      return keyDown[key];
   }

   /**
    * Plain equality, used for single-key checks such as key 43.
    */
   public static boolean equalsInt(int first, int second) {
      boolean equal = false;
      if(first == second) {
         equal = true;
      }

      return equal;
   }

   /**
    * True if any key of the list is held.
    */
   public static boolean anyKeyDown(short[] keys) {
      for(int i = 0; i < keys.length; ++i) {
         if(keyDown[keys[i]]) {
            return true;
         }
      }

      return false;
   }

   /**
    * True if key appears in the list; used to match keys against the tables key lists.
    */
   public static boolean containsKey(int key, short[] keys) {
      for(int i = 0; i < keys.length; ++i) {
         if(key == keys[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Creates the back buffer on first use, then requests a paint and has serviceRepaints run it
    * before returning.
    */
   public void requestRepaint() {
      if(backBuffer == null || backGraphics == null) {
         backBuffer = Image.createImage(176, 220);
         backGraphics = backBuffer.getGraphics();
      }

      frameDone = false;
      repaintPending = true;
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Draws only after requestRepaint; paints the platform starts on its own draw nothing, and
    * showNotify sets needsRedraw so the run loop repaints.
    */
   public void paint(Graphics g) {
      if(repaintPending) {
         repaintPending = false;
         paintGraphics = backGraphics;
         if(drawingTransition) {
            drawTransition();
         } else if(!inGame) {
            paintMenu();
         } else {
            paintGame();
         }

         g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         frameDone = true;
      }
   }

   /**
    * Paints one loading-screen frame and waits until it reaches the display; skipped while a
    * previous frame is still pending. Used during loads that block the run loop.
    */
   public static void waitFrame() {
      if(frameDone) {
         needsRedraw = false;
         drawingTransition = true;
         instance.requestRepaint();

         do {
            try {
               Thread.yield();
            } catch (Exception e) {
            }
         } while(!frameDone);

         drawingTransition = false;
      }
   }

   /**
    * Restarts the clock from now, with blinkOn starting visible.
    */
   public static void resetTimer() {
      frameCount = 0;
      frameMillis = 0;
      prevTime = 0;
      sampleCount = 0;
      startMillis = (int)System.currentTimeMillis();
      frameDelta = 0;
      gameTime = 0;
      timeNow = 0;
      timerPaused = false;

      for(int i = 0; i < 4; ++i) {
         frameHistory[i] = 0;
      }

      blinkOn = true;
      blinkTime = 0;
   }

   /**
    * Advances the smoothed clock once per frame. A raw jump of more than a second either way is
    * absorbed into startMillis, so timeNow does not leap after a pause.
    */
   public static void updateTimer() {
      ++frameCount;
      prevTime = timeNow;
      frameMillis = (int)System.currentTimeMillis() - startMillis;
      int drift = frameMillis - prevTime;
      if(drift < -1000 || drift > 1000) {
         startMillis += drift;
         frameMillis = (int)System.currentTimeMillis() - startMillis;
      }

      // Keeps the last four raw readings; the average step is (newest - oldest kept) /
      // sampleCount.
      for(int i = 0; i < 3; ++i) {
         frameHistory[i] = frameHistory[i + 1];
      }

      frameHistory[3] = frameMillis;
      if(sampleCount < 4) {
         ++sampleCount;
      }

      // With readings 100, 133, 166, 200 and four samples this is (200 - 100) / 4 = 25.
      averageFrame = (frameMillis - frameHistory[4 - sampleCount]) / sampleCount;
      // Steps by the average, then closes a quarter of the remaining gap to raw time: 190 after
      // the step with raw 200 gives 192.
      timeNow += averageFrame;
      timeNow += frameMillis - timeNow >> 2;
      frameDelta = timeNow - prevTime;
      if(inGame && !timerPaused) {
         gameTime += frameDelta;
      }

      // The blink phase flips every 300 ms of smoothed time.
      if(timeNow - blinkTime > 300) {
         blinkOn = !blinkOn;
         blinkTime = timeNow;
      }

   }

   /**
    * One-time setup of options, the first text and sprite groups, the first sound group, the menu
    * tables and the race data.
    */
   public static void initGame() {
      if(!initialized) {
         loadOptions();
         loadTexts(1);
         initialized = true;
         loadSprites(1);
         loadSoundGroup(0);
         resetMenu();
         loadGameDataTables();
      }
   }

   /**
    * Game thread: loads tables and assets, opens the menus through applyOptions, then loops until
    * shutdown clears gameThread; each pass updates the clock and input, runs the race or the
    * menus, and repaints when asked.
    */
   public void run() {
      scoreSlot = -1;
      frameDone = true;
      loadTables();
      initGame();
      raceOpen = false;
      inGame = false;
      drawingTransition = false;
      needsRedraw = false;
      dirty = true;
      applyOptions();
      clearKeys();

      while(gameThread != null) {
         updateTimer();
         processKeys();
         // gameThread is checked again after each step that can reach shutdown, so the loop ends
         // promptly.
         if(gameThread == null) {
            return;
         }

         if(pauseRequested) {
            pauseRequested = false;
            if(inGame) {
               // With raceOpen still set, pauseGame opens the in-race menu.
               pauseGame();
            }
         }

         // updateGame returns false to leave the race; with raceOpen cleared the menus restart
         // at the root, plus any menu set by requestMenu.
         if(inGame) {
            if(!updateGame()) {
               if(gameThread == null) {
                  return;
               }

               releaseAll();
               resetTimer();
               raceOpen = false;
               inGame = false;
               dirty = true;
               needsRedraw = false;
               applyOptions();
               clearKeys();
            }
         } else if(!updateMenu()) {
            if(gameThread == null) {
               return;
            }

            needsRedraw = false;
            dirty = true;
            if(!raceOpen) {
               clearPromptState();
               resetTimer();
               startLevel();
            }

            raceOpen = true;
            inGame = true;
            clearKeys();
         }

         if(gameThread == null) {
            return;
         }

         if(needsRedraw) {
            instance.requestRepaint();

            // Waits for the frame to be shown and keeps waiting while new input arrives, so keys
            // pressed mid-frame are processed before the next update.
            do {
               inputPending = false;

               try {
                  Thread.yield();
               } catch (Exception e) {
               }
            } while(!frameDone || inputPending);

            needsRedraw = false;
         } else {
            if(gameThread == null) {
               return;
            }

            try {
               Thread.yield();
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Called from loaders; once initGame has finished it keeps the clock and the loading screen
    * moving. stage and progress are passed on to updateFrame.
    */
   public static void tickFrame(int stage, int progress) {
      if(initialized) {
         updateTimer();
         updateFrame(stage, progress);
         dirty = true;
      }
   }

   public void hideNotify() {
      dirty = true;
      // Leaving the screen during a race pauses it into the in-game menu, on the game thread,
      // which owns the menus.
      if(inGame) {
         pauseRequested = true;
      }

   }

   /**
    * Forces a repaint on return, since paint draws nothing unless one was requested.
    */
   public void showNotify() {
      dirty = true;
      needsRedraw = true;
   }

   /**
    * Clearing gameThread ends the run loop at its next check; options are saved on the way out.
    */
   public static void shutdown() {
      gameThread = null;
      stopAllTracks();
      saveOptions();
   }

   public static void exitApp() {
      host.shutdown();
   }

   /**
    * Leaves the race update but keeps raceOpen, so applyOptions opens the in-race menu.
    */
   public static void pauseGame() {
      inGame = false;
      dirty = true;
      applyOptions();
   }

   /**
    * Loads the options record; a missing record or one not 14 bytes long gives defaults with sound
    * and vibration on and the language from the platform locale.
    */
   public static void loadOptions() {
      options = loadRecord("ropt");
      if(options == null || options.length != 14) {
         options = new byte[14];

         for(int i = 0; i < 14; ++i) {
            options[i] = 0;
         }

         options[0] = 1;
         options[1] = 1;
         detectLocale();
      }

   }

   public static void saveOptions() {
      saveRecord("ropt", options);
   }

   /**
    * Inserts score above the first row it beats, keeping ten rows sorted high to low, and returns
    * that row or -1. With id 0 each score gets its own row; a non-zero id keeps one row per id,
    * moving it up on a better score and dropping a score not better than its current row.
    */
   public static int addScore(int slot, String name, int score, int time, int id, String note) {
      if(scoreSlot != slot || scores == null) {
         loadScores(slot);
      }

      int inserted = -1;

      // A score equal to a row does not beat it, so ties go below.
      for(int pos = 0; pos < 10; ++pos) {
         if(score > scores[pos]) {
            if(id == 0) {
               // Shifting rows 8 down to pos one place drops the old row 9.
               for(int row = 8; row >= pos; --row) {
                  for(int column = 0; column < 5; ++column) {
                     scores[row + 1 + column * 10] = scores[row + column * 10];
                  }

                  for(int column = 0; column < 2; ++column) {
                     scoreNames[row + 1 + column * 10] = scoreNames[row + column * 10];
                  }
               }
            } else {
               int existing = -1;

               // If the id occurs in several rows, the last one found counts.
               for(int row = 0; row < 10; ++row) {
                  if(scores[row + 40] == id) {
                     existing = row;
                  }
               }

               if(existing == -1) {
                  for(int row = 8; row >= pos; --row) {
                     for(int column = 0; column < 5; ++column) {
                        scores[row + 1 + column * 10] = scores[row + column * 10];
                     }

                     for(int column = 0; column < 2; ++column) {
                        scoreNames[row + 1 + column * 10] = scoreNames[row + column * 10];
                     }
                  }
               } else {
                  // The id already sits above this position with a better score, so nothing
                  // changes.
                  if(existing < pos) {
                     break;
                  }

                  // Shifting only up to the old row overwrites it, so the id keeps a single row.
                  if(existing > pos) {
                     for(int row = existing - 1; row >= pos; --row) {
                        for(int column = 0; column < 5; ++column) {
                           scores[row + 1 + column * 10] = scores[row + column * 10];
                        }

                        for(int column = 0; column < 2; ++column) {
                           scoreNames[row + 1 + column * 10] = scoreNames[row + column * 10];
                        }
                     }
                  }
               }
            }

            // A null name becomes the date as day/month/two-digit year, the year zero-padded below
            // 10.
            if(name == null) {
               Calendar calendar = Calendar.getInstance();
               calendar.setTime(new Date());
               int year = calendar.get(Calendar.YEAR) - 2000;
               name = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append('/').append(calendar.get(Calendar.MONTH) + 1).append('/').append(year < 10?new StringBuffer("0").append(year).toString():new StringBuffer().append(year).toString()).toString();
            }

            scores[pos] = score;
            // Provisional rank; the loop below recomputes all ranks.
            scores[pos + 10] = pos;
            scores[pos + 20] = time;
            scores[pos + 30] = (int)(System.currentTimeMillis() / 1000L);
            scores[pos + 40] = id;
            scoreNames[pos] = name;
            scoreNames[pos + 10] = note == null?"":note;
            inserted = pos;
            break;
         }
      }

      if(inserted < 0) {
         return -1;
      } else {
         int rank = 1;
         int previous = -1;

         // Equal scores share the rank of the first of them: 900, 800, 800, 700 get ranks 1, 2, 2,
         // 4.
         for(int row = 0; row < 10; ++row) {
            if(scores[row] == previous) {
               scores[row + 10] = rank;
            } else {
               scores[row + 10] = row + 1;
               rank = row + 1;
               previous = scores[row];
            }
         }

         saveScores();
         return inserted;
      }
   }

   /**
    * Loads a slot's table from store "420" plus the slot, creating the arrays on first use.
    * Returns false only when no record exists, after writing defaults; a record that fails to
    * parse still returns true with whatever was read.
    */
   public static boolean loadScores(int slot) {
      if(scores == null) {
         scores = new int[50];
         scoreNames = new String[20];
      }

      scoreSlot = slot;
      byte[] data = loadRecord(new StringBuffer().append("420").append(scoreSlot).toString());
      if(data != null) {
         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

            for(int i = 0; i < scores.length; ++i) {
               scores[i] = stream.readInt();
            }

            for(int i = 0; i < scoreNames.length; ++i) {
               scoreNames[i] = stream.readUTF();
            }

            return true;
         } catch (Exception e) {
            return true;
         }
      } else {
         defaultScores(slot);
         return false;
      }
   }

   /**
    * Writes all 50 ints then all 20 strings, the order loadScores reads them; nothing is written
    * while no slot is loaded.
    */
   public static boolean saveScores() {
      if(scoreSlot < 0) {
         return false;
      } else {
         ByteArrayOutputStream stream;
         try {
            stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);

            for(int i = 0; i < scores.length; ++i) {
               output.writeInt(scores[i]);
            }

            for(int i = 0; i < scoreNames.length; ++i) {
               output.writeUTF(scoreNames[i]);
            }
         } catch (Exception e) {
            return false;
         }

         return saveRecord(new StringBuffer().append("420").append(scoreSlot).toString(), stream.toByteArray());
      }
   }

   /**
    * Resets slot 0 and afterwards restores scoreSlot, which defaultScores changes.
    */
   public static void resetScores() {
      int slot = scoreSlot;

      for(int i = 0; i < 1; ++i) {
         defaultScores(i);
      }

      scoreSlot = slot;
   }

   /**
    * Fills a slot's table with scoreFor, timeFor and nameFor defaults, ranks 1 to 10, id 0 and
    * empty notes, then saves it.
    */
   public static void defaultScores(int slot) {
      if(scores == null) {
         scores = new int[50];
         scoreNames = new String[20];
      }

      scoreSlot = slot;

      for(int i = 0; i < 10; ++i) {
         scores[i + 10] = i + 1;
         scores[i] = scoreFor(slot, i);
         scores[i + 20] = timeFor(slot, i);
         scoreNames[i] = nameFor(slot, i);
         scores[i + 40] = 0;
         scores[i + 30] = (int)(System.currentTimeMillis() / 1000L);
         scoreNames[i + 10] = "";
      }

      saveScores();
   }

   public static int nowSeconds() {
      return (int)(System.currentTimeMillis() / 1000L);
   }

   /**
    * Builds the score page for layoutText: per row, character 0x14 starts a left-aligned line with
    * rank and name, and 0x15 puts the score in a right column.
    */
   public static String scoresText(int slot) {
      if(scoreSlot != slot) {
         loadScores(slot);
      }

      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < 10; ++i) {
         buffer.append('\u0014');
         buffer.append(scores[i + 10]);
         buffer.append(' ');
         buffer.append(scoreNames[i]);
         buffer.append('\u0015');
         buffer.append(scores[i]);
      }

      return buffer.toString();
   }

   // Splits text into lines; \u0014, \u0016 and \u0015 switch alignment, \u0015 also starts a right column.
   public static void layoutText(int font, String text, int width, int height) {
      // lineStart is the index just before the current line's first character; lastSpace is the
      // last space seen on this line.
      int pos = 0;
      int lineStart = -1;
      int lastSpace = -1;
      int align = Graphics.TOP | Graphics.HCENTER;

      for(int i = 0; i < 100; ++i) {
         lineText[i] = null;
         lineSuffix[i] = null;
      }

      System.gc();
      lineWidth = width;
      // Lines that fit the height, at least one; height 131 with a 15 px font gives 8.
      linesPerPage = height / fontHeight(font);
      if(linesPerPage < 1) {
         linesPerPage = 1;
      }

      lineCount = 0;
      boolean hasColumn = false;
      String columnText = null;
      int columnPos = -1;
      boolean hasText = false;

      for(; pos < text.length(); ++pos) {
         char ch = text.charAt(pos);
         boolean breakLine = false;
         boolean splitWord = false;
         int lineEnd = pos;
         int nextAlign = -1;
         if(ch == '\n') {
            breakLine = true;
         } else if(ch == '\u0014') {
            breakLine = true;
            nextAlign = Graphics.TOP | Graphics.LEFT;
         } else if(ch == '\u0016') {
            breakLine = true;
            nextAlign = Graphics.TOP | Graphics.HCENTER;
         } else if(ch == '\u0015') {
            // In a left-aligned line, 0x15 splits it into a left part and a right column instead
            // of breaking; otherwise it breaks and right-aligns what follows.
            if(align == (Graphics.TOP | Graphics.LEFT)) {
               hasColumn = true;
               columnText = text.substring(lineStart + 1, pos);
               columnPos = pos;
               ch = ' ';
            } else {
               breakLine = true;
               nextAlign = Graphics.TOP | Graphics.RIGHT;
            }
         } else {
            hasText = true;
         }

         // An alignment code before any text on the line only changes the alignment and is
         // skipped, so it makes no empty line.
         if(!hasText && nextAlign != -1) {
            align = nextAlign;
            breakLine = false;
            nextAlign = -1;
            ++lineStart;
         } else if(!breakLine) {
            // On overflow break at the column split, else at the last space, else mid-word one
            // character back.
            if(textWidth(font, text.substring(lineStart + 1, pos)) >= lineWidth) {
               breakLine = true;
               if(hasColumn) {
                  hasColumn = false;
                  lineEnd = columnPos;
                  nextAlign = Graphics.TOP | Graphics.RIGHT;
               } else if(lastSpace != -1) {
                  lineEnd = lastSpace;
               } else {
                  lineEnd = pos - 1;
                  splitWord = true;
               }
            }
         }

         if(ch == ' ') {
            lastSpace = pos;
         }

         // The last character always closes the final line.
         if(!breakLine && pos == text.length() - 1) {
            breakLine = true;
            lineEnd = text.length();
         }

         if(breakLine) {
            if(hasColumn) {
               lineText[lineCount] = columnText;
               lineSuffix[lineCount] = text.substring(columnPos + 1, lineEnd);
               lineFlags[lineCount] = -65535;
               hasColumn = false;
            } else {
               lineText[lineCount] = text.substring(lineStart + 1, lineEnd);
               lineFlags[lineCount] = align;
            }

            // Resuming at lineEnd lets the loop continue after it; after a mid-word split
            // lineStart steps back one more, so the character left out of this line starts the
            // next.
            lineStart = lineEnd;
            pos = lineEnd;
            if(splitWord) {
               --lineStart;
            }

            ++lineCount;
            lastSpace = -1;
            hasText = false;
            if(nextAlign != -1) {
               align = nextAlign;
            }
         }
      }

      pageCount = 0;

      // pageCount is lineCount / linesPerPage rounded up: 7 lines at 3 per page give 3 pages.
      // maxScroll goes negative when every line fits on one page.
      while(pageCount * linesPerPage < lineCount) {
         ++pageCount;
      }

      maxScroll = lineCount - linesPerPage;
      System.gc();
   }

   /**
    * Draws up to linesPerPage lines from firstLine, placing each by its alignment within
    * lineWidth; two-column lines add the suffix right-aligned at the right edge.
    */
   public static void drawTextLines(Graphics g, int font, int x, int y, int firstLine) {
      int line = firstLine;

      while(line < firstLine + linesPerPage && line < lineCount) {
         if(line >= 0 && line < 100) {
            int align = lineFlags[line];
            int drawX = x;
            boolean twoColumns = false;
            if(align == -65535) {
               align = Graphics.TOP | Graphics.LEFT;
               twoColumns = true;
            }

            if((align & Graphics.HCENTER) != 0) {
               drawX = x + (lineWidth >> 1);
            }

            if((align & Graphics.RIGHT) != 0) {
               drawX = x + lineWidth;
            }

            drawFontString(g, font, lineText[line], drawX, y, align);
            if(twoColumns) {
               drawFontString(g, font, lineSuffix[line], drawX + lineWidth, y, Graphics.TOP | Graphics.RIGHT);
            }

            y += fontHeight(font);
         }

         ++line;
      }

   }

   /**
    * Startup menu tables, later partly replaced by buildFullMenus. items holds groups of four
    * (item, value, state, label); lists holds records for readMenuRecord. The first record 0, 0,
    * 7, 6, 2 and six items makes menu 0 a list titled by text 7 with items 0, 1, 3, 2, 6, 5 and
    * two spare slots.
    */
   public static void buildMenuTables() {
      int[] items = new int[]{0, 3, 2, 42, 1, 3, 0, 3, 2, 65537, 0, 36, 3, 327681, 0, 4, 4, 65538, 0, 37, 5, 196609, 0, 5, 6, 262145, 0, 6, 7, 4, 0, 43, 8, 65538, 0, 72, 9, 65540, 0, 44, 10, 131078, 0, 45, 11, 2, 0, 39, 12, 65539, 0, 40, 13, 2, 0, 30, 16, 65538, 0, 8, 14, 2, 0, -1, 15, 2, 0, -1};
      int[] lists = new int[]{0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5, 1, 0, 36, 4, 2, 7, 9, 10, 4, 2, 0, 41, 3, 2, 11, 2, 12, 3, 1, 5, 1, 4, 1, 6, 65537, 5, 1, 4, 2};
      setItemTable(items);
      loadMenuRecords(lists);
   }

   /**
    * Rebuilds the startup menus and returns to the title screen with no prompt open.
    */
   public static void resetMenu() {
      buildMenuTables();
      onTitle = true;
      titleStarted = false;
      fullMenusBuilt = false;
      pendingMenu = -1;
      queuedMenu = -1;
      cursorY = -1;
      inPrompt = false;
   }

   public static void requestMenu(int menu) {
      pendingMenu = menu;
   }

   /**
    * Sets up the menu screen for the current state. On the title it loads title assets, turns
    * sound off and raises item 8's confirmation, whose yes answer turns sound back on through
    * runAction 8; otherwise it rebuilds the menu stack.
    */
   public static void applyOptions() {
      if(onTitle) {
         loadSprites(4);
         loadTexts(2);
         options[0] = 0;
         canSelect(8);
      } else {
         // Rows that fit between y 57 and the soft-key line, leaving a row's gap.
         visibleRows = (219 - smallFont.getHeight() - 57) / smallFont.getHeight();
         pendingExit = false;
         clearMenuStack();
         // raceOpen means a race is in progress: the menus open on the queued menu or on menu 2
         // instead of the root.
         if(raceOpen) {
            if(queuedMenu != -1) {
               pushMenu(queuedMenu);
               queuedMenu = -1;
            } else {
               pushMenu(2);
            }
         } else {
            loadSprites(0);
            loadTexts(0);
            // buildFullMenus runs once and replaces the item and menu tables with the full menus.
            if(!fullMenusBuilt) {
               buildFullMenus();
               fullMenusBuilt = true;
            }

            pushMenu(0);
            if(pendingMenu != -1) {
               pushMenu(pendingMenu);
               pendingMenu = -1;
            }
         }
      }

   }

   public static void clearPromptState() {
      noopLayer(0);
      noopPage(0);
      bodyText = null;
      promptText = null;
   }

   /**
    * Per-frame menu update; false tells the run loop to leave the menus. On the title the random
    * tile sequence is made once, when it starts.
    */
   public static boolean updateMenu() {
      if(onTitle) {
         if(!titleStarted && !inPrompt) {
            seedRandomSequence();
            titleStarted = true;
         }

         needsRedraw = true;
         return true;
      } else if(pendingExit) {
         return false;
      } else {
         // Scrolls the list just enough to keep the cursor row visible.
         while(firstVisible > cursor) {
            --firstVisible;
         }

         while(firstVisible + visibleRows <= cursor) {
            ++firstVisible;
         }

         needsRedraw = true;
         return true;
      }
   }

   /**
    * Items whose param is 1 ask first: the first call opens the prompt, text 28 with the item's
    * label for %1, and returns false; while the prompt is open it returns true.
    */
   public static boolean canSelect(int item) {
      int confirm = menuItems[item * 3] >> 16;
      if(!inPrompt && confirm == 1) {
         inPrompt = true;
         promptIndex = item;
         promptText = replaceToken(texts[28], texts[menuItems[item * 3 + 2]], 1);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Dispatches an item by type: 1 opens menu param, 4 toggles options[param], 6 changes option
    * param, 2 runs runAction and 3 handleCommand after any confirmation. Action 1 is select; only
    * type 6 uses 2 (next) and 3 (previous).
    */
   public static void activateItem(int index, int action) {
      int value = menuItems[index * 3];
      int param = value >> 16;
      int type = value & 65535;
      if(type == 1 && action == 1) {
         pushMenu(param);
      }

      if(type == 4 && action == 1) {
         // Turning sound off stops music at once; turning vibration on gives a 300 ms sample.
         options[param] = (byte)(1 - options[param]);
         saveOptions();
         if(param == 0) {
            stopAllTracks();
         }

         if(param == 1 && options[1] != 0) {
            vibrate(300);
         }
      }

      if(type == 6) {
         byte current = options[param];
         if(action == 1) {
            // 65536 is the apply marker that changeOption checks for.
            changeOption(index, 65536);
         }

         if(action == 2) {
            changeOption(index, current + 1);
         }

         if(action == 3) {
            changeOption(index, current - 1);
         }

         saveOptions();
      }

      if(type == 2 && action == 1 && canSelect(index)) {
         runAction(index);
      }

      if(type == 3 && action == 1 && canSelect(index)) {
         handleCommand(index);
      }

   }

   /**
    * Actions keyed by item number: 11 leaves the menus, 16 exits, 13 goes back, 14 and 15 answer
    * the prompt, 4 clears scores and best points, 8 turns sound on.
    */
   public static void runAction(int action) {
      if(action == 11) {
         pendingExit = true;
      }

      if(action == 16) {
         exitApp();
      }

      if(action == 13) {
         popMenu();
      }

      // The prompt's yes: runs the remembered item again, which passes canSelect now that inPrompt
      // is set, then closes the prompt.
      if(action == 14) {
         activateItem(promptIndex, 1);
         inPrompt = false;
      }

      if(action == 15) {
         inPrompt = false;
      }

      if(action == 4) {
         resetScores();
         clearBestPoints();
      }

      if(action == 8) {
         options[0] = 1;
      }

   }

   /**
    * Menu keys by screen: prompt, title, then the current menu kind. For list and text pages key
    * 43 then backs out: pop a level, or at the root resume the race (item 11) or exit (item 16).
    */
   public static void handleKey(int key) {
      if(inPrompt) {
         if(containsKey(key, tables[2])) {
            activateItem(14, 1);
         }

         if(equalsInt(key, 43)) {
            activateItem(15, 1);
         }

         return;
      }

      if(onTitle) {
         if(containsKey(key, tables[4])) {
            onTitle = false;
            noopLayer(4);
            noopPage(2);
            applyOptions();
         }

         return;
      }

      switch(menuKind) {
         case 0: {
            int step = 0;
            if(containsKey(key, tables[0])) {
               step = -1;
            }

            if(containsKey(key, tables[1])) {
               step = 1;
            }

            // Moves with wrap-around and keeps moving past items whose state is not 0; the blink
            // restarts so the new row shows at once.
            while(step != 0) {
               blinkOn = true;
               blinkTime = timeNow;
               cursor += step;
               if(cursor < 0) {
                  cursor = visibleCount - 1;
               }

               if(cursor >= visibleCount) {
                  cursor = 0;
               }

               if(menuItems[visibleItems[cursor] * 3 + 1] == 0) {
                  step = 0;
               }
            }

            int item = visibleItems[cursor];
            // Only select (tables[2]) and the two change lists (tables[5], tables[6]) act on the
            // item.
            if(!containsKey(key, tables[2]) && !containsKey(key, tables[5]) && !containsKey(key, tables[6])) {
               break;
            }

            int action = 1;
            if(!containsKey(key, tables[2])) {
               if(containsKey(key, tables[5])) {
                  action = 2;
               } else if(containsKey(key, tables[6])) {
                  action = 3;
               }
            }

            activateItem(item, action);
            break;
         }
         // Text pages scroll one line per key, kept within 0..maxScroll and never below 0.
         case 1:
            if(containsKey(key, tables[1])) {
               ++textScroll;
            }

            if(containsKey(key, tables[0])) {
               --textScroll;
            }

            if(textScroll > maxScroll) {
               textScroll = maxScroll;
            }

            if(textScroll < 0) {
               textScroll = 0;
            }
            break;
         case 2:
            handleWheelKey(key, menuStack[stackDepth]);
            if(containsKey(key, tables[0]) || containsKey(key, tables[1])) {
               blinkOn = true;
               blinkTime = timeNow;
            }

            return;
         default:
            break;
      }

      if(equalsInt(key, 43)) {
         if(stackDepth == 0) {
            if(raceOpen) {
               activateItem(11, 1);
            } else {
               activateItem(16, 1);
            }
         } else {
            activateItem(13, 1);
         }
      }

   }

   /**
    * Releases matter only on wheel menus, and the back key is ignored there.
    */
   public static void handleKeyRelease(int key) {
      if(menuKind == 2 && !equalsInt(key, 43)) {
         noopInput(key, menuStack[stackDepth]);
      }

   }

   public static void clearMenuStack() {
      stackDepth = -1;
   }

   /**
    * Sets up the menu on top of the stack: list menus collect their non-hidden items, text menus
    * lay out their content (type 1 a text, 2 a score table, 3 statistics), wheel menus go to
    * enterWheel.
    */
   public static void loadMenuPage() {
      int menu = menuStack[stackDepth];
      menuKind = menuLists[menu][0];
      menuTitleIndex = menuLists[menu][1];
      visibleCount = 0;
      firstVisible = 0;
      if(menuKind == 0) {
         for(int i = 2; i < menuLists[menu].length; ++i) {
            int item = menuLists[menu][i];
            if(item != -1 && menuItems[item * 3 + 1] != 2) {
               visibleItems[visibleCount] = item;
               ++visibleCount;
            }
         }

         return;
      }

      if(menuKind == 1) {
         int content = menuLists[menu][2];
         int value = content >> 16;
         switch(content & 65535) {
            case 1:
               bodyText = texts[value];
               // Menu 3 appends text 2 after a blank line.
               if(menu == 3) {
                  bodyText = new StringBuffer().append(bodyText).append("\n\n").append(texts[2]).toString();
               }
               break;
            case 2:
               if(value < 256) {
                  bodyText = scoresText(value);
               }
               break;
            case 3:
               if(value < 256) {
                  bodyText = statsText(value);
               }
               break;
            default:
               break;
         }

         // Text area 166 px wide from y 57 down to the soft keys.
         layoutText(0, bodyText, 166, 219 - smallFont.getHeight() - 57);
         textScroll = 0;
         ++visibleCount;
      } else if(menuKind == 2) {
         enterWheel(menu);
      }

   }

   /**
    * The stack holds 5 menus with the cursor saved per level. clearMenuStack sets depth -1, so the
    * next push becomes the root and saves nothing.
    */
   public static void pushMenu(int menu) {
      // The first push after clearMenuStack has nothing below it to save.
      if(stackDepth >= 0) {
         menuCursorStack[stackDepth] = cursor;
      }

      ++stackDepth;
      menuStack[stackDepth] = menu;
      cursor = 0;
      loadMenuPage();
   }

   /**
    * Restores the cursor saved when this level was pushed.
    */
   public static void popMenu() {
      --stackDepth;
      cursor = menuCursorStack[stackDepth];
      loadMenuPage();
   }

   /**
    * Position of item among the menu's entries, or -1 when absent.
    */
   public static int indexOfItem(int menu, int item) {
      int[] list = menuLists[menu];

      for(int i = 2; i < list.length; ++i) {
         if(list[i] == item) {
            return i - 2;
         }
      }

      return -1;
   }

   /**
    * Inserts itemIndex before targetIndex, shifting later entries one place into the padding; the
    * last slot is dropped, so a spare -1 must exist.
    */
   public static void insertItem(int menuIndex, int itemIndex, int targetIndex) {
      int target = indexOfItem(menuIndex, targetIndex);
      int[] list = menuLists[menuIndex];

      for(int i = list.length - 2; i >= target + 2; --i) {
         list[i + 1] = list[i];
      }

      list[target + 2] = itemIndex;
   }

   /**
    * Puts itemIndex where targetIndex was.
    */
   public static void replaceItem(int menuIndex, int itemIndex, int targetIndex) {
      insertItem(menuIndex, itemIndex, targetIndex);
      removeItem(menuIndex, targetIndex);
   }

   /**
    * Removes item by shifting later entries left and padding the end with -1.
    */
   public static void removeItem(int menu, int item) {
      int index = indexOfItem(menu, item);
      int[] list = menuLists[menu];

      for(int i = 2 + index; i < list.length - 1; ++i) {
         list[i] = list[i + 1];
      }

      list[list.length - 1] = -1;
   }

   public static void setItem(int item, int value, int state, int label) {
      menuItems[item * 3] = value;
      menuItems[item * 3 + 1] = state;
      menuItems[item * 3 + 2] = label;
   }

   public static void setMenuList(int menu, int[] list) {
      menuLists[menu] = list;
   }

   /**
    * Builds one menu from data at pos: menu, kind, title, then for lists the item count, spare
    * count and items, for text pages one content value, for wheels nothing. Returns the record
    * length: count + 5 for lists, 4 for text pages, 3 for wheels.
    */
   public static int readMenuRecord(int[] data, int pos) {
      int kind = data[pos + 1];
      int length = 2;
      int itemCount = 0;
      if(kind == 0) {
         itemCount = data[pos + 3];
         length += itemCount + data[pos + 4];
      } else if(kind == 1) {
         ++length;
      }

      int[] list = new int[length];
      list[0] = kind;
      list[1] = data[pos + 2];
      if(kind == 0) {
         for(int i = 2; i < length; ++i) {
            if(i - 2 < itemCount) {
               list[i] = data[pos + 3 + i];
            } else {
               list[i] = -1;
            }
         }
      } else if(kind == 1) {
         list[2] = data[pos + 3];
      }

      setMenuList(data[pos], list);
      if(kind == 0) {
         return itemCount + 5;
      } else {
         return length + 1;
      }
   }

   /**
    * Records lie back to back, each call returning its own length.
    */
   public static void loadMenuRecords(int[] data) {
      for(int pos = 0; pos < data.length; pos += readMenuRecord(data, pos)) {
      }

   }

   /**
    * Four ints per item: number, value, state and label.
    */
   public static void setItemTable(int[] data) {
      for(int i = 0; i < data.length; i += 4) {
         setItem(data[i], data[i + 1], data[i + 2], data[i + 3]);
      }

   }

   /**
    * Value shown after an option item's label: the language name for item 10, otherwise nothing.
    */
   public static String labelFor(int item, int value) {
      return item == 10?localeNames[value]:"";
   }

   /**
    * Only item 10, the language, is handled: 65536 applies the stored language, other values wrap
    * within 0..7 and are stored without reloading texts.
    */
   public static void changeOption(int item, int value) {
      if(item == 10) {
         if(value == 65536) {
            setLanguage(options[2]);
         } else {
            if(value < 0) {
               value = 7;
            }

            if(value >= 8) {
               value = 0;
            }

            options[2] = (byte)value;
         }
      }

   }

   /**
    * Draws text four times shifted one pixel in outlineColor, then once in color on top.
    */
   public static void drawOutlinedText(Graphics g, int font, String text, int outlineColor, int color, int x, int y, int anchor) {
      g.setColor(outlineColor);
      drawFontString(g, font, text, x + 1, y, anchor);
      drawFontString(g, font, text, x - 1, y, anchor);
      drawFontString(g, font, text, x, y + 1, anchor);
      drawFontString(g, font, text, x, y - 1, anchor);
      g.setColor(color);
      drawFontString(g, font, text, x, y, anchor);
   }

   /**
    * Up and down triangles centred at x 88 in the soft-key row, drawn in black, then in white one
    * pixel right and up, so the black shows as a shadow.
    */
   public static void drawScrollArrows(boolean up, boolean down) {
      paintGraphics.setColor(0);
      int y = 219 - smallFont.getHeight() + (smallFont.getHeight() >> 1);
      int size = smallFont.getHeight() >> 1;
      int x = 88;
      int half = size;
      if(up) {
         drawTriangle(paintGraphics, x - half, y - 1, x, y - size - 1, x + half, y - 1);
      }

      if(down) {
         drawTriangle(paintGraphics, x - half, y + 1, x, y + size + 1, x + half, y + 1);
      }

      paintGraphics.setColor(-1);
      ++x;
      --y;
      if(up) {
         drawTriangle(paintGraphics, x - half, y - 1, x, y - size - 1, x + half, y - 1);
      }

      if(down) {
         drawTriangle(paintGraphics, x - half, y + 1, x, y + size + 1, x + half, y + 1);
      }

   }

   /**
    * Left and right soft-key labels by text index; -1 leaves that side empty.
    */
   public static void drawSoftKeys(int left, int right) {
      if(left != -1) {
         drawOutlinedText(paintGraphics, 0, texts[left], 0, 6336767, 2, 219 - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      if(right != -1) {
         drawOutlinedText(paintGraphics, 0, texts[right], 0, 6336767, 174, 219 - smallFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * Draws the menu screen: the prompt, the title animation, or a list, text or wheel page with
    * the fitting back label (text 30 in a submenu, 33 during a race, 32 at the root).
    */
   public static void paintMenu() {
      setClipRect(paintGraphics, 0, 0, 176, 220);
      if(menuKind == 0) {
         // List rows are a font height plus one pixel apart.
         cursorY = 57 + (cursor - firstVisible) * (smallFont.getHeight() + 1);
      } else {
         cursorY = -1;
      }

      if(inPrompt) {
         cursorY = -1;
         drawBackground();
         drawOutlinedText(paintGraphics, 0, promptText, 0, 16777215, 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
         drawSoftKeys(26, 27);
         return;
      }

      if(onTitle) {
         drawTitleAnimation();
         drawSoftKeys(73, -1);
         return;
      }

      drawBackground();
      int y = 57;
      int leftKey = -1;
      boolean up = false;
      boolean down = false;
      int rightKey;
      if(stackDepth > 0) {
         rightKey = 30;
      } else if(raceOpen) {
         rightKey = 33;
      } else {
         rightKey = 32;
      }

      switch(menuKind) {
         case 0:
            for(int row = firstVisible; row < visibleCount && row - firstVisible < visibleRows; ++row) {
               int base = visibleItems[row] * 3;
               int value = menuItems[base];
               int param = value >> 16;
               int type = value & 65535;
               int state = menuItems[base + 1];
               int label = menuItems[base + 2];
               String text = texts[label];
               int color = 6336767;
               // Toggle rows show text 34 or 35 after the label; option rows show labelFor's
               // value.
               if(type == 4) {
                  String prefix = new StringBuffer().append(text).append(" : ").toString();
                  if(options[param] == 1) {
                     text = new StringBuffer().append(prefix).append(texts[34]).toString();
                  } else {
                     text = new StringBuffer().append(prefix).append(texts[35]).toString();
                  }
               }

               if(type == 6) {
                  String prefix = new StringBuffer().append(text).append(" : ").toString();
                  text = new StringBuffer().append(prefix).append(labelFor(visibleItems[row], options[param])).toString();
               }

               // The selected row is white and picks the left soft-key text: 29, or 31 for toggle
               // rows.
               if(state == 1) {
                  color = 6316128;
               } else if(row == cursor) {
                  color = 16777215;
                  if(type != 4 && type != 5) {
                     leftKey = 29;
                  } else {
                     leftKey = 31;
                  }
               }

               drawOutlinedText(paintGraphics, 0, text, 0, color, 88, y, Graphics.TOP | Graphics.HCENTER);
               y += smallFont.getHeight() + 1;
            }

            if(firstVisible > 0) {
               up = true;
            }

            if(firstVisible < visibleCount - visibleRows) {
               down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            break;
         case 1:
            paintGraphics.setColor(6336767);
            drawTextLines(paintGraphics, 0, 5, 57, textScroll);
            if(textScroll > 0) {
               up = true;
            }

            if(textScroll < maxScroll) {
               down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            break;
         case 2:
            drawWheelScreen(menuStack[stackDepth]);
            break;
         default:
            break;
      }

   }

   /**
    * Makes items follow the options: items 25 and 26 are selectable once options 4 and 5 are set
    * and skipped otherwise, item 19 is command 19 when option 6 is set and opens menu 11
    * otherwise, and item 0 shows only while options[11] holds a level.
    */
   public static void applyItemStates() {
      menuItems[76] = 1 - options[4];
      menuItems[79] = 1 - options[5];
      if(options[6] == 1) {
         menuItems[57] = 3;
      } else {
         menuItems[57] = 720897;
      }

      int state = 2;
      if(options[11] > 0) {
         state = 0;
      }

      menuItems[1] = state;
   }

   /**
    * Replaces the startup menus with the full set after the title: adds items 17 to 26 and menus 6
    * to 11, points item 3 at menu 7, puts item 17 in item 1's place in the root menu and makes
    * item 11 a command. The title tile sequence is freed and its music stopped.
    */
   public static void buildFullMenus() {
      int[] items = new int[]{17, 393217, 0, 17, 18, 589825, 0, 18, 19, 3, 0, 19, 20, 3, 0, 20, 21, 3, 0, 21, 22, 524289, 0, 9, 23, 327681, 0, 10, 24, 3, 0, 46, 25, 3, 0, 47, 26, 3, 0, 48};
      int[] lists = new int[]{8, 1, 9, 3, 11, 1, 0, 1507329, 7, 0, 4, 2, 0, 22, 23, 6, 0, 17, 2, 0, 18, 19, 9, 2, 18, 10, 0, 22, 2, 0, 20, 21};
      sequence = null;
      stopAllTracks();
      setItemTable(items);
      loadMenuRecords(lists);
      menuItems[9] = 458753;
      replaceItem(0, 17, 1);
      menuItems[33] = 3;
      applyItemStates();
   }

   /**
    * Sets rewards and leaves the menus, which starts a race in the run loop.
    */
   public static void startRace(int newRewards) {
      setRewards(newRewards);
      pendingExit = true;
   }

   public static void clearBestPoints() {
      options[7] = 0;
      options[8] = 0;
      options[9] = 0;
   }

   /**
    * Commands from type 3 items: 20 and 21 start with rewards 0 or 1; 24 to 26 choose cup 0 to 2,
    * asking for rewards through menu 10 once that cup was won; 19 and 0 start mode 1 at level 0 or
    * the saved level; 12 leaves the race for the menus; 11 shows text 97 and resumes.
    */
   public static void handleCommand(int command) {
      actionSeen = true;
      if(command == 20 || command == 21) {
         startRace(command - 20);
      }

      if(command == 12) {
         pendingExit = true;
         requestReturn();
      }

      if(command >= 24 && command <= 26) {
         int level = command - 24;
         options[12] = (byte)level;
         setMode(0, level);
         // options[4 + level] is that cup's won flag.
         if(options[3 + (1 + level)] == 1) {
            pushMenu(10);
         } else {
            startRace(0);
         }
      }

      if(command == 19) {
         setMode(1, 0);
         setRewards(0);
         pendingExit = true;
      }

      if(command == 0) {
         setMode(1, options[11] - 1);
         setRewards(0);
         pendingExit = true;
      }

      if(command == 11) {
         if(!messageShown) {
            showMessage(texts[97], true, -1, -1);
         }

         pendingExit = true;
      }

   }

   /**
    * 1024 picks from 0..4, redrawn while equal to the previous one so neighbours always differ;
    * then sound 4 starts.
    */
   public static void seedRandomSequence() {
      sequence = new byte[1024];
      int previous = -1;

      for(int i = 0; i < 1024; ++i) {
         int value;
         for(value = previous; value == previous; value = randomNonNegative() % 5) {
         }

         sequence[i] = (byte)value;
         previous = value;
      }

      playSound(4, 128, 1);
   }

   // Title sequence: the phase advances every two seconds and presses the select key after the last one.
   public static void drawTitleAnimation() {
      // titleStart -1 means the sequence has not begun, so the first frame takes the current time.
      if(titleStart == -1) {
         titleStart = timeNow;
      }

      int elapsed = timeNow - titleStart;
      int topY = 54;
      int bottomY = 166;
      int logoOffset = 0;
      int logo = -1;
      int carX = -65536;
      boolean showCredits = false;
      boolean showPress = false;
      // Two-second phases: elapsed 4500 is phase 2 at 500 ms, where the logo is (2000 - 500) >> 3
      // = 187 px right of centre and sliding in.
      int phase = elapsed / 2000;
      int phaseTime = elapsed - 2000 * phase;
      switch(phase) {
         case 0:
         case 1:
            logo = -1;
            break;
         case 2:
            logo = 67;
            logoOffset = 2000 - phaseTime >> 3;
            if(logoOffset < 0) {
               logoOffset = 0;
            }
            break;
         case 3:
         case 4:
            logo = 67;
            logoOffset = 0;
            break;
         case 5:
            logo = 67;
            logoOffset = -(phaseTime >> 3);
            if(phaseTime > 1000) {
               showPress = true;
            }
            break;
         case 6:
            showPress = true;
            break;
         case 7:
            logo = 66;
            logoOffset = 2000 - phaseTime >> 3;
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
            // In phases 10 and 11 the car moves right from x -44 and stops at 0 after 704 ms; in
            // phase 13 it leaves quadratically, pushing both band edges apart by a quarter of its
            // x.
            carX = (phaseTime + 2000 * (phase - 10) >> 4) - 44;
            if(carX > 0) {
               carX = 0;
            }

            logo = 66;
            logoOffset = 0;
            break;
         case 12:
            carX = 0;
            logo = 66;
            logoOffset = -(phaseTime >> 3);
            showCredits = true;
            break;
         case 13:
            carX = phaseTime * phaseTime >> 14;
            break;
         case 14:
            stopAllTracks();
            // Subtracting 50 cancels keyPressed's offset, so tables[2][0] itself is queued.
            instance.keyPressed(tables[2][0] - 50);
            return;
         default:
            break;
      }

      if(carX > 0) {
         bottomY += carX >> 2;
         topY -= carX >> 2;
      }

      // Fifteen gradient bands; from phase 2 on only bands reaching between the two edges are
      // painted.
      for(int band = 0; band < 15; ++band) {
         int bandTop = band * 220 >> 4;
         int bandBottom = (band + 1) * 220 >> 4;
         if(phase < 2 || bandBottom >= topY && bandTop <= bottomY) {
            int color = blendColor(1079247, 9568, band << 4);
            paintGraphics.setColor(color);
            paintGraphics.fillRect(0, bandTop, 176, bandBottom);
         }
      }

      int bottomEdge = bottomY;
      int topEdge = topY;
      int row = 3;

      // Rows of 37 px tiles go outward from both edges, 24 px apart, each further row scrolling
      // faster; the bottom rows count down from Integer.MAX_VALUE so they scroll the other way.
      while(bottomY < 220) {
         int topX = -((elapsed * row >> 5) % 37);
         int bottomX = -((Integer.MAX_VALUE - elapsed * row >> 5) % 37);
         int topBase = 100 + row * 51;
         int bottomBase = 100 + row * 171;
         int topTile = (elapsed * row >> 5) / 37 + topBase;
         int bottomTile = (Integer.MAX_VALUE - elapsed * row >> 5) / 37 + bottomBase;
         int bottomLimit = bottomBase + 1813753;

         while(topX < 176 || bottomX < 176) {
            byte topSprite = 4;
            // A row's first seven tiles are not drawn, the next seven use sprite 65, and later
            // ones take sprites from sequence.
            if(topTile - topBase > 13) {
               topSprite = sequence[topTile % 1024];
            }

            if(topTile - topBase > 6) {
               drawSprite(paintGraphics, 61 + topSprite, topX, topY, Graphics.BOTTOM | Graphics.LEFT, 0);
            }

            byte bottomSprite = 4;
            if(bottomTile - bottomLimit < -11) {
               bottomSprite = sequence[bottomTile % 1024];
            }

            if(bottomTile - bottomLimit < -5) {
               drawSprite(paintGraphics, 61 + bottomSprite, bottomX, bottomY, Graphics.TOP | Graphics.LEFT, 0);
            }

            topX += 37;
            bottomX += 37;
            ++topTile;
            ++bottomTile;
         }

         bottomY += 24;
         topY -= 24;
         ++row;
      }

      int lineBottom = bottomEdge;
      int lineTop = topEdge;
      if(lineTop < 43) {
         lineTop = 43;
      }

      paintGraphics.setColor(37119);

      // Three lines along each edge grow in from the sides and are complete after 2, 3 and 4
      // seconds.
      for(int i = 0; i < 3; ++i) {
         int inset = 1000 * (i + 2) - elapsed >> 3;
         if(inset < 0) {
            inset = 0;
         }

         paintGraphics.fillRect(0, lineTop + (i + 1) * 3, 176 - inset, 1);
         paintGraphics.fillRect(inset, lineBottom - (i + 1) * 3, 176 - inset, 1);
      }

      if(logo != -1) {
         drawSprite(paintGraphics, logo, 88 + logoOffset, 110, Graphics.VCENTER | Graphics.HCENTER, 0);
      }

      // A schedule more than a second ahead cannot come from the formula below, so it is reset,
      // e.g. after the clock restarted.
      if(nextEvent > elapsed + 1000) {
         nextEvent = 0;
      }

      if(elapsed > nextEvent) {
         // Next change 100 to 829 ms away: the product of three picks from 0..9, plus 100.
         nextEvent = elapsed + randomNonNegative() % 10 * (randomNonNegative() % 10) * (randomNonNegative() % 10) + 100;
         eventIndex = randomNonNegative() % 4;
         eventKind = randomNonNegative() % 4;
      }

      if(carX != -65536) {
         drawSprite(paintGraphics, 16 + eventIndex, carX, lineBottom - 9, Graphics.BOTTOM | Graphics.LEFT, 0);
      }

      paintGraphics.setColor(16777215);
      int textY = 110 - (smallFont.getHeight() >> 1);
      if(showCredits) {
         drawFontString(paintGraphics, 0, texts[74], 110, textY - smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
         drawFontString(paintGraphics, 0, texts[75], 110, textY + smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
      }

      if(showPress) {
         drawFontString(paintGraphics, 0, texts[76], 88, textY, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Gradient backdrop, plus the menu title during a race or the logo sprite outside races and
    * prompts.
    */
   public static void drawBackground() {
      drawBackdrop();
      if(raceOpen) {
         paintGraphics.setColor(0);
         drawFontString(paintGraphics, 1, texts[menuTitleIndex], 88, 13, Graphics.TOP | Graphics.HCENTER);
      } else if(!inPrompt) {
         drawSprite(paintGraphics, 0, 88, 1, Graphics.TOP | Graphics.HCENTER, 0);
      }

   }

   /**
    * statusText is text 12 + level with that cup's best points, options[7 + level], for %1.
    */
   public static void setStatus(int level) {
      byte best = options[3 + (4 + level)];
      String value = new StringBuffer().append(best).toString();
      statusText = replaceToken(texts[12 + level], value, 1);
   }

   /**
    * Fills text 11 with the three best cup points and their sum.
    */
   public static String statsText(int unused) {
      String[] values = new String[]{new StringBuffer().append(options[7]).toString(), new StringBuffer().append(options[8]).toString(), new StringBuffer().append(options[9]).toString(), new StringBuffer().append(options[7] + options[8] + options[9]).toString()};
      return replaceTokens(texts[11], values);
   }

   /**
    * Cup wheel: the gauge with the cursor's cup highlighted, the best points or text 16 depending
    * on the state of item 24 + cursor, and a select key only when that item is selectable.
    */
   public static void drawWheelScreen(int menu) {
      drawGauge(cursor, -1);
      int base = (24 + cursor) * 3;
      int state = menuItems[base + 1];
      paintGraphics.setColor(0);
      String title = texts[15];
      drawFontString(paintGraphics, 1, title, 88, 13, Graphics.TOP | Graphics.HCENTER);
      String text;
      if(state == 0) {
         text = statusText;
      } else {
         text = texts[16];
      }

      // (374 - 2 * font height) >> 1, e.g. 172 for a 15 px font, capped so the text stays above
      // the soft keys.
      int y = 219 - smallFont.getHeight() + 64 + 91 - smallFont.getHeight() >> 1;
      if(y > 219 - smallFont.getHeight() - fontHeight(0)) {
         y = 219 - smallFont.getHeight() - fontHeight(0);
      }

      drawOutlinedText(paintGraphics, 0, text, 0, 6336767, 88, y, Graphics.TOP | Graphics.HCENTER);
      drawScrollArrows(true, true);
      if(state == 0) {
         drawSoftKeys(3, 30);
      } else {
         drawSoftKeys(-1, 30);
      }

   }

   /**
    * Wheel keys: tables[0] steps forward here and tables[1] back, wrapping over three cups; select
    * runs item 24 + cursor if selectable, back pops the menu. Completing the key sequence marks
    * all three cups won, updates items and flips cheatUnlocked.
    */
   public static void handleWheelKey(int key, int menuIndex) {
      // Key sequence that unlocks the extra options.
      int[] cheat = new int[]{92, 85, 104, 105, 102, 85};
      if(key == cheat[cheatIndex]) {
         ++cheatIndex;
         if(cheatIndex == cheat.length) {
            options[4] = 1;
            options[5] = 1;
            options[6] = 1;
            applyItemStates();
            cheatIndex = 0;
            cheatUnlocked = !cheatUnlocked;
            saveOptions();
         }
      } else {
         cheatIndex = 0;
      }

      int step = 0;
      if(containsKey(key, tables[0])) {
         step = 1;
      }

      if(containsKey(key, tables[1])) {
         step = -1;
      }

      if(step != 0) {
         cursor += step;
         if(cursor < 0) {
            cursor = 2;
         }

         if(cursor >= 3) {
            cursor = 0;
         }

         setStatus(cursor);
      }

      if(containsKey(key, tables[2])) {
         int item = 24 + cursor;
         if(menuItems[item * 3 + 1] == 0) {
            activateItem(item, 1);
         }
      }

      if(equalsInt(key, 43)) {
         activateItem(13, 1);
      }

   }

   public static void noopInput(int key, int menuIndex) {
   }

   /**
    * Starts the wheel on the last selected cup, options[12], and plays sound 5.
    */
   public static void enterWheel(int menu) {
      cursor = options[12];
      setStatus(cursor);
      playSound(5, 128, 1);
   }

   public static int absValue(int value) {
      return value < 0?-value:value;
   }

   /**
    * Creates the generator on first use.
    */
   public static int randomNonNegative() {
      if(random == null) {
         random = new Random();
      }

      return absValue(random.nextInt());
   }

   /**
    * Points the tile maps at page levelIndex % 9 and loads the stage's tile sprites, setting
    * tileBase to the set's first slot.
    */
   public static void loadLevelAssets() {
      if(stage != 1) {
         noopLayer(7);
      }

      if(stage != 2) {
         noopLayer(6);
      }

      if(stage != 3) {
         noopLayer(3);
      }

      tileIndex = tilePages[levelIndex % 9];
      tileFlags = flagPages[levelIndex % 9];
      if(stage == 1) {
         loadSprites(7);
         tileBase = 110;
      }

      if(stage == 2) {
         loadSprites(6);
         tileBase = 86;
      }

      if(stage == 3) {
         loadSprites(3);
         tileBase = 37;
      }

   }

   /**
    * Tile value at column x, row y, with both clamped into the 140 by 20 map, so probes off the
    * edge read the border tile.
    */
   public static int tileAt(int x, int y) {
      if(x < 0) {
         x = 0;
      }

      if(y < 0) {
         y = 0;
      }

      if(x >= 140) {
         x = 139;
      }

      if(y >= 20) {
         y = 19;
      }

      return tileIndex[x + y * 140];
   }

   /**
    * Flag value with the same clamping as tileAt.
    */
   public static int tileFlagAt(int x, int y) {
      if(x < 0) {
         x = 0;
      }

      if(y < 0) {
         y = 0;
      }

      if(x >= 140) {
         x = 139;
      }

      if(y >= 20) {
         y = 19;
      }

      return tileFlags[x + y * 140];
   }

   /**
    * Draws 32 px tiles over the 176 by 190 play area; adding 2097152 keeps the modulo positive for
    * negative camera positions. Camera x 300 is pixel 37, giving offset -5 and first column 1.
    */
   public static void drawScrollingBackground() {
      int offsetX = -(((cameraX * 32 >> 8) + 2097152) % 32);
      int offsetY = -(((cameraY * 32 >> 8) + 2097152) % 32);
      int tileX = cameraX >> 8;
      int tileY = cameraY >> 8;

      for(int y = offsetY; y <= 190; y += 32) {
         int column = tileX;

         for(int x = offsetX; x <= 176; x += 32) {
            // Tile values start at 1, so value 1 draws sprite tileBase.
            int tile = tileAt(column, tileY) - 1;
            drawSprite(paintGraphics, tileBase + tile, x, y, Graphics.TOP | Graphics.LEFT, 0);
            ++column;
         }

         ++tileY;
      }

   }

   /**
    * Places seven balls 4 tiles in plus startX and 8 tiles down plus startY, resting (state 4)
    * with no place, and sets their respawn points there. Opponent power falls with lower index,
    * rewards 0 and lower levelIndex: ball 6 with rewards 0 at levelIndex 0 gets 110 - 0 - 6 - 12 -
    * 5 = 87, ball 1 gets 62.
    */
   public static void initBalls() {
      if(!physicsReady) {
         ballState = new int[126];
         ballHitPrev = new boolean[7];
         ballHit = new boolean[7];
         physicsReady = true;
      }

      for(int i = 0; i < 7; ++i) {
         ballState[49 + i] = i;
         ballState[21 + i] = 0;
         ballState[112 + i] = 0;
         ballState[28 + i] = 0;
         ballState[35 + i] = 1024 + startX[i];
         ballState[42 + i] = 2048 + startY[i];
         ballState[77 + i] = ballState[35 + i];
         ballState[84 + i] = ballState[42 + i];
         ballState[63 + i] = ballState[35 + i] >> 8;
         ballState[70 + i] = ballState[42 + i] >> 8;
         // Staggers animation phases by ball.
         ballState[56 + i] = i << 8;
         ballState[i] = 0;
         ballState[7 + i] = 0;
         ballState[14 + i] = 0;
         ballState[91 + i] = 4;
         ballState[105 + i] = i;
         ballState[98 + i] = -1;
         ballHit[i] = false;
         ballHitPrev[i] = false;
         ballState[119 + i] = 110 - (6 - i) * 5 - (1 - rewards) * 6 - ((8 - levelIndex) * 3 >> 1) - 5;
      }

      // Ball 0 is the player, with fixed power 110.
      ballState[105] = 0;
      ballState[119] = 110;
      lastHitTime = 0;
   }

   // Fixed 30 ms physics steps: steering, tile effects, falling, finishing and collisions.
   public static void updatePhysics() {
      // Steering from the direction key lists, plus four fixed offset codes (99, 101, 105, 107)
      // that each count on both axes.
      int steerX = 0;
      int steerY = 0;
      if(anyKeyDown(tables[9]) || isKeyDown(101) || isKeyDown(99)) {
         --steerY;
      }

      if(anyKeyDown(tables[10]) || isKeyDown(107) || isKeyDown(105)) {
         ++steerY;
      }

      if(anyKeyDown(tables[7]) || isKeyDown(101) || isKeyDown(107)) {
         ++steerX;
      }

      if(anyKeyDown(tables[8]) || isKeyDown(99) || isKeyDown(105)) {
         --steerX;
      }

      // Speed x before this frame, used at the end to spawn sparks by how much it changed.
      for(int i = 0; i < 7; ++i) {
         ballState[112 + i] = ballState[21 + i];
      }

      // Target sway x is 0, -176 or -352 for steering 1, 0 or -1, and y is plus or minus 220 with
      // vertical steering; each frame sway moves an eighth of the way.
      int targetX = (steerX - 1) * 176;
      int targetY = steerY * 220;
      swayX = swayX * 7 + targetX >> 3;
      swayY = swayY * 7 + targetY >> 3;
      accumulator += frameDelta;

      // Runs as many 30 ms steps as the frame covers and carries the rest: a 100 ms frame runs
      // three steps and keeps 10.
      while(accumulator > 30) {
         accumulator -= 30;

         for(int ball = 0; ball < 7; ++ball) {
            if(ballState[91 + ball] != 5) {
               int tileY = ballState[42 + ball] >> 8;
               int tileX = ballState[35 + ball] >> 8;
               int aheadX = 0;
               int aheadY = 0;
               // Looks one tile ahead on each axis where the speed exceeds 8192, for opponent
               // steering.
               if(ballState[21 + ball] > 8192) {
                  aheadX = 1;
               }

               if(ballState[21 + ball] < -8192) {
                  aheadX = -1;
               }

               if(ballState[28 + ball] > 8192) {
                  aheadY = 1;
               }

               if(ballState[28 + ball] < -8192) {
                  aheadY = -1;
               }

               int lookX = tileX + aheadX;
               int lookY = tileY + aheadY;
               int kind = tileKinds[tileAt(tileX, tileY)];
               // A diagonal move into a new tile falls if either side neighbour is kind 3, so
               // corners cannot be cut.
               if(tileX != ballState[63 + ball] && tileY != ballState[70 + ball]) {
                  int kindA = tileKinds[tileAt(tileX, ballState[70 + ball])];
                  int kindB = tileKinds[tileAt(ballState[63 + ball], tileY)];
                  if(kindA == 3 || kindB == 3) {
                     ballState[91 + ball] = 5;
                     ballState[56 + ball] = gameTime;
                  }
               } else if(kind == 3) {
                  // Entering a kind 3 tile: find the side crossed, then bounce back if the speed
                  // across that edge is under 10000, else fall into state 5.
                  boolean vertical = false;
                  int side = 1;
                  if(tileY > ballState[70 + ball]) {
                     vertical = true;
                     side = 1;
                  } else if(tileY < ballState[70 + ball]) {
                     vertical = true;
                     side = 0;
                  } else if(tileX > ballState[63 + ball]) {
                     vertical = false;
                     side = 1;
                  } else if(tileX < ballState[63 + ball]) {
                     vertical = false;
                     side = 0;
                  }

                  if(!vertical && absValue(ballState[21 + ball]) < 10000) {
                     if(ball == 0) {
                        vibrate(150);
                        spawnSparks(2, ballState[35], ballState[42], ballState[21] * 3, ballState[28] * 3);
                     }

                     // Puts the ball back in its previous tile, 20 units from its low edge or 235
                     // from it on the side it crossed, with that axis' speed zeroed.
                     ballState[35 + ball] = (ballState[63 + ball] << 8) + 20 + side * 215;
                     ballState[21 + ball] = 0;
                     tileX = ballState[63 + ball];
                  } else if(vertical && absValue(ballState[28 + ball]) < 10000) {
                     if(ball == 0) {
                        vibrate(150);
                        spawnSparks(2, ballState[35], ballState[42], ballState[21] * 3, ballState[28] * 3);
                     }

                     ballState[42 + ball] = (ballState[70 + ball] << 8) + 20 + side * 215;
                     ballState[28 + ball] = 0;
                     tileY = ballState[70 + ball];
                  } else {
                     ballState[91 + ball] = 5;
                     ballState[56 + ball] = gameTime;
                     if(ball == 0) {
                        vibrate(300);
                        playSound(14, 128, 1);
                        spawnSparks(6, ballState[35], ballState[42], ballState[21] * 3, ballState[28] * 3);
                     } else {
                        spawnSparks(4, ballState[35 + ball], ballState[42 + ball], ballState[21 + ball] * 3, ballState[28 + ball] * 3);
                     }
                  }
               } else if(kind == 1) {
                  // Kind 1 tiles clamp both speeds to plus or minus 4096.
                  if(ballState[21 + ball] > 4096) {
                     ballState[21 + ball] = 4096;
                  }

                  if(ballState[21 + ball] < -4096) {
                     ballState[21 + ball] = -4096;
                  }

                  if(ballState[28 + ball] > 4096) {
                     ballState[28 + ball] = 4096;
                  }

                  if(ballState[28 + ball] < -4096) {
                     ballState[28 + ball] = -4096;
                  }
               } else if(absValue(ballState[77 + ball] - ballState[35 + ball]) + absValue(ballState[84 + ball] - ballState[42 + ball]) > 512) {
                  ballState[77 + ball] = ballState[35 + ball];
                  ballState[84 + ball] = ballState[42 + ball];
               }

               ballState[63 + ball] = tileX;
               ballState[70 + ball] = tileY;
               int dirX;
               int dirY;
               if(ball == 0) {
                  dirX = steerX;
                  dirY = steerY;
               } else {
                  // Opponents steer by the flag of the tile ahead, or of their own tile when the
                  // one ahead has no flag or is kind 3 or 1. The low two bits give x and the next
                  // two y, with 2 meaning -1: flag 6 gives x -1, y 1.
                  int flow = tileFlagAt(lookX, lookY);
                  int lookKind = tileKinds[tileAt(lookX, lookY)];
                  if(flow < 1 || lookKind == 3 || lookKind == 1) {
                     flow = tileFlagAt(tileX, tileY);
                  }

                  dirX = flow % 4;
                  if(dirX == 2) {
                     dirX = -1;
                  }

                  dirY = flow >> 2;
                  if(dirY == 2) {
                     dirY = -1;
                  }

                  // Without a vertical flag, vertical speed over 2048 is braked against.
                  if(dirY == 0) {
                     if(ballState[28 + ball] > 2048) {
                        dirY = -1;
                     } else if(ballState[28 + ball] < -2048) {
                        dirY = 1;
                     }
                  }

                  // Finished opponents stop steering and coast.
                  if(ballState[98 + ball] != -1) {
                     dirX = 0;
                     dirY = 0;
                  }
               }

               int signX = 0;
               if(ballState[21 + ball] > 0) {
                  signX = 1;
               } else if(ballState[21 + ball] < 0) {
                  signX = -1;
               }

               int signY = 0;
               if(ballState[28 + ball] > 0) {
                  signY = 1;
               } else if(ballState[28 + ball] < 0) {
                  signY = -1;
               }

               // Acceleration comes from power, less a share of the speed on the same axis when
               // already moving the steered way; e.g. power 87 at rest gives 164 across and 328
               // along y.
               int accelX = ballState[119 + ball] - 5 << 1;
               if(signX == dirX) {
                  accelX -= absValue(ballState[21 + ball] >> 9);
               }

               if(accelX < 0) {
                  accelX = 0;
               }

               int accelY = ballState[119 + ball] - 5 << 2;
               if(signY == dirY) {
                  accelY -= absValue(ballState[28 + ball] >> 9);
               }

               if(accelY < 0) {
                  accelY = 0;
               }

               int maxSpeed = 16384;
               // The player's x speed changes only while steering, so it keeps its speed when the
               // x keys are released; opponents get drag every step.
               if(ball == 0) {
                  if(dirX != 0) {
                     ballState[21] += dirX * accelX;
                     // Drag is 16 plus 1/64 of the speed; a speed that drag pushed past zero is
                     // set to 0, then capped at plus or minus 16384.
                     ballState[21] -= (signX << 4) + (ballState[21] >> 6);
                     if(signX == -1 && ballState[21] > 0) {
                        ballState[21] = 0;
                     }

                     if(signX == 1 && ballState[21] < 0) {
                        ballState[21] = 0;
                     }

                     if(ballState[21] > maxSpeed) {
                        ballState[21] = maxSpeed;
                     }

                     if(ballState[21] < -maxSpeed) {
                        ballState[21] = -maxSpeed;
                     }
                  }
               } else {
                  ballState[21 + ball] += dirX * accelX;
                  ballState[21 + ball] -= (signX << 4) + (ballState[21 + ball] >> 6);
                  if(signX == -1 && ballState[21 + ball] > 0) {
                     ballState[21 + ball] = 0;
                  }

                  if(signX == 1 && ballState[21 + ball] < 0) {
                     ballState[21 + ball] = 0;
                  }

                  if(ballState[21 + ball] > maxSpeed) {
                     ballState[21 + ball] = maxSpeed;
                  }

                  if(ballState[21 + ball] < -maxSpeed) {
                     ballState[21 + ball] = -maxSpeed;
                  }
               }

               ballState[28 + ball] += dirY * accelY;
               ballState[28 + ball] -= (signY << 4) + (ballState[28 + ball] >> 6);
               if(signY == -1 && ballState[28 + ball] > 0) {
                  ballState[28 + ball] = 0;
               }

               if(signY == 1 && ballState[28 + ball] < 0) {
                  ballState[28 + ball] = 0;
               }

               if(ballState[28 + ball] > maxSpeed) {
                  ballState[28 + ball] = maxSpeed;
               }

               if(ballState[28 + ball] < -maxSpeed) {
                  ballState[28 + ball] = -maxSpeed;
               }

               // Position moves by speed >> 9 per step: 32 units, an eighth of a tile, at the cap.
               ballState[35 + ball] += ballState[21 + ball] >> 9;
               ballState[42 + ball] += ballState[28 + ball] >> 9;
            }
         }

         // Pairs of balls not falling collide inside a 160 by 96 unit box; both are pushed 16
         // units apart on each axis every step they overlap.
         for(int first = 0; first < 7; ++first) {
            for(int second = first + 1; second < 7; ++second) {
               if(ballState[91 + first] < 5 && ballState[91 + second] < 5 && absValue(ballState[35 + first] - ballState[35 + second]) < 160 && absValue(ballState[42 + first] - ballState[42 + second]) < 96) {
                  ballHit[first] = true;
                  ballHit[second] = true;
                  int firstX = ballState[35 + first];
                  int firstY = ballState[42 + first];
                  int secondX = ballState[35 + second];
                  int secondY = ballState[42 + second];
                  if(firstX < secondX) {
                     ballState[35 + first] -= 16;
                     ballState[35 + second] += 16;
                  } else {
                     ballState[35 + first] += 16;
                     ballState[35 + second] -= 16;
                  }

                  if(firstY < secondY) {
                     ballState[42 + first] -= 16;
                     ballState[42 + second] += 16;
                  } else {
                     ballState[42 + first] += 16;
                     ballState[42 + second] -= 16;
                  }

                  // Speeds change only on the first step of a contact: each ball gains 2 * (other
                  // - own) speed times (64 + own power - other power) / 64, at least 8 / 64. Equal
                  // power with speeds 0 and 1000 gives 2000 and -1000.
                  if(!ballHitPrev[first] && !ballHitPrev[second]) {
                     // Player contacts give sound, sparks and vibration at most once per 300 ms.
                     if((first == 0 || second == 0) && timeNow - lastHitTime > 300) {
                        lastHitTime = timeNow;
                        playSound(9, 128, 1);
                        spawnSparks(4, ballState[35], ballState[42], ballState[21] * 3, ballState[28] * 3);
                        vibrate(100);
                     }

                     int firstVx = ballState[21 + first];
                     int firstVy = ballState[28 + first];
                     int secondVx = ballState[21 + second];
                     int secondVy = ballState[28 + second];
                     int firstDx = (secondVx << 1) - firstVx - ballState[21 + first];
                     int firstDy = (secondVy << 1) - firstVy - ballState[28 + first];
                     int secondDx = (firstVx << 1) - secondVx - ballState[21 + second];
                     int secondDy = (firstVy << 1) - secondVy - ballState[28 + second];
                     int secondFactor = ballState[119 + first] - ballState[119 + second];
                     int firstFactor = -secondFactor;
                     firstFactor += 64;
                     secondFactor += 64;
                     if(firstFactor < 8) {
                        firstFactor = 8;
                     }

                     if(secondFactor < 8) {
                        secondFactor = 8;
                     }

                     ballState[21 + first] += firstDx * firstFactor >> 6;
                     ballState[28 + first] += firstDy * firstFactor >> 6;
                     ballState[21 + second] += secondDx * secondFactor >> 6;
                     ballState[28 + second] += secondDy * secondFactor >> 6;
                  }
               }
            }
         }
      }

      // Within 1024 units of the player, sparks appear with a chance rising with the frame's
      // change in x speed.
      for(int ball = 0; ball < 7; ++ball) {
         int distance = absValue(ballState[35 + ball] - ballState[35]) + absValue(ballState[42 + ball] - ballState[42]);
         int speedChange = absValue(ballState[112 + ball] - ballState[21 + ball]);
         if(distance < 1024 && speedChange > 0 && randomNonNegative() % ((frameDelta << 4) + 1) < speedChange) {
            spawnSparks(1, ballState[35 + ball], ballState[42 + ball], ballState[21 + ball], ballState[28 + ball]);
         }

         // Crossing x 34560, tile 135, gives the next finishing place.
         if(ballState[98 + ball] == -1 && ballState[35 + ball] > 34560) {
            ballState[98 + ball] = nextPlace;
            ++nextPlace;
            if(mode != 0 && nextPlace == 3) {
               options[11] = 0;
            }
         }
      }

      // Animation state: 5 falling; otherwise 1 rolling, 2 fast (speed at least 10000 with x speed
      // not negative), and when almost still 0 for the first second, 3 until 1.5 s, then 4.
      for(int ball = 0; ball < 7; ++ball) {
         ballHitPrev[ball] = ballHit[ball];
         ballHit[ball] = false;
         // Speed measure: |vx| + |vy >> 1|.
         int speed = absValue(ballState[21 + ball]) + absValue(ballState[28 + ball] >> 1);
         if(ballState[91 + ball] == 5) {
            int fallTime = gameTime - ballState[56 + ball];
            // Falling depth (t * t >> 14) - (t >> 4) first rises a little, then drops: t 500 gives
            // -16, t 1300 gives 22. Past 18 sparks fly and the time restarts; a second later the
            // ball returns to its respawn point.
            if(ballState[14 + ball] > 18) {
               if(gameTime - ballState[56 + ball] > 1000) {
                  ballState[35 + ball] = ballState[77 + ball];
                  ballState[42 + ball] = ballState[84 + ball];
                  ballState[63 + ball] = ballState[35 + ball] >> 8;
                  ballState[70 + ball] = ballState[42 + ball] >> 8;
                  ballState[91 + ball] = 4;
                  ballState[21 + ball] = 0;
                  ballState[28 + ball] = 0;
               }
            } else {
               ballState[14 + ball] = (fallTime * fallTime >> 14) - (fallTime >> 4);
               // Drift while falling continues along the ball's speed.
               ballState[ball] = ballState[21 + ball] * fallTime * 3 >> 16;
               ballState[7 + ball] = ballState[28 + ball] * fallTime * 3 >> 16;
               if(ballState[14 + ball] > 18) {
                  spawnSparks(6, ballState[35 + ball] + ballState[ball], ballState[42 + ball] + ballState[7 + ball] - 128, ballState[21 + ball] * 3, ballState[28 + ball] * 3);
                  spawnSparks(6, ballState[35 + ball] + ballState[ball], ballState[42 + ball] + ballState[7 + ball] - 128, ballState[21 + ball] * 3, ballState[28 + ball] * 3);
                  ballState[56 + ball] = gameTime;
               }
            }
         } else {
            ballState[ball] = 0;
            ballState[7 + ball] = 0;
            ballState[14 + ball] = 0;
            if(speed < 256) {
               if(ballState[91 + ball] == 1 || ballState[91 + ball] == 2) {
                  ballState[56 + ball] = gameTime;
               }

               // While still, time since the last rolling step picks the state, since rolling
               // states stamp the time each step.
               if(gameTime - ballState[56 + ball] < 1000) {
                  ballState[91 + ball] = 0;
               } else if(gameTime - ballState[56 + ball] < 1500) {
                  ballState[91 + ball] = 3;
               } else {
                  ballState[91 + ball] = 4;
               }
            } else if(ballState[91 + ball] == 4) {
               ballState[91 + ball] = 3;
            } else if(speed >= 10000 && ballState[21 + ball] >= 0) {
               if(ballState[91 + ball] != 2) {
                  ballState[56 + ball] = 0;
               }

               ballState[91 + ball] = 2;
               speed -= 5000;
            } else {
               if(ballState[91 + ball] != 1) {
                  ballState[56 + ball] = 0;
               }

               ballState[91 + ball] = 1;
            }

            // Animation time grows with speed and picks the rolling frames in drawBalls.
            ballState[56 + ball] += frameDelta * speed * 3 >> 14;
         }

         // Past the map's right end, 140 tiles, x wraps to 0.
         if(ballState[35 + ball] > 35840) {
            ballState[35 + ball] = 0;
         }
      }

   }

   /**
    * Draw order: ball numbers sorted by y ascending with a selection sort, so lower balls are
    * drawn over higher ones.
    */
   public static void sortBalls() {
      for(int i = 0; i < 7; ++i) {
         ballState[49 + i] = i;
      }

      for(int i = 0; i < 7; ++i) {
         int lowest = ballState[42 + ballState[49 + i]];
         int lowestIndex = i;

         for(int j = i + 1; j < 7; ++j) {
            if(ballState[42 + ballState[49 + j]] < lowest) {
               lowest = ballState[42 + ballState[49 + j]];
               lowestIndex = j;
            }
         }

         if(lowestIndex != i) {
            int swap = ballState[49 + i];
            ballState[49 + i] = ballState[49 + lowestIndex];
            ballState[49 + lowestIndex] = swap;
         }
      }

   }

   /**
    * Draws balls in draw order: a shadow while falling, a body frame by state, the ball sprite
    * raised or lowered by fall depth, and a marker over the cup leader.
    */
   public static void drawBalls() {
      for(int i = 0; i < 7; ++i) {
         int ball = ballState[49 + i];
         int frame = 0;
         switch(ballState[91 + ball]) {
            case 0:
               frame = 0;
               break;
            case 1:
               // Rolling frames cycle through seven sprites, one step per 128 units of animation
               // time, offset per ball.
               frame = ((ballState[56 + ball] >> 7) + ball) % 7 + 3;
               break;
            case 2:
               frame = ((ballState[56 + ball] >> 7) + ball) % 7 + 10;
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

         // Map units to pixels: 32 px per 256 units.
         int screenX = (ballState[35 + ball] - cameraX) * 32 >> 8;
         int screenY = ((ballState[42 + ball] - cameraY) * 32 >> 8) + 8;
         byte sprite = spriteIndex[frame];
         int offsetIndex = sprite * 2;
         byte offsetX = spriteOffsets[offsetIndex];
         byte offsetY = spriteOffsets[offsetIndex + 1];
         int color = ball;
         if(color > 6) {
            color = 6;
         }

         if(ballState[91 + ball] == 5) {
            drawSprite(paintGraphics, 85, screenX + (ballState[ball] * 32 >> 8), screenY - offsetY + 2 + (ballState[7 + ball] * 32 >> 8) + 23, Graphics.BOTTOM | Graphics.HCENTER, 0);
         }

         // Opponents with power 95 or more use sprite 83 or 84 instead.
         if(ballState[119 + color] >= 95 && color != 0) {
            int bigOffset = 25;
            offsetY = 30;
            drawSprite(paintGraphics, 83 + sprite % 2, screenX - bigOffset, screenY, Graphics.BOTTOM | Graphics.LEFT, 0);
         } else {
            drawSprite(paintGraphics, 20 + sprite, screenX - offsetX, screenY, Graphics.BOTTOM | Graphics.LEFT, 0);
         }

         // Balls deep in a fall use sprite 15 (8 + 7).
         if(ballState[14 + ball] > 18) {
            color = 7;
         }

         drawSprite(paintGraphics, 8 + color, screenX + (ballState[ball] * 32 >> 8), screenY - offsetY + 2 + (ballState[7 + ball] * 32 >> 8) + ballState[14 + ball], Graphics.BOTTOM | Graphics.HCENTER, 0);
         if(color == leader) {
            drawSprite(paintGraphics, 82, screenX + (ballState[ball] * 32 >> 8), screenY - offsetY + 2 + (ballState[7 + ball] * 32 >> 8) + ballState[14 + ball] - 41 - 2, Graphics.BOTTOM | Graphics.HCENTER, 0);
         }
      }

   }

   /**
    * Counts the 44 px rows that fit below y 57 and scrolls so the player's row is the last visible
    * one, or to the top.
    */
   public static void computeVisibleRows(int screen) {
      int y = 57;
      int rows = 0;

      while(y < 219 - smallFont.getHeight() - 41) {
         y += 44;
         ++rows;
      }

      int playerRow = 0;

      for(int i = 0; i < 7; ++i) {
         int ball;
         if(screen == 0) {
            ball = slotOrder[i];
         } else {
            ball = placement[i];
         }

         if(ball == 0) {
            playerRow = i;
         }
      }

      standingsRows = rows;
      standingsScroll = playerRow - standingsRows + 1;
      if(standingsScroll < 0) {
         standingsScroll = 0;
      }

   }

   /**
    * Keeps scrolling within 0..7 - standingsRows.
    */
   public static void scrollList(int step) {
      standingsScroll += step;
      if(standingsScroll < 0) {
         standingsScroll = 0;
      }

      if(standingsScroll >= 7 - standingsRows) {
         standingsScroll = 7 - standingsRows;
      }

   }

   /**
    * Mixes two RGB colours channel by channel by amount / 256; amount 128 gives the half-way
    * colour.
    */
   public static int blendColor(int from, int to, int amount) {
      int inverse = 256 - amount;
      return ((from & 255) * inverse + (to & 255) * amount >> 8) + ((from >> 8 & 255) * inverse + (to >> 8 & 255) * amount >> 8 << 8) + ((from >> 16 & 255) * inverse + (to >> 16 & 255) * amount >> 8 << 16);
   }

   /**
    * Fifteen gradient bands over the 220 px height, then three separator lines at y 46, 49 and 52;
    * highlight switches to the second colour pair.
    */
   public static void drawBackdrop() {
      int top = 1079247;
      int bottom = 9568;
      if(highlight) {
         top = 11586268;
         bottom = 5267312;
      }

      for(int band = 0; band < 15; ++band) {
         int bandTop = band * 220 >> 4;
         int bandBottom = (band + 1) * 220 >> 4;
         int color = blendColor(top, bottom, band << 4);
         paintGraphics.setColor(color);
         paintGraphics.fillRect(0, bandTop, 176, bandBottom);
      }

      int y = 46;
      if(highlight) {
         paintGraphics.setColor(16777215);
      } else {
         paintGraphics.setColor(37119);
      }

      for(int i = 0; i < 3; ++i) {
         paintGraphics.fillRect(0, y, 176, 1);
         y += 3;
      }

      // highlight lasts one draw; drawStandings sets it again every frame.
      highlight = false;
   }

   /**
    * Screen 0 lists one race (points of cupRace), screen 1 the cup totals; the player's row
    * blinks.
    */
   public static void drawStandings(int screen) {
      if(screen == 1) {
         highlight = true;
      }

      drawBackdrop();
      paintGraphics.setColor(0);
      String title;
      if(screen == 1) {
         title = texts[46 + selectedLevel];
      } else {
         title = texts[98 + levelIndex % 9];
      }

      drawFontString(paintGraphics, 1, title, 88, 13, Graphics.TOP | Graphics.HCENTER);
      int row = standingsScroll;
      int y = 57;
      int height = smallFont.getHeight();
      // On cup standings the leader marker sits above the top row's ball.
      if(screen == 1 && row == 0) {
         drawSprite(paintGraphics, 82, 27, y - 3, Graphics.BOTTOM | Graphics.HCENTER, 0);
      }

      // Rows of 44 px until the soft-key area or the seventh ball.
      while(y < 219 - smallFont.getHeight() - 41 && row < 7) {
         int ball;
         if(screen == 0) {
            ball = slotOrder[row];
         } else {
            ball = placement[row];
         }

         String number = new StringBuffer().append(row + 1).append('.').toString();
         int textY = y + 41 - smallFont.getHeight();
         if(ball == 0 && blinkOn) {
            paintGraphics.setColor(14737632);
            paintGraphics.fillRect(0, y - 1, 176, 44);
         }

         drawOutlinedText(paintGraphics, 0, number, 0, 6336767, 2, textY, Graphics.TOP | Graphics.LEFT);
         drawSprite(paintGraphics, 8 + ball, 15, y, Graphics.TOP | Graphics.LEFT, 0);
         int color = 6336767;
         if(screen == 1) {
            color = 16777215;
         }

         drawOutlinedText(paintGraphics, 0, texts[56 + ball], 0, color, 44, textY, Graphics.TOP | Graphics.LEFT);
         int scoreX = 176 - height;
         int score;
         if(screen == 0) {
            score = points[cupRace * 7 + ball];
         } else {
            score = points[21 + ball];
         }

         String scoreText = new StringBuffer().append(score).toString();
         drawOutlinedText(paintGraphics, 0, scoreText, 0, 16777215, scoreX, textY, Graphics.TOP | Graphics.HCENTER);
         ++row;
         y += 44;
         paintGraphics.setColor(37119);
         if(screen == 1) {
            paintGraphics.setColor(14737632);
         }

         paintGraphics.fillRect(0, y - 2, 176, 1);
      }

      boolean up = false;
      boolean down = false;
      if(standingsScroll > 0) {
         up = true;
      }

      if(standingsScroll < 7 - standingsRows) {
         down = true;
      }

      drawScrollArrows(up, down);
   }

   /**
    * Draws the progress gauge: nine points joined within each group of three, the group's points
    * highlighted and the current one marked. When current lies after the group's first point, a
    * marker slides from the previous point over 2048 ms, blinking every 256 ms until it arrives.
    */
   public static void drawGauge(int group, int current) {
      drawBackdrop();
      int originX = 3;
      int originY = 64;
      drawSprite(paintGraphics, 1, originX, originY, Graphics.TOP | Graphics.LEFT, 0);
      int lastX = 0;
      int lastY = 0;
      int step = current - group * 3;

      for(int i = 0; i < 9; ++i) {
         int pointX = wheelPoints[i * 2] + originX;
         int pointY = wheelPoints[i * 2 + 1] + originY;
         // Highlights the three points of group.
         if(i < group * 3 + 3 && i >= group * 3) {
            paintGraphics.setColor('\uffff');
         } else {
            paintGraphics.setColor(6710920);
         }

         if(i % 3 != 0) {
            paintGraphics.drawLine(pointX, pointY, lastX, lastY);
         }

         lastX = pointX;
         lastY = pointY;
      }

      for(int i = 0; i < 9; ++i) {
         int sprite = 0;
         short pointX = wheelPoints[i * 2];
         short pointY = wheelPoints[i * 2 + 1];
         if(i < group * 3 + 3 && i >= group * 3) {
            sprite = 1;
         }

         if(current == i && step == 0) {
            sprite = 2;
         }

         // A group whose previous cup is not won, options[3 + group], shows its points locked.
         if(group > 0 && options[3 + (1 + group - 1)] == 0 && sprite == 1) {
            sprite = 4;
         }

         drawSprite(paintGraphics, 2 + sprite, originX + pointX, originY + pointY, Graphics.VCENTER | Graphics.HCENTER, 0);
      }

      if(step > 0) {
         if(current != lastWheelIndex) {
            wheelStart = timeNow;
         }

         int progress = timeNow - wheelStart;
         int frame = (timeNow >> 8) % 2;
         if(progress > 2048) {
            progress = 2048;
            frame = 0;
         }

         int remaining = 2048 - progress;
         // Linear interpolation in 1/2048 steps, half-way after 1024 ms.
         int markerX = wheelPoints[current * 2] * progress + wheelPoints[current * 2 - 2] * remaining >> 11;
         int markerY = wheelPoints[current * 2 + 1] * progress + wheelPoints[current * 2 - 1] * remaining >> 11;
         drawSprite(paintGraphics, 4 + frame, originX + markerX, originY + markerY, Graphics.VCENTER | Graphics.HCENTER, 0);
         lastWheelIndex = current;
      } else {
         lastWheelIndex = -1;
      }

   }

   /**
    * Every slot starts free, marked -65536.
    */
   public static void initSparks() {
      particleX = new int[15];
      particleY = new int[15];
      particleDx = new int[15];
      particleDy = new int[15];
      particleStart = new int[15];

      for(int i = 0; i < 15; ++i) {
         particleStart[i] = -65536;
      }

   }

   /**
    * First free slot, else the one with the latest start above -1000, or slot 0.
    */
   public static int findFreeSlot() {
      int slot = 0;
      int latest = -1000;

      for(int i = 0; i < 15; ++i) {
         int start = particleStart[i];
         if(start == -65536) {
            return i;
         }

         if(start > latest) {
            latest = start;
            slot = i;
         }
      }

      return slot;
   }

   /**
    * Spawns up to 15 sparks scattered over a square count * 32 units wide around (x, y), 80 ms
    * apart, the first already 300 ms old, all moving with (dx, dy).
    */
   public static void spawnSparks(int count, int x, int y, int dx, int dy) {
      if(count > 15) {
         count = 15;
      }

      int now = gameTime;

      for(int i = 0; i < count; ++i) {
         int slot = findFreeSlot();
         particleStart[slot] = now + i * 80 - 300;
         particleX[slot] = x + randomNonNegative() % (count * 32) - (count * 32 >> 1);
         particleY[slot] = y + randomNonNegative() % (count * 32) - (count * 32 >> 1);
         particleDx[slot] = dx;
         particleDy[slot] = dy;
      }

   }

   /**
    * particleStart holds a spark's start time, -65536 when free. A spark lives 1200 ms; frame |age -
    * 600| / 200 capped at 2 runs 2, 1, 0 at mid-life, then back to 2.
    */
   public static void updateSparks() {
      // Sprites snap to even pixels plus a one-pixel jitter that changes every frame.
      int offsetY = frameCount & 1;
      int offsetX = frameCount >> 1 & 1;

      for(int i = 0; i < 15; ++i) {
         int start = particleStart[i];
         if(start != -65536) {
            int age = gameTime - start;
            if(age > 1200) {
               particleStart[i] = -65536;
            } else if(age > 0) {
               int frame = absValue(age - 600) / 200;
               int screenX = (particleX[i] - cameraX) * 32 >> 8;
               int screenY = (particleY[i] - cameraY) * 32 >> 8;
               // Each spark moves by its speed plus random jitter up to 32 << 10 either way,
               // scaled by frameDelta >> 16.
               particleX[i] += ((randomNonNegative() % 64 - 32 << 10) + particleDx[i]) * frameDelta >> 16;
               particleY[i] += ((randomNonNegative() % 64 - 32 << 10) + particleDy[i]) * frameDelta >> 16;
               if(frame > 2) {
                  frame = 2;
               }

               drawSprite(paintGraphics, 79 + frame, (screenX & 16777214) + offsetX, (screenY & 16777214) + offsetY, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
         }
      }

   }

   /**
    * Default scores fall from 10000 by 1000 per rank.
    */
   public static int scoreFor(int slot, int rank) {
      return 10000 - 1000 * rank;
   }

   /**
    * Default names: texts 62 down to 56 for ranks 0 to 6, then 53 to 55.
    */
   public static String nameFor(int slot, int rank) {
      return rank < 7?texts[62 - rank]:texts[53 + rank - 7];
   }

   public static int timeFor(int slot, int rank) {
      return -1;
   }

   public static void setMode(int newMode, int level) {
      mode = newMode;
      selectedLevel = level;
   }

   public static void setRewards(int newRewards) {
      rewards = newRewards;
   }

   /**
    * One-time setup of race data: tile kinds, race flags and arrays, sparks, and from resource b0
    * the start offsets (bytes 0 and 20), sprite tables (40 and 57) and gauge points (91). Then
    * nine tile and flag maps, three from each of b3, b2 and b1 in that order.
    */
   public static void loadGameDataTables() {
      tileKinds = new int[]{3, 2, 0, 0, 0, 0, 0, 3, 1, 2, 1, 2, 0, 3, 3, 2, 3, 2, 2, 3, 2, 3, 3, 3, 3};
      messageModal = false;
      physicsReady = false;
      lastTick = 0;
      lastTipTime = 0;
      tipLine = 0;
      tipPageLines = -1;
      cheatIndex = 0;
      cheatUnlocked = false;
      lastWheelIndex = -1;
      wheelStart = 0;
      highlight = false;
      titleStart = -1;
      actionSeen = false;
      ranks = new int[28];
      points = new int[28];
      slotOrder = new int[7];
      placement = new int[7];
      initSparks();
      startX = loadShortChunk(0, 0, 20, null);
      startY = loadShortChunk(0, 20, 20, null);
      wheelPoints = loadShortChunk(0, 91, 36, null);
      spriteIndex = loadByteChunk(0, 40, 17, null);
      spriteOffsets = loadByteChunk(0, 57, 34, null);
      tileIndex = null;
      tileFlags = null;
      int page = 0;

      try {
         for(int file = 0; file < 3; ++file) {
            if(file == 0) {
               openResource("b3", 0L);
            } else if(file == 1) {
               openResource("b2", 0L);
            } else {
               openResource("b1", 0L);
            }

            // Each page is 2800 bytes, one per tile of the 140 by 20 map, followed by its 2800
            // flags.
            for(int i = 0; i < 3; ++i) {
               tilePages[page] = new byte[2800];
               flagPages[page] = new byte[2800];
               readFully(0, 2800, tilePages[page]);
               readFully(0, 2800, flagPages[page]);
               ++page;
            }

            closeStream();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Starts a run: loads race sounds, sprites and texts, frees palettes after the sprite groups
    * are decoded and clears all points. Mode 0 takes cup selectedLevel's first race; other modes
    * start at level selectedLevel, whose stage is (1 + level / 9) % 3 + 1 (levels 0 to 8 give 2),
    * and show text 84.
    */
   public static void startLevel() {
      lastSecond = -1;
      eventIndex = 0;
      nextEvent = 0;
      eventKind = 0;
      runStartSeconds = nowSeconds();
      returnRequested = false;
      loadSoundGroup(1);
      loadSprites(5);
      loadSprites(2);
      unloadPalettes();
      loadTexts(3);

      for(int i = 0; i < points.length; ++i) {
         ranks[i] = 0;
         points[i] = 0;
      }

      leader = -1;
      if(mode == 0) {
         dirty = true;
         stage = selectedLevel + 1;
         cupRace = 0;
         levelIndex = selectedLevel * 3;
         initLevel();
      } else {
         levelIndex = selectedLevel;
         stage = (1 + levelIndex / 9) % 3;
         ++stage;
         selectedLevel = 0;
         initLevel();
         showMessage(texts[84], true, -1, 2);
      }

      System.gc();
   }

   /**
    * Sets up one race: assets and balls, then in mode 0 the gauge screen with the clock paused and
    * sound 8, otherwise the countdown at once with options[11] saving level + 1 for continuing
    * later.
    */
   public static void initLevel() {
      loadLevelAssets();
      initBalls();
      clearKeys();
      swayX = 0;
      swayY = 0;
      lastPlacement = 6;
      nextPlace = 1;
      prevState = -1;
      if(mode == 0) {
         playSound(8, 128, 1);
         gameState = 1;
         timerPaused = true;
      } else {
         gameState = 2;
         timerPaused = false;
         options[11] = (byte)(levelIndex + 1);
      }

      levelStart = gameTime;
      sortBalls();
      messageTimeout = -1;
      messageShown = false;
      saveOptions();
   }

   public static void requestReturn() {
      returnRequested = true;
   }

   public static void releaseAll() {
      stopTrack(1);
      noopLayer(5);
      noopLayer(2);
      noopLayer(7);
      noopLayer(6);
      noopLayer(3);
      noopPage(3);
   }

   /**
    * Race keys: a modal message advances on confirm, the gauge screen confirms into the countdown,
    * standings scroll and confirm onward, and otherwise tables[3] pauses into the menu.
    */
   public static void handlePlayKey(int key) {
      if(messageModal) {
         if(containsKey(key, tables[4])) {
            advanceState();
         }

      } else if(gameState == 1) {
         if(containsKey(key, tables[4])) {
            messageAction = 2;
            advanceState();
         }

      } else {
         if(gameState == 5 || gameState == 6) {
            if(containsKey(key, tables[0])) {
               scrollList(-1);
            }

            if(containsKey(key, tables[1])) {
               scrollList(1);
            }
         }

         if(gameState == 5) {
            if(containsKey(key, tables[4])) {
               messageAction = 5;
               advanceState();
            }

         } else if(gameState == 6) {
            if(containsKey(key, tables[4])) {
               // After the third race, cupRace 2, the cup ends.
               if(cupRace < 2) {
                  messageAction = 1;
               } else {
                  messageAction = 3;
               }

               advanceState();
            }

         } else {
            if(containsKey(key, tables[3])) {
               pauseGame();
            }

         }
      }
   }

   public static void noopHold(int key) {
   }

   /**
    * Font 1 (mediumBoldFont), 132 px wide; the box shows up to linesPerPage lines with its bottom at y 150.
    * Modal messages pause the clock and wait for a confirm per page; others close after
    * timeoutValue ms.
    */
   public static void showMessage(String text, boolean modal, int timeoutValue, int action) {
      // Lays out with font 1 in a 131 px high area; the box grows with lines up to a page, a line
      // height each plus 12 px of padding.
      layoutText(1, text, 132, 131);
      messageShown = true;
      messageModal = modal;
      messagePage = 0;
      messageTimeout = timeoutValue;
      messageAction = action;
      int lines = linesPerPage;
      if(lineCount < lines) {
         lines = lineCount;
      }

      boxHeight = mediumBoldFont.getHeight() * lines + 12;
      boxTop = 156 - boxHeight - 6;
      if(messageModal) {
         timerPaused = true;
         clearKeys();
      }

      messageStart = timeNow;
   }

   /**
    * Ranks the current race and the cup. Unfinished balls get highest finished place + 1 +
    * unfinished balls further right, stored in their x-speed slot; points are (7 - place) *
    * (rewards + 1), so second place with rewards 1 earns 10. Cup totals sum races 0..cupRace, and
    * cup places go by total with ties to the lower ball number.
    */
   public static void checkRanks() {
      for(int ball = 0; ball < 7; ++ball) {
         if(ballState[98 + ball] == -1) {
            int highestPlace = 0;
            int ahead = 0;
            int x = ballState[35 + ball];

            for(int other = 0; other < 7; ++other) {
               int place = ballState[98 + other];
               if(place > highestPlace) {
                  highestPlace = place;
               }

               if(place == -1 && ballState[35 + other] > x) {
                  ++ahead;
               }
            }

            ballState[21 + ball] = highestPlace + 1 + ahead;
         }
      }

      for(int ball = 0; ball < 7; ++ball) {
         int place = ballState[98 + ball];
         if(place == -1) {
            place = ballState[21 + ball];
         }

         ranks[cupRace * 7 + ball] = place;
         int earned = (7 - place) * (rewards + 1);
         points[cupRace * 7 + ball] = earned;
         slotOrder[place - 1] = ball;
      }

      for(int ball = 0; ball < 7; ++ball) {
         int total = 0;

         for(int race = 0; race <= cupRace; ++race) {
            total += points[race * 7 + ball];
         }

         points[21 + ball] = total;
         ranks[21 + ball] = -1;
      }

      for(int rank = 0; rank < 7; ++rank) {
         int best = -1;
         int bestBall = -1;

         for(int ball = 0; ball < 7; ++ball) {
            if(ranks[21 + ball] == -1) {
               int total = points[21 + ball];
               if(total > best) {
                  best = total;
                  bestBall = ball;
               }
            }
         }

         ranks[21 + bestBall] = rank + 1;
         placement[rank] = bestBall;
      }

      leader = placement[0];
   }

   /**
    * Closes the current message page or the message, then runs messageAction: 1 next race or
    * level, 2 start the countdown, 3 cup over to menu 9, 4 race standings, 5 cup standings, 6 back
    * to menu 5.
    */
   public static void advanceState() {
      dirty = true;
      if(messageModal) {
         // Modal messages page through pageCount pages before their action runs.
         ++messagePage;
         messageStart = timeNow;
         if(messagePage < pageCount) {
            return;
         }

         messageModal = false;
         timerPaused = false;
      }

      messageShown = false;
      switch(messageAction) {
         case 1:
            ++levelIndex;
            if(mode == 0) {
               // In mode 1 every ninth level moves to the next stage, wrapping from 3 to 1.
               ++cupRace;
            } else if(levelIndex % 9 == 0) {
               ++stage;
               if(stage > 3) {
                  stage = 1;
               }
            }

            initLevel();
            break;
         case 2:
            timerPaused = false;
            gameState = 2;
            break;
         case 3:
            timerPaused = false;
            requestMenu(9);
            returnRequested = true;
            break;
         case 4:
            gameState = 5;
            timerPaused = true;
            computeVisibleRows(0);
            break;
         case 5:
            gameState = 6;
            timerPaused = true;
            computeVisibleRows(1);
            break;
         case 6:
            timerPaused = false;
            requestMenu(5);
            returnRequested = true;
            break;
         default:
            break;
      }

   }

   /**
    * White box with a black border, a pointer sprite under its left part, and the current page of
    * lines.
    */
   public static void drawMessageBox() {
      paintGraphics.setColor(16777215);
      paintGraphics.fillRect(11, boxTop, 154, boxHeight);
      paintGraphics.setColor(0);
      paintGraphics.drawRect(11, boxTop, 154, boxHeight);
      drawSprite(paintGraphics, 68, 40, boxTop + boxHeight, Graphics.TOP | Graphics.HCENTER, 0);
      drawTextLines(paintGraphics, 1, 22, boxTop + 6, messagePage * linesPerPage);
   }

   /**
    * Ordinal suffix text for places 1, 2 and 3, and one text for all others.
    */
   public static String suffixFor(int place) {
      switch(place) {
         case 1:
            return texts[80];
         case 2:
            return texts[81];
         case 3:
            return texts[82];
         default:
            return texts[83];
      }
   }

   /**
    * Per-frame race update; false returns to the menus. While the clock is paused only message
    * timeouts run. State 2 lasts 4 s, then state 3 runs physics until the player finishes and
    * shows a result message.
    */
   public static boolean updateGame() {
      hintVisible = false;
      if(returnRequested) {
         applyItemStates();
         return false;
      }

      if(gameState == 1) {
         hintVisible = true;
      } else if(timerPaused) {
         hintVisible = true;
      }

      needsRedraw = true;
      // Non-modal messages close themselves after their timeout.
      if(messageShown && messageTimeout != -1 && timeNow - messageStart > messageTimeout) {
         advanceState();
      }

      if(timerPaused) {
         return true;
      }

      if(prevState != gameState) {
         stateStart = gameTime;
         prevState = gameState;
      }

      switch(gameState) {
         case 2:
            if(gameTime - stateStart > 4000) {
               gameState = 3;
            }
            break;
         case 3:
            updatePhysics();
            sortBalls();
            if(ballState[98] != -1) {
               // Cup races: ranks, sound 13 for a win or 7, and a message with race place, cup
               // place and cup points; after the third race the cup's won flag, next default cup
               // and best points are saved.
               if(mode == 0) {
                  checkRanks();
                  if(ballState[98] == 1) {
                     playSound(13, 128, 1);
                  } else {
                     playSound(7, 128, 1);
                  }

                  gameState = 4;
                  int cupPlace = ranks[21];
                  int cupPoints = points[21];
                  int won = 0;
                  if(ballState[98] == 1) {
                     won = 1;
                  }

                  boolean cupWon = false;
                  if(cupPlace == 1) {
                     cupWon = true;
                  }

                  String[] values = new String[]{new StringBuffer().append(ballState[98]).append(suffixFor(ballState[98])).toString(), new StringBuffer().append(cupPlace).append(suffixFor(cupPlace)).toString(), new StringBuffer().append(cupPoints).toString()};
                  String message;
                  if(cupRace < 2) {
                     message = texts[87 + won];
                  } else {
                     byte wasWon = options[3 + (1 + selectedLevel)];
                     if(cupPlace == 1) {
                        // Winning cup 0 or 1 makes the next cup the default selection.
                        if(selectedLevel < 2) {
                           options[12] = (byte)(selectedLevel + 1);
                        }

                        options[3 + (1 + selectedLevel)] = 1;
                     }

                     if(options[3 + (4 + selectedLevel)] < cupPoints) {
                        options[3 + (4 + selectedLevel)] = (byte)cupPoints;
                     }

                     saveOptions();
                     applyItemStates();
                     if(!cupWon) {
                        message = texts[89 + won];
                     } else {
                        // Cup-won messages differ per cup and by whether it was won before.
                        message = texts[91 + selectedLevel + wasWon * 3];
                     }
                  }

                  showMessage(replaceTokens(message, values), true, -1, 4);
                  break;
               }

               // Single-level score: (levelIndex + 1) * 1000 - place * 100 plus 0..99, so
               // levelIndex 2 in place 2 scores 2800 to 2899.
               int score = (levelIndex + 1) * 1000 - ballState[98] * 100 + randomNonNegative() % 100;
               gameState = 4;
               String[] values = new String[]{new StringBuffer().append(levelIndex + 1).toString(), new StringBuffer().append(ballState[98]).append(suffixFor(ballState[98])).toString(), new StringBuffer().append(score).toString()};
               // The id is runStartSeconds, the run's start time in seconds, alike for all its races.
               addScore(0, null, score, 0, runStartSeconds, null);
               // The top three go on to the next level (action 1); lower places end the run at the
               // score table (action 6).
               if(ballState[98] <= 3) {
                  showMessage(replaceTokens(texts[85], values), true, -1, 1);
                  break;
               }

               showMessage(replaceTokens(texts[86], values), true, -1, 6);
            }
            break;
         default:
            break;
      }

      // The camera keeps the player 24 px from the left and 123 px from the top, shifted by sway
      // and fall drift.
      cameraX = ballState[35] - 192 + ballState[0] + swayX;
      cameraY = ballState[42] + ballState[7] - 984 + swayY;
      // Countdown messages at seconds 0, 2 and 4, each shown for a second; lastSecond makes each
      // fire once.
      int second = (gameTime - levelStart) / 1000;
      if(lastSecond != second && second < 5) {
         if(second == 0) {
            showMessage(texts[77], false, 1000, 0);
            stopAllTracks();
            playSound(6, 128, 1);
         } else if(second == 2) {
            showMessage(texts[78], false, 1000, 0);
            playSound(6, 128, 1);
         } else if(second == 4) {
            showMessage(texts[79], false, 1000, 0);
            playSound(10, 128, 1);
         }
      }

      lastSecond = second;
      return true;
   }

   /**
    * Draws the race: the gauge in state 1, standings in states 5 and 6, otherwise the map clipped
    * to 190 px with balls and sparks, the bottom panel with random sprites and the player's place,
    * and any message box.
    */
   public static void paintGame() {
      if(gameState == 1) {
         drawGauge(selectedLevel, levelIndex);
         paintGraphics.setColor(0);
         drawFontString(paintGraphics, 1, texts[46 + selectedLevel], 88, 13, Graphics.TOP | Graphics.HCENTER);
         paintGraphics.setColor(6336767);
         drawFontString(paintGraphics, 1, texts[107 + levelIndex % 9], 88, 220 - mediumBoldFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
         drawFontString(paintGraphics, 1, texts[98 + levelIndex % 9], 88, 220 - mediumBoldFont.getHeight() * 2, Graphics.BOTTOM | Graphics.HCENTER);
      } else if(gameState != 5 && gameState != 6) {
         setClipRect(paintGraphics, 0, 0, 176, 190);
         drawScrollingBackground();
         drawBalls();
         updateSparks();
         setClipRect(paintGraphics, 0, 0, 176, 220);
         paintGraphics.setColor(16777215);
         if(nextEvent > timeNow + 1000) {
            nextEvent = 0;
         }

         if(timeNow > nextEvent) {
            nextEvent = timeNow + randomNonNegative() % 10 * (randomNonNegative() % 10) * (randomNonNegative() % 10) + 100;
            eventIndex = randomNonNegative() % 4;
            eventKind = randomNonNegative() % 4;
         }

         drawSprite(paintGraphics, 69, 0, 220, Graphics.BOTTOM | Graphics.LEFT, 0);
         drawSprite(paintGraphics, 16 + eventIndex, 0, 220, Graphics.BOTTOM | Graphics.LEFT, 0);
         if(eventKind < 2) {
            drawSprite(paintGraphics, 70 + eventKind, 44, 220, Graphics.BOTTOM | Graphics.LEFT, 0);
         }

         // Player place from 0: counts opponents already finished or further right; after
         // finishing it is place - 1.
         int position = 0;
         int playerX = ballState[35];
         if(ballState[98] == -1) {
            for(int i = 1; i < 7; ++i) {
               if(ballState[98 + i] != -1 || ballState[35 + i] > playerX) {
                  ++position;
               }
            }
         } else {
            position = ballState[98] - 1;
         }

         if(position > lastPlacement) {
            playSound(12, 128, 1);
         }

         if(position < lastPlacement) {
            playSound(11, 128, 1);
         }

         lastPlacement = position;
         drawSprite(paintGraphics, 72 + position, 150, 205, Graphics.BOTTOM | Graphics.HCENTER, 0);
         if(messageShown) {
            drawMessageBox();
         }
      } else {
         drawStandings(gameState - 5);
      }

      // Blinking hint while the clock is paused or on the gauge screen.
      if(hintVisible && blinkOn) {
         drawSprite(paintGraphics, 7, 176, 220, Graphics.BOTTOM | Graphics.RIGHT, 0);
      }

      dirty = false;
   }

   /**
    * Loading-screen ticker: at most every 200 ms it may turn the tip page, then paints one frame.
    * Stamps later than timeNow (after a clock reset) are pulled back so the interval check still
    * fires.
    */
   public static void updateFrame(int stage, int progress) {
      if(lastTick > timeNow) {
         lastTick = -65536;
      }

      if(lastTipTime > timeNow) {
         lastTipTime = -65536;
      }

      if(timeNow - lastTick > 200) {
         // Turns one page of tipPageLines lines every 1200 + 700 * tipPageLines ms; after the last page the
         // next of 8 texts is taken, its number kept in options[10] across launches.
         if(actionSeen && (timeNow - lastTipTime > 1200 + 700 * tipPageLines || maxScroll != 65536)) {
            tipLine += tipPageLines;
            if(maxScroll != 65536) {
               tipLine = lineCount;
            }

            if(options[10] == -1 || tipLine >= lineCount) {
               ++options[10];
               if(options[10] >= 9) {
                  options[10] = 1;
               }

               tipLine = 0;
               // Tip area 165 px wide below the tip's name and ball sprite.
               layoutText(0, texts[64 + options[10] - 1], 165, 220 - (57 + smallFont.getHeight() + 41 + 13));
               maxScroll = 65536;
               tipPageLines = linesPerPage;
            }

            lastTipTime = timeNow;
         }

         waitFrame();
         lastTick = timeNow;
      }

   }

   /**
    * Loading screen: backdrop, a row of squares scrolling one pixel per 64 ms behind title text
    * 49, and once tips are active the tip's name, ball sprite and current lines.
    */
   public static void drawTransition() {
      int scroll = timeNow >> 6;
      drawBackdrop();
      paintGraphics.setColor(37119);

      for(int x = scroll % 22 - 11; x < 176; x += 22) {
         paintGraphics.fillRect(x, 13 + ((mediumBoldFont.getHeight() >> 1) - 5), 11, 11);
      }

      paintGraphics.setColor(0);
      drawFontString(paintGraphics, 1, texts[49], 88, 13, Graphics.TOP | Graphics.HCENTER);
      paintGraphics.setColor(6336767);
      if(actionSeen && maxScroll == 65536) {
         int y = 57;
         drawFontString(paintGraphics, 0, texts[56 + options[10] - 1], 88, y, Graphics.TOP | Graphics.HCENTER);
         int spriteY = y + smallFont.getHeight();
         drawSprite(paintGraphics, 8 + options[10] - 1, 88, spriteY, Graphics.TOP | Graphics.HCENTER, 0);
         drawTextLines(paintGraphics, 0, 5, 57 + smallFont.getHeight() + 41 + 13, tipLine);
      }

   }

   /**
    * Takes the full screen, stores the static instance so static code can reach this canvas, and
    * creates the game thread object.
    */
   public GameScreen(MidletMain host) {
      super(false);
      GameScreen.host = host;
      instance = this;
      this.setFullScreenMode(true);
      gameThread = new Thread(this);
   }
}
