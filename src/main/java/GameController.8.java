/*
 * Runs a game's menu screen and loads its levels. Each data entry is a run of records, and each
 * record is one unsigned count byte followed by that many shorts. loadLevel reads these records
 * into three stores: script steps (bulletFrames, indexed through bulletX, bulletY and bulletDir),
 * areas (ammo and colorTable) and command definitions (commandMap and commandTable). loadStage
 * calls release, parse, expand, build units and restore state in a fixed order. runScript then
 * plays a script's steps against units found by id.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static and shared between the methods below; dispatchPhase is the only
 * instance method here.
 */
public final class GameController extends Canvas implements Bounds, Layout, Runnable {
    public static int mode;
    private static int lives;
    private static int nextScreen;
    private static boolean loaded;
    private static String resourcePath;
    private static byte[][][] mapData;
    private static short[] valueTable;
    public static byte[] saveData;
    private static int bonus;
    private static boolean imageDirty;
    private static boolean dirty;
    private static int[] hiScores;
    private static int[] highScores;
    private static int cursor;
    private static int menuState2;
    private static int colCount;
    private static boolean soundEnabled;
    private static Animation[] animations;
    private static boolean confirmed2;
    private static String labelText;
    private static int[] levelSpeeds;
    private static int[] levelAlpha;
    private static int[] initKeys;
    private static int[] bossWaveCounts;
    private static boolean hardMode;
    private static boolean hasStarted;
    private static int keyCode;
    private static int dialogChoice;
    private static boolean canLaunch;
    static byte[] saveData2;
    public static boolean flagN;
    private static boolean confirmed;
    static Animation activeSprite;
    private static int bossTimer;
    static Animation[] dialogFrames;
    static int comboTimer;
    private static int dirtyMask;
    public static int score;
    public static int panY;
    public static int gameSpeed;
    private static int[] confirmKeysA;
    private static int[] confirmKeysB;
    private static int cameraX;
    private static int cameraY;
    private static boolean bossAlive;
    private static String[] levelNames;
    private static int[] ammo2;
    private static int[] itemLabelIds;
    private static int[] bossColors;
    private static boolean tutorialDone;
    private static boolean inGame;
    private static boolean flagC;
    private static int[][] blockCodes;
    private static String resourcePath2;
    private static boolean flagI;
    /**
     * Script step records in load order; a script's steps are a contiguous slice of this array.
     */
    private static short[][] bulletFrames;
    /**
     * Group id (header[1]) of each script start record; findRecord searches this array.
     */
    private static int[] bulletX;
    /**
     * Offset into bulletFrames of each script's first step.
     */
    private static int[] bulletY;
    /**
     * Step count of each script, taken as the gap between its start offset and the next script's
     * start offset.
     */
    private static int[] bulletDir;
    private static int bulletCount;
    private static int commandCount;
    /**
     * Number of scripts that came from entry 8; findRecord starts its search here, so those shared
     * scripts are skipped.
     */
    private static int hudAlpha;
    /**
     * Cursor into the running script, shared by runScript and its two entry points.
     */
    private static int curRecord;
    private static int curOffset;
    private static int curRemaining;
    /**
     * Four ints per area record, filled by loadLevel: h[2], h[3], h[2]+h[4], h[3]+h[5].
     */
    static int[] colorTable;
    private static int[] ammo;
    private static int rank;
    private static boolean isBoss;
    static Hashtable cache;
    static Hashtable commandMap;
    static short[][] commandTable;
    static int commandTotal;
    static short curFrame;
    /**
     * Accumulates bits from toFlagBits as command definitions load; resetCaches sets it back to a
     * fixed start value.
     */
    private static long startTime;
    private static boolean flagK;
    private static boolean inLevel;
    public static boolean debugMode;
    private static int[] keyToAction;
    static int menuMode;
    public static BitmapFont[] sprites;
    private static String statusText;
    private static int frameLimit2;
    private static long startTime2;
    private static boolean needsRedraw;
    private static boolean forceDraw;
    public static int currentLevel;
    private static int actionDelay;
    public static int difficulty2;
    public static Graphics screenGraphics = null;
    static int drawPhase;
    private static boolean canvasVisible;
    static int frameDelta;

