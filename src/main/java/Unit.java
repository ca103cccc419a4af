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
final class Unit implements Layout {
    /**
     * Shared state for the per-frame pass: the scene's units, the camera, and the input flags
     * sampled in initFlags.
     */
    private static Unit cachedUnit;
    private static int[] primaryPairs = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39,
            40, 52, 41, 43, 98, 33, 102};
    private static int[] secondaryPairs = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150,
            41, 102};
    private static int vertOffset;
    public static boolean frameActive;
    public static int tickCount;
    public static int frameCount;
    private static int horizOffset;
    private static int attackDelay;
    private int stateFlags;
    private int state;
    private int actionFlags;
    private int actionArg;
    public int[] animIds;
    private int frameIndex;
    private int targetValue;
    private int waitCounter;
    private static int lastCode;
    private static int lastArg;
    private static int pendingDelay = 99999;
    private static int slotA = 7;
    private static int slotB = 13;
    private static int slotC = 15;
    private static int slotD = 9;
    private static int slotE = 8;
    private static int slotF = 14;
    private static int slotG = 6;
    private static boolean debugMode3;
    private static boolean chasing;
    private static boolean slotEPressed;
    private static boolean slotFPressed;
    private static boolean hidden;
    private static boolean accelHeld;
    private static boolean enabled;
    private static boolean dirty2;
    private static boolean locked;
    private static boolean dashing;
    private static boolean isFinished;
    private static boolean active;
    private static boolean cleared;
    private static boolean blocked;
    private static boolean ducking;
    private static boolean burning;
    private static boolean isHidden;
    private static boolean boostHeld;
    private static boolean grounded;
    private static boolean hidden2;
    private int spriteId;
    public static long startTime;
    private int stepCounter = 0;
    private int pauseCounter = 0;
    private static int[][] spawnRecords = new int[100][5];
    private static int recordCount;
    private static int selectedIndex;
    private static boolean queueLocked;
    private static int[] stepLimits;
    private static int[] stepSizes;
    private int cooldown3;
    private static int[] kindOffsets;
    private static Unit focusedActor;
    private static Unit frontRival;
    private boolean marked = false;
    private static int activeCount;
    private static int[] sequenceStarts;
    public static boolean paused;
    private static int[] specialKinds;
    static int cameraX;
    static int cameraY;
    static Unit primaryUnit;
    static Unit secondaryUnit;
    private static Unit pendingUnit;
    static int viewOffsetX;
    static int viewOffsetY;
    private static int scrollX;
    private static int scrollY;
    private static int[] tempBox;
    private static int[] lookup;
    private static boolean chainActive;
    private static Unit lastSpawned;
    private static int spawnTimer;
    private static int spawnInterval;
    private static int waveIndex;
    private static int waveCount;
    private static int bossTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int flashTimer;
    private static int flashColor;
    private static int messageTimer;
    private static int messageId;
    private static boolean waveActive;
    private static boolean bossActive;
    private static boolean shaking;
    private static boolean flashing;
    private static boolean messageShown;
    private static byte[] cmpData;
    private static int[] pathX;
    private static int[] pathY;
    private static int pathLength;
    private static int pathIndex;
    private static int pathTarget;
    private static int pathStart;
    private static int pathEnd;
    private static int[] bestLaps;
    private static Dialog currentScene;
    Unit nextUnit;
    private Unit prevUnit;
    static Unit firstUnit;
    private Unit nextActive;
    private Unit prevActive;
    private static Unit activeHead;
    int kind;
    int posX;
    int posY;
    int prevPosX;
    int prevPosY;
    int tileX;
    int tileY;
    private int velocityX;
    private int velocityY;
    private int accelX;
    private int accelY;
    int layer2;
    private int layer;
    int attribute;
    short[] attributes;
    int[] counters;
    private int cooldown;
    int teamId;
    private int offsetX;
    private int offsetY;
    private long timer;
    private int idleTicks;
    int tickCount2;
    Animation animation;
    private BitmapFont animator;
    private int behaviorFlags;
    private int cooldown2 = 0;
    public static Unit followerUnit;
    public static Unit cursorUnit;
    private static Unit lastTarget;
    static Unit guardTarget;
    public static int coins;
    public static int redKills;
    public static int blueKills;
    public static int elapsedTicks;
    public static int bonusPoints;
    public static int enemyCount;
    public static int allyCount;
    public static int spawnedCount;
    public Unit child;
    private Unit carrier;
    private static Unit controllingEntity;
    private static Unit lastUnit;
    public static boolean gameOver;
    private static boolean resetPending;
    private static Unit activeCommander;
    private static int[] animStartIds;
    private static int[] animEndIds;
    public int[] bounds;
    private int[] lastBounds;
    private int[] attackBox;
    private int[] bounds2;
    private boolean alive = true;
    private static int[] baseBox;
    private int speedFactor = 1;
    public static short fallSpeed;
    public static short[] cardCosts;
    public static int saveCount;
    public static short[] cardIds;

    static {
        // Both arrays are local to this initializer and are not stored in any field.
        int[] widthSteps = {29, 32, 35, 5, 5};
        int[] heightSteps = {29, 32, 35, 5, 5};
        selectedIndex = -1;
        queueLocked = false;
        stepLimits = new int[]{30, 40};
        stepSizes = new int[]{10, 10};
        kindOffsets = new int[]{0, 0, 78, 78, 94, 0, 0, 0, 0};
        sequenceStarts = new int[]{0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71};
        paused = false;
        specialKinds = new int[]{3, 19};
        tempBox = new int[4];
        lookup = new int[32];
        chainActive = false;
        bestLaps = new int[60];
        gameOver = false;
        resetPending = false;
        animStartIds = new int[]{-1, 1, 7, 12, 0, 14, 0, 15, -1, 41};
        animEndIds = new int[]{-1, 2, 8, 13, 0, 31, 32, 16, -1, 42};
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
        if (GameController.isHeld(8)) {
            slotE = 8;
        } else if (GameController.isHeld(1)) {
            slotE = 1;
        }
        if (GameController.isHeld(14)) {
            slotF = 14;
        } else if (GameController.isHeld(2)) {
            slotF = 2;
        }
        // These reads must follow the slotE and slotF choice so they use this frame's slots.
        debugMode3 = GameController.isHeld(slotE);
        chasing = GameController.isHeld(slotF);
        slotEPressed = GameController.wasPressed(slotE);
        slotFPressed = GameController.wasPressed(slotF);
        enabled = GameController.wasPressed(slotG);
        dirty2 = GameController.isHeld(slotG);
        isFinished = GameController.isHeld(slotA);
        active = GameController.isHeld(slotD);
        // Also true when buttons 3 and 1 are both pressed in the same frame. burning, ducking and
        // blocked follow the same pattern.
        cleared = GameController.wasPressed(slotA)
                || (GameController.wasPressed(3) && GameController
                        .wasPressed(1));
        blocked = GameController.wasPressed(slotD)
                || (GameController.wasPressed(4) && GameController
                        .wasPressed(1));
        hidden = GameController.wasPressed(3)
                || GameController.wasPressed(10)
                || GameController.isHeld(3);
        accelHeld = GameController.wasPressed(4)
                || GameController.wasPressed(12)
                || GameController.isHeld(4);
        locked = GameController.isHeld(3)
                || GameController.isHeld(10);
        dashing = GameController.isHeld(4)
                || GameController.isHeld(12);
        grounded = GameController.isReleased(5)
                || GameController.isHeld(11);
        hidden2 = GameController.wasPressed(5)
                || GameController.isHeld(11);
        ducking = GameController.wasPressed(slotB)
                || (GameController.wasPressed(3) && GameController
                        .wasPressed(2));
        burning = GameController.wasPressed(slotC)
                || (GameController.wasPressed(4) && GameController
                        .wasPressed(2));
        isHidden = GameController.isHeld(slotB);
        boostHeld = GameController.isHeld(slotC);
        if (isTwoPlayer()) {
            // Re-sort the active list, restarting after each unit that moved backwards
            Unit current = activeHead;
            int index = 0;
            while (current != null) {
                // Read before resorting, because resortEntity can relink current.
                Unit previous = current.prevActive;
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
        for (Unit unit = firstUnit; unit != null; unit = unit.nextUnit) {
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
                            // Degrees are converted to angleUnits by * angleUnits / 360 before the
                            // table lookup.
                            pointX[2] = originX
                                    + GameController.scaleByTime(
                                            orbitRadius,
                                            GameController
                                                    .sinOf(
                                                            currentAngle
                                                                    * GameController.angleUnits
                                                                    / 360));
                            int[] pointY = Unit.lookup;
                            int angleInUnits = savedAngle * GameController.angleUnits / 360;
                            // Y uses sinOf(baseAngle - angle) rather than the angle itself.
                            pointY[3] = centerY
                                    + GameController.scaleByTime(
                                            orbitRadius,
                                            GameController
                                                    .sinOf(
                                                            GameController.baseAngle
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
                            satellite.velocityX = GameController.scaleToSpeed(deltaX,
                                    GameController.timeScale);
                            satellite.velocityY = GameController.scaleToSpeed(deltaY,
                                    GameController.timeScale);
                        }
                    }
                }
            }
        }
        Unit following;
        for (Unit unit = firstUnit; unit != null; unit = following) {
            // The successor is read before the body runs, so the walk does not depend on
            // unit.nextUnit afterwards.
            following = unit.nextUnit;
            // Kinds outside this list are always updated. The listed kinds update only while
            // isNearView holds. These are kind 0 unless attributes[8] is 151, kind 20 in stage
            // modes 1 and 2, and kind 41 unless attributes[10] is 3, 4, 7, 13 or 14.
            if (unit.kind != 8 && unit.kind != 16
                    && (unit.kind != 0 || unit.attributes[8] == 151)
                    && (unit.kind != 20 || (GameController.stageMode != 1 && GameController.stageMode != 2))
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
                                - (cameraX + Layout.halfScreenWidth);
                        int distanceY = candidate.tileY
                                - (cameraY + Layout.halfScreenHeight);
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
                            // This branch dereferences guardTarget, so it must be set whenever a
                            // unit carries flag 512.
                            inRange = rectsOverlap(candidate.bounds2,
                                    guardTarget.bounds);
                        } else {
                            // Integer division counts whole half-screens. With halfScreenWidth
                            // 120, a distanceX of 130 gives 1 and a small distanceY gives 0. The
                            // sum 1 is at or below the default speedFactor 1, so the unit is in
                            // range. A distanceX of 250 gives 2, which is out of range.
                            if (distanceX / Layout.halfScreenWidth + distanceY
                                    / Layout.halfScreenHeight <= candidate.speedFactor) {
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
                                    woken.isNearView(AnimTable.ids[32], 1);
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
                        // advanceFrame.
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
                                    // guardTarget's lastBounds instead of its current bounds. The
                                    // same applies to -10004.
                                    if (isTwoPlayer()) {
                                        if (rectsOverlap(actor.bounds,
                                                guardTarget.lastBounds)) {
                                            triggered = true;
                                        }
                                    } else {
                                        if (rectsOverlap(actor.bounds,
                                                guardTarget.bounds)) {
                                            triggered = true;
                                        }
                                    }
                                } else if (actor.targetValue == -10004) {
                                    if (isTwoPlayer()) {
                                        if (!rectsOverlap(actor.bounds,
                                                guardTarget.lastBounds)) {
                                            triggered = true;
                                        }
                                    } else {
                                        if (!rectsOverlap(actor.bounds,
                                                guardTarget.bounds)) {
                                            triggered = true;
                                        }
                                    }
                                } else if (actor.targetValue == -10017) {
                                    // Also fires on plain body overlap, but only while
                                    // guardTarget's attackBox has nonzero width (attackBox[0] !=
                                    // attackBox[2]).
                                    if (rectsOverlap(actor.bounds,
                                            guardTarget.attackBox)
                                            || (rectsOverlap(
                                                    actor.bounds,
                                                    guardTarget.bounds) && guardTarget.attackBox[0] != guardTarget.attackBox[2])) {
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
                                    actor.advanceFrame();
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
                                        actor.setFlipped(!actor.hasFlag(1));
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
                                            actor.canMoveTowards(0);
                                        }
                                    }
                                }
                            } else {
                                // A unit without an animation still advances its frame each tick.
                                actor.advanceFrame();
                            }
                        }
                        // Heavy and light units move at half speed while held, unless the guard target has behavior 128
                        if ((mover.isHeavyUnit() || mover.isLightUnit())
                                && mover.hasBehavior(16777216)
                                && !guardTarget.hasBehavior(128)) {
                            mover.posX += GameController.scaleByTime(mover.velocityX,
                                    GameController.timeScale) / 2;
                        } else if (mover != Unit.cursorUnit) {
                            mover.posX += GameController.scaleByTime(mover.velocityX,
                                    GameController.timeScale);
                        } else {
                            // The cursor unit never clamps. A move that would land at or left of
                            // (bounds[3] - bounds[1]) << 8 is dropped whole, and the unit does not
                            // move horizontally at all in state 2. With bounds[1] 0 and bounds[3]
                            // 16 the limit is 4096, so posX 4200 with a step of -200 stays at
                            // 4200.
                            int stepX = GameController.scaleByTime(mover.velocityX,
                                    GameController.timeScale);
                            if (mover.state != 2
                                    && mover.posX + stepX > mover.bounds[3]
                                            - mover.bounds[1] << 8) {
                                mover.posX += stepX;
                            }
                        }
                        if ((mover.isHeavyUnit() || mover.isLightUnit())
                                && mover.hasBehavior(16777216)
                                && !guardTarget.hasBehavior(128)) {
                            mover.posY += GameController.scaleByTime(mover.velocityY,
                                    GameController.timeScale) / 2;
                        } else {
                            mover.posY += GameController.scaleByTime(mover.velocityY,
                                    GameController.timeScale);
                        }
                        // Collisions are resolved only outside cutscenes and only for flag 4 units
                        // that are either guardTarget (except in state 6) or kind 11.
                        if (!GameController.inCutscene
                                && mover.hasFlag(4)
                                && (mover == guardTarget
                                        && mover.state != 6 || mover.kind == 11)) {
                            mover.resolveCollisions();
                        }
                        // Kind 2 units without flag 4 steer on their own unless controllingEntity
                        // has behavior 2.
                        if (!GameController.inCutscene
                                && mover.kind == 2
                                && !mover.hasFlag(4)
                                && (controllingEntity == null || !controllingEntity
                                        .hasBehavior(2))) {
                            mover.steerAroundObstacles(true);
                        }
                        // Heavy and light units are clamped to 0 .. mapWidthTiles << 8 and 0 ..
                        // mapHeightTiles << 8. For example, 64 tiles gives 16384. The clamp is off
                        // while guardTarget is in state 55.
                        if ((mover.isLightUnit() || mover.isHeavyUnit())
                                && guardTarget.state != 55) {
                            if (mover.posX < 0) {
                                mover.posX = 0;
                            }
                            else if (mover.posX > GameController.mapWidthTiles << 8) {
                                mover.posX = GameController.mapWidthTiles << 8;
                            }
                            if (mover.posY < 0) {
                                mover.posY = 0;
                            }
                            else if (mover.posY > GameController.mapHeightTiles << 8) {
                                mover.posY = GameController.mapHeightTiles << 8;
                            }
                        }
                        // Tile coordinates and the box are recomputed after clamping, so they
                        // match the final position. The box also feeds the next frame's wake and
                        // trigger tests.
                        mover.tileX = GameController.toTile(mover.posX);
                        mover.tileY = GameController.toTile(mover.posY);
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

}
