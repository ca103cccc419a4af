/*
 * Holds the state of a MIDP Canvas game in static fields, so every instance and every thread
 * started through its Runnable side reads and writes one shared copy. The static initializer
 * builds the lookup tables and angle constants before any method runs. Many tables hold 19 or 20
 * entries, one entry per index. isCachedSprite picks the sprite slots (mask 0x1bf65e) that
 * reloadFonts binds to BitmapFont cache slot 1. setPendingState changes the pending state and
 * raises stateChangePending in the same call, so both always change together.
 */
import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field except lastFrameTime is static, so creating a second GameController shares all game
 * state with the first rather than starting fresh.
 */
public final class GameController extends Canvas implements GameConstants, Bounds, Layout, Runnable {
    /**
     * State that was active before the current one. Several entries branch on it: music restarts
     * after 4, saving happens after 7, sounds are kept after 20, and checkpoints are skipped when
     * returning from 12.
     * Both screens compare this with 4, 9 and 16 to choose their key handling and where to go
     * next.
     */
    private static int previousState;
    /**
     * Selects layout branches in the draw methods; modes 6, 7, 9, 12 and 24 are handled specially.
     */
    public static int gameState;
    /**
     * Compared with 20 together with leftSoftKey when gameplay decides whether to put 26 on the
     * right soft key.
     */
    private static int pendingState;
    private static boolean stateChangePending;
    private static boolean initialized;
    private static int frameCount;
    /**
     * Elapsed-time counter for the current state. It is compared with 2000, 4000 and 8000 and
     * reset to 0 when the menu is entered or when lives drop to 0.
     */
    private static int elapsedTime;
    public static int cursorX;
    public static int cursorY;
    private static boolean preloadSprites;
    /**
     * Selects the loading sequence that resetStage and runStage run: 0 is startup, 1 loads the
     * level at currentLevel, and 2 unloads it.
     * Selects what the loading screen shows and frees: 0 on the splash, 1 for a level load with
     * level name and tip, 2 when returning to the menu, and 3 once loading has been left or
     * gameplay started.
     */
    private static int loadMode;
    /**
     * Target state for the loading screen or a menu transition. It is set to -1 once the loading
     * screen has changed to it.
     */
    private static int nextScreen;
    /**
     * Step counter of the running sequence; resetStage sets it to 0 and runStage increments it
     * after each step.
     * Numerator of the loading bar fraction; loadStepCount is its denominator.
     */
    private static int loadStep;
    /**
     * Number of steps in the running sequence; runStage stops advancing once the counter reaches
     * it.
     */
    private static int loadStepCount;
    /**
     * The loading screen advances only when both loaded and loadStepsDone are true.
     * Gameplay entry clears loaded, because the press-a-key path of state 4 leaves it set.
     */
    private static boolean loaded;
    /**
     * Becomes true when the step counter reaches loadStepCount, and is cleared again by resetStage.
     */
    private static boolean loadStepsDone;
    /**
     * Index of the next entry to read from the open resource; tileset and map steps advance it, so
     * entries are read in stored order.
     */
    private static int assetCursor;
    /**
     * Records the resource currently opened with openResource, or null after releaseResources;
     * some steps leave it open for the following steps.
     * Holds a pack path only between openResource and the createLayer calls that follow;
     * every shown use nulls it again before releaseResources.
     */
    private static String resourcePath;
    /**
     * Per block, the raw byte entries that parseBlocks copies out; each copy has two trailing
     * bytes that loadBlock fills with a command offset.
     */
    private static byte[][][] blockEntries;
    /**
     * Per block, the event id read from the block data; findBlockIndex searches it.
     */
    private static short[] blockEventIds;
    /**
     * Per block state; parseBlocks sets every element to -1 and loadBlock sets it to 0.
     */
    public static short[] blockStates;
    /**
     * Per block, the largest command code found by parseBlocks, or 0 if there are no positive
     * codes.
     */
    private static short[] blockMaxCodes;
    /**
     * Per block flag bits: bit 1 is set by loadBlock, and hasPendingBlocks treats a block with bit
     * 1 set and bit 2 clear as pending.
     */
    public static byte[] blockFlags;
    private static boolean draining;
    /**
     * 0 during normal play, 36 during cinematics or while a bubble opens. When non-zero, the
     * gameplay clip covers the whole screen instead of leaving out the 41-pixel HUD bars.
     */
    private static int letterboxHeight;
    public static boolean hasLoadedBlock;
    /**
     * A value of -2 in either soft key makes the HUD repaint draw a soft-key icon on that side of
     * the bottom bar; -1 appears where no soft key is wanted.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean dirty3;
    private static boolean needsRedraw;
    /**
     * Cursor positions kept per menu id: 0 for the main menu, 1 for options, 8 for difficulty.
     * Each is written when its state is left.
     */
    private static int[] menuCursors;
    private static int[] itemList;
    /**
     * Packed entries: text id in the low 28 bits, bit 30 for palette 2 and bit 31 for palette 1.
     * Menu item ids. An entry may carry flag bits above bit 27, so every comparison masks it with
     * 0xfffffff first.
     */
    private static int[] menuItems;
    /**
     * Level select sets 13 here and accepts a selection only while it is still 13.
     */
    private static int itemPrefixTextId;
    /**
     * Absolute item index of the selection, compared against scrollOffset + row.
     */
    private static int cursor;
    /**
     * Cursor the options menu falls back to when an erase hides the item under the cursor.
     */
    private static int scrollOffset;
    private static int itemCount;
    /**
     * Maximum number of visible rows, and also the divisor for the tileYsC base slot.
     */
    private static int visibleRows;
    /**
     * Transition style handed to updateTransition. The menus use 1 when starting a level, 2 before
     * opening a dialog and 4 when switching menus.
     */
    private static int transitionStyle;
    private static int lastSoundedCursor;
    private static boolean urlSupportEnabled;
    private static Animation[] arrows;
    /**
     * Item index in the high 16 bits and tileYsC slot in the low 16 bits, written by drawItems.
     */
    private static int cursorPosition;
    /**
     * Set elsewhere to ask the main menu's incremental repaint to redraw frame 1 of sprite 65
     * once.
     */
    private static boolean imageDirty;
    /**
     * Chooses the alternate item lists for the main menu, in both its new-game and continue forms.
     */
    private static boolean operatorLinkEnabled;
    static String operatorUrl;
    private static int[] continueMenuItems;
    private static int[] continueMenuItemsWithLink;
    private static int[] newGameMenuItems;
    private static int[] newGameMenuItemsWithLink;
    private static int[] playMenuItems;
    private static int[] pauseMenuItems;
    private static int[] pauseOptionsMenuItems;
    private static int[] optionsMenuItems;
    private static int[] difficultyMenuItems;
    private static int[] languageIds;
    /**
     * While a dialog is open, the menu and gameplay paint paths skip drawing their own content.
     */
    private static boolean dialogShown;
    /**
     * Raised when a dialog is answered and cleared by the state that reads dialogTextId and
     * dialogChoice; answer 1 is the accepting choice in every check here.
     */
    private static boolean dialogAnswered;
    /**
     * Dialog kind: 0 message, 1 two-option choice, 2 message drawn higher.
     */
    private static int dialogKind;
    private static int dialogTextId;
    private static String dialogText;
    private static int dialogChoice;
    private static boolean statusVisible;
    private static int dialogTextHeight;
    private static int dialogCloseCountdown;
    private static String platformName;
    /**
     * Persistent record of 844 bytes when created fresh, with fields at fixed offsets set by
     * saveSettings.
     * Save buffer with fixed offsets: 3 difficulty byte, 5 coins short, 7 last level byte (-1 when
     * no game has been saved), 8 bonus count byte, 19 lives short, 27 checkpoint level byte.
     */
    static byte[] saveBuffer;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Indexed by sound id; passed to Animation.play and tested against 2 in hasSound.
     */
    private static int[] soundPriorities;
    static boolean freeCamera;
    /**
     * Cheat stages driven by held key 17: each update with it held moves from nothing to
     * fpsShown (the FPS counter, and key 16 ends the level), then to memoryShown as well (free
     * memory), then clears both.
     */
    private static boolean fpsShown;
    static boolean memoryShown;
    private static Animation mainMenuAnimation;
    static Animation powerUpAnimation;
    private static int shownLives;
    static Animation[] bonusAnimations;
    /**
     * Counts down the bonus display. When it reaches 1, either the three bonus animations switch
     * to animation 31 or the display ends.
     */
    static int bonusDisplayTimer;
    static int attackMeterMax;
    private static short[] gaugeData;
    /**
     * HUD repaint bits: 1 the top and bottom bars, 2 the lives and weapon panel, 4 the coin
     * counter. Each bit is cleared once its area is drawn; 7 repaints all three.
     */
    private static int dirtyMask;
    /**
     * Band fade level, clamped to 15 when painted. bandFadeMode 2 raises it to 15 and holds it with
     * mode 1; mode 3 lowers it to 0 and returns to mode 0.
     */
    public static int bandFade;
    public static int bandFadeMode;
    /**
     * Gameplay sub-mode: 0 normal play or cinematic, 1 running scriptSteps, 2 losing a life, 3
     * leaving the level.
     */
    public static int playMode;
    /**
     * Set when a bubble is skipped, so the next cinematic update also skips the cinematic.
     */
    private static boolean skipNextCinematic;
    private static int[] cheatCodeA;
    private static int[] cheatCodeB;
    private static int cheatCodeAProgress;
    private static int cheatCodeBProgress;
    private static boolean cheatsUnlocked;
    private static String[] levelMapPaths;
    private static int[] levelEntryIds;
    private static String[] levelTilesetPaths;
    /**
     * Per-level bits. Bit 1 makes gameplay draw background layer 0 before the actors.
     */
    private static int[] levelLayerMasks;
    /**
     * Two ints per level. Slot (level << 1) + 1 names the level chained to next without leaving
     * gameplay, or holds a negative value to end the level.
     */
    private static int[] levelLinks;
    private static int[] levelChapters;
    /**
     * Maps a level-select cursor position to the level number to load.
     */
    private static int[] selectableLevels;
    private static int[] cosTable;
    private static int[] levelLabelKinds;
    private static int[] levelTracks;
    private static boolean tipPending;
    private static boolean gameCompleted;
    private static boolean finalLevelFinished;
    /**
     * Set by the main menu item 2. While set, the end of a level always calls leaveLevel instead
     * of chaining through levelLinks.
     */
    private static boolean newGameStarting;
    /**
     * Text id of the loading tip; entering state 4 in loading mode 1 picks it. runHelpScreen uses
     * it as the help page index instead, 0 to 6.
     */
    private static int combo;
    private static boolean helpFromOptions;
    private static int[][] helpPageTextIds;
    private static String appVersion;
    static boolean dialogOpen;
    private static int pageCount;
    private static int pageIndex;
    private static Animation[] rowIcons;
    private static boolean exiting;
    private static boolean introMessagePending;
    private static boolean infoTextShown;
    private static boolean restartAfterGameOver;
    /**
     * Script step records in load order; a script's steps are a contiguous slice of this array.
     * Script for playMode 1. Element 0 of each command is its opcode, and curOffset points at
     * the command being run.
     */
    private static short[][] scriptSteps;
    /**
     * Group id (header[1]) of each script start record; startScript searches this array.
     */
    private static int[] scriptGroupIds;
    /**
     * Offset into scriptSteps of each script's first step.
     */
    private static int[] scriptStarts;
    /**
     * Step count of each script, taken as the gap between its start offset and the next script's
     * start offset.
     */
    private static int[] scriptLengths;
    private static int scriptCount;
    private static int scriptStepCount;
    /**
     * Number of scripts that came from entry 8; startScript starts its search here, so those shared
     * scripts are skipped.
     */
    private static int sharedScriptCount;
    /**
     * Cursor into the running script, shared by runScript and its two entry points.
     */
    private static int curScript;
    private static int curOffset;
    /**
     * Commands left to run; when a command finishes and this reaches 0, the script ends and
     * playMode returns to 0.
     */
    private static int curRemaining;
    /**
     * Four ints per area record, filled by loadLevel: h[2], h[3], h[2]+h[4], h[3]+h[5].
     */
    static int[] areaBounds;
    private static int[] areaIds;
    private static int areaCount;
    private static boolean quitFromPause;
    /**
     * Looked up by Integer id in loadBlock to find Unit objects.
     */
    static Hashtable cache;
    static Hashtable entityDefMap;
    static short[][] entityDefs;
    static int entityDefCount;
    static short nextGeneratedId;
    /**
     * Used as a bitmask, not a time: parseBlocks ORs flag bits into it and the sprite-loading
     * steps load only the indices whose bit is set.
     * Accumulates bits from toFlagBits as command definitions load; resetCaches sets it back to a
     * fixed start value.
     */
    private static long spriteLoadMask;
    private static boolean keepLevelState;
    private static boolean inLevel;
    /**
     * When set, gameplay entry stores a checkpoint even if the level matches the saved one.
     */
    private static boolean forceCheckpoint;
    public static boolean debugMode;
    private static int[] kindSprites;
    /**
     * Start/end character offsets of each wrapped line, stored in pairs; an empty line is stored
     * as -2, -2.
     */
    private static int[] lineBounds;
    /**
     * Number of entries layoutText wrote into lineBounds, two per wrapped line, so the line count
     * is lineBoundCount / 2.
     * The bubble closes once bubbleFirstLine reaches half of this value.
     */
    private static int lineBoundCount;
    /**
     * Last string passed to layoutText; an equal string skips the relayout and reuses the cached
     * line offsets.
     */
    private static String laidOutText;
    /**
     * Receives from scanDelimiters the positions of the newline and '^' separators in the laid-out
     * text.
     */
    private static int[] lineBreaks;
    /**
     * Receives from scanDelimiters the word-separator positions inside the line being wrapped.
     */
    private static int[] wordBreaks;
    /**
     * Typewriter limit: the most characters shown from the first visible line; -1 shows the whole
     * text.
     */
    private static int typewriterLimit;
    private static boolean drawingPanel;
    private static boolean spanPalettesEnabled;
    private static int[] playerPos;
    private static int lineBreakCount;
    /**
     * Bubble phase: 0 none, 1 opening animation, 2 text shown, 3 closing animation.
     */
    static int bubblePhase;
    private static int bubbleTick;
    private static int bubbleFirstLine;
    /**
     * Horizontal bubble anchor. A negative value centres the bubble and skips the open and close
     * animations; values near the edges or near centerX, within bubbleEdgeMargin, choose
     * different bubble frames.
     */
    private static int bubbleAnchorX;
    private static int bubbleAnchorY;
    private static int bubbleTextId;
    private static int bubbleEdgeMargin;
    private static int language;
    public static boolean pauseMenuOpen;
    /**
     * Slot 0 holds the sound-prompt background, dropped when that state is left.
     */
    private static Image[] images;
    /**
     * Layer slots indexed by fixed numbers; 58 onward holds tilesets, 62 to 65 hold fonts, and the
     * low indices hold sprites.
     * Shared sprite slots used here: 0 splash logo, 8 HUD and bubbles, 62 and 63 text fonts, 64 to
     * 66 menu graphics.
     */
    public static BitmapFont[] sprites;
    /**
     * Wrapped dialog text, drawn line by line by drawDialog.
     */
    private static String screenText;
    /**
     * transitionDirection and transitionTime are always reset together, to 1 and 0, when a menu opens or a
     * dialog is answered.
     */
    private static int transitionDirection;
    private static long transitionTime;
    /**
     * dirty requests a repaint of the changed parts; fullRedraw requests clearing and
     * drawing the whole screen. The paint phases clear whichever they served.
     */
    private static boolean dirty;
    private static int shownPlayerKind;
    private static int shownPower;
    private static int shownCoins;
    /**
     * Makes the next gameplay paint redraw the HUD without checking what changed.
     */
    private static boolean forceDraw;
    private static boolean fullRedraw;
    private static boolean viewChanged;
    /**
     * Row selected before the last move, or -1 when no redraw is pending.
     */
    private static int previousSelection;
    private static int fps;
    private static int fpsPaintCount;
    private static long lastTime;
    /**
     * Set from the first two shorts of layer 0's first map entry during level loading.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * Extra entry read right after map layer 0's three entries.
     */
    static byte[] mapHeader;
    public static int difficulty;
    public static int currentLevel;
    private static int lastUnlockedSlot;
    private static int chapter;
    public static int twoPlayerMode;
    private static int lastKeyPressTime;
    private static int backlightTimeout;
    public static int gameSpeed2;
    /**
     * Both Graphics references start null and stay so until assigned elsewhere; code drawing
     * through them before then would fail.
     * Target of every draw call in this class.
     */
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    /**
     * Set by pause and cleared by resume, so resume restarts timing only after a pause has run.
     */
    static boolean paused;
    static int runState;
    private static long frameTime;
    /**
     * Every paint path treats this like a full-redraw request, so the screen is rebuilt after it
     * is set.
     */
    private static boolean resetRequested;
    /**
     * Starting screen size of 240 by 320, set in the field declarations rather than in the static
     * block.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static Display display;
    private static boolean painting;
    static MIDlet midlet;
    private static int frameDelay = 33;
    /**
     * The only instance field; every other piece of timing state is static and shared.
     */
    private long lastFrameTime;
    static int frameDelta;
    private static long tickStartTime;
    private static int totalTime;
    static int paintCount;
    /**
     * Per-key state arrays indexed by key number, with keyCount entries used.
     */
    private static byte[] keyStates;
    private static byte[] keyStatesNext;
    private static int keyBlockTime;
    private static Hashtable keyActionMap;
    private static Hashtable softKeyMap;
    /**
     * Slot count for both key buffers.
     */
    private static int keyCount = 25;
    /**
     * Resolution of the lazily built angle table in jrad2deg. A ratio of 1.0 between the smaller
     * and larger vector component maps to index 256.
     */
    private static int tableSize = 256;
    private static Random random;
    /**
     * Stride and cursor for sortIndices. The sort reads value j at sortValues[j * sortStride], and
     * sortIndices sets the stride to 1.
     */
    private static int sortStride;
    private static int byteCursor;
    private static int[] sortedIndices;
    private static int[] sortValues;
    // sine lookup table for the first quarter turn
    /**
     * sineTable and sqrtTable are read from pack "/1" as objects 0 and 1 when the splash is
     * left.
     */
    private static int[] sineTable;
    // square root lookup table
    private static int[] sqrtTable;
    private static int[] angleTable;
    /**
     * Blank finals: angleScale, angle90, angle360 and angleUnit get their single allowed
     * assignment in the static block, while angle180 and angle270 are ordinary statics that later
     * code could reassign.
     */
    static final int angleScale;
    /**
     * Angle units: angle360 is one full turn, and sin masks with angle360 - 1, so it must be a
     * power of two.
     */
    static final int angle90;
    static int angle180;
    private static int angle270;
    static final int angle360;
    static final int angleUnit;
    /**
     * Output of clipLine: row 0 holds the first clipped end point and row 1 the second.
     */
    private static int[][] clippedLine;
    private static InputStream dataStream;
    private static String openPackPath;
    /**
     * openPart is the part number of the open stream. partSize is the byte size of part 0, used
     * as the span of each part when mapping offsets.
     */
    private static int openPart;
    private static int partSize;
    /**
     * Absolute entry offsets read from the header of part 0. partPosition tracks the current read
     * position within the open part.
     */
    private static int[] resourceOffsets;
    private static InputStream dataStream2;
    private static int loaderMode;
    private static byte[] layoutData;
    private static int bytePosition;
    private static int partPosition;
    static int entryHeader;
    /**
     * Text blocks loaded once from "/0" when the splash is left.
     */
    private static byte[][] chunkData;
    /**
     * Running count of bytes taken by the read helpers; readFully adds the requested length even
     * if the stream delivered fewer bytes.
     */
    private static int bytesRead;
    /**
     * Number of entries in the current string table, whose offsets array has entryCount + 1 slots.
     */
    private static int entryCount;
    /**
     * Charset name used by getString; the value "UTF-8" sends decoding through decodeUtf8 instead
     * of the String constructor.
     */
    private static String encoding;
    private static byte[] dataBlock;
    /**
     * End offsets of the string table: slot 0 stays 0 and entry i spans stringOffsets[i] to
     * stringOffsets[i + 1] within dataBlock.
     */
    private static int[] stringOffsets;
    /**
     * Open store during loadRecord or saveRecord; closeStore sets it back to null.
     */
    private static RecordStore recordStore;
    private static int cacheIndex;
    /**
     * Colours held by the fill cache, parallel to cacheBuffers; only one slot is ever created.
     */
    private static int[] cacheKeys;
    private static int[][] cacheBuffers;

    static {
        // Angles are measured in 256 steps per full turn
        angleScale = 256;
        // Multiplying before dividing keeps integer precision, since 90 / 360 alone would be 0.
        // With angleScale 256 this gives 90*256/360 = 64, then 128, 192 and 256 for the next three
        // lines, each dividing exactly.
        angle90 = 90 * angleScale / 360;
        angle180 = 180 * angleScale / 360;
        angle270 = 270 * angleScale / 360;
        angle360 = 360 * angleScale / 360;
        // Plain integer 256 / 360 would truncate to 0, so the ratio goes through md
        // instead.
        angleUnit = md(256, 360);
        clippedLine = new int[2][2];
        bytesRead = 0;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        encoding = "UTF-8";
        preloadSprites = false;
        resourcePath = "";
        hasLoadedBlock = false;
        // Both start at -1, which means no label.
        leftSoftKey = -1;
        rightSoftKey = -1;
        dirty3 = false;
        needsRedraw = false;
        // Ten cursor slots, one per menu id, all zero until filled.
        menuCursors = new int[10];
        menuItems = new int[22];
        urlSupportEnabled = true;
        arrows = new Animation[4];
        cursorPosition = 0;
        imageDirty = true;
        operatorLinkEnabled = false;
        continueMenuItems = new int[]{3, 107, 5};
        // continueMenuItemsWithLink is continueMenuItems with 102 inserted before the final 5.
        // newGameMenuItemsWithLink, below, is newGameMenuItems extended the same way.
        continueMenuItemsWithLink = new int[]{3, 107, 102, 5};
        int[] continueMenuItemsExtended = {3, 107, 102, 5, 105};
        newGameMenuItems = new int[]{2, 107, 5};
        newGameMenuItemsWithLink = new int[]{2, 107, 102, 5};
        int[] newGameMenuItemsExtended = {2, 107, 102, 5, 105};
        int[] newGameMenuItemsWithLinkCopy = {2, 107, 102, 5};
        playMenuItems = new int[]{1, 4};
        pauseMenuItems = new int[]{108, 109, 19, 0, 9};
        pauseOptionsMenuItems = new int[]{31, 30, 7};
        int[] onOffTextIds = {28, 29};
        optionsMenuItems = new int[]{31, 30, 74, 7, 8};
        difficultyMenuItems = new int[]{37, 38};
        languageIds = new int[]{0};
        dialogCloseCountdown = 0;
        // Twenty entries, one more than the per-level tables such as levelMapPaths and levelEntryIds.
        soundPriorities = new int[]{1, 1, 1, 1, 1, 1, 1, 4, 2, 4, 3, 5, 3, 2, 3, 3, 2, 4, 5, 4};
        freeCamera = false;
        fpsShown = false;
        memoryShown = false;
        bonusAnimations = new Animation[3];
        // 220 marks a style change; the value after it is the style to switch to
        gaugeData = new short[]{42, 43, 220, (short) Layout.COLOR_HIGHLIGHT, 104, 20, 21, 220, (short) Layout.COLOR_TEXT, 74, 76, 77,
                220, (short) Layout.COLOR_TEXT, 74, 78, 77, 220, (short) Layout.COLOR_TEXT, 74, 68, 77, 220,
                (short) Layout.COLOR_TEXT, 75};
        dirtyMask = 0;
        // Ten entries here and five in cheatCodeB, so an index valid for the first is not always
        // valid for the second.
        cheatCodeA = new int[]{7, 6, 7, 9, 7, 7, 15, 13, 9, 16};
        cheatCodeB = new int[]{12, 8, 10, 10, 8};
        cheatsUnlocked = false;
        // levelMapPaths, levelEntryIds and levelTilesetPaths each have 19 entries, so one index valid for one of
        // them is valid for the other two. The strings start with '/', the absolute form for
        // class-path resource names.
        levelMapPaths = new String[]{"/10", "/10", "/11", "/10", "/12", "/13", "/14", "/12", "/10", "/12", "/13", "/13",
                "/16", "/14", "/13", "/15", "/10", "/16", "/10"};
        levelEntryIds = new int[]{16, 0, 2, 16, 10, 12, 14, 14, 16, 10, 12, 12, 16, 14, 12, 4, 16, 6, 16};
        levelTilesetPaths = new String[]{"/7", "/7", "/7", "/7", "/7", "/7", "/8", "/7", "/7", "/7", "/8", "/8", "/7", "/8",
                "/8", "/7", "/7", "/8", "/7"};
        int[] levelModes = {2, 0, 0, 1, 1, 1, -1, 1, 2, -1, -1, -1, -1, 2, -1, 2, 2, -1, 2};
        levelLayerMasks = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        // Thirty-eight entries mixing -1 with small non-negative values, so readers must handle -1
        // before using an entry as an index.
        levelLinks = new int[]{0, -1, 0, -1, 0, -1, 2, -1, 0, 1, -1, 0, -1, -1, 2, -1, 1, -1, 0, 1, 0, -1, 1, -1, -1,
                -1, 0, -1, 2, -1, 0, 1, 4, -1, 0, 2, 3, -1};
        levelChapters = new int[]{1, 1, 2, 1, 3, 4, 1, 3, 1, 3, 4, 6, 1, 5, 6, 6, 1, 7, 1};
        selectableLevels = new int[]{1, 2, 9, 10, 13, 15, 17, 17};
        cosTable = new int[]{0, 1, 2, 2, 3, 4, 5, 5, 5, 3, 4, 4, 8, 5, 5, 6, 6, 7, 12, 12};
        // Entries of -1 sit among the 13, 14 and 15 values; the table has 19 entries, matching
        // levelMapPaths.
        levelLabelKinds = new int[]{14, 13, 13, -1, 13, 13, 13, -1, -1, 13, 13, -1, 13, 13, -1, 13, -1, 13, 15};
        levelTracks = new int[]{3, 3, 4, 3, 3, 3, 3, 3, 3, 5, 3, 4, 4, 5, 4, 4, 4, 5, 5, 5};
        tipPending = true;
        gameCompleted = false;
        newGameStarting = false;
        // Seven pairs of codes; the third and fourth pairs hold the same values, 93 and 94.
        helpPageTextIds = new int[][]{{89, 90}, {91, 92}, {93, 94}, {93, 94}, {95, 96}, {97, 98}, {99, 100}};
        pageCount = 0;
        pageIndex = 0;
        rowIcons = new Animation[4];
        exiting = false;
        introMessagePending = false;
        restartAfterGameOver = false;
        cache = new Hashtable();
        entityDefMap = new Hashtable();
        spriteLoadMask = 320L;
        forceCheckpoint = false;
        debugMode = false;
        // Maps a unit kind to a sprite slot from 1 to 20, with -1 meaning no sprite. Index 8 holds
        // 4, which isCachedSprite accepts. Index 10 holds 5, which it rejects. Indices 41, 42, 49 and
        // 52 all map to 13, so several kinds can share one sprite.
        kindSprites = new int[]{-1, 1, 2, -1, -1, -1, 3, -1, 4, -1, 5, -1, -1, -1, -1, 6, 7, -1, -1, -1, -1, 3, -1, 8,
                5, 2, 10, 11, -1, 12, -1, 15, -1, -1, -1, -1, -1, -1, -1, -1, 4, 13, 13, -1, 5, -1, -1, -1, 18, 13, 1,
                14, 13, 1, -1, -1, 16, 16, -1, -1, -1, 17, 19, 20, -1};
        // Fixed sizes of 800, 400 and 200 entries; nothing here grows them, so writers must stay
        // within these bounds.
        lineBounds = new int[800];
        lineBreaks = new int[400];
        wordBreaks = new int[200];
        typewriterLimit = -1;
        drawingPanel = false;
        spanPalettesEnabled = true;
        playerPos = new int[]{0, 0, 0};
        bubblePhase = 0;
        // Integer division truncates, so a TIME_LIMIT of 1004 would give 200, not 200.8.
        bubbleEdgeMargin = Layout.TIME_LIMIT / 5;
        // Each starts at -1, so the first comparison against any non-negative player kind, power or
        // coin value finds a difference.
        shownPlayerKind = -1;
        shownPower = -1;
        shownCoins = -1;
        forceDraw = false;
        fullRedraw = false;
        viewChanged = false;
        // -1 means no row redraw is pending.
        previousSelection = -1;
        difficulty = 0;
        lastUnlockedSlot = 0;
        twoPlayerMode = 0;
        backlightTimeout = 5000;
    }

    /**
     * Returns true for 15 of the sprite slots 1 to 20, the same slots as mask 0x1bf65e in the
     * sprite-loading step, which put their sprites in BitmapFont cache slot 1. It returns false
     * for 5, 7, 8, 11 and 18, and for 0, negatives and anything above 20. Placing default first does not change the result,
     * because Java tests every case label before falling back to default.
     */
    private static boolean isCachedSprite(int slot) {
        switch (slot) {
            default:
                return false;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
                return true;
        }
    }

    // Selects the next state and flags the change
    static void setPendingState(int state) {
        // No range check is made, so a negative or oversized state is stored as given.
        pendingState = state;
        // Setting stateChangePending again while it is already true changes nothing. If two calls come before
        // the flag is cleared, only the second state is kept.
        stateChangePending = true;
    }

	/**
	 * Draws lineCount wrapped lines starting at line firstLine and returns true once that window
	 * reaches the last line, or when there is nothing to draw. Example: lineBoundCount 10 gives 5
	 * lines; with firstLine 3 and lineCount 4, 3 + 4 = 7 passes 5, so placedLines = 4 - 2 = 2 lines are
	 * used for vertical placement.
	 */
	private static boolean drawTextBlock(Graphics graphics, BitmapFont font, String text, int tx, int ty, int anchor, int color, int width, int firstLine, int lineCount, int lineGap)
	{
		if (text == null)
		{
			return true;
		}
		else
		{
			layoutText(text, width, font);
			if (lineBoundCount <= 0)
			{
				return true;
			}

			int placedLines;
			if (lineCount < lineBoundCount / 2)
			{
				if (firstLine + lineCount > lineBoundCount >> 1)
				{
					placedLines = lineCount - ((firstLine + lineCount) - (lineBoundCount >> 1));
				}
				else
				{
					placedLines = lineCount;
				}
			}
			else
			{
				placedLines = (lineBoundCount >> 1) - firstLine;
			}

			int lineHeight = font.getLineHeight();
			lineHeight += font.getLineGap();

			// Anchor bit 2 centres the block on ty and bit 32 places its bottom there. Example:
			// step 14, lineGap 2, placedLines 2 gives block height 26, so ty moves up by 13 - 7 = 6.
			if ((anchor & 2) != 0)
			{
				ty = ty - ((lineHeight + lineGap) * placedLines - lineGap) / 2 + ((lineHeight + lineGap) >> 1);
			}
			else if ((anchor & 32) != 0)
			{
				ty = ty - ((lineHeight + lineGap) * placedLines - lineGap);
			}

			boolean truncated = false;
			int lineY = ty;
			int gb_idx2 = 0;
			// Offset where the first visible line starts; the typewriter limit is counted from
			// here.
			int firstLineStart = lineBounds[firstLine << 1];
			// Index of the last pair to draw, clamped to the final line's pair.
			int lastPair = Math.min((firstLine + lineCount - 1) << 1, lineBoundCount - 2);

			for (int pair = firstLine << 1; pair <= lastPair; pair += 2)
			{
				int lineEnd;
				if ((lineEnd = lineBounds[pair + 1]) >= lineBounds[lineBoundCount - 1])
				{
					lineEnd = lineBounds[lineBoundCount - 1] - 1;
				}

				// limit the number of visible characters (typewriter effect)
				if (typewriterLimit >= 0 && lineEnd - firstLineStart > typewriterLimit)
				{
					lineEnd = firstLineStart + typewriterLimit;
					truncated = true;
				}
				int lineStart = lineBounds[pair];

				// Panel mode draws the line one character at a time so that each marked span can
				// take its own palette.
				if (drawingPanel && lineStart <= lineEnd)
				{
					int[] spanBounds = new int[20];
					boolean hasSpans = false;
					int spanCount = 0;
					int[] spanPalettes = new int[10];
					int cumulativeStringWidth = 0;

					String lineText = text.substring(lineStart, lineEnd);
					char lineChars[] = lineText.toCharArray();

					// "<n...>" marks a span drawn with palette n
					for (int i = 0; i < lineChars.length; i++)
					{
						if (lineChars[i] == '<')
						{
							// A span begins two characters after '<'; the digit that follows gives
							// the span's palette index.
							spanBounds[(spanCount << 1)] = i + 2;
							// Markup characters become '^', which the drawing loop skips and the
							// width sum leaves out. A '<' cut off as the line's last character is
							// only hidden.
							if (i + 1 < lineChars.length)
							{
								spanPalettes[spanCount] = lineChars[(i + 1)] - '0';
								lineChars[(i + 1)] = '^';
							}
							lineChars[i] = '^';
							if (lineText.charAt(i) == '<')
							{
								hasSpans = true;
							}else
							{
								playerPos[(gb_idx2++%3)] = lineY - 7;
							}
						}
						else if (lineText.charAt(i) == '>')
						{
							spanBounds[((spanCount << 1) + 1)] = i - 1;
							spanCount++;
							lineChars[i] = '^';
						}
						else if ((lineChars[i] != '\n') && (lineChars[i] != '^'))
						{
							cumulativeStringWidth += font.getCharWidth(lineText.charAt(i));
						}
						// Once the running width goes past width, every later space is turned into
						// a newline.
						if ((cumulativeStringWidth > width) && (lineChars[i] == ' '))
						{
							lineChars[i] = '\n';
						}
					}
					int charX = tx;
					int charAnchor = anchor;
					// Anchor bit 1 centres the measured line on the screen, and bit 8 right-aligns
					// it at tx. Either bit is then cleared, because characters are placed left to
					// right from charX.
					if ((charAnchor & 0x1) != 0)
					{
						charX = tx - Layout.centerX + (Layout.screenWidth - cumulativeStringWidth) / 2;
						charAnchor &= 0xFFFFFFFE;
					}
					else
					{
						if ((charAnchor & 0x8) != 0)
						{
							charX = tx - cumulativeStringWidth;
							charAnchor &= 0xFFFFFFF7;
						}
					}
					charAnchor |= 0x4;
					int span = 0;

					for (int i = 0; i < lineChars.length; i++)
					{
						if (hasSpans)
						{
							// Outside the current span the base colour is used; on the first
							// character after the span ends, span moves on to the next one.
							if ((i < spanBounds[(span << 1)]) || (i > spanBounds[((span << 1) + 1)]))
							{
								if ((i == spanBounds[(span << 1) + 1] + 1) &&
										(spanBounds[(span << 1) + 1] != 0))
								{
									span++;
								}
								font.setPalette(color);
							}
							else
							{
								if (spanPalettesEnabled)
								{
									font.setPalette(spanPalettes[span]);
								}
							}
						}
						else
						{
							font.setPalette(color);
						}
						if (lineChars[i] != '^')
						{
							// The BitmapFont range fields limit the draw to character i. They are
							// reset to -1 at once so later draws are not limited.
							BitmapFont.rangeStart = i;
							BitmapFont.rangeEnd = i + 1;
							font.drawTextChars(graphics, null, lineChars, charX, lineY, charAnchor, true, true);
							BitmapFont.rangeStart = -1;
							BitmapFont.rangeEnd = -1;
							charX += font.getCharWidth(lineChars[i]);
						}
					}

				}
				else
				{
					// Without panel mode the whole line is drawn in one call, limited by the range
					// fields to its offsets.
					BitmapFont.rangeStart = lineStart;
					BitmapFont.rangeEnd = lineEnd;
					font.setPalette(color);
					font.drawText(screenGraphics, text, tx, lineY, anchor);
				}

				if (truncated)
				{
					break;
				}

				lineY += lineHeight + lineGap;
			}

			// While the limit cuts the text, each call shows one more character; when the text
			// fits fully, the limit is turned off.
			if (typewriterLimit >= 0)
			{
				if (truncated)
				{
					typewriterLimit++;
				}
				else
				{
					typewriterLimit = -1;
				}
			}

			BitmapFont.rangeStart = -1;
			BitmapFont.rangeEnd = -1;

			return firstLine + lineCount >= lineBoundCount / 2;
		}
	}

	/**
	 * Records every position from start up to length - 1 that holds one of the delimiter
	 * characters into out[1..]. out[0] is start - 1 and the final entry is length, so segment i
	 * spans out[i] + 1 to out[i + 1]. Returns the segment count. Example: "ab\ncd" with '\n' gives
	 * out = [-1, 2, 5] and returns 2.
	 */
	private static int scanDelimiters(String text, int start, int length, char[] delimiters, int[] out)
	{
		int count = 0;
		out[0] = start - 1;

		for (int d = 0, delimiterCount = delimiters.length; start < length; start++)
		{
			for (d = delimiterCount - 1; d >= 0; d--)
			{
				if (text.charAt(start) == delimiters[d])
				{
					out[++count] = start;
					break;
				}
			}
		}

		out[++count] = length;
		return count;
	}