    /**
     * Phase 0 sets up the screen, phase 1 handles input and phase 2 draws; any other phase value
     * does nothing.
     */
    private void dispatchPhase(int phase) {
        if (phase == 0) {
            setMenu(9, initKeys, 5);
            queueCommand(71, 75, false);
            if (saveData2[7] == -1) {
                removeItem(4, false);
            }
            // Forces phase 2 to draw at least once after setup.
            needsRedraw = true;
        }

        if (phase == 1) {
            // Clearing hasStarted means this branch runs only once each time the flag is set.
            if (hasStarted) {
                hasStarted = false;
                startTime2 = 0L;
                frameLimit2 = 1;
                if (keyCode == 63 && dialogChoice == 1) {
                    putByte(saveData2, 27, (byte) -1);
                    currentLevel = -1;
                    setDefaults();
                    inLevel = false;
                    currentLevel = 1;
                    flagK = false;
                    nextScreen = 15;
                    lives = 1;
                    setSelection(4);
                    return;
                }
            } else {
                // match the entered keys against the two key sequences
                checkCodes: {
                    int key = findFreeTile();
                    if (key == confirmKeysA[cameraX]) {
                        cameraX++;
                        if (cameraX == confirmKeysA.length) {
                            cameraX = 0;
                            // bossAlive stays set, so this dialog shows only the first time
                            // sequence A completes.
                            if (!bossAlive) {
                                menuState2 = 2;
                                showDialog(getUpperText(87));
                                bossAlive = true;
                            }
                            break checkCodes;
                        }
                    } else if (key != -1) {
                        cameraX = 0;
                    }
                    if (key == confirmKeysB[cameraY]) {
                        cameraY++;
                        if (cameraY == confirmKeysB.length) {
                            cameraY = 0;
                            menuState2 = 2;
                        }
                    } else if (key != -1) {
                        cameraY = 0;
                    }
                }
                // While bossAlive is set, this runs on every frame; the mask clears the sign bit,
                // so 0x80000001 becomes 1.
                if (bossAlive) {
                    actionDelay = 6;
                    highScores[1] &= 0x7FFFFFFF;
                }

                moveCursor();
                // The key is read again after moveCursor rather than reused from the sequence
                // check.
                int key = findFreeTile();
                if (key == 19) {
                    setSelection(6);
                }
                // The low 28 bits of highScores[cursor] pick the action. Action 1 asks for
                // confirmation when save byte 7 is not -1 or tutorialDone is set, and otherwise
                // starts level 1 at once. Action 4 starts with inLevel set and hiScores[8] zeroed.
                if (key == 18 || key == 5 || key == 11) {
                    if ((highScores[cursor] & 0xFFFFFFF) == 1) {
                        if (saveData2[7] != -1 || tutorialDone) {
                            menuState2 = 2;
                            showChoice(63, 0);
                        } else {
                            currentLevel = 1;
                            flagK = false;
                            inLevel = false;
                            menuState2 = 1;
                            nextScreen = 15;
                            lives = 1;
                        }
                    } else if ((highScores[cursor] & 0xFFFFFFF) == 4) {
                        flagK = false;
                        inLevel = true;
                        hiScores[8] = 0;
                        setSelection(24);
                    }
                }
                updateTransition();
            }
            // colCount is reset whenever the cursor is on the first entry.
            if (cursor == 0) {
                colCount = 0;
            }
        }

        if (phase == 2) {
            // Draws when asked or while canvasVisible holds; needsRedraw is cleared afterwards, so
            // later frames draw only if canvasVisible stays true.
            if (needsRedraw || canvasVisible) {
                int screenWidth1 = Layout.screenWidth;
                int screenHeight1 = Layout.screenHeight;
                // Resets the clip to the whole screen so an earlier clip cannot cut off the
                // background.
                setClipRect(screenGraphics, 0, 0, screenWidth1, screenHeight1);

                // In hardMode nothing is drawn here, but needsRedraw is still cleared.
                if (!hardMode) {
                    if (sprites[65] != null) {
                        sprites[65].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0);
                    }
                    drawItems(Layout.itemsY, 38);
                    sprites[62].setPalette(0);
                    sprites[62].drawText(GameController.screenGraphics,
                            getUpperText(107),
                            Layout.screenWidth >> 1, Layout.titleY, 3);
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Counting pass only: a record with count n takes 1 + 2n bytes. Records with header 101 add to
     * bulletCount, headers of 110 or more add to commandCount, and other records are skipped.
     * Counts are added to rather than reset, which lets loadLevel total two entries.
     */
    private static void scanRecords(byte[] litter) {
        int length = litter.length;
        short i = 0;

        while (i < length) {
            short h[] = new short[litter[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(litter, i);
            }

            if (h[0] == 101) {
                bulletCount++;
                continue;
            }

            if (h[0] >= 110) {
                commandCount++;
            }
        }
    }

    /**
     * Fill pass for script records. A 101 record opens a script at the current step count and sets
     * the previous script's length. For example, scripts opening at offsets 0 and 4 give
     * bulletDir[0] = 4. Headers 102 to 109 are ignored, and the last script's length is set by
     * loadLevel.
     */
    private static void storeRecord(short[] header) {
        if (header[0] == 101) {
            bulletX[bulletCount] = header[1];
            bulletY[bulletCount] = commandCount;
            if (bulletCount > 0) {
                bulletDir[bulletCount - 1] = commandCount - bulletY[bulletCount - 1];
            }
            bulletCount++;
        } else if (header[0] >= 110) {
            bulletFrames[commandCount++] = header;
        }
    }

    /**
     * The first script from hudAlpha onward whose group matches wins; returns false with no cursor
     * change when none does, and otherwise returns runScript's result.
     */
    static boolean findRecord(int group) {
        int index = -1;

        for (int i = hudAlpha; i < bulletX.length; i++) {
            if (bulletX[i] == group) {
                index = i;
                break;
            }
        }
        if (index < 0) return false;

        curRecord = index;
        curOffset = bulletY[curRecord];
        curRemaining = bulletDir[curRecord];
        return runScript();
    }

    /**
     * recordIndex must be a valid script index; unlike findRecord, shared scripts below hudAlpha
     * can be run.
     */
    static boolean runRecordAt(int recordIndex) {
        curRecord = recordIndex;
        curOffset = bulletY[curRecord];
        curRemaining = bulletDir[curRecord];
        return runScript();
    }

    /**
     * Runs steps below 170 back to back. When it reaches a step of 170 or more it applies that
     * step, leaves the cursor on it, sets gameSpeed to 1 and returns false. It returns true only
     * when every step has been used. For steps 110, 112, 170, the first two run, curRemaining
     * drops from 3 to 1, and the third is applied. Steps whose entity is missing, and unknown
     * opcodes, are still consumed.
     */
    private static boolean runScript() {
        boolean running = false;
        short[] data = bulletFrames[curOffset];
        int opcode = data[0];
        while (curRemaining > 0 && opcode < 170) {
            switch (opcode) {
                case 111: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null) {
                        if (unit.animation != null)
                            unit.animation.setFrame(data[5], data[6]);
                        if (unit.animIds != null)
                            unit.setScript(unit.animIds, 1);
                    }
                    break;
                }
                case 110: {
                    Unit unit = Unit.findEntity(data[4], false);
                    if (unit != null && unit.animation != null)
                        unit.animation.setFrame(data[5], data[6]);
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
                    // data[4] of 0 selects lastTarget; any other value selects cursorUnit.
                    if (data[4] == 0)
                        Unit.switchPlayer(Unit.lastTarget);
                    else
                        Unit.switchPlayer(Unit.cursorUnit);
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
                data = bulletFrames[curOffset];
                opcode = data[0];
            }
        }
        // Opcode 171 takes an absolute target from the record. Opcode 172 takes a target relative
        // to the unit's tile and does nothing if the unit is missing. When data[6] is positive,
        // the step is the distance times 256 divided by totalTicks/frameDelta steps: distance 100,
        // totalTicks 40 and frameDelta 2 give 20 steps and 25600/20 = 1280. totalTicks below
        // frameDelta makes that divisor zero and throws ArithmeticException. Otherwise a fixed
        // speed times 256 is used, with the sign taken from the direction.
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
                        int accelX = data[7];
                        int accelY = data[8];
                        speedX = accelX;
                        speedY = accelY;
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
                    if (data[6] > 0) {
                        int totalStep = totalTicks / frameDelta;
                        Unit.score = ((targetX - Unit.cameraX) << 8) / totalStep;
                        Unit.lives = ((targetY - Unit.cameraY) << 8) / totalStep;
                    } else {
                        Unit.score = Unit.sign(targetX - Unit.cameraX) * (speedX << 8);
                        Unit.lives = Unit.sign(targetY - Unit.cameraY) * (speedY << 8);
                    }
                    // Steps smaller than 256 are raised to magnitude 256 with their sign kept, so
                    // 100 becomes 256.
                    if (Math.abs(Unit.score) < 256)
                        Unit.score = Unit.sign(Unit.score) << 8;
                    if (Math.abs(Unit.lives) < 256)
                        Unit.lives = Unit.sign(Unit.lives) << 8;
                    break;
            }
            gameSpeed = 1;
        } else {
            running = true;
        }

        return running;
    }

    /**
     * The frame is set only if it differs from the current one, so repeated calls do not restart
     * the animation. A missing unit or animation counts as done.
     */
    private static boolean applyCommand(short[] bullet) {
        Unit unit = Unit.findEntity(bullet[4], false);
        if (unit != null && unit.animation != null) {
            if (unit.animation.currentFrame != bullet[5])
                unit.animation.setFrame(bullet[5], bullet[6]);
            return unit.animation.isDone();
        }
        return true;
    }

    /**
     * Linear search over the area ids loaded by loadLevel; a result i addresses colorTable[i << 2]
     * to [(i << 2) + 3], and -1 means not found.
     */
    static int indexOfSprite(int value) {
        for (int i = 0; i < rank; i++) {
            if (ammo[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static void loadLevel(int id) {
        BitmapFont.prepareFonts(1, 45);
        byte[] bullet = loadEntryBytes(8);
        bulletCount = 0;
        commandCount = 0;
        // Entry 8 is counted first and its script count saved as hudAlpha, then the level entry is
        // added on top.
        scanRecords(bullet);
        hudAlpha = bulletCount;
        scanRecords(loadEntryBytes(id));

        bulletY = new int[bulletCount];
        bulletX = new int[bulletCount];
        bulletDir = new int[bulletCount];
        bulletFrames = new short[commandCount][];
        bulletCount = 0;
        commandCount = 0;

        // Entry 8 must also be filled first so that shared scripts take indexes below hudAlpha and
        // level scripts follow from there.
        bullet = loadEntryBytes(8);
        for (short i = 0; i < bullet.length; ) {
            short[] h = new short[bullet[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(bullet, i);
            }
            if (h[0] >= 101) {
                storeRecord(h);
            }
        }

        byte[] bg = loadEntryBytes(id);

        // Area records are counted in a separate pass because the arrays need their size before
        // the fill pass.
        rank = 0;
        for (short i = 0; i < bg.length; ) {
            short[] h = new short[bg[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(bg, i);
            }
            if (h[0] == 90) {
                rank++;
            }
        }

        colorTable = new int[rank << 2];
        ammo = new int[rank];
        rank = 0;
        for (short i = 0; i < bg.length; ) {
            short[] h = new short[bg[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(bg, i);
            }
            if (h[0] == 90) {
                ammo[rank] = h[1];
                colorTable[(rank << 2)] = h[2];
                colorTable[(rank << 2) + 1] = h[3];
                // Example: record (90, id, 10, 20, 30, 5) stores 10, 20, 40, 25.
                colorTable[(rank << 2) + 2] = colorTable[(rank << 2)] + h[4];
                colorTable[(rank << 2) + 3] = colorTable[(rank << 2) + 1] + h[5];
                rank++;
            }
        }

        for (short i = 0; i < bg.length; ) {
            short[] h = new short[bg[i++] & 0xFF];
            for (int k = 0; k < h.length; k++, i += 2) {
                h[k] = readShort(bg, i);
            }
            // Records other than area and script records become definitions keyed by h[1]. A
            // duplicate key overwrites the map entry, but both records stay in the table. The
            // table needs the array allocated by resetCaches. mapCommandKind may rewrite h in
            // place, and the map and table see the change.
            if (h[0] != 90) {
                if (h[0] >= 101) {
                    storeRecord(h);
                } else {
                    commandMap.put(new Integer(h[1]), h);
                    commandTable[commandTotal++] = h;
                    int n = mapCommandKind(h);
                    startTime |= toFlagBits(n);
                }
            }
        }

        // Closes the last script, whose length cannot be set by a following 101 record.
        if (bulletCount > 0) {
            bulletDir[bulletCount - 1] = commandCount - bulletY[bulletCount - 1];
        }
        // buildSpriteTable numbers its generated copies upward from this value.
        curFrame = 2000;
    }

    /**
     * Opcode 0 takes its kind from ins[7]. Opcodes below 91 look up keyToAction, but an opcode 6
     * record whose ins[16] is 62 or 63 looks up that value instead. Opcodes 91 and above return
     * -1. Both forms are then stored as opcode 6 with ins[16] = 62 or 63; for example, a record
     * with ins[0] = 62 becomes ins[0] = 6, ins[16] = 62.
     */
    public static int mapCommandKind(short[] ins) {
        int n = -1;
        short opcode = ins[0];
        if (opcode == 0) {
            n = ins[7];
        } else if (opcode < 91) {
            if (ins[0] == 6 && (ins[16] == 62 || ins[16] == 63)) {
                opcode = ins[16];
            }
            n = keyToAction[opcode];
        }
        if (opcode == 62 || opcode == 63) {
            ins[16] = (short) opcode;
            ins[0] = 6;
        }

        return n;
    }

    /**
     * Kind -1 gives no bits; otherwise bit n is set, and kinds 2 and 3 also add 256 and 128, so n
     * = 2 gives 4 | 256 = 260.
     */
    private static long toFlagBits(int n) {
        long a = 0;
        if (n != -1) {
            a = 1L << n;
        }
        if (n == 2) {
            a |= 256;
        } else if (n == 3) {
            a |= 128;
        }
        return a;
    }

    private static void resetCaches() {
        // Fixed room for 1000 definitions, which must hold both loaded records and the copies
        // buildSpriteTable adds.
        commandTable = new short[1000][];
        commandMap.clear();
        cache.clear();
        commandTotal = 0;
        startTime = 320L;
        // Saved unit lists are wiped only when the stage is not loaded with keepState.
        if (!flagK) {
            Unit.fallSpeed = 0;
            for (int i = 0; i < 400; i++) {
                Unit.cardCosts[i] = 0;
            }
            for (int i = 0; i < 10; i++) {
                Unit.cardIds[i] = 0;
            }
            Unit.saveCount = 0;
        }
    }

    /**
     * Leaves commandTable null, so resetCaches has to run before anything fills the table again.
     */
    private static void releaseResources2() {
        Unit.releaseAll();
        commandMap.clear();
        cache.clear();
        commandTable = null;
        commandTotal = 0;
        curFrame = 0;
        Unit.lastTarget = null;
        Unit.cursorUnit = null;
        Unit.bossActor = null;
        Unit.player = null;
    }

    /**
     * flagK holds keepState for resetCaches and finishStage and is cleared at the end of
     * finishStage. The level entry is ammo2[currentLevel] and its blocks are in the next entry.
     * Release must come before resetCaches, which must come before loadLevel; buildSpriteTable
     * needs the parsed table, and finishStage needs the units it creates.
     */
    private static void loadStage(boolean keepState) {
        flagK = keepState;
        if (!keepState) {
            Unit.initLevel();
        }
        releaseResources2();
        // The second argument is true only for the three levels held in itemLabelIds[3], [4] and
        // [6].
        initStage(false, currentLevel == itemLabelIds[3] ||
                currentLevel == itemLabelIds[4] ||
                currentLevel == itemLabelIds[6]);
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        resetCaches();
        resourcePath = "/9";
        selectResource("/9");
        loadLevel(ammo2[currentLevel]);
        parseBlocks(loadEntryBytes(ammo2[currentLevel] + 1));
        resourcePath = null;
        clearSession();
        System.gc();

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        buildSpriteTable();
        finishStage();

        Unit.speedScale = 5;
        Unit.reset();
    }

    /**
     * Expands each opcode 16 or 42 definition that is not 1×1 into a grid. The outer loop runs
     * def[7] times and the inner loop def[8] times, and the original record stays as cell (0,0).
     * For example, def[7] = 2 and def[8] = 3 give 6 cells and 5 copies. Each copy is one short
     * longer, gets a new id from curFrame and has bit 0x4000 set in field 4. At most 100
     * definitions can be expanded.
     */
    private static void buildSpriteTable() {
        int[] indices = new int[100];
        int count = 0;
        // Uses commandTotal before any copies are added, so copies are never expanded again.
        for (int i = 0; i < commandTotal; i++) {
            short[] def = commandTable[i];
            if (def != null && (def[0] == 16 || def[0] == 42)) {
                if (def[7] != 1 || def[8] != 1) {
                    indices[count++] = i;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            short[] def = commandTable[indices[i]];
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
                    copy[1] = curFrame++;
                    copy[4] |= 0x4000;
                    commandMap.put(new Integer(copy[1]), copy);
                    commandTable[commandTotal++] = copy;
                }
            }
        }
        // Every definition, copies included, becomes a Unit. Only opcodes 2 and 3 are added with
        // addEntity; the rest have bit 0x1000 cleared after their unit is made.
        for (int i = 0; i < commandTotal; i++) {
            short[] slot = commandTable[i];
            if (slot == null) continue;
            Unit entity = Unit.fromAttributes(slot);
            if (slot[0] == 2 || slot[0] == 3) {
                Unit.addEntity(entity);
            } else {
                slot[4] &= ~0x1000;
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
        // getCursorUnit must return a unit here, or the call on the next line throws.
        Unit.player = Unit.getCursorUnit();
        Unit.player.addFlags(1 << 24);
        debugMode = false;
    }

    /**
     * A stage with keepState whose level matches save byte 27 restores the saved level and replays
     * the units listed in cardCosts. A stage with keepState on another level keeps Unit.collected
     * across loadSettings, or zeroes counters when inLevel is set. A stage without keepState
     * starts fresh with 3 collected when inLevel or flagI is set, and otherwise loads settings if
     * save byte 7 is not -1.
     */
    private static void finishStage() {
        Unit.inRange = false;
        Unit.debugMode2 = false;
        dirtyMask = 7;
        forceDraw = true;
        Unit.updateAll(true);
        Unit.resetGame();

        if (flagK) {
            if (saveData2[27] == currentLevel) {
                Unit.loadLevel();
                for (int i = 0; i < Unit.fallSpeed; i++) {
                    Unit actor = Unit.findEntity(Unit.cardCosts[i], false);
                    if (actor == null) {
                        continue;
                    }
                    // Saved units of kind 24 are sent action 1002; the others are dropped from
                    // cache by teamId.
                    if (actor.kind == 24) {
                        actor.tryAction(0, 1002, 0);
                    } else {
                        cache.remove(new Integer(actor.teamId));
                    }
                }
            } else {
                if (inLevel) {
                    Unit.elapsedTicks = 0;
                    Unit.frameWidth = 0;
                } else {
                    int hp = Unit.collected;
                    loadSettings();
                    Unit.collected = hp;
                }
                if (mode == 15) {
                    resetBossState();
                }
            }
        } else {
            if (inLevel || flagI) {
                Unit.collected = 3;
                Unit.elapsedTicks = 0;
                Unit.frameWidth = 0;
                flagI = false;
            } else {
                if (saveData2[7] != -1) {
                    loadSettings();
                }
            }
        }
        // Takes bossTimer from collected after every restore path has set it.
        bossTimer = Unit.collected;
        if (Unit.player2.hasFlag(4)) {
            difficulty2 = 1;
            if (!Unit.isTwoPlayer()) {
                Unit.switchPlayer(Unit.cursorUnit); // cursorUnit
            } else {
                Unit.switchPlayer(Unit.lastTarget); // lastTarget
            }
        } else {
            difficulty2 = 0;
            Unit.switchPlayer(Unit.cursorUnit); // cursorUnit
        }
        panY = 0;
        score = 0;
        bonus = 0;
        menuMode = 0;
        gameSpeed = 0;
        // Block 0 loads only for a stage that is not resumed at its saved level; flagC skips this
        // once and is then cleared.
        if (!flagC && saveData2[27] != currentLevel) {
            loadBlock(0);
        }
        if (flagC) {
            flagC = false;
        }
        comboTimer = 0;
        activeSprite = null;
        flagK = false;
        // Set again after all the calls above so the first frame redraws all three bits.
        dirtyMask = 7;
    }

    /**
     * On level 17 without isBoss, flag is forced false and inGame set, so only selection 20 is
     * applied. When flag is set, coins drop by blueScore times 10 (blueScore 3 costs 30), and
     * lastActionTime is stamped if the player is ready and lives is not 1 after setSelection.
     * Otherwise the screen moves to 6 with selection 4. isBoss is cleared on every call, so it
     * affects one call only.
     */
    private static void setPauseState(boolean flag) {
        if (currentLevel == 17 && !isBoss) {
            flag = false;
            inGame = true;
        } else {
            inGame = false;
        }
        if (flag) {
            lives = 2;
            setSelection(20);
            Unit.coins -= Unit.blueScore * 10;
            if (isPlayerReady() && lives != 1) {
                Unit.lastActionTime = System.currentTimeMillis();
            }
        } else if (inGame) {
            setSelection(20);
        } else {
            lives = 2;
            nextScreen = 6;
            setSelection(4);
        }
        isBoss = false;
    }

}
