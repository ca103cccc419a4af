/*
 * Runs the whole game as one state machine held in static fields. updateState dispatches on
 * currentState and a phase: enter, update, paint or leave. Boot (1) sets up fonts and arrays, then
 * the splash (2) loads shared data. The sound prompt (3) leads to the main menu (6). The menu
 * reaches options (9), difficulty (24), level select (7) and the loading screen (4), which hands
 * off to gameplay (15). Menus record where to go in nextState and transitionType, and
 * updateTransition reads them; loading screens run startLoading and continueLoading until
 * loadingFinished. Sprites are loaded into the shared sprites array from packs opened with
 * openPack or selectPack and closed with closePack, with packPath set while loading, and are
 * nulled again when a state no longer needs them.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameController extends Canvas implements Bounds, Layout, Runnable {
    /**
     * State that was active before the current one. Several entries branch on it: music restarts
     * after 4, saving happens after 7, sounds are kept after 20, and checkpoints are skipped when
     * returning from 12.
     */
    private static int previousState;
    public static int currentState;
    /**
     * Compared with 20 together with leftSoftKey when gameplay decides whether to keep left soft
     * key 26.
     */
    private static int softKeyMode;
    private static boolean inputLocked;
    private static boolean keysReleased;
    /**
     * Elapsed-time counter for the current state. It is compared with 2000, 4000 and 8000 and
     * reset to 0 when the menu is entered or when lives drop to 0.
     */
    private static int stateTime;
    public static int screenMode;
    private static boolean nokiaX2;
    /**
     * Selects what the loading screen shows and frees: 0 on the splash, 1 for a level load with
     * level name and tip, 2 when returning to the menu, and 3 once loading has been left or
     * gameplay started.
     */
    private static int loadingMode;
    /**
     * Target state for the loading screen or a menu transition. It is set to -1 once the loading
     * screen has changed to it.
     */
    private static int nextState;
    /**
     * Numerator of the loading bar fraction; loadTotal is its denominator.
     */
    private static int loadProgress;
    private static int loadTotal;
    /**
     * The loading screen advances only when both loadingActive and loadingFinished are true.
     * Gameplay entry clears loadingActive, because the press-a-key path of state 4 leaves it set.
     */
    private static boolean loadingActive;
    private static boolean loadingFinished;
    /**
     * Holds a pack path only between openPack or selectPack and the loadSprite calls that follow;
     * every shown use nulls it again before closePack.
     */
    private static String packPath;
    private static byte[][][] frameData;
    private static short[] levelIndex;
    public static short[] levelData;
    private static short[] tileData;
    private static boolean repaintPending;
    /**
     * 0 during normal play, 36 during cinematics or while a bubble opens. When non-zero, the
     * gameplay clip covers the whole screen instead of leaving out the 41-pixel HUD bars.
     */
    private static int letterboxHeight;
    /**
     * A value of -2 in either soft key makes the HUD repaint draw a soft-key icon on that side of
     * the bottom bar; -1 appears where no soft key is wanted.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean touchActive;
    private static boolean keyLock;
    /**
     * Cursor positions kept per menu id: 0 for the main menu, 1 for options, 8 for difficulty.
     * Each is written when its state is left.
     */
    private static int[] savedCursors;
    private static int[] menuValues;
    /**
     * Menu item ids. An entry may carry flag bits above bit 27, so every comparison masks it with
     * 0xfffffff first.
     */
    private static int[] menuItems;
    /**
     * Level select sets 13 here and accepts a selection only while it is still 13.
     */
    private static int menuType;
    private static int menuCursor;
    /**
     * Cursor the options menu falls back to when an erase hides the item under the cursor.
     */
    private static int menuFallbackCursor;
    private static int menuItemCount;
    /**
     * Transition style handed to updateTransition. The menus use 1 when starting a level, 2 before
     * opening a dialog and 4 when switching menus.
     */
    private static int transitionType;
    private static int menuScroll;
    private static boolean urlSupported;
    private static Animation[] menuAnimations;
    /**
     * Set elsewhere to ask the main menu's incremental repaint to redraw frame 1 of sprite 65
     * once.
     */
    private static boolean overlayDirty;
    /**
     * Chooses the alternate item lists for the main menu, in both its new-game and continue forms.
     */
    private static boolean altMenu;
    private static int[] continueMenuItems;
    private static int[] continueAltMenuItems;
    private static int[] newGameMenuItems;
    private static int[] newGameAltMenuItems;
    private static int[] optionsMenuItems;
    private static int[] difficultyMenuItems;
    private static int[] defaultValues;
    /**
     * While a dialog is open, the menu and gameplay paint paths skip drawing their own content.
     */
    private static boolean dialogOpen;
    /**
     * Raised when a dialog is answered and cleared by the state that reads dialogId and
     * dialogAnswer; answer 1 is the accepting choice in every check here.
     */
    private static boolean dialogAnswered;
    private static int dialogId;
    private static String dialogTitle;
    private static int dialogAnswer;
    private static String dialogMessage;
    /**
     * Save buffer with fixed offsets: 3 difficulty byte, 5 coins short, 7 last level byte (-1 when
     * no game has been saved), 8 bonus count byte, 19 lives short, 27 checkpoint level byte.
     */
    static byte[] saveData;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    static boolean debugMode;
    /**
     * Cheat stages driven by held key 17: each update with it held moves from nothing to armed,
     * then to active, then clears both.
     */
    private static boolean cheatArmed;
    static boolean cheatActive;
    private static Animation menuAnimation;
    private static int shownLives;
    static Animation[] bonusAnimations;
    /**
     * Counts down the bonus display. When it reaches 1, either the three bonus animations switch
     * to animation 31 or the display ends.
     */
    static int bonusTimer;
    static int powerBarMax;
    /**
     * HUD repaint bits: 1 the top and bottom bars, 2 the lives and weapon panel, 4 the coin
     * counter. Each bit is cleared once its area is drawn; 7 repaints all three.
     */
    private static int hudDirty;
    /**
     * Band fade level, clamped to 15 when painted. fadeMode 2 raises it to 15 and holds it with
     * mode 1; mode 3 lowers it to 0 and returns to mode 0.
     */
    public static int fadeLevel;
    public static int fadeMode;
    /**
     * Gameplay sub-mode: 0 normal play or cinematic, 1 running scriptCommands, 2 losing a life, 3
     * leaving the level.
     */
    public static int gameMode;
    /**
     * Set when a bubble is skipped, so the next cinematic update also skips the cinematic.
     */
    private static boolean cinematicSkipped;
    private static boolean cheatsEnabled;
    private static int[] levelUnlocks;
    /**
     * Per-level bits. Bit 1 makes gameplay draw background layer 0 before the actors.
     */
    private static int[] levelFlags;
    /**
     * Two ints per level. Slot (level << 1) + 1 names the level chained to next without leaving
     * gameplay, or holds a negative value to end the level.
     */
    private static int[] levelTransitions;
    /**
     * Maps a level-select cursor position to the level number to load.
     */
    private static int[] levelOrder;
    private static int[] levelScores;
    private static int[] levelTimes;
    private static boolean loadingScreenDirty;
    private static boolean unlockedMode;
    private static boolean gameCompleted;
    /**
     * Set by the main menu item 2. While set, the end of a level always calls finishLevel instead
     * of chaining through levelTransitions.
     */
    private static boolean singleLevelMode;
    /**
     * Text id of the loading tip; entering state 4 in loading mode 1 picks it.
     */
    private static int loadingTipText;
    private static boolean helpFromOptions;
    private static boolean gamePaused;
    private static boolean levelRestarted;
    /**
     * Script for gameMode 1. Element 0 of each command is its opcode, and scriptIndex points at
     * the command being run.
     */
    private static short[][] scriptCommands;
    private static int scriptIndex;
    /**
     * Commands left to run; when a command finishes and this reaches 0, the script ends and
     * gameMode returns to 0.
     */
    private static int scriptRemaining;
    static Hashtable resourceCache;
    static short textCount;
    private static boolean continueGame;
    private static boolean levelSelectMode;
    /**
     * When set, gameplay entry stores a checkpoint even if the level matches the saved one.
     */
    private static boolean checkpointPending;
    /**
     * The bubble closes once bubbleTextOffset reaches half of this value.
     */
    private static int bubbleTextLength;
    private static boolean textCentered;
    private static boolean textWrapped;
    /**
     * Bubble phase: 0 none, 1 opening animation, 2 text shown, 3 closing animation.
     */
    static int bubbleState;
    private static int bubbleFrame;
    private static int bubbleTextOffset;
    /**
     * Horizontal bubble anchor. A negative value centres the bubble and skips the open and close
     * animations; values near the edges or near SCREEN_CENTER_X, within bubbleMargin, choose
     * different bubble frames.
     */
    private static int bubbleX;
    private static int bubbleY;
    private static int bubbleTextId;
    private static int bubbleMargin;
    private static int startValue;
    public static boolean pauseShown;
    /**
     * Slot 0 holds the sound-prompt background, dropped when that state is left.
     */
    private static Image[] images;
    /**
     * Shared sprite slots used here: 0 splash logo, 8 HUD and bubbles, 62 and 63 text fonts, 64 to
     * 66 menu graphics.
     */
    public static BitmapFont[] sprites;
    private static String language;
    /**
     * idleFrames and idleStartTime are always reset together, to 1 and 0, when a menu opens or a
     * dialog is answered.
     */
    private static int idleFrames;
    private static long idleStartTime;
    /**
     * screenDirty requests a repaint of the changed parts; fullRedraw requests clearing and
     * drawing the whole screen. The paint phases clear whichever they served.
     */
    private static boolean screenDirty;
    private static int shownPlayerType;
    private static int shownWeapon;
    private static int shownCoins;
    /**
     * Makes the next gameplay paint redraw the HUD without checking what changed.
     */
    private static boolean hudInvalid;
    private static boolean fullRedraw;
    private static long lastTick;
    public static int difficulty;
    public static int currentLevel;
    private static int highestLevel;
    public static int bestScore;
    public static int totalScore;
    public static Graphics screenGraphics = null;
    static int exitRequest;
    /**
     * Every paint path treats this like a full-redraw request, so the screen is rebuilt after it
     * is set.
     */
    private static boolean wasInterrupted;
    static MIDlet midlet;
    static int frameDelta;
    /**
     * colorTable and offsetTable are read from pack "/1" as objects 0 and 1 when the splash is
     * left.
     */
    private static int[] colorTable;
    private static int[] offsetTable;
    private static InputStream soundStream;
    private static String soundPath;
    private static InputStream dataStream;
    static int loadedCount;
    /**
     * Text blocks loaded once from "/0" when the splash is left.
     */
    private static byte[][] textBlocks;
    private static String encoding;

    // phase: 0 enters the state, 1 updates it, 2 paints it, 3 leaves it
    private void updateState(int phase) {
        // Every Throwable from the state code, including the InterruptedException that the
        // unguarded Thread.sleep in state 4 can throw, is caught at the end and passed to rethrow.
        try {
            switch (currentState) {
                case 1:
                    if (phase == 0) {
                        BitmapFont.init();
                        // Caches 0 and 1 get 20 and 45 entries. Gameplay clears cache 1 and sets
                        // it back to 45 when it chains to the next level.
                        BitmapFont.setCacheSize(0, 20);
                        BitmapFont.setCacheSize(1, 45);
                        // The platform property is lowercased before the substring search, so the
                        // nokiaX2 test ignores case.
                        if (System.getProperty("microedition.platform").toLowerCase().indexOf("nokiax2") != -1) {
                            nokiaX2 = true;
                        }
                        encoding = "UTF-8";
                        images = new Image[2];
                        // Every sprite index used below, up to 66, must stay under this 70-slot
                        // length.
                        sprites = new BitmapFont[70];
                        musicEnabled = false;
                        pauseShown = false;
                        // defaultValues must already be filled when state 1 is entered.
                        startValue = defaultValues[0];
                    }
                    if (phase == 1) {
                        // Boot lasts a single update: the first phase 1 moves straight to the
                        // splash.
                        changeState(2);
                    }
                    return;
                case 2:
                    if (phase == 0) {
                        packPath = "/4";
                        openPack("/4");
                        sprites[0] = loadSprite(0, 1, true, true);
                        packPath = null;
                        screenDirty = true;
                        loadingMode = 0;
                        // Loading starts here, and phase 1 calls continueLoading on each update
                        // until loadingFinished is set.
                        startLoading();
                    }
                    if (phase == 1) {
                        if (!loadingFinished) {
                            continueLoading();
                        }
                        // The splash lasts at least 4000 and at most 8000. Once loading has
                        // finished, each update between those limits only requests a repaint, and
                        // the first update past 8000 moves to the sound prompt. If loading
                        // finishes at 2500, the change happens after 8000; if it finishes after
                        // 8000, the change happens on that same update.
                        if (stateTime > 4000 && loadingFinished) {
                            if (stateTime > 8000) {
                                changeState(3);
                            } else {
                                screenDirty = true;
                            }
                        }
                    }
                    // The logo is painted on a flat fill only when requested. The subtraction
                    // binds before the shift, so a 240-wide screen and a 100-wide frame give x =
                    // 70.
                    if (phase == 2 && (screenDirty || wasInterrupted)) {
                        screenGraphics.setColor(39423);
                        fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                        BitmapFont logo = sprites[0];
                        int logoX = Layout.SCREEN_WIDTH - sprites[0].frameWidth(0) >> 1;
                        int logoY = Layout.SCREEN_HEIGHT - sprites[0].frameHeight(0) >> 1;
                        logo.drawFrame(screenGraphics, 0, logoX, logoY, 0, 0, 0);
                        screenDirty = false;
                    }
                    if (phase == 3) {
                        openPack("/1");
                        // The two tables are read as pack objects 0 and 1 while "/1" is open,
                        // before closePack.
                        colorTable = (int[]) readPackObject(0);
                        offsetTable = (int[]) readPackObject(1);
                        closePack();
                        try {
                            String appProperty;
                            // URL support is switched off when the application property is absent
                            // or equals "0", or when reading it throws; otherwise urlSupported
                            // keeps its earlier value.
                            if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) == null
                                    || appProperty.compareTo("0") == 0) {
                                urlSupported = false;
                            }
                        } catch (Exception ex) {
                            urlSupported = false;
                        }
                        loadGameData();
                        try {
                            String path = "/0";
                            if (textBlocks == null) {
                                // readInt and readBytes take no stream argument. dataStream is
                                // pointed at "/0" while they run and restored afterwards, so any
                                // stream open before is left as it was.
                                InputStream previousStream = dataStream;
                                dataStream = openStream(path);
                                int blockCount;
                                // The file starts with a block count, followed by that many
                                // length-prefixed byte runs. A count of 2 with lengths 5 and 3
                                // yields arrays of 5 and 3 bytes.
                                textBlocks = new byte[blockCount = readInt()][];
                                for (int n = 0; n < blockCount; n++) {
                                    int length = readInt();
                                    textBlocks[n] = new byte[length];
                                    readBytes(textBlocks[n], 0, length);
                                }
                                try {
                                    dataStream.close();
                                } catch (Exception ex) {}
                                dataStream = previousStream;
                            }
                            Animation.setSlotCount(20);
                            Animation.setVolume(100);
                            // Of the 20 sound slots, 0 and 7 to 19 are loaded from "/3"; slots 1
                            // to 6 are skipped.
                            for (int n = 0; n < 20; n++) {
                                if (n < 1 || n > 6) {
                                    loadSound("/3", n);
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
                        // dialogOpen keeps the blinking prompt hidden until then.
                        openDialog(72, 1);
                        dialogOpen = true;
                        fullRedraw = true;
                        idleFrames = 1;
                        idleStartTime = 0L;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 72) {
                                // Accepting turns music and sound on together, then waits one
                                // second on this thread before playSound(0). Declining turns both
                                // off.
                                if (dialogAnswer == 1) {
                                    musicEnabled = true;
                                    soundEnabled = true;
                                    releaseKey(11);
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException ex) {}
                                    playSound(0);
                                } else {
                                    musicEnabled = false;
                                    soundEnabled = false;
                                }
                                fullRedraw = true;
                            }
                        }
                        int key;
                        // Key 5 or 11 moves on to the main menu. Key 11 is released first, as in
                        // the other transitions on that key.
                        if ((key = getPressedKey()) == 5 || key == 11) {
                            releaseKey(11);
                            changeState(6);
                        }
                    }
                    if (phase == 2) {
                        if (fullRedraw || wasInterrupted) {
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
                        if (!dialogOpen) {
                            int top = Layout.SCREEN_HEIGHT - 66 - sprites[62].frameHeight(40);
                            int height = (sprites[62].frameHeight(40) << 1) + 5;
                            setClip(screenGraphics, 0, top, Layout.SCREEN_WIDTH, height);
                            if (images[0] != null) {
                                drawImage(screenGraphics, images[0], 0, 0);
                            }
                            if (sprites[64] != null) {
                                sprites[64].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            }
                            setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            drawText(0, getText(11), Layout.SCREEN_WIDTH >> 1, Layout.SCREEN_HEIGHT - 2, 33);
                            // Bit 0x200 of the millisecond clock flips every 512 ms, so the prompt
                            // text blinks at that rate.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawWrappedText(screenGraphics, sprites[62], getText(68), Layout.SCREEN_WIDTH >> 1,
                                        Layout.SCREEN_HEIGHT - 66, 3, 0, Layout.TEXT_BOX_WIDTH, 0, 999, 1);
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
                        if (loadingMode == 1) {
                            releaseMenuGraphics();
                            if (sprites[66] != null) {
                                sprites[66] = null;
                            }
                        }
                        setSoftKeys(-1, -1, false);
                        loadingScreenDirty = true;
                        startLoading();
                        // Playing sounds are stopped unless the loading screen follows state 20.
                        if (previousState != 20 && hasActiveSound()) {
                            stopSounds();
                            releaseKey(11);
                        }
                        if (loadingMode == 1) {
                            // randomRange(89, 97) results are mapped so the tip is at an odd
                            // offset from 89. 97 becomes 96, and an even offset is bumped by one,
                            // so 93 becomes 94 and 89 becomes 90. For results in that range the
                            // tip is always 90, 92, 94 or 96.
                            if ((loadingTipText = randomRange(89, 97)) == 97) {
                                loadingTipText = 96;
                            }
                            if ((loadingTipText - 89) % 2 == 0) {
                                loadingTipText++;
                            }
                        }
                    }
                    // Leaving a level load frees sprites 64 and 65; every exit sets loadingMode to
                    // 3.
                    if (phase == 3) {
                        if (loadingMode == 1) {
                            sprites[65] = null;
                            sprites[64] = null;
                        }
                        loadingMode = 3;
                    }
                    if (phase == 1) {
                        continueLoading();
                        // When the target is gameplay, the finished loading screen waits for key 5
                        // or 11. Sounds are stopped and the thread sleeps 500 ms before the
                        // change. Any other target changes as soon as loading completes. Both
                        // paths save first when the level was picked in level select (state 7).
                        if (nextState == 15 && loadingActive && loadingFinished) {
                            int key;
                            if ((key = getPressedKey()) == 5 || key == 11) {
                                if (previousState == 7) {
                                    saveProgress();
                                }
                                releaseKey(11);
                                Animation.stopAll();
                                Thread.sleep(500L);
                                changeState(nextState);
                                nextState = -1;
                            }
                        } else if (loadingActive && loadingFinished) {
                            if (previousState == 7) {
                                saveProgress();
                            }
                            changeState(nextState);
                            loadingActive = false;
                            nextState = -1;
                        }
                    }
                    if (phase == 2) {
                        setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                        int barWidth;
                        // Bar width is the bar's full width scaled by progress, clamped to the
                        // full width. With a width of 100 and 3 of 8 loaded it is 37. loadTotal
                        // must be non-zero before this paint runs, because the integer division by
                        // it would throw.
                        if ((barWidth = Layout.PROGRESS_BAR_WIDTH * loadProgress / loadTotal) > Layout.PROGRESS_BAR_WIDTH) {
                            barWidth = Layout.PROGRESS_BAR_WIDTH;
                        }
                        if (loadingMode == 1) {
                            // The level-load screen is drawn once per request. The level name is
                            // left out when it is null, equals "CINEMATIC", or equals text 15.
                            if (loadingScreenDirty || wasInterrupted) {
                                screenGraphics.setColor(1973790);
                                fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                                String levelName;
                                if ((levelName = getLevelName(currentLevel)) != null
                                        && levelName.compareTo("CINEMATIC") != 0
                                        && levelName.compareTo(getText(15)) != 0) {
                                    drawWrappedText(screenGraphics, sprites[62], levelName, Layout.SCREEN_WIDTH >> 1, 11,
                                            17, 0, Layout.TEXT_BOX_WIDTH + 15, 0, 999, 1);
                                }
                                drawText(1, getText(33), Layout.SCREEN_WIDTH >> 1, Layout.LOADING_TITLE_Y, 33);
                                // textCentered and textWrapped are switched only for the tip and
                                // put back right after, so other text keeps the usual settings.
                                textCentered = true;
                                textWrapped = false;
                                drawWrappedText(screenGraphics, sprites[63], getText(loadingTipText),
                                        Layout.SCREEN_WIDTH >> 1, 112, 3, 2, Layout.TIP_TEXT_WIDTH, 0, 999, 3);
                                textCentered = false;
                                textWrapped = true;
                                loadingScreenDirty = false;
                            }
                        } else {
                            // Other loading modes clear the screen every frame and show only the
                            // bar.
                            screenGraphics.setColor(1973790);
                            fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                        }
                        // The bar is drawn until loading completes. The yellow fill is inset by
                        // one pixel, so it is barWidth - 2 wide and 8 high inside the 10-high blue
                        // bar.
                        if (!loadingActive || !loadingFinished) {
                            setColor(168, 210, 255);
                            fillRect(screenGraphics, Layout.PROGRESS_BAR_X + 1, Layout.PROGRESS_BAR_Y + 1,
                                    Layout.PROGRESS_BAR_WIDTH - 2, 8);
                            setColor(0, 118, 245);
                            fillRect(screenGraphics, Layout.PROGRESS_BAR_X, Layout.PROGRESS_BAR_Y,
                                    Layout.PROGRESS_BAR_WIDTH, 10);
                            setColor(255, 255, 0);
                            fillRect(screenGraphics, Layout.PROGRESS_BAR_X + 1, Layout.PROGRESS_BAR_Y + 1,
                                    barWidth - 2, 8);
                        }
                        // Once a gameplay load is done, a 70-high strip above the prompt position
                        // is cleared every frame and the prompt blinks in it.
                        if (nextState == 15 && loadingActive && loadingFinished) {
                            screenGraphics.setColor(1973790);
                            int top = Layout.PRESS_KEY_Y - sprites[63].frameHeight(40);
                            fillRect(screenGraphics, 0, top, Layout.SCREEN_WIDTH, 70);
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawWrappedText(screenGraphics, sprites[62], getText(68), Layout.SCREEN_WIDTH >> 1,
                                        Layout.PRESS_KEY_Y, 3, 0, Layout.TEXT_BOX_WIDTH, 0, 999, 1);
                            }
                        }
                    }
                    return;
                case 6:
                    if (phase == 0) {
                        singleLevelMode = false;
                        // Sprite 66 is loaded from pack "/17" only if it is missing, so repeated
                        // menu entries reuse it.
                        if (sprites[66] == null) {
                            packPath = "/17";
                            openPack("/17");
                            if (sprites[66] == null) {
                                sprites[66] = loadSprite(2, 1, true, true);
                            }
                            packPath = null;
                            closePack();
                        }
                        // Save byte 7 of -1 means no level has been saved, so the new-game item
                        // list is shown; otherwise the continue list. setupMenu's first argument 0
                        // matches the slot in savedCursors.
                        if (readSaveByte(saveData, 7) == -1) {
                            if (altMenu) {
                                setupMenu(0, newGameAltMenuItems, 5);
                            } else {
                                setupMenu(0, newGameMenuItems, 5);
                            }
                        } else if (altMenu) {
                            setupMenu(0, continueAltMenuItems, 5);
                        } else {
                            setupMenu(0, continueMenuItems, 5);
                        }
                        setSoftKeys(71, 75, false);
                        idleFrames = 1;
                        idleStartTime = 0L;
                        screenDirty = true;
                        fullRedraw = true;
                        // After the game is completed, returning to the menu at level 18 outside
                        // level select resets currentLevel to -1 and saves that.
                        if (gameCompleted && !levelSelectMode && currentLevel == 18) {
                            currentLevel = -1;
                            saveProgress();
                        }
                        packPath = "/17";
                        openPack("/17");
                        if (sprites[64] == null) {
                            sprites[64] = loadSprite(0, 1, true, false);
                        }
                        if (sprites[65] == null) {
                            sprites[65] = loadSprite(1, 1, true, false);
                        }
                        packPath = null;
                        closePack();
                        // item 102 with the 0x40000000 flag set
                        int flaggedItem = 1073741926;
                        // Only the first item 102 in the list is replaced by its flagged form.
                        // Masking 1073741926 with 0xfffffff gives 102 again, so the selection
                        // checks still route it to handleExtraItem.
                        for (int n = 0; n < menuItemCount; n++) {
                            if (menuItems[n] == 102) {
                                menuItems[n] = flaggedItem;
                                break;
                            }
                        }
                        setMenuItemVisible(105, true);
                        // Music restarts only when the menu follows the loading screen.
                        if (previousState == 4) {
                            playSound(0);
                        }
                        stateTime = 0;
                        if (menuAnimation == null) {
                            menuAnimation = new Animation();
                        }
                        // Scroll is reset when the cursor is back at the first item; the options
                        // and difficulty menus do the same.
                        if (menuCursor == 0) {
                            menuScroll = 0;
                        }
                    }
                    if (phase == 3) {
                        savedCursors[0] = menuCursor;
                        menuAnimation = null;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            idleStartTime = 0L;
                            idleFrames = 1;
                            // Accepting dialog 66 saves and sets exitRequest to -1, then returns
                            // without running updateTransition.
                            if (dialogId == 66 && dialogAnswer == 1) {
                                saveProgress();
                                exitRequest = -1;
                                return;
                            }
                            // Accepting dialog 63 starts a fresh game. The checkpoint byte is set
                            // to -1, and resetLevelProgress runs while currentLevel is -1. The
                            // game then loads level 1 through the loading screen.
                            if (dialogId == 63 && dialogAnswer == 1) {
                                writeSaveByte(saveData, 27, (byte) -1);
                                currentLevel = -1;
                                resetLevelProgress();
                                levelSelectMode = false;
                                currentLevel = 1;
                                continueGame = false;
                                nextState = 15;
                                loadingMode = 1;
                                changeState(4);
                                return;
                            }
                        } else {
                            handleMenuKeys();
                            int key;
                            // Keys 18, 5 and 11 select the item under the cursor; key 19 with no
                            // selection opens the quit dialog.
                            if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
                                if (wasKeyPressed(19)) {
                                    transitionType = 2;
                                    openDialog(66, 0);
                                }
                            } else if ((menuItems[menuCursor] & 0xfffffff) == 3) {
                                transitionType = 1;
                                nextState = 15;
                                loadingMode = 1;
                                loadGameData();
                                currentLevel = readSaveByte(saveData, 7);
                                continueGame = true;
                                levelSelectMode = false;
                            } else if ((menuItems[menuCursor] & 0xfffffff) == 107) {
                                transitionType = 4;
                                nextState = 22;
                            } else if ((menuItems[menuCursor] & 0xfffffff) != 102
                                    && (menuItems[menuCursor] & 0xfffffff) != 103
                                    && (menuItems[menuCursor] & 0xfffffff) != 104) {
                                if ((menuItems[menuCursor] & 0xfffffff) != 105) {
                                    if ((menuItems[menuCursor] & 0xfffffff) == 5) {
                                        transitionType = 4;
                                        nextState = 9;
                                        savedCursors[1] = 0;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 2) {
                                        singleLevelMode = true;
                                        currentLevel = 1;
                                        continueGame = false;
                                        levelSelectMode = false;
                                        transitionType = 1;
                                        nextState = 15;
                                        loadingMode = 1;
                                    } else if ((menuItems[menuCursor] & 0xfffffff) == 9) {
                                        transitionType = 2;
                                        openDialog(66, 0);
                                    }
                                }
                            } else {
                                handleExtraItem();
                                stopSounds();
                            }
                        }
                        // Runs on every update without a dialog answer, after nextState and
                        // transitionType may have been set above.
                        updateTransition();
                    }
                    if (phase == 2) {
                        // Without a full-redraw request, only changed menu entries are repainted,
                        // and the overlay frame only when overlayDirty asks for it.
                        if (!fullRedraw && !wasInterrupted) {
                            if (!dialogOpen) {
                                drawMenuChanges(Layout.MAIN_MENU_LEFT + (Layout.MAIN_MENU_WIDTH >> 1), 18);
                                if (sprites[65] != null && overlayDirty) {
                                    sprites[65].drawFrame(screenGraphics, 1, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT,
                                            0, 0, 0);
                                    overlayDirty = false;
                                }
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            }
                            screenDirty = false;
                        } else {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            if (!dialogOpen) {
                                sprites[62].drawString(screenGraphics, getText(0), Layout.SCREEN_WIDTH >> 1,
                                        Layout.MAIN_MENU_TOP + 10, 3);
                                drawMenu(Layout.MAIN_MENU_LEFT + (Layout.MAIN_MENU_WIDTH >> 1), 18);
                                if (sprites[65] != null) {
                                    sprites[65].drawFrame(screenGraphics, 1, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT,
                                            0, 0, 0);
                                }
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            }
                            fullRedraw = false;
                        }
                    }
                    // A phase value of 5 in this state only stops sounds.
                    if (phase == 5) {
                        stopSounds();
                    }
                    return;
                case 7:
                    if (phase == 0) {
                        menuValues = null;
                        // Level select always lists seven items whose ids equal their positions, 0
                        // to 6.
                        menuItemCount = 7;
                        menuType = 13;
                        for (int n = 0; n < menuItemCount; n++) {
                            menuItems[n] = n;
                        }
                        setMenuMarkers(-1, 3);
                        // Both animations are created once and keep their objects across visits;
                        // each visit rebinds them to sprite 8 and restarts them.
                        if (menuAnimations[1] == null) {
                            menuAnimations[1] = new Animation();
                        }
                        if (menuAnimations[3] == null) {
                            menuAnimations[3] = new Animation();
                        }
                        menuAnimations[1].setSprite(sprites[8]);
                        menuAnimations[1].play(23, -1);
                        menuAnimations[3].setSprite(sprites[8]);
                        menuAnimations[3].play(25, -1);
                        setSoftKeys(71, 75, false);
                        if (sprites[64] == null || sprites[65] == null) {
                            packPath = "/17";
                            openPack("/17");
                            if (sprites[64] == null) {
                                sprites[64] = loadSprite(0, 1, true, false);
                            }
                            if (sprites[65] == null) {
                                sprites[65] = loadSprite(1, 1, true, false);
                            }
                            packPath = null;
                            closePack();
                        }
                        idleFrames = 1;
                        idleStartTime = 0L;
                        screenDirty = true;
                        fullRedraw = true;
                        if (previousState == 4) {
                            playSound(0);
                        }
                        // Levels above highestLevel are hidden unless unlockedMode is set with
                        // difficulty 0. With highestLevel 2, items 3 to 6 are hidden.
                        if (unlockedMode && difficulty != 0) {
                            for (int n = 0; n < 7; n++) {
                                if (n > highestLevel) {
                                    setMenuItemVisible(menuItems[n], false);
                                }
                            }
                        } else if (!unlockedMode) {
                            for (int n = 0; n < 7; n++) {
                                if (n > highestLevel) {
                                    setMenuItemVisible(menuItems[n], false);
                                }
                            }
                        }
                        if (menuCursor == 0) {
                            menuScroll = 0;
                        }
                    }
                    // Menu graphics are dropped only when leaving for a level load.
                    if (phase == 3 && loadingMode == 1) {
                        sprites[64] = null;
                        sprites[65] = null;
                    }
                    if (phase == 1) {
                        handleMenuKeys();
                        int key;
                        // Key 19 returns to the difficulty menu. A selection looks the level up in
                        // levelOrder and marks the start as coming from level select.
                        if ((key = getPressedKey()) == 19) {
                            transitionType = 4;
                            nextState = 24;
                        } else if ((key == 18 || key == 5 || key == 11) && menuType == 13) {
                            transitionType = 1;
                            nextState = 15;
                            loadingMode = 1;
                            currentLevel = levelOrder[menuCursor];
                            levelSelectMode = true;
                            Actor.resetAll();
                        }
                        updateTransition();
                    }
                    if (phase == 2) {
                        // A full redraw returns early, skipping the incremental menu paint and the
                        // screenDirty reset for that frame.
                        if (fullRedraw || wasInterrupted) {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            if (!dialogOpen) {
                                drawMenu(Layout.MENU_X, 50);
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            }
                            fullRedraw = false;
                            return;
                        }
                        if (!dialogOpen) {
                            drawMenuChanges(Layout.MENU_X, 50);
                            setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                        }
                        screenDirty = false;
                    }
                    return;
                case 9:
                    if (phase == 0) {
                        setupMenu(1, optionsMenuItems, 5);
                        setSoftKeys(71, 75, false);
                        idleFrames = 1;
                        idleStartTime = 0L;
                        screenDirty = true;
                        fullRedraw = true;
                        if (sprites[64] == null || sprites[65] == null) {
                            packPath = "/17";
                            openPack("/17");
                            if (sprites[64] == null) {
                                sprites[64] = loadSprite(0, 1, true, false);
                            }
                            if (sprites[65] == null) {
                                sprites[65] = loadSprite(1, 1, true, false);
                            }
                            packPath = null;
                            closePack();
                        }
                        // The erase item 74 is hidden while no game is saved, unless unlockedMode
                        // is set.
                        if (readSaveByte(saveData, 7) == -1 && !unlockedMode) {
                            setMenuItemVisible(74, false);
                        }
                    }
                    if (phase == 3) {
                        savedCursors[1] = menuCursor;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            idleStartTime = 0L;
                            idleFrames = 1;
                            if (dialogId == 77 && dialogAnswer == 1) {
                                // After erasing, a message is shown as a dialog. If the erase item
                                // is now hidden, the cursor moves to menuFallbackCursor so it does
                                // not rest on a hidden entry.
                                eraseSaveData();
                                showMessage(getText(78));
                                dialogOpen = true;
                                if (readSaveByte(saveData, 7) == -1 && !unlockedMode) {
                                    setMenuItemVisible(74, false);
                                    menuCursor = menuFallbackCursor;
                                }
                            }
                        } else {
                            handleMenuKeys();
                            int key;
                            // Key 19 goes back to the main menu. The check below it then fails for
                            // the same key, because 19 is not a selection key.
                            if ((key = getPressedKey()) == 19) {
                                transitionType = 4;
                                nextState = 6;
                                releaseKey(11);
                            }
                            if (key == 18 || key == 5 || key == 11) {
                                // Item 31 toggles music and stops the track being played when
                                // turning it off. Item 30 toggles sound and stops any playing
                                // sound when turning it on. Both request a full redraw so the menu
                                // shows the new value.
                                if ((menuItems[menuCursor] & 0xfffffff) == 31) {
                                    if (musicEnabled) {
                                        if (isMusicPlaying()) {
                                            stopMusic();
                                        }
                                        musicEnabled = false;
                                    } else {
                                        musicEnabled = true;
                                        playSound(0);
                                    }
                                    screenDirty = true;
                                    fullRedraw = true;
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 30) {
                                    if (soundEnabled) {
                                        soundEnabled = false;
                                    } else {
                                        soundEnabled = true;
                                        if (hasActiveSound()) {
                                            stopSounds();
                                        }
                                        releaseKey(11);
                                    }
                                    screenDirty = true;
                                    fullRedraw = true;
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 74) {
                                    transitionType = 2;
                                    openDialog(77, 0);
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 7) {
                                    helpFromOptions = true;
                                    transitionType = 4;
                                    nextState = 21;
                                } else if ((menuItems[menuCursor] & 0xfffffff) == 8) {
                                    transitionType = 4;
                                    nextState = 16;
                                }
                            }
                        }
                        updateTransition();
                    }
                    if (phase == 2) {
                        if (!fullRedraw && !wasInterrupted) {
                            if (!dialogOpen) {
                                drawMenuChanges(Layout.MENU_X, 48);
                                sprites[62].setPalette(0);
                                sprites[62].drawString(screenGraphics, getText(5), Layout.SCREEN_WIDTH >> 1, 35, 3);
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            }
                            screenDirty = false;
                        } else {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            if (!dialogOpen) {
                                drawMenu(Layout.MENU_X, 48);
                                sprites[62].setPalette(0);
                                sprites[62].drawString(screenGraphics, getText(5), Layout.SCREEN_WIDTH >> 1, 35, 3);
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            }
                            fullRedraw = false;
                        }
                    }
                    // Runs in every phase, not only on entry.
                    if (menuCursor == 0) {
                        menuScroll = 0;
                    }
                    return;
                case 12:
                    handlePauseMenu(phase);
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
                        gamePaused = false;
                        sprites[64] = null;
                        sprites[65] = null;
                        setSoftKeys(-1, -2, false);
                        loadingMode = 3;
                        hudInvalid = true;
                        // A checkpoint is stored when the saved checkpoint byte differs from the
                        // level, except when returning from pause. A pending checkpoint is always
                        // stored, and its flag is cleared.
                        if (previousState != 12) {
                            if (saveData[27] != currentLevel) {
                                storeCheckpoint();
                            }
                        }
                        if (checkpointPending) {
                            storeCheckpoint();
                            checkpointPending = false;
                        }
                        // A game that has never been saved, with byte 7 at -1, is saved on entry
                        // unless the level was picked from level select.
                        if (!levelSelectMode) {
                            if (saveData[7] == -1) {
                                saveProgress();
                            }
                        }
                        levelSelectMode = false;
                        loadingActive = false;
                    }
                    if (phase == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            idleStartTime = 0L;
                            idleFrames = 1;
                            // Dialog 80 follows the loss of the last life. Both answers refill
                            // lives to 3 and clear coins and bonus count, in memory and in the
                            // save buffer. Accepting restarts the level. Declining returns to the
                            // main menu through the loading screen and also clears the 10 bonus
                            // flags and the bonus index.
                            if (dialogId == 80) {
                                fadeMode = 0;
                                fadeLevel = 0;
                                if (dialogAnswer == 1) {
                                    Actor.resetAll();
                                    levelRestarted = true;
                                    Actor.lives = 3;
                                    Actor.coins = 0;
                                    Actor.bonusCount = 0;
                                    writeSaveShort(saveData, 19, (short) Actor.lives);
                                    writeSaveShort(saveData, 5, (short) Actor.coins);
                                    writeSaveByte(saveData, 8, (byte) Actor.bonusCount);
                                    restartLevel(false);
                                    sprites[64] = null;
                                    sprites[65] = null;
                                    return;
                                }
                                Actor.lives = 3;
                                Actor.coins = 0;
                                Actor.bonusCount = 0;
                                writeSaveShort(saveData, 19, (short) Actor.lives);
                                writeSaveShort(saveData, 5, (short) Actor.coins);
                                writeSaveByte(saveData, 8, (byte) Actor.bonusCount);
                                loadingMode = 2;
                                nextState = 6;
                                changeState(4);
                                Actor.resetAll();
                                for (int n = 0; n < 10; n++) {
                                    Actor.bonusFlags[n] = 0;
                                }
                                Actor.bonusIndex = 0;
                            }
                            return;
                        }
                        // With no lives left, nothing is updated. For the first 2000 the soft keys
                        // are hidden and the paint phase blanks the screen; after that, dialog 80
                        // opens once, guarded by dialogOpen.
                        if (Actor.lives <= 0) {
                            if (stateTime >= 2000) {
                                if (!dialogOpen) {
                                    Actor.lives = 0;
                                    transitionType = 2;
                                    openDialog(80, 1);
                                    updateTransition();
                                    return;
                                }
                            } else {
                                setSoftKeys(-1, -1, false);
                            }
                            return;
                        }
                        Actor.update(false);
                        gameUpdate: {
                            if (gameMode == 0) {
                                // While a bubble is shown the world is not updated. Key 19 closes
                                // the bubble and flags the cinematic to be skipped on the next
                                // update; key 18 stops animation 0 and pauses.
                                if (bubbleState != 0) {
                                    if (wasKeyPressed(19)) {
                                        bubbleState = 0;
                                        cinematicSkipped = true;
                                        Actor.resetInput();
                                        releaseKey(11);
                                        break gameUpdate;
                                    }
                                    if (wasKeyPressed(18)) {
                                        try {
                                            Animation.stop(0);
                                        } catch (Exception ex) {}
                                        releaseKey(11);
                                        changeState(12);
                                        Actor.resetInput();
                                    }
                                    break gameUpdate;
                                }
                                // During a cinematic, updateCinematic runs first. Then a skip
                                // carried over from a bubble, or a fresh key 19, ends both
                                // cinematic and speech; key 18 pauses.
                                if (isCinematic()) {
                                    updateCinematic();
                                    if (cinematicSkipped) {
                                        cinematicSkipped = false;
                                        skipCinematic();
                                        endSpeech();
                                    }
                                    if (wasKeyPressed(19)) {
                                        skipCinematic();
                                        endSpeech();
                                        Actor.resetInput();
                                        releaseKey(11);
                                    } else if (wasKeyPressed(18)) {
                                        try {
                                            Animation.stop(0);
                                        } catch (Exception ex) {}
                                        releaseKey(11);
                                        changeState(12);
                                        Actor.resetInput();
                                    }
                                } else {
                                    Actor.handleInput();
                                    Actor.updateWorld();
                                }
                            } else if (gameMode == 1) {
                                boolean commandDone = false;
                                boolean scriptDone = false;
                                short[] command;
                                // Opcode 170 runs a general command. 171 pans the camera to the
                                // point (command[4], command[5]). 172 pans to the actor found by
                                // command[4], offset back by command[5] and command[6], and
                                // finishes at once if that actor is missing. Other opcodes never
                                // report completion.
                                switch ((command = scriptCommands[scriptIndex])[0]) {
                                    case 170:
                                        commandDone = runScriptCommand(command);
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
                                                Actor target;
                                                if ((target = Actor.find(command[4], false)) == null) {
                                                    commandDone = true;
                                                    break;
                                                }
                                                targetX = target.x - command[5];
                                                targetY = target.y - command[6];
                                            }
                                            int newX;
                                            // Each axis snaps to its target once the remaining
                                            // distance is within one speed step; otherwise the
                                            // position is shifted left 8 bits, the speed is added,
                                            // and fromFixed converts it back. A camera x of 100
                                            // with speed 512 gives 25600 + 512 = 26112 before
                                            // conversion. The pan finishes only when both axes
                                            // have snapped, so the speeds must point toward the
                                            // target.
                                            if (Math.abs(Actor.cameraX - targetX) <= Math.abs(fromFixed(Actor.cameraSpeedX))) {
                                                newX = targetX;
                                                reachedX = true;
                                            } else {
                                                newX = fromFixed((Actor.cameraX << 8) + Actor.cameraSpeedX);
                                            }
                                            if (Math.abs(Actor.cameraY - targetY) <= Math.abs(fromFixed(Actor.cameraSpeedY))) {
                                                reachedY = true;
                                            } else {
                                                targetY = fromFixed((Actor.cameraY << 8) + Actor.cameraSpeedY);
                                            }
                                            Actor.setCamera(newX, targetY);
                                            commandDone = reachedX && reachedY;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // A finished command advances the index. The script ends when no
                                // commands remain or when nextScriptCommand reports the end, and
                                // play returns to gameMode 0.
                                if (commandDone) {
                                    scriptRemaining--;
                                    scriptIndex++;
                                    if (scriptRemaining > 0) {
                                        scriptDone = nextScriptCommand();
                                    } else {
                                        scriptDone = true;
                                    }
                                }
                                if (scriptDone) {
                                    gameMode = 0;
                                }
                            } else if (gameMode == 2) {
                                // Losing a life decrements lives. At zero, stateTime restarts, so
                                // the 2000 wait and the game-over dialog follow, and sound 1
                                // plays. Otherwise lives are saved to the record store record and
                                // the level restarts with scene 0.
                                if (--Actor.lives <= 0) {
                                    if (Actor.lives == 0) {
                                        stateTime = 0;
                                    }
                                    playSound(1);
                                } else {
                                    writeSaveShort(saveData, 19, (short) Actor.lives);
                                    writeRecord("Asterix", saveData);
                                    restartLevel(true);
                                    beginScene(0);
                                }
                            } else if (gameMode == 3) {
                                Actor.updateWorld();
                                updateCinematic();
                                boolean levelEnded = false;
                                // The level keeps running while the player rides a type-20 carrier
                                // whose target is reached. Both operands of the test require the
                                // target not to be reached, so an unreached target releases the
                                // player and ends the level. Not being on such a carrier ends it
                                // at once.
                                if (Actor.player.carrier != null && Actor.player.carrier.type == 20) {
                                    if (!Actor.isReached(Actor.player.targetId)
                                            || Actor.isLocked() && !Actor.isReached(Actor.player.targetId)) {
                                        Actor.player.release();
                                        levelEnded = true;
                                    }
                                } else {
                                    levelEnded = true;
                                }
                                if (levelEnded) {
                                    // A chained level exists when slot (currentLevel << 1) + 1 is
                                    // non-negative; for level 3 that is slot 7. A fade starts, and
                                    // once fadeMode reaches 1 the next level is loaded without
                                    // leaving gameplay. singleLevelMode or a negative slot
                                    // finishes the level instead.
                                    if (!singleLevelMode && levelTransitions[(currentLevel << 1) + 1] >= 0) {
                                        startFade();
                                        if (fadeMode == 1) {
                                            gameMode = 0;
                                            BitmapFont.clearCache(1);
                                            BitmapFont.setCacheSize(1, 45);
                                            loadLevel(levelTransitions[(currentLevel << 1) + 1]);
                                            beginScene(0);
                                        }
                                    } else {
                                        finishLevel(true);
                                    }
                                }
                            }
                            if (cheatsEnabled) {
                                // The cheat stages advance on every update while key 17 is held.
                                // Key 16 forces the level end while the cheat is armed but not
                                // active, and otherwise toggles debugMode.
                                if (isKeyHeld(17)) {
                                    if (!cheatActive) {
                                        if (!cheatArmed) {
                                            cheatArmed = true;
                                        } else {
                                            cheatActive = true;
                                        }
                                    } else {
                                        cheatActive = false;
                                        cheatArmed = false;
                                    }
                                } else if (isKeyHeld(16)) {
                                    if (cheatArmed && !cheatActive) {
                                        gameMode = 3;
                                    } else {
                                        debugMode = !debugMode;
                                    }
                                }
                            }
                        }
                        // Normal play shows soft keys (-1, -2), but only for levels above 0.
                        // Cinematics, bubbles, and the case where left key 26 is set with
                        // softKeyMode 20 keep left soft key 26.
                        if (!isCinematic() && bubbleState == 0 && (leftSoftKey != 26 || softKeyMode != 20)) {
                            if (currentLevel > 0) {
                                setSoftKeys(-1, -2, false);
                            }
                        } else {
                            setSoftKeys(26, -2, false);
                        }
                        // Pause opens on key 18, or once after an interruption; pauseShown stops
                        // the same interruption from pausing again. It never opens while a dialog
                        // is open.
                        if ((getPressedKey() == 18 || wasInterrupted && !pauseShown) && !dialogOpen) {
                            pauseShown = true;
                            stopMusic();
                            releaseKey(11);
                            changeState(12);
                        }
                    }
                    if (phase == 2) {
                        if (Actor.lives > 0) {
                            // Without a letterbox, the play area is clipped between the two
                            // 41-pixel HUD bars. A 320-high screen gives rows 41 to 278.
                            if (letterboxHeight == 0) {
                                setClip(screenGraphics, 0, 41, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT - 82);
                            } else {
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            }
                            screenGraphics.setColor(0);
                            if ((levelFlags[currentLevel] & 1) != 0) {
                                Animation.drawLayer(screenGraphics, 0, 36, 0);
                            }
                            Actor.drawAll();
                            hudUpdate: {
                                // Only the first change in the chain is recorded per frame. If
                                // lives and coins change together, lives are handled on one frame
                                // and coins on the next. hudInvalid skips the check and repaints.
                                if (!hudInvalid) {
                                    boolean changed;
                                    if (Actor.player.type != shownPlayerType) {
                                        shownPlayerType = Actor.player.type;
                                        changed = true;
                                    } else if (bonusTimer > 0) {
                                        changed = true;
                                    } else if (Actor.bossActive) {
                                        changed = true;
                                    } else if (Actor.weaponIcon != shownWeapon) {
                                        shownWeapon = Actor.weaponIcon;
                                        hudDirty |= 2;
                                        changed = true;
                                    } else if (Actor.lives != shownLives) {
                                        shownLives = Actor.lives;
                                        hudDirty |= 2;
                                        changed = true;
                                    } else if (Actor.coins != shownCoins) {
                                        shownCoins = Actor.coins;
                                        hudDirty |= 4;
                                        changed = true;
                                    } else {
                                        changed = Actor.player.hasFlag(128) || Actor.player.hasFlag(16)
                                                || bubbleState == 0 && fadeLevel == 1;
                                    }
                                    if (!changed) {
                                        break hudUpdate;
                                    }
                                }
                                hudInvalid = false;
                                screenGraphics.setColor(0);
                                // Bit 1 clears both 41-pixel bars. It draws portrait frame 7 for
                                // player type 2 and frame 6 otherwise, and adds the soft-key icons
                                // whose key value is -2.
                                if ((hudDirty & 1) != 0) {
                                    setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, 41);
                                    fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, 41);
                                    boolean altPortrait = false;
                                    if (Actor.player.type == 2) {
                                        altPortrait = true;
                                    }
                                    if (!altPortrait) {
                                        sprites[8].drawFrame(screenGraphics, 6, 2, 2, 0, 0, 0);
                                    } else {
                                        sprites[8].drawFrame(screenGraphics, 7, 2, 2, 0, 0, 0);
                                    }
                                    sprites[8].drawFrame(screenGraphics, 22, Hud.iconOffset + 12, -8, 0, 0, 0);
                                    hudDirty &= ~1;
                                    setClip(screenGraphics, 0, Layout.SCREEN_HEIGHT - 41, Layout.SCREEN_WIDTH, 41);
                                    fillRect(screenGraphics, 0, Layout.SCREEN_HEIGHT - 41, Layout.SCREEN_WIDTH, 41);
                                    if (rightSoftKey == -2) {
                                        sprites[8].drawAnimFrame(screenGraphics, 21, 0, Layout.SCREEN_WIDTH - 12,
                                                Bounds.BOTTOM_ICON_Y, 0, 0, 0);
                                    }
                                    if (leftSoftKey == -2) {
                                        sprites[8].drawAnimFrame(screenGraphics, 21, 0, 12, Bounds.BOTTOM_ICON_Y, 0, 0, 0);
                                    }
                                }
                                if ((hudDirty & 2) != 0 || Actor.bossActive) {
                                    setClip(screenGraphics, 49, 0, 70, 41);
                                    fillRect(screenGraphics, 49, 0, 70, 41);
                                    sprites[8].drawAnimFrame(screenGraphics, 26, 0, 56, 3, 0, 0, 0);
                                    // Digit frames start at 23 and show lives minus one. With 12
                                    // lives, 11 is shown: tens (11 % 100) / 10 = 1 and ones 1, so
                                    // frame 24 is drawn twice.
                                    if (shownLives > 0) {
                                        sprites[8].drawFrame(screenGraphics, 23 + (shownLives - 1) % 100 / 10, 68, 2, 0, 0, 0);
                                        sprites[8].drawFrame(screenGraphics, 23 + (shownLives - 1) % 10, 80, 2, 0, 0, 0);
                                    }
                                    sprites[8].drawFrame(screenGraphics, 0 + Actor.weaponIcon, 0, 1, 0, 0, 0);
                                    hudDirty &= ~2;
                                }
                                if ((hudDirty & 4) != 0) {
                                    setClip(screenGraphics, 208, 0, 24, 41);
                                    fillRect(screenGraphics, 208, 0, 24, 41);
                                    // The coin counter shows only the last two digits; 137 coins
                                    // draws frames 26 and 30, for 3 and 7.
                                    sprites[8].drawFrame(screenGraphics, 23 + Actor.coins % 100 / 10, Layout.COUNTER_X + 12,
                                            16, 0, 0, 0);
                                    sprites[8].drawFrame(screenGraphics, 23 + Actor.coins % 10, Layout.COUNTER_X + 24,
                                            16, 0, 0, 0);
                                    hudDirty &= ~4;
                                }
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                                // The power bar has priority over the boss health bar, and only
                                // one of them is drawn per frame.
                                if (Actor.player.hasFlag(128)) {
                                    drawBar(5, Actor.player.powerValue, powerBarMax);
                                } else if (Actor.bossActive) {
                                    drawBar(0, Actor.bossHealth, Actor.bossMaxHealth);
                                }
                                if (Actor.player.hasFlag(16)) {
                                    sprites[8].drawFrame(screenGraphics, 33, Layout.SCREEN_WIDTH, 75, 0, 0, 0);
                                }
                                if (bonusTimer > 0) {
                                    // When the timer reaches 1 with at least three bonuses, all
                                    // three animations switch to 31, and the timer stays at 1
                                    // until they have. Once all three report currentAnim 31 in the
                                    // same frame, one life is added, capped at 99, and the bonus
                                    // count and timer reset. Fewer bonuses end the display at
                                    // once.
                                    if (bonusTimer <= 1) {
                                        if (Actor.bonusCount >= 3) {
                                            for (int n = 0; n < 3; n++) {
                                                bonusAnimations[n].play(31, -1);
                                            }
                                        } else {
                                            bonusTimer = 0;
                                        }
                                    } else {
                                        bonusTimer--;
                                    }
                                    int finishedCount = 0;
                                    for (int n = 0; n < 3; n++) {
                                        bonusAnimations[n].update(frameDelta);
                                        if (!isCinematic()) {
                                            bonusAnimations[n].nextFrame();
                                        }
                                        if (bonusAnimations[n].currentAnim == 30 && bonusAnimations[n].isFinished()) {
                                            bonusAnimations[n].play(28, -1);
                                        } else if (bonusAnimations[n].currentAnim == 31) {
                                            finishedCount++;
                                        }
                                    }
                                    if (finishedCount >= 3) {
                                        Actor.bonusCount = 0;
                                        if (++Actor.lives > 99) {
                                            Actor.lives = 99;
                                        }
                                        bonusTimer = 0;
                                    }
                                }
                            }
                            // A fade-out that starts above 15, for example at 16, passes through
                            // 15 on its first step, and that step calls switchRoom.
                            if (fadeMode == 2) {
                                if (++fadeLevel >= 15) {
                                    fadeLevel = 15;
                                    fadeMode = 1;
                                }
                            } else if (fadeMode == 3) {
                                if (--fadeLevel <= 0) {
                                    fadeLevel = 0;
                                    fadeMode = 0;
                                } else if (fadeLevel == 15) {
                                    Actor.switchRoom();
                                }
                            }
                            int shade;
                            if ((shade = fadeLevel) > 15) {
                                shade = 15;
                            }
                            if (fadeLevel > 0) {
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                                screenGraphics.setColor(0);
                                // Black bands grow from the top and bottom edges. On a 320-high
                                // screen, shade 0 gives 11 rows each and shade 15 gives 182, so
                                // the bands overlap and cover the screen.
                                int bandHeight = (shade + 1) * Layout.SCREEN_HEIGHT / 28;
                                fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, bandHeight);
                                fillRect(screenGraphics, 0, Layout.SCREEN_HEIGHT - bandHeight, Layout.SCREEN_WIDTH,
                                        bandHeight);
                                // At fadeLevel 1 every HUD part is marked for repaint, so the bars
                                // come back once the bands are gone.
                                if (fadeLevel == 1) {
                                    hudDirty = 7;
                                }
                            }
                            if (!isCinematic() && bubbleState != 1) {
                                letterboxHeight = 0;
                            } else {
                                letterboxHeight = 36;
                            }
                            if (letterboxHeight != 0) {
                                screenGraphics.setColor(0);
                                setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                                fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, letterboxHeight);
                                fillRect(screenGraphics, 0, Layout.SCREEN_HEIGHT - letterboxHeight, Layout.SCREEN_WIDTH,
                                        letterboxHeight);
                            }
                            setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            if (bubbleState != 0) {
                                int bubbleLeft = Layout.SCREEN_CENTER_X;
                                int bubbleTop = bubbleY;
                                // The bubble is flipped when its anchor lies right of the screen
                                // centre.
                                int flip = bubbleX <= Layout.SCREEN_CENTER_X ? 0 : 1;
                                if (bubbleX >= 0) {
                                    bubbleLeft = bubbleX;
                                }
                                String text = getText(bubbleTextId);
                                BitmapFont hudSprite = sprites[8];
                                int frame = bubbleFrame++;
                                int openAnim = 0;
                                int closeAnim = 0;
                                int idleAnim;
                                // A negative anchor uses idle frame 17 and goes straight to the
                                // text phase. Anchors within bubbleMargin of the centre use
                                // animations 14 to 16, other anchors inside the margins use 11 to
                                // 13, and anchors near the edges use 8 to 10.
                                if (bubbleX < 0) {
                                    idleAnim = 17;
                                    bubbleState = 2;
                                } else if (bubbleX >= bubbleMargin && bubbleX <= Layout.SCREEN_WIDTH - bubbleMargin) {
                                    if (bubbleX > Layout.SCREEN_CENTER_X - bubbleMargin
                                            && bubbleX < Layout.SCREEN_CENTER_X + bubbleMargin) {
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
                                switch (bubbleState) {
                                    case 1:
                                        hudSprite.drawAnimFrame(screenGraphics, openAnim, frame, bubbleLeft, bubbleTop, flip,
                                                0, 0);
                                        // The opening animation ends when the post-incremented
                                        // frame counter equals the animation's frame count, and
                                        // the frame counter restarts for the text phase.
                                        if (hudSprite.frameCount(openAnim) == frame) {
                                            bubbleState = 2;
                                            bubbleFrame = 0;
                                        }
                                        break;
                                    case 2:
                                        {
                                            hudSprite.drawAnimFrame(screenGraphics, idleAnim, 0, bubbleLeft, bubbleTop, flip,
                                                    0, 0);
                                            // The idle frame's bounds give x, y, width and height.
                                            // The text is centred in that box and wrapped to its
                                            // width, and animation 27 loops at its lower-right
                                            // corner.
                                            int[] rect = new int[4];
                                            hudSprite.getFrameBounds(idleAnim, 0, 0, rect, flip);
                                            drawWrappedText(screenGraphics, sprites[63], text,
                                                    bubbleLeft + rect[0] + (rect[2] >> 1),
                                                    bubbleTop + rect[1] + (rect[3] >> 1), 3, 0, rect[2],
                                                    bubbleTextOffset, 3, 0);
                                            if (frame >= hudSprite.frameCount(27)) {
                                                bubbleFrame = 0;
                                                frame = 0;
                                            }
                                            hudSprite.drawAnimFrame(screenGraphics, 27, frame,
                                                    bubbleLeft + rect[0] + rect[2], bubbleTop + rect[1] + rect[3], 0, 0, 0);
                                            // Holding key 5 or 11 advances the text by 3 on every
                                            // frame it is held, and key 18 is released. With a
                                            // text length of 10 the limit is 5, so offsets 0, 3, 6
                                            // close the bubble after two advances. A centred
                                            // bubble ends the speech at once; others play the
                                            // closing animation.
                                            if (!isKeyHeld(5) && !isKeyHeld(11)) {
                                                break;
                                            }
                                            releaseKey(18);
                                            if ((bubbleTextOffset += 3) >= bubbleTextLength >> 1) {
                                                if (bubbleX < 0) {
                                                    endSpeech();
                                                    break;
                                                }
                                                bubbleState = 3;
                                                bubbleFrame = 0;
                                            }
                                            break;
                                        }
                                    case 3:
                                        hudSprite.drawAnimFrame(screenGraphics, closeAnim, frame, bubbleLeft, bubbleTop, flip,
                                                0, 0);
                                        // The closing animation ends the speech on its last frame,
                                        // one less than the frame count.
                                        if (hudSprite.frameCount(closeAnim) - 1 == frame) {
                                            endSpeech();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // For the first 2000 after the last life is lost, the screen is painted
                        // black.
                        if (Actor.lives <= 0 && stateTime < 2000) {
                            setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                        }
                    }
                    return;
                case 16:
                    handleState16(phase);
                    return;
                case 20:
                    handleState20(phase);
                    return;
                case 21:
                    handleState21(phase);
                    return;
                case 22:
                    handleState22(phase);
                    return;
                case 23:
                    handleState23(phase);
                    return;
                case 24:
                    if (phase == 0) {
                        setupMenu(8, difficultyMenuItems, 5);
                        setSoftKeys(71, 75, false);
                        // Item 38 is hidden unless unlockedMode or cheatsEnabled is set.
                        if (!unlockedMode && !cheatsEnabled) {
                            setMenuItemVisible(38, false);
                        }
                        screenDirty = true;
                        // Only a level-select visit loads sprite 64 here, and it opens the pack
                        // with selectPack rather than openPack.
                        if (levelSelectMode && (sprites[64] == null || sprites[65] == null)) {
                            packPath = "/17";
                            selectPack("/17");
                            if (sprites[64] == null) {
                                sprites[64] = loadSprite(0, 1, true, false);
                            }
                            packPath = null;
                            closePack();
                        }
                    }
                    if (phase == 1) {
                        handleMenuKeys();
                        int key;
                        // Key 19 goes to state 22. A selection stores the cursor as the
                        // difficulty. From level select it continues to the level list. Otherwise
                        // it starts a new game with 3 lives, and the difficulty is written to save
                        // byte 3 and to the record after the change to the loading screen.
                        if ((key = getPressedKey()) == 19) {
                            changeState(22);
                        } else if (key == 18 || key == 5 || key == 11) {
                            difficulty = menuCursor;
                            if (levelSelectMode) {
                                changeState(7);
                            } else {
                                nextState = 15;
                                loadingMode = 1;
                                Actor.lives = 3;
                                writeSaveShort(saveData, 19, (short) Actor.lives);
                                changeState(4);
                                writeSaveByte(saveData, 3, (byte) difficulty);
                                writeRecord("Asterix", saveData);
                            }
                        }
                    }
                    if (phase == 2 && (screenDirty || wasInterrupted)) {
                        setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                        if (sprites[65] != null) {
                            sprites[65].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0);
                        }
                        if (!dialogOpen) {
                            drawMenu(Layout.DIFFICULTY_MENU_X, 38);
                            sprites[62].setPalette(0);
                            sprites[62].drawString(screenGraphics, getText(36), Layout.SCREEN_WIDTH >> 1,
                                    Layout.DIFFICULTY_TITLE_Y, 3);
                        }
                        screenDirty = false;
                    }
                    // The cursor is saved in slot 8, and the menu graphics are freed unless level
                    // select still needs them.
                    if (phase == 3) {
                        savedCursors[8] = menuCursor;
                        if (!levelSelectMode) {
                            sprites[64] = null;
                            sprites[65] = null;
                        }
                    }
                    if (menuCursor == 0) {
                        menuScroll = 0;
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
}