	/**
	 * Splits the input at newline and '^', then wraps each piece greedily by word width, filling
	 * lineBounds and lineBoundCount. The result is cached by string content.
	 */
	private static void layoutText(String input, int width, BitmapFont font)
	{
		if (laidOutText != null && laidOutText.equals(input))
		{
			return;
		}
		if (input == null)
		{
			return;
		}

		laidOutText = input;
		char[] lineSeparators = {'\n', '^'};
		int pieceCount = scanDelimiters(input, 0, input.length(), lineSeparators, lineBreaks);
		int lineIdx = 0;

		for (int piece = 0; piece < pieceCount; piece++)
		{
			// Two adjacent separators give an empty line, marked with -2 offsets.
			if (lineBreaks[piece + 1] - lineBreaks[piece] == 0)
			{
				lineBounds[lineIdx] = -2;
				lineBounds[lineIdx + 1] = -2;
				lineIdx += 2;
			}
			else
			{
				int lineStart = lineBreaks[piece] + 1;
				char[] wordSeparators = {' ', '^'};
				int wordCount = scanDelimiters(input, lineBreaks[piece] + 1, lineBreaks[piece + 1], wordSeparators, wordBreaks);

				int lineWidth = 0;
				for (int w = 0; w < wordCount; w++)
				{
					int wordEnd = wordBreaks[w + 1];
					boolean keepBoundaryChar = false;
					char chr;
					// If the character at the boundary is not a separator, it is kept in this
					// line, and keepBoundaryChar makes the next line start on it.
					if (wordEnd < input.length() && wordEnd >= 0 &&
							(chr = input.charAt(wordEnd)) != ' ' && chr != '\n' && chr != '^')
					{
						keepBoundaryChar = true;
						wordEnd++;
					}

					// Each word adds one space width plus its own measured width.
					lineWidth += font.getCharWidth(' ') + measureSegment(font, input, wordBreaks[w] + 1, wordBreaks[w + 1]);

					// The last word closes the line, with its end one past the final boundary.
					if (w >= wordCount - 1)
					{
						wordEnd++;
						lineBounds[lineIdx] = lineStart;
						lineBounds[lineIdx + 1] = wordEnd;
						lineIdx += 2;
					}
					else
					{
						// wrap when the next word no longer fits
						if (lineWidth + font.getCharWidth(' ') + measureSegment(font, input, wordBreaks[w + 1] + 1, wordBreaks[w + 2]) > width)
						{
							lineWidth = 0;
							lineBounds[lineIdx] = lineStart;
							lineBounds[lineIdx + 1] = wordEnd;
							lineStart = wordEnd + 1;
							if (keepBoundaryChar)
							{
								lineStart--;
							}
							lineIdx += 2;
						}
					}
				}
			}
		}
		lineBoundCount = lineIdx;
	}

	/**
	 * Measures characters start to end through the BitmapFont range fields, and returns the width
	 * the font leaves in measuredWidth. In panel mode a segment that begins with markup leaves out
	 * the leading "<n" and the closing character.
	 */
	private static int measureSegment(BitmapFont font, String text, int start, int end)
	{
		if (drawingPanel)
		{
			if (text.substring(start, end).indexOf("<") == 0)
			{
				start += 2;
				end--;
			}
		}
		BitmapFont.rangeStart = start;
		BitmapFont.rangeEnd = end;
		font.measureText(text, null);
		return BitmapFont.maxLineWidth;
	}

	/**
	 * A negative x keeps x as given and uses a fixed y a quarter down the screen plus 36.
	 * Otherwise the world position is turned into screen space by subtracting the camera offset,
	 * and y is moved down 45.
	 */
	private static void openPopup(int x, int y, int textId)
	{
		if (x < 0)
		{
			bubbleAnchorX = x;
		}
		else
		{
			bubbleAnchorX = x - Unit.cameraX;
		}
		if (x < 0)
		{
			bubbleAnchorY = Layout.screenHeight / 4 + 36;
		}
		else
		{
			bubbleAnchorY = y - Unit.cameraY + 45;
		}
		bubblePhase = 1;
		bubbleTextId = textId;
		bubbleTick = 0;
		bubbleFirstLine = 0;
	}

	/**
	 * Does nothing when no popup is open.
	 */
	static void closePopup()
	{
		if (bubblePhase == 0)
		{
			return;
		}
		bubblePhase = 0;
		bubbleTick = 0;
	}

	/**
	 * Sets the same popup state as openPopup and can be called from other classes.
	 */
	public static void showPopup(int x, int y, int textId)
	{
		if (x < 0)
		{
			bubbleAnchorX = x;
		}
		else
		{
			bubbleAnchorX = x - Unit.cameraX;
		}
		if (x < 0)
		{
			bubbleAnchorY = Layout.screenHeight / 4 + 36;
		}
		else
		{
			bubbleAnchorY = y - Unit.cameraY + 45;
		}
		bubblePhase = 1;
		bubbleTextId = textId;
		bubbleTick = 0;
		bubbleFirstLine = 0;
	}

	public static boolean isEarlyLevel()
	{
		return currentLevel < 2;
	}

	private static boolean isSkippedLevel()
	{
		// Only the eight listed levels return true.
		if (currentLevel != 0 && currentLevel != 3 && currentLevel != 7 && currentLevel != 8 && currentLevel != 11
				&& currentLevel != 14 && currentLevel != 16 && currentLevel != 19)
		{
			return false;
		}
		return true;
	}

	private static boolean isFinalLevel()
	{
		return currentLevel == 18;
	}

	// starts the track assigned to the current level unless it is already playing
	private static void playLevelMusic()
	{
		// The track comes from levelTracks indexed by currentLevel, so the table must cover every
		// level.
		int track = levelTracks[currentLevel];
		if (soundEnabled)
		{
			try
			{
				if (hasSound())
				{
					if (Animation.currentSound() == track)
					{
						return;
					}
					try
					{
						Animation.stop(0);
					} catch (Exception exception) {}
				}
				playSound(track, 1);
				return;
			} catch (Exception exception)
			{
				return;
			}
		}
	}

	public static void resetView()
	{
		twoPlayerMode = 0;
		Unit.reset();
	}

	GameController(Object midletObject, Object displayObject)
	{
		super();
		// runState -1 means the thread is not running; startThread checks it so it starts only
		// once.
		runState = -1;
		painting = true;
		midlet = (MIDlet) midletObject;
		display = (Display) displayObject;
		attachDisplay();
		softKeyMap = new Hashtable();
		keyActionMap = new Hashtable();
		// key code -> key slot
		keyActionMap.put(new Integer(48), new Integer(6));
		keyActionMap.put(new Integer(49), new Integer(7));
		keyActionMap.put(new Integer(50), new Integer(1));
		keyActionMap.put(new Integer(51), new Integer(9));
		keyActionMap.put(new Integer(52), new Integer(3));
		keyActionMap.put(new Integer(53), new Integer(5));
		keyActionMap.put(new Integer(54), new Integer(4));
		keyActionMap.put(new Integer(55), new Integer(13));
		keyActionMap.put(new Integer(56), new Integer(2));
		keyActionMap.put(new Integer(57), new Integer(15));
		keyActionMap.put(new Integer(35), new Integer(17));
		keyActionMap.put(new Integer(42), new Integer(16));
		keyActionMap.put(new Integer(-6), new Integer(18));
		keyActionMap.put(new Integer(-7), new Integer(19));
		keyActionMap.put(new Integer(-8), new Integer(24));
		// game action -> key slot
		softKeyMap.put(new Integer(-5), new Integer(5));
		softKeyMap.put(new Integer(-1), new Integer(1));
		softKeyMap.put(new Integer(-2), new Integer(2));
		softKeyMap.put(new Integer(-3), new Integer(3));
		softKeyMap.put(new Integer(-4), new Integer(4));
		tickStartTime = System.currentTimeMillis();
		lastFrameTime = tickStartTime;
		gameState = 1;
		previousState = -1;
		pendingState = -1;
		stateChangePending = false;
		// Set so that the first paint runs stage 0.
		initialized = true;
		frameCount = 0;
		elapsedTime = 0;
	}

