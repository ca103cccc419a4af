import javax.microedition.lcdui.Graphics;

// Part 1 of 15 of the Unit class. This part holds the shared state and static setup,
// plus the per-frame pass that reads input and moves the units of the scene.
// Used here, declared in other parts:
//   static void updateAll()
//   static void resetCounters()
//   static void insertUnit(Unit unit)
//   private static void insertActiveList(Unit unit)
//   static int resortEntity(Unit unit)
//   private void setAnimation(boolean flag)
//   final void destroy()
//   public static Unit findEntity(int index, boolean flag)
//   public static short[] getEntityData(int index)
//   static void setActive(boolean flag)
//   private static boolean isVisible(int a, int b, int c, int d)
//   private void setPosition(int x, int y)
//   private void setOffset(int x, int y)
//   private static int getCellOffsetX(int index)
//   public static void shutdown()
//   private boolean canMoveTowards(int index)
//   private void applyAction(int index, boolean flag)
//   private boolean runAction(int action, int mask)
//   private boolean tryTransition(int a, int b)
//   final boolean hasFlag(int flag)
//   final boolean hasBehavior(int flag)
//   final void addFlags(int flags)
//   final void clearFlags(int flags)
//   final void clearBehavior(int flags)
//   private void setFlipped(boolean flag)
//   public final void setAnimation(int a, int b)
//   private boolean isAnimReady()
//   private void setVelocityX(int velocity)
//   private static int stepToward(int a, int b, int c, boolean flag)
//   private static int stepToward(int a, int b, boolean flag)
//   private int advanceFrame()
//   private boolean canReach(int index)
//   private boolean decelerateClamped(int a, int b, int c, int d)
//   private static int wrapIndex(int index)
//   private static int clampIndex(int index)
//   private void stopIfBlocked(boolean flag)
//   private boolean isOnSameSide(Unit unit)
//   private boolean isFacing(Unit unit)
//   private int distanceTo(Unit unit)
//   private boolean canSee(Unit unit)
//   private boolean isBlockedAt(int x, int y)
//   private boolean tryWithdraw()
//   private boolean timerExpired()
//   private void resolveCollisions()
//   private void steerAroundObstacles(boolean flag)
//   public static boolean isTwoPlayer()
//   private boolean isHeavyUnit()
//   private boolean isLightUnit()
//   private void updateBox()
//   static boolean overlapsOrigin(int[] box)
/**
 * posX and posY hold pixel positions with 8 fractional bits (tileX << 8); tileX and tileY are
 * whole pixels, and map cells are 18 pixels. Every sprite is chained by nextUnit from firstSprite,
 * active ones by nextActive from activeHead.
 */
/**
 * One class covers every kind of unit: kind selects the behaviour, and attributes and counters
 * hold per-kind settings. Units form a list from firstSprite linked by nextUnit.
 */
final class Unit implements Layout {

    private static int attackDelay;
    private static int[] codePairs = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102};
    private static int[] altTransitionTable = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    private static Unit currentHost;
    public static boolean paused;
    public static int tickCount;
    public static int frameCount;
    private static int vertOffset;
    private static int horizOffset;
    private int stateFlags;
    static final int TYPE_PLAYER   = 0;
    static final int TYPE_PIG      = 6;
    static final int TYPE_ROMAN    = 18;
    static final int TYPE_VEGETABLE= 20;
    static final int TYPE_BOAR     = 26;
    static final int TYPE_OBELIX   = 27;
    static final int TYPE_CENTURION= 29;
    static final int TYPE_ROMAN55  = 33;
    static final int TYPE_CAMP     = 41;
    static final int TYPE_DOGMATIX = 42;
    static final int TYPE_ASTERIX  = 49;
    static final int TYPE_CRUMB    = 51;
    static final int TYPE_ROMANBOSS= 53;
    static final int TYPE_CHAIN    = 55;
    static final int TYPE_GAUL     = 57;
    static final int TYPE_LEGION   = 58;
    static final int TYPE_VILLAGE  = 59;
    static final int TYPE_ROMANFLY = 61;
    private static final int STATE_WAIT_TIMER  = 1000;
    private static final int STATE_SLED_START  = 1035;
    private static final int STATE_JUMP        = 1036;
    private static final int STATE_SWOON       = 1038;
    private static final int STATE_SLIP        = 1039;
    private static final int STATE_WALK_OFF    = 1040;
    private static final int STATE_FX_FLY      = 1043;
    private static final int STATE_FX_ASCEND   = 1044;
    public static boolean enabled;
    private int state;
    private int actionFlags;
    private int jumpTarget;
    public int[] animIds;
    private int frameIndex;
    private int targetValue;
    private int waitCounter;
    private static int lastCode;
    private static int lastArg;
    private static boolean debugMode3;
    private static boolean chasing;
    private static boolean dirty;
    private static boolean blocked;
    private static boolean hidden;
    private static boolean accelHeld;
    private static boolean boostHeld;
    private static boolean dirty2;
    private static boolean attacking;
    private static boolean dashing;
    private static boolean burning;
    private static boolean active;
    private static boolean locked;
    private static boolean cleared;
    private static boolean ducking;
    private static boolean hidden2;
    private static boolean isHidden;
    private static boolean grounded;
    private static boolean canInteract;
    private static boolean isFinished;
    int facing;
    public static long lastActionTime;
    private int lastDeltaX = 0;
    private int lastDeltaY = 0;
    // Ring buffer of the second player's recent position, pose and facing.
    // 100 entries of 5 ints, matching the wrap limit and the fields written in recordHistory.
    private static int[][] pathCache = new int[100][5];
    private static int[] startFrames;
    private static int heightOffset;
    private static int queuedAction;
    private static boolean inMenu;
    private static int[] levelLimits;
    private static int[] frameMap;
    private static Unit focusedActor;
    private static Unit frontRival;
    private static int savedX;
    private int cooldown3;
    private boolean hasRival = false;
    private static int[] damageTable;
    public static boolean debugMode2;
    private static int[] frameTable;
    /** Viewport X origin in world space (scroll offset). */
    static int cameraX;
    /** Viewport Y origin in world space (scroll offset). */
    static int cameraY;
    static Unit player;
    static Unit bossActor;
    private static Unit cachedTarget;
    static int score;
    static int lives;
    private static int[] lookup;
    private static int[] scratchBounds;
    private static boolean isAi;
    private static Unit guardTarget;
    private static int leftTile;
    private static int leftLowerTile;
    private static int upperTile;
    private static int phase;
    private static int phaseB;
    private static int countC;
    private static int countD;
    private static int leftThreat;
    private static int rightThreat;
    private static int lowerLeftTile;
    private static int lowerRightTile;
    private static boolean debugMode;
    private static boolean wallLeft;
    private static boolean wallRight;
    private static boolean blockedAhead;
    private static boolean blockedBehind;
    private static byte[] tileData;
    private static int[] buffA;
    private static int[] buffB;
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    private static int lastIndex;
    private static int[] bestLaps;
    private static Dialog currentScene;
    /** Next unit in the list that starts at firstSprite. */
    Unit nextUnit;
    private Unit prevActive;
    /** Head of the unit list. */
    static Unit firstSprite;
    private Unit nextActive;
    private Unit owner;
    private static Unit activeHead;
    /** Unit kind. See TYPE_* constants. */
    int kind;
    /**
     * posX and posY carry 8 fractional bits, while tileX, tileY and bounds are whole units, as the
     * << 8 and round8 conversions show.
     */
    int posX;
    int posY;
    int prevPosX;
    int prevPosY;
    /** X position. */
    int tileX;
    /** Y position. */
    int tileY;
    private int velocityX;
    private int velocityY;
    int layer2;
    private int layer;
    int attribute;
    private int accelX;
    private int accelY;
    /** Parameter array. Encoding depends on the unit kind. */
    short[] attributes;
    int[] counters;
    private int cooldown;
    int teamId;
    private int offsetX;
    private int offsetY;
    private long timer;
    /** Ticks counted by the effect states. */
    private int idleTicks;
    int attackTimer;
    Animation animation;
    private BitmapFont animator;
    int behaviorFlags;
    private int cooldown2 = 0;
    public static Unit lastTarget;
    public static Unit cursorUnit;
    private static Unit focusSprite;
    /** The unit restored by loadLevel. */
    static Unit player2;
    public static int speedScale;
    public static int collected;
    public static int elapsedTicks;
    public static int coins;
    public static int blueScore;
    public static int frameWidth;
    public static int canRescue;
    public static int blueKills;
    /** Unit spawned while in STATE_SWOON. */
    public Unit child;
    Unit carrier;
    private static Unit controllingEntity;
    private static Unit followerUnit;
    public static boolean inRange;
    private static boolean finalLap;
    private static Unit activeCommander;
    private static int[] spriteIds;
    private static int[] angleTable;
    /** Current bounding box [x1, y1, x2, y2] in pixels. */
    public int bounds[];
    /**
     * Box arrays hold left, top, right, bottom in world pixels; the debug drawing subtracts the
     * camera and takes width as entry 2 minus entry 0.
     */
    private int lastBounds[];
    private int attackBox[];
    /** Trigger region [x1, y1, x2, y2] built by updateCollisionRegion. */
    private int bounds2[];
    private boolean alive = true;
    /**
     * Box offsets [x, y, width, height] relative to the position; the x offset
     * is mirrored depending on flag 1.
     */
    private static int[] baseBox;
    /**
     * The count of ids held in cardCosts, and the next free index in it.
     * Loaded from offset 42 of the level data.
     * This is the next free slot in cardCosts, advanced by one per magnet pickup.
     */
    public static short fallSpeed;
    /** 400 values loaded from the level data. */
    public static short cardCosts[];
    private int speedFactor = 1;
    public static int saveCount;
    public static short[] cardIds;

    /**
     * Shared state for the per-frame pass: the scene's units, the camera, and the input flags
     * sampled in initFlags.
     */
    private static int slotA = 7;
    private static int slotB = 13;
    private static int slotC = 15;
    private static int slotD = 9;
    private static int slotE = 8;
    private static int slotF = 14;
    private static int slotG = 6;
    private static int selectedIndex;
    private static boolean queueLocked;
    private static int activeCount;
    private static int scrollX;
    private static int scrollY;
    private static boolean chainActive;
    static boolean bossActive;
    /** Health of the boss while bossActive is set, for the HUD bar. */
    static int bossHealth;
    static int bossMaxHealth;
    public static boolean gameOver;
    private static boolean resetPending;

    static {
        // Both arrays are local to this initializer and are not stored in any field.
        int[] widthSteps = {29, 32, 35, 5, 5};
        int[] heightSteps = {29, 32, 35, 5, 5};
        selectedIndex = -1;
        queueLocked = false;
        startFrames = new int[]{30, 40};
        levelLimits = new int[]{10, 10};
        frameMap = new int[]{0, 0, 78, 78, 94, 0, 0, 0, 0};
        damageTable = new int[]{0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71};
        paused = false;
        frameTable = new int[]{3, 19};
        scratchBounds = new int[4];
        lookup = new int[32];
        chainActive = false;
        bestLaps = new int[60];
        gameOver = false;
        resetPending = false;
        spriteIds = new int[]{-1, 1, 7, 12, 0, 14, 0, 15, -1, 41};
        angleTable = new int[]{-1, 2, 8, 13, 0, 31, 32, 16, -1, 42};
        baseBox = new int[4];
        cardCosts = new short[400];
        cardIds = new short[10];
    }

    /**
     * The window reaches a quarter screen past every edge, and all four limits are inclusive. With
     * screenWidth 240 the margin is 60, so tileX passes from cameraX - 60 to cameraX + 300.
     */
    private static boolean isNearView(int tileX, int tileY) {
        if (tileX < cameraX - (Layout.screenWidth >> 2)) {
            return false;
        }
        if (tileX > cameraX + Layout.screenWidth + (Layout.screenWidth >> 2)) {
            return false;
        }
        if (tileY < cameraY - (Layout.screenHeight >> 2)) {
            return false;
        }
        if (tileY > cameraY + Layout.screenHeight
                + (Layout.screenHeight >> 2)) {
            return false;
        }
        return true;
    }

    /**
     * Runs once per frame in three steps: sample input into the static flags, re-sort the active
     * list in two-player mode, then step every unit. The later steps read the flags, so the
     * sampling must come first.
     */
    static void initFlags() {
        slotA = 7;
        slotB = 13;
        slotC = 15;
        slotD = 9;
        // slotE and slotF are not reset here. When neither alternative button is held, they keep
        // last frame's choice.
        if (GameController.isKeyPressed(8)) {
            slotE = 8;
        } else if (GameController.isKeyPressed(1)) {
            slotE = 1;
        }
        if (GameController.isKeyPressed(14)) {
            slotF = 14;
        } else if (GameController.isKeyPressed(2)) {
            slotF = 2;
        }
        // These reads must follow the slotE and slotF choice so they use this frame's slots.
        debugMode3 = GameController.isKeyPressed(slotE);
        chasing = GameController.isKeyPressed(slotF);
        dirty = GameController.isKeyJustPressed(slotE);
        blocked = GameController.isKeyJustPressed(slotF);
        boostHeld = GameController.isKeyJustPressed(slotG);
        dirty2 = GameController.isKeyPressed(slotG);
        burning = GameController.isKeyPressed(slotA);
        active = GameController.isKeyPressed(slotD);
        // Also true when buttons 3 and 1 are both pressed in the same frame. burning, ducking and
        // blocked follow the same pattern.
        locked = GameController.isKeyJustPressed(slotA)
                || (GameController.isKeyJustPressed(3) && GameController
                        .isKeyJustPressed(1));
        cleared = GameController.isKeyJustPressed(slotD)
                || (GameController.isKeyJustPressed(4) && GameController
                        .isKeyJustPressed(1));
        hidden = GameController.isKeyJustPressed(3)
                || GameController.isKeyJustPressed(10)
                || GameController.isKeyPressed(3);
        accelHeld = GameController.isKeyJustPressed(4)
                || GameController.isKeyJustPressed(12)
                || GameController.isKeyPressed(4);
        attacking = GameController.isKeyPressed(3)
                || GameController.isKeyPressed(10);
        dashing = GameController.isKeyPressed(4)
                || GameController.isKeyPressed(12);
        canInteract = GameController.isKeyJustReleased(5)
                || GameController.isKeyPressed(11);
        isFinished = GameController.isKeyJustPressed(5)
                || GameController.isKeyPressed(11);
        ducking = GameController.isKeyJustPressed(slotB)
                || (GameController.isKeyJustPressed(3) && GameController
                        .isKeyJustPressed(2));
        hidden2 = GameController.isKeyJustPressed(slotC)
                || (GameController.isKeyJustPressed(4) && GameController
                        .isKeyJustPressed(2));
        isHidden = GameController.isKeyPressed(slotB);
        grounded = GameController.isKeyPressed(slotC);
        if (isTwoPlayer()) {
            // Re-sort the active list, restarting after each unit that moved backwards
            Unit current = activeHead;
            int index = 0;
            while (current != null) {
                // Read before resorting, because resortEntity can relink current.
                Unit previous = current.owner;
                int order;
                // A negative result leaves the unit in its slot, so the walk moves on and the
                // position grows by one.
                if ((order = resortEntity(current)) < 0) {
                    current = current.nextActive;
                    index++;
                    continue;
                }
                // The unit moved toward the tail, and its old slot now holds another unit. The
                // walk resumes with whatever follows previous (or at the head), and index stays
                // the same.
                if (order > index) {
                    if (previous != null) {
                        current = previous.nextActive;
                        continue;
                    }
                    current = activeHead;
                    continue;
                }
                // The unit moved toward the front. The walk continues after its new slot at
                // position order + 1.
                if (order < index) {
                    current = current.nextActive;
                    index = order + 1;
                }
            }
        }
        // Units of kind 52 steer up to four linked units along a circle around themselves
        for (Unit unit = firstSprite; unit != null; unit = unit.nextUnit) {
            if (unit.hasFlag(4194304)) {
                Unit orbiter = unit;
                if (unit.kind == 52) {
                    // counters[0] is the running base angle in degrees and advances by counters[1]
                    // each frame. counters[2] spaces successive satellites.
                    orbiter.counters[0] += orbiter.counters[1];
                    // Java precedence makes this (attributes[12] + (attributes[17] - 4) * 30) <<
                    // 8. For example, 10 and 5 give (10 + 30) << 8 = 10240.
                    int radius = orbiter.attributes[12] + (orbiter.attributes[17] - 4)
                            * 30 << 8;
                    int angle = orbiter.counters[0];
                    for (int slot = 0; slot < 4; slot++) {
                        Unit satellite;
                        // attributes[8..11] hold the ids of up to four satellites. A slot whose id
                        // finds no unit is skipped and does not use up an angle step, so the
                        // remaining satellites close the gap.
                        if ((satellite = findEntity(orbiter.attributes[slot + 8],
                                false)) != null) {
                            int centerX = orbiter.posX;
                            int centerY = orbiter.posY;
                            int originX = centerX;
                            int currentAngle = angle;
                            int orbitRadius = radius;
                            // lookup is a shared static scratch array. Index 2 holds this point's
                            // X target and index 3 holds its Y target.
                            int[] pointX = Unit.lookup;
                            int savedAngle = currentAngle;
                            // Degrees are converted to angle360 units by * angle360 / 360 before the
                            // table lookup.
                            pointX[2] = originX
                                    + GameController.ml(
                                            orbitRadius,
                                            GameController
                                                    .sin(
                                                            currentAngle
                                                                    * GameController.angle360
                                                                    / 360));
                            int[] pointY = Unit.lookup;
                            int angleInUnits = savedAngle * GameController.angle360 / 360;
                            // Y uses sin(angle90 - angle) rather than the angle itself.
                            pointY[3] = centerY
                                    + GameController.ml(
                                            orbitRadius,
                                            GameController
                                                    .sin(
                                                            GameController.angle90
                                                                    - angleInUnits));
                            int deltaX = Unit.lookup[2] - satellite.posX;
                            int[] box;
                            // Subtracting the mean of bounds[1] and bounds[3] puts the middle of
                            // the satellite's box on the circle instead of its origin.
                            int deltaY = Unit.lookup[3] - satellite.posY
                                    - ((box = satellite.bounds)[1] + box[3] >> 1);
                            angle += orbiter.counters[2];
                            // The satellite is not placed directly. It is given the velocity that
                            // covers the gap at the current timeScale.
                            satellite.velocityX = GameController.md(deltaX,
                                    GameController.timeScale);
                            satellite.velocityY = GameController.md(deltaY,
                                    GameController.timeScale);
                        }
                    }
                }
            }
        }
        Unit following;
        for (Unit unit = firstSprite; unit != null; unit = following) {
            // The successor is read before the body runs, so the walk does not depend on
            // unit.nextUnit afterwards.
            following = unit.nextUnit;
            // Kinds outside this list are always updated. The listed kinds update only while
            // isNearView holds. These are kind 0 unless attributes[8] is 151, kind 20 in stage
            // modes 1 and 2, and kind 41 unless attributes[10] is 3, 4, 7, 13 or 14.
            if (unit.kind != 8 && unit.kind != 16
                    && (unit.kind != 0 || unit.attributes[8] == 151)
                    && (unit.kind != 20 || (GameController.currentLevel != 1 && GameController.currentLevel != 2))
                    && unit.kind != 6 && unit.kind != 44
                    && (unit.kind != 41 || unit.attributes[10] == 4
                            || unit.attributes[10] == 3
                            || unit.attributes[10] == 14
                            || unit.attributes[10] == 7
                            || unit.attributes[10] == 13) && unit.kind != 50
                    && unit.kind != 42 && unit.kind != 24 && unit.kind != 55
                    || isNearView(unit.tileX, unit.tileY)) {
                Unit mover = unit;
                // Units with flag 2048 are skipped entirely: no wake check, no motion.
                if (!unit.hasFlag(2048)) {
                    Unit candidate = mover;
                    // Flag 256 keeps a unit awake (flag 4096) whatever its distance.
                    if (mover.hasFlag(256)) {
                        candidate.addFlags(4096);
                    } else {
                        int distanceX = candidate.tileX
                                - (cameraX + Layout.centerX);
                        int distanceY = candidate.tileY
                                - (cameraY + Layout.centerY);
                        if (distanceX < 0) {
                            distanceX = -distanceX;
                        }
                        if (distanceY < 0) {
                            distanceY = -distanceY;
                        }
                        boolean inRange = false;
                        if (candidate.hasFlag(64)) {
                            // A zero-width or zero-height box is widened by one so it has extent
                            // before the overlap test. This writes into the unit's own bounds.
                            if (candidate.bounds != null) {
                                if (candidate.bounds[0] == candidate.bounds[2]) {
                                    candidate.bounds[2] = candidate.bounds[0] + 1;
                                }
                                if (candidate.bounds[3] == candidate.bounds[1]) {
                                    candidate.bounds[3] = candidate.bounds[1] + 1;
                                }
                                inRange = overlapsOrigin(candidate.bounds);
                            }
                        } else if (candidate.hasFlag(8)) {
                            inRange = overlapsOrigin(candidate.bounds2);
                        } else if (candidate.hasFlag(512)) {
                            // This branch dereferences player2, so it must be set whenever a
                            // unit carries flag 512.
                            inRange = rectsOverlap(candidate.bounds2,
                                    player2.bounds);
                        } else {
                            // Integer division counts whole half-screens. With centerX
                            // 120, a distanceX of 130 gives 1 and a small distanceY gives 0. The
                            // sum 1 is at or below the default speedFactor 1, so the unit is in
                            // range. A distanceX of 250 gives 2, which is out of range.
                            if (distanceX / Layout.centerX + distanceY
                                    / Layout.centerY <= candidate.speedFactor) {
                                inRange = true;
                            }
                            // Kinds 27 and 29 with a bounds2 box are always in range.
                            if ((candidate.kind == 27 || candidate.kind == 29)
                                    && candidate.bounds2 != null) {
                                inRange = true;
                            }
                        }
                        if (inRange) {
                            // The reset below runs only on the frame a unit wakes, not on every
                            // frame it stays awake.
                            if (!candidate.hasFlag(4096)) {
                                Unit woken = candidate;
                                if (candidate.kind == 42) {
                                    woken.setAnimation(woken.attributes[6],
                                            0);
                                    woken.setScript(LevelData.tablesByIndex[32], 1);
                                    woken.timer = 0L;
                                } else if (woken.kind == 18) {
                                    woken.state = 0;
                                    woken.timer = woken.attributes[19];
                                }
                            }
                            candidate.addFlags(4096);
                        } else if (!candidate.hasFlag(256)) {
                            if (candidate.hasFlag(4096)) {
                                Unit sleeper = candidate;
                                if (candidate.kind == 42) {
                                    sleeper.clearBehavior(2);
                                }
                                if (Unit.focusedActor == sleeper) {
                                    Unit.focusedActor = null;
                                }
                                if (Unit.frontRival == sleeper) {
                                    Unit.frontRival = null;
                                }
                            }
                            candidate.clearFlags(4096);
                        }
                    }
                    // Flag 16 freezes an awake unit. Nothing below runs for it, including the
                    // cooldown3 countdown.
                    if (mover.hasFlag(4096) && !mover.hasFlag(16)) {
                        // The previous position is saved before any motion this frame.
                        mover.prevPosX = mover.posX;
                        mover.prevPosY = mover.posY;
                        Unit actor = mover;
                        // Sampled once, so every test below sees the same readiness even after
                        // updateStep.
                        boolean animReady = mover.isAnimReady();
                        int target = actor.targetValue;
                        boolean triggered = false;
                        step: {
                            if (actor.frameIndex >= 0 && actor.animIds != null) {
                                // A negative target above -9999 counts waitCounter down once per
                                // ready frame. Every other target adds frameDelta each frame.
                                if (target < 0 && actor.targetValue > -9999
                                        && actor.targetValue != -10001) {
                                    if (animReady && actor.targetValue > -9999) {
                                        actor.waitCounter--;
                                    }
                                } else {
                                    actor.waitCounter += GameController.frameDelta;
                                }
                                // Frame flag 512 (in animIds[frameIndex + 6]) suppresses
                                // applyAction on ready frames.
                                if (animReady
                                        && (actor.animIds[actor.frameIndex + 6] & 512) == 0) {
                                    actor.applyAction(0, false);
                                }
                                // Flag 2048 fires whenever targetValue differs from
                                // GameController.currentTargetId. It overrides every sentinel
                                // below.
                                if ((actor.animIds[actor.frameIndex + 6] & 2048) != 0) {
                                    triggered = actor.targetValue != GameController.currentTargetId;
                                } else if (target == -10000) {
                                    triggered = animReady;
                                } else if (target != -10001
                                        && actor.targetValue > -9999) {
                                    if (target >= 0) {
                                        if (actor.waitCounter >= target) {
                                            triggered = true;
                                            // Flag 16384 holds a count trigger until the animation
                                            // is also ready.
                                            if ((actor.animIds[actor.frameIndex + 6] & 16384) != 0) {
                                                triggered = animReady;
                                            }
                                        }
                                    } else if (actor.waitCounter <= target) {
                                        triggered = true;
                                    }
                                } else if (actor.targetValue == -10003) {
                                    // In two-player mode the overlap is tested against
                                    // player2's lastBounds instead of its current bounds. The
                                    // same applies to -10004.
                                    if (isTwoPlayer()) {
                                        if (rectsOverlap(actor.bounds,
                                                player2.lastBounds)) {
                                            triggered = true;
                                        }
                                    } else {
                                        if (rectsOverlap(actor.bounds,
                                                player2.bounds)) {
                                            triggered = true;
                                        }
                                    }
                                } else if (actor.targetValue == -10004) {
                                    if (isTwoPlayer()) {
                                        if (!rectsOverlap(actor.bounds,
                                                player2.lastBounds)) {
                                            triggered = true;
                                        }
                                    } else {
                                        if (!rectsOverlap(actor.bounds,
                                                player2.bounds)) {
                                            triggered = true;
                                        }
                                    }
                                } else if (actor.targetValue == -10017) {
                                    // Also fires on plain body overlap, but only while
                                    // player2's attackBox has nonzero width (attackBox[0] !=
                                    // attackBox[2]).
                                    if (rectsOverlap(actor.bounds,
                                            player2.attackBox)
                                            || (rectsOverlap(
                                                    actor.bounds,
                                                    player2.bounds) && player2.attackBox[0] != player2.attackBox[2])) {
                                        triggered = true;
                                    }
                                } else if (actor.targetValue == -10009) {
                                    if (actor.velocityY >= 0) {
                                        triggered = true;
                                    }
                                } else if (actor.targetValue == -10006) {
                                    // Fires once the unit is at least a screen height below the
                                    // camera or 72 or more above it.
                                    if (actor.tileY - cameraY >= Layout.screenHeight
                                            || actor.tileY - cameraY <= -72) {
                                        triggered = true;
                                    }
                                } else if (actor.targetValue == -10018) {
                                    if (actor.timerExpired()) {
                                        triggered = true;
                                    }
                                } else if (actor.targetValue == -10002) {
                                    actor.steerAroundObstacles(true);
                                    if (actor.tryWithdraw()) {
                                        triggered = true;
                                    }
                                } else if (actor.targetValue == -10019
                                        && actor.child != null
                                        && actor.child.kind == 64
                                        && actor.child.state != 1000) {
                                    triggered = true;
                                }
                                int frameBefore = actor.frameIndex;
                                int frameFlags;
                                // Frame flag 1 holds the current frame. Without it the frame
                                // advances.
                                if (((frameFlags = actor.animIds[actor.frameIndex + 6]) & 1) == 0) {
                                    actor.updateStep();
                                    // a frame change ends this step
                                    if (frameBefore != actor.frameIndex) {
                                        // A frame change ends the step before any trigger is
                                        // applied, because frameFlags belongs to the old frame. A
                                        // pending trigger is re-evaluated next frame.
                                        break step;
                                    }
                                }
                                if (triggered) {
                                    // Flag 4 toggles facing (flag 1) when the trigger fires.
                                    if ((frameFlags & 4) != 0) {
                                        actor.setActive(!actor.hasFlag(1));
                                    }
                                    // Read before runAction, which can change the frame.
                                    int nextFlags = actor.animIds[actor.frameIndex + 2];
                                    int previousState = actor.stateFlags;
                                    int action = -1;
                                    int actionMask = 0;
                                    // Flag 8 forwards actionFlags with mask 0x30000000. Otherwise
                                    // runAction gets -1 and 0.
                                    if ((frameFlags & 8) != 0) {
                                        action = actor.actionFlags;
                                        actionMask |= 0x30000000;
                                    }
                                    if (actor.runAction(action, actionMask)) {
                                        // Fires only when stateFlags held exactly this value
                                        // before runAction and bit 1 of the frame's entry at
                                        // offset 2 is set.
                                        if (previousState == 43646976
                                                && (nextFlags & 1) != 0) {
                                            actor.applyFlags(0);
                                        }
                                    }
                                }
                            } else {
                                // A unit without an animation still advances its frame each tick.
                                actor.updateStep();
                            }
                        }
                        // Heavy and light units move at half speed while held, unless the guard target has behavior 128
                        if ((mover.isHeavyUnit() || mover.isLightUnit())
                                && mover.hasBehavior(16777216)
                                && !player2.hasBehavior(128)) {
                            mover.posX += GameController.ml(mover.velocityX,
                                    GameController.timeScale) / 2;
                        } else if (mover != Unit.cursorUnit) {
                            mover.posX += GameController.ml(mover.velocityX,
                                    GameController.timeScale);
                        } else {
                            // The cursor unit never clamps. A move that would land at or left of
                            // (bounds[3] - bounds[1]) << 8 is dropped whole, and the unit does not
                            // move horizontally at all in state 2. With bounds[1] 0 and bounds[3]
                            // 16 the limit is 4096, so posX 4200 with a step of -200 stays at
                            // 4200.
                            int stepX = GameController.ml(mover.velocityX,
                                    GameController.timeScale);
                            if (mover.state != 2
                                    && mover.posX + stepX > mover.bounds[3]
                                            - mover.bounds[1] << 8) {
                                mover.posX += stepX;
                            }
                        }
                        if ((mover.isHeavyUnit() || mover.isLightUnit())
                                && mover.hasBehavior(16777216)
                                && !player2.hasBehavior(128)) {
                            mover.posY += GameController.ml(mover.velocityY,
                                    GameController.timeScale) / 2;
                        } else {
                            mover.posY += GameController.ml(mover.velocityY,
                                    GameController.timeScale);
                        }
                        // Collisions are resolved only outside cutscenes and only for flag 4 units
                        // that are either player2 (except in state 6) or kind 11.
                        if (!GameController.hasPendingBlocks()
                                && mover.hasFlag(4)
                                && (mover == player2
                                        && mover.state != 6 || mover.kind == 11)) {
                            mover.resolveCollisions();
                        }
                        // Kind 2 units without flag 4 steer on their own unless controllingEntity
                        // has behavior 2.
                        if (!GameController.hasPendingBlocks()
                                && mover.kind == 2
                                && !mover.hasFlag(4)
                                && (controllingEntity == null || !controllingEntity
                                        .hasBehavior(2))) {
                            mover.steerAroundObstacles(true);
                        }
                        // Heavy and light units are clamped to 0 .. cameraMinY << 8 and 0 ..
                        // cameraMaxY << 8 (the map's size in pixels). For example, 64 gives 16384.
                        // The clamp is off while player2 is in state 55.
                        if ((mover.isLightUnit() || mover.isHeavyUnit())
                                && player2.state != 55) {
                            if (mover.posX < 0) {
                                mover.posX = 0;
                            }
                            else if (mover.posX > GameController.cameraMinY << 8) {
                                mover.posX = GameController.cameraMinY << 8;
                            }
                            if (mover.posY < 0) {
                                mover.posY = 0;
                            }
                            else if (mover.posY > GameController.cameraMaxY << 8) {
                                mover.posY = GameController.cameraMaxY << 8;
                            }
                        }
                        // Tile coordinates and the box are recomputed after clamping, so they
                        // match the final position. The box also feeds the next frame's wake and
                        // trigger tests.
                        mover.tileX = GameController.round8(mover.posX);
                        mover.tileY = GameController.round8(mover.posY);
                        mover.updateBox();
                        // cooldown3 counts down only while the unit is awake and not frozen, and
                        // stops at zero.
                        if (mover.cooldown3 > 0) {
                            mover.cooldown3--;
                        }
                    }
                }
            }
        }
    }


static void updateAll()
    {
        if(GameController.gameState == 12)
        {
            return;
        }
        for(Unit unit = activeHead; unit != null;unit = unit.nextActive)
        {
            // Kind 41 widens the clip to the full screen while it draws, so the clip is reset on
            // every pass. It keeps a band that starts 41 pixels down and stops 41 pixels above the
            // bottom; with a 320-pixel screen that is rows 41 to 278.
            GameController.setClip(GameController.screenGraphics, 0, 41,Layout.screenWidth, Layout.screenHeight - 82);

            // the kinds listed here are only drawn when they are near the view
            if(GameController.drawAllUnits || (unit.kind == 8 || unit.kind == 16 || (unit.kind == 0 && unit.attributes[8] != 151) || (unit.kind == 20 && (GameController.currentLevel == 1 || GameController.currentLevel == 2)) || unit.kind == 6 || unit.kind == 44 || (unit.kind == 41 && unit.attributes[10] != 4 && unit.attributes[10] != 3 && unit.attributes[10] != 14 && unit.attributes[10] != 7 && unit.attributes[10] != 13) || unit.kind == 50 || unit.kind == 42 || (unit.kind == 24) || unit.kind == 55 ? isNearView(unit.tileX, unit.tileY) : true))
            {
                Unit unit1 = unit;
                // Units carrying flag 2048 are skipped entirely for this frame.
                if(!unit.hasFlag(2048))
                {
                    if(unit1.kind == 30)
                    {
                        if(controllingEntity == null)
                        {
                            if(vertOffset > 0)
                            {
                                vertOffset -= 5;
                            }
                            if(horizOffset > 0)
                            {
                                horizOffset -= 5;
                            }
                        }
                        if(unit1.child != null)
                        {
                            if(unit1.attributes[7] == 1)
                            {
                                if(controllingEntity == unit1 && !unit1.hasBehavior(1))
                                {
                                    int x1 = unit1.tileX;
                                    int y1 = unit1.tileY;
                                    int x2 = unit1.child.tileX;
                                    int y2 = unit1.child.tileY;
                                    int color1 = 7030815;
                                    int color2 = 10649655;
                                    int color3 = 14993258;
                                    int py = y2;
                                    int px = x2;
                                    int qy = y1;
                                    int i = 0;
                                    int pts[][] = new int[2][4];
                                    pts[0][i] = x1;
                                    pts[1][i] = qy;
                                    i = 1;
                                    pts[0][i] = px;
                                    pts[1][i] = py;
                                    // i now holds the larger y of the two endpoints. The cursor
                                    // point's y is clamped against it below.
                                    i = Math.max(pts[1][0], pts[1][1]);
                                    // While this unit is the controlling entity, the offsets grow
                                    // by 5 up to 20, which takes 4 frames from 0. When there is no
                                    // controlling entity, they shrink back by 5 per frame.
                                    if(vertOffset < 20)
                                    {
                                        vertOffset += 5;
                                    }
                                    if(horizOffset < 20)
                                    {
                                        horizOffset += 5;
                                    }
                                    if(cursorUnit.animation.animId == 60)
                                    {
                                        pts[0][2] = GameController.round8(cursorUnit.posX);
                                        if(GameController.round8(cursorUnit.posY) + vertOffset > i)
                                        {
                                            vertOffset = i - GameController.round8(cursorUnit.posY);
                                        }
                                        pts[1][2] = GameController.round8(cursorUnit.posY) + vertOffset + 40;
                                    }
                                    // order is read at i + 1 with i up to 2, so it needs four
                                    // entries. Points whose x is still 0 (column 3, and column 2
                                    // unless the cursor animation is 60) are not used as segment
                                    // starts.
                                    int order[] = GameController.sortIndices(pts[0], 1);
                                    for(i = 0; i < 3; i++)
                                    {
                                        if(pts[0][order[i]] != 0)
                                        {
                                            drawBorderedRect(pts[0][order[i]], pts[1][order[i]], pts[0][order[i + 1]], pts[1][order[i + 1]], color3, color2, color1);
                                        }
                                    }

                                } else
                                {
                                    drawBorderedRect(unit1.tileX, unit1.tileY, unit1.child.tileX, unit1.child.tileY, 14993258, 10649655, 7030815);
                                }
                            }
                            if(unit1.child.kind == 54)
                            {
                                drawBorderedRect(unit1.tileX, unit1.tileY, unit1.child.tileX, unit1.child.tileY + 10, 0xffffff, 0xc8c8c8, 0x7d7d7d);
                            }
                        }
                    } else
                    if(unit1.kind == 20 && unit1.attributes[6] > 0 && unit1.attributes[9] == 1)
                    {
                        // create is false, so a missing partner is never built here; the line is
                        // simply not drawn.
                        Unit sprite1 = findEntity(unit1.attributes[6], false);
                        if(sprite1 != null)
                        {
                            drawBorderedRect(unit1.tileX, unit1.tileY, sprite1.tileX, sprite1.tileY, 0xffffff, 0xffffff, 0xffffff);
                        }
                    }
                    // Only units with an animation, flag 4096 set and flag 32 clear are drawn.
                    if(unit1.animation != null && unit1.hasFlag(4096) && !unit1.hasFlag(32))
                    {
                        unit1.updateBox();
                        // -4 clears the two low bits. The next line copies the two low bits of
                        // attribute into them and leaves the rest of the animation flags alone.
                        unit1.animation.flags &= -4;
                        unit1.animation.flags |= unit1.attribute & 3;
                        unit1.animation.x = unit1.tileX - cameraX;
                        // Screen y is shifted down by 36 past the camera offset.
                        unit1.animation.y = (unit1.tileY - cameraY) + 36;
                        // The palette is reset before each unit, so a palette left by the previous
                        // unit does not carry over.
                        unit1.animation.sheet.setPalette(0);
                        switch(unit1.kind)
                        {
                        default:
                            unit1.stopAnimation();
                            break;

                        case 6:
                            unit1.stopAnimation();
                            break;

                        case 50:
                            if(unit1.state == 1001 && unit1.counters[4] > 0)
                            {
                                unit1.counters[4] -= 5;
                                // The lift drops by 5 per frame and stops at 0; for example, 12
                                // becomes 7, then 2, then 0.
                                if(unit1.counters[4] < 0)
                                {
                                    unit1.counters[4] = 0;
                                }
                                unit1.animation.x = unit1.tileX - cameraX;
                                unit1.animation.y = (unit1.tileY - cameraY) + 36 - unit1.counters[4];
                            }
                            unit1.stopAnimation();
                            break;

                        case 57:
                        case 61:
                            unit1.stopAnimation();
                            break;

                        case 0:
                            if(unit1.counters[0] > 0)
                            {
                                // The sprite sheet is shared by every unit with the same
                                // attributes[7]. The palette is swapped only around this one call
                                // and then put back to 0, so other units keep the default palette.
                                GameController.sprites[unit1.attributes[7]].setPalette(unit1.counters[0]);
                                unit1.stopAnimation();
                                GameController.sprites[unit1.attributes[7]].setPalette(0);
                            } else
                            {
                                if(unit1.attributes[7] == 3 && GameController.currentLevel == 15)
                                {
                                    GameController.sprites[3].resetPaletteTable();
                                    GameController.sprites[3].setPalette(1);
                                }
                                unit1.stopAnimation();
                            }
                            break;

                        case 36:
                            if(unit1.hasBehavior(256))
                            {
                                if(!GameController.dialogOpen)
                                {
                                    unit1.attackTimer--;
                                }
                                // Java's % keeps the sign of the dividend. Once the timer drops
                                // below zero, the remainder is never above 1, so the unit is not
                                // drawn. While the timer is positive, it is drawn on 3 of every 5
                                // values; for example, 7, 8 and 9 draw and 5 and 6 do not.
                                if(unit1.attackTimer % 5 > 1)
                                {
                                    unit1.stopAnimation();
                                }
                                if(unit1.attackTimer < 0)
                                {
                                    unit1.clearBehavior(256);
                                }
                            } else
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit1.attackTimer--;
                                    }
                                } else
                                {
                                    unit1.clearBehavior(128);
                                }
                                unit1.stopAnimation();
                            }
                            break;

                        case 33:
                            if(unit1.state == 0x3ee || unit1.state == 0x3ef || unit1.state == 0x3f0)
                            {
                                unit1.stopAnimation();
                                break;
                            }
                            if(unit1.state == 0x3f3 || unit1.state == 0x3e8 || unit1.state == 0x3ec || unit1.state == 0x3f2)
                            {
                                unit1.stopAnimation();
                                break;
                            }
                            if(unit1.attributes[9] == 2)
                            {
                            }
                            break;

                        case 1:
                            if(unit1.hasBehavior(128))
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit1.attackTimer--;
                                    }
                                    // The palette alternates between 0 and 1 on each tick while
                                    // the timer runs.
                                    unit1.animation.sheet.setPalette(unit1.attackTimer % 2);
                                } else
                                {
                                    unit1.clearBehavior(128);
                                    unit1.animation.sheet.setPalette(0);
                                }
                            } else
                            if(unit1.hasBehavior(256) && unit1.state != 54)
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit1.attackTimer--;
                                    }
                                } else
                                {
                                    unit1.clearBehavior(256);
                                }
                            } else
                            {
                                unit1.animation.sheet.setPalette(0);
                            }
                            if(unit1.animation.animId == 60)
                            {
                                // The shift is undone straight after the call, so animation.y
                                // keeps its camera-based value for later frames.
                                unit1.animation.y += horizOffset;
                                unit1.stopAnimation();
                                unit1.animation.y -= horizOffset;
                            } else
                            if(!inRange)
                            {
                                unit1.stopAnimation();
                            }
                            break;

                        case 2:
                            if(unit1.hasBehavior(128))
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit1.attackTimer--;
                                    }
                                    unit1.animation.sheet.setPalette(0);
                                } else
                                {
                                    unit1.clearBehavior(128);
                                    unit1.animation.sheet.setPalette(0);
                                }
                            } else
                            if(unit1.hasBehavior(256) && unit1.state != 54)
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit1.attackTimer--;
                                    }
                                } else
                                {
                                    unit1.clearBehavior(256);
                                }
                            }
                            if(unit1.animation.animId == 60)
                            {
                                unit1.animation.y += vertOffset;
                                unit1.stopAnimation();
                                unit1.animation.y -= vertOffset;
                            } else
                            {
                                unit1.stopAnimation();
                            }
                            unit1.animation.sheet.setPalette(0);
                            break;

                        case 23:
                            unit1.stopAnimation();
                            break;

                        case 10:
                            unit1.stopAnimation();
                            break;

                        case 41:
                            unit1.stopAnimation();
                            GameController.setClip(GameController.screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            // inRange is static and shared. Units of kind 1 that come before this
                            // unit in the list read the value it set on the previous frame. It is
                            // true only for subtypes 11 and 14 when player2's box overlaps and
                            // player2's bottom edge is above this unit's.
                            if((unit1.attributes[10] == 11 || unit1.attributes[10] == 14) && rectsOverlap(unit1.lastBounds, player2.lastBounds) && player2.lastBounds[3] < unit1.lastBounds[3])
                            {
                                inRange = true;
                            } else
                            {
                                inRange = false;
                            }
                            if(unit1.hasBehavior(2))
                            {
                                Unit sprite4 = findEntity(unit1.attributes[7], false);
                                if(sprite4 != null)
                                {
                                    short tb = sprite4.attributes[8];
                                    // This local shadows the static field, so the static fields
                                    // below are written through the class name.
                                    int tickCount = (int)sprite4.timer;
                                    Unit.frameCount = tb;
                                    Unit.tickCount = tickCount;
                                    // A zero timer in state 0x3ea or 0x3f8 reports the full count
                                    // tb rather than zero.
                                    if(tickCount == 0 && (sprite4.state == 0x3ea || sprite4.state == 0x3f8))
                                    {
                                        Unit.tickCount = tb;
                                    }
                                }
                            }
                            break;

                        case 15:
                            if(unit1.hasBehavior(6))
                            {
                                // These shapes are placed from player2's position, not from this
                                // unit's.
                                int x = player2.tileX - cameraX;
                                int y = player2.bounds[1] - cameraY;
                                GameController.screenGraphics.setColor(0xdddddd);
                                GameController.fillArc(GameController.screenGraphics, x, y - 10, 20, 14, 0, 360);
                                GameController.fillArc(GameController.screenGraphics, x, y - 40, 46, 30, 0, 360);
                                if(unit1.hasBehavior(2))
                                {
                                    GameController.sprites[8].drawCell(GameController.screenGraphics, 2, 0, x + 26, y - 49, 0, 0, 0);
                                } else
                                {
                                    GameController.sprites[8].drawFrame(GameController.screenGraphics, 33, x + 43, y - 9, 0, 0, 0);
                                }
                            } else
                            {
                                unit1.stopAnimation();
                            }
                            break;

                        case 39:
                            if(unit1.state != 0x3ea)
                            {
                                unit1.stopAnimation();
                            }
                            break;
                        }
                        // The decrement only runs for player2 while attackDelay is positive,
                        // because of short-circuiting. Its animation then advances on one frame in
                        // four: a delay of 8 steps through 7, 6, 5 and 4, updating at 4 and again
                        // at 0.
                        if(unit1.animation != null && !GameController.dialogOpen && (attackDelay <= 0 || player2 != unit1 || --attackDelay % 4 == 0))
                        {
                            unit1.animation.update(GameController.frameDelta);
                        }
                        if(GameController.debugMode)
                        {
                            GameController.screenGraphics.setColor(0xffffff);
                            if(unit1.bounds != null)
                            {
                                int x = unit1.bounds[0] - cameraX;
                                int y = unit1.bounds[1] - cameraY;
                                int width = unit1.bounds[2] - unit1.bounds[0];
                                int height = unit1.bounds[3] - unit1.bounds[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                            GameController.screenGraphics.setColor(0xff00);
                            if(unit1.lastBounds != null)
                            {
                                int x = unit1.lastBounds[0] - cameraX;
                                int y = unit1.lastBounds[1] - cameraY;
                                int width = unit1.lastBounds[2] - unit1.lastBounds[0];
                                int height = unit1.lastBounds[3] - unit1.lastBounds[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                            if(isTwoPlayer() && unit1.bounds2 != null)
                            {
                                GameController.screenGraphics.setColor(65535);
                                int x = unit1.bounds2[0] - cameraX;
                                int y = unit1.bounds2[1] - cameraY;
                                int width = unit1.bounds2[2] - unit1.bounds2[0];
                                int height = unit1.bounds2[3] - unit1.bounds2[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                                int rect[] = new int[4];
                                // The inner box is inset by a sixth of the size on each side. A
                                // box 60 wide gets a 10-pixel inset and an inner width of 40.
                                int widthss = (unit1.bounds2[2] - unit1.bounds2[0]) / 6;
                                int height2 = (unit1.bounds2[3] - unit1.bounds2[1]) / 6;
                                rect[0] = unit1.bounds2[0] + widthss;
                                rect[1] = unit1.bounds2[1] + height2;
                                rect[2] = unit1.bounds2[2] - widthss;
                                rect[3] = unit1.bounds2[3] - height2;
                                x = rect[0] - cameraX;
                                y = rect[1] - cameraY;
                                width = rect[2] - rect[0];
                                height = rect[3] - rect[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                            GameController.screenGraphics.setColor(0xff0000);
                            if(unit1.attackBox != null)
                            {
                                int x = unit1.attackBox[0] - cameraX;
                                int y = unit1.attackBox[1] - cameraY;
                                int width = unit1.attackBox[2] - unit1.attackBox[0];
                                int height = unit1.attackBox[3] - unit1.attackBox[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                            // The circle is drawn only when both values are nonzero.
                            if(unit1.offsetX != 0 && unit1.offsetY != 0)
                            {
                                GameController.screenGraphics.setColor(-1);
                                int x = unit1.tileX - cameraX - unit1.offsetX;
                                int y = (unit1.tileY - ((unit1.bounds[3] - unit1.bounds[1]) / 2) - cameraY) - unit1.offsetX;
                                GameController.drawArc(GameController.screenGraphics, x, y, unit1.offsetY, unit1.offsetY, 0, 360);
                            }
                            if(unit1.kind == 6)
                            {
                                GameController.screenGraphics.setColor(0);
                                int x = unit1.attributes[2] - cameraX - unit1.counters[2];
                                int y = unit1.tileY - cameraY - 30;
                                // The dashed range spans counters[2] on each side of
                                // attributes[2], so the box width is twice that.
                                int width = unit1.counters[2] << 1;
                                short height = 30;
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                                GameController.screenGraphics.setColor(65535);
                                x = unit1.attributes[7] - cameraX;
                                y = unit1.tileY - cameraY - 30;
                                width = unit1.attributes[8] - unit1.attributes[7];
                                height = 30;
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                                GameController.screenGraphics.setColor(0xff0000);
                                // Flag 1 puts the 60 by 18 box to the left of the unit's x;
                                // otherwise it extends to the right.
                                if(unit1.hasFlag(1))
                                {
                                    x = (unit1.tileX - cameraX) - 60;
                                    y = unit1.tileY - cameraY - 18;
                                    width = 60;
                                    height = 18;
                                    
                                } else
                                {
                                    x = unit1.tileX - cameraX;
                                    y = unit1.tileY - cameraY - 18;
                                    width = 60;
                                    height = 18;
                                }
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                        }
                    }
                }
            }
        }




    }

    /**
     * recycle unlinks the head from both lists, so each pass removes one unit and the loops end.
     * Passing false returns no ids to the free-id stack. The first loop also removes units that
     * are in both lists; the second clears whatever is left in the world list.
     */
    static void releaseAll()
    {
        do
        {
            if(firstSprite == null)
            {
                break;
            }
            firstSprite.recycle(false);
        } while(true);
        do
        {
            if(activeHead == null)
            {
                break;
            }
            activeHead.recycle(false);
        } while(true);
    }

    /**
     * A unit lives in two lists at once. One is the nextUnit/prevActive chain from firstSprite;
     * the other is the nextActive/owner chain from activeHead, which updateAll walks.
     */
    static void addEntity(Unit unit)
    {
        insertActiveList(unit);
        insertIntoWorld(unit);
    }

    /**
     * The nextUnit chain is kept sorted by layer, then teamId, ascending. Because of >=, a new
     * unit goes after existing units with equal keys, so equal units stay in insertion order.
     */
    private static void insertActiveList(Unit sprite)
    {
        Unit prev = null;
        Unit curr = firstSprite;
        for(; curr != null && (sprite.layer > curr.layer || sprite.layer == curr.layer && sprite.teamId >= curr.teamId); curr = curr.nextUnit)
        {
            prev = curr;
        }

        sprite.prevActive = prev;
        sprite.nextUnit = curr;
        if(prev == null)
        {
            firstSprite = sprite;
        } else
        {
            prev.nextUnit = sprite;
        }
        if(curr != null)
        {
            curr.prevActive = sprite;
        }
    }

    /**
     * In two-player mode the world list is sorted by layer2, then posY, and the return value is
     * the 0-based position of the new unit. Otherwise it is sorted by layer2, then teamId, and the
     * function returns 0.
     */
    static int insertIntoWorld(Unit unit)
    {
        Unit prev = null;
        Unit curr = activeHead;
        int insertIndex = 0;
        if(isTwoPlayer())
        {
            for(; curr != null && (unit.layer2 > curr.layer2 || unit.layer2 == curr.layer2 && unit.posY >= curr.posY); ) 
            {
                prev = curr;
                curr = curr.nextActive;
                insertIndex++;
            }

        } else
        {
            for(; curr != null && (unit.layer2 > curr.layer2 || unit.layer2 == curr.layer2 && unit.teamId >= curr.teamId); curr = curr.nextActive)
            {
                prev = curr;
            }

        }
        unit.owner = prev;
        unit.nextActive = curr;
        if(prev == null)
        {
            activeHead = unit;
        } else
        {
            prev.nextActive = unit;
        }
        if(curr != null)
        {
            curr.owner = unit;
        }

        return insertIndex;
    }

    /**
     * The unit is relinked only when it is out of order with a direct neighbour. The comparisons
     * are strict, so equal keys never cause a move. In two-player mode the function returns the
     * new position after a move; in all other cases it returns -1, even after a single-player
     * move.
     */
    static int resortEntity(Unit unit)
    {
        if(isTwoPlayer())
        {
            if(unit.nextActive != null && (unit.layer2 > unit.nextActive.layer2 || unit.layer2 == unit.nextActive.layer2 && unit.posY > unit.nextActive.posY) || unit.owner != null && (unit.layer2 < unit.owner.layer2 || unit.layer2 == unit.owner.layer2 && unit.posY < unit.owner.posY))
            {
                unit.unlinkWorld();
                return insertIntoWorld(unit);
            }
        } else
        if(unit.nextActive != null && (unit.layer2 > unit.nextActive.layer2 || unit.layer2 == unit.nextActive.layer2 && unit.teamId > unit.nextActive.teamId) || unit.owner != null && (unit.layer2 < unit.owner.layer2 || unit.layer2 == unit.owner.layer2 && unit.teamId < unit.owner.teamId))
        {
            unit.unlinkWorld();
            insertIntoWorld(unit);
        }
        return -1;
    }

    /**
     * The unit is unlinked from both lists and marked with flag 8192. With flag 16384 its spawn
     * data is removed, its slot is cleared, and the id is not pooled. The slot index is taken from
     * the last entry of attributes.
     */
    private void recycle(boolean addToPool)
    {
        unlinkActive();
        unlinkWorld();
        addFlags(8192);
        child = null;
        if(hasFlag(16384))
        {
            GameController.commandMap.remove(new Integer(teamId));
            GameController.commandTable[attributes[attributes.length - 1]] = null;
        } else
        if(addToPool)
        {
            // remember the freed id for reuse
            cardCosts[fallSpeed++] = (short)teamId;
        }
        // The id always leaves the live-entity map, whichever branch ran.
        GameController.cache.remove(new Integer(teamId));
    }

    /**
     * Unlike releaseAll, this returns the unit's id to the free-id stack.
     */
    final void destroy()
    {
        recycle(true);
    }

private void unlinkActive()
    {
        // With no predecessor the unit is the head, so the head moves to its successor. The unit's
        // own links are then cleared.
        if(prevActive != null)
        {
            prevActive.nextUnit = nextUnit;
        } else
        {
            firstSprite = nextUnit;
        }
        if(nextUnit != null)
        {
            nextUnit.prevActive = prevActive;
        }
        nextUnit = null;
        prevActive = null;
    }

private void unlinkWorld()
    {
        // With no owner the unit is the head of the world list, so activeHead moves on.
        if(owner != null)
        {
            owner.nextActive = nextActive;
        } else
        {
            activeHead = nextActive;
        }
        if(nextActive != null)
        {
            nextActive.owner = owner;
        }
        nextActive = null;
        owner = null;
    }

    /**
     * Ids of 0 or below always give null. With create set, a unit that is not live is built from
     * its stored data. Data with both bits 0x8000 and 0x2000 set in entry 4 is not built, and a
     * missing entry also gives null.
     */
    public static Unit findEntity(int id, boolean create)
    {
        Unit sprite = null;
        if(id > 0)
        {
            sprite = (Unit)GameController.cache.get(new Integer(id));
            if(sprite == null && create)
            {
                short spriteData[] = (short[])GameController.commandMap.get(new Integer(id));
                if(spriteData != null)
                {
                    if((spriteData[4] & 0x8000) != 0 ? (spriteData[4] & 0x2000) != 0 : false)
                    {
                        return null;
                    }
                    sprite = Unit.buildSprite(spriteData);
                }
            }
        }
        return sprite;
    }

    /**
     * Ids of 0 or below give null without a map lookup.
     */
    public static short[] getEntityData(int i)
    {
        if(i > 0)
        {
            return (short[])GameController.commandMap.get(new Integer(i));
        } else
        {
            return null;
        }
    }

static void updateAll(final boolean visible) {
        // Nothing updates while the controller is stopped.
        if (GameController.paused) {
            return;
        }
        boolean render = false;
        // The work is spread over four phases. Phase 2 releases units that have left the view, and
        // phase 0 spawns unitData entries that have come into it. Phases 1 and 3 do nothing unless
        // visible is set. When visible is set, the release pass is skipped and the spawn pass
        // always runs.
        final int n = GameController.paintCount % 4;
        // With no boss, the cursor unit also serves as the player.
        if (Unit.bossActor == null) {
            Unit.player = getCursorUnit();
        }
        if (n != 2 && n != 0 && !visible) {
            return;
        }
        Unit unit = Unit.firstSprite;
        if (n == 2 && !visible) {
            while (unit != null) {
                // cleared when the unit's own region decides visibility instead of the screen bounds
                boolean checkBounds = true;
                boolean visible2 = true;
                // By default a margin of 18 is added around the view. Some kinds widen it on one
                // or both axes; kind 30, for example, uses twice the screen width.
                int n2 = 18;
                int n3 = 18;
                switch (unit.kind) {
                    case 0: {
                        if (unit.attributes[8] == 151) {
                            n2 = Layout.screenWidth;
                            n3 = Layout.screenHeight;
                        }
                        if (unit.attributes[7] == 9) {
                            n3 = Layout.screenHeight * 2;
                        }
                        break;
                    }
                    case 18:
                    case 27:
                    case 29: {
                        if (unit.bounds2 != null) {
                            visible2 = pointInRect(Unit.player2.tileX, Unit.player2.tileY, unit.bounds2);
                            checkBounds = false;
                        }
                        break;
                    }
                    case 20: {
                        if (unit.bounds2 != null) {
                            visible2 = pointInRect(Unit.player2.tileX, Unit.player2.tileY, unit.bounds2);
                            checkBounds = false;
                        }
                        n2 = Layout.centerX;
                        n3 = 72;
                        break;
                    }
                    case 30: {
                        n2 = Layout.screenWidth * 2;
                        n3 = Layout.screenHeight;
                        break;
                    }
                    case 54: {
                        n3 = Layout.centerY;
                        break;
                    }
                    case 47: {
                        n2 = Layout.screenWidth;
                        break;
                    }
                    case 41: {
                        n3 = Layout.screenHeight;
                        n2 = Layout.screenWidth;
                        break;
                    }
                }
                // Kinds 1 and 2 are never released here, wherever they are.
                if (checkBounds && unit.kind != 2 && unit.kind != 1) {
                    render = isVisible(unit.tileX, unit.tileY, n2, n3);
                    // While paused, kind 41 units in modes 3, 4 and 14 stay alive even when off
                    // screen.
                    if (Unit.paused && unit.kind == 41 && (unit.attributes[10] == 4 || unit.attributes[10] == 3 || unit.attributes[10] == 14)) {
                        render = true;
                    }
                    if (!render) {
                        unit.release();
                    }
                } else if (!visible2 && unit.kind != 2 && unit.kind != 1) {
                    // A unit whose own region decided visibility is released when the player is
                    // outside that region.
                    unit.release();
                }
                unit = unit.nextUnit;
            }
        }
        // This holds the id of an entry that must spawn even when off view, because an entry
        // spawned earlier refers to it. Kinds 30 and 20 refer through slot 6, and kind 41 in mode
        // 4 through slot 7. The list is walked once in order, so only entries later in unitData
        // are picked up. The id is cleared once that entry spawns.
        int focusId = -1;
        if (n == 0 || visible) {
            for (int i = 0; i < GameController.commandTotal; ++i) {
                final short[] array = GameController.commandTable[i];
                if (array != null) {
                    render = false;
                    final short n4 = array[2];
                    final short n5 = array[3];
                    final short n6 = n4;
                    final short n7 = n5;
                    // Kinds 1 and 2, and the entry carrying the cursor unit's teamId, always count
                    // as in view.
                    if (((array[0] == 2 || array[0] == 1 || array[1] == getCursorUnit().teamId) ? 1 : 0) != 0) {
                        render = true;
                    } else {
                        switch (array[0]) {
                            case 0: {
                                // Negative margins shrink the view box; see isVisible.
                                int n8 = -72;
                                if (array[8] == 151) {
                                    n8 = Layout.screenWidth;
                                }
                                render = isVisible(n6, n7, n8, Layout.screenHeight);
                                break;
                            }
                            case 30: {
                                render = isVisible(n6, n7, Layout.screenWidth, Layout.screenHeight);
                                break;
                            }
                            case 20: {
                                if (array[10] > -1) {
                                    final Unit unit2 = (Unit)GameController.cache.get(new Integer(array[1]));
                                    if (unit2 != null && unit2.bounds2 != null) {
                                        render = pointInRect(Unit.player2.tileX, Unit.player2.tileY, unit2.bounds2);
                                        break;
                                    }
                                }
                                render = isVisible(n6, n7, Layout.centerX, 72);
                                break;
                            }
                            case 29:
                            case 27:
                            case 18: {
                                final Unit unit3 = (Unit)GameController.cache.get(new Integer(array[1]));
                                if (unit3 != null && unit3.bounds2 != null) {
                                    render = pointInRect(Unit.player2.tileX, Unit.player2.tileY, unit3.bounds2);
                                    break;
                                }
                                render = isVisible(n6, n7, -72, -90);
                                break;
                            }
                            case 48: {
                                render = isVisible(n6, n7, Layout.centerX, -90);
                                break;
                            }
                            case 31: {
                                render = isVisible(n6, n7, Layout.screenWidth >> 1, Layout.screenHeight >> 1);
                                break;
                            }
                            case 54: {
                                render = isVisible(n6, n7, -72, Layout.centerY);
                                break;
                            }
                            case 47: {
                                render = isVisible(n6, n7, Layout.screenWidth, -90);
                                break;
                            }
                            case 41: {
                                render = isVisible(n6, n7, Layout.screenWidth * 2, Layout.screenHeight);
                                break;
                            }
                            default: {
                                render = isVisible(n6, n7, -72, -90);
                                break;
                            }
                        }
                    }
                    // Unlike the release pass, mode 4 is not forced on here.
                    if (Unit.paused && array[0] == 41 && (array[10] == 3 || array[10] == 14)) {
                        render = true;
                    }
                    // The mask 0x3140 includes the spawned bit 0x1000, so a live entry is never
                    // added twice. Any other bit in the mask also blocks spawning, even for a
                    // forced focus id.
                    final boolean b = (array[4] & 0x3140) == 0x0 && (render || focusId == array[1]);
                    if (b) {
                        switch (array[0]) {
                            case 30:
                            case 20: {
                                focusId = array[6];
                                break;
                            }
                            case 41: {
                                if (array[10] == 4) {
                                    focusId = array[7];
                                }
                                break;
                            }
                        }
                    }
                    if (b) {
                        // This marks the entry as spawned. release clears the bit again, so the
                        // entry can respawn when it next comes into view.
                        array[4] |= 0x1000;
                        final Unit unit4 = (Unit)GameController.cache.get(new Integer(array[1]));
                        if (unit4 != null) {
                            addEntity(unit4);
                        }
                        if (focusId == array[1]) {
                            focusId = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the point lies inside the camera box grown on each side by half a screen
     * plus the margin. Each axis has its own margin. With a 240-wide screen, cameraX 0 and margin
     * 18, x must lie in -138..378. With margin -72 the range narrows to -48..288.
     */
    private static boolean isVisible(final int n, final int n2, final int n3, final int n4) {
        return n >= Unit.cameraX - (Layout.centerX + n3) && n <= Unit.cameraX + (Layout.screenWidth + Layout.centerX + n3) && n2 >= Unit.cameraY - (Layout.centerY + n4) && n2 <= Unit.cameraY + (Layout.screenHeight + Layout.centerY + n4);
    }

    /**
     * Kinds 1, 2 and 44, and the boss when it is kind 3, are never released. For other units the
     * spawned bit is cleared before unlinking, so updateAll may create them again.
     */
    void release() {
        if ((this.kind == 3 && this == Unit.bossActor) || this.kind == 2 || this.kind == 1 || this.kind == 44) {
            return;
        }
        this.attributes[4] &= ~0x1000;
        this.unlinkActive();
        this.unlinkWorld();
    }

    /**
     * Registers the unit under attributes[1], which also becomes teamId, and marks the data as
     * spawned.
     */
    private void loadData(final short[] attributes) {
        GameController.cache.put(new Integer(attributes[1]), this);
        this.kind = attributes[0];
        this.teamId = attributes[1];
        this.attribute = attributes[4];
        this.behaviorFlags = attributes[5];
        attributes[4] |= 0x1000;
        // The array is kept by reference, so the writes to attributes below (kinds 21, 6 and 26)
        // change the array passed in.
        this.attributes = attributes;
        this.tileX = attributes[2];
        this.tileY = attributes[3];
        // Tile coordinates become fixed-point positions with 8 fractional bits; tile 10 becomes
        // 2560.
        this.setPosition(this.tileX << 8, this.tileY << 8);
        this.counters = new int[10];
        this.animator = null;
        int animIndexOf;
        if (this.kind == 0) {
            animIndexOf = attributes[7];
        }
        else if (this.kind == 21) {
            // The top four bits of slot 6 pick the frameTable entry and are moved into slot 9.
            // Slot 6 keeps only its low 12 bits, so 0x3005 gives entry 3 and leaves 5.
            final int n2 = attributes[6] >> 12 & 0xF;
            animIndexOf = Unit.frameTable[n2];
            attributes[9] = (short)n2;
            attributes[6] &= 0xFFF;
        }
        else {
            animIndexOf = GameController.mapCommandKind(attributes);
        }
        if (animIndexOf != -1) {
            this.animator = GameController.sprites[animIndexOf];
        }
        if (this.animator != null) {
            this.animation = new Animation(this.animator, attributes[2], attributes[3]);
        }
        // Both layers default to 80. Each table holds kind/value pairs, and the first matching
        // kind wins.
        this.layer2 = 80;
        this.layer = 80;
        for (int i = 0; i < Unit.altTransitionTable.length; i += 2) {
            if (this.kind == Unit.altTransitionTable[i]) {
                this.layer = Unit.altTransitionTable[i + 1];
                break;
            }
        }
        for (int j = 0; j < Unit.codePairs.length; j += 2) {
            if (this.kind == Unit.codePairs[j]) {
                this.layer2 = Unit.codePairs[j + 1];
                break;
            }
        }
        // Must run last, because it reads the kind, counters and layers set above and may override
        // them.
        this.runTypeLogic();
    }

private void setPosition(final int cameraX, final int cameraY) {
        this.posX = cameraX;
        this.posY = cameraY;
        // Tile coordinates are derived from posX/posY. The animation origin is in screen space,
        // relative to the camera.
        this.tileX = GameController.round8(this.posX);
        this.tileY = GameController.round8(this.posY);
        if (this.animation != null) {
            final Animation animation = this.animation;
            animation.x = this.tileX - Unit.cameraX;
            animation.y = this.tileY - Unit.cameraY;
        }
    }

    /**
     * Per-kind setup. The defaults are set first so that cases can override them: cooldown2 from
     * the mission's start frame, a zero offset, and layer2 101 when flag 4 is set. updateBox and
     * updateCollisionRegion come last because they depend on the animation chosen in the switch.
     */
    private void runTypeLogic() {
        this.cooldown2 = Unit.startFrames[GameController.difficulty];
        this.setOffset(0, 0);
        if (this.hasFlag(4)) {
            this.layer2 = 101;
        }
        switch (this.kind) {
            case 0: {
                this.setAnimation(this.attributes[6], 0);
                // A positive attributes[8] always sets layer2. A zero or negative one is used only
                // when flag 4 is clear, so the 101 set above survives otherwise.
                if (this.attributes[8] > 0 || !this.hasFlag(4)) {
                    this.layer2 = this.attributes[8];
                }
                this.speedFactor = 2;
                if (this.hasBehavior(1)) {
                    this.counters[0] = 1;
                    break;
                }
                break;
            }
            case 29: {
                this.speedFactor = 3;
                this.setAnimation(this.attributes[6], 2);
                setScript(LevelData.tablesByIndex[21], 1);
                this.layer2 = 82;
                if (this.attributes[9] != -1) {
                    this.tryAction(0, 1005, 0);
                    break;
                }
                break;
            }
            case 54: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[39], 1);
                break;
            }
            case 6: {
                if (!this.hasFlag(4)) {
                    this.setAnimation(Unit.frameMap[this.attributes[11]], 2);
                    setScript(LevelData.tablesByIndex[2], 1);
                }
                else {
                    setScript(LevelData.tablesByIndex[2], 0);
                    this.facing = this.attributes[14];
                    this.setAnimation(this.attributes[6], 0);
                    this.moveTo(393216, 1000);
                }
                // counters[2] is a range: 180, 150 or 110 depending on the variant, raised to the
                // larger of |attributes[7]| and |attributes[8]|. For example, 110 with
                // attributes[7] = -200 gives 200.
                if (this.hasBehavior(1) || this.attributes[11] == 8) {
                    this.counters[2] = 180;
                }
                else if (this.attributes[11] == 7) {
                    this.counters[2] = 150;
                }
                else {
                    this.counters[2] = 110;
                }
                if (Math.abs(this.attributes[7]) > this.counters[2]) {
                    this.counters[2] = Math.abs(this.attributes[7]);
                }
                if (Math.abs(this.attributes[8]) > this.counters[2]) {
                    this.counters[2] = Math.abs(this.attributes[8]);
                }
                // Slots 7 and 8 become absolute by adding tileX. This must come after they were
                // used for the range above.
                this.attributes[7] = (short)(this.attributes[7] + this.tileX);
                this.attributes[8] = (short)(this.attributes[8] + this.tileX);
                this.timer = 1000L;
                if (this.attributes[11] == 4) {
                    this.speedFactor = 2;
                    break;
                }
                if (this.attributes[11] == 0 && this.hasFlag(4)) {
                    this.cooldown2 = 60;
                    break;
                }
                break;
            }
            case 55: {
                if (this.hasFlag(4)) {
                    this.moveTo(393216, 1000);
                    this.cooldown2 = 20;
                    break;
                }
                break;
            }
            case 27: {
                this.speedFactor = 3;
                this.setAnimation(this.attributes[6], 2);
                setScript(LevelData.tablesByIndex[19], 1);
                // The box must be current before bounds is read below. Flag 1 selects the right
                // edge bounds[2]; otherwise the left edge bounds[0] is used.
                this.updateBox();
                this.counters[4] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
                this.counters[5] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
                if (this.state == 1022) {
                    this.timer = this.attributes[12];
                    break;
                }
                if (this.state == 1027) {
                    this.timer = 30L;
                    this.counters[6] = this.tileX;
                    this.counters[7] = this.tileY - this.attributes[15];
                    this.counters[8] = 0;
                    this.counters[9] = -90;
                    break;
                }
                break;
            }
            case 61: {
                if (this.attributes[12] != 2 && this.attributes[12] != 3) {
                    this.setAnimation(this.attributes[6], 0);
                    setScript(LevelData.tablesByIndex[44], 1);
                    this.timer = 1000L;
                    break;
                }
                this.setAnimation(this.attributes[6], 0);
                this.moveTo(393216, 1000);
                this.cooldown2 = 40;
                this.timer = this.attributes[8];
                this.facing = this.attributes[13];
                break;
            }
            case 40: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[30], 1);
                this.setOffset(54, 108);
                this.addFlags(1048640);
                this.setSpeedX(this.attributes[7] << 8);
                this.setSpeedY(this.attributes[8] << 8);
                break;
            }
            case 41: {
                this.speedFactor = 2;
                if (!this.hasFlag(16384)) {
                    if (this.attributes[10] == 11) {
                        this.setAnimation(this.attributes[6], 0);
                    }
                    else {
                        this.setAnimation(Unit.damageTable[this.attributes[10]], 0);
                    }
                    setScript(LevelData.tablesByIndex[31], 1);
                    if (this.hasFlag(4)) {
                        this.facing = this.attributes[11];
                        if (this.attributes[10] == 11) {
                            this.layer = 102;
                        }
                    }
                    else if (this.state == 1004) {
                        this.layer2 = 79;
                    }
                    if (this.state == 1009 || this.state == 1010) {
                        this.timer = this.attributes[8];
                        this.counters[4] = this.posX;
                        this.counters[5] = this.posY;
                        break;
                    }
                    break;
                }
                break;
            }
            case 36: {
                Unit.focusSprite = this;
                Unit.player2 = this;
                this.addFlags(256);
                setScript(LevelData.tablesByIndex[27], 0);
                this.setOffset(72, 144);
                // Only one commander is ever created; later kind 36 units leave the existing one
                // in place.
                if (Unit.activeCommander == null) {
                    (Unit.activeCommander = createSprite(15, 25, Unit.player2.tileX, Unit.player2.tileY, 0, 0)).addFlags(this.attribute);
                    Unit.activeCommander.timer = 3000L;
                    break;
                }
                break;
            }
            case 49: {
                if (this.attributes[6] == 55) {
                    this.setAnimation(this.attributes[6], 0);
                }
                else {
                    this.cooldown2 = this.attributes[9];
                    if (this.hasFlag(4)) {
                        this.counters[0] = 58;
                        this.counters[1] = 53;
                    }
                    else {
                        this.counters[0] = 59;
                        this.counters[1] = 67;
                    }
                }
                this.layer2 = 100;
                break;
            }
            case 3: {
                this.addFlags(256);
                break;
            }
            case 44: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[34], 0);
                // tryAction runs once for each matching entry among the first ten cardIds, so a
                // repeated id triggers it repeatedly. cardIds must hold at least ten entries.
                for (int i = 0; i < 10; ++i) {
                    if (this.teamId == Unit.cardIds[i]) {
                        this.tryAction(0, 1002, 0);
                    }
                }
                break;
            }
            case 38: {
                setScript(LevelData.tablesByIndex[28], 0);
                this.addFlags(64);
                break;
            }
            case 30: {
                this.addFlags(256);
                break;
            }
            case 4: {
                this.addFlags(64);
                break;
            }
            case 24: {
                setScript(LevelData.tablesByIndex[16], 0);
                break;
            }
            case 48: {
                this.setAnimation(this.attributes[6], 0);
                this.addFlags(64);
                break;
            }
            case 47: {
                this.setAnimation(this.attributes[6], 0);
                this.addFlags(64);
                break;
            }
            case 57: {
                this.setAnimation(this.attributes[6], 0);
                if (this.hasBehavior(1)) {
                    this.state = 1001;
                    this.layer = 101;
                    if (this.attributes[6] == 1) {
                        this.addFlags(32);
                    }
                }
                else if (this.hasBehavior(4)) {
                    this.state = 1002;
                }
                else {
                    this.state = 1000;
                    this.layer = 102;
                }
                this.speedFactor = 2;
                break;
            }
            case 42: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[32], 1);
                this.timer = 0L;
                this.layer2 = 80;
                break;
            }
            case 59: {
                if (this.attributes[11] != 1) {
                    // Returning here skips updateBox and updateCollisionRegion for this unit.
                    return;
                }
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[43], 1);
                this.timer = this.attributes[8];
                this.cooldown2 = 30;
                this.counters[4] = this.posX;
                this.counters[5] = this.posY;
                break;
            }
            case 53: {
                if (!this.hasFlag(16384)) {
                    this.state = 1000;
                    this.cooldown2 = 0;
                    this.facing = 0;
                    this.addFlags(32);
                    // The collision region must exist before bounds2 is read. counters 0 and 1
                    // split it into 4 columns and 5 rows, so a 200 by 100 region gives 50 and 20.
                    this.updateCollisionRegion();
                    this.counters[0] = (this.bounds2[2] - this.bounds2[0]) / 4;
                    this.counters[1] = (this.bounds2[3] - this.bounds2[1]) / 5;
                    // For each of attributes[9] slots, this creates a kind 53 child one layer
                    // above, pointing back to this unit, plus a kind 15 sprite pointing at that
                    // child.
                    for (int k = 0; k < this.attributes[9]; ++k) {
                        final Unit sprite = createSprite(53, 111, this.tileX, this.tileY, 0, 0);
                        sprite.addFlags(292);
                        sprite.state = 1005;
                        sprite.layer = this.layer + 1;
                        sprite.layer2 = 101;
                        sprite.child = this;
                        final Unit sprite2 = createSprite(15, 23, 0, 0, 0, 0);
                        sprite2.child = sprite;
                        sprite2.addFlags(288);
                        sprite2.state = 1000;
                    }
                    break;
                }
                break;
            }
            case 39: {
                setScript(LevelData.tablesByIndex[29], 0);
                this.setOffset(72, 144);
                this.timer = 5000L;
                break;
            }
            case 15: {
                this.layer2 = 150;
                this.setAnimation(this.attributes[6], 0);
                break;
            }
            case 52: {
                this.addFlags(4194304);
                if (this.attributes[7] == 0) {
                    this.hasFlag(1);
                    this.counters[1] = GameController.ml(this.attributes[14], GameController.timeScale) / 10;
                }
                // n5 counts the positive entries in attributes[8..11]. At least one must be
                // positive, because n5 is a divisor below.
                int n5 = 0;
                for (int l = 0; l < 4; ++l) {
                    if (this.attributes[l + 8] > 0) {
                        ++n5;
                    }
                }
                // The entries share the circle: two entries give (angle180 / 2 << 1) = half a turn,
                // scaled to 360 degrees.
                this.counters[2] = (GameController.angle180 / n5 << 1) * 360 / GameController.angle360;
                break;
            }
            case 33: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[24], 1);
                this.timer = this.attributes[7];
                break;
            }
            case 16: {
                this.setAnimation(this.attributes[6], 2);
                setScript(LevelData.tablesByIndex[8], 1);
                break;
            }
            case 58: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[42], 1);
                this.addFlags(1048576);
                this.setSpeedX((this.hasFlag(1) ? 1 : -1) * (this.attributes[8] << 8));
                this.setSpeedY((this.hasFlag(2) ? -1 : 1) * (this.attributes[9] << 8));
                break;
            }
            case 20: {
                if (this.animator != null) {
                    this.setAnimation(this.attributes[6], 0);
                    break;
                }
                break;
            }
            case 26: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[18], 1);
                this.attributes[7] = (short)(this.attributes[7] + this.tileX);
                this.attributes[8] = (short)(this.attributes[8] + this.tileX);
                if (this.hasFlag(4)) {
                    this.moveTo(393216, 1000);
                    this.cooldown2 = 60;
                    break;
                }
                break;
            }
            case 23: {
                this.setAnimation(this.attributes[6], 2);
                this.counters[0] = 255;
                break;
            }
            case 8: {
                this.setAnimation(this.attributes[6], 2);
                setScript(LevelData.tablesByIndex[11], 1);
                this.cooldown2 = 1;
                break;
            }
            case 10: {
                setScript(LevelData.tablesByIndex[3], 0);
                if (this.attributes[6] == 0) {
                    this.tryAction(0, 1007, 0);
                }
                this.setAnimation(this.attributes[6], 0);
                break;
            }
            case 9: {
                setScript(LevelData.tablesByIndex[4], 0);
                break;
            }
            case 2: {
                Unit.cursorUnit = this;
                this.addFlags(256);
                final Unit unit = this;
                // The unit is made inactive while its cells are read, then restored using flag 1
                // as read before.
                final boolean savedFlag = this.hasFlag(1);
                unit.setActive(false);
                unit.animation.play(29, 1);
                final int stepCount = unit.animation.frameCount();
                // scan sequence 29 for the first step whose cell box differs horizontally
                for (int n2 = 0; n2 < stepCount; ++n2) {
                    unit.animator.readCellTransform(29, n2, 1, Unit.baseBox, unit.attribute);
                    if (Unit.baseBox[0] != Unit.baseBox[2]) {
                        break;
                    }
                }
                // baseBox is shared scratch. After the loop it holds the first step whose box
                // differs horizontally, or the last step's box if none does.
                unit.setActive(savedFlag);
                this.setAnimation(this.attributes[6], 2);
                setScript(LevelData.tablesByIndex[1], 0);
                if (this.hasFlag(4)) {
                    this.moveTo(524288, 15);
                    Unit.player2 = this;
                    this.facing = 0;
                }
                else {
                    Unit.player2 = this;
                    this.tryAction(65536, 0, 0);
                }
                this.setOffset(72, 144);
                break;
            }
            case 1: {
                this.addFlags(256);
                this.setAnimation(this.attributes[6], 2);
                if (this.attributes[6] == 0) {
                    this.moveTo(393216, 38);
                    break;
                }
                Unit.lastTarget = this;
                Unit.speedScale = 5;
                setScript(LevelData.tablesByIndex[1], 0);
                if (this.hasFlag(4)) {
                    this.moveTo(393216, 0);
                    this.facing = 0;
                    Unit.player2 = this;
                    break;
                }
                this.tryAction(327680, 200, 0);
                break;
            }
            case 21: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[13], 1);
                break;
            }
            case 31: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[22], 1);
                break;
            }
            case 50: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[38], 1);
                break;
            }
            default: {
                if (this.animator != null) {
                    this.setAnimation(this.attributes[6], 0);
                    break;
                }
                break;
            }
        }
        this.updateBox();
        this.updateCollisionRegion();
    }

private void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

private static int applyPhase(final int n) {
        return GameController.ml(n, GameController.timeScale);
    }

private void stopAnimation() {
        // Kinds 61 and 6 also drop their cooldown when the animation restarts.
        if (this.kind == 61 || this.kind == 6) {
            this.cooldown = 0;
        }
        this.animation.draw();
    }

    /**
     * Clears the tick and frame counts and unpauses.
     */
    public static void resetCounters() {
        Unit.tickCount = 0;
        Unit.frameCount = 0;
        Unit.paused = false;
    }

    /**
     * Draws three rectangles offset by -1, 0 and +1 pixel, in colors n5, n6 and n7. The corners
     * are world coordinates shifted by the camera.
     */
    private static void drawBorderedRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        GameController.screenGraphics.setColor(n5);
        GameController.drawRect(GameController.screenGraphics, n - Unit.cameraX - 1, n2 - Unit.cameraY - 1, n3 - Unit.cameraX - 1, n4 - Unit.cameraY - 1);
        GameController.screenGraphics.setColor(n6);
        GameController.drawRect(GameController.screenGraphics, n - Unit.cameraX, n2 - Unit.cameraY, n3 - Unit.cameraX, n4 - Unit.cameraY);
        GameController.screenGraphics.setColor(n7);
        GameController.drawRect(GameController.screenGraphics, n - Unit.cameraX + 1, n2 - Unit.cameraY + 1, n3 - Unit.cameraX + 1, n4 - Unit.cameraY + 1);
    }

private boolean applyFlags(final int n) {
        // The checks run in order. Bit 0x2 or 0x4 resets the flags and returns false. Bit 0x10
        // adds flag 16 and returns false. Otherwise flag 32 follows bit 0x8 and the result is
        // true.
        if ((n & 0x2) != 0x0) {
            this.resetFlags();
            return false;
        }
        if ((n & 0x4) != 0x0) {
            this.resetFlags();
            return false;
        }
        if ((n & 0x10) != 0x0) {
            this.addFlags(16);
            return false;
        }
        if ((n & 0x8) != 0x0) {
            this.addFlags(32);
        }
        else {
            this.clearFlags(32);
        }
        return true;
    }

public final boolean setScript(int[] animIds, int flags)
	{
		// frameIndex is reset first, so a null script leaves no stale record selected.
		frameIndex = -1;
		this.animIds = animIds;
		if (this.animIds == null) return false;
		if ((flags & 0x01) != 0) {
			int length = this.animIds.length, currentId = animation.animId;
			// Each script record is 7 ints: [0] action (code in the high 16 bits, frame in the low
			// 12), [1] jump action, [2] animation, [3] target value, [4] X speed, [5] Y speed, [6]
			// record flags. Bit 0x01 resumes at the first record whose animation matches the one
			// already playing.
			for (int index = 0; index < length; index += 7) {
				if (this.animIds[index + 2] == currentId) {
					runAction(this.animIds[index], 0);
					return true;
				}
			}
			return false;
		}
		return runAction(this.animIds[0], 0);
	}

private void applyAction(int value, boolean force)
	{
		if (stateFlags == 0x029A0000) {
			setAnimation(0, 2);
			return;
		}
		Unit self;
		int target;
		// 0xFADEBEAD means no value
		if ((value & 0x80000000) != 0) {
			target = value & 0x7FFFFFFF;
		} else if ((animIds[frameIndex + 6] & 0x2) == 0) {
			target = animIds[frameIndex + 2];
			if (target == 0xFADEBEAD) return;
			self = this;
			if (self.kind == 6 && self.state != 1018) {
				// Each remap below adds the same 37 (9 becomes 46). When behavior 0x1 has already
				// added 37, the ids no longer match, so the offset is never applied twice.
				if (self.hasBehavior(0x1)) target += 37;
				if (self.attributes[11] >= 2 && self.attributes[11] <= 4) {
					if (target == 9) target = 46;
					else if (target == 12) target = 49;
					else if (target == 23) target = 60;
					else if (target == 15) target = 52;
					else if (target == 18) target = 55;
				}
			} else if (self.kind == 41 && self.attributes[10] == 7) {
				target += self.facing;
			} else if (self.kind == 26) {
				target = self.adjustForStep(target, self.facing);
			} else if (self.kind == 10 && self.state == 1001) {
				target = angleTable[self.counters[3]];
			}
		} else {
			target = animIds[frameIndex + 2];
			if (target == 0xFADEBEAD) return;
		}
		// The low 12 bits are the animation id. The high bits are passed on as setAnimation flags,
		// with forward play and restart-if-same always set.
		setAnimation(target & 0xFFF, (target & 0xFFFFF000) | 0x2 | 0x1);
	}

public final void moveTo(int newFlags, int newState)
	{
		// Hooks run before the fields change, so they see the state being left. actionFlags keeps
		// the old stateFlags + state sum.
		leaveState();
		onEvent(newFlags, newState);
		actionFlags = stateFlags + state;
		stateFlags = newFlags;
		state = newState;
		frameIndex = -1;
	}

public final boolean tryAction(int codeEx, int argEx, int exFlags)
	{
		if (GameController.gameState == 15) {
			switch (argEx) {
				case 1004:
					if (GameController.playMode != 2 && kind != 41)
						GameController.startSound(7);
					break;
				case 1008:
				case 1048:
					if (kind != 8 && kind != 50) {
						if (GameController.isAudioReady()) {
							try {
								Thread.sleep(300L);
							} catch (Exception ex) {
							}
						}
						GameController.startSound(10);
					}
					break;
			}
		}
		lastCode = codeEx;
		lastArg = argEx;
		boolean bc = (lastCode == codeEx && lastArg == argEx);
		if (!bc) {
			codeEx = lastCode;
			argEx = lastArg;
		}
		final int codeRaw = argEx;
		final int argRaw = stateFlags;
		final int stateRaw = state;

		if (codeEx == 0xFFFF0000) {
			codeEx = stateFlags;
		}
		if (codeEx + codeRaw == 0x029C0000) {
			recycle(true);
			return true;
		}

		final int libCode = codeEx, libArg = codeRaw;

		final int searchCode = libCode;
		final int searchArg = libArg;
		int searchIndex = -1;
		if (animIds != null) {
			int searchFrame = searchArg & 0x0FFF;
			int found = -1;
			int length = animIds.length;
			int code;
			// 0xFFFF0000 stands for the current stateFlags. An argument of 0xFFFF matches the
			// first record with that code, whatever its frame.
			final int searchCode2 = (searchCode == 0xFFFF0000) ? stateFlags : searchCode;
			for (int k = 0; k < length; k += 7) {
				code = (animIds[k] & 0xFFFF0000);
				if (code == searchCode2) {
					if (searchArg == 0xFFFF) {
						found = k;
					} else if ((animIds[k] & 0x0FFF) == searchFrame) {
						found = k;
					}
				}
				if (found >= 0) {
					break;	// break from for loop
				}
			}
			searchIndex = found;
		} else {
			searchIndex = -1;
		}

		final int index = searchIndex;
		// With no matching record, the state is still recorded and jumpTarget is cleared, unless
		// exFlags has bit 0x08000000. The result is still false.
		if (index < 0) {
			if ((exFlags & 0x08000000) == 0) {
				actionFlags = stateFlags + state;
				stateFlags = codeEx;
				state = codeRaw;
				jumpTarget = -1;
				frameIndex = -1;
			}
			return false;
		}

		if (codeEx == 0x029A0000) {
			if (!applyFlags(animIds[index + 2])) {
				return true;
			}
		}
		// Bit 0x40000 guards the leave and enter hooks: a tryAction nested inside a hook sees the
		// bit and skips both hooks instead of running them again.
		if (!hasFlag(0x40000)) {
			addFlags(0x40000);
			if (frameIndex >= 0) leaveState();
			clearFlags(0x40000);
		}
		// onEvent runs before stateFlags and state change, so hooks compare the old state with the
		// incoming one (onEvent tests the old stateFlags when entering 0x00020000).
		if (!hasFlag(0x40000)) {
			addFlags(0x40000);
			onEvent(codeEx, codeRaw);
			clearFlags(0x40000);
		}
		actionFlags = stateFlags + state;
		stateFlags = codeEx;
		state = codeRaw;
		jumpTarget = animIds[index + 1];
		frameIndex = index;
		targetValue = animIds[frameIndex + 3];
		final Unit self;
		final int prevState, prevFlags, oldVelX, oldVelY, flagsValue;
		if (targetValue == 0xFFFFD8E8) {
			// This writes the flag back into the shared record, so every later use of this record
			// also reads GameController.currentTargetId.
			animIds[index + 6] = (animIds[index + 6] | 0x800);
		}
		if (((animIds[index + 6]) & 0x0800) != 0) {
			targetValue = GameController.currentTargetId;
		}
		applyAction(exFlags, true);
		if (((flagsValue = animIds[frameIndex + 6]) & 0x00040000) == 0) {
			waitCounter = 0;
		}
		oldVelX = velocityX;
		oldVelY = velocityY;
		if (animIds[index + 4] != 0xFADEBEAD && (exFlags & 0x20000000) == 0
				&& (codeRaw != 1003
						|| !rectsOverlap(player2.bounds, attackBox))) {
			velocityX = animIds[index + 4];
			if (hasFlag(1))
				velocityX = -velocityX;
			if ((flagsValue & 0x00008000) != 0) velocityX += oldVelX;
		}
		if (animIds[index + 5] != 0xFADEBEAD && (exFlags & 0x10000000) == 0) {
			setSpeedY(animIds[index + 5]);
			if (((flagsValue & 0x00010000) != 0)) velocityY += oldVelY;
		}
		// In state 0x029A0000, a zero target value chains straight to the jump action.
		if (stateFlags == 0x029A0000 && targetValue == 0) {
			runAction(-1, 0);
			return true;
		}
		if (((flagsValue & 0x0100) != 0)) {
			// With bit 0x0100, targetValue packs two 16-bit halves. For example, 0x00050010 calls
			// pickValue(5, 16). The shift is arithmetic, so a negative high half stays negative.
			targetValue = GameController.randomInRange(targetValue >> 16, targetValue & 0x0FFFF);
		}
		if (((exFlags & 0x40000000) != 0)) {
			setActive(!hasFlag(1));
		}
		prevState = stateRaw;
		prevFlags = argRaw;
		self = this;
		switch (self.kind) {
			case 2:
				if (self.stateFlags == 0x00020000 && self.state == 101) {
					// Entering 101 from 109 restores the X speed that onEvent saved when 109
					// began. savedX is zeroed either way.
					if ((prevFlags == 0x00020000 && prevState == 109)
							|| (self.hasBehavior(0x08))) {
						self.setSpeedY(verticalSpeed);
						self.setSpeedX(savedX);
					}
					savedX = 0;
				} else if (self.stateFlags == 0x00020000 && self.state == 105 && self.carrier != null
						&& self.carrier.kind == 27 && self.carrier.state == 1029) {
					// 65536 is 0x00010000 with argument 0. The unit is then moved by the carrier's
					// motion for this time step.
					self.tryAction(65536, 0, 0);
					self.posX += GameController.ml(self.carrier.velocityX, GameController.timeScale);
					self.posY += GameController.ml(self.carrier.velocityY, GameController.timeScale);
				}
				break;
			case 41:
				if (self.state == 1051) {
					self.setSpeedX(self.attributes[7] << 8);
					self.setSpeedY(self.attributes[8] << 8);
				}
				break;
		}
		// 0xFFFFD8E9 also chains straight to the jump action after the speeds are applied.
		if (targetValue == 0xFFFFD8E9) {
			runAction(-1, 0);
			return true;
		}
		return true;
	}

private boolean runAction(int action, int flags)
	{
		// -1 means "follow jumpTarget". A jumpTarget of -1 ends the chain and returns false.
		if (action == -1)
			action = jumpTarget;
		if (action != -1)
			return tryAction(action & 0xFFFF0000, action & 0x0000FFFF, flags);
		return false;
	}

private boolean onEvent(int flags, int type)
	{
		if (player2 == this && !isTwoPlayer() && flags == 0x00020000) {
			if (stateFlags == 0x00040000)
				addBehavior(0x02000000);
			else
				clearBehavior(0x02000000);

		}

		switch (kind) {
			case 2:
				// By operator precedence, this breaks unless flags is 0x00020000 and type is 109.
				// The first clause can never hold in that case.
				if (flags == 0x00040000 && type == 20 && !isTwoPlayer()
						|| flags != 0x00020000 || type != 109)
					break;
				savedX = velocityX;
				break;
			case 6:
				if (type == 1008) {
					spawnUnit(attributes[13]);
				} else if (type == 1018) {
					recycle(true);
				} else if (type == 1017) {
					cooldown2 = 0;
					if (child != null)
						child.recycle(true);
					child = null;
				} else if (flags == 0x00060000 && type == 1003) {
					focusedActor = this;
				}
				break;
			case 8:

				if ((type != 1007) && (type != 1010))
					break;
				Unit target;
				if ((target = findEntity(attributes[7], false)) != null) {
					target.activateAlt();
					target.layer2 = 100;
					resortEntity(target);
					if (target.kind == 6)
						target.counters[7] = teamId;
				}
				spawnUnit(attributes[8]);
				break;
			case 10:
				if (flags == 0 && type == 1001) {
					idleTicks = 0;
					if (animation.animId == 7) {
						if (speedScale < 5) {
							if (GameController.activeLayer == null) {
								(GameController.activeLayer = new Animation()).setSprite(
										GameController.sprites[8]);
								GameController.activeLayer.play(6, 1);
							}
							if (!noLiveUnits())
								speedScale++;
						}
						GameController.startSound(14);
					} else if (animation.animId == 12) {
						if (GameController.activeLayer == null && speedScale < 5) {
							(GameController.activeLayer = new Animation()).setSprite(
									GameController.sprites[8]);
							GameController.activeLayer.play(6, 1);
						}
						if (!noLiveUnits())
							speedScale = 5;
						GameController.startSound(14);
					} else if (animation.animId == 14) {
						timer = 50;
						GameController.startSound(7);
						blueScore++;
					} else if (animation.animId == 41) {
						GameController.startSound(14);
						frameWidth++;
						canRescue++;

						for (int slot = 0; slot < 3; slot++) {
							if ((GameController.bonusAnimations[slot]) == null) {
								(GameController.bonusAnimations[slot]) = new Animation();
								(GameController.bonusAnimations[slot]).setSprite( GameController.sprites[8]);
							}
							int baseX = centerX;
							if (slot == 0) {
								baseX -= 45;
							} else if (slot == 2) {
								baseX += 45;
							}
							(GameController.bonusAnimations[slot]).x = baseX;
							(GameController.bonusAnimations[slot]).y = 60;
							// frameWidth has already been incremented. With frameWidth 2, slot 0
							// loops 28, slot 1 plays 30 once, and slot 2 loops 29.
							if (slot < (frameWidth - 1))
								GameController.bonusAnimations[slot].play(28, -1);
							else if (slot == (frameWidth - 1))
								GameController.bonusAnimations[slot].play(30, 1);
							else
								GameController.bonusAnimations[slot].play(29, -1);
						}
						GameController.bonusDisplayTimer = 60;
					} else if (animation.animId == 15) {
						GameController.startSound(14);

						if (++collected > 99)
							collected = 99;
						blueKills++;
					}
					layer2 = 150;
					resortEntity(this);
					// Index 0 of spriteIds is never matched. If no entry matches, counters[3]
					// keeps its value.
					if ((counters[3]) <= 0) {
						int index;
						for (index = 1; index < spriteIds.length; index++)
							if ((spriteIds[index]) == animation.animId)
								break;
						if (index < spriteIds.length)
							(counters[3]) = index;
					}
				} else if ((flags == 0) && (type == 1008)) {
					idleTicks = 0;
					player2.performAction(4, this);
					player2.setActive(hasFlag(1));
					GameController.stopAudio();
					if (GameController.delayAfterStop) {
						try {
							Thread.sleep(200L);
						} catch (InterruptedException ex) {
						}
					}
				} else if (flags == 0 && type == 1007) {
					clearFlags(32);
				} else if (flags == 0 && type == 1009) {
					addFlags(32);
				} else if (flags == 0 && type == 1002) {
					GameController.startSound(14);
				}
				break;
			case 24:
				if (type == 1001) {
					spawnUnit(attributes[7]);

					// fallSpeed counts and indexes cardCosts. The save below writes 400 of them,
					// so cardCosts must hold at least 400.
					cardCosts[fallSpeed++] = (short) teamId;
				}
				break;
			case 26:
				if (type == 1000) {
					timer = 3000;
				} else if (type == 1008) {
					spawnUnit(attributes[10]);
				} else if (flags == 0x00060000 && type == 1003) {
					focusedActor = this;
				}
				break;
			case 27:
				if (type == 1006) {
					timer = 1000;
				} else if (type == 1004) {
					timer = 1000;
				} else if (type == 1003) {
					clearBehavior(0x00000002);
				} else if (type == 1022 || type == 1026) {
					timer = attributes[13];
				}
				break;
			case 31:
				if (type == 1002)
					GameController.startSound(19);
				break;
			case 33:
				if (type == 1008)
					addFlags(2);
				else if (type == 1001 || type == 1009)
					counters[0] = 60;
				else if (type == 1007 || type == 1011)
					clearFlags(2);
				break;
			case 36:
				if (type == 202)
					timer = 500;
				else if (type == 0) {
					if (hasFlag(1))
						clearFlags(1);
				} else if (type == 54) {
				} else if (type == 204)
					cooldown = 0;
				break;
			case 38:
				if ((type == 1001)) {
					tileY = cameraY;
					posY = tileY << 8;
					layer2 = 150;
					resortEntity(this);
				}
				break;
			case 39:
				if ((flags == 0) && (type == 1001))
					recycle(true);
				break;
			case 40:
				if (type == 1002 && (target = findEntity(attributes[9], false)) != null) {
					target.activateAlt();
					target.layer2 = 100;
					target.posX = posX;
					target.posY = posY;
					target.velocityX = velocityX;
					target.velocityY = velocityY;
					resortEntity(target);
				}
				break;
			case 41:
				if (type == 1001 || type == 1015)
					timer = ((attributes[8]) & 0xFFFF);
				if (hasFlag(4)) {
					if (type == 1015 || type == 1013 || type == 1007 || type == 1001) {
						layer2 = 100;
						resortEntity(this);
					} else {
						layer2 = 101;
						resortEntity(this);
					}
				}
				break;
			case 44:
				if (type == 1001) {
					int col = tileX, row = tileY;
					// Either nonzero attribute replaces the unit's own tile as the saved position.
					if (attributes[11] != 0 || attributes[12] != 0) {
						col = (attributes[11]);
						row = (attributes[12]);
					}
					cardIds[saveCount++] = (short) teamId;
					// The offsets are fixed and sized by type: ints take 4 bytes, for example 10
					// to 13. Card entries fill offsets 44 to 843, since 44 + 2*399 = 842.
					GameController.writeByte(GameController.saveBuffer, 9, (byte) player2.kind);
					GameController.writeInt(GameController.saveBuffer, 10, player2.attribute);
					GameController.writeInt(GameController.saveBuffer, 14, player2.behaviorFlags);
					GameController.writeByte(GameController.saveBuffer, 18, (byte) speedScale);
					GameController.writeShort(GameController.saveBuffer, 21, (short) elapsedTicks);
					GameController.writeShort(GameController.saveBuffer, 23, (short) coins);
					GameController.writeShort(GameController.saveBuffer, 25, (short) blueScore);
					GameController.writeByte(GameController.saveBuffer, 27,
							GameController.currentLevel);
					GameController.writeByte(GameController.saveBuffer, 28, blueKills);
					GameController.writeByte(GameController.saveBuffer, 29, frameWidth);
					GameController.writeByte(GameController.saveBuffer, 30, canRescue);
					GameController.writeByte(GameController.saveBuffer, 19, collected);
					// Tile coordinates are stored shifted left by 8, matching posY = tileY << 8
					// elsewhere.
					GameController.writeInt(GameController.saveBuffer, 32, col << 8);
					GameController.writeInt(GameController.saveBuffer, 36, row << 8);
					GameController.writeByte(GameController.saveBuffer, 40, (byte) player2.facing);
					GameController.writeShort(GameController.saveBuffer, 42, fallSpeed);
					for (int i = 0; i < 400; i++)
						GameController.writeShort(GameController.saveBuffer, 44 + (i << 1),
								cardCosts[i]);

					GameController.saveRecord("Asterix",
							GameController.saveBuffer);

					GameController.startSound(14);
				}
				break;
			case 50:
				if (type == 3002) {
					spawnUnit(attributes[7]);
					guardTarget = null;
				}
				break;
			case 55:
				if (flags == 0x00060000 && type == 1003) {
					focusedActor = this;
				}
				break;
			case 58:
				if (type == 1001 || type == 1004) {
					player2.performAction(1, this);
				} else if (type == 1008 || type == 1009) {
					if (velocityX == 0 && velocityY == 0) {
						moveTowardTarget(player2.posX, player2.posY, Layout.shotSpeed, GameController.ml(
								Layout.shotSpeed, GameController.timeScale), -1, null);
					}
				}
				break;
			case 61:
				if (type == 1037) {
					player2.performAction(1, this);
				} else if (type == 1008) {
					if (GameController.isAudioReady()) {
						try {
							Thread.sleep(500L);
						} catch (Exception ex) {
						}
					}
					GameController.startSound(10);
					spawnUnit(attributes[14]);
				} else if (flags == 0x00060000 && type == 1003) {
					GameController.startSound(9);
					focusedActor = this;
				}
				break;
		}
		// For every kind, 3002 drops the child link and recycles this unit, after any per-kind
		// handling above.
		if (type == 3002) {
			child = null;
			recycle(true);
		}
		return true;
	}

private boolean leaveState()
	{
		switch (kind) {
			case 6:
			case 26:
				// 393216 is 0x00060000. A shared static is cleared only while it still points at
				// this unit.
				if ((stateFlags == 393216) && (state == 1003) && (focusedActor == this))
					focusedActor = null;
				break;
			case 61:
				if ((stateFlags == 393216) && (state == 1003) && (focusedActor == this))
					focusedActor = null;
				break;
			case 8:
				if (state == 1007)
					recycle(true);
				break;
			case 41:
				if ((stateFlags == 0x00060000) && (state == 1004) && (frontRival == this))
					frontRival = null;
				break;
			case 55:
				if ((state == 1003) && (focusedActor == this))
					focusedActor = null;
				break;
		}
		return true;
	}

final void resetFlags()
	{
		clearFlags(0x1000);
		addFlags(0x800);
	}

	/**
	 * 0x800 and 0x1000 are kept mutually exclusive; resetFlags swaps them back.
	 */
	final void activateAlt()
	{
		clearFlags(0x800);
		addFlags(0x1000);
		attributes[4] |= 0x1000;
	}

final boolean hasFlag(int mask)
	{
		if ((attribute & mask) != 0)
			return true;
		return false;
	}

final boolean hasBehavior(int mask)
	{
		if ((behaviorFlags & mask) != 0)
			return true;
		return false;
	}

final void addFlags(int mask)
	{
		attribute |= mask;
	}

final void addBehavior(int mask)
	{
		behaviorFlags |= mask;
	}

final void clearFlags(int mask)
	{
		attribute &= ~mask;
	}

final void clearBehavior(int mask)
	{
		behaviorFlags &= ~mask;
	}

private boolean isActive()
	{
		return hasFlag(1);
	}

private static boolean isZero(int value)
	{
		if (value == 0)
			return true;
		return false;
	}

private void setActive(boolean active)
	{
		if (active == hasFlag(1))
			return;
		if (active)
			attribute |= 1;
		else
			attribute &= ~1;
	}

public final void setAnimation(int id, int flags)
	{
		int direction = -1;
		if ((flags & 0x2) != 0)
			direction = 1;
		// Bit 0x1 calls play(-1, direction) before playing an id that is already current. Bit 0x2
		// plays forward, otherwise backward. Bit 0x10 jumps to the last frame.
		if ((flags & 0x1) != 0 && (animation.animId) == id)
			animation.play(-1, direction);
		animation.play(id, direction);
		if ((flags & 0x10) != 0)
			animation.setFrame(animation.frameCount() - 1);
	}

private boolean isAnimReady()
	{
		// True when there is no animation or it has finished.
		if (animation != null
				&& (!animation.isFinished()))
			return false;
		return true;
	}

private void setSpeedX(int speedX)
	{
		if (this.velocityX != speedX)
			this.velocityX = speedX;
		// Kinds 1 and 2 riding a kind-29 carrier, outside states 100 and 101, add the carrier's
		// speed on top.
		if ((kind == 1) || (kind == 2))
			if ((state != 100) && (state != 101))
				if (carrier != null)
					if (carrier.kind == 29)
						this.velocityX += carrier.velocityX;
	}

private void setSpeedY(int speedY)
	{
		if (this.velocityY != speedY)
			this.velocityY = speedY;
		if ((kind == 1) || (kind == 2))
			if ((state != 100) && (state != 101))
				if (carrier != null)
					if (carrier.kind == 29)
						this.velocityY += carrier.velocityY;
	}

private static int accelerateClamped(int value, int step, int limit, boolean negative)
	{
		int result;
		if (negative) {
			if ((result = (value - step)) < -limit)
				result = -limit;
		} else {
			if ((result = (value + step)) > limit)
				result = limit;
		}
		return result;
	}

	/**
	 * Moves toward zero without crossing it. For example, -300 with step 100 gives -200, and 50
	 * with step 100 gives 0.
	 */
	private static int accelerateToZero(int value, int step, boolean negative)
	{
		int result;
		if (negative) {
			if ((result = (value + step)) > 0)
				result = 0;
		} else {
			if ((result = (value - step)) < 0)
				result = 0;
		}
		return result;
	}

private static int decelerateClamped(int value, int step, int limit, boolean negative)
	{
		int result;
		if (negative) {
			if ((result = (value - step)) < -limit)
				result = -limit;
		} else {
			if ((result = (value + step)) > limit)
				result = limit;
		}
		return result;
	}

private static int decelerateToZero(int value, int step, boolean negative)
	{
		int result;
		if (negative) {
			if ((result = (value + step)) > 0)
				result = 0;
		} else {
			if ((result = (value - step)) < 0)
				result = 0;
		}
		return result;
	}

private void updateSpeed()
	{
		// The phase picks the slope: 5 and 6 give Y equal to plus or minus X, and 11 to 14 give
		// plus or minus half of X. With X 512 in phase 11, Y is 256. A negative Y is clamped to 0.
		if (phase == 5) {
			setSpeedX(velocityX);
			setSpeedY(velocityX);
			if (velocityY < 0)
				velocityY = 0;
		} else if (phase == 6) {
			setSpeedX(velocityX);
			setSpeedY(-(velocityX));
			if (velocityY < 0)
				velocityY = 0;
		} else if ((phase == 11) || (phase == 12)) {
			setSpeedX(velocityX);
			setSpeedY((velocityX) >> 1);
			if (velocityY < 0)
				velocityY = 0;
		} else if ((phase == 14) || (phase == 13)) {
			setSpeedX(velocityX);
			setSpeedY(-((velocityX) >> 1));
			if (velocityY < 0)
				velocityY = 0;
		} else {
			setSpeedX(velocityX);
			setSpeedY(0);
		}
	}

private static int[] lookupRow(int index) {
      return LevelData.tablesByIndex[index];
   }

   /**
    * Clears every input flag before the session, so no stale input carries into the next one.
    */
   public static void reset()
   {
      
      debugMode3 = false;
      chasing = false;
      dirty = false;
      blocked = false;
      boostHeld = false;
      dirty2 = false;
      burning = false;
      active = false;
      locked = false;
      cleared = false;
      hidden = false;
      accelHeld = false;
      attacking = false;
      dashing = false;
      canInteract = false;
      isFinished = false;
      ducking = false;
      hidden2 = false;
      isHidden = false;
      grounded = false;
      GameController.clearKeyStates();
      
   }

   /**
    * Never turns while hit. hidden turns toward the flagged side and accelHeld toward the other;
    * shouldTurnRight mirrors this.
    */
   private boolean shouldTurnLeft()
   {
      if(!isNotHit())
      {
         return false;
      }
      boolean flagged = hasFlag(1);
      if(((hidden) && (flagged)) || ((accelHeld) && (!flagged)))
      {
         return true;
      }
      return false;
   }

private boolean shouldTurnRight()
   {
      if(!isNotHit())
      {
         return false;
      }
      boolean flagged = hasFlag(1);
      if(((hidden) && (!flagged)) || ((accelHeld) && (flagged)))
      {
         return true;
      }
      return false;
   }

   /**
    * True when any of the six state flags is set.
    */
   private static boolean isActive2()
   {
      if((!chasing) && (!blocked) && (!isHidden) && (!ducking) && (!grounded) && (!hidden2))
      {
         return false;
      }
      return true;
   }

   // true when a neighbouring tile is of type 10 and the unit is not carried
   private boolean isBlocked()
   {
      if(carrier!=null)
      {
         return false;
      }
      return (countC==0x0A) || (countD==0x0A) || (leftTile==0x0A) || (phase==0x0A);
   }

private void resetState()
   {
      moveTo(458752, 100);
      emitEvent(57, facing, 32);
      stop();
      idleTicks = 0;
   }

   // Resolves the held direction and moves the unit; returns false while movement is suspended.
   private boolean update()
   {
      boolean moving = false;
      int direction = -1;
      // The flag pairs are tested in a fixed priority, and the first pair with either flag set
      // decides: 5, 7, 4, 6, 1, 0, 2, 3. With none set the direction is -1, meaning no input.
      if((!active) && (!cleared))
      {
         if((!grounded) && (!hidden2))
         {
            if((!burning) && (!locked))
            {
               if((!isHidden) && (!ducking))
               {
                  if((!chasing) && (!blocked))
                  {
                     if((!debugMode3) && (!dirty))
                     {
                        if((!attacking) && (!hidden))
                        {
                           if((!dashing) && (!accelHeld))
                           {
                              direction = -1;
                           }
                           else
                           {
                              direction = 3;
                           }
                        }
                        else
                        {
                           direction = 2;
                        }
                     }
                     else
                     {
                        direction = 0;
                     }
                  }
                  else
                  {
                     direction = 1;
                  }
               }
               else
               {
                  direction = 6;
               }
            }
            else
            {
               direction = 4;
            }
         }
         else
         {
            direction = 7;
         }
      }
      else
      {
         direction = 5;
      }
      
      // While player2 is carried by a kind 29 unit, diagonal directions 4 to 7 count as no input.
      if((player2.carrier!=null) && (player2.carrier.kind == 29) && (direction==5 || direction==4 || direction==7 || direction==6))
      {
         direction = -1;
      }
      // Tile type 9 stops the unit only when it lies on the side the unit faces: countC with
      // facing 2, countD with 3, leftTile with 0, phase with 1. Carried units, and units whose
      // player2 has behavior 0x10000, ignore it.
      boolean blockedAhead = ((carrier==null) && (!player2.hasBehavior(0x10000)))?((countC==9 && facing == 2) || (countD==9 && facing == 3) || (leftTile == 9 && facing == 0) || (phase==9 && facing==1)):false;    
      // Pushing into such a tile resets the unit and ends this tick with false, so no force is
      // applied.
      if(blockedAhead && facing==direction)
      {
         resetState();
         return false;
      }
      // In states 22 to 24 both speeds are halved each tick. For example 100 becomes 50, then 25.
      // A speed of 1 never halves to zero, because 1 >> 1 is 0, so the reset when the animation
      // ends is what finally stops it.
      if(isStateInRange(22))
      {
         if(Math.abs(velocityX) > 0)
         {
            velocityX -= velocityX >> 1;
         }
         if(Math.abs(velocityY) > 0)
         {
            velocityY -= velocityY >> 1;
         }
         if(isAnimReady())
         {
            emitEvent(2, facing, 0);
            velocityX = (velocityY = 0);
         }
         return false;
      }
      else if(direction == -1)
      {
         // With no input, a free unit still moving toward a type 9 or 10 tile on that side turns
         // to face it and slides on.
         if(carrier==null)
         {
            if((velocityX < 0) && ((countC==0x0A) || (countC==0x09)))
            {
               facing = 2;
               moving = true;
            }
            else
            {
               if((velocityX > 0) && ((countD==0x0A) || (countD==0x09)))
               {
                  facing = 3;
                  moving = true;
               }
               else
               {
                  if((velocityY < 0) && ((leftTile==0x0A) || (leftTile==0x09)))
                  {
                     facing = 0;
                     moving = true;
                  }
                  else
                  {
                     if((velocityY > 0) && ((phase==0x0A) || (phase==0x09)))
                     {
                        facing = 1;
                        moving = true;
                     }
                  }
               }
            }

         }
         if(moving)
         {

            // The slide animation and behavior 1048576 are applied once, on entering the slide.
            if(!isStateInRange(2))
            {
               emitEvent(2, facing, 2);
               addBehavior(1048576);
            }
            velocityX = decelerateToZero(velocityX, SPEED_STEP, hasFlag(1));
            velocityY = decelerateToZero(velocityY, SPEED_STEP, facing==0);
            // Once both speeds reach zero the slide ends in state 22 and momentum is cleared.
            if((velocityX==0) && (velocityY==0))
            {

               if(!isStateInRange(22))
               {
                  emitEvent(22, facing, 2);
                  idleTicks = 0;
               }
               resetMovement(facing, facing);
            }
            return true;

         }
         else
         {

            stop();
            // Idle animations 44, 45 and 87 are left to play out.
            if(isMovementKey())
            {
               stop();
               return true;
            }
            // idleTicks only grows while a direction is held. After more than 10 such ticks,
            // releasing enters the slowdown state 22; a shorter press stops the unit at once.
            if((idleTicks > 10) && (!hasBehavior(0x10000)))
            {
               if((!isStateInRange(2)) && (!isStateInRange(22)))
               {
                  emitEvent(22, facing, 2);
                  idleTicks = 0;
               }
            }
            else
            {
               emitEvent(2, facing, 0);
               moveTo(393216, 0);
               setSpeedX(0);
               setSpeedY(0);
               resetMovement(facing, facing);             
               idleTicks = 0;
            }
         }
         return true;
      }
      else
      {
         int step = 0;
         timer = 0;
         idleTicks++;
         // a diagonal pushing into the current facing is not taken
         if((direction > 3) && (((direction == 4) && ((facing == 0) || (facing == 2))) || ((direction == 5) && ((facing == 0) || (facing == 3))) || ((direction == 6) && ((facing == 1) || (facing == 2))) || ((direction == 7) && ((facing == 1) || (facing == 3)))))
         {
            moving = false;
         }
         else
         {
            // Heavy units remember the last straight direction in counters[3].
            if((direction <= 3) && isHeavyUnit())
            {
               counters[3] = direction;
            }
            moving = true;
         }
         if(moving)
         {
            emitEvent(8, direction, 0);
            if(direction!=facing)
            {
               resetMovement(direction, facing);
               // reversing keeps half of the current speed as momentum
               boolean reversing = (direction==2 && facing==3) || (direction==3 && facing==2) || (direction==0 && facing==1) || (direction==1 && facing==0);
               int halfX = reversing ? Math.abs(velocityX)>>1 : 0;
               int halfY = reversing ? Math.abs(velocityY)>>1 : 0;
               accelX += hasFlag(1)?-halfX:halfX;
               accelY += direction==0?-halfY:halfY;
            }
            facing = direction;
            // On a type 10 tile, momentum decays toward zero and step is made non-positive, so the
            // force below never exceeds JUMP_SPEED.
            if(isBlocked())
            {

                  if((facing==0x02) || (facing==0x03))
                  {
                     accelX = decelerateToZero(accelX, SPEED_STEP, hasFlag(1));
                     step = accelX;                  
                  }
                  else
                  {
                     accelY = accelerateToZero(accelY, SPEED_STEP, facing==0x00);
                     step = accelY;                     
                     
                  }
                  if(step > 0)
                  {
                     step = -step;
                  }
            }
         }
         else
         {
            emitEvent(8, facing, 0);
         }
         // While on a type 10 tile, leftover velocity decays each tick as well.
         if(isBlocked())
         {
            velocityX = decelerateToZero(velocityX, SPEED_STEP, hasFlag(1));
            if(velocityY != 0)
            {
               velocityY = accelerateToZero(velocityY, SPEED_STEP, velocityY < 0);
            }
         }
         if(!isBlocked())
         {
            applyDirectionForce(RUN_SPEED, direction);
         }
         else
         {   
            applyDirectionForce(JUMP_SPEED + step, direction);
         
         }

         return true;
      }
   }

private static int directionTo(int dx, int dy) {
      // Ties go vertical. For example, dx=-5, dy=3 gives 2, and dx=3, dy=3 gives 1.
      return !(Math.abs(dx) <= Math.abs(dy))?(dx < 0?2:3):(dy < 0?0:1);
   }

   /**
    * Only units with flag 4 are adjusted: accel 1 adds 1, accel 0 adds 2, and any other accel
    * leaves base unchanged.
    */
   private int adjustForStep(int base, int accel) {
      int adjusted = base;
      if (this.hasFlag(4)) {
         if (accel == 1) {
            adjusted = base + 1;
         } else if (accel == 0) {
            adjusted = base + 2;
         }
      }

      return adjusted;
   }

   /**
    * With behavior 0x10000, ids 2, 8 and 0x29 are swapped for alternates, chosen by behavior
    * 0x40000.
    */
   private void emitEvent(int animId, int direction, int mode) {
      int resolvedId = animId;
      if(hasBehavior(0x10000))
      {
         if(animId == 0x02)
         {
            resolvedId = hasBehavior(0x40000)?69:133;
         }
         else
         {
            if(animId == 0x08)
            {
               resolvedId = hasBehavior(0x40000)?72:134;
            }
            else
            {
               if(animId == 0x29)
               {
                  resolvedId = hasBehavior(0x40000)?78:136;
               }
            }
         }
      }
      // Directions 2, 4 and 6 set flag 1, and 3, 5 and 7 clear it. Direction 1 uses id+1 and
      // direction 0 uses id+2. A zero velocityX leaves setActive untouched.
      if(direction == 0x02 || direction == 0x04 || direction == 0x06)
      {
         setAnimation(resolvedId, mode);
         addFlags(1);
      }
      else
      {
         if(direction == 0x03 || direction == 0x05 || direction == 0x07)
         {
            setAnimation(resolvedId, mode);
            clearFlags(1);         
         }
         else
         {
            if(direction==0x01)
            {
               setAnimation(resolvedId + 1, mode);
               if(velocityX < 0)
               {
                  setActive(true);
               }
               else
               {
                  if(velocityX > 0)
                  {
                     setActive(false);
                  }
               }

            }
            else
            {
               if(direction==0x00)
               {
               
                  setAnimation(resolvedId + 2, mode);
                  if(velocityX < 0)
                  {
                     setActive(true);
                  }
                  else
                  {
                     if(velocityX > 0)
                     {
                        setActive(false);              
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Matches state, state+1 or state+2, the three ids emitEvent may pick for one animation.
    */
   private boolean isStateInRange(int state)
   {
      if(animation.animId >= state && animation.animId <= state + 0x02)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

private void applyDirectionForce(int force, int direction)
   {

      if(direction == 0x02)
      {
         setSpeedX(-force);
         if(!isBlocked())
         {
            setSpeedY(0);
         }

      }
      else
      {
         if(direction == 0x03)
         {

            setSpeedX(force);
            if(!isBlocked())
            {
               setSpeedY(0);
            }
         }
         else
         {
            if(direction == 0x01)
            {

               if(!isBlocked())
               {
                  setSpeedX(0);
               }
               setSpeedY(force);
            }
            else
            {
               if(direction == 0x00)
               {
                  if(!isBlocked())
                  {
                     setSpeedX(0);
                  }
                  setSpeedY(-force);
               }
               else
               {
                  if(direction == 0x04)
                  {
                     // Diagonal speed on x is 7/10 of the force, truncated toward zero. For
                     // example, a force of 100 gives -70.
                     setSpeedX(-force * 7/10);
                     setSpeedY(velocityX);
                  }
                  else
                  {
                     if(direction == 0x06)
                     {

                        setSpeedX(-force * 7/10);
                        setSpeedY(-velocityX);

                     }
                     else
                     {
                        if(direction == 0x05)
                        {
                           setSpeedX(force * 7/10);
                           setSpeedY(-velocityX);
                        }
                        else
                        {
                           if(direction == 0x07)
                           {
                              setSpeedX(force * 7/10);
                              setSpeedY(velocityX);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

private boolean isOnLastFrame() {
      return this.kind == 29;
   }

   /**
    * Returns true and stops once closer than step. An animId of -1 keeps the current animation.
    */
   private boolean moveTowardTarget(int x, int y, int speed, int step, int animId, Unit closest)
   {
      int targetDx = x-this.posX;
      int targetDy = y-this.posY;
      int dist = distanceEstimate(targetDx, targetDy);
      if (dist < step)
      {
         this.stop();
         return true;
      }
      
      // Only flag 4 units that are not kind 29 turn toward closest, or keep their facing when
      // closest is null.
      if (this.hasFlag(4) && !this.isOnLastFrame())
      {
         int faceDir = this.facing;
         if (closest != null) {
            faceDir = directionTo(closest.posX - this.posX, closest.posY - this.posY);
         }

         if (faceDir != this.facing) {
            this.facing = faceDir;
         }
      }

      if (animId != -1) {
         if (this.hasFlag(4) && !this.isOnLastFrame())
         {
            this.emitEvent(animId, this.facing, 0);
         } else {
            this.setAnimation(animId, 0);
         }
      }

      this.setSpeedX(GameController.md(GameController.ml(speed, targetDx), dist));
      this.setSpeedY(GameController.md(GameController.ml(speed, targetDy), dist));
      return false;
   }

   /**
    * Returns true and stops once within distance. Otherwise speed points toward (lx, ly), and an
    * axis with zero offset keeps its current speed.
    */
   private boolean moveAway(int lx, int ly, int step, int distance)
   {
      int targetDx = lx - this.posX;
      int targetDy = ly - this.posY;
      int dist = distanceEstimate(targetDx, targetDy);
      if (dist <= distance)
      {
         this.stop();
         return true;
      } else {
         this.setActive(targetDx < 0);
         if (targetDx != 0)
         {
            this.setSpeedX(GameController.md(GameController.ml(step, targetDx), dist));
         }

         if (targetDy != 0) {
            this.setSpeedY(GameController.md(GameController.ml(step, targetDy), dist));
         }

         return false;
      }
   }

public final void stop()
   {
      setSpeedX(0);
      setSpeedY(0);   
   }

   /**
    * Momentum is always cleared. It is primed to RUN_SPEED only when turning on a type 10 tile,
    * with the sign taken from flag 1 and from.
    */
   private void resetMovement(int from, int to)
   {
      this.accelY = (this.accelX = 0);
      if(from != to)
      {
         if(isBlocked())
         {
            accelX = hasFlag(1)?-RUN_SPEED:RUN_SPEED;
            accelY = from==0?-RUN_SPEED:RUN_SPEED;
         }
      }
   }

private boolean isMovementKey()
   {
      if((animation.animId == 44) || (animation.animId == 45) || (animation.animId == 87))
      {
      return true;
      }
      return false;
   }

   /**
    * Time is only counted while in the base idle state. After 4000 ticks one idle animation plays,
    * and the timer restarts.
    */
   private void handleIdle()
   {
      if((isTwoPlayer() && isStateInRange(0x02)) || ((!isTwoPlayer()) && animation.animId == 0x02))
      {
         if(timer > 4000)
         {

            // The single-player player2 uses animation 87 when its path is blocked; otherwise 44
            // or 45 is picked at even odds.
            if(isPathBlocked() && player2==this && !isTwoPlayer())
            {
               setAnimation(87, 2);
            }
            else
            {
               if(GameController.randomInRange(0, 100) < 50)
               {
                  setAnimation(44, 2);
               }
               else
               {
                  setAnimation(45, 2);
               }
            
            }
            timer = 0;
         
         }
         else
         {
            timer += GameController.frameDelta;
           
         }
      }
      // When an idle animation finishes, the unit returns to state 2.
      if(isAnimReady() && isMovementKey())
      {
         if(isTwoPlayer())
         {
            emitEvent(0x02, facing, 0);
         }
         else
         {
            setAnimation(0x02, 0);
         }
      }

   }

private void clearPending()
   {
      moveTo(393216, 0);
   }

private void tick() {
        // Free camera: the direction keys move the view directly.
        if (GameController.invertFlag) {
            velocityY = 0;
            velocityX = 0;
            // Only one direction moves per tick, checked in the order 3/10, 4/12, 1/8, 2/14. Each
            // step is 5120, which is 20 whole units in 8-bit fixed point.
            if (!GameController.isKeyPressed(3) && !GameController.isKeyPressed(10)) {
                if (!GameController.isKeyPressed(4) && !GameController.isKeyPressed(12)) {
                    if (!GameController.isKeyPressed(1) && !GameController.isKeyPressed(8)) {
                        if (GameController.isKeyPressed(2) || GameController.isKeyPressed(14)) {
                            posY += 5120;
                        }
                    } else {
                        posY -= 5120;
                    }
                } else {
                    posX += 5120;
                }
            } else {
                posX -= 5120;
            }
            // The free camera returns before any physics, so nothing else in this tick runs.
            player.addFlags(16777216);
            return;
        }
        int hit = 0;
        int col = player2.tileX / 18;
        int row = player2.tileY / 18;
        if (isTwoPlayer()) {
            // The blocking check reads player2's tile and velocity, not this unit's. A grid cell
            // is 18 units wide, so tileX / 18 is the column. Two-player mode stops at any single
            // cost-2 cell next to it on either axis. Single-player mode checks only horizontal
            // motion, and only stops at a column of three cost-2 cells at rows row, row-1 and
            // row-2.
            if (player2.velocityX < 0 && getTileCost(col - 1, row) == 2 || player2.velocityX > 0 && getTileCost(col + 1, row) == 2
                    || player2.velocityY < 0 && getTileCost(col, row - 1) == 2 || player2.velocityY > 0 && getTileCost(col, row + 1) == 2) {
                hit = 1;
            }
        } else if (player2.velocityX < 0 && getTileCost(col - 1, row) == 2 && getTileCost(col - 1, row - 1) == 2 && getTileCost(col - 1, row - 2) == 2
                || player2.velocityX > 0 && getTileCost(col + 1, row) == 2 && getTileCost(col + 1, row - 1) == 2 && getTileCost(col + 1, row - 2) == 2) {
            hit = 1;
        }
        if (hit != 0) {
            setSpeedX(0);
            // In two-player mode the unit is pushed back by reversing the previous tick's deltas.
            // lastDeltaX and lastDeltaY must still hold last tick's values here, so they are
            // overwritten only after this point.
            if (isTwoPlayer()) {
                setSpeedX(-lastDeltaX);
                setSpeedY(-lastDeltaY);
            }
        }
        // Recorded after the hit check, so the reversal above always uses the previous tick's
        // values.
        lastDeltaX = velocityX;
        lastDeltaY = velocityY;
        if (GameController.playMode == 3 && player2 == this) {
            if (!isTwoPlayer()) {
                // In game mode 3, a single-player player2 in mode 65536 walks toward its child
                // instead of running the normal state logic.
                if (stateFlags == 65536 && child != null) {
                    setActive(child.posX < posX);
                    setAnimation(8, 0);
                    steerToward(Layout.walkSpeed, child.posX, child.posY);
                    recordHistory();
                    return;
                }
            } else if (child != null && child.kind == 20) {
                steerToward(Layout.walkSpeed, child.posX, child.posY);
                this.facing = directionTo(child.posX - posX, child.posY - posY);
                emitEvent(8, this.facing, 0);
                return;
            }
        }
        if (hasBehavior(16384)) {
            if (GameController.tickCounter > 15) {
                player.addFlags(16777216);
            }
            if (GameController.lockTimer == 0) {
                clearBehavior(16384);
                clearBehavior(2);
            }
        }
        // Modes are whole multiples of 65536 (1 << 16 for 65536 up to 8 << 16 for 524288). In the
        // 393216 switch only states 39 and 40 leave with a plain break. Every other case leaves
        // with "break stateBlock" and skips the stop() and the return to state 0 below the switch.
        stateBlock: {
            if (stateFlags == 393216) {
                if (player2 == this && state != 6) {
                    resolveCollisions();
                }
                if (finalLap) {
                    emitEvent(2, this.facing, 0);
                    shutdown();
                    stop();
                    return;
                }
                switch (state) {
                    case 0:
                        {
                            player2.clearBehavior(2);
                            if (noLiveUnits()) {
                                // Running out of live units ends in state 54 with animation 96 and
                                // stamps lastActionTime.
                                lastActionTime = System.currentTimeMillis();
                                stop();
                                moveTo(393216, 54);
                                setAnimation(96, 2);
                                return;
                            }
                            if (!isNotHit()) {
                                return;
                            }
                            tryIdle();
                            handleIdle();
                            if (phase == 5 && velocityY > 0) {
                                emitEvent(22, this.facing, 2);
                                return;
                            }
                            if (update()) {
                                if (hasBehavior(65536)) {
                                    if (canInteract && state != 40) {
                                        clearBehavior(65536);
                                        stop();
                                        moveTo(393216, 40);
                                        emitEvent(!hasBehavior(262144) ? 135 : 75, this.facing, 2);
                                    }
                                } else {
                                    if (canInteract && state != 2) {
                                        if (focusedActor != null) {
                                            this.facing = directionTo(focusedActor.posX - posX, focusedActor.posY - posY);
                                        }
                                        if (followerUnit == null || !followerUnit.hasBehavior(1)) {
                                            // Sound is initialised lazily before the first play.
                                            // The cue is skipped entirely while followerUnit has
                                            // behavior 1.
                                            if (!GameController.isSoundReady()) {
                                                GameController.initSound();
                                            }
                                            if (debugMode2) {
                                                GameController.startSound(17);
                                            } else {
                                                GameController.startSound(16);
                                            }
                                        }
                                        stop();
                                        moveTo(393216, 2);
                                        if (!debugMode2) {
                                            emitEvent(29, this.facing, 2);
                                        } else {
                                            if (frontRival != null) {
                                                this.facing = directionTo(frontRival.posX - posX, frontRival.posY - posY);
                                            }
                                            // Facings 0 to 3 all emit event 93. Any other facing
                                            // emits nothing.
                                            switch (this.facing) {
                                                case 0:
                                                    emitEvent(93, this.facing, 2);
                                                    break;
                                                case 1:
                                                    emitEvent(93, this.facing, 2);
                                                    break;
                                                case 2:
                                                    emitEvent(93, this.facing, 2);
                                                    break;
                                                case 3:
                                                    emitEvent(93, this.facing, 2);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    if (canInteract && hasBehavior(268435456) && child != null) {
                                        setAnimation(50, -10000);
                                        moveTo(393216, 47);
                                        // The child is given 2000 ms. State 47 adds 1000 ms for
                                        // each tick that shouldExtendTimer() and canInteract both
                                        // hold.
                                        child.timer = 2000L;
                                    }
                                    if (canInteract && hasBehavior(536870912) && child != null) {
                                        child.clearTarget();
                                        this.facing = child.facing;
                                        emitEvent(48, this.facing, 0);
                                        moveTo(393216, 48);
                                        // Child state 1003 marks it as carried. On release, state
                                        // 48 sets it to 1000, and the follower in state 204 checks
                                        // for 1000.
                                        child.state = 1003;
                                    }
                                    // Behavior 512 set here is read on landing in mode 131072.
                                    // There it is cleared and control switches to cursorUnit.
                                    if ((isActive2() || canInteract) && hasBehavior(64) && isTwoPlayer()) {
                                        GameController.clearKeyStates();
                                        stop();
                                        // Shift binds looser than minus, so this is (bounds[3] -
                                        // bounds[1]) << 8. It moves the unit down by its own box
                                        // height in fixed point. Example: bounds[1] = 100 and
                                        // bounds[3] = 130 give 30 << 8 = 7680.
                                        posY += bounds[3] - bounds[1] << 8;
                                        tryAction(131072, 103, 0);
                                        addBehavior(512);
                                    }
                                    // The activeCommander == null guard keeps the handover below
                                    // from running while a commander exists. The handover sets
                                    // activeCommander itself.
                                    if (activeCommander == null && isHeavyUnit() && phase == 4) {
                                        if (!hasBehavior(131072) && !hasBehavior(1073741824)) {
                                            clearTarget();
                                        } else if (hasBehavior(131072)) {
                                            // The target counts as near the top when its box top
                                            // sits within a quarter screen height of the camera.
                                            // Example: screenHeight 320 gives a threshold of 80.
                                            if (lastTarget.bounds[1] - cameraY < Layout.screenHeight / 4) {
                                                followWithOffset(lastTarget, 20, 0, 1);
                                            } else {
                                                followWithOffset(lastTarget, 19, 0, 1);
                                            }
                                        } else {
                                            followWithOffset(lastTarget, 21, 0, 1);
                                        }
                                        // Control passes to cursorUnit in single-player mode and
                                        // to lastTarget in two-player mode. The new player2
                                        // restarts in state 0, and a commander sprite with a 5000
                                        // timer is spawned at its position.
                                        if (dirty2 && GameController.difficulty > 2 && (hasBehavior(131072) || hasBehavior(1073741824))) {
                                            clearTarget();
                                            if (!isTwoPlayer()) {
                                                cursorUnit.moveTo(393216, 0);
                                                cursorUnit.emitEvent(2, this.facing, 0);
                                                player2 = cursorUnit;
                                                cachedTarget = cursorUnit;
                                            } else {
                                                lastTarget.moveTo(393216, 0);
                                                lastTarget.emitEvent(2, this.facing, 0);
                                                player2 = lastTarget;
                                                cachedTarget = lastTarget;
                                            }
                                            (activeCommander = createSprite(15, 6, player2.tileX, player2.bounds[1], 0, 0)).setTimer(5000);
                                        }
                                    }
                                }
                            }
                            break stateBlock;
                        }
                    case 2:
                    case 3:
                    case 4:
                        if (isAnimReady()) {
                            // queuedAction is -1 when empty. It is consumed only while behavior
                            // 32768 is set. Otherwise the unit returns to state 0. 32768 is
                            // cleared either way, so a queued action is honoured at most once per
                            // animation.
                            if (queuedAction != -1 && hasBehavior(32768)) {
                                emitEvent(queuedAction, this.facing, 2);
                                queuedAction = -1;
                            } else {
                                moveTo(393216, 0);
                            }
                            clearBehavior(32768);
                        }
                        break stateBlock;
                    case 5:
                        player2.addBehavior(2);
                        player2.stop();
                        // The isStateInRange(41) guard keeps event 41 and music 15 from restarting
                        // on every tick of state 5.
                        if (!isStateInRange(41)) {
                            GameController.startSound(15);
                            emitEvent(41, this.facing, 2);
                        }
                        if (isAnimReady()) {
                            moveTo(393216, 0);
                        }
                        break stateBlock;
                    case 8:
                        if (isAnimReady()) {
                            moveTo(393216, 0);
                        }
                        break stateBlock;
                    case 19:
                        if (phase != 5) {
                            moveTo(393216, 0);
                            emitEvent(2, this.facing, 0);
                        }
                        break stateBlock;
                    case 21:
                        advanceClock();
                        break stateBlock;
                    case 29:
                        // Events 136 and 78 are issued only when neither is already running, so
                        // the animation is not restarted each tick.
                        if (!isStateInRange(136) && !isStateInRange(78)) {
                            if (!hasBehavior(262144)) {
                                emitEvent(136, this.facing, 2);
                            } else {
                                emitEvent(78, this.facing, 2);
                            }
                        }
                        if (isAnimReady()) {
                            moveTo(393216, 0);
                        }
                        break stateBlock;
                    case 39:
                        break;
                    case 40:
                        // The guard spawns only once, while guardTarget is null, and only if the
                        // attack box has horizontal extent. Clearing 262144 at the end means the
                        // next spawn uses sprite 106 and state 1001 instead of 107 and 1004.
                        if (attackBox[0] != attackBox[2] && guardTarget == null) {
                            (guardTarget = createSprite(50, !hasBehavior(262144) ? 106 : 107, attackBox[0], bounds[3], 0, 0)).stop();
                            guardTarget.moveTo(0, !hasBehavior(262144) ? 1001 : 1004);
                            guardTarget.counters[3] = bounds[3];
                            // Facings 2, 4 and 6 become facing 2 with flag 1 set. Facings 3, 5 and
                            // 7 become facing 3 with flag 1 cleared. Both groups store in
                            // counters[4] the drop from the attack box top to this unit's bottom.
                            // Facings 0 and 1 take the box top as tileY and this unit's left edge
                            // in counters[2]. Any other facing leaves the guard as created.
                            if (this.facing != 2 && this.facing != 4 && this.facing != 6) {
                                if (this.facing != 3 && this.facing != 5 && this.facing != 7) {
                                    if (this.facing == 1) {
                                        guardTarget.facing = 1;
                                        guardTarget.tileY = attackBox[1];
                                        guardTarget.counters[2] = bounds[0];
                                    } else if (this.facing == 0) {
                                        guardTarget.facing = 0;
                                        guardTarget.tileY = attackBox[1];
                                        guardTarget.counters[2] = bounds[0];
                                    }
                                } else {
                                    guardTarget.facing = 3;
                                    guardTarget.clearFlags(1);
                                    guardTarget.counters[4] = bounds[3] - attackBox[1];
                                }
                            } else {
                                guardTarget.facing = 2;
                                guardTarget.addFlags(1);
                                guardTarget.counters[4] = bounds[3] - attackBox[1];
                            }
                            // Positions are tileX and tileY in fixed point with 8 fraction bits. A
                            // tileX of 50 gives posX = 12800.
                            guardTarget.posX = guardTarget.tileX << 8;
                            guardTarget.posY = guardTarget.tileY << 8;
                            guardTarget.setAnimation(!hasBehavior(262144) ? 106 : 107, 0);
                            guardTarget.addFlags(4);
                            guardTarget.layer2 = 101;
                            // Attribute slot 7 moves from player2 to the spawned guard. player2 is
                            // left holding -1.
                            guardTarget.attributes[7] = player2.attributes[7];
                            player2.attributes[7] = -1;
                            guardTarget.updateBox();
                            clearBehavior(262144);
                        }
                        break;
                    case 47:
                        if (shouldExtendTimer() && canInteract) {
                            child.timer += 1000L;
                        }
                        break stateBlock;
                    case 48:
                        if (!canInteract && child != null) {
                            if (!hasBehavior(32)) {
                                if (phase == 5 && velocityY > 0) {
                                    this.facing = 1;
                                    tryAction(393216, 19, 0);
                                    return;
                                }
                                int dir;
                                // Only input along the facing axis moves the carry. Facings 2 and
                                // 3 use hidden (negative x) and accelHeld (positive x). Facings 0
                                // and 1 use dirty (negative y) and blocked (positive y). With no
                                // such input, event 93 plays and the unit stands still.
                                if (((dir = this.facing) != 3 && dir != 2 || !hidden && !accelHeld) && (dir != 0 && dir != 1 || !dirty && !blocked)) {
                                    emitEvent(93, this.facing, 0);
                                    setSpeedX(0);
                                    setSpeedY(0);
                                } else {
                                    if (hidden && (dir == 2 || dir == 3)) {
                                        setSpeedX(-Layout.carrySpeed);
                                        setSpeedY(0);
                                    } else if (accelHeld && (dir == 2 || dir == 3)) {
                                        setSpeedX(Layout.carrySpeed);
                                        setSpeedY(0);
                                    } else if (dirty && (dir == 0 || dir == 1)) {
                                        setSpeedX(0);
                                        setSpeedY(-Layout.carrySpeed);
                                    } else if (blocked && (dir == 0 || dir == 1)) {
                                        setSpeedX(0);
                                        setSpeedY(Layout.carrySpeed);
                                    }
                                    int nextAction;
                                    // State 18 is used when moving with the facing direction and
                                    // 48 when moving against it. Example: facing 2 with velocityX
                                    // > 0 gives 18.
                                    if (dir == 2 && velocityX > 0 || dir == 3 && velocityX < 0 || dir == 0 && velocityY > 0 || dir == 1 && velocityY < 0) {
                                        nextAction = 18;
                                    } else {
                                        nextAction = 48;
                                    }
                                    // The event is re-emitted only when the resolved animation
                                    // differs, so a running animation is not restarted every tick.
                                    if (adjustForStep(nextAction, dir) != animation.animId) {
                                        emitEvent(nextAction, dir, 0);
                                    }
                                }
                                // The child copies this unit's velocity so the two move as one.
                                child.velocityX = velocityX;
                                child.velocityY = velocityY;
                            }
                        } else {
                            // This runs when canInteract is set or when there is no child. The
                            // child, if any, is set to state 1000 and then dropped.
                            emitEvent(2, this.facing, 0);
                            moveTo(393216, 0);
                            if (child != null) {
                                child.state = 1000;
                            }
                            child = null;
                        }
                        // Behavior 32 skips carry movement for only one tick, because it is
                        // cleared here on every tick of state 48.
                        clearBehavior(32);
                        break stateBlock;
                    case 51:
                        if (isAnimReady()) {
                            moveTo(393216, 52);
                            emitEvent(100, this.facing, 0);
                        }
                        break stateBlock;
                    case 52:
                        if (!isFinished) {
                            moveTo(393216, 53);
                            emitEvent(103, this.facing, 2);
                        }
                        break stateBlock;
                    case 53:
                        if (isAnimReady()) {
                            moveTo(393216, 0);
                        }
                        break stateBlock;
                    case 54:
                        advanceClock();
                        break stateBlock;
                    default:
                        break stateBlock;
                }
                // Only states 39 and 40 reach this point. The unit is halted every tick. Once the
                // animation ends, control goes back to player2 in state 0 and the carried child is
                // released.
                stop();
                if (isAnimReady()) {
                    player2.moveTo(393216, 0);
                    child = null;
                }
            } else if (stateFlags == 524288) {
                switch (state) {
                    case 14:
                        if (advanceAlongPath()) {
                            stop();
                            if (!player2.hasFlag(4)) {
                                posY += bounds[3] - bounds[1] << 8;
                                tryAction(131072, 103, 0);
                                break;
                            }
                            moveTo(524288, 15);
                        }
                        break;
                    case 15:
                        handleIdle();
                        if (player2.hasFlag(4) && Layout.followMode < 0) {
                            computePath(this, player2.tileX, player2.tileY, player2);
                            if (lastIndex >= 0) {
                                // A non-negative lastIndex means computePath found a path. It is
                                // stepped back by one before the first advance.
                                lastIndex--;
                                advanceAlongPath();
                                moveTo(524288, 14);
                            }
                            break;
                        }
                        if (!isMovementKey()) {
                            emitEvent(2, this.facing, 0);
                        }
                        break;
                    case 16:
                        animation.play(player2.animation.animId, 1);
                        // The mirrored frame is clamped to this unit's own animation. A frame past
                        // its end restarts at 0.
                        if (player2.animation.frame >= animation.frameCount()) {
                            animation.setFrame(0);
                        } else {
                            animation.setFrame(player2.animation.frame);
                        }
                        setActive(player2.isActive());
                        if (moveAway(player2.posX, player2.posY, Layout.followDistance, applyPhase(Layout.followDistance))) {
                            moveTo(524288, 17);
                        }
                        break;
                    case 17:
                        animation.play(player2.animation.animId, 1);
                        if (player2.animation.frame >= animation.frameCount()) {
                            animation.setFrame(0);
                        } else {
                            animation.setFrame(player2.animation.frame);
                        }
                        posX = player2.posX;
                        posY = player2.posY + applyPhase(Layout.followStep);
                        setActive(player2.isActive());
                        break;
                    case 49:
                        if (player2.state != 48) {
                            emitEvent(2, this.facing, 0);
                            moveTo(524288, 15);
                            break;
                        }
                        if (animation.animId != player2.animation.animId) {
                            setAnimation(player2.animation.animId, 0);
                        }
                        // While player2 carries along facing 0 or 1, only y is tracked. Any other
                        // facing tracks only x.
                        if (this.facing != 0 && this.facing != 1) {
                            posX = player2.posX;
                            break;
                        }
                        posY = player2.posY;
                        break;
                    case 50:
                        if (Layout.followMode >= 0 && activeCommander == null) {
                            followWithOffset(cursorUnit, 0, 0, 1);
                            if (dirty2) {
                                clearTarget();
                                cursorUnit.stop();
                                if (!isTwoPlayer()) {
                                    cursorUnit.moveTo(393216, 0);
                                    player2 = cursorUnit;
                                    cachedTarget = cursorUnit;
                                } else {
                                    lastTarget.moveTo(393216, 0);
                                    player2 = lastTarget;
                                    cachedTarget = lastTarget;
                                }
                                (activeCommander = createSprite(15, 6, player2.tileX, player2.bounds[1], 0, 0)).setTimer(5000);
                            }
                        }
                        if (Layout.followMode < 0) {
                            clearTarget();
                        }
                        break;
                    default:
                        break;
                }
            } else if (stateFlags == 458752) {
                switch (state) {
                    case 100:
                        // idleTicks is set to 6 before the range check and reset to 0 after.
                        idleTicks = 6;
                        if (idleTicks > 5 && idleTicks <= 20) {
                            moveTo(458752, 101);
                            emitEvent(54, this.facing, 2);
                            // Difficulty 2 uses hardDashSpeed. Facings other than 2 and 3 dash
                            // vertically, with negative y when facing up (facing 0).
                            int pushSpeed = GameController.difficulty == 2 ? Layout.hardDashSpeed : Layout.dashSpeed;
                            if (this.facing != 2 && this.facing != 3) {
                                setSpeedY(isZero(this.facing) ? -pushSpeed : pushSpeed);
                            } else {
                                if (player2.carrier != null && player2.carrier.hasBehavior(32)) {
                                    // A horizontal dash is quartered while player2's carrier has
                                    // behavior 32. Example: 1024 becomes 256.
                                    pushSpeed /= 4;
                                }
                                setSpeedX(isActive() ? -pushSpeed : pushSpeed);
                            }
                        } else {
                            clearPending();
                        }
                        idleTicks = 0;
                        break;
                    case 101:
                        idleBlock: {
                            // The early exit waits until this unit's own animation is past frame 1
                            // and player2's current frame carries a marker (markerAt >= 0).
                            if (animation.frame > 1 && player2.animation.sheet.boxIndex(player2.animation.animId, player2.animation.frame) >= 0) {
                                stop();
                                // Besides canSwitchSide(), the switch is also allowed when countC
                                // is 2 while facing 2, or when countD is 2 while facing 3.
                                if (canSwitchSide() || countC == 2 && this.facing == 2 || countD == 2 && this.facing == 3) {
                                    lastActionTime = System.currentTimeMillis();
                                    moveTo(393216, 21);
                                    emitEvent(125, this.facing, 2);
                                    break idleBlock;
                                }
                            }
                            // This plain break leaves the switch and skips the stop() at the end
                            // of the block. While the animation runs, the dash keeps its speed.
                            // stop() runs only after "break idleBlock" or once the animation is
                            // done.
                            if (!isAnimReady()) {
                                break;
                            }
                            if (!canSwitchSide()) {
                                moveTo(393216, 0);
                            }
                        }
                        stop();
                        break;
                    default:
                        break;
                }
            }
        }
        // A unit with flag 4 keeps only its carrier check and skips all movement below. The
        // carrier is dropped once the previous box stops overlapping it or the unit leaves mode
        // 393216.
        if (hasFlag(4)) {
            if (carrier != null && (!rectsOverlap(lastBounds, carrier.bounds) || stateFlags != 393216)) {
                carrier = null;
            }
            return;
        }
        if (noLiveUnits()) {
            addBehavior(2);
        }
        // Obstacle steering is skipped in state 107 and while controllingEntity has behavior 2.
        if (state != 107 && (controllingEntity == null || !controllingEntity.hasBehavior(2))) {
            steerAroundObstacles(true);
        }
        if (stateFlags == 65536) {
            if (finalLap) {
                setAnimation(2, 0);
                shutdown();
                stop();
                return;
            }
            switch (state) {
                case 0:
                    {
                        if (noLiveUnits()) {
                            lastActionTime = System.currentTimeMillis();
                            stop();
                            moveTo(65536, 54);
                            setAnimation(96, 2);
                            return;
                        }
                        if (phase != 5 && phase != 6) {
                            handleIdle();
                        }
                        if (!isNotHit()) {
                            return;
                        }
                        if (tryUseAbility()) {
                            return;
                        }
                        if (tryAlignTurn()) {
                            return;
                        }
                        // A jump is refused while riding a carrier of kind 11. Unless hidden2,
                        // isHidden or ducking is set, a jump starts facing right only when
                        // grounded is set. isHidden or ducking forces a left-facing jump.
                        if (isActive2() && (carrier == null || carrier.kind != 11)) {
                            if (!isHidden && !ducking) {
                                if (grounded || hidden2) {
                                    setActive(false);
                                }
                            } else {
                                setActive(true);
                            }
                            tryAction(65536, 23, 0);
                            return;
                        }
                        tryAdvance();
                        if (shouldTurnLeft()) {
                            tryAction(65536, 1, 0);
                        } else if (shouldTurnRight()) {
                            setActive(!isActive());
                        }
                        if (state == 0) {
                            setSpeedX(0);
                            setSpeedY(0);
                        }
                        if (hasBehavior(128)) {}
                        break;
                    }
                case 1:
                case 12:
                case 13:
                    {
                        if (tryUseAbility()) {
                            return;
                        }
                        if (tryAlignTurn()) {
                            return;
                        }
                        // A unit already in state 13 keeps its momentum and skips steering until
                        // velocityX reaches 0.
                        if (state != 13 || velocityX == 0) {
                            int speed = Layout.walkSpeed;
                            if (hasBehavior(128)) {
                                speed = Layout.runSpeed;
                            }
                            // On phase 5 while facing left, or phase 6 while facing right, the cap
                            // drops to slopeSpeed and any faster velocity is clamped to it.
                            if (phase == 5 && isActive() || phase == 6 && !isActive()) {
                                speed = Layout.slopeSpeed;
                                if (Math.abs(velocityX) > speed) {
                                    setSpeedX(isActive() ? -speed : speed);
                                }
                            }
                            if (shouldTurnLeft()) {
                                int accel = Layout.walkAccel;
                                if (hasBehavior(128)) {
                                    accel = Layout.doubleTileWidth;
                                }
                                // Behavior 128 accelerates by Layout.doubleTileWidth instead of
                                // walkAccel and uses animation 84 instead of 8.
                                velocityX = decelerateClamped(velocityX, accel, speed, isActive());
                                if (hasBehavior(128)) {
                                    setAnimation(84, 0);
                                } else {
                                    setAnimation(8, 0);
                                }
                            } else if (shouldTurnRight()) {
                                velocityX = -velocityX;
                                setActive(!isActive());
                            } else if (Math.abs(velocityX) >= speed) {
                                tryAction(65536, 13, 0);
                            } else {
                                tryAction(65536, 0, 0);
                            }
                        }
                        tryAdvance();
                        updateSpeed();
                        break;
                    }
                case 2:
                case 3:
                case 4:
                    {
                        if (isAnimReady()) {
                            if (queuedAction != -1 && hasBehavior(32768)) {
                                queuedAction = -1;
                                // This branch clears queuedAction and runs jumpTarget, so the
                                // queued value itself is not used in this mode.
                                runAction(jumpTarget, 0);
                            } else {
                                tryAction(65536, 0, 0);
                            }
                            clearBehavior(32768);
                        }
                        tryAdvance();
                        break;
                    }
                case 9:
                    // When the cell under the unit costs 0 or less, the last horizontal step is
                    // undone. This unit and its child both stop, so state 9 needs a non-null
                    // child.
                    if (getTileCost(tileX / 18, (tileY + 1) / 18) <= 0) {
                        posX -= applyPhase(velocityX);
                        setSpeedX(0);
                        child.setSpeedX(0);
                    }
                    break;
                case 24:
                    {
                        if (noLiveUnits()) {
                            tryAction(65536, 0, 0);
                            return;
                        }
                        if (!isHidden && !ducking) {
                            if (grounded || hidden2) {
                                setActive(false);
                            }
                        } else {
                            setActive(true);
                        }
                        if (!isActive2()) {
                            tryAction(65536, 25, 0);
                        }
                        tryAdvance();
                        break;
                    }
                case 42:
                    if (!isFinished) {
                        tryAction(65536, 43, 0);
                    }
                    break;
                case 43:
                    if (tryAlignTurn()) {
                        // Behavior 524288 marks the run for resumption. Landing in mode 131072
                        // clears it and returns to state 43.
                        addBehavior(524288);
                        return;
                    }
                    // When blocked ahead without behavior 128, the run ends in state 46.
                    if (isBlockedAhead() && !hasBehavior(128)) {
                        tryAction(65536, 46, 0);
                        return;
                    }
                    if (shouldTurnRight()) {
                        tryAction(65536, 44, 0);
                    } else {
                        velocityX = decelerateClamped(velocityX, Layout.doubleTileWidth, Layout.runSpeed, isActive());
                    }
                    if (tryAdvance()) {
                        addBehavior(524288);
                    }
                    break;
                case 54:
                case 55:
                    advanceClock();
                    // State 55 settles into 54, with animation 96, once phaseB reaches 2.
                    if (state == 55 && phaseB == 2) {
                        stop();
                        moveTo(65536, 54);
                        setAnimation(96, 2);
                    }
                    break;
                default:
                    break;
            }
            // This hit response skips states that are already hit, transition or end states. That
            // keeps it from firing again while one of them plays.
            if (canInteract && state != 18 && state != 2 && state != 3 && state != 4 && state != 43 && state != 41 && state != 46 && state != 44
                    && state != 20 && state != 47 && state != 55 && state != 54) {
                checkCollisions();
                if (!GameController.isSoundReady()) {
                    GameController.initSound();
                }
                GameController.startSound(13);
                // pauseOnHit sleeps the calling thread for 200 ms, which holds up the tick. An
                // interrupt only cuts the pause short.
                if (GameController.pauseOnHit) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ex) {
                    }
                }
                tryAction(65536, 2, 0);
            }
            // These run after the state switch, so lift and float override any vertical speed the
            // state set. Phase 9 ends floating, and behavior 128 suspends it.
            if (hasBehavior(8388608)) {
                velocityY = Layout.liftSpeed;
            }
            if (hasBehavior(16777216)) {
                if (phase == 9) {
                    clearBehavior(16777216);
                } else if (!hasBehavior(128)) {
                    velocityY = Layout.floatSpeed;
                }
            }
        } else if (stateFlags == 131072) {
            if (tryUseAbility()) {
                return;
            }
            // Landing on phase 5 or 6 while airborne cancels into walking state 1 with no
            // horizontal speed.
            if (phase == 5 || phase == 6) {
                tryAction(65536, 1, 0);
                setSpeedX(0);
                velocityX = 0;
                return;
            }
            switch (state) {
                case 45:
                case 101:
                case 102:
                case 103:
                case 110:
                    {
                        int accel;
                        if (kind == 2) {
                            accel = Layout.heavyGravity;
                        } else {
                            accel = Layout.gravity;
                        }
                        // The low 16 bits of actionFlags hold the action id, so 109 is compared
                        // without the high bits. Kind 2 falls with heavyGravity. Action 109 and
                        // behavior 8 use fastGravity.
                        if ((actionFlags & 0xffff) == 109 || hasBehavior(8)) {
                            accel = Layout.fastGravity;
                        }
                        // States 110 and 45, or a unit that is hit, get gravity only, with no
                        // input.
                        if (isNotHit() && state != 110 && state != 45) {
                            if (dirty || locked || cleared || boostHeld) {
                                accel = Layout.fastGravity;
                            }
                            velocityY += accel;
                            int speed = isActive() ? Layout.airDrift : -Layout.airDrift;
                            if (isNotHit() && !hasBehavior(4096)) {
                                // Inputs locked and cleared force the facing. locked turns a
                                // right-facing unit around, and cleared turns a left-facing one. A
                                // pushed direction first gets a speed floor of minAirSpeed.
                                if (!shouldTurnLeft() && (!locked || !isActive()) && (!cleared || isActive())) {
                                    if (shouldTurnRight() || locked && !isActive() || cleared && isActive()) {
                                        setActive(!isActive());
                                        setSpeedX(0);
                                    }
                                } else {
                                    if (Math.abs(velocityX) < Layout.minAirSpeed) {
                                        velocityX = isActive() ? -Layout.minAirSpeed : Layout.minAirSpeed;
                                    }
                                    speed = isActive() ? Layout.airBoost : -Layout.airBoost;
                                }
                            }
                            // Air drift applies only in states 102 and 103. If the result points
                            // against the facing, it is zeroed, so drift cannot reverse direction
                            // in the air.
                            if (state == 102 || state == 103) {
                                setSpeedX(velocityX + speed);
                                if (isActive() && velocityX > 0 || !isActive() && velocityX < 0) {
                                    setSpeedX(0);
                                }
                            }
                        } else {
                            velocityY += accel;
                        }
                        // The clamp covers both the input and the no-input path.
                        if (velocityY > Layout.maxFallSpeed) {
                            velocityY = Layout.maxFallSpeed;
                        }
                        if (tryWithdraw()) {
                            if (hasBehavior(512)) {
                                clearBehavior(512);
                                switchPlayer(cursorUnit);
                            }
                            if (hasBehavior(524288)) {
                                clearBehavior(524288);
                                tryAction(65536, 43, 536870912);
                                break;
                            }
                            // Clearing behavior 8 on landing also frees a follower held in
                            // behavior 67108864.
                            if (hasBehavior(8)) {
                                clearBehavior(8);
                            }
                            // Only player2 changes state on landing. Any other unit stays in its
                            // air state.
                            if (player2 == this) {
                                if (shouldTurnLeft()) {
                                    tryAction(65536, 1, 536870912);
                                    break;
                                }
                                tryAction(131072, 105, 0);
                            }
                        }
                        break;
                    }
                case 105:
                    {
                        if (tryAlignTurn()) {
                            return;
                        }
                        // With no input held, landing counts as a hit when canInteract is set. Any
                        // held input turns it into walking state 1.
                        if (!attacking && !dashing && !shouldTurnLeft()) {
                            if (canInteract) {
                                GameController.startSound(13);
                                if (GameController.pauseOnHit) {
                                    try {
                                        Thread.sleep(200L);
                                    } catch (InterruptedException ex) {
                                    }
                                }
                                tryAction(65536, 2, 0);
                                checkCollisions();
                            }
                            break;
                        }
                        tryAction(65536, 1, 0);
                        break;
                    }
                case 106:
                    if (isAnimReady()) {
                        // When the animation ends, the unit snaps to the bottom centre of its box.
                        // Example: bounds 100 to 120 with bottom 200 give tileX 110 and posX
                        // 28160.
                        tileX = bounds[0] + bounds[2] >> 1;
                        tileY = bounds[3];
                        setPosition(tileX << 8, tileY << 8);
                    }
                    break;
                case 109:
                    if (noLiveUnits()) {
                        lastActionTime = System.currentTimeMillis();
                        stop();
                        moveTo(65536, 54);
                        setAnimation(96, 2);
                        return;
                    }
                    break;
                default:
                    break;
            }
        } else if (stateFlags == 196608) {
            switch (state) {
                case 0:
                    // Every exit from this mode into another one first lowers posY by the box
                    // height, as at line 272.
                    if (tryAlignTurn()) {
                        posY += bounds[3] - bounds[1] << 8;
                        return;
                    }
                    if (isActive2()) {
                        posY += bounds[3] - bounds[1] << 8;
                        tryAction(131072, 102, 0);
                        return;
                    }
                    if (shouldTurnLeft()) {
                        tryAction(196608, 1, 0);
                        break;
                    }
                    if (shouldTurnRight()) {
                        setActive(!isActive());
                    }
                    break;
                case 1:
                    {
                        if (tryAlignTurn()) {
                            posY += bounds[3] - bounds[1] << 8;
                            return;
                        }
                        if (shouldTurnLeft()) {
                            velocityX = isActive() ? -Layout.crawlSpeed : Layout.crawlSpeed;
                            break;
                        }
                        tryAction(196608, 0, 0);
                        break;
                    }
                case 26:
                    if (tryAlignTurn()) {
                        posY += bounds[3] - bounds[1] << 8;
                        return;
                    }
                    if (tryWithdraw() && (controllingEntity == null || !controllingEntity.hasBehavior(2))) {
                        posY += bounds[3] - bounds[1] << 8;
                        tryAction(65536, 0, 0);
                        return;
                    }
                    break;
                case 27:
                case 33:
                    if (tryAlignTurn()) {
                        return;
                    }
                    if (!attacking && !hidden) {
                        if (dashing || accelHeld) {
                            setActive(true);
                        }
                    } else {
                        setActive(false);
                    }
                    // State 33 reacts to vertical input and moves to 34 or 35. Only state 27
                    // falls, by hangGravity each tick, up to maxFallSpeed.
                    if (state == 33) {
                        if (!debugMode3 && !dirty) {
                            if (chasing || blocked) {
                                tryAction(196608, 35, 0);
                            }
                        } else {
                            tryAction(196608, 34, 0);
                        }
                    }
                    if (state != 33) {
                        velocityY += Layout.hangGravity;
                        if (velocityY > Layout.maxFallSpeed) {
                            velocityY = Layout.maxFallSpeed;
                        }
                    }
                    break;
                case 32:
                    if (tryAlignTurn()) {
                        return;
                    }
                    break;
                case 34:
                case 35:
                    // States 34 and 35 go back to 33 once no vertical input is held.
                    if (!debugMode3 && !dirty && !chasing && !blocked) {
                        tryAction(196608, 33, 0);
                    }
                    break;
                default:
                    break;
            }
        } else if (stateFlags == 262144) {
            switch (state) {
                case 20:
                    // Except when leftTile is 4 or 2, the climb can be cut short by tryAlignTurn()
                    // while burning or active is set.
                    if (leftTile != 4 && leftTile != 2 && (burning || active) && tryAlignTurn()) {
                        return;
                    }
                    if (!debugMode3 && !dirty) {
                        if (!chasing && !blocked) {
                            setAnimation(46, 0);
                            stop();
                            break;
                        }
                        setAnimation(47, 0);
                        // Climbing with chasing or blocked drops into falling state 103 when phase
                        // is at least 1, unless phaseB is 8.
                        if (phase >= 1 && phaseB != 8) {
                            tryAction(131072, 103, 0);
                            break;
                        }
                        setSpeedY(Layout.climbSpeed);
                        break;
                    }
                    setAnimation(47, 0);
                    // leftTile 8 keeps climbing with negative y. leftTile 4 or 2 ends the climb in
                    // state 36 and sets the sign bit (1 << 31) as a behavior.
                    if (leftTile != 8) {
                        if (leftTile != 4 && leftTile != 2) {
                            break;
                        }
                        tryAction(262144, 36, 0);
                        addBehavior(Integer.MIN_VALUE);
                        break;
                    }
                    setSpeedY(-Layout.climbSpeed);
                    break;
                default:
                    break;
            }
        } else if (stateFlags == 327680) {
            // While behavior 67108864 is set, the follower waits for animation 131 to end. It is
            // released only when overlapping player2 while player2 is grounded or in state 105 and
            // lacks behavior 8.
            if (hasBehavior(67108864)) {
                if (animation.animId == 131) {
                    if (isAnimReady()) {
                        setAnimation(2, 0);
                    }
                    return;
                }
                stop();
                if (animation.animId != 2) {
                    setAnimation(2, 0);
                }
                if (rectsOverlap(bounds, player2.bounds) && (player2.stateFlags == 65536 || player2.stateFlags == 131072 && player2.state == 105) && !player2.hasBehavior(8)) {
                    clearBehavior(67108864);
                }
                return;
            }
            switch (state) {
                case 200:
                    handleIdle();
                    if (player2.animation.animId == 52) {
                        setAnimation(52, 0);
                    } else if (player2.animation.animId != 62 && player2.animation.animId != 64) {
                        setAnimation(2, 0);
                    } else {
                        setAnimation(62, 0);
                    }
                    // The follower starts walking once the horizontal gap exceeds the scaled
                    // followStep and nothing blocks it. Animation 62 pairs with 64, and any other
                    // animation pairs with 5.
                    if (Math.abs(posX - getNextX()) > applyPhase(Layout.followStep) && !isPathBlocked() && !isBlockedAhead() && !isBetweenTargets()) {
                        moveTo(327680, 201);
                        if (animation.animId == 62) {
                            setAnimation(64, 0);
                        } else {
                            setAnimation(5, 0);
                        }
                    } else {
                        setActive(!player2.isActive());
                    }
                    if (player2.hasBehavior(8388608)) {
                        velocityY = Layout.liftSpeed;
                    }
                    if (hasBehavior(16777216)) {
                        // Any phase of 0 or more ends floating for the follower.
                        if (phase >= 0) {
                            clearBehavior(16777216);
                        } else if (!player2.hasBehavior(128)) {
                            velocityY = Layout.floatSpeed;
                        }
                    }
                    if (player2.hasBehavior(4)) {
                        player2.follow(player2, 0);
                        // On grab, player2 drops into air state 100 with behavior 8. The follower
                        // snaps to player2, plays 131 and holds behavior 67108864 until the
                        // release above.
                        if (dirty2 && animation.animId != 131) {
                            player2.clearTarget();
                            player2.tryAction(131072, 100, 0);
                            player2.addBehavior(8);
                            setActive(player2.isActive());
                            setPosition(player2.posX, player2.posY);
                            setAnimation(131, 2);
                            addBehavior(67108864);
                        }
                    }
                    break;
                case 201:
                    {
                        // Facing is set toward the next x before moving. Arrival, or any blockage,
                        // returns the follower to idle state 200.
                        setActive(getNextX() < posX);
                        boolean ready;
                        if (!isPathBlocked() && !isBlockedAhead() && !isBetweenTargets()) {
                            ready = moveAway(getNextX(), posY, Layout.followStep, applyPhase(Layout.followStep));
                        } else {
                            ready = true;
                        }
                        if (ready) {
                            stop();
                            moveTo(327680, 200);
                            if (animation.animId == 64) {
                                setAnimation(62, 0);
                            } else {
                                setAnimation(2, 0);
                            }
                        }
                        if (0 > Layout.followMargin + 2560) {
                        }
                        break;
                    }
                case 202:
                    setAnimation(12, 2);
                    setActive(player2.posX < posX);
                    if (moveAway(player2.posX, player2.posY, Layout.followDistance, applyPhase(Layout.followDistance))) {
                    }
                    break;
                case 203:
                    animation.play(player2.animation.animId, 1);
                    if (player2.animation.frame >= animation.frameCount()) {
                        animation.setFrame(0);
                    } else {
                        animation.setFrame(player2.animation.frame);
                    }
                    posX = player2.posX;
                    posY = player2.posY;
                    setActive(player2.isActive());
                    if (player2.stateFlags == 131072) {
                    }
                    break;
                case 204:
                    if (player2.carrier != null) {
                        // The follower stands beside player2's carrier, past its right edge when
                        // player2 faces left and past its left edge otherwise. Example: right edge
                        // 300 and a box width of 20 give (300 + 10) << 8 = 79360.
                        int halfWidth = bounds[2] - bounds[0] >> 1;
                        int targetX;
                        if (player2.isActive()) {
                            targetX = player2.carrier.bounds[2] + halfWidth << 8;
                        } else {
                            targetX = player2.carrier.bounds[0] - halfWidth << 8;
                        }
                        // debugMode leaves the follower's y untouched.
                        if (!debugMode) {
                            posY = player2.carrier.posY;
                        }
                        // The follower snaps once within twice the scaled followStep.
                        if (Math.abs(targetX - posX) < applyPhase(Layout.followStep) << 1) {
                            posX = targetX;
                            stop();
                            setActive(player2.isActive());
                            // Carrier state 1000 is the released state set in state 48.
                            if (player2.carrier.state == 1000) {
                                setAnimation(2, 2);
                                break;
                            }
                            posX = targetX;
                            setActive(player2.isActive());
                            if (isGroundType(phase) && isActive() || isWallType(phase) && !isActive() || phase < 1) {
                                setAnimation(5, 0);
                                break;
                            }
                            setAnimation(48, 0);
                            break;
                        }
                        moveAway(targetX, player2.carrier.posY, Layout.followStep, applyPhase(Layout.followStep));
                        setAnimation(5, 0);
                        break;
                    }
                    stop();
                    setAnimation(2, 0);
                    break;
                case 208:
                    // The follower uses animation 62 while player2 is in mode 196608, and 2
                    // otherwise.
                    if (isAttackReady()) {
                        if (player2.stateFlags == 196608) {
                            setAnimation(62, 0);
                            break;
                        }
                        setAnimation(2, 0);
                    }
                    break;
                case 209:
                    if (moveAway(historyX(0), historyY(0), Layout.followStep, applyPhase(Layout.followStep))) {
                        setPosition(historyX(0), historyY(0));
                        if (animation.animId != 64 && animation.animId != 62) {
                            setAnimation(2, 0);
                        } else {
                            setAnimation(62, 0);
                        }
                        // A negative offset settles when above -95, and a positive one when above
                        // 5. Example: -90 gives 10, which settles. Offsets 0 to 5 never do.
                        if (heightOffset < 0) {
                            if (heightOffset + 100 > 5) {
                                moveTo(327680, 208);
                            }
                        } else if (heightOffset > 5) {
                            moveTo(327680, 208);
                        }
                    }
                    if (isAttackReady()) {
                        if (player2.stateFlags == 196608) {
                            setAnimation(62, 0);
                            break;
                        }
                        setAnimation(2, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        // Units of player2's kind take action 1 on cost-3 ground. That happens when leftTile is 3,
        // or when a wall flag is set and the column just outside that box edge has cost 3 at the
        // box's top or bottom row. Behaviors 128 and 256 skip this. Phase 9 instead ends in state
        // 55, entered only once because of the state guard.
        if (kind == player2.kind) {
            if (phase == 9 && state != 55 && state != 54) {
                lastActionTime = System.currentTimeMillis();
                moveTo(65536, 55);
            } else if (leftTile != 3
                    && (!wallLeft || getTileCost(bounds[0] / 18 - 1, bounds[1] / 18) != 3 && getTileCost(bounds[0] / 18 - 1, bounds[3] / 18) != 3)
                    && (!wallRight || getTileCost(bounds[2] / 18 + 1, bounds[1] / 18) != 3 && getTileCost(bounds[2] / 18 + 1, bounds[3] / 18) != 3)
                    || hasBehavior(128) || hasBehavior(256)) {
                if (phase == 3) {
                    performAction(5, this);
                }
            } else {
                performAction(1, this);
            }
        }
        // The carrier is dropped when the boxes no longer overlap and the unit is level with or
        // below it, outside its span, or in neither walking nor landing state. A kind-27 carrier
        // in states 1022 to 1025 is kept.
        if (carrier != null && !rectsOverlap(bounds, carrier.bounds) && (tileY >= carrier.tileY || tileX < carrier.bounds[0] || tileX > carrier.bounds[2]
                || stateFlags != 65536 && (stateFlags != 131072 || state != 105)) && (carrier.kind != 27 || carrier.state < 1022 || carrier.state > 1025)) {
            carrier = null;
        }
        // The unit's centre x must stay within the carrier's horizontal span regardless of the
        // exceptions above.
        if (carrier != null && (tileX < carrier.bounds[0] || tileX > carrier.bounds[2])) {
            carrier = null;
        }
    }

    /**
     * With no carrier, or a carrier of kind 48, the result is true only in phase 1 or 2 when the
     * threat on the side given by flag 1 is not 1 or 2. With a carrier, the result is true within
     * the zoom-scaled distanceLimit of the carrier edge for that side. Bounds are shifted left by
     * 8 to match posX, so an edge of 10 becomes 2560.
     */
    private boolean isPathBlocked() {
        if (Unit.player2.carrier == null || Unit.player2.carrier.kind == 48) {
            if (this.phase != 2 && this.phase != 1 || this.hasFlag(1) && (this.leftThreat == 2 || this.leftThreat == 1) || !this.hasFlag(1) && (this.rightThreat == 2 || this.rightThreat == 1)) {
                return false;
            }
            return true;
        }
        if (this.hasFlag(1) && this.posX < (Unit.player2.carrier.bounds[0] << 8) + GameController.ml(distanceLimit, GameController.timeScale) || !this.hasFlag(1) && this.posX > (Unit.player2.carrier.bounds[2] << 8) - GameController.ml(distanceLimit, GameController.timeScale)) {
            return true;
        }
        return false;
    }

private static int historyX(int index) {
        return pathCache[index][0];
    }

private static int historyY(int index) {
        return pathCache[index][1];
    }

    /**
     * Flag 1 adds stepSize to player2.posX, and its absence subtracts it.
     */
    private static int getNextX() {
        return player2.posX + (player2.hasFlag(1) ? stepSize : -stepSize);
    }

    /**
     * True only when this unit is outside the span between controllingEntity and its child while
     * its flag-1 side points back into that span. A missing child or a nonzero attributes[7] gives
     * false.
     */
    private boolean isBetweenTargets() {
        if (controllingEntity == null || controllingEntity.child == null) {
            return false;
        }
        if (controllingEntity.attributes[7] != 0) {
            return false;
        }
        int n = Math.min(controllingEntity.posX, controllingEntity.child.posX);
        int n2 = Math.max(controllingEntity.posX, controllingEntity.child.posX);
        if (this.posX < n && this.hasFlag(1) || this.posX > n2 && !this.hasFlag(1)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when not in debug mode and not carried. Otherwise the vertical speed is
     * zeroed and nothing starts.
     */
    private boolean tryAdvance() {
        if (!debugMode && this.carrier == null) {
            this.tryAction(131072, 102, 0);
            return true;
        }
        this.setSpeedY(0);
        return false;
    }

    /**
     * Thresholds are tested from largest to smallest. More than 3000 ms since lastActionTime
     * switches nextState to 2, more than 2000 ms shows the warning, and anything shorter calls
     * setMode(1). For example, 2500 ms gives the warning. timeUp is set on every path.
     */
    private static void advanceClock() {
        if (System.currentTimeMillis() - lastActionTime > 3000L) {
            GameController.playMode = 2;
        } else if (System.currentTimeMillis() - lastActionTime > 2000L) {
            GameController.raiseBandFade();
        } else {
            GameController.startSound(1);
        }
        GameController.timeUp = true;
    }

    /**
     * Behavior Integer.MIN_VALUE is the sign bit, tested like any other behavior bit.
     */
    private boolean isNotHit() {
        if (this.hasBehavior(2) || this.hasBehavior(Integer.MIN_VALUE)) {
            return false;
        }
        return true;
    }

    /**
     * Either player2 is in stateFlags 65536 under the listed action and phase limits, or it is in
     * stateFlags 196608 in state 0 or 1 at the same height. In both cases stepSize must not be
     * negative and player2 must be at rest on both axes.
     */
    private boolean isAttackReady() {
        boolean bl = Unit.player2.stateFlags == 65536 && Unit.player2.state != 8 && this.animation.animId != 60 && this.animation.animId != 12 && this.animation.animId != 13 && this.animation.animId != 14 && (this.phase == 2 || this.phase == 1 || this.isBlockingType(this.phase) || Unit.player2.carrier != null && this.posX > Unit.player2.carrier.bounds[0] << 8 && this.posX < Unit.player2.carrier.bounds[2] << 8);
        boolean bl2 = Unit.player2.stateFlags == 196608 && (Unit.player2.state == 0 || Unit.player2.state == 1);
        if (bl || bl2 && this.posY == Unit.player2.posY) {
            if (stepSize < 0 || Unit.player2.velocityX != 0 || Unit.player2.velocityY != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes at heightOffset and then advances it, wrapping from 99 back to 0. heightOffset always
     * names the oldest slot, which is the next one overwritten. Field order is x, y, actionId,
     * variant and a flag-1 value of 1 or 0.
     */
    private static void recordHistory() {
        pathCache[heightOffset][0] = player2.posX;
        pathCache[heightOffset][1] = player2.posY;
        pathCache[heightOffset][2] = player2.animation.animId;
        pathCache[heightOffset][3] = player2.animation.frame;
        pathCache[heightOffset][4] = player2.hasFlag(1) ? 1 : 0;
        heightOffset++;
        if (heightOffset >= 100) {
            heightOffset = 0;
        }
    }

    /**
     * Resolves one incoming hit from unit. It does nothing unless cooldown3 has run down to 0 or
     * below and cooldown2 is still positive. It returns true only when one of the three contact
     * kinds registered.
     */
    private boolean tryAttack(Unit unit) {
        Unit unit2;
        if (unit != null && this.cooldown3 <= 0 && this.cooldown2 > 0) {
            boolean bl;
            boolean bl2 = false;
            boolean bl3 = false;
            boolean bl4 = false;
            if (this.kind == 6 && (unit2 = Unit.findEntity(this.counters[7], false)) != null && unit2.state == 1007) {
                return false;
            }
            if (unit.isLightUnit() || unit.isHeavyUnit()) {
                switch (unit.animation.animId) {
                    case 29: 
                    case 30: 
                    case 31: 
                    case 32: 
                    case 33: 
                    case 34: 
                    case 35: 
                    case 36: 
                    case 37: 
                    case 103: 
                    case 104: 
                    case 105: {
                        bl = true;
                        break;
                    }
                    default: {
                        bl = unit.hasBehavior(128);
                        break;
                    }
                }
            } else {
                bl = false;
            }
            if (!bl) {
                return false;
            }
            if ((unit.kind == 2 || unit.kind == 1 || unit.kind == 36) && unit.hasBehavior(128) && unit.bounds[0] != unit.bounds[2] && Unit.rectsOverlap(this.bounds, unit.bounds)) {
                bl2 = true;
                this.addFlags(524288);
                this.layer2 = 150;
                this.resortEntity(this);
            } else if (guardTarget != null && Unit.rectsOverlap(this.bounds, guardTarget.bounds) && (guardTarget.facing != 2 && guardTarget.facing != 3 || guardTarget.lastBounds[3] >= this.lastBounds[1] && guardTarget.lastBounds[1] <= this.lastBounds[3]) && (guardTarget.facing != 0 && guardTarget.facing != 1 || guardTarget.tileX >= this.lastBounds[0] && guardTarget.tileX <= this.lastBounds[2])) {
                bl3 = true;
                GameController.startSound(19);
                guardTarget.tryAction(0, guardTarget.state == 1001 ? 1002 : 1005, 0);
            } else if (unit.attackBox[0] != unit.attackBox[2] && Unit.rectsOverlap(this.bounds, unit.attackBox) && unit.attackBox[2] - unit.attackBox[0] > 1) {
                if (this.kind == 6 && this.state == 1038 && this.isOnSameSide(Unit.player2)) {
                    return false;
                }
                if (unit.kind == 1 && unit.animation.animId == this.adjustForStep(103, unit.facing)) {
                    bl4 = true;
                } else {
                    // Kind 26 in states 1000 or 1001 changes state and takes no damage from this
                    // contact.
                    if (this.kind == 26 && this.state >= 1000 && this.state <= 1001) {
                        this.tryAction(0, 1002, 0);
                        return false;
                    }
                    bl2 = true;
                }
                // Behavior 32768 is set on the attacker here and cleared again only in the defeat
                // branch at the end.
                if (unit.kind != 36 && (unit.state == 2 || unit.state == 3)) {
                    unit.addBehavior(32768);
                }
                // Only the listed kinds set attackDelay: 6 against a kind 36 attacker, 4
                // otherwise.
                if (this.kind == 6 || this.kind == 34 || this.kind == 43 || this.kind == 46 || this.kind == 55 || this.kind == 61 || this.kind == 26 || this.kind == 64) {
                    if (unit.kind == 36) {
                        attackDelay = 6;
                    } else {
                        attackDelay = 4;
                    }
                }
                if (this.kind == 8 || this.kind == 50) {
                    GameController.startSound(19);
                }
            }
            // Three contact kinds drain cooldown2 by different amounts: the facing-adjusted action
            // 103 drains three times levelLimits[difficulty], a guard block drains twice, and any
            // other contact drains once. With levelLimits of 10 and cooldown2 of 25, a triple hit
            // leaves -5 and takes the defeat branch, while a double hit leaves 5.
            if (bl2 || bl3 || bl4) {
                this.stop();
                if (unit.hasBehavior(128) || this.kind == 6 && this.attributes[11] == 2 || this.kind == 43 || this.kind == 41 || this.kind == 50) {
                    this.cooldown2 = 0;
                } else if (bl4) {
                    this.cooldown2 -= levelLimits[GameController.difficulty] * 3;
                } else if (bl3) {
                    this.cooldown2 -= levelLimits[GameController.difficulty] << 1;
                } else {
                    this.cooldown2 -= levelLimits[GameController.difficulty];
                }
                boolean bl5 = bl4 || bl3;
                if (this.cooldown2 > 0) {
                    // Blocks further hits until cooldown3 is brought back to 0 or below.
                    this.cooldown3 = 6;
                    if (this.kind == 6) {
                        // A one-shot flag, set when a kind 8 unit linked to a kind 6 unit is
                        // defeated. The next surviving kind 6 hit consumes it and returns false,
                        // but the cooldown2 drain above is kept.
                        if (inMenu) {
                            inMenu = false;
                            return false;
                        }
                        if (this.isTwoPlayer()) {
                            if (unit.animation.animId != unit.adjustForStep(35, unit.facing) && !bl5) {
                                this.moveTo(393216, 1005);
                                this.emitEvent(9, this.facing, 2);
                            } else if (this.attributes[11] != -1) {
                                this.moveTo(393216, 1033);
                                this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                                this.emitEvent(23, this.facing, 2);
                                this.applyDirectionForce(kickForce, this.facing);
                            } else {
                                this.cooldown2 += levelLimits[GameController.difficulty] << 1;
                            }
                        } else if (unit.animation.animId == 32) {
                            this.tryAction(0, 1006, 0);
                        } else {
                            this.tryAction(0, 1005, 0);
                        }
                    } else if (this.kind == 61) {
                        if (unit.animation.animId != unit.adjustForStep(35, unit.facing) && !bl5) {
                            this.moveTo(393216, 1005);
                            this.emitEvent(9, this.facing, 2);
                        } else {
                            this.moveTo(393216, 1033);
                            this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                            this.emitEvent(40, this.facing, 2);
                            this.applyDirectionForce(kickForce, this.facing);
                        }
                    } else if (this.kind == 34) {
                        this.tryAction(0, 1020, 0);
                    } else if (this.kind == 55) {
                        this.moveTo(393216, 1004);
                    } else if (this.kind == 26) {
                        if (bl5) {
                            this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                            this.tryAction(0, 1031, 0);
                            this.timer = 3000L;
                            this.applyDirectionForce(kickForce, this.facing);
                        } else {
                            this.tryAction(0, 1006, 0);
                        }
                    } else {
                        this.tryAction(0, 3000, 0);
                    }
                } else {
                    if (this.kind == 6) {
                        if (this.isTwoPlayer()) {
                            if (this.state == 1016) {
                                this.moveTo(393216, 1017);
                                this.setAnimation(85, 2);
                            } else {
                                this.cooldown = 100;
                                this.layer2 = 102;
                                this.idleTicks = 0;
                                this.moveTo(393216, 1007);
                                this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                                this.emitEvent(23, this.facing, 2);
                                this.applyDirectionForce(kickForce, this.facing);
                            }
                        } else if (this.state == 1016) {
                            this.tryAction(0, 1017, 0);
                        } else if (this.attributes[11] == 2) {
                            this.tryAction(0, 1047, 0);
                        } else {
                            this.tryAction(0, 1007, 0);
                        }
                    } else if (this.kind == 61) {
                        this.cooldown = 100;
                        this.layer2 = 102;
                        this.idleTicks = 0;
                        this.moveTo(393216, 1007);
                        this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                        this.emitEvent(40, this.facing, 2);
                        this.applyDirectionForce(kickForce, this.facing);
                    } else if (this.kind == 8) {
                        if (this.isTwoPlayer() && unit.facing != 0 && unit.facing != 1 || !this.isTwoPlayer()) {
                            this.setActive(Unit.player2.hasFlag(1));
                        }
                        if (this.state == 1009) {
                            this.tryAction(0, 1010, 0);
                        } else {
                            this.tryAction(0, 1007, 0);
                        }
                        Unit unit3;
                        if (this.attributes[7] != -1 && (unit3 = Unit.findEntity(this.attributes[7], false)) != null && unit3.kind == 6) {
                            inMenu = true;
                        }
                    } else if (this.kind == 34) {
                        this.tryAction(0, 1022, 0);
                    } else if (this.kind == 31 && this.state == 1001) {
                        this.tryAction(0, 1002, 0);
                    } else if (this.kind == 50) {
                        this.tryAction(0, this.state == 1004 || this.state == 1003 ? 1005 : 1002, 0);
                    } else if (this.kind == 55) {
                        this.moveTo(393216, 1005);
                    } else if (this.kind == 26) {
                        if (this.hasFlag(4)) {
                            this.cooldown = 100;
                            this.layer2 = 102;
                            this.idleTicks = 0;
                            this.moveTo(393216, 1007);
                            this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                            this.emitEvent(3, this.facing, 2);
                            this.applyDirectionForce(kickForce, this.facing);
                        } else {
                            this.tryAction(0, 1007, 0);
                        }
                    } else if (this.kind == 59) {
                        this.tryAction(0, 1005, 0);
                    } else if (this.kind == 64) {
                        this.tryAction(0, 1006, 0);
                    } else {
                        this.tryAction(0, 3001, 0);
                    }
                    unit.clearBehavior(32768);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies this unit's contact damage to unit. Targets with behavior 128 or 256 are skipped.
     * Since performAction adds 256, one unit is hit once until that behavior is cleared. Nothing
     * happens while GameController.invertFlag is set or the target is in state 54.
     */
    private boolean tryAssist(Unit unit) {
        if (unit != null && !GameController.invertFlag && unit.state != 54) {
            if (this.kind == 0 || this.kind == 31) {
                if (Unit.rectsOverlap(unit.bounds, this.bounds) && !unit.hasBehavior(128) && !unit.hasBehavior(256)) {
                    unit.performAction(5, this);
                    return true;
                }
                return false;
            }
            if (this.kind == 23 || this.kind == 37 || this.kind == 39) {
                if (Unit.rectsOverlap(unit.bounds, this.bounds) && !unit.hasBehavior(128) && !unit.hasBehavior(256)) {
                    unit.performAction(1, this);
                    return true;
                }
                return false;
            }
            if (this.kind == 53) {
                // Kind 53 tests the target's lastBounds instead of its current bounds.
                if (Unit.rectsOverlap(unit.lastBounds, this.bounds) && !unit.hasBehavior(128) && !unit.hasBehavior(256)) {
                    unit.performAction(1, this);
                    return true;
                }
                return false;
            }
            if (this.attackBox[0] != this.attackBox[2] && Unit.rectsOverlap(unit.bounds, this.attackBox)) {
                // This runs before the immunity check below, so it happens even when the target is
                // not damaged.
                if (this.kind == 6 && (this.state == 1022 || this.state == 1026)) {
                    this.runAction(-1, 0);
                }
                if (unit.hasBehavior(128) || unit.hasBehavior(256)) {
                    return false;
                }
                if ((this.kind == 42 || this.kind == 51) && !Unit.rectsOverlap(unit.lastBounds, this.attackBox) && this.isTwoPlayer()) {
                    return false;
                }
                unit.performAction(1, this);
                if (Unit.rectsOverlap(Unit.player2.bounds, this.bounds)) {
                    this.stop();
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Case 1 and case 5 do nothing when canAct refuses, so no sprite, no speed loss and no
     * behavior 256.
     */
    private void performAction(int n, Unit unit) {
        switch (n) {
            case 1: {
                if (!this.canAct()) break;
                Unit.createSprite(23, 39, this.bounds[0] + this.bounds[2] >> 1, this.bounds[1] - 18, 0, 0);
                // Each hit lowers speedScale by difficulty + 1, clamped at 0. At difficulty 2 and
                // speedScale 2, the result -1 becomes 0.
                speedScale -= GameController.difficulty + 1;
                if (speedScale < 0) {
                    speedScale = 0;
                }
                int n2 = 5;
                if (this.hasBehavior(65536)) {
                    n2 = 29;
                }
                if (this.hasFlag(4)) {
                    this.moveTo(393216, n2);
                    this.facing = this.directionTo(unit.posX - Unit.player2.posX, unit.posY - Unit.player2.posY);
                } else if (this.stateFlags == 196608) {
                    this.tryAction(196608, n2, 0);
                } else {
                    if (this.stateFlags == 131072) {
                        this.tryAction(131072, n2, 0);
                    } else {
                        this.tryAction(65536, n2, 0);
                    }
                    // Faces away from the hitter by tile column. When the columns are equal the
                    // facing is left as it is.
                    if (unit.tileX > this.tileX) {
                        this.setActive(false);
                    } else if (unit.tileX < this.tileX) {
                        this.setActive(true);
                    }
                    // The existing horizontal speed keeps its size, and its sign is forced to
                    // agree with flag 1.
                    if (!this.hasFlag(1)) {
                        this.setSpeedX(-Math.abs(this.velocityX));
                    } else {
                        this.setSpeedX(Math.abs(this.velocityX));
                    }
                }
                this.addBehavior(256);
                // A hit from kind 6 ends sooner, after 20 instead of 32.
                this.attackTimer = unit.kind == 6 ? 20 : 32;
                if (this.kind == 2) {
                    GameController.startSound(12);
                }
                return;
            }
            case 0: {
                cursorUnit.addBehavior(2);
                return;
            }
            case 4: {
                if (this.hasFlag(4)) {
                    this.stop();
                    this.moveTo(393216, 8);
                    this.setAnimation(28, 2);
                } else {
                    this.tryAction(65536, 8, 0);
                }
                this.setAnimation(28, 2);
                // The duration comes from the source's attributes[7] times 16, so 5 gives 80. A
                // value of 0 falls back to 128.
                this.attackTimer = unit.attributes[7] << 4;
                GameController.attackMeterMax = this.attackTimer;
                if (this.attackTimer == 0) {
                    this.attackTimer = 128;
                    GameController.attackMeterMax = 128;
                }
                this.addBehavior(128);
                GameController.startSound(6);
                this.clearBehavior(256);
                this.idleTicks = 0;
                return;
            }
            case 5: {
                if (!this.canAct()) break;
                speedScale -= GameController.difficulty + 1;
                Unit.createSprite(23, 39, this.bounds[0] + this.bounds[2] >> 1, this.bounds[1] - 18, 0, 0);
                if (speedScale < 0) {
                    speedScale = 0;
                }
                this.tryAction(131072, 110, 0);
                if (unit.kind == 0) {
                    // The vertical speed depends on the source: speedLeft for kind 0, speedRight
                    // for every other kind.
                    this.setSpeedY(speedLeft);
                } else {
                    this.setSpeedY(speedRight);
                }
                this.addBehavior(256);
                this.attackTimer = 32;
                if (this.kind == 2) {
                    GameController.startSound(12);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Only kinds 1, 2 and 36 can refuse: while under behavior 128 or 256, or during actions 41 to
     * 43. Every other kind always returns true.
     */
    private boolean canAct() {
        switch (this.kind) {
            case 1: 
            case 2: 
            case 36: {
                if (this.hasBehavior(128) || this.hasBehavior(256) || this.animation.animId == 41 || this.animation.animId == 42 || this.animation.animId == 43) {
                    return false;
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Only kind 41 has a link. For other kinds the lookup uses -1. A true argument heads to the
     * linked unit, and false heads to the point in counters[4] and counters[5].
     */
    private void approachLinkedTarget(boolean bl) {
        short s = -1;
        int n2 = -1;
        if (this.kind == 41) {
            s = this.attributes[13];
            n2 = this.animation.animId;
        }
        Unit unit2 = Unit.findEntity(s, false);
        if (unit2 == null) {
            return;
        }
        int n = unit2.attributes[8] << 8;
        if (n <= 0) {
            n = defaultSize;
        }
        if (bl) {
            if (this.moveTowardTarget(unit2.posX, unit2.posY, n, GameController.ml(n, GameController.timeScale), n2, unit2)) {
                return;
            }
        } else {
            this.moveTowardTarget(this.counters[4], this.counters[5], n, GameController.ml(n, GameController.timeScale), n2, unit2);
        }
    }

    /**
     * Waypoint follower driven by counters[3]. In phase 0 the unit walks to the linked waypoint,
     * and on arrival it sets the animation, loads the wait time from the waypoint's attributes[7]
     * and enters phase 1. In phase 1 the wait counts down by frameTicks, then the link advances to
     * the waypoint's attributes[6]. For example, a wait of 500 with frameTicks of 50 holds the
     * unit for 10 frames.
     */
    private void updateCargo() {
        short target = -1;
        int n = 3;
        int n2 = 0;
        if (this.kind == 6) {
            target = this.attributes[12];
        } else if (this.kind == 27) {
            target = this.attributes[10];
            // For kind 27 the animation follows the state, so state 1017 gives 11 + 1 = 12.
            n2 = n = 11 + (this.state - 1016);
        } else if (this.kind == 51) {
            target = this.attributes[7];
            n2 = n = this.animation.animId;
        } else if (this.kind == 41) {
            target = this.attributes[13];
            n2 = n = this.animation.animId;
        } else if (this.kind == 29) {
            target = this.attributes[7];
            n2 = n = this.animation.animId;
        } else if (this.kind == 61) {
            target = this.attributes[15];
            n2 = n = this.animation.animId;
        }
        // A link of zero or below means no route, so nothing moves.
        if (target <= 0) {
            return;
        }
        Unit unit2 = Unit.findEntity(target, false);
        if (unit2 == null) {
            return;
        }
        // The waypoint's attributes[8] becomes the arrival radius in the same 8-bit fixed point as
        // posX. A value of 0 or below falls back to defaultSize.
        int n3 = unit2.attributes[8] << 8;
        if (n3 <= 0) {
            n3 = defaultSize;
        }
        if (this.counters[3] == 0) {
            if (this.moveTowardTarget(unit2.posX, unit2.posY, n3, GameController.ml(n3, GameController.timeScale), n, unit2)) {
                this.setAnimation(n2, 0);
                this.timer = unit2.attributes[7];
                this.counters[3] = 1;
            }
        } else if (this.counters[3] == 1) {
            this.timer -= (long)GameController.frameDelta;
            if (this.timer <= 0L) {
                short s;
                // The stored link is replaced even when the next waypoint is not found, but the
                // phase returns to 0 only if it exists. With a missing next waypoint the unit
                // stays in phase 1.
                if (Unit.findEntity(s = unit2.attributes[6], false) != null) {
                    this.counters[3] = 0;
                }
                if (this.kind == 6) {
                    this.attributes[12] = s;
                } else if (this.kind == 27) {
                    this.attributes[10] = s;
                } else if (this.kind == 51) {
                    this.attributes[7] = s;
                } else if (this.kind == 56) {
                    this.attributes[10] = s;
                } else if (this.kind == 41) {
                    this.attributes[13] = s;
                } else if (this.kind == 29) {
                    this.attributes[7] = s;
                } else if (this.kind == 61) {
                    this.attributes[15] = s;
                }
            }
        }
    }

    // Lets the player stand on this unit; returns true while the player rides it.
    private boolean carryPlayer(int mode) {
        int[] box = new int[4];
        int step = GameController.round8(GameController.ml(velocityY, GameController.timeScale));
        box[0] = bounds[0];
        box[1] = bounds[1] + step;
        box[2] = bounds[2];
        box[3] = bounds[3] + step;
        // box is this unit moved by the vertical step it takes this frame, so the player is tested
        // against where the unit will be. Only a player whose bottom is not below that box counts.
        if (player2.carrier == null && player2.bounds[3] <= box[3] && rectsOverlap(player2.bounds, box)) {
            // A player in states 100 to 105 whose center x is outside the unit's span hits its
            // side. Units in states 1022 to 1026 never push.
            if (player2.state >= 100 && player2.state <= 105 && (player2.tileX < box[0] || player2.tileX > box[2]) && (state < 1022 || state > 1026)) {
                // pushed sideways out of the unit instead of landing on it
                if (player2.tileX <= tileX && player2.velocityX > 0) {
                    // Puts the player's center half its own width plus half the unit's width from
                    // this unit's center, flush against the side. Horizontal speed is cleared only
                    // while the player moves down.
                    player2.tileX = tileX - (player2.bounds[2] - player2.bounds[0]) / 2 - (box[2] - box[0]) / 2;
                    if (player2.velocityY > 0) {
                        player2.setSpeedX(0);
                    }
                } else if (player2.tileX > tileX && player2.velocityX < 0) {
                    player2.tileX = tileX + (player2.bounds[2] - player2.bounds[0]) / 2 + (box[2] - box[0]) / 2;
                    if (player2.velocityY > 0) {
                        player2.setSpeedX(0);
                    }
                }
                player2.posX = player2.tileX << 8;
            } else if (player2.velocityY >= 0 && GameController.round8(player2.prevPosY) <= bounds[1]) {
                // carrier names the unit the player rides; the branches below and updateAction
                // depend on it.
                player2.carrier = this;
                player2.tileY = box[1];
                player2.setSpeedY(0);
                player2.posY = player2.tileY << 8;
                // Mode 1 marks the unit with behavior 2 and a 300 timer on landing.
                if (mode == 1) {
                    addBehavior(2);
                    timer = 300L;
                }
                return true;
            }
        } else if (player2.carrier == this && state == 1029) {
            // In state 1029 the rider moves by the unit's full displacement this frame.
            player2.posX += GameController.ml(velocityX, GameController.timeScale);
            player2.posY += GameController.ml(velocityY, GameController.timeScale);
            player2.tileY = GameController.round8(player2.posY);
        } else if (player2.carrier == this && state >= 1016 && (player2.stateFlags != 131072 || player2.state != 100 && player2.state != 101)) {
            player2.tileY = box[1];
            player2.posY = player2.tileY << 8;
            player2.posX += GameController.ml(velocityX, GameController.timeScale);
            return true;
        }
        return false;
    }

private void updateAction() {
        switch (state) {
            case 1000:
            case 1004:
            case 1005: {
                // While the player rides in any mode other than 393216, this unit does nothing
                // this frame.
                if (player2.carrier == this && player2.stateFlags != 393216) {
                    break;
                }

                if (state == 1005) {
                    Unit source;
                    if ((source = findEntity(attributes[9], false)) == null) {
                        return;
                    }

                    Unit target;
                    if ((target = findEntity(attributes[7], false)) == null) {
                        return;
                    }

                    if (source.hasBehavior(1024)) {
                        Unit dropoff;
                        int speed;
                        // With behavior 1024 on the source, the unit heads for the target's
                        // attributes[6] entity instead. attributes[8] is a speed in whole pixels,
                        // shifted into fixed point; 0 or less uses Layout.defaultSpeed.
                        if ((speed = (dropoff = findEntity(target.attributes[6], false)).attributes[8] << 8) <= 0) {
                            speed = Layout.defaultSpeed;
                        }

                        moveTowardTarget(dropoff.posX, dropoff.posY, speed, GameController.ml(speed, GameController.timeScale), animation.animId, dropoff);
                    } else {
                        int speed;
                        if ((speed = target.attributes[8] << 8) <= 0) {
                            speed = Layout.defaultSpeed;
                        }

                        moveTowardTarget(target.posX, target.posY, speed, GameController.ml(speed, GameController.timeScale), animation.animId, target);
                    }
                } else {
                    updateCargo();
                }

                if (player2.carrier == this) {
                    boolean adjusted = false;
                    int minX = bounds[0];
                    int minY = bounds[1];
                    int maxX = bounds[2];
                    int maxY = bounds[3];
                    // Facing 2 or 3 keeps the rider within 9 pixels beyond either side. Other
                    // facings keep it between 9 below the top and 4 below the bottom. Each clamp
                    // applies only while the rider moves along that axis.
                    if (player2.facing != 2 && player2.facing != 3) {
                        if (player2.velocityY != 0) {
                            if (player2.tileY > maxY + 4) {
                                player2.tileY = maxY + 4;
                                adjusted = true;
                            } else if (player2.tileY < minY + 9) {
                                player2.tileY = minY + 9;
                                adjusted = true;
                            }
                        }
                    } else if (player2.velocityX != 0) {
                        if (player2.tileX > maxX + 9) {
                            player2.tileX = maxX + 9;
                            adjusted = true;
                        } else if (player2.tileX < minX - 9) {
                            player2.tileX = minX - 9;
                            adjusted = true;
                        }
                    }

                    // Resets and re-syncs the fixed-point position only when a clamp moved the
                    // rider.
                    if (adjusted) {
                        player2.resetState();
                        player2.posY = player2.tileY << 8;
                        player2.posX = player2.tileX << 8;
                    }

                    return;
                }

                // A grab needs player animation 54, 55 or 56 on a frame that has a hitbox.
                if (player2.carrier == null && (player2.animation.animId == 54 || player2.animation.animId == 55 || player2.animation.animId == 56) && player2.animation.sheet.boxIndex(player2.animation.animId, player2.animation.frame) >= 0) {
                    player2.updateBox();
                    int minXx = player2.lastBounds[0];
                    // The hitbox reaches 2 pixels higher, and the grab happens only in the last
                    // five frames of the animation.
                    int minYx = player2.lastBounds[1] - 2;
                    int maxXx = player2.lastBounds[2];
                    int maxYx = player2.lastBounds[3];
                    boolean atEnd = player2.animation.frame >= player2.animation.frameCount() - 5;
                    scratchBounds[0] = minXx;
                    scratchBounds[1] = minYx;
                    scratchBounds[2] = maxXx;
                    scratchBounds[3] = maxYx;
                    if (rectsOverlap(scratchBounds, bounds) && atEnd) {
                        if (state == 1000) {
                            tryAction(0, 1001, 0);
                        }

                        player2.moveTo(393216, 0);
                        player2.carrier = this;
                        // A grab starts the four counters at 4; canSwitchSide needs all of them at
                        // 9.
                        countC = 4;
                        countD = 4;
                        leftTile = 4;
                        phase = 4;
                        player2.stop();
                    }
                }
                break;
            }
            case 1002: {
                Unit found = null;
                // Only the first other kind-29 unit overlapping this one is knocked into 1003. A
                // player riding it is dropped with behavior 8192.
                for (Unit node = activeHead; node != null; node = node.nextActive) {
                    if (node.hasFlag(4096) && node != this && node.kind == 29 && node.state != 1003) {
                        node.updateBox();
                        if (rectsOverlap(node.bounds, bounds)) {
                            found = node;
                            break;
                        }
                    }
                }

                if (found != null) {
                    found.tryAction(0, 1003, 0);
                    found.stop();
                    if (found == player2.carrier) {
                        player2.carrier = null;
                        player2.addBehavior(8192);
                    }
                }

                return;
            }
            case 1003:
                if (isAnimReady()) {
                    recycle(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

private static int halfHeight(int[] box) {
        return box[3] - box[1] >> 1;
    }

private boolean moveToward(int speed, int targetX, int targetY) {
        int distance;
        // Within half of speed / 15, velocity is set to cover the exact remaining offset in one
        // time step, and true is returned. Within speed / 15 the unit moves at half speed. With
        // speed 1500 it snaps within 50 and slows within 100.
        if ((distance = distanceEstimate(posX - targetX, posY - targetY)) < speed / 15 / 2) {
            int dx = targetX - posX;
            int dy = targetY - posY;
            velocityX = GameController.md(dx, GameController.timeScale);
            setSpeedY(GameController.md(dy, GameController.timeScale));
            return true;
        }

        // slow down when close to the target
        if (distance < speed / 15) {
            steerToward(speed / 2, targetX - posX, targetY - posY);
        } else {
            steerToward(speed, targetX - posX, targetY - posY);
        }

        return false;
    }

private void steerToward(int speed, int dx, int dy) {
        int angle = GameController.jrad2deg(dx, dy);
        int speedBase = speed;
        velocityX = GameController.ml(speedBase, GameController.sin(GameController.angle90 - angle));
        // the sine of angle gives the y component
        setSpeedY(GameController.ml(speedBase, GameController.sin(angle)));
    }

private void updateRide() {
        if (attributes[6] == -1) {
            return;
        }

        if (child == null) {
            child = findEntity(attributes[6], false);
        }

        if (child == null) {
            return;
        }
        // Releases control once the player has left mode 196608 by some other path.
        if (player2.stateFlags != 196608 && controllingEntity == this) {
            controllingEntity = null;
        }

        // the player is outside the span between this unit and its linked end
        boolean jump = posX < child.posX && (player2.posX < posX || player2.posX > child.posX) || posX > child.posX && (player2.posX > posX || player2.posX < child.posX);
        if (controllingEntity == this) {
            if (jump) {
                // Letting go drops the player by its own height, shifted into fixed point, before
                // switching it to mode 131072, state 101.
                player2.posY += player2.bounds[3] - player2.bounds[1] << 8;
                player2.tryAction(131072, 101, 0);
                controllingEntity = null;
            }
            return;
        }

        int[] box = new int[4];
        box[0] = tileX;
        box[1] = tileY;
        box[2] = child.tileX;
        box[3] = child.tileY;
        // Gives a level line three pixels of height for the edge test.
        if (box[1] == box[3]) {
            box[3] += 3;
        }
        // Grabbing needs the player in mode 131072, state 102 or 103, inside the span, with no
        // solid cell under its feet. A cost below 1 includes the -2 returned off the map.
        if (!noLiveUnits() && !jump && touchesEdge(box, player2.bounds) && player2.stateFlags == 131072 && getTileCost(player2.tileX / 18, player2.tileY / 18 + 1) < 1 && (player2.state == 102 || player2.state == 103)) {
            int startX = posX;
            int startY = posY;
            int targetX = child.posX;
            int targetY = child.posY;
            int playerX = player2.posX;
            int ty = targetY;
            int tx = targetX;
            int sy = startY;
            int sx = startX;
            // The y on the line from this unit to its linked end at the player's x, as sy +
            // (playerX - sx) * (ty - sy) / (tx - sx). With ends at x 0 and 100, y 0 and 50, and
            // the player at x 40, landY is y 20. A level line keeps the end's y.
            int landY = sy == ty ? ty : GameController.md(GameController.ml(playerX - sx, ty - sy), tx - sx) + sy;
            // Snaps only when the line lies less than twice this frame's vertical step below the
            // player's top edge, so one frame's fall cannot carry the player past it.
            if (landY - (player2.bounds[1] << 8) < GameController.ml(player2.velocityY, GameController.timeScale) << 1) {
                player2.posY = landY;
                if (attributes[7] == 0) {
                    player2.tryAction(196608, 0, 0);
                } else {
                    player2.tryAction(196608, 0x1a, 0);
                    int speed = GameController.ml(Math.abs(posY - child.posY), Layout.climbSpeed);
                    // Vertical speed is climbSpeed scaled by the slope |dy| / |dx|, so the player
                    // follows the line while moving sideways at climbSpeed.
                    player2.velocityY = GameController.md(speed, Math.abs(posX - child.posX));
                    // The sign of the slope picks the slide direction. When the x and y offsets to
                    // the linked end have opposite signs, the line runs down to the left, so the
                    // player slides left. Otherwise it slides right.
                    if (GameController.ml(posX - child.posX, posY - child.posY) < 0) {
                        player2.setActive(true);
                        player2.velocityX = -Layout.climbSpeed;
                    } else {
                        player2.setActive(false);
                        player2.velocityX = Layout.climbSpeed;
                    }
                }

                controllingEntity = this;
            }
        }
    }

private void updateDoorLink() {
        if (attributes[6] == -1) {
            return;
        }

        if (child == null) {
            child = findEntity(attributes[6], false);
        }

        if (child == null) {
            return;
        }

        int[] box = new int[4];
        box[0] = tileX;
        box[1] = tileY;
        box[2] = child.tileX;
        box[3] = child.tileY;
        // Releases when no live units remain, contact is lost, or the cell at the player's feet
        // costs more than 1.
        if (noLiveUnits() || !touchesEdge(box, player2.bounds) || getTileCost(player2.tileX / 18, (player2.bounds[3] + 1) / 18) > 1) {
            if (controllingEntity == this) {
                player2.tryAction(131072, 103, 0);
                controllingEntity = null;
                if (attributes[7] == 2) {
                    resetFlags();
                }
            }

        } else {
            // Attaches a player in mode 131072 that is still, or moving with isOnSameSide true,
            // whose top is below the box top.
            if (player2.stateFlags == 131072 && (player2.isOnSameSide(this) && player2.velocityX != 0 || player2.velocityX == 0) && player2.bounds[1] > box[1]) {
                player2.stop();
                player2.posX = posX;
                if (attributes[7] == 2) {
                    player2.tryAction(196608, 0x1b, 0);
                } else {
                    player2.tryAction(196608, 0x20, 0);
                }

                controllingEntity = this;
            } else if (player2.state == 0x22) {
                if (player2.bounds[1] <= box[1]) {
                    player2.stop();
                    player2.tileY = tileY + (player2.bounds[3] - player2.bounds[1]);
                    player2.posY = player2.tileY << 8;
                    player2.tryAction(196608, 0x24, 0);
                }
            } else if (player2.bounds[1] < box[1] && isActive2() && player2.stateFlags == 65536) {
                player2.tryAction(196608, 0x25, 0);
                if (player2.tileX > tileX) {
                    player2.tileX = tileX + 1;
                } else {
                    player2.tileX = tileX - 1;
                }

                controllingEntity = this;
                player2.posX = player2.tileX << 8;
                player2.setActive(player2.tileX > tileX);
            }

        }
    }

private void updateHold() {
        if (attributes[10] == -1) {
            return;
        }

        Unit target;
        if ((target = findEntity(attributes[10], false)) == null) {
            return;
        }

        // In two-player play isAi keeps the hold going after the player stops overlapping, until
        // the transition clears it.
        if (rectsOverlap(bounds, player2.bounds) || isAi) {
            if (!isTwoPlayer()) {
                player2.velocityX = 0;
            } else {
                isAi = true;
            }

            player2.addBehavior(2);
            if (player2.stateFlags == 65536 || player2.stateFlags == 393216) {
                // Flag 128 makes notifyZoneEntered fire once per entry; it is cleared when the
                // player no longer overlaps.
                if (!hasFlag(128)) {
                    addFlags(128);
                    GameController.raiseBandFade();
                }

                player2.stop();
                if (player2.stateFlags == 393216) {
                    player2.moveTo(393216, 0);
                    player2.emitEvent(2, player2.facing, 0);
                } else {
                    player2.tryAction(65536, 0, 0);
                }

                // The move to the target waits until fadeState is 1.
                if (GameController.bandFadeMode == 1) {
                    player2.setPosition(target.posX, target.posY);
                    if (isTwoPlayer()) {
                        if (!isTwoPlayer()) {
                            (player2 = cursorUnit).moveTo(393216, 0);
                            cursorUnit.clearBehavior(131072);
                            cursorUnit.clearBehavior(1073741824);
                        } else {
                            (player2 = lastTarget).moveTo(393216, 0);
                            lastTarget.clearBehavior(131072);
                            lastTarget.clearBehavior(1073741824);
                        }
                    }

                    player2.setActive(target.hasFlag(1));
                    player2.addBehavior(16384);
                    player2.updateBox();
                    isAi = false;
                    GameController.lowerBandFade(10);
                }

            }
        } else {
            clearFlags(128);
        }
    }

private boolean isFacing(Unit other) {
        // Flag 1 set means facing toward larger x.
        return other.tileX > tileX == hasFlag(1);
    }

private void updateMovingPlatform() {
        switch (state) {
            case 1002:
                if (child == null) {
                    // The marker spawns at the screen's bottom edge when attributes[8] is 1,
                    // otherwise 100 pixels below the camera top. Layer 150 and the resort fix its
                    // draw order.
                    child = createSprite(15, 7, tileX, attributes[8] == 1 ? cameraY + Layout.screenHeight : cameraY + 100, 0, 0);
                    child.layer2 = 150;
                    resortEntity(child);
                }

                if (timerExpired()) {
                    tryAction(0, attributes[8] == 1 ? 1004 : 1003, 0);
                    // With attributes[8] at 0, the unit appears 70 pixels above the marker (17920
                    // / 256).
                    setPosition(child.posX, child.posY - (attributes[8] == 0 ? 17920 : 0));
                    child.recycle(true);
                    child = null;
                    return;
                }
                break;
            case 1003:
            case 1004:
                if (attributes[9] != 0) {
                    // A nonzero attributes[9] sets a constant speed of -16 * attributes[9] pixels
                    // in fixed point. Player behavior 128 flips its sign.
                    velocityY = -16 * (attributes[9] << 8);
                    if (player2.hasBehavior(128)) {
                        velocityY = -velocityY;
                    }
                } else {
                    velocityY = accelerateClamped(velocityY, Layout.platformAccel, Layout.platformMaxSpeed, attributes[8] == 1);
                }

                if (rectsOverlap(bounds, player2.bounds)) {
                    tryAssist(focusSprite);
                }

                // removed once it leaves the visible area
                if (bounds[1] < cameraY - 70 || bounds[3] > cameraY + Layout.screenHeight + 70) {
                    recycle(true);
                }
                break;
            default:
                break;
        }
    }

private void updateTimedState() {
        if (state != 1003) {
            tryAssist(player2);
        }

        // A negative attributes[13] turns the cycle off, and behavior 4 pauses it. The cycle runs
        // 1001, 1002, 1003, 1000. The wait in 1003 uses attributes[13] until behavior 2 is set at
        // the end of the first pass, then attributes[14]. Nothing here leaves state 1000.
        if (attributes[13] >= 0 && !hasBehavior(4)) {
            switch (state) {
                case 1001:
                    if (addTimer(GameController.frameDelta) >= attributes[15]) {
                        timer = 0L;
                        tryAction(0, 1002, 0);
                        return;
                    }
                    break;
                case 1002:
                    if (isAnimReady()) {
                        tryAction(0, 1003, 0);
                    }
                    break;
                case 1003: {
                    short delay = attributes[14];
                    if (!hasBehavior(2)) {
                        delay = attributes[13];
                    }

                    if (addTimer(GameController.frameDelta) >= delay) {
                        timer = 0L;
                        addBehavior(2);
                        tryAction(0, 1000, 0);
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }

private void updateAlarmZone() {
        if (state != 1051) {
            return;
        }

        // Fires when the unit's center cell costs 2 or it touches the player's last hitbox. Only
        // the player is hit; otherwise the first overlapping kind-0x39 sprite also fires it.
        if (getTileCost((bounds[0] + bounds[2] >> 1) / 18, (bounds[1] + bounds[3] >> 1) / 18) == 2 || rectsOverlap(attackBox, player2.lastBounds)) {
            tryAction(0, 1052, 0);
            if (rectsOverlap(attackBox, player2.lastBounds)) {
                player2.performAction(1, this);
            }
        } else {
            Unit node = firstSprite;

            while (node != null) {
                if (node.hasFlag(4096) && node.kind == 0x39 && rectsOverlap(bounds, node.bounds)) {
                    tryAction(0, 1052, 0);
                    break;
                }

                node = node.nextUnit;
            }

        }
    }

private void updateSwitchZone() {
        if (rectsOverlap(bounds, player2.bounds) && player2.tileX > bounds[0] && player2.tileX < bounds[2]) {
            // Flag 128 makes entry and exit act once each. The player's center x must be strictly
            // inside.
            if (!hasFlag(128)) {
                player2.carrier = this;
                player2.addBehavior(8388608);
                addFlags(128);
            }
        } else {
            if (hasFlag(128)) {
                clearFlags(128);
                player2.clearBehavior(8388608);
            }

            // Clears carrier only if it still names this unit, so a later claim by another unit
            // survives.
            if (player2.carrier == this) {
                player2.carrier = null;
            }

        }
    }

private void updateTriggerZone() {
        if (hasFlag(8192)) {
            return;
        }

        // finalLap is static, so after one zone fires no zone fires again until it is cleared.
        // currentHost records which one fired.
        if (rectsOverlap(bounds, player2.bounds) && player2.tileX > bounds[0] && player2.tileX < bounds[2] && !finalLap) {
            Unit target = findEntity(attributes[8], true);
            short soundId = attributes[7];
            GameController.showPopup(target.tileX, target.tileY - 13, soundId);
            currentHost = this;
            finalLap = true;
        }

    }

private void updateRoute() {
        int[] box = new int[4];
        // The box starts at attributes[2], attributes[3] plus the offset in [7], [8], and has size
        // [9] by [10].
        box[0] = attributes[2] + attributes[7];
        box[1] = attributes[3] + attributes[8];
        box[2] = box[0] + attributes[9];
        box[3] = box[1] + attributes[10];
        switch (state) {
            case 1000:
                if (rectsOverlap(box, player2.bounds)) {
                    tryAction(0, 1001, 0);
                }
                break;
            case 1001:
                // Descends until it reaches the box bottom.
                if (tileY >= box[3]) {
                    tryAction(0, 1002, 0);
                }
                break;
            case 1003:
                // With attributes[11] at 1 the unit stays put in 1003.
                if (attributes[11] == 1) {
                    velocityY = 0;
                } else if (tileY <= box[1]) {
                    tryAction(0, 1000, 0);
                    posY = box[1] << 8;
                }
                break;
            case 1004: {
                // The player's box is shifted by half its vertical step this frame.
                int offset = GameController.round8(GameController.ml(player2.velocityY, GameController.timeScale)) >> 1;
                box[0] = player2.bounds[0];
                box[1] = player2.bounds[1] + offset;
                box[2] = player2.bounds[2];
                box[3] = player2.bounds[3] + offset;
                // Only a player falling onto the top from above, with center x strictly inside, is
                // caught and placed one pixel below the top edge.
                if (rectsOverlap(bounds, box) && player2.velocityY > 0 && player2.tileX > bounds[0] && player2.tileX < bounds[2] && GameController.round8(player2.prevPosY) <= bounds[1]) {
                    runAction(-1, 0);
                    player2.tileX = bounds[0] + bounds[2] >> 1;
                    player2.tileY = bounds[1] + 1;
                    player2.setPosition(player2.tileX << 8, player2.tileY << 8);
                    player2.tryAction(131072, 0x6d, 0);
                }
                break;
            }
            default:
                break;
        }

        tryAssist(player2);
    }

private void updateCarry() {
        switch (state) {
            case 1000:
            case 1003:
                if (player2.state == 48 && player2.child != null && rectsOverlap(bounds, player2.child.bounds)) {
                    GameController.startSound(19);
                    // 1000 goes to 1002 and 1003 to 1005.
                    tryAction(0, state == 1000 ? 1002 : 1005, 0);
                } else {
                    collideWith(player2);
                    tryAttack(player2);
                }
                break;
            default:
                break;
        }
    }

private void updateLinkedTarget() {
        if (guardTarget == null) {
            return;
        }

        if (rectsOverlap(bounds, guardTarget.lastBounds) && guardTarget.facing == directionTo(posX - player2.posX, posY - player2.posY) && guardTarget.tileX >= lastBounds[0] && guardTarget.tileX <= lastBounds[2]) {
            guardTarget.tryAction(0, 1002, 0);
        }

    }

private void updateBehavior() {
        updateCarry();
        switch (state) {
            case 1000:
                stop();
                if (timerExpired()) {
                    moveTo(393216, 1001);
                    chooseMoveTarget();
                }
                break;
            case 1001:
                planAction();
                break;
            case 1003:
                stop();
                if (isAnimReady()) {
                    moveTo(393216, 1000);
                    facing = directionTo(player2.posX - posX, player2.posY - posY);
                    // Idles 500 to 1000 ms before the next move.
                    timer = GameController.randomInRange(500, 1000);
                }

                tryAssist(player2);
                break;
            case 1004:
                applyDirectionForce(Layout.dashSpeed, facing);
                if (isAnimReady()) {
                    moveTo(393216, 1000);
                    timer = GameController.randomInRange(500, 1000);
                }
                break;
            case 1005:
                stop();
                if (isAnimReady()) {
                    recycle(true);
                }
                break;
            default:
                break;
        }

        if (state == 1000 || state == 1001) {
            // Behavior 512 tracks whether the player's point is inside bounds2, changed only on a
            // transition.
            if (pointInRect(player2.tileX, player2.tileY, bounds2) && !hasBehavior(512)) {
                addBehavior(512);
            } else if (!pointInRect(player2.tileX, player2.tileY, bounds2) && hasBehavior(512)) {
                clearBehavior(512);
            }
        }

        // States 1004 and 1005 neither attack nor collide.
        if (state <= 1003) {
            tryAttack(player2);
            collideWith(player2);
        }
    }

    // -2 outside the map, 0 for an empty cell
    private static int getTileCost(int tileX, int tileY) {
        // Callers pass pixel positions divided by the 18-pixel cell size.
        if (tileX >= 0 && tileX < GameController.cameraMinX) {
            if (tileY >= 0 && tileY < GameController.cameraMaxX) {
                int mapIndex;
                return (mapIndex = Animation.tileAt(0, tileX, tileY)) == 255 ? 0 : GameController.mapHeader[mapIndex];
            } else {
                return -2;
            }
        } else {
            return -2;
        }
    }

private static boolean isGroundType(int mapIndex) {
        return mapIndex == 6 || mapIndex == 14 || mapIndex == 13;
    }

private static boolean isWallType(int mapIndex) {
        return mapIndex == 5 || mapIndex == 11 || mapIndex == 12;
    }

private static boolean isBlockingType(int mapIndex) {
        return isGroundType(mapIndex) || isWallType(mapIndex);
    }

private boolean canSwitchSide() {
        if (carrier == null && !player2.hasBehavior(65536)) {
            // Needs all four counters at 9, using the pair that matches the facing axis. Never
            // while riding or while the player has behavior 65536.
            return countC == 9 && countD == 9 && (facing == 2 || facing == 3) || leftTile == 9 && phase == 9 && (facing == 0 || facing == 1);
        } else {
            return false;
        }
    }

private void resolveCollisions()
    {
        updateBox();
        int topLeftTile = -1;
        int topRightTile = -1;
        int bottomLeftTile = -1;
        int bottomRightTile = -1;
        int left;
        int top;
        int right;
        int bottom;
        if(kind == 1 || kind == 2 || kind == 6 || kind == 61 || kind == 26)
        {
            left = lastBounds[0];
            top = lastBounds[1];
            right = lastBounds[2];
            bottom = lastBounds[3];
            if((kind == 1 || kind == 2) && state == 101)
            {
                left = bounds[0];
                right = bounds[2];
            }
        } else
        {
            left = bounds[0];
            top = bounds[1];
            right = bounds[2];
            bottom = bounds[3];
        }
        
        //extra 30 pixels at the bottom of heavy units in state 101
        if(isHeavyUnit() && state == 101 && (facing == 0 || facing == 1))
        	bottom += 30;
        
        //kind 57 checks the whole edge it is moving towards
        if(kind == 57)
        {
            // Edges are pulled in by one pixel so a box exactly on a tile border does not test the
            // next tile. right = 36 gives column 1, not 2.
            int leftColumn = (left + 1) / 18;
            int rightColumn = (right - 1) / 18;
            int topRow = (top + 1) / 18;
            int bottomRow = (bottom - 1) / 18;
            if(velocityX < 0)
                countC = findBlockedTile(true, leftColumn, topRow, bottomRow);
            else if(velocityX > 0)
                countD = findBlockedTile(true, rightColumn, topRow, bottomRow);
            else if(velocityY < 0)
                leftTile = findBlockedTile(false, topRow, leftColumn, rightColumn);
            else if(velocityY > 0)
                phase = findBlockedTile(false, bottomRow, leftColumn, rightColumn);
            else
                return;
        }
        else
        {
            // Shift binds looser than +, so this is the midpoint (top + bottom) / 2.
            countC = getTileCost(left / 18, (top + bottom >> 1) / 18);
            countD = getTileCost(right / 18, (top + bottom >> 1) / 18);
            leftTile = getTileCost((left + right >> 1) / 18, top / 18);
            
            topLeftTile = getTileCost((left + 6) / 18, top / 18);
            topRightTile = getTileCost((right - 6) / 18, top / 18);
            
            phase = getTileCost((left + right >> 1) / 18, bottom / 18);
            bottomLeftTile = getTileCost((left + 6) / 18, bottom / 18);
            bottomRightTile = getTileCost((right - 6) / 18, bottom / 18);
            
            upperTile = getTileCost((left + right >> 1) / 18, bottom / 18 - 1);
            // Reset each call so values from an earlier heavy-unit pass do not leak into the
            // checks below.
            lowerRightTile = lowerLeftTile = rightThreat = leftThreat = -1;
            if(isHeavyUnit())
                if(velocityY > 0)
                {
                    leftThreat = getTileCost(left / 18, bottom / 18);
                    rightThreat = getTileCost(right / 18, bottom / 18);
                } else
                if(velocityY < 0)
                {
                    lowerLeftTile = getTileCost(left / 18, top / 18);
                    lowerRightTile = getTileCost(right / 18, top / 18);
                }
        }
        
        // Carried units take no tile pushback unless in state 101.
        if(carrier != null && state != 101)
            return;
        
        if(velocityX != 0)
            if(!isHeavyUnit() && !isLightUnit())
            {
                if(velocityX < 0)
                {
                    if(countC == 2)
                    {
                        // Shift binds looser than -, so the whole pixel distance is converted. For
                        // left 40 the shift is 13, putting the left edge on 53, the last pixel of
                        // its column.
                        posX += 18 - left % 18 - 1 << 8;
                        velocityX = 0;
                    }
                } else if(countD == 2)
                {
                    // Moves the right edge back to the first pixel of its column: 40 becomes 36.
                    posX -= right % 18 << 8;
                    velocityX = 0;
                }
            } else
            if(state != 101)
            {
                // Heavy and light units treat tile 9 as solid as well as 2; other units only 2.
                if(((countC == 2) || (countC == 9)) && (velocityX < 0) || (((countD == 2) || (countD == 9)) && velocityX > 0))
                {
                    if(velocityX < 0)
                        posX += 18 - left % 18 - 1 << 8;
                    else
                        posX -= right % 18 << 8;
                    velocityX = 0;
                }
            } else
            if(countC == 2 && animation.animId > -1)
            {
                // In state 101 the push goes 4 pixels past the tile border instead of stopping 1
                // pixel short.
                posX += 18 - left % 18 + 5 << 8;
                velocityX = 0;
            } else
            if(countD == 2 && animation.animId > -1)
            {
                posX -= right % 18 << 8;
                velocityX = 0;
            }
        
        
        if(velocityY != 0)
            if(!isHeavyUnit() && !isLightUnit())
            {
                if(velocityY < 0)
                {
                    if(leftTile == 2)
                    {
                        posY += 18 - top % 18 - 1 << 8;
                        velocityY = 0;
                    }
                } else if(phase == 2)
                {
                    posY -= bottom % 18 << 8;
                    velocityY = 0;
                }
            } else
            if(state != 101)
            {
                //landing on something below
                if((phase == 2 || phase == 9
                		|| bottomLeftTile == 2 || bottomLeftTile == 9
                		|| bottomRightTile == 2 || bottomRightTile == 9) && velocityY > 0)
                {
                    posY -= bottom % 18 << 8;
                    velocityY = 0;
                } else
                	//hitting something above while moving up
                	if((leftTile == 2 || leftTile == 9 || leftTile == 5
                		|| topLeftTile == 2 || topLeftTile == 9
                		|| topRightTile == 2 || topRightTile == 9) && velocityY < 0)
                {
                	// Under tile 9 the top stops on the last pixel of its row; otherwise on the
                	// first pixel of the next row.
                	if(leftTile == 9 || lowerLeftTile == 9 || lowerRightTile == 9)
                		posY += (18 - top % 18 - 1) << 8;
                	else
                		posY += 18 - top % 18 << 8;
                    velocityY = 0;
                }
             } else if((leftTile == 2 )
                && animation.animId > -1)
            {
                posY += 18 - top % 18 << 8;
                velocityY = 0;
            } else if(phase == 2 &&  animation.animId > -1)
            {
                posY -= bottom % 18 << 8;
                velocityY = 0;
            }
        
        // player2.kind is read only when isAnimReady() is true, and player2 must be set then.
        // Excluding state 21 keeps this from firing again each frame.
        if(canSwitchSide() && state != 21 &&  (isAnimReady() &&  kind == player2.kind  ||  hasBehavior(8192) || state == 0))
        { 
        	lastActionTime = System.currentTimeMillis();
        	
            clearBehavior(8192);
            moveTo(393216, 21);
            emitEvent(125, facing, 2);
            
            stop();
        }
    }

   //only used by kind 57
   private final int findBlockedTile(boolean side, int pos, int from, int to)
    {
        for(int i = from; i <= to; i++)
        {
            int tile;
            if(side)
            {
                tile = getTileCost(pos, i);
            }
            else
            {
                tile = getTileCost(i, pos);
            }
            // Any 2 or 9 tile along the edge counts as blocking. Tile 5 counts only when a kind 57
            // unit moves up.
            if(tile == 2 || tile == 9 
            	|| 
            	(kind == 57  && tile  == 5 && velocityY < 0))
                return 2;
        }
        return -1;
    }

private void adjustToRoad() 
    {
        int column = GameController.round8(posX) / 18;
        int left = bounds[0];
        // Sides are probed a quarter of the way down the box.
        int probeY = bounds[1] + (bounds[3] - bounds[1] >> 2);
        int right = bounds[2];
        int bottom = bounds[3];
        countC = getTileCost(left / 18, probeY / 18);
        countD = getTileCost(right / 18, probeY / 18);
        leftTile = getTileCost(column, probeY / 18);
        phase = getTileCost(column, bottom / 18);
        int innerLeftTile = getTileCost(left / 18 + 1, probeY / 18);
        int innerRightTile = getTileCost(right / 18 - 1, probeY / 18);
        // Kind 36 blocked equally on both sides is pushed one way only, chosen by facing.
        if(kind == 36 && countC == countD && countC != -1)
        {
            if(facing == 2 || facing == 4 || facing == 6)
                countD = -1;
            else
                countC = -1;
        }
        if(countC == 2)
        {
            if(innerLeftTile == 2)
                posX += 4608;
            else
                posX += 18 - left % 18 << 8;
        } else
        if(countD == 2)
        {
            if(innerRightTile == 2)
                posX -= 4608;
            else
                posX -= right % 18 << 8;
        }
        // Keeps the box inside the visible height of the camera.
        if(bounds[1] < cameraY)
            posY += cameraY - bounds[1] << 8;
        else
        if(bounds[3] > cameraY + Layout.VIEW_HEIGHT)
            posY -= bounds[3] - (cameraY + Layout.VIEW_HEIGHT) << 8;
    }

private int computeStepOffset()
    {
        updateBox();
        int offset = 0;
        int top = bounds[1];
        // One pixel below the box, so ground that only touches the feet still counts.
        int below = bounds[3] + 1;
        debugMode = false;
        blockedBehind = velocityY != 0;
        int column;
        leftTile = getTileCost((column = GameController.round8(posX) / 18), top / 18);
        leftLowerTile = getTileCost(column, top / 18 + 1);
        phase = getTileCost(column, below / 18);
        
        //one tile above
        upperTile = getTileCost(column, below / 18 - 1);
        phaseB = getTileCost(column, below / 18 + 1);
        leftThreat = getTileCost(column - 1, below / 18);
        rightThreat = getTileCost(column + 1, below / 18);
        // player2 in mode 131072 is not snapped to ground unless falling.
        if(this == player2 && stateFlags == 131072 && velocityY <= 0)
            return 0;
        if(phase >= 1 && phase != 8 && phase != 4 && phase != 9)
        {
            offset = below % 18;
            if(leftTile >= 1 && leftLowerTile >= 1 && leftTile != 8)
                blockedBehind = false;
            else if(upperTile >= 1 && leftTile != 8) 
            {
            	// Feet sunk into solid ground with no solid pair above: rise one more tile and
            	// treat the tile above as the ground.
            	offset += 18;
                phaseB = phase;
                phase = upperTile;
                blockedAhead = false;
            }
            
            debugMode = true;
            // tileX is a pixel coordinate here; tileX % 18 is the offset inside the column.
            int tileOffset = tileX % 18;
            //slope tiles
            if(phase >= 11 && phase <= 14)
            {
                // half runs 0..8, so each of tiles 11..14 spans 9 pixels of rise. For tileX % 18 =
                // 10, half = 5: tile 11 lifts 5, tile 12 lifts 14, tile 13 lifts 13 and tile 14
                // lifts 4.
                int half = tileX % 18 >> 1;
                
                if(phase == 11)
                	offset -= half;
                else if(phase == 12)
                	offset -= half + 9;
                else
                if(phase == 13)
                {
                    half = 9 - half;
                    offset -= half + 9;
                }
                else
                if(phase == 14)
                	offset -= 9 - half;
                blockedAhead = false;
                blockedBehind = true;
            } else
            if(phase == 5 && velocityY >= 0)
            {
                offset -= 18 - (18 - tileOffset);
                blockedBehind = true;
                blockedAhead = false;
            } else
            if(phase == 6 && velocityY >= 0)
            {
                offset -= 18 - tileOffset;
                blockedBehind = true;
                blockedAhead = false;
            }
        }
        // Nothing solid below: snap down onto a slope in the next column, so the unit follows a
        // descending slope instead of stepping off it.
        if(phase == -1 && stateFlags != 131072)
            if(leftThreat == 5)
            {
                debugMode = true;
                offset = 18 - below % 18 + tileX % 18;
                posY += offset << 8;
            } else
            if(rightThreat == 6)
            {
                debugMode = true;
                offset = 18 - below % 18 + 18 - tileX % 18;
                posY += offset << 8;
            } else
            if(rightThreat == 13)
            {
                debugMode = true;
                offset = 18 - below % 18 + (18 - tileX % 18 >> 1);
                posY += offset << 8;
            } else
            if(leftThreat == 12)
            {
                debugMode = true;
                offset = 18 - below % 18;
                posY += offset << 8;
            }
        return offset;
    }

private void steerAroundObstacles(boolean aggressive)
    {
        // computeStepOffset clears this on slopes and steps, which skips the horizontal push below
        // while the unit stands on them.
        blockedAhead = true;
        int stepOffset = computeStepOffset();
        int top = bounds[1];
        wallLeft = wallRight = false;
        countC = countD = 0;
        if(blockedBehind)
        {
            if(phase >= 1 && stateFlags != 196608)
                posY -= stepOffset << 8;
            else
            if(leftTile >= 1 && leftTile != 1 && leftTile != 3)
                posY += 18 - top % 18 +  1 << 8;
        }
        updateBox();
        int leftEdge = bounds[0] -  1;
        int rightEdge = bounds[2] +  1;
        int scanTop = bounds[1];
        // The bottom 9 pixels are left out of the scan so step or slope tiles at the feet do not
        // count as side walls.
        int scanBottom = bounds[3] - 9;
        int row = scanTop / 18;
        // The outer loop runs once; the label only lets the row scan stop at the first row that
        // sets a wall flag.
        scan:
        do
        {
            for(; row <= scanBottom / 18; row++)
            {
                int tile;
                if((tile = getTileCost(leftEdge / 18, row)) > countC)
                {
                    countC = tile;
                    if(countC >= 1 && !isBlockingType(countC) && countC != 1 && countC != 8)
                        wallLeft = true;
                }
                if(kind == 2 && tile == 2)
                    wallLeft = true;
                if((tile = getTileCost(rightEdge / 18, row)) > countD)
                {
                    countD = tile;
                    if(countD >= 1 && !isBlockingType(countD) && countD != 1 && countD != 8)
                        wallRight = true;
                }
                if(kind == 2 && tile == 2)
                    wallRight = true;
                if(wallLeft || wallRight)
                    break scan;
            }
            break;
        } while(true);
        int shift;
        if(blockedAhead)
        {
            if(wallLeft == wallRight)
            {
                // Walls on both sides, or none, give no horizontal push. With velocityX 0, only
                // the wall flags choose the direction.
                wallRight = wallLeft = false;
            } else
            if(velocityX <= 0)
                if(wallLeft)
                {
                    // Adding 18 before the remainder keeps it non-negative when bounds[0] is 0 and
                    // leftEdge is -1; then the shift is 18 - 17 - 1 = 0. For leftEdge 40 it is 18
                    // - 4 - 1 = 13.
                    shift = ((18-((leftEdge+18) % 18)) - 1);
                    posX += shift << 8;
                    // Rerun after the push, since the column under the unit may have changed. The
                    // call can also move posY.
                    computeStepOffset();
                   
                    if(child != null && child.kind == 8)
                        child.posX += shift << 8;
                } else
                {
                    shift = rightEdge % 18;
                    posX -= shift << 8;
                    computeStepOffset();
                    if(child != null && child.kind == 8)
                        child.posX -= shift << 8;
                }
            else
            if(wallRight)
            {
                shift = rightEdge % 18;
                posX -= shift << 8;
                computeStepOffset();
                if(child != null && child.kind == 8)
                    child.posX -= shift << 8;
            } else
            {
                shift = 18 - ((leftEdge + 18) % 18) - 1;
                posX += shift << 8;
                computeStepOffset();
                 
                if(child != null && child.kind == 8)
                    child.posX += shift << 8;
            }
        }
        updateBox();
    }

private boolean isBlockedAhead()
    {
        if(velocityX < 0)
            return wallLeft;
        if(velocityX > 0)
            return wallRight;
        // With no horizontal motion, flag 1 picks the left wall.
        if(hasFlag(1))
            return wallLeft;
        return wallRight;
    }

    //plans a path on the 15x20 tile view from the unit to the target
    private static void computePath(Unit hero, int targetX, int targetY,Unit enemy)
    {
        buffA[0] = hero.tileX / 18 - cameraX / 18;
        buffA[1] = hero.tileY / 18 - cameraY / 18;
        buffB[0] = targetX / 18 - cameraX / 18;
        buffB[1] = targetY / 18 - cameraY / 18;
        if(enemy != null)
        {
        	//shift the target one tile according to the facing
            if(enemy.facing == 0 || enemy.facing == 4 || enemy.facing == 5)
            {
                buffB[1]++;
                if(buffB[1] > 19)
                    buffB[1] = 19;
            } else
            if(enemy.facing == 1 || enemy.facing == 6 || enemy.facing == 7)
            {
                buffB[1] -= 2;
                if(buffB[1] < 0)
                    buffB[1] = 0;
            } else
            if(enemy.facing == 2 || enemy.facing == 4 || enemy.facing == 6)
            {
                buffB[0]++;
                if(buffB[0] > 14)
                    buffB[0] = 14;
            } else
            if(enemy.facing == 3 || enemy.facing == 5 || enemy.facing == 7)
            {
                buffB[0]--;
                if(buffB[0] < 0)
                    buffB[0] = 0;
            }
        }
        // The goal is clamped again because the target itself can lie outside the 15x20 view.
        if(buffB[0] >= 15)
            buffB[0] = 14;
        else
        if(buffB[0] < 0)
            buffB[0] = 0;
        if(buffB[1] >= 20)
            buffB[1] = 19;
        else
        if(buffB[1] < 0)
            buffB[1] = 0;
        // Start equals goal: lastIndex -1 means there is no path to follow.
        if(buffA[0] == buffB[0] && buffA[1] == buffB[1])
        {
            lastIndex = -1;
            return;
        }
        currentScene.setMap(15, 20, tileData, mapLeft, mapTop, mapRight, mapBottom);
        currentScene.findPath(buffA[0], buffA[1], hero.facing,  buffB[0], buffB[1]);
        if((lastIndex = currentScene.getPathLength()) != -1)
            for(int step = 0; step < lastIndex; step++)
            {
                // Waypoints are stored as pairs, x at even and y at odd indices, in absolute tile
                // coordinates. bestLaps must hold twice the path length.
                bestLaps[step << 1] = currentScene.getPathX(step) + cameraX / 18;
                bestLaps[(step << 1) + 1] = currentScene.getPathY(step) + cameraY / 18;
            }
    }

private boolean advanceAlongPath()
    {
        int x = tileX;
        int y = tileY;
        int index = lastIndex;
        boolean reached = false;
        if(index >= 0)
        {
            int column = x / 18;
            int row = y / 18;
            if(column == bestLaps[index << 1] && row == bestLaps[(index << 1) + 1])
                reached = true;
        }
        if(reached)
        {
            // Waypoints are consumed from the highest index down. true is returned once index 0
            // has been reached.
            if(--lastIndex == -1)
                return true;
            // Aims at the centre of the next waypoint tile (column * 18 + 9) in 8-bit fixed point,
            // scaled so speed is MOVE_SPEED in any direction.
            int dx = bestLaps[lastIndex << 1] * 18 + 9 - tileX << 8;
            int dy = bestLaps[(lastIndex << 1) + 1] * 18 + 9 - tileY << 8;
            int distance = distanceEstimate(dx, dy);
            velocityX = Layout.MOVE_SPEED * dx / distance;
            velocityY = Layout.MOVE_SPEED * dy / distance;
            facing = directionTo(velocityX, velocityY);
            emitEvent(8, facing, 0);
            if(isLightUnit())
                counters[3] = facing;
        } else
        if(velocityX == 0 && velocityY == 0)
            return true;
        return false;
    }

private void follow(Unit enemy, int instr)
    {
    	followWithOffset(enemy, instr, 0, 0);
    }

private void followWithOffset(Unit enemy, int instr, int xOff, int extra)
    {
    	// attributes holds shorts, so the coordinates are truncated to 16 bits.
    	if(followerUnit != null)
        if(followerUnit.tileY != enemy.bounds[1])
            {
        	followerUnit.attributes[2] = (short) enemy.tileX;
        	followerUnit.attributes[3] = (short) enemy.tileY;
            }
    	
    	// A negative instr forces re-placement of an attached follower.
    	if(followerUnit == null || followerUnit.facing < 0 || instr < 0)
        {
            if(followerUnit == null)
                followerUnit = createSprite(15, instr, enemy.tileX, enemy.bounds[1], 0, 0);
            if(followerUnit.hasFlag(2048))
                followerUnit.setAnimation(instr, 0);
            // 7000 is about 27 pixels in 8-bit fixed point, placed on the side opposite to facing
            // 3.
            if(enemy.facing == 3)
                followerUnit.setPosition(enemy.posX - 7000, (enemy.bounds[1] + xOff + 40) << 8);
            else
                followerUnit.setPosition(enemy.posX + 7000, (enemy.bounds[1] + xOff + 40) << 8);
            followerUnit.addBehavior(extra);
            followerUnit.child = enemy;
            // There is one shared follower. Its facing holds the owner's teamId while attached and
            // -1 while free.
            followerUnit.facing = teamId;
            
            followerUnit.cooldown2 = xOff;
            
            followerUnit.clearFlags(2048);
        }
    }

private void clearTarget()
    {
        // Only the owner can release the follower. Flag 2048 marks it free, so the next attach
        // resets its animation.
        if(followerUnit != null && followerUnit.facing == teamId)
        {
            followerUnit.child = null;
            followerUnit.facing = -1;
            followerUnit.addFlags(2048);
            followerUnit.clearBehavior(-1);
        }
    }

private void updateState() {
        // bounds2 is built only once, as left, top, right, bottom from the area unit's position
        // (attributes 2 and 3) plus its size (attributes 4 and 5). When attributes[9] is -1 it
        // stays null and the push range is not limited.
        if (this.bounds2 == null && this.attributes[9] != -1) {
            this.bounds2 = new int[4];
            Unit area = findEntity(this.attributes[9], true);
            this.bounds2[0] = area.attributes[2];
            this.bounds2[1] = area.attributes[3];
            this.bounds2[2] = area.attributes[2] + area.attributes[4];
            this.bounds2[3] = area.attributes[3] + area.attributes[5];
        }
        switch (this.state) {
            case 1000: {
                if (!rectsOverlap(this.bounds, player2.lastBounds)) {
                    clearTarget();
                    if (player2.child != this) return;
                    player2.child = null;
                    player2.clearBehavior(536870912);
                    return;
                }
                // A unit only latches onto the player when the player lacks behavior 65536 and is
                // in state 0 or 19. State 19 instead carries this unit vertically at the player's
                // speed.
                if (!player2.hasBehavior(65536) && (player2.state == 0 || player2.state == 19)) {
                    if (player2.state == 19) {
                        this.velocityY = player2.velocityY;
                        this.state = 1004;
                        return;
                    }
                    int side;
                    // The shift binds looser than the addition, so this is the midpoint. For
                    // example, (100 + 136) >> 1 = 118.
                    int centerX = this.bounds[0] + this.bounds[2] >> 1;
                    int centerY = this.bounds[1] + this.bounds[3] >> 1;
                    int playerX = player2.bounds[0] + player2.bounds[2] >> 1;
                    int playerY = player2.lastBounds[1] + player2.lastBounds[3] >> 1;
                    // side of this unit the player stands on: 0 below, 1 above, 2 right, 3 left
                    if (playerX > centerX - 15 && playerX < centerX + 15) {
                        side = playerY > this.bounds[3] ? 0 : (playerY < this.bounds[1] ? 1 : -1);
                    } else if (playerY > centerY - 15 && playerY < centerY + 15) {
                        side = playerX > this.bounds[2] ? 2 : (playerX < this.bounds[0] ? 3 : -1);
                    } else {
                        side = -1;
                    }
                    this.facing = side;
                    // A side is required; a heavy and a light player take this unit as its child
                    // with different follower offsets.
                    if (side >= 0) {
                        player2.child = this;
                        player2.addBehavior(536870912);
                        if (player2.isHeavyUnit()) {
                            this.followWithOffset(player2, 1, -17, 1);
                        } else {
                            this.followWithOffset(player2, -1, -1, 2);
                        }
                    } else {
                        clearTarget();
                        if (player2.child == this) {
                            player2.child = null;
                            player2.clearBehavior(536870912);
                        }
                    }
                }
                this.handleSideBlock(player2);
                if (player2.child == null) return;
                if (player2.child == this) return;
                // While the player holds a different unit, moving toward this one on any axis
                // marks the player with behavior 32.
                if (this.tileX < player2.tileX && player2.velocityX < 0) {
                    player2.addBehavior(32);
                    return;
                }
                if (this.tileX > player2.tileX && player2.velocityX > 0) {
                    player2.addBehavior(32);
                    return;
                }
                if (this.tileY < player2.tileY && player2.velocityY < 0) {
                    player2.addBehavior(32);
                    return;
                }
                if (this.tileY <= player2.tileY) return;
                if (player2.velocityY <= 0) return;
                player2.addBehavior(32);
                return;
            }
            case 1004: {
                // The probe is the cell under the box centre. For example, left 96 and right 128
                // give column 112 / 18 = 6.
                if (getTileCost((this.bounds[0] + this.bounds[2] >> 1) / 18, (this.bounds[1] + this.bounds[3] >> 1) / 18) == 5) return;
                // The unit stays in 1004 while either probe reads tile 5. Otherwise it stops,
                // returns to 1000 and clears the player's behavior 2.
                if (getTileCost((this.bounds[0] + 18) / 18, (this.bounds[1] - 36) / 18) == 5) return;
                this.velocityY = 0;
                this.state = 1000;
                player2.clearBehavior(2);
                return;
            }
            case 1001: {
                Unit self = this;
                // Flag 32 is set once a target has been delivered, so this trigger fires only
                // once.
                if (self.hasFlag(32)) return;
                Unit target = findEntity(self.attributes[8], false);
                if (target == null) return;
                int centerX = self.bounds[0] + self.bounds[2] >> 1;
                int centerY = self.bounds[1] + self.bounds[3] >> 1;
                int targetX = 0;
                int targetY = 0;
                // Both points must share one reference. lastTarget is measured by its tile
                // position, while every other target uses the center of its footprint box.
                if (target == lastTarget) {
                    targetX = target.tileX;
                    targetY = target.tileY;
                } else {
                    targetX = target.lastBounds[0] + target.lastBounds[2] >> 1;
                    targetY = target.lastBounds[1] + target.lastBounds[3] >> 1;
                }
                int distance = Unit.distanceEstimate(centerX - targetX, centerY - targetY);
                // Light units trigger from 28 away, others only from under 7.
                if (distance < 7 || target.isLightUnit() && distance < 28) {
                    // The target's last step, converted out of fixed point, is added back, so this
                    // is the distance from where the target was. A smaller current distance means
                    // the target is closing in.
                    int previousDistance = Unit.distanceEstimate(centerX - (targetX + GameController.round8(target.prevPosX - target.posX)), centerY - (targetY + GameController.round8(target.prevPosY - target.posY)));
                    if (distance < previousDistance && target == player2.child) {
                        if (player2.facing == 0) {
                            player2.tileY = self.bounds[3] + (player2.lastBounds[3] - player2.lastBounds[1]);
                        } else if (player2.facing == 1) {
                            player2.tileY = self.bounds[1];
                        } else if (player2.facing == 2) {
                            player2.tileX = self.bounds[2] + (player2.bounds[2] - player2.bounds[0]) / 2;
                        } else {
                            player2.tileX = self.bounds[0] - (player2.bounds[2] - player2.bounds[0]) / 2;
                        }
                        player2.child = null;
                        // Positions carry 8 fractional bits, so tile coordinates are shifted left
                        // by 8 to stay in step with posX and posY.
                        player2.posX = player2.tileX << 8;
                        player2.posY = player2.tileY << 8;
                        player2.stop();
                        player2.clearBehavior(536870912);
                        target.tileX = self.tileX;
                        target.tileY = self.tileY;
                        target.posX = target.tileX << 8;
                        target.posY = target.tileY << 8;
                        target.stop();
                        GameController.playEffect(17);
                        // The delivered target enters state 1005 with its sequence raised by 27.
                        // State 1005 raises it by 5 more when it moves on to 1002.
                        target.state = 1005;
                        target.setAnimation(target.animation.animId + 32 - 5, 2);
                        self.addFlags(32);
                        GameController.refreshLayout();
                    }
                    // Behavior 1024 makes the sequence step and the light-unit mark happen once on
                    // entering range. Lines 216 to 223 undo them once on leaving.
                    if (!self.hasBehavior(1024)) {
                        if (self.animation.animId != 1) {
                            self.setAnimation(self.animation.animId + 1, 0);
                        }
                        self.addBehavior(1024);
                        if (target.isLightUnit()) {
                            target.addBehavior(131072);
                        }
                    }
                    return;
                }
                if (!self.hasBehavior(1024)) return;
                if (self.animation.animId != 1) {
                    self.setAnimation(self.animation.animId - 1, 0);
                }
                self.clearBehavior(1024);
                if (!target.isLightUnit()) return;
                if (!target.hasBehavior(131072)) return;
                target.clearBehavior(131072);
                self.clearTarget();
                return;
            }
            case 1002: {
                this.handleSideBlock(player2);
                return;
            }
            case 1005: {
                this.handleSideBlock(player2);
                if (!this.isAnimReady()) return;
                this.state = 1002;
                this.setAnimation(this.animation.animId + 36 - 31, 0);
                return;
            }
            case 1003: {
                if (this.velocityX != 0 || this.velocityY != 0) {
                    this.posX += GameController.ml(this.velocityX, GameController.timeScale);
                    this.posY += GameController.ml(this.velocityY, GameController.timeScale);
                    // These store tileX and tileY as they were before this frame's move, because
                    // updateBox only recomputes them on the next line.
                    this.attributes[2] = (short) this.tileX;
                    this.attributes[3] = (short) this.tileY;
                    this.updateBox();
                }
                // The push lasts only while the player stays in state 48. Otherwise the unit is
                // released back to 1000 if it was the player's child.
                if (player2.state != 48) {
                    if (player2.child != this) return;
                    player2.child = null;
                    this.state = 1000;
                    this.stop();
                    this.clearTarget();
                    return;
                }
                if (this.velocityX == 0 && this.velocityY == 0) return;
                this.resolveCollisions();
                if ((this.velocityX == 0 && this.velocityY == 0) || (player2.velocityX == 0 && player2.velocityY == 0)) {
                    this.updateBox();
                    player2.child = null;
                    this.state = 1000;
                }
                // stop pushing once the next step would leave the allowed area
                if (this.bounds2 != null && (this.posY + GameController.ml(this.velocityY, GameController.timeScale) > this.bounds2[3] << 8 || this.posY + GameController.ml(this.velocityY, GameController.timeScale) < this.bounds2[1] << 8 || this.posX + GameController.ml(this.velocityX, GameController.timeScale) > this.bounds2[2] << 8 || this.posX + GameController.ml(this.velocityX, GameController.timeScale) < this.bounds2[0] << 8)) {
                    player2.child = null;
                    this.state = 1000;
                }
                Unit self = this;
                Unit other = firstSprite;
                while (other != null) {
                    // Only kinds 41 and 57, in the listed states and carrying flag 4096, can stop
                    // the push. The loop ends at the first one that blocks.
                    if (other != self && other.hasFlag(4096) && rectsOverlap(self.bounds, other.lastBounds) && ((other.kind == 41 && (other.state == 1000 || other.state == 1006 || other.state == 1011 || other.state == 1014)) || (other.kind == 57 && (other.state == 1000 || other.state == 1002))) && other.handleSideBlock(self)) {
                        player2.child = null;
                        self.state = 1000;
                        break;
                    }
                    other = other.nextUnit;
                }
                if (this.velocityX == 0 && this.velocityY == 0) {
                    this.updateBox();
                }
                // If the unit moves toward the side the player stands on, the player is the one
                // blocked. In every other case this unit yields to the player.
                if (this.velocityX < 0 && player2.tileX < this.tileX) {
                    player2.handleSideBlock(this);
                } else if (this.velocityX > 0 && player2.tileX > this.tileX) {
                    player2.handleSideBlock(this);
                } else if (this.velocityY > 0 && player2.tileY > this.tileY) {
                    player2.handleSideBlock(this);
                } else if (this.velocityY < 0 && player2.tileY < this.tileY) {
                    player2.handleSideBlock(this);
                } else {
                    this.handleSideBlock(player2);
                }
                // On tile 5 the pushed unit starts moving vertically at FLOW_SPEED in state 1004.
                // The player is released and gets behavior 2, which state 1004 clears when the
                // unit settles.
                if (getTileCost((this.bounds[0] + this.bounds[2] >> 1) / 18, (this.bounds[1] + this.bounds[3] >> 1) / 18) == 5) {
                    this.velocityY = Layout.FLOW_SPEED;
                    this.state = 1004;
                    player2.velocityY = 0;
                    player2.child = null;
                    player2.addBehavior(2);
                    return;
                }
                // Velocity is cleared at the end of every pushed frame, so the pusher has to set
                // it again each frame or the unit stands still.
                this.stop();
                return;
            }
        }
    }

private void updateGroup() {
        // If no first unit is found, the loop never runs and allPressed stays true, so an empty
        // group counts as fully pressed.
        boolean allPressed = true;
        Unit first = findEntity(this.attributes[12], false);
        Unit current = first;
        while (current != null) {
            if (!current.hasBehavior(1024)) {
                allPressed = false;
            }
            current = this.findEntity(current.attributes[7], false);
            // Without this check a circular chain would loop forever. The walk follows
            // attributes[7] from the unit named by attributes[12] and ends when it returns to the
            // first unit or the next lookup finds nothing.
            if (current != first) continue;
            current = null;
        }
        if (this.state == 1000 || this.state == 1014) {
            if (allPressed) {
                // With every member holding behavior 1024, the unit jumps two states ahead: 1000
                // becomes 1002 and 1014 becomes 1016.
                this.tryAction(0, this.state + 2, 0);
            } else {
                this.handleSideBlock(player2);
            }
        }
        this.followTarget();
        if (this.state == 1000 || this.state == 1014) {
            this.updateLinkedTarget();
        }
    }

private void followTarget() {
        if (player2.state == 48 && player2.velocityY != 0 && player2.child != null && rectsOverlap(this.lastBounds, player2.child.lastBounds)) {
            this.handleSideBlock(player2.child);
            player2.child.handleSideBlock(player2);
        }
    }

public static void resetGame() {
        speedScale = 5;
        blueScore = 0;
        coins = 0;
        blueKills = 0;
        canRescue = 0;
        (Unit.player = Unit.getCursorUnit()).addFlags(0x1000000);
        lives = 0;
        score = 0;
        tileData = new byte[300];
        buffA = new int[2];
        buffB = new int[2];
        // -1 marks each slot as empty.
        buffA[0] = -1;
        buffA[1] = -1;
        buffB[0] = -1;
        buffB[1] = -1;
        mapLeft = 10;
        mapTop = 10;
        mapRight = 5;
        mapBottom = 8;
        lastIndex = -1;
        currentScene = new Dialog();
        focusedActor = null;
        frontRival = null;
        guardTarget = null;
        activeCommander = null;
        followerUnit = null;
        resetCounters();
        fallSpeed = 0;
        controllingEntity = null;
    }

public static boolean isTwoPlayer() {
        if (GameController.twoPlayerMode == 1) {
            return true;
        }
        return false;
    }

private boolean isHeavyUnit() {
        if (this.kind == 1) {
            return true;
        }
        return false;
    }

private boolean isLightUnit() {
        if (this.kind == 2) {
            return true;
        }
        return false;
    }

public static void setupBases() {
        if (!Unit.isTwoPlayer()) {
            // In single-player mode the unit not in control is drawn on layer 100, below the one
            // in control, and both lose flag 4.
            cursorUnit.layer2 = 101;
            Unit.resortEntity(cursorUnit);
            Unit.lastTarget.layer2 = 100;
            Unit.resortEntity(lastTarget);
            cursorUnit.clearFlags(4);
            Unit.lastTarget.clearFlags(4);
        } else {
            cursorUnit.layer2 = 101;
            Unit.resortEntity(cursorUnit);
            Unit.lastTarget.layer2 = 101;
            Unit.resortEntity(lastTarget);
            cursorUnit.addFlags(4);
            lastTarget.addFlags(4);
            player2.moveTo(0x60000, 0);
        }
    }

public static void switchPlayer(Unit unit) {
        if (unit == cursorUnit) {
            cursorUnit.setPosition(player2.posX, player2.posY);
            player2 = cursorUnit;
            cachedTarget = cursorUnit;
        } else {
            lastTarget.setPosition(player2.posX, player2.posY);
            player2 = lastTarget;
            cachedTarget = lastTarget;
        }
        // Layer 100 may break the order of the active list, which is sorted by layer and then
        // teamId. The check below relies on that order.
        player2.layer = 100;
        Unit current = player2;
        // re-sort the unit when its new layer breaks the order of the active list
        if (current.nextUnit != null && (current.layer > current.nextUnit.layer || current.layer == current.nextUnit.layer && current.teamId > current.nextUnit.teamId)
                || current.prevActive != null && (current.layer < current.prevActive.layer || current.layer == current.prevActive.layer && current.teamId < current.prevActive.teamId)) {
            current.unlinkActive();
            Unit.insertActiveList(current);
        }
        player2.stop();
        if (Unit.isTwoPlayer()) {
            player2.moveTo(0x60000, 0);
            player2.addFlags(4);
        } else {
            player2.tryAction(65536, 0, 0);
            player2.clearFlags(4);
            player2.layer2 = 101;
            Unit.resortEntity(player2);
        }
        if (activeCommander == null) {
            // Only one commander is ever made. It stays until resetGame clears activeCommander.
            activeCommander = createSprite(15, 6, player2.tileX, player2.bounds[1], 0, 0);
            activeCommander.addFlags(2048);
            activeCommander.timer = 5000;
        }
    }

public static Unit fromAttributes(short[] attributes) {
        Unit unit;
        (unit = new Unit()).loadData(attributes);
        return unit;
    }

private static Unit buildSprite(short[] attributes) {
        Unit unit;
        (unit = new Unit()).loadData(attributes);
        Unit.addEntity(unit);
        return unit;
    }

public static Unit registerSprite(short[] attributes, int kind, int spriteSize, int x, int y, int extra) {
        // The copy is one slot longer so the record's table index can be kept at the end. The
        // input must have at least 7 entries because slots up to 6 are written.
        short[] data = new short[attributes.length + 1];
        System.arraycopy(attributes, 0, data, 0, attributes.length);
        data[0] = (short) kind;
        data[1] = GameController.curFrame++;
        data[6] = (short) spriteSize;
        data[2] = (short) x;
        data[3] = (short) y;
        data[4] = 20480;
        // the last slot keeps the record's index in the data table
        data[data.length - 1] = (short) GameController.commandTotal;
        // The table index is taken before the count is raised, so it matches the slot stored
        // above.
        GameController.commandTable[GameController.commandTotal++] = data;
        GameController.commandMap.put(new Integer(data[1]), data);
        return buildSprite(data);
    }

private static Unit createSprite(int valueID, int spriteSize, int x, int y, int parent, int dataSize) {
        short[] data = new short[Math.max(8, dataSize)];
        // For valueID 63, dataSize must be at least 17, or writing slot 16 goes out of range. The
        // record is then registered as kind 6.
        if (valueID == 63) {
            data[16] = (short) valueID;
            valueID = 6;
        }
        data[5] = 0;
        return Unit.registerSprite(data, valueID, spriteSize, x, y, 0);
    }

private Unit spawnUnit(int type) {
        int x = this.tileX;
        // Spawns appear 18 above this unit, type 5 appears level with it, and in two-player mode
        // the simple types appear 1 below it.
        int y = this.tileY - 18;
        if (type == 5) {
            y = this.tileY;
        }
        // spriteIds is indexed by type, so it needs an entry for every type from 1 to 9. Any type
        // other than 1 to 9 yields null.
        if (type == 1 || type == 2 || type == 3 || type == 6 || type == 9 || type == 5 || type == 7) {
            if (Unit.isTwoPlayer()) {
                y = this.tileY + 1;
            }
            Unit spawned = Unit.createSprite(10, Unit.spriteIds[type], x, y, 0, 0);
            if (type == 6) {
                spawned.tryAction(0, 1007, 0);
            } else {
                spawned.setScript(LevelData.tablesByIndex[3], 0);
            }
            // The spawn type is kept in counters[3].
            spawned.counters[3] = type;
            if (Unit.isTwoPlayer()) {
                spawned.addFlags(4);
                spawned.layer2 = 101;
            }
            return spawned;
        } else if (type == 4) {
            Unit spawned;
            (spawned = Unit.createSprite(16, Unit.spriteIds[type], x, y, 0, 0)).moveTo(0, 1002);
            // Type 4 keeps the spawner's fixed-point y in counters[2].
            spawned.counters[2] = this.posY;
            if (Unit.isTwoPlayer()) {
                spawned.addFlags(4);
                spawned.layer2 = 101;
            }
            return spawned;
        } else if (type == 8) {
            Unit spawned;
            (spawned = Unit.createSprite(55, Unit.spriteIds[type], x, y, 0, 0)).moveTo(0, 1000);
            spawned.addFlags(4);
            spawned.cooldown2 = 20;
            spawned.facing = 3;
            spawned.layer2 = 101;
            return spawned;
        } else {
            return null;
        }
    }

private void updateBox() {
        if (!this.alive) {
            return;
        }
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if (this.lastBounds == null) {
            this.lastBounds = new int[4];
        }
        // Boxes for fixed-layout kinds are computed once. Clearing alive makes every later call
        // return at once, so these boxes never follow movement.
        if (this.kind == 15 && !this.hasFlag(16384)) {
            this.bounds[0] = this.tileX + this.attributes[8];
            this.bounds[1] = this.tileY + this.attributes[9];
            this.bounds[2] = this.bounds[0] + this.attributes[10];
            this.bounds[3] = this.bounds[1] + this.attributes[11];
            this.alive = false;
            return;
        }
        if (this.kind == 4) {
            this.bounds[0] = this.attributes[2];
            this.bounds[1] = this.attributes[3];
            this.bounds[2] = this.bounds[0] + this.attributes[6];
            this.bounds[3] = this.bounds[1] + this.attributes[7];
            this.alive = false;
            return;
        }
        if (this.kind == 9) {
            this.bounds[0] = this.attributes[2];
            this.bounds[1] = this.attributes[3];
            this.bounds[2] = this.bounds[0] + this.attributes[6];
            this.bounds[3] = this.bounds[1] + this.attributes[7];
            this.alive = false;
            return;
        }
        if (this.kind == 18 || this.kind == 35) {
            this.bounds[0] = this.tileX + this.attributes[6];
            this.bounds[1] = this.tileY + this.attributes[7];
            this.bounds[2] = this.bounds[0] + this.attributes[8];
            this.bounds[3] = this.bounds[1] + this.attributes[9];
            this.alive = false;
        } else if (this.kind == 44) {
            GameController.sprites[5].readFrameRect(19, 0, this.lastBounds, 0);
            this.bounds[0] = this.tileX + this.attributes[7];
            this.bounds[1] = this.tileY + this.attributes[8];
            this.bounds[2] = this.bounds[0] + this.attributes[9];
            this.bounds[3] = this.bounds[1] + this.attributes[10];
            this.lastBounds[0] += this.tileX;
            this.lastBounds[1] += this.tileY;
            this.lastBounds[2] += this.tileX;
            this.lastBounds[3] += this.tileY - (this.lastBounds[3] - this.lastBounds[1]) >> 1;
            this.alive = false;
        } else if (this.kind == 3) {
            this.bounds[0] = this.attributes[2];
            this.bounds[1] = this.attributes[3];
            this.bounds[2] = this.bounds[0] + this.attributes[6];
            this.bounds[3] = this.bounds[1] + this.attributes[7];
            this.alive = false;
        } else {
            if (this.animator == null) {
                return;
            }
            if (this.animation == null || this.animation.animId == -1) {
                return;
            }
            if (this.attackBox == null) {
                this.attackBox = new int[4];
            }
            int sequence = this.animation.animId;
            int frame = this.animation.frame;
            if ((this.animator.flags & 0x8000) != 0x0) {
                this.animator.readCellTransform(sequence, frame, 0, this.bounds, this.attribute);
                this.animator.readCellTransform(sequence, frame, 1, this.attackBox, this.attribute);
            } else {
                // Without cell boxes both boxes start empty, as a frame without boxes reads them.
                this.bounds[0] = this.bounds[1] = this.bounds[2] = this.bounds[3] = 0;
                this.attackBox[0] = this.attackBox[1] = this.attackBox[2] = this.attackBox[3] = 0;
            }
            int cell = this.animator.cellStarts[sequence] + frame;
            int offsetX;
            // Flag 1 mirrors the horizontal cell offset.
            if (this.hasFlag(1)) {
                offsetX = -this.animator.getCellOffsetX(cell);
            } else {
                offsetX = this.animator.getCellOffsetX(cell);
            }
            int offsetY = this.animator.getCellOffsetY(cell);
            this.bounds[0] += offsetX;
            this.bounds[1] += offsetY;
            this.tileX = GameController.round8(this.posX);
            this.tileY = GameController.round8(this.posY);
            this.bounds[0] += this.tileX;
            this.bounds[1] += this.tileY;
            // Until here slots 2 and 3 hold width and height, and they become right and bottom
            // here. For example, a cell box of 4,2,10,20 at tile 100,50 with zero offsets becomes
            // 104,52,114,72.
            this.bounds[2] += this.bounds[0];
            this.bounds[3] += this.bounds[1];
            if (this.lastBounds != null) {
                if (this.kind == 1) {
                    this.lastBounds[0] = this.bounds[0] - 5;
                    // The footprint is the lower quarter of the box. For a box from 52 to 72 that
                    // is 72 - (20 >> 2) = 67. Kind 1 is also widened by 5 on each side.
                    this.lastBounds[1] = this.bounds[3] - (this.bounds[3] - this.bounds[1] >> 2);
                    this.lastBounds[2] = this.bounds[2] + 5;
                    this.lastBounds[3] = this.bounds[3];
                } else {
                    this.lastBounds[0] = this.bounds[0];
                    // Kind 41 with attributes[10] equal to 4 uses the lower half, and kind 57 uses
                    // the whole box.
                    if (this.kind == 41 && this.attributes[10] == 4) {
                        this.lastBounds[1] = this.bounds[1] + (this.bounds[3] - this.bounds[1] >> 1);
                    } else if (this.kind == 57) {
                        this.lastBounds[1] = this.bounds[1];
                    } else {
                        this.lastBounds[1] = this.bounds[3] - (this.bounds[3] - this.bounds[1] >> 2);
                    }
                    this.lastBounds[2] = this.bounds[2];
                    this.lastBounds[3] = this.bounds[3];
                }
            }
            this.attackBox[0] += offsetX;
            this.attackBox[1] += offsetY;
            this.attackBox[0] += this.tileX;
            this.attackBox[1] += this.tileY;
            this.attackBox[2] += this.attackBox[0];
            this.attackBox[3] += this.attackBox[1];
        }
    }

	/**
	 * Build bounds2 from the sprite frame rectangle selected by the unit's kind,
	 * or, for some kinds, as a square of 90 pixels around the position.
	 */
	private void updateCollisionRegion()
	{
		int attackId = -1;
		// ── Determine sprite frame based on unit kind ─────────────────────
		switch (kind) {
			case TYPE_PLAYER:
				attackId = GameController.indexOfArea(attributes[15]);
				break;
			case TYPE_PIG:
				attackId = GameController.indexOfArea(attributes[15]);
				break;
			case TYPE_ROMAN:
				attackId = GameController.indexOfArea(attributes[16]);
				break;
			case TYPE_VEGETABLE:
				attackId = GameController.indexOfArea(attributes[10]);
				break;
			case TYPE_BOAR:
				attackId = GameController.indexOfArea(attributes[9]);
				break;
			case TYPE_OBELIX:
				attackId = GameController.indexOfArea(attributes[16]);
				break;
			case TYPE_CENTURION:
				attackId = GameController.indexOfArea(attributes[8]);
				break;
			case TYPE_ROMAN55:
				attackId = GameController.indexOfArea(attributes[8]);
				break;
			case TYPE_CAMP:
				attackId = GameController.indexOfArea(attributes[12]);
				break;
			case TYPE_DOGMATIX:
				attackId = GameController.indexOfArea(attributes[16]);
				break;
			case TYPE_ASTERIX:
				attackId = GameController.indexOfArea(attributes[10]);
				break;
			case TYPE_CRUMB:
				attackId = GameController.indexOfArea(attributes[8]);
				break;
			case TYPE_ROMANBOSS:
				attackId = GameController.indexOfArea(attributes[7]);
				break;
			case TYPE_CHAIN:
				attackId = GameController.indexOfArea(attributes[7]);
				break;
			case TYPE_GAUL:
				attackId = GameController.indexOfArea(attributes[9]);
				break;
			case TYPE_LEGION:
				attackId = GameController.indexOfArea(attributes[7]);
				break;
			case TYPE_VILLAGE:
				attackId = GameController.indexOfArea(attributes[7]);
				break;
			case TYPE_ROMANFLY:
				attackId = GameController.indexOfArea(attributes[7]);
				break;
		}

		// If a valid sprite frame is defined, copy its rectangle
		if (attackId >= 0) {
			if (bounds2 == null) {
				bounds2 = new int[4];
			}
			// attackId is now the raw sprite frame index
			bounds2[0] = GameController.areaBounds[(attackId << 2)];
			bounds2[1] = GameController.areaBounds[(attackId << 2) + 1];
			bounds2[2] = GameController.areaBounds[(attackId << 2) + 2];
			bounds2[3] = GameController.areaBounds[(attackId << 2) + 3];
			return;
		}

		// Fixed square around the position
		if (((kind == TYPE_PIG && attributes[11] == 0) ||
			 (kind == TYPE_ROMANFLY && attributes[12] == 2) ||
			 (kind == TYPE_BOAR)) && hasFlag(4)) {
			if (bounds2 == null) {
				bounds2 = new int[4];
			}
			// Half-size 90, so the square is 180 pixels on a side.
			bounds2[0] = tileX - 90;
			bounds2[1] = tileY - 90;
			bounds2[2] = tileX + 90;
			bounds2[3] = tileY + 90;
			return;
		}

		// Chain units get the square whatever flag 4 is. When no branch applies, bounds2 keeps
		// whatever it held before.
		if (kind == TYPE_CHAIN) {
			if (bounds2 == null) {
				bounds2 = new int[4];
			}
			bounds2[0] = tileX - 90;
			bounds2[1] = tileY - 90;
			bounds2[2] = tileX + 90;
			bounds2[3] = tileY + 90;
		}
	}

	/**
	 * True when the trigger region has been built.
	 *
	 * @return true if bounds2 is non-null.
	 */
	private boolean hasCollisionRegion(){
		if (this.bounds2 != null) {
			return true;
		}
		return false;
	}

	/**
	 * Test this unit's box, on each side, against units flagged 4096 or 256 that
	 * are of kind 6, or of kind 34 and not in state 1021. A hit with the box on
	 * the opposite side calls setActive with the inverted flag 1.
	 */
	private void checkCollisions()
	{
		boolean flag = false;
		int[] playerBox = new int[4];
		int[] enemyBox = new int[4];

		// Build this unit's box from the offsets and position
		if (!hasFlag(1)) {
			enemyBox[0] = baseBox[0];
		} else {
			// Reflects the box about the position. Offset 5 with width 20 spans 5..25 unflipped
			// and -25..-5 flipped.
			enemyBox[0] = -baseBox[0] - baseBox[2];
		}
		enemyBox[1] = baseBox[1];
		enemyBox[2] = baseBox[2];
		enemyBox[3] = baseBox[3];
		enemyBox[0] += tileX;
		enemyBox[1] += tileY;
		// Width and height become the right and bottom edges. This works only after the left and
		// top edges have been moved by the position.
		enemyBox[2] += enemyBox[0];
		enemyBox[3] += enemyBox[1];

		// Loop through all units to find potential collision targets
		Unit e = Unit.firstSprite;
		while (e != null) {
			boolean isTarget = e.hasFlag(4096) || e.hasFlag(256);
			if (isTarget
					&& (e.kind == TYPE_PIG || (e.kind == 34 && e.state != 1021))
					&& (e.isBehind(player2) || isFacing(player2))) {
				// A box of zero width, from baseBox[2] == 0, never counts as a hit.
				if (enemyBox[0] != enemyBox[2] && rectsOverlap(enemyBox, e.bounds)) {
					flag = true;
					break;
				}
			}
			e = e.nextUnit;
		}

		// Same box mirrored to the other side
		if (hasFlag(1)) {
			playerBox[0] = baseBox[0];
		} else {
			playerBox[0] = -baseBox[0] - baseBox[2];
		}
		playerBox[1] = baseBox[1];
		playerBox[2] = baseBox[2];
		playerBox[3] = baseBox[3];
		playerBox[0] += tileX;
		playerBox[1] += tileY;
		playerBox[2] += playerBox[0];
		playerBox[3] += playerBox[1];

		e = firstSprite;
		// This loop runs only when the first side found no hit. Only a hit on the mirrored side
		// changes anything, by flipping flag 1.
		while (e != null && !flag) {
			boolean isTarget = e.hasFlag(4096) || e.hasFlag(256);
			if (isTarget
					&& (e.kind == TYPE_PIG || (e.kind == 34 && e.state != 1021))
					&& (!e.isBehind(player2) || !isFacing(player2))) {
				if (playerBox[0] != playerBox[2] && rectsOverlap(playerBox, e.bounds)) {
					setActive(!hasFlag(1));
					return;
				}
			}
			e = e.nextUnit;
		}
	}

	/**
	 * Test whether two axis-aligned bounding boxes overlap.
	 * Touching edges count as overlapping; a box whose two corners coincide
	 * never overlaps.
	 *
	 * @param a First AABB [x1, y1, x2, y2] (null safe: returns false).
	 * @param b Second AABB [x1, y1, x2, y2] (null safe: returns false).
	 * @return true if the boxes overlap.
	 */
	private static boolean rectsOverlap(int[] a, int[] b) {
		if (a == null || b == null) {
			return false;
		}
		try {
			if (a[0] > b[2]) return false;
			if (a[2] < b[0]) return false;
			if (a[1] > b[3]) return false;
			if (a[3] < b[1]) return false;
			// Checked after the range tests, so a single-point box never overlaps, even one lying
			// inside the other.
			if (a[0] == a[2] && a[1] == a[3]) return false;
			if (b[0] == b[2] && b[1] == b[3]) return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Test whether a point lies inside an AABB (inclusive boundaries).
	 *
	 * @param x X coordinate of the point.
	 * @param y Y coordinate of the point.
	 * @param box AABB [x1, y1, x2, y2] (null safe: returns false if null).
	 * @return true if (x, y) is on or inside the box.
	 */
	private static boolean pointInRect(int x, int y, int[] box) {
		if (box == null) {
			return false;
		}
		if (x < box[0]) return false;
		if (x > box[2]) return false;
		if (y < box[1]) return false;
		if (y > box[3]) return false;
		return true;
	}

	/**
	 * Test whether the screen viewport overlaps a given AABB. Constructs the
	 * viewport rect from screen origin (cameraX, cameraY) and Layout dimensions.
	 *
	 * @param box Target bounding box (null safe: returns false).
	 * @return true if any part of the viewport overlaps box.
	 */
	static boolean overlapsOrigin(int[] box) {
		if (box == null) {
			return false;
		}
		// Screen rect in world space: [cameraX..cameraX+screenWidth] ×
		// [cameraY..cameraY+screenHeight]
		int[] screen = new int[4];
		screen[0] = cameraX;
		screen[1] = cameraY;
		screen[2] = screen[0] + screenWidth;
		screen[3] = screen[1] + screenHeight;
		return rectsOverlap(screen, box);
	}

	/**
	 * Test whether the segment from (box[0], box[1]) to (box[2], box[3])
	 * intersects any of the four edges of rect `other`.
	 *
	 * @param box Segment end points [x1, y1, x2, y2].
	 * @param other AABB [x1, y1, x2, y2] whose edges are tested.
	 * @return true if the segment crosses one of the edges.
	 */
	private static boolean touchesEdge(int[] box, int[] other) {
		// Tests the left, right, top and bottom edges in turn; only a result of 1 counts as a hit.
		if (GameController.segmentsIntersect(box[0],
				box[1], box[2], box[3], other[0], other[1], other[0], other[3]) == 1)
			return true;
		if (GameController.segmentsIntersect(box[0],
				box[1], box[2], box[3], other[2], other[1], other[2], other[3]) == 1)
			return true;
		if (GameController.segmentsIntersect(box[0],
				box[1], box[2], box[3], other[0], other[1], other[2], other[1]) == 1)
			return true;
		if (GameController.segmentsIntersect(box[0],
				box[1], box[2], box[3], other[0], other[3], other[2], other[3]) == 1)
			return true;
		return false;
	}

	/**
	 * Approximate length of the vector (dx, dy) without a square root.
	 *
	 * @param dx Distance along X axis (any sign).
	 * @param dy Distance along Y axis (any sign).
	 * @return Approximate distance (1 instead of 0, to avoid division by zero).
	 */
	private static int distanceEstimate(int dx, int dy) {
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		// For dx=30 and dy=40 the shorter side is 30, giving 70 - 15 - 7 + 1 = 49 against a true
		// length of 50.
		int minVal = Math.min(adx, ady);
		// Sum of both axes minus a correction of about 0.69 of the shorter one
		int distance = adx + ady - (minVal >> 1) - (minVal >> 2) + (minVal >> 4);
		return (distance == 0) ? 1 : distance;
	}

	/**
	 * Sign function: returns -1, 0, or +1 based on the sign of value.
	 *
	 * @param value Integer to evaluate.
	 * @return -1 if negative, 0 if zero, 1 if positive.
	 */
	public static int sign(int value){
		if(value == 0)
			return 0;
		else
			return value < 0 ? -1 : 1;
	}

	/**
	 * Write -1 at offset 27 of the level data, then pass the buffer to
	 * loadLevelFile under the name "Asterix".
	 */
	public static void initLevel() {
		// The byte is written before the buffer is handed over, so it is part of what
		// loadLevelFile receives. loadLevel does not read offset 27.
		GameController.writeByte(GameController.saveBuffer, 27, -1);
		GameController.saveRecord("Asterix", GameController.saveBuffer);
	}

	/**
	 * Restore the player unit and the global values from the level data.
	 */
	public static void loadLevel()
	{
		// Kind 2 selects cursorUnit, any other kind lastTarget
		if (GameController.readByte(GameController.saveBuffer, 9) == 2) {
			player2 = player = cursorUnit;
		} else {
			player2 = player = lastTarget;
		}

		// Restore player2 state
		player2.kind = GameController.readByte(GameController.saveBuffer, 9);
		player2.attribute = GameController.readInt(GameController.saveBuffer, 0xA);
		player2.behaviorFlags = GameController.readInt(GameController.saveBuffer, 0xE);

		speedScale = GameController.readByte(GameController.saveBuffer, 0x12);
		elapsedTicks = GameController.readShort(GameController.saveBuffer, 0x15);
		coins = GameController.readShort(GameController.saveBuffer, 0x17);
		blueScore = GameController.readShort(GameController.saveBuffer, 0x19);

		blueKills = GameController.readByte(GameController.saveBuffer, 0x1C);
		frameWidth = GameController.readByte(GameController.saveBuffer, 0x1D);
		canRescue = GameController.readByte(GameController.saveBuffer, 0x1E);

		player2.posX = GameController.readInt(GameController.saveBuffer, 0x20);
		player2.posY = GameController.readInt(GameController.saveBuffer, 0x24);
		player2.facing = GameController.readByte(GameController.saveBuffer, 0x28);

		fallSpeed = GameController.readShort(GameController.saveBuffer, 0x2A);

		// cardCosts must already hold at least 400 entries. The shorts sit two bytes apart from
		// 0x2C, so the last one starts at 842.
		for (int i = 0; i < 400; i++) {
			cardCosts[i] = GameController.readShort(GameController.saveBuffer, 0x2C + (i << 1));
		}

		// Derive the position from the stored values
		player2.tileX = GameController.round8(player2.posX);
		player2.tileY = GameController.round8(player2.posY);
		player2.updateBox();
	}

	/**
	 * Per-tick update. Outside STATE_JUMP, when attributes[12] is neither 0 nor 1,
	 * it runs the spawner states 1000 to 1040; otherwise the pickup and effect
	 * states.
	 */
	private void updateState2() {
		if (state != STATE_JUMP && attributes[12] != 0 && attributes[12] != 1) {
			if (attributes[12] == 2) {
				attributes[11] = 0;
				updateAi();
				// Restored after updateAi, so that call cannot take the unit out of this
				// branch.
				attributes[12] = 2;
				return;
			}

			switch (state) {
				case STATE_WAIT_TIMER:
					if (timerExpired()) {
						moveTo(393216, 1038);
						emitEvent(18, facing, 2);
					}
					break;
				case STATE_SWOON:
					if (attackBox[0] != attackBox[2]) {
						// Spawn the child once
						if (this.child == null) {
							// The child is made only once per swoon and only while attackBox is
							// not empty. Clearing it when the animation ends lets the next swoon
							// spawn a new one. With state 1039 and attributes[12] = 3, the child
							// itself runs the spawner branch.
							child = createSprite(61, 24, attackBox[0], attackBox[1], 0, 13);
							child.facing = facing;
							child.state = 1039;
							child.attributes[12] = 3;
						}
					}
					if (isAnimReady()) {
						child = null;
						moveTo(393216, 1000);
						emitEvent(0, facing, 2);
						// Reloads the wait for the next STATE_WAIT_TIMER pass.
						timer = attributes[8];
					}
					break;
				case STATE_SLIP:
					// Move along the facing direction
					if (facing == 0 || facing == 1) {
						setSpeedX(0);
						setSpeedY((facing == 0) ? -stepSpeed : stepSpeed);
					} else {
						setSpeedX((facing == 2) ? -stepSpeed : stepSpeed);
						setSpeedY(0);
					}
					if (tryAssist(player2)) {
						moveTo(393216, 1040);
						setAnimation(25, 2);
					}
					break;
				case STATE_WALK_OFF:
					stop();
					if (isAnimReady()) {
						recycle(true);
					}
					break;
			}

			// Centre of player2's last box; for x from 10 to 30 this gives 20. This runs after the
			// switch in every spawner state. With bounds2 still null it never matches.
			boolean inRect = pointInRect((player2.lastBounds[0] + player2.lastBounds[2]) >> 1, (player2.lastBounds[1] + player2.lastBounds[3]) >> 1, bounds2);
			if (inRect) {
				// Setting 2 sends every later tick through the early branch above until
				// attributes[12] changes.
				attributes[12] = 2;
				moveTo(393216, 1000);
				emitEvent(0, facing, 2);
			}
			return;
		}

		// Units in STATE_JUMP skip updateCargo.
		if (state != STATE_JUMP) {
			updateCargo();
		}

		switch (state) {
			// States 1034 and 1041 also react to player2's attackBox, while 1035 and 1042 react
			// only to its bounds. Here state is 1034 or 1041, so the target is always
			// STATE_FX_ASCEND.
			case 1034:
			case 1041:
				{
					boolean overlapped = rectsOverlap(bounds, player2.bounds);
					if (!overlapped) {
						overlapped = rectsOverlap(bounds, player2.attackBox);
					}
					if (!overlapped) {
						break;
					}
					// Touching player2: switch to an effect state
					tryAction(0, state == STATE_SLED_START ? STATE_FX_FLY : STATE_FX_ASCEND, 0);
					// 100 is also the floor the effect states keep cooldown at.
					cooldown = 100;
					return;
				}
			case STATE_SLED_START:
			case 1042:
				if (rectsOverlap(bounds, player2.bounds)) {
					// Touching player2: switch to an effect state
					tryAction(0, state == STATE_SLED_START ? STATE_FX_FLY : STATE_FX_ASCEND, 0);
					cooldown = 100;
					return;
				}
				break;
			case STATE_JUMP:
				// Recycle once off screen
				if (tileY - cameraY < screenHeight && tileY - cameraY > -72 && tileX - cameraX < screenWidth && tileX - cameraX > -18) {
					break;
				}
				recycle(true);
				break;
			case STATE_FX_FLY:
			case STATE_FX_ASCEND:
				// From idleTicks 5 to 9 cooldown grows by 25 a tick, from 100 to 225. From 10 it
				// falls by 25, reaching 100 at idleTicks 14. From then on every tick drops it to
				// 75, re-sorts the unit with layer 98, and clamps it back to 100.
				if (idleTicks >= 5) {
					if (idleTicks < 10) {
						cooldown += 25;
					} else {
						cooldown -= 25;
						if (cooldown <= 100) {
							layer2 = 98;
							Unit.resortEntity(this);
						}
					}
				}
				if (cooldown < 100) {
					cooldown = 100;
				}
				idleTicks++;
				return;
		}
	}

    /**
     * Runs one step of this unit's behaviour, chosen by its kind and state.
     */
    private int updateStep() {
        // Flag 32768 skips all behaviour. Every path returns -99.
        if (hasFlag(32768)) {
            return -99;
        }
        // The label lets inner switches end the whole dispatch, skipping any code after them.
        dispatch: switch (this.kind) {
            case 10:
                // Touching player2 in state 1000 picks the next state from the current animation:
                // 11 gives 1004, 10 gives 1003, 1 gives 1002, and anything else gives 1001.
                if (this.state == 1000) {
                    if (rectsOverlap(this.bounds, Unit.player2.bounds)) {
                        if (this.animation.animId == 11) {
                            tryAction(0, 1004, 0);
                            break;
                        }
                        if (this.animation.animId == 10) {
                            tryAction(0, 1003, 0);
                            break;
                        }
                        if (this.animation.animId == 1) {
                            tryAction(0, 1002, 0);
                            break;
                        }
                        tryAction(0, 1001, 0);
                    }
                    break;
                }
                if (this.state == 1001 || this.state == 1008) {
                    if (this.counters[3] != 5) {
                        setSpeedY(dropSpeed);
                    }
                    this.setSpeedY(dropSpeed);
                    this.idleTicks++;
                    // With counters[3] equal to 5, one kind-16 sprite in state 1003 is spawned
                    // each time the 50-unit timer runs out, up to 10 counted in counters[2].
                    if (this.counters[3] == 5 && timerExpired() && this.counters[2] < 10) {
                        this.timer = 50L;
                        createSprite(16, spriteIds[4], this.tileX, this.bounds[1], 0, 0).tryAction(0, 1003, 0);
                        this.counters[2]++;
                    }
                    // The unit stays until more than 10 idle ticks have passed. In state 1001 with
                    // counters[3] = 5 it also waits until all 10 sprites are out; state 1008 does
                    // not wait for them.
                    if (this.idleTicks <= 10 || (this.state != 1008 && this.counters[3] == 5 && this.counters[2] < 10))
                        break;
                    if (this.state == 1008) {
                        // State 1008 returns to the spot in attributes[2] and [3], converted to
                        // the fixed scale, and moves on to 1009 instead of being destroyed.
                        this.posX = this.attributes[2] << 8;
                        this.posY = this.attributes[3] << 8;
                        tryAction(0, 1009, 0);
                        break;
                    }
                    destroy();
                    break;
                }
                if (this.state == 1002) {
                    // The target is a HUD point in screen terms plus the camera position, shifted
                    // into posX's fixed scale.
                    final int dx = (Unit.cameraX + Layout.hudOffsetX << 8) - this.posX;
                    final int dy = (Unit.cameraY + 75 << 8) - this.posY;
                    final int dist = distanceEstimate(dx, dy);
                    // Arrival is checked before the division below, so a distance of zero ends
                    // here as long as one step of flySpeed is positive.
                    if (dist < applyPhase(Layout.flySpeed)) {
                        // Arrival grants player2 behaviour 16, which condition 3 of kind 4
                        // consumes.
                        Unit.player2.addBehavior(16);
                        destroy();
                        break;
                    }
                    // Each component is flySpeed scaled by dx/dist, so the unit heads straight for
                    // the point at about flySpeed. Example: dx = 30 << 8 and dy = 40 << 8 with a
                    // distance of 50 << 8 give 0.6 and 0.8 of flySpeed.
                    this.velocityX = GameController.md(GameController.ml(Layout.flySpeed, dx), dist);
                    this.velocityY = GameController.md(GameController.ml(Layout.flySpeed, dy), dist);
                    break;
                }
                break;
            case 47:
                updateSwitchZone();
                break;
            case 48:
                updateTriggerZone();
                break;
            case 35:
                updateHold();
                break;
            case 0:
                // The zone measures attributes[11] by attributes[12] and sits at offset
                // attributes[9], [10] from the tile position. Flag 128 latches, so animation
                // attributes[14] starts once per entry.
                if (this.attributes[13] == 1) {
                    final int[] r = { this.attributes[9] + this.tileX, this.attributes[10] + this.tileY, 0, 0 };
                    r[2] = r[0] + this.attributes[11];
                    r[3] = r[1] + this.attributes[12];
                    if (rectsOverlap(r, Unit.player2.bounds)) {
                        if (!hasFlag(128)) {
                            addFlags(128);
                            this.setAnimation(this.attributes[14], 2);
                        }
                    } else {
                        clearFlags(128);
                    }
                    // When that animation is finished, animation attributes[6] resumes.
                    if (isAnimReady() && this.animation.animId == this.attributes[14]) {
                        this.setAnimation(this.attributes[6], 0);
                        break;
                    }
                } else if (this.attributes[13] == 2) {
                    tryAssist(Unit.player2);
                    Unit u = Unit.firstSprite;
                    while (u != null) {
                        // Only the first matching kind-6 unit is sent to state 1027 per step;
                        // others wait for later steps.
                        if (u.hasFlag(4096) && u.kind == 6) {
                            if (u.state != 1027 && rectsOverlap(u.bounds, this.bounds)) {
                                u.tryAction(0, 1027, 0);
                                break;
                            }
                        }
                        u = u.nextUnit;
                    }
                    break;
                }
                break;
            case 1:
            case 2:
                tick();
                break;
            case 3:
                switch (this.attributes[8]) {
                    case 1: {
                        // A missing attributes[11] entity falls back to player2, so the zone
                        // always has a target.
                        Unit target = findEntity(this.attributes[11], false);
                        boolean riding = false;
                        if (target != null && target.isHeavyUnit()) {
                            riding = true;
                        }
                        if (target == null) {
                            target = Unit.player2;
                        }
                        if (rectsOverlap(this.bounds, target.bounds)) {
                            // Behaviour 1073741824 is only added when the entity named by
                            // attributes[11] was found, can ride, and is player2 itself. The
                            // player2 fallback never adds it.
                            if (riding && target == Unit.player2) {
                                target.addBehavior(1073741824);
                            }
                            if (!hasFlag(128)) {
                                addFlags(128);
                            }
                            // Each bit of attributes[12] makes one side of this zone solid.
                            if ((this.attributes[12] & 1) != 0 && GameController.round8(target.posX) < this.bounds[0]
                                    && GameController.round8(target.prevPosX) >= this.bounds[0]) {
                                // Only a crossing made during this step is undone: the target must
                                // have been at or right of bounds[0] before and be left of it now.
                                // Example: bounds[0] = 100, prevPosX at 100 and posX at 97 puts
                                // posX back to 100 << 8. A target that was already left of the
                                // edge is not moved.
                                target.posX = this.bounds[0] << 8;
                            }
                            // Bit 4 does the same for the right edge, bounds[2].
                            if ((this.attributes[12] & 4) != 0 && GameController.round8(target.posX) > this.bounds[2]
                                    && GameController.round8(target.prevPosX) <= this.bounds[2]) {
                                target.posX = this.bounds[2] << 8;
                            }
                            if ((this.attributes[12] & 2) != 0) {
                                final int[] box = isTwoPlayer() ? target.lastBounds : target.bounds;
                                // The vertical test uses posY offset by box[1] - box[3], which is
                                // minus the box height. In two-player mode the target's lastBounds
                                // supply that height instead of its current bounds.
                                if (GameController.round8(target.posY) + box[1] - box[3] < this.bounds[1]
                                        && GameController.round8(target.prevPosY) + box[1] - box[3] >= this.bounds[1]) {
                                    // The shift applies to the whole difference, since << binds
                                    // looser than -. Example: bounds[1] = 50 and a box from 10 to
                                    // 40 give posY = 80 << 8, which puts the offset point exactly
                                    // on the edge.
                                    target.posY = this.bounds[1] - (box[1] - box[3]) << 8;
                                }
                            }
                            // Bit 8 holds posY at bounds[3] when it passes to a larger value
                            // during this step.
                            if ((this.attributes[12] & 8) != 0 && GameController.round8(target.posY) > this.bounds[3]
                                    && GameController.round8(target.prevPosY) <= this.bounds[3]) {
                                target.posY = this.bounds[3] << 8;
                            }
                            break;
                        }
                        // On leaving, the zone also takes back behaviour bit 30 that it may have
                        // given the target.
                        if (hasFlag(128)) {
                            clearFlags(128);
                            if (target.hasBehavior(1073741824)) {
                                target.clearBehavior(1073741824);
                            }
                        }
                        break;
                    }
                    case 2:
                    case 3:
                        if (rectsOverlap(this.bounds, cachedTarget.bounds)) {
                            // Flag 128 marks the target as inside across steps, so the claim on
                            // player and the check of behaviour 16384 happen once per entry.
                            if (!hasFlag(128)) {
                                player = this;
                                addFlags(128);
                                if (Unit.player2.hasBehavior(16384)) {
                                    addFlags(16777216);
                                }
                            }
                            break;
                        }
                        if (hasFlag(128)) {
                            // player is restored only if this zone still holds it, so leaving
                            // one zone does not undo another zone's later claim.
                            if (player == this) {
                                player = bossActor;
                            }
                            clearFlags(128);
                        }
                        break;
                    default:
                        break;
                }
                // Only zone types 1 and 3 that name at least one linked entity in attributes[13]
                // or [14] go on, with -1 meaning no link. && binds tighter than ||.
                if (this.attributes[8] != 3 && this.attributes[8] != 1
                        || this.attributes[13] == -1 && this.attributes[14] == -1) {
                    break;
                }
                boolean firstGone = true;
                boolean secondGone = true;
                if (this.attributes[13] != -1) {
                    firstGone = findEntity(this.attributes[13], false) == null;
                }
                if (this.attributes[14] != -1) {
                    secondGone = findEntity(this.attributes[14], false) == null;
                }
                // The zone lives as long as any linked entity exists. Once all are gone, it resets
                // player to bossActor and recycles itself.
                if (firstGone && secondGone) {
                    player = bossActor;
                    this.recycle(true);
                }
                break;
            case 4: {
                boolean triggered = false;
                // attributes[8] picks the condition and attributes[9] the action. The action runs
                // at most once, because a triggered unit destroys itself afterwards.
                final short condition = this.attributes[8];
                final short action = this.attributes[9];
                switch (condition) {
                    case 0:
                        if (action == 5) {
                            triggered = rectsOverlap(this.bounds, Unit.player2.bounds);
                        } else {
                            final Unit other = findEntity(this.attributes[11], false);
                            if (other == null) {
                                // If the watched entity does not exist, the whole step ends here
                                // and the trigger keeps waiting. Condition 1, by contrast, fires
                                // on that absence.
                                break dispatch;
                            }
                            triggered = rectsOverlap(this.bounds, other.bounds);
                        }
                        if (!isTwoPlayer() && triggered && action == 5) {
                            Unit.player2.addBehavior(2);
                        }
                        break;
                    case 1:
                        if (findEntity(this.attributes[11], false) == null) {
                            triggered = true;
                        }
                        break;
                    // Conditions 2 and 4 only set or clear player2 behaviours while overlapping.
                    // They never set triggered, so these units never run an action or destroy
                    // themselves.
                    case 2:
                        if (rectsOverlap(Unit.player2.bounds, this.bounds)) {
                            Unit.player2.addBehavior(64);
                            break;
                        }
                        Unit.player2.clearBehavior(64);
                        break;
                    case 3:
                        // The trigger fires only if player2 carries behaviour 16 while
                        // overlapping, and it takes that behaviour away. Kind 10 in state 1002 is
                        // what grants it.
                        if (Unit.player2.hasBehavior(16) && (triggered = rectsOverlap(this.bounds, Unit.player2.bounds))) {
                            Unit.player2.clearBehavior(16);
                        }
                        break;
                    case 4:
                        if (rectsOverlap(Unit.player2.bounds, this.bounds)) {
                            if (!hasFlag(128)) {
                                addFlags(128);
                                Unit.player2.addBehavior(4);
                            }
                            break;
                        }
                        if (hasFlag(128)) {
                            clearFlags(128);
                            // On leaving, behaviour 4 is removed first and clearTarget runs
                            // after.
                            Unit.player2.clearBehavior(4);
                            Unit.player2.clearTarget();
                        }
                        break;
                    default:
                        break;
                }
                if (triggered) {
                    switch (action) {
                        case 0: {
                            final short eventId = this.attributes[13];
                            final int index = GameController.findBlockIndex(eventId);
                            // A known event is restarted if its state is negative, and otherwise
                            // gets bit 2 in eventFlags. Only an unknown id starts a new event.
                            if (index >= 0) {
                                if (GameController.blockStates[index] < 0) {
                                    GameController.loadBlock(index);
                                    break;
                                }
                                GameController.blockFlags[index] |= 2;
                                break;
                            }
                            GameController.findRecord(eventId);
                            break;
                        }
                        case 1:
                            if (this.attributes[13] != -1) {
                                final Unit other = findEntity(this.attributes[13], false);
                                if (other != null) {
                                    other.activateAlt();
                                }
                                if (other == null) {
                                    break;
                                }
                                other.speedFactor = 2;
                                // Kind 39 is also moved to player2's height and gets its timer
                                // from attributes[7]. It starts in state 1005 if attributes[8] is
                                // 2, else in 1002.
                                if (other.kind == 39) {
                                    other.setPosition(other.posX, Unit.player2.posY);
                                    other.timer = other.attributes[7];
                                    if (other.attributes[8] == 2) {
                                        other.tryAction(0, 1005, 0);
                                    } else {
                                        other.tryAction(0, 1002, 0);
                                    }
                                }
                            }
                            if (this.attributes[14] != -1) {
                                final Unit other = findEntity(this.attributes[14], false);
                                if (other != null) {
                                    other.activateAlt();
                                }
                                if (other != null) {
                                    other.speedFactor = 2;
                                }
                            }
                            break;
                        case 2: {
                            Unit other;
                            if (this.attributes[13] != -1 && (other = findEntity(this.attributes[13], false)) != null) {
                                // Kind 39 is not deactivated; it receives behaviour 1 instead.
                                if (other.kind == 39) {
                                    other.addBehavior(1);
                                } else {
                                    other.resetFlags();
                                }
                            }
                            Unit second;
                            if (this.attributes[14] != -1 && (second = findEntity(this.attributes[14], false)) != null) {
                                second.resetFlags();
                            }
                            break;
                        }
                        case 5:
                            // child becomes null if attributes[13] names no entity. controlMode is
                            // switched to 3 either way.
                            Unit.player2.child = findEntity(this.attributes[13], false);
                            GameController.playMode = 3;
                            break;
                        case 7:
                            // Action 7 does nothing without pickups, yet the trigger is still
                            // destroyed below.
                            if (speedScale > 0) {
                                Unit.player2.performAction(4, this);
                                Unit.player2.setActive(hasFlag(1));
                            }
                            break;
                        default:
                            break;
                    }
                    destroy();
                }
                break;
            }
            case 6:
                updateAi();
                break;
            case 54:
                updateRoute();
                break;
            case 26:
                if (isTwoPlayer()) {
                    // stateFlags is overwritten with 393216 on every two-player step.
                    this.stateFlags = 393216;
                    resolveCollisions();
                    if (this.state == 1000 || this.state == 1001 || this.state == 1003 || this.state == 1007 || this.state == 1008 || this.state == 1032) {
                        updateAi();
                    } else if (this.state == 1031) {
                        stopIfBlocked();
                    } else if (this.state == 1005 && timerExpired()) {
                        tryAction(0, 1032, 0);
                    }
                    if (this.state == 1000 || this.state == 1001 || this.state == 1005) {
                        tryAttack(Unit.player2);
                    }
                    if (this.state != 1007 && this.state != 1008) {
                        collideWith(Unit.player2);
                    }
                    if (this.state == 1002 || this.state == 1006) {
                        this.applyDirectionForce(Layout.pushForce, this.facing);
                        stopIfBlocked();
                    }
                    break;
                }
                switch (this.state) {
                case 1008:
                case 1011: {
                    final int[] vval = { 0, 0, 0, 0 };
                    // Player2's box is moved down by half of one step of its vertical speed, so a
                    // landing is caught slightly early. Example: a step of 8 units moves both
                    // edges down by 4.
                    final int half = GameController.round8(applyPhase(Unit.player2.velocityY)) >> 1;
                    vval[0] = Unit.player2.bounds[0];
                    vval[1] = Unit.player2.bounds[1] + half;
                    vval[2] = Unit.player2.bounds[2];
                    vval[3] = Unit.player2.bounds[3] + half;
                    // This catches only a falling player whose tileX lies strictly inside this
                    // unit's horizontal span. The player is then centred on it one unit below its
                    // top and put into action 109.
                    if (rectsOverlap(this.bounds, vval) && Unit.player2.velocityY > 0 && Unit.player2.tileX > this.bounds[0] && Unit.player2.tileX < this.bounds[2]) {
                        runAction(-1, 0);
                        Unit.player2.tileX = this.bounds[0] + this.bounds[2] >> 1;
                        Unit.player2.tileY = this.bounds[1] + 1;
                        Unit.player2.setPosition(Unit.player2.tileX << 8, Unit.player2.tileY << 8);
                        Unit.player2.tryAction(131072, 109, 0);
                        GameController.startSound(11);
                        break;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            case 91:
                boolean vboo = false;
                Unit vobj = findEntity(this.attributes[9], false);
                if (vobj != null && vobj.bounds != null) {
                    final int[] vval2 = { 0, 0, 0, 0 };
                    vval2[0] = this.tileX;
                    vval2[1] = this.tileY;
                    vval2[2] = vval2[0] + this.attributes[7];
                    vval2[3] = vval2[1] + this.attributes[8];
                    if (rectsOverlap(vval2, vobj.bounds)) {
                        if (!hasFlag(128)) {
                            addFlags(128);
                            // attributes[6] = 0 fires on entering and 1 on leaving. Flag 128 keeps
                            // the inside state, so each fires once per crossing.
                            vboo = (this.attributes[6] == 0);
                        }
                    } else if (hasFlag(128)) {
                        clearFlags(128);
                        vboo = (this.attributes[6] == 1);
                    }
                    if (vboo) {
                        // An event in attributes[10] takes precedence over a cutscene in
                        // attributes[11]. If both are negative nothing starts, but a use is still
                        // counted.
                        if (this.attributes[10] >= 0)
                            GameController.findRecord(this.attributes[10]);
                        else if (this.attributes[11] >= 0)
                            GameController.runRecordAt(this.attributes[11]);
                        // attributes[12] is the number of uses left, with -1 for unlimited.
                        // Starting at 3, the unit fires three times and is recycled on the third.
                        if (this.attributes[12] != -1) {
                            final short[] array = this.attributes;
                            final int n = 12;
                            --array[n];
                            if (this.attributes[12] == 0)
                                this.recycle(true);
                        }
                    }
                }
                break;
            case 29:
                updateAction();
                break;
            case 30:
                // Types 2 and 3 link doors; all others ride.
                if (this.attributes[7] == 2 || this.attributes[7] == 3) {
                    updateDoorLink();
                    break;
                }
                updateRide();
                break;
            case 40:
                // adjustToRoad is skipped only in state 1003.
                if (this.state != 1003)
                    this.adjustToRoad();
                switch (this.state) {
                case 1000: {
                    final int cx = this.tileX;
                    // Centres are taken half a box height above tileY for both units. Example: adx
                    // = 3 and ady = 4 give 5, which starts state 1001 if the radii add to more
                    // than 5.
                    final int cy = this.tileY - (this.bounds[3] - this.bounds[1] >> 1);
                    final int px = Unit.player2.tileX;
                    final int py = Unit.player2.tileY - (Unit.player2.bounds[3] - Unit.player2.bounds[1] >> 1);
                    final int adx = Math.abs(cx - px);
                    final int ady = Math.abs(cy - py);
                    final boolean flag = GameController.sqrt(adx * adx + ady * ady) < this.offsetX + Unit.player2.offsetX;
                    if (flag)
                        tryAction(0, 1001, 0);
                    break;
                }
                case 1003:
                    if (rectsOverlap(this.bounds, Unit.player2.bounds))
                        tryAction(0, 1002, 0);
                    break;
                default:
                    break;
                }
                break;
            case 57:
                updateState();
                break;
            case 39:
                updateMovingPlatform();
                break;
            case 42:
                updateTimedState();
                break;
            case 15:
                if (hasFlag(16384)) {
                    // Animations 6 and 25 make this an effect that follows player2 until its timer
                    // runs out; activeCommander is cleared with it.
                    if (this.animation.animId != 6 && this.animation.animId != 25) {
                        if (this.state == 1000) {
                            // Flag 32 is set while the child is not in state 1004 or player2 has
                            // behaviour 65536. Once neither holds, the unit is put 15 units above
                            // the child's top and flag 32 is cleared.
                            if (this.hasFlag(32)) {
                                if (this.child.state == 1004 && !Unit.player2.hasBehavior(65536)) {
                                    this.posX = this.child.posX;
                                    this.posY = this.child.bounds[1] - 15 << 8;
                                    this.clearFlags(32);
                                    break;
                                }
                                break;
                            } else {
                                if (this.child.state != 1004 || Unit.player2.hasBehavior(65536))
                                    this.addFlags(32);
                                break;
                            }
                        } else if (this.hasBehavior(1)) {
                            // Facing 3 puts it 7500 fixed units to the left of the child; any
                            // other facing puts it 7000 to the right.
                            if (this.child.facing == 3)
                                this.setPosition(this.child.posX - 7500, this.child.bounds[1] + this.cooldown2 + 40 << 8);
                            else
                                this.setPosition(this.child.posX + 7000, this.child.bounds[1] + this.cooldown2 + 40 << 8);
                            break;
                        } else
                            break;
                    } else {
                        this.posX = Unit.player2.posX;
                        this.posY = Unit.player2.bounds[1] << 8;
                        if (this.animation.animId == 25)
                            this.posY = Unit.player2.posY;
                        if (timerExpired()) {
                            destroy();
                            activeCommander = null;
                            break;
                        }
                        break;
                    }
                } else if (this.attributes[7] == 0) {
                    // Type 0 keeps flag 32 set while player2 is outside, and is destroyed once the
                    // entity in attributes[12] is gone; -1 skips that check. Type 1 is destroyed
                    // on the first touch.
                    if (rectsOverlap(this.bounds, Unit.player2.bounds))
                        this.clearFlags(32);
                    else
                        this.addFlags(32);
                    if (this.attributes[12] != -1 && findEntity(this.attributes[12], false) == null)
                        destroy();
                    break;
                } else if (this.attributes[7] == 1 && rectsOverlap(this.bounds, Unit.player2.bounds)) {
                    destroy();
                    break;
                }
                break;
            case 21:
                if (this.state == 1000 || this.state == 1001) {
                    if (rectsOverlap(this.attackBox, Unit.player2.bounds)) {
                        // A hit on player2 ends the shot even when behaviours 128 or 256 block the
                        // damage.
                        if (!Unit.player2.hasBehavior(128) && !Unit.player2.hasBehavior(256))
                            Unit.player2.performAction(1, this);
                        this.runAction(-1, 0);
                    } else if (Unit.player2.child != null && rectsOverlap(this.attackBox, Unit.player2.child.bounds)) {
                        this.runAction(-1, 0);
                    } else {
                        // A shot with stateFlags 393216 in two-player mode ends only on tile cost
                        // 2. Otherwise it ends on any cost of 1 or more except 4 and 8, or when it
                        // leaves the span from cameraX to 5 short of the screen's right edge.
                        if (isTwoPlayer() && this.stateFlags == 393216) {
                            // Tiles are 18 units wide, so tileX 40 lies in column 2.
                            if (getTileCost(this.tileX / 18, this.tileY / 18) == 2)
                                this.runAction(-1, 0);
                        } else if ((getTileCost(this.tileX / 18, this.tileY / 18) >= 1 && getTileCost(this.tileX / 18, this.tileY / 18) != 8 && getTileCost(
                                this.tileX / 18, this.tileY / 18) != 4)
                                || this.tileX > Unit.cameraX + Layout.screenWidth - 5 || this.tileX < Unit.cameraX) {
                            this.runAction(-1, 0);
                        }
                        // Only state 1001 shots with attributes[9] = 1 accelerate by shotGravity.
                        if (this.state == 1001 && this.attributes[9] == 1) {
                            this.setSpeedY(this.velocityY + Layout.shotGravity);
                        }
                    }
                }
                break;
            case 49:
                if (this.attributes[6] == 53) {
                    // The angle moves by attributes[7] degrees per step and stays within 0..359.
                    // Adding 360 first keeps a negative step above zero. Example: 350 + 20 gives
                    // 10, and 5 - 10 gives 355.
                    this.cooldown2 = (this.cooldown2 + this.attributes[7] + 360) % 360;
                    final int cosie = GameController.sin(this.cooldown2 * GameController.angle360 / 360);
                    final int sinie = GameController.sin(GameController.angle90 - this.cooldown2 * GameController.angle360 / 360);
                    // facing packs the two values as 16-bit halves, with cosie in the high half
                    // and sinie in the low half.
                    this.facing = (cosie & 0xFFFF) << 16 | (sinie & 0xFFFF);
                    final int ax = this.tileX;
                    final int ay = this.tileY;
                    final int aax = this.tileX + this.attributes[8] * (cosie * 12 >> 8) + (cosie * 28 >> 8);
                    final int aay = this.tileY + this.attributes[8] * (sinie * 12 >> 8) + (sinie * 28 >> 8);
                    if (this.attackBox == null)
                        this.attackBox = new int[4];
                    // With flag 4 the hit box covers the whole segment, and a line test against
                    // player2 is also needed. Without it, only an 18-by-18 box around the far end
                    // counts.
                    if (hasFlag(4)) {
                        this.attackBox[0] = ((ax < aax) ? ax : aax);
                        this.attackBox[1] = ((ay < aay) ? ay : aay);
                        this.attackBox[2] = ((ax > aax) ? ax : aax);
                        this.attackBox[3] = ((ay > aay) ? ay : aay);
                    } else {
                        this.attackBox[0] = aax - 9;
                        this.attackBox[1] = aay - 9;
                        this.attackBox[2] = aax + 9;
                        this.attackBox[3] = aay + 9;
                    }
                    // The box test uses player2's lastBounds, while the line test uses its current
                    // bounds.
                    if (rectsOverlap(this.attackBox, Unit.player2.lastBounds)
                            && (!hasFlag(4) || GameController.Rectref(ax, ay, aax, aay, Unit.player2.bounds[0], Unit.player2.bounds[1], Unit.player2.bounds[2] - Unit.player2.bounds[0],
                                    Unit.player2.bounds[3] - Unit.player2.bounds[1]) != 0)) {
                        tryAssist(Unit.player2);
                    }
                } else {
                    int vt = this.animation.frame;
                    // Frames 5 to 15 draw on layer 150 and others on 80. resortEntity runs only
                    // when the layer changes.
                    if (vt < 5 || vt > 15)
                        vt = 80;
                    else
                        vt = 150;
                    if (vt != this.layer2) {
                        this.layer2 = vt;
                        resortEntity(this);
                    }
                    tryAssist(Unit.player2);
                    break;
                }
                break;
            case 50:
                updateFollower();
                break;
            case 51:
                updateCargo();
                // Cargo collides with player2 only while player2 lacks behaviour 128.
                if (!Unit.player2.hasBehavior(128)) {
                    collideWith(Unit.player2);
                }
                break;
            case 52:
                if (this.attributes[7] != 1) {
                    // A positive counters[1] zeroes the fields directly, and zero goes through
                    // setSpeedY. A negative value leaves the speed as it is.
                    if (this.counters[1] > 0) {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        break;
                    }
                    if (this.counters[1] >= 0) {
                        this.velocityX = 0;
                        this.setSpeedY(0);
                        break;
                    }
                    break;
                }
                break;
            case 24:
                if (this.state == 1000)
                    collideWith(Unit.player2);
                break;
            case 23:
                if (this.animation.isFinished())
                    destroy();
                break;
            case 18:
                // While behaviour 4 is set the spawner is idle. It gets that behaviour when its
                // quota is done and behaviour 2 is set.
                if (!hasBehavior(4)) {
                    boolean run = false;
                    // State 0 is the first delay: the timer counts down and is then set to
                    // attributes[12]. The next += passes that value at once, so the first timed
                    // spawn follows on the very next step.
                    if (this.state == 0) {
                        this.timer -= GameController.frameDelta;
                        if (this.timer < 0L) {
                            this.timer = this.attributes[12];
                            this.state = 1;
                        }
                    } else if (this.state == 1) {
                        // A child marked with flag 8192 no longer counts as alive.
                        if (this.child != null && this.child.hasFlag(8192)) {
                            this.child = null;
                        }
                        // Flag 16777216 means the quota is reached. The spawner waits for its last
                        // child to go, then either goes idle with a reset count (behaviour 2) or
                        // is destroyed.
                        if (hasFlag(16777216) && this.child == null) {
                            if (hasBehavior(2)) {
                                addBehavior(4);
                                clearFlags(16777216);
                                this.counters[0] = 0;
                            } else {
                                destroy();
                            }
                        } else {
                            // attributes[11] sets the pace. 0 spawns every attributes[12] time
                            // units. 2 does the same but only while no child lives, holding the
                            // timer at 0 meanwhile. Any other value spawns as soon as no child
                            // lives. attributes[13] is the quota, and -1 means none.
                            if (this.attributes[11] == 0) {
                                this.timer += GameController.frameDelta;
                                if (this.timer > this.attributes[12]) {
                                    run = true;
                                    this.timer = 0L;
                                    this.counters[0]++;
                                    if (this.counters[0] >= this.attributes[13] && this.attributes[13] != -1) {
                                        addFlags(16777216);
                                    }
                                }
                            } else if (this.attributes[11] == 2) {
                                if (this.child == null) {
                                    this.timer += GameController.frameDelta;
                                    if (this.timer > this.attributes[12]) {
                                        run = true;
                                        this.timer = 0L;
                                        this.counters[0]++;
                                        if (this.counters[0] >= this.attributes[13] && this.attributes[13] != -1) {
                                            addFlags(16777216);
                                        }
                                    }
                                } else {
                                    this.timer = 0L;
                                }
                            } else if (this.child == null) {
                                run = true;
                                this.counters[0]++;
                                if (this.counters[0] >= this.attributes[13] && this.attributes[13] != -1) {
                                    this.addFlags(16777216);
                                }
                            }
                            if (run) {
                                // Types 1, 2, 4 and 5 never set child, so modes that wait on child
                                // do not wait for them.
                                if (this.attributes[10] == 1) {
                                    final int ammount = GameController.randomInRange(0, 5);
                                    Unit u2 = null;
                                    final int px = Unit.cameraX + Layout.screenWidth;
                                    final int py = Unit.player2.bounds[1];
                                    for (int ii = 0; ii < ammount; ++ii) {
                                        u2 = createSprite(21, 74, px, py + ii * 15, 0, 10);
                                        u2.setActive(true);
                                        u2.tryAction(0, 1000, 0);
                                    }
                                } else if (this.attributes[10] == 6) {
                                    final Unit u2 = createSprite(50, 114, this.tileX, this.tileY, 0, 17);
                                    u2.setAnimation(114, 0);
                                    u2.addFlags(256);
                                    u2.setScript(lookupRow(38), 1);
                                    this.child = u2;
                                } else if (this.attributes[10] == 0) {
                                    final Unit u2 = createSprite(6, 0, this.tileX, this.tileY, 0, 17);
                                    u2.attributes[7] = (short) (this.tileX - 100);
                                    u2.attributes[8] = (short) (this.tileX + 100);
                                    u2.attributes[9] = 2000;
                                    u2.attributes[10] = 2000;
                                    u2.setActive(u2.posX > Unit.player2.posX);
                                    u2.addBehavior(512);
                                    u2.counters[2] = Layout.screenWidth;
                                    this.child = u2;
                                    u2.attributes[11] = this.attributes[21];
                                } else if (this.attributes[10] == 2) {
                                    final Unit u2 = createSprite(29, 0, this.tileX, this.tileY, 0, 9);
                                    u2.setScript(lookupRow(21), 0);
                                    u2.setSpeedX(this.attributes[14] << 8);
                                    u2.setSpeedY(this.attributes[15] << 8);
                                    u2.addFlags(256);
                                } else if (this.attributes[10] == 3) {
                                    final Unit u2 = createSprite(41, 45, this.tileX, this.tileY, 0, 13);
                                    u2.layer2 = 101;
                                    u2.facing = (this.hasBehavior(1) ? 4 : 0);
                                    u2.addFlags(256);
                                    u2.attributes[7] = this.attributes[14];
                                    u2.attributes[8] = this.attributes[15];
                                    // A kind-41 unit with attributes[10] = 7 runs updateAlarmZone
                                    // each step.
                                    u2.attributes[10] = 7;
                                    u2.setAnimation(45, 0);
                                    u2.setScript(lookupRow(31), 1);
                                    // With behaviour 2 this child is not tracked, so it delays
                                    // neither spawns nor the end of the quota.
                                    if (!this.hasBehavior(2))
                                        this.child = u2;
                                } else if (this.attributes[10] == 4) {
                                    final Unit u2 = createSprite(27, this.attributes[17], this.tileX, this.tileY, 0, 17);
                                    u2.addFlags(256);
                                    u2.addBehavior(4096);
                                    u2.setScript(lookupRow(19), 1);
                                    u2.attributes[10] = this.attributes[20];
                                } else if (this.attributes[10] == 5) {
                                    final Unit u2 = createSprite(41, 65, this.tileX, this.tileY, 0, 17);
                                    u2.setAnimation(65, 0);
                                    u2.addFlags(256);
                                    u2.addBehavior(4096);
                                    u2.setScript(lookupRow(31), 1);
                                    u2.attributes[13] = this.attributes[20];
                                    u2.setAnimation(this.attributes[17], 0);
                                    u2.attributes[10] = 9;
                                }
                            }
                        }
                    } else {
                        this.clearFlags(128);
                    }
                    break;
                }
                break;
            case 16:
                if (this.state == 1000) {
                    final int dx = this.posX - Unit.player2.posX;
                    final int dy = this.posY - (Unit.player2.bounds[1] + Unit.player2.bounds[3] >> 1 << 8);
                    // 11520 is 45 << 8, so a coin within about 45 units of the middle of player2's
                    // bounds is drawn in.
                    if (distanceEstimate(dx, dy) < 11520) {
                        tryAction(0, 1004, 0);
                    }
                } else if (this.state == 1001) {
                    // Every 100 coins collected add one to collected, which is capped at 99.
                    Unit.elapsedTicks++;
                    Unit.coins++;
                    if (Unit.elapsedTicks >= 100) {
                        Unit.elapsedTicks = 0;
                        if (++Unit.collected > 99) {
                            Unit.collected = 99;
                        }
                    }
                    this.destroy();
                } else if (this.state == 1002) {
                    this.velocityY += Layout.gravity;
                    if (this.velocityY > Layout.maxFallSpeed) {
                        this.velocityY = Layout.maxFallSpeed;
                    }
                    if (this.velocityY >= 0) {
                        // counters[2] is the floor in posY's fixed scale. Landing faster than
                        // three steps of gravity bounces with half the speed both ways and counts
                        // the bounce in counters[1]. Landing slower snaps to the floor and ends in
                        // state 1000.
                        if (this.posY > this.counters[2]) {
                            if (this.velocityY > Layout.gravity * 3) {
                                this.velocityY = -this.velocityY / 2;
                                this.velocityX /= 2;
                                this.counters[1]++;
                            } else {
                                this.velocityY = 0;
                                this.velocityX = 0;
                                this.posY = this.counters[2];
                                tryAction(0, 1000, 0);
                                if (isTwoPlayer()) {
                                    addFlags(4);
                                }
                            }
                        }
                        // After two bounces the falling coin can already be pulled in.
                        if (this.counters[1] >= 2) {
                            final int dx = this.posX - Unit.player2.posX;
                            final int dy = this.posY - (Unit.player2.bounds[1] + Unit.player2.bounds[3] >> 1 << 8);
                            if (distanceEstimate(dx, dy) < 11520) {
                                this.tryAction(0, 1004, 0);
                            }
                        }
                    }
                } else if (this.state == 1003) {
                    final int dx = Unit.player2.posX - this.posX;
                    final int dy = (Unit.player2.bounds[1] + Unit.player2.bounds[3] >> 1 << 8) - this.posY;
                    final int dist = distanceEstimate(dx, dy);
                    this.velocityX = GameController.md(GameController.ml(Layout.magnetSpeed, dx), dist);
                    this.velocityY = GameController.md(GameController.ml(Layout.magnetSpeed, dy), dist);
                    if (dist < applyPhase(Layout.magnetSpeed)) {
                        this.stop();
                        this.tryAction(0, 1001, 0);
                        // Each magnet pickup takes the next slot of cardCosts, so the array
                        // needs one slot per such pickup.
                        cardCosts[fallSpeed++] = (short) this.teamId;
                    } else {
                        this.velocityX = GameController.md(GameController.ml(Layout.magnetSpeed, dx), dist);
                        this.velocityY = GameController.md(GameController.ml(Layout.magnetSpeed, dy), dist);
                    }
                } else if (this.state == 1004) {
                    // Once the stage is cleared, an attracted coin is recycled instead of flying
                    // on.
                    if (GameController.stageCleared) {
                        recycle(false);
                    } else {
                        final int dx = Unit.player2.posX - this.posX;
                        final int dy = (Unit.player2.bounds[1] + Unit.player2.bounds[3] >> 1 << 8) - this.posY;
                        final int dist = distanceEstimate(dx, dy);
                        this.velocityX = GameController.md(GameController.ml(Layout.magnetSpeed, dx), dist);
                        this.velocityY = GameController.md(GameController.ml(Layout.magnetSpeed, dy), dist);
                        if (rectsOverlap(this.bounds, Unit.player2.bounds)) {
                            this.tryAction(0, 1001, 0);
                        }
                    }
                }
                break;
            case 8:
                if (this.state == 1004 || this.state == 1009) {
                    // Unless player2 is in state 48 with a child, this attacks only when its own
                    // top is above player2's bottom. Otherwise, hitting player2's child moves 1009
                    // to 1010 and 1004 to 1007.
                    if (Unit.player2.state != 48 || Unit.player2.child == null) {
                        if (this.bounds[1] < Unit.player2.bounds[3]) {
                            tryAttack(Unit.player2);
                        }
                    } else if (rectsOverlap(this.bounds, Unit.player2.child.bounds)) {
                        GameController.startSound(19);
                        tryAction(0, (this.state == 1009) ? 1010 : 1007, 0);
                    }
                    if (!Unit.player2.hasBehavior(128)) {
                        // Collision needs the vertical gap within three quarters of the height,
                        // and the quarter is taken first. A height of 40 allows 30, and so does
                        // 42.
                        if (Math.abs(Unit.player2.tileY - this.tileY) <= (this.bounds[3] - this.bounds[1] >> 2) * 3) {
                            collideWith(Unit.player2);
                        }
                    }
                    this.nudgeAside(Unit.player2);
                    break;
                }
                break;
            case 44:
                if (this.isTwoPlayer()) {
                    this.handleSideBlock(Unit.player2);
                    break;
                }
                break;
            case 41:
                // attributes[10] = 7 runs the alarm zone and 11 the group; any other value runs
                // the action list.
                if (this.attributes[10] == 7) {
                    this.updateAlarmZone();
                    break;
                }
                if (this.attributes[10] == 11) {
                    this.updateGroup();
                    break;
                }
                this.processActions();
                break;
            case 27:
                switch (this.state) {
                case 1000:
                case 1003:
                    // Without bit 2 of behaviorFlags the unit only supports standing in mode 1.
                    // With that bit, runAction fires every 1000 time units.
                    if ((this.behaviorFlags & 2) == 0) {
                        carryPlayer(1);
                        break dispatch;
                    }
                    if (timerExpired()) {
                        this.timer = 1000L;
                        runAction(-1, 0);
                    }
                    break dispatch;
                case 1001:
                case 1004:
                    this.carryPlayer(0);
                    break;
                case 1002:
                    if (isAnimReady()) {
                        // carrier is cleared first, so player2 is no longer carried once this unit
                        // is destroyed.
                        if (Unit.player2.carrier == this) {
                            Unit.player2.carrier = null;
                        }
                        destroy();
                    }
                    break dispatch;
                case 1006:
                    break;
                case 1016:
                case 1017:
                case 1018:
                case 1019:
                case 1021:
                    // attributes[11] of -1 means cargo has not started. Standing on the unit after
                    // its timer runs out starts it at 0.
                    if (this.attributes[11] >= 0) {
                        updateCargo();
                    }
                    updateBox();
                    if (carryPlayer(0) && timerExpired() && this.attributes[11] == -1) {
                        this.attributes[11] = 0;
                    }
                    if (hasBehavior(4096) && this.attributes[10] <= 0) {
                        tryAction(0, 1028, 0);
                    }
                    // In state 1021, a player that is not carried and is below the unit's top is
                    // pushed by collision.
                    if (this.state == 1021 && Unit.player2.carrier != this && Unit.player2.tileY > this.bounds[1]) {
                        collideWith(Unit.player2);
                    }
                    break dispatch;
                case 1020: {
                    // State 1020 moves on when cargo has started, when standing starts it now, or
                    // on the step after entity attributes[17] reaches state 1005.
                    if (this.attributes[11] == 0) {
                        tryAction(0, 1021, 0);
                    } else if (carryPlayer(0) && this.attributes[11] == -1) {
                        this.attributes[11] = 0;
                        tryAction(0, 1021, 0);
                    }
                    final Unit u2 = findEntity(this.attributes[17], false);
                    if (u2 != null && u2.state == 1005) {
                        this.attributes[11] = 0;
                    }
                    break dispatch;
                }
                case 1022:
                case 1026:
                    carryPlayer(0);
                    if (timerExpired()) {
                        runAction(-1, 0);
                    }
                    // falls through: also releases the player like the states below
                case 1023:
                case 1024:
                case 1025:
                    // The player is released only once it no longer overlaps and is level with or
                    // below tileY, outside the sides, or not in stateFlags 65536.
                    if (Unit.player2.carrier != null && Unit.player2.carrier == this && !rectsOverlap(Unit.player2.bounds, this.bounds)
                            && (Unit.player2.tileY >= this.tileY || Unit.player2.tileX < this.bounds[0] || Unit.player2.tileX > this.bounds[2]
                                    || Unit.player2.stateFlags != 65536)) {
                        Unit.player2.carrier = null;
                    }
                    break dispatch;
                case 1027: {
                    // Swings around the pivot in counters[6..7]; counters[9] is the angle, counters[8] the direction.
                    final int cr = GameController.sin(this.counters[9] * GameController.angle360 / 360);
                    final int sn = GameController.sin(GameController.angle90 - this.counters[9] * GameController.angle360 / 360);
                    this.tileX = this.counters[6] + (this.attributes[15] * cr >> 8);
                    this.tileY = this.counters[7] - (this.attributes[15] * sn >> 8);
                    // The speed is set to 16 times this step's movement in fixed units, so calls
                    // later in this step see how far the swing moved. It is zeroed again after
                    // carryPlayer, so no velocity is left once the step ends.
                    this.setSpeedX(16 * ((this.tileX << 8) - this.posX));
                    this.setSpeedY(16 * ((this.tileY << 8) - this.posY));
                    this.posX = this.tileX << 8;
                    this.posY = this.tileY << 8;
                    if (this.timerExpired()) {
                        if (this.counters[8] == 0) {
                            final int[] counters = this.counters;
                            final int n2 = 9;
                            counters[n2] -= 5;
                            // In direction 0 the angle drops 5 degrees per 30 timer units until it
                            // passes -90 - attributes[14]. It is then pinned there and the
                            // direction flips. With attributes[14] = 30 the angle swings between
                            // -120 and -60.
                            if (Math.abs(this.counters[9] + 90) > this.attributes[14]) {
                                this.counters[9] = -this.attributes[14] - 90;
                                this.counters[8] = 1;
                            }
                        } else if (this.counters[8] == 1) {
                            final int[] counters2 = this.counters;
                            final int n3 = 9;
                            counters2[n3] += 5;
                            // In direction 1 the angle rises by 5 until it passes -90 +
                            // attributes[14], then is pinned there and the direction flips back.
                            if (90 - Math.abs(this.counters[9]) > this.attributes[14]) {
                                this.counters[9] = this.attributes[14] - 90;
                                this.counters[8] = 0;
                            }
                        }
                        this.timer = 30L;
                    }
                    this.carryPlayer(0);
                    this.setSpeedX(0);
                    this.setSpeedY(0);
                    break dispatch;
                }
                case 1028:
                    if (this.isAnimReady() && Unit.player2.carrier == this) {
                        Unit.player2.carrier = null;
                    }
                    break dispatch;
                case 1029:
                    carryPlayer(0);
                    break dispatch;
                case 1030: {
                    final Unit u2 = findEntity(this.attributes[17], false);
                    if (u2 != null && u2.state == 1005) {
                        this.tryAction(0, 1031, 0);
                    }
                    break dispatch;
                }
                case 1031:
                case 1032:
                case 1033:
                    carryPlayer(0);
                    break dispatch;
                default:
                    break dispatch;
                }
                // Only states 1001, 1004 and 1006 get here; all others leave through break
                // dispatch.
                if (this.timerExpired()) {
                    this.runAction(-1, 0);
                }
                break;
            case 55:
                updateBehavior();
                break;
            case 61:
                updateState2();
                break;
            case 31:
                // This acts only when flag 4 matches the mode: set in two-player games, clear
                // otherwise.
                if (this.hasFlag(4) == this.isTwoPlayer()) {
                    if (this.state == 1001) {
                        // The >> applies to the sum, giving this unit's vertical centre. Only a
                        // player at or below it is pushed.
                        if (!Unit.player2.hasBehavior(128) && Unit.player2.tileY >= this.bounds[1] + this.bounds[3] >> 1)
                            collideWith(Unit.player2);
                        nudgeAside(Unit.player2);
                        tryAssist(Unit.player2);
                        if (Unit.player2.hasBehavior(128)) {
                            if (tryAttack(Unit.player2))
                                break;
                            break;
                        }
                    } else if (this.state == 1002 && isAnimReady()) {
                        this.destroy();
                    }
                }
                break;
            default:
                break;
        }
        return -99;
    }

    private void chooseMoveTarget()
    {
        int[] inner=new int[4];
        // The inner rect shrinks bounds2 by a sixth on each side: bounds2 [0,0,120,60] gives
        // dx=20, dy=10, inner [20,10,100,50].
        int dx=(bounds2[2]-bounds2[0])/6;
        int dy=(bounds2[3]-bounds2[1])/6;
        inner[0]=bounds2[0]+dx;
        inner[1]=bounds2[1]+dy;
        inner[2]=bounds2[2]-dx;
        inner[3]=bounds2[3]-dy;
        // With behavior 512 only leaving the full rect counts as out of bounds; without it,
        // leaving the inner rect already does.
        if((!pointInRect(tileX,tileY,bounds2)&&hasBehavior(512))||(!pointInRect(tileX,tileY,inner)&&!hasBehavior(512)))
        {
            if(kind==6)timer=GameController.randomInRange(500,1000);
            else if(kind==61)timer=GameController.randomInRange(500,1000);
            else if(kind==26)timer=GameController.randomInRange(500,1000);
            else if(kind==55)timer=GameController.randomInRange(500,1000);
            clearBehavior(16);
            return;
        }if(hasBehavior(512))
        {
            int dir=directionTo(player2.posX-posX,player2.posY-posY);
            // The && pair binds first, so behavior 16 alone is enough to take the edge-target
            // branch whatever cooldown2 and kind are.
            if(cooldown2<=levelLimits[GameController.difficulty]&&kind!=26&&kind!=55||hasBehavior(16))
            {
                // Swaps facing pairs 0↔1 and 2↔3. Facing then picks the edge of bounds2: 0 the [1]
                // edge, 1 the [3] edge, 2 the [0] edge, 3 the [2] edge.
                if(dir==0)facing=1;
                else if(dir==1)facing=0;
                else if(dir==2)facing=3;
                else facing=2;
                if(facing==0)
                {
                    // The +1 keeps the far edge reachable, matching the (0,4) calls that pick one
                    // of four facings.
                    counters[8]=GameController.randomInRange(bounds2[0],bounds2[2]+1);
                    counters[9]=bounds2[1];
                }else if(facing==1)
                {
                    counters[8]=GameController.randomInRange(bounds2[0],bounds2[2]+1);
                    counters[9]=bounds2[3];
                }else if(facing==2)
                {
                    counters[8]=bounds2[0];
                    counters[9]=GameController.randomInRange(bounds2[1],bounds2[3]+1);
                }else
                {
                    counters[8]=bounds2[2];
                    counters[9]=GameController.randomInRange(bounds2[1],bounds2[3]+1);
                }
            }else
            {
                int diffX=tileX-player2.tileX;
                int diffY=tileY-player2.tileY;
                int i3=GameController.randomInRange(0,4);
                // Rerolls so one of the four 35-tile offsets is excluded, chosen by which quadrant
                // the player lies in relative to this unit.
                if(diffX>0&&diffY<0)while(i3==2)i3=GameController.randomInRange(0,4);
                else if(diffX<0&&diffY<0)while(i3==3)i3=GameController.randomInRange(0,4);
                else if(diffX<0&&diffY>0)while(i3==0)i3=GameController.randomInRange(0,4);
                else while(i3==1)i3=GameController.randomInRange(0,4);
                if(i3==0)
                {
                    // In this branch counters[8]/[9] hold tile offsets from the player; in the
                    // other branches they hold absolute tile coordinates.
                    counters[8]=0;
                    counters[9]=-35;
                }else if(i3==1)
                {
                    counters[8]=-35;
                    counters[9]=0;
                }else if(i3==2)
                {
                    counters[8]=0;
                    counters[9]=35;
                }else
                {
                    counters[8]=35;
                    counters[9]=0;
                }
                // + binds before <<, so the offset tile is shifted as a whole. Positions use 256
                // steps per tile.
                facing=directionTo((player2.tileX+counters[8]<<8)-posX,(player2.tileY+counters[9]<<8)-posY);
            }
            // Only kinds 6, 61, 26 and 55 get a new timer; other kinds keep the old one.
            if(kind==6)
            {
                timer=GameController.randomInRange(1000,1500);
                return;
            }if(kind==61)
            {
                timer=GameController.randomInRange(1000,1500);
                return;
            }if(kind==26)
            {
                timer=GameController.randomInRange(1000,1500);
                return;
            }if(kind==55)timer=GameController.randomInRange(1000,1500);
            return;
        }else
        {
            facing=GameController.randomInRange(0,4);
            if(kind==6)timer=GameController.randomInRange(500,1000);
            else if(kind==61)timer=GameController.randomInRange(500,1000);
            else if(kind==26)timer=GameController.randomInRange(500,1000);
            else if(kind==55)timer=GameController.randomInRange(500,1000);
            if(facing==0)
            {
                counters[8]=GameController.randomInRange(inner[0],inner[2]+1);
                counters[9]=inner[1];
            }else if(facing==1)
            {
                counters[8]=GameController.randomInRange(inner[0],inner[2]+1);
                counters[9]=inner[3];
            }else if(facing==2)
            {
                counters[8]=inner[0];
                counters[9]=GameController.randomInRange(inner[1],inner[3]+1);
            }else
            {
                counters[8]=inner[2];
                counters[9]=GameController.randomInRange(inner[1],inner[3]+1);
            }
        }
    }
    
    private void planAction()
    {
        int i1=0;
        int i2=3;
        int i3=SPEED_DEFAULT;
        int i4=86;
        if(kind==61){
        	i1=0;
        	i2=3;
        	i3=SPEED_KIND_61;
        	i4=0;
        }else if(kind==26){
        	i1=2;
        	i2=5;
        	i3=SPEED_KIND_26;
        	i4=-1;
        }else if(kind==55){
        	i3=SPEED_KIND_55;
        	i4=-1;
        }
        int[] track=new int[4];
        int dx=(bounds2[2]-bounds2[0])/6;
        int dy=(bounds2[3]-bounds2[1])/6;
        track[0]=bounds2[0]+dx;
        track[1]=bounds2[1]+dy;
        track[2]=bounds2[2]-dx;
        track[3]=bounds2[3]-dy;
        if((!pointInRect(tileX,tileY,bounds2)&&hasBehavior(512))||(!pointInRect(tileX,tileY,track)&&!hasBehavior(512)))
        {
            //turn back to center of track
            int i9=bounds2[0]+bounds2[2]>>1;
            int i10=bounds2[1]+bounds2[3]>>1;
            i9<<=8;
            i10<<=8;
            facing=directionTo(i9-posX,i10-posY);
            // timerExpired() comes first, so moveTowardTarget is skipped on a tick when the timer
            // has run out. The projected next position, wrapped, counts as back inside once it
            // re-enters the rect.
            if(timerExpired()||moveTowardTarget(i9,i10,i3,GameController.ml(i3,GameController.timeScale),i2,null)||(pointInRect(GameController.round8(posX+GameController.ml(velocityX,GameController.timeScale)),GameController.round8(posY+GameController.ml(velocityY,GameController.timeScale)),bounds2)&&hasBehavior(512))||(pointInRect(GameController.round8(posX+GameController.ml(velocityX,GameController.timeScale)),GameController.round8(posY+GameController.ml(velocityY,GameController.timeScale)),track)&&!hasBehavior(512)))
            {
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                timer=GameController.randomInRange(500,1000);
                return;
            }
        }else if(hasBehavior(512)&&(kind!=6&&kind!=61||cooldown2>levelLimits[GameController.difficulty])&&!hasBehavior(16))
        {
            //head for a spot next to the player
            int i5=player2.tileX+counters[8];
            int i6=player2.tileY+counters[9];
            facing=directionTo((i5<<8)-posX,(i6<<8)-posY);
            if(!hasBehavior(512))
            {
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
            }else if(!pointInRect(i5,i6,bounds2))
            {
                //target destination not within bounds, stop
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                timer=GameController.randomInRange(500,1000);
            }else if(distanceEstimate(player2.posX-posX,player2.posY-posY)<8960||moveTowardTarget(i5<<8,i6<<8,i3,GameController.ml(i3,GameController.timeScale),i2,null))
            {
                //arrived or much too close to the player
                facing=directionTo(player2.posX-posX,player2.posY-posY);
                stop();
                // With no focusedActor the unit switches to state 1003 and emits event 6 instead
                // of going idle.
                if(focusedActor==null)
                {
                    moveTo(393216,1003);
                    emitEvent(6,facing,2);
                    return;
                }
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                timer=GameController.randomInRange(500,1000);
                return;
            }
        }else
        {
            //move toward the chosen target
            if((kind==6||kind==61)&&cooldown2<=levelLimits[GameController.difficulty])i3<<=1;
            int i9=counters[8]<<8;
            int i10=counters[9]<<8;
            // moveTowardTarget is evaluated before timerExpired, so the unit moves even on the
            // tick its timer runs out.
            if(hasBehavior(16)&&(moveTowardTarget(i9,i10,i3,GameController.ml(i3,GameController.timeScale),i2,player2)||timerExpired()))
            {
                //close enough to player (waited too long for player), stop
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
                clearBehavior(16);
                return;
            }if(moveTowardTarget(i9,i10,i3,GameController.ml(i3,GameController.timeScale),i2,null)&&hasBehavior(512)&&cooldown2<=levelLimits[GameController.difficulty]&&kind!=26&&kind!=55)
            {
                //arrived at target location, engage
                moveTo(393216,1000);
                facing=directionTo(player2.posX-posX,player2.posY-posY);
                emitEvent(i4,facing,0);
                // The engage tile is stored in attributes[2]/[3]. isPathClear and evaluateTarget
                // use attributes[2] as the horizontal anchor.
                attributes[2]=(short)tileX;
                attributes[3]=(short)tileY;
                return;
            }if(timerExpired())
            {
                //waited to long, stop
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
                return;
            }if(rectsOverlap(player2.lastBounds,lastBounds)&&((player2.tileX<=tileX&&velocityX<0)||(player2.tileX>tileX&&velocityX>0)||(player2.tileY<=tileY&&velocityY<0)||(player2.tileY>tileY&&velocityY>0)))
            {
            	//player direction blocked
                stop();
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                timer=GameController.randomInRange(500,1000);
            }
        }
    }
    
    private void stopIfBlocked()
    {
        if(velocityY!=0)
        {
            // Only vertical movement is checked. Direction 0 blocks negative velocityY and
            // direction 1 blocks positive velocityY.
            for(Unit lh=firstSprite;lh!=null;lh=lh.nextUnit)
            {
            	//stop if an overlapping kind 41 unit lies in the direction of vertical movement
                if(!lh.hasFlag(4096))continue;
                if(lh.kind!=41)continue;
                if(lh.state!=1000&&lh.state!=1006&&lh.state!=1011&&lh.state!=1014)continue;
                if(!rectsOverlap(lh.bounds,lastBounds))continue;
                if(directionTo(lh.posX-posX,lh.posY-posY)==0&&velocityY<0)
                {
                    stop();
                    return;
                }if(directionTo(lh.posX-posX,lh.posY-posY)==1&&velocityY>0)
                {
                    stop();
                    return;
                }
            }
        }
    }
    
    private boolean canMoveTowards(Unit lh)
    {
        //check path blocked or impossible to reach heading
        if(!isPathClear(lh)&&(!rectsOverlap(lh.bounds,bounds)||(kind==6&&attributes[11]==7)))return false;
        // Side effect: when lh is on the other side, setActive receives the inverse of flag 1.
        if(!isOnSameSide(lh))setActive(!hasFlag(1));
        return true;
    }
    
    private boolean isPathClear(Unit lh)
    {
        //check direction of heading trying to reach target
        int i3=0;
        int i4=0;
        int i5=0;
        int i6=0;
        switch (kind)
        {
        case 6:
        case 61:
            if(isTwoPlayer())
            {
                // In two-player mode the centre of lh's last bounds must lie in bounds2. Without a
                // collision region the path always counts as clear.
                if(hasCollisionRegion())return pointInRect(lh.lastBounds[0]+lh.lastBounds[2]>>1,lh.lastBounds[1]+lh.lastBounds[3]>>1,bounds2);
                return true;
            }i3=-counters[2];
            i5=counters[2];
            if(hasBehavior(512))i4=-(270*2);
            else i4=-54;
            if(attributes[11]==8)i6=216;
            else i6=54;
            // Quick reject when the row gap exceeds the window height i6-i4: 108 normally, up to
            // 756 with behavior 512 and attribute mode 8.
            if(Math.abs(tileY-lh.tileY)>i6-i4)return false;
            if(hasCollisionRegion())
            {
                int i7=lh.bounds[0]+lh.bounds[2]>>1;
                int i8=lh.tileY;
                int i9=bounds[1]+bounds[3]>>1;
                int[] track=new int[4];
                track[0]=bounds2[0];
                track[2]=bounds2[2];
                track[1]=i9+i4;
                track[3]=i9+i6;
                return pointInRect(i7,i8,track);
            }
            break;
        case 26:
            if(isTwoPlayer())
            {
                if(hasCollisionRegion())return pointInRect(lh.lastBounds[0]+lh.lastBounds[2]>>1,lh.lastBounds[1]+lh.lastBounds[3]>>1,bounds2);
                return true;
            }return false;
        default:
        }
        int i7=lh.bounds[0]+lh.bounds[2]>>1;
        int i8=lh.tileY;
        int i9=attributes[2];
        int i10=bounds[1]+bounds[3]>>1;
        int i11;
        int i12;
        if(!hasFlag(1))
        {
            i11=i3;
            i12=i5;
        }else
        {
            i11=-i5;
            i12=-i3;
        }
        int[] track=new int[4];
        track[0]=i9+i11;
        track[1]=i10+i4;
        track[2]=i9+i12;
        track[3]=i10+i6;
        return pointInRect(i7,i8,track);
    }
    
    private int evaluateTarget(Unit lh)
    {
        //rate how this unit can reach lh
        int i3=Math.abs(lh.tileX-tileX);
        int i4=Math.abs(lh.tileY-tileY);
        // Score 4 means reachable now, 1 means close, 0 means not reachable. Overlap scores 4,
        // except kind 6 in mode 7.
        if(rectsOverlap(lh.bounds,bounds)&&(kind!=6||attributes[11]!=7))return 4;
        if(!isOnSameSide(lh))return 0;
        if(kind==6)
        {
            int i5=0;
            int i6=60;
            if(attributes[11]==7)
            {
                // In mode 7 the horizontal band becomes [0,75] or [60,75], depending on direction
                // and the countC/countD latches.
                if((hasFlag(1)&&velocityX>0&&(tileX>=attributes[2]+counters[2]||countD==2))||(!hasFlag(1)&&velocityX<0&&(tileX<=attributes[2]-counters[2]||countC==2)))i5=0;
                else i5=60;
                i6=75;
            }if(hasCollisionRegion())
            {
                if(lh.tileX>=bounds2[0]&&lh.tileX<=bounds2[2]&&lh.tileY>=bounds2[1]&&lh.tileY<=bounds2[3])
                {
                    if(i3>=i5&&i3<=i6&&i4<=18)return 4;
                    return 1;
                }
            }else if(i4>=-54&&i4<=54)
            {
                // Samples the tile row just below the player's bottom edge, at 18 units per tile:
                // bounds[3]=35 gives row 2.
                if(i3>=i5&&i3<=i6&&(i4<=18||(attributes[11]==7&&isBlockingType(phase))||isBlockingType(getTileCost(player2.tileX/18,(player2.bounds[3]+1)/18))))return 4;
                if(i3<=counters[2])return 1;
            }
        }else if(kind==26)if(i4>=-54&&i4<=54&&i3<=60&&i4<=10)return 4;
        return 0;
    }
    
    private boolean isOnSameSide(Unit lh)
    {
    	//lh lies on the side given by flag 1
        if(lh.tileX<tileX==hasFlag(1))return true;
        return false;
    }
    
    private boolean isBehind(Unit lh)
    {
    	//this unit lies behind lh's facing
        if((lh.hasFlag(1)&&tileX<lh.tileX)||(!lh.hasFlag(1)&&tileX>lh.tileX))return true;
        return false;
    }
    
    private boolean isInRange(int i3, int i4)
    {
    	// Being blocked ahead counts as in range, whatever the position.
    	if(isBlockedAhead())return true;
        if(tileX<=i3&&hasFlag(1))return true;
        if(tileX>=i4&&!hasFlag(1))return true;
        return false;
    }
    
    private boolean tryAlignTurn()
    {
        if(!isNotHit())return false;
        // -65536 marks that no action is chosen; 101 is the only action set here.
        int i3=-65536;
        // Horizontal speed is saved before tryAction so it can be restored afterwards.
        int i4=velocityX;
        if(burning||active||(debugMode3&&state!=33&&state!=32))
        {
            // burning takes priority over active when both are set.
            if(burning)setActive(true);
            else if(active)setActive(false);
            i3=101;
        }if(i3!=-65536)
        {
            tryAction(131072,i3,0);
            if(debugMode3||Math.abs(i4)>TURN_SPEED_LIMIT)setSpeedX(i4);
            return true;
        }return false;
    }
    
    private boolean tryWithdraw()
    {
        // Moving up (negative velocityY) never withdraws.
        if(velocityY<0)return false;
        boolean flag=false;
        if(debugMode||carrier!=null)
        {
            setSpeedY(0);
            flag=true;
        }return flag;
    }
    
    private boolean tryUseAbility()
    {
        boolean flag=false;
        if(hasBehavior(Integer.MIN_VALUE))return false;
        // stateFlags is compared for equality, not tested as a bitmask.
        if(leftTile==8&&stateFlags==65536&&(debugMode3||dirty))flag=true;
        else if(phaseB==8&&stateFlags==131072&&((velocityY>0&&hasBehavior(33554432))||!hasBehavior(33554432))&&!hasBehavior(512))flag=true;
        if(flag)tryAction(262144,20,0);
        return flag;
    }
    
    private boolean tryIdle()
    {
        // Always returns false; the only effect is zeroing the timer on key 5.
        boolean flag=false;
        if(GameController.isGameOver())return false;
        if(isHeavyUnit()&&!hasBehavior(65536)&&(carrier==null||carrier.kind!=29))
        {
            if(GameController.isKeyJustPressed(5))timer=0L;
            flag=false;
        }return flag;
    }
    
    private static boolean noLiveUnits()
    {
        if(speedScale<=0)return true;
        return false;
    }
    
    private boolean isSpecialUnit(boolean b)
    {
        // With b false, flag 2 is not required.
        if((kind==41)&&(!b||hasFlag(2))&&(state==1009))return true;
        return false;
    }
    
    //check for another kind 41 unit in state 1009 or 1010 of the same team
    private boolean hasSameTeamBuilder()
    {
    	for (Unit lh=activeHead;lh!=null;lh=lh.nextActive)
        {
            // attributes[7] holds the team of the other unit; the unit itself is excluded.
            if(lh.hasFlag(4096)&&lh!=this&&lh.kind==41&&(lh.state==1009||lh.state==1010)&&lh.attributes[7]==teamId)
                return true;
        }
        return false;
    }
    
    private boolean updateBuilderQueue(boolean b)
    {
    	for (Unit lh=activeHead;lh!=null;lh=lh.nextActive)
        {
            if(lh.hasFlag(4096)&&lh!=this&&lh.kind==41&&(lh.state==1009||lh.state==1010)&&lh.attributes[7]==teamId)
            {
                // With b true every matching unit's timer is reset and the result is true. With b
                // false it returns false at the first one still counting.
                if(b)lh.timer=lh.attributes[14];
                else if(lh.timer>0L)return false;
            }
        }return true;
    }


    /**
     * The value 99999 means nothing is pending; a negative value counts up by frame time in state
     * 1015 and fires event 6 once it turns positive.
     */
    private static int pendingDelay = 99999;
    private static int cameraMode;

    private void processActions() {
        if (isTwoPlayer() && hasFlag(4)) {
            switch (this.state) {
                case 1000:
                    this.updateLinkedTarget();
                    break;
                case 1001:
                    // timerExpired() runs before the attribute test, so the countdown advances
                    // even when attribute 10 is not 3.
                    if (this.timerExpired() && this.attributes[10] == 3) {
                        this.tryAction(0, 1003,
                                0);
                    }
                    break;
                case 1004:
                    if (rectsOverlap(this.bounds, player2.bounds)) {
                        if (frontRival == null) {
                            frontRival = this;
                        }
                        debugMode2 = true;
                        this.follow(this, 1);
                    } else {
                        frontRival = null;
                        debugMode2 = false;
                        this.clearTarget();
                    }
                    if (rectsOverlap(this.bounds, player2.bounds) && canInteract) {
                        GameController.startSound(17);
                        if (GameController.soundEnabled) {
                            try {
                                // This blocks the updating thread for 200 ms after sound 17
                                // starts, and an interrupt is ignored.
                                Thread.sleep(200L);
                            } catch (InterruptedException ex) {
                            }
                        }
                        this.tryAction(0, 1005,
                                0);
                        Unit other;
                        if ((other = findEntity(this.attributes[7], false))
                                != null) {
                            if (other.attributes[10] == 14) {
                                if (GameController.soundEnabled) {
                                    pendingDelay = -1700;
                                }
                                other.tryAction(0, 1016,
                                        0);
                            } else {
                                other.tryAction(0, 1002,
                                        0);
                            }
                            // Behavior 2, the global pause and flag 256 on both units are undone
                            // together in state 1005; keep these paired.
                            this.addBehavior(2);
                            paused = true;
                            this.addFlags(256);
                            other.addFlags(256);
                        }
                    }
                    break;
                case 1005: {
                    debugMode2 = false;
                    this.clearTarget();
                    Unit other;
                    // Undo the link only once the unit named by attribute 7 is back in state 1003
                    // or 1017.
                    if ((other = findEntity(this.attributes[7], false))
                            != null
                            && (other.state == 1003
                            || other.state == 1017)) {
                        this.tryAction(0, 1004,
                                0);
                        this
                                .clearBehavior(
                                        2);
                        resetCounters();
                        this
                                .clearFlags(
                                        256);
                        other.clearFlags(
                                256);
                    }
                    break;
                }
                case 1006:
                    this.handleSideBlock(player2);
                    if (this.attributes[10] == 8) {
                        if (rectsOverlap(player2.lastBounds,
                                this.lastBounds)) {
                            if (!player2
                                    .hasBehavior(16)) {
                                this.followWithOffset(player2,
                                        -1,
                                        -1, 4);
                                this.updateLinkedTarget();
                                // break skips the clearTarget() and second updateLinkedTarget()
                                // below while the unit is still being followed.
                                break;
                            } else {
                                GameController.startSound(17);
                                this.tryAction(0, 1008,
                                        0);
                                player2
                                        .clearBehavior(16);
                            }
                        }
                        this.clearTarget();
                    }
                    this.updateLinkedTarget();
                    break;
                case 1011:
                    if (player2.state == 47) {
                        // A timer still above 10000 after this frame moves the unit to 1012 and
                        // detaches it from player2; it is then zeroed, so the block at the timer
                        // == 0 test also runs in this same update.
                        this.timer -= GameController.frameDelta;
                        if (this.timer < 0L) {
                            this.timer = 0L;
                        } else if (this.timer > 10000L) {
                            this
                                    .setAnimation(
                                            77,
                                            2);
                            this.moveTo(0,
                                    1012);
                            this
                                    .clearTarget();
                            this.timer = 0L;
                            player2.child =
                                    null;
                            player2
                                    .addBehavior(
                                            2);
                        }
                        if (this.timer == 0L) {
                            player2
                                    .setAnimation(
                                            44,
                                            -10001);
                            player2.moveTo(393216,
                                    0);
                            player2.clearBehavior(268435456);
                        }
                    } else if (this.handleSideBlock(player2)) {
                        // Returning here also skips updateLinkedTarget() when the units are more
                        // than 20 pixels apart horizontally.
                        if (Math.abs(this.tileX - player2.tileX) > 20) {
                            return;
                        }
                        if (!isTwoPlayer()) {
                            if (player2.isLightUnit()) {
                                this.followWithOffset(this, 1, -9,
                                        1);
                                player2.child = this;
                                player2
                                        .addBehavior(
                                                268435456);
                            }
                        } else if (player2.isHeavyUnit()) {
                            this.followWithOffset(this, 1, -9,
                                    1);
                            player2.child = this;
                            player2
                                    .addBehavior(
                                            268435456);
                        }
                    } else {
                        this
                                .clearTarget();
                        player2
                                .clearBehavior(
                                        268435456);
                        // Clear player2.child only when it still points here, so a link owned by
                        // another unit survives.
                        if (player2.child
                                == this) {
                            player2.child =
                                    null;
                        }
                    }
                    this.updateLinkedTarget();
                    return;
                case 1012:
                    if (this.isAnimReady()) {
                        player2
                                .clearBehavior(
                                        2);
                    }
                    break;
                case 1014:
                    this.handleSideBlock(player2);
                    this.followTarget();
                    this.updateLinkedTarget();
                    if (this
                            .attributes[10]
                            == 15
                            && rectsOverlap(
                            player2.lastBounds,
                            this.lastBounds)
                            && player2
                            .hasBehavior(16)) {
                        this.tryAction(0, 1016,
                                0);
                        player2.clearBehavior(16);
                    }
                    break;
                case 1015:
                    // With -1700 and a frame time of 30, the 57th update reaches 10, so event 6
                    // fires and the value returns to 99999.
                    if (pendingDelay < 0) {
                        pendingDelay += GameController.frameDelta;
                    }
                    // The sentinel 99999 is excluded so an idle value never fires the event.
                    if (pendingDelay > 0 && pendingDelay != 99999) {
                        GameController.playEffect(6);
                        pendingDelay = 99999;
                    }
                    if (this.timerExpired()
                            && this
                            .attributes[10]
                            == 14) {
                        if (player2.state == 48
                                && player2.child
                                != null) {
                            this.child =
                                    player2.child;
                        }
                        // While the adopted child still overlaps, the move to 1017 waits; the
                        // timer is already zero, so this check repeats every update.
                        if (this.child != null
                                && rectsOverlap(this.bounds,
                                this.child
                                        .bounds)) {
                            return;
                        }
                        GameController.startSound(17);
                        this.tryAction(0, 1017,
                                0);
                    }
                    break;
            }
            // States up to 1005 are side-blocked here, while 1006, 1011 and 1014 call
            // handleSideBlock themselves.
            if (this.state <= 1005) {
                this.handleSideBlock(player2);
            }
            return;
        }
        switch (this.state) {
            case 1004:
                if (rectsOverlap(this.bounds, player2.bounds) && canInteract) {
                    if (this.hasSameTeamBuilder()) {
                        // Enter 1005 with behavior 2 and a timer from attribute 8 only if the
                        // queue update succeeds; otherwise the unit stays in 1004.
                        if (this.updateBuilderQueue(false)) {
                            this.tryAction(0, 1005, 0);
                            this.addBehavior(2);
                            this.timer = this.attributes[8];
                            return;
                        }
                        break;
                    }
                    this.tryAction(0, 1005, 0);
                    return;
                }
                break;
            case 1005: {
                // The timer only counts down while blueScore() holds, because && skips
                // timerExpired() otherwise.
                if (this.hasSameTeamBuilder() && this.timerExpired()) {
                    this.updateBuilderQueue(true);
                    this.tryAction(0, 1004, 0);
                    this.clearBehavior(2);
                }
                int index;
                // Open the slot only when it exists and neither bit 1 nor bit 4 is set in its
                // flags.
                if ((index = GameController.findBlockIndex(this.attributes[15])) >= 0
                        && (GameController.blockFlags[index] & 4) == 0
                        && (GameController.blockFlags[index] & 1) == 0) {
                    GameController.loadBlock(index);
                }
                return;
            }
            case 1009:
            case 1010:
                // An attribute 7 of -1 means no linked unit, so only the timed cargo update
                // applies.
                if (this.attributes[
                        7] == -1) {
                    if (this.timerExpired()) {
                        this.updateCargo();
                    }
                } else {
                    Unit other;
                    if ((other = findEntity(this.attributes[7], false)) == null) {
                        return;
                    }
                    if (other.hasBehavior(2)) {
                        this.approachLinkedTarget(true);
                    } else if (this.timerExpired()) {
                        if (this.attributes[16] == 0) {
                            this.approachLinkedTarget(false);
                        } else {
                            this.stop();
                        }
                    }
                }
                // && binds tighter than ||, so the collision runs when player2 lacks behavior 256
                // and this unit has flag 2, or else whenever player2 is lower than this unit's top
                // plus half player2's height.
                if (!player2.hasBehavior(256) && this.hasFlag(2) || player2.tileY > this.bounds[1] + halfHeight(player2.bounds)) {
                    this.collideWith(player2);
                    Unit other;
                    if (this.state == 1010 && rectsOverlap(player2.bounds, this.bounds) && Math.abs(player2.tileY - this.tileY) < this.bounds[3] - this.bounds[1] && (other = findEntity(this.attributes[15], false)) != null && rectsOverlap(player2.bounds, other.bounds) && Math.abs(player2.tileY - other.tileY) < other.bounds[3] - other.bounds[1]) {
                        player2.performAction(1, this);
                    }
                }
                this.nudgeAside(player2);
                // A unit carried by this one moves by this unit's velocity, scaled by timeScale;
                // its pixel coordinates are then rederived from the fixed-point ones.
                if (player2.carrier != null && player2.carrier == this) {
                    player2.posX += GameController.ml(this.velocityX, GameController.timeScale);
                    player2.posY += GameController.ml(this.velocityY, GameController.timeScale);
                    player2.tileY = GameController.round8(player2.posY);
                    player2.tileX = GameController.round8(player2.posX);
                }
                break;
            case 1054:
                this.updateCargo();
                if (rectsOverlap(this.bounds, player2.bounds)) {
                    player2.performAction(1, this);
                }
                if (this.hasBehavior(4096) && this.attributes[13] <= 0) {
                    this.tryAction(0, 1055, 0);
                    return;
                }
                break;
        }

    }

    /**
     * Acts only on a unit with no carrier that overlaps this one above its reference height: it
     * either pushes that unit out sideways or lands it on top and makes this unit its carrier.
     */
    private void nudgeAside(Unit other) {
        if (other.carrier == null) {
            if (other.tileY < (this.isSpecialUnit(false)
                    ? this.bounds[1] + halfHeight(other.bounds)
                    : this.bounds[1] + this.bounds[3] >> 1)
                    && rectsOverlap(other.bounds, this.bounds)) {
                if (other.tileX > this.bounds[0] && other.tileX < this.bounds[2] || other.state >= 100 && other.state <= 105) {
                    if (other.state >= 100 && other.state <= 105 && (other.tileX < this.bounds[0] || other.tileX > this.bounds[2])) {
                        if (other.tileX <= this.tileX && other.velocityX > 0) {
                            other.tileX = this.tileX - (other.bounds[2] - other.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2;
                            if (other.velocityY > 0) {
                                other.setSpeedX(0);
                            }
                        } else if (other.tileX > this.tileX && other.velocityX < 0) {
                            other.tileX = this.tileX + (other.bounds[2] - other.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2;
                            if (other.velocityY > 0) {
                                other.setSpeedX(0);
                            }
                        }
                        // Positions are fixed point with 8 fractional bits; tileX 37 becomes posX
                        // 9472.
                        other.posX = other.tileX << 8;
                    } else if (other.stateFlags == 65536 || other.stateFlags == 131072) {
                        // Setting carrier here is what lets the carry step in processActions move
                        // the other unit with this one.
                        other.carrier = this;
                        other.tileY = this.bounds[1];
                        if (!this.isSpecialUnit(false)) {
                            other.stop();
                        }

                        other.posY = other.tileY << 8;
                    }
                }
            }
        }
    }

    /**
     * Pushes the other unit out of this one horizontally, lifting it on some floor tiles, then in
     * two-player mode also snaps it vertically by gap.
     */
    private void collideWith(Unit other) {
        if (other.state == 54) {
            return;
        }
        // gap is the vertical tolerance for a hit: this unit's height, 18 in two-player mode, or
        // the other unit's height for kind 27 in state 1021.
        int gap = this.bounds[3] - this.bounds[1];
        if (isTwoPlayer()) {
            gap = 18;
        }
        if (this.kind == 27 && this.state == 1021) {
            gap = other.bounds[3] - other.bounds[1];
        }
        if (rectsOverlap(other.bounds, this.bounds) && (this.kind == 51 || Math.abs((this.isSpecialUnit(
                true) ? other.bounds[1] : other.tileY) - this.tileY) < gap)) {

            // A kind-41 unit in state 1010 stops a unit rising from below at gap under its centre
            // and returns before any sideways push.
            if (this.kind == 41 && this.state == 1010 && other.tileY > this.tileY && other.velocityY < 0) {
                other.tileY = this.tileY + gap;
                other.posX = other.tileX << 8;
                other.posY = other.tileY << 8;
                other.updateBox();
                return;
            }

            if (other.tileX <= this.tileX && (other.velocityX > 0 || this.velocityX < 0)) {
                // Tiles are 18 pixels: the column comes from the centre and the row from the pixel
                // under the bottom edge, so tileX 40 with bottom 89 reads column 2, row 5.
                int tileA = getTileCost(other.tileX / 18, (other.bounds[3] + 1) / 18);
                int tileB = getTileCost(other.tileX / 18 - 1, (other.bounds[3] + 1) / 18);
                // Codes 13 and 14, or 2 beside 14, push the unit down by half the overlap; code 6
                // pushes it by the full overlap.
                if (tileA != 13 && tileA != 14 && (tileA != 2 || tileB != 14)) {
                    if (tileA == 6) {
                        other.tileY += Math.abs(this.bounds[0] - other.bounds[2] + 1);
                        other.setSpeedY(1);
                    }
                } else {
                    other.tileY += Math.abs(this.bounds[0] - other.bounds[2] + 1) >> 1;
                    other.setSpeedY(1);
                }
                // This puts the other unit's right edge one pixel past this unit's left edge: a
                // left edge of 100 with a right extent of 8 gives tileX 93.
                other.tileX = this.bounds[0] - (other.bounds[2] - other.tileX) + 1;
                // Speed is kept for kind 11, and for kind 8 when the other unit has flags 131072
                // in state 100 or 101.
                if ((this.kind != 8 || other.stateFlags != 131072 || other.state < 100 || other.state > 101) && this.kind != 11) {
                    other.setSpeedX(0);
                }
            } else if (other.tileX > this.tileX && (other.velocityX < 0 || this.velocityX > 0)) {
                int tileA = getTileCost(other.tileX / 18, (other.bounds[3] + 1) / 18);
                int tileB = getTileCost(other.tileX / 18 - 1, (other.bounds[3] + 1) / 18);
                if (tileA != 12 && tileA != 11 && (tileA != 2 || tileB != 11)) {
                    if (tileA == 5) {
                        other.tileY += Math.abs(this.bounds[2] - other.bounds[0] - 1);
                        other.setSpeedY(1);
                    }
                } else {
                    other.tileY += Math.abs(this.bounds[2] - other.bounds[0] - 1) >> 1;
                    other.setSpeedY(1);
                }
                // This mirrors the left-side case: the other unit's left edge lands one pixel
                // inside this unit's right edge.
                other.tileX = this.bounds[2] + (other.tileX - other.bounds[0]) - 1;
                if ((this.kind != 8 || other.stateFlags != 131072 || other.state < 100 || other.state > 101) && this.kind != 11) {
                    other.setSpeedX(0);
                }
            } else if (this.isSpecialUnit(true)) {
                if (other.tileY > this.tileY && other.velocityY < 0) {
                    other.tileY = this.tileY + (this.bounds[3] - this.bounds[1]) + (halfHeight(other.bounds) << 1);
                    other.setSpeedY(0);
                } else if (this.velocityY > 0 && other.tileY > this.tileY && other.velocityY == 0) {
                    other.performAction(1, this);
                }
            }
            // Commit the fixed-point position and box only after every adjustment above.
            other.posX = other.tileX << 8;
            other.posY = other.tileY << 8;
            other.updateBox();
            // A unit in state 43 with flags 65536 switches to state 45 under 131072; a kind-26
            // unit in states 1000 to 1003 reacts by entering 1031 for 3000.
            if (other.stateFlags == 65536 && other.state == 43) {
                other.tryAction(131072, 45, 0);
                if (this.kind == 26 && this.state >= 1000 && this.state <= 1003) {
                    this.tryAction(0, 1031, 0);
                    this.timer = 3000L;
                }
            }
            // The vertical snap by gap applies only in two-player mode.
            if (!isTwoPlayer()) {
                return;
            }
            if (other.tileY <= this.tileY && other.velocityY > 0) {
                other.tileY = this.tileY - gap;
            } else if (other.tileY > this.tileY && other.velocityY < 0) {
                other.tileY = this.tileY + gap;
            }
            other.posY = other.tileY << 8;
        }
    }

    /**
     * Uses last-frame boxes; returns true only when the boxes still overlap at the vertical check
     * and are not just touching edges, and in that case posY is rewritten.
     */
    private boolean handleSideBlock(Unit other) {

        if (other.state == 54) {
            return false;
        }
        // The other unit's height gives the allowance below this unit's bottom edge.
        int size = other.lastBounds[3] - other.lastBounds[1];
        int left = this.lastBounds[0];
        int top = this.lastBounds[1];
        int right = this.lastBounds[2];
        int bottom = this.lastBounds[3];
        if (rectsOverlap(other.lastBounds, this.lastBounds)) {
            // Edges that merely touch while the other unit slides along them do not count as a
            // hit.
            if (edgesTouch(this.lastBounds, other)) {
                return false;
            }
            int pushed = 0;
            if (other.tileX < left && other.tileY < bottom + size && (other.velocityX > 0 || this.velocityX < 0)) {
                pushed = 1;
                other.tileX = left - (other.lastBounds[2] - other.lastBounds[0]) / 2;
            } else if (other.tileX > right && other.tileY < bottom + size && (other.velocityX < 0 || this.velocityX > 0)) {
                other.tileX = right + (other.lastBounds[2] - other.lastBounds[0]) / 2;
                pushed = 1;
            }
            if (pushed != 0) {
                other.posX = other.tileX << 8;
                other.updateBox();
            }
        }
        if (rectsOverlap(other.lastBounds, this.lastBounds)) {
            if (edgesTouch(this.lastBounds, other)) {
                return false;
            }
            // The other unit lands on top when, before this frame's vertical move, it was above
            // this unit's centre.
            if (other.tileY > top && other.tileY - GameController.ml(GameController.round8(other.velocityY), GameController.timeScale) < this.tileY && other.tileX < right && other.tileX > left && (other.velocityY > 0 || this.velocityY < 0)) {
                other.tileY = top;
            } else if (other.tileY < bottom + size && other.tileY - GameController.ml(GameController.round8(other.velocityY), GameController.timeScale) > this.tileY && other.lastBounds[0] < right && other.lastBounds[2] > left && (other.velocityY < 0 || this.velocityY > 0)) {
                if (this.kind == 57 && player2.hasBehavior(536870912)) {
                    int centerY = this.bounds[1] + this.bounds[3] >> 1;
                    int centerX = player2.bounds[0] + player2.bounds[2] >> 1;
                    int otherCenterY;
                    // Kind 57 under behavior 536870912 pushes below only outside a band of 15
                    // pixels around its centre, or when player2's centre is horizontally inside:
                    // centre 120 exempts 106 to 134 otherwise.
                    if ((otherCenterY = player2.lastBounds[1] + player2.lastBounds[3] >> 1) <= centerY - 15 || otherCenterY >= centerY + 15 || centerX <= this.bounds[2] && centerX >= this.bounds[0]) {
                        other.tileY = bottom + size;
                    }
                } else {
                    if (this.kind == 41) {
                        player2.stop();
                        player2.velocityY = 0;
                        player2.clearBehavior(536870912);
                        other.tileY = bottom + size;
                    }
                    // Player2 in state 48 is not pushed below, except by the kind-41 branch above.
                    if (player2.state != 48) {
                        other.tileY = bottom + size;
                    }
                }
            }
            other.posY = other.tileY << 8;
            return true;
        }
        return false;
    }

    /**
     * True when a shared edge is met while the other unit moves along that edge, for example on a
     * vertical edge while it has vertical speed.
     */
    private static boolean edgesTouch(int[] rect, Unit other) {
        if (rect[0] == other.lastBounds[2] && other.velocityY != 0 || rect[2] == other.lastBounds[0] && other.velocityY != 0 || rect[1] == other.lastBounds[3] && other.velocityX != 0 || rect[3] == other.lastBounds[1] && other.velocityX != 0) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while GameController.pendingCount is nonzero; otherwise it recycles the host,
     * clears finalLap, resets player2 to flags 65536 and switches game state to 5.
     */
    private static void shutdown() {
        if (GameController.pendingCount == 0) {
            GameController.closePopup();
            if (currentHost != null) {
                currentHost.recycle(true);
            }
            currentHost = null;
            finalLap = false;
            player2.tryAction(65536,
                    0, 0);
            GameController.setPendingState(5);
        }
    }

    /**
     * Created lazily on first use; creating it consumes one GameController.nextId.
     */
    static Unit getCursorUnit() {
        if (bossActor == null) {
            short[] attrs = new short[15];
            attrs[0] = 3;
            attrs[1] = GameController.curFrame++;
            attrs[4] = 32;
            bossActor = buildSprite(attrs);
        }
        return bossActor;
    }

    static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /**
     * Skipped while paused or while player2 is in state 54 or 55; both speeds scale with
     * timeScale.
     */
    static void updateCamera() {
        if (GameController.paused) {
            return;
        }
        if (player2.state != 55 && player2.state != 54) {
            int targetX = cameraX;
            int targetY = cameraX;
            int maxSpeedX = GameController.ml(Layout.CAMERA_SPEED_X, GameController.timeScale);
            int maxSpeedY = GameController.ml(Layout.CAMERA_SPEED_Y, GameController.timeScale);
            if (isTwoPlayer()) {
                maxSpeedX = GameController.ml(Layout.CAMERA_SPEED_X_2P, GameController.timeScale);
                maxSpeedY = GameController.ml(Layout.CAMERA_SPEED_Y_2P, GameController.timeScale);
            }
            boolean fixedX = false;
            boolean fixedY = false;
            // Zone type 2 pins the camera at a fixed offset from the target
            if (player.attributes[8] == 2) {
                if (player.attributes[9] >= 0) {
                    targetX = cachedTarget.tileX - player.attributes[9];
                    if (isTwoPlayer()) {
                        fixedX = true;
                    }
                }
                if (player.attributes[10] >= 0) {
                    targetY = cachedTarget.tileY - player.attributes[10];
                    fixedY = true;
                }
            }
            if (!fixedX) {
                int baseX;
                int offset;
                if (isTwoPlayer()) {
                    // In two-player mode directions 2, 4 and 6 put the target two-thirds across
                    // and 3, 5 and 7 one-third; a width of 240 gives 160 and 80.
                    int third = Layout.screenWidth / 3;
                    if (cachedTarget.facing != 2 && cachedTarget.facing != 4 && cachedTarget.facing != 6) {
                        if (cachedTarget.facing != 3 && cachedTarget.facing != 5 && cachedTarget.facing != 7) {
                            baseX = cachedTarget.tileX;
                            offset = Layout.CAMERA_OFFSET_X;
                        } else {
                            baseX = cachedTarget.tileX;
                            offset = third;
                        }
                    } else {
                        baseX = cachedTarget.tileX;
                        offset = third << 1;
                    }
                } else if (cachedTarget.stateFlags == 196608
                        && (cachedTarget.state == 27 || cachedTarget.state == 33 || cachedTarget.state == 34
                        || cachedTarget.state == 35 || cachedTarget.state == 32)) {
                    baseX = cachedTarget.tileX;
                    offset = Layout.CAMERA_OFFSET_X;
                } else {
                    // With flag 1 the target sits one step from the right edge, otherwise one step
                    // from the left: width 240 and step 24 give offsets 216 and 24.
                    int steps = Layout.screenWidth / Layout.CAMERA_STEP - 1;
                    baseX = cachedTarget.tileX;
                    offset = cachedTarget.hasFlag(1) ? Layout.CAMERA_STEP * steps : Layout.CAMERA_STEP;
                }
                targetX = baseX - offset;
            }
            if (!fixedY) {
                if (isTwoPlayer()) {
                    if (cachedTarget.facing != 0 && cachedTarget.facing != 4 && cachedTarget.facing != 5) {
                        if (cachedTarget.facing != 1 && cachedTarget.facing != 6 && cachedTarget.facing != 7) {
                            targetY = cachedTarget.tileY - Layout.CAMERA_OFFSET_Y;
                        } else {
                            targetY = cachedTarget.tileY - Layout.CAMERA_OFFSET_Y;
                        }
                    } else {
                        targetY = cachedTarget.tileY - Layout.CAMERA_OFFSET_Y / 2 * 3;
                    }
                } else if (cachedTarget.stateFlags == 131072) {
                    // For flags 131072 the camera holds its height while the target stays between
                    // the minimum and maximum offsets.
                    if (cachedTarget.tileY - cameraY < Layout.CAMERA_MIN_OFFSET_Y) {
                        targetY = cachedTarget.tileY - Layout.CAMERA_MIN_OFFSET_Y;
                    } else if (cachedTarget.tileY - cameraY > Layout.CAMERA_MAX_OFFSET_Y) {
                        targetY = cachedTarget.tileY - Layout.CAMERA_MAX_OFFSET_Y;
                    } else {
                        targetY = cameraY;
                    }
                } else if (cameraMode == 1) {
                    targetY = cachedTarget.bounds[3] - Layout.CAMERA_MAX_OFFSET_Y + Layout.CAMERA_OFFSET_Y / 2;
                } else {
                    targetY = cachedTarget.bounds[3] - Layout.CAMERA_MAX_OFFSET_Y;
                }
            }
            // Zone type 3 keeps the view inside the zone on the sides flagged in attribute 12
            if (player.attributes[8] == 3) {
                if ((player.attributes[12] & 1) != 0 && targetX < player.bounds[0]) {
                    targetX = player.bounds[0];
                }
                if ((player.attributes[12] & 4) != 0 && targetX + Layout.screenWidth > player.bounds[2]) {
                    targetX = player.bounds[2] - Layout.screenWidth;
                }
                if ((player.attributes[12] & 2) != 0 && targetY < player.bounds[1]) {
                    targetY = player.bounds[1];
                }
                if ((player.attributes[12] & 8) != 0 && targetY + Layout.screenHeight > player.bounds[3]) {
                    targetY = player.bounds[3] - Layout.screenHeight;
                }
            }
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > GameController.cameraMinY - Layout.screenWidth) {
                targetX = GameController.cameraMinY - Layout.screenWidth;
            }
            // The top is held at 36 and the bottom at mapHeight less screenHeight plus 72.
            if (targetY < 36) {
                targetY = 36;
            } else if (targetY > GameController.cameraMaxY - (Layout.screenHeight - 72)) {
                targetY = GameController.cameraMaxY - (Layout.screenHeight - 72);
            }
            // Jump straight to the target once, then scroll smoothly again
            if (player.hasFlag(16777216)) {
                setCamera(targetX, targetY);
                cameraX = targetX;
                cameraY = targetY;
                player.clearFlags(16777216);
                return;
            }
            int accel = GameController.ml(Layout.CAMERA_ACCEL, GameController.timeScale);
            int stepX;
            if (isTwoPlayer()) {
                // In two-player mode a still target inside the middle band of CAMERA_OFFSET_X/2 to
                // 3/2 of it stops horizontal scrolling.
                if (cachedTarget.posX == cachedTarget.prevPosX && cachedTarget.posY == cachedTarget.prevPosY
                        && cachedTarget.tileX - cameraX >= Layout.CAMERA_OFFSET_X / 2
                        && cachedTarget.tileX - cameraX <= Layout.CAMERA_OFFSET_X / 2 * 3) {
                    score = 0;
                } else if (score < maxSpeedX) {
                    if (cachedTarget.posX == cachedTarget.prevPosX) {
                        // An axis on which the target is not moving accelerates at an eighth of
                        // the rate.
                        score += accel / 8;
                    } else {
                        score += accel;
                    }
                }
                if (lives < maxSpeedY) {
                    if (cachedTarget.posY == cachedTarget.prevPosY) {
                        lives += accel / 8;
                    } else {
                        lives += accel;
                    }
                }
                // Speeds are fixed point and are turned into pixels before limiting the step.
                stepX = clampStep(targetX - cameraX, GameController.round8(score));
            } else {
                if (cachedTarget.posX == cachedTarget.prevPosX && cachedTarget.posY == cachedTarget.prevPosY
                        && cachedTarget.stateFlags != 196608) {
                    score = 0;
                } else if (score < maxSpeedX) {
                    score += accel;
                }
                stepX = clampStep(targetX - cameraX, GameController.round8(score));
                // Vertical speed only grows here while the target height differs; this method
                // never lowers it in single-player mode.
                if (targetY != cameraY && lives < maxSpeedY) {
                    lives += accel;
                }
            }
            int stepY = clampStep(targetY - cameraY, GameController.round8(lives));
            setCamera(cameraX + stepX, cameraY + stepY);
            return;
        }
    }

    // Half of the remaining distance, limited to the given speed in either direction
    private static int clampStep(int distance, int limit) {
        int step;
        // Division truncates toward zero: distance 50 with limit 10 gives 10, -7 gives -3, and 1
        // gives 0, so the camera settles one pixel short.
        if ((step = distance / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    /**
     * Each call consumes one frame of time, so calling it twice in one update halves the wait;
     * once the timer reaches zero it stays at zero and keeps returning true.
     */
    private boolean timerExpired() {
        this.timer -= GameController.frameDelta;
        if (this.timer < 0L) {
            this.timer = 0L;
        }
        if (this.timer == 0L) {
            return true;
        }
        return false;
    }

    private void setTimer(int value) {
        this.timer = value;
    }

    /**
     * The result is narrowed to int, while the timer itself stays a long.
     */
    private int addTimer(int amount) {
        this.timer += amount;
        return (int) this.timer;
    }

    /**
     * True while the child held in state 47 is still in its countdown state 1011.
     */
    private boolean shouldExtendTimer() {
        return child != null && child.state == 1011;
    }

    /**
     * Roaming step of kinds 6, 26 and 61 inside bounds2: 1000 waits for the timer and picks a
     * target, 1001 moves toward it, 1003 waits for the attack animation to end.
     */
    private void updateAi() {
        if (!isTwoPlayer()) {
            updatePatrol();
            return;
        }
        if (!hasCollisionRegion()) {
            return;
        }
        switch (state) {
            case 1000:
                stop();
                if (timerExpired()) {
                    moveTo(393216, 1001);
                    chooseMoveTarget();
                }
                break;
            case 1001:
                planAction();
                break;
            case 1003:
                stop();
                if (isAnimReady()) {
                    moveTo(393216, 1000);
                    facing = directionTo(player2.posX - posX, player2.posY - posY);
                    timer = GameController.randomInRange(500, 1000);
                }
                // The attack animation's rect hits the player.
                tryAssist(player2);
                break;
            default:
                break;
        }

        if (state == 1000 || state == 1001) {
            // Behavior 512 tracks whether the player's point is inside bounds2.
            if (pointInRect(player2.tileX, player2.tileY, bounds2) && !hasBehavior(512)) {
                addBehavior(512);
            } else if (!pointInRect(player2.tileX, player2.tileY, bounds2) && hasBehavior(512)) {
                clearBehavior(512);
            }
        }

        // While roaming or attacking it can be hit, and it pushes the player out of its box.
        if (state <= 1003) {
            tryAttack(player2);
            collideWith(player2);
        }
    }

    /**
     * Side view: 1000 stands until the timer runs out or the player comes in reach, 1001 walks
     * the way flag 1 faces (set: left) and turns at the limits attributes[7] and [8], 1003 plays
     * the attack. evaluateTarget gives 4 when the player is in reach, 1 when within counters[2].
     */
    private void updatePatrol() {
        int reach = evaluateTarget(player2);
        switch (state) {
            case 1000:
                stop();
                if (reach == 4 && timerExpired()) {
                    tryAction(0, 1003, 0);
                } else if (reach == 1 && canMoveTowards(player2) || reach == 0 && timerExpired()) {
                    tryAction(0, 1001, 0);
                }
                break;
            case 1001:
                setSpeedX(hasFlag(1) ? -SPEED_DEFAULT : SPEED_DEFAULT);
                if (reach == 4) {
                    stop();
                    tryAction(0, 1003, 0);
                } else if (isInRange(attributes[7], attributes[8])) {
                    // At a limit (or a wall) it turns and waits.
                    setActive(!hasFlag(1));
                    tryAction(0, 1000, 0);
                    timer = 1000L;
                }
                break;
            case 1003:
                stop();
                timer = 1000L;
                tryAssist(player2);
                break;
            default:
                break;
        }
        // While standing, walking or attacking it can be hit, and it pushes the player out.
        if (state <= 1003) {
            tryAttack(player2);
            collideWith(player2);
        }
    }

    /**
     * Kind 50 runs on its script (table 38); the draw pass lowers it in state 1001 and onEvent
     * handles its end (3002). Nothing more is done per step.
     */
    private void updateFollower() {
    }


    /** True once the carrier with this id has reached the bottom of its route (state 1002). */
    static boolean isReached(int id) {
        Unit carrier = findEntity(id, false);
        return carrier != null && carrier.state == 1002;
    }

    static boolean isLocked() {
        return queueLocked;
    }
}
