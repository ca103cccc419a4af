/*
 * Holds the state of a MIDP Canvas game in static fields, so every instance and every thread
 * started through its Runnable side reads and writes one shared copy. The static initializer
 * builds the lookup tables and angle constants before any method runs. Many tables hold 19 or 20
 * entries, one entry per index. isActionKey sorts action codes into those that count and those
 * that don't. setMapIndex changes the selected map and raises dirty2 in the same call, so both
 * always change together.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field except lastFrameTime is static, so creating a second GameController shares all game
 * state with the first rather than starting fresh.
 */
public final class GameController extends Canvas implements GameConstants, Layout, Runnable {
    private static int menuState;
    public static int frameTick;
    private static int mapIndex;
    private static boolean dirty2;
    private static boolean initialized;
    private static int frameCount;
    private static int elapsedTime;
    public static int cursorX;
    public static int cursorY;
    private static boolean exitRequested;
    private static int lives;
    private static int nextScreen;
    private static int lineSpacing;
    private static int scaleDen;
    private static boolean loaded;
    private static boolean loaded2;
    private static int assetCursor;
    private static String resourcePath;
    private static byte[][][] mapData;
    private static short[] tileIndices;
    public static short[] blockStates;
    private static short[] blockMaxCodes;
    public static byte[] saveData;
    private static boolean draining;
    private static int bonus;
    public static boolean hasLoadedBlock;
    private static int lastKey;
    private static int lastAction;
    private static boolean dirty3;
    private static boolean needsRedraw;
    private static int[] hiScores;
    private static int[] itemOrder;
    private static int[] highScores;
    private static int itemLimit;
    private static int cursor;
    private static int scrollOffset;
    private static int itemCount;
    private static int offsetY;
    private static int menuState2;
    private static int colCount;
    private static boolean canLaunch;
    private static Animation[] dialogs;
    private static int cursorPosition;
    private static boolean imageDirty;
    private static boolean busy;
    private static String lastLabel;
    private static int[] itemCounts;
    private static int[] menuRowsB;
    private static int[] menuRowsC;
    private static int[] itemIds;
    private static int[] initKeys;
    private static int[] keyCodes;
    private static int[] dirTable;
    private static int[] menuRowsE;
    private static int[] jumpTable;
    private static int[] cursorPositions;
    private static boolean keysLocked;
    private static boolean softKeysVisible;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static String statusText;
    private static int statusTimer;
    private static boolean statusVisible;
    private static int textScroll;
    private static int mode;
    private static String titleText;
    static byte[] soundData;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    private static int[] levelWidths;
    static boolean invertFlag;
    private static boolean isLoaded;
    static boolean sticky2;
    private static Animation currentTile;
    static Animation activeLayer;
    private static int bossTimer;
    static Animation[] enemies;
    static int comboTimer;
    static int aimX;
    private static short[] gaugeData;
    private static int dirtyMask;
    public static int score;
    public static int panY;
    public static int gameSpeed;
    private static boolean fadeIn;
    private static int[] confirmKeysA;
    private static int[] confirmKeysB;
    private static int cameraX;
    private static int cameraY;
    private static boolean bossAlive;
    private static String[] levelNames;
    private static int[] ammo2;
    private static String[] soundNames;
    private static int[] animSpeeds;
    private static int[] directions;
    private static int[] frameIndex;
    private static int[] itemLabelIds;
    private static int[] cosTable;
    private static int[] hitBoxes;
    private static int[] attackFrames;
    private static boolean hasFocus;
    private static boolean tutorialDone;
    private static boolean inGame;
    private static boolean flagC;
    private static int combo;
    private static boolean dashing;
    private static int[][] blockCodes;
    private static String appVersion;
    private static boolean dialogOpen;
    private static int cooldown;
    private static int pageIndex;
    private static Animation[] particles;
    private static boolean exiting;
    private static boolean hasMap;
    private static boolean flagH;
    private static boolean flagI;
    private static short[][] bulletFrames;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletDir;
    private static int bulletCount;
    private static int commandCount;
    private static int hudAlpha;
    private static int curRecord;
    private static int curOffset;
    private static int curRemaining;
    static int[] colorTable;
    private static int[] ammo;
    private static int rank;
    private static boolean isBoss;
    static Hashtable cache;
    static Hashtable commandMap;
    static short[][] commandTable;
    static int commandTotal;
    static short curFrame;
    private static long startTime;
    private static boolean flagK;
    private static boolean inLevel;
    private static boolean flagM;
    public static boolean debugMode;
    private static int[] keyToAction;
    private static int[] particleX;
    private static int heightCache;
    private static String infoText;
    private static int[] charWidths;
    private static int[] particleLife;
    private static int lastChoice;
    private static boolean drawingPanel;
    private static boolean flagO2;
    private static int[] playerPos;
    private static int moveCounter;
    static int menuMode;
    private static int blinkCounter;
    private static int fallSpeed;
    private static int lastHit;
    private static int baseY;
    private static int knockback;
    private static int frameLimit;
    private static int difficulty;
    public static boolean exitPending;
    private static Image[] images;
    public static BitmapFont[] sprites;
    private static String resourcePath2;
    private static int frameLimit2;
    private static long startTime2;
    private static boolean dirty;
    private static int lastHealth;
    private static int lastPower;
    private static int lastAmmo;
    private static boolean forceDraw;
    private static boolean flagR;
    private static boolean isWon;
    private static int pendingAction;
    private static int pendingArg;
    private static int queuedCount;
    private static long lastTime;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    static byte[] mapHeader;
    public static int level;
    public static int currentLevel;
    private static int actionDelay;
    private static int sceneStep;
    public static int difficulty2;
    private static int bonusTimer;
    private static int pointsLimit;
    public static int gameSpeed2;
    /**
     * Both Graphics references start null and stay so until assigned elsewhere; code drawing
     * through them before then would fail.
     */
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    static boolean paused;
    static int runState;
    private static long frameTime;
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
    private static byte[] keyStates;
    private static byte[] keyStatesNext;
    private static int shakeTime;
    private static Hashtable keyActionMap;
    private static Hashtable softKeyMap;
    private static int keyCount = 25;
    private static int tableSize = 256;
    private static Random random;
    private static int pixelCursor;
    private static int byteCursor;
    private static int[] lineX;
    private static int[] lineY;
    private static int[] intsA;
    private static int[] intsB;
    private static int[] angleTable;
    /**
     * Blank finals: angleScale, angle90, angle360 and angleUnit get their single allowed
     * assignment in the static block, while angle180 and angle270 are ordinary statics that later
     * code could reassign.
     */
    static final int angleScale;
    static final int angle90;
    private static int angle180;
    private static int angle270;
    static final int angle360;
    static final int angleUnit;
    private static int[][] gridCells;
    private static InputStream dataStream;
    private static String loadingText;
    private static int recordId;
    private static int recordCount;
    private static int[] resourceOffsets;
    private static InputStream dataStream2;
    private static int loaderMode;
    private static byte[] layoutData;
    private static int bytePosition;
    private static int layoutHeight;
    static int counter;
    private static byte[][] chunkData;
    private static int bytesRead;
    private static int entryCount;
    private static String encoding;
    private static byte[] dataBlock;
    private static int[] cosTable2;
    private static RecordStore recordStore;
    private static int cacheIndex;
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
        // Plain integer 256 / 360 would truncate to 0, so the ratio goes through fixedDivide
        // instead.
        angleUnit = fixedDivide(256, 360);
        gridCells = new int[2][2];
        bytesRead = 0;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        encoding = "UTF-8";
        exitRequested = false;
        resourcePath = "";
        hasLoadedBlock = false;
        // Both start at -1, a value that appears in none of the action codes 1 to 20 stored in
        // keyToAction, so a real action can never be mistaken for the initial state.
        lastKey = -1;
        lastAction = -1;
        dirty3 = false;
        needsRedraw = false;
        // Ten score slots, all zero until filled.
        hiScores = new int[10];
        highScores = new int[22];
        canLaunch = true;
        dialogs = new Animation[4];
        cursorPosition = 0;
        imageDirty = true;
        busy = false;
        itemCounts = new int[]{3, 107, 5};
        // menuRowsB is itemCounts with 102 inserted before the final 5. itemIds, below, is
        // menuRowsC extended the same way.
        menuRowsB = new int[]{3, 107, 102, 5};
        int[] extendedRowsB = {3, 107, 102, 5, 105};
        menuRowsC = new int[]{2, 107, 5};
        itemIds = new int[]{2, 107, 102, 5};
        int[] extendedItemIds = {2, 107, 102, 5, 105};
        int[] itemIdsCopy = {2, 107, 102, 5};
        initKeys = new int[]{1, 4};
        keyCodes = new int[]{108, 109, 19, 0, 9};
        dirTable = new int[]{31, 30, 7};
        int[] shortDirTable = {28, 29};
        menuRowsE = new int[]{31, 30, 74, 7, 8};
        jumpTable = new int[]{37, 38};
        cursorPositions = new int[]{0};
        mode = 0;
        // Twenty entries, one more than the per-level tables such as levelNames and ammo2.
        levelWidths = new int[]{1, 1, 1, 1, 1, 1, 1, 4, 2, 4, 3, 5, 3, 2, 3, 3, 2, 4, 5, 4};
        invertFlag = false;
        isLoaded = false;
        sticky2 = false;
        enemies = new Animation[3];
        // 220 marks a style change; the value after it is the style to switch to
        gaugeData = new short[]{42, 43, 220, (short) Layout.COLOR_HIGHLIGHT, 104, 20, 21, 220, (short) Layout.COLOR_TEXT, 74, 76, 77,
                220, (short) Layout.COLOR_TEXT, 74, 78, 77, 220, (short) Layout.COLOR_TEXT, 74, 68, 77, 220,
                (short) Layout.COLOR_TEXT, 75};
        dirtyMask = 0;
        // Ten entries here and five in confirmKeysB, so an index valid for the first is not always
        // valid for the second.
        confirmKeysA = new int[]{7, 6, 7, 9, 7, 7, 15, 13, 9, 16};
        confirmKeysB = new int[]{12, 8, 10, 10, 8};
        bossAlive = false;
        // levelNames, ammo2 and soundNames each have 19 entries, so one index valid for one of
        // them is valid for the other two. The strings start with '/', the absolute form for
        // class-path resource names.
        levelNames = new String[]{"/10", "/10", "/11", "/10", "/12", "/13", "/14", "/12", "/10", "/12", "/13", "/13",
                "/16", "/14", "/13", "/15", "/10", "/16", "/10"};
        ammo2 = new int[]{16, 0, 2, 16, 10, 12, 14, 14, 16, 10, 12, 12, 16, 14, 12, 4, 16, 6, 16};
        soundNames = new String[]{"/7", "/7", "/7", "/7", "/7", "/7", "/8", "/7", "/7", "/7", "/8", "/8", "/7", "/8",
                "/8", "/7", "/7", "/8", "/7"};
        int[] levelModes = {2, 0, 0, 1, 1, 1, -1, 1, 2, -1, -1, -1, -1, 2, -1, 2, 2, -1, 2};
        animSpeeds = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        // Thirty-eight entries mixing -1 with small non-negative values, so readers must handle -1
        // before using an entry as an index.
        directions = new int[]{0, -1, 0, -1, 0, -1, 2, -1, 0, 1, -1, 0, -1, -1, 2, -1, 1, -1, 0, 1, 0, -1, 1, -1, -1,
                -1, 0, -1, 2, -1, 0, 1, 4, -1, 0, 2, 3, -1};
        frameIndex = new int[]{1, 1, 2, 1, 3, 4, 1, 3, 1, 3, 4, 6, 1, 5, 6, 6, 1, 7, 1};
        itemLabelIds = new int[]{1, 2, 9, 10, 13, 15, 17, 17};
        cosTable = new int[]{0, 1, 2, 2, 3, 4, 5, 5, 5, 3, 4, 4, 8, 5, 5, 6, 6, 7, 12, 12};
        // Entries of -1 sit among the 13, 14 and 15 values; the table has 19 entries, matching
        // levelNames.
        hitBoxes = new int[]{14, 13, 13, -1, 13, 13, 13, -1, -1, 13, 13, -1, 13, 13, -1, 13, -1, 13, 15};
        attackFrames = new int[]{3, 3, 4, 3, 3, 3, 3, 3, 3, 5, 3, 4, 4, 5, 4, 4, 4, 5, 5, 5};
        hasFocus = true;
        tutorialDone = false;
        flagC = false;
        // Seven pairs of codes; the third and fourth pairs hold the same values, 93 and 94.
        blockCodes = new int[][]{{89, 90}, {91, 92}, {93, 94}, {93, 94}, {95, 96}, {97, 98}, {99, 100}};
        cooldown = 0;
        pageIndex = 0;
        particles = new Animation[4];
        exiting = false;
        hasMap = false;
        flagI = false;
        cache = new Hashtable();
        commandMap = new Hashtable();
        startTime = 320L;
        flagM = false;
        debugMode = false;
        // Maps an index to an action code from 1 to 20, with -1 meaning no action. Index 8 holds
        // 4, which isActionKey accepts. Index 10 holds 5, which it rejects. Indices 41, 42, 49 and
        // 52 all map to 13, so several inputs can share one action.
        keyToAction = new int[]{-1, 1, 2, -1, -1, -1, 3, -1, 4, -1, 5, -1, -1, -1, -1, 6, 7, -1, -1, -1, -1, 3, -1, 8,
                5, 2, 10, 11, -1, 12, -1, 15, -1, -1, -1, -1, -1, -1, -1, -1, 4, 13, 13, -1, 5, -1, -1, -1, 18, 13, 1,
                14, 13, 1, -1, -1, 16, 16, -1, -1, -1, 17, 19, 20, -1};
        // Fixed sizes of 800, 400 and 200 entries; nothing here grows them, so writers must stay
        // within these bounds.
        particleX = new int[800];
        charWidths = new int[400];
        particleLife = new int[200];
        lastChoice = -1;
        drawingPanel = false;
        flagO2 = true;
        playerPos = new int[]{0, 0, 0};
        menuMode = 0;
        // Integer division truncates, so a TIME_LIMIT of 1004 would give 200, not 200.8.
        frameLimit = Layout.TIME_LIMIT / 5;
        // Each starts at -1, so the first comparison against any non-negative health, power or
        // ammo value finds a difference.
        lastHealth = -1;
        lastPower = -1;
        lastAmmo = -1;
        forceDraw = false;
        flagR = false;
        isWon = false;
        // -1 means no action is pending, in the same way as lastAction.
        pendingAction = -1;
        level = 0;
        actionDelay = 0;
        difficulty2 = 0;
        pointsLimit = 5000;
    }

    /**
     * Returns true for 15 of the codes 1 to 20. It returns false for 5, 7, 8, 11 and 18, and for
     * 0, negatives and anything above 20. Placing default first does not change the result,
     * because Java tests every case label before falling back to default.
     */
    private static boolean isActionKey(int action) {
        switch (action) {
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

    // Selects a map and flags it for reloading
    private static void setMapIndex(int index) {
        // No range check is made, so a negative or oversized index is stored as given.
        mapIndex = index;
        // Setting dirty2 again while it is already true changes nothing. If two calls come before
        // the flag is cleared, only the second index is kept.
        dirty2 = true;
    }
}