	/**
	 * Releases the fonts in the used slots and reloads all of them from bank 1. Unless releaseAll
	 * is set, slot 1 is kept when secondSet is false and slot 2 is kept when it is true. Platforms
	 * whose name contains the checked string skip all of this.
	 */
	private static void reloadFonts(boolean releaseAll, boolean secondSet)
	{
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.toLowerCase().indexOf("nokiax2") != -1)
		{
			return;
		}
		for (int i = 0; i < 21; i++)
		{
			if (isCachedSprite(i) && (releaseAll || secondSet || i != 1) && (releaseAll || !secondSet || i != 2) && sprites[i] != null)
			{
				sprites[i].releaseImages();
			}
		}
		BitmapFont.clearCacheSlot(1);
		BitmapFont.initCacheSlot(1, 45);
		for (int i = 0; i < 21; i++)
		{
			if (isCachedSprite(i) && sprites[i] != null)
			{
				sprites[i].setCacheSlot(1);
			}
		}
	}

	/**
	 * Slots 62 and 63, the overlay fonts, are reloaded from bank 0.
	 */
	private static void reloadTextFonts()
	{
		sprites[62].releaseImages();
		sprites[63].releaseImages();
		BitmapFont.clearCacheSlot(0);
		BitmapFont.initCacheSlot(0, 20);
		sprites[62].setCacheSlot(0);
		sprites[63].setCacheSlot(0);
	}

	protected final void startThread()
	{
		if (runState >= 0)
		{
			return;
		}

		screenWidth = 240;
		screenHeight = 320;

		// Both key buffers are allocated here, one byte per slot, before the thread first calls
		// paint.
		keyStates = new byte[keyCount];
		keyStatesNext = new byte[keyCount];

		long currentMillis = System.currentTimeMillis();
		if (random == null)
		{
			random = new Random(currentMillis);
		}
		else
		{
			random.setSeed(currentMillis);
		}

		// runState 0 marks the loop as running; setting it negative makes run exit.
		runState = 0;
		(new Thread(this)).start();
	}

	public final void hideNotify()
	{
		// MicroEmulator also reports a hide, after the show, when the canvas is set current again
		// while it is already current; only a real hide pauses.
		if (!isShown())
		{
			pause();
		}
	}

	public final void showNotify()
	{
		resume();
	}

	public final void sizeChanged(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
	}

	private void attachDisplay()
	{
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this)
		{
			display.setCurrent(this);
		}
	}

	public final void run()
	{
		try
		{
			attachDisplay();

			// painting is cleared so that paint may run. The loop lasts until runState goes
			// negative, either on an exception or from code elsewhere.
			for (painting = false; runState >= 0;)
			{
				// While paused is set the loop only yields and does not paint.
				if (!paused)
				{
					repaint();
					serviceRepaints();
					long currentMillis = System.currentTimeMillis();
					// Taking the minimum keeps the wait from stalling if the clock goes backwards.
					lastFrameTime = Math.min(lastFrameTime, currentMillis);
					// wait out the rest of the frame interval
					while (currentMillis - lastFrameTime < frameDelay)
					{
						Thread.yield();
						currentMillis = System.currentTimeMillis();
						lastFrameTime = Math.min(lastFrameTime, currentMillis);
					}
					lastFrameTime = System.currentTimeMillis();
					continue;
				}

				lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
				Thread.yield();
			}

		} catch (Exception exception)
		{
			runState = -1;
		}

		// Cleanup on exit: the buffers are dropped and the MIDlet ends.
		keyStates = null;
		keyStatesNext = null;
		chunkData = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics graphics)
	{
		// painting keeps paint from running twice at once and from running before the thread loop
		// has started.
		if (!paused && !painting)
		{
			painting = true;

			// Takes a snapshot of the key counters, then ages them. A released key goes to 0, and
			// a held key counts up to at most 126 so the byte cannot overflow. Slots 18 and above
			// are negated after the increment, so they act once: a fresh press of 1 is seen as 1,
			// becomes -2, and reads as released on the next frame.
			for (int key = 0; key < keyCount; key++)
			{
				keyStates[key] = keyStatesNext[key];

				if (keyStatesNext[key] != 0)
				{
					if (keyStatesNext[key] < 0)
					{
						keyStatesNext[key] = 0;
					}
					else if (keyStatesNext[key] < 126)
					{
						keyStatesNext[key]++;
						if (key >= 18)
						{
							keyStatesNext[key] = (byte) -keyStatesNext[key];
						}
					}
				}
			}
			if (keyBlockTime > 0)
			{
				// 0x7FFFFFFF is never decreased, so that value keeps clearKeyStates running every
				// frame.
				if (keyBlockTime != 0x7FFFFFFF)
				{
					keyBlockTime -= frameDelta;
				}
				clearKeyStates();
			}

			frameTime = System.currentTimeMillis();
			frameDelta = (int) (frameTime - tickStartTime);
			// The frame delta is clamped to 0..1000 ms, so a stall or a clock jump cannot cause a
			// huge game step.
			if (frameDelta < 0)
				frameDelta = 0;
			if (frameDelta > 1000)
				frameDelta = 1000;
			timeScale = (frameDelta << 8) / 1000;
			tickStartTime = frameTime;
			totalTime += frameDelta;
			paintCount++;
			try
			{
				backBuffer = graphics;
				screenGraphics = graphics;

				// find a key that went down this frame
				int pressedKey = -1;
				// Finds the highest slot that went down this frame, that is, whose snapshot value
				// is 1.
				for (int k = keyCount - 1; k >= 0; k--)
				{
					if (keyStates[k] == 1)
					{
						pressedKey = k;
						break;
					}
				}
				if (pressedKey != -1)
				{
					lastKeyPressTime = totalTime;
				}
				// After backlightTimeout ms without a new press, the backlight is set to level 100.
				if (totalTime - lastKeyPressTime > backlightTimeout)
				{
					DeviceControl.setLights(0, 100);
					lastKeyPressTime = 0;
				}

				// Runs garbage collection every 100 paints.
				if (paintCount % 100 == 0)
					System.gc();
				gameSpeed2 = 16;
				if (initialized)
				{
					initialized = false;
					frameCount = 0;
					elapsedTime = 0;
					updateState(0);
				}
				if (dialogShown)
				{
					if (resetRequested)
					{
						dirty = true;

						if (dialogTextId == 80)
						{
							dialogChoice = 1;
						}
						else
						{
							dialogChoice = 0;
						}

						transitionDirection = 0;
						transitionStyle = 0;
						transitionTime = 300L;
						dialogAnswered = false;
					}

					if (!resetRequested)
					{
						if (dialogCloseCountdown > 0)
						{
							dialogCloseCountdown--;
							if (dialogCloseCountdown == 1)
							{
								viewChanged = true;
								if (dialogKind == 2)
								{
									dialogChoice = 1;
								}
								transitionStyle = 3;
								dialogAnswered = true;
							}
						}

						int releasedKey;

						switch (releasedKey = findReleasedKey())
						{
							case 1:
							case 2:
							case 8:
							case 14:
								playEffect(18);
								break;

							case 5:
							case 11:
								if (gameState != 20 && (gameState != 12 || dialogTextId != 64))
									playEffect(11);
								break;

							case 19:
								if (gameState != 20 && dialogTextId != 66 && dialogTextId != 34 && dialogTextId != 77 &&
										dialogTextId != 63 && dialogTextId != 67 && dialogTextId != 64 &&
										(dialogKind != 1 || !dialogShown))
									playEffect(11);
								break;

							default:
								break;
						}

						// With dialogKind 1 these keys flip dialogChoice between 0 and 1, keeping the
						// old value in previousSelection.
						if (dialogKind == 1 && (releasedKey == 2 || releasedKey == 14 || releasedKey == 1 || releasedKey == 8))
						{
							previousSelection = dialogChoice;
							dialogChoice = (dialogChoice + 1) % 2;
							dirty = true;
						}

						if ((releasedKey == 18 && dialogKind != 1) || ((releasedKey == 5 || releasedKey == 11) && dialogKind != 0))
						{
							dialogCloseCountdown = 2;
						}

						if (dialogKind == 2 && releasedKey == 18)
						{
							if (gameState == 20)
								playEffect(11);
							transitionStyle = 2;
							dialogCloseCountdown = 2;
						}

						updateTransition();

					} else
					{
						dialogCloseCountdown = 0;
						clearKeyStates();
					}
					if (dirty && dialogShown)
					{
						updateState(2);

						if (!forceDraw && !resetRequested)
						{
							drawDialog();
						}else{
							drawDialog();
							forceDraw = false;
						}

						// Saves the current command setup, draws with a temporary one chosen by
						// dialogKind, then puts the saved values back.
						int savedLeft = leftSoftKey;
						int savedRight = rightSoftKey;
						boolean savedFlag = dirty3;
						if (dialogKind == 1)
						{
							setSoftKeys(-1, -1, true);
						}else if (dialogKind != 2)
						{
							setSoftKeys(-1, 76, true);
						}
						drawSoftKeys();
						setSoftKeys(savedRight, savedLeft, savedFlag);
						dirty = false;
					}
					if (!dialogShown)
					{
						clearKeyStates();
						updateState(1);
					}
				}
				else
				{
					updateState(1);
					if (!dialogShown)
					{
						updateState(2);
						drawSoftKeys();
					}
				}
				// A pending screen change runs stage 3, swaps pendingState into gameState while
				// keeping the old value in previousState, and sets initialized so the next paint
				// reruns stage 0.
				if (stateChangePending)
				{
					updateState(3);
					stateChangePending = false;
					initialized = true;
					previousState = gameState;
					gameState = pendingState;
					pendingState = -1;
				}
				frameCount++;
				elapsedTime += frameDelta;
				Animation.refresh();
				if ((platformName = System.getProperty("microedition.platform")) != null)
				{
					// The matching platforms get fixed cursor values, 16 << 11 = 32768 and -16 *
					// 4352 = -69632; all others use the Layout defaults.
					if (platformName.startsWith("SAMSUNG GT-C330") || platformName.startsWith("NokiaX3-02"))
					{
						cursorX = 16 << 11;
						cursorY = -16 * 4352;
					}
					else
					{
						cursorX = Layout.defaultCursorX;
						cursorY = Layout.defaultCursorY;
					}
				}
				else
				{
					cursorX = Layout.defaultCursorX;
					cursorY = Layout.defaultCursorY;
				}

				if (fpsShown)
				{
					fpsPaintCount++;
					long thisTime;
					// FPS is taken from the time since the previous paint, so 40 ms gives 25. The
					// update is skipped when no millisecond has passed, which avoids dividing by
					// zero.
					if ((thisTime = System.currentTimeMillis()) != lastTime)
					{
						fps = (int) (1000L / (thisTime - lastTime));
					}
					lastTime = thisTime;
					if (sprites[63] != null && sprites[63].charTable != null)
					{
						int width = Layout.screenWidth;
						int height = Layout.screenHeight;
						setClip(screenGraphics, 0, 0, width, height);
						screenGraphics.setColor(0);
						int width2 = Layout.screenWidth / 3;
						fillRect(screenGraphics, 0, 0, width2, 20);
						sprites[63].setPalette(1);
						sprites[63].drawText(screenGraphics, "FPS = "+fps, 1, 5, 20);
					}
				}
				if (cheatsUnlocked && memoryShown)
				{
					sprites[63].drawText(screenGraphics, "Free: " + Runtime.getRuntime().freeMemory() / 1024L, 100, 0, 20);
				}
			}catch (Exception exception)
			{
				runState = -1;
			}
			painting = false;
		}
		// Cleared on every paint call, even when the frame body was skipped.
		resetRequested = false;
	}

	protected final void keyPressed(int keyCode)
	{
		byte key = key2act(keyCode);

		if (keyStatesNext == null)
		{
			return;
		}

		// A key already held is ignored, so auto-repeat cannot restart its count.
		if (keyStatesNext[key] > 0)
		{
			return;
		}

		// A release paint has not yet seen is dropped, so the new press starts counting from 1.
		if (keyStatesNext[key] < 0)
		{
			keyStatesNext[key] = 0;
		}
		if (keyStatesNext[key] >= 126)
			return;
		keyStatesNext[key]++;
	}

	protected final void keyReleased(int keyCode)
	{
		byte key = key2act(keyCode);

		if (keyStatesNext == null)
		{
			return;
		}

		// a negative value marks a released key
		if (keyStatesNext[key] > 0)
		{
			keyStatesNext[key] = (byte) -keyStatesNext[key];
		}
	}

    /**
     * Stops animation 0 if a sound is playing, pauses all animations only the first time since the
     * last resume, then forwards event 5.
     */
    protected final void pause() {
        if (isAudioPlaying()) {
            Animation.stop(0);
        }
        // The flag guards against pausing twice when pause runs again before resume.
        if (!paused) {
            paused = true;
            Animation.stopAll();
        }
        // Exceptions from the event handler are swallowed so this handler always returns normally.
        try {
            updateState(5);
        } catch (Exception ignored) {
            ;
        }
    }

    /**
     * Restarts timing and playback only if pause has run since the last resume, then forwards event
     * 4 in every case.
     */
    public final void resume() {
        // All three timestamps get the same value so the first frame after resuming measures no
        // elapsed time.
        if (paused) {
            long now;
            frameTime = now = System.currentTimeMillis();
            tickStartTime = now;
            lastFrameTime = now;
            paused = false;
            attachDisplay();
            resetRequested = true;
            // Repaints at once only when not already active, before resource loading begins.
            if (!painting) {
                repaint();
            }

            loadResources();
        }

        // Runs even when paused was false, so event 4 is delivered on every call.
        try {
            updateState(4);
        } catch (Exception ignored) {
            ;
        }

    }

    // Starts the loading sequence selected by the current mode.
    private static void resetStage() {
        // Clearing loadStepsDone lets runStage advance the counter again from step 0.
        loadStepsDone = false;
        loaded = true;
        loadStep = 0;
        // Mode 0 runs steps 0 to 10, mode 2 runs steps 0 to 4, and mode 1 uses the
        // LEVEL_LOAD_STEPS constant; any other mode keeps the previous count. Case 2 falls into
        // the empty default, which changes nothing.
        switch (loadMode) {
            case 0:
                loadStepCount = 11;
                return;
            case 1:
                loadStepCount = LEVEL_LOAD_STEPS;
                return;
            case 2:
                loadStepCount = 5;
            default:
        }
    }

    // Performs one step of the current loading sequence and advances to the next.
    private static void runStage() {
        // Any exception in a step is swallowed and the counter still advances, so a failed step is
        // never retried.
        try {
            // Startup steps 0 and 7 have no case and only advance the counter.
            if (loadMode == 0) {
                String path;
                short[] widths;
                switch (loadStep) {
                    case 1: {
                        // Chooses the text resource by language, with "/SP" replacing it when
                        // language is 4, and loads its entry 0 as the text table.
                        path = "/" + getLanguageCode(language);
                        if (language == 4) {
                            path = "/SP";
                        }

                        clearTable();
                        openResource(path);
                        loadTable(new ByteArrayInputStream(loadEntryBytes(0)));
                        releaseResources();
                        break;
                    }
                    // Opens "/2" and leaves it open, because steps 3 and 4 read fonts and widths
                    // from it and step 5 closes it.
                    case 2:
                        resourcePath = "/2";
                        openResource("/2");
                        break;
                    // The mask 7 has no effect here because prepare is false, so no images are
                    // prepared until later.
                    case 3:
                        sprites[62] = createLayer(2, 7, false, false);
                        sprites[63] = createLayer(1, 7, false, false);
                        sprites[62].setCacheSlot(0);
                        sprites[63].setCacheSlot(0);
                        break;
                    // Font 63 copies font 62's character table, so font 62 must be loaded first; both must
                    // exist from step 3.
                    case 4:
                        widths = (short[]) loadObject(0);

                        sprites[62].loadCharTable(widths);
                        sprites[63].copyCharTable(sprites[62]);
                        sprites[63].computeMetrics();
                        sprites[62].lineGap = 8;
                        sprites[63].lineGap = 3;
                        break;
                    case 5:
                        resourcePath = null;
                        releaseResources();
                        break;
                    // Loads image 0 from entry 0 of "/5", then fonts 64 and 65 from "/17" unless
                    // they already exist. Level loading clears those two slots, so they are
                    // rebuilt on the next startup.
                    case 6: {
                        resourcePath = "/5";
                        openResource("/5");
                        byte[] imageData = loadEntryBytes(0);
                        images[0] = Image.createImage(imageData, 0, imageData.length);
                        resourcePath = null;
                        releaseResources();
                        resourcePath = "/17";
                        openResource("/17");
                        if (sprites[64] == null) {
                            sprites[64] = createLayer(0, 1, true, false);
                        }

                        if (sprites[65] == null) {
                            sprites[65] = createLayer(1, 1, true, false);
                        }

                        resourcePath = null;
                        releaseResources();
                        break;
                    }
                    // preloadSprites chooses between preparing and releasing pixels now or
                    // deferring them to cache slot 1; an existing sprite 8 is kept.
                    case 8:
                        if (sprites[8] == null) {
                            resourcePath = "/4";
                            openResource("/4");
                            if (preloadSprites) {
                                sprites[8] = createLayer(8, 1, true, true);
                            } else {
                                sprites[8] = createLayer(8, 0, false, false);
                                sprites[8].setCacheSlot(1);
                            }

                            resourcePath = null;
                            releaseResources();
                        }
                        break;
                    case 9:
                        // Opens "/4" only if at least one of sprites 7 and 5 is missing, and fills
                        // only the missing slots.
                        if (sprites[7] == null || sprites[5] == null) {
                            resourcePath = "/4";
                            openResource("/4");
                            if (sprites[7] == null) {
                                if (preloadSprites) {
                                    sprites[7] = createLayer(7, 1, true, true);
                                } else {
                                    sprites[7] = createLayer(7, 0, false, false);
                                }
                            }

                            if (sprites[5] == null) {
                                if (preloadSprites) {
                                    sprites[5] = createLayer(5, 1, true, true);
                                } else {
                                    sprites[5] = createLayer(5, 0, false, false);
                                    sprites[5].setCacheSlot(1);
                                }
                            }

                            resourcePath = null;
                            releaseResources();
                        }
                        break;
                    // Reads the app property "URL-OPERATOR"; operatorLinkEnabled becomes true only when it is
                    // present and is none of "0", "NO" or "DEL".
                    case 10:
                        operatorUrl = GloftMOUN.instance.getAppProperty("URL-OPERATOR");
                        operatorLinkEnabled = operatorUrl != null
                                && !operatorUrl.equals("0")
                                && !operatorUrl.equals("NO")
                                && !operatorUrl.equals("DEL");
                }
            } else if (loadMode == 1) {
                // These two slots are cleared at the start of every level-loading step, not only
                // the first.
                sprites[64] = null;
                sprites[65] = null;
                int index;
                // Step 0 frees the previous level's layers, caches and animations 3 to 5, then
                // appends the language resource range given by levelChapters[currentLevel].
                if (loadStep == 0) {
                    releaseLevelData();
                    for (index = 0; index < 1; ++index) {
                        Animation.reset();
                    }

                    releaseLayer(1);
                    releaseLayer(2);
                    releaseLayer(3);
                    releaseLayer(13);
                    releaseLayer(14);
                    releaseLayer(10);
                    releaseLayer(15);
                    releaseLayer(17);
                    releaseLayer(19);
                    releaseLayer(20);
                    releaseLayer(58);
                    reloadFonts(true, false);
                    System.gc();

                    try {
                        Animation.unload(3);
                    } catch (Exception ignored) {
                        ;
                    }

                    try {
                        Animation.unload(4);
                    } catch (Exception ignored) {
                        ;
                    }

                    try {
                        Animation.unload(5);
                    } catch (Exception ignored) {
                        ;
                    }

                    resetCaches();
                    String path = "/" + getLanguageCode(language);
                    if (language == 4) {
                        path = "/SP";
                    }

                    appendResource(path, 0, levelChapters[currentLevel]);
                } else if (loadStep == 1) {
                    // Tileset steps read consecutive entries starting from 0, and the font cache
                    // is set up before they create layers.
                    assetCursor = 0;
                    BitmapFont.clearCacheSlot(1);
                    BitmapFont.initCacheSlot(1, 45);
                } else if (loadStep < LOAD_TILESETS_END) {
                    new StringBuffer().append("TILESET -- VISUAL:").append(loadStep - 1);
                    resourcePath = levelTilesetPaths[currentLevel];
                    openResource(levelTilesetPaths[currentLevel]);
                    index = loadStep - 1 - 1;
                    if (currentLevel == 15) {
                        sprites[index + 58] = createLayer(assetCursor++, 1, false, false);
                        sprites[index + 58].resetPaletteTable();
                        sprites[index + 58].prepareImages(0, 0, -1, -1);
                        sprites[index + 58].releasePixels();
                    } else {
                        sprites[index + 58] = createLayer(assetCursor++, 1, true, true);
                    }

                    sprites[index + 58].setPalette(0);
                } else if (loadStep == LOAD_TILESETS_END) {
                    Animation.prepare();
                } else if (loadStep < LOAD_MAPS_END) {
                    new StringBuffer().append("MAP -- ").append(loadStep - LOAD_MAPS_START);
                    // The map resource is opened and the cursor reset only on the first map step;
                    // later map steps keep reading from it.
                    if (loadStep == LOAD_MAPS_START) {
                        resourcePath = levelMapPaths[currentLevel];
                        openResource(levelMapPaths[currentLevel]);
                        assetCursor = 0;
                    }

                    index = loadStep - LOAD_MAPS_START;
                    // Bit index of levelLayerMasks[currentLevel] says whether map layer index exists;
                    // only then are three entries read, so absent layers consume no entries. For
                    // example, if only bits 0 and 2 are set, layer 2 reads entries 4 to 6 (layer 0
                    // also reads the header entry).
                    if ((levelLayerMasks[currentLevel] & 1L << index) != 0L) {
                        byte[] layerHeader = loadEntryBytes(assetCursor++);
                        Animation.setupLayer(index, layerHeader, loadEntryBytes(assetCursor++), loadEntryBytes(assetCursor++), sprites[58], 0, 16, 1, 1);
                        if (index == 0) {
                            // For layer 0 only, a fourth entry is read as the header, and the
                            // camera values come from the first entry's first two shorts.
                            mapHeader = loadEntryBytes(assetCursor++);
                            cameraMinX = readShort(layerHeader, 0);
                            cameraMaxX = readShort(layerHeader, 2);
                            // Both Y values are the matching X value times 18; for example, shorts
                            // of 20 and 12 give 360 and 216.
                            cameraMinY = cameraMinX * 18;
                            cameraMaxY = cameraMaxX * 18;
                        }
                    }
                } else if (loadStep == LOAD_MAPS_END) {
                    releaseLevelData();
                    resetCaches();
                    resourcePath = "/9";
                    openResource("/9");
                    loadLevel(levelEntryIds[currentLevel]);
                    parseBlocks(loadEntryBytes(levelEntryIds[currentLevel] + 1));
                    resourcePath = null;
                    releaseResources();
                } else if (loadStep < LOAD_SPRITES_END) {
                    if (loadStep == LOAD_SPRITES_START) {
                        resourcePath = "/4";
                        openResource("/4");
                    }

                    // Sprites 11, 1 and 2 are always freed first, so they are rebuilt for the new
                    // level; other slots that still exist are kept.
                    if ((index = loadStep - LOAD_SPRITES_START) == 11) {
                        releaseLayer(index);
                    }

                    if (index == 2 || index == 1) {
                        releaseLayer(index);
                    }

                    // A sprite loads only when parseBlocks set its bit in spriteLoadMask and its slot
                    // is empty.
                    if ((spriteLoadMask & 1L << index) != 0L && sprites[index] == null) {
                        // True when the level equals item label 3, 4 or 6; it decides whether
                        // sprite 1 or sprite 2 is built with prepared cell images.
                        boolean usePirateLayer = currentLevel == selectableLevels[3] || currentLevel == selectableLevels[4] || currentLevel == selectableLevels[6];
                        if (index == 11) {
                            sprites[index] = createLayer(index, 1, false, false);
                            if (currentLevel == 15) {
                                sprites[index].resetPaletteTable();
                            }

                            sprites[index].prepareImages(0, 0, -1, -1);
                            sprites[index].releasePixels();
                        } else if (!usePirateLayer && index == 1) {
                            sprites[index] = createLayer(index, 1, false, false);
                            sprites[index].prepareCellImages(0, 8, -1);
                            sprites[index].prepareCellImages(0, 2, -1);
                            sprites[index].prepareCellImages(0, 111, -1);
                            sprites[index].releasePixels();
                        } else if (usePirateLayer && index == 2) {
                            sprites[index] = createLayer(index, 1, false, false);
                            sprites[index].prepareCellImages(0, 10, -1);
                            sprites[index].prepareCellImages(0, 2, -1);
                            sprites[index].prepareCellImages(0, 5, -1);
                            sprites[index].prepareCellImages(0, 124, -1);
                            sprites[index].releasePixels();
                        } else if ((0x1bf65eL & 1L << index) != 0L) {
                            if (preloadSprites) {
                                sprites[index] = createLayer(index, 1, true, true);
                            } else {
                                sprites[index] = createLayer(index, 1, false, false);
                                sprites[index].setCacheSlot(1);
                            }
                        } else if (preloadSprites) {
                            sprites[index] = createLayer(index, 1, true, true);
                        } else {
                            sprites[index] = createLayer(index, 0, false, false);
                        }
                    }
                } else if (loadStep == LOAD_SPRITES_END) {
                    resourcePath = null;
                    releaseResources();
                } else if (loadStep != LOAD_PAUSE_STEP) {
                    // Loads this level's animation and animations 1, 6 and 2 from "/3", then
                    // unloads 0; unloading step 4 reverses this.
                    if (loadStep == LOAD_SOUNDS_STEP) {
                        Animation.load("/3", levelTracks[currentLevel], false);
                        Animation.load("/3", 1, false);
                        Animation.load("/3", 6, false);
                        Animation.load("/3", 2, false);

                        try {
                            Animation.unload(0);
                        } catch (Exception ignored) {
                            ;
                        }
                    } else if (loadStep == LOAD_FINISH_STEP) {
                        buildSpriteTable();
                        finishStage();
                    }
                }
            } else if (loadMode == 2) {
                switch (loadStep) {
                    case 0:
                        releaseLevelData();

                        int layer;
                        for (layer = 0; layer < 1; ++layer) {
                            Animation.reset();
                        }

                        releaseLayer(1);
                        releaseLayer(2);
                        releaseLayer(3);
                        releaseLayer(13);
                        releaseLayer(14);
                        releaseLayer(10);
                        releaseLayer(15);
                        releaseLayer(17);
                        releaseLayer(19);
                        releaseLayer(20);
                        releaseLayer(58);
                        reloadFonts(true, false);
                        System.gc();

                        for (layer = 0; layer < 21; ++layer) {
                            if (layer != 8 && layer != 5 && layer != 7) {
                                releaseLayer(layer);
                            }
                        }

                        reloadFonts(true, false);
                        break;
                    case 1:
                        releaseLevelData();
                        break;
                    case 2:
                        for (int pass = 0; pass < 1; ++pass) {
                            Animation.reset();
                        }
                        break;
                    case 3:
                        // Drops the first tileset layer, which map layers referred to.
                        sprites[58] = null;
                        break;
                    case 4:
                        // currentLevel of -1 skips the level's own animation, which was never
                        // loaded.
                        if (currentLevel > -1) {
                            try {
                                Animation.unload(levelTracks[currentLevel]);
                            } catch (Exception ignored) {
                                ;
                            }
                        }

                        try {
                            Animation.unload(1);
                        } catch (Exception ignored) {
                            ;
                        }

                        try {
                            Animation.unload(6);
                        } catch (Exception ignored) {
                            ;
                        }

                        try {
                            Animation.unload(2);
                        } catch (Exception ignored) {
                            ;
                        }

                        Animation.load("/3", 0, false);
                }
            }
        } catch (Exception ignored) {
            ;
        }

        // Once loadStepsDone is set the counter stays put; between steps the collector runs and the
        // thread sleeps 10 ms.
        if (!loadStepsDone) {
            if (++loadStep >= loadStepCount) {
                loadStepsDone = true;
            } else {
                System.gc();

                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {
                    ;
                }
            }
        }
    }

    /**
     * Builds a layer from entry entry of the open resource; when prepare is set it prepares the
     * image for each set bit of imageMask, then releases pixels if release is set too. Callers
     * pass small non-negative masks; for example, mask 1 prepares only image 0 and the loop stops
     * at bit 1.
     */
    private static BitmapFont createLayer(int entry, int imageMask, boolean prepare, boolean release) {
        BitmapFont font;
        (font = new BitmapFont()).loadData(loadEntryBytes(entry), 0);
        int bit = 0;

        // Prepares the image for every bit set in the mask.
        while (imageMask >> bit != 0) {
            if ((imageMask >> bit & 1) != 0 && prepare) {
                font.prepareImages(bit, 0, -1, -1);
            }

            ++bit;
        }

        // Pixels are released only when images were prepared, so unprepared layers keep their data
        // for later preparation.
        if (prepare && release) {
            font.releasePixels();
        }

        return font;
    }

    /**
     * Frees a layer's buffers and empties its slot; an empty slot is left as it is, so repeated
     * calls are harmless.
     */
    private static void releaseLayer(int layer) {
        if (sprites[layer] != null) {
            sprites[layer].releaseBuffers();
            sprites[layer] = null;
        }
    }

    /**
     * Parses the block table: a count byte, then per block an event id short, an entry-count byte and
     * two skipped bytes, then entries of type byte, one skipped byte, an optional two-byte payload
     * for types 2 and 3, a command count, and commands of code, argument count and typed
     * arguments. The count is a signed byte, so it must lie between 0 and 127.
     */
    private static void parseBlocks(byte[] data) {
        int start = 0;
        int pos = start + 1;
        short count;
        blockEntries = new byte[count = (short) data[start]][][];
        blockEventIds = new short[count];
        blockMaxCodes = new short[count];
        blockStates = new short[count];
        blockFlags = new byte[count];
        int i = 0;

        int length;
        for (length = blockStates.length; i < length; ++i) {
            blockStates[i] = -1;
        }

        for (int block = 0; block < count; ++block) {
            short maxCode = 0;
            // Positions advance by fixed sizes, so every size in the switches below must match the
            // data or all later fields are misread.
            short eventId = readShort(data, pos);
            pos += 2;
            blockEventIds[block] = eventId;
            byte entryCount = data[pos++];
            pos += 2;
            blockEntries[block] = new byte[entryCount][];

            for (int entry = 0; entry < entryCount; ++entry) {
                int entryStart = pos;
                byte entryType = data[pos++];
                ++pos;
                short code;
                switch (entryType) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        code = readShort(data, pos);
                        pos += 2;
                        // Type 3 codes add flag bits to spriteLoadMask, which decides which sprites the
                        // level loads.
                        spriteLoadMask |= toFlagBits(code);
                }

                short commandCount = readShort(data, pos);
                pos += 2;

                for (int command = 0; command < commandCount; ++command) {
                    code = readShort(data, pos);
                    pos += 2;
                    // Signed comparison starting at 0, so negative codes never change the maximum.
                    if (code > maxCode) {
                        maxCode = code;
                    }

                    byte argCount = data[pos++];

                    // Skips each argument according to its type.
                    for (int arg = 0; arg < argCount; ++arg) {
                        switch (data[pos++] & 255) {
                            case 11:
                            case 12:
                            case 13:
                            case 21:
                            case 31:
                            case 41:
                                pos += 2;
                                pos += 2;
                                break;
                            case 22:
                            case 42:
                                ++pos;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                pos += 4;
                                break;
                            case 32:
                                pos += 2;
                                break;
                            // Type 39 falls through into 38, taking six bytes in all; unknown
                            // types take no extra bytes.
                            case 39:
                                pos += 2;
                            case 38:
                            case 125:
                                pos += 2;
                                pos += 2;
                                break;
                            case 101:
                            case 102:
                            case 103:
                            case 104:
                            case 105:
                            case 109:
                            case 123:
                            case 124:
                            case 128:
                            case 129:
                            case 130:
                            case 141:
                                pos += 2;
                                break;
                            case 199:
                                pos += 2;
                                pos += 2;
                                pos += 2;
                        }
                    }
                }

                // The entry spans from its type byte to the end of its last command.
                int entryLength = pos - entryStart;
                // Two spare bytes at the end receive the command offset that loadBlock writes.
                blockEntries[block][entry] = new byte[entryLength + 2];
                System.arraycopy(data, entryStart, blockEntries[block][entry], 0, entryLength);
            }

            blockMaxCodes[block] = maxCode;
        }
    }

    /**
     * Returns the first block whose event id equals eventId, or -1 if none does; parseBlocks must have
     * run first.
     */
    static int findBlockIndex(int eventId) {
        int i = 0;

        for (int length = blockEventIds.length; i < length; ++i) {
            if (blockEventIds[i] == eventId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * True if any block has been loaded (bit 1) but lacks bit 2; parseBlocks must have run first.
     */
    static boolean hasPendingBlocks() {
        int i = 0;

        for (int length = blockEventIds.length; i < length; ++i) {
            if ((blockFlags[i] & 1) != 0 && (blockFlags[i] & 2) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Activates block block: marks it loaded, spawns or reinserts units from type 2 and 3 entries,
     * and stores each entry's command offset in its last two bytes.
     */
    static void loadBlock(int block) {
        boolean specialLevel = currentLevel == selectableLevels[3] || currentLevel == selectableLevels[4] || currentLevel == selectableLevels[6];
        reloadFonts(false, specialLevel);
        byte[][] entries = blockEntries[block];
        // State 0 replaces the -1 set by parseBlocks.
        blockStates[block] = 0;
        blockFlags[block] |= 1;
        int count = entries.length;
        if (!hasLoadedBlock) {
            hasLoadedBlock = true;
        }

        for (int i = 0; i < count; ++i) {
            byte[] entry = entries[i];
            byte type = entry[0];
            // Commands start at offset 4, right after the count, when an entry has no payload;
            // types 2 and 3 carry two more bytes, so theirs start at 6.
            int offset = 4;
            switch (type) {
                case 2: {
                    short id = readShort(entry, 2);
                    Unit unit;
                    // Reinserts the cached unit only if attribute bit 4096 is clear, its kind is
                    // not 2, and it is not the default zone.
                    if ((unit = (Unit) cache.get(new Integer(id))) != null && (unit.attributes[4] & 4096) == 0 && (unit.kind != 3 || unit != Unit.defaultZone) && unit.kind != 2) {
                        Unit.insertIntoWorld(unit);
                    }

                    if ((unit = Unit.findEntity(id, false)) != null) {
                        (unit).enable();
                    }

                    offset = 6;
                    break;
                }
                case 3:
                    // Spawns only while bit 2 is clear, so a block with that bit set does not
                    // spawn again.
                    if ((blockFlags[block] & 2) == 0) {
                        short[] params = new short[16];
                        params[7] = readShort(entry, 2);
                        params[8] = 80;
                        Unit spawned = Unit.registerSprite(params, 0, 0, 0, 0, 0);
                        // Overwrites the entry's id with the spawned unit's team id, so later
                        // reads of these bytes get the team id rather than the original code.
                        writeShort(entry, 2, (short) spawned.unitId);
                        spawned.addFlags(32768);
                    }

                    offset = 6;
            }

            writeShort(entry, entry.length - 2, (short) offset);
        }

    }

    /**
     * Runs scripts until no block is pending, with draining set while the loop runs; the loop ends
     * only when runScripts sets bit 2 on every loaded block.
     */
    private static void drainBlocks() {
        draining = true;

        while (hasPendingBlocks()) {
            runScripts();
        }

        draining = false;
    }

    /*
     * Runs the whole game as one state machine held in static fields. updateState dispatches on
     * gameState and a phase: enter, update, paint or leave. Boot (1) sets up fonts and arrays, then
     * the splash (2) loads shared data. The sound prompt (3) leads to the main menu (6). The menu
     * reaches options (9), difficulty (24), level select (7) and the loading screen (4), which hands
     * off to gameplay (15). Menus record where to go in nextScreen and transitionStyle, and
     * updateTransition reads them; loading screens run resetStage and runStage until
     * loadStepsDone. Sprites are loaded into the shared sprites array from packs opened with
     * openResource and closed with releaseResources, with resourcePath set while loading, and are
     * nulled again when a state no longer needs them.
     */
    // phase: 0 enters the state, 1 updates it, 2 paints it, 3 leaves it
    private void updateState(int phase) {
        // Every Throwable from the state code, including the InterruptedException that the
        // unguarded Thread.sleep in state 4 can throw, is caught at the end and passed to rethrow.
        try {
            switch (gameState) {
                case 1:
                    if (phase == 0) {
                        BitmapFont.initCaches();
                        // Caches 0 and 1 get 20 and 45 entries. Gameplay clears cache 1 and sets
                        // it back to 45 when it chains to the next level.
                        BitmapFont.initCacheSlot(0, 20);
                        BitmapFont.initCacheSlot(1, 45);
                        // The platform property is lowercased before the substring search, so the
                        // preloadSprites test ignores case.
                        if (System.getProperty("microedition.platform").toLowerCase().indexOf("nokiax2") != -1) {
                            preloadSprites = true;
                        }
                        encoding = "UTF-8";
                        images = new Image[2];
                        // Every sprite index used below, up to 66, must stay under this 70-slot
                        // length.
                        sprites = new BitmapFont[70];
                        soundEnabled = false;
                        pauseMenuOpen = false;
                        // languageIds must already be filled when state 1 is entered.
                        language = languageIds[0];
                    }
                    if (phase == 1) {
                        // Boot lasts a single update: the first phase 1 moves straight to the
                        // splash.
                        setPendingState(2);
                    }
                    return;
                case 2:
                    if (phase == 0) {
                        resourcePath = "/4";
                        openResource("/4");
                        sprites[0] = createLayer(0, 1, true, true);
                        resourcePath = null;
                        dirty = true;
                        loadMode = 0;
                        // Loading starts here, and phase 1 calls runStage on each update
                        // until loadStepsDone is set.
                        resetStage();
                    }
                    if (phase == 1) {
                        if (!loadStepsDone) {
                            runStage();
                        }
                        // The splash lasts at least 4000 and at most 8000. Once loading has
                        // finished, each update between those limits only requests a repaint, and
                        // the first update past 8000 moves to the sound prompt. If loading
                        // finishes at 2500, the change happens after 8000; if it finishes after
                        // 8000, the change happens on that same update.
                        if (elapsedTime > 4000 && loadStepsDone) {
                            if (elapsedTime > 8000) {
                                setPendingState(3);
                            } else {
                                dirty = true;
                            }
                        }
                    }
                    // The logo is painted on a flat fill only when requested. The subtraction
                    // binds before the shift, so a 240-wide screen and a 100-wide frame give x =
                    // 70.
                    if (phase == 2 && (dirty || resetRequested)) {
                        screenGraphics.setColor(39423);
                        fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                        BitmapFont logo = sprites[0];
                        int logoX = Layout.screenWidth - sprites[0].getFrameWidth(0) >> 1;
                        int logoY = Layout.screenHeight - sprites[0].getFrameHeight(0) >> 1;
                        logo.drawFrame(screenGraphics, 0, logoX, logoY, 0, 0, 0);
                        dirty = false;
                    }
                    if (phase == 3) {
                        openResource("/1");
                        // The two tables are read as pack objects 0 and 1 while "/1" is open,
                        // before releaseResources.
                        sineTable = (int[]) loadObject(0);
                        sqrtTable = (int[]) loadObject(1);
                        releaseResources();
                        try {
                            String appProperty;
                            // URL support is switched off when the application property is absent
                            // or equals "0", or when reading it throws; otherwise urlSupportEnabled
                            // keeps its earlier value.
                            if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) == null
                                    || appProperty.compareTo("0") == 0) {
                                urlSupportEnabled = false;
                            }
                        } catch (Exception ex) {
                            urlSupportEnabled = false;
                        }
                        loadSettings();
                        try {
                            String path = "/0";
                            if (chunkData == null) {
                                // readBytes takes no stream argument. dataStream2 is pointed at
                                // "/0" while the blocks are read and restored afterwards, so any
                                // stream open before is left as it was.
                                InputStream previousStream = dataStream2;
                                dataStream2 = getResourceStream(path);
                                int blockCount;
                                // The file starts with a block count, followed by that many
                                // length-prefixed byte runs. A count of 2 with lengths 5 and 3
                                // yields arrays of 5 and 3 bytes.
                                chunkData = new byte[blockCount = readInt(dataStream2)][];
                                for (int n = 0; n < blockCount; n++) {
                                    int length = readInt(dataStream2);
                                    chunkData[n] = new byte[length];
                                    readBytes(chunkData[n], 0, length);
                                }
                                try {
                                    dataStream2.close();
                                } catch (Exception ex) {}
                                dataStream2 = previousStream;
                            }
                            Animation.setSlotCount(20);
                            Animation.setVolume(100);
                            // Of the 20 sound slots, 0 and 7 to 19 are loaded from "/3"; slots 1
                            // to 6 are skipped.
                            for (int n = 0; n < 20; n++) {
                                if (n < 1 || n > 6) {
                                    playTrack("/3", n);
                                }
                            }
                        } catch (Exception ex) {}
                        sprites[0] = null;
                    }
                    return;
                case 3:
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        // Dialog 72 is the sound prompt. Its answer is handled in phase 1, and
                        // dialogShown keeps the blinking prompt hidden until then.
                        showChoice(72, 1);
                        dialogShown = true;
                        fullRedraw = true;
                        transitionDirection = 1;
                        transitionTime = 0L;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogTextId == 72) {
                                // Accepting turns music and sound on together, then waits one
                                // second on this thread before startSound(0). Declining turns both
                                // off.
                                if (dialogChoice == 1) {
                                    soundEnabled = true;
                                    vibrationEnabled = true;
                                    playEffect(11);
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException ex) {}
                                    startSound(0);
                                } else {
                                    soundEnabled = false;
                                    vibrationEnabled = false;
                                }
                                fullRedraw = true;
                            }
                        }
                        int key;
                        // Key 5 or 11 moves on to the main menu. Key 11 is released first, as in
                        // the other transitions on that key.
                        if ((key = findReleasedKey()) == 5 || key == 11) {
                            playEffect(11);
                            setPendingState(6);
                        }
                    }
                    if (phase == 2) {
                        if (fullRedraw || resetRequested) {
                            if (images[0] != null) {
                                drawImage(screenGraphics, images[0], 0, 0);
                            }
                            if (sprites[64] != null) {
                                sprites[64].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            }
                            fullRedraw = false;
                        }
                        // With no dialog open, only a band around the prompt is restored each
                        // frame. With a frameHeight(40) of 10 on a 320-high screen, the clip
                        // starts at y 244 and is 25 high.
                        if (!dialogShown) {
                            int top = Layout.screenHeight - 66 - sprites[62].getFrameHeight(40);
                            int height = (sprites[62].getFrameHeight(40) << 1) + 5;
                            setClip(screenGraphics, 0, top, Layout.screenWidth, height);
                            if (images[0] != null) {
                                drawImage(screenGraphics, images[0], 0, 0);
                            }
                            if (sprites[64] != null) {
                                sprites[64].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            }
                            setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            showLabel(0, getUpperText(11), Layout.screenWidth >> 1, Layout.screenHeight - 2, 33);
                            // Bit 0x200 of the millisecond clock flips every 512 ms, so the prompt
                            // text blinks at that rate.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawTextBlock(screenGraphics, sprites[62], getUpperText(68), Layout.screenWidth >> 1,
                                        Layout.screenHeight - 66, 3, 0, Layout.TEXT_BOX_WIDTH, 0, 999, 1);
                            }
                        }
                    }
                    if (phase == 3) {
                        images[0] = null;
                    }
                    return;
                case 4:
                    if (phase == 0) {
                        // A level load frees the menu graphics and sprite 66 first, so the level's
                        // data has room.
                        if (loadMode == 1) {
                            releaseMenuGraphics();
                            if (sprites[66] != null) {
                                sprites[66] = null;
                            }
                        }
                        setSoftKeys(-1, -1, false);
                        tipPending = true;
                        resetStage();
                        // Playing sounds are stopped unless the loading screen follows state 20.
                        if (previousState != 20 && isAudioPlaying()) {
                            stopAudio();
                            playEffect(11);
                        }
                        if (loadMode == 1) {
                            // randomInRange(89, 97) results are mapped so the tip is at an odd
                            // offset from 89. 97 becomes 96, and an even offset is bumped by one,
                            // so 93 becomes 94 and 89 becomes 90. For results in that range the
                            // tip is always 90, 92, 94 or 96.
                            if ((combo = randomInRange(89, 97)) == 97) {
                                combo = 96;
                            }
                            if ((combo - 89) % 2 == 0) {
                                combo++;
                            }
                        }
                    }
                    // Leaving a level load frees sprites 64 and 65; every exit sets loadMode to
                    // 3.
                    if (phase == 3) {
                        if (loadMode == 1) {
                            sprites[65] = null;
                            sprites[64] = null;
                        }
                        loadMode = 3;
                    }
                    if (phase == 1) {
                        runStage();
                        // When the target is gameplay, the finished loading screen waits for key 5
                        // or 11. Sounds are stopped and the thread sleeps 500 ms before the
                        // change. Any other target changes as soon as loading completes. Both
                        // paths save first when the level was picked in level select (state 7).
                        if (nextScreen == 15 && loaded && loadStepsDone) {
                            int key;
                            if ((key = findReleasedKey()) == 5 || key == 11) {
                                if (previousState == 7) {
                                    saveSettings();
                                }
                                playEffect(11);
                                Animation.stopAll();
                                Thread.sleep(500L);
                                setPendingState(nextScreen);
                                nextScreen = -1;
                            }
                        } else if (loaded && loadStepsDone) {
                            if (previousState == 7) {
                                saveSettings();
                            }
                            setPendingState(nextScreen);
                            loaded = false;
                            nextScreen = -1;
                        }
                    }
                    if (phase == 2) {
                        setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                        int barWidth;
                        // Bar width is the bar's full width scaled by progress, clamped to the
                        // full width. With a width of 100 and 3 of 8 loaded it is 37. loadStepCount
                        // must be non-zero before this paint runs, because the integer division by
                        // it would throw.
                        if ((barWidth = Layout.PROGRESS_BAR_WIDTH * loadStep / loadStepCount) > Layout.PROGRESS_BAR_WIDTH) {
                            barWidth = Layout.PROGRESS_BAR_WIDTH;
                        }
                        if (loadMode == 1) {
                            // The level-load screen is drawn once per request. The level name is
                            // left out when it is null, equals "CINEMATIC", or equals text 15.
                            if (tipPending || resetRequested) {
                                screenGraphics.setColor(1973790);
                                fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                                String levelName;
                                if ((levelName = labelFor(currentLevel)) != null
                                        && levelName.compareTo("CINEMATIC") != 0
                                        && levelName.compareTo(getUpperText(15)) != 0) {
                                    drawTextBlock(screenGraphics, sprites[62], levelName, Layout.screenWidth >> 1, 11,
                                            17, 0, Layout.TEXT_BOX_WIDTH + 15, 0, 999, 1);
                                }
                                showLabel(1, getUpperText(33), Layout.screenWidth >> 1, Layout.LOADING_TITLE_Y, 33);
                                // drawingPanel and spanPalettesEnabled are switched only for the tip and
                                // put back right after, so other text keeps the usual settings.
                                drawingPanel = true;
                                spanPalettesEnabled = false;
                                drawTextBlock(screenGraphics, sprites[63], getUpperText(combo),
                                        Layout.screenWidth >> 1, 112, 3, 2, Layout.TIP_TEXT_WIDTH, 0, 999, 3);
                                drawingPanel = false;
                                spanPalettesEnabled = true;
                                tipPending = false;
                            }
                        } else {
                            // Other loading modes clear the screen every frame and show only the
                            // bar.
                            screenGraphics.setColor(1973790);
                            fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                        }
                        // The bar is drawn until loading completes. The yellow fill is inset by
                        // one pixel, so it is barWidth - 2 wide and 8 high inside the 10-high blue
                        // bar.
                        if (!loaded || !loadStepsDone) {
                            color(168, 210, 255);
                            fillRect(screenGraphics, Layout.PROGRESS_BAR_X + 1, Layout.PROGRESS_BAR_Y + 1,
                                    Layout.PROGRESS_BAR_WIDTH - 2, 8);
                            color(0, 118, 245);
                            fillRect(screenGraphics, Layout.PROGRESS_BAR_X, Layout.PROGRESS_BAR_Y,
                                    Layout.PROGRESS_BAR_WIDTH, 10);
                            color(255, 255, 0);
                            fillRect(screenGraphics, Layout.PROGRESS_BAR_X + 1, Layout.PROGRESS_BAR_Y + 1,
                                    barWidth - 2, 8);
                        }
                        // Once a gameplay load is done, a 70-high strip above the prompt position
                        // is cleared every frame and the prompt blinks in it.
                        if (nextScreen == 15 && loaded && loadStepsDone) {
                            screenGraphics.setColor(1973790);
                            int top = Layout.PRESS_KEY_Y - sprites[63].getFrameHeight(40);
                            fillRect(screenGraphics, 0, top, Layout.screenWidth, 70);
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawTextBlock(screenGraphics, sprites[62], getUpperText(68), Layout.screenWidth >> 1,
                                        Layout.PRESS_KEY_Y, 3, 0, Layout.TEXT_BOX_WIDTH, 0, 999, 1);
                            }
                        }
                    }
                    return;
                case 6:
                    if (phase == 0) {
                        newGameStarting = false;
                        // Sprite 66 is loaded from pack "/17" only if it is missing, so repeated
                        // menu entries reuse it.
                        if (sprites[66] == null) {
                            resourcePath = "/17";
                            openResource("/17");
                            if (sprites[66] == null) {
                                sprites[66] = createLayer(2, 1, true, true);
                            }
                            resourcePath = null;
                            releaseResources();
                        }
                        // Save byte 7 of -1 means no level has been saved, so the new-game item
                        // list is shown; otherwise the continue list. setMenu's first argument 0
                        // matches the slot in menuCursors.
                        if (readByte(saveBuffer, 7) == -1) {
                            if (operatorLinkEnabled) {
                                setMenu(0, newGameMenuItemsWithLink, 5);
                            } else {
                                setMenu(0, newGameMenuItems, 5);
                            }
                        } else if (operatorLinkEnabled) {
                            setMenu(0, continueMenuItemsWithLink, 5);
                        } else {
                            setMenu(0, continueMenuItems, 5);
                        }
                        setSoftKeys(71, 75, false);
                        transitionDirection = 1;
                        transitionTime = 0L;
                        dirty = true;
                        fullRedraw = true;
                        // After the game is completed, returning to the menu at level 18 outside
                        // level select resets currentLevel to -1 and saves that.
                        if (finalLevelFinished && !inLevel && currentLevel == 18) {
                            currentLevel = -1;
                            saveSettings();
                        }
                        resourcePath = "/17";
                        openResource("/17");
                        if (sprites[64] == null) {
                            sprites[64] = createLayer(0, 1, true, false);
                        }
                        if (sprites[65] == null) {
                            sprites[65] = createLayer(1, 1, true, false);
                        }
                        resourcePath = null;
                        releaseResources();
                        // item 102 with the 0x40000000 flag set
                        int flaggedItem = 1073741926;
                        // Only the first item 102 in the list is replaced by its flagged form.
                        // Masking 1073741926 with 0xfffffff gives 102 again, so the selection
                        // checks still route it to openUrl.
                        for (int n = 0; n < itemCount; n++) {
                            if (menuItems[n] == 102) {
                                menuItems[n] = flaggedItem;
                                break;
                            }
                        }
                        removeItem(105, true);
                        // Music restarts only when the menu follows the loading screen.
                        if (previousState == 4) {
                            startSound(0);
                        }
                        elapsedTime = 0;
                        if (mainMenuAnimation == null) {
                            mainMenuAnimation = new Animation();
                        }
                        // Scroll is reset when the cursor is back at the first item; the options
                        // and difficulty menus do the same.
                        if (cursor == 0) {
                            lastSoundedCursor = 0;
                        }
                    }
                    if (phase == 3) {
                        menuCursors[0] = cursor;
                        mainMenuAnimation = null;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            transitionTime = 0L;
                            transitionDirection = 1;
                            // Accepting dialog 66 saves and sets runState to -1, then returns
                            // without running updateTransition.
                            if (dialogTextId == 66 && dialogChoice == 1) {
                                saveSettings();
                                runState = -1;
                                return;
                            }
                            // Accepting dialog 63 starts a fresh game. The checkpoint byte is set
                            // to -1, and setDefaults runs while currentLevel is -1. The
                            // game then loads level 1 through the loading screen.
                            if (dialogTextId == 63 && dialogChoice == 1) {
                                putByte(saveBuffer, 27, (byte) -1);
                                currentLevel = -1;
                                setDefaults();
                                inLevel = false;
                                currentLevel = 1;
                                keepLevelState = false;
                                nextScreen = 15;
                                loadMode = 1;
                                setPendingState(4);
                                return;
                            }
                        } else {
                            moveCursor();
                            int key;
                            // Keys 18, 5 and 11 select the item under the cursor; key 19 with no
                            // selection opens the quit dialog.
                            if ((key = findReleasedKey()) != 18 && key != 5 && key != 11) {
                                if (isKeyJustReleased(19)) {
                                    transitionStyle = 2;
                                    showChoice(66, 0);
                                }
                            } else if ((menuItems[cursor] & 0xfffffff) == 3) {
                                transitionStyle = 1;
                                nextScreen = 15;
                                loadMode = 1;
                                loadSettings();
                                currentLevel = readByte(saveBuffer, 7);
                                keepLevelState = true;
                                inLevel = false;
                            } else if ((menuItems[cursor] & 0xfffffff) == 107) {
                                transitionStyle = 4;
                                nextScreen = 22;
                            } else if ((menuItems[cursor] & 0xfffffff) != 102
                                    && (menuItems[cursor] & 0xfffffff) != 103
                                    && (menuItems[cursor] & 0xfffffff) != 104) {
                                if ((menuItems[cursor] & 0xfffffff) != 105) {
                                    if ((menuItems[cursor] & 0xfffffff) == 5) {
                                        transitionStyle = 4;
                                        nextScreen = 9;
                                        menuCursors[1] = 0;
                                    } else if ((menuItems[cursor] & 0xfffffff) == 2) {
                                        newGameStarting = true;
                                        currentLevel = 1;
                                        keepLevelState = false;
                                        inLevel = false;
                                        transitionStyle = 1;
                                        nextScreen = 15;
                                        loadMode = 1;
                                    } else if ((menuItems[cursor] & 0xfffffff) == 9) {
                                        transitionStyle = 2;
                                        showChoice(66, 0);
                                    }
                                }
                            } else {
                                new Thread(new PlatformRequestLauncher()).start();
                                stopAudio();
                            }
                        }
                        // Runs on every update without a dialog answer, after nextScreen and
                        // transitionStyle may have been set above.
                        updateTransition();
                    }
                    if (phase == 2) {
                        // Without a full-redraw request, only changed menu entries are repainted,
                        // and the overlay frame only when imageDirty asks for it.
                        if (!fullRedraw && !resetRequested) {
                            if (!dialogShown) {
                                drawMenu(Layout.MAIN_MENU_LEFT + (Layout.MAIN_MENU_WIDTH >> 1), 18);
                                if (sprites[65] != null && imageDirty) {
                                    sprites[65].drawFrame(screenGraphics, 1, Layout.screenWidth, Layout.screenHeight,
                                            0, 0, 0);
                                    imageDirty = false;
                                }
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            }
                            dirty = false;
                        } else {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            if (!dialogShown) {
                                sprites[62].drawText(screenGraphics, getUpperText(0), Layout.screenWidth >> 1,
                                        Layout.MAIN_MENU_TOP + 10, 3);
                                drawItems(Layout.MAIN_MENU_LEFT + (Layout.MAIN_MENU_WIDTH >> 1), 18);
                                if (sprites[65] != null) {
                                    sprites[65].drawFrame(screenGraphics, 1, Layout.screenWidth, Layout.screenHeight,
                                            0, 0, 0);
                                }
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            }
                            fullRedraw = false;
                        }
                    }
                    // A phase value of 5 in this state only stops sounds.
                    if (phase == 5) {
                        stopAudio();
                    }
                    return;
                case 7:
                    if (phase == 0) {
                        itemList = null;
                        // Level select always lists seven items whose ids equal their positions, 0
                        // to 6.
                        itemCount = 7;
                        itemPrefixTextId = 13;
                        for (int n = 0; n < itemCount; n++) {
                            menuItems[n] = n;
                        }
                        setCursorRange(-1, 3);
                        // Both animations are created once and keep their objects across visits;
                        // each visit rebinds them to sprite 8 and restarts them.
                        if (arrows[1] == null) {
                            arrows[1] = new Animation();
                        }
                        if (arrows[3] == null) {
                            arrows[3] = new Animation();
                        }
                        arrows[1].setSprite(sprites[8]);
                        arrows[1].play(23, -1);
                        arrows[3].setSprite(sprites[8]);
                        arrows[3].play(25, -1);
                        setSoftKeys(71, 75, false);
                        if (sprites[64] == null || sprites[65] == null) {
                            resourcePath = "/17";
                            openResource("/17");
                            if (sprites[64] == null) {
                                sprites[64] = createLayer(0, 1, true, false);
                            }
                            if (sprites[65] == null) {
                                sprites[65] = createLayer(1, 1, true, false);
                            }
                            resourcePath = null;
                            releaseResources();
                        }
                        transitionDirection = 1;
                        transitionTime = 0L;
                        dirty = true;
                        fullRedraw = true;
                        if (previousState == 4) {
                            startSound(0);
                        }
                        // Levels above lastUnlockedSlot are hidden unless gameCompleted is set with
                        // difficulty 0. With lastUnlockedSlot 2, items 3 to 6 are hidden.
                        if (gameCompleted && difficulty != 0) {
                            for (int n = 0; n < 7; n++) {
                                if (n > lastUnlockedSlot) {
                                    removeItem(menuItems[n], false);
                                }
                            }
                        } else if (!gameCompleted) {
                            for (int n = 0; n < 7; n++) {
                                if (n > lastUnlockedSlot) {
                                    removeItem(menuItems[n], false);
                                }
                            }
                        }
                        if (cursor == 0) {
                            lastSoundedCursor = 0;
                        }
                    }
                    // Menu graphics are dropped only when leaving for a level load.
                    if (phase == 3 && loadMode == 1) {
                        sprites[64] = null;
                        sprites[65] = null;
                    }
                    if (phase == 1) {
                        moveCursor();
                        int key;
                        // Key 19 returns to the difficulty menu. A selection looks the level up in
                        // selectableLevels and marks the start as coming from level select.
                        if ((key = findReleasedKey()) == 19) {
                            transitionStyle = 4;
                            nextScreen = 24;
                        } else if ((key == 18 || key == 5 || key == 11) && itemPrefixTextId == 13) {
                            transitionStyle = 1;
                            nextScreen = 15;
                            loadMode = 1;
                            currentLevel = selectableLevels[cursor];
                            inLevel = true;
                            Unit.releaseAll();
                        }
                        updateTransition();
                    }
                    if (phase == 2) {
                        // A full redraw returns early, skipping the incremental menu paint and the
                        // dirty reset for that frame.
                        if (fullRedraw || resetRequested) {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            if (!dialogShown) {
                                drawItems(Layout.MENU_Y, 50);
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            }
                            fullRedraw = false;
                            return;
                        }
                        if (!dialogShown) {
                            drawMenu(Layout.MENU_Y, 50);
                            setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                        }
                        dirty = false;
                    }
                    return;
                case 9:
                    if (phase == 0) {
                        setMenu(1, optionsMenuItems, 5);
                        setSoftKeys(71, 75, false);
                        transitionDirection = 1;
                        transitionTime = 0L;
                        dirty = true;
                        fullRedraw = true;
                        if (sprites[64] == null || sprites[65] == null) {
                            resourcePath = "/17";
                            openResource("/17");
                            if (sprites[64] == null) {
                                sprites[64] = createLayer(0, 1, true, false);
                            }
                            if (sprites[65] == null) {
                                sprites[65] = createLayer(1, 1, true, false);
                            }
                            resourcePath = null;
                            releaseResources();
                        }
                        // The erase item 74 is hidden while no game is saved, unless gameCompleted
                        // is set.
                        if (readByte(saveBuffer, 7) == -1 && !gameCompleted) {
                            removeItem(74, false);
                        }
                    }
                    if (phase == 3) {
                        menuCursors[1] = cursor;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            transitionTime = 0L;
                            transitionDirection = 1;
                            if (dialogTextId == 77 && dialogChoice == 1) {
                                // After erasing, a message is shown as a dialog. If the erase item
                                // is now hidden, the cursor moves to scrollOffset so it does
                                // not rest on a hidden entry.
                                resetProgress();
                                showDialog(getUpperText(78));
                                dialogShown = true;
                                if (readByte(saveBuffer, 7) == -1 && !gameCompleted) {
                                    removeItem(74, false);
                                    cursor = scrollOffset;
                                }
                            }
                        } else {
                            moveCursor();
                            int key;
                            // Key 19 goes back to the main menu. The check below it then fails for
                            // the same key, because 19 is not a selection key.
                            if ((key = findReleasedKey()) == 19) {
                                transitionStyle = 4;
                                nextScreen = 6;
                                playEffect(11);
                            }
                            if (key == 18 || key == 5 || key == 11) {
                                // Item 31 toggles music and stops the track being played when
                                // turning it off. Item 30 toggles sound and stops any playing
                                // sound when turning it on. Both request a full redraw so the menu
                                // shows the new value.
                                if ((menuItems[cursor] & 0xfffffff) == 31) {
                                    if (soundEnabled) {
                                        if (hasSound()) {
                                            stopMusic();
                                        }
                                        soundEnabled = false;
                                    } else {
                                        soundEnabled = true;
                                        startSound(0);
                                    }
                                    dirty = true;
                                    fullRedraw = true;
                                } else if ((menuItems[cursor] & 0xfffffff) == 30) {
                                    if (vibrationEnabled) {
                                        vibrationEnabled = false;
                                    } else {
                                        vibrationEnabled = true;
                                        if (isAudioPlaying()) {
                                            stopAudio();
                                        }
                                        playEffect(11);
                                    }
                                    dirty = true;
                                    fullRedraw = true;
                                } else if ((menuItems[cursor] & 0xfffffff) == 74) {
                                    transitionStyle = 2;
                                    showChoice(77, 0);
                                } else if ((menuItems[cursor] & 0xfffffff) == 7) {
                                    helpFromOptions = true;
                                    transitionStyle = 4;
                                    nextScreen = 21;
                                } else if ((menuItems[cursor] & 0xfffffff) == 8) {
                                    transitionStyle = 4;
                                    nextScreen = 16;
                                }
                            }
                        }
                        updateTransition();
                    }
                    if (phase == 2) {
                        if (!fullRedraw && !resetRequested) {
                            if (!dialogShown) {
                                drawMenu(Layout.MENU_Y, 48);
                                sprites[62].setPalette(0);
                                sprites[62].drawText(screenGraphics, getUpperText(5), Layout.screenWidth >> 1, 35, 3);
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            }
                            dirty = false;
                        } else {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            if (!dialogShown) {
                                drawItems(Layout.MENU_Y, 48);
                                sprites[62].setPalette(0);
                                sprites[62].drawText(screenGraphics, getUpperText(5), Layout.screenWidth >> 1, 35, 3);
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            }
                            fullRedraw = false;
                        }
                    }
                    // Runs in every phase, not only on entry.
                    if (cursor == 0) {
                        lastSoundedCursor = 0;
                    }
                    return;
                case 12:
                    runPauseMenu(phase);
                    return;
                case 15:
                    if (phase == 0) {
                        // Entering gameplay drops the menu graphics and asks for a collection,
                        // then sleeps 10 ms before the level runs.
                        releaseMenuGraphics();
                        System.gc();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception ex) {}
                        dialogOpen = false;
                        sprites[64] = null;
                        sprites[65] = null;
                        setSoftKeys(-1, -2, false);
                        loadMode = 3;
                        forceDraw = true;
                        // A checkpoint is stored when the saved checkpoint byte differs from the
                        // level, except when returning from pause. A pending checkpoint is always
                        // stored, and its flag is cleared.
                        if (previousState != 12) {
                            if (saveBuffer[27] != currentLevel) {
                                storeCheckpoint();
                            }
                        }
                        if (forceCheckpoint) {
                            storeCheckpoint();
                            forceCheckpoint = false;
                        }
                        // A game that has never been saved, with byte 7 at -1, is saved on entry
                        // unless the level was picked from level select.
                        if (!inLevel) {
                            if (saveBuffer[7] == -1) {
                                saveSettings();
                            }
                        }
                        inLevel = false;
                        loaded = false;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            transitionTime = 0L;
                            transitionDirection = 1;
                            // Dialog 80 follows the loss of the last life. Both answers refill
                            // lives to 3 and clear coins and bonus count, in memory and in the
                            // save buffer. Accepting restarts the level. Declining returns to the
                            // main menu through the loading screen and also clears the 10 bonus
                            // flags and the bonus index.
                            if (dialogTextId == 80) {
                                bandFadeMode = 0;
                                bandFade = 0;
                                if (dialogChoice == 1) {
                                    Unit.releaseAll();
                                    restartAfterGameOver = true;
                                    Unit.lifeCount = 3;
                                    Unit.coinCounter = 0;
                                    Unit.bonusCount = 0;
                                    writeShort(saveBuffer, 19, (short) Unit.lifeCount);
                                    writeShort(saveBuffer, 5, (short) Unit.coinCounter);
                                    putByte(saveBuffer, 8, (byte) Unit.bonusCount);
                                    loadStage(false);
                                    sprites[64] = null;
                                    sprites[65] = null;
                                    return;
                                }
                                Unit.lifeCount = 3;
                                Unit.coinCounter = 0;
                                Unit.bonusCount = 0;
                                writeShort(saveBuffer, 19, (short) Unit.lifeCount);
                                writeShort(saveBuffer, 5, (short) Unit.coinCounter);
                                putByte(saveBuffer, 8, (byte) Unit.bonusCount);
                                loadMode = 2;
                                nextScreen = 6;
                                setPendingState(4);
                                Unit.releaseAll();
                                for (int n = 0; n < 10; n++) {
                                    Unit.checkpointIds[n] = 0;
                                }
                                Unit.checkpointCount = 0;
                            }
                            return;
                        }
                        // With no lives left, nothing is updated. For the first 2000 the soft keys
                        // are hidden and the paint phase blanks the screen; after that, dialog 80
                        // opens once, guarded by dialogShown.
                        if (Unit.lifeCount <= 0) {
                            if (elapsedTime >= 2000) {
                                if (!dialogShown) {
                                    Unit.lifeCount = 0;
                                    transitionStyle = 2;
                                    showChoice(80, 1);
                                    updateTransition();
                                    return;
                                }
                            } else {
                                setSoftKeys(-1, -1, false);
                            }
                            return;
                        }
                        Unit.updateAll(false);
                        gameUpdate: {
                            if (playMode == 0) {
                                // While a bubble is shown the world is not updated. Key 19 closes
                                // the bubble and flags the cinematic to be skipped on the next
                                // update; key 18 stops animation 0 and pauses.
                                if (bubblePhase != 0) {
                                    if (isKeyJustReleased(19)) {
                                        bubblePhase = 0;
                                        skipNextCinematic = true;
                                        Unit.reset();
                                        playEffect(11);
                                        break gameUpdate;
                                    }
                                    if (isKeyJustReleased(18)) {
                                        try {
                                            Animation.stop(0);
                                        } catch (Exception ex) {}
                                        playEffect(11);
                                        setPendingState(12);
                                        Unit.reset();
                                    }
                                    break gameUpdate;
                                }
                                // During a cinematic, runScripts runs first. Then a skip
                                // carried over from a bubble, or a fresh key 19, ends both
                                // cinematic and speech; key 18 pauses.
                                if (hasPendingBlocks()) {
                                    runScripts();
                                    if (skipNextCinematic) {
                                        skipNextCinematic = false;
                                        drainBlocks();
                                        closePopup();
                                    }
                                    if (isKeyJustReleased(19)) {
                                        drainBlocks();
                                        closePopup();
                                        Unit.reset();
                                        playEffect(11);
                                    } else if (isKeyJustReleased(18)) {
                                        try {
                                            Animation.stop(0);
                                        } catch (Exception ex) {}
                                        playEffect(11);
                                        setPendingState(12);
                                        Unit.reset();
                                    }
                                } else {
                                    Unit.stepAll();
                                    Unit.updateCamera();
                                }
                            } else if (playMode == 1) {
                                boolean commandDone = false;
                                boolean scriptDone = false;
                                short[] command;
                                // Opcode 170 runs a general command. 171 pans the camera to the
                                // point (command[4], command[5]). 172 pans to the actor found by
                                // command[4], offset back by command[5] and command[6], and
                                // finishes at once if that actor is missing. Other opcodes never
                                // report completion.
                                switch ((command = scriptSteps[curOffset])[0]) {
                                    case 170:
                                        commandDone = applyCommand(command);
                                        break;
                                    case 171:
                                    case 172:
                                        {
                                            boolean reachedX = false;
                                            boolean reachedY = false;
                                            int targetX;
                                            int targetY;
                                            if (command[0] == 171) {
                                                targetX = command[4];
                                                targetY = command[5];
                                            } else {
                                                Unit target;
                                                if ((target = Unit.findEntity(command[4], false)) == null) {
                                                    commandDone = true;
                                                    break;
                                                }
                                                targetX = target.tileX - command[5];
                                                targetY = target.tileY - command[6];
                                            }
                                            int newX;
                                            // Each axis snaps to its target once the remaining
                                            // distance is within one speed step; otherwise the
                                            // position is shifted left 8 bits, the speed is added,
                                            // and round8 converts it back. A camera x of 100
                                            // with speed 512 gives 25600 + 512 = 26112 before
                                            // conversion. The pan finishes only when both axes
                                            // have snapped, so the speeds must point toward the
                                            // target.
                                            if (Math.abs(Unit.cameraX - targetX) <= Math.abs(round8(Unit.cameraSpeedX))) {
                                                newX = targetX;
                                                reachedX = true;
                                            } else {
                                                newX = round8((Unit.cameraX << 8) + Unit.cameraSpeedX);
                                            }
                                            if (Math.abs(Unit.cameraY - targetY) <= Math.abs(round8(Unit.cameraSpeedY))) {
                                                reachedY = true;
                                            } else {
                                                targetY = round8((Unit.cameraY << 8) + Unit.cameraSpeedY);
                                            }
                                            Unit.setCamera(newX, targetY);
                                            commandDone = reachedX && reachedY;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // A finished command advances the index. The script ends when no
                                // commands remain or when runScript reports the end, and
                                // play returns to playMode 0.
                                if (commandDone) {
                                    curRemaining--;
                                    curOffset++;
                                    if (curRemaining > 0) {
                                        scriptDone = runScript();
                                    } else {
                                        scriptDone = true;
                                    }
                                }
                                if (scriptDone) {
                                    playMode = 0;
                                }
                            } else if (playMode == 2) {
                                // Losing a life decrements lives. At zero, elapsedTime restarts, so
                                // the 2000 wait and the game-over dialog follow, and sound 1
                                // plays. Otherwise lives are saved to the record store record and
                                // the level restarts with scene 0.
                                if (--Unit.lifeCount <= 0) {
                                    if (Unit.lifeCount == 0) {
                                        elapsedTime = 0;
                                    }
                                    startSound(1);
                                } else {
                                    writeShort(saveBuffer, 19, (short) Unit.lifeCount);
                                    saveRecord("Asterix", saveBuffer);
                                    loadStage(true);
                                    startScript(0);
                                }
                            } else if (playMode == 3) {
                                Unit.updateCamera();
                                runScripts();
                                boolean levelEnded = false;
                                // The level keeps running while the player rides a type-20 carrier
                                // whose target is reached. Both operands of the test require the
                                // target not to be reached, so an unreached target releases the
                                // player and ends the level. Not being on such a carrier ends it
                                // at once.
                                if (Unit.player2.carrier != null && Unit.player2.carrier.kind == 20) {
                                    if (!Unit.isReached(Unit.player2.carrier.unitId)
                                            || Unit.isLocked() && !Unit.isReached(Unit.player2.carrier.unitId)) {
                                        Unit.player2.release();
                                        levelEnded = true;
                                    }
                                } else {
                                    levelEnded = true;
                                }
                                if (levelEnded) {
                                    // A chained level exists when slot (currentLevel << 1) + 1 is
                                    // non-negative; for level 3 that is slot 7. A fade starts, and
                                    // once bandFadeMode reaches 1 the next level is loaded without
                                    // leaving gameplay. newGameStarting or a negative slot
                                    // finishes the level instead.
                                    if (!newGameStarting && levelLinks[(currentLevel << 1) + 1] >= 0) {
                                        raiseBandFade();
                                        if (bandFadeMode == 1) {
                                            playMode = 0;
                                            BitmapFont.clearCacheSlot(1);
                                            BitmapFont.initCacheSlot(1, 45);
                                            loadLevel(levelLinks[(currentLevel << 1) + 1]);
                                            startScript(0);
                                        }
                                    } else {
                                        leaveLevel(true);
                                    }
                                }
                            }
                            if (cheatsUnlocked) {
                                // The cheat stages advance on every update while key 17 is held.
                                // Key 16 forces the level end while fpsShown is set but not
                                // memoryShown, and otherwise toggles freeCamera.
                                if (isKeyPressed(17)) {
                                    if (!memoryShown) {
                                        if (!fpsShown) {
                                            fpsShown = true;
                                        } else {
                                            memoryShown = true;
                                        }
                                    } else {
                                        memoryShown = false;
                                        fpsShown = false;
                                    }
                                } else if (isKeyPressed(16)) {
                                    if (fpsShown && !memoryShown) {
                                        playMode = 3;
                                    } else {
                                        freeCamera = !freeCamera;
                                    }
                                }
                            }
                        }
                        // Normal play shows soft keys (-1, -2), but only for levels above 0.
                        // Cinematics, bubbles, and the case where left key 26 is set with
                        // pendingState 20 put 26 on the right soft key (and -2 on the left).
                        if (!hasPendingBlocks() && bubblePhase == 0 && (leftSoftKey != 26 || pendingState != 20)) {
                            if (currentLevel > 0) {
                                setSoftKeys(-1, -2, false);
                            }
                        } else {
                            setSoftKeys(26, -2, false);
                        }
                        // Pause opens on key 18, or once after an interruption; pauseMenuOpen stops
                        // the same interruption from pausing again. It never opens while a dialog
                        // is open.
                        if ((findReleasedKey() == 18 || resetRequested && !pauseMenuOpen) && !dialogShown) {
                            pauseMenuOpen = true;
                            stopMusic();
                            playEffect(11);
                            setPendingState(12);
                        }
                    }
                    if (phase == 2) {
                        if (Unit.lifeCount > 0) {
                            // Without a letterbox, the play area is clipped between the two
                            // 41-pixel HUD bars. A 320-high screen gives rows 41 to 278.
                            if (letterboxHeight == 0) {
                                setClip(screenGraphics, 0, 41, Layout.screenWidth, Layout.screenHeight - 82);
                            } else {
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            }
                            screenGraphics.setColor(0);
                            if ((levelLayerMasks[currentLevel] & 1) != 0) {
                                Animation.drawLayer(screenGraphics, 0, 36, 0);
                            }
                            Unit.drawAll();
                            hudUpdate: {
                                // Only the first change in the chain is recorded per frame. If
                                // lives and coins change together, lives are handled on one frame
                                // and coins on the next. forceDraw skips the check and repaints.
                                if (!forceDraw) {
                                    boolean changed;
                                    if (Unit.player2.kind != shownPlayerKind) {
                                        shownPlayerKind = Unit.player2.kind;
                                        changed = true;
                                    } else if (bonusDisplayTimer > 0) {
                                        changed = true;
                                    } else if (Unit.bossActive) {
                                        changed = true;
                                    } else if (Unit.power != shownPower) {
                                        shownPower = Unit.power;
                                        dirtyMask |= 2;
                                        changed = true;
                                    } else if (Unit.lifeCount != shownLives) {
                                        shownLives = Unit.lifeCount;
                                        dirtyMask |= 2;
                                        changed = true;
                                    } else if (Unit.coinCounter != shownCoins) {
                                        shownCoins = Unit.coinCounter;
                                        dirtyMask |= 4;
                                        changed = true;
                                    } else {
                                        changed = Unit.player2.hasBehavior(128) || Unit.player2.hasBehavior(16)
                                                || bubblePhase == 0 && bandFade == 1;
                                    }
                                    if (!changed) {
                                        break hudUpdate;
                                    }
                                }
                                forceDraw = false;
                                screenGraphics.setColor(0);
                                // Bit 1 clears both 41-pixel bars. It draws portrait frame 7 for
                                // player type 2 and frame 6 otherwise, and adds the soft-key icons
                                // whose key value is -2.
                                if ((dirtyMask & 1) != 0) {
                                    setClip(screenGraphics, 0, 0, Layout.screenWidth, 41);
                                    fillRect(screenGraphics, 0, 0, Layout.screenWidth, 41);
                                    boolean altPortrait = false;
                                    if (Unit.player2.kind == 2) {
                                        altPortrait = true;
                                    }
                                    if (!altPortrait) {
                                        sprites[8].drawFrame(screenGraphics, 6, 2, 2, 0, 0, 0);
                                    } else {
                                        sprites[8].drawFrame(screenGraphics, 7, 2, 2, 0, 0, 0);
                                    }
                                    sprites[8].drawFrame(screenGraphics, 22, Layout.hudOffsetX + 12, -8, 0, 0, 0);
                                    dirtyMask &= ~1;
                                    setClip(screenGraphics, 0, Layout.screenHeight - 41, Layout.screenWidth, 41);
                                    fillRect(screenGraphics, 0, Layout.screenHeight - 41, Layout.screenWidth, 41);
                                    if (rightSoftKey == -2) {
                                        sprites[8].drawCell(screenGraphics, 21, 0, Layout.screenWidth - 12,
                                                Layout.softKeyIconY, 0, 0, 0);
                                    }
                                    if (leftSoftKey == -2) {
                                        sprites[8].drawCell(screenGraphics, 21, 0, 12, Layout.softKeyIconY, 0, 0, 0);
                                    }
                                }
                                if ((dirtyMask & 2) != 0 || Unit.bossActive) {
                                    setClip(screenGraphics, 49, 0, 70, 41);
                                    fillRect(screenGraphics, 49, 0, 70, 41);
                                    sprites[8].drawCell(screenGraphics, 26, 0, 56, 3, 0, 0, 0);
                                    // Digit frames start at 23 and show lives minus one. With 12
                                    // lives, 11 is shown: tens (11 % 100) / 10 = 1 and ones 1, so
                                    // frame 24 is drawn twice.
                                    if (shownLives > 0) {
                                        sprites[8].drawFrame(screenGraphics, 23 + (shownLives - 1) % 100 / 10, 68, 2, 0, 0, 0);
                                        sprites[8].drawFrame(screenGraphics, 23 + (shownLives - 1) % 10, 80, 2, 0, 0, 0);
                                    }
                                    sprites[8].drawFrame(screenGraphics, 0 + Unit.power, 0, 1, 0, 0, 0);
                                    dirtyMask &= ~2;
                                }
                                if ((dirtyMask & 4) != 0) {
                                    setClip(screenGraphics, 208, 0, 24, 41);
                                    fillRect(screenGraphics, 208, 0, 24, 41);
                                    // The coin counter shows only the last two digits; 137 coins
                                    // draws frames 26 and 30, for 3 and 7.
                                    sprites[8].drawFrame(screenGraphics, 23 + Unit.coinCounter % 100 / 10, Layout.COUNTER_X + 12,
                                            16, 0, 0, 0);
                                    sprites[8].drawFrame(screenGraphics, 23 + Unit.coinCounter % 10, Layout.COUNTER_X + 24,
                                            16, 0, 0, 0);
                                    dirtyMask &= ~4;
                                }
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                                // The power bar has priority over the boss health bar, and only
                                // one of them is drawn per frame.
                                if (Unit.player2.hasBehavior(128)) {
                                    drawMeter(5, Unit.player2.effectTimer, attackMeterMax);
                                } else if (Unit.bossActive) {
                                    drawMeter(0, Unit.bossHealth, Unit.bossMaxHealth);
                                }
                                if (Unit.player2.hasBehavior(16)) {
                                    sprites[8].drawFrame(screenGraphics, 33, Layout.screenWidth, 75, 0, 0, 0);
                                }
                                if (bonusDisplayTimer > 0) {
                                    // When the timer reaches 1 with at least three bonuses, all
                                    // three animations switch to 31, and the timer stays at 1
                                    // until they have. Once all three report currentAnim 31 in the
                                    // same frame, one life is added, capped at 99, and the bonus
                                    // count and timer reset. Fewer bonuses end the display at
                                    // once.
                                    if (bonusDisplayTimer <= 1) {
                                        if (Unit.bonusCount >= 3) {
                                            for (int n = 0; n < 3; n++) {
                                                bonusAnimations[n].play(31, -1);
                                            }
                                        } else {
                                            bonusDisplayTimer = 0;
                                        }
                                    } else {
                                        bonusDisplayTimer--;
                                    }
                                    int finishedCount = 0;
                                    for (int n = 0; n < 3; n++) {
                                        bonusAnimations[n].update(frameDelta);
                                        if (!hasPendingBlocks()) {
                                            bonusAnimations[n].draw();
                                        }
                                        if (bonusAnimations[n].animId == 30 && bonusAnimations[n].isFinished()) {
                                            bonusAnimations[n].play(28, -1);
                                        } else if (bonusAnimations[n].animId == 31) {
                                            finishedCount++;
                                        }
                                    }
                                    if (finishedCount >= 3) {
                                        Unit.bonusCount = 0;
                                        if (++Unit.lifeCount > 99) {
                                            Unit.lifeCount = 99;
                                        }
                                        bonusDisplayTimer = 0;
                                    }
                                }
                            }
                            // A fade-out that starts above 15, for example at 16, passes through
                            // 15 on its first step, and that step calls switchRoom.
                            if (bandFadeMode == 2) {
                                if (++bandFade >= 15) {
                                    bandFade = 15;
                                    bandFadeMode = 1;
                                }
                            } else if (bandFadeMode == 3) {
                                if (--bandFade <= 0) {
                                    bandFade = 0;
                                    bandFadeMode = 0;
                                } else if (bandFade == 15) {
                                    Unit.updateCamera();
                                }
                            }
                            int shade;
                            if ((shade = bandFade) > 15) {
                                shade = 15;
                            }
                            if (bandFade > 0) {
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                                screenGraphics.setColor(0);
                                // Black bands grow from the top and bottom edges. On a 320-high
                                // screen, shade 0 gives 11 rows each and shade 15 gives 182, so
                                // the bands overlap and cover the screen.
                                int bandHeight = (shade + 1) * Layout.screenHeight / 28;
                                fillRect(screenGraphics, 0, 0, Layout.screenWidth, bandHeight);
                                fillRect(screenGraphics, 0, Layout.screenHeight - bandHeight, Layout.screenWidth,
                                        bandHeight);
                                // At bandFade 1 every HUD part is marked for repaint, so the bars
                                // come back once the bands are gone.
                                if (bandFade == 1) {
                                    dirtyMask = 7;
                                }
                            }
                            if (!hasPendingBlocks() && bubblePhase != 1) {
                                letterboxHeight = 0;
                            } else {
                                letterboxHeight = 36;
                            }
                            if (letterboxHeight != 0) {
                                screenGraphics.setColor(0);
                                setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                                fillRect(screenGraphics, 0, 0, Layout.screenWidth, letterboxHeight);
                                fillRect(screenGraphics, 0, Layout.screenHeight - letterboxHeight, Layout.screenWidth,
                                        letterboxHeight);
                            }
                            setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            if (bubblePhase != 0) {
                                int bubbleLeft = Layout.centerX;
                                int bubbleTop = bubbleAnchorY;
                                // The bubble is flipped when its anchor lies right of the screen
                                // centre.
                                int flip = bubbleAnchorX <= Layout.centerX ? 0 : 1;
                                if (bubbleAnchorX >= 0) {
                                    bubbleLeft = bubbleAnchorX;
                                }
                                String text = getUpperText(bubbleTextId);
                                BitmapFont hudSprite = sprites[8];
                                int frame = bubbleTick++;
                                int openAnim = 0;
                                int closeAnim = 0;
                                int idleAnim;
                                // A negative anchor uses idle frame 17 and goes straight to the
                                // text phase. Anchors within bubbleEdgeMargin of the centre use
                                // animations 14 to 16, other anchors inside the margins use 11 to
                                // 13, and anchors near the edges use 8 to 10.
                                if (bubbleAnchorX < 0) {
                                    idleAnim = 17;
                                    bubblePhase = 2;
                                } else if (bubbleAnchorX >= bubbleEdgeMargin && bubbleAnchorX <= Layout.screenWidth - bubbleEdgeMargin) {
                                    if (bubbleAnchorX > Layout.centerX - bubbleEdgeMargin
                                            && bubbleAnchorX < Layout.centerX + bubbleEdgeMargin) {
                                        openAnim = 14;
                                        closeAnim = 15;
                                        idleAnim = 16;
                                    } else {
                                        openAnim = 11;
                                        closeAnim = 12;
                                        idleAnim = 13;
                                    }
                                } else {
                                    openAnim = 8;
                                    closeAnim = 9;
                                    idleAnim = 10;
                                }
                                switch (bubblePhase) {
                                    case 1:
                                        hudSprite.drawCell(screenGraphics, openAnim, frame, bubbleLeft, bubbleTop, flip,
                                                0, 0);
                                        // The opening animation ends when the post-incremented
                                        // frame counter equals the animation's frame count, and
                                        // the frame counter restarts for the text phase.
                                        if (hudSprite.getCellCount(openAnim) == frame) {
                                            bubblePhase = 2;
                                            bubbleTick = 0;
                                        }
                                        break;
                                    case 2:
                                        {
                                            hudSprite.drawCell(screenGraphics, idleAnim, 0, bubbleLeft, bubbleTop, flip,
                                                    0, 0);
                                            // The idle frame's bounds give x, y, width and height.
                                            // The text is centred in that box and wrapped to its
                                            // width, and animation 27 loops at its lower-right
                                            // corner.
                                            int[] rect = new int[4];
                                            hudSprite.readCellRect(idleAnim, 0, 0, rect, flip);
                                            drawTextBlock(screenGraphics, sprites[63], text,
                                                    bubbleLeft + rect[0] + (rect[2] >> 1),
                                                    bubbleTop + rect[1] + (rect[3] >> 1), 3, 0, rect[2],
                                                    bubbleFirstLine, 3, 0);
                                            if (frame >= hudSprite.getCellCount(27)) {
                                                bubbleTick = 0;
                                                frame = 0;
                                            }
                                            hudSprite.drawCell(screenGraphics, 27, frame,
                                                    bubbleLeft + rect[0] + rect[2], bubbleTop + rect[1] + rect[3], 0, 0, 0);
                                            // Holding key 5 or 11 advances the text by 3 on every
                                            // frame it is held, and key 18 is released. With a
                                            // text length of 10 the limit is 5, so offsets 0, 3, 6
                                            // close the bubble after two advances. A centred
                                            // bubble ends the speech at once; others play the
                                            // closing animation.
                                            if (!isKeyPressed(5) && !isKeyPressed(11)) {
                                                break;
                                            }
                                            playEffect(18);
                                            if ((bubbleFirstLine += 3) >= lineBoundCount >> 1) {
                                                if (bubbleAnchorX < 0) {
                                                    closePopup();
                                                    break;
                                                }
                                                bubblePhase = 3;
                                                bubbleTick = 0;
                                            }
                                            break;
                                        }
                                    case 3:
                                        hudSprite.drawCell(screenGraphics, closeAnim, frame, bubbleLeft, bubbleTop, flip,
                                                0, 0);
                                        // The closing animation ends the speech on its last frame,
                                        // one less than the frame count.
                                        if (hudSprite.getCellCount(closeAnim) - 1 == frame) {
                                            closePopup();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // For the first 2000 after the last life is lost, the screen is painted
                        // black.
                        if (Unit.lifeCount <= 0 && elapsedTime < 2000) {
                            setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                        }
                    }
                    return;
                case 16:
                    updateInfoScreen(phase);
                    return;
                case 20:
                    updateLevelEnd(phase);
                    return;
                case 21:
                    runHelpScreen(phase);
                    return;
                case 22:
                    runPlayMenu(phase);
                    return;
                case 23:
                    runPauseOptions(phase);
                    return;
                case 24:
                    if (phase == 0) {
                        setMenu(8, difficultyMenuItems, 5);
                        setSoftKeys(71, 75, false);
                        // Item 38 is hidden unless gameCompleted or cheatsUnlocked is set.
                        if (!gameCompleted && !cheatsUnlocked) {
                            removeItem(38, false);
                        }
                        dirty = true;
                        // Only a level-select visit loads sprite 64 here.
                        if (inLevel && (sprites[64] == null || sprites[65] == null)) {
                            resourcePath = "/17";
                            openResource("/17");
                            if (sprites[64] == null) {
                                sprites[64] = createLayer(0, 1, true, false);
                            }
                            resourcePath = null;
                            releaseResources();
                        }
                    }
                    if (phase == 1) {
                        moveCursor();
                        int key;
                        // Key 19 goes to state 22. A selection stores the cursor as the
                        // difficulty. From level select it continues to the level list. Otherwise
                        // it starts a new game with 3 lives, and the difficulty is written to save
                        // byte 3 and to the record after the change to the loading screen.
                        if ((key = findReleasedKey()) == 19) {
                            setPendingState(22);
                        } else if (key == 18 || key == 5 || key == 11) {
                            difficulty = cursor;
                            if (inLevel) {
                                setPendingState(7);
                            } else {
                                nextScreen = 15;
                                loadMode = 1;
                                Unit.lifeCount = 3;
                                writeShort(saveBuffer, 19, (short) Unit.lifeCount);
                                setPendingState(4);
                                putByte(saveBuffer, 3, (byte) difficulty);
                                saveRecord("Asterix", saveBuffer);
                            }
                        }
                    }
                    if (phase == 2 && (dirty || resetRequested)) {
                        setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                        if (sprites[65] != null) {
                            sprites[65].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0);
                        }
                        if (!dialogShown) {
                            drawItems(Layout.DIFFICULTY_MENU_Y, 38);
                            sprites[62].setPalette(0);
                            sprites[62].drawText(screenGraphics, getUpperText(36), Layout.screenWidth >> 1,
                                    Layout.DIFFICULTY_TITLE_Y, 3);
                        }
                        dirty = false;
                    }
                    // The cursor is saved in slot 8, and the menu graphics are freed unless level
                    // select still needs them.
                    if (phase == 3) {
                        menuCursors[8] = cursor;
                        if (!inLevel) {
                            sprites[64] = null;
                            sprites[65] = null;
                        }
                    }
                    if (cursor == 0) {
                        lastSoundedCursor = 0;
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Returns a Throwable caught by updateState as an unchecked one for updateState to throw, so
    // updateState needs no throws clause.
    private static RuntimeException rethrow(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return new RuntimeException(throwable.toString());
    }

    // Drops the menu animations (the cursor arrows and mainMenuAnimation)
    // before a level load or gameplay; the menus create them again when they are entered.
    private static void releaseMenuGraphics() {
        for (int n = 0; n < arrows.length; n++) {
            arrows[n] = null;
        }
        mainMenuAnimation = null;
    }

    // Stores a checkpoint for currentLevel at the player's present place: the same save bytes 9
    // to 843 that a checkpoint unit (kind 44) writes and Unit.loadCheckpoint reads back, with byte 27
    // set to currentLevel, then saves the record.
    private static void storeCheckpoint() {
        Unit hero = Unit.player2;
        putByte(saveBuffer, 9, (byte) hero.kind);
        writeInt(saveBuffer, 10, hero.unitFlags);
        writeInt(saveBuffer, 14, hero.behaviorFlags);
        putByte(saveBuffer, 18, (byte) Unit.power);
        writeShort(saveBuffer, 19, (short) Unit.lifeCount);
        writeShort(saveBuffer, 21, (short) Unit.coinCounter);
        writeShort(saveBuffer, 23, (short) Unit.coins);
        writeShort(saveBuffer, 25, (short) Unit.blueScore);
        putByte(saveBuffer, 27, (byte) currentLevel);
        putByte(saveBuffer, 28, (byte) Unit.lifePickups);
        putByte(saveBuffer, 29, (byte) Unit.bonusCount);
        putByte(saveBuffer, 30, (byte) Unit.bonusTotal);
        writeInt(saveBuffer, 32, hero.tileX << 8);
        writeInt(saveBuffer, 36, hero.tileY << 8);
        putByte(saveBuffer, 40, (byte) hero.facing);
        writeShort(saveBuffer, 42, Unit.usedIdCount);
        for (int n = 0; n < 400; n++) {
            writeShort(saveBuffer, 44 + (n << 1), Unit.usedIds[n]);
        }
        saveRecord("Asterix", saveBuffer);
    }

    // Draws the empty gauge, then the full gauge clipped to the share value / max.
    private static void drawMeter(int index, int value, int max) {
        // gaugeData holds five entries per gauge from index: the empty frame, the full frame, a
        // reference x, a reference y and the full fill width. max must be nonzero because it
        // divides.
        sprites[8].drawFrame(screenGraphics,
                gaugeData[index + 0], Layout.screenWidth, Layout.screenHeight - 37, 1, 0, 0);
        // The clip's right edge is always gaugeData[index+2] + 25, and it grows leftward with the
        // fill. For example, with a fill width of 100, value 30 and max 60, the fill is 50, so x =
        // ref - 65 and width = 90.
        setClip(screenGraphics,
                gaugeData[index + 2] - value * gaugeData[index + 4] / max + 40 - 55,
                gaugeData[index + 3] - 37 - 10,
                value * gaugeData[index + 4] / max + 40,
                14);
        sprites[8].drawFrame(screenGraphics,
                gaugeData[index + 1], Layout.screenWidth, Layout.screenHeight - 37, 1, 0, 0);
        // Restores the full-screen clip so that later drawing is not cut to the gauge area.
        setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    /**
     * Has no effect in states 1 and 2, so a hold already in progress is not restarted. A negative
     * timer is raised to 0 and a positive one is kept.
     */
    public static void raiseBandFade() {
        if (bandFadeMode == 2 || bandFadeMode == 1) return;
        bandFadeMode = 2;
        if (bandFade <= 0) bandFade = 0;
    }

    /**
     * Starts state 3 only from states 1 or 2. The timer gets 15 frames on top of the requested
     * time, and all three low bits of dirtyMask are set.
     */
    public static void lowerBandFade(int time) {
        if (bandFadeMode == 3 || bandFadeMode == 0) return;
        bandFadeMode = 3;
        bandFade = time + 15;
        dirtyMask = 7;
    }

    private void runPauseOptions(int phase) {
        int key;

        if (phase == 0) {
            // This menu uses pauseOptionsMenuItems with 5 passed as the count. The cursor and scroll
            // are reset because a new list is loaded.
            setMenu(1, pauseOptionsMenuItems, 5);
            setSoftKeys(71, 75, false);
            transitionDirection = 1;
            transitionTime = 0L;
            dirty = true;
            cursor = 0;
            scrollOffset = 0;
            fullRedraw = true;

            // Makes sure sprites[65] exists. If no resource is selected yet, it selects "/17"
            // first and then builds the layer. Afterwards it clears the selection and releases
            // resources, so these steps must stay in this order.
            if (sprites[64] == null || sprites[65] == null) {
                if (sprites[65] == null) {
                    if (resourcePath == null) {
                        String path1 = "/17";
                        resourcePath = path1;
                        openResource(path1);
                    }
                    sprites[65] = createLayer(1, 1, true, false);
                }
                resourcePath = null;
                releaseResources();
            }

            // Hides entry 74, the entry that asks choice 77 to reset save data, while saveBuffer[7]
            // is -1 and the game is not completed.
            if (saveBuffer[7] == -1 && !gameCompleted) removeItem(74, false);
        }

        if (phase == 3) {
            // Stores the cursor in menuCursors[1] when the screen is left.
            menuCursors[1] = cursor;
        }

        if (phase == 1) {
            // dialogAnswered means a choice has just closed. Its answer is handled once, and
            // transitionTime and transitionDirection are reset before normal input resumes.
            if (dialogAnswered) {
                dialogAnswered = false;
                transitionTime = 0L;
                transitionDirection = 1;

                if (dialogTextId == 77 && dialogChoice == 1) {
                    // A yes to choice 77 wipes the save and shows text 78. It then sets dialogShown,
                    // which stops phase 2 from drawing the menu and heading.
                    resetProgress();
                    showDialog(getUpperText(78));
                    dialogShown = true;

                    if (saveBuffer[7] == -1 && !gameCompleted) {
                        removeItem(74, false);
                        // Entry 74 has just been removed, so the cursor returns to 0 to avoid
                        // pointing past the shortened list.
                        cursor = 0;
                    }
                }
            } else {
                moveCursor();

                // Input code 19 queues screen 12 through transitionStyle 4. Codes 18, 5 and 11
                // activate the highlighted entry.
                if ((key = findReleasedKey()) == 19) {
                    playEffect(11);
                    transitionStyle = 4;
                    nextScreen = 12;
                }

                if (key == 18 || key == 5 || key == 11) {
                    // the low 28 bits of a menu entry hold the item id
                    if ((menuItems[cursor] & 268435455) == 31) {
                        if (soundEnabled) {
                            // Stopping sound 0 is tried only when audio is ready, and any
                            // exception is ignored so that the flag still turns off.
                            if (isAudioPlaying()) {
                                try {
                                    Animation.stop(0);
                                } catch (Exception exception) {
                                }
                            }
                            soundEnabled = false;
                        } else {
                            soundEnabled = true;
                            requestSound(2, false);
                        }
                        // Both flags force a full repaint, so the toggled entry shows its new
                        // state.
                        dirty = true;
                        fullRedraw = true;
                    } else if ((menuItems[cursor] & 268435455) == 30) {
                        if (vibrationEnabled) {
                            vibrationEnabled = false;
                        } else {
                            vibrationEnabled = true;
                            // Turning vibration on stops sound 0 first and ignores failures. The
                            // playEffect(11) call then runs even if stopping fails.
                            try {
                                Animation.stop(0);
                            } catch (Exception exception) {
                            }
                            playEffect(11);
                        }
                        dirty = true;
                        fullRedraw = true;
                    } else if ((menuItems[cursor] & 268435455) == 74) {
                        // Entry 74 does not reset data at once. It opens choice 77, and the result
                        // is applied later in the dialogAnswered branch.
                        transitionStyle = 2;
                        showChoice(77, 0);
                    } else if ((menuItems[cursor] & 268435455) == 7) {
                        helpFromOptions = false;
                        transitionStyle = 4;
                        nextScreen = 21;
                    } else if ((menuItems[cursor] & 268435455) == 8) {
                        transitionStyle = 4;
                        nextScreen = 16;
                    }
                }
            }

            // Runs every update after the cursor may have moved, so the visible window follows the
            // selection.
            updateTransition();
        }

        if (phase == 2) {
            // Full redraw: the screen is cleared to black, every entry is drawn from menuY with a
            // 48-pixel parameter, and text 5 is centred at y 35. Only fullRedraw is cleared here.
            if (fullRedraw || resetRequested) {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);

                if (!dialogShown) {
                    drawItems(Layout.menuY, 48);
                    sprites[62].setPalette(0);
                    sprites[62].drawText(screenGraphics, getUpperText(5),
                            Layout.screenWidth >> 1, 35, 3);
                    setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                }

                fullRedraw = false;
            } else {
                // Partial redraw: only the selection is repainted over the existing frame. dirty
                // is cleared, but fullRedraw is left as it was.
                if (!dialogShown) {
                    drawSelection(Layout.menuY, 48);
                    sprites[62].setPalette(0);
                    sprites[62].drawText(screenGraphics, getUpperText(5),
                            Layout.screenWidth >> 1, 35, 3);
                    setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                }

                dirty = false;
            }
        }
    }

    private void runPauseMenu(int phase) {
        int key;

        if (phase == 0) {
            drawPhaseReset();
            reloadTextFonts();
            // Passes true when the current level matches selectableLevels[3], selectableLevels[4] or
            // selectableLevels[6], and false for any other level.
            reloadFonts(false, currentLevel == selectableLevels[3]
                    || currentLevel == selectableLevels[4]
                    || currentLevel == selectableLevels[6]);

            // Loads sprites[65] from "/17" when it is missing and falls back to createLayer if it
            // is still null. The resource selection is cleared and released afterwards.
            if (sprites[65] == null) {
                String path1 = "/17";
                resourcePath = path1;
                openResource(path1);

                if (sprites[65] == null) {
                    sprites[65] = createLayer(1, 1, true, false);
                }

                resourcePath = null;
                releaseResources();
            }

            setMenu(3, pauseMenuItems, 5);
            setSoftKeys(71, 75, false);
            transitionDirection = 1;
            transitionTime = 0L;

            // The cursor keeps its value only when previousState is 21. Any other previousState puts it
            // back to the first entry.
            if (previousState != 21) {
                cursor = 0;
            }

            dirty = true;
            fullRedraw = true;
        }

        if (phase == 3) {
            // Stops music on exit and ignores exceptions so that teardown continues.
            if (hasSound()) {
                try {
                    Animation.stop(0);
                } catch (Exception exception) {
                }
            }
            menuCursors[3] = cursor;
            // The cursor is remembered in menuCursors[3] only when leaving for screen 21. Every other
            // exit stores 0.
            if (nextScreen != 21) menuCursors[3] = 0;
            pauseMenuOpen = false;
        }

        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                transitionTime = 0L;
                transitionDirection = 1;

                if (dialogTextId == 64 && dialogChoice == 1) {
                    // A yes to choice 64 unloads the loaded block if there is one, sets quitFromPause and
                    // clears the pause. It returns at once, so nothing else runs this frame.
                    if (hasLoadedBlock) unloadOutgoingState();
                    quitFromPause = true;
                    leaveLevel(false);
                    return;
                }

                if (dialogTextId == 67 && dialogChoice == 1) {
                    if (urlSupportEnabled) {
                        try {
                            // A yes to choice 67 runs UrlSupportTask on a separate thread when
                            // urlSupportEnabled is set. This thread then sleeps one second, and an
                            // interruption is ignored. Any failure to start the task also just
                            // returns.
                            Thread bootstrapThread = new Thread(new UrlSupportTask());
                            bootstrapThread.start();
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException exception) {
                            }
                            return;
                        } catch (Exception exception) {
                            return;
                        }
                    }
                } else if (dialogTextId == 66 && dialogChoice == 1) {
                    // A yes to choice 66 saves the settings before setting runState to -1.
                    saveSettings();
                    runState = -1;
                    return;
                } else if (dialogTextId == 34 && dialogChoice == 1) {
                    // A yes to choice 34 releases the block and progress, then drops sprites[65]
                    // and requests garbage collection before loadStage. Selection 15 is set and
                    // forceCheckpoint is marked.
                    if (hasLoadedBlock) unloadOutgoingState();
                    reloadTextFonts();
                    sprites[65] = null;
                    System.gc();
                    loadStage(false);
                    setPendingState(15);
                    forceCheckpoint = true;
                    return;
                }
            } else {
                moveCursor();

                // Codes 18, 5 and 11 activate an entry. Entry 18 and input code 19 both queue
                // screen 15.
                if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                    if ((menuItems[cursor] & 268435455) == 18) {
                        transitionStyle = 4;
                        nextScreen = 15;
                    } else if ((menuItems[cursor] & 268435455) == 31) {
                        // Unlike the pause options screen, this toggle only flips the flag and stops no
                        // sound.
                        if (soundEnabled) {
                            soundEnabled = false;
                        } else {
                            soundEnabled = true;
                        }
                        dirty = true;
                        fullRedraw = true;
                    } else if ((menuItems[cursor] & 268435455) == 30) {
                        if (vibrationEnabled) {
                            vibrationEnabled = false;
                        } else {
                            vibrationEnabled = true;
                        }
                        dirty = true;
                        fullRedraw = true;
                    } else if ((menuItems[cursor] & 268435455) == 7) {
                        helpFromOptions = false;
                        transitionStyle = 4;
                        nextScreen = 21;
                    } else if ((menuItems[cursor] & 268435455) == 19) {
                        // Entries 19, 108, 0 and 9 act only after confirmation. They open choices
                        // 34, 67, 64 and 66, whose yes answers are handled in the dialogAnswered
                        // branch above.
                        transitionStyle = 2;
                        showChoice(34, 0);
                    } else if ((menuItems[cursor] & 268435455) == 109) {
                        helpFromOptions = false;
                        transitionStyle = 4;
                        nextScreen = 23;
                    } else if ((menuItems[cursor] & 268435455) == 108) {
                        transitionStyle = 2;
                        showChoice(67, 0);
                    } else if ((menuItems[cursor] & 268435455) == 0) {
                        transitionStyle = 2;
                        showChoice(64, 0);
                    } else if ((menuItems[cursor] & 268435455) == 9) {
                        transitionStyle = 2;
                        showChoice(66, 0);
                    }
                } else if (key == 19) {
                    transitionStyle = 4;
                    nextScreen = 15;
                }

                updateTransition();
                // Returning here keeps phase 1 from reaching the painting code.
                return;
            }
        }

        if (phase == 2) {
            if (fullRedraw || resetRequested) {
                // The background is frame 2 of sprites[65] and is skipped if that layer was not
                // loaded. The menu is centred on the screen's vertical midpoint.
                if (sprites[65] != null) {
                    sprites[65].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0);
                }

                if (!dialogShown) drawItems(Layout.screenHeight >> 1, 48);

                fullRedraw = false;
            } else {
                if (!dialogShown) {
                    drawSelection(Layout.screenHeight >> 1, 48);
                    setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                }

                dirty = false;
            }
        }
    }

    private static void runHelpScreen(int phase) {
        int key;

        if (phase == 0) {
            // Sets up the help pages: combo starts at 0, and two arrow animations are placed 11
            // pixels in from each side edge, 40 pixels above the middle.
            setSoftKeys(71, -1, false);
            combo = 0;

            if (arrows[0] == null) arrows[0] = new Animation();
            if (arrows[2] == null) arrows[2] = new Animation();

            arrows[0].setSprite(sprites[8]);
            arrows[0].play(22, -1);
            arrows[0].x = 11;
            arrows[0].y = Layout.centerY - 40;
            arrows[2].setSprite(sprites[8]);
            arrows[2].play(24, -1);
            arrows[2].x = Layout.screenWidth - 11;
            arrows[2].y = Layout.centerY - 40;

            // Four animations are created once and reused. Each one is placed at x 50, with its y
            // taken from the matching helpIconY entry.
            for (int i = 0; i < 4; i++) {
                if (rowIcons[i] == null) rowIcons[i] = new Animation();
            }

            rowIcons[0].setSprite(sprites[7]);
            rowIcons[0].play(0, -1);
            rowIcons[0].x = 50;
            rowIcons[0].y = Layout.helpIconY[0];
            rowIcons[2].setSprite(sprites[5]);
            rowIcons[2].play(41, -1);
            rowIcons[2].x = 50;
            rowIcons[2].y = Layout.helpIconY[1];
            rowIcons[3].setSprite(sprites[5]);
            rowIcons[3].play(15, -1);
            rowIcons[3].x = 50;
            rowIcons[3].y = Layout.helpIconY[2];
            rowIcons[1].setSprite(sprites[5]);
            rowIcons[1].play(14, -1);
            rowIcons[1].x = 50;
            rowIcons[1].y = Layout.helpIconY[3];
        }

        if (phase == 3) {
            // The animations are dropped on exit, and phase 0 rebuilds them on the next entry.
            arrows[0] = null;
            arrows[2] = null;

            for (int i = 0; i < 4; i++) {
                rowIcons[i] = null;
            }
        }

        if (phase == 1) {
            // Codes 3 and 10 step back and codes 4 and 12 step forward through pages 0 to 6,
            // wrapping at both ends. For example, going back from page 0 gives 6, and going
            // forward from 6 gives 0.
            if ((key = findReleasedKey()) == 3 || key == 10) {
                playEffect(18);

                if (combo > 0) {
                    combo--;
                } else {
                    combo = 6;
                }

                playEffect(18);
            } else if (key == 4 || key == 12) {
                playEffect(18);

                if (combo < 6) {
                    combo++;
                } else {
                    combo = 0;
                }

                playEffect(18);
            } else if (key == 19) {
                playEffect(11);

                // Input code 19 returns to selection 9 when helpFromOptions is set, to 23 when
                // previousState is 23, and to 12 otherwise.
                if (helpFromOptions) {
                    setPendingState(9);
                } else if (previousState == 23) {
                    setPendingState(23);
                } else {
                    setPendingState(12);
                }
            }

            arrows[0].update(frameDelta);
            arrows[2].update(frameDelta);

            // The four animations are drawn only on page 2, so only that page advances them.
            if (combo == 2) {
                rowIcons[0].update(frameDelta);
                rowIcons[1].update(frameDelta);
                rowIcons[2].update(frameDelta);
                rowIcons[3].update(frameDelta);
            }
        }

        if (phase == 2) {
            if (helpFromOptions) {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            } else {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            }

            // Frame 4 of sprites[65] is the backdrop. This call needs that layer to be non-null,
            // which title and options phase 0 ensure.
            sprites[65].drawFrame(screenGraphics, 4, 0, 0, 0, 0, 0);
            sprites[62].drawText(screenGraphics,
                    getUpperText(helpPageTextIds[combo][0]),
                    Layout.screenWidth >> 1, 4, 1);

            // Every page except 2 and 3 shows its body text, helpPageTextIds[combo][1], in a
            // panel. drawingPanel is true only while that call runs.
            if (combo != 2 && combo != 3) {
                drawingPanel = true;
                drawTextBlock(screenGraphics, sprites[63],
                        getUpperText(helpPageTextIds[combo][1]),
                        Layout.screenWidth >> 1, Layout.centerY - 40,
                        3, 0, Layout.textWidth, 0, 999, 7);
                drawingPanel = false;
            } else if (combo == 2) {
                // rowIcons[0] is moved back to its first row every frame, because the row-3 pass
                // below moves it to a second spot and draws it again.
                rowIcons[0].x = 50;
                rowIcons[0].y = Layout.helpIconY[0];
                rowIcons[0].draw();
                rowIcons[1].draw();
                rowIcons[2].draw();
                rowIcons[3].draw();

                for (int i = 0; i < 4; i++) {
                    sprites[8].drawCell(screenGraphics, 26, 0, 80,
                            Layout.helpCellY[i] - 4, 0, 0, 0);
                    sprites[8].drawCell(screenGraphics, 33, 0,
                            i == 3 ? Layout.TILESIZE_SUBCAT_X[2] : 123,
                            Layout.helpCellY[i] - 4, 0, 0, 0);

                    if (i == 3) {
                        rowIcons[0].x = Layout.TILESIZE_SUBCAT_X[1];
                        rowIcons[0].y = Layout.helpCellY[i] + 8 + 4;
                        rowIcons[0].draw();
                        sprites[8].drawCell(screenGraphics, 26, 0,
                                Layout.TILESIZE_SUBCAT_X[3], Layout.helpCellY[i] - 4, 0, 0, 0);
                        sprites[8].drawFrame(screenGraphics, 24,
                                Layout.TILESIZE_SUBCAT_X[4], Layout.helpCellY[i] - 7, 0, 0, 0);
                        sprites[8].drawFrame(screenGraphics, 23,
                                Layout.TILESIZE_SUBCAT_X[4] + 12, Layout.helpCellY[i] - 7, 0, 0, 0);
                    } else {
                        showLabel(0, getUpperText(41), 160,
                                Layout.helpCellY[i] - 1, 2);
                    }
                }

                sprites[8].drawFrame(screenGraphics, 24, 86, Layout.helpCellY[0] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 23, 98, Layout.helpCellY[0] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 23, 110, Layout.helpCellY[0] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 26, 98, Layout.helpCellY[1] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 24, 98, Layout.helpCellY[2] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 24,
                        Layout.TILESIZE_SUBCAT_X[0] + 12, Layout.helpCellY[3] - 7, 0, 0, 0);
            } else {
                // Page 3 draws two rows shifted 60 pixels down. The connector cell is added only
                // in the second row.
                for (int i = 0; i < 2; i++) {
                    if (i != 0) {
                        sprites[8].drawCell(screenGraphics, 26, 0, 123,
                                Layout.helpCellY[i] - 4 + 60, 0, 0, 0);
                    }

                    sprites[8].drawCell(screenGraphics, 33, 0, 80,
                            Layout.helpCellY[i] - 4 + 60, 0, 0, 0);
                    sprites[8].drawFrame(screenGraphics, 68, 160,
                            Layout.helpIconY[i] + 80, 0, 0, 0);
                }

                sprites[5].drawFrame(screenGraphics, 13, 50,
                        Layout.helpIconY[0] + 60, 0, 0, 0);
                sprites[5].drawFrame(screenGraphics, 11, 50,
                        Layout.helpIconY[1] + 60, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 28, 98,
                        Layout.helpCellY[1] - 7 + 60, 0, 0, 0);
            }

            sprites[63].setPalette(1);
            // Draws the page indicator as frame 80 + combo, centred using the width of frame
            // 80. This assumes every indicator frame has that width.
            sprites[8].drawFrame(screenGraphics, 80 + combo,
                    (Layout.screenWidth >> 1) - (sprites[8].getFrameWidth(80) >> 1),
                    Layout.pageIndicatorY, 0, 0, 0);
            // The arrows are drawn last so that they appear above the page content.
            arrows[0].draw();
            arrows[2].draw();
        }
    }

    /*
     * Drives two screens of a Canvas-based game, each called with a phase number: 0 sets up, 1 updates
     * once per frame, 2 paints, 3 releases, and 4 restarts music on the info screen. Phase 0 must run
     * before phases 1 and 2, because it creates the Animation slots those phases use. Phase 3 sets
     * those slots back to null. Both screens share static state: the sprites table, the graphics
     * target, the dirty flag, previousState, currentLevel, lastUnlockedSlot and the message fields.
     * updateInfoScreen formats, paginates and shows a text that includes the version. updateLevelEnd
     * frees the level, moves progress forward, saves it, and then shows results or moves on to another
     * state.
     */
	// Paged text screen showing the version; phase 0: init, 1: update, 2: paint, 3: release, 4: stop sound
	private static void updateInfoScreen(int phase)
	{
		if (phase == 0)
		{
			// In state 9 no pack is loaded here, so sprites 64 and 65 are used only if an earlier
			// screen loaded them; painting checks slot 65 for null.
			if (previousState == 9)
			{
				setSoftKeys(71, -1, false);
			}
			else
			{
				setSoftKeys(-1, 23, false);
				// resourcePath is set only while the pack is open, and the sprite slots are filled
				// only when empty, so coming back to this screen reuses sprites already loaded.
				resourcePath = "/17";
				openResource("/17");
				if (sprites[64] == null)
				{
					sprites[64] = createLayer(0, 1, true, false);
				}
				if (sprites[65] == null)
				{
					sprites[65] = createLayer(1, 1, true, false);
				}
				resourcePath = null;
				releaseResources();
			}

			// Replaces each "%s" followed by one digit N with args[N]; any other '%' is copied as
			// it is. Example: "v%s0 ok" finds '%' at 1 and digit 0, builds "v"+version, jumps to
			// index 4, finds no more '%' and appends " ok".
			if ((screenText = getUpperText(101)) != null)
			{
				// Replace "%sN" with the N-th argument
				String template = screenText;
				String[] args = { midlet.getAppProperty("MIDlet-Version") };
				String result = "";
				String formatted;
				if (template.indexOf('%') < 0)
				{
					formatted = template;
				}
				else
				{
					int start = 0;
					int pos = 0;
					do
					{
						// A '%' in the last position, or no further '%', ends the loop and copies
						// the rest of the template from start.
						if ((pos = template.indexOf('%', pos)) >= 0 && pos != template.length() - 1)
						{
							if (template.charAt(pos + 1) == 's')
							{
								int argIndex = -1;
								// When "%s" ends the string, argIndex stays -1, so pos moves one
								// step past the '%' and the text stays as it is.
								if (pos + 2 < template.length())
								{
									argIndex = template.charAt(pos + 2) - '0';
								}
								if (argIndex >= 0 && argIndex <= 9)
								{
									result = result + template.substring(start, pos) + args[argIndex];
									pos = start = pos + 3;
								}
								else
								{
									pos++;
								}
							}
							else
							{
								pos++;
							}
						}
						else
						{
							result = result + template.substring(start);
							pos = -1;
						}
					} while (pos >= 0);
					formatted = result;
				}
				screenText = formatted;
			}

			// The version property is read once and cached for every later entry.
			if (appVersion == null)
			{
				appVersion = GloftMOUN.instance.getAppProperty("MIDlet-Version");
			}

			// '*' is replaced with the version string
			int starIndex;
			// Only the first '*' is replaced. For example, "Ver *" becomes "Ver " followed by the
			// version.
			if ((starIndex = screenText.indexOf('*')) >= 0)
			{
				screenText = screenText.substring(0, starIndex) + appVersion
						+ screenText.substring(starIndex + 1, screenText.length());
			}

			// Lines break at '\n' or '^'; the returned count is kept in lineBreakCount for the paging
			// below.
			lineBreakCount = scanDelimiters(screenText, 0, screenText.length(), new char[] { '\n', '^' }, lineBreaks);
			loadStep = Layout.LINE_SPACING;
			// The layout runs only while pageCount is still 0, so the page count stays the same
			// across later entries. Integer division by 8 gives the full pages, and one more page
			// is added when lineBoundCount is not a multiple of 8.
			if (pageCount == 0)
			{
				layoutText(screenText, Layout.screenWidth, sprites[63]);
				pageCount = lineBreakCount / 8 + (lineBoundCount % 8 == 0 ? 0 : 1);
			}
			pageIndex = 0;

			// Only slots 0 and 2 are used. They are left and right arrows placed 40 pixels either
			// side of the centre at ARROW_Y.
			if (arrows[0] == null)
			{
				arrows[0] = new Animation();
			}
			if (arrows[2] == null)
			{
				arrows[2] = new Animation();
			}
			arrows[0].setSprite(sprites[8]);
			arrows[0].play(22, -1);
			arrows[0].x = (Layout.screenWidth >> 1) - 40;
			arrows[0].y = Layout.ARROW_Y;
			arrows[2].setSprite(sprites[8]);
			arrows[2].play(24, -1);
			arrows[2].x = (Layout.screenWidth >> 1) + 40;
			arrows[2].y = Layout.ARROW_Y;

			// Starts track 0 only if it is not already playing, then pauses briefly.
			if (!isPlayingSound0(0))
			{
				requestSound(0, false);
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{
				}
			}
			dirty = true;
		}

		if (phase == 3)
		{
			// After release, phases 1 and 2 would find null players until phase 0 runs again.
			arrows[0] = null;
			arrows[2] = null;
		}

		if (phase == 1)
		{
			// When sound is on and the track has stopped, it checks again after 100 ms and
			// restarts the track only if it is still silent.
			if (soundEnabled && !isPlayingSound0(0))
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{
				}
				if (!isPlayingSound0(0))
				{
					requestSound(0, false);
				}
			}

			int action = findReleasedKey();
			// Outside states 9 and 4, action 18, 5 or 11 leaves for state 6 after clearing
			// lineBreakCount and key state. In state 4, action 18 does not return, so paging and the
			// arrow update still run in this frame.
			if (previousState != 9 && previousState != 4)
			{
				if (action == 18 || action == 5 || action == 11)
				{
					lineBreakCount = 0;
					clearKeyStates();
					menuCursors[0] = 0;
					setPendingState(6);
					return;
				}
			}
			else
			{
				if (action == 19 && previousState == 9)
				{
					playEffect(11);
					lineBreakCount = 0;
					dialogOpen = true;
					clearKeyStates();
					setPendingState(9);
					return;
				}
				if (action == 18 && previousState == 4)
				{
					setPendingState(20);
					infoTextShown = true;
				}
			}

			// Actions 3 and 10 page back; 4 and 12 page forward. Both wrap around: with 3 pages,
			// moving forward from page 2 gives 3, which is past 2, so it goes to 0.
			if (action != 3 && action != 10)
			{
				if (action == 4 || action == 12)
				{
					playEffect(18);
					if (++pageIndex > pageCount - 1)
					{
						pageIndex = 0;
					}
					dirty = true;
				}
			}
			else
			{
				playEffect(18);
				if (--pageIndex < 0)
				{
					pageIndex = pageCount - 1;
				}
				dirty = true;
			}

			arrows[0].update(frameDelta);
			arrows[2].update(frameDelta);
		}

		if (phase == 2)
		{
			// When nothing changed, only the bottom 44 pixels (counter and arrows) are repainted;
			// a full repaint happens when dirty or resetRequested is set.
			if (!dirty && !resetRequested)
			{
				setClip(screenGraphics, 0, Layout.screenHeight - 44, Layout.screenWidth, 44);
			}
			else
			{
				setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
			}

			if (sprites[65] != null)
			{
				sprites[65].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0);
			}

			if (screenText != null)
			{
				drawingPanel = true;
				if (dirty || resetRequested)
				{
					drawTextBlock(screenGraphics, sprites[63], screenText, Layout.screenWidth >> 1, Layout.TEXT_TOP, 3, 0,
							Layout.screenWidth, pageIndex << 3, 8, 3);
				}
				drawingPanel = false;
			}

			// Cleared after painting, so later frames repaint only the footer until a page change
			// sets it again.
			dirty = false;
			sprites[63].setPalette(0);
			// The counter starts at 1, so the second of three pages shows "2/3".
			sprites[63].drawText(screenGraphics, (pageIndex + 1) + "/" + pageCount, Layout.screenWidth >> 1, Layout.ARROW_Y, 3);
			arrows[0].draw();
			arrows[2].draw();
		}

		if (phase == 4)
		{
			try
			{
				// Stops track 0 and starts it again from the beginning; any error from stopping is
				// ignored.
				Animation.stop(0);
			}
			catch (Exception e)
			{
			}
			requestSound(0, false);
		}
	}

	// Level end / results screen; phase 0: init, 1: update, 2: paint, 3: release
	private void updateLevelEnd(int phase)
	{
		if (phase == 0)
		{
			// The level's resources are freed before sprite 65 is loaded from the pack. Then
			// exactly one of four branches runs: all levels done, level skipped, game over (unless
			// loadMode is 1), or normal results.
			releaseLevelData();
			reloadFonts(true, false);
			System.gc();
			try
			{
				Thread.sleep(10L);
			}
			catch (Exception e)
			{
			}

			resourcePath = "/17";
			openResource("/17");
			if (sprites[65] == null)
			{
				sprites[65] = createLayer(1, 1, true, false);
			}
			resourcePath = null;
			releaseResources();

			// Finishing everything sets the game back to level 1 with difficulty 1. The first time,
			// it sets gameCompleted, resets lastUnlockedSlot to 0 and queues the intro message.
			if (finalLevelFinished)
			{
				exiting = false;
				elapsedTime = 0;
				dirty = true;
				currentLevel = 1;
				difficulty = 1;
				if (!gameCompleted)
				{
					lastUnlockedSlot = 0;
					gameCompleted = true;
					introMessagePending = true;
				}
				saveSettings();
			}
			else if (isSkippedLevel())
			{
				// For a skipped level, currentLevel moves forward, and lastUnlockedSlot rises by at
				// most one per step. A second step follows if that level is also skipped. Level 4
				// jumps to 9 and 12 jumps to 13, so 3 becomes 4 and then 9.
				transitionStyle = 1;
				nextScreen = 15;
				loadMode = 1;
				currentLevel++;
				if (lastUnlockedSlot < currentLevel)
				{
					lastUnlockedSlot++;
				}
				if (isSkippedLevel())
				{
					currentLevel++;
					if (lastUnlockedSlot < currentLevel)
					{
						lastUnlockedSlot++;
					}
				}
				if (currentLevel == 4)
				{
					currentLevel = 9;
				}
				else if (currentLevel == 12)
				{
					currentLevel = 13;
				}
				// With exiting set, phase 1 only updates messages and phase 2 draws nothing.
				exiting = true;
			}
			else if (isEarlyLevel() && loadMode != 1)
			{
				// Game over: no softkeys and music 2; phase 1 waits 4 s after
				// Unit.lastActionTime, then moves forward the same way as a skip.
				exiting = false;
				setSoftKeys(-1, -1, false);
				requestSound(2, false);
			}
			else
			{
				exiting = false;
				setSoftKeys(71, 23, false);
				requestSound(2, false);
				// Read before currentLevel is increased, so the results name the level that was
				// just finished.
				chapter = levelChapters[currentLevel];
				// The four players are drawn in the order 0, 2, 3, 1, matching rows 0 to 3 of
				// RESULT_ROW_Y.
				for (int i = 0; i < 4; i++)
				{
					if (rowIcons[i] == null)
					{
						rowIcons[i] = new Animation();
					}
				}

				rowIcons[0].setSprite(sprites[7]);
				rowIcons[0].play(0, -1);
				rowIcons[0].x = 60;
				rowIcons[0].y = Layout.RESULT_ROW_Y[0] + 4;

				rowIcons[2].setSprite(sprites[5]);
				rowIcons[2].play(41, -1);
				rowIcons[2].x = 60;
				rowIcons[2].y = Layout.RESULT_ROW_Y[1];

				rowIcons[3].setSprite(sprites[5]);
				rowIcons[3].play(15, -1);
				rowIcons[3].x = 60;
				rowIcons[3].y = Layout.RESULT_ROW_Y[2];

				rowIcons[1].setSprite(sprites[5]);
				rowIcons[1].play(14, -1);
				rowIcons[1].x = 60;
				rowIcons[1].y = Layout.RESULT_ROW_Y[3];

				currentLevel++;
				// lastUnlockedSlot works as a step counter. Each value rises only when the new level
				// is the one for that step (2, 3, 10, 11, 14, 16) and either gameCompleted is
				// clear or difficulty is not 0. Example: with value 2, finishing level 9 gives
				// level 10, so the value becomes 3.
				switch (lastUnlockedSlot)
				{
					case 0:
						if (currentLevel == 2)
						{
							if (gameCompleted)
							{
								if (difficulty != 0)
								{
									lastUnlockedSlot++;
								}
							}
							else
							{
								lastUnlockedSlot++;
							}
						}
						break;
					case 1:
						if (currentLevel == 3)
						{
							if (gameCompleted)
							{
								if (difficulty != 0)
								{
									lastUnlockedSlot++;
								}
							}
							else
							{
								lastUnlockedSlot++;
							}
						}
						break;
					case 2:
						if (currentLevel == 10)
						{
							if (gameCompleted)
							{
								if (difficulty != 0)
								{
									lastUnlockedSlot++;
								}
							}
							else
							{
								lastUnlockedSlot++;
							}
						}
						break;
					case 3:
						if (currentLevel == 11)
						{
							if (gameCompleted)
							{
								if (difficulty != 0)
								{
									lastUnlockedSlot++;
								}
							}
							else
							{
								lastUnlockedSlot++;
							}
						}
						break;
					case 4:
						if (currentLevel == 14)
						{
							if (gameCompleted)
							{
								if (difficulty != 0)
								{
									lastUnlockedSlot++;
								}
							}
							else
							{
								lastUnlockedSlot++;
							}
						}
						break;
					case 5:
						if (currentLevel == 16 && (!gameCompleted || difficulty != 0))
						{
							lastUnlockedSlot++;
						}
						break;
					default:
						break;
				}

				// After the unlock check, one skipped level is passed over and the 4→9 and 12→13
				// jumps are applied.
				if (isSkippedLevel())
				{
					currentLevel++;
				}
				if (currentLevel == 4)
				{
					currentLevel = 9;
				}
				else if (currentLevel == 12)
				{
					currentLevel = 13;
				}
			}
			// Runs for every branch, so the all-levels-done branch saves twice.
			saveSettings();
		}

		if (phase == 1)
		{
			if (exiting)
			{
				updateTransition();
				return;
			}

			// A confirmed message is handled before any other input. Message 84 goes to state 6
			// unless the ending was reached. Message 106 with choice 1 frees level data, clears
			// sprites 0–20 except 5, 7 and 8, and clears sprite 58, then returns to the menu.
			if (dialogAnswered)
			{
				dialogAnswered = false;
				transitionTime = 0L;
				transitionDirection = 1;
				if (dialogTextId == 84)
				{
					if (operatorLinkEnabled)
					{
						clearKeyStates();
						return;
					}
					playEffect(11);
					setPendingState(6);
					dirty = true;
					return;
				}
				if (operatorLinkEnabled && dialogTextId == 106 && dialogChoice == 1)
				{
					clearKeyStates();
					releaseLevelData();
					for (int i = 0; i < 21; i++)
					{
						if (i != 8 && i != 5 && i != 7)
						{
							sprites[i] = null;
						}
					}
					for (int i = 0; i < 1; i++)
					{
						Animation.reset();
					}
					sprites[58] = null;
					resetMenu();
					try
					{
						Animation.stop(0);
					}
					catch (Exception e)
					{
					}
					setPendingState(6);
					dirty = true;
					return;
				}
			}

			if (finalLevelFinished)
			{
				// State 16 enters this path without a key press. If the intro text has not been
				// shown yet, it goes to state 4 with 16 as the return screen.
				if (isKeyJustReleased(18) || previousState == 16)
				{
					playEffect(11);
					if (!infoTextShown)
					{
						loadMode = 2;
						nextScreen = 16;
						setPendingState(4);
						return;
					}
					if (!introMessagePending)
					{
						// At the ending, message 106 is wrapped to screenWidth - 22. measureText
						// must run before dialogTextHeight is read from BitmapFont.textHeight.
						if (operatorLinkEnabled)
						{
							transitionDirection = 1;
							transitionTime = 0L;
							setSoftKeys(-1, 75, false);
							dialogKind = 0;
							dialogTextId = 106;
							dialogText = getUpperText(106);
							screenText = sprites[62].wrapText(dialogText, Layout.screenWidth - 22);
							sprites[62].measureText(screenText, null);
							dialogTextHeight = BitmapFont.textHeight;
							dirty = true;
							viewChanged = true;
							dialogKind = 2;
							dialogShown = true;
							dirty = true;
							clearKeyStates();
							return;
						}
						if (previousState == 16)
						{
							setPendingState(6);
							dirty = true;
							return;
						}
						loadMode = 2;
						nextScreen = 16;
						setPendingState(4);
						dirty = true;
						return;
					}

					// Shows the intro message 84 once, then resets stats and restarts the campaign
					// at level 1 with difficulty 1.
					introMessagePending = false;
					transitionDirection = 1;
					transitionTime = 0L;
					dialogKind = 0;
					dialogTextId = 84;
					dialogText = getUpperText(84);
					screenText = sprites[62].wrapText(dialogText, Layout.MESSAGE_WIDTH - 20);
					sprites[62].measureText(screenText, null);
					dialogTextHeight = BitmapFont.textHeight;
					dirty = true;
					viewChanged = true;
					dialogShown = true;
					dirty = true;
					Unit.resetGame();
					gameCompleted = true;
					lastUnlockedSlot = 0;
					currentLevel = 1;
					difficulty = 1;
					saveSettings();
				}
			}
			else if (isEarlyLevel() && loadMode != 1)
			{
				// A 4000 ms wait from the level end time before moving on by itself.
				if (System.currentTimeMillis() - Unit.lastActionTime > 4000L)
				{
					transitionStyle = 1;
					nextScreen = 15;
					loadMode = 1;
					currentLevel++;
					if (lastUnlockedSlot < currentLevel)
					{
						lastUnlockedSlot++;
					}
					if (isSkippedLevel())
					{
						currentLevel++;
						if (lastUnlockedSlot < currentLevel)
						{
							lastUnlockedSlot++;
						}
					}
					if (currentLevel == 4)
					{
						currentLevel = 9;
					}
					else if (currentLevel == 12)
					{
						currentLevel = 13;
					}
					// The level load reads the level back from save byte 7.
					saveSettings();
					exiting = true;
				}
			}
			else
			{
				rowIcons[0].update(frameDelta);
				rowIcons[2].update(frameDelta);
				rowIcons[3].update(frameDelta);
				rowIcons[1].update(frameDelta);
				int action;
				// Action 18 sets the return fields and saves without calling setPendingState here; action
				// 19 goes to state 4, which returns to screen 6.
				if ((action = findReleasedKey()) == 18)
				{
					if (hasSound())
					{
						Animation.stop(0);
					}
					playEffect(11);
					transitionStyle = 1;
					nextScreen = 15;
					loadMode = 1;
					saveSettings();
				}
				else if (action == 19)
				{
					Animation.stop(0);
					playEffect(11);
					saveSettings();
					loadMode = 2;
					nextScreen = 6;
					setPendingState(4);
				}
			}
			updateTransition();
		}

		if (phase == 2)
		{
			// Skipped results paint nothing, so the previous frame stays on screen.
			if (exiting)
			{
				return;
			}

			setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
			if (finalLevelFinished)
			{
				if (!infoTextShown)
				{
					setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
					// While elapsedTime is below 4000, a black screen with frame 4 of sprite 65 and
					// text 81 is shown.
					if (elapsedTime < 4000)
					{
						requestSound(2, false);
						setSoftKeys(-1, 23, false);
						setClip(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
						screenGraphics.setColor(0);
						fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
						sprites[65].drawFrame(screenGraphics, 4, 0, 0, 0, 0, 0);
						sprites[62].drawTextLines(screenGraphics, getUpperText(81), Layout.screenWidth >> 1, Layout.screenHeight >> 1, 3);
					}
					else if (dialogTextId == 84)
					{
						sprites[62].drawText(screenGraphics, getUpperText(82), Layout.screenWidth >> 1, 8, 1);
					}
				}
			}
			else
			{
				// A fixed background fill. On game over only the title is drawn, lower down at
				// FAIL_TEXT_Y.
				screenGraphics.setColor(1973790);
				fillRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
				if (isEarlyLevel() && loadMode != 1)
				{
					sprites[62].drawText(screenGraphics, getUpperText(42), Layout.screenWidth >> 1, Layout.FAIL_TEXT_Y, 1);
				}
				else
				{
					sprites[62].drawText(screenGraphics, getUpperText(42), Layout.screenWidth >> 1, 4, 1);
					sprites[63].setPalette(1);
					// Name texts start at id 110, so chapter 1 shows text 110.
					sprites[63].drawText(screenGraphics, getUpperText(110 + (chapter - 1)), Layout.screenWidth >> 1, 31, 1);

					// Each result row: icon, separator and a three-digit value
					rowIcons[0].draw();
					// Each value is drawn as three digits using frames 23 + digit, 12 pixels
					// apart. For example, 47 gives frames 23, 27 and 30, so the range is 0 to 999.
					sprites[8].drawCell(screenGraphics, 26, 0, 113, Layout.RESULT_DIGIT_Y[0] + 3, 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.coins / 100, Layout.DIGIT_X, Layout.RESULT_DIGIT_Y[0], 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.coins % 100 / 10, Layout.DIGIT_X + 12, Layout.RESULT_DIGIT_Y[0], 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.coins % 10, Layout.DIGIT_X + 24, Layout.RESULT_DIGIT_Y[0], 0, 0, 0);

					rowIcons[2].draw();
					sprites[8].drawCell(screenGraphics, 26, 0, 113, Layout.RESULT_DIGIT_Y[1] + 3, 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.bonusTotal / 100, Layout.DIGIT_X, Layout.RESULT_DIGIT_Y[1], 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.bonusTotal % 100 / 10, Layout.DIGIT_X + 12, Layout.RESULT_DIGIT_Y[1], 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.bonusTotal % 10, Layout.DIGIT_X + 24, Layout.RESULT_DIGIT_Y[1], 0, 0, 0);

					rowIcons[3].draw();
					sprites[8].drawCell(screenGraphics, 26, 0, 113, Layout.RESULT_DIGIT_Y[2] + 3, 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.lifePickups / 100, Layout.DIGIT_X, Layout.RESULT_DIGIT_Y[2], 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.lifePickups % 100 / 10, Layout.DIGIT_X + 12, Layout.RESULT_DIGIT_Y[2], 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.lifePickups % 10, Layout.DIGIT_X + 24, Layout.RESULT_DIGIT_Y[2], 0, 0, 0);

					rowIcons[1].draw();
					sprites[8].drawCell(screenGraphics, 26, 0, 113, Layout.RESULT_DIGIT_Y[3] + 3, 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.blueScore / 100, Layout.DIGIT_X, Layout.RESULT_DIGIT_Y[3], 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.blueScore % 100 / 10, Layout.DIGIT_X + 12, Layout.RESULT_DIGIT_Y[3], 0, 0, 0);
					sprites[8].drawFrame(screenGraphics, 23 + Unit.blueScore % 10, Layout.DIGIT_X + 24, Layout.RESULT_DIGIT_Y[3], 0, 0, 0);
				}
			}
		}

		if (phase == 3)
		{
			// After release, the result players and sprite 65 are gone until phase 0 loads them
			// again.
			for (int i = 0; i < 4; i++)
			{
				rowIcons[i] = null;
			}
			sprites[65] = null;
		}
	}

	// Sets every saved menu cursor (menuCursors) back to 0, so each menu opens on its first item.
	private static void resetMenu()
	{
		for (int i = 0; i < menuCursors.length; i++)
		{
			menuCursors[i] = 0;
		}
	}

    /**
     * Phase 0 sets up the screen, phase 1 handles input and phase 2 draws; any other phase value
     * does nothing.
     */
    private void runPlayMenu(int phase) {
        if (phase == 0) {
            setMenu(9, playMenuItems, 5);
            setSoftKeys(71, 75, false);
            if (saveBuffer[7] == -1) {
                removeItem(4, false);
            }
            // Forces phase 2 to draw at least once after setup.
            dirty = true;
        }

        if (phase == 1) {
            // Clearing dialogAnswered means this branch runs only once each time the flag is set.
            if (dialogAnswered) {
                dialogAnswered = false;
                transitionTime = 0L;
                transitionDirection = 1;
                if (dialogTextId == 63 && dialogChoice == 1) {
                    putByte(saveBuffer, 27, (byte) -1);
                    currentLevel = -1;
                    setDefaults();
                    inLevel = false;
                    currentLevel = 1;
                    keepLevelState = false;
                    nextScreen = 15;
                    loadMode = 1;
                    setPendingState(4);
                    return;
                }
            } else {
                // match the entered keys against the two key sequences
                checkCodes: {
                    int key = findReleasedKey();
                    if (key == cheatCodeA[cheatCodeAProgress]) {
                        cheatCodeAProgress++;
                        if (cheatCodeAProgress == cheatCodeA.length) {
                            cheatCodeAProgress = 0;
                            // cheatsUnlocked stays set, so this dialog shows only the first time
                            // sequence A completes.
                            if (!cheatsUnlocked) {
                                transitionStyle = 2;
                                showDialog(getUpperText(87));
                                cheatsUnlocked = true;
                            }
                            break checkCodes;
                        }
                    } else if (key != -1) {
                        cheatCodeAProgress = 0;
                    }
                    if (key == cheatCodeB[cheatCodeBProgress]) {
                        cheatCodeBProgress++;
                        if (cheatCodeBProgress == cheatCodeB.length) {
                            cheatCodeBProgress = 0;
                            transitionStyle = 2;
                        }
                    } else if (key != -1) {
                        cheatCodeBProgress = 0;
                    }
                }
                // While cheatsUnlocked is set, this runs on every frame; the mask clears the sign bit,
                // so 0x80000001 becomes 1.
                if (cheatsUnlocked) {
                    lastUnlockedSlot = 6;
                    menuItems[1] &= 0x7FFFFFFF;
                }

                moveCursor();
                // The key is read again after moveCursor rather than reused from the sequence
                // check.
                int key = findReleasedKey();
                if (key == 19) {
                    setPendingState(6);
                }
                // The low 28 bits of menuItems[cursor] pick the action. Action 1 asks for
                // confirmation when save byte 7 is not -1 or gameCompleted is set, and otherwise
                // starts level 1 at once. Action 4 starts with inLevel set and menuCursors[8] zeroed.
                if (key == 18 || key == 5 || key == 11) {
                    if ((menuItems[cursor] & 0xFFFFFFF) == 1) {
                        if (saveBuffer[7] != -1 || gameCompleted) {
                            transitionStyle = 2;
                            showChoice(63, 0);
                        } else {
                            currentLevel = 1;
                            keepLevelState = false;
                            inLevel = false;
                            transitionStyle = 1;
                            nextScreen = 15;
                            loadMode = 1;
                        }
                    } else if ((menuItems[cursor] & 0xFFFFFFF) == 4) {
                        keepLevelState = false;
                        inLevel = true;
                        menuCursors[8] = 0;
                        setPendingState(24);
                    }
                }
                updateTransition();
            }
            // lastSoundedCursor is reset whenever the cursor is on the first entry.
            if (cursor == 0) {
                lastSoundedCursor = 0;
            }
        }

        if (phase == 2) {
            // Draws when asked or while resetRequested holds; dirty is cleared afterwards, so
            // later frames draw only if resetRequested stays true.
            if (dirty || resetRequested) {
                int screenWidth1 = Layout.screenWidth;
                int screenHeight1 = Layout.screenHeight;
                // Resets the clip to the whole screen so an earlier clip cannot cut off the
                // background.
                setClip(screenGraphics, 0, 0, screenWidth1, screenHeight1);

                // While dialogShown is set nothing is drawn here, but dirty is still cleared.
                if (!dialogShown) {
                    if (sprites[65] != null) {
                        sprites[65].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0);
                    }
                    drawItems(Layout.itemsY, 38);
                    sprites[62].setPalette(0);
                    sprites[62].drawText(GameController.screenGraphics,
                            getUpperText(107),
                            Layout.screenWidth >> 1, Layout.titleY, 3);
                }
                dirty = false;
            }
        }
    }

    /**
     * Counting pass only: a record with count n takes 1 + 2n bytes. Records with header 101 add to
     * scriptCount, headers of 110 or more add to scriptStepCount, and other records are skipped.
     * Counts are added to rather than reset, which lets loadLevel total two entries.
     */
    private static void scanRecords(byte[] records) {
        int length = records.length;
        short i = 0;

        while (i < length) {
            short h[] = new short[records[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(records, i);
            }

            if (h[0] == 101) {
                scriptCount++;
                continue;
            }

            if (h[0] >= 110) {
                scriptStepCount++;
            }
        }
    }

    /**
     * Fill pass for script records. A 101 record opens a script at the current step count and sets
     * the previous script's length. For example, scripts opening at offsets 0 and 4 give
     * scriptLengths[0] = 4. Headers 102 to 109 are ignored, and the last script's length is set by
     * loadLevel.
     */
    private static void storeRecord(short[] header) {
        if (header[0] == 101) {
            scriptGroupIds[scriptCount] = header[1];
            scriptStarts[scriptCount] = scriptStepCount;
            if (scriptCount > 0) {
                scriptLengths[scriptCount - 1] = scriptStepCount - scriptStarts[scriptCount - 1];
            }
            scriptCount++;
        } else if (header[0] >= 110) {
            scriptSteps[scriptStepCount++] = header;
        }
    }

    /**
     * The first script from sharedScriptCount onward whose group matches wins; returns false with no cursor
     * change when none does, and otherwise returns runScript's result.
     */
    static boolean startScript(int group) {
        int index = -1;

        for (int i = sharedScriptCount; i < scriptGroupIds.length; i++) {
            if (scriptGroupIds[i] == group) {
                index = i;
                break;
            }
        }
        if (index < 0) return false;

        curScript = index;
        curOffset = scriptStarts[curScript];
        curRemaining = scriptLengths[curScript];
        return runScript();
    }

    /**
     * scriptIndex must be a valid script index; unlike startScript, shared scripts below sharedScriptCount
     * can be run.
     */
    static boolean startScriptAt(int scriptIndex) {
        curScript = scriptIndex;
        curOffset = scriptStarts[curScript];
        curRemaining = scriptLengths[curScript];
        return runScript();
    }

    /**
     * Runs steps below 170 back to back. When it reaches a step of 170 or more it applies that
     * step, leaves the cursor on it, sets playMode to 1 and returns false. It returns true only
     * when every step has been used. For steps 110, 112, 170, the first two run, curRemaining
     * drops from 3 to 1, and the third is applied. Steps whose entity is missing, and unknown
     * opcodes, are still consumed.
     */
    private static boolean runScript() {
        boolean running = false;
        short[] data = scriptSteps[curOffset];
        int opcode = data[0];
        while (curRemaining > 0 && opcode < 170) {
            switch (opcode) {
                case 111: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null) {
                        if (unit.animation != null)
                            unit.animation.play(data[5], data[6]);
                        if (unit.script != null)
                            unit.setScript(unit.script, 1);
                    }
                    break;
                }
                case 110: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null && unit.animation != null)
                        unit.animation.play(data[5], data[6]);
                    break;
                }
                case 112: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null)
                        unit.tryAction(data[5] << 16, data[6], 0);
                    break;
                }
                case 113: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null)
                        unit.addFlags(data[5]);
                    break;
                }
                case 114: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null)
                        unit.clearFlags(data[5]);
                    break;
                }
                case 115: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null)
                        unit.addBehavior(data[5]);
                    break;
                }
                case 116: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null)
                        unit.clearBehavior(data[5]);
                    break;
                }
                case 117: {
                    // data[4] of 0 selects kind1Player; any other value selects kind2Player.
                    if (data[4] == 0)
                        Unit.switchPlayer(Unit.kind1Player);
                    else
                        Unit.switchPlayer(Unit.kind2Player);
                    break;
                }
                case 118: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null)
                        unit.moveTo(data[5] << 16, data[6]);
                    break;
                }
                case 119: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null)
                        unit.attributes[data[5]] = -1;
                    break;
                }
            }
            curRemaining--;
            curOffset++;
            // The next record is loaded only while steps remain, so reads never go past the
            // script's slice.
            if (curRemaining > 0) {
                data = scriptSteps[curOffset];
                opcode = data[0];
            }
        }
        // Opcode 171 takes an absolute target from the record. Opcode 172 takes a target relative
        // to the unit's tile and does nothing if the unit is missing. When totalTicks is positive,
        // the step is the distance times 256 divided by totalTicks/frameDelta steps: distance 100,
        // totalTicks 40 and frameDelta 2 give 20 steps and 25600/20 = 1280. totalTicks below
        // frameDelta takes one step. Otherwise a fixed speed times 256 is used, with the sign
        // taken from the direction.
        if (curRemaining > 0) {
            switch (opcode) {
                case 170: // 0xAA
                    applyCommand(data);
                    break;
                case 172: // 0xAC
                case 171: // 0xAB
                    int targetX;
                    int targetY;
                    int speedX;
                    int speedY;
                    int totalTicks;
                    if (data[0] == 171) {
                        targetX = data[4];
                        targetY = data[5];
                        totalTicks = data[6];
                        speedX = data[7];
                        speedY = data[8];
                    } else {
                        Unit unit = Unit.findEntity(data[4], false);
                        if (unit == null)
                            break;
                        targetX = unit.tileX - (data[5]);
                        targetY = unit.tileY - (data[6]);
                        totalTicks = data[7];
                        speedX = data[8];
                        speedY = data[9];
                    }
                    if (totalTicks > 0) {
                        int totalStep = Math.max(1, totalTicks / frameDelta);
                        Unit.cameraSpeedX = ((targetX - Unit.cameraX) << 8) / totalStep;
                        Unit.cameraSpeedY = ((targetY - Unit.cameraY) << 8) / totalStep;
                    } else {
                        Unit.cameraSpeedX = Unit.sign(targetX - Unit.cameraX) * (speedX << 8);
                        Unit.cameraSpeedY = Unit.sign(targetY - Unit.cameraY) * (speedY << 8);
                    }
                    // Steps smaller than 256 are raised to magnitude 256 with their sign kept, so
                    // 100 becomes 256.
                    if (Math.abs(Unit.cameraSpeedX) < 256)
                        Unit.cameraSpeedX = Unit.sign(Unit.cameraSpeedX) << 8;
                    if (Math.abs(Unit.cameraSpeedY) < 256)
                        Unit.cameraSpeedY = Unit.sign(Unit.cameraSpeedY) << 8;
                    break;
            }
            playMode = 1;
        } else {
            running = true;
        }

        return running;
    }

    /**
     * The frame is set only if it differs from the current one, so repeated calls do not restart
     * the animation. A missing unit or animation counts as done.
     */
    private static boolean applyCommand(short[] step) {
        Unit unit = Unit.findEntity(step[4], false);
        if (unit != null && unit.animation != null) {
            if (unit.animation.animId != step[5])
                unit.animation.play(step[5], step[6]);
            return unit.animation.isFinished();
        }
        return true;
    }

    /**
     * Linear search over the area ids loaded by loadLevel; a result i addresses areaBounds[i << 2]
     * to [(i << 2) + 3], and -1 means not found.
     */
    static int indexOfArea(int areaId) {
        for (int i = 0; i < areaCount; i++) {
            if (areaIds[i] == areaId) {
                return i;
            }
        }
        return -1;
    }

    private static void loadLevel(int id) {
        BitmapFont.initCacheSlot(1, 45);
        byte[] sharedRecords = loadEntryBytes(8);
        scriptCount = 0;
        scriptStepCount = 0;
        // Entry 8 is counted first and its script count saved as sharedScriptCount, then the level entry is
        // added on top.
        scanRecords(sharedRecords);
        sharedScriptCount = scriptCount;
        scanRecords(loadEntryBytes(id));

        scriptStarts = new int[scriptCount];
        scriptGroupIds = new int[scriptCount];
        scriptLengths = new int[scriptCount];
        scriptSteps = new short[scriptStepCount][];
        scriptCount = 0;
        scriptStepCount = 0;

        // Entry 8 must also be filled first so that shared scripts take indexes below sharedScriptCount and
        // level scripts follow from there.
        sharedRecords = loadEntryBytes(8);
        for (short i = 0; i < sharedRecords.length; ) {
            short[] h = new short[sharedRecords[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(sharedRecords, i);
            }
            if (h[0] >= 101) {
                storeRecord(h);
            }
        }

        byte[] levelRecords = loadEntryBytes(id);

        // Area records are counted in a separate pass because the arrays need their size before
        // the fill pass.
        areaCount = 0;
        for (short i = 0; i < levelRecords.length; ) {
            short[] h = new short[levelRecords[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(levelRecords, i);
            }
            if (h[0] == 90) {
                areaCount++;
            }
        }

        areaBounds = new int[areaCount << 2];
        areaIds = new int[areaCount];
        areaCount = 0;
        for (short i = 0; i < levelRecords.length; ) {
            short[] h = new short[levelRecords[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(levelRecords, i);
            }
            if (h[0] == 90) {
                areaIds[areaCount] = h[1];
                areaBounds[(areaCount << 2)] = h[2];
                areaBounds[(areaCount << 2) + 1] = h[3];
                // Example: record (90, id, 10, 20, 30, 5) stores 10, 20, 40, 25.
                areaBounds[(areaCount << 2) + 2] = areaBounds[(areaCount << 2)] + h[4];
                areaBounds[(areaCount << 2) + 3] = areaBounds[(areaCount << 2) + 1] + h[5];
                areaCount++;
            }
        }

        for (short i = 0; i < levelRecords.length; ) {
            short[] h = new short[levelRecords[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(levelRecords, i);
            }
            // Records other than area and script records become definitions keyed by h[1]. A
            // duplicate key overwrites the map entry, but both records stay in the table. The
            // table needs the array allocated by resetCaches. mapCommandKind may rewrite h in
            // place, and the map and table see the change.
            if (h[0] != 90) {
                if (h[0] >= 101) {
                    storeRecord(h);
                } else {
                    entityDefMap.put(new Integer(h[1]), h);
                    entityDefs[entityDefCount++] = h;
                    int slot = mapCommandKind(h);
                    spriteLoadMask |= toFlagBits(slot);
                }
            }
        }

        // Closes the last script, whose length cannot be set by a following 101 record.
        if (scriptCount > 0) {
            scriptLengths[scriptCount - 1] = scriptStepCount - scriptStarts[scriptCount - 1];
        }
        // buildSpriteTable numbers its generated copies upward from this value.
        nextGeneratedId = 2000;
    }

    /**
     * Opcode 0 takes its sprite slot from ins[7]. Opcodes below 91 look up kindSprites, but an opcode 6
     * record whose ins[16] is 62 or 63 looks up that value instead. Opcodes 91 and above return
     * -1. Both forms are then stored as opcode 6 with ins[16] = 62 or 63; for example, a record
     * with ins[0] = 62 becomes ins[0] = 6, ins[16] = 62.
     */
    public static int mapCommandKind(short[] ins) {
        int slot = -1;
        short opcode = ins[0];
        if (opcode == 0) {
            slot = ins[7];
        } else if (opcode < 91) {
            if (ins[0] == 6 && (ins[16] == 62 || ins[16] == 63)) {
                opcode = ins[16];
            }
            slot = kindSprites[opcode];
        }
        if (opcode == 62 || opcode == 63) {
            ins[16] = opcode;
            ins[0] = 6;
        }

        return slot;
    }

    /**
     * Slot -1 gives no bits; otherwise bit n is set, and slots 2 and 3 also add 256 and 128, so n
     * = 2 gives 4 | 256 = 260.
     */
    private static long toFlagBits(int n) {
        long bits = 0;
        if (n != -1) {
            bits = 1L << n;
        }
        if (n == 2) {
            bits |= 256;
        } else if (n == 3) {
            bits |= 128;
        }
        return bits;
    }

    private static void resetCaches() {
        // Fixed room for 1000 definitions, which must hold both loaded records and the copies
        // buildSpriteTable adds.
        entityDefs = new short[1000][];
        entityDefMap.clear();
        cache.clear();
        entityDefCount = 0;
        spriteLoadMask = 320L;
        // Saved unit lists are wiped only when the stage is not loaded with keepState.
        if (!keepLevelState) {
            Unit.usedIdCount = 0;
            for (int i = 0; i < 400; i++) {
                Unit.usedIds[i] = 0;
            }
            for (int i = 0; i < 10; i++) {
                Unit.checkpointIds[i] = 0;
            }
            Unit.checkpointCount = 0;
        }
    }

    /**
     * Leaves entityDefs null, so resetCaches has to run before anything fills the table again.
     */
    private static void releaseLevelData() {
        Unit.releaseAll();
        entityDefMap.clear();
        cache.clear();
        entityDefs = null;
        entityDefCount = 0;
        nextGeneratedId = 0;
        Unit.kind1Player = null;
        Unit.kind2Player = null;
        Unit.defaultZone = null;
        Unit.cameraOwner = null;
    }

    /**
     * keepLevelState holds keepState for resetCaches and finishStage and is cleared at the end of
     * finishStage. The level entry is levelEntryIds[currentLevel] and its blocks are in the next entry.
     * Release must come before resetCaches, which must come before loadLevel; buildSpriteTable
     * needs the parsed table, and finishStage needs the units it creates.
     */
    private static void loadStage(boolean keepState) {
        keepLevelState = keepState;
        if (!keepState) {
            Unit.clearCheckpoint();
        }
        releaseLevelData();
        // The second argument is true only for the three levels held in selectableLevels[3], [4] and
        // [6].
        reloadFonts(false, currentLevel == selectableLevels[3] ||
                currentLevel == selectableLevels[4] ||
                currentLevel == selectableLevels[6]);
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        resetCaches();
        resourcePath = "/9";
        openResource("/9");
        loadLevel(levelEntryIds[currentLevel]);
        parseBlocks(loadEntryBytes(levelEntryIds[currentLevel] + 1));
        resourcePath = null;
        releaseResources();
        System.gc();

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        buildSpriteTable();
        finishStage();

        Unit.power = 5;
        Unit.reset();
    }

    /**
     * Expands each opcode 16 or 42 definition that is not 1×1 into a grid. The outer loop runs
     * def[7] times and the inner loop def[8] times, and the original record stays as cell (0,0).
     * For example, def[7] = 2 and def[8] = 3 give 6 cells and 5 copies. Each copy is one short
     * longer, gets a new id from nextGeneratedId and has bit 0x4000 set in field 4. At most 100
     * definitions can be expanded.
     */
    private static void buildSpriteTable() {
        int[] indices = new int[100];
        int count = 0;
        // Uses entityDefCount before any copies are added, so copies are never expanded again.
        for (int i = 0; i < entityDefCount; i++) {
            short[] def = entityDefs[i];
            if (def != null && (def[0] == 16 || def[0] == 42)) {
                if (def[7] != 1 || def[8] != 1) {
                    indices[count++] = i;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            short[] def = entityDefs[indices[i]];
            if (def == null) continue;

            short cols = def[7];
            short rows = def[8];
            for (short row = 0; row < cols; row++) {
                for (short col = 0; col < rows; col++) {
                    if (row == 0 && col == 0) continue;
                    short[] copy = new short[def.length + 1];
                    System.arraycopy(def, 0, copy, 0, def.length);
                    copy[2] = (short) (def[2] + row * def[9] + col * def[12]);
                    copy[3] = (short) (def[3] + col * def[10] + row * def[11]);
                    copy[1] = nextGeneratedId++;
                    copy[4] |= 0x4000;
                    entityDefMap.put(new Integer(copy[1]), copy);
                    entityDefs[entityDefCount++] = copy;
                }
            }
        }
        // Every definition, copies included, becomes a Unit. Only opcodes 2 and 3 are added with
        // addEntity; the rest have bit 0x1000 cleared after their unit is made.
        for (int i = 0; i < entityDefCount; i++) {
            short[] def = entityDefs[i];
            if (def == null) continue;
            Unit entity = Unit.fromAttributes(def);
            if (def[0] == 2 || def[0] == 3) {
                Unit.addEntity(entity);
            } else {
                def[4] &= ~0x1000;
            }
        }
        Unit current = Unit.firstSprite;
        while (current != null) {
            if (current.kind == 26 && current.hasFlag(4)) {
                // The walk moves to the next unit before destroy, so it carries on from the saved
                // successor.
                Unit toRemove = current;
                current = current.nextUnit;
                toRemove.destroy();
                continue;
            }
            current = current.nextUnit;
        }
        // getDefaultZone must return a unit here, or the call on the next line throws.
        Unit.cameraOwner = Unit.getDefaultZone();
        Unit.cameraOwner.addFlags(1 << 24);
        debugMode = false;
    }

    /**
     * A stage with keepState whose level matches save byte 27 restores the saved level and replays
     * the units listed in usedIds. A stage with keepState on another level keeps Unit.lifeCount
     * across loadSettings, or zeroes counters when inLevel is set. A stage without keepState
     * starts fresh with lifeCount 3 when inLevel or restartAfterGameOver is set, and otherwise loads settings if
     * save byte 7 is not -1.
     */
    private static void finishStage() {
        Unit.kind1Hidden = false;
        Unit.touchingRival = false;
        dirtyMask = 7;
        forceDraw = true;
        Unit.updateAll(true);
        Unit.resetGame();

        if (keepLevelState) {
            if (saveBuffer[27] == currentLevel) {
                Unit.loadCheckpoint();
                for (int i = 0; i < Unit.usedIdCount; i++) {
                    Unit actor = Unit.findEntity(Unit.usedIds[i], false);
                    if (actor == null) {
                        continue;
                    }
                    // Saved units of kind 24 are sent action 1002; the others are dropped from
                    // cache by unitId.
                    if (actor.kind == 24) {
                        actor.tryAction(0, 1002, 0);
                    } else {
                        cache.remove(new Integer(actor.unitId));
                    }
                }
            } else {
                if (inLevel) {
                    Unit.coinCounter = 0;
                    Unit.bonusCount = 0;
                } else {
                    int savedLives = Unit.lifeCount;
                    loadSettings();
                    Unit.lifeCount = savedLives;
                }
                if (gameState == 15) {
                    resetView();
                }
            }
        } else {
            if (inLevel || restartAfterGameOver) {
                Unit.lifeCount = 3;
                Unit.coinCounter = 0;
                Unit.bonusCount = 0;
                restartAfterGameOver = false;
            } else {
                if (saveBuffer[7] != -1) {
                    loadSettings();
                }
            }
        }
        // Takes shownLives from lifeCount after every restore path has set it.
        shownLives = Unit.lifeCount;
        if (Unit.player2.hasFlag(4)) {
            twoPlayerMode = 1;
            if (!Unit.isTwoPlayer()) {
                Unit.switchPlayer(Unit.kind2Player); // kind2Player
            } else {
                Unit.switchPlayer(Unit.kind1Player); // kind1Player
            }
        } else {
            twoPlayerMode = 0;
            Unit.switchPlayer(Unit.kind2Player); // kind2Player
        }
        bandFadeMode = 0;
        bandFade = 0;
        letterboxHeight = 0;
        bubblePhase = 0;
        playMode = 0;
        // Block 0 loads only for a stage that is not resumed at its saved level; newGameStarting skips this
        // once and is then cleared.
        if (!newGameStarting && saveBuffer[27] != currentLevel) {
            loadBlock(0);
        }
        if (newGameStarting) {
            newGameStarting = false;
        }
        bonusDisplayTimer = 0;
        powerUpAnimation = null;
        keepLevelState = false;
        // Set again after all the calls above so the first frame redraws all three bits.
        dirtyMask = 7;
    }

    /**
     * On level 17 without quitFromPause, showResults is forced false and finalLevelFinished set, so only selection 20 is
     * applied. When showResults is set, coins drop by blueScore times 10 (blueScore 3 costs 30), and
     * lastActionTime is stamped if the player is ready and loadMode is not 1 after setPendingState.
     * Otherwise the screen moves to 6 with selection 4. quitFromPause is cleared on every call, so it
     * affects one call only.
     */
    private static void leaveLevel(boolean showResults) {
        if (currentLevel == 17 && !quitFromPause) {
            showResults = false;
            finalLevelFinished = true;
        } else {
            finalLevelFinished = false;
        }
        if (showResults) {
            loadMode = 2;
            setPendingState(20);
            Unit.coins -= Unit.blueScore * 10;
            if (isEarlyLevel() && loadMode != 1) {
                Unit.lastActionTime = System.currentTimeMillis();
            }
        } else if (finalLevelFinished) {
            setPendingState(20);
        } else {
            loadMode = 2;
            nextScreen = 6;
            setPendingState(4);
        }
        quitFromPause = false;
    }

	/**
	 * Returns how many active scripts lack bit 2 in blockFlags. In each block, block[0] picks the
	 * subject (1 is the camera, 2 and 3 are an entity whose id sits at offset 2), and the last two
	 * bytes hold the offset to resume from. From that offset the block is a list of keyframes,
	 * each a short timestamp, a command count, then opcode bytes with their operands.
	 */
	private static int runScripts() {
		int remaining = 0;
		int blockTotal = blockEventIds.length;
		for (int i = 0; i < blockTotal; i++) {
			// A negative counter marks a script that is not running, and completion stores -2
			// here.
			if (blockStates[i] < 0) {
				continue;
			}
			if ((blockFlags[i] & 2) == 0) {
				remaining++;
			}
			boolean finished = true;
			byte[][] scriptBytecode = blockEntries[i];
			// The post-increment makes time the frame being run while the stored counter moves on;
			// a stored 5 runs frame 5 and leaves 6.
			short time = blockStates[i]++;
			for (byte[] block : scriptBytecode) {
				int entryType = block[0];
				Unit unit = null;
				short target = -1;
				switch (entryType) {
				case 2:
				case 3:
					target = readShort(block, 2);
					unit = Unit.findEntity(target, true);
					// This continue applies to the loop over blocks, so a block whose entity is
					// missing is skipped for this frame and cannot clear finished.
					if (unit == null) {
						continue;
					}
					break;
				default:
					break;
				}
				// Keyframes before the stored offset are already past, so scanning starts there
				// instead of at offset 2.
				int ip = readShort(block, block.length - 2);
				int ipEnd = block.length - 2;
				int nextX = 0;
				int nextY = 0;
				short nextTime = -1;
				while (ip < ipEnd) {
					short timestamp = readShort(block, ip);
					// A keyframe still ahead keeps the script running, and if it falls on the very
					// next frame its offset becomes the resume point. The entity also gets flag
					// 32768 while it has pending keyframes, and completion clears that flag.
					if (time < timestamp) {
						finished = false;
						if (time + 1 == timestamp) {
							writeShort(block, block.length - 2, (short) ip);
						}
						if (unit != null) {
							unit.addFlags(32768);
						}
					}
					ip += 2;
					int numOps = block[ip++];
					boolean hasTarget = false;
					// each command: opcode byte followed by its operands
					for (int op = 0; op < numOps; op++) {
						int opcode;
						if (ip >= block.length) {
							opcode = block[block.length - 1];
						} else {
							opcode = block[ip++] & 0xff;
						}
						// One-shot commands run only on their exact frame. Position targets are
						// also accepted from later keyframes, so the first upcoming position
						// keyframe becomes the destination.
						boolean exactFrame = (timestamp == time);
						boolean currentOrLater = (timestamp >= time);
						switch (opcode) {
						case 11:
						case 12:
						case 21:
						case 31:
						case 41: {
							short x = readShort(block, ip);
							ip += 2;
							short y = readShort(block, ip);
							ip += 2;
							if (currentOrLater) {
								nextX = x;
								nextY = y;
								// For opcode 12, the coordinates are turned into offsets from
								// Layout.originX and Layout.originY.
								if (opcode == 12) {
									nextX -= Layout.originX;
									nextY -= Layout.originY;
								}
								nextTime = timestamp;
								hasTarget = true;
							}
							break;
						}
						case 22:
						case 42: {
							int attr = block[ip++] & 0xff;
							if (exactFrame && unit != null) {
								unit.setAnimation(attr, 0);
							}
							break;
						}
						case 23:
						case 43: {
							int flags = readInt(block, ip);
							ip += 4;
							if (exactFrame) {
								// Bit 0x800000 is swapped for bit 0x20 before the mask is applied,
								// so 0x800001 becomes 0x21.
								if ((flags & 0x800000) != 0) {
									flags = (flags & 0xff7fffff | 0x20);
								}
								if (unit != null) {
									unit.unitFlags |= flags;
								}
							}
							break;
						}
						case 24:
						case 44: {
							int flags = readInt(block, ip);
							ip += 4;
							if (exactFrame) {
								if ((flags & 0x800000) != 0) {
									flags = (flags & 0xff7fffff | 0x20);
								}
								unit.unitFlags &= ~flags;
							}
							break;
						}
						// Opcodes with no effect here still skip their operand bytes so that ip
						// stays on the next opcode. A wrong size would cause every later command
						// in the block to be misread.
						case 32:
							ip += 2;
							break;
						case 13:
						case 38:
						case 125:
							ip += 2;
							ip += 2;
							break;
						case 39:
							ip += 2;
							ip += 2;
							ip += 2;
							break;
						case 101:
						case 102:
						case 105:
							ip += 2;
							break;
						case 103: {
							short sound = readShort(block, ip);
							ip += 2;
							if (exactFrame) {
								playEffect(sound);
							}
							break;
						}
						case 104:
							ip += 2;
							if (exactFrame) {
								try {
									Animation.stop(0);
								} catch (Exception e) {
								}
							}
							break;
						case 106:
							if (exactFrame) {
								raiseBandFade();
							}
							break;
						case 107:
							if (exactFrame) {
								lowerBandFade(0);
							}
							break;
						case 108:
							if (exactFrame) {
								leaveLevel(true);
							}
							break;
						case 109: {
							short textIndex = readShort(block, ip);
							ip += 2;
							if (exactFrame && !draining) {
								// The bubble's text id is textIndex plus 117; for example, 3 gives 120.
								// No bubble opens while draining is set.
								openPopup(-1, -1, (textIndex + 63) + 54);
							}
							break;
						}
						case 110:
							if (exactFrame) {
								Unit.kind1Player.addBehavior(67108864);
							}
							break;
						case 121:
							if (exactFrame && unit != null) {
								unit.enable();
							}
							break;
						case 122:
							if (exactFrame && unit != null) {
								unit.disable();
							}
							break;
						case 123:
							ip += 2;
							break;
						case 124: {
							short textIndex = readShort(block, ip);
							ip += 2;
							if (exactFrame && !draining) {
								openPopup(unit.tileX, unit.bounds[1], (textIndex + 63) + 54);
							}
							break;
						}
						case 126:
							if (currentOrLater) {
								// take the target from the current camera or entity position
								if (entryType == 1) {
									nextX = Unit.cameraX;
									nextY = Unit.cameraY;
								} else {
									nextX = round8(unit.posX);
									nextY = round8(unit.posY);
								}
								nextTime = timestamp;
								hasTarget = true;
							}
							break;
						case 127:
							if (currentOrLater) {
								unit.clearFlags(32768);
								hasTarget = true;
							}
							break;
						case 128:
							ip += 2;
							break;
						case 129: {
							short value = readShort(block, ip);
							ip += 2;
							if (exactFrame) {
								unit.counters[0] = value;
							}
							break;
						}
						case 130: {
							short layer = readShort(block, ip);
							ip += 2;
							if (exactFrame) {
								unit.drawLayer = layer;
								Unit.resortEntity(unit);
							}
							break;
						}
						case 141:
							ip += 2;
							break;
						case 199: {
							short textIndex = readShort(block, ip);
							ip += 2;
							short offsetX = readShort(block, ip);
							ip += 2;
							short offsetY = readShort(block, ip);
							ip += 2;
							if (exactFrame && !draining) {
								openPopup(unit.tileX + offsetX, unit.bounds[1] + offsetY, (textIndex + 63) + 54);
							}
							break;
						}
						default:
							break;
						}
					}
					// A keyframe with no target lets the scan move on to later keyframes. The
					// first keyframe that has a target ends the scan.
					if (hasTarget == false) {
						continue;
					}
					// If this keyframe is on the current frame and more data follows, the script
					// is not done, and the resume offset moves forward when the next keyframe is
					// on the next frame.
					if (timestamp == time && ip < ipEnd) {
						finished = false;
						if (time + 1 == readShort(block, ip)) {
							writeShort(block, block.length - 2, (short) ip);
						}
					}
					break;
				}

				short[] entityData = null;
				if (entryType != 1 && unit == null) {
					// For subjects other than the camera and a found entity, the position comes
					// from Unit.getEntityData, which holds whole-unit coordinates at indices 2 and
					// 3.
					entityData = Unit.getEntityData(target);
				}
				if (nextTime >= 0 && (entryType == 1 || unit != null || entityData != null)) {
					int startX;
					int startY;
					if (entryType == 1) {
						startX = (Unit.cameraX << 8);
						startY = (Unit.cameraY << 8);
					} else if (unit != null) {
						startX = unit.posX;
						startY = unit.posY;
					} else {
						// Table coordinates are shifted into the same 8-bit fixed point as posX so
						// the interpolation below works on one scale.
						startX = (entityData[2] << 8);
						startY = (entityData[3] << 8);
					}
					if (nextTime >= 0) {
						int targetX = (nextX << 8);
						int targetY = (nextY << 8);
						int deltaX, deltaY, destX, destY;
						if (nextTime == time) {
							destX = targetX;
							destY = targetY;
						} else {
							// step toward the target over the remaining frames
							int diffFrame = nextTime - time + 1;
							deltaX = (targetX - startX) / diffFrame;
							deltaY = (targetY - startY) / diffFrame;
							destX = startX + deltaX;
							destY = startY + deltaY;
						}
						if (entryType == 1) {
							Unit.setCamera(round8(destX), round8(destY));
						} else {
							if (unit != null) {
								// The old position is saved before the move, so prevPosX and
								// prevPosY hold the last frame's location.
								unit.prevPosX = unit.posX;
								unit.prevPosY = unit.posY;
								unit.posX = destX;
								unit.posY = destY;
							} else if (entityData != null) {
								entityData[2] = (short) round8(destX);
								entityData[3] = (short) round8(destY);
							}
						}
					}
				}
			}
			// On completion the counter becomes -2, bit 4 is set and bit 1 is cleared. Type-2
			// entities lose flag 32768, and type-3 entities are destroyed unless bit 2 is set.
			if (finished) { // script complete
				if (blockStates[i] >= 0) {
					byte[][] blocks = blockEntries[i];
					blockStates[i] = -2;
					blockFlags[i] |= 4;
					blockFlags[i] &= ~1;
					int blockCount = blocks.length;
					for (int scriptIndex = 0; scriptIndex < blockCount; scriptIndex++) {
						byte[] block = blocks[scriptIndex];
						switch (block[0]) {
						case 2:
							{
								short targetId = readShort(block, 2);
								Unit entity = Unit.findEntity(targetId, false);
								if (entity != null) {
									entity.clearFlags(32768);
								}
							}
							break;
						case 3:
							{
								short targetId = readShort(block, 2);
								Unit entity2 = null;
								if ((blockFlags[i] & 2) == 0) {
									entity2 = Unit.findEntity(targetId, true);
									if (entity2 != null) {
										// The entity's attributes[7] replaces the id stored in the
										// block, so any later lookup through this block uses that
										// value.
										writeShort(block, 2, entity2.attributes[7]);
										entity2.destroy();
									}
								}
							}
							break;
						default:
							break;
						}
					}
					hasLoadedBlock = false;
					refreshLayout();
				}
				// Scripts with bit 2 are passed to loadBlock after completing, and they are also
				// the ones not counted in remaining.
				if ((blockFlags[i] & 2) != 0) {
					loadBlock(i);
				}
			}
		}
		return remaining;
	}

	/**
	 * Stores label ids for the two soft keys: leftLabel is drawn at the left edge and rightLabel at the
	 * right. The value -1 means no label, and -2 on the left is a special case in drawSoftKeys.
	 */
	private static void setSoftKeys(int rightLabel, int leftLabel, boolean three) {
		if (gameState == 15) {
			needsRedraw = true;
		}
		leftSoftKey = leftLabel;
		rightSoftKey = rightLabel;
		dirty3 = three;
	}

	/**
	 * Paints the left label from leftSoftKey and the right label from rightSoftKey along screenHeight.
	 * When gameState is 15, the right side draws the label's text instead of a sprite frame.
	 */
	private static void drawSoftKeys() {
		if (needsRedraw) {
			needsRedraw = false;
		}
		if (sprites[62] != null) {
			sprites[62].setPalette(0);
			if (leftSoftKey == -1) {
				// no input
			} else if (leftSoftKey == -2) {
				// With -2, the left frame 60 appears only while hasPendingBlocks reports work.
				if (hasPendingBlocks()) {
					sprites[8].drawFrame(screenGraphics, 60, 0, screenHeight, 0, 0, 0);
				}
			} else {
				if (sprites[8] != null) {
					if (!isKeyPressed(18) && !isKeyJustReleased(18)) {
						sprites[8].drawFrame(screenGraphics, 87, 0, screenHeight, 0, 0, 0);
					} else {
						sprites[8].drawFrame(screenGraphics, 90, 0, screenHeight, 0, 0, 0);
					}
				}
				// Labels are compared by their text from getUpperText, so any id whose text equals
				// that of 71 takes the same path.
				if (getUpperText(leftSoftKey).equals(getUpperText(71)) == false
					&& (isKeyJustReleased(18) || isKeyJustReleased(5) || isKeyJustReleased(11))) {
					if (soundEnabled) {
						if (gameState == 12 || gameState == 9) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
		if (rightSoftKey == -1 || rightSoftKey == -2) {
			return;
		}
		if (sprites[8] != null) {
			if (isKeyPressed(19) || dialogOpen) {
				if (gameState == 6) {
					sprites[8].drawFrame(screenGraphics, 92, screenWidth, screenHeight, 0, 0, 0);
				} else if (gameState == 15) {
					sprites[62].drawText(screenGraphics, getUpperText(rightSoftKey), screenWidth - 1, screenHeight + 3, 40);
				} else {
					sprites[8].drawFrame(screenGraphics, 91, screenWidth, screenHeight, 0, 0, 0);
				}
				// dialogOpen is cleared after a single drawn frame, so a caller must set it on
				// every frame to keep the alternate frames 91 and 92.
				dialogOpen = false;
			} else {
				if (gameState == 6) {
					sprites[8].drawFrame(screenGraphics, 89, screenWidth, screenHeight, 0, 0, 0);
				} else if (gameState == 15) {
					sprites[62].drawText(screenGraphics, getUpperText(rightSoftKey), screenWidth - 1, screenHeight + 3, 40);
				} else if (dialogKind != 2 || !dialogShown) {
					sprites[8].drawFrame(screenGraphics, 88, screenWidth, screenHeight, 0, 0, 0);
				}
			}
		}
		if (getUpperText(rightSoftKey).equals(getUpperText(71))) {
			if (isKeyJustReleased(19)) {
				return;
			}
		} else if ((isKeyJustReleased(18) || isKeyJustReleased(5) || isKeyJustReleased(11))
				&& (gameState != 15 || !hasPendingBlocks())) {
			// This runs on every call while tile 18, 5 or 11 is blocked, except at gameState 15
			// when blocks are pending.
			playEffect(18);
			if (soundEnabled) {
				if (gameState == 12 || gameState == 9) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Loads the menu resources when sprite 64 or 65 is missing, then copies items into menuItems,
	 * which needs at least items.length slots. Lists longer than five entries also set arrows 1
	 * and 3 to play animations 23 and 25 from sprite 8.
	 */
	private static void setMenu(int menuId, int[] items, int track) {
		{
			if (sprites[64] == null || sprites[65] == null) {
				if (sprites[65] == null) {
					if (resourcePath == null) {
						resourcePath = "/17";
						openResource("/17");
					}
					sprites[65] = createLayer(1, 1, true, false);
				}

				resourcePath = null;
				releaseResources();
			}
		}
		itemList = items;
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++) {
			menuItems[i] = items[i];
		}
		setCursorRange(menuId, 5);
		if (items != null && 5 < items.length) {
			if (arrows[1] == null) {
				arrows[1] = new Animation();
			}
			if (arrows[3] == null) {
				arrows[3] = new Animation();
			}
			arrows[1].setSprite(sprites[8]);
			arrows[1].play(23, -1);
			arrows[3].setSprite(sprites[8]);
			arrows[3].play(25, -1);
		}
	}

	/**
	 * A negative menuId starts at row 0, while other menus restore menuCursors[menuId]. A restored
	 * cursor past itemCount resets to 0. The scroll then puts the cursor on the last visible row:
	 * with 5 rows and cursor 7, scrollOffset is 3, showing rows 3 to 7.
	 */
	private static void setCursorRange(int menuId, int rowCount) {
		scrollOffset = 0;
		visibleRows = rowCount;
		cursor = (menuId < 0) ? 0 : menuCursors[menuId];
		if (cursor > itemCount) {
			cursor = 0;
		}
		if (cursor > visibleRows - 1) {
			scrollOffset = cursor - (visibleRows - 1);
		}
	}

	/**
	 * Sets the top bit on entries equal to itemId, which hides them. With remove, every slot from
	 * the match onward takes the next slot's value and itemCount drops by one, so [4, 9, 6]
	 * becomes [4, 6] when removing 9. The shift reads one slot past the last item, so menuItems
	 * must be longer than itemCount.
	 */
	private static void removeItem(int itemId, boolean remove) {
		boolean removing = false;
		for (int i = 0; i < itemCount; i++) {
			if (menuItems[i] == itemId) {
				menuItems[i] |= 0x80000000;
				if (remove) {
					removing = true;
				}
			}
			if (removing) {
				menuItems[i] = menuItems[i + 1];
			}
		}
		if (removing) {
			itemCount--;
			if (cursor > itemCount) {
				cursor = 0;
			}
			if (cursor > visibleRows - 1) {
				scrollOffset = cursor - (visibleRows - 1);
			}
		}
	}

	private static void moveCursor() {
		int key;
		// The value from findReleasedKey selects the action: 1 or 8 moves up, 2 or 14 moves down,
		// and 5, 11, 18 or 19 selects.
		key = findReleasedKey();
		if (key != -1) {
			viewChanged = true;
		}

		if ((key == 1 || key == 8)) {
			// cursor up
			previousSelection = cursor;
			// Steps up past hidden entries. Going above the first entry wraps to the last one.
			do {
				if (cursor > 0) {
					cursor--;
				}
				if (cursor < scrollOffset) {
					scrollOffset--;
					viewChanged = true;
				}
				if (cursor == 0 && (menuItems[cursor] & 0x80000000) == 0x80000000) {
					// If the cursor is at the beginning and that item is hidden, go one more time
					cursor--;
				}
				if (cursor < 0) { // wrap around to the end
					cursor = itemCount - 1;
					// Wrapping to the end shows the last page: with 8 items and 5 rows,
					// scrollOffset is 3, and it is 0 when the list fits on one page.
					scrollOffset = (0 > (itemCount - visibleRows)) ? 0 : (itemCount - visibleRows);
					viewChanged = true;
				}
			} while ((menuItems[cursor] & 0x80000000) == 0x80000000); // skip hidden items
			dirty = true;
		}
		// cursor down
		if ((key == 2 || key == 14)) {
			previousSelection = cursor;
			// When gameState is 7, moving down stops at lastReachable. That limit is lastUnlockedSlot, or
			// 6 once the game is completed with difficulty 0.
			int lastReachable = lastUnlockedSlot;
			if (gameCompleted && difficulty == 0) {
				lastReachable = 6;
			}
			do {
				if (gameState == 7) {
					if (cursor < lastReachable) {
						cursor++;
					} else if (cursor == itemCount - 1) {
					}
				} else {
					if (cursor < itemCount - 1) {
						cursor++;
					}
				}
				if (cursor > (scrollOffset + visibleRows) - 1) { // keep the cursor inside the visible rows
					scrollOffset++;
					viewChanged = true;
				}
				if (cursor == itemCount - 1 && (menuItems[cursor] & 0x80000000) == 0x80000000) {
					// If the cursor is at the last item and that item is hidden, advance one more time.
					cursor++;
				}
				// Moving past the last entry wraps to the first one and resets the scroll.
				if (cursor == itemCount) {
					// wrap around to the start
					cursor = 0;
					scrollOffset = 0;
					viewChanged = true;
				}
			} while ((menuItems[cursor] & 0x80000000) == 0x80000000); // skip hidden items
			dirty = true;
		}
		dirtyMask = 7;
		switch (key) {
		case 1:
		case 2:
		case 8:
		case 14:
			// previousSelection holds the cursor from before the move, so playEffect(18) runs only
			// when the cursor reached a different entry that also differs from lastSoundedCursor.
			if (cursor != previousSelection && cursor != lastSoundedCursor) {
				playEffect(18);
			}
			lastSoundedCursor = cursor;
			break;
		case 5:
		case 11:
		case 18:
		case 19:
			// The 0x0fffffff mask strips the hidden bit before comparing ids. Selecting calls
			// playEffect(11), except for ids 30 and 31 while gameState is 9 or 23.
			if ((menuItems[cursor] & 0x0fffFFFF) != 30 && (menuItems[cursor] & 0x0fffFFFF) != 31 || gameState != 9 && gameState != 23) {
				playEffect(11);
			}
			if (cursor == 0 && gameState == 6 || (cursor == 1 && gameState == 12) || (key == 19 && gameState == 12)) {
				Animation.stopAll();
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			break;
		default:
			break;
		}
		// The arrows advance by frameDelta on every call, so they animate even when no key is
		// pressed.
		if (arrows[1] != null) {
			arrows[1].update(frameDelta);
		}
		if (arrows[3] != null) {
			arrows[3].update(frameDelta);
		}
	}

	/**
	 * Returns true on the call that finishes a transition. When it finishes, transitionStyle picks the
	 * follow-up: 4 clears tiles and selects nextScreen, 1 selects 4, and 2 or 3 switch dialogShown
	 * on or off and set transitionDirection to 1. transitionStyle then goes back to 0.
	 */
	private static boolean updateTransition() {
		if (transitionStyle != 0 && transitionDirection == 0) {
			transitionDirection = -1;
		}

		if (transitionDirection > 0) {
			transitionTime += frameDelta;
			dirty = true;
			// The growing timer is capped at 300, and reaching the cap ends that phase.
			if (transitionTime > 300) {
				transitionTime = 300;
				transitionDirection = 0;
				return true;
			}
		} else if (transitionDirection < 0) {
			long prev = transitionTime;
			transitionTime -= frameDelta;
			dirty = true;
			if (prev <= 0 && transitionTime <= 0) {
				transitionTime = 0;
				transitionDirection = 0;
				if (transitionStyle == 4) {
					clearKeyStates();
					setPendingState(nextScreen);
				} else if (transitionStyle == 1) {
					setPendingState(4);
				} else if (transitionStyle == 2) {
					dialogShown = true;
					transitionDirection = 1;
				} else if (transitionStyle == 3) {
					dialogShown = false;
					transitionDirection = 1;
				}
				transitionStyle = 0;
				return true;
			}
		}
		return false;
	}

    /**
     * Draws up to min(itemCount, visibleRows) rows centred on y = centerY, spaced rowSpacing apart. Example:
     * itemCount 6, visibleRows 4, centerY 160, rowSpacing 30 gives lastRow 3 and a first row at 160 - 3*15 =
     * 115, so rows sit at 115, 145, 175 and 205.
     */
    private static void drawItems(int centerY, int rowSpacing) {
        // The background frame is skipped in mode 12, and in mode 24 when finalLevelFinished is false;
        // mode 6 layers frame 0 of two sprites, while the other modes use frame 2 of sprites[65].
        if (gameState != 12 && (gameState != 24 || finalLevelFinished)) {
            if (gameState == 6) {
                sprites[65].drawFrame(GameController.screenGraphics, 0, 0, 0, 0, 0, 0);
                sprites[64].drawFrame(GameController.screenGraphics, 0, 0, 0, 0, 0, 0);
            } else {
                sprites[65].drawFrame(GameController.screenGraphics, 2, 0, 0, 0, 0, 0);
            }
        }
        int lastRow = (itemCount < visibleRows ? itemCount : visibleRows) - 1;
        int rowY = centerY - lastRow * (rowSpacing >> 1);
        int arrowShift = 0;
        // Only in mode 7 is the arrows[1] animation pushed down by one extra row spacing.
        if (gameState == 7) {
            arrowShift = rowSpacing;
        }
        // The arrows[1] animation above the first row appears only when the list has more items
        // than visible rows and the cursor is not on the first item.
        if (visibleRows < itemCount && arrows[1] != null && cursor > 0 && gameState != 6) {
            if (gameState == 12) {
                arrows[1].x = Layout.screenWidth >> 1;
                arrows[1].y = rowY - 31 + arrowShift;
            } else if (gameState == 7) {
                arrows[1].x = Layout.screenWidth >> 1;
                arrows[1].y = rowY - 81 + arrowShift;
            } else if (gameState == 6) {
                arrows[1].x = Layout.screenWidth >> 1;
                arrows[1].y = rowY - 25 + arrowShift - 34;
            } else {
                arrows[1].x = Layout.screenWidth >> 1;
                arrows[1].y = rowY - 25 + arrowShift;
            }
            // Unless isKeyJustReleased(1) returns true, the animation is held at frame 0 before
            // drawing.
            if (!isKeyJustReleased(1)) {
                arrows[1].setFrame(0);
            }
            arrows[1].draw();
        }
        // Mode 6 draws every item and ignores the visibleRows row limit.
        int rowCount = itemCount;
        if (gameState != 6) {
            rowCount = itemCount < visibleRows ? itemCount : visibleRows;
        }
        for (int row = 0; row < rowCount; row++) {
            // The index wraps modulo itemCount, so scrollOffset rotates the list; with
            // scrollOffset 4 and itemCount 6, row 3 shows item 1. itemCount must be positive here.
            int item = (scrollOffset + row) % itemCount;
            if (item >= 0) {
                // Each menuItems entry keeps a text id in its low 28 bits and flags in bits 31
                // and 30. Without itemList, the label is text itemPrefixTextId followed by the item
                // index.
                String label = itemList != null ? getUpperText(menuItems[item] & 268435455)
                        : new StringBuffer().append(getUpperText(itemPrefixTextId)).append(" ").append(item).toString();
                // Id 31 gets text 28 appended when soundEnabled is true and text 29 when it is
                // false; id 30 does the same using vibrationEnabled.
                if ((menuItems[item] & 268435455) == 31) {
                    label = new StringBuffer().append(label)
                            .append(" ").append(getUpperText(soundEnabled ? 28 : 29)).toString();
                }
                if ((menuItems[item] & 268435455) == 30) {
                    label = new StringBuffer().append(label)
                            .append(" ").append(getUpperText(vibrationEnabled ? 28 : 29)).toString();
                } else if (itemList == null) {
                    // With no itemList and itemPrefixTextId 13, labelFor(selectableLevels[item]) replaces
                    // the label entirely.
                    if (itemPrefixTextId == 13) {
                        label = labelFor(selectableLevels[item]);
                    }
                }
                // measureText leaves the text height in the static BitmapFont.textHeight, which is
                // read immediately after; later measurements overwrite it.
                sprites[62].measureText(label.toUpperCase(), null);
                int textHeight = BitmapFont.textHeight;
                // Integer division: visibleRows 5 gives 0, visibleRows 2 gives 1 and visibleRows 6 gives -1.
                // The result is the base slot into Layout.TILESIZE_SUBCAT_Y and the low half of
                // cursorPosition.
                int baseSlot = 5 / visibleRows - 1;
                if (gameState == 7) {
                    sprites[63].setPalette(0);
                } else {
                    sprites[62].setPalette(0);
                }
                // Palette precedence: bit 31 selects palette 1; otherwise bit 30 or a raw value of
                // 105 selects palette 2; otherwise palette 0 set above stays.
                if ((menuItems[item] & -2147483648) == Integer.MIN_VALUE) {
                    if (gameState == 7) {
                        sprites[63].setPalette(1);
                    } else {
                        sprites[62].setPalette(1);
                    }
                } else if ((menuItems[item] & 1073741824) == 1073741824) {
                    sprites[62].setPalette(2);
                } else if (menuItems[item] == 105) {
                    sprites[62].setPalette(2);
                }
                // The selected row resets the palette, so a bit-31 row loses palette 1 while
                // selected, and it gets frame 3 of sprites[65] drawn one text height below its
                // text.
                if (row + scrollOffset == cursor && gameState != 6) {
                    sprites[62].setPalette(0);
                    if ((menuItems[cursor] & 1073741824) == 1073741824) {
                        sprites[62].setPalette(2);
                    } else if (menuItems[cursor] == 105) {
                        sprites[62].setPalette(2);
                    }
                    if (gameState == 6) {
                        if (cursor != Layout.TILESIZE_SUBCAT_Y.length - 1) {
                            sprites[65].drawFrame(GameController.screenGraphics, 3, Layout.menuX, (Layout.TILESIZE_SUBCAT_Y[baseSlot + row] + textHeight), 0, 0, 0);
                        }
                        sprites[62].drawText(GameController.screenGraphics, label.toUpperCase(), Layout.menuX, Layout.TILESIZE_SUBCAT_Y[baseSlot + row], 3);
                    } else {
                        GameController.screenGraphics.setColor(-25600);
                        sprites[65].drawFrame(GameController.screenGraphics, 3, Layout.screenWidth >> 1, (rowY + textHeight), 0, 0, 0);
                        if (gameState == 7) {
                            // Mode 7 shows text id item + 110 instead of the computed label, both
                            // when selected and when not.
                            sprites[63].drawText(GameController.screenGraphics,
                                    getUpperText(item + 110).toUpperCase(), Layout.screenWidth >> 1, rowY, 3);
                        } else {
                            sprites[62].drawText(GameController.screenGraphics,
                                    label.toUpperCase(), Layout.screenWidth >> 1, rowY, 3);
                        }
                    }
                } else if (gameState == 6) {
                    // Mode 6 draws an icon from sprites[66] instead of text: base frame 0, 3, 6,
                    // 9, 12 or 15 by item value, plus 1 when the row is selected. Any other value
                    // draws no icon.
                    int selectedOffset = 0;
                    if (row + scrollOffset == cursor) {
                        selectedOffset = 1;
                    }
                    if (menuItems[item] == 2) {
                        sprites[66].drawFrame(GameController.screenGraphics, 0 + selectedOffset, 0, 0, 0, 0, 0);
                    } else if (menuItems[item] == 3) {
                        sprites[66].drawFrame(GameController.screenGraphics, 3 + selectedOffset, 0, 0, 0, 0, 0);
                    } else if (menuItems[item] == 107) {
                        sprites[66].drawFrame(GameController.screenGraphics, 6 + selectedOffset, 0, 0, 0, 0, 0);
                    } else if ((menuItems[item] & 268435455) == 102) {
                        sprites[66].drawFrame(GameController.screenGraphics, 9 + selectedOffset, 0, 0, 0, 0, 0);
                    } else if (menuItems[item] == 5) {
                        sprites[66].drawFrame(GameController.screenGraphics, 12 + selectedOffset, 0, 0, 0, 0, 0);
                    } else if (menuItems[item] == 105) {
                        sprites[66].drawFrame(GameController.screenGraphics, 15 + selectedOffset, 0, 0, 0, 0, 0);
                    }
                } else if (gameState == 7) {
                    sprites[63].drawText(GameController.screenGraphics,
                            getUpperText(item + 110).toUpperCase(), Layout.screenWidth >> 1, rowY, 3);
                } else {
                    sprites[62].drawText(GameController.screenGraphics,
                            label.toUpperCase(), Layout.screenWidth >> 1, rowY, 3);
                }
                // Packs the item index into the high 16 bits and the tileYsC slot into the low 16
                // bits; index 3 with slot 2 gives 196610. The last such row wins, and drawMenu
                // reads the index back with >> 16.
                if ((menuItems[item] & 1073741824) == 1073741824 && saveBuffer[1] == 0) {
                    cursorPosition = item << 16 | baseSlot + row;
                }
            }
            // y advances once per drawn row; the line after the loop undoes the last step, so
            // rowY ends on the last row's y.
            rowY += rowSpacing;
        }
        rowY -= rowSpacing;
        if (visibleRows < itemCount && gameState != 6 && arrows[3] != null) {
            // In mode 7 the arrows[3] animation below the list shows while cursor < lastUnlockedSlot,
            // or cursor < 6 when gameCompleted is set and difficulty is 0. Other modes show it while the
            // cursor is not on the last item.
            int lastSlot = lastUnlockedSlot;
            if (gameCompleted && difficulty == 0) {
                lastSlot = 6;
            }
            if (gameState == 7) {
                if (cursor < lastSlot) {
                    arrows[3].x = Layout.screenWidth >> 1;
                    arrows[3].y = rowY + 40 + 12;
                    if (!isKeyJustReleased(2)) {
                        arrows[3].setFrame(0);
                    }
                    arrows[3].draw();
                }
            } else if (cursor < itemCount - 1) {
                if (gameState == 6) {
                    arrows[3].x = Layout.screenWidth >> 1;
                    arrows[3].y = rowY + 20 + 12;
                } else if (gameState == 9 || gameState == 12) {
                    arrows[3].x = Layout.screenWidth >> 1;
                    arrows[3].y = rowY + 40 + 12;
                } else {
                    arrows[3].x = Layout.screenWidth >> 1;
                    arrows[3].y = rowY + 40 + 12;
                }
                if (!isKeyJustReleased(2)) {
                    arrows[3].setFrame(0);
                }
                arrows[3].draw();
            }
        }
    }

    /**
     * In mode 6, frame 1 of sprites[65] is drawn at the bottom-right screen corner when the item
     * recorded in cursorPosition has bit 30 and saveBuffer[1] is 0. Rows are redrawn only after a
     * cursor change.
     */
    private static void drawMenu(int centerY, int rowSpacing) {
        if (gameState == 6 && (menuItems[cursorPosition >> 16] & 1073741824) == 1073741824 && saveBuffer[1] == 0) {
            if ((menuItems[cursorPosition >> 16] & 1073741824) == 1073741824) {
                sprites[62].setPalette(2);
            } else if (menuItems[cursorPosition >> 16] == 105) {
                sprites[62].setPalette(2);
            }
            if (itemList != null) {
                getUpperText(menuItems[cursorPosition >> 16] & 268435455);
            } else {
                new StringBuffer().append(getUpperText(itemPrefixTextId)).append(" ").append((cursorPosition & ~0xffff) >> 17);
            }
            if (sprites[65] != null) {
                sprites[65].drawFrame(GameController.screenGraphics, 1, Layout.screenWidth, Layout.screenHeight, 0, 0, 0);
            }
        }
        // previousSelection -1 means the cursor has not moved since the last redraw, so nothing is
        // repainted.
        if (previousSelection == -1) {
            return;
        }
        // the full list needs the frame sprite; without it only the changed rows are redrawn
        if (sprites[65] != null) {
            drawItems(centerY, rowSpacing);
            imageDirty = true;
        } else {
            drawSelection(centerY, rowSpacing);
        }
        // Clearing previousSelection makes later calls skip the redraw until the cursor moves again.
        if (previousSelection != -1) {
            previousSelection = -1;
        }
    }

    /**
     * Repaints only the rows at previousSelection and cursor, using the same top y as drawItems. A
     * row's y is top + (index - scrollOffset) * spacing; with top 115, spacing 30, scrollOffset 2
     * and cursor 4 that is 175. A previousSelection of -1 fails the >= 0 check and is not drawn.
     */
    private static void drawSelection(int centerY, int rowSpacing) {
        int lastRow = (itemCount < visibleRows ? itemCount : visibleRows) - 1;
        int topY = centerY - lastRow * (rowSpacing >> 1);
        for (int index : new int[] {previousSelection, cursor}) {
            int item = index % itemCount;
            int rowY = topY + (index - scrollOffset) * rowSpacing;
            if (index >= 0) {
                String label = itemList != null ? getUpperText(menuItems[item] & 268435455)
                        : new StringBuffer().append(getUpperText(itemPrefixTextId)).append(" ").append(item).toString();
                if ((menuItems[item] & 268435455) == 31) {
                    label = new StringBuffer().append(label)
                            .append(" ").append(getUpperText(soundEnabled ? 28 : 29)).toString();
                }
                sprites[62].measureText(label.toUpperCase(), null);
                int textHeight = BitmapFont.textHeight;
                if (index == cursor) {
                    sprites[62].setPalette(0);
                    if ((menuItems[item] & 1073741824) == 1073741824) {
                        sprites[62].setPalette(2);
                    }
                    GameController.screenGraphics.setColor(-25600);
                    int boxX = Layout.selectionX + 1;
                    int boxWidth = Layout.selectionWidth - 1;
                    // The highlight box starts 4 pixels above the text's top half and is 6 pixels
                    // taller than the text. For text height 12 at y 175 it spans 165 to 183, inset
                    // one pixel from Layout.selectionX.
                    fillRect(GameController.screenGraphics, boxX, (rowY - (textHeight >> 1) - 4), boxWidth, textHeight + 6);
                } else {
                    sprites[62].setPalette(0);
                    if ((menuItems[item] & 1073741824) == 1073741824) {
                        sprites[62].setPalette(2);
                    }
                }
                sprites[62].drawText(GameController.screenGraphics,
                        label.toUpperCase(), Layout.screenWidth >> 1, rowY, 3);
            }
        }
    }

    /**
     * Picks a label through levelLabelKinds[level]. -1 gives a fixed literal. 13 maps levels 1 and 2 to texts
     * 110 and 111, and levels 9, 10, 13, 15 and 17 to texts 112 to 116. 14 and 15 reuse their own
     * value as the text id. 58 gives text 16 below level 17 and text 17 from level 17. Any other case
     * returns null.
     */
    private static String labelFor(int level) {
        String label = null;
        switch (levelLabelKinds[level]) {
            case -1:
                label = "CINEMATIC";
                break;
            case 13:
                switch (level) {
                    case 1:
                    case 2:
                        label = getUpperText(110 + (level - 1));
                        break;
                    case 9:
                        label = getUpperText(112);
                        break;
                    case 10:
                        label = getUpperText(113);
                        break;
                    case 13:
                        label = getUpperText(114);
                        break;
                    case 15:
                        label = getUpperText(115);
                        break;
                    case 17:
                        label = getUpperText(116);
                        break;
                    default:
                }
                break;
            case 14:
                label = getUpperText(14);
                break;
            case 15:
                label = getUpperText(15);
                break;
            case 58:
                if (level < 17) {
                    label = getUpperText(16);
                } else {
                    label = getUpperText(17);
                }
                break;
            default:
        }
        return label;
    }

    /**
     * Hands operatorUrl to MIDlet.platformRequest, then pauses one second. Every exception,
     * including a failed request, is ignored.
     */
    private static void openUrl() {
        try {
            GloftMOUN.instance.platformRequest(operatorUrl);
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
    }

    /**
     * Sets up a plain message (dialogKind 0); dialogTextId -1 marks text that did not come from a
     * text id. The text is wrapped 20 pixels narrower than Layout.dialogWidth, and its wrapped
     * height is kept in dialogTextHeight for drawDialog.
     */
    private static void showDialog(String text) {
        dialogKind = 0;
        dialogTextId = -1;
        dialogText = text;
        screenText = sprites[62].wrapText(dialogText, Layout.dialogWidth - 20);
        sprites[62].measureText(screenText, null);
        dialogTextHeight = BitmapFont.textHeight;
        dirty = true;
        viewChanged = true;
    }

    /**
     * Sets up a two-option dialog (dialogKind 1) from text id textId, using sprites[63].
     * drawDialog marks the first option when dialogChoice is 1, the second for any value except 2,
     * and none when it is 2; confirmed is cleared for the new question.
     */
    private static void showChoice(int textId, int choice) {
        dialogKind = 1;
        statusVisible = false;
        dialogTextId = textId;
        dialogText = getUpperText(textId);
        dialogChoice = choice;
        screenText = sprites[63].wrapText(dialogText, Layout.dialogWidth - 20);
        sprites[63].measureText(screenText, null);
        dialogTextHeight = BitmapFont.textHeight;
        dirty = true;
        viewChanged = true;
    }

    /**
     * If a frame sprite is missing, sprites[65] is built from a layer of the selected resource;
     * resourcePath is then cleared and resources are released.
     */
    private static void drawDialog() {
        if (sprites[64] == null || sprites[65] == null) {
            if (sprites[65] == null) {
                if (resourcePath == null) {
                    resourcePath = "/17";
                    openResource("/17");
                }
                sprites[65] = createLayer(1, 1, true, false);
            }
            resourcePath = null;
            releaseResources();
        }
        // Mode 0 draws the text 20 pixels above Layout.dialogCenterY and mode 2 draws it 35 above.
        // Mode 1 centres a box dialogTextHeight + 76 tall.
        int centerY = Layout.dialogCenterY;
        int boxHeight = dialogTextHeight + 32;
        int textY;
        if (dialogKind == 0) {
            sprites[65].drawFrame(GameController.screenGraphics, 4, 0, 0, 0, 0, 0);
            sprites[62].drawTextLines(GameController.screenGraphics,
                    screenText, Layout.screenWidth >> 1, centerY - 20, 3);
        } else if (dialogKind == 2) {
            sprites[65].drawFrame(GameController.screenGraphics, 4, 0, 0, 0, 0, 0);
            sprites[62].drawTextLines(GameController.screenGraphics,
                    screenText, Layout.screenWidth >> 1, centerY - 35, 3);
        } else if (dialogKind == 1) {
            boxHeight += 44;
            sprites[65].drawFrame(GameController.screenGraphics, 4, 0, 0, 0, 0, 0);
            // Example for mode 1: centre 160, dialogTextHeight 24, box 100, so the text is placed at 160
            // - 50 + 16 + 12 = 138, or 20 higher outside gameState 3.
            textY = centerY - (boxHeight >> 1) + 16 + (dialogTextHeight >> 1);
            sprites[63].setPalette(0);
            if (gameState == 3) {
                sprites[63].drawTextLines(GameController.screenGraphics,
                        screenText, Layout.screenWidth >> 1, textY, 3);
            } else {
                sprites[63].drawTextLines(GameController.screenGraphics,
                        screenText, Layout.screenWidth >> 1, textY - 20, 3);
            }
            // The first option sits 22 pixels plus half the text height below the text (172 in the
            // example) and the second 35 lower. The marker is drawn one option height plus 2 below
            // the chosen one.
            int optionY = textY + ((dialogTextHeight >> 1) + 22);
            sprites[63].measureText(getUpperText(70), null);
            int optionHeight = BitmapFont.textHeight;
            if (dialogChoice != 2) {
                sprites[65].drawFrame(GameController.screenGraphics, 3, Layout.screenWidth >> 1, ((dialogChoice == 1 ? optionY : optionY + 35) + optionHeight + 2), 0, 0, 0);
            }
            sprites[63].setPalette(0);
            sprites[63].drawText(GameController.screenGraphics, getUpperText(70), Layout.screenWidth >> 1, optionY, 3);
            optionY += 35;
            sprites[63].setPalette(0);
            sprites[63].drawText(GameController.screenGraphics, getUpperText(69), Layout.screenWidth >> 1, optionY, 3);
        }
    }

    /**
     * A negative id returns null without a lookup, and a null from getString is passed on
     * unchanged.
     */
    static private String getUpperText(int textId) {
        if (textId < 0) {
            return null;
        }
        String text = getString(textId);
        if (text != null) {
            return text.toUpperCase();
        }
        return null;
    }

    /**
     * Marks byte 27 and currentLevel as -1, then setDefaults resets the other fields and saves, so
     * the reset is stored immediately.
     */
    private static void resetProgress() {
        writeByte(saveBuffer, 27, (byte) -1);
        currentLevel = -1;
        gameCompleted = false;
        setDefaults();
    }

    /**
     * Record layout: 2 language, 3 difficulty, 4 completion flag (1 or 0), 5-6 coinCounter, 7
     * currentLevel, 8 bonusCount, 19-20 lifeCount, 41 lastUnlockedSlot. Values are cut to one or two
     * bytes before saveRecord stores the whole array.
     */
    private static void saveSettings() {
        writeByte(saveBuffer, 2, (byte) language);
        writeByte(saveBuffer, 3, (byte) difficulty);
        writeByte(saveBuffer, 4, (byte) (gameCompleted ? 1 : 0));
        writeShort(saveBuffer, 19, (short) Unit.lifeCount);
        writeShort(saveBuffer, 5, (short) Unit.coinCounter);
        writeByte(saveBuffer, 7, (byte) currentLevel);
        writeByte(saveBuffer, 8, (byte) Unit.bonusCount);
        writeByte(saveBuffer, 41, (byte) lastUnlockedSlot);
        saveRecord("Asterix", saveBuffer);
    }

    private static void loadSettings() {
        String string = "Asterix";
        String fallbackText = "";
        String storeName = "Asterix";
        byte[] fallback = null;
        if (!"".equals(fallbackText)) {
            fallback = fallbackText.getBytes();
        }
        byte[] saveData = fallback;
        // When no record exists, an 844-byte array is created and defaults are written and saved.
        // Otherwise fields come back from the offsets used by saveSettings.
        saveBuffer = loadRecord(storeName, fallback);
        if (saveBuffer == null) {
            saveBuffer = new byte[844];
            resetProgress();
        } else {
            // Single bytes are read signed, so a stored -1 comes back as -1, but values above 127
            // come back negative.
            difficulty = saveBuffer[3];
            gameCompleted = saveBuffer[4] == 1;
            Unit.lifeCount = readShort(saveBuffer, 19);
            Unit.coinCounter = readShort(saveBuffer, 5);
            Unit.bonusCount = saveBuffer[8];
            lastUnlockedSlot = saveBuffer[41];
            currentLevel = saveBuffer[7];
        }
    }

    /**
     * Starts with lifeCount 3 and every other counter at zero, then saves straight away.
     */
    private static void setDefaults() {
        Unit.lifeCount = 3;
        Unit.coinCounter = 0;
        Unit.bonusCount = 0;
        difficulty = 0;
        lastUnlockedSlot = 0;
        gameCompleted = false;
        writeByte(saveBuffer, 27, (byte) -1);
        saveSettings();
    }

    /**
     * Returns the next free offset so that writes can be chained.
     */
    static int writeByte(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) value;
        return offset;
    }

    /**
     * Little-endian: 0x1234 is stored as 0x34 and then 0x12, and offset + 2 is returned.
     */
    static int writeShort(byte[] bytes, int offset, short value) {
        bytes[offset++] = (byte) value;
        bytes[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /**
     * Same little-endian order over four bytes. The top byte is the same whether shifted with >>
     * or >>> because only its low 8 bits are kept.
     */
    static int writeInt(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) value;
        bytes[offset++] = (byte) (value >>> 8);
        bytes[offset++] = (byte) (value >>> 16);
        bytes[offset++] = (byte) (value >> 24);
        return offset;
    }

    static byte readByte(byte[] bytes, int offset) {
        return bytes[offset];
    }

    /**
     * The low byte is masked so it is not sign-extended; bytes 0xFF, 0x00 read as 255. The short
     * cast makes values from 0x8000 upward negative.
     */
    static short readShort(byte[] bytes, int offset) {
        int low = bytes[offset++] & 255;
        int high = bytes[offset];
        return (short) (low | (high & 255) << 8);
    }

    /**
     * Each byte is masked to 0-255 before shifting, which rebuilds exactly what writeInt stored,
     * sign included.
     */
    static int readInt(byte[] bytes, int offset) {
        int value = bytes[offset++] & 255;
        value |= (bytes[offset++] & 255) << 8;
        value |= (bytes[offset++] & 255) << 16;
        int high = bytes[offset];
        value |= (high & 255) << 24;
        return value;
    }

    /**
     * The palette set here stays on sprites[63] for later draws.
     */
    private static void showLabel(int palette, String text, int x, int y,
            int anchor) {
        sprites[63].setPalette(palette);
        sprites[63].drawText(GameController.screenGraphics, text, x, y, anchor);
    }

    /**
     * A request for sound 18 is dropped while sound 11 is playing on channel 0, and the reverse,
     * so neither restarts the other.
     */
    public static void playEffect(int sound) {
        if (sound == 18 && Animation.currentSound() == 11 && isAudioPlaying()) {
            return;
        }
        if (sound == 11 && Animation.currentSound() == 18 && isAudioPlaying()) {
            return;
        }
        requestSound(sound, false);
    }

    /**
     * Same as playEffect, followed by Animation.refresh.
     */
    public static void playEffectNow(int sound) {
        playEffect(sound);
        Animation.refresh();
    }

    public static void startSound(int soundId) {
        requestSound(soundId, false);
    }

    /**
     * Plays only when sound or vibration is enabled; playSound applies the per-id filter, and
     * exceptions are ignored.
     */
    private static void requestSound(int sound, boolean bool) {
        if (soundEnabled || vibrationEnabled) {
            try {
                playSound(sound, 1);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops channel 0 and ignores any exception.
     */
    private static void stopMusic() {
        try {
            Animation.stop(0);
        } catch (Exception ex) {
        }
    }

    public static void stopAudio() {
        try {
            Animation.stop(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Reports whether channel 0 is playing, and false if asking throws.
     */
    static boolean isAudioPlaying() {
        try {
            return Animation.isPlaying(0);
        } catch (Exception ex) {
            return false;
        }
    }

    private static void playTrack(String pack, int sound) {
        Animation.load(pack, sound, false);
    }

    /**
     * Ids 0 to 6 need soundEnabled and ids above 6 need vibrationEnabled; id 8 with
     * vibrationEnabled false plays nothing. soundPriorities[id] is passed as the third argument.
     */
    private static void playSound(int soundId, int loops) {
        if (soundId < 0) {
            return;
        }
        if (!soundEnabled && soundId <= 6) {
            return;
        }
        if (!vibrationEnabled && soundId > 6) {
            return;
        }
        Animation.play(soundId, loops, soundPriorities[soundId]);
    }

    /**
     * True only while channel 0 is playing and its current sound is 13.
     */
    static boolean isPlayingSound13() {
        if (isAudioPlaying() && Animation.currentSound() == 13) {
            return true;
        }
        return false;
    }

    static boolean isPlayingSound16() {
        if (isAudioPlaying() && Animation.currentSound() == 16) {
            return true;
        }
        return false;
    }

    /**
     * An exception from isPlaying is ignored and the check continues as if audio were playing. The
     * result is true when the current sound is non-negative and its soundPriorities entry is below 2.
     */
    static boolean hasSound() {
        if (!soundEnabled) {
            return false;
        }
        try {
            if (!Animation.isPlaying(0)) {
                return false;
            }
        } catch (Exception ex) {
        }
        int sound;
        if ((sound = Animation.currentSound()) >= 0 && soundPriorities[sound] < 2) {
            return true;
        }
        return false;
    }

    /**
     * True only with sound enabled, channel 0 playing (or the check throwing) and current sound 0.
     */
    private static boolean isPlayingSound0(int sound) {
        if (!soundEnabled) {
            return false;
        }
        try {
            if (!Animation.isPlaying(0)) {
                return false;
            }
        } catch (Exception ex) {
        }
        if (Animation.currentSound() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks the key code up first in keyActionMap and then in softKeyMap. It returns 0 when neither
     * table maps it, or when keyActionMap is still null.
     */
    private static byte key2act(int key) {
        Integer boxedKey = new Integer(key);
        if (keyActionMap != null) {
            Integer action;
            if ((action = (Integer) keyActionMap.get(boxedKey)) != null)
                return action.byteValue();
            if ((action = (Integer) softKeyMap.get(boxedKey)) != null)
                return action.byteValue();
        }
        return 0;
    }

    /**
     * Does nothing until both buffers exist. It then zeroes the first keyCount entries of each.
     */
    public static void clearKeyStates() {
        if (keyStates == null || keyStatesNext == null)
            return;
        for (int i = 0; i < keyCount; i++)
            keyStates[i] = keyStatesNext[i] = 0;

    }

    /**
     * A positive entry in keyStates means the key is held. A value of exactly 1 marks the first
     * frame, and a negative value marks a release.
     */
    public static boolean isKeyPressed(int keyCode) {
        return keyStates[keyCode] > 0;
    }

    // Returns the highest key index in the released state, or -1 if none.
    private static int findReleasedKey() {
        // Scans downward from keyCount - 1, so the highest released index wins when several keys
        // were released.
        int i = keyCount;
        do {
            if (--i < 0)
                break;
            if (keyStates[i] < 0)
                return i;
        } while (true);
        return -1;
    }

    public static boolean isKeyJustPressed(int keyCode) {
        return keyStates[keyCode] == 1;
    }

    public static boolean isKeyJustReleased(int keyCode) {
        return keyStates[keyCode] < 0;
    }


    // Rounds an 8.8 fixed-point value to an integer.
    static final int round8(int i) {
        // Adds one half before shifting, e.g. 384 (1.5) gives (384 + 128) >> 8 = 2.
        return i + 128 >> 8;
    }

    static int randomInRange(int min, int max) {
        // For min < max the result lies in [min, max), taken as the absolute random value modulo the span.
        // Equal bounds return max without touching random.
        if (max != min) {
            int r;
            if ((r = random.nextInt()) < 0)
                r = -r;
            return min + r % (max - min);
        } else
            return max;
    }


    static int sin(int degrees) {
        if (degrees < 0)
            degrees = -degrees;
        // The mask wraps the angle into one turn. Each quadrant then maps onto the quarter-turn
        // table by symmetry, so sineTable needs angle90 + 1 entries.
        if ((degrees = degrees & angle360 - 1) <= angle90)
            return sineTable[degrees];
        if (degrees < angle180)
            return -sineTable[angle180 - degrees];
        if (degrees <= angle270)
            return -sineTable[degrees - angle180];
        else
            return sineTable[angle360 - degrees];
    }

    private static int tan(int degrees) {
        int degreeSin;
        // A zero sine would divide by zero, so Integer.MAX_VALUE is returned instead. Otherwise
        // the value is sin(angle90 - degrees) scaled by 256 and divided by sin(degrees).
        if ((degreeSin = sin(degrees)) == 0)
            return 2147483647;
        else
            return (sin(angle90 - degrees) << 8) / degreeSin;
    }

    // Binary search for the angle in [i, j] whose tangent matches k.
    private static int findTanAngle(int i, int j, int k) {
        // Halves the interval until i and j are adjacent, keeping the half chosen by comparing k
        // with tan at the midpoint. It then picks j if k is at least tan(j).
        while (i + 1 < j) {
            int l;
            if (k > tan(l = i + j >> 1))
                i = l;
            else
                j = l;
        }
        if (k >= tan(j))
            return j;
        else
            return i;
    }

    // Angle of the vector (x, y), using a lazily built arctangent table.
    static int jrad2deg(int x, int y) {
        // Built once on first call. Because tableSize is positive, entry i > 0 comes from a search
        // over [0, angle90] with key i, and entry 0 is 0.
        if (angleTable == null) {
            angleTable = new int[tableSize + 1];
            for (int i = 0; i < tableSize + 1; i++) {
                angleTable[i] = tableSize > 0 ? i > 0 ? findTanAngle(0, angle90, i * tableSize / tableSize) : i == 0 ? 0 : findTanAngle(angle270, angle360, i * tableSize / tableSize)
                        : tableSize == 0 ? i > 0 ? angle90 : i == 0 ? 0 : angle270
                        : i > 0 ? findTanAngle(angle90, angle180, i * tableSize / tableSize) : i == 0 ? angle180 : findTanAngle(angle180, angle270, i * tableSize / tableSize);
            }
        }
        // The axes are handled separately, which also keeps the divisions below from dividing by
        // zero.
        if (x == 0)
            if (y > 0)
                return angle90;
            else if (y == 0)
                return 0;
            else
                return angle270;
        // Each octant divides the smaller component by the larger, so the index stays within
        // 0..tableSize. The result is the table angle mirrored into the right quadrant. For
        // example, x = 10, y = 5 reads angleTable[128].
        if (x > 0) {
            if (y >= 0)
                if (x >= y)
                    return angleTable[y * tableSize / x];
                else
                    return angle90 - angleTable[x * tableSize / y];
            y = -y;
            if (x >= y)
                return angle360 - angleTable[y * tableSize / x];
            else
                return angle270 + angleTable[x * tableSize / y];
        }
        x = -x;
        if (y >= 0)
            if (x >= y)
                return angle180 - angleTable[y * tableSize / x];
            else
                return angle90 + angleTable[x * tableSize / y];
        y = -y;
        if (x >= y)
            return angle180 + angleTable[y * tableSize / x];
        else
            return angle270 - angleTable[x * tableSize / y];
    }

    static int sqrt(int i) {
        // Each branch shifts i right by an even count 2n and scales the table entry by 2^n. This
        // keeps the index within 0..255, and for i >= 256 at least 64. For example, 1048576 reads
        // sqrtTable[64] << 3. Negative input returns 0.
        if (i >= 65536) {
            if (i >= 16777216) {
                if (i >= 0x10000000) {
                    if (i >= 0x40000000)
                        return sqrtTable[i >> 24] << 8;
                    else
                        return sqrtTable[i >> 22] << 7;
                }
                if (i >= 0x4000000)
                    return sqrtTable[i >> 20] << 6;
                else
                    return sqrtTable[i >> 18] << 5;
            }
            if (i >= 1048576) {
                if (i >= 4194304)
                    return sqrtTable[i >> 16] << 4;
                else
                    return sqrtTable[i >> 14] << 3;
            }
            if (i >= 0x40000)
                return sqrtTable[i >> 12] << 2;
            else
                return sqrtTable[i >> 10] << 1;
        }
        if (i >= 256) {
            if (i >= 4096) {
                if (i >= 16384)
                    return sqrtTable[i >> 8];
                else
                    return sqrtTable[i >> 6] >> 1;
            }
            if (i >= 1024)
                return sqrtTable[i >> 4] >> 2;
            else
                return sqrtTable[i >> 2] >> 3;
        } else if (i >= 0)
            return sqrtTable[i] >> 4;
        else
            return 0;
    }

    // Tests segment (i, j)-(k, l) against segment (i1, j1)-(k1, l1):
    // 0 = no intersection, 1 = intersection, -1 = collinear overlap.
    static int segmentsIntersect(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // Products of differences are taken in long so that two int differences cannot overflow
        // when multiplied.
        long dx1 = k - i;
        long dx2 = i1 - k1;
        int maxX;
        // After this step k holds the smaller x of the first segment and maxX the larger. That
        // gives the x-range for the bounding-box rejection against the second segment.
        if (dx1 < 0L) {
            maxX = i;
        } else {
            maxX = k;
            k = i;
        }
        if (dx2 > 0L) {
            if (maxX < k1 || i1 < k)
                return 0;
        } else if (maxX < i1 || k1 < k)
            return 0;
        long dy1 = l - j;
        long dy2 = j1 - l1;
        int minY;
        // Likewise l becomes the larger y of the first segment and minY the smaller.
        if (dy1 < 0L) {
            minY = l;
            l = j;
        } else {
            minY = j;
        }
        if (dy2 > 0L) {
            if (l < l1 || j1 < minY)
                return 0;
        } else if (l < j1 || l1 < minY)
            return 0;
        long ox = i - i1;
        long oy = j - j1;
        // numA and numB are the two parameter numerators scaled by denom. Both must lie between 0
        // and denom, with the bounds flipped when denom is negative, for the crossing to fall on
        // both segments.
        long numA = dy2 * ox - dx2 * oy;
        long denom;
        if ((denom = dy1 * dx2 - dx1 * dy2) > 0L) {
            if (numA < 0L || numA > denom)
                return 0;
        } else if (numA > 0L || numA < denom)
            return 0;
        long numB = dx1 * oy - dy1 * ox;
        if (denom > 0L) {
            if (numB < 0L || numB > denom)
                return 0;
        } else if (numB > 0L || numB < denom)
            return 0;
        // A zero denominator reaches this point only when both numerators are zero, i.e. the
        // segments are parallel and on one line with overlapping boxes.
        if (denom == 0L)
            return -1;
        return 1;
    }

    // Returns the indices of values sorted by ascending value.
    static int[] sortIndices(int values[], int i) {
        // The returned array is the shared sortedIndices buffer. It is reused when the length matches,
        // so the next call overwrites it. For example, values = {30, 10, 20} gives {1, 2, 0}.
        sortStride = 1;
        byteCursor = 0;
        sortValues = values;
        int n = values.length / sortStride;
        if (sortedIndices != null && sortedIndices.length != n) {
            sortedIndices = null;
            System.gc();
        }
        if (sortedIndices == null)
            sortedIndices = new int[n];
        for (int j = 0; j < n; j++)
            sortedIndices[j] = j;

        quickSortIndices(0, n - 1);
        return sortedIndices;
    }

    /**
     * Hole-based partition: the pivot index is lifted out, and elements are moved into the hole
     * from alternate ends until the cursors meet. The left part is sorted by recursion and the
     * right part by looping, which bounds stack depth for that side.
     */
    private static void quickSortIndices(int left, int right) {
        do {
            int first = left;
            int last = right;
            int pivot = sortedIndices[left];
            int pivotValue = sortValues[pivot * sortStride];
            do {
                if (left >= right)
                    break;
                for (; sortValues[sortedIndices[right] * sortStride] >= pivotValue && left < right; right--) ;
                if (left != right)
                    sortedIndices[left++] = sortedIndices[right];
                for (; sortValues[sortedIndices[left] * sortStride] <= pivotValue && left < right; left++) ;
                if (left != right)
                    sortedIndices[right--] = sortedIndices[left];
            } while (true);
            // The pivot lands where the cursors met. Everything left of it has a value no greater
            // than the pivot, and everything right of it a value no smaller.
            sortedIndices[left] = pivot;
            int mid = left;
            right = last;
            if (first < mid)
                quickSortIndices(first, mid - 1);
            if (right <= mid)
                return;
            left = mid + 1;
        } while (true);
    }

    // 8.8 fixed-point multiply
    static final int ml(int i, int j) {
        // Widened to long so the product cannot overflow before the shift, with rounding by one
        // half. For example, ml(384, 512) = (196608 + 128) >> 8 = 768, i.e. 1.5 × 2.0 = 3.0.
        return (int) (((long) i * (long) j + 128L) >> 8);
    }

    // 8.8 fixed-point divide, rounded
    static final int md(int i, int j) {
        // Computes twice the quotient, adds one and halves, rounding to nearest. For example,
        // md(768, 512): (768 << 9) / 512 = 768, plus 1, then >> 1 gives 384 (1.5).
        return (int) (((long) i << 8 << 1) / (long) j + 1L) >> 1;
    }

    // Clips the line through (i, j)-(k, l) to the rectangle (i1, j1, k1, l1) and stores
    // the end points in clippedLine; returns 0 if it misses, 2 for a single point, else 4.
    static int clipLine(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // The rectangle is given as origin (i1, j1) with size k1 by l1, so its far edges are
        // computed first.
        int right = i1 + k1;
        int bottom = j1 + l1;
        int x0;
        int y0;
        int x1;
        int y1;
        // Equal x coordinates mean a vertical line. It is kept only if x lies inside the
        // rectangle, and then spans its full height.
        if (i - k == 0) {
            if (k < i1 || k > right)
                return 0;
            x0 = k;
            y0 = j1;
            x1 = x0;
            y1 = bottom;
        } else {
            int slope;
            if ((slope = md(j - l, i - k)) == 0) {
                if (l < j1 || l > bottom)
                    return 0;
                x0 = i1;
                y0 = l;
                x1 = right;
                y1 = y0;
            } else {
                // offset is the line's y-intercept, l - slope·k, with the slope in 8.8 from md.
                int offset = -ml(slope, k) + l;
                x0 = i1;
                // If the line leaves the rectangle vertically at the left edge, y is clamped to
                // the edge it crosses and x is solved back from the line equation. The x-range
                // check then decides whether the line misses.
                if ((y0 = ml(slope, x0) + offset) < j1 || y0 > bottom) {
                    y0 = y0 < j1 ? j1 : bottom;
                    if ((x0 = md(offset - y0, -slope)) < i1 || x0 > right)
                        return 0;
                }
                x1 = right;
                if ((y1 = ml(slope, x1) + offset) < j1 || y1 > bottom) {
                    y1 = y1 < j1 ? j1 : bottom;
                    if ((x1 = md(offset - y1, -slope)) < i1 || x1 > right)
                        return 0;
                }
            }
        }
        clippedLine[0][0] = x0;
        clippedLine[0][1] = y0;
        clippedLine[1][0] = x1;
        clippedLine[1][1] = y1;
        // Returns 2 when both clipped end points coincide, as when the line only touches a corner.
        return x0 != x1 || y0 != y1 ? 4 : 2;
    }

    static void openResource(String path) {
        // Opening the same file again while a stream is open keeps the current stream and
        // position.
        if (dataStream != null && path != null && path.compareTo(openPackPath) == 0)
            return;
        loaderMode = 1;
        openStream(path, 0, null, 0);
    }

    // Opens the resource file or its numbered continuation part; part 0 starts with the entry offset table.
    static InputStream openStream(String path, int part, byte[] bytes, int offset) {
        layoutData = null;
        bytePosition = 0;
        if (dataStream != null)
            if (path != null && path.compareTo(openPackPath) == 0) {
                if (openPart == part)
                    return dataStream;
                closeStream();
            } else {
                closeResource();
            }
        if (dataStream == null)
            try {
                if (part > 0)
                    path = (new StringBuffer()).append(path).append(".").append(part).toString();
                InputStream inputstream = getResourceStream(path);
                openPart = part;
                inputstream.markSupported();
                if (part == 0) {
                    openPackPath = path;
                    // The size of part 0 becomes the span used to map offsets to parts. The header
                    // is a little-endian 16-bit count followed by that many little-endian 32-bit
                    // offsets.
                    partSize = inputstream.available();
                    int count = (inputstream.read() & 0xff) + ((inputstream.read() & 0xff) << 8);
                    inputstream.available();
                    resourceOffsets = new int[count];
                    for (int index = 0; index < count; index++) {
                        int entryOffset = (inputstream.read() & 0xff) + ((inputstream.read() & 0xff) << 8) + ((inputstream.read() & 0xff) << 16) + ((inputstream.read() & 0xff) << 24);
                        resourceOffsets[index] = entryOffset;
                    }
                    // The first offset is where entry data starts, which equals the header length,
                    // so the position counter begins just past the table.
                    partPosition = resourceOffsets[0];
                } else {
                    partPosition = 0;
                }
                dataStream = inputstream;
            } catch (Throwable throwable) {
            }
        return dataStream;
    }

    static void closeStream() {
        try {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Throwable throwable) {
                }
                dataStream = null;
                // dataStream2 is cleared along with the primary stream, so readByte and readBytes
                // need it reassigned before use.
                dataStream2 = null;
            }
        } catch (Throwable throwable1) {
        }
    }

    static void closeResource() {
        closeStream();
        openPackPath = null;
        resourceOffsets = null;
    }

    // Positions the stream at the entry and returns the entry's length.
    static int seekEntry(int entry) {
        int offset = resourceOffsets[entry];
        // One byte less than the offset difference, because each entry begins with a one-byte
        // header that is read into entryHeader.
        int size = resourceOffsets[entry + 1] - offset - 1;
        int part = 0;
        try {
            // Reduces the absolute offset to a part number and a position in it. For example, with
            // partSize 1000, offset 2500 gives part 2, position 500.
            for (; offset >= partSize; offset -= partSize) {
                part++;
            }

            InputStream inputstream;
            (inputstream = openStream(openPackPath, part, null, 0)).available();
            // Streams only move forward. When the current position is already past the target, the
            // part is reopened from its start before skipping.
            if (partPosition > offset) {
                closeStream();
                inputstream = openStream(openPackPath, part, null, 0);
            }
            // skip may move fewer bytes than asked, so it is repeated until the target is reached.
            long left = offset - partPosition, skipped;
            while (left > 0 && (skipped = inputstream.skip(left)) > 0)
                left -= skipped;
            // The header byte is stored in entryHeader, reduced by 127 when it is 127 or more.
            if ((entryHeader = (byte) inputstream.read() & 0xff) >= 127)
                entryHeader -= 127;
            partPosition = offset + 1;
        } catch (Throwable throwable) {
        }
        return size;
    }

    static byte[] readEntry(String path, int entry, boolean flag) {
        byte data[] = null;
        openResource(path);
        try {
            int remaining = seekEntry(entry);
            InputStream stream;
            int available = (stream = dataStream).available();
            int pos = 0;

            data = new byte[remaining];
            // Reads at most what the current part reports available. When that runs out, it opens
            // the next numbered part and continues until the entry length is filled. On failure
            // the partly filled array is returned.
            while (remaining > 0) {
                int count = readChunk(stream, data, pos, Math.min(remaining, available));
                pos += count;
                partPosition += count;

                if ((remaining -= count) == 0 || count == -1)
                    return data;
                if ((available -= count) <= 0)
                    available = (stream = openStream(path, openPart + 1, null, 0)).available();
            }
        } catch (Throwable throwable) {
        }
        return data;
    }

    static int readChunk(InputStream stream, byte buffer[], int offset, int length) {
        try {
            // A read failure is reported as -1, like end of stream.
            return stream.read(buffer, offset, length);
        } catch (Exception exception) {
        }
        return -1;
    }

    static final void Resource(String path) {
        openResource(path);
    }

    static InputStream getResourceStream(String name) {
        InputStream inputstream = null;
        // Mode 1 loads the name through Class.getResourceAsStream. Mode 2 and unknown modes yield
        // null.
        if (loaderMode == 3)
            inputstream = new ByteArrayInputStream((null), 0, ((byte[]) (null)).length);
        else if (loaderMode != 2)
            if (loaderMode == 1)
                inputstream = "".getClass().getResourceAsStream(name);
        return (inputstream);
    }

    static void releaseResources() {
        closeResource();
        if (loaderMode == 3)
            layoutData = null;
        // Requests collection after dropping the stream and offset table, to free memory on the
        // device.
        System.gc();
    }

    static final byte[] loadEntryBytes(int entry) {
        return readEntry(openPackPath, entry, false);
    }

    static int readByte() {
        int value = 0;
        try {
            // Reads from dataStream2, not the primary stream. A read failure yields 0, and the
            // position counter advances in either case.
            value = dataStream2.read();
        } catch (Exception exception) {
        }
        partPosition++;
        return value;
    }

    static int readBytes(byte buffer[], int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = dataStream2.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception exception) {
        }
        // The requested length is always counted and returned, whatever the loop managed to
        // read.
        partPosition += length;
        return length;
    }

    static Object loadObject(int entry) {
        // Reads the entry fully into memory and parses it from a byte array stream through
        // readValue.
        return readValue(new ByteArrayInputStream(loadEntryBytes(entry)));
    }

    static String getUtf8String(int index) {
        // Indexes past the loaded blocks and failed UTF-8 decoding both yield an empty string.
        if (index >= chunkData.length) {
            return "";
        }
        try {
            return new String(chunkData[index], "UTF-8");
        } catch (Exception _ex) {

            return "";
        }
    }

    private static void color(int red, int green, int blue) {
        // Forces the alpha byte fully opaque. The components are not masked, so each must be
        // within 0..255.
        screenGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
    }

    private static void setGraphicsRgb(Graphics graphics, int red, int green, int blue) {
        graphics.setColor(red << 16 | green << 8 | blue);
    }

    static final int clipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int clipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int clipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean hasGraphics(Graphics graphics) {
        // Reports whether a Graphics target is available.
        if (graphics != null) {
            return true;
        } else {
            return false;
        }
    }


    static final void line(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawImage(Graphics graphics, Image image1, int x, int y) {
        try {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
            // Drawing errors are ignored.
            graphics.drawImage(image1, x, y, 20);
        } catch (Exception exception) {
            return;
        }
    }

    static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, boolean flag) {
        // Draws the three edges as lines before the fill, so the outline is also drawn.
        line(graphics, x1, y1, x2, y2);
        line(graphics, x1, y1, x3, y3);
        line(graphics, x3, y3, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createImage(int[] buffer, int width, int height, boolean processAlpha) {

        return Image.createRGBImage(buffer, width, height, processAlpha);
    }

    private static void drawRgb(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width,
                                int height, boolean flag, boolean flag1, int k1, int l1, boolean flag2) {
        // The back buffer is clipped to the screen size. Other targets are clipped to the far
        // corner of their current clip rectangle.
        if (graphics == backBuffer) {
            int srcX = 0 % scanLength;
            int srcY = 0 / scanLength;
            drawRgbClipped(graphics, screenWidth, screenHeight, rgb, scanLength, srcX, srcY, x, y, width, height, true);
            return;
        }
        drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), rgb, scanLength, 0 % scanLength, 0 / scanLength, x, y, width, height, true);
    }

    // Draws RGB data in untranslated coordinates; on the back buffer the area is clipped to clipRight x clipBottom first.
    private static void drawRgbClipped(Graphics graphics, int clipRight, int clipBottom, int rgb[], int scanLength, int srcX, int srcY, int drawX, int drawY, int width, int height, boolean processAlpha) {
        // The translation is removed so that clipping works in absolute coordinates.
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        int x = drawX + translateX;
        int y = drawY + translateY;
        int offset = srcX + srcY * scanLength;
        if (graphics == backBuffer) {
            if (x >= clipRight || x + width <= 0 || y >= clipBottom || y + height <= 0) {
                return;
            }
            // Clipping the left or top edge advances the array offset by the cut columns or rows,
            // and shrinks the width or height to match. For example, x = -5 adds 5 to offset,
            // subtracts 5 from the width and sets x to 0.
            if (x <= 0) {
                offset -= x;
                width += x;
                x = 0;
            }
            if (x + width >= clipRight)
                width = clipRight - x;
            if (y + height >= clipBottom)
                height = clipBottom - y;
            if (y <= 0) {
                offset -= y * scanLength;
                height += y;
                y = 0;
            }
        }
        graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
        graphics.translate(translateX, translateY);
    }


    static final boolean platformRequest(String url) {
        try {
            // Any exception from the request is reported as false.
            return midlet.platformRequest(url);
        } catch (Exception exception) {
            return false;
        }
    }

    static int putByte(byte[] data, int size, byte value) {
        // Writes at index size and returns the next free index, so calls can be chained to append
        // bytes.
        data[size++] = (value);
        return (size);
    }

    // Header byte: high nibble is the element width, bit 3 selects a 16-bit length,
    // low bits select the array kind (byte, short, int or nested arrays).
    static Object readValue(InputStream inputStream) {
        Object result = null;
        try {
            int headerByte;
            // Example: header 0x2A gives type 2, the 16-bit length flag and kind 2, so an int
            // array of 32-bit values is read.
            int type = (headerByte = readUnsignedByte(inputStream)) >> 4;
            int kind = headerByte & 7;
            int length;
            if ((headerByte & 8) != 0) {
                length = readShort(inputStream);
            } else {
                length = readUnsignedByte(inputStream);
            }

            switch (kind) {
                case 0:
                    byte[] byteArray = new byte[length];
                    for (int i = 0; i < length; i++) {
                        byteArray[i] = (byte) readUnsignedByte(inputStream);
                    }
                    result = byteArray;
                    break;

                case 1:
                    short[] shortArray = new short[length];
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            // The byte is sign-extended through the byte cast, so 0xFF is stored
                            // as -1.
                            shortArray[i] = (byte) readUnsignedByte(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shortArray[i] = (short) readShort(inputStream);
                        }
                    }
                    result = shortArray;
                    break;

                case 2:
                    int[] intArray = new int[length];
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = (byte) readUnsignedByte(inputStream);
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = (short) readShort(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = readInt(inputStream);
                        }
                    }
                    result = intArray;
                    break;

                // Kinds 3 to 7 end up here: the low two bits pick byte, short or int elements,
                // type 2 builds a 2-D array and any other type a 3-D one, and each element is a
                // full header-prefixed value read recursively.
                default:
                    Object[] objArray;
                    switch (kind & 3) {
                        case 0:
                            if (type == 2) {
                                objArray = (Object[]) new byte[length][];
                            } else {
                                objArray = (Object[]) new byte[length][][];
                            }
                            break;

                        case 1:
                            if (type == 2) {
                                objArray = (Object[]) new short[length][];
                            } else {
                                objArray = (Object[]) new short[length][][];
                            }
                            break;

                        default:
                            if (type == 2) {
                                objArray = (Object[]) new int[length][];
                            } else {
                                objArray = (Object[]) new int[length][][];
                            }
                            break;
                    }

                    for (int i = 0; i < length; i++) {
                        objArray[i] = readValue(inputStream);
                    }
                    result = objArray;
                    break;
            }

        } catch (Exception exception) {
        }

        return result;
    }

    static int readUnsignedByte(InputStream inputStream) throws IOException {
        int value;
        if ((value = inputStream.read()) >= 0) {
            bytesRead++;
        }
        return value;
    }

    /**
     * Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234; the result is 0 to 65535,
     * and callers cast to short when they need a sign.
     */
    static int readShort(InputStream inputStream) throws IOException {
        return readUnsignedByte(inputStream) & 0xff | (readUnsignedByte(inputStream) & 0xff) << 8;
    }

    /**
     * Four bytes, least significant first, so bytes 01 00 00 80 give 0x80000001.
     */
    static int readInt(InputStream inputStream) throws IOException {
        return readUnsignedByte(inputStream) & 0xFF | (readUnsignedByte(inputStream) & 0xFF) << 8 |
                ((readUnsignedByte(inputStream) & 0xFF) << 16 | (readUnsignedByte(inputStream) & 0xFF) << 24);
    }

    static int readFully(InputStream inputStream, byte[] byteArray, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            int read;
            while (remaining > 0) {pos += (read = inputStream.read(byteArray, pos, remaining)); remaining -= read;
            }
        } catch (Exception exception) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Maps language ids 0 to 17 to two-letter codes; any other id returns null.
     */
    private static String getLanguageCode(int languageId) {

        switch (languageId) {
            case 0:
                return "EN";
            case 1:
                return "DE";
            case 2:
                return "FR";
            case 3:
                return "IT";
            case 4:
                return "ES";
            case 5:
                return "BR";
            case 6:
                return "PT";
            case 7:
                return "JP";
            case 8:
                return "CN";
            case 9:
                return "KR";
            case 10:
                return "RU";
            case 11:
                return "TR";
            case 12:
                return "PL";
            case 13:
                return "CZ";
            case 14:
                return "NL";
            case 15:
                return "TH";
            case 16:
                return "VI";
            case 17:
                return "AR";
            default:
                return null;
        }
    }

    // Loads string table 0 and the table at newIndex and joins them into one table.
    private static void appendResource(String name, int oldIndex, int newIndex) {

        int newCount;
        clearTable();
        openResource(name);

        // The first table read is record 0; its count, offsets and data are saved before
        // clearTable wipes the shared fields for the second load.
        loadTable(new ByteArrayInputStream(loadEntryBytes(0)));
        int oldEntryCount = entryCount;
        int[] oldOffsets = stringOffsets;

        byte[] oldData = dataBlock;
        clearTable();
        loadTable(new ByteArrayInputStream(loadEntryBytes(newIndex)));

        newCount = entryCount;
        int[] newOffsets = stringOffsets;
        byte[] newData = dataBlock;

        // Shifts every end offset of the second table by the byte length of the first table.
        // Example: first offsets [0,3,7], second [0,4,9] become [0,11,16].
        for (int i = 1; i < newCount + 1; i++) {
            newOffsets[i] = newOffsets[i] + oldOffsets[oldEntryCount];
        }

        clearTable();
        releaseResources();

        entryCount = oldEntryCount + newCount;
        stringOffsets = new int[entryCount + 1];
        System.arraycopy(oldOffsets, 0, stringOffsets, 0, oldOffsets.length);
        // Slot 0 of the second table is skipped because it would repeat the first table's final
        // offset; the example merges to [0,3,7,11,16] with entryCount 4 and a 16-byte data block.
        System.arraycopy(newOffsets, 1, stringOffsets, oldOffsets.length, newOffsets.length - 1);

        dataBlock = new byte[stringOffsets[entryCount]];
        System.arraycopy(oldData, 0, dataBlock, 0, oldData.length);
        System.arraycopy(newData, 0, dataBlock, oldData.length, newData.length);

        return;
    }



    /**
     * Stream layout is a 32-bit entry count, then one 32-bit end offset per entry, then the string
     * bytes; the last offset is the byte block size.
     */
    private static int loadTable(InputStream inputStream) {
        try {
            entryCount = readInt(inputStream);
            stringOffsets = new int[entryCount + 1];
            for (int i = 1; i < entryCount + 1; i++) {
                stringOffsets[i] = readInt(inputStream);
            }
            dataBlock = new byte[stringOffsets[entryCount]];
            readFully(inputStream, dataBlock, 0, dataBlock.length);
        } catch (Exception exception) {
        }
        // Returns the memory taken by the table: data bytes plus four bytes per offset slot, e.g.
        // 2 entries with 7 data bytes give 7 + 12 = 19.
        return dataBlock.length + (entryCount + 1 << 2);
    }

    /**
     * The char array is sized to the byte length because each byte yields at most one char.
     */
    private static String decodeUtf8(byte[] byteArray, int offset, int length) {
        char[] charArray = new char[length];
        int charCount = 0;

        int endIndex = offset + length;
        for (int pos = offset; pos < endIndex; ) {
            if ((byteArray[pos] & 128) == 0) {
                charArray[charCount++] = (char) byteArray[pos++];
            } else if ((byteArray[pos] & 224) == 224 && pos + 2 < endIndex && (byteArray[pos + 1] & 192) == 128 && (byteArray[pos + 2] & 192) == 128) {
                charArray[charCount++] = (char) ((byteArray[pos] & 15) << 12 | (byteArray[pos + 1] & 63) << 6 | byteArray[pos + 2] & 63);
                pos += 3;
            } else if ((byteArray[pos] & 192) == 192 && pos + 1 < endIndex && (byteArray[pos + 1] & 192) == 128) {
                // Example: bytes C3 A9 give (3 << 6) | 41 = 0xE9.
                charArray[charCount++] = (char) ((byteArray[pos] & 31) << 6 | byteArray[pos + 1] & 63);
                pos += 2;
            } else {
                // Any malformed or truncated sequence discards the whole string, not just the bad
                // bytes.
                return "";
            }
        }

        return new String(charArray, 0, charCount);
    }

    private static String getString(int index) {
        try {

            int length;

            // Zero-length entries read as null, not as an empty string.
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
                return null;
            }

            if (!encoding.equals("UTF-8")) {
                return new String(dataBlock, stringOffsets[index], length, encoding);
            } else {
                return decodeUtf8(dataBlock, stringOffsets[index], length);
            }

        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Called between loads so that getString never mixes the offsets of one table with the bytes
     * of another.
     */
    private static void clearTable() {
        entryCount = 0;
        stringOffsets = null;
        dataBlock = null;
    }

    private static void closeStore() {
        if (recordStore == null) {
            return;
        }

        try {
            // A failed close is ignored; the field is cleared anyway so a later call returns at
            // once.
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException {
        // The true argument creates the store when it is missing, so a first read opens an empty
        // store.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Only record 1 is ever read; an empty store or any store error gives null, and the store is
     * always closed before returning.
     */
    private static byte[] loadRecord(String name, byte[] fallback) {
        byte[] bytes = null;

        try {

            openStore(name);

            if (recordStore.getNumRecords() > 0) {
                bytes = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ex) {
            bytes = null;
        }

        closeStore();
        return bytes;
    }

    static void saveRecord(String name, byte[] data) {
        int bytesWritten = data.length;

        try {

            openStore(name);

            // Overwrites record 1 when it exists and otherwise adds it; store errors are dropped
            // silently.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, bytesWritten);
            } else {
                recordStore.addRecord(data, 0, bytesWritten);
            }
        } catch (RecordStoreException ex) {
        }

        closeStore();
        return;
    }


    // Selects the fill buffer for a colour; an unknown colour refills the single slot.
    static void cacheColor( int color ) {

        if( cacheKeys == null ) {
            cacheKeys = new int[1];
            cacheBuffers = new int[1][];
        }

        int index = -1;

        for( int i = 0; i < cacheKeys.length; i++ ) {
            if( cacheKeys[ i ] == color ) {
                index = i;
                break;
            }
        }

        // The single slot is reused: a colour not found overwrites slot 0 and refills all 256
        // entries, so switching between two colours refills it every time.
        if( index == -1 || cacheBuffers[ index ] == null ) {
            cacheIndex++;
            index = 0;
            cacheKeys[ index ] = color;
            if( cacheBuffers[ index ] == null ) {
                // 256 ints form one 16x16 tile for drawCachedRect.
                cacheBuffers[ index ] = new int[ 0x100 ];
            }
            for( int i = 0x100; i > 0; i-- ) {
                cacheBuffers[index][ i - 1 ] = color;
            }
        }

        cacheIndex = index;
    }

    /**
     * Intersects the rectangle with the current clip, narrows the clip to that area, draws the
     * cached colour, then restores the clip. Example: clip 0,0,240,320 and rect -10,5,50,20 give
     * area 0,5 size 40x20.
     */
    static void drawCachedRect( Graphics graphics, int x, int y, int width, int height ) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int x1 = ( x > clipX ) ? x : clipX;
        int y1 = ( y > clipY ) ? y : clipY;
        int x2 = ( x + width < clipX + clipWidth ) ? x + width : clipX + clipWidth;
        int y2 = ( y + height < clipY + clipHeight ) ? y + height : clipY + clipHeight;
        int w = x2 - x1;
        int h = y2 - y1;

        // Nothing is drawn when the rectangle lies outside the clip or has no area.
        if( w <= 0 || h <= 0 ) {
            return;
        }

        setClip( graphics, x1, y1, w, h );

        // Below 256 pixels the whole area fits inside the 16x16 buffer, so one draw with scan
        // length w covers it.
        if( w * h < 256 ) {
            drawRgb(graphics, cacheBuffers[cacheIndex], 0, w, x1, y1, w, h, true, true, 0, -1, true);
        } else {
            int x3 = x1 + w;
            int y3 = y1 + h;

            // Tile the 16x16 buffer over the clipped area.
            for( int x0 = x1; x0 < x3; x0 += 16 ) {
                for( int y0 = y1; y0 < y3; y0 += 16 ) {
                    drawRgb(graphics, cacheBuffers[cacheIndex], 0, 16, x0, y0, 16, 16, true, true, 0, -1, true);
                }
            }
        }

        // Restoring the clip keeps later drawing from being limited to the filled area.
        setClip( graphics, clipX, clipY, clipWidth, clipHeight );

        return;
    }

    /**
     * Blends color1 into color2 across the box with 16.16 fixed-point channel steps. Direction 4
     * starts at the right edge, 8 at the left, 0x10 at the bottom and 0x20 at the top; other
     * values draw nothing.
     */
    static void drawGradient( Graphics graphics, int x, int y, int width, int height, int color1, int color2, int direction ) {
        int r1 = ( color1 >> 16 ) & 0xff;
        int g1 = ( color1 >> 8 ) & 0xff;
        int b1 = color1 & 0xff;
        int r2 = ( color2 >> 16 ) & 0xff;
        int g2 = ( color2 >> 8 ) & 0xff;
        int b2 = color2 & 0xff;
        int deltaR = r2 - r1;
        int deltaG = g2 - g1;
        int deltaB = b2 - b1;
        int x2 = x + width - 1;
        int y2 = y + height - 1;
        int redFixed = r1 << 16;
        int greenFixed = g1 << 16;
        int blueFixed = b1 << 16;

        if ( direction == 4 ) {
            int steps = Math.max(1, x2 - x);
            // Example: red from 0 to 255 over width 256 gives steps 255 and an increment of 65536,
            // exactly one red level per column.
            int stepR = ( deltaR << 16 ) / steps;
            int stepG = ( deltaG << 16 ) / steps;
            int stepB = ( deltaB << 16 ) / steps;

            for( int xs = x2; xs >= x; xs-- ) {
                setGraphicsRgb(graphics, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
                line(graphics, xs, y, xs, y2);
                redFixed += stepR;
                greenFixed += stepG;
                blueFixed += stepB;
            }
        } else if ( direction == 8 ) {
            int steps = Math.max(1, x2 - x);
            int stepR = ( deltaR << 16 ) / steps;
            int stepG = ( deltaG << 16 ) / steps;
            int stepB = ( deltaB << 16 ) / steps;

            for( int xs = x; xs <= x2; xs++ ) {
                setGraphicsRgb(graphics, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
                line(graphics, xs, y, xs, y2);
                redFixed += stepR;
                greenFixed += stepG;
                blueFixed += stepB;
            }
        } else if ( direction == 0x10 ) {
            int steps = Math.max(1, y2 - y);
            int stepR = ( deltaR << 16 ) / steps;
            int stepG = ( deltaG << 16 ) / steps;
            int stepB = ( deltaB << 16 ) / steps;

            for( int ys = y2; ys >= y; ys-- ) {
                setGraphicsRgb(graphics, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
                line(graphics, x, ys, x2, ys);
                redFixed += stepR;
                greenFixed += stepG;
                blueFixed += stepB;
            }
        } else if ( direction == 0x20 ) {
            int steps = Math.max(1, y2 - y);
            int stepR = ( deltaR << 16 ) / steps;
            int stepG = ( deltaG << 16 ) / steps;
            int stepB = ( deltaB << 16 ) / steps;

            for( int ys = y; ys <= y2; ys++ ) {
                setGraphicsRgb(graphics, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
                line(graphics, x, ys, x2, ys);
                redFixed += stepR;
                greenFixed += stepG;
                blueFixed += stepB;
            }
        }

        return;
    }

    @Override
    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    /**
     * Touch input is ignored: all three pointer callbacks are empty.
     */
    protected final void pointerDragged(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    // Called by resume after the first repaint; nothing is reloaded.
    private static void loadResources() {
    }

    // Called when the pause menu opens; nothing is reset.
    private static void drawPhaseReset() {
    }

    // Clears the running-block flag when the pause menu restarts or leaves the level.
    private static void unloadOutgoingState() {
        hasLoadedBlock = false;
    }

    // Marks the whole HUD for redrawing once a block has finished.
    static void refreshLayout() {
        dirtyMask = 7;
        forceDraw = true;
    }

    /**
     * Length of the last frame as an 8.8 factor of one second (frameDelta * 256 / 1000), so
     * ml(speed, timeScale) turns a speed in pixels per second << 8 into this frame's step; a
     * 33 ms frame gives 8.
     */
    static int timeScale;
    /**
     * Value that actions flagged 0x800 take as their target value, and that flag 2048 compares
     * the target value against.
     */
    static int currentTargetId;
    static boolean drawAllUnits;
    // Set by the player's death states on every frame they run.
    static boolean timeUp;
    // Pause the updating thread after the hit and stop sounds when set.
    static boolean pauseOnHit;
    static boolean delayAfterStop;
    static int tickCounter;
    static int lockTimer;
    static int pendingCount;
    static boolean stageCleared;
    static boolean soundReady;

    // True once no lives are left.
    static boolean isGameOver() {
        return Unit.lifeCount <= 0;
    }

    /** Loads the effect sounds into their slots before the first one plays. */
    static void initSound() {
        for (int n = 7; n < 20; n++) {
            playTrack("/3", n);
        }
        soundReady = true;
    }

    static boolean isSoundReady() {
        return soundReady;
    }
}
